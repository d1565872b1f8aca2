/*
 * Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components.Legend): without
 * custom entries the chart lists one entry per data set.
 */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class Legend extends ComponentBase {

    public enum LegendForm {
        SQUARE
    }

    private boolean mWordWrapEnabled;
    private List<LegendEntry> mCustom;

    public void setWordWrapEnabled(boolean enabled) {
        mWordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return mWordWrapEnabled;
    }

    public void setCustom(List<LegendEntry> entries) {
        mCustom = entries == null ? null : new ArrayList<LegendEntry>(entries);
    }

    /** The custom entries, or null when the chart builds them from its data. */
    public List<LegendEntry> getCustom() {
        return mCustom;
    }
}
