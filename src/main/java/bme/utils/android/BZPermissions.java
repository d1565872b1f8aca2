/*
 * Reports whether a permission is granted. Below API 23, where there are no runtime grants, it
 * answers true for every permission.
 */
package bme.utils.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class BZPermissions {

    public static boolean hasPermission(Context context, String permissionName) {
        if (Build.VERSION.SDK_INT >= 23) {
            int hasWriteContactsPermission = ContextCompat.checkSelfPermission(context,
                    permissionName);
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
