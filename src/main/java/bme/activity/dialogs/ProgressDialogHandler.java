/*
 * Drives a progress dialog and short notices from messages posted to this Handler, so background
 * work can report progress while the UI is touched only in handleMessage, on the looper the
 * handler is bound to. The handler keeps the progress, maximum, message and indeterminate flag
 * itself, so setActivity can show the dialog again with the same values when a new activity takes
 * over mid-run. PROGRESS_MAX starts a run. VAL, ADD_STEP and MESSAGE update it and show the dialog
 * if needed. PROGRESS_END closes it and resets the counters. The remaining codes refresh the
 * activity, show a toast or show a snackbar.
 */
package bme.activity.dialogs;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.RetainActivity;

public class ProgressDialogHandler extends Handler{

    /**
     * Message.what codes 1 to 8. msg.obj must be an Integer for MAX, VAL, ADD_STEP and TOAST, and
     * a String for MESSAGE and SNACK_ERROR_MESSAGE. For REFRESH it is passed on unchanged.
     */
    public static final int PROGRESS_MAX = 1;
    public static final int PROGRESS_VAL = PROGRESS_MAX + 1;
    public static final int PROGRESS_END = PROGRESS_MAX + 2;
    public static final int PROGRESS_REFRESH = PROGRESS_MAX + 3;
    public static final int PROGRESS_TOAST = PROGRESS_MAX + 4;
    public static final int PROGRESS_MESSAGE = PROGRESS_MAX + 5;
    public static final int PROGRESS_SNACK_ERROR_MESSAGE = PROGRESS_MAX + 6;
    public static final int PROGRESS_ADD_STEP = PROGRESS_MAX + 7;

    /**
     * Read only when a dialog is created, so changing it does not affect a dialog that already
     * exists.
     */
    private boolean mDialogIndeterminate;
    private CharSequence mDialogMessage;
    private ProgressDialog mProgressDialog;
    /**
     * Set by the first startProgressDialog and cleared by PROGRESS_END. setActivity checks it to
     * decide whether to show the dialog again.
     */
    private boolean mProgressRunning;

    private RetainActivity mActivity;
    private int mMax = 0;
    private int mProgress = 0;

    public ProgressDialogHandler(RetainActivity activity) {
        mActivity = activity;
        mMax = 0;
        mProgress = 0;
        mDialogIndeterminate = false;
    }

    public void setActivity(RetainActivity activity){
        // Passing the same activity again does nothing, so the dialog is not shown a second time.
        if (mActivity != activity){
            mActivity = activity;
            if (mProgressRunning)
                startProgressDialog();
        }
    }
    public void setDialogIndeterminate(boolean value){
        mDialogIndeterminate = value;
    }
    public boolean getDialogIndeterminate(){
        return mDialogIndeterminate;
    }
    public void setDialogMessage(CharSequence message){
        mDialogMessage = message;
    }
    public void setDialogMax(int max){
        mMax = max;
    }
    public void setDialogProgress(int progress) {
        mProgress = progress;
    }
    public CharSequence getDialogMessage(){
        return mDialogMessage;
    }

    private ProgressDialog getDialogInstance(){
        ProgressDialog dialog;
        // Indeterminate runs use a plain ProgressDialog, and determinate runs use
        // HorizontalProgressDialog.
        if (mDialogIndeterminate) {
            dialog = new ProgressDialog(mActivity);
        }else {
            dialog = new HorizontalProgressDialog(mActivity);
        }
        return dialog;
    }
    /**
     * Returns the current dialog, creating and showing one on first use. An existing dialog is
     * reused, and if it is hidden it receives the stored progress and maximum and is shown again.
     * This lets every update message call it.
     */
    public ProgressDialog startProgressDialog() {
        ProgressDialog progressDialog = mProgressDialog;

        if (progressDialog == null) {
            progressDialog = getDialogInstance();
            progressDialog.setTitle(R.string.message_wait);
            if (mDialogMessage != null)
                progressDialog.setMessage(mDialogMessage);
            progressDialog.setIndeterminate(mDialogIndeterminate);
            // Not cancelable, so the user cannot close the dialog while the work runs.
            progressDialog.setCancelable(false);
            if (!mDialogIndeterminate) {
                progressDialog.setProgress(mProgress);
                progressDialog.setMax(mMax);
            }
            progressDialog.show();
            mProgressDialog = progressDialog;
        }else{
            if (!progressDialog.isShowing()){
                progressDialog.setProgress(mProgress);
                progressDialog.setMax(mMax);
                progressDialog.show();
            }
        }
        if (!mProgressRunning) {
            mProgressRunning = true;
        }

        return progressDialog;
    }
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // The dialog is closed and forgotten only while it is showing and the activity is
            // alive. Otherwise the reference is kept, and startProgressDialog reuses it.
            if (mProgressDialog.isShowing() && mActivity != null && !mActivity.isFinishing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case PROGRESS_MAX: {
                ProgressDialog progressDlg;

                mProgress = 0;
                // Unboxes an Integer, so any other type throws ClassCastException. Each new
                // maximum restarts progress, so obj 50 shows 0 of 50.
                mMax = (int) msg.obj;
                progressDlg = startProgressDialog();
                progressDlg.setProgress(mProgress);
                progressDlg.setMax(mMax);
                break;
            }
            case PROGRESS_VAL: {
                ProgressDialog progressDlg;

                mProgress = (int) msg.obj;
                progressDlg = startProgressDialog();
                progressDlg.setProgress(mProgress);
                break;
            }
            case PROGRESS_ADD_STEP: {
                ProgressDialog progressDlg;
                int step_progress = (int) msg.obj;

                // Adds to the running total. For example, a progress of 10 plus a step of 5 gives
                // 15.
                mProgress += step_progress;
                progressDlg = startProgressDialog();
                progressDlg.setProgress(mProgress);
                break;
            }
            case PROGRESS_MESSAGE: {
                ProgressDialog progressDlg;

                String message = (String) msg.obj;
                progressDlg = startProgressDialog();
                progressDlg.setMessage(message);
                break;
            }
            case PROGRESS_END: {
                dismissProgressDialog();
                // The counters are reset so the next PROGRESS_MAX run starts from zero.
                mProgress = 0;
                mMax = 0;

                mProgressRunning = false;
                break;
            }
            case PROGRESS_REFRESH: {
                mActivity.refreshOnDialogComplete(msg.obj);
                break;
            }
            case PROGRESS_TOAST: {
                // obj is a string resource id, not text.
                int resourceId = (int) msg.obj;
                Toast toast;
                toast = Toast.makeText(mActivity, resourceId, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            }
            case PROGRESS_SNACK_ERROR_MESSAGE: {
                Snackbar snackbar;
                String errorMessage = (String) msg.obj;
                // Attached to the activity's content root. The snackbar stays until OK is tapped.
                snackbar = Snackbar.make(mActivity.findViewById(android.R.id.content)
                        , errorMessage, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
                break;
            }
        }
    }
    public boolean getProgressRunning(){
        return mProgressRunning;
    }
}
