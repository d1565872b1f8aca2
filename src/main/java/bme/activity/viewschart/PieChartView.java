/*
 * Shows a pie chart that splits income or expenses over budget items, with two radio buttons to
 * switch between income and outcome. Loading settings or applying initial filters reads the value
 * filter's condition into mMode and checks the matching radio button. Clicking a radio button
 * rewrites that filter through setMode and starts an async refresh. selectChartData gets entries
 * from the DistributionPieDataset, and setEntries turns them into PieData with the total in the
 * center. Tapping a slice whose data string contains a comma drills into detailed entries; the
 * collapse button or Back returns to group entries. Export builds a JavaScript report and uploads
 * it to Dropbox on a background task.
 */
package bme.activity.viewschart;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.activity.activities.RetainActivity;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.viewschartbase.TunableChartPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BaseChartDataset;
import bme.database.basecharts.PieValueFormatter;
import bme.database.chartsmp.DistributionPieDataset;
import bme.database.colors.MaterialColors;
import bme.database.colors.ReadableColors;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.ListViewSetting;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZTheme;
import bme.utils.io.BZDropbox;
import bme.web.js.ReportProducer;
import bme.web.models.Transactions;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

import org.json.JSONObject;

public class PieChartView extends TunableChartPagerView
{
    public PieChartView(Context context)
    {
        super(context);
        // Created once and reused; setEntries replaces its total before every redraw, so the
        // center text and slice labels use the current dataset's total.
        mValueFormatter = new PieValueFormatter();
    }
    
    /**
     * Mode values compared against mMode. mMode starts at 0, which matches neither, until filters
     * or a radio click set it.
     */
    public static int MODE_INCOME = 1;
    public static int MODE_OUTCOME = 2;
    
    private PieValueFormatter mValueFormatter;
    
    private int mMode;
    private RadioButton mIncomeRadio;
    private RadioButton mOutcomeRadio;
    private ImageButton mExpandLessButton;
    
    /**
     * Derives mMode from the filters. The mCurrencyValue filter wins over mValue when both exist.
     * GREATER or GREATER_OR_EQUAL selects income, and LESS or LESS_OR_EQUAL selects outcome. Any
     * other condition leaves mMode unchanged but still resyncs the buttons. For example, with only
     * an mValue filter set to LESS, the outcome radio becomes checked. Null filters, or neither
     * filter present, change nothing.
     */
    private void updateSettings(BZFilters filters)
    {
        if (filters != null)
        {
            BZFilter fVal = filters.getFilter("mValue");
            BZFilter fCurVal = filters.getFilter("mCurrencyValue");
            String cond = null;
            if (fCurVal == null)
            {
                if (fVal != null) cond = fVal.getCondition();
            }
            else cond = fCurVal.getCondition();
            
            if (cond != null)
            {
                if (cond.equals(BZConditions.GREATER) || cond.equals(BZConditions.GREATER_OR_EQUAL))
                {
                    mMode = MODE_INCOME;
                }
                else if (cond.equals(BZConditions.LESS) || cond.equals(BZConditions.LESS_OR_EQUAL))
                {
                    mMode = MODE_OUTCOME;
                }
                
                // The radio buttons are null until createChartView runs, and updateModeButtons
                // skips them in that case.
                updateModeButtons();
            }
        }
    }
    
    @Override
    public void loadSettings(DatabaseHelper db, ListViewSetting settings, BZFilters filters, JSONObject jsonObject)
    {
        super.loadSettings(db, settings, filters, jsonObject);

        // Runs after the base class so that the filters it reads are the ones just loaded.
        updateSettings(filters);
    }
    
    @Override
    public void applyInitialFilters(boolean setDefaultFilter)
    {
        super.applyInitialFilters(setDefaultFilter);
        
        updateSettings(getFilters());
    }
    
    @Override
    protected BaseChartDataset createChartDataset()
    {
        DistributionPieDataset dataset = new DistributionPieDataset();
        // The dataset's mode is the string resource id for budget items, not a MODE_INCOME or
        // MODE_OUTCOME value.
        dataset.setMode(R.string.bz_budget_items);
        return dataset;
    }
    
