/*
 * Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts.BarChart).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
        postInvalidate();
    }

    /** Groups the bars of the chart's data sets side by side (see BarData.groupBars). */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        BarData data = mData;
        if (data != null) {
            data.groupBars(fromX, groupSpace, barSpace);
            notifyDataSetChanged();
        }
    }

    @Override
    protected BarData getBarData() {
        return mData;
    }
}
