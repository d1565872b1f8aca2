package bme.database.transactionpermanentreports;

import bme.database.binding.BindableSQLQuery;
import bme.database.binding.CumulativeSQLField;
import bme.database.binding.TotalSQLField;
import bme.database.reporttotals.BindableTotals;

/**
 * Totals of one group of the recurring-transactions report. CumulativeSQLField indexes are the
 * columns of the BasePermanentTransactions query (14 value, 15 eliminable, 16 foreign, 18
 * planned flag), split into income and outcome by sign; mPlanned counts the planned detail rows.
 * TotalSQLField indexes are the columns of the query below, which sums the same amounts over the
 * checked details; the detail IDs are appended as "(1,2)".
 */
@BindableSQLQuery(query = "SELECT " +
        "  SUM( CASE WHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate > 0" +
        "              AND BI.BudgetItems_Eliminable = 0" +
        "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
        "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
        "        THEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
        "        ELSE 0 END ) AS PermanentTransactions_IncomeValue," +
        "  SUM( CASE WHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate < 0" +
        "              AND BI.BudgetItems_Eliminable = 0" +
        "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
        "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
        "        THEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
        "        ELSE 0 END ) AS PermanentTransactions_OutcomeValue," +
        "  SUM( CASE WHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate > 0" +
        "              AND BI.BudgetItems_Eliminable = 1" +
        "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
        "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
        "        THEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
        "        ELSE 0 END ) AS PermanentTransactions_IncomeEliminableValue," +
        "  SUM( CASE WHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate < 0" +
        "              AND BI.BudgetItems_Eliminable = 1" +
        "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
        "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
        "        THEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
        "        ELSE 0 END ) AS PermanentTransactions_OutcomeEliminableValue," +
        "  SUM( CASE WHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate > 0" +
        "              AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
        "                  AND BTBI.BudgetTypes_MarkSharedTransactions = 1)" +
        "        THEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
        "        ELSE 0 END ) AS PermanentTransactions_IncomeForeignValue," +
        "  SUM( CASE WHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate < 0" +
        "              AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
        "                  AND BTBI.BudgetTypes_MarkSharedTransactions = 1)" +
        "        THEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
        "        ELSE 0 END ) AS PermanentTransactions_OutcomeForeignValue," +
        "  SUM( PT.PermanentTransactions_Planned ) AS PermanentTransactions_Planned" +
        " FROM PermanentTransactions PT" +
        " JOIN Accounts A ON (A.Accounts_ID = PT.Accounts_ID)" +
        " JOIN Budgets B ON (B.Budgets_ID = A.Budgets_ID)" +
        " JOIN PermanentTransactionDetails PTD" +
        "   ON (PTD.PermanentTransactions_ID = PT.PermanentTransactions_ID)" +
        " LEFT JOIN BudgetItems BI ON (BI.BudgetItems_ID = PTD.BudgetItems_ID)" +
        " LEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
        " WHERE PTD.PermanentTransactionDetails_ID IN ")
public class CurrencyPermanentTotals extends BindableTotals {

    @CumulativeSQLField(index = 14, signFilter = 1)
    @TotalSQLField(index = 0)
    public double mIncomeValue;

    @CumulativeSQLField(index = 14, signFilter = -1)
    @TotalSQLField(index = 1)
    public double mOutcomeValue;

    @CumulativeSQLField(index = 15, signFilter = 1)
    @TotalSQLField(index = 2)
    public double mIncomeExcludedValue;

    @CumulativeSQLField(index = 15, signFilter = -1)
    @TotalSQLField(index = 3)
    public double mOutcomeExcludedValue;

    @CumulativeSQLField(index = 16, signFilter = 1)
    @TotalSQLField(index = 4)
    public double mIncomeForeignValue;

    @CumulativeSQLField(index = 16, signFilter = -1)
    @TotalSQLField(index = 5)
    public double mOutcomeForeignValue;

    @CumulativeSQLField(index = 18, signFilter = 1)
    @TotalSQLField(index = 6)
    public double mPlanned;
}
