/*
 * Reads the active profile from the database and turns its settings into AlarmManager broadcasts
 * for backup, payment notifications, data exchange, tune update checks and log truncation. Each
 * alarm is identified by a receiver class plus a request code from BZIntents. The repeating alarms
 * are first probed with FLAG_NO_CREATE and are not scheduled again while a matching PendingIntent
 * exists. setExchangeAlarm instead replaces its one-shot alarm on every call. Each cancel method
 * removes both the alarm and its PendingIntent, and setOrCancelAlarm applies all profile switches
 * in one pass.
 */
package bme.utils.io;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.view.Display;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.service.alarm.BackupAlarmReceiver;
import bme.service.alarm.CheckTunesUpdatesAlarmReceiver;
import bme.service.alarm.DataExchangeAlarmReceiver;
import bme.service.alarm.NotificationAlarmReceiver;
import bme.service.alarm.TruncateLogsAlarmReceiver;
import bme.service.settings.ExchangeAlarmSettings;

import java.util.Calendar;

public class BZProfiles {
    /**
     * Package names compared with Context.getPackageName in getPackageId and getBackupPassword to
     * tell which edition is running.
     */
    public static final String PackageFree = "biz.velrilix.budgetfree";
    public static final String PackagePro = "biz.velrilix.budgetpro";
    public static final String PackageDemo = "biz.velrilix.budgetdemo";
    public static final String PackageDev = "biz.velrilix.budget";
    /**
     * The boolean from findByCondition is not checked, so the same fresh Profile is returned
     * whether or not a row matched.
     */
    public static Profile getActiveProfile(DatabaseHelper helper) {
        Profile profile = new Profile();
        profile.findByCondition(helper, "Profiles_Active = 1");
        return profile;
    }
    public static final int PACKAGE_FREE = 1;        // бесплатная версия
    public static final int PACKAGE_PRO = 2;         // платная версия
    public static final int PACKAGE_DEV = 3;         // версия, доступна разработчику
    public static final int PACKAGE_DEMO = 4;        // демо-версия

    /**
     * Any name other than the free, pro and demo names maps to PACKAGE_DEV, so an unknown package
     * name yields 3.
     */
    public static int getPackageId(Context context) {
        String packageName = context.getPackageName();
        if (packageName.equals(BZProfiles.PackageFree)) return PACKAGE_FREE;
        if (packageName.equals(BZProfiles.PackagePro)) return PACKAGE_PRO;
        if (packageName.equals(BZProfiles.PackageDemo)) return PACKAGE_DEMO;
        return PACKAGE_DEV;
    }
    /**
     * Returns an empty string in three cases: the free package, no active profile, or an active
     * profile with backup encryption off.
     */
    public static String getBackupPassword(Context context, DatabaseHelper helper) {
        String packageName = context.getPackageName();
        if (packageName.equals(BZProfiles.PackageFree)) return "";
        Profile profile = new Profile();
        if (profile.findByCondition(helper, "Profiles_Active = 1") && profile.getUseBackupEncryption())
            return profile.getBackupEncryptionPassword();
        return "";
    }
    public static String getAccessLockPattern(Context context, DatabaseHelper helper) {
        Profile profile = new Profile();
        return profile.getAccessLockPattern(helper);
    }

