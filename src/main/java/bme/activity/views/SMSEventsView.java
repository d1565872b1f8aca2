/*
 * Shows SMS events in a ranged list and sets up its checked-items action mode, relying on the base
 * class for everything else.
 */
package bme.activity.views;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import bme.activity.actions.ListActionMode;
import bme.activity.viewslist.RangedListPagerView;

public class SMSEventsView extends RangedListPagerView {
    public SMSEventsView(Context context) {
        super(context);
    }

    @Override
    protected void setupActionsMode(ListView listView) {
        super.setupActionsMode(listView);

        ListActionMode actionMode = getCheckedActionMode();

        // The listener's two callbacks are empty, so clicking an action item or creating the mode
        // triggers nothing extra from this class.
        actionMode.setActionModeListener(new ListActionMode.ActionModeListener() {

            @Override
            public void onActionItemClicked(ActionMode mode, MenuItem item) {

            }

            @Override
            public void onCreateActionMode(ActionMode mode, Menu menu) {

            }
        });

    }

}
