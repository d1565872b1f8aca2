package bme.ui.spinner;

/**
 * Receives a permission result forwarded by the activity, to finish an action that waited for it.
 */
public interface PermissionListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
