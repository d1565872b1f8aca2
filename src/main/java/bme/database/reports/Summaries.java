/*
 * Defines a summary report that shows balances and turnovers for groups and their child rows,
 * split into actual, transfer, excluded, foreign and planned amounts. The SQL fragments built here
 * (the join, the aggregate columns and the row restrictions) are returned through overrides of
 * TotalsReportItems, and the column aliases they produce carry the values that the view setup
 * methods later read back through Summary getters. The group and child setup methods fill the same
 * set of layout rows, but pass different comparison values in a few places. When there is nothing
 * to show, an empty layout offers buttons for directories, imports, help and settings. Whether
 * transfer and excluded amounts appear depends on user preferences, which are read each time a row
 * is bound.
 */
package bme.database.reports;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.basereports.TotalsReportItems;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.Budgets;
import bme.database.sqlobjects.Transactions;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuImport;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import java.text.DecimalFormat;

/**
 * Report with balances and turnovers (actual, transfers, excluded, foreign and planned) for the selected period.
 */
public class Summaries extends TotalsReportItems {

    //region Constructor
    // -----------------------------------------------------------------------------------------------------
    public Summaries() {
        super();
        // The tree is selected in one step instead of level by level. This is passed to the base
        // class as a flag.
        setSelectTreeAtOnce(true);
    }

    //endregion

    @Override
    public String getObjectClassName() {
        // Names Summary as the row object type. Both setup methods cast each BZNamedObject to
        // Summary, so this value and those casts must stay in step.
        return Summary.class.getName();
    }

    @Override
    public int getEmptyResourceId () {
        // Layout inflated when the report has no rows. The button ids wired in setupEmptyView must
        // exist in it.
        return R.layout.report_summaries_empty;
    }

    @Override
    public boolean setupEmptyView (Context context, View v) {
        // Directory buttons open the editors for budgets, accounts and transactions, which are the
        // records a user needs before this report can show anything.
        MenuDirectories.setupButton(context, v, R.id.buttonBudgets, Budgets.class);
        MenuDirectories.setupButton(context, v, R.id.buttonAccounts, Accounts.class);
        MenuDirectories.setupButton(context, v, R.id.buttonTransactions, Transactions.class);

        // Each import button is looked up by its own id and wired the same way, so adding an
        // importer here also needs a matching button in the empty layout.
        MenuImport.setupButton(context, v, R.id.buttonCSVImport);
        MenuImport.setupButton(context, v, R.id.buttonOFXImport);
        MenuImport.setupButton(context, v, R.id.buttonSMSTunesImport);
        MenuImport.setupButton(context, v, R.id.buttonSMSImport);

        MenuHelp.setupButton(context, v, R.id.buttonHelp);

        // Settings uses the directory helper with no target class, unlike the three directory
        // buttons above.
        MenuDirectories.setupButton(context, v, R.id.buttonSettings);

        // Returning true reports that the empty view was set up by this override.
        return true;
    }

    @Override
    public int getEmptyDescriptionResourceId () {
        return R.string.content_totals_and_turnovers;
    }

    @Override
    protected String getExportStableFileName() {
        // Fixed base name for exported files, so exports do not change with the locale or the
        // period.
        return "Summaries";
    }

    @Override
	public int getGroupViewItemResource() {
		return R.layout.report_summaries_group;
	}

    @Override
    public int getChildViewItemResource() {
        return R.layout.report_summaries_child;
    }

    @Override
    protected void setupGroupViewTotalItem (final BZExpandableListAdapter adapter, int position, View totalsView, BZNamedObject namedObject, int groupId) {
        // Both formats come from the adapter, so every row shares the same currency and number
        // formatting.
        DecimalFormat currencyFormat = adapter.getCurrencyFormat();
        DecimalFormat moneyFormat = adapter.getMoneyFormat();

        Summary totals = (Summary) namedObject;
        // Only the group row calls this before reading values. The child setup reads the same
        // getters without it.
        totals.evaluateCheckedValues();

        TextView descView = (TextView) totalsView.findViewById(R.id.item_desc);
        // The currency line is hidden when the row's currency is the profile currency and shown
        // otherwise. For example, a row in the profile currency shows no subtitle, while a row in
        // another currency shows that currency's long name in secondary colour.
        if (getProfileCurrencyId(adapter.getDatabaseHelper()) == totals.getCurrency().getID()) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setVisibility(View.VISIBLE);
            descView.setText(totals.getCurrency(adapter.getDatabaseHelper()).getLongName(currencyFormat));
            descView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }

