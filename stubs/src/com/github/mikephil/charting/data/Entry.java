/*
 * Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data.Entry), which no reachable
 * registry serves. Written from the project's callers: an x/y point with an attached data object,
 * plus the double-value hooks the project's entries override.
 */
package com.github.mikephil.charting.data;

public class Entry {
    private float mX;
    private float mY;
    private Object mData;

    public Entry() {
    }

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public Entry(float x, float y, Object data) {
        this(x, y);
        mData = data;
    }

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }

    /**
     * The value shown for this entry; subclasses keeping a double return it unrounded.
     */
    public double getDoubleValue() {
        return mY;
    }

    /**
     * The value this entry adds to a series average.
     */
    public double getAverageValue() {
        return getDoubleValue();
    }

    /**
     * Called by the chart just before the part with the given index of a stacked entry is
     * formatted, so the entry can expose that part through getDoubleValue.
     */
    public void beforeFormatFalue(float value, int dataSetIndex) {
    }
}
