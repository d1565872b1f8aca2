/*
 * Currency-level node of the recurring-transaction report. While loading, accumulateParentTotals
 * adds each cursor row handed to it into mTotals. getLongName appends the currency's exchange rate
 * when the currency is not the profile currency. bindViewHolder shows balance, turnovers, excluded
 * and foreign amounts. It reads them from mCheckedTotals when that holds any entries and from
 * mTotals otherwise.
 */
package bme.database.transactionpermanentreports;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currency;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.List;

public class CurrencyPermanentTransaction extends BasePermanentTransaction<PermanentTransactionHeaders> {

    /**
     * mTotals is filled from cursor rows during loading. mCheckedTotals replaces it in
     * bindViewHolder whenever its size() is above zero.
     */
    public CurrencyPermanentTotals mTotals;
    public CurrencyPermanentTotals mCheckedTotals;

    @Override
    protected void accumulateParentTotals(DatabaseHelper ADatabaseHelper,
                                          Cursor ACursor,
                                          BZObject AParent){
        // Totals come from the rows the base loader passes in, not from a separate query.
        mTotals.accumulateFromCursor(ACursor);
    }

    @Override
    protected String getLongName(Context AContext, DatabaseHelper ADatabaseHelper, BZExpandableItems AMasterObjects, int AItemID) {
        String lCurrencyPermanentTransactionsName = super.getLongName(AContext, ADatabaseHelper, AMasterObjects, AItemID);
        // This node's ID is the currency ID, taken from Currencies_ID in the query, so it can be
        // compared with the profile currency. A foreign currency named Name with rate 1.5 and a
        // two-decimal format shows as "Name (1.50)".
        if (AMasterObjects.getProfileCurrencyId(ADatabaseHelper) != getID()) {
            DecimalFormat lCurrencyFormat = ADatabaseHelper.getCurrencyFormat();
            Currency lCurrency = new Currency();
            lCurrency.setID(getID());
            lCurrencyPermanentTransactionsName += " (" + lCurrencyFormat.format(lCurrency.getRate(ADatabaseHelper)) + ")";
        }
        return lCurrencyPermanentTransactionsName;
    }

    public CurrencyPermanentTransaction(){
        super();
        setTableName("CurrencyPermanentTransactions");
        // Both totals objects are created here, so the accumulate and bind methods never see them
        // null.
        mTotals = new CurrencyPermanentTotals();
        mCheckedTotals = new CurrencyPermanentTotals();
    }

    @Override
    protected PermanentTransactionHeaders instaniateChildren() {
        return new PermanentTransactionHeaders();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter AAdapter,
                              RecyclerView.ViewHolder holder,
                              int position,
                              List payloads){
        super.bindViewHolder(AAdapter, holder, position, payloads);
        BZFlexibleExpandableAdapter lBZFlexibleAdapter = (BZFlexibleExpandableAdapter) AAdapter;

        View lContentView = ((BZExpandableViewHolder) holder).getContentView();
        DecimalFormat lDecimalFormat = lBZFlexibleAdapter.getMoneyFormat();

        CurrencyPermanentTotals lCheckedTotals;
        // Checked totals are refreshed from the database on each bind before use; when none exist,
        // the full loaded totals are shown.
        if (mCheckedTotals.size() > 0) {
            mCheckedTotals.bindFromQuery(lBZFlexibleAdapter.getDatabaseHelper());
            lCheckedTotals = mCheckedTotals;
        } else {
            lCheckedTotals = mTotals;
        }

        TextView lDesc = lContentView.findViewById(R.id.item_desc);
        lDesc.setVisibility(View.GONE);

        // The balance is the plain sum of all six totals. Nothing is negated here, so outcomes
        // lower it only if they are stored as negative amounts.
        double lBalance = lCheckedTotals.mIncomeValue + lCheckedTotals.mIncomeExcludedValue + lCheckedTotals.mIncomeForeignValue
                + lCheckedTotals.mOutcomeValue + lCheckedTotals.mOutcomeExcludedValue + lCheckedTotals.mOutcomeForeignValue;

        //Общее сальдо
        ViewsHelper.setText(
                lContentView,
                R.id.textViewBalance,
                lBalance,
                lDecimalFormat,
                BZAppColors.NEGATIVE_AMOUNT_COLOR,
                BZAppColors.POSITIVE_AMOUNT_COLOR);

        // The turnovers label is set only when this call returns true.
        if (ViewsHelper.setTwoColumnsLayoutOrGone(
                lContentView,
                R.id.layout_turnovers,
                R.id.textViewOutcomeValue,
                lCheckedTotals.mOutcomeValue,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewIncomeValue,
                lCheckedTotals.mIncomeValue,
                BZAppColors.INCOME_TEXT_COLOR,
                lDecimalFormat)) {
            TextView lTurnoversName = lContentView.findViewById(R.id.turnovers_name);
            // Plan versus actual is decided from the same totals that are shown.
            if (lCheckedTotals.mPlanned > 0) {
                lTurnoversName.setText(R.string.summary_plan);
            } else {
                lTurnoversName.setText(R.string.summary_actual);
            }
        }

        double lOutcomeExcluded = 0;
        double lIncomeExcluded = 0;
        // When the preference is off, zeros are passed instead of the stored excluded amounts.
        if (BZAppPreferences.getReportSummaryExcludedVisible(lBZFlexibleAdapter.getContext())) {
            lOutcomeExcluded = lCheckedTotals.mOutcomeExcludedValue;
            lIncomeExcluded = lCheckedTotals.mIncomeExcludedValue;
        }

        ViewsHelper.setTwoColumnsLayoutOrGone(
                lContentView,
                R.id.layout_excluded_transactions,
                R.id.textViewExcludedOutcomeValue,
                lOutcomeExcluded,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewExcludedIncomeValue,
                lIncomeExcluded,
                BZAppColors.INCOME_TEXT_COLOR,
                lDecimalFormat);

        // Foreign amounts are not governed by any preference and are always passed as stored.
        ViewsHelper.setTwoColumnsLayoutOrGone(
                lContentView,
                R.id.layout_foreign_transactions,
                R.id.textViewForeignOutcomeValue,
                lCheckedTotals.mOutcomeForeignValue,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewForeignIncomeValue,
                lCheckedTotals.mIncomeForeignValue,
                BZAppColors.INCOME_TEXT_COLOR,
                lDecimalFormat);

    }

    @Override
    public int getFlexLayoutResource(){
        // This layout also serves as the view type, through getItemViewType in the base class.
        return R.layout.flex_report_permanent_summaries;
    }

}
