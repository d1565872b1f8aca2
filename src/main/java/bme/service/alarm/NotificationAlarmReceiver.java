package bme.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // onReceive runs on the main thread, so the payment reminders are built on their own thread.
        NotificationRunnable notificationRunnable = new NotificationRunnable(context);
        new Thread(notificationRunnable).start();
    }

}
