/*
 * Draws left and right arrow glyphs at the edges of a given view, using a Font Awesome typeface
 * loaded from the app assets and the app's secondary text colour, and only while the draw-arrows
 * flag is on.
 */
package bme.ui.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import bme.ui.view.BZAppColors;
import bme.utils.android.BZAssetManager;

public class ViewPagerDraw extends OnDrawListenner {
    static String LEFT_ARROW = "\uf104";
    static String RIGHT_ARROW = "\uf105";

    private Paint mPaint;
    private boolean mDrawArrows = true;
    private int mAlpha = 137;

    public ViewPagerDraw(Context context){
        super(context);
        Typeface tf = BZAssetManager.createTypeface(context,"fonts/fontawesome-webfont.ttf");
        // Created with no flags, so text is drawn without anti-aliasing.
        mPaint = new Paint(0);
        mPaint.setTypeface(tf);
        mPaint.setColor(BZAppColors.SECONDARY_TEXT_COLOR);
    }

    public void draw(Canvas canvas, View view){
        if (mDrawArrows) {
            float x = view.getWidth();
            int height = view.getHeight();
            // Glyph size follows the view: a view 100 px high gets 60 px text.
            int textSize = (int) (height * 0.6);
            mPaint.setTextSize(textSize);
            // vertically centre the arrow glyphs
            float y = (int) (height / 2 - (mPaint.descent() + mPaint.ascent()) / 2);

            // Ascent is negative, so subtracting half of ascent plus descent from mid-height
            // centres the glyphs vertically. The left glyph starts 5 px in, and the right one
            // starts 10 px before the right edge.
            canvas.drawText(LEFT_ARROW, 0.0f + 5, y, mPaint);
            canvas.drawText(RIGHT_ARROW, x - 10, y, mPaint);

        }
    }

    public void setDrawArrows(boolean draw){  mDrawArrows =  draw; }
    public boolean getDrawArrows() { return mDrawArrows; }
}
