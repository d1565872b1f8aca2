/*
 * Stand-in for MPAndroidChart's PieEntry (com.github.mikephil.charting.data.PieEntry): a slice value
 * with a label. x is unused for pies.
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {
    private String mLabel;

    public PieEntry(float value, String label, Object data) {
        super(0f, value, data);
        mLabel = label;
    }

    public float getValue() {
        return getY();
    }

    public String getLabel() {
        return mLabel;
    }
}
