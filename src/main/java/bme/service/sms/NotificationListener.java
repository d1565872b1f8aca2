package bme.service.sms;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Forwards every posted notification to NotificationReceiverService unfiltered; package and
 * content checks happen there.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListener extends NotificationListenerService
{
    public static final int SOURCE_NOTIFICATION = 1;

    /**
     * These keys must match the EXTRA_* keys NotificationReceiverService reads.
     */
    private static String EXTRA_SOURCE = "source";
    private static String EXTRA_TIME = "timestampMillis";
    private static String EXTRA_PACKAGE_NAME = "packageName";
    private static String EXTRA_TEXT = "text";

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification)
    {
        Notification notificationData = notification.getNotification();

        Intent intent = new Intent(this, NotificationReceiverService.class);
        intent.putExtra(EXTRA_SOURCE, SOURCE_NOTIFICATION);
        intent.putExtra(EXTRA_TIME, notificationData.when);
        intent.putExtra(EXTRA_PACKAGE_NAME, notification.getPackageName());
        intent.putExtra(EXTRA_TEXT, NotificationTextExtractor.getText(this, notificationData));
        startService(intent);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification)
    {
    }
}
