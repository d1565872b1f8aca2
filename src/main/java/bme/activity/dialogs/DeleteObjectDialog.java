/*
 * Asks the user to confirm deleting a database object and lists the tables that still reference
 * it. The constructor gathers reference statistics for the object and wraps the references in a
 * list adapter. show() then builds an alert whose message sums up the counts and whose list has
 * one row per referencing table. The yes button calls the listener set through
 * setDialogResultListenner before it closes the dialog, so that listener has to be registered
 * before the user answers. The no button only cancels.
 */
package bme.activity.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZReference;
import bme.database.sqlbase.BZReferences;
import bme.database.virtualobjects.BZTables;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;

public class DeleteObjectDialog {
    /**
     * Glyph that IconTextView draws in front of each referencing table name.
     */
    private static String ICON_WARNING = "\uf071";

    private Context mContext;
    private BZReferences mReferences;
    private AlertDialog mDialog;
    ReferencesAdapter mAdapter;
    DeleteObjectDialogResult mDialogResult;

    public DeleteObjectDialog(Context context, BZObject object){
        mContext = context;
        mReferences = new BZReferences(object);
        // These are added before refreshStatistics below, so the ignore list is already in place
        // when the counts are gathered.
        mReferences.addIgnoredTable("TransactionDetails");
        mReferences.addIgnoredTable("PermanentTransactionDetails");

        // The counts are read once, here. show() reuses them and never refreshes them.
        mReferences.refreshStatistics(mContext);

        mAdapter = new ReferencesAdapter(R.layout.dialog_reference_item, mReferences);
    }

    public void show(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_confirm);

        // A null filter gives the count that chooses between the two messages. The longer message
        // also receives the CASCADE and NO ACTION counts as its second and third format arguments.
        long count = mReferences.getCount(null);
        if (count == 0) {
            builder.setMessage(R.string.dialog_confirm_item_delete_ref_none);
        } else {
            builder.setMessage(String.format(
                    mContext.getString(R.string.dialog_confirm_item_delete_ref)
                    , count, mReferences.getCount("CASCADE")
                    , mReferences.getCount("NO ACTION")));
        }

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the alert supplies the container through setView.
        View view = inflater.inflate(R.layout.dialog_listview, null, false);

        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setAdapter(mAdapter);

        builder.setView(view);


        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // If no listener is registered, yes only closes the dialog and nothing else
                // happens here.
                if (mDialogResult != null)
                    mDialogResult.onDelete();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        mDialog = builder.create();
        mDialog.show();
    }

    public void setDialogResultListenner(DeleteObjectDialogResult dialogResult) {
        mDialogResult = dialogResult;
    }

    public interface DeleteObjectDialogResult{
        void onDelete();
    }
    /**
     * Each row shows the table's local name with a warning icon, coloured by the reference's
     * on-delete rule, and its reference count in a second text view.
     */
    public class ReferencesAdapter extends ArrayAdapter<BZReference> {
        int mResourceId;

        public ReferencesAdapter(int resourceId, BZReferences references){
            super(mContext, resourceId, references.getReferences());
            mResourceId = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, and a row is inflated only when none is passed in.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(mResourceId, null);
            }

            BZReference reference = getItem(position);
            String tableName = reference.getTableName();
            String name = BZTables.getLocalName(mContext, tableName);

            IconTextView iconTextView = (IconTextView) convertView.findViewById(R.id.item_name);
            // Any rule other than CASCADE gets the no-action colour, not only NO ACTION.
            if (reference.getOnDelete().equals("CASCADE")){
                iconTextView.setIconText(ICON_WARNING, BZAppColors.LINK_WARNING_DELETE_CASCADE, 0, name);
            }else{
                iconTextView.setIconText(ICON_WARNING, BZAppColors.LINK_WARNING_DELETE_NO_ACTION, 0, name);
            }

            TextView textViewCount = (TextView) convertView.findViewById(R.id.item_value);
            textViewCount.setText(String.valueOf(reference.getCount()));

            return convertView;
        }
    }
}
