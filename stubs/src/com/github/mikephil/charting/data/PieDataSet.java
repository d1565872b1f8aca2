/*
 * Stand-in for MPAndroidChart's PieDataSet (com.github.mikephil.charting.data.PieDataSet): the
 * slices of a pie; slice i takes colour i.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    /** Sum of the slices' absolute values, the whole of the pie. */
    public float getYValueSum() {
        float sum = 0;
        for (PieEntry e : mEntries)
            sum += Math.abs(e.getY());
        return sum;
    }
}
