/*
 * Represents one row of the plan/fact turnover report, holding actual and planned income and
 * outcome amounts read from the Transactions query columns. Each getter returns the row's own
 * values, or the group totals when the checked totals have a non-zero count. Deviations are
 * computed as actual minus planned. When group totals are built, evaluateChildTotals adds each
 * child's four values to a PlanFactTurnoversTotals after converting them by the child's currency
 * rate. bindViewHolder then writes the six amounts into the layout and sizes the two deviation
 * bars. It scales them against the minimum or maximum deviation held by the adapter's
 * PlanFactTurnovers collection.
 */
package bme.database.reports;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.basereports.ExpandableReportItem;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.reporttotals.PlanFactTurnoversTotals;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Отчет План\факт по оборотам бюджетирования
 */
public class PlanFactTurnover extends ExpandableReportItem<PlanFactTurnovers> {

    /**
     * Filled from Transactions_IncomeActualValue through the mapping in initDBReadOnlyFieldsMap;
     * the three fields below follow the same pattern with their own columns.
     */
    private double mIncomeActualValue;
    private double mOutcomeActualValue;
    private double mIncomePlannedValue;
    private double mOutcomePlannedValue;

    public PlanFactTurnover() {
        super();

        // Binds the item to the Transactions table, and the four amounts start at zero until the
        // query fills them.
        setTableName("Transactions");

        mIncomeActualValue = 0;
        mOutcomeActualValue = 0;
        mIncomePlannedValue = 0;
        mOutcomePlannedValue = 0;
    }

    /**
     * Формирует поля для локализации
     *
     * @param ctx     контекст
     * @param mode    режим
     * @param rawData чистые данные (коллекция для наполнения)
     */
    @Override
    protected void initFields(Context ctx, String mode, LinkedHashMap<String, String> rawData) {
        // The map is always cleared first, so any mode other than "export" leaves it empty.
        rawData.clear();

        // Keys are the Java field names, and the values are localized column headers for export.
        if (mode.equals("export")) {
            rawData.put("mName", ctx.getString(R.string.name));
            rawData.put("mCurrency", ctx.getString(R.string.bz_currency));
            rawData.put("mIncomeActualValue", ctx.getString(R.string.content_description_income_fact));
            rawData.put("mOutcomeActualValue", ctx.getString(R.string.content_description_outcome_fact));
            rawData.put("mIncomePlannedValue", ctx.getString(R.string.content_description_income_plan));
            rawData.put("mOutcomePlannedValue", ctx.getString(R.string.content_description_outcome_plan));
        }
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> fieldNames) {
        // Keeps the base class mappings and adds the four amount columns. The column aliases must
        // match those produced by the report query.
        super.initDBReadOnlyFieldsMap(fieldNames);
        fieldNames.put("mIncomeActualValue", "Transactions_IncomeActualValue");
        fieldNames.put("mOutcomeActualValue", "Transactions_OutcomeActualValue");
        fieldNames.put("mIncomePlannedValue", "Transactions_IncomePlannedValue");
        fieldNames.put("mOutcomePlannedValue", "Transactions_OutcomePlannedValue");
    }

    public double getIncomeActualValue() {
        // When the checked totals have a count above zero, the value comes from them, not from
        // this row; the cast assumes instaniateTotals produced a PlanFactTurnoversTotals.
        return (getCheckedTotals().mCount > 0) ? ((PlanFactTurnoversTotals) getCheckedTotals()).mIncomeActualValue : mIncomeActualValue;
    }

    public double getOutcomeActualValue() {
        return (getCheckedTotals().mCount > 0) ? ((PlanFactTurnoversTotals) getCheckedTotals()).mOutcomeActualValue : mOutcomeActualValue;
    }

    public double getIncomePlannedValue() {
        return (getCheckedTotals().mCount > 0) ? ((PlanFactTurnoversTotals) getCheckedTotals()).mIncomePlannedValue : mIncomePlannedValue;
    }

    public double getOutcomePlannedValue() {
        return (getCheckedTotals().mCount > 0) ? ((PlanFactTurnoversTotals) getCheckedTotals()).mOutcomePlannedValue : mOutcomePlannedValue;
    }

    /**
     * @return Отклонение по доходам (факт - план), с учетом знака
     */
    public double getIncomeDeviationValue() {
        // Negating planned minus actual gives actual minus planned. With a plan of 100 and an
        // actual of 120 the result is +20, and with an actual of 80 it is -20. The same
        // totals-or-own-fields choice as in the getters applies.
        return (getCheckedTotals().mCount > 0)
                ? -(
                ((PlanFactTurnoversTotals) getCheckedTotals()).mIncomePlannedValue
                        - ((PlanFactTurnoversTotals) getCheckedTotals()).mIncomeActualValue
                )
                : -(mIncomePlannedValue - mIncomeActualValue);
    }

