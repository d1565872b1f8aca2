package bme.ui.TintCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.appcompat.R;
import android.util.TypedValue;
import android.view.View;

/**
 * Tints spinner backgrounds with the theme's control colors on platforms that cannot tint
 * drawables themselves (before Lollipop).
 */
public class TintManager {
    public static final boolean SHOULD_BE_USED = Build.VERSION.SDK_INT < 21;

    private static final int[] TINTABLE_BACKGROUNDS = {
            R.drawable.abc_spinner_mtrl_am_alpha,
            R.drawable.abc_spinner_textfield_background_material
    };

    private static final int[] DISABLED_STATE = {-android.R.attr.state_enabled};
    private static final int[] ACTIVE_STATE = {android.R.attr.state_pressed};
    private static final int[] FOCUSED_STATE = {android.R.attr.state_focused};
    private static final int[] EMPTY_STATE = {};

    /**
     * Returns the tint list for one of the tintable spinner backgrounds, or null for any other
     * resource.
     */
    public ColorStateList getTintList(Context context, int resId) {
        for (int tintable : TINTABLE_BACKGROUNDS) {
            if (tintable == resId) {
                int normal = getThemeColor(context, R.attr.colorControlNormal);
                int activated = getThemeColor(context, R.attr.colorControlActivated);
                // Disabled controls use the normal color at half alpha.
                int disabled = (normal & 0x00ffffff) | (((normal >>> 24) / 2) << 24);
                return new ColorStateList(
                        new int[][]{DISABLED_STATE, ACTIVE_STATE, FOCUSED_STATE, EMPTY_STATE},
                        new int[]{disabled, activated, activated, normal});
            }
        }
        return null;
    }

    private static int getThemeColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            if (value.resourceId != 0) {
                return ContextCompat.getColor(context, value.resourceId);
            }
            return value.data;
        }
        return 0;
    }

    /**
     * Applies the tint for the view's current drawable state to its background, or clears the
     * tint when the info holds no tint list.
     */
    public static void tintViewBackground(View view, TintInfo tint) {
        Drawable background = view.getBackground();
        if (background == null) {
            return;
        }
        if (tint != null && tint.mHasTintList && tint.mTintList != null) {
            int color = tint.mTintList.getColorForState(view.getDrawableState(), tint.mTintList.getDefaultColor());
            background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            background.clearColorFilter();
        }
    }
}
