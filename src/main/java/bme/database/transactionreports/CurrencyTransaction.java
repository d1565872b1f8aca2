/*
 * Top node of the transaction report for one currency. It owns a DayTransactions child collection,
 * adds every query row passed to accumulateParentTotals into mTotals, and binds a summary card
 * from those sums. Its displayed name carries the currency's rate whenever the currency differs
 * from the owner's profile currency. When mCheckedTotals has entries, the card reloads them from
 * the database and shows them instead of mTotals, so a selection replaces the whole-report
 * figures.
 */
package bme.database.transactionreports;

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

public class CurrencyTransaction extends BaseTransaction<DayTransactions> {

    /**
     * Sums over every loaded row of this currency, built up one row at a time during loading.
     */
    public CurrencyTotals mTotals;
    /**
     * Sums used for display when this set has entries; when it is empty, bindViewHolder falls back
     * to mTotals.
     */
    public CurrencyTotals mCheckedTotals;

    public CurrencyTransaction() {
        super();
        this.setTableName("CurrencyTransactions");
        mTotals = new CurrencyTotals();
        mCheckedTotals = new CurrencyTotals();
    }

    @Override
    protected DayTransactions instaniateChildren() {
        return new DayTransactions();
    }

    @Override
    protected void accumulateParentTotals(DatabaseHelper dbHelper, Cursor transactionsData, BZObject dummyChild) {
        // Adds the current cursor row to mTotals. This is called per row, and nothing here resets
        // the totals.
        mTotals.accumulateFromCursor(transactionsData);
    }

