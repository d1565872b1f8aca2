/*
 * Lazily loads a BZObjects collection from the database and exposes it to Android list widgets as
 * a BaseAdapter and an IListAdapter. The full constructors store the query ID and custom
 * condition, install the mapping listener from the overridable factory, optionally initialize
 * filters from parent filters, and call init() to create the DatabaseHelper and mark the data as
 * not yet selected. The first getCount() runs the query with the combined condition; the refresh
 * methods rerun it and fire the post-load hooks, and refresh() also notifies observers. Check
 * state lives on the objects themselves and is changed through the toggle and setObjectsChecked
 * methods or the shared checkbox listener.
 */
package bme.database.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.ObjectEditorActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;

import java.text.DecimalFormat;

public class BZObjectsAdapter extends BaseAdapter implements IListAdapter {

    protected Context mContext;
    protected DatabaseHelper dbHelper;
    protected BZObjects mObjects;
    private BZFilters mFilters;
    private BZFilters mParentFilters;
    /**
     * -1 marks the row layout as not set; the two view-resource setters replace it.
     */
    private int defaultItemResourceID;
    private int defaultDropDownResourceID;
    /**
     * An empty string makes getObjectClassName fall back to the collection's own class name.
     */
    private String mObjectClassName;
    private CheckBoxOnCheckedChangeListener mCheckBoxOnChangeListener;
    private BZObjectsAdapterOnItemCheckChangedListener mOnItemCheckToggled;
    private String mQueryID;
    private String mCustomCondition;
    private BZObjectsAdapterAfterSelect mAfterSelect;
    private DecimalFormat mCurrencyFormat;
    /**
     * Set once the query has run so getCount does not requery on every call; init() clears it, and
     * the refresh methods set it again.
     */
    private boolean mObjectsSelected;

    /**
     * Sets only the context, resource IDs and class name; it leaves the collection, filters,
     * checkbox listener and database helper unset and does not call init().
     */
    public BZObjectsAdapter(Context context) {
        mContext = context;
        defaultItemResourceID = -1;
        defaultDropDownResourceID = -1;
        mObjectClassName = "";
    }

    public BZObjectsAdapter(Context context, BZObjects objects, String queryID, String customCondition) {
        mContext = context;
        mObjects = objects;
        defaultItemResourceID = -1;
        defaultDropDownResourceID = -1;
        mObjectClassName = "";
        mCustomCondition = customCondition;
        mQueryID = queryID;

        // mFilters must exist before setParentFilters in the other constructor, because
        // initFilters writes into it.
        mFilters = new BZFilters();
        mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();

        setObjectMappingListener(createObjectMappingListener());

        init();

    }

    public BZObjectsAdapter(Context context, BZFilters parentFilters, BZObjects objects, String queryID, String customCondition) {
        mContext = context;
        mObjects = objects;
        defaultItemResourceID = -1;
        defaultDropDownResourceID = -1;
        mObjectClassName = "";
        mCustomCondition = customCondition;
        mQueryID = queryID;

        mFilters = new BZFilters();
        mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();

        setObjectMappingListener(createObjectMappingListener());
        // Parent filters are applied after mFilters is created, with initialize set to true.
        setParentFilters(parentFilters, true);

        // init() runs last, so dbHelper exists before the first getCount triggers a query.
        init();

    }

    /**
     * Builds a prototype object from the collection so the filters can be initialized against it;
     * if there is no collection or createObject returns null, mFilters is left as it was.
     */
    private void initFilters(BZFilters parentFilters, boolean initialize) {

        if (mObjects != null) {

            BZObject obj = mObjects.createObject();
            if (obj != null) {
                mFilters.initializeFilter(mContext, obj, mObjects, parentFilters, initialize);
            }
        }


    }

    /**
     * Subclass hook whose result the full constructors pass to setObjectMappingListener; the base
     * version supplies null.
     */
    protected BZObjectMappingListener createObjectMappingListener() {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return mObjects.getObject(position).getID();
    }

    @SuppressWarnings("unused")
    public void setObjectClassName(String objectClassName) {
        mObjectClassName = objectClassName;
    }

    /**
     * For example, after setObjectClassName("X") this returns "X"; with the default "" it asks
     * mObjects instead.
     */
    public String getObjectClassName() {
        if (mObjectClassName.isEmpty()) {
            return mObjects.getObjectClassName();
        } else {
            return mObjectClassName;
        }
    }

    public BZObjects getObjects() {
        return mObjects;
    }

    public String getObjectsAlias(String fieldName) {
        // оставили для IListAdapter
        return mObjects.getAlias(fieldName);
    }

