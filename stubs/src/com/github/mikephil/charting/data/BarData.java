/*
 * Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting.data.BarData): bar data sets
 * with a bar width in x units, and grouping of several sets side by side.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float mBarWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /**
     * Places the i-th entries of all sets side by side as group i. A group is
     * (barWidth + barSpace) * setCount + groupSpace wide; group i starts at
     * fromX + i * groupWidth, opens with half the group space, and each bar gets its width plus the
     * bar space, centred. The entries' x values are moved.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int setCount = mDataSets.size();
        if (setCount == 0)
            return;
        int maxCount = 0;
        for (IBarDataSet set : mDataSets)
            maxCount = Math.max(maxCount, set.getEntryCount());
        float slot = mBarWidth + barSpace;
        float groupWidth = slot * setCount + groupSpace;
        for (int i = 0; i < maxCount; i++) {
            float groupStart = fromX + i * groupWidth;
            for (int s = 0; s < setCount; s++) {
                IBarDataSet set = mDataSets.get(s);
                if (i < set.getEntryCount())
                    set.getEntryForIndex(i).setX(groupStart + groupSpace / 2f + s * slot + slot / 2f);
            }
        }
        notifyDataChanged();
    }
}
