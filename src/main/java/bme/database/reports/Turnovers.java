/*
 * Builds a turnovers report as expandable groups of Turnover items. It supplies SQL aggregates
 * that split each transaction amount into an income sum and an outcome sum per row. While the
 * result set is read, it tracks the largest and the smallest net value among the loaded items.
 * Both the group and child row binders use those two extremes as the scale for the bars. Because
 * of this, the reset in beforeGetObjectsFromResultSet must run before the rows are read, for the
 * bar widths to reflect only the current load.
 */
package bme.database.reports;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.ExpandableReportItems;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import java.text.DecimalFormat;

public class Turnovers extends ExpandableReportItems {

    /**
     * Largest net (income plus outcome) among loaded items; it starts at 0, so it is never
     * negative.
     */
    private double mMaxIncome = 0;
    /**
     * Smallest net among loaded items; it starts at 0, so it is never positive.
     */
    private double mMinOutcome = 0;

    @Override
    protected String getSQLQueryAggregates(BZEditable pMaintainer, String pTransactionsTableAlias, String pValueFieldName) {
        // The alias and field name are joined with nothing between them, so the alias must carry
        // its own separator. For amounts 100, -30 and -20, the income sum is 100 and the outcome
        // sum is -50. A zero amount falls into the outcome branch but adds nothing.
        return " SUM( " +
                "       CASE " +
                "           WHEN " + pTransactionsTableAlias + pValueFieldName + "  > 0 " +
                "           THEN " + pTransactionsTableAlias + pValueFieldName + "" +
                "           ELSE 0 " +
                "       END " +
                " ) AS Transactions_IncomeValue, " +
                " SUM(" +
                "       CASE " +
                "           WHEN " + pTransactionsTableAlias + pValueFieldName + "  > 0 " +
                "           THEN 0 " +
                "           ELSE " + pTransactionsTableAlias + pValueFieldName + "" +
                "       END " +
                " ) AS Transactions_OutcomeValue ";
    }

    @Override
    protected void beforeGetObjectsFromResultSet() {
        // Clears the extremes so that a reload does not keep a maximum or minimum from earlier
        // data.
        mMaxIncome = 0;
        mMinOutcome = 0;
    }

    @Override
    protected BZObject getObjectFromResultSet(Cursor cursor, DatabaseHelper pDatabaseHelper, String pPrefix, Boolean pIsQuick) {
        Turnover child = (Turnover) super.getObjectFromResultSet(cursor, pDatabaseHelper, pPrefix, pIsQuick);

        // Net of the row just built. For income 100 and outcome -50, the net is 50; it raises
        // mMaxIncome if larger and leaves mMinOutcome at 0 or below.
        mMaxIncome = Math.max(mMaxIncome, child.getIncomeValue() + child.getOutcomeValue());
        mMinOutcome = Math.min(mMinOutcome, child.getIncomeValue() + child.getOutcomeValue());

        return child;
    }

    @Override
    public void setupGroupViewItem(
            BZExpandableListAdapter pAdapter,
            int pGroupPosition,
            View pRootView,
            BZNamedObject pBZNamedObject,
            int pPosition) {

        // The base setup runs first, and the turnover-specific views are filled afterwards.
        super.setupGroupViewItem(pAdapter, pGroupPosition, pRootView, pBZNamedObject, pPosition);

        DecimalFormat mCurrencyFormat = pAdapter.getCurrencyFormat();
        DecimalFormat mMoneyFormat = pAdapter.getMoneyFormat();

        Turnover groupItem = (Turnover) pBZNamedObject;
        // Recomputes the checked totals before any getter is read, so the group row shows the sum
        // of its checked children when there are any. Child rows do not do this.
        groupItem.evaluateCheckedValues();

        TextView mDescription = (TextView) pRootView.findViewById(R.id.item_desc);
        // Same currency rule as the rows: the long currency name appears only when it differs from
        // the profile currency.
        if (getProfileCurrencyId(pAdapter.getDatabaseHelper()) == groupItem.getCurrency().getID()) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(groupItem.getCurrency(pAdapter.getDatabaseHelper()).getLongName(mCurrencyFormat));
            mDescription.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }

