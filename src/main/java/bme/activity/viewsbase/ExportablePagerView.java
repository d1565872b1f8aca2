/*
 * Adds export to a pager view: export calls exportData only when isExportSupported returns true.
 * Otherwise it shows a long toast, centered on screen, saying export is not supported.
 */
package bme.activity.viewsbase;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

public class ExportablePagerView extends PagerView {

    public ExportablePagerView(Context context) {
        super(context);
    }

    public void export(Context context) {
        if (isExportSupported()) {
            exportData(context);
        } else {
            Toast noExportToast = Toast.makeText(context, R.string.message_export_not_supported, Toast.LENGTH_LONG);
            noExportToast.setGravity(Gravity.CENTER, 0, 0);
            noExportToast.show();
        }
    }

    protected void exportData(Context context) {}

    /**
     * Returning false here sends every export call to the toast, so a subclass must override both
     * this and exportData.
     */
    public boolean isExportSupported() {
        return false;
    }
}
