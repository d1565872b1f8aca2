/*
 * Checks through ShortcutManager, available from API 25, whether a launcher shortcut with the
 * given ID is currently pinned.
 */
package bme.utils.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import java.util.List;

public class BZShortcuts {

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static boolean isShortcutExist(Context context, String shortcutIdToCheck) {
        boolean res = false;

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> shortcuts = shortcutManager.getPinnedShortcuts();
        // The loop continues after a match; the result only records whether any pinned shortcut's
        // ID equals the given one.
        for (ShortcutInfo shortcut : shortcuts) {
            if (shortcutIdToCheck.equals(shortcut.getId())) {
                res = true;
            }
        }

        return res;
    }

}
