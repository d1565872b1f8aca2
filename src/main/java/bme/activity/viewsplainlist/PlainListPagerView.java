/*
 * Shows a PlainListAdapter in a ListView and keeps a contextual action mode in step with the
 * checked items. The mode starts when the first item becomes checked and finishes when the last
 * one is unchecked. Both a row click and a direct checkbox change lead to that same logic.
 * instantiateAdapter must run before setupContentView, which binds the adapter to the list and to
 * the action mode. Subclasses can fill the empty view through setupEmptyView.
 */
package bme.activity.viewsplainlist;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.PlainListActionMode;
import bme.activity.activities.PermissionableActivity;
import bme.activity.viewslist.BaseListPagerView;

import java.util.List;

public abstract class PlainListPagerView extends BaseListPagerView {
    /**
     * This stays null until one of the instantiateAdapter overloads is called.
     */
    private PlainListAdapter mAdapter;
    private PlainListActionMode mCheckedActionMode;

    public PlainListPagerView(Context context) {
        super(context);
    }

    public void instantiateAdapter() {
        mAdapter = new PlainListAdapter(getContext());
    }

    public void instantiateAdapter(List<PlainListItem> items) {
        mAdapter = new PlainListAdapter(getContext(), items);
    }

    /**
     * The ListView shows this view by itself whenever the adapter count is zero.
     */
    private void setEmptyView(View v, ListView listView) {
        View emptyview = v.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyview);
        setupEmptyView(emptyview);
    }


    @Override
    public boolean isRunningActionMode() {
        // This is false before setupActionsMode has created the action mode.
        return mCheckedActionMode != null ? mCheckedActionMode.isRunning() : false;
    }

    /**
     * For example, if the item becomes checked and no mode is running, the mode starts. If it is
     * unchecked, none remain checked and the mode is running, the mode finishes. If other items
     * stay checked, nothing changes.
     */
    private void toggleObject(int position) {
        if (mAdapter.toggleItem(position)) {
            if (!isRunningActionMode()) {
                ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
            }
        } else if (isRunningActionMode() && (mAdapter.getCheckedItemsCount() == 0)) {
            mCheckedActionMode.finish();
        }
    }

    protected void setupActionsMode(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleObject(position);
            }
        });
        // The action mode exists only from here on, so the earlier null checks make action-mode
        // calls no-ops before setup.
        mCheckedActionMode = new PlainListActionMode
                ((PermissionableActivity) getContext());
        mCheckedActionMode.setAdapter(mAdapter);
        // Checkbox changes follow the same start and finish rules as row clicks, so the mode stays
        // in step whichever control the user touches.
        mAdapter.setOnItemCheckToggled(
                new PlainListAdapter.PlainListAdapterOnItemCheckChangedListener() {
                    @Override
                    public void onItemCheckChanged(PlainListItem object, boolean checkedState) {
                        if (checkedState) {
                            if (!isRunningActionMode()) {
                                ((AppCompatActivity) getContext()).startSupportActionMode
                                        (mCheckedActionMode);
                            }
                        } else if ((mAdapter.getCheckedItemsCount() == 0) &&
                                isRunningActionMode()) {
                            mCheckedActionMode.finish();
                        }
                    }
                });
    }

    @Override
    protected void setupContentView(View v) {
        ListView listView = (ListView) v.findViewById(android.R.id.list);

        // The adapter is read here and in setupActionsMode, so it must already be instantiated.
        setEmptyView(v, listView);
        listView.setAdapter(mAdapter);
        setupActionsMode(listView);
    }

    public PlainListAdapter getAdapter() {
        return mAdapter;
    }

    protected PlainListActionMode getCheckedActionMode() {
        return mCheckedActionMode;
    }

    @Override
    public void startActionMode() {
        if ((mCheckedActionMode != null) && !mCheckedActionMode.isRunning()) {
            // The mode starts only when something is checked, so an empty action mode is never
            // shown.
            if (mAdapter.getCheckedItemsCount() > 0) {
                ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
            }
        }
    }

    @Override
    public void finishActionMode() {
        if ((mCheckedActionMode != null) && mCheckedActionMode.isRunning()) {
            mCheckedActionMode.finish();
        }
    }

    // Closes the action mode while keeping the items checked
    @Override
    public void hideActionMode() {
        if ((mCheckedActionMode != null) && mCheckedActionMode.isRunning()) {
            mCheckedActionMode.setUncheckOnClose(false);
            mCheckedActionMode.finish();
            // The flag is restored so that later finishes, from the user or from finishActionMode,
            // uncheck the items again.
            mCheckedActionMode.setUncheckOnClose(true);
        }
    }

    public void setObjectsChecked(boolean value) {
        mAdapter.setObjectsChecked(value);
        // Checking all items starts the mode, and unchecking all finishes it, but only when the
        // base view reports that it supports action mode.
        if (isSupportActionMode()) {
            if (mCheckedActionMode != null) {
                if (value) {
                    ((AppCompatActivity) getContext())
                            .startSupportActionMode(mCheckedActionMode);
                } else {
                    mCheckedActionMode.finish();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Permission results are forwarded to the action mode only while it is running.
        if (isRunningActionMode()) {
            mCheckedActionMode.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.contentview_plainlistview;
    }

    /**
     * The default does nothing; subclasses override this to fill the empty view found in
     * setEmptyView.
     */
    protected void setupEmptyView(View v) {

    }
}
