/*
 * Stand-in for MPAndroidChart's IBarDataSet (com.github.mikephil.charting.interfaces.datasets).
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
    /** The most parts any entry of the set is stacked from (1 when none is stacked). */
    int getStackSize();
}
