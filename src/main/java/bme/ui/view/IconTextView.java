/*
 * Shows an icon glyph from a bundled font asset in front of optional text, all in one text view.
 * Each icon setter trims the icon and builds a SpannableString. It then covers only the first
 * icon.length() characters with a typeface span and a colour span, so the text after the
 * separating space keeps the view's own font and colour. A colour of 0 is always replaced by the
 * secondary text colour, so fully transparent black cannot be requested. The square flag is read
 * in onMeasure to make the height follow the width.
 */
package bme.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import bme.utils.android.BZAssetManager;

public class IconTextView extends AppCompatTextView {

    private boolean mIsSquare;
    /**
     * Kept so the icon setters can load the typeface and resolve string resources after
     * construction.
     */
    private Context mContext;

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
    }

    public IconTextView(Context context) {
        super(context);
        mContext = context;
        setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
    }

    /**
     * A resource id of 0 or below means no text, so the call shows the icon alone, the same as
     * passing an empty string.
     */
    public void setIconText(String icon, int resize, int color, int textResourceId) {
        setIconText(icon, resize, color, (textResourceId > 0) ? mContext.getString(textResourceId) : "");
    }

    public void setIconText(String icon, int resize, int color, String text) {
        if (icon != null) {
            icon = icon.trim();
        }
        if ((icon == null) || (icon.isEmpty())) {
            setText(text);
        } else {
            Typeface iconTypeFace = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");
            // Example: an icon one character long and the text "Save" give "<icon> Save", and both
            // spans cover index 0 up to 1, leaving the space and "Save" unstyled.
            String str = (text.isEmpty()) ? icon : icon.concat(" ").concat(text);
            int size = icon.length();
            if (color == 0) {
                color = BZAppColors.SECONDARY_TEXT_COLOR;
            }
            Spannable span = new SpannableString(str);
            span.setSpan(new BZTypefaceSpan(iconTypeFace), 0, size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(color), 0, size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(span);
        }
    }

    /**
     * Prepends an icon to what the view shows now. The current text is flattened with toString, so
     * any spans it carried are lost. A null or blank icon leaves the view unchanged.
     */
    public void addIcon(String icon, int resize, int color) {
        if (icon != null) {
            icon = icon.trim();
        }
        if (icon != null && !icon.isEmpty()) {
            Typeface iconTypeFace = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");
            String strNormal = getText().toString();
            String str = (strNormal.isEmpty()) ? icon : icon.concat(" ").concat(strNormal);
            if (color == 0) {
                color = BZAppColors.SECONDARY_TEXT_COLOR;
            }
            int size = icon.length();
            Spannable span = new SpannableString(str);
            span.setSpan(new BZTypefaceSpan(iconTypeFace), 0, size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(color), 0, size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(span);
        }
    }

    /**
     * Replaces the content with the icon alone; a null or blank icon clears the view.
     */
    public void setIcon(String icon, int resize, int color) {
        if (icon != null) {
            icon = icon.trim();
        }
        if ((icon == null) || (icon.isEmpty())) {
            setText("");
        } else {
            Typeface iconTypeFace = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");
            if (color == 0) {
                color = BZAppColors.SECONDARY_TEXT_COLOR;
            }
            int size = icon.length();
            Spannable span = new SpannableString(icon);
            span.setSpan(new BZTypefaceSpan(iconTypeFace), 0, size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(color), 0, size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(span);
        }
    }

    /**
     * Copies the current text with its spans and adds a colour span over the first character only,
     * which fits icons one character long. An empty view is left alone.
     */
    public void setIconForegroundColor(int color) {
        if (color == 0) {
            color = BZAppColors.SECONDARY_TEXT_COLOR;
        }
        Spannable span = new SpannableString(getText());
        if (span.length() > 0) {
            span.setSpan(new ForegroundColorSpan(color), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(span);
        }
    }

    /**
     * When square, the width spec is passed for both dimensions, so the measured height follows
     * the width constraint.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mIsSquare) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setIsSquare(boolean value) {
        this.mIsSquare = value;
    }

    @SuppressWarnings("unused")
    public boolean setIsSquare() {
        return mIsSquare;
    }

    @SuppressWarnings("unused")
    protected Context getRootContext() {
        return this.getRootView().getContext();
    }
}
