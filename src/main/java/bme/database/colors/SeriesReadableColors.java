/*
 * Holds eleven colors for numbered series and picks one by series number, wrapping past the end.
 */
package bme.database.colors;

import android.graphics.Color;

public class SeriesReadableColors {
    public final static int[] COLORS;
    static {
        COLORS = new int[10 + 1];
        COLORS[0] = Color.rgb(41,95,153);
        COLORS[1] = Color.rgb(255,127,0);
        COLORS[2] = Color.rgb(127,0,127);
        COLORS[3] = Color.rgb(0,168,51);
        COLORS[4] = Color.rgb(183,201,221);
        COLORS[5] = Color.rgb(119,58,0);
        COLORS[6] = Color.rgb(112,148,187);
        COLORS[7] = Color.rgb(187,192,0);
        COLORS[8] = Color.rgb(27,119,119);
        COLORS[9] = Color.rgb(255,85,0);
        COLORS[10] = Color.rgb(170,226,17);
    }

    public SeriesReadableColors(){}

    public static int getColor(long iColorNum){
        // With eleven entries, series 13 wraps to 13 % 11 = 2.
        long num = iColorNum < COLORS.length ? iColorNum : iColorNum % COLORS.length;
        return COLORS[(int) num];
    }
}
