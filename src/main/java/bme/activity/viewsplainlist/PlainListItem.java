package bme.activity.viewsplainlist;

import android.view.View;
import android.view.ViewGroup;

import bme.database.reporttotals.ExpandableReportTotals;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Row of a PlainListAdapter: a checkable item that builds its own row view and may add itself to
 * list totals.
 */
public abstract class PlainListItem {
    private static final AtomicLong sNextID = new AtomicLong(1);

    /**
     * Unique within the running app; rows have no database id.
     */
    private final long mID = sNextID.getAndIncrement();
    private boolean mChecked;

    public long getID() {
        return mID;
    }

    public boolean getChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    /**
     * Layout inflated for the row.
     */
    public abstract int getViewItemResource();

    /**
     * Fills the row view.
     *
     * @param previousItem the item of the row above, or null for the first row
     */
    public abstract void setupView(PlainListAdapter adapter, int position, PlainListItem previousItem,
                                   ExpandableReportTotals totals, View convertView, ViewGroup parent);

    /**
     * Totals object for a list of this item type; null when the list keeps no totals.
     */
    public ExpandableReportTotals instaniateTotals() {
        return null;
    }

    public void accumulateinTotals(ExpandableReportTotals totals) {
    }
}
