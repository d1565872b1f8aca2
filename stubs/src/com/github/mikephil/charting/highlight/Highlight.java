/*
 * Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting.highlight.Highlight): which
 * value is selected - its x and y, its data set, the stacked part (-1 for none) and, in a combined
 * chart, the data part (0 bars, 1 lines). For a pie, x is the slice index.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float mX;
    private final float mY;
    private final int mDataSetIndex;
    private final int mStackIndex;
    private final int mDataIndex;

    public Highlight(float x, float y, int dataSetIndex, int stackIndex, int dataIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
        mStackIndex = stackIndex;
        mDataIndex = dataIndex;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    public int getStackIndex() {
        return mStackIndex;
    }

    public int getDataIndex() {
        return mDataIndex;
    }
}
