package bme.activity.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;
import bme.database.adapters.DatabaseHelper;
import bme.service.currency.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SMSTunesImportDialogTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    public static final String SHARE = "sync-host.example/share/smstunes.xml";
    private final Context context = RuntimeEnvironment.getApplication();
    private StandIn standIn;

    /** A share file in the format the share readers parse, with one template. */
    public static String shareFile(int id, String name, int version, String incomeWords) {
        return "<shareableSMSTunes><mObjects><BZObject class=\"bme.service.share.ShareableSMSTune\" mID=\"" + id
                + "\" mName=\"" + name + "\" mExternID=\"0\" mExternVersion=\"" + version + "\"><mIncomeWords>" + incomeWords
                + "</mIncomeWords><mOutcomeWords>purchase</mOutcomeWords><mValuePosition>1</mValuePosition>"
                + "<mBalancePosition>2</mBalancePosition><mCountryCodes><string>us</string></mCountryCodes></BZObject></mObjects></shareableSMSTunes>";
    }

    public static void setWiFi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Before
    public void setUp() throws Exception {
        // Threads left from an earlier test may have bound the database provider to that test's app.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        standIn = new StandIn();
        setWiFi(context);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private AlertDialog openImport() throws InterruptedException {
        Activity main = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.string.menu_sms_tunes_import));
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no import dialog");
    }

    private String count(String sql, String... args) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void checkedNewTemplateIsSaved() throws Exception {
        standIn.put(SHARE, shareFile(7, "Shared bank", 3, "deposit"));
        AlertDialog dialog = openImport();
        dialog.getWindow().getDecorView().findViewById(R.id.item_checked).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("1", count("SELECT COUNT(*) FROM SMSTunes WHERE SMSTunes_Name = ? AND SMSTunes_ExternID = 7"
                + " AND SMSTunes_ExternVersion = 3 AND SMSTunes_IncomeWords = 'deposit'", "Shared bank"));
    }

    @Test
    public void aShareFileNotInTheFormatOffersNothing() throws Exception {
        standIn.put(SHARE, "Shared bank;deposit;purchase");
        AlertDialog dialog = openImport();
        assertEquals(null, dialog.getWindow().getDecorView().findViewById(R.id.item_checked));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals("1", count("SELECT COUNT(*) FROM SMSTunes"));
    }
}
