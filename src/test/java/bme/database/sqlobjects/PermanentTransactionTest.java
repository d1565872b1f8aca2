package bme.database.sqlobjects;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import biz.velrilix.budgetlib.AppStart;
import bme.database.adapters.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermanentTransactionTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static List<String> planned(String columns) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = query("SELECT " + columns + " FROM Transactions WHERE PermanentTransactions_ID = 1 ORDER BY Transactions_Date");
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + " " + cursor.getString(1));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void aMonthlyPaymentFromTheThirtyFirstFallsOnTheLastDayOfShorterMonths() throws Exception {
        launch();
        PermanentType monthly = new PermanentType("Monthly", 0, 1);
        monthly.save(new DatabaseHelper(RuntimeEnvironment.getApplication()));
        Calendar start = Calendar.getInstance();
        start.set(2027, Calendar.JANUARY, 31, 10, 0, 0);
        Calendar end = Calendar.getInstance();
        end.set(2027, Calendar.APRIL, 30, 23, 59, 59);

        recurring(start, end, monthly, -50, false, "rent");

        assertEquals(Arrays.asList("20270131 20270131100000", "20270228 20270228100000", "20270331 20270331100000",
                "20270430 20270430100000"), planned("Transactions_Date, Transactions_Time"));
    }
}
