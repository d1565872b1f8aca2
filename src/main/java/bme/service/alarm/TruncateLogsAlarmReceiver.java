package bme.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bme.database.sqlobjects.Events;

public class TruncateLogsAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // The delete goes through the content provider, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Events.truncateLog(context);
            }
        }).start();
    }

}
