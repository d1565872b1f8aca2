/*
 * Wraps a ListPopupWindow that lists named objects loaded through a BZNamedObjectsAdapter.
 * setListClassName builds the adapter once, using the query name set beforehand. show then applies
 * the given filters, reloads the data, picks a single- or multi-choice row layout from the
 * selection mode and opens the popup anchored to a view. The getters read names or checked IDs
 * back from the adapter's object list.
 */
package bme.ui.spinner;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZNamedObjectsAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;

public class ListViewPopupWindow {

    /**
     * Values for mSelectionMode; the field starts at 0, which matches neither, so showPopup keeps
     * the adapter's row layout until one of these is set.
     */
    public static int SELECTION_MODE_SINGLE = 1;
    public static int SELECTION_MODE_MULTIPLY = 2;

    private ListPopupWindow mPopupWindow;
    private Context mContext;
    private BZNamedObjectsAdapter mAdapter;
    private BZObjects mObjects;
    private String mQueryName;
    private int mSelectionMode;
    private long mSelectedID;

    public ListViewPopupWindow(Context context) {
        mContext = context;
        mPopupWindow = new ListPopupWindow(context);
        mObjects = null;
        mAdapter = null;
        // Used only if setQueryName is not called before setListClassName, which reads the query
        // name when it builds the adapter.
        mQueryName = "BZObjectAdapter";
    }

    /**
     * Filters are applied and the data reloaded before the adapter is attached, so each opening
     * reflects the current filters. The row to highlight is looked up only in single mode with a
     * positive selected ID.
     */
    private void showPopup(View view, BZFilters filters) {
        int nPosition = -1;

        if (mAdapter != null) {
            mAdapter.setParentFilters(filters, false);
            mAdapter.refreshData();

            if (mSelectionMode == SELECTION_MODE_SINGLE) {
                mAdapter.setDropDownViewResource(R.layout.spinner_multi_item_single);
                if (mSelectedID > 0)
                    nPosition = mAdapter.getObjects().getPositionByID(mSelectedID);
            } else if (mSelectionMode == SELECTION_MODE_MULTIPLY)
                mAdapter.setDropDownViewResource(R.layout.spinner_multi_item_multi);

            mPopupWindow.setAdapter(mAdapter);
        }

        mPopupWindow.setAnchorView(view);
        mPopupWindow.setModal(true);
        mPopupWindow.show();

        // Selection is set after show() so the popup's list already exists; position 0 and the -1
        // default both leave the list at its initial position.
        if (nPosition > 0)
            mPopupWindow.setSelection(nPosition);
    }

    /**
     * A null anchor skips everything, including the data refresh.
     */
    public void show(View view, BZFilters filters) {
        if (view != null)
            showPopup(view, filters);
    }


    public ListPopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    public BZNamedObjectsAdapter getAdapter() {
        return mAdapter;
    }

    public void setQueryName(String queryName) {
        mQueryName = queryName;
    }

    /**
     * Only the first call creates the objects and adapter; later calls are ignored even with
     * another class name.
     */
    public void setListClassName(final String className) {
        if (mObjects == null) {
            mObjects = BZObjects.getInstance(className);
            mAdapter = new BZNamedObjectsAdapter(mContext, mObjects, mQueryName, "");
        }
    }

    public BZNamedObject getObject(int position) {
        if (mAdapter != null)
            return (BZNamedObject) mAdapter.getObjects().getObject(position);
        return null;
    }

    public String getText(int position) {
        if (mAdapter != null) {
            BZNamedObject object = (BZNamedObject) mAdapter.getObjects().getObject(position);
            return object.getName();
        }
        return "";
    }

    public String getText(int nLimit1, int nLimit2) {
        if (mAdapter != null) {
            return ((BZNamedObjects) mAdapter.getObjects()).getCheckedNames(nLimit1, nLimit2);
        }
        return "";
    }

    public String getCheckedIds() {
        if (mAdapter != null) {
            return mAdapter.getObjects().getCheckedIDs();
        }
        return "0";
    }

    public int getSelectionMode() {
        return mSelectionMode;
    }
    public void setSelectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
    }

    public void setSelectedID(long id) {
        mSelectedID = id;
    }
    public long getSelectedID() {
        return mSelectedID;
    }

}
