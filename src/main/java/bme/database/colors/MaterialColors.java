/*
 * Holds a fixed palette of nineteen colors and maps a number onto it, wrapping past the end so ids
 * of any size get a color. getColors builds on getColor: it takes one palette entry as the base
 * and derives further shades from it, lighter or darker depending on the current app theme.
 */
package bme.database.colors;

import android.graphics.Color;

import bme.ui.menu.MenuView;
import bme.ui.view.BZAppColors;

// Material design palette, 500 shades
public class MaterialColors {
    public final static int[] COLORS;
    static {
        COLORS = new int[18 + 1];
        COLORS[0] = Color.rgb(244,67,54);		//Red 500
        COLORS[1] = Color.rgb(103,58,183);		//Deep Purple 500
        COLORS[2] = Color.rgb(3,169,244);		//Light Blue 500
        COLORS[3] = Color.rgb(76,175,80);		//Green 500
        COLORS[4] = Color.rgb(255,235,59);		//Yellow 500
        COLORS[5] = Color.rgb(255,87,34);		//Deep Orange 500
        COLORS[6] = Color.rgb(96,125,139);		//Blue Grey 500
        COLORS[7] = Color.rgb(233,30,99);		//Pink 500
        COLORS[8] = Color.rgb(63,81,181);		//Indigo 500
        COLORS[9] = Color.rgb(0,188,212);		//Cyan 500
        COLORS[10] = Color.rgb(139,195,74);	//Light Green 500
        COLORS[11] = Color.rgb(255,193,7);		//Amber 500
        COLORS[12] = Color.rgb(121,85,72);		//Brown 500
        COLORS[13] = Color.rgb(156,39,176);	//Purple 500
        COLORS[14] = Color.rgb(33,150,243);	//Blue 500
        COLORS[15] = Color.rgb(0,150,136);		//Teal 500
        COLORS[16] = Color.rgb(205,220,57);	//Lime 500
        COLORS[17] = Color.rgb(255,152,0);		//Orange 500
        COLORS[18] = Color.rgb(158,158,158);	//Grey 500
    }

    public MaterialColors(){}

    public static int getColor(long iColorNum){
        // Numbers past the end wrap around, so 25 gives 25 % 19 = 6, Blue Grey.
        long num = iColorNum < COLORS.length ? iColorNum : iColorNum % COLORS.length;
        return COLORS[(int) num];
    }


    /**
     * Returns iCount shades of one base color, and an iCount of zero gives an empty array.
     */
    public static int[] getColors(long iColorNum, int iCount){
        int res[] = new int[iCount];
        int initialColor = getColor(iColorNum);
        for(int i=0; i < iCount; i++){
            if (i > 0) {
                // In the light theme shade i is lightened by i*0.2 (0.2, 0.4, ...). Otherwise it
                // is darkened with factor 1 - i*0.2, so shade 2 uses 0.4 when light or 0.6 when
                // dark.
                if (BZAppColors.THEME == MenuView.THEME_LIGHT)
                    res[i] = BZAppColors.getLighterColor(initialColor, 0+i*0.2f);
                else
                    res[i] = BZAppColors.getDarkerColor(initialColor, 1.f-i*0.2f);
            }
            else
                res[i] = initialColor;
        }

        return res;
    }
}
