/*
 * Declares what a grouped, expandable list adapter offers the screens that host it: group
 * expansion and collapse, child check state and deletion, combined filters, mode switching,
 * refresh, and setup of the list view, empty view and action mode. It reuses BZObjectsAdapter's
 * after-select and check-change listener types, so grouped and flat adapters report through the
 * same callbacks.
 */
package bme.database.adapters;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import bme.activity.viewsbase.PagerView;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.service.settings.ExpandableListSettings;

import java.util.ArrayList;

public interface IExpandableAdapter {
    /**
     * Unlike IListAdapter's no-argument form, the caller supplies the context, database helper and
     * filters here.
     */
    void actionButtonClick(Context context, DatabaseHelper dbHelper, BZFilters filters);

    void collapseGroup(BZObject group);

    boolean deleteCheckedObjects();

    void expandGroup(int groupPosition);

    int getCheckedChildrenCount();

    String getCheckedChildrenIDs();

    ArrayList<BZObject> getCheckedObjects();

    Object getChild(int groupPosition, int childPosition);

    int getChildrenCount(int groupPosition);

    int getChildrensMode();

    /**
     * Two overloads: one excludes by a pair of hash codes, the other by a field name string.
     */
    @SuppressWarnings("SameReturnValue")
    BZFilters getCombinedFilters(long exceptFieldHashCode, long exceptPropertyHashCode);

    BZFilters getCombinedFilters(String exceptFieldName);

    Context getContext();

    String getCustomCondition();

    DatabaseHelper getDatabaseHelper();

    @SuppressWarnings("UnusedDeclaration")
    int getEmptyDescriptionResourceId();

    @SuppressWarnings("UnusedDeclaration")
    int getEmptyResourceId();

    BZExpandableItems getExpandableItems();

    String getExpandableItemsClassName();

    BZFilters getFilters();

    int getGroupCount();

    long getMasterId();

    int getMode();

    String getObjectClassName();

    boolean isChildrenMassEditable();

    boolean isChildrenReadOnly();

    boolean isListViewSettingsSupported();

    boolean isStoringSettingsInPreferenceSupported();

    void notifyDataSetChanged();

    void onActionItemClicked(ActionMode actionMode, MenuItem item, int itemID);

    void onCreateActionMode(ActionMode actionMode, Menu menu);

    void refreshDataAsync(ProgressBar progressBar);

    /**
     * Takes the same after-select callback type that BZObjectsAdapter calls after each requery.
     */
    void setAfterSelectListener(BZObjectsAdapter.BZObjectsAdapterAfterSelect listener);

    void setChildrenChecked(boolean val);

    @SuppressWarnings("unused")
    void setChildrensMode(int val);

    void setCustomCondition(String customCondition);

    @SuppressWarnings("SameParameterValue")
    void setDataLoaderListenner(BZExpandableListAdapter.DataLoaderListenner dataLoaderListenner);

    @SuppressWarnings("unused")
    void setFilters(BZFilters filter);

    void setMasterId(long masterID);

    void setMode(int val);

    /**
     * Sits beside setMode as a separate entry point, so callers can choose between the two when
     * changing the mode.
     */
    void setModeNoRefresh(int val);

    @SuppressWarnings("UnusedDeclaration")
    void setOnItemCheckToggled(BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener onItemCheckToggled);

    /**
     * Takes only the filters, whereas BZObjectsAdapter's setParentFilters also takes an initialize
     * flag.
     */
    void setParentFilters(BZFilters parentFilters);

    // EXPANDABLE ACTIONS ###################################################
    void setupActionsMode(PagerView parentPagerView, View actionsmode);

    // EXPANDABLE EMPTY ACTION ###################################################
    boolean setupEmptyView(View emptyView); // установка пустого действия...

    // EXPANDABLE LISTVIEW & ACTIONBAR ###################################################
    void setupListView(PagerView parentPagerView, View listview, ExpandableListSettings listSettings);

    // EXPANDABLE ADAPTER...
    boolean isCheckedTotallingSupported();

    boolean isNotifyDataSetRequiredForTotals();

    boolean isRangeSelectionSupported();
}
