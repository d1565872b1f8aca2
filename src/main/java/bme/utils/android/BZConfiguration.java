package bme.utils.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import bme.ui.preferences.AppPreferences;

/**
 * Applies the font scale from the settings (a percentage, 100 = system size) to the resources of a
 * context.
 */
public class BZConfiguration {

    public static void setFontScale(Context context) {
        setFontScale(context, false);
    }

    /**
     * @param includeApplication also apply the scale to the application context, so that screens
     *                           opened later get it without their own call
     */
    public static void setFontScale(Context context, boolean includeApplication) {
        float fontScale = AppPreferences.getGlobalFontScale(context) / 100f;

        applyFontScale(context.getResources(), fontScale);
        if (includeApplication) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null && applicationContext.getResources() != context.getResources()) {
                applyFontScale(applicationContext.getResources(), fontScale);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyFontScale(Resources resources, float fontScale) {
        // A missing or invalid setting leaves the configuration as it is.
        if (fontScale <= 0) {
            return;
        }
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != fontScale) {
            configuration.fontScale = fontScale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
