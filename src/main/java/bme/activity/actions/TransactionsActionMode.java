/*
 * Extends the expanded-list action mode with two transaction actions, OFX export and connecting
 * transactions, handled after the parent class has processed each click. Both get the adapter's
 * items through getAdapter and cast them to BriefTransactions before the call. OFX export shows
 * the ToProDialog instead when BZProfiles.getPackageId returns 1.
 */
package bme.activity.actions;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.activity.dialogs.ToProDialog;
import bme.database.adapters.IExpandableAdapter;
import bme.database.reports.BriefTransactions;
import bme.database.sqlbase.BZExpandableItems;
import bme.utils.io.BZProfiles;

public class TransactionsActionMode extends ExpandedListActionMode {

    public TransactionsActionMode(PermissionableActivity activity) {
        super(activity);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returns true whatever the parent returns, so the mode always starts.
        super.onCreateActionMode(mode, menu);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The parent handles its own items first; the two IDs below are then checked on every
        // click.
        super.onActionItemClicked(mode, item);

        int resID = item.getItemId();
        if (resID == R.string.menu_export_ofx) {
            saveToOFX();

        } else if (resID == R.string.menu_connect_transactions) {
            connectTransactions();
        }

        return false;
    }

    private void saveToOFX() {
        // OFX формат только для PRO версии
        if (BZProfiles.getPackageId(getActivity()) == 1) {
            ToProDialog.show(getActivity());

        } else {
            IExpandableAdapter adapter = getAdapter();
            if (adapter != null) {
                BZExpandableItems items = adapter.getExpandableItems();
                // The cast needs the items to be a BriefTransactions instance; any other type
                // throws ClassCastException.
                if (items != null) {
                    ((BriefTransactions) items).saveToOFXFileFromMenu(getActivity(), true);
                }
            }
        }
    }

    private void connectTransactions() {
        IExpandableAdapter adapter = getAdapter();
        if (adapter != null) {
            BZExpandableItems items = adapter.getExpandableItems();
            // Same cast as in saveToOFX, with the adapter's own context passed in.
            if (items != null) {
                ((BriefTransactions) items).connectTransactions(adapter.getContext(), true);
            }
        }
    }
}
