package bme.service.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import biz.velrilix.budgetlib.AppStart;
import bme.database.adapters.DatabaseHelper;
import bme.service.alarm.TruncateLogsAlarmReceiver;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static long count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static String time(int monthsBack) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -monthsBack);
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(calendar.getTime());
    }

    @Test
    public void afterARestartTheLogTruncationIsScheduledAgainAndItsAlarmDropsEventsOlderThanThreeMonths() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        db.execSQL("INSERT INTO Events (Events_Name, Events_Code, Events_Time) VALUES (?, ?, ?)", new Object[] {"four months old", "T", time(4)});
        db.execSQL("INSERT INTO Events (Events_Name, Events_Code, Events_Time) VALUES (?, ?, ?)", new Object[] {"two months old", "T", time(2)});

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        assertEquals(1, count(db, "SELECT COUNT(*) FROM Events WHERE Events_Name = ?", "Alarms set again after a restart"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm truncation = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && TruncateLogsAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                truncation = alarm;
            }
        }
        assertNotNull(truncation);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, truncation.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(truncation.getTriggerAtMs());
        assertEquals(5, at.get(Calendar.HOUR_OF_DAY));

        alarms.fireAlarm(truncation);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 100 && count(db, "SELECT COUNT(*) FROM Events WHERE Events_Name = ?", "four months old") > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, count(db, "SELECT COUNT(*) FROM Events WHERE Events_Name = ?", "four months old"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Events WHERE Events_Name = ?", "two months old"));
    }
}