    /**
     * Shared by the initial load, drill-down, collapse and Back. It always takes the total from
     * the dataset, even when showing a detailed subset, then builds a single unlabeled PieDataSet.
     */
    private void setEntries(Chart<?> chart, List<PieEntry> entries)
    {
        DistributionPieDataset dataset = (DistributionPieDataset)getChartDataset();
        mValueFormatter.setTotal(dataset.getTotal());
        
        PieDataSet dataSet = new PieDataSet(entries, "");

        // Alpha 102 of 255 draws the Material palette at about 40% opacity, cycling through the
        // colors when there are more slices than colors.
        dataSet.setColors(MaterialColors.COLORS, 102);

        PieData data = new PieData(dataSet);

        final PieChart pieChart = (PieChart)chart;
        if (pieChart != null)
        {
            pieChart.setCenterText(mValueFormatter.getTotalFormattedValue());
            pieChart.setCenterTextSize(18f);
            pieChart.setCenterTextColor(BZAppColors.PRIMARY_TEXT_COLOR);

            data.setValueFormatter(mValueFormatter);
            data.setValueTextSize(16f);
            data.setValueTextColor(BZAppColors.PRIMARY_TEXT_COLOR);

            pieChart.setData(data);
        }
    }

    /**
     * Only acts when the mode actually changes. Income becomes "value > 0" and outcome becomes
     * "value < 0" on the mCurrencyValue filter if present, otherwise on mValue. When
     * mCurrencyValue is used, mValue is deactivated so that both filters don't apply at once.
     * Neither data nor buttons are refreshed here, so callers must refresh afterwards, as the
     * radio click handlers do. getFilters() must not be null.
     */
    public void setMode(int mode)
    {
        if (mMode != mode)
        {
            mMode = mode;
            BZFilters filters = getFilters();
            String cond = null;
            if (mMode == MODE_INCOME) cond = BZConditions.GREATER;
            else
            if (mMode == MODE_OUTCOME) cond = BZConditions.LESS;
            
            if (cond != null)
            {
                BZFilter fVal = filters.getFilter("mValue");
                BZFilter fCurVal = filters.getFilter("mCurrencyValue");
                if (fCurVal == null)
                {
                    if (fVal != null)
                    {
                        fVal.setActive(true);
                        fVal.setCondition(cond);
                        fVal.setValue(0);
                    }
                }
                else
                {
                    fCurVal.setActive(true);
                    fCurVal.setCondition(cond);
                    fCurVal.setValue(0);
                    if (fVal != null) fVal.setActive(false);
                }
            }
        }
    }
    
    private void updateModeButtons()
    {
        if (mIncomeRadio != null) mIncomeRadio.setChecked(mMode == MODE_INCOME);
        if (mOutcomeRadio != null) mOutcomeRadio.setChecked(mMode == MODE_OUTCOME);
    }
    
