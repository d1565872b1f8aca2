package bme.database.reports;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.BaseReportActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanFactTurnoverTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static List<String> budgetRow(View page) {
        List<String> shown = texts(page);
        int at = shown.indexOf("Budget");
        return shown.subList(at + 1, at + 7);
    }

    @Test
    public void theBudgetRowTotalsItsItemsFromTheDatabaseOrOnlyTheCheckedItems() throws Exception {
        seedMonth();
        BaseReportActivity report = menu(launch(), R.string.menu_charts_plan_fact);
        View page = report.getCurrentView().getContentView();
        // actual expenses, planned expenses, deviation; actual income, planned income, deviation
        List<String> all = Arrays.asList("-30.00", "-50.00", "20.00", "100.00", "0.00", "100.00");
        assertEquals(all, budgetRow(page));

        row(page, "Salary").findViewById(R.id.item_flip_view).performClick();
        idle();
        assertEquals(Arrays.asList("0.00", "0.00", "-0.00", "100.00", "0.00", "100.00"), budgetRow(page));

        row(page, "Food").findViewById(R.id.item_flip_view).performClick();
        idle();
        assertEquals(all, budgetRow(page));
    }
}
