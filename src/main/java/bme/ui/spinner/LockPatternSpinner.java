/*
 * Text view that acts as a spinner for choosing a lock pattern. A click hides the keyboard, finds
 * an Activity from the listener's context or the view's own, and starts the pattern-creation
 * activity with a ResultReceiver. When a non-null pattern comes back, the receiver stores it
 * through setLockPattern with firing enabled, which masks the text and notifies the listener.
 * Patterns set in code can skip the notification.
 */
package bme.ui.spinner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;

import bme.activity.activities.BZLockPattern;

import eu.davidea.flipview.R;

public class LockPatternSpinner extends TextViewSpinner {

    private LockPatternSpinnerOnSelectedListener mOnSelectedListener;
    private String mLockPattern;
    private View mSpinnerView;
    private LockPatternResultReciever mResultReceiver;

    /**
     * Starts with an empty pattern and fires nothing, so the text stays blank until a pattern is
     * set or received.
     */
    public LockPatternSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.spinnerStyle);

        mSpinnerView = this;
        mResultReceiver = new LockPatternResultReciever(null);

        setLockPattern("", false);

        initializeListeners();
    }

    private void initializeListeners() {
        this.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPopup(v, 0, 0);
            }
        });
    }

    /**
     * A context supplied by the listener takes priority, and a null one falls back to the view's
     * context; nLimit1 and nLimit2 are not read here.
     */
    private void showPopup(View v, int nLimit1, int nLimit2) {
        Activity activity = null;

        hideKeyboard(getRootContext(), v);

        Context context = (mOnSelectedListener != null ? mOnSelectedListener.onGetContext(): null);
        if (context == null)
            context = getContext();

        // The Activity is the context itself or the base context of a ContextThemeWrapper (an
        // Activity is a ContextThemeWrapper too, so it is checked first). If none is found,
        // nothing is started.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else if (context instanceof ContextThemeWrapper) {
            Context baseContext = ((ContextThemeWrapper) context).getBaseContext();
            if (baseContext instanceof Activity)
                activity = (Activity) baseContext;
        }

        if (activity != null)
            BZLockPattern.startCreatePatternActivity(activity, mResultReceiver);
    }

    public String getLockPattern() {
        return mLockPattern;
    }

    /**
     * Every non-empty pattern shows the same fixed mask, so the text reveals neither the pattern
     * nor its length.
     */
    private void  setPatternText(String pattern) {
        if (pattern.isEmpty())
            setText("");
        else
            setText("**********");
    }

    /**
     * needFire separates received results, which notify the listener, from values set in code such
     * as the constructor's empty pattern.
     */
    public void setLockPattern(String pattern, boolean needFire) {
        mLockPattern = pattern;
        setPatternText(mLockPattern);

        if (needFire && mOnSelectedListener != null)
            mOnSelectedListener.onSelected(mSpinnerView, mLockPattern);
    }

    public void setOnSelectedListener(LockPatternSpinnerOnSelectedListener listener) {
        mOnSelectedListener = listener;
    }


    /**
     * Built with a null Handler, so onReceiveResult runs on whichever thread sends the result and
     * calls the outer spinner's setLockPattern from there.
     */
    class LockPatternResultReciever extends ResultReceiver {
        public LockPatternResultReciever(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String recievedPattern = BZLockPattern.getLockPattern(resultData);
            // A null pattern leaves the current pattern and text unchanged.
            if (recievedPattern != null)
                setLockPattern(recievedPattern, true);
        }
    }


    public interface LockPatternSpinnerOnSelectedListener {
        void onSelected(View view, String lockPattern);
        /**
         * May return null to fall back to the spinner's own context.
         */
        Context onGetContext();
    }

}
