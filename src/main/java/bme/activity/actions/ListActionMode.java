/*
 * Drives the contextual action bar for a flat list of checkable objects, and acts on them through
 * an IListAdapter. The host must call setAdapter before starting the mode, since
 * onCreateActionMode reads the adapter's object collection to decide which actions to show.
 * onActionItemClicked sends each menu id to a private action and then always notifies the optional
 * ActionModeListener, whose interface is declared here and also used by ExpandedListActionMode.
 * Actions close the bar through finish, and onDestroyActionMode then forgets the mode and, by
 * default, unchecks every object. Export needs the host to pass permission results on to
 * onRequestPermissionsResult.
 */
package bme.activity.actions;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IListAdapter;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlexchange.Action;
import bme.database.sqlexchange.Actions;
import bme.ui.menu.MenuHelp;
import bme.utils.android.BZTheme;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ListActionMode implements ActionMode.Callback {
    /**
     * Request code for the storage permission; only a result carrying this code resumes the
     * export.
     */
    private static final int REQUEST_PERMISSION_CODE_EXPORT_CSV = 2001;
    private PermissionableActivity mActivity;
    private IListAdapter mAdapter;
    private ActionMode mActionMode;
    /**
     * Base for the result code the activity sets after a delete: mResult + 1.
     */
    private int mResult;
    private boolean mUncheckOnClose;
    /**
     * Optional hook, called once the menu is built and after every item click.
     */
    private ActionModeListener mActionModeListener;

    public ListActionMode(PermissionableActivity activity) {
        mActivity = activity;
        mResult = 0; // by default not changed
        mActionMode = null; // action mode is not running
        mUncheckOnClose = true; // default is to uncheck on exit
    }

    public void setAdapter(IListAdapter adapter) {
        mAdapter = adapter;
    }

    public void setResult(int result) {
        mResult = result;
    }

    @Override // ActionMode.Callback
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        mActionMode = actionMode;

        // Top part of action bar
        MenuItem item = menu.add(Menu.NONE, R.string.menu_objects_actions_select_all, 30,
                R.string.menu_objects_actions_select_all);
        // Each action is added twice under the same id: once at a low order as an icon and once at
        // a high order with text. Both copies run the same branch in onActionItemClicked.
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);

        // The top items follow the collection's flags: edit needs it writable, delete needs it
        // deletable and share needs it exchangeable.
        if (!mAdapter.getObjects().isReadOnly()) {
            item = menu.add(Menu.NONE, R.string.menu_edit, 20, R.string.menu_edit);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        if (mAdapter.getObjects().isDeletable()) {
            item = menu.add(Menu.NONE, R.string.menu_delete, 10, R.string.menu_delete);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        if (mAdapter.getObjects().isExchangeable()) {
            item = menu.add(Menu.NONE, R.string.menu_objects_actions_share, 5, R.string.menu_objects_actions_share);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_social_share, R.drawable.ic_action_social_share);
        }

        // Bottom part of action bar

        item = menu.add(Menu.NONE, R.string.menu_objects_actions_select_all, 100,
                R.string.menu_objects_actions_select_all);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_select_all, R.drawable.ic_action_content_select_all);

        // The bottom delete depends on the writable flag, not on isDeletable, so the two delete
        // copies can differ: a writable but non-deletable list shows only the text copy. Edit and
        // delete here share order 200.
        if (!mAdapter.getObjects().isReadOnly()) {
            item = menu.add(Menu.NONE, R.string.menu_edit, 200, R.string.menu_edit);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

            item = menu.add(Menu.NONE, R.string.menu_delete, 200, R.string.menu_delete);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (mAdapter.getObjects().isExchangeable()) {
            item = menu.add(Menu.NONE, R.string.menu_objects_actions_share, 400, R.string.menu_objects_actions_share);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            BZTheme.setIcon(item, mActivity, R.attr.ic_action_social_share, R.drawable.ic_action_social_share);
        }

        // Export and mail are always offered, whatever the flags.
        item = menu.add(Menu.NONE, R.string.menu_objects_export_to_csv, 500, R.string.menu_objects_export_to_csv);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        item = menu.add(Menu.NONE, R.string.menu_contacts_developers_send, 600, R.string.menu_contacts_developers_send);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        // Only the listener can add items here; clicks on them reach it because
        // onActionItemClicked passes it every item.
        if (mActionModeListener != null) { mActionModeListener.onCreateActionMode(mActionMode, menu); }

        return true;
    }

    @Override // ActionMode.Callback
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false keeps the menu built at creation unchanged.
        return false;
    }

    @Override // ActionMode.Callback
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.string.menu_objects_actions_select_all) {
            mAdapter.setObjectsChecked(true);
        } else if (itemId == R.string.menu_edit) {
            editObjects();
        } else if (itemId == R.string.menu_delete) {
            deleteObjects();
        } else if (itemId == R.string.menu_objects_actions_share) {
            shareObjects();
        } else if (itemId == R.string.menu_objects_export_to_csv) {
            exportObjects();
        } else if (itemId == R.string.menu_contacts_developers_send) {
            mailObjects(itemId);
        }

        // The listener is called after every click, built-in actions included, and after they have
        // run. For a delete this means once the confirm dialog is shown, before the user answers.
        if (mActionModeListener != null) { mActionModeListener.onActionItemClicked(mode, item); }

        // We do not want to close, so return false.
        // In fact we can close the action mode in the respective methods.
        return false;
    }

    @Override // ActionMode.Callback
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends; with uncheck enabled, every object loses its check mark.
        if (mUncheckOnClose) { mAdapter.setObjectsChecked(false); }
        mActionMode = null;
    }

    public void finish() {
        if (mActionMode != null) { mActionMode.finish(); }
    }

    public void editObjects() {
        Intent intent = new Intent(mActivity, ObjectEditorActivity.class);
        intent.putExtra("className", mAdapter.getObjectClassName());
        // The editor gets no single object (-1); it gets the checked IDs, their count and the
        // adapter's filters. REQUEST_REFRESH_DATA is the code the activity sees when the editor
        // returns.
        intent.putExtra("objectID", -1L);
        intent.putExtra("objectIDs", mAdapter.getCheckedObjectIDs());
        intent.putExtra("objectsCount", mAdapter.getCheckedObjectsCount());
        intent.putExtra("activityID", "editObjects");
        intent.putExtra("parentFilters", mAdapter.getFilters());
        mActivity.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    private void shareObjects() {
        Actions actions = new Actions();

        // Walks every object by index and queues an action, with all fields marked modified, for
        // each checked one; no detail objects are added. For example, with 3 of 10 objects
        // checked, 3 actions are saved.
        for (int i = 0; i < mAdapter.getObjectsCount(); i++) {
            BZObject object = mAdapter.getObject(i);
            if (object.getChecked()) {
                Action action = new Action(object);
                action.setAllFieldsModified();
                actions.add(action);
            }
        }

        // When no object is checked, nothing is saved and the mode stays open.
        if (actions.getCount() > 0) {
            actions.save(mAdapter.getDatabaseHelper());
            finish();
            Toast toast = Toast.makeText(mActivity, R.string.message_exchange_share, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_EXPORT_CSV: {
                // An empty result array or a denial drops the export without a message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportObjectsPermissionGranted();
                }
                break;
            }
        }
    }

    private void exportObjects() {
        // Runs the export at once when requestPermission returns true; otherwise it waits for
        // onRequestPermissionsResult.
        if (mActivity.requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_EXPORT_CSV)) {
            exportObjectsPermissionGranted();
        }
    }

    private void exportObjectsPermissionGranted() {
        BZObjects objects = mAdapter.getObjects();
        // Passes the adapter's object collection to the export; no selection is passed along, and
        // a null collection makes this do nothing.
        if (objects != null) {
            objects.saveToFileFromMenu(mActivity, true);
        }
    }

    private void mailObjects(int messageID) {
        BZObjects objects = mAdapter.getObjects();
        if (objects != null) {
            // Builds the mail body in memory: a title line, then the objects written by saveToFile
            // with a new DatabaseHelper. Closing the writer flushes it before the text is taken.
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
                mAdapter.refreshData();
                // With the default mResult of 0, the activity result becomes 1.
                mActivity.setResult(mResult + 1, null);
                // The mode closes only when no object is checked after refreshData; otherwise it
                // stays open on the remaining checked objects.
                if (mAdapter.getCheckedObjectsCount() == 0) { finish(); }

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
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

    public ActionModeListener getActionModeListener() {
        return mActionModeListener;
    }

    public void setActionModeListener(ActionModeListener actionModeListener) {
        mActionModeListener = actionModeListener;
    }

    /**
     * Lets a host add menu items when the mode is created and react to clicks.
     * ExpandedListActionMode calls onActionItemClicked only for ids it does not handle itself.
     */
    public interface ActionModeListener {
        void onCreateActionMode(ActionMode actionMode, Menu menu);

        void onActionItemClicked(ActionMode mode, MenuItem item);
    }
}
