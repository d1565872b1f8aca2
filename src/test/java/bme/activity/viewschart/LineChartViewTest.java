package bme.activity.viewschart;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.R;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineChartViewTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static float last(ILineDataSet line) {
        return line.getEntryForIndex(line.getEntryCount() - 1).getY();
    }

    @Test
    public void theLineChartDrawsTheActualAndThePlannedBalanceAndTheSwitchHidesThePlan() throws Exception {
        Activity main = launch();
        seedMonth();
        Activity charts = menu(main, R.string.menu_charts_line_plan_fact);
        LineChart chart = (LineChart) charts.findViewById(R.id.chart);
        String budget = value("SELECT Budgets_Name FROM Budgets");
        assertEquals(2, chart.getData().getDataSetCount());
        ILineDataSet actual = chart.getData().getDataSetByIndex(0);
        ILineDataSet planned = chart.getData().getDataSetByIndex(1);
        assertEquals(budget, actual.getLabel());
        assertEquals(70, last(actual), 0);
        assertEquals(budget + "-" + charts.getString(R.string.summary_plan), planned.getLabel());
        assertEquals(-50, last(planned), 0);

        charts.findViewById(R.id.switch_set_plan_filter).performClick();
        idle();
        assertEquals(1, chart.getData().getDataSetCount());
        assertEquals(budget, chart.getData().getDataSetByIndex(0).getLabel());

        chart.performLongClick();
        assertFalse(chart.getData().getDataSetByIndex(0).isDrawValuesEnabled());
    }
}