    /**
     * The collapse button is enabled and visible only while the dataset reports group entries;
     * otherwise it is GONE, so it takes no layout space.
     */
    private void updateExpandButtons()
    {
        final DistributionPieDataset dataset = (DistributionPieDataset)getChartDataset();
        if (mExpandLessButton != null) 
        {
            mExpandLessButton.setEnabled(dataset.hasGroupEntries());
            if (dataset.hasGroupEntries()) mExpandLessButton.setVisibility(View.VISIBLE);
            else mExpandLessButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void selectChartData(Chart<?> widget)
    {
        // The query uses the current filters plus the custom condition, so a mode change made by
        // setMode is reflected on the next refresh.
        setEntries(widget, ((DistributionPieDataset) getChartDataset()).getEntries(getContext(), getFilters(), getCustomCondition()));
    }
    
    @Override
    protected void afterSelectChartData()
    {
        updateExpandButtons();
    }

    /**
     * Uploads the finished report off the UI thread. mResult is written in doInBackground and read
     * in onPostExecute on the UI thread, which AsyncTask orders after the background work.
     */
    private class DropboxFileWriter extends AsyncTask<Void, Void, Void>
    {
        private final ReportProducer mDataProducer;
        boolean mResult = false;

        public DropboxFileWriter(ReportProducer dataProducer)
        {
            this.mDataProducer = dataProducer;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // When no access token is returned, no upload is attempted, mResult stays false and
            // the failure toast is shown.
            String accessTokenOrAuth = BZDropbox.getAccessTokenOrAuth(getContext());
            if (accessTokenOrAuth != null) mResult = mDataProducer.saveToDropbox(getContext(), accessTokenOrAuth, "revenue_expense_pie");
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The view's context must be a RetainActivity, or this cast fails. Messages 3 and 4
            // are posted to its handler whether or not the upload succeeded.
            RetainActivity ctx = (RetainActivity)getContext();
            ctx.getHandler().obtainMessage(3, Integer.valueOf(0)).sendToTarget();
            ctx.getHandler().obtainMessage(4, Integer.valueOf(0)).sendToTarget();

            if (mResult)
            {
                Toast toast = Toast.makeText(getContext(), R.string.message_export_report_dropbox_done, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else
            {
                Toast toast = Toast.makeText(getContext(), R.string.message_export_report_dropbox_not_done, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
    
    @Override
    protected Chart<?> createChartView(View view)
    {
        // The base class creates the chart from the layout; the cast requires that view to be a
        // PieChart.
        final PieChart pieChart = (PieChart)super.createChartView(view);
        pieChart.getLegend().setEnabled(false);
        pieChart.setNoDataText(getContext().getResources().getText(R.string.report_is_empty).toString());
        pieChart.setDescription(null);

        pieChart.setEntryLabelColor(BZAppColors.SECONDARY_TEXT_COLOR);
        pieChart.setEntryLabelTextSize(14f);
        pieChart.setHoleColor(BZAppColors.WINDOW_BACKGROUND_COLOR);

        // Slices start drawing 45 degrees from the default start angle.
        pieChart.setRotationAngle(45f);

        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
        {
            @Override
            public void onValueSelected(Entry entry, Highlight highlight)
            {
                DistributionPieDataset dataset = (DistributionPieDataset) getChartDataset();

                // Each entry's data must be a String. A comma marks a slice that can be expanded
                // into detailed entries. Any other slice opens its transactions, and its highlight
                // is then cleared so it doesn't stay selected on return. If the dataset has no
                // detailed entries, the tap does nothing.
                if (((String) entry.getData()).contains(","))
                {
                    List<PieEntry> detailedEntries = dataset.getDetailedEntries();
                    if (detailedEntries != null)
                    {
                        setEntries(pieChart, detailedEntries);
                        invalidateChart(Easing.EasingOption.EaseOutCirc);
                        updateExpandButtons();
                    }
                }
                else
                {
                    dataset.showTransactions(TransactionsActivity.class, bme.database.sqlobjects.Transactions.class.getName(), getContext(), getFilters(), getCustomCondition(), entry, highlight, true, false, 0);
                    pieChart.highlightValues(null);
                }
            }

            @Override
            public void onNothingSelected()
            {

            }
        });

        pieChart.setOnChartGestureListener(new OnChartGestureListener()
        {
            @Override
            public void onChartSingleTapped(MotionEvent me)
            {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY)
            {

            }

            @Override
            public void onChartLongPressed(MotionEvent me)
            {
                try
                {
                    // On long press, the touched slice opens its transactions, but only while
                    // detailed entries exist, i.e. after a drill-down. A NullPointerException
                    // raised during the lookup is caught and printed rather than propagated.
                    Highlight highlightByTouchPoint = pieChart.getHighlightByTouchPoint(me.getX(), me.getY());

                    Entry entry = pieChart.getEntryForHighlight(highlightByTouchPoint);
                    if (highlightByTouchPoint != null)
                    {
                        DistributionPieDataset dataset = (DistributionPieDataset) getChartDataset();
                        if (dataset.getDetailedEntries() != null)
                        {
                            dataset.showTransactions(TransactionsActivity.class, bme.database.sqlobjects.Transactions.class.getName(), getContext(), getFilters(), getCustomCondition(), entry, highlightByTouchPoint, true, false, 0);
                            clearHighlight(pieChart);
                        }
                    }
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture)
            {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture)
            {

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY)
            {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me)
            {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY)
            {

            }
        });

        // The collapse button restores the group entries and then re-evaluates its own visibility,
        // since it may now have nothing left to collapse.
        mExpandLessButton = (ImageButton)view.findViewById(R.id.bn_expand_less);
        BZTheme.setImage(mExpandLessButton, getContext(), R.attr.ic_action_navigation_expand_less, R.drawable.ic_action_navigation_expand_less);
        mExpandLessButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                List<PieEntry> groupEntries = ((DistributionPieDataset) getChartDataset()).getGroupEntries();
                if (groupEntries != null)
                {
                    setEntries(pieChart, groupEntries);
                    invalidateChart(Easing.EasingOption.EaseOutCirc);
                    updateExpandButtons();
                }
            }
        });
        
        mIncomeRadio = (RadioButton)view.findViewById(R.id.radio_set_income_filter);
        mIncomeRadio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setMode(MODE_INCOME);
                // The progress bar is looked up on each click; refreshDataAsync reloads through
                // selectChartData and afterSelectChartData.
                ProgressBar progress = (ProgressBar)view.findViewById(R.id.bottom_sheet_progress_bar);
                refreshDataAsync(progress);
            }
        });
        
        mOutcomeRadio = (RadioButton)view.findViewById(R.id.radio_set_outcome_filter);
        mOutcomeRadio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setMode(MODE_OUTCOME);
                ProgressBar progress = (ProgressBar)view.findViewById(R.id.bottom_sheet_progress_bar);
                refreshDataAsync(progress);
            }
        });
        
