/*
 * Helpers for runtime permissions: on Android 6.0 (API 23) and later they check grants and request
 * any that are missing, while on older versions every permission counts as granted. Also declares
 * an empty filter hook that subclasses override.
 */
package bme.activity.activities;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import bme.database.filter.BZFilters;

public class PermissionableActivity extends AppCompatActivity {

    /**
     * Equals the literal 1 that requestMultiplyPermissions passes as its request code.
     */
    protected static int REQUEST_PERMISSION_CODE_NONE = 1;

    /**
     * Returns true when the permission is already granted or the device is below API 23; false
     * means a request was issued and the answer arrives later in onRequestPermissionsResult with
     * PERMISSION_CODE.
     */
    public boolean requestPermission(String permission, int PERMISSION_CODE) {
        int permissionCheck;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionCheck = ContextCompat.checkSelfPermission(PermissionableActivity.this, permission);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permission)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{permission},
                            PERMISSION_CODE);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{permission},
                            PERMISSION_CODE);
                }

                return false;
            }
        }
        return true;
    }

    /**
     * True on devices below API 23, for a null array, for an empty array, or when every listed
     * permission is granted; false at the first one not granted.
     */
    public boolean hasPermissions(String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * When any permission is missing, the whole list is requested again, including those already
     * granted, with request code 1.
     */
    public boolean requestMultiplyPermissions(String... permissions) {
        boolean result = hasPermissions(permissions);

        if (!result) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }

        return result;
    }

    /**
     * Empty here; BaseViewsActivity overrides it to apply filters to its current page.
     */
    public void applyRangeFromFilters(BZFilters filters) {}
}
