package bme.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bme.service.share.ShareablePackageSMSTunes;

public class CheckTunesUpdatesAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // The check downloads the shared templates, so it runs on its own thread and only on a
        // network the profile allows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ShareablePackageSMSTunes.isExchangeAllowed(context)) {
                    ShareablePackageSMSTunes.checkUpdatesAndNotify(context);
                }
            }
        }).start();
    }

}