    public Context getContext() {
        return mContext;
    }

    protected void afterDataRetrieved() {
        if (mObjects != null) {
            mObjects.afterAdapterChanged(mContext);
        }
    }

    /**
     * On the first call it queries with dbHelper, the parent filters, the query ID and
     * getCondition(), then runs afterDataRetrieved; later calls return the cached count. Unlike
     * refreshNoNotify, this path does not invoke the after-select callback.
     */
    public int getCount() {
        if (!mObjectsSelected) {
            mObjects.getSimpleObjects(dbHelper, mParentFilters, mQueryID, getCondition());
            mObjectsSelected = true;
            afterDataRetrieved();
        }

        return mObjects.getCount();
    }

    public int getObjectsCount() {
        // оставили до кучи для IListAdapter
        return getCount();
    }

    public BZObject getItem(int position) {
        return mObjects.getObject(position);
    }

    public BZObject getObject(int position) {
        // оставили до кучьи для IListAdapter
        return getItem(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    protected void init() {
        dbHelper = new DatabaseHelper(mContext);
        mObjectsSelected = false;
    }

    /**
     * Requeries and runs both post-load hooks, afterAdapterChanged first and then the after-select
     * listener, but leaves notifying the list to the caller.
     */
    protected void refreshNoNotify() {
        mObjects.getSimpleObjects(dbHelper, mParentFilters, mQueryID, getCondition());
        mObjectsSelected = true;
        afterDataRetrieved();
        if (mAfterSelect != null) {
            mAfterSelect.afterSelect();
        }
    }

    protected void refresh() {
        refreshNoNotify();
        this.notifyDataSetChanged();
    }

    public int getPosition(BZObject obj) {
        return mObjects.getPosition(obj);
    }

    public int getPositionByID(long id) {
        return mObjects.getPositionByID(id);
    }

    public void setItemViewResource(int resourceID) {
        defaultItemResourceID = resourceID;
    }

    public void setDropDownViewResource(int resourceID) {
        defaultDropDownResourceID = resourceID;
    }

    public int getItemViewResource() {
        return defaultItemResourceID;
    }

    public int getDropDownViewResource() {
        return defaultDropDownResourceID;
    }

    public DatabaseHelper getDatabaseHelper() {
        return dbHelper;
    }

    public void refreshDataNoNotify() {
        refreshNoNotify();
    }

    public void refreshData() {
        // оставили для IListAdapter
        refresh();
    }

    /**
     * The progress bar argument is not used.
     */
    public void refreshDataAsync(ProgressBar progress_Bar) {
        // оставили для IListAdapter
        // Для ListView используется только синхронная загрузка данных
        refreshData();
    }


    public boolean deleteCheckedObjects() {
        return mObjects.deleteCheckedObjects(dbHelper);
    }

    public String getCheckedObjectIDs() {
        return mObjects.getCheckedIDs();
    }

    public long getFirstCheckedID() {
        return mObjects.getFirstCheckedID();
    }

    public int getCheckedObjectsCount() {
        return mObjects.getCheckedCount();
    }

    public void setObjectsChecked(Boolean checked, BZObject clickedObject){
        // клик определенного
        mObjects.setObjectsChecked(checked, clickedObject);
        notifyDataSetChanged();
    }

    public void setObjectsChecked(Boolean checked) {
        mObjects.setObjectsChecked(checked);
        notifyDataSetChanged();
    }

    public void toggleObject(BZObject objItem) {
        objItem.setChecked(!objItem.getChecked());
        notifyDataSetChanged();
    }

    /**
     * Returns the object's new checked state, or false when getObject yields null; observers are
     * notified in both cases.
     */
    public boolean toggleObject(int position) {
        boolean res = false;
        BZObject obj = mObjects.getObject(position);
        if (obj != null) {
            obj.setChecked(!obj.getChecked());
            res = obj.getChecked();
        }

        notifyDataSetChanged();
        return res;
    }

    public BZFilters getParentFilters() {
        return mParentFilters;
    }

    /**
     * Each call reinitializes the current mFilters against the new parent filters, passing the
     * initialize flag through.
     */
    public void setParentFilters(BZFilters parentFilters, boolean initialize) {
        mParentFilters = parentFilters;
        initFilters(mParentFilters, initialize);
    }

    /**
     * Joins the custom condition and the filter conditions with " AND " only when both are
     * non-empty: "a=1" and "b=2" give "a=1 AND b=2", "a=1" and "" give "a=1", and null and "" give
     * "".
     */
    protected String getCondition() {
        StringBuilder sb = new StringBuilder();

        if ((mCustomCondition != null) && !mCustomCondition.equals("")) {
            sb.append(mCustomCondition);
        }

        String conditions = mFilters.getConditions(mContext, true);
        if (!conditions.equals("")) {
            if ((mCustomCondition != null) && !mCustomCondition.equals("")) {
                sb.append(" AND ");
            }
            sb.append(conditions);
        }


        return sb.toString();
    }

    public String getCustomCondition() {
        return mCustomCondition;
    }

    public void setCustomCondition(String customCondition) {
        mCustomCondition = customCondition;
    }

    public BZFilters getFilters() {
        return mFilters;
    }

    public void setFilters(BZFilters filter) {
        this.mFilters = filter;
    }

    public BZObjectsAdapterOnItemCheckChangedListener getOnItemCheckToggled() {
        return mOnItemCheckToggled;
    }

    public void setOnItemCheckToggled(BZObjectsAdapterOnItemCheckChangedListener val) {
        mOnItemCheckToggled = val;
    }

    public BZObjectsAdapterAfterSelect getAfterSelect() {
        return mAfterSelect;
    }

    public void setAfterSelectListener(BZObjectsAdapterAfterSelect afterSelect) {
        mAfterSelect = afterSelect;
    }

    public CheckBoxOnCheckedChangeListener getCheckBoxOnCheckedChangeListener() {
        return mCheckBoxOnChangeListener;
    }

    public BZObjectMappingListener getObjectMappingListener() {
        return mObjects.getObjectMappingListener();
    }

    public void setObjectMappingListener(BZObjectMappingListener listener) {
        if (mObjects != null) {
            mObjects.setObjectMappingListener(listener);
        }
    }

    /**
     * Created on first use with six fixed decimal places, so 12.5 formats as "12.500000".
     */
    public DecimalFormat getCurrencyFormat() {
        if (mCurrencyFormat == null) {
            mCurrencyFormat = new DecimalFormat("0.000000");
        }
        return mCurrencyFormat;
    }

    /**
     * Read-only when there is no collection.
     */
    public boolean isReadOnly() {
        return (mObjects != null) ? mObjects.isReadOnly() : true;
    }

    /**
     * Sends the class name, an object ID of -1, the "edit" activity ID and the current filters to
     * ObjectEditorActivity. Only when the context is an Activity is it started for a result under
     * REQUEST_REFRESH_DATA; any other context starts it without a result.
     */
    public void actionButtonClick() {
        Intent intent = new Intent(mContext, ObjectEditorActivity.class);

        intent.putExtra("className", getObjectClassName());
        intent.putExtra("objectID", -1L);
        intent.putExtra("activityID", "edit");
        intent.putExtra("parentFilters", getFilters());

        if (Activity.class.isAssignableFrom(mContext.getClass())) {
            Activity parentActivity = (Activity) mContext;
            parentActivity.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        } else {
            mContext.startActivity(intent);
        }
    }

    public String getQueryID() {
        return mQueryID;
    }

    /**
     * The view must be a ListView or the cast throws. Clicked items are cast to BZNamedObject. A
     * null listener leaves the existing click or check listener in place.
     */
    public void setupListView(View lv, final BZFlexibleAdapter.BZFlexibleAdapterClickListener onListItemClickListener, BZObjectsAdapterOnItemCheckChangedListener onItemCheckToggled) {
        ListView listView = (ListView) lv;
        listView.setAdapter(this);
        if (onListItemClickListener != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BZNamedObject item = (BZNamedObject) getItem(position);
                    onListItemClickListener.onClick(view, item);
                }
            });
        }
        if (onItemCheckToggled != null) {
            setOnItemCheckToggled(onItemCheckToggled);
        }
    }

    public interface BZObjectsAdapterAfterSelect {
        void afterSelect();
    }

    public interface BZObjectsAdapterOnItemCheckChangedListener {
        void onItemCheckChanged(BZObject obj, boolean checked);
    }

    /**
     * Expects each checkbox's tag to hold its BZObject. It stores the new state on that object,
     * then forwards the change to mOnItemCheckToggled, even when the tag is null. It does not call
     * notifyDataSetChanged.
     */
    public class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            BZObject obj = (BZObject) buttonView.getTag();
            if (obj != null) {
                obj.setChecked(isChecked);
            }
            if (mOnItemCheckToggled != null) {
                mOnItemCheckToggled.onItemCheckChanged(obj, isChecked);
            }
        }
    }
}
