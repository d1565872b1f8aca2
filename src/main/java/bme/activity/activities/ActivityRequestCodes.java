package bme.activity.activities;

/**
 * Request codes passed to startActivityForResult and compared in onActivityResult. The values
 * must stay distinct from each other and from the lock pattern codes (901, 902).
 */
public class ActivityRequestCodes {
    public static final int REQUEST_NONE = 0;
    public static final int REQUEST_REFRESH_DATA = 1;
    public static final int REQUEST_REFRESH_SPINNER = 2;
    public static final int REQUEST_FILTER_DATA = 3;
    public static final int REQUEST_APPLY_TRANSFER_VALUE = 4;
}
