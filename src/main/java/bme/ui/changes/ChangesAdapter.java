package bme.ui.changes;

import android.content.Context;

import biz.velrilix.budgetlib.R;

/**
 * Adapter for the "what's new" window: the changes of the current version.
 */
public class ChangesAdapter extends BaseChangesAdapter {

    public ChangesAdapter(Context context) {
        super(context);
    }

    @Override
    protected void loadStrings(Context context, ChangesItems changesItems) {
        changesItems.loadStringArray(context, R.array.whats_new);
    }
}
