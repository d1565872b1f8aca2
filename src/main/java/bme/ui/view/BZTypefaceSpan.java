package bme.ui.view;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws its text with the given typeface (for example the icon font), keeping the style
 * bits of the paint's current typeface that the new one lacks.
 */
public class BZTypefaceSpan extends MetricAffectingSpan {
    private final Typeface mTypeface;

    public BZTypefaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        // A null typeface (font not loaded) leaves the paint as it is.
        if (mTypeface == null) {
            return;
        }
        Typeface old = paint.getTypeface();
        int oldStyle = (old != null) ? old.getStyle() : 0;
        // Bold or italic requested by the text but missing in the typeface are faked.
        int fake = oldStyle & ~mTypeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(mTypeface);
    }
}
