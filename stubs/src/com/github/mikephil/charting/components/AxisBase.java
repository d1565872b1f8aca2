/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components.AxisBase): label
 * step, label formatter and limit lines of an axis.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AxisBase extends ComponentBase {
    private float mGranularity = 1f;
    private IAxisValueFormatter mValueFormatter;
    // Filled on the loader thread while the chart may be drawing.
    private final List<LimitLine> mLimitLines = new CopyOnWriteArrayList<LimitLine>();

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}