        // The start balance is always written. The helper receives the negative and positive
        // colours so it can pick one from the sign of the value.
        ViewsHelper.setText(totalsView, R.id.textViewBalance, totals.getStartValue(),
                moneyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);

        // The available part comes from the Transactions_AvailableStartValue column, which sums
        // items that are neither income nor outcome. It is shown added to the start balance.
        double availableValue = totals.getAvailableStartValue();
        // In the group row the total of start and available balance is compared against 0.0. For
        // example, a start of 100 and an available part of 20 give 120, which differs from 0.0.
        ViewsHelper.setTextOrGoneLayoutIfEqual(totalsView, R.id.layout_available_balance, R.id.textViewAvailableBalance,
                totals.getStartValue() + availableValue, 0.0,
                moneyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);

        // Actual outcome and income for the period come from the sums limited to non-eliminable
        // items of the row's own budget type, or of types that do not mark shared transactions.
        ViewsHelper.setTwoColumnsLayoutOrGone (totalsView, R.id.layout_turnovers_actual,
                R.id.textViewOutcomeValue, totals.getOutcomeValue(), BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewIncomeValue, totals.getIncomeValue(), BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        double connectedOutcome = 0.0;
        double connectedIncome = 0.0;
        // When the transfers preference is off, zeros are passed instead of the stored connected
        // sums, so the values are never shown even though the query still computes them.
        if(BZAppPreferences.getReportSummaryTransfersVisible(adapter.getContext())) {
            connectedOutcome = totals.getConnectedOutcomeValue();
            connectedIncome = totals.getConnectedIncomeValue();
        }

        ViewsHelper.setTwoColumnsLayoutOrGone (totalsView, R.id.layout_connected_transactions,
                R.id.textViewConnectedOutcomeValue, connectedOutcome,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewConnectedIncomeValue, connectedIncome,
                BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        double excludedOutcome = 0.0;
        double excludedIncome = 0.0;
        // The excluded preference works the same way. When it is off, zeros replace the excluded
        // outcome and income.
        if(BZAppPreferences.getReportSummaryExcludedVisible(adapter.getContext())) {
            excludedOutcome = totals.getExcludedOutcomeValue();
            excludedIncome = totals.getExcludedIncomeValue();
        }

        ViewsHelper.setTwoColumnsLayoutOrGone (totalsView, R.id.layout_excluded_transactions,
                R.id.textViewExcludedOutcomeValue, excludedOutcome,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewExcludedIncomeValue, excludedIncome,
                BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        // Foreign amounts are always passed through, with no preference check. They come from
        // items of another budget type whose type marks shared transactions.
        ViewsHelper.setTwoColumnsLayoutOrGone (totalsView, R.id.layout_foreign_transactions,
                R.id.textViewForeignOutcomeValue, totals.getForeignOutcomeValue(),
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewForeignIncomeValue, totals.getForeignIncomeValue(),
                BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        // Planned turnovers use the future outcome and income getters. Which SQL columns these
        // getters read is decided by Summary.
        ViewsHelper.setTwoColumnsLayoutOrGone (totalsView, R.id.layout_turnovers_planned,
                R.id.textViewFutureOutcomeValue, totals.getFutureOutcomeValue(), BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewFutureIncomeValue, totals.getFutureIncomeValue(), BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        ViewsHelper.setTextOrGoneIfEqual(totalsView, R.id.textViewFutureAvailableBalance, 0.0, 0.0,
                moneyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);

        // The final balance is compared against the start balance, so the two values decide
        // together what the helper shows for this line.
        ViewsHelper.setTextOrGoneIfEqual (totalsView, R.id.textViewFutureBalance,
                totals.getFinalValue(), totals.getStartValue(),
                moneyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);
    }

    @Override
    protected int getDefaultChildrensMode() {
        // The string id for accounts is returned as the default child mode, so child rows are
        // grouped by account unless another mode is chosen.
        return R.string.bz_accounts;
    }

    @Override
    protected void setupChildViewTotalItem (final BZExpandableListAdapter adapter, int position, View totalsView, BZNamedObject namedObject, int groupId, int childPosition) {
        DecimalFormat currencyFormat = adapter.getCurrencyFormat();
        DecimalFormat moneyFormat = adapter.getMoneyFormat();

        // Child rows are cast to Summary just like group rows, and the same currency, balance and
        // turnover lines are filled.
        Summary totals = (Summary) namedObject;

        TextView descView = (TextView) totalsView.findViewById(R.id.item_desc);
        if (getProfileCurrencyId(adapter.getDatabaseHelper()) == totals.getCurrency().getID()) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setVisibility(View.VISIBLE);
            descView.setText(totals.getCurrency(adapter.getDatabaseHelper()).getLongName(currencyFormat));
            descView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }

        ViewsHelper.setText(totalsView, R.id.textViewBalance, totals.getStartValue(),
                moneyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);

        double availableValue = totals.getAvailableStartValue();
        // Unlike the group row, the child row compares the total of start and available balance
        // against the start balance itself. For example, a start of 100 and an available part of 0
        // give 100, which equals the start.
        ViewsHelper.setTextOrGoneLayoutIfEqual(totalsView, R.id.layout_available_balance, R.id.textViewAvailableBalance,
                totals.getStartValue() + availableValue, totals.getStartValue(),
                moneyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);

        ViewsHelper.setTwoColumnsLayoutOrGone (totalsView, R.id.layout_turnovers_actual,
                R.id.textViewOutcomeValue, totals.getOutcomeValue(), BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewIncomeValue, totals.getIncomeValue(), BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        double connectedOutcome = 0.0;
        double connectedIncome = 0.0;
        // The preference is read again for each child row, so toggling it changes the next rebind
        // of both groups and children.
        if(BZAppPreferences.getReportSummaryTransfersVisible(adapter.getContext())) {
            connectedOutcome = totals.getConnectedOutcomeValue();
            connectedIncome = totals.getConnectedIncomeValue();
        }

        ViewsHelper.setTwoColumnsLayoutOrGone (totalsView, R.id.layout_connected_transactions,
                R.id.textViewConnectedOutcomeValue, connectedOutcome,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewConnectedIncomeValue, connectedIncome,
                BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        double excludedOutcome = 0.0;
        double excludedIncome = 0.0;
        if(BZAppPreferences.getReportSummaryExcludedVisible(adapter.getContext())) {
            excludedOutcome = totals.getExcludedOutcomeValue();
            excludedIncome = totals.getExcludedIncomeValue();
        }

        ViewsHelper.setTwoColumnsLayoutOrGone (totalsView, R.id.layout_excluded_transactions,
                R.id.textViewExcludedOutcomeValue, excludedOutcome,
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewExcludedIncomeValue, excludedIncome,
                BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        ViewsHelper.setTwoColumnsLayoutOrGone (totalsView, R.id.layout_foreign_transactions,
                R.id.textViewForeignOutcomeValue, totals.getForeignOutcomeValue(),
                BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewForeignIncomeValue, totals.getForeignIncomeValue(),
                BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        ViewsHelper.setTwoColumnsLayoutOrGone (totalsView, R.id.layout_turnovers_planned,
                R.id.textViewFutureOutcomeValue, totals.getFutureOutcomeValue(), BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewFutureIncomeValue, totals.getFutureIncomeValue(), BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

        // Both values passed here are the final value, so the two sides of the comparison are the
        // same number.
        ViewsHelper.setTextOrGoneIfEqual (totalsView, R.id.textViewFutureAvailableBalance,
                totals.getFinalValue(), totals.getFinalValue(),
                moneyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);

        // The final balance is compared against the start balance, just as in the group row.
        ViewsHelper.setTextOrGoneIfEqual (totalsView, R.id.textViewFutureBalance,
                totals.getFinalValue(), totals.getStartValue(),
                moneyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);
    }

    @Override
    public boolean isStoringSettingsInPreferenceSupported() {
        // Report settings may be kept in preferences for this report.
        return true;
    }

    @Override
    protected boolean canShowPlannedTransactionsOnDefaultAction(boolean plannedChecked, BZFilters filters) {
        // Returns false for any checkbox state and any filters, so the default action never shows
        // planned transactions from this report.
        return false;
    }

    @Override
    protected String getSQLQueryJoin() {
        // The LEFT JOIN keeps every transaction. A connection row is attached when the transaction
        // is either the start or the end of a connection and its time falls inside the period
        // range. Otherwise the CTS columns are NULL, which the aggregates use to tell connected
        // (transfer) amounts from excluded ones.
        return "LEFT JOIN ConnectedTransactions CTS    " +
                "ON (CTS.StartTransactions_ID = T.Transactions_ID       " +
                "OR CTS.EndTransactions_ID = T.Transactions_ID)   " +
                "AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd";
    }

    @Override
    protected String getSQLQueryAggregatesRestrictions(BZEditable childObjectMember, String convertTransactionExpression,
                                                       String convertTransactionSuffix) {
        // No extra restriction is added to the aggregate part. Filtering is done by
        // getSQLQueryRestrictions and the CASE conditions.
        return "";
    }

    @Override
    protected String getSQLQueryAggregates(BZEditable childObjectMember, String convertTransactionExpression,
                                           String convertTransactionSuffix) {
        return  " SUM(  " +
                "\tCASE " +
                "\t\t\tWHEN T.Transactions_Planned = 0 AND T.Transactions_Time <= Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)  " +
                "\tTHEN CASE  " +
                "\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + " - T.Transactions_Value " + convertTransactionSuffix + " >= 0.02 " +
                "\t\t\tOR " + convertTransactionExpression + convertTransactionSuffix + " - T.Transactions_Value " + convertTransactionSuffix + " <= - 0.02 " +
                "\t\tTHEN round(" + convertTransactionExpression + ",2)" + convertTransactionSuffix + " " +
                "\t\tELSE T.Transactions_Value " + convertTransactionSuffix + " " +
                "\tEND " +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_StartValue, " +

                " SUM(  " +
                "\tCASE " +
                "\t\t\tWHEN T.Transactions_Planned = 0 AND T.Transactions_Time <= Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0)  " +
                "\tTHEN CASE  " +
                "\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + " - T.Transactions_Value " + convertTransactionSuffix + " >= 0.02 " +
                "\t\t\tOR " + convertTransactionExpression + convertTransactionSuffix + " - T.Transactions_Value " + convertTransactionSuffix + " <= - 0.02 " +
                "\t\tTHEN round(" + convertTransactionExpression + ",2)" + convertTransactionSuffix + " " +
                "\t\tELSE T.Transactions_Value " + convertTransactionSuffix + " " +
                "\tEND " +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_AvailableStartValue, " +

                " SUM(  " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  > 0 AND BI.BudgetItems_Eliminable = 0 AND T.Transactions_Planned = 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_IncomeValue, " +

                " SUM( " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  < 0 AND BI.BudgetItems_Eliminable = 0 AND T.Transactions_Planned = 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_OutcomeValue, " +

                " SUM(  " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  > 0 AND T.Transactions_Planned = 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "             AND BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                "             AND BTBI.BudgetTypes_MarkSharedTransactions = 1 " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_ForeignIncomeValue, " +

                " SUM( " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  < 0 AND T.Transactions_Planned = 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "             AND BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                "             AND BTBI.BudgetTypes_MarkSharedTransactions = 1 " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_ForeignOutcomeValue, " +

                " SUM(  " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  > 0 AND BI.BudgetItems_Eliminable = 1 AND T.Transactions_Planned = 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "             AND CTS.ConnectedTransactions_ID IS NOT NULL " +
                "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_ConnectedIncomeValue, " +

                " SUM( " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  < 0 AND BI.BudgetItems_Eliminable = 1  AND T.Transactions_Planned = 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "             AND CTS.ConnectedTransactions_ID IS NOT NULL " +
                "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_ConnectedOutcomeValue, " +

                " SUM(  " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  > 0 AND BI.BudgetItems_Eliminable = 1 AND T.Transactions_Planned = 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "             AND CTS.ConnectedTransactions_ID IS NULL " +
                "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_ExcludedIncomeValue, " +

                " SUM( " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  < 0 AND BI.BudgetItems_Eliminable = 1 AND T.Transactions_Planned = 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "             AND CTS.ConnectedTransactions_ID IS NULL " +
                "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_ExcludedOutcomeValue, " +

                " SUM(  " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  > 0 AND T.Transactions_Planned = 1 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "             AND CTS.ConnectedTransactions_ID IS NULL " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_PlannedIncomeValue, " +

                " SUM( " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  < 0 AND T.Transactions_Planned = 1 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.Now " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "             AND CTS.ConnectedTransactions_ID IS NULL " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_PlannedOutcomeValue, " +

                " SUM(  " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  > 0 AND T.Transactions_Planned = 1 AND T.Transactions_Time BETWEEN Periods.Now AND Periods.RangeEnd " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_FuturePlannedIncomeValue, " +

                " SUM( " +
                "\tCASE " +
                "\t\t\tWHEN " + convertTransactionExpression + convertTransactionSuffix + "  < 0 AND T.Transactions_Planned = 1 AND T.Transactions_Time BETWEEN Periods.Now AND Periods.RangeEnd " +
                "             AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) " +
                "\t\t\tTHEN " + convertTransactionExpression + convertTransactionSuffix +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_FuturePlannedOutcomeValue, 0 AS Transactions_FinalValue";
    }

    @Override
    protected String getSQLQueryRestrictions() {
        // Rows from closed accounts are dropped. Non-planned transactions are kept at any time, so
        // earlier history still reaches the start balance sums. Planned ones are kept only inside
        // the period range.
        return  "A.Accounts_Closed = 0 " +
                " AND (T.Transactions_Planned = 0 OR T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd)";
    }
}
