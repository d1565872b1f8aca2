package bme.database.basereports;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpandableReportItemsTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void holdingARowOfThePlanFactReportListsItsPlannedTransactions() throws Exception {
        Activity main = launch();
        seedMonth();
        Activity report = menu(main, R.string.menu_charts_plan_fact);

        row(report.getWindow().getDecorView(), "Food").performLongClick();
        tapInPopup(report.getString(R.string.context_menu_planned_transactions_planned));

        Activity transactions = next(report);
        assertTrue(transactions instanceof TransactionsActivity);
        List<String> shown = texts(transactions.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("plan") && shown.contains("-50.00"));
        assertFalse(shown.toString(), shown.contains("lunch") || shown.contains("pay"));
    }
}