    /**
     * With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent when none
     * matches this receiver class and request code. A non-null result is therefore taken to mean
     * the alarm is already scheduled.
     */
    private static boolean isAlarmActive(Context activity, Class<?> type, int id) {
        Intent alarmIntent = new Intent(activity, type);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, id, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        return (alarmPendingIntent != null);
    }
    private static void setBackupAlarm(Context activity, Profile profile) {
        // Because of this early return, a running alarm keeps its first trigger time and interval.
        // A changed backup period takes effect only after cancelDropboxAlarm has removed the
        // PendingIntent.
        if (isAlarmActive(activity, BackupAlarmReceiver.class, BZIntents.ALARM_BACKUP_INTENT)) return;
        // запускаем сервис
        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(activity, BackupAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, BZIntents.ALARM_BACKUP_INTENT, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The repeat period is the profile's backup period type in milliseconds, and the first
        // firing is the profile's next planned backup time.
        long interval = profile.getDropboxBackupPermanentType().getDaysTimeInMillis();
        am.setRepeating(AlarmManager.RTC_WAKEUP, profile.getNextSaveDropboxBackupTime().getTimeInMillis(), interval, alarmPendingIntent);
        Event.write(activity, R.string.events_alarm_set_on, String.valueOf(interval), Event.EVENT_DROPBOX);
    }
    private static void cancelDropboxAlarm(Context activity) {
        Intent alarmIntent = new Intent(activity, BackupAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, BZIntents.ALARM_BACKUP_INTENT, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (alarmPendingIntent != null) {
            AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(alarmPendingIntent);
            // Cancelling the PendingIntent itself, and not only the alarm, is what makes
            // isAlarmActive return false afterwards, so a later setBackupAlarm schedules again.
            alarmPendingIntent.cancel();
            Event.write(activity, R.string.events_alarm_set_off, Event.EVENT_DROPBOX);
        }
    }
    private static void setNotifyAlarm(Context activity, Profile profile) {
        if (isAlarmActive(activity, NotificationAlarmReceiver.class, BZIntents.ALARM_PAYMENT_NOTIFY_INTENT)) return;
        // запускаем сервис
        Calendar now = Calendar.getInstance();
        // The first trigger is 03:00:00 of the current day. If that hour has already passed, the
        // trigger time lies in the past and repeats run every day from it.
        now.set(Calendar.HOUR_OF_DAY, 3);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(activity, NotificationAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, BZIntents.ALARM_PAYMENT_NOTIFY_INTENT, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
        long interval = 24 * 60 * 60 * 1000;
        am.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), interval, alarmPendingIntent);
        Event.write(activity, R.string.events_alarm_set_on, String.valueOf(interval), Event.EVENT_PAYMENT_NOTIFICATIONS);
    }
    private static void cancelNotifyAlarm(Context activity) {
        Intent alarmIntent = new Intent(activity, NotificationAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, BZIntents.ALARM_PAYMENT_NOTIFY_INTENT, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (alarmPendingIntent != null) {
            AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            am.cancel(alarmPendingIntent);
            alarmPendingIntent.cancel();
            Event.write(activity, R.string.events_alarm_set_off, Event.EVENT_PAYMENT_NOTIFICATIONS);
        }
    }
    /**
     * Scheduled weekly from 05:00 of the current day. hasPackagePlay only decides whether an event
     * is logged; the alarm is scheduled either way.
     */
    public static void setTruncateLogsAlarm(Context activity, boolean hasPackagePlay) {
        if (isAlarmActive(activity, TruncateLogsAlarmReceiver.class, BZIntents.ALARM_TRUNCATE_LOGS_INTENT)) return;
        // запускаем сервис
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 5);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(activity, TruncateLogsAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity, BZIntents.ALARM_TRUNCATE_LOGS_INTENT, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, one week. This stays below the int limit of
        // 2,147,483,647, so the int product does not overflow before it is widened to long.
        long interval = 7 * 24 * 60 * 60 * 1000;
        am.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), interval, alarmPendingIntent);
        if (hasPackagePlay)
            Event.write(activity, R.string.events_alarm_set_on, String.valueOf(interval), Event.EVENT_TRUNCATE_LOG);
    }

