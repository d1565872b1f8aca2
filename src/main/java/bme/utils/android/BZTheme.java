package bme.utils.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ImageView;

/**
 * Resolves theme attributes that point to drawables (the light and dark icon sets) and applies them
 * to menus and image views. When the theme does not define the attribute, the given default
 * resource is used.
 */
public class BZTheme {

    /**
     * Resource id the theme attribute refers to, or defaultResId when it is not set.
     */
    public static int getResourceId(Context context, int attrId, int defaultResId) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, typedValue, true) && typedValue.resourceId != 0) {
            return typedValue.resourceId;
        }
        return defaultResId;
    }

    /**
     * Integer value of the theme attribute, or defaultValue when it is not set.
     */
    public static int getValue(Resources.Theme theme, int attrId, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        if (theme.resolveAttribute(attrId, typedValue, true)
                && typedValue.type >= TypedValue.TYPE_FIRST_INT
                && typedValue.type <= TypedValue.TYPE_LAST_INT) {
            return typedValue.data;
        }
        return defaultValue;
    }

    public static void setIcon(MenuItem item, Context context, int attrId, int defaultDrawableId) {
        item.setIcon(getResourceId(context, attrId, defaultDrawableId));
    }

    public static void setIcon(SubMenu menu, Context context, int attrId, int defaultDrawableId) {
        menu.setIcon(getResourceId(context, attrId, defaultDrawableId));
    }

    public static void setImage(ImageView view, Context context, int attrId, int defaultDrawableId) {
        view.setImageResource(getResourceId(context, attrId, defaultDrawableId));
    }
}
