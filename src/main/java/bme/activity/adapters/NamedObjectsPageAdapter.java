/*
 * Turns a named-object class into pager pages. The class can have master objects, and then there
 * is one filtered list page per master record; without masters there is a single page. The
 * constructor looks up the class's objects instance, loads the masters when a masters class name
 * is given, and makes one null cache slot per page. Each page is a NamedObjectsView built by
 * instaniateItem, and it gets the listeners stored at that moment. The query and menu helpers go
 * through the cached page's adapter, and when the page is not built they fall back to the parent
 * filters or the class-level objects.
 */
package bme.activity.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZObjectsAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IListAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;

import java.util.ArrayList;

public class NamedObjectsPageAdapter extends PagerAdapter {
    private Context mContext;
    private String mClassName;
    private BZFilters mParentFilters;
    private String mCustomCondition;
    private ArrayList<NamedObjectsView> mViews;
    private LayoutInflater mLayoutInflater;
    private BZObjects mMasterObjects;
    private DatabaseHelper mDatabaseHelper;
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener;
    private BZFlexibleAdapter.BZFlexibleAdapterClickListener mOnListItemClickListener;
    private BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener mOnListItemCheckListener;
    /**
     * The objects instance looked up once by class name. It supplies the master class name, master
     * filters and titles, and it can be null.
     */
    BZNamedObjects mCachedNamedObjects;
    private String mMasterClassName;

