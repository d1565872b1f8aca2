/*
 * Builds a combined bar-and-line chart with one stacked bar set per series, grouped side by side
 * when there are several. Each series also gets a dashed-free limit line at its average on the
 * left axis, a custom legend square, and a cubic line through the per-x totals of its bars. The
 * line points are derived from the bar entries after grouping, so they share the shifted x
 * positions. Loading, settings and the surrounding view come from BarChartView, which calls
 * setEntries with the series to draw.
 */
package bme.activity.viewschart;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.basecharts.SeriesBaseChartDataset;
import bme.database.chartsmp.BZBarEntry;
import bme.database.chartsmp.BZHideableEntry;
import bme.database.colors.MaterialColors;
import bme.ui.view.BZAppColors;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CombinedChartView extends BarChartView {
    public CombinedChartView(Context context) {
        super(context);
    }

    /**
     * Turns each bar entry into a totals point at the same x, carrying over its data and range ID,
     * and flags whether the point is worth showing. Entries must be BZBarEntry or the cast fails.
     */
    private List<Entry> getTotalEntries(IBarDataSet linkedBarDataSet) {
        List<Entry> entries = new ArrayList<>();
        int count = linkedBarDataSet.getEntryCount();
        for (int i = 0; i < count; i++) {
            BZBarEntry lineEntry = (BZBarEntry) linkedBarDataSet.getEntryForIndex(i);
            BZHideableEntry addingEntry = new BZHideableEntry();
            addingEntry.setData(lineEntry.getData());
            addingEntry.setRangeID(lineEntry.getRangeID());
            addingEntry.setX(lineEntry.getX());
            // minDiff starts at 1 so a zero sum leaves the point visible. Example: parts {50, 30,
            // 20} sum to 100, giving diffs 0.5, 0.7 and 0.8, so minDiff is 0.5 and the point
            // shows. Parts {95, 5} give 0.05, which hides it. A single part always gives 0 and is
            // hidden.
            double minDiff = 1;
            double entryValue = 0;
            double[] values = lineEntry.getDoubleValues();
            if (values != null) {
                for (double v : values) {
                    entryValue += v;
                }
                if (entryValue != 0) {
                    for (double v : values) {
                        minDiff = Math.min(minDiff, Math.abs((entryValue - v) / entryValue));
                    }
                }
            } else {
                // With no parts the bar's own y is the total, and minDiff 0 forces the point
                // hidden.
                entryValue = lineEntry.getY();
                minDiff = 0;
            }
            addingEntry.setDoubleValue(entryValue);
            if (Math.abs(minDiff) < 0.1) { // скрываем точку, если одно значение составляет более 90% суммы или значений по частям нет
                addingEntry.setVisible(false);
            } else {
                addingEntry.setVisible(true);
            }
            entries.add(addingEntry);
        }
        return entries;
    }

    @Override
    protected void setEntries(Chart<?> barChart, List<SeriesBaseChartDataset<BarEntry>.BZSeries> chartSeries) {
        List<LegendEntry> legendEntries = new ArrayList<>();
        CombinedChart chart = (CombinedChart) barChart;
        YAxis leftAxis = chart.getAxisLeft();
        // Cleared on every call so reloading does not stack average lines from earlier data.
        leftAxis.removeAllLimitLines();
        if (chartSeries.size() > 0) {
            EntryXComparator entryXComparator = new EntryXComparator();
            ArrayList<IBarDataSet> barDataSets = new ArrayList<>();
            ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();
            for (SeriesBaseChartDataset<BarEntry>.BZSeries series : chartSeries) {
                List<BarEntry> entries = series.getEntries();
                // Sorts the series' own list in place; the chart library expects entries in
                // ascending x order.
                Collections.sort(entries, entryXComparator);
                BarDataSet set = new BarDataSet(entries, series.getName());
                // The colour set is picked by the series' 1-based position and sized to its stack
                // count; colour 0 also tints the limit line and the legend square.
                int[] colors = MaterialColors.getColors(barDataSets.size() + 1, set.getStackSize());
                int color = colors[0];
                set.setColors(colors);
                set.setValueTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
                set.setValueFormatter(mValueFormatter);
                set.setValueTextSize(12f);
                set.setStackLabels(new String[set.getStackSize()]);
                barDataSets.add(set);

                // Each series' average becomes a horizontal line on the left axis, labelled with
                // the same formatter as the bar values.
                double value = series.getAverage();
                LimitLine limitLine = new LimitLine((float) value, mValueFormatter.getFormattedValue(value, leftAxis));
                limitLine.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
                limitLine.setLineWidth(1f);
                limitLine.setTextSize(12f);
                if (BZAppColors.LIGHT_FACTOR_FOR_DYNAMIC_COLORS != 1) {
                    color = BZAppColors.getLighterColor(color, BZAppColors.LIGHT_FACTOR_FOR_DYNAMIC_COLORS);
                }
                limitLine.setLineColor(color);
                leftAxis.addLimitLine(limitLine);

                // One legend square per series in its first stack colour, replacing the library's
                // per-stack legend.
                legendEntries.add(new LegendEntry(series.getName(), Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null, colors[0]));
            }
            CombinedData cd = new CombinedData();

            BarData barData = new BarData(barDataSets);
            cd.setData(barData);
            // With n series the space between groups is 0.1/n and each bar is 0.79/n minus that
            // space. For n = 2: groupSpace 0.05, bar width 0.345, bar space 0.01.
            if (chartSeries.size() > 1) {
                float groupSpace = 0.1f / barDataSets.size();
                barData.setBarWidth(0.79f / barDataSets.size() - groupSpace);
                // The bar data is set on cd first so getXMin reflects it; groupBars then rewrites
                // entry x values, which getTotalEntries reads below.
                barData.groupBars(cd.getXMin(), groupSpace, 0.01f);
            } else {
                barData.setBarWidth(0.8f);
            }

            // lineDataSets accumulates, so the LineData set in the last pass holds a totals line
            // for every bar set.
            for (IBarDataSet set : barDataSets) {

                // The line colour is the bar's first colour lightened by half.
                LineDataSet dataSet = new LineDataSet(getTotalEntries(set), set.getLabel());
                dataSet.setColor(BZAppColors.getLighterColor(set.getColor(0), 0.5f));
                dataSet.setValueTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
                dataSet.setValueTextSize(12f);
                dataSet.setValueFormatter(mValueFormatter);

                dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                lineDataSets.add(dataSet);

                LineData lineData = new LineData(lineDataSets);
                cd.setData(lineData);
            }

            chart.setData(cd);

            // Highlighting is turned off for the totals lines only, after setData has attached
            // them.
            LineData lineData = chart.getLineData();
            if (lineData != null) {
                lineData.setHighlightEnabled(false);
            }
        } else {
            chart.setData(null);
        }
        // Runs on the empty path too, so a chart with no series gets an empty legend.
        barChart.getLegend().setCustom(legendEntries);
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.chart_mp_view_date_range_periodical_combined;
    }
}
