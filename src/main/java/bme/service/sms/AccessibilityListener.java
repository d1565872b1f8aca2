package bme.service.sms;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;

/**
 * Forwards notifications seen through accessibility events to NotificationReceiverService, which
 * does all filtering and importing.
 */
public class AccessibilityListener extends AccessibilityService
{
    public static final int SOURCE_ACCESSIBILITY_NOTIFICATION = 2;
    public static final int SOURCE_ACCESSIBILITY_TOAST = 3;

    /**
     * These keys must match the EXTRA_* keys NotificationReceiverService reads, or the receiver
     * gets zero and null values.
     */
    private static String EXTRA_SOURCE = "source";
    private static String EXTRA_TIME = "timestampMillis";
    private static String EXTRA_PACKAGE_NAME = "packageName";
    private static String EXTRA_TEXT = "text";

    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        if(event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
        {
            Parcelable parcelable = event.getParcelableData();

            // Events whose data is not a Notification are dropped, so nothing is ever sent here
            // with SOURCE_ACCESSIBILITY_TOAST.
            if(parcelable instanceof Notification)
            {
                Notification notification = (Notification)parcelable;

                Intent intent = new Intent(this, NotificationReceiverService.class);
                intent.putExtra(EXTRA_SOURCE, SOURCE_ACCESSIBILITY_NOTIFICATION);
                intent.putExtra(EXTRA_TIME, notification.when);
                intent.putExtra(EXTRA_PACKAGE_NAME, event.getPackageName().toString());
                intent.putExtra(EXTRA_TEXT, NotificationTextExtractor.getText(this, notification));
                startService(intent);
            }
        }
    }

    public void onServiceConnected()
    {
        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only notification state changes are delivered; onAccessibilityEvent relies on this
        // filter and ignores any other type.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        else
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        // Events of this type are delivered at most once per 100 ms.
        info.notificationTimeout = 100;

        this.setServiceInfo(info);
    }

    public void onInterrupt()
    {
    }
}
