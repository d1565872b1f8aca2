/*
 * Stand-in for MPAndroidChart's CombinedData (com.github.mikephil.charting.data.CombinedData): bar
 * data and line data shown in one chart. Its data sets are the bar sets followed by the line sets.
 * A highlight's data index tells which part it belongs to: 0 bars, 1 lines.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class CombinedData extends ChartData<IDataSet<? extends Entry>> {
    private BarData mBarData;
    private LineData mLineData;

    public CombinedData() {
        super();
    }

    public void setData(BarData data) {
        mBarData = data;
        notifyDataChanged();
    }

    public void setData(LineData data) {
        mLineData = data;
        notifyDataChanged();
    }

    public BarData getBarData() {
        return mBarData;
    }

    public LineData getLineData() {
        return mLineData;
    }

    @Override
    public void notifyDataChanged() {
        mDataSets.clear();
        if (mBarData != null)
            mDataSets.addAll(mBarData.getDataSets());
        if (mLineData != null)
            mDataSets.addAll(mLineData.getDataSets());
        super.notifyDataChanged();
    }

    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        ChartData<?> part = highlight.getDataIndex() == 1 ? mLineData : mBarData;
        return part == null ? null : part.getEntryForHighlight(highlight);
    }
}