        ViewsHelper.setTextOrGone(
                pRootView,
                R.id.textViewOutcomeValue,
                groupItem.getOutcomeValue(),
                groupItem.getIncomeValue(),
                mMoneyFormat,
                BZAppColors.OUTCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGone(
                pRootView,
                R.id.textViewIncomeValue,
                groupItem.getIncomeValue(),
                groupItem.getOutcomeValue(),
                mMoneyFormat,
                BZAppColors.INCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGone(
                pRootView,
                R.id.textViewFinalValue,
                groupItem.getDeviationValue(),
                mMoneyFormat,
                BZAppColors.OUTCOME_TEXT_COLOR,
                BZAppColors.INCOME_TEXT_COLOR);

        BarsLinearLayout barsLinearLayout = (BarsLinearLayout) pRootView.findViewById(R.id.layout_group_values);
        barsLinearLayout.setBarMaxWidthRatio(0.9);
        if (groupItem.getDeviationValue() < 0) {
            barsLinearLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME);
            // Group bars use the same extremes as child bars, so a group and its children are
            // drawn on one common scale.
            barsLinearLayout.setBarWidthRatio(groupItem.getDeviationValue(), mMinOutcome);
        } else {
            barsLinearLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME);
            barsLinearLayout.setBarWidthRatio(groupItem.getDeviationValue(), mMaxIncome);
        }
    }

    @Override
    public void setupChildViewItem(
            BZExpandableListAdapter pAdapter,
            int pGroupPosition,
            View pRootView,
            BZNamedObject pBZNamedObject,
            int pChildPosition,
            int pPosition) {

        super.setupChildViewItem(pAdapter, pGroupPosition, pRootView, pBZNamedObject, pChildPosition, pPosition);

        DecimalFormat mCurrencyFormat = pAdapter.getCurrencyFormat();
        DecimalFormat mMoneyFormat = pAdapter.getMoneyFormat();

        // The cast assumes every child in this list is a Turnover.
        Turnover child = (Turnover)pBZNamedObject;

        TextView mDescription = (TextView) pRootView.findViewById(R.id.item_desc);
        if (getProfileCurrencyId(pAdapter.getDatabaseHelper()) == child.getCurrency().getID()) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(child.getCurrency(pAdapter.getDatabaseHelper()).getLongName(mCurrencyFormat));
            mDescription.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }

        ViewsHelper.setTextOrGone(
                pRootView,
                R.id.textViewOutcomeValue,
                child.getOutcomeValue(),
                child.getIncomeValue(),
                mMoneyFormat,
                BZAppColors.OUTCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGone(
                pRootView,
                R.id.textViewIncomeValue,
                child.getIncomeValue(),
                child.getOutcomeValue(),
                mMoneyFormat,
                BZAppColors.INCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGone(
                pRootView,
                R.id.textViewFinalValue,
                child.getDeviationValue(),
                mMoneyFormat,
                BZAppColors.OUTCOME_TEXT_COLOR,
                BZAppColors.INCOME_TEXT_COLOR);

        BarsLinearLayout barsLinearLayout = (BarsLinearLayout) pRootView.findViewById(R.id.layout_child_values);
        barsLinearLayout.setBarMaxWidthRatio(0.9);
        // A negative net uses the outcome colour and is scaled against the smallest net; zero or
        // positive uses the income colour and the largest net.
        if (child.getDeviationValue() < 0) {
            barsLinearLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME);
            barsLinearLayout.setBarWidthRatio(child.getDeviationValue(), mMinOutcome);
        } else {
            barsLinearLayout.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME);
            barsLinearLayout.setBarWidthRatio(child.getDeviationValue(), mMaxIncome);
        }
    }

    /**
     * Read by Turnover.bindViewHolder to scale negative bars in the flexible-adapter rows.
     */
    public double getMinOutcome() {
        return mMinOutcome;
    }

    /**
     * Read by Turnover.bindViewHolder to scale positive bars.
     */
    public double getMaxIncome() {
        return mMaxIncome;
    }

    @Override
    public int getChildViewItemResource() {
        return R.layout.report_turnovers_child;
    }

    @Override
    protected int getDefaultChildrensMode() {
        return R.string.bz_budget_items;
    }

    @Override
    protected int getDefaultMode() {
        return R.string.bz_budgets;
    }

    @Override
    public int getEmptyDescriptionResourceId() {
        return R.string.content_totals_and_turnovers;
    }

    @Override
    protected String getExportStableFileName() {
        // Fixed base name for exported files, independent of the screen's mode or locale.
        return "Turnovers";
    }

    @Override
    public int getGroupViewItemResource() {
        return R.layout.report_turnovers_group;
    }

}
