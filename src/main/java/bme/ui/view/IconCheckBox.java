/*
 * A checkbox whose label can begin with icon glyphs drawn in an icon font loaded from the app's
 * assets, colored separately from the rest of the label. setIconText puts the icon in front of a
 * text label, and setIcon shows the icon alone. Both trim the icon string and fall back to plain
 * text or an empty label when it is null or blank. A color of 0 falls back to
 * BZAppColors.SECONDARY_TEXT_COLOR, which is only meaningful after BZAppColors.loadThemeColors has
 * run.
 */
package bme.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import bme.utils.android.BZAssetManager;

/**
 * Class extends CheckBox allows checkbox with icon
 */
public class IconCheckBox extends AppCompatCheckBox
{

    /**
     * Kept from construction because the icon typeface is loaded from assets on each call.
     */
    private Context mContext;

    public IconCheckBox(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public IconCheckBox(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public IconCheckBox(final Context context)
    {
        super(context);
        mContext = context;
    }

    public void setIconText(final String iconText, int textColor, int textSize, final String text)
    {

        String originalText = iconText;
        if (originalText != null)
            originalText = originalText.trim();

        // A null, empty or whitespace-only icon shows only the label, with no spans.
        if (originalText == null || originalText.isEmpty())
        {
            setText(text);
        }
        else
        {
            // The typeface is created on every call to this method.
            Typeface iconsFont = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");
            // When an icon is present, text must be non-null because isEmpty is called on it. For
            // example, a one-character icon and the label "Food" give the icon, a space, then
            // "Food".
            String finalString = !text.isEmpty() ? originalText.concat(" ").concat(text) : originalText;
            // The length is measured after trimming, so the spans cover exactly the icon
            // characters. The space and label keep the checkbox's default font and color.
            int length = originalText.length();

            // 0 is treated as "no color given", so fully transparent black cannot be requested
            // here.
            if (textColor == 0)
                textColor = BZAppColors.SECONDARY_TEXT_COLOR;

            final Spannable spannable = new SpannableString(finalString);
            // Exclusive-exclusive spans do not grow if text is later inserted at either edge of
            // the icon.
            spannable.setSpan(new BZTypefaceSpan(iconsFont), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(textColor), 0,  length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(spannable);
        }
    }

    public void setIcon(final String iconText, int textColor, int textSize)
    {
        String originalText = iconText;
        if (originalText != null)
            originalText = originalText.trim();

        if (originalText == null || originalText.isEmpty())
        {
            // A missing or blank icon clears the label rather than leaving the old text.
            setText("");
        }
        else
        {
            Typeface iconsFont = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");

            if (textColor == 0)
                textColor = BZAppColors.SECONDARY_TEXT_COLOR;

            // The whole trimmed string is the icon here, so both spans cover the entire label.
            int length = originalText.length();
            final Spannable spannable = new SpannableString(originalText);
            spannable.setSpan(new BZTypefaceSpan(iconsFont), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(textColor), 0,  length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(spannable);
        }
    }
}
