package bme.service.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.utils.io.BZProfiles;

/**
 * Сценарии, выполняемые при загрузке ОС
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    public BootCompletedReceiver() {
        super();
    }

    /**
     * Alarms registered with the system do not survive a reboot, so the alarm profiles and the log
     * truncation task are set again here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Инициализируем БД
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // записываем в протокол метку о завершении загрузки ОС
        Event.write(databaseHelper, R.string.events_alarm_after_reboot, Event.EVENT_ALARM);
        // есть подключенные профили будильников?
        BZProfiles.setOrCancelAlarm(databaseHelper);
        // установить задачу чистки логов
        BZProfiles.setTruncateLogsAlarm(context, true);
        databaseHelper.close();
    }
}
