package bme.service.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.SMSTune;

@RunWith(RobolectricTestRunner.class)
public class SmsMessageReceiverTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Threads left from an earlier test may have bound the database provider to that test's app.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
    }

    /** An SMS-DELIVER PDU (GSM 03.40) of the text from a numeric sender, in UCS2, stamped now (UTC). */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no SMSC
        out.write(0x04); // SMS-DELIVER
        out.write(from.length());
        out.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0); // PID
        out.write(0x08); // UCS2
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int value : stamp) {
            out.write((value % 10) << 4 | value / 10);
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** A template for "card NNNN purchase|deposit VALUE USD balance VALUE USD", and the first account on it. */
    static SQLiteDatabase addTemplate(Context context, String number) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SMSTune tune = new SMSTune("Test bank", "deposit", "purchase", 1, 2);
        tune.save(helper);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("UPDATE Accounts SET Accounts_Number = ?, SMSTunes_ID = ?", new Object[] {number, tune.getID()});
        return db;
    }

    static String string(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void bankSmsBecomesATransaction() throws Exception {
        Robolectric.buildActivity(BudgetActivity.class).setup();
        SQLiteDatabase db = addTemplate(context, "4321");
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu("5556", "Card 4321 purchase 150.00 USD balance 850.00 USD")});
        sms.putExtra("format", "3gpp");
        context.sendBroadcast(sms);
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SmsMessageReceiverService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(SmsMessageReceiverService.class, service).create().handleIntent();

        assertEquals(-150, number(db, "SELECT Transactions_CurrencyValue FROM Transactions WHERE Transactions_ShortMessage LIKE 'Card 4321%' AND Transactions_Note = ''"), 1e-9);
    }

    static double number(SQLiteDatabase db, String sql, String... args) {
        return Double.parseDouble(string(db, sql, args));
    }

    private static void handle(Context context, Intent intent) {
        Intent service = new Intent(intent).setClass(context, SmsMessageReceiverService.class);
        Robolectric.buildIntentService(SmsMessageReceiverService.class, service).create().handleIntent();
    }

    private static Intent sms(String text, long time) {
        return new Intent().putExtra("TimestampMillis", time).putExtra("fromAddress", "5556").putExtra("smsContent", text);
    }

    @Test
    public void smsIsSavedOnlyWithASignOnlyOnceAndOnlyWhenTheReceiverIsOn() throws Exception {
        SQLiteDatabase db = addTemplate(context, "4321");
        long now = System.currentTimeMillis();
        handle(context, sms("Card 4321 balance 20.00 USD", now - 1000));
        assertEquals("0", string(db, "SELECT COUNT(*) FROM Transactions"));
        assertEquals("1", string(db, "SELECT COUNT(*) FROM Events WHERE Events_Name = ?", context.getString(R.string.events_new_transaction_fail_no_sign)));

        handle(context, sms("Card 4321 deposit 20.00 USD balance 20.00 USD", now));
        handle(context, sms("Card 4321 deposit 20.00 USD balance 20.00 USD", now));
        assertEquals("1", string(db, "SELECT COUNT(*) FROM Transactions"));

        db.execSQL("UPDATE Profiles SET Profiles_UseSMSReceiver = 0");
        handle(context, sms("Card 4321 deposit 5.00 USD balance 25.00 USD", now + 1000));
        assertEquals("1", string(db, "SELECT COUNT(*) FROM Transactions"));
        assertEquals("1", string(db, "SELECT COUNT(*) FROM Events WHERE Events_Name = ?", context.getString(R.string.events_sms_import_is_off)));
    }
}
