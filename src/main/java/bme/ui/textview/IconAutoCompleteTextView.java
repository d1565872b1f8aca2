/*
 * An autocomplete text view that can show an icon glyph before its text, drawn in an icon font and
 * its own color. The icon methods trim the icon and build a SpannableString whose first
 * icon-length characters get the font and color spans. They then replace the whole text with it,
 * and a color of 0 falls back to the app's secondary text color. The view can also measure itself
 * square, style its drop-down popup through reflection, and make Back hide the keyboard first
 * while suggestions are showing.
 */
package bme.ui.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;

import bme.ui.spinner.PopupWindowHelper;
import bme.ui.view.BZAppColors;
import bme.ui.view.BZTypefaceSpan;
import bme.utils.android.BZAssetManager;

import java.lang.reflect.Field;

public class IconAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private Context mContext;
    /**
     * Set when a Back key-down hid the keyboard, so that the matching key-up is consumed too.
     */
    private boolean mKeyBoardWasVisible;
    private boolean mIsSquare;

    public IconAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public IconAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public IconAutoCompleteTextView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Reads AutoCompleteTextView's private mPopup field by reflection. If the field is missing or
     * cannot be read, the popup keeps its background.
     */
    private void setPopupBackground(Context context) {
        Field field = null;
        try {
            field = AutoCompleteTextView.class.getDeclaredField("mPopup");
        } catch (NoSuchFieldException e) {
        }

        if (field != null) {
            field.setAccessible(true);
            PopupWindow window = null;
            try {
                window = (PopupWindow) field.get(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            if (window != null) {
                PopupWindowHelper.setBackground(context, window);
            }
        }
    }

    public void setIconText(String strIcon, int iIconColor, int iTextColor, int iTextResID) {
        // A resource id of 0 or below gives empty text, so only the icon shows.
        String strText = (iTextResID > 0 ? mContext.getString(iTextResID) : "");
        setIconText(strIcon, iIconColor, iTextColor, strText);
    }

    public void setIconText(String strIcon, int iIconColor, int iTextColor, String strText) {

        // A blank icon shows strText alone. Otherwise strText must not be null, since isEmpty is
        // called on it.
        if (strIcon != null) {
            strIcon = strIcon.trim();
        }
        if (strIcon == null || strIcon.isEmpty()) {
            setText(strText);
        } else {

            Typeface tf = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");
            // Icon "X" with text "Food" gives "X Food", and both spans cover index 0 up to 1, the
            // icon only.
            String strCombinedText = (strText.isEmpty() ? strIcon : strIcon.concat(" ").concat(strText));

            int iIconLength = strIcon.length();
            int iIconColorFinal = (iIconColor == 0 ? BZAppColors.SECONDARY_TEXT_COLOR : iIconColor);

            Spannable sbt = new SpannableString(strCombinedText);
            sbt.setSpan(new BZTypefaceSpan(tf), 0, iIconLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sbt.setSpan(new ForegroundColorSpan(iIconColorFinal), 0, iIconLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(sbt);
        }

    }

    public void addIcon(String strIcon, int iIconColor, int iTextColor) {
        if (strIcon != null) {
            strIcon = strIcon.trim();
        }
        if (strIcon != null && !strIcon.isEmpty()) {
            Typeface tf = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");
            // The current text is read as a plain string, so its spans are lost, and a second call
            // puts a second icon in front of the first.
            String strText = this.getText().toString();

            strText = (strText.isEmpty() ? strIcon : strIcon.concat(" ").concat(strText));
            int iIconColorFinal = (iIconColor == 0 ? BZAppColors.SECONDARY_TEXT_COLOR : iIconColor);

            int iIconLength = strIcon.length();
            Spannable sbt = new SpannableString(strText);
            sbt.setSpan(new BZTypefaceSpan(tf), 0, iIconLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sbt.setSpan(new ForegroundColorSpan(iIconColorFinal), 0, iIconLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            setText(sbt);
        }
    }

    public void setIcon(String strIcon, int iIconColor, int iTextColor) {
        if (strIcon != null) {
            strIcon = strIcon.trim();
        }
        // Unlike setIconText, a blank icon clears the text.
        if (strIcon == null || strIcon.isEmpty()) {
            setText("");
        } else {
            Typeface tf = BZAssetManager.createTypeface(mContext, "fonts/fontawesome-webfont.ttf");
            int iIconColorFinal = (iIconColor == 0 ? BZAppColors.SECONDARY_TEXT_COLOR : iIconColor);

            int iIconLength = strIcon.length();
            SpannableString ss = new SpannableString(strIcon);
            ss.setSpan(new BZTypefaceSpan(tf), 0, iIconLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(iIconColorFinal), 0, iIconLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            setText(ss);
        }
    }

    public void setIconForegroundColor(int iForegroundColor) {
        int iForegroundColorFinal = (iForegroundColor == 0 ? BZAppColors.SECONDARY_TEXT_COLOR : iForegroundColor);

        // Copies the current text with its spans and recolors only the first character, which
        // covers the whole icon only when the icon is one character long. Empty text is left as
        // is.
        SpannableString ss = new SpannableString(getText());
        if (ss.length() > 0) {
            ss.setSpan(new ForegroundColorSpan(iForegroundColorFinal), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.setText(ss);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square mode passes the width spec for both dimensions, so the height follows the width.
        if (mIsSquare) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setIsSquare(boolean value) {
        mIsSquare = value;
    }

    public boolean setIsSquare() {
        return mIsSquare;
    }

    protected Context getRootContext() {
        // The root view's context can differ from mContext, the one given to the constructor.
        return this.getRootView().getContext();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean res;
        // While suggestions show, the first Back hides the keyboard and both its down and up
        // events are consumed, so the list stays open. If no keyboard was hidden, or for any other
        // key, the superclass handles the event.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
            res = true;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.hideSoftInputFromWindow(getWindowToken(), 0)) {
                    mKeyBoardWasVisible = true;
                } else {
                    res = false;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && mKeyBoardWasVisible) {
                mKeyBoardWasVisible = false;
            } else {
                res = false;
            }
        } else {
            res = false;
            // Any other key, or Back with no suggestions showing, resets the flag so that a later
            // key-up is not consumed.
            mKeyBoardWasVisible = false;
        }

        if (!res) {
            res = super.onKeyPreIme(keyCode, event);
        }

        return res;
    }

}
