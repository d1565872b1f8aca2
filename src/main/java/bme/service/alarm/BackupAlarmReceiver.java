/*
 * Reacts to a broadcast by starting a database backup on a new background thread, but only when
 * the app's package name is one of the three listed names; under any other package the broadcast
 * is ignored.
 */
package bme.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackupAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // включать только для указанных версий приложения
        String appName = context.getPackageName();
        if (!appName.equals("biz.velrilix.budget")
                && !appName.equals("biz.velrilix.budgetpro")
                && !appName.equals("biz.velrilix.budgetdemo"))
            return;

        // The backup opens the database and writes a file, so it runs on its own thread and
        // onReceive returns right after start without waiting.
        BackupWriterRunnable backupWriterRunnable = new BackupWriterRunnable(context);
        new Thread(backupWriterRunnable).start();
    }

}
