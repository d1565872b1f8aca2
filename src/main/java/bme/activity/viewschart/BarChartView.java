/*
 * Shows periodical turnovers as grouped stacked bars, with an income/outcome toggle and an amount
 * switch that control the amount filter. Settings arrive through loadSettings and
 * applyInitialFilters, and updateSettings reads the amount filter back into mMode and
 * mAmountSwitchChecked. Widget clicks work the other way: setMode and setAmountFilter write those
 * fields into the filters, then refreshDataAsync reloads the chart. selectChartData asks the
 * dataset for its series, and setEntries turns each series into one bar set plus one average line.
 * When the mCurrencyValue filter exists, it takes precedence over mValue everywhere.
 */
package bme.activity.viewschart;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewParent;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.activity.viewschartbase.PeriodicalChartPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZCombinedChart;
import bme.database.basecharts.BarAxisPeriodicalValueFormatter;
import bme.database.basecharts.BarValueFormatter;
import bme.database.basecharts.BaseChartDataset;
import bme.database.basecharts.SeriesBaseChartDataset;
import bme.database.chartsmp.TurnoversStackBarDataset;
import bme.database.colors.MaterialColors;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.Transactions;
import bme.ui.view.BZAppColors;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.Range;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.EntryXComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class BarChartView extends PeriodicalChartPagerView {

    /**
     * These are the values mMode holds. Any other mode leaves both radio buttons unchecked and is
     * ignored by the filter logic in setMode.
     */
    public static int MODE_INCOME = 1;
    public static int MODE_OUTCOME = 2;

    private RadioButton mIncomeRadio;
    private RadioButton mOutcomeRadio;
    private SwitchCompat mAmountSwitch;

    /**
     * Kept apart from the switch widget, so that state loaded before the content view exists can
     * be applied once createChartView finds the switch.
     */
    private boolean mAmountSwitchChecked;

    private int mMode;

    BarValueFormatter mValueFormatter = new BarValueFormatter();

    public BarChartView(Context context) {
        super(context);
    }

    /**
     * Copies the amount filter back into view state, reading mCurrencyValue when it exists and
     * mValue otherwise. GREATER or GREATER_OR_EQUAL selects income, and LESS or LESS_OR_EQUAL
     * selects outcome. Any other condition keeps the current mode but still refreshes the radio
     * buttons. The filter's active flag becomes the switch state, which also enables or disables
     * the radio buttons.
     */
    private void updateSettings(BZFilters filters) {

        if (filters != null) {

            String condition = null;
            boolean active = false;

            BZFilter fValue = filters.getFilter("mValue");
            BZFilter fCurrencyValue = filters.getFilter("mCurrencyValue");

            if (fCurrencyValue == null) {

                if (fValue != null) {
                    condition = fValue.getCondition();
                    active = fValue.getActive();
                }

            } else {

                condition = fCurrencyValue.getCondition();
                active = fCurrencyValue.getActive();
            }

            if (condition != null) {

                if (condition.equals(BZConditions.GREATER) ||
                    condition.equals(BZConditions.GREATER_OR_EQUAL)) {

                    mMode = MODE_INCOME;

                } else if (condition.equals(BZConditions.LESS) ||
                           condition.equals(BZConditions.LESS_OR_EQUAL)) {

                    mMode = MODE_OUTCOME;
                }

                updateModeButtons();
            }

            setAmountSwitchChecked(active);
            updateAmountSwitch();

            updateModeButtonsState();
        }
    }

    @Override
    public void loadSettings(DatabaseHelper dbHelper, ListViewSetting setting, BZFilters filters, JSONObject additionalSettings) {

        super.loadSettings(dbHelper, setting, filters, additionalSettings);

        updateSettings(filters);
    }

    @Override
    public void applyInitialFilters(boolean saveDateFilters) {

        // getFilters is read only after the base has applied the snapshot or the default states,
        // so the widgets match the filters after the reset.
        super.applyInitialFilters(saveDateFilters);

        updateSettings(getFilters());
    }

    @Override
    protected BaseChartDataset createChartDataset() {
        TurnoversStackBarDataset turnoversBarDataset = new TurnoversStackBarDataset();
        turnoversBarDataset.setMode(R.string.bz_budgets);
        turnoversBarDataset.setAdditionalPeriodicalMode(R.string.tab_planfact_months);
        return turnoversBarDataset;
    }

    /**
     * Rebuilds the chart from the series. Every call first removes all left-axis limit lines, so
     * average lines from earlier refreshes do not pile up. An empty list sets null data, which
     * makes the chart show the no-data text set in createChartView.
     */
    protected void setEntries(Chart<?> chart, List<SeriesBaseChartDataset<BarEntry>.BZSeries> series) {

        BarChart barChart = (BarChart) chart;
        YAxis yAxis = barChart.getAxisLeft();
        yAxis.removeAllLimitLines();

        if (series.size() > 0) {

            EntryXComparator entryXComparator = new EntryXComparator();

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            for (SeriesBaseChartDataset<BarEntry>.BZSeries serie : series) {

                List<BarEntry> barEntries = serie.getEntries();

                // Sorted by x in place, because the charting library expects entries ordered by x
                // for lookups such as getEntryForXValue.
                Collections.sort(barEntries, entryXComparator);

                BarDataSet set = new BarDataSet(barEntries, serie.getName());

                // The palette depends on the series' one-based position and on its stack size. Its
                // first color is also used for the series' average line.
                int[] colors = MaterialColors.getColors(dataSets.size() + 1, set.getStackSize());
                int average_limit_color = colors[0];
                set.setColors(colors);

                set.setValueTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
                set.setValueFormatter(mValueFormatter);
                set.setValueTextSize(12);

                String[] means = new String[set.getStackSize()];
                set.setStackLabels(means);
                dataSets.add(set);

                // Each series gets a horizontal line at its average value, labelled with the same
                // formatter as the bar values.
                double averageValue = serie.getAverage();
                String averageStr = mValueFormatter.getFormattedValue(averageValue, yAxis);

                LimitLine ll = new LimitLine((float) averageValue, averageStr);
                ll.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
                ll.setLineWidth(1);
                ll.setTextSize(12);

                // A factor of exactly 1.0 means no change, so the lighter color is computed only
                // for other factors.
                if (BZAppColors.LIGHT_FACTOR_FOR_DYNAMIC_COLORS != 1.0f) {
                    average_limit_color = BZAppColors.getLighterColor(average_limit_color, BZAppColors.LIGHT_FACTOR_FOR_DYNAMIC_COLORS);
                }

                ll.setLineColor(average_limit_color);
                yAxis.addLimitLine(ll);
            }

            BarData data = new BarData(dataSets);
            barChart.setData(data);

            // Several series are drawn side by side for each x value. Example with 2 sets:
            // groupSpace is 0.05 and each bar is 0.79 / 2 − 0.05 = 0.345 wide. A group then spans
            // 2 × (0.345 + 0.01) + 0.05 = 0.76 of one x unit, which leaves a gap between periods.
            // A single series simply uses bars 0.8 wide.
            if (series.size() > 1) {

                float groupSpace = 0.10f / (float) dataSets.size();
                float barSpace = 0.01f;
                data.setBarWidth(0.79f / (float) dataSets.size() - groupSpace);

                barChart.groupBars(data.getXMin(), groupSpace, barSpace);
            } else {
                data.setBarWidth(0.8f);
            }

        } else {
            barChart.setData(null);
        }
    }

    @Override
    protected void selectChartData(Chart<?> chart) {

        // The cast requires createChartDataset to return a TurnoversStackBarDataset.
        TurnoversStackBarDataset chartDataset = (TurnoversStackBarDataset) getChartDataset();

        setEntries(chart, chartDataset.getEntries(getContext(),
                                                  getFilters(),
                                                  getCustomCondition()));
    }

    @Override
    protected Chart<?> createChartView(View contentView) {

        // The base builds the chart from the content view; the cast requires that chart to be a
        // bar/line chart.
        final BarLineChartBase chart = (BarLineChartBase) super.createChartView(contentView);

        // While the chart scrolls, its parent is disabled if it is a SwipeRefreshLayout, and it is
        // re-enabled when scrolling ends, so the two gestures do not compete.
        chart.setChartScrollListener(new Chart.ChartScrollListener() {
            @Override
            public void disableScroll(ViewParent swipeRefreshLayout) {
                if (SwipeRefreshLayout.class.isAssignableFrom(swipeRefreshLayout.getClass())) {
                    ((SwipeRefreshLayout) swipeRefreshLayout).setEnabled(false);
                }
            }

            @Override
            public void enableScroll(ViewParent swipeRefreshLayout) {
                if (SwipeRefreshLayout.class.isAssignableFrom(swipeRefreshLayout.getClass())) {
                    ((SwipeRefreshLayout) swipeRefreshLayout).setEnabled(true);
                }
            }
        });

        chart.setNoDataText(getContext().getResources().getText(R.string.report_is_empty).toString());

        chart.setDescription(null);

        // BZCombinedChart is checked first, so fit-bars is set on whichever bar chart type was
        // actually built.
        if (BZCombinedChart.class.isAssignableFrom(chart.getClass())) {
            ((BZCombinedChart)chart).setFitBars(true);
        } else if (BarChart.class.isAssignableFrom(chart.getClass())) {
            ((BarChart) chart).setFitBars(true);
        }

        chart.setAutoScaleMinMaxEnabled(false);

        XAxis xAxis = chart.getXAxis();
        // Granularity 1 keeps x labels on whole steps, one per period index, and the periodical
        // formatter labels each step from the chart dataset.
        xAxis.setGranularity(1.0f);
        xAxis.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        xAxis.setPosition(XAxis.XAxisPosition.TOP);

        xAxis.setValueFormatter(new BarAxisPeriodicalValueFormatter(getContext(), getChartDataset()));

        chart.getAxisLeft().setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        chart.getAxisRight().setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);

        Legend mChartLegend = chart.getLegend();
        mChartLegend.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        mChartLegend.setWordWrapEnabled(true);

        // Dragging across bars does not move the highlight, so selection comes only from tapping a
        // value.
        chart.setHighlightPerDragEnabled(false);

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            // Tapping a bar opens the matching transactions, with mode telling the dataset which
            // part was hit. For a stacked segment, mode is −1 when its range starts below zero, 1
            // when it ends above zero, and 0 otherwise. For example, −100..0 gives −1 and 0..50
            // gives 1. Without a stack index, mode is the y value truncated, so 3.7 gives 3. With
            // no highlight it stays 0.
            @Override
            public void onValueSelected(Entry e, Highlight h) {

                TurnoversStackBarDataset chartDataset = (TurnoversStackBarDataset) getChartDataset();

                int mode = 0;

                if (h != null) {

                    boolean hasStackIndex = h.getStackIndex() >= 0;

                    if (hasStackIndex) {

                        // For a stacked segment, this cast requires the built chart to be a
                        // BZCombinedChart.
                        IBarDataSet dataSet = ((BZCombinedChart)chart).getBarData().getDataSetByIndex(h.getDataSetIndex());
                        BarEntry barEntry = dataSet.getEntryForXValue(h.getX(), h.getY());

                        Range range = barEntry.getRanges()[h.getStackIndex()];

                        if (range.from < 0) {
                            mode = -1;
                        } else if (range.to > 0) {
                            mode = 1;
                        }

                    } else {

                        mode = (int) h.getY();
                    }
                }

                chartDataset.showTransactions(TransactionsActivity.class,
                                              Transactions.class.getName(),
                                              getContext(), getFilters(), getCustomCondition(),
                                              e, h, true, false, mode);

                // The highlight is cleared after the transactions are opened, so the bar does not
                // stay selected.
                clearHighlight(chart);
            }

            @Override
            public void onNothingSelected() {}

        });

        // Both radio buttons set mMode and refresh; setMode rewrites the filters only while the
        // amount switch is on.
        mIncomeRadio = (RadioButton) contentView.findViewById(R.id.radio_set_income_filter);
        mIncomeRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                setMode(MODE_INCOME);

                ProgressBar mProgressBar = (ProgressBar) contentView.findViewById(R.id.bottom_sheet_progress_bar);

                refreshDataAsync(mProgressBar);
            }
        });

        mOutcomeRadio = (RadioButton) contentView.findViewById(R.id.radio_set_outcome_filter);
        mOutcomeRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                setMode(MODE_OUTCOME);

                ProgressBar mProgressBar = (ProgressBar) contentView.findViewById(R.id.bottom_sheet_progress_bar);

                refreshDataAsync(mProgressBar);
            }
        });

        mAmountSwitch = (SwitchCompat) contentView.findViewById(R.id.switch_set_amount_filter);
        mAmountSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The field is updated before the filter, so setMode and updateModeButtonsState
                // see the new switch state.
                mAmountSwitchChecked = mAmountSwitch.isChecked();

                setAmountFilter(mAmountSwitch.isChecked());

                updateModeButtonsState();

                ProgressBar mProgressBar = (ProgressBar) contentView.findViewById(R.id.bottom_sheet_progress_bar);

                refreshDataAsync(mProgressBar);
            }
        });

        // State loaded before the content view existed reached only the fields, because the update
        // methods skip null widgets; it is pushed into the new widgets here.
        setAmountFilter(mAmountSwitchChecked);
        updateAmountSwitch();
        updateModeButtons();
        updateModeButtonsState();

        return chart;
    }

    /**
     * Turns on or off whichever amount filter applies. When mCurrencyValue exists, mValue is
     * always switched off, so only one amount filter is active. If neither filter exists, nothing
     * changes; getFilters must not return null here.
     */
    public void setAmountFilter(boolean active) {

        BZFilters filters = getFilters();

        BZFilter fValue = filters.getFilter("mValue");
        BZFilter fCurrencyValue = filters.getFilter("mCurrencyValue");

        if (fCurrencyValue == null) {

            if (fValue != null) {
                fValue.setActive(active);
            }

        } else {

            fCurrencyValue.setActive(active);

            if (fValue != null) {
                fValue.setActive(false);
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged. With the amount switch on, income makes the amount
     * filter active with "> 0" and outcome with "< 0", so zero amounts fall into neither mode.
     * mCurrencyValue is used if present, deactivating mValue; otherwise mValue is used. With the
     * switch off, only the field changes.
     */
    public void setMode(int mode) {

        if (mMode != mode) {

            mMode = mode;

            if (mAmountSwitchChecked) {

                BZFilters filters = getFilters();

                String condition = null;

                if (mMode == MODE_INCOME) {
                    condition = BZConditions.GREATER;
                } else if (mMode == MODE_OUTCOME) {
                    condition = BZConditions.LESS;
                }

                if (condition != null) {

                    BZFilter fValue = filters.getFilter("mValue");
                    BZFilter fCurrencyValue = filters.getFilter("mCurrencyValue");

                    if (fCurrencyValue == null) {

                        if (fValue != null) {
                            fValue.setActive(true);

                            fValue.setCondition(condition);
                            fValue.setValue(0);
                        }

                    } else {

                        fCurrencyValue.setActive(true);

                        fCurrencyValue.setCondition(condition);
                        fCurrencyValue.setValue(0);

                        if (fValue != null) {
                            fValue.setActive(false);
                        }
                    }
                }
            }
        }
    }

    private void updateAmountSwitch() {

        if (mAmountSwitch != null) {
            mAmountSwitch.setChecked(mAmountSwitchChecked);
        }
    }

    public void setAmountSwitchChecked(boolean amountSwitchChecked) {
        mAmountSwitchChecked = amountSwitchChecked;
    }

    /**
     * The radio buttons can be used only while the amount switch is on.
     */
    private void updateModeButtonsState() {

        if (mIncomeRadio != null) {
            mIncomeRadio.setEnabled(mAmountSwitchChecked);
        }

        if (mOutcomeRadio != null) {
            mOutcomeRadio.setEnabled(mAmountSwitchChecked);
        }
    }

    private void updateModeButtons() {

        if (mIncomeRadio != null) {
            mIncomeRadio.setChecked(mMode == MODE_INCOME);
        }

        if (mOutcomeRadio != null) {
            mOutcomeRadio.setChecked(mMode == MODE_OUTCOME);
        }
    }

// -----------------------------
// virtual section

    @Override
    protected int getContentResource(Context context) {
        // This layout must provide the radio_set_income_filter, radio_set_outcome_filter,
        // switch_set_amount_filter and bottom_sheet_progress_bar ids that createChartView looks
        // up.
        return R.layout.chart_mp_view_date_range_periodical_bar;
    }
}
