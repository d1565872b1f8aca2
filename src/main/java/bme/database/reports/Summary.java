/*
 * Holds one row of a summary report: the opening and closing balance plus income and outcome split
 * into planned, future, connected, excluded and foreign amounts, read from database columns named
 * in initDBReadOnlyFieldsMap. Every getter has two sources: when getCheckedTotals() reports mCount
 * > 0 it returns the aggregate held in SummaryTotals, and otherwise the row's own field.
 * evaluateChildTotals adds scaled child values into a SummaryTotals, and accumulateParentTotals
 * adds scaled child values into this row's own fields. bindViewHolder reads the getters, so
 * checked totals take over the display whenever they exist.
 */
package bme.database.reports;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.basereports.TotalsReportItem;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.reporttotals.SummaryTotals;
import bme.database.reporttotals.TotalsReportTotals;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

public class Summary extends TotalsReportItem<Summaries> {

    /**
     * Added to the start value when the available balance is shown, and summed into parents by
     * accumulateParentTotals.
     */
    private double mAvailableStartValue = 0;

    /**
     * Each income/outcome pair below is loaded from the column mapped in initDBReadOnlyFieldsMap
     * and can grow further through accumulateParentTotals.
     */
    private double mPlannedIncomeValue = 0;
    private double mPlannedOutcomeValue = 0;

    private double mFutureIncomeValue = 0;
    private double mFutureOutcomeValue = 0;

    private double mConnectedIncomeValue = 0;
    private double mConnectedOutcomeValue = 0;

    private double mExcludedIncomeValue = 0;
    private double mExcludedOutcomeValue = 0;

    private double mForeignIncomeValue = 0;
    private double mForeignOutcomeValue = 0;

    /**
     * Gives the base class a fresh Summaries instance as its child collection type.
     */
    @Override
    protected Summaries instaniateChildren() {
        return new Summaries();
    }

    /**
     * Инициализация таблицы с полями для указанного назначения (экспорт)
     *
     * @param aFilterFields - таблица полей
     */
    @Override
    protected void initFields(Context context, String aPurpose, LinkedHashMap<String, String> aFilterFields) {
        // Cleared first so that a later call for another purpose leaves no stale entries; any
        // purpose other than "export" yields an empty map.
        aFilterFields.clear();

        // A null aPurpose throws NullPointerException here, because equals is called on it.
        if (aPurpose.equals("export")) {
            // Keys are field names and values are localized headers; LinkedHashMap keeps insertion
            // order, so the exported columns run name, currency, opening balance, outcome, income,
            // closing balance.
            aFilterFields.put("mName", context.getString(R.string.name));
            aFilterFields.put("mCurrency", context.getString(R.string.bz_currency));
            aFilterFields.put("mStartValue", context.getString(R.string.content_description_opening_balance));
            aFilterFields.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
            aFilterFields.put("mIncomeValue", context.getString(R.string.content_description_income));
            aFilterFields.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
        }

    }

