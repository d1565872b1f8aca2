/*
 * Serves a BZObjects collection as a list, loading rows through DatabaseHelper with a condition
 * that joins a custom condition and the adapter's own filters. Objects are selected lazily on the
 * first getObjectsCount call, or on demand by refresh, which also pushes the loaded list into
 * FlexibleAdapter; refreshNoNotify only reloads. Item ids, positions, checked state and deletion
 * all read or change the shared mObjects. The full constructors assign mObjects and mFilters
 * before setParentFilters and init, because initFilters uses both. setupListView binds a
 * RecyclerView to this adapter with sticky headers and multi-selection.
 */
package bme.database.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.ObjectEditorActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.ui.flexibleadapter.BZSmoothScrollLinearLayoutManager;

import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;

public class BZFlexibleListAdapter extends BZFlexibleAdapter implements IListAdapter {

    protected Context mContext;
    private BZFlexibleListAdapter.BZObjectsAdapterAfterSelect mAfterSelect;
    protected BZObjects mObjects;
    private BZFilters mParentFilters;
    private BZFilters mFilters;
    private String mObjectClassName;
    private String mCustomCondition;
    /**
     * Becomes true once the objects have been queried; getObjectsCount queries only while it is
     * false, and init resets it.
     */
    private boolean mObjectsSelected;
    private String mQueryID;
    protected DatabaseHelper dbHelper;

    public interface BZObjectsAdapterAfterSelect {
        void afterSelect();
    }

    public BZFlexibleListAdapter(Context context) {
        super(null, null, false);
        mContext = context;
        mObjectClassName = "";
    }

    public BZFlexibleListAdapter(Context context, BZFilters parentFilters, BZObjects objects, String queryID, String customCondition) {

        super(null, null, false);

        mContext = context;
        mObjects = objects;
        // Sections are switched on only when the collection reports support for them in this
        // adapter.
        if (mObjects.isSectionsSupportedForFlexAdapter())
            mObjects.setAddSections(true);
        mObjectClassName = "";
        mCustomCondition = customCondition;
        mQueryID = queryID;
        mFilters = new BZFilters();
        // The mapping listener is set on the objects before any query; the base hook returns null.
        setObjectMappingListener(createObjectMappingListener());
        setParentFilters(parentFilters, true);

        init();

    }

    /**
     * Without parent filters, mFilters stays a fresh empty BZFilters and sections are not switched
     * on.
     */
    public BZFlexibleListAdapter(Context context, BZObjects objects, String queryID, String customCondition) {

        super(null, null, false);

        mContext = context;
        mObjects = objects;
        mObjectClassName = "";
        mCustomCondition = customCondition;
        mQueryID = queryID;
        mFilters = new BZFilters();
        setObjectMappingListener(createObjectMappingListener());
        init();

    }

    /**
     * createObject gives a template object that the filters are built from; when it returns null,
     * mFilters is left as it is.
     */
    private void initFilters(BZFilters parentFilters, boolean includeReserved) {
        BZObject object = mObjects.createObject();
        if (object != null)
            mFilters.initializeFilter(mContext, object, mObjects, parentFilters, includeReserved);
    }

    @Override
    public long getItemId(int index) {
        return mObjects.getObject(index).getID();
    }

    public void setObjectClassName(String className) {
        mObjectClassName = className;
    }

    @Override
    public String getObjectClassName() {
        // An empty override falls back to the collection's own class name.
        return mObjectClassName.isEmpty() ? mObjects.getObjectClassName() : mObjectClassName;
    }

    @Override
    public BZObjects getObjects() {
        return mObjects;
    }

