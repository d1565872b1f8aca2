/*
 * Stand-in for MPAndroidChart's Range (com.github.mikephil.charting.highlight.Range): the y span of
 * one part of a stacked bar.
 */
package com.github.mikephil.charting.highlight;

public final class Range {
    public float from;
    public float to;

    public Range(float from, float to) {
        this.from = from;
        this.to = to;
    }
}
