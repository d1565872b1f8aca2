package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.PermanentType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PermanentTransactionsActivityTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void aNewWeeklyPaymentPlansOneTransactionEachWeekUntilItsEndDate() throws Exception {
        Activity main = launch();
        new PermanentType("Weekly", 7, 0).save(new DatabaseHelper(RuntimeEnvironment.getApplication()));
        Activity list = menu(main, R.string.bz_permanent_transactions);

        list.findViewById(R.id.floating_action_button).performClick();
        ObjectEditorActivity editor = next(list);
        typeAmount(editor, "mCurrencyValue", "125");
        pick(editor, "mPermanentType", "Weekly");
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));

        assertEquals("125", value("SELECT PermanentTransactions_CurrencyValue FROM PermanentTransactions WHERE PermanentTransactions_Planned = 1"));
        assertEquals("125", value("SELECT PermanentTransactionDetails_CurrencyValue FROM PermanentTransactionDetails"));
        String start = value("SELECT PermanentTransactions_Date FROM PermanentTransactions");
        String end = value("SELECT PermanentTransactions_EndDate FROM PermanentTransactions");
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar date = Calendar.getInstance();
        date.setTime(day.parse(start));
        Cursor planned = query("SELECT Transactions_Date, Transactions_CurrencyValue, Transactions_Planned FROM Transactions"
                + " WHERE PermanentTransactions_ID = 1 ORDER BY Transactions_Date");
        assertTrue(planned.getCount() > 0);
        while (planned.moveToNext()) {
            assertEquals(day.format(date.getTime()), planned.getString(0));
            assertEquals(125, planned.getDouble(1), 0);
            assertEquals(1, planned.getInt(2));
            date.add(Calendar.DAY_OF_MONTH, 7);
        }
        planned.close();
        assertTrue("no week is left out before " + end, day.format(date.getTime()).compareTo(end) > 0);

        shadowOf(list).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        assertTrue(texts(list.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Weekly", "125.00")));
    }
}