    @Override
    public String getObjectsAlias(String objectTableName) {
        return mObjects.getAlias(objectTableName);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    protected void afterDataRetrieved() {
        if (mObjects != null)
            mObjects.afterAdapterChanged(mContext);
    }

    /**
     * The first call runs the query with the current condition; later calls return the cached
     * count until a refresh, so filter changes made after that need a refresh to take effect.
     */
    @Override
    public int getObjectsCount() {
        if (!mObjectsSelected) {
            mObjects.getSimpleObjects(dbHelper, mParentFilters, mQueryID, getCondition());
            mObjectsSelected = true;
            afterDataRetrieved();
        }
        return mObjects.getCount();
    }

    @Override
    public BZObject getItem(int position) {
        return mObjects.getObject(position);
    }

    @Override
    public BZObject getObject(int position) {
        return mObjects.getObject(position);
    }

    protected void init() {
        dbHelper = new DatabaseHelper(mContext);
        mObjectsSelected = false;
    }

    /**
     * Re-queries on every call and runs the after-select callback, but leaves FlexibleAdapter's
     * item list untouched.
     */
    protected void refreshNoNotify() {
        mObjects.getSimpleObjects(dbHelper, mParentFilters, mQueryID, getCondition());
        mObjectsSelected = true;
        afterDataRetrieved();
        if (mAfterSelect != null)
            mAfterSelect.afterSelect();
    }

    protected void refresh() {
        refreshNoNotify();
        // Hands the freshly loaded list to FlexibleAdapter with animation turned off.
        updateDataSet(mObjects.getObjects(), false);
    }

    public int getPosition(BZObject obj) {
        return mObjects.getPosition(obj);
    }

    public int getPositionByID(long objectID) {
        return mObjects.getPositionByID(objectID);
    }

    @Override
    public DatabaseHelper getDatabaseHelper() {
        return dbHelper;
    }

    public void refreshDataNoNotify() {
        refreshNoNotify();
    }

    @Override
    public void refreshData() {
        refresh();
    }

    @Override
    public void refreshDataAsync(ProgressBar progressBar) {
        // The progress bar is not used, and the reload runs synchronously.
        refreshData();
    }

    @Override
    public boolean deleteCheckedObjects() {
        return mObjects.deleteCheckedObjects(dbHelper);
    }

    @Override
    public String getCheckedObjectIDs() {
        return mObjects.getCheckedIDs();
    }

    public long getFirstCheckedID() {
        return mObjects.getFirstCheckedID();
    }

    @Override
    public int getCheckedObjectsCount() {
        return mObjects.getCheckedCount();
    }

    /**
     * notifyDataSetChanged follows the bulk change so that every visible row rebinds with its new
     * checked state.
     */
    public void setObjectsChecked(Boolean isChecked, BZObject desc) {
        mObjects.setObjectsChecked(isChecked.booleanValue(), desc);
        notifyDataSetChanged();
    }

    @Override
    public void setObjectsChecked(Boolean isChecked) {
        mObjects.setObjectsChecked(isChecked.booleanValue());
        notifyDataSetChanged();
    }

    /**
     * Flips the checked state and returns the new state, or false when there is no object at that
     * position; no rebind is requested.
     */
    @Override
    public boolean toggleObject(int position) {
        BZObject item = mObjects.getObject(position);
        if (item != null) {
            item.setChecked(!item.getChecked());
            return item.getChecked();
        }

        return false;
    }

    public BZFilters getParentFilters() {
        return mParentFilters;
    }

    /**
     * Replacing the parent filters also rebuilds mFilters from them.
     */
    public void setParentFilters(BZFilters value, boolean includeReserved) {

        mParentFilters = value;
        initFilters(mParentFilters, includeReserved);

    }

    /**
     * For example, a custom condition "a = 1" with filter conditions "b > 2" gives "a = 1 AND b >
     * 2". If either part is empty the other stands alone, and if both are empty the result is "".
     */
    protected String getCondition() {

        StringBuilder o = new StringBuilder();

        if (mCustomCondition != null && !mCustomCondition.equals(""))
            o.append(mCustomCondition);

        String condition = mFilters.getConditions(mContext, true);
        if (!condition.equals("")) {
            if (mCustomCondition != null && !mCustomCondition.equals(""))
                o.append(" AND ");
            o.append(condition);
        }
        return o.toString();

    }

    public String getCustomCondition() {
        return mCustomCondition;
    }

    public void setCustomCondition(String value) {
        mCustomCondition = value;
    }

    @Override
    public BZFilters getFilters() {
        return mFilters;
    }

    @Override
    public void setFilters(BZFilters value) {
        mFilters = value;
    }

    public BZObjectsAdapterAfterSelect getAfterSelect() {
        return mAfterSelect;
    }

    public void setAfterSelectListener(BZObjectsAdapterAfterSelect value) {
        mAfterSelect = value;
    }

    public BZObjectMappingListener getObjectMappingListener() {
        return mObjects.getObjectMappingListener();
    }

    public void setObjectMappingListener(BZObjectMappingListener value) {
        if (mObjects != null)
            mObjects.setObjectMappingListener(value);
    }

    @Override
    public boolean isReadOnly() {
        return mObjects != null ? mObjects.isReadOnly() : true;
    }

    @Override
    public void actionButtonClick() {

        // Opens the editor for a new object (objectID -1) and passes the current filters as its
        // parentFilters. From an Activity it starts for a result with REQUEST_REFRESH_DATA; from
        // other contexts it starts with no result.
        Intent activity = new Intent(mContext, ObjectEditorActivity.class);
        activity.putExtra("className", getObjectClassName());
        activity.putExtra("objectID", -1L);
        activity.putExtra("activityID", "edit");
        activity.putExtra("parentFilters", getFilters());
        if(Activity.class.isAssignableFrom(mContext.getClass()))
            ((Activity)mContext).startActivityForResult(activity, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        else
            mContext.startActivity(activity);
    }

    public String getQueryID() {
        return this.mQueryID;
    }

    /**
     * contentView must be a RecyclerView; null listeners leave any listeners set earlier in place.
     */
    @Override
    public void setupListView(View contentView, BZFlexibleAdapterClickListener onClickListener, BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener onCheckItemListener) {

        RecyclerView list = (RecyclerView) contentView;
        list.setLayoutManager(new BZSmoothScrollLinearLayoutManager(getContext()));
        list.setHasFixedSize(false);
        list.setItemAnimator(new DefaultItemAnimator());
        list.addItemDecoration(
                new FlexibleItemDecoration(getContext())
                        .withSectionGapOffset(4)
                        .withOffset(1)
                        .withBottomEdge(true)
        );
        list.setAdapter(this);

        if (onClickListener != null) {
            setOnClickListener(onClickListener);
        }
        if (onCheckItemListener != null) {
            setOnItemCheckToggled(onCheckItemListener);
        }

        setStickyHeaders(true);
        setStickyHeaderElevation(8);
        // Multi-selection mode.
        setMode(2);

    }

    /**
     * Flips the object's checked flag without notifying the adapter.
     */
    @Override
    public void toggleObject(BZObject object) {
        object.setChecked(!object.getChecked());
    }

    /**
     * Hook for subclasses to supply a mapping listener during construction; the base returns null.
     */
    protected BZObjectMappingListener createObjectMappingListener() {
        return null;
    }
}
