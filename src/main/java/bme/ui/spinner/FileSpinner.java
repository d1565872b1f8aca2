/*
 * A text field that opens a file chooser when tapped, then shows the chosen file's absolute path
 * and reports the file to a listener. If a ready-listener is set, it is first asked through
 * onRequirePermission whether the dialog may open now. When the answer is false, a pending
 * callback is stored instead. The host must forward its permission result to
 * onRequestPermissionsResult, and the dialog then opens only if every requested permission was
 * granted.
 */
package bme.ui.spinner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;

import bme.activity.dialogs.FileOpenDialog;

import java.io.File;

public class FileSpinner extends TextViewSpinner {
    private File mFile;
    private FileSpinnerOnReadyListener mFileSpinnerOnReadyListener;
    protected PermissionListener mPermissionListener;
    private String mTitle;
    /**
     * Also sets the file extension the chooser filters on; it must not be null, because it is
     * lower-cased when the dialog opens.
     */
    private String mFileFormat = "CSV";

    public FileSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeListeners();
    }

    private void initializeListeners() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v, 0, 0);
            }
        });
    }

    private void showPopup(final View parent, final int xoff, final int yoff) {
        if(mFileSpinnerOnReadyListener != null) {
            if (mFileSpinnerOnReadyListener.onRequirePermission(this)) {
                showPopupPermissionGranted(parent, xoff, yoff);
            } else {
                // The callback keeps the original parent and offsets so the dialog can open later,
                // and it is run at most once by onRequestPermissionsResult.
                mPermissionListener = new PermissionListener() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        // Opens the dialog only when every requested permission was granted.
                        if (grantResults == null || grantResults.length == 0)
                            return;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED)
                                return;
                        }
                        showPopupPermissionGranted(parent, xoff, yoff);
                    }
                };
            }
        } else {
            showPopupPermissionGranted(parent, xoff, yoff);
        }
    }

    private void showPopupPermissionGranted(final View parent, final int xoff, final int yoff) {
        FileOpenDialog fileOpenDialog = new FileOpenDialog(getRootContext());
        fileOpenDialog.setFileOpenDialogResult(new FileOpenDialog.FileOpenDialogResult() {
            @Override
            public void onSelect(FileOpenDialog fileOpenDialog, File file) {
                setText(file);
                if(mFileSpinnerOnReadyListener != null)
                    mFileSpinnerOnReadyListener.onReady(FileSpinner.this, file);
            }
        });
        // The extension comes from the format: the default "CSV" becomes ".csv".
        fileOpenDialog.selectFile(mTitle, "", "." + mFileFormat.toLowerCase());
    }

    /**
     * A null file clears the stored file but leaves the previous path text on screen.
     */
    private void setText(File file) {
        if(file != null)
            setText(file.getAbsolutePath());
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    public void setFileSpinnerOnReadyListener(FileSpinnerOnReadyListener filtersSpinnerOnReadyListener) {
        mFileSpinnerOnReadyListener = filtersSpinnerOnReadyListener;
    }

    public void setFileFormat(String fileFormat) {
        mFileFormat = fileFormat;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Clears the pending callback after one use, so a later permission result does not open the
     * dialog again; with nothing pending the call does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(mPermissionListener != null) {
            mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            mPermissionListener = null;
        }
    }

    public interface FileSpinnerOnReadyListener {
        void onReady(FileSpinner spinner, File file);
        /**
         * Returning true lets the chooser open at once; returning false defers it until a
         * permission result is forwarded.
         */
        boolean onRequirePermission(FileSpinner spinner);
    }
}
