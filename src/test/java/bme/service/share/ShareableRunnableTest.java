package bme.service.share;

import static bme.activity.dialogs.SMSTunesImportDialogTest.shareFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.DatabaseProvider;
import bme.activity.dialogs.SMSTunesImportDialogTest;
import bme.database.adapters.DatabaseHelper;
import bme.service.alarm.CheckTunesUpdatesAlarmReceiver;
import bme.service.currency.StandIn;
import bme.utils.android.BZNotifications;

@RunWith(RobolectricTestRunner.class)
public class ShareableRunnableTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private final Context context = RuntimeEnvironment.getApplication();
    private StandIn standIn;
    private SQLiteDatabase db;

    /** A template imported earlier (shared id 7, version 1), used by an SMS transaction of the first account. */
    @Before
    public void setUp() throws Exception {
        // Threads left from an earlier test may have bound the database provider to that test's app.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        standIn = new StandIn();
        standIn.put(SMSTunesImportDialogTest.SHARE, shareFile(7, "Test bank", 3, "deposit,refund"));
        SMSTunesImportDialogTest.setWiFi(context);
        db = new DatabaseHelper(context).getWritableDatabase();
        db.execSQL("INSERT INTO SMSTunes (SMSTunes_Name, SMSTunes_IncomeWords, SMSTunes_OutcomeWords, SMSTunes_ExternID, SMSTunes_ExternVersion)"
                + " VALUES ('Test bank', 'deposit', 'purchase', 7, 1)");
        db.execSQL("UPDATE Accounts SET Accounts_Number = '4321', SMSTunes_ID = (SELECT MAX(SMSTunes_ID) FROM SMSTunes)");
        db.execSQL("INSERT INTO Transactions (Transactions_Value, Accounts_ID, Transactions_ShortMessage) VALUES (-5, 1, ?)",
                new Object[] {"Card 4321 purchase 5.00 USD balance 95.00 USD"});
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private Notification awaitNotice() throws InterruptedException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && shadowOf(manager).getNotification(BZNotifications.NOTIFY_SMSTUNES_UPDATED) == null; i++) {
            Thread.sleep(50);
        }
        return shadowOf(manager).getNotification(BZNotifications.NOTIFY_SMSTUNES_UPDATED);
    }

    private String string(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private File uploads() {
        return new File(standIn.folder, "sync-host.example/incoming/smstunes");
    }

    @Test
    public void networkChangeSharesUsedTemplatesAndAppliesTheUpdate() throws Exception {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Notification notice = awaitNotice();
        assertNotNull(notice);
        File[] uploaded = uploads().listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(new String(Files.readAllBytes(uploaded[0].toPath()), StandardCharsets.UTF_8).contains("mName=\"Test bank\""));

        Intent apply = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(ShareableSMSTunesUpdater.class, apply).create().handleIntent();

        assertEquals("3", string("SELECT SMSTunes_ExternVersion FROM SMSTunes WHERE SMSTunes_ExternID = 7"));
        assertTrue(string("SELECT SMSTunes_IncomeWords FROM SMSTunes WHERE SMSTunes_ExternID = 7").contains("refund"));
        assertTrue(new File(context.getFilesDir(), CountrySMSTunes.SHAREABLE_FILENAME).isFile());
        assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(BZNotifications.NOTIFY_SMSTUNES_UPDATED));
    }

    @Test
    public void sharingRunsOnceADayAndOnlyOnNetworksTheProfileAllows() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        new ShareableRunnable(context).run();
        assertEquals(null, uploads().list());

        SMSTunesImportDialogTest.setWiFi(context);
        new ShareableRunnable(context).run();
        assertEquals(1, uploads().list().length);
        uploads().listFiles()[0].delete();
        new ShareableRunnable(context).run();
        assertEquals(0, uploads().list().length);
    }

    @Test
    public void dailyAlarmSetAtBootPostsTheUpdateNotice() throws Exception {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Intent fired = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (CheckTunesUpdatesAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
                fired = intent;
            }
        }
        context.sendBroadcast(fired);
        ShadowLooper.idleMainLooper();

        assertNotNull(awaitNotice());
    }
}
