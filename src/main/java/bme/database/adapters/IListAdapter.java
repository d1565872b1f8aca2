/*
 * Lists what screens need from a flat list adapter: check-state handling, deletion of checked
 * objects, filter access, refresh and list-view setup. BZObjectsAdapter implements it, partly
 * through small wrappers that delegate to its BaseAdapter methods.
 */
package bme.database.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;

public interface IListAdapter {
    void actionButtonClick();

    boolean deleteCheckedObjects();

    String getCheckedObjectIDs();

    int getCheckedObjectsCount();

    Context getContext();

    DatabaseHelper getDatabaseHelper();

    BZFilters getFilters();

    void setFilters(BZFilters filters);

    BZObject getObject(int position);

    String getObjectClassName();

    BZObjects getObjects();

    String getObjectsAlias(String fieldName);

    int getObjectsCount();

    boolean isReadOnly();

    void refreshData();

    void refreshDataAsync(ProgressBar progressBar);

    @SuppressWarnings("UnusedDeclaration")
    void setObjectsChecked(Boolean checked);

    void setOnItemCheckToggled(BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener onItemCheckToggled);

    /**
     * BZObjectsAdapter's version casts the view to ListView and attaches itself as the adapter.
     */
    void setupListView(View listview, BZFlexibleAdapter.BZFlexibleAdapterClickListener onListItemClickListener, BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener onItemCheckToggled);

    void toggleObject(BZObject objItem);

    /**
     * In BZObjectsAdapter this form returns the object's new checked state.
     */
    @SuppressWarnings("unused")
    boolean toggleObject(int position);
}
