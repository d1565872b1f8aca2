/*
 * Shows a master object's detail records as swipeable pages, with one editor page for each detail.
 * The constructor adds blank detail entries, builds the filters and field preferences that every
 * page shares, and makes a page cache sized to the new count. instantiateItem builds a page
 * through getItem only when its cache slot is empty, and destroyItem empties the slot again.
 * getObjectAdapter and updateSpinnerValue can reach a page's adapter only while that page is
 * built.
 */
package bme.activity.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import bme.database.adapters.BZObjectAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZDetail;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZFieldPreferences;
import bme.database.sqlbase.BZObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DetailsEditorPageAdapter extends PagerAdapter {

    /**
     * The number of empty detail entries that the constructor fills the list up to.
     */
    private static int EMPTY_ITEMS = 10;
    private Context mContext;
    private BZObject mMasterObject;
    private BZDetails mDetails;
    private BZFilters mParentFilters;
    private DecimalFormat mDecimalFormat;
    private String mActivityID;
    private ArrayList<ObjectEditorView> mViews;
    private BZFieldPreferences mFieldPreferences;
    private LayoutInflater mLayoutInflater;
    private BaseAdapter mMasterAdapter;

    public DetailsEditorPageAdapter(Context context, BZObject masterObject, BZDetails details, String activityID) {
        super();
        mContext = context;
        mMasterObject = masterObject;
        mDetails = details;
        mActivityID = activityID;
        // Fills the list up to EMPTY_ITEMS empty entries: with 3 already empty, 7 are added for
        // the master object. This runs before the cache is sized, so the blank pages get cache
        // slots too.
        mDetails.addEmptyObjects(EMPTY_ITEMS - mDetails.getEmptyCount(), masterObject);
        mParentFilters = new BZFilters();
        mParentFilters.initializeFilter(mContext, mMasterObject, mDetails, null, true);
        mDecimalFormat = new DecimalFormat("0.00");
        mFieldPreferences = new BZFieldPreferences();
        if (mMasterObject != null) {
            // Field preferences stored for the master are used when they can be read; otherwise
            // they are built from the master object itself.
            if (!mFieldPreferences.readFromPreferences(context, mMasterObject))
                mFieldPreferences.setObject(context, mMasterObject);
        }
        mViews = new ArrayList<>();
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One null slot per page. A slot holds a built page only between instantiateItem and
        // destroyItem.
        for (int i = 0; i < getCount(); i++)
            mViews.add(null);
    }

    @Override
    public int getCount() {
        return mDetails.getCount();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return ((BZDetail) mDetails.getObject(position))
                .getName(mMasterObject, mDecimalFormat);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The pager's key object is the ObjectEditorView wrapper, so it matches only when the
        // wrapper's root view is this same view instance.
        return ((ObjectEditorView) o).getView() == view;
    }

    public ObjectEditorView getView(int position) {
        return ((position < mViews.size()) ? mViews.get(position) : null);
    }

    public ObjectEditorView getItem(ViewGroup container, int position) {
        ObjectEditorView view = new ObjectEditorView(mContext);
        view.setObject(mContext, mDetails.getObject(position), mActivityID, mParentFilters, this);
        view.createView(mLayoutInflater, container, null, mFieldPreferences);
        // A position past the cache still gets a view, but that view is not cached, so getView
        // returns null for it.
        if (position < mViews.size())
            mViews.set(position, view);
        return view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ObjectEditorView view = getView(position);
        // A cached view is returned as it is and is not added to the container again.
        if (view == null) {
            view = getItem(container, position);
            container.addView(view.getView(), 0);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((ObjectEditorView) object).getView());
        // Clearing the slot makes the next instantiateItem call for this position build a new
        // page.
        if (position < mViews.size())
            mViews.set(position, null);
    }

    public BZObjectAdapter getObjectAdapter(int position) {
        ObjectEditorView view = getView(position);
        return (view != null ? view.getAdapter() : null);
    }

    public void setMasterAdapter(BaseAdapter masterAdapter) {
        mMasterAdapter = masterAdapter;
    }

    public BaseAdapter getMasterAdapter() {
        return mMasterAdapter;
    }

    /***
     * Update the spinner value of the detail page at the given position
     */
    public void updateSpinnerValue(int ignoredPosition, String table, long id) {
        // Ids of zero or less are ignored, and nothing happens when the page at that position is
        // not built.
        if (id > 0) {
            BZObjectAdapter adapter = getObjectAdapter(ignoredPosition);
            if (adapter != null)
                adapter.updateSpinnerValue(table, id);
        }
    }
}
