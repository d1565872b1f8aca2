/*
 * Stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting.data.BarDataSet). A stacked
 * entry spans from the sum of its negative parts to the sum of its positive parts; a plain bar spans
 * from 0 to its value.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private String[] mStackLabels = new String[0];

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    @Override
    protected float lowest(BarEntry e) {
        return e.getLowest();
    }

    @Override
    protected float highest(BarEntry e) {
        return e.getHighest();
    }

    @Override
    public int getStackSize() {
        int size = 1;
        for (BarEntry e : mEntries) {
            float[] vals = e.getYVals();
            if (vals != null && vals.length > size)
                size = vals.length;
        }
        return size;
    }

    public void setStackLabels(String[] labels) {
        mStackLabels = labels;
    }
}
