package bme.activity.viewschart;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.R;

import bme.database.basecharts.BZCombinedChart;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarChartViewTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void theTurnoverBarsStackTheMonthsIncomeAndExpensesAndATapOpensThatPart() throws Exception {
        Activity main = launch();
        seedMonth();
        Activity charts = menu(main, R.string.menu_charts_bar);
        BZCombinedChart chart = (BZCombinedChart) charts.findViewById(R.id.chart);
        IBarDataSet bars = chart.getBarData().getDataSetByIndex(0);
        BarEntry month = bars.getEntryForIndex(bars.getEntryCount() - 1);
        assertEquals(3, bars.getEntryCount());
        assertEquals("[100.0, -30.0]", Arrays.toString(month.getYVals()));
        assertEquals("[0.0, 0.0]", Arrays.toString(bars.getEntryForIndex(0).getYVals()));

        float tx = -1, ty = -1;
        for (int x = 0; x < chart.getWidth() && tx < 0; x += 2) {
            for (int y = 0; y < chart.getHeight(); y += 2) {
                Highlight h = chart.getHighlightByTouchPoint(x, y);
                if (h != null && h.getX() == month.getX() && h.getStackIndex() >= 0 && month.getRanges()[h.getStackIndex()].to > 0) {
                    tx = x;
                    ty = y;
                    break;
                }
            }
        }
        tap(chart, tx, ty);
        List<String> shown = texts(next(charts).getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("pay"));
        assertFalse(shown.toString(), shown.contains("lunch") || shown.contains("plan"));
    }
}
