/*
 * Runs a contextual action bar for a plain list that adds a select-all action and leaves any other
 * actions to an optional ActionModeListener. onCreateActionMode adds the built-in items and then
 * calls the listener so it can add its own. Clicks follow the same order: built-in handling first,
 * then the listener for every item. setAdapter must be called before a select-all click or before
 * the mode closes, since both call the adapter.
 */
package bme.activity.actions;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.activity.viewsplainlist.PlainListAdapter;
import bme.utils.android.BZTheme;

/**
 * "Всплывающее" меню для записей типа "просто список",
 * не содержит специфичных для "просто списка" пунктов меню
 */
public class PlainListActionMode implements ActionMode.Callback {
    private PermissionableActivity mActivity;
    private ActionMode mActionMode;
    private PlainListAdapter mAdapter;
    private int mResult;
    /**
     * True by default; when false, closing the mode keeps the current check marks instead of
     * clearing them.
     */
    private boolean mUncheckOnClose;

    private ActionModeListener mActionModeListener;

    public interface ActionModeListener {
        void onCreateActionMode(ActionMode mode, Menu menu);

        void onActionItemClicked(ActionMode mode, MenuItem item);
    }

    public PlainListActionMode(PermissionableActivity activity) {
        mActivity = activity;
        mResult = 0;
        mActionMode = null;
        mUncheckOnClose = true;
    }

    public void setAdapter(PlainListAdapter adapter) {
        mAdapter = adapter;
    }

    public void setResult(int result) {
        mResult = result;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;

        // Select all is added twice under one ID: once as an always-shown icon at order 30 and
        // once at order 100 with the with-text flag. Both copies reach the same branch in
        // onActionItemClicked.
        MenuItem menuItem = menu.add(Menu.NONE, R.string.menu_objects_actions_select_all,
                30, R.string.menu_objects_actions_select_all);
        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(menuItem, mActivity,
                R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);

        menuItem = menu.add(Menu.NONE, R.string.menu_objects_actions_select_all,
                100, R.string.menu_objects_actions_select_all);
        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        BZTheme.setIcon(menuItem, mActivity,
                R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);

        // Called after the built-in items are added, with the same menu, so the listener's items
        // sort among them by their own order values.
        if (mActionModeListener != null) {
            mActionModeListener.onCreateActionMode(mActionMode, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.string.menu_objects_actions_select_all) {
            // Checks every object in the adapter; the listener below is still called for this item
            // too.
            mAdapter.setObjectsChecked(true);
        }

        if (mActionModeListener != null) {
            mActionModeListener.onActionItemClicked(mode, item);
        }

        // Returns false for every item and never finishes the mode, so it stays open after select
        // all.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Unchecks all objects before the mode reference is dropped, unless
        // setUncheckOnClose(false) was called.
        if (mUncheckOnClose) {
            mAdapter.setObjectsChecked(false);
        }

        mActionMode = null;
    }

    public void finish() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public boolean isRunning() {
        return mActionMode != null;
    }

    public boolean isUncheckOnClose() {
        return mUncheckOnClose;
    }

    public void setUncheckOnClose(boolean uncheckOnClose) {
        this.mUncheckOnClose = uncheckOnClose;
    }

    public ActionModeListener getActionModeListener() {
        return mActionModeListener;
    }

    public void setActionModeListener(ActionModeListener actionModeListener) {
        mActionModeListener = actionModeListener;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
    }

    private static final int REQUEST_PERMISSION_CODE_EXPORT_CSV = 2001;
}