    public static void setCheckTunesUpdatesAlarm(Context context, boolean hasPackagePlay) {
        if (isAlarmActive(context, CheckTunesUpdatesAlarmReceiver.class, BZIntents.ALARM_CHECK_TUNES_UPDATES_INTENT)) return;
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 11);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, CheckTunesUpdatesAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, BZIntents.ALARM_CHECK_TUNES_UPDATES_INTENT, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long interval = 24 * 60 * 60 * 1000;
        am.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), interval, alarmPendingIntent);
        if (hasPackagePlay)
            Event.write(context, R.string.events_alarm_set_on, String.valueOf(interval), Event.EVENT_CHECK_TUNES_UPDATES);
    }

    public static void cancelCheckTunesUpdatesAlarm(Context context) {
        Context ctx = context.getApplicationContext();
        Intent alarmIntent = new Intent(ctx, CheckTunesUpdatesAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(ctx, BZIntents.ALARM_CHECK_TUNES_UPDATES_INTENT, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmPendingIntent != null) {
            AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            am.cancel(alarmPendingIntent);
            alarmPendingIntent.cancel();
            Event.write(ctx, R.string.events_alarm_set_off, Event.EVENT_CHECK_TUNES_UPDATES);
        }
    }
    /**
     * Each feature switch in the active profile either sets or cancels its alarm, so one call
     * brings the schedule in line with the settings. With no active profile, all four alarms
     * handled here are cancelled.
     */
    public static void setOrCancelAlarm(DatabaseHelper helper) {
        Profile profile = new Profile();

        if (profile.findByCondition(helper, "Profiles_Active = 1")) {
            if (profile.getUseDropboxBackup()) setBackupAlarm(helper.getContext(), profile); else cancelDropboxAlarm(helper.getContext());
            if (profile.getUsePaymentNotifications()) setNotifyAlarm(helper.getContext(), profile); else cancelNotifyAlarm(helper.getContext());
            // The exchange alarm is managed here only below API 24. On newer versions this branch
            // leaves it as it is, though the no-profile branch still cancels it.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                if (profile.getUseDataExchange()) setExchangeAlarm(helper.getContext(), true); else cancelExchangeAlarm(helper.getContext());
            }
            // The check alarm stays on if either connection option is enabled and is cancelled
            // only when both are off.
            if (profile.getUseSMSTunesExchangeWhenWiFiConnection() || profile.getUseSMSTunesExchangeWhenOtherConnection()) setCheckTunesUpdatesAlarm(helper.getContext(), true); else cancelCheckTunesUpdatesAlarm(helper.getContext());
        } else {
            cancelDropboxAlarm(helper.getContext());
            cancelNotifyAlarm(helper.getContext());
            cancelExchangeAlarm(helper.getContext());
            cancelCheckTunesUpdatesAlarm(helper.getContext());
        }
    }

    /**
     * From API 20 the screen counts as on if any display is in a state other than STATE_OFF, so
     * dozing displays also count as on. Older versions use PowerManager.isScreenOn.
     */
    @SuppressLint("NewApi")
    public static boolean isScreenOn(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            boolean screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        } else {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }

    /**
     * Schedules a single alarm, not a repeating one, so a further exchange run happens only if
     * this method is called again. It is synchronized so that setting the alarm and storing its
     * time do not interleave between callers.
     */
    public static synchronized void setExchangeAlarm(Context activity, boolean hasPackagePlay) {
        Context ctx = activity.getApplicationContext();
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(ctx, DataExchangeAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(ctx, BZIntents.ALARM_EXHANGE_INTENT, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // через 5 минут, если экран включён, иначе через час
        long nextAlarmTime = System.currentTimeMillis() + (isScreenOn(activity) ? 5 * 60 * 1000 : 60 * 60 * 1000);
        // Example: with the screen on at 12:00:00 the alarm is due at 12:05:00 (300,000 ms later);
        // otherwise it is due at 13:00:00 (3,600,000 ms later). RTC does not wake the device.
        // Reusing the request code with FLAG_UPDATE_CURRENT replaces any pending exchange alarm
        // instead of adding another.
        am.set(AlarmManager.RTC, nextAlarmTime, alarmPendingIntent);
        // The planned time is stored even when logging is off.
        ExchangeAlarmSettings.setNextAlarmTime(activity, nextAlarmTime);
        if (hasPackagePlay)
            Event.write(ctx, R.string.events_alarm_set_on_at, DateUtils.formatDateTime(activity, nextAlarmTime, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME), Event.EVENT_EXCHANGE);
    }

    public static void cancelExchangeAlarm(Context activity) {
        Context ctx = activity.getApplicationContext();
        Intent alarmIntent = new Intent(ctx, DataExchangeAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(ctx, BZIntents.ALARM_EXHANGE_INTENT, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmPendingIntent != null) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            am.cancel(alarmPendingIntent);
            alarmPendingIntent.cancel();
            Event.write(ctx, R.string.events_alarm_set_off, Event.EVENT_EXCHANGE);
        }
    }
}
