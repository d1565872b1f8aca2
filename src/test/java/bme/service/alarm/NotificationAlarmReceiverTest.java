package bme.service.alarm;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.PermanentType;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmReceiverTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms()) {
            if (NotificationAlarmReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void afterARestartTheDailyAlarmRemindsOfTodaysPlannedPayment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch();
        DatabaseHelper helper = new DatabaseHelper(app);
        // The switches of a database made by the pro edition, which a restore brings in.
        helper.getWritableDatabase().execSQL("UPDATE Profiles SET Profiles_UsePaymentNotifications = 1");
        PermanentType monthly = new PermanentType("Monthly", 0, 1);
        monthly.save(helper);
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 59);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 2);
        recurring(start, end, monthly, -50, true, "rent");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(3, trigger.get(Calendar.HOUR_OF_DAY));

        alarm.operation.send();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(1) == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        Notification expenses = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.notifications_caption_planned_payments_expenses) + ", USD",
                String.valueOf(expenses.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(app.getString(R.string.notifications_caption_planned_payments_today) + " -50.00",
                String.valueOf(expenses.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNull("no incomes are planned", shadowOf(notifications).getNotification(2));

        expenses.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Activity list = build(shadowOf(app).getNextStartedActivity());
        assertTrue(list instanceof TransactionsActivity);
        assertTrue(texts(list.getWindow().getDecorView()).contains("rent"));
    }

    @Test
    public void theReminderSumsOnlyFlaggedPaymentsOfTodayAndOfTheProfilesComingDays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch();
        DatabaseHelper helper = new DatabaseHelper(app);
        helper.getWritableDatabase().execSQL("UPDATE Profiles SET Profiles_UsePaymentNotifications = 1, Profiles_PaymentNotificationsDays = 3");
        PermanentType once = new PermanentType("Once", 0, 0);
        once.save(helper);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        recurring(today, today, once, -50, true, "rent");
        recurring(today, today, once, -20, false, "not flagged");
        recurring(today, today, once, 80, true, "refund");
        Calendar soon = (Calendar) today.clone();
        soon.add(Calendar.DAY_OF_MONTH, 3);
        recurring(soon, soon, once, -7, true, "soon");
        Calendar later = (Calendar) today.clone();
        later.add(Calendar.DAY_OF_MONTH, 4);
        recurring(later, later, once, -1000, true, "later");

        app.sendBroadcast(new Intent(app, NotificationAlarmReceiver.class));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && shadowOf(notifications).size() < 2; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        String todayCaption = app.getString(R.string.notifications_caption_planned_payments_today);
        assertEquals(todayCaption + " -50.00, " + app.getString(R.string.notifications_caption_planned_payments_soon) + " -7.00",
                String.valueOf(shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(todayCaption + " 80.00",
                String.valueOf(shadowOf(notifications).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void theFreeEditionKeepsTheReminderSwitchOffBehindTheUpgradeDialog() throws Exception {
        Activity main = launch();
        ObjectEditorActivity profile = menu(main, R.string.bz_profiles);
        CheckBox reminders = (CheckBox) profile.getCurrentView().getAdapter().getFieldsView("mUsePaymentNotifications");

        reminders.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(profile.getString(R.string.dialog_topro_title)));
        assertFalse(reminders.isChecked());

        profile.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals("0", value("SELECT Profiles_UsePaymentNotifications FROM Profiles WHERE Profiles_ID = 1"));
        assertNull(reminderAlarm());
    }
}