    public NamedObjectsPageAdapter(Context context, String objectClassName, BZFilters filters, String customCondition) {
        super();
        mContext = context;
        mClassName = objectClassName;
        mParentFilters = filters;
        mCustomCondition = customCondition;
        mViews = new ArrayList<>();
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDatabaseHelper = new DatabaseHelper(context);
        mCachedNamedObjects = (BZNamedObjects) BZObjects.getInstance(objectClassName);
        if (mCachedNamedObjects != null)
            mMasterClassName = mCachedNamedObjects.getMastersClassName();
        // A null or empty masters class name means there is only the one unfiltered page.
        if ((mMasterClassName != null) && (!mMasterClassName.isEmpty())) {
            mMasterObjects = BZObjects.getInstance(mMasterClassName);
            // Loads the master records with the simple named-objects query. The listener set next
            // fills each mapped row only as a named object and ignores nested objects.
            mMasterObjects.getSimpleObjects(mDatabaseHelper, BZNamedObjects.QUERY_NAMEDOBJECTS, (String)null);
            mMasterObjects.setObjectMappingListener(new BZObjectMappingListener() {
                @Override
                public void onMap(BZObject newObject, Cursor curObject, DatabaseHelper databaseHelper, boolean fullRefresh) {
                    ((BZNamedObject) newObject).setAsNamedObjectFromResultSet(curObject);
                }
                @Override
                public void onMapNested(BZObject newObject, DatabaseHelper databaseHelper, String tableAlias, BZObject nestedObject, long nestedObjectMasterID, boolean fullRefresh) {
                }
            });
            // One cache slot per master record, so the page count and the cache size agree.
            for (int i = 0; i < mMasterObjects.getCount(); i++)
                mViews.add(null);
        } else
            mViews.add(null);
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // With masters the title is the master's name. Otherwise it is the objects' own title, and
        // the menu_directories string is used when no objects instance can be found.
        if (mMasterObjects != null)
            return ((BZNamedObject) mMasterObjects.getObject(position)).getName();
        else {
            BZObjects namedObjects = getCachedObjects(position);
            if (namedObjects != null)
                return namedObjects.getTitle(mContext);
            else
                return mContext.getString(R.string.menu_directories);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // A destroyed page's slot holds null, so its object is not found and the page reports
        // POSITION_NONE, which makes the pager drop it on the next data change.
        int position = mViews.indexOf(object);
        if (position < 0)
            return POSITION_NONE;
        else
            return position;
    }

    public NamedObjectsView instaniateItem(ViewGroup container, int position) {
        BZFilters filters;
        // Each master page narrows the parent filters to its own master record, while the single
        // page without masters uses the parent filters unchanged.
        if (mMasterObjects != null)
            filters = mCachedNamedObjects.getMasterFilters(mMasterObjects.getObject(position), mParentFilters);
        else
            filters = mParentFilters;
        NamedObjectsView view = new NamedObjectsView();
        // The listeners are copied into the page when it is built, so a setter called later does
        // not affect pages that already exist.
        view.setOnListItemClickListener(mOnListItemClickListener);
        view.setOnListItemCheckListener(mOnListItemCheckListener);
        view.setOnScaleGestureListener(mOnScaleGestureListener);
        // The page's objects are looked up again by class name here rather than taken from
        // mCachedNamedObjects.
        BZNamedObjects namedObjects = (BZNamedObjects) BZObjects.getInstance(mClassName);
        view.setObject(mContext, namedObjects, filters, mCustomCondition);
        view.createView(mLayoutInflater, container, null);
        if (position < mViews.size())
            mViews.set(position, view);
        return view;
    }

    public NamedObjectsView getView(int position) {
        return ((position < mViews.size()) ? mViews.get(position) : null);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        NamedObjectsView view = getView(position);
        if (view == null)
            view = instaniateItem(container, position);
        // The page view is added to the container whether it came from the cache or was just
        // built.
        container.addView(view.getView(), 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((NamedObjectsView) object).getView());
        if (position < mViews.size())
            mViews.set(position, null);
    }

    @Override
    public int getCount() {
        // The number of pages follows the loaded master records, or is 1 when there are no
        // masters.
        if (mMasterObjects != null)
            return mMasterObjects.getCount();
        else
            return 1;
    }

    public BZObjects getMasterObjects() {
        return mMasterObjects;
    }

    public BZObject getMasterObject(final int position) {
        // Valid only when master objects exist; with a single-page adapter mMasterObjects is null.
        return mMasterObjects.getObject(position);
    }

    public BZFilters getFilters(int position) {
        IListAdapter adapter = getAdapter(position);
        // A page that is not built yet falls back to the parent filters passed to the constructor.
        return (adapter != null ? adapter.getFilters() : mParentFilters);
    }

    public String getObjectClassName(int position) {
        IListAdapter adapter = getAdapter(position);
        return (adapter != null ? adapter.getObjectClassName() : BZObjects.getInstance(mClassName).getObjectClassName());
    }

    public String getObjectsAlias(int position, String original) {
        IListAdapter adapter = getAdapter(position);
        return (adapter != null ? adapter.getObjectsAlias(original) : BZObjects.getInstance(mClassName).getAlias(original));
    }

    public IListAdapter getAdapter(int position) {
        NamedObjectsView view = getView(position);
        return (view != null ? view.getAdapter() : null);
    }

    public void refreshData(int position) {
        IListAdapter adapter = getAdapter(position);
        if (adapter != null)
            adapter.refreshData();
    }

    public BZObjects getCachedObjects(int position) {
        // The class-level instance is preferred. The built page's adapter is asked for its objects
        // only when the constructor lookup gave null.
        if (mCachedNamedObjects == null) {
            IListAdapter adapter = getAdapter(position);
            return adapter != null ? adapter.getObjects() : null;
        } else
            return mCachedNamedObjects;
    }

    public int getItemPosition(long id) {
        // Maps a master record id to its page index. Without masters every id maps to the single
        // page 0.
        if (mMasterObjects != null)
            return mMasterObjects.getPositionByID(id);
        else
            return 0;
    }

    public DatabaseHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener) {
        mOnScaleGestureListener = onScaleGestureListener;
    }

    public void setOnListItemClickListener(BZFlexibleAdapter.BZFlexibleAdapterClickListener onItemClickListener) {
        mOnListItemClickListener = onItemClickListener;
    }

    public void setOnListItemCheckListener(BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener onItemCheckedListener) {
        mOnListItemCheckListener = onItemCheckedListener;
    }

    public boolean onOptionsItemSelected(Context context, MenuItem item, int position) {
        IListAdapter adapter = getAdapter(position);
        if (adapter != null) {
            BZObjects objects = adapter.getObjects();
            // Returns false when the page is not built or its adapter has no objects, so the
            // caller can handle the menu item itself.
            if (objects != null)
                return objects.onOptionsItemSelected(context, item);
        }
        return false;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // The key object is the NamedObjectsView wrapper, so its root view is compared by
        // identity.
        return ((NamedObjectsView) object).getView() == view;
    }

    public String getObjectsTitle(Context context) {
        return (mCachedNamedObjects != null) ? mCachedNamedObjects.getTitle(context) : null;
    }
}
