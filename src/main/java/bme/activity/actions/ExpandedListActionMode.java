/*
 * Drives the contextual action bar for an expandable list whose child rows can be checked, and
 * acts on those checked children through an IExpandableAdapter. The host must call setAdapter
 * before starting the mode, because onCreateActionMode reads the adapter to build the menu.
 * onActionItemClicked sends each known menu id to a private action. Ids it does not know go to the
 * adapter and then to the optional ActionModeListener. Actions close the bar through finish, and
 * onDestroyActionMode then forgets the mode and, by default, unchecks every child. Export also
 * needs the host to pass permission results on to onRequestPermissionsResult.
 */
package bme.activity.actions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AlertDialogLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlexchange.Action;
import bme.database.sqlexchange.Actions;
import bme.ui.menu.MenuHelp;
import bme.ui.spinner.FiltersSpinner;
import bme.utils.android.BZTheme;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExpandedListActionMode implements ActionMode.Callback {
    /**
     * Request code sent with the storage permission request; onRequestPermissionsResult resumes
     * the export only when the returned code equals it.
     */
    private static final int REQUEST_PERMISSION_CODE_EXPORT_CSV = 4001;
    private PermissionableActivity mActivity;
    private IExpandableAdapter mAdapter;
    private ActionMode mActionMode;
    /**
     * Base for the activity result set after a delete: the result is mResult + 1, so with the
     * default of 0 the activity reports 1.
     */
    private int mResult;
    /**
     * When true, closing the mode unchecks every child through the adapter; set it to false to
     * keep the selection after the bar closes.
     */
    private boolean mUncheckOnClose;
    private ListActionMode.ActionModeListener mActionModeListener;

    public ExpandedListActionMode(PermissionableActivity activity) {
        mActivity = activity;
        mResult = 0; // by default not changed
        mActionMode = null; // action mode is not running
        mUncheckOnClose = true; // default is to uncheck on exit
    }

    public void setAdapter(IExpandableAdapter adapter) {
        mAdapter = adapter;
    }

    public void setResult(int result) {
        mResult = result;
    }

    @Override // ActionMode.Callback
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Kept so that finish and isRunning can reach the running mode; onDestroyActionMode sets
        // it back to null.
        mActionMode = actionMode;

        // Top part of action bar
        MenuItem item = menu.add(Menu.NONE, R.string.menu_objects_actions_select_all, 30,
                R.string.menu_objects_actions_select_all);
        // Each action is added twice under the same id: once at a low order, always shown as an
        // icon, and once at a high order, shown with text. Clicks are routed by id, so both copies
        // run the same action.
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);

        // Edit appears only when children are neither read-only nor excluded from mass editing;
        // the bottom copy repeats the same test.
        if (!mAdapter.isChildrenReadOnly() && mAdapter.isChildrenMassEditable()) {
            item = menu.add(Menu.NONE, R.string.menu_edit, 20, R.string.menu_edit);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        item = menu.add(Menu.NONE, R.string.menu_delete, 10, R.string.menu_delete);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(Menu.NONE, R.string.menu_filter, 7, R.string.menu_filter);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_filter_list, R.drawable.ic_action_content_filter_list);

        // Bottom part of action bar

        item = menu.add(Menu.NONE, R.string.menu_objects_actions_select_all, 100,
                R.string.menu_objects_actions_select_all);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);

        if (!mAdapter.isChildrenReadOnly() && mAdapter.isChildrenMassEditable()) {
            item = menu.add(Menu.NONE, R.string.menu_edit, 200, R.string.menu_edit);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Delete is always available
        item = menu.add(Menu.NONE, R.string.menu_delete, 300, R.string.menu_delete);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        item = menu.add(Menu.NONE, R.string.menu_filter, 400, R.string.menu_filter);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_filter_list, R.drawable.ic_action_content_filter_list);

        // Share is offered only for writable children, while export and mail below are added with
        // no condition.
        if (!mAdapter.isChildrenReadOnly()) {
            item = menu.add(Menu.NONE, R.string.menu_objects_actions_share, 500, R.string.menu_objects_actions_share);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_social_share, R.drawable.ic_action_social_share);
        }

        item = menu.add(Menu.NONE, R.string.menu_objects_export_to_csv, 500, R.string.menu_objects_export_to_csv);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        // Mail uses its string resource id as the item id, and onActionItemClicked passes that id
        // on to mailObjects as the message id.
        item = menu.add(Menu.NONE, R.string.menu_contacts_developers_send, 600, R.string.menu_contacts_developers_send);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        // The adapter adds its own items to the built menu, then the listener gets the same menu;
        // clicks on items that either of them adds end up in the last branch of
        // onActionItemClicked.
        mAdapter.onCreateActionMode(mActionMode, menu);

        if (mActionModeListener != null) { mActionModeListener.onCreateActionMode(mActionMode, menu); }

        return true;
    }

    @Override // ActionMode.Callback
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu needs no update, so the menu built at
        // creation stays unchanged while the mode runs.
        return false;
    }

    @Override // ActionMode.Callback
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        // Select all only checks every child; the mode stays open.
        if (itemId == R.string.menu_objects_actions_select_all) {
            mAdapter.setChildrenChecked(true);
        } else if (itemId == R.string.menu_edit) {
            editObjects();
        } else if (itemId == R.string.menu_delete) {
            deleteObjects();
        } else if (itemId == R.string.menu_objects_actions_share) {
            shareObjects();
        } else if (itemId == R.string.menu_filter) {
            filterObjectsDialog();
        } else if (itemId == R.string.menu_objects_export_to_csv) {
            exportObjects();
        } else if (itemId == R.string.menu_contacts_developers_send) {
            mailObjects(itemId);
        } else {
            // Only ids that match none of the branches above reach the adapter and then the
            // listener, so the listener never hears about the built-in actions.
            mAdapter.onActionItemClicked(mode, item, itemId);
            if (mActionModeListener != null) { mActionModeListener.onActionItemClicked(mode, item); }
        }

        // We do not want to close, so return false.
        // In fact we can close the action mode in the respective methods.
        return false;
    }

    @Override // ActionMode.Callback
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, whether through finish or because the user closes the bar.
        if (mUncheckOnClose) { mAdapter.setChildrenChecked(false); }
        mActionMode = null;
    }

    public void finish() {
        // Does nothing when no mode is running, as after onDestroyActionMode.
        if (mActionMode != null) { mActionMode.finish(); }
    }

    public void editObjects() {
        Intent intent = new Intent(mActivity, ObjectEditorActivity.class);
        intent.putExtra("className", mAdapter.getObjectClassName());
        // The editor gets no single object (-1); it gets the checked child IDs, their count and
        // the adapter's filters. REQUEST_REFRESH_DATA is the code the activity sees when the
        // editor returns.
        intent.putExtra("objectID", -1L);
        intent.putExtra("objectIDs", mAdapter.getCheckedChildrenIDs());
        intent.putExtra("objectsCount", mAdapter.getCheckedChildrenCount());
        intent.putExtra("activityID", "editObjects");
        intent.putExtra("parentFilters", mAdapter.getFilters());
        mActivity.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    private void deleteObjects() {
        // Confirm first and then delete
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.dialog_confirm);
        builder.setMessage(R.string.dialog_confirm_delete);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Delete objects from database
                if (!mAdapter.deleteCheckedObjects()) {
                    Toast toast = Toast.makeText(mActivity, R.string.message_object_delete_fail, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
                ProgressBar pb = (ProgressBar) mActivity.findViewById(R.id.bottom_sheet_progress_bar);
                // The reload starts asynchronously and is given the bottom sheet's progress bar.
                mAdapter.refreshDataAsync(pb);
                // Reports mResult + 1 to the activity's caller, e.g. 1 with the default mResult of
                // 0.
                mActivity.setResult(mResult + 1, null);
                // The checked count is read right after the reload starts. The mode closes only
                // when that count is 0; otherwise it stays open over the remaining selection.
                if (mAdapter.getCheckedChildrenCount() == 0) { finish(); }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Queues one exchange action with every field marked modified, so the whole object goes into
     * the share; null objects are skipped.
     */
    private void putToActions(BZObject object, Actions actions) {
        if (object != null) {
            Action action = new Action(object);
            action.setAllFieldsModified();
            actions.add(action);
        }
    }

    private void shareObjects() {
        Actions actions = new Actions();

        // Each checked object's own action comes first. Its details are then created, loaded
        // through the adapter's database helper, and each detail object is queued after it. For
        // example, 2 checked objects with 3 details each give 8 actions.
        for (BZObject object : mAdapter.getCheckedObjects()) {
            putToActions(object, actions);
            object.instaniateDetails();
            object.selectDetails(mAdapter.getDatabaseHelper());
            BZDetails details = object.getDetails(false);
            if (details != null) {
                for (BZObject detObject : details.getObjects()) {
                    putToActions(detObject, actions);
                }
            }
        }

        // Saving, closing the mode and showing the toast happen only when at least one action was
        // queued; with nothing queued the mode stays open and no message appears.
        if (actions.getCount() > 0) {
            actions.save(mAdapter.getDatabaseHelper());
            finish();
            Toast toast = Toast.makeText(mActivity, R.string.message_exchange_share, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }

    }

    private void filterObjectsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.menu_filter);

        // The adapter builds the filters from the checked children's IDs. The dialog edits this
        // same filters object, and the OK handler then applies it.
        String checkedIDs = mAdapter.getCheckedChildrenIDs();

        BZFilters filters = mAdapter.getCombinedFilters(checkedIDs);

        builder.setView(FiltersSpinner.getContentView(mActivity, filters));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // On OK the page takes the filters edited in the dialog, then the data reloads and
                // the mode closes. There is no cancel button, so dismissing the dialog changes
                // nothing.
                mActivity.applyRangeFromFilters(filters);

                ProgressBar pb = (ProgressBar) mActivity.findViewById(R.id.bottom_sheet_progress_bar);
                mAdapter.refreshDataAsync(pb);
                finish();
            }
        });

        Dialog d = builder.create();
        d.show();

        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // Resize the dialog when the soft keyboard is shown.
        // we want it to be at full screen!
        AlertDialogLayout alertDialogLayout = (AlertDialogLayout) d.getWindow().findViewById(eu.davidea.flipview.R.id.parentPanel);
        // If the dialog's parentPanel view is found, both it and the window are stretched to fill
        // the parent; otherwise the dialog keeps its default size.
        if (alertDialogLayout != null) {
            alertDialogLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_EXPORT_CSV: {
                // An empty result array, as on an interrupted request, or a denial leaves the
                // export undone and shows no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportObjectsPermissionGranted();
                }
                break;
            }
        }
    }

    private void exportObjects() {
        // When requestPermission returns true the export runs at once; otherwise it resumes only
        // through onRequestPermissionsResult with this request code.
        if (mActivity.requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_EXPORT_CSV)) {
            exportObjectsPermissionGranted();
        }
    }

    private void exportObjectsPermissionGranted() {
        // Exports whatever getExpandableItems returns; no checked IDs are passed along, and a null
        // result makes this do nothing.
        BZExpandableItems objects = mAdapter.getExpandableItems();

        if (objects != null) {
            objects.saveToFileFromMenu(mActivity, true);
        }
    }

    private void mailObjects(int messageID) {
        BZExpandableItems objects = mAdapter.getExpandableItems();
        if (objects != null) {
            // Builds the mail body in memory: a title line, then the items written by saveToFile
            // with a new DatabaseHelper. Closing the writer flushes it before its text is read.
            DatabaseHelper databaseHelper = new DatabaseHelper(mActivity);

            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            printWriter.print(objects.getTitle(mActivity));
            printWriter.println("");
            objects.saveToFile(mActivity, databaseHelper, printWriter, true);
            printWriter.close();
            MenuHelp.createEmailToDeveloper(mActivity, messageID, writer.toString());
        }
    }

    public boolean isRunning() {
        // True from onCreateActionMode until onDestroyActionMode.
        return mActionMode != null;
    }

    public boolean isUncheckOnClose() {
        return mUncheckOnClose;
    }

    public void setUncheckOnClose(boolean uncheckOnClose) {
        mUncheckOnClose = uncheckOnClose;
    }

    public IExpandableAdapter getAdapter() {
        return mAdapter;
    }

    public PermissionableActivity getActivity() {
        return mActivity;
    }

    public void setActionModeListener(ListActionMode.ActionModeListener actionModeListener) {
        mActionModeListener = actionModeListener;
    }
}