    /**
     * @return Отклонение по расходам (факт - план), с учетом знака
     */
    public double getOutcomeDeviationValue() {
        // Same sign rule as for income. A plan of 50 against an actual of 70 gives +20, an
        // overspend that shows as positive.
        return (getCheckedTotals().mCount > 0)
                ? -(((PlanFactTurnoversTotals) getCheckedTotals()).mOutcomePlannedValue
                - ((PlanFactTurnoversTotals) getCheckedTotals()).mOutcomeActualValue)
                : -(mOutcomePlannedValue - mOutcomeActualValue);
    }

    @Override
    protected PlanFactTurnovers instaniateChildren() {
        return new PlanFactTurnovers();
    }

    @Override
    protected ExpandableReportTotals instaniateTotals() {
        // Totals are PlanFactTurnoversTotals, which the getters and evaluateChildTotals cast to.
        return new PlanFactTurnoversTotals();
    }

    /**
     * Рассчитать общие итоги (из дочерних итогов вычисляем итоги по группам)
     *
     * @param childTotals итоги дочерних элементов
     * @param r           дочерний элемент
     * @param groupTotals итоги группы
     */
    @Override
    protected double evaluateChildTotals(PlanFactTurnovers childTotals,
                                         BZObject r,
                                         ExpandableReportTotals groupTotals) {

        // Each child's values pass through its own getters, so a child with checked totals
        // contributes those totals rather than its raw fields.
        PlanFactTurnover pfTurnover = (PlanFactTurnover) r;
        PlanFactTurnoversTotals totals = ((PlanFactTurnoversTotals) groupTotals);
        // Converts the child's currency to the report currency; all four amounts use the same
        // rate, and the rate is returned to the caller.
        double rate = getCurrencyTransformRate(pfTurnover);

        totals.mIncomeActualValue += pfTurnover.getIncomeActualValue() * rate;
        totals.mOutcomeActualValue += pfTurnover.getOutcomeActualValue() * rate;
        totals.mIncomePlannedValue += pfTurnover.getIncomePlannedValue() * rate;
        totals.mOutcomePlannedValue += pfTurnover.getOutcomePlannedValue() * rate;

        return rate;
    }

