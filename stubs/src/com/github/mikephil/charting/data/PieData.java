/*
 * Stand-in for MPAndroidChart's PieData (com.github.mikephil.charting.data.PieData): one set of
 * slices. A pie highlight's x is the slice index.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(new ArrayList<PieDataSet>(Collections.singletonList(dataSet)));
    }

    public PieDataSet getDataSet() {
        return mDataSets.get(0);
    }

    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        int index = (int) highlight.getX();
        PieDataSet set = getDataSet();
        if (index < 0 || index >= set.getEntryCount())
            return null;
        return set.getEntryForIndex(index);
    }
}
