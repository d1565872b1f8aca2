package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import bme.activity.activities.BaseReportActivity;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.BudgetItem;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpandableReportActivityTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    /** The numbers that a report row shows after the given name. */
    private static List<String> sums(Activity main, int report, String name, int count) throws Exception {
        BaseReportActivity screen = menu(main, report);
        List<String> shown = texts(screen.getCurrentView().getContentView());
        int at = shown.indexOf(name);
        return at < 0 ? shown : shown.subList(at + 1, at + 1 + count);
    }

    private static void summaryItem(String name, boolean income, double actual, double planned) {
        BudgetItem item = budgetItem(name);
        item.setFieldValue("mIsSummary", true);
        item.setFieldValue("mIsIncome", income);
        item.setAllFieldsModified();
        item.save(new DatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication()));
        transaction(Calendar.getInstance(), item, actual, false, name);
        if (planned != 0) {
            transaction(Calendar.getInstance(), item, planned, true, name + " plan");
        }
    }

    @Test
    public void everyReportOfTheReportsMenuShowsTheSumsOfTheMonth() throws Exception {
        Activity main = launch();
        seedMonth();
        summaryItem("Loan", true, -200, 0);
        summaryItem("Savings", false, -40, -60);

        assertEquals(Arrays.asList("-320.00", "100.00", "-220.00"), sums(main, R.string.menu_charts_payments_schedule, "Budget", 3));
        assertEquals(Arrays.asList("-30.00", "-50.00", "20.00"), sums(main, R.string.menu_charts_plan_fact, "Food", 3));
        assertEquals(Arrays.asList("100.00"), sums(main, R.string.menu_charts_turnovers, "Salary", 1));
        assertEquals(Arrays.asList("-270.00", "100.00", "-170.00"), sums(main, R.string.menu_charts_totals_and_turnovers, "Account", 3));
        assertEquals(Arrays.asList("-320.00", "100.00", "-220.00"), sums(main, R.string.menu_charts_planned_totals_and_turnovers, "Account", 3));
        assertEquals(Arrays.asList("-200.00", "-200.00"), sums(main, R.string.menu_charts_fact_totals, "Loan", 2));
        assertEquals(Arrays.asList("-60.00", "-40.00", "-20.00"), sums(main, R.string.menu_charts_plan_fact_totals, "Savings", 3));
    }
}
