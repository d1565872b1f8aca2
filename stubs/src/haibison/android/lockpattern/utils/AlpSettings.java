/*
 * Stand-in for the lock-pattern library's AlpSettings (haibison.android.lockpattern.utils), which no
 * reachable registry serves: the display settings of the pattern screen, kept in the app's
 * shared preferences.
 */
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AlpSettings {
    private static final String PREFS_NAME = "haibison.android.lockpattern.settings";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static class Display {
        private static final String KEY_STEALTH_MODE = "stealth_mode";

        /** In stealth mode the pattern screen does not show the dots and lines being drawn. */
        public static void setStealthMode(Context context, boolean stealthMode) {
            getPrefs(context).edit().putBoolean(KEY_STEALTH_MODE, stealthMode).apply();
        }

        public static boolean isStealthMode(Context context) {
            return getPrefs(context).getBoolean(KEY_STEALTH_MODE, false);
        }
    }
}
