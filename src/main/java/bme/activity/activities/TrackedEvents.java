package bme.activity.activities;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Class provides constants used for Google Analytics Easy Tracker.
 * To use, create constant of Tracked Event with correspondent Category. This
 * constants should be used in TrackedEvents.trackEvent() function.
 */

public class TrackedEvents {

    /**
     * These strings are sent as-is as event category and action, so renaming one changes what is
     * recorded.
     */
    public static final String CATEGORY_UI = "UI";
    public static final String ACTION_USAGE = "Usage";

    public static final String ACTION_ERROR_TAGGED_SPINNER_SET_TAGGED_TEXT = "Tagged spinner (set tagged text)";
    public static final String ACTION_ERROR_TAGGED_SPINNER_REMOVE_LAST_TAG = "Tagged spinner (remove last tag)";

    public static final String CATEGORY_ERROR = "ERROR";

    public static final String ACTION_LOCKPATTERN_REQ = "Lock pattern request";

    public static final String ACTION_IMPORT_CSV = "CSV import";
    public static final String ACTION_IMPORT_OFX = "OFX import";

    public static final String ACTION_TO_PRO = "To Pro dialog";
    public static final String ACTION_SPECIAL_OFFER = "Special offer";

    /**
     * Unlike LockedActivity.trackEvent, this sends regardless of package name. The label and value
     * may be null.
     */
    public static void trackEvent(Context context, String category, String action, String label, Long value) {
        MapBuilder builder = MapBuilder.createEvent(category, action, label, value);
        EasyTracker.getInstance(context).send(builder.build());
    }
}
