/*
 * Stand-in for MPAndroidChart's ChartTouchListener (com.github.mikephil.charting.listener): only its
 * gesture kinds are used; the stand-in charts handle touches themselves.
 */
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    public enum ChartGesture {
        NONE,
        SINGLE_TAP,
        DOUBLE_TAP,
        LONG_PRESS,
        FLING
    }
}