    /**
     * Создание холдера вьюшки
     *
     * @param v     вьюшка холдера (уже созданная)
     * @param aBase Адаптер
     * @return холдер
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(View v,
                                                    FlexibleAdapter aBase) {
        // The content view is prepared before the holder wraps it.
        setupContentView(v, aBase);
        return new ViewHolder(v, aBase);
    }

    /**
     * Заполнение вьюшки данными
     *
     * @param aBase   Адаптер
     * @param holder  вьюшка холдер
     * @param layout  номер вьюшки
     * @param payload данные для вьюшки
     */
    @Override
    public void bindViewHolder(FlexibleAdapter aBase,
                               RecyclerView.ViewHolder holder,
                               int layout,
                               List payload) {

        // The base binding runs first, and this method then fills the fields specific to this
        // report.
        super.bindViewHolder(aBase, holder, layout, payload);

        BZFlexibleExpandableAdapter adapter = (BZFlexibleExpandableAdapter) aBase;
        BZExpandableViewHolder viewHolder = (BZExpandableViewHolder) holder;
        View v = viewHolder.getContentView();

        DecimalFormat currencyFormat = adapter.getCurrencyFormat();
        DecimalFormat moneyFormat = adapter.getMoneyFormat();

        // The adapter's collection supplies the minimum and maximum deviations that scale the
        // bars; the cast assumes the adapter holds PlanFactTurnovers.
        PlanFactTurnovers cExpandableItem = (PlanFactTurnovers) adapter.getExpandableItems();

        //Заполнение валюты
        TextView mTextViewCurrency = (TextView) v.findViewById(R.id.item_desc);
        // The currency line is hidden when the row currency matches the profile currency, so the
        // label shows only for foreign-currency rows.
        if (adapter.getProfileCurrencyId(adapter.getDatabaseHelper()) == getCurrency().getID()) {
            mTextViewCurrency.setVisibility(View.GONE);
        } else {
            mTextViewCurrency.setVisibility(View.VISIBLE);
            mTextViewCurrency.setText(getCurrency(adapter.getDatabaseHelper()).getLongName(currencyFormat));
            mTextViewCurrency.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }

        //Заполнение значений
        TextView mTextViewOutcomeActualValue = (TextView) v.findViewById(R.id.textViewOutcomeActualValue);
        mTextViewOutcomeActualValue.setText(moneyFormat.format(getOutcomeActualValue()));
        mTextViewOutcomeActualValue.setTextColor(BZAppColors.OUTCOME_TEXT_COLOR);

        TextView mTextViewOutcomePlannedValue = (TextView) v.findViewById(R.id.textViewOutcomePlannedValue);
        mTextViewOutcomePlannedValue.setText(moneyFormat.format(getOutcomePlannedValue()));
        mTextViewOutcomePlannedValue.setTextColor(BZAppColors.OUTCOME_TEXT_COLOR);

        TextView mTextViewOutcomeDeviationValue = (TextView) v.findViewById(R.id.textViewOutcomeDeviationValue);
        mTextViewOutcomeDeviationValue.setText(moneyFormat.format(getOutcomeDeviationValue()));
        // The default colour can be replaced by the negative-amount colour in the bar logic below,
        // so that logic must run after this line.
        mTextViewOutcomeDeviationValue.setTextColor(BZAppColors.OUTCOME_TEXT_COLOR);

        TextView mTextViewIncomeActualValue = (TextView) v.findViewById(R.id.textViewIncomeActualValue);
        mTextViewIncomeActualValue.setText(moneyFormat.format(getIncomeActualValue()));
        mTextViewIncomeActualValue.setTextColor(BZAppColors.INCOME_TEXT_COLOR);

        TextView mTextViewIncomePlannedValue = (TextView) v.findViewById(R.id.textViewIncomePlannedValue);
        mTextViewIncomePlannedValue.setText(moneyFormat.format(getIncomePlannedValue()));
        mTextViewIncomePlannedValue.setTextColor(BZAppColors.INCOME_TEXT_COLOR);

        TextView mTextViewIncomeDeviationValue = (TextView) v.findViewById(R.id.textViewIncomeDeviationValue);
        mTextViewIncomeDeviationValue.setText(moneyFormat.format(getIncomeDeviationValue()));
        mTextViewIncomeDeviationValue.setTextColor(BZAppColors.INCOME_TEXT_COLOR);

        //значение (полоса и т.п.)
        BarsLinearLayout mBarsLayoutOutcomeDeviationValue = (BarsLinearLayout) v.findViewById(R.id.layout_child_outcomes);
        // Bars use at most 90% of the available width.
        mBarsLayoutOutcomeDeviationValue.setBarMaxWidthRatio(0.9);

        //Расчет ширины и цвета полос
        if (getOutcomeDeviationValue() < 0) {
            mTextViewOutcomeDeviationValue.setTextColor(BZAppColors.NEGATIVE_AMOUNT_COLOR);
            mBarsLayoutOutcomeDeviationValue.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_NEGATIVE);
            mBarsLayoutOutcomeDeviationValue.setBarWidthRatio(getOutcomeDeviationValue(), cExpandableItem.getMinOutcomeDeviation());
        } else {
            mBarsLayoutOutcomeDeviationValue.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_POSITIVE);
            mBarsLayoutOutcomeDeviationValue.setBarWidthRatio(getOutcomeDeviationValue(), cExpandableItem.getMaxOutcomeDeviation());
        }

        BarsLinearLayout mBarsLayoutIncomeDeviationValue = (BarsLinearLayout) v.findViewById(R.id.layout_child_incomes);
        mBarsLayoutIncomeDeviationValue.setBarMaxWidthRatio(0.9);

        // The income bar follows the same rule with the income minimum and maximum and its own
        // colours.
        if (getIncomeDeviationValue() < 0) {
            mTextViewIncomeDeviationValue.setTextColor(BZAppColors.NEGATIVE_AMOUNT_COLOR);
            mBarsLayoutIncomeDeviationValue.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE);
            mBarsLayoutIncomeDeviationValue.setBarWidthRatio(getIncomeDeviationValue(), cExpandableItem.getMinIncomeDeviation());
        } else {
            mBarsLayoutIncomeDeviationValue.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE);
            mBarsLayoutIncomeDeviationValue.setBarWidthRatio(getIncomeDeviationValue(), cExpandableItem.getMaxIncomeDeviation());
        }
    }

    /**
     * Group and child rows use the same layout, so bindViewHolder fills the same fields for both.
     */
    @Override
    public int getChildLayoutResource() {
        return R.layout.flex_report_plan_actuals;
    }

    @Override
    public int getGroupLayoutResource() {
        return R.layout.flex_report_plan_actuals;
    }

    //ViewHolder
    static class ViewHolder extends BZExpandableViewHolder {

        public ViewHolder(View v, FlexibleAdapter adapter) {
            super(v, adapter, true);
        }

    }

}
