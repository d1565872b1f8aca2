package bme.service.exchange;

import bme.service.currency.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlexchange.Node;
import bme.service.jobs.DataExchangeService;
import bme.service.settings.ExchangeAlarmSettings;

/**
 * Exchanges through the relay stand-in (stubs/server/StandInServer.java), which the JVM reaches as
 * its HTTP proxy. One Robolectric app plays both devices: each keeps its database file aside while
 * the other one runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DataExchangeTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private StandIn mRelay;
    private File mFolder;
    private File mDeviceA;
    private File mDeviceB;
    private String mCodeA;
    private String mCodeB;

    @Before
    public void startRelay() throws Exception {
        mRelay = new StandIn();
        mFolder = mRelay.folder;
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopRelay() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mRelay.stop();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static Activity launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(BudgetActivity.class, intent).setup().get();
    }

    private static String query(String sql) {
        DatabaseHelper helper = new DatabaseHelper(context());
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            helper.close();
        }
    }

    private static void resetProvider() {
        ContentProviderClient client = context().getContentResolver().acquireContentProviderClient(DatabaseProvider.AUTHORITY);
        ((DatabaseProvider) client.getLocalContentProvider()).resetDatabase();
        client.release();
    }

    /** Keeps the running device's database in saveTo and gives the app loadFrom's (none: a new device). */
    private static void switchDevice(File saveTo, File loadFrom) throws Exception {
        resetProvider();
        File database = context().getDatabasePath("budget.db");
        Files.copy(database.toPath(), saveTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        context().deleteDatabase("budget.db");
        if (loadFrom != null) {
            Files.copy(loadFrom.toPath(), database.toPath());
        }
        resetProvider();
    }

    /** The remote node as the user enters it, added before the data to exchange. */
    private static void addNode(String code, String password) {
        ContentValues values = new ContentValues();
        values.put("Nodes_Name", "Other device");
        values.put("Nodes_Code", code);
        values.put("Nodes_Password", password);
        values.put("Nodes_UseWiFiConnection", 1);
        values.put("Nodes_Time", "20200101000000");
        DatabaseHelper helper = new DatabaseHelper(context());
        helper.getWritableDatabase().insert("Nodes", null, values);
        helper.close();
    }

    private static int finishedExchanges() {
        return Integer.parseInt(query("SELECT COUNT(*) FROM Events WHERE Events_Name = '"
                + context().getString(R.string.events_exchange_finished) + "'"));
    }

    private static void waitForExchanges(int count) throws Exception {
        for (int i = 0; i < 300 && finishedExchanges() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, finishedExchanges());
    }

    private static void exchangeNow(Activity main) throws Exception {
        int before = finishedExchanges();
        main.onOptionsItemSelected(new RoboMenuItem(R.string.menu_exchange_now));
        waitForExchanges(before + 1);
    }

    /** Device A (running on return) and device B, each with the other as a node. */
    private void twoDevices(String passwordOnB) throws Exception {
        mDeviceA = new File(mFolder, "a.db");
        mDeviceB = new File(mFolder, "b.db");
        mCodeA = query("SELECT Nodes_Code FROM Nodes WHERE Nodes_IsLocal = 1");
        switchDevice(mDeviceA, null);
        mCodeB = query("SELECT Nodes_Code FROM Nodes WHERE Nodes_IsLocal = 1");
        addNode(mCodeA, passwordOnB);
        switchDevice(mDeviceB, mDeviceA);
        addNode(mCodeB, "pw");
    }

    private File relayFile(String name) {
        return new File(mFolder, "sync-server.example/exchange/" + name);
    }

    private int relayNumber(String name) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(relayFile(name + ".b2b")))) {
            return in.readInt();
        }
    }

    @Test
    public void exchangeNowCarriesANewObjectToTheOtherDevice() throws Exception {
        twoDevices("pw");
        new Contractor("Corner shop").save(new DatabaseHelper(context()));
        exchangeNow(launch());

        byte[] sealed = Files.readAllBytes(relayFile(mCodeA + "_" + mCodeB).toPath());
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("Corner shop"));
        assertEquals(1, relayNumber(mCodeA + "_" + mCodeB));

        switchDevice(mDeviceA, mDeviceB);
        exchangeNow(launch());
        assertEquals("Corner shop", query("SELECT C.Contractors_Name FROM Contractors C JOIN Nodes N ON N.Nodes_ID = C.Nodes_ID"
                + " WHERE N.Nodes_Code = '" + mCodeA + "'"));
    }

    @Test
    public void deletionsFollowInTheOrderTheyWereMade() throws Exception {
        twoDevices("pw");
        DatabaseHelper helper = new DatabaseHelper(context());
        new Contractor("Corner shop").save(helper);
        helper.getWritableDatabase().execSQL("INSERT INTO Transactions (Transactions_Date, Transactions_Time,"
                + " Transactions_Value, Transactions_CurrencyValue, Transactions_CurrencyRate, Transactions_Note, Transactions_Planned,"
                + " Accounts_ID, Projects_ID, Contractors_ID, BudgetItems_ID, Currencies_ID, Units_ID)"
                + " SELECT 20240105, 20240105120000, -3, -3, 1, 'bread', 0, 1, 1, Contractors_ID, 1, 1, 1"
                + " FROM Contractors WHERE Contractors_Name = 'Corner shop'");
        exchangeNow(launch());
        switchDevice(mDeviceA, mDeviceB);
        exchangeNow(launch());
        assertEquals("bread", query("SELECT Transactions_Note FROM Transactions"));

        switchDevice(mDeviceB, mDeviceA);
        // Changes are taken from the second after the last package.
        Thread.sleep(1100);
        helper = new DatabaseHelper(context());
        new Transactions().deleteObjects(helper, query("SELECT Transactions_ID FROM Transactions"), 1);
        new Contractors().deleteObjects(helper, query("SELECT Contractors_ID FROM Contractors WHERE Contractors_Name = 'Corner shop'"), 1);
        exchangeNow(launch());
        switchDevice(mDeviceA, mDeviceB);
        exchangeNow(launch());

        assertEquals("0", query("SELECT COUNT(*) FROM Transactions"));
        assertNull(query("SELECT Contractors_ID FROM Contractors WHERE Contractors_Name = 'Corner shop'"));
    }

    @Test
    public void aNodeThatListsTablesForDeletionsTakesTheDeletionsOfThoseTables() throws Exception {
        twoDevices("pw");
        DatabaseHelper helper = new DatabaseHelper(context());
        new Contractor("Corner shop").save(helper);
        exchangeNow(launch());
        switchDevice(mDeviceA, mDeviceB);
        exchangeNow(launch());
        // B takes deletions from A for contractors alone.
        new DatabaseHelper(context()).getWritableDatabase().execSQL("INSERT INTO ExchangeableTablesNodes"
                + " (Nodes_ID, ExchangeableTablesNodes_Name, ExchangeableTablesNodes_Type) SELECT Nodes_ID, 'Contractors', ?"
                + " FROM Nodes WHERE Nodes_Code = ?", new Object[] {Node.NODE_RECEIVE_DELETED_TABLES, mCodeA});

        switchDevice(mDeviceB, mDeviceA);
        Thread.sleep(1100);
        new Contractors().deleteObjects(new DatabaseHelper(context()),
                query("SELECT Contractors_ID FROM Contractors WHERE Contractors_Name = 'Corner shop'"), 1);
        exchangeNow(launch());
        switchDevice(mDeviceA, mDeviceB);
        exchangeNow(launch());

        assertNull(query("SELECT Contractors_ID FROM Contractors WHERE Contractors_Name = 'Corner shop'"));
    }

    @Test
    public void aPackageSealedWithAnotherPasswordIsRefusedAndAskedForAgain() throws Exception {
        twoDevices("wrong");
        new Contractor("Corner shop").save(new DatabaseHelper(context()));
        exchangeNow(launch());
        switchDevice(mDeviceA, mDeviceB);
        exchangeNow(launch());

        assertNull(query("SELECT Contractors_ID FROM Contractors WHERE Contractors_Name = 'Corner shop'"));
        assertNull(query("SELECT Envelopes_ID FROM Envelopes E JOIN Nodes N ON N.Nodes_ID = E.SourceNodes_ID"
                + " WHERE N.Nodes_Code = '" + mCodeA + "'"));
        assertEquals(-1, relayNumber(mCodeA + "_" + mCodeB));
    }

    @Test
    public void theStartTheJobTheAlarmAndTheNetworkReceiverExchangeInTheBackground() throws Exception {
        addNode("0f8fad5b-d9cb-469f-a165-70867728950e", "pw");
        String localCode = query("SELECT Nodes_Code FROM Nodes WHERE Nodes_IsLocal = 1");
        ContentValues profile = new ContentValues();
        profile.put("Profiles_UseDataExchange", 1);
        DatabaseHelper helper = new DatabaseHelper(context());
        helper.getWritableDatabase().update("Profiles", profile, "Profiles_Active = 1", null);
        helper.close();

        launch();
        JobScheduler scheduler = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        for (int i = 0; i < 100 && job == null; i++) {
            Thread.sleep(50);
            job = scheduler.getPendingJob(3);
        }
        assertEquals(DataExchangeService.class.getName(), job.getService().getClassName());
        Robolectric.setupService(DataExchangeService.class).onStartJob(null);
        waitForExchanges(1);

        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm exchangeAlarm = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("DataExchangeAlarmReceiver")) {
                exchangeAlarm = alarm;
            }
        }
        shadowOf(alarms).fireAlarm(exchangeAlarm);
        ShadowLooper.idleMainLooper();
        waitForExchanges(2);

        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        waitForExchanges(3);
        // The alarm takes over from the job once an exchange has run.
        assertNull(scheduler.getPendingJob(3));

        // A start of the app with the exchange alarm past due makes up for it at once.
        ExchangeAlarmSettings.setNextAlarmTime(context(), System.currentTimeMillis() - 60000);
        launch();
        waitForExchanges(4);
        assertEquals(4, relayNumber(localCode + "_0f8fad5b-d9cb-469f-a165-70867728950e"));
    }
}