    @Override
    protected String getLongName(Context context, DatabaseHelper dbHelper, BZExpandableItems owner, int objectsLevel) {
        String longName = super.getLongName(context, dbHelper, owner, objectsLevel);
        // A currency whose ID differs from the owner's profile currency gets its rate appended in
        // parentheses, formatted with the helper's currency format, as in Name (rate). The profile
        // currency keeps the plain name.
        if (owner.getProfileCurrencyId(dbHelper) != this.getID()) {
            DecimalFormat numFormat = dbHelper.getCurrencyFormat();
            Currency currency = new Currency();
            currency.setID(this.getID());
            longName = longName.concat(" (").concat(numFormat.format(currency.getRate(dbHelper))).concat(")");
        }
        return longName;
    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_report_summaries;
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter,
                               final RecyclerView.ViewHolder holder,
                               final int position,
                               final List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        final BZFlexibleExpandableAdapter expandableAdapter = (BZFlexibleExpandableAdapter) adapter;
        final BZExpandableViewHolder expandableViewHolder = (BZExpandableViewHolder) holder;
        final View layout = expandableViewHolder.getContentView();
        final DecimalFormat moneyFormat = expandableAdapter.getMoneyFormat();

        final CurrencyTotals totalsToUse;
        // Checked totals take priority whenever they have entries, and they are reloaded through
        // bindFromQuery on every bind. Otherwise mTotals is shown as loaded.
        if (mCheckedTotals.size() > 0) {
            mCheckedTotals.bindFromQuery(expandableAdapter.getDatabaseHelper());
            totalsToUse = mCheckedTotals;
        } else {
            totalsToUse = mTotals;
        }

        TextView itemDesc = ((TextView) layout.findViewById(R.id.item_desc));
        // The description line is hidden on every currency summary card.
        itemDesc.setVisibility(View.GONE);

        // The balance is the plain sum of the eight actual, connected, excluded and foreign
        // totals. Planned totals are left out here and appear only in the future balance.
        ViewsHelper.setText(layout,
                R.id.textViewBalance,
                totalsToUse.mIncomeValue
                        + totalsToUse.mIncomeConnectedValue
                        + totalsToUse.mIncomeExcludedValue
                        + totalsToUse.mIncomeForeignValue
                        + totalsToUse.mOutcomeValue
                        + totalsToUse.mOutcomeConnectedValue
                        + totalsToUse.mOutcomeExcludedValue
                        + totalsToUse.mOutcomeForeignValue,
                moneyFormat,
                BZAppColors.NEGATIVE_AMOUNT_COLOR,
                BZAppColors.POSITIVE_AMOUNT_COLOR);

        // Пока не показываем при суммировании
        ViewsHelper.setTextOrGoneLayoutIfEqual(layout,
                R.id.layout_available_balance,
                R.id.textViewAvailableBalance,
                0,
                0,
                moneyFormat,
                BZAppColors.NEGATIVE_AMOUNT_COLOR,
                BZAppColors.POSITIVE_AMOUNT_COLOR);

        ViewsHelper.setTwoColumnsLayoutOrGone(layout,
                R.id.layout_turnovers_actual,
                R.id.textViewOutcomeValue,
                totalsToUse.mOutcomeValue,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewIncomeValue,
                totalsToUse.mIncomeValue,
                BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        double connectedOutcomeValue;
        double connectedIncomeValue;
        // With the transfers preference off, zeros are passed instead of the connected totals. The
        // balance above still includes the connected totals either way.
        if (BZAppPreferences.getReportSummaryTransfersVisible(expandableAdapter.getContext())) {
            connectedOutcomeValue = totalsToUse.mOutcomeConnectedValue;
            connectedIncomeValue = totalsToUse.mIncomeConnectedValue;
        } else {
            connectedOutcomeValue = 0;
            connectedIncomeValue = 0;
        }

        ViewsHelper.setTwoColumnsLayoutOrGone(layout,
                R.id.layout_connected_transactions,
                R.id.textViewConnectedOutcomeValue,
                connectedOutcomeValue,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewConnectedIncomeValue,
                connectedIncomeValue,
                BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        double excludedOutcomeValue;
        double excludedIncomeValue;
        // With the excluded preference off, zeros are passed instead of the excluded totals, while
        // the balance still counts them.
        if (BZAppPreferences.getReportSummaryExcludedVisible(expandableAdapter.getContext())) {
            excludedOutcomeValue = totalsToUse.mOutcomeExcludedValue;
            excludedIncomeValue = totalsToUse.mIncomeExcludedValue;
        } else {
            excludedOutcomeValue = 0;
            excludedIncomeValue = 0;
        }

        ViewsHelper.setTwoColumnsLayoutOrGone(layout,
                R.id.layout_excluded_transactions,
                R.id.textViewExcludedOutcomeValue,
                excludedOutcomeValue,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewExcludedIncomeValue,
                excludedIncomeValue,
                BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);


        // Foreign totals are passed with no preference check.
        ViewsHelper.setTwoColumnsLayoutOrGone(layout,
                R.id.layout_foreign_transactions,
                R.id.textViewForeignOutcomeValue,
                totalsToUse.mOutcomeForeignValue,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewForeignIncomeValue,
                totalsToUse.mIncomeForeignValue,
                BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        ViewsHelper.setTwoColumnsLayoutOrGone(layout,
                R.id.layout_turnovers_planned,
                R.id.textViewFutureOutcomeValue,
                totalsToUse.mOutcomePlannedValue,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewFutureIncomeValue,
                totalsToUse.mIncomePlannedValue,
                BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        // Пока не показываем при суммировании
        ViewsHelper.setTextOrGoneIfEqual(layout,
                R.id.textViewFutureAvailableBalance,
                0,
                0,
                moneyFormat,
                BZAppColors.NEGATIVE_AMOUNT_COLOR,
                BZAppColors.POSITIVE_AMOUNT_COLOR);

        // The future balance sums only planned income and outcome, and is compared against 0.
        ViewsHelper.setTextOrGoneIfEqual(layout,
                R.id.textViewFutureBalance,
                totalsToUse.mIncomePlannedValue + totalsToUse.mOutcomePlannedValue,
                0,
                moneyFormat,
                BZAppColors.NEGATIVE_AMOUNT_COLOR,
                BZAppColors.POSITIVE_AMOUNT_COLOR);
    }
}
