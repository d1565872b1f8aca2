/*
 * A base IconTextView for picker-style controls that defaults to the spinnerStyle attribute and
 * offers a helper to hide the soft keyboard before a popup opens.
 */
package bme.ui.spinner;

import android.content.Context;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import bme.ui.view.IconTextView;

import eu.davidea.flipview.R;

public class ColorViewSpinner extends IconTextView {
    // ----------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------
    public ColorViewSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.spinnerStyle);
    }

    public ColorViewSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The context is used only to look up the input method service; the view supplies the window
     * token.
     */
    protected void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the input method service is not available, nothing is done.
        if (inputMethodManager != null) {
            IBinder iBinder = view.getWindowToken();
            inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
        }
    }

}
