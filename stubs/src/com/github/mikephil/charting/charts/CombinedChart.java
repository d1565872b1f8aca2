/*
 * Stand-in for MPAndroidChart's CombinedChart (com.github.mikephil.charting.charts.CombinedChart):
 * bars with lines drawn over them.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;

public class CombinedChart extends BarLineChartBase<CombinedData> {

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public BarData getBarData() {
        CombinedData data = mData;
        return data == null ? null : data.getBarData();
    }

    @Override
    public LineData getLineData() {
        CombinedData data = mData;
        return data == null ? null : data.getLineData();
    }
}
