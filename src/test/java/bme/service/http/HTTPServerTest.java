package bme.service.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BZApplication;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.HTTPServerActivity;
import biz.velrilix.budgetlib.R;
import bme.database.adapters.DatabaseHelper;
import bme.utils.android.BZNotifications;

@RunWith(RobolectricTestRunner.class)
public class HTTPServerTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        ((BZApplication) context()).stopHTTPServer(context());
        waitForServer(false);
    }

    private static boolean isServerUp() {
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void waitForServer(boolean up) throws Exception {
        for (int i = 0; i < 100 && isServerUp() != up; i++) {
            Thread.sleep(100);
        }
        assertEquals(up, isServerUp());
    }

    /** The launcher's "report server" item. */
    private static Activity startFromTheMenu() throws Exception {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity main = Robolectric.buildActivity(BudgetActivity.class, launch).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.string.menu_reports_server));
        waitForServer(true);
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String get(String path, String type) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType(), connection.getContentType().startsWith(type));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theMenuStartsTheServerAndItsScreenStopsIt() throws Exception {
        startFromTheMenu();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(":8080"));

        Notification notification = shadowOf(notifications()).getNotification(BZNotifications.NOTIFY_HTTPSERVER);
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        HTTPServerActivity activity = Robolectric.buildActivity(HTTPServerActivity.class, screen).setup().get();
        String about = ((TextView) activity.findViewById(R.id.textViewHttpserverAbout)).getText().toString();
        assertTrue(about, about.length() > 0);

        activity.onOptionsItemSelected(new RoboMenuItem(R.string.menu_http_server_off));
        waitForServer(false);
        assertNull(shadowOf(notifications()).getNotification(BZNotifications.NOTIFY_HTTPSERVER));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void losingTheNetworkStopsTheServer() throws Exception {
        startFromTheMenu();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        waitForServer(false);
        // The receiver's thread hides the notification once the server has stopped.
        for (int i = 0; i < 50 && shadowOf(notifications()).getNotification(BZNotifications.NOTIFY_HTTPSERVER) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(shadowOf(notifications()).getNotification(BZNotifications.NOTIFY_HTTPSERVER));
    }

    @Test
    public void aBrowserGetsThePageAndTheTransactionsUpToTheFreeEditionsLimit() throws Exception {
        startFromTheMenu();
        DatabaseHelper helper = new DatabaseHelper(context());
        helper.getWritableDatabase().execSQL("WITH RECURSIVE N(I) AS (SELECT 1 UNION ALL SELECT I + 1 FROM N WHERE I < 60)"
                + " INSERT INTO Transactions (Transactions_Date, Transactions_Time, Transactions_Value, Transactions_CurrencyValue,"
                + " Transactions_CurrencyRate, Transactions_Note, Transactions_Planned, Accounts_ID, Projects_ID, Contractors_ID,"
                + " BudgetItems_ID, Currencies_ID, Units_ID)"
                + " SELECT 20240301, 20240301080000 + I, -I, -I, 1, 'bought ' || I, 0, 1, 1, 1, 1, 1, 1 FROM N");
        helper.getWritableDatabase().execSQL("INSERT INTO TransactionDetails (Transactions_ID, TransactionDetails_CurrencyValue,"
                + " Projects_ID, BudgetItems_ID, Units_ID) SELECT Transactions_ID, Transactions_CurrencyValue, 1, 1, 1 FROM Transactions");
        helper.close();

        assertTrue(get("/", "text/html").contains("/fieldsmap"));
        JSONObject fields = new JSONObject(get("/Transactions/fieldsmap", "application/json"));
        assertEquals(context().getString(R.string.note), fields.getString("Transactions_Note"));
        JSONArray rows = new JSONArray(get("/Transactions/dataset?mDateTime=20240301000000&mDateTime_02=20240301235959",
                "application/json"));

        assertEquals(52, rows.length());
        assertEquals("bought 1", rows.getJSONObject(0).getString("Transactions_Note"));
        assertEquals(-1.0, rows.getJSONObject(0).getDouble("Transactions_Value"), 0);
        assertEquals("2024-03-01 08:00:01", rows.getJSONObject(0).getString("Transactions_DateTime"));
    }
}
