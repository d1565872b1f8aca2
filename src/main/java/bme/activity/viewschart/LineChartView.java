/*
 * Shows periodical budget totals as one smoothed line per series, with a switch that toggles plan
 * values in the dataset and reloads the chart. The plan flag lives in a TotalsLineDataset; it is
 * written to the settings JSON under "planVisibility" and read back by loadSettings, which also
 * sets the switch. createChartView styles the chart, wires the switch and a scroll listener, and
 * selectChartData asks the dataset for entries under the current filters and passes them to
 * setEntries. Clicking the switch flips the dataset flag first and then starts an async refresh,
 * so the reload sees the new mode.
 */
package bme.activity.viewschart;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewParent;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.activity.viewschartbase.PeriodicalChartPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BarValueFormatter;
import bme.database.basecharts.BaseChartDataset;
import bme.database.basecharts.LineAxisPeriodicalValueFormatter;
import bme.database.basecharts.SeriesBaseChartDataset;
import bme.database.chartsmp.TotalsLineDataset;
import bme.database.colors.MaterialColors;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.ListViewSetting;
import bme.ui.view.BZAppColors;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.EntryXComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LineChartView extends PeriodicalChartPagerView {

    /**
     * Formats point values on the lines. mPlanSwitch stays null until createChartView assigns it.
     */
    private BarValueFormatter mValueFormatter = new BarValueFormatter();
    private SwitchCompat mPlanSwitch;

    public LineChartView(Context context) {
        super(context);
    }

    @Override
    protected void putSettingsExtras(JSONObject settings, BaseChartDataset dataset) throws JSONException {
        super.putSettingsExtras(settings, dataset);
        TotalsLineDataset linesDataset = (TotalsLineDataset) dataset;
        settings.put("planVisibility", linesDataset.getPlanVisible());
    }

    @Override
    public void loadSettings(DatabaseHelper helper, ListViewSetting pager, BZFilters filt, JSONObject settings) {
        super.loadSettings(helper, pager, filt, settings);
        // A missing key keeps the dataset's current flag instead of resetting it to false.
        if (settings != null && settings.has("planVisibility")) {
            boolean planVisibility = settings.optBoolean("planVisibility");
            TotalsLineDataset linesDataset = (TotalsLineDataset) getChartDataset();
            linesDataset.setPlanVisible(planVisibility);
            updateModeButtons(planVisibility);
        }
    }

    @Override
    protected BaseChartDataset createChartDataset() {
        TotalsLineDataset chartDataset = new TotalsLineDataset();
        chartDataset.setMode(R.string.bz_budgets);
        chartDataset.setAdditionalPeriodicalMode(R.string.tab_planfact_weeks);
        return chartDataset;
    }

    /**
     * Each series becomes one line, its entries sorted by x in place as the chart library
     * requires. An empty list clears the data so the chart shows its no-data text.
     */
    private void setEntries(Chart<?> lineChart, List<SeriesBaseChartDataset<Entry>.BZSeries> chartSeries) {
        LineChart chart = (LineChart) lineChart;
        if (chartSeries.size() > 0) {
            EntryXComparator entryXComparator = new EntryXComparator();
            ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();
            for (SeriesBaseChartDataset<Entry>.BZSeries series : chartSeries) {
                List<Entry> entries = series.getEntries();
                Collections.sort(entries, entryXComparator);
                LineDataSet dataSet = new LineDataSet(entries, series.getName());
                // Line colours follow the series' 1-based position in the list.
                dataSet.setColor(MaterialColors.getColor(lineDataSets.size() + 1));
                dataSet.setValueTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
                dataSet.setValueTextSize(12f);
                dataSet.setValueFormatter(mValueFormatter);

                dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                lineDataSets.add(dataSet);
            }
            chart.setData(new LineData(lineDataSets));
        } else {
            chart.setData(null);
        }
    }

    @Override
    protected void selectChartData(Chart<?> chart) {
        TotalsLineDataset chartDataset = (TotalsLineDataset) getChartDataset();

        // Entries are fetched with the current filters and custom condition, so any change to
        // those takes effect on the next refresh.
        setEntries(chart, chartDataset.getEntries(getContext(), getFilters(), getCustomCondition()));
    }

    @Override
    protected Chart<?> createChartView(final View contentView) {
        LineChart lineChart = (LineChart) super.createChartView(contentView);

        // While the chart is dragged, a SwipeRefreshLayout parent is disabled so the drag is not
        // taken as a pull to refresh; it is enabled again afterwards. Other parent types are left
        // alone.
        lineChart.setChartScrollListener(new Chart.ChartScrollListener() {
            @Override
            public void disableScroll(ViewParent parent) {
                if (SwipeRefreshLayout.class.isAssignableFrom(parent.getClass())) {
                    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) parent;
                    refreshLayout.setEnabled(false);
                }
            }

            @Override
            public void enableScroll(ViewParent parent) {
                if (SwipeRefreshLayout.class.isAssignableFrom(parent.getClass())) {
                    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) parent;
                    refreshLayout.setEnabled(true);
                }
            }
        });
        // Shown whenever setEntries clears the data because there are no series.
        lineChart.setNoDataText(getContext().getResources().getText(R.string.report_is_empty).toString());
        lineChart.setDescription(null);
        lineChart.setAutoScaleMinMaxEnabled(false);

        XAxis xAxis = lineChart.getXAxis();
        // A granularity of 1 keeps x labels on whole periods, which the periodical formatter turns
        // into period names.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);
        xAxis.setValueFormatter(new LineAxisPeriodicalValueFormatter(getContext(), getChartDataset()));

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);

        Legend l = lineChart.getLegend();
        l.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        l.setWordWrapEnabled(true);

        // Dragging scrolls the chart rather than moving the highlight; the selection listener
        // below does nothing.
        lineChart.setHighlightPerDragEnabled(false);
        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

            }

            @Override
            public void onNothingSelected() {

            }
        });

        mPlanSwitch = (SwitchCompat) contentView.findViewById(R.id.switch_set_plan_filter);
        final LineChartView view = this;
        // The switch has already toggled itself; the click flips the dataset flag to match and
        // reloads with the bottom-sheet progress bar.
        mPlanSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlanMode();
                ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.bottom_sheet_progress_bar);
                view.refreshDataAsync(progressBar);
            }
        });
        // The switch starts with the dataset's plan flag. loadSettings sets it to the saved value when one exists.
        updateModeButtons(((TotalsLineDataset) getChartDataset()).getPlanVisible());

        return lineChart;
    }

    /**
     * Toggles rather than reading the switch, so it relies on the flag and switch having started
     * in step.
     */
    private void setPlanMode() {
        TotalsLineDataset chartDataset = (TotalsLineDataset) getChartDataset();

        chartDataset.setPlanVisible(!chartDataset.getPlanVisible());
    }

    private void updateModeButtons(boolean planVisible) {
        // loadSettings can call this before createChartView has created the switch, hence the null
        // check.
        if (mPlanSwitch != null) {
            mPlanSwitch.setChecked(planVisible);
        }
    }

    @Override
    protected int getContentResource(Context context) {
        return R.layout.chart_mp_view_date_range_periodical_line;
    }
}
