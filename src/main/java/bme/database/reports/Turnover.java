/*
 * Models one row of a turnovers report: the money that came in and the money that went out for one
 * item, plus the net of the two. The two amounts are loaded from the aggregate columns that
 * Turnovers builds in SQL. When the item has checked totals, the getters return those totals
 * instead. In that case evaluateChildTotals has added each child's amounts, converted at the
 * child's currency rate. bindViewHolder fills the flexible-adapter row with the three amounts and
 * a bar, scaled against the extremes kept by the parent Turnovers list.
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
import bme.database.reporttotals.TurnoversTotals;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

public class Turnover extends ExpandableReportItem<Turnovers> {

    /**
     * Filled from the Transactions_IncomeValue column, which sums only the positive transaction
     * amounts, so it is zero or positive.
     */
    private double mIncomeValue = 0;
    /**
     * Filled from the Transactions_OutcomeValue column, which sums the non-positive amounts, so it
     * holds zero or a negative number.
     */
    private double mOutcomeValue = 0;

    @Override
    protected Turnovers instaniateChildren() {
        return new Turnovers();
    }

    @Override
    protected void initFields(Context pContext, String pReportMode, LinkedHashMap<String, String> pFields) {
        // The map is cleared first, so in any mode other than "export" no fields are left at all.
        pFields.clear();
        if (pReportMode.equals("export")) {
            pFields.put("mName", pContext.getString(R.string.name));
            pFields.put("mCurrency", pContext.getString(R.string.bz_currency));
            pFields.put("mOutcomeValue", pContext.getString(R.string.content_description_outcome));
            pFields.put("mIncomeValue", pContext.getString(R.string.content_description_income));
        }
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> pDBReadOnlyFieldsMap) {
        super.initDBReadOnlyFieldsMap(pDBReadOnlyFieldsMap);
        // Binds the fields to the aliases produced by Turnovers.getSQLQueryAggregates; renaming
        // either side breaks the load.
        pDBReadOnlyFieldsMap.put("mIncomeValue", "Transactions_IncomeValue");
        pDBReadOnlyFieldsMap.put("mOutcomeValue", "Transactions_OutcomeValue");
    }

    @Override
    protected ExpandableReportTotals instaniateTotals() {
        return new TurnoversTotals();
    }

    @Override
    protected double evaluateChildTotals(Turnovers pChildrens, BZObject pChild, ExpandableReportTotals pTotals) {
        // Both casts rely on the children being Turnover items and on the totals coming from
        // instaniateTotals, which creates TurnoversTotals.
        Turnover child = (Turnover) pChild;
        TurnoversTotals totals = (TurnoversTotals) pTotals;
        // Each child's amounts are converted by its currency rate before they are added, so totals
        // from children in several currencies sum on one scale.
        double coefficient = getCurrencyTransformRate(child);

        totals.mIncomeValue += child.getIncomeValue() * coefficient;
        totals.mOutcomeValue += child.getOutcomeValue() * coefficient;

        return coefficient;
    }

    public double getIncomeValue() {
        // Checked totals take precedence once they count at least one child; otherwise the item's
        // own loaded amount is used.
        if (getCheckedTotals().mCount > 0) {
            return ((TurnoversTotals) getCheckedTotals()).mIncomeValue;
        } else {
            return mIncomeValue;
        }
    }

    public double getOutcomeValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((TurnoversTotals) getCheckedTotals()).mOutcomeValue;
        } else {
            return mOutcomeValue;
        }
    }

    /**
     * Outcome is stored as a negative value, so adding it to income gives the net. For example,
     * income 100 plus outcome -50 gives 50.
     */
    public double getDeviationValue() {
        if (getCheckedTotals().mCount > 0) {
            return ((TurnoversTotals) getCheckedTotals()).mIncomeValue +
                    ((TurnoversTotals) getCheckedTotals()).mOutcomeValue;
        } else {
            return mIncomeValue + mOutcomeValue;
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View pRootView, FlexibleAdapter pAdapter) {
        setupContentView(pRootView, pAdapter);
        return new ViewHolder(pRootView, pAdapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter pAdapter, RecyclerView.ViewHolder pHolder, int pPosition, List pPayloads) {
        super.bindViewHolder(pAdapter, pHolder, pPosition, pPayloads);
        BZFlexibleExpandableAdapter adapter = (BZFlexibleExpandableAdapter) pAdapter;
        View contentView = ((BZExpandableViewHolder) pHolder).getContentView();
        DecimalFormat mCurrencyFormat = adapter.getCurrencyFormat();
        DecimalFormat mMoneyFormat = adapter.getMoneyFormat();
        Turnovers parent = (Turnovers) adapter.getExpandableItems();

        TextView mDescription = (TextView) contentView.findViewById(R.id.item_desc);
        // The currency line is hidden when the item is already in the profile's currency, and
        // shown only for foreign-currency items.
        if (adapter.getProfileCurrencyId(adapter.getDatabaseHelper()) == getCurrency().getID()) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(getCurrency(adapter.getDatabaseHelper()).getLongName(mCurrencyFormat));
            mDescription.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }

        // The other amount is passed in as well; the outcome and income cells each get both
        // values.
        ViewsHelper.setTextOrGone(
                contentView,
                R.id.textViewOutcomeValue,
                getOutcomeValue(),
                getIncomeValue(),
                mMoneyFormat,
                BZAppColors.OUTCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGone(
                contentView,
                R.id.textViewIncomeValue,
                getIncomeValue(),
                getOutcomeValue(),
                mMoneyFormat,
                BZAppColors.INCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGone(
                contentView,
                R.id.textViewFinalValue,
                getDeviationValue(),
                mMoneyFormat,
                BZAppColors.OUTCOME_TEXT_COLOR,
                BZAppColors.INCOME_TEXT_COLOR);

        BarsLinearLayout barsLinearLayout = (BarsLinearLayout) contentView.findViewById(R.id.layout_child_values);
        barsLinearLayout.setBarMaxWidthRatio(0.9);
        // The sign of the net picks the bar colour and its scale. A negative net is measured
        // against the parent's smallest net, and anything else against its largest.
        if (getDeviationValue() < 0) {
            barsLinearLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME);
            barsLinearLayout.setBarWidthRatio(getDeviationValue(), parent.getMinOutcome());
        } else {
            barsLinearLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME);
            barsLinearLayout.setBarWidthRatio(getDeviationValue(), parent.getMaxIncome());
        }
    }

    @Override
    public int getChildLayoutResource() {
        return R.layout.flex_report_turnovers;
    }

    @Override
    public int getGroupLayoutResource() {
        return R.layout.flex_report_turnovers;
    }

    static class ViewHolder extends BZExpandableViewHolder {

        /**
         * Always passes true to the base holder, whatever adapter is given.
         */
        public ViewHolder(View pView, FlexibleAdapter pAdapter) {
            super(pView, pAdapter, true);
        }

    }

}
