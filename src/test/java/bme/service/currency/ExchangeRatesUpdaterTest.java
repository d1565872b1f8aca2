package bme.service.currency;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.R;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.service.jobs.RatesService;

@RunWith(RobolectricTestRunner.class)
public class ExchangeRatesUpdaterTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static final String CBR = "www.cbr.ru/scripts/XML_daily.asp";
    private static final String ECB = "www.ecb.int/stats/eurofxref/eurofxref-daily.xml";
    private StandIn standIn;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Threads left from an earlier test may have bound the database provider to that test's app.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        standIn = new StandIn();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private static final String RATES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ValCurs>"
            + valute("USD", "1", "80,00") + valute("EUR", "10", "1000,00") + "</ValCurs>";
    private static final String ECB_RATES = "<Cube><Cube time=\"2024-05-02\"><Cube currency=\"USD\" rate=\"1.25\"/></Cube></Cube>";

    private static String valute(String code, String nominal, String value) {
        return "<Valute><CharCode>" + code + "</CharCode><Nominal>" + nominal + "</Nominal><Name>" + code
                + "</Name><Value>" + value + "</Value></Valute>";
    }

    /** The first start's database: USD (en-US locale) with the bundled rates, and a profile that reads the seeded ECB source. */
    private SQLiteDatabase database() {
        return new DatabaseHelper(context).getWritableDatabase();
    }

    @Test
    public void theFirstStartHasTheBundledRatesWithNoNetwork() {
        SQLiteDatabase db = database();
        // res/raw: 80 RUB per USD and 86.9565 per EUR at the central bank, 90000 USD per BTC at Bitpay.
        assertEquals("USD", string(db, "SELECT C.Currencies_Name FROM Profiles P JOIN Currencies C ON C.Currencies_ID = P.Currencies_ID"));
        assertEquals(1.0, rate(db, "USD"), 1e-9);
        assertEquals(86.9565 / 80, rate(db, "EUR"), 1e-5);
        assertEquals(1 / 80.0, rate(db, "RUB"), 1e-9);
        assertEquals(90000, rate(db, "BTC"), 1e-6);
    }

    @Test
    public void aLocaleCurrencyThatTheBundledFilesLackIsMadeWithRateOne() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("sw", "KE"));
        try {
            SQLiteDatabase db = database();
            assertEquals("KES", string(db, "SELECT C.Currencies_Name FROM Profiles P JOIN Currencies C ON C.Currencies_ID = P.Currencies_ID"));
            assertEquals(1.0, rate(db, "KES"), 1e-9);
            assertEquals("1", string(db, "SELECT COUNT(*) FROM Currencies WHERE Currencies_Name = 'EUR'"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static String string(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static double rate(SQLiteDatabase db, String name) {
        return Double.parseDouble(string(db, "SELECT Currencies_Rate FROM Currencies WHERE Currencies_Name = ?", name));
    }

    /** Waits for the worker thread of the update to log its last event. */
    private void awaitDone(SQLiteDatabase db) throws InterruptedException {
        String done = context.getString(R.string.successfully_done) + "%";
        for (int i = 0; i < 200 && string(db, "SELECT Events_Name FROM Events WHERE Events_Name LIKE ?", done) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void updateFromCurrenciesMenuStoresRatesAndEvents() throws Exception {
        standIn.put(ECB, ECB_RATES);
        Activity main = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        SQLiteDatabase db = database();
        main.onOptionsItemSelected(new RoboMenuItem(R.string.bz_currencies));
        Intent intent = shadowOf(main).getNextStartedActivity();
        NamedObjectsActivity list = Robolectric.buildActivity(NamedObjectsActivity.class, intent).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(R.string.menu_currency_rates_update));

        awaitDone(db);
        assertEquals(1.25, rate(db, "EUR"), 1e-9);
        assertEquals(1.0, rate(db, "USD"), 1e-9);
        assertEquals("3", string(db, "SELECT COUNT(*) FROM Events WHERE Events_Name LIKE ?", "%: European Central Bank"));
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkChangeOnWiFiUpdatesRatesThroughTheService() throws Exception {
        standIn.put(ECB, ECB_RATES);
        SQLiteDatabase db = database();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RatesReaderRunner.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(RatesReaderRunner.class, service).create().handleIntent();

        assertEquals(1.25, rate(db, "EUR"), 1e-9);
    }

    @Test
    public void dailyJobScheduledAtStartUpdatesRates() throws Exception {
        standIn.put(ECB, ECB_RATES);
        SQLiteDatabase db = database();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        Robolectric.buildActivity(BudgetActivity.class).setup();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (int i = 0; i < 100 && scheduler.getPendingJob(1) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(RatesService.class.getName(), scheduler.getPendingJob(1).getService().getClassName());
        Robolectric.buildService(RatesService.class).create().get().onStartJob(null);
        awaitDone(db);

        assertEquals(1.25, rate(db, "EUR"), 1e-9);
    }

    @Test
    public void loadsOnlyOnNetworksTheProfileAllows() throws Exception {
        standIn.put(ECB, ECB_RATES);
        SQLiteDatabase db = database();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        double bundled = rate(db, "EUR");
        new RatesReaderRunnable(context).run();
        assertEquals(bundled, rate(db, "EUR"), 1e-9);

        db.execSQL("UPDATE Profiles SET Profiles_LoadExhangeRatesWhenOtherConnection = 1");
        new RatesReaderRunnable(context).run();
        assertEquals(1.25, rate(db, "EUR"), 1e-9);
    }

    @Test
    public void fileNotInTheFormatIsLoggedAndChangesNoRate() throws Exception {
        standIn.put(ECB, "USD 80");
        SQLiteDatabase db = database();
        double bundled = rate(db, "EUR");
        new ExchangeRatesUpdater().updateRates(context, null);

        assertEquals(bundled, rate(db, "EUR"), 1e-9);
        assertEquals("1", string(db, "SELECT COUNT(*) FROM Events WHERE Events_Code = ?", Event.EVENT_EXCEPTION));
        assertEquals(null, string(db, "SELECT Events_Name FROM Events WHERE Events_Name LIKE ?", context.getString(R.string.successfully_done) + "%"));
    }

    @Test
    public void freeEditionSkipsUnknownSourcesAndReadsOnlyTheFirstKnownOne() throws Exception {
        standIn.put(CBR, RATES);
        standIn.put(ECB, "<Cube><Cube currency=\"USD\" rate=\"2\"/></Cube>");
        SQLiteDatabase db = database();
        db.execSQL("INSERT INTO ExchangeRatesSources (ExchangeRatesSources_Name, ExchangeRatesSources_Address, ExchangeRatesSources_IsSecondary) VALUES ('Own', '', 0), ('A', ?, 1), ('B', ?, 1)",
                new Object[] {"http://" + CBR, "http://" + ECB});
        db.execSQL("UPDATE Profiles SET ExchangeRatesSources_ID = (SELECT ExchangeRatesSources_ID FROM ExchangeRatesSources WHERE ExchangeRatesSources_Name = 'Own')");
        new ExchangeRatesUpdater().updateRates(context, null);

        assertEquals(1.25, rate(db, "EUR"), 1e-9);
        assertEquals(context.getString(R.string.message_rates_source_unknown) + ": Own",
                string(db, "SELECT Events_Name FROM Events ORDER BY Events_ID LIMIT 1"));
        assertEquals("0", string(db, "SELECT COUNT(*) FROM Events WHERE Events_Name LIKE ?", "%: B"));
    }
}
