/*
 * Base for tagged spinners that keeps one pending permission listener and a keyboard-hiding
 * helper. Subclasses store the listener, and the host forwards permission results to
 * onRequestPermissionsResult.
 */
package bme.ui.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import bme.ui.view.TaggedTextView;

import eu.davidea.flipview.R;

public class TextTaggedViewSpinner extends TaggedTextView {
    /**
     * Holds at most one pending listener; subclasses set it, and it is cleared after one delivery.
     */
    protected PermissionListener mPermissionListener;
    public TextTaggedViewSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.spinnerStyle);
    }

    public TextTaggedViewSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethod = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethod != null) {
            inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Delivers the result to the pending listener once and then drops it, so repeated results do
     * nothing until a new listener is stored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        if ( mPermissionListener != null ) {
            mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            mPermissionListener = null;
        }
    }
}
