/*
 * Runs the contextual action bar of an expandable report: selecting all child rows, exporting the
 * report to a file and sending it by e-mail, plus a filter dialog reached by the filter item ID.
 * Every action works through the IExpandableAdapter, so setAdapter must be called before any click
 * or before the mode closes. Export first asks the activity for storage-write permission; if that
 * is not granted at once, it resumes only when the activity routes the result to
 * onRequestPermissionsResult with code 1001. Closing the mode unchecks all children unless
 * setUncheckOnClose(false) was set.
 */
package bme.activity.actions;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AlertDialogLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.ui.menu.MenuHelp;
import bme.ui.spinner.FiltersSpinner;
import bme.utils.android.BZTheme;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ReportActionMode implements ActionMode.Callback {
    private PermissionableActivity mActivity;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode.
     */
    private ActionMode mActionMode;
    private IExpandableAdapter mAdapter;
    private int mResult;
    private boolean mUncheckOnClose;

    public ReportActionMode(PermissionableActivity activity) {
        mActivity = activity;
        mResult = 0;
        mActionMode = null;
        mUncheckOnClose = true;
    }

    public void setAdapter(IExpandableAdapter adapter) {
        mAdapter = adapter;
    }

    public void setResult(int result) {
        mResult = result;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;

        // Select all is added twice under one ID, always shown at order 30 and with the with-text
        // flag at order 100; the export and e-mail items, at orders 500 and 600, get no icons.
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

        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, R.string.menu_objects_export_to_csv, 500,
                        R.string.menu_objects_export_to_csv),
                MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        MenuItemCompat.setShowAsAction(
                menu.add(Menu.NONE, R.string.menu_contacts_developers_send, 600,
                        R.string.menu_contacts_developers_send),
                MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // IDs are the title string resources, so each branch matches the resource its item was
        // added with.
        final int itemId = item.getItemId();

        if (itemId == R.string.menu_objects_actions_select_all) {
            mAdapter.setChildrenChecked(true);

        } else if (itemId == R.string.menu_filter) {
            filterObjectsDialog();

        } else if (itemId == R.string.menu_objects_export_to_csv) {
            exportObjects();

        } else if (itemId == R.string.menu_contacts_developers_send) {
            // The item ID is passed on to the e-mail helper together with the report text.
            mailObjects(itemId);
        }

        // Returns false for every item and does not finish the mode; of the actions here, only the
        // filter dialog's OK button closes it.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (mUncheckOnClose) {
            mAdapter.setChildrenChecked(false);
        }

        mActionMode = null;
    }

    public void finish() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Builds a filter dialog seeded from the checked child rows: the adapter combines the filters
     * for the checked IDs, and the OK handler applies the same BZFilters object that was handed to
     * the content view.
     */
    private void filterObjectsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(R.string.menu_filter);

        String ids = mAdapter.getCheckedChildrenIDs();
        BZFilters filters = mAdapter.getCombinedFilters(ids);

        builder.setView(FiltersSpinner.getContentView(mActivity, filters));

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // On OK, the filters edited in the dialog set the activity's range before
                        // the async reload.
                        mActivity.applyRangeFromFilters(filters);

                        // Обновляем содержимое списка
                        ProgressBar bar = (ProgressBar)
                                mActivity.findViewById(R.id.bottom_sheet_progress_bar);
                        // Reloads the list in the background, showing progress in the bottom-sheet
                        // bar looked up by ID.
                        mAdapter.refreshDataAsync(bar);
                        // Closing the mode here also unchecks the children when mUncheckOnClose is
                        // set.
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

        // Окно подстраивается под клавиатуру
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Размер окна
        AlertDialogLayout layout = (AlertDialogLayout)
                alert.getWindow().findViewById(eu.davidea.flipview.R.id.parentPanel);
        // The dialog is stretched to fill the screen only when the parentPanel layout is found;
        // otherwise it keeps its default size.
        if (layout != null) {
            layout.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            alert.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only code 1001 is handled; the export runs when the first result is a grant, while a
        // denial or an empty result does nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_EXPORT_CSV: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportObjectsPermissionGranted();
                }
            }
        }
    }

    private void exportObjects() {
        // When requestPermission returns true the export runs at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (mActivity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_PERMISSION_CODE_EXPORT_CSV)) {
            exportObjectsPermissionGranted();
        }
    }

    private void exportObjectsPermissionGranted() {
        // Does nothing when the adapter has no items.
        BZExpandableItems items = mAdapter.getExpandableItems();
        if (items != null) {
            items.saveToFileFromMenu(mActivity, true);
        }
    }

    /**
     * Builds the e-mail body as text: the report title, a line break, then the items written by
     * saveToFile through a new DatabaseHelper.
     */
    private void mailObjects(int menuId) {
        BZExpandableItems items = mAdapter.getExpandableItems();
        if (items == null) {
            return;
        }

        DatabaseHelper helper = new DatabaseHelper(mActivity);

        StringWriter strWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(strWriter);
        writer.print(items.getTitle(mActivity));
        writer.println("");
        items.saveToFile(mActivity, helper, writer, true);
        // Closing flushes the PrintWriter, so the StringWriter holds the full text before toString
        // reads it.
        writer.close();

        MenuHelp.createEmailToDeveloper(mActivity, menuId, strWriter.toString());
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

    private static final int REQUEST_PERMISSION_CODE_EXPORT_CSV = 1001;
}
