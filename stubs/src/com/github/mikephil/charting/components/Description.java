/*
 * Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components.Description):
 * the callers only ever clear it, so it carries nothing.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
