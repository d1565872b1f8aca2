package bme.ui.TintCompat;

import android.content.res.ColorStateList;

/**
 * Tint to apply to a view's background.
 */
public class TintInfo {
    public ColorStateList mTintList;
    public boolean mHasTintList;
}
