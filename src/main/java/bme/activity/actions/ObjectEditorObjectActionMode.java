/*
 * Drives a contextual action bar for an editor field bound to a named object, offering create,
 * edit and list actions that each open another screen through an Intent. The owner must call
 * setObject and setAutoCompleteObjectView before the mode starts or any action runs, because
 * building the menu reads mObject and every action reads both. Each action fills its extras from
 * mObject and takes filters from mView. It then lets the view's MultiSpinnerListener adjust the
 * Intent and starts the activity; only creating a new object asks for a result.
 */
package bme.activity.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.ui.spinner.MultiSpinner;
import bme.ui.textview.AutoCompleteObjectView;
import bme.utils.android.BZTheme;

public class ObjectEditorObjectActionMode implements ActionMode.Callback {
    private Activity mActivity;
    /**
     * Set by onCreateActionMode and cleared by onDestroyActionMode, so null means no mode is on
     * screen; finish and isRunning rely on this.
     */
    private ActionMode mActionMode;
    private BZNamedObject mObject;
    private AutoCompleteObjectView mView;
    /**
     * Sent to the editor as the viewName extra when a new object is created; it stays null if
     * setFieldKey was never called.
     */
    private String mFieldKey;

    public ObjectEditorObjectActionMode(Activity activity) {
        mActivity = activity;
        mActionMode = null;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;

        // items always shown in the action bar
        if (!mObject.isReadOnly()) {
            // Read-only objects get only the list action, because create and edit are added only
            // inside this check.
            MenuItem menuCreate = menu.add(Menu.NONE, R.string.menu_new,
                    10, R.string.menu_new);
            MenuItemCompat.setShowAsAction(menuCreate, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            BZTheme.setIcon(menuCreate, mActivity,
                    R.attr.ic_action_content_add, R.drawable.ic_action_content_add);

            MenuItem menuEdit = menu.add(Menu.NONE, R.string.menu_edit,
                    20, R.string.menu_edit);
            MenuItemCompat.setShowAsAction(menuEdit, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            BZTheme.setIcon(menuEdit, mActivity,
                    R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
        }

        // The list action is added whatever the read-only state, so the mode always offers at
        // least one action.
        MenuItem menuList = menu.add(Menu.NONE, R.string.context_menu_editor_spinner_list,
                30, R.string.context_menu_editor_spinner_list);
        MenuItemCompat.setShowAsAction(menuList, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(menuList, mActivity,
                R.attr.ic_action_action_view_list, R.drawable.ic_action_action_view_list);

        // same items, never shown in the action bar
        if (!mObject.isReadOnly()) {
            // Each item is added a second time with the same ID and order but never shown in the
            // bar, so it also appears in the overflow menu; both copies reach the same branch in
            // onActionItemClicked because dispatch is by ID.
            MenuItem menuCreate = menu.add(Menu.NONE, R.string.menu_new,
                    10, R.string.menu_new);
            MenuItemCompat.setShowAsAction(menuCreate, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            BZTheme.setIcon(menuCreate, mActivity,
                    R.attr.ic_action_content_add, R.drawable.ic_action_content_add);

            MenuItem menuEdit = menu.add(Menu.NONE, R.string.menu_edit,
                    20, R.string.menu_edit);
            MenuItemCompat.setShowAsAction(menuEdit, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            BZTheme.setIcon(menuEdit, mActivity,
                    R.attr.ic_action_content_create, R.drawable.ic_action_content_create);
        }

        menuList = menu.add(Menu.NONE, R.string.context_menu_editor_spinner_list,
                30, R.string.context_menu_editor_spinner_list);
        MenuItemCompat.setShowAsAction(menuList, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        BZTheme.setIcon(menuList, mActivity,
                R.attr.ic_action_action_view_list, R.drawable.ic_action_action_view_list);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed; all items are built once
        // in onCreateActionMode.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Item IDs are the string resources used as titles, so the title resource doubles as the
        // action key.
        final int resID = item.getItemId();

        if (resID == R.string.menu_new) {
            newObject();
        } else if (resID == R.string.menu_edit) {
            editObject();
        } else if (resID == R.string.context_menu_editor_spinner_list) {
            listObject();
        } else if (resID == R.string.context_menu_editor_spinner_hide_keyboard) {
            hideKeyboard();
        }

        // Every click returns false and no branch calls finish, so the mode stays open after
        // another screen is launched.
        return false;
    }

    /**
     * Hides the soft keyboard using the window token of the activity's content view; if the
     * service or the view is missing it does nothing.
     */
    protected void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            View view = mActivity.findViewById(android.R.id.content);
            if (view != null) {
                mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the reference makes isRunning return false and turns later finish calls into
        // no-ops.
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

    /**
     * Opens the editor for a new object of the same class as mObject, passing -1 as objectID
     * instead of a real ID.
     */
    public void newObject() {
        Intent i = new Intent(mActivity, ObjectEditorActivity.class);
        i.putExtra("className", mObject.getClass().getName());
        i.putExtra("objectID", -1L);
        i.putExtra("activityID", "edit");

        // When filters exist, typed text that differs from the current object's trimmed name
        // becomes the default mName; e.g. current name "Food" and typed "Fuel" give the new object
        // the default name "Fuel", while typed "Food" adds nothing; with null filters the typed
        // text is not passed at all.
        BZFilters parentFilters = mView.getCommonFilters(true);
        if (parentFilters != null) {
            String name = mView.getTextWithoutIcon();
            if (!name.equals(mObject.getName().trim())) {
                parentFilters.addDefaultValue("mName", name, true);
            }

            i.putExtra("parentFilters", parentFilters);
        }

        // The listener receives the finished Intent and the filters, which may be null, and can
        // add or change extras before launch.
        MultiSpinner.MultiSpinnerListener listener = mView.getMultiSpinnerListener();
        if (listener != null) {
            listener.onNewObject(i, parentFilters);
        }

        i.putExtra("viewName", mFieldKey);

        // The same request code goes into the extras and into startActivityForResult, so the
        // result returns to this activity tagged REQUEST_REFRESH_SPINNER.
        i.putExtra("requestCode",
                ActivityRequestCodes.REQUEST_REFRESH_SPINNER);

        mActivity.startActivityForResult(i, ActivityRequestCodes.REQUEST_REFRESH_SPINNER);
    }

    /**
     * Opens the same editor for the existing object by its ID; it uses startActivity, so unlike
     * newObject no result comes back.
     */
    public void editObject() {
        Intent i = new Intent(mActivity, ObjectEditorActivity.class);
        i.putExtra("className", mObject.getClass().getName());
        i.putExtra("objectID", mObject.getID());
        i.putExtra("activityID", "edit");

        BZFilters parentFilters = mView.getCommonFilters(true);
        if (parentFilters != null) {
            i.putExtra("parentFilters", parentFilters);
        }

        MultiSpinner.MultiSpinnerListener listener = mView.getMultiSpinnerListener();
        if (listener != null) {
            listener.onEditObject(i, parentFilters);
        }

        mActivity.startActivity(i);
    }

    /**
     * Opens the list screen for mObject's list class, with filters from getCommonFilters(false)
     * rather than the true the editor actions pass.
     */
    public void listObject() {
        Intent i = new Intent(mActivity, NamedObjectsActivity.class);
        i.putExtra("className", mObject.getListClassName());

        BZFilters parentFilters = mView.getCommonFilters(false);
        if (parentFilters != null) {
            i.putExtra("parentFilters", parentFilters);
        }

        MultiSpinner.MultiSpinnerListener listener = mView.getMultiSpinnerListener();
        if (listener != null) {
            listener.onListObjects(i, parentFilters);
        }

        mActivity.startActivity(i);
    }

    public void setObject(BZNamedObject object) {
        mObject = object;
    }

    public void setAutoCompleteObjectView(AutoCompleteObjectView view) {
        mView = view;
    }

    public void setFieldKey(String value) {
        mFieldKey = value;
    }

    /**
     * Replaces the activity given to the constructor; menus and Intents built afterwards use the
     * new one.
     */
    public void setActivity(ObjectEditorActivity activity) {
        mActivity = activity;
    }
}