    /**
     * Заполнение массива read only полей из базы данных, для которых существуют
     * поля в БД.
     *
     * @param aFields - массив полей
     */
    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> aFields) {
        // The base mappings are added first and then extended; keys are field names and values are
        // the source column names.
        super.initDBReadOnlyFieldsMap(aFields);

        aFields.put("mAvailableStartValue", "Transactions_AvailableStartValue");
        aFields.put("mPlannedIncomeValue", "Transactions_PlannedIncomeValue");
        aFields.put("mPlannedOutcomeValue", "Transactions_PlannedOutcomeValue");
        // The future fields read the FuturePlanned columns, so the field name and the column name
        // differ here.
        aFields.put("mFutureIncomeValue", "Transactions_FuturePlannedIncomeValue");
        aFields.put("mFutureOutcomeValue", "Transactions_FuturePlannedOutcomeValue");

        aFields.put("mConnectedIncomeValue", "Transactions_ConnectedIncomeValue");
        aFields.put("mConnectedOutcomeValue", "Transactions_ConnectedOutcomeValue");

        aFields.put("mExcludedIncomeValue", "Transactions_ExcludedIncomeValue");
        aFields.put("mExcludedOutcomeValue", "Transactions_ExcludedOutcomeValue");

        aFields.put("mForeignIncomeValue", "Transactions_ForeignIncomeValue");
        aFields.put("mForeignOutcomeValue", "Transactions_ForeignOutcomeValue");
    }

    /**
     * Once any item is checked (mCount > 0), this returns the checked aggregate instead of the
     * row's own value. The cast holds because instaniateTotals creates a SummaryTotals. The
     * getters below follow the same pattern.
     */
    public double getPlannedIncomeValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((SummaryTotals) getCheckedTotals()).mPlannedIncomeValue;
        } else {
            return mPlannedIncomeValue;
        }
    }

    public double getPlannedOutcomeValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((SummaryTotals) getCheckedTotals()).mPlannedOutcomeValue;
        } else {
            return mPlannedOutcomeValue;
        }
    }

    public double getFutureIncomeValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((SummaryTotals) getCheckedTotals()).mFutureIncomeValue;
        } else {
            return mFutureIncomeValue;
        }
    }

    public double getFutureOutcomeValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((SummaryTotals) getCheckedTotals()).mFutureOutcomeValue;
        } else {
            return mFutureOutcomeValue;
        }
    }

    public double getConnectedIncomeValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((SummaryTotals) getCheckedTotals()).mConnectedIncomeValue;
        } else {
            return mConnectedIncomeValue;
        }
    }

    public double getConnectedOutcomeValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((SummaryTotals) getCheckedTotals()).mConnectedOutcomeValue;
        } else {
            return mConnectedOutcomeValue;
        }
    }

    public double getExcludedIncomeValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((SummaryTotals) getCheckedTotals()).mExcludedIncomeValue;
        } else {
            return mExcludedIncomeValue;
        }
    }

    public double getExcludedOutcomeValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((SummaryTotals) getCheckedTotals()).mExcludedOutcomeValue;
        } else {
            return mExcludedOutcomeValue;
        }
    }

    public double getForeignIncomeValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((SummaryTotals) getCheckedTotals()).mForeignIncomeValue;
        } else {
            return mForeignIncomeValue;
        }
    }

    public double getForeignOutcomeValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((SummaryTotals) getCheckedTotals()).mForeignOutcomeValue;
        } else {
            return mForeignOutcomeValue;
        }
    }

    /**
     * With checked items this returns the aggregate; otherwise it returns the stored field,
     * whatever its sign.
     */
    public double getAvailableStartValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((SummaryTotals) getCheckedTotals()).mAvailableStartValue;
        } else {
            if (mAvailableStartValue > 0) {
                return mAvailableStartValue;
            } else  {
                return mAvailableStartValue;
            }
        }
    }

    /**
     * The casts to SummaryTotals in the getters and in evaluateChildTotals depend on this factory.
     */
    @Override
    protected ExpandableReportTotals instaniateTotals() {
        return new SummaryTotals();
    }

    /**
     * The base call runs first and supplies the multiplier. Every summary amount of the child is
     * then scaled by it and added to the totals. For example, a child planned income of 100 with a
     * multiplier of 0.5 raises lTotals.mPlannedIncomeValue by 50. The same multiplier is returned
     * to the caller.
     */
    @Override
    protected double evaluateChildTotals(Summaries aItems, BZObject aItem,
                                         ExpandableReportTotals aTotals) {
        double lfMultiplier = super.evaluateChildTotals(aItems, aItem, aTotals);
        // Both casts assume the child is a Summary and the totals object came from
        // instaniateTotals; anything else throws ClassCastException.
        Summary lCurrent = (Summary)aItem;
        SummaryTotals lTotals = (SummaryTotals)aTotals;

        // Values are read through the getters, so a child that has its own checked totals
        // contributes those totals instead of its fields.
        lTotals.mAvailableStartValue += lCurrent.getAvailableStartValue() * lfMultiplier;

        lTotals.mPlannedIncomeValue += lCurrent.getPlannedIncomeValue() * lfMultiplier;
        lTotals.mPlannedOutcomeValue += lCurrent.getPlannedOutcomeValue() * lfMultiplier;

        lTotals.mFutureIncomeValue += lCurrent.getFutureIncomeValue() * lfMultiplier;
        lTotals.mFutureOutcomeValue += lCurrent.getFutureOutcomeValue() * lfMultiplier;

        lTotals.mConnectedIncomeValue += lCurrent.getConnectedIncomeValue() * lfMultiplier;
        lTotals.mConnectedOutcomeValue += lCurrent.getConnectedOutcomeValue() * lfMultiplier;

        lTotals.mExcludedIncomeValue += lCurrent.getExcludedIncomeValue() * lfMultiplier;
        lTotals.mExcludedOutcomeValue += lCurrent.getExcludedOutcomeValue() * lfMultiplier;

        lTotals.mForeignIncomeValue += lCurrent.getForeignIncomeValue() * lfMultiplier;
        lTotals.mForeignOutcomeValue += lCurrent.getForeignOutcomeValue() * lfMultiplier;

        return lfMultiplier;
    }

    /**
     * The base class runs first, and then each of this row's fields grows by the child's value
     * times aFactor. For example, aFactor 2 and a child future outcome of -30 lower
     * mFutureOutcomeValue by 60. The fields only accumulate, so passing the same child twice
     * counts it twice.
     */
    @Override
    protected void accumulateParentTotals(BZObject aItem, double aFactor) {
        super.accumulateParentTotals(aItem, aFactor);
        Summary lCurrent = (Summary) aItem;

        mAvailableStartValue += lCurrent.getAvailableStartValue() * aFactor;

        mPlannedIncomeValue += lCurrent.getPlannedIncomeValue() * aFactor;
        mPlannedOutcomeValue += lCurrent.getPlannedOutcomeValue() * aFactor;

        mFutureIncomeValue += lCurrent.getFutureIncomeValue() * aFactor;
        mFutureOutcomeValue += lCurrent.getFutureOutcomeValue() * aFactor;

        mConnectedIncomeValue += lCurrent.getConnectedIncomeValue() * aFactor;
        mConnectedOutcomeValue += lCurrent.getConnectedOutcomeValue() * aFactor;

        mExcludedIncomeValue += lCurrent.getExcludedIncomeValue() * aFactor;
        mExcludedOutcomeValue += lCurrent.getExcludedOutcomeValue() * aFactor;

        mForeignIncomeValue += lCurrent.getForeignIncomeValue() * aFactor;
        mForeignOutcomeValue += lCurrent.getForeignOutcomeValue() * aFactor;
    }

    /**
     * With checked items, this is the aggregate mFinalValue. Otherwise it is the start value plus
     * future income plus future outcome. Outcome is added, so it is expected as a negative amount:
     * start 1000, future income 200 and future outcome -150 give 1050. In that branch mCount is 0,
     * so the raw fields equal what the getters would return.
     */
    @Override
    public double getFinalValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((TotalsReportTotals) getCheckedTotals()).mFinalValue;
        } else {
            return getStartValue() + mFutureIncomeValue + mFutureOutcomeValue;
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The content view is prepared before the holder wraps the view.
        setupContentView(view, adapter);
        return new ViewHolder(view, adapter);
    }

    /**
     * The base binding runs first. The adapter must be a BZFlexibleExpandableAdapter, because the
     * cast supplies the shared money format and the context used to read preferences.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        final BZFlexibleExpandableAdapter bzAdapter = (BZFlexibleExpandableAdapter) adapter;
        View sView = ((BZExpandableViewHolder)holder).getContentView();

        final DecimalFormat sFormat = bzAdapter.getMoneyFormat();

        ViewsHelper.setText(sView, R.id.textViewBalance,
                getStartValue(), sFormat,
                BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);

        // The helper receives the available amount plus the start value, together with the bare
        // start value; with an available amount of 0 the two are equal.
        ViewsHelper.setTextOrGoneLayoutIfEqual(sView, R.id.layout_available_balance, R.id.textViewAvailableBalance,
                getAvailableStartValue() + getStartValue(),
                getStartValue(), sFormat,
                BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);

        // Actual turnovers for the period: outcome and income from the base class, each in its own
        // color.
        ViewsHelper.setTwoColumnsLayoutOrGone(sView, R.id.layout_turnovers_actual,
                R.id.textViewOutcomeValue,
                getOutcomeValue(), BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewIncomeValue,
                getIncomeValue(), BZAppColors.INCOME_TEXT_COLOR,
                sFormat);

        // Kept at 0 unless the transfers preference is on, so the connected section then receives
        // zero amounts.
        double lfConnectedOutcome = 0;
        double lfConnectedIncome = 0;

        if (BZAppPreferences.getReportSummaryTransfersVisible(bzAdapter.getContext())) {
            lfConnectedOutcome = getConnectedOutcomeValue();
            lfConnectedIncome = getConnectedIncomeValue();
        }

        ViewsHelper.setTwoColumnsLayoutOrGone(sView, R.id.layout_connected_transactions,
                R.id.textViewConnectedOutcomeValue, lfConnectedOutcome,
                BZAppColors.OUTCOME_TEXT_COLOR, R.id.textViewConnectedIncomeValue, lfConnectedIncome,
                BZAppColors.INCOME_TEXT_COLOR, sFormat);

        // Kept at 0 unless the excluded preference is on, in the same way as the connected
        // amounts.
        double lfExcludedOutcome = 0;
        double lfExcludedIncome = 0;

        if (BZAppPreferences.getReportSummaryExcludedVisible(bzAdapter.getContext())) {
            lfExcludedOutcome = getExcludedOutcomeValue();
            lfExcludedIncome = getExcludedIncomeValue();
        }

        ViewsHelper.setTwoColumnsLayoutOrGone(sView, R.id.layout_excluded_transactions,
                R.id.textViewExcludedOutcomeValue,
                lfExcludedOutcome,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewExcludedIncomeValue,
                lfExcludedIncome,
                BZAppColors.INCOME_TEXT_COLOR,
                sFormat);

        // Foreign amounts are passed without any preference check.
        ViewsHelper.setTwoColumnsLayoutOrGone(sView, R.id.layout_foreign_transactions,
                R.id.textViewForeignOutcomeValue,
                getForeignOutcomeValue(),
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewForeignIncomeValue,
                getForeignIncomeValue(),
                BZAppColors.INCOME_TEXT_COLOR,
                sFormat);

        ViewsHelper.setTwoColumnsLayoutOrGone(sView, R.id.layout_turnovers_planned,
                R.id.textViewFutureOutcomeValue, getFutureOutcomeValue(), BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewFutureIncomeValue, getFutureIncomeValue(), BZAppColors.INCOME_TEXT_COLOR,
                sFormat);

        ViewsHelper.setTextOrGoneIfEqual(sView, R.id.textViewFutureAvailableBalance,
                getFinalValue(),
                getFinalValue(), sFormat,
                BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);

        // The closing balance is passed together with the start value, so the helper can compare
        // the projected balance with the opening one.
        ViewsHelper.setTextOrGoneIfEqual(sView, R.id.textViewFutureBalance,
                getFinalValue(),
                getStartValue(), sFormat,
                BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);
    }

    @Override
    public int getChildLayoutResource() {
        // Child and group rows share one layout, so bindViewHolder fills the same view ids for
        // both.
        return R.layout.flex_report_summaries;
    }

    @Override
    public int getGroupLayoutResource() {
        return R.layout.flex_report_summaries;
    }

    /**
     * A thin holder; the binding reads the views through getContentView in bindViewHolder.
     */
    static class ViewHolder extends BZExpandableViewHolder {
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
        }
    }
}