        // Syncs the radios with any mode already set by loadSettings, which may have run before
        // these buttons existed.
        updateModeButtons();
        
        return pieChart;
    }

    /**
     * Builds a JavaScript report in order: header, webix locale setup, a date parser, the chart
     * data from getJSON, transactions selected by the dataset's export restrictions with their
     * column map, then the footer. After that it shows an indeterminate progress dialog and starts
     * the Dropbox upload. ctx must be a RetainActivity.
     */
    @Override
    protected void exportData(Context ctx)
    {
        ReportProducer producer = new ReportProducer();
        String fmtFull = producer.translateFormatToWebix("");
        producer.putJSHeader();
        producer.putFun("webix.i18n.fullDateFormat = \"" + fmtFull + "\"");
        producer.putFun("webix.i18n.setLocale()");
        // The parser pattern reads "year-month-day hour:minute:second" timestamps.
        producer.putVar("dateTimeParser", "webix.Date.strToDate(\"%Y-%n-%d %H:%i:%s\")");
        producer.putVar("chart_header", "''");
        producer.putVar("chart_dataset", getJSON());

        DistributionPieDataset dataset = (DistributionPieDataset)getChartDataset();
        DatabaseHelper databaseHelper = new DatabaseHelper(ctx);
        Transactions t = new Transactions();          
        // The transaction selection comes from the same filters and custom condition as the chart,
        // so the table matches the slices.
        String selection = dataset.exportRestrictions(getFilters(), getCustomCondition());
        String js = t.Select(databaseHelper, "", selection);

        producer.putVar("table_dataset", js);
        producer.putVar("table_columns", t.getFieldsMap(ctx));
        producer.putJSFooter();
        
        RetainActivity baseActivity = (RetainActivity) ctx;
        ProgressDialogHandler handler = baseActivity.getProgressDialogHandler();
        handler.setActivity(baseActivity);
        handler.setDialogIndeterminate(true);
        handler.setDialogMessage(ctx.getString(R.string.message_dropbox_uploading_file));
        handler.startProgressDialog();
        new DropboxFileWriter(producer).execute();
    }
    
    @Override
    public boolean isExportSupported()
    {
        return true;
    }
    
    /**
     * Produces a JavaScript array literal ending in ";" from the current group entries. Each item
     * looks like { value: 120.5, item: "Food", color: "#00FF00" }. Labels pass through
     * JSONObject.quote, so quotes and backslashes are escaped. A null list yields "[];".
     */
    private String getJSON()
    {
        StringBuilder json = new StringBuilder(4096);
        json.append("[");
        int i = 0;
        List<PieEntry> currentGroupEntries = ((DistributionPieDataset)getChartDataset()).getCurrentGroupEntries();
        if (currentGroupEntries != null)
        for (PieEntry e : currentGroupEntries)
        {
            double value = e.getValue();
            String label = e.getLabel();

            if (i != 0) json.append(", ");
            json.append("{ ");
            json.append("value"); json.append(": "); json.append(value); json.append(", ");
            json.append("item"); json.append(": "); json.append(JSONObject.quote(label));
            // Only the first ReadableColors.COLORS.length items get a color; later items leave
            // color unset.
            if (i < ReadableColors.COLORS.length) // set color
            {
                // The mask drops the alpha byte and %06X zero-pads the result to six hex digits.
                // For example, 0xFF00FF00 becomes "#00FF00".
                String hexColor = String.format("#%06X", (0xFFFFFF & ReadableColors.COLORS[i]));
                json.append(", ");
                json.append("color"); json.append(": "); json.append("\"").append(hexColor).append("\"");
            }
            json.append("}");
            i++;
        }
        json.append("];");
        return json.toString();
    }

    /**
     * If group entries exist, Back collapses the chart to them and returns false. It returns true
     * when there is nothing to collapse.
     */
    @Override
    public boolean onBackPressed()
    {
        DistributionPieDataset dataset = (DistributionPieDataset) getChartDataset();
        if (dataset.hasGroupEntries())
        {
            List<PieEntry> groupEntries = dataset.getGroupEntries();
            if (groupEntries != null)
            {
                // The chart is fetched again from the content view by R.id.chart instead of being
                // kept in a field.
                PieChart pieChart = (PieChart) getContentView().findViewById(R.id.chart);
                setEntries(pieChart, groupEntries);
                invalidateChart(Easing.EasingOption.EaseOutCirc);
                updateExpandButtons();
                
                return false;
            }
        }
        
        return true;
    }

    @Override
    protected int getContentResource(Context ctx)
    {
        // Layout inflated for this view.
        return R.layout.chart_mp_view_date_range_pie;
    }
}
