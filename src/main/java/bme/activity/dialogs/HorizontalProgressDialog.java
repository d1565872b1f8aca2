package bme.activity.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog with a horizontal bar, used for determinate progress.
 */
public class HorizontalProgressDialog extends ProgressDialog {

    public HorizontalProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }
}
