/*
 * Stand-in for MPAndroidChart's Easing (com.github.mikephil.charting.animation.Easing): the names of
 * the animation curves callers pass. The stand-in charts do not animate.
 */
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInSine,
        EaseOutCirc
    }
}
