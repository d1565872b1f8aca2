package bme.activity.viewschart;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.R;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PieChartViewTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static List<String> slices(PieChart chart) {
        List<String> slices = new ArrayList<>();
        for (int i = 0; i < chart.getData().getDataSet().getEntryCount(); i++) {
            PieEntry entry = chart.getData().getDataSet().getEntryForIndex(i);
            slices.add(entry.getLabel() + " " + entry.getValue());
        }
        return slices;
    }

    /** Taps the slice with the given label. */
    private static void tapSlice(PieChart chart, String label) throws InterruptedException {
        for (int x = 0; x < chart.getWidth(); x += 2) {
            for (int y = 0; y < chart.getHeight(); y += 2) {
                Highlight h = chart.getHighlightByTouchPoint(x, y);
                if (h != null && ((PieEntry) chart.getEntryForHighlight(h)).getLabel().equals(label)) {
                    tap(chart, x, y);
                    return;
                }
            }
        }
        throw new AssertionError("no slice " + label + " in " + slices(chart));
    }

    @Test
    public void theExpensePieDrillsIntoItsSmallSlicesAndOpensTheTransactionsOfATappedSlice() throws Exception {
        Activity main = launch();
        seedMonth();
        transaction(Calendar.getInstance(), budgetItem("Coffee"), -1, false, "coffee");
        transaction(Calendar.getInstance(), budgetItem("Tea"), -2, false, "tea");
        Activity charts = menu(main, R.string.menu_charts_pie);
        PieChart chart = (PieChart) charts.findViewById(R.id.chart);
        String other = charts.getString(R.string.interface_other);
        assertEquals(List.of("Food 30.0", other + " 3.0"), slices(chart));

        tapSlice(chart, other);
        assertEquals(List.of("Coffee 1.0", "Tea 2.0"), slices(chart));
        charts.onBackPressed();
        assertFalse(charts.isFinishing());
        assertEquals(List.of("Food 30.0", other + " 3.0"), slices(chart));

        tapSlice(chart, "Food");
        List<String> shown = texts(next(charts).getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("lunch"));
        assertFalse(shown.toString(), shown.contains("plan") || shown.contains("pay") || shown.contains("tea"));
    }
}
