/*
 * Stand-in for MPAndroidChart's BarEntry (com.github.mikephil.charting.data.BarEntry): a plain or
 * stacked bar value. A stacked entry keeps its parts; its y is their sum and each part gets a range
 * (positive parts stack up from 0, negative parts down from 0).
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Range;

public class BarEntry extends Entry {
    private float[] mYVals;
    private Range[] mRanges;
    private float mPositiveSum;
    private float mNegativeSum;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }

    public BarEntry(float x, float[] vals, Object data) {
        super(x, sum(vals), data);
        mYVals = vals;
        calcRanges();
    }

    private static float sum(float[] vals) {
        float result = 0;
        if (vals != null)
            for (float v : vals)
                result += v;
        return result;
    }

    private void calcRanges() {
        mPositiveSum = 0;
        mNegativeSum = 0;
        if (mYVals == null) {
            mRanges = null;
            return;
        }
        mRanges = new Range[mYVals.length];
        float up = 0;
        float down = 0;
        for (int i = 0; i < mYVals.length; i++) {
            float v = mYVals[i];
            if (v < 0) {
                mRanges[i] = new Range(down + v, down);
                down += v;
            } else {
                mRanges[i] = new Range(up, up + v);
                up += v;
            }
        }
        mPositiveSum = up;
        mNegativeSum = down;
    }

    /** The parts of a stacked entry, or null for a plain one. */
    public float[] getYVals() {
        return mYVals;
    }

    public boolean isStacked() {
        return mYVals != null;
    }

    /** One range per stacked part, null for a plain entry. */
    public Range[] getRanges() {
        return mRanges;
    }

    float getLowest() {
        return isStacked() ? mNegativeSum : Math.min(0, getY());
    }

    float getHighest() {
        return isStacked() ? mPositiveSum : Math.max(0, getY());
    }
}
