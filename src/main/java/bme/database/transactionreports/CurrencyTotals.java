package bme.database.transactionreports;

import bme.database.binding.BindableSQLQuery;
import bme.database.binding.CumulativeSQLField;
import bme.database.binding.TotalSQLField;
import bme.database.reporttotals.BindableTotals;

/**
 * Totals of one currency group of the transactions report. CumulativeSQLField indexes are the
 * amount columns of the BaseTransactions query (12 value, 13 eliminable, 14 connected, 15 foreign,
 * 16 planned), split into income and outcome by sign. TotalSQLField indexes are the columns of the
 * query below, which sums the same amounts over the checked transaction details; the detail IDs
 * are appended as "(1,2)".
 */
@BindableSQLQuery(query = "SELECT " +
        "  SUM( CASE WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate > 0" +
        "              AND T.Transactions_Planned = 0" +
        "              AND BI.BudgetItems_Eliminable = 0" +
        "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
        "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
        "        THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
        "        ELSE 0 END ) AS Transactions_IncomeValue," +
        "  SUM( CASE WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate < 0" +
        "              AND T.Transactions_Planned = 0" +
        "              AND BI.BudgetItems_Eliminable = 0" +
        "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
        "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
        "        THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
        "        ELSE 0 END ) AS Transactions_OutcomeValue," +
        "  SUM( CASE WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate > 0" +
        "              AND T.Transactions_Planned = 0" +
        "              AND CTS.ConnectedTransactions_ID IS NULL" +
        "              AND BI.BudgetItems_Eliminable = 1" +
        "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
        "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
        "        THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
        "        ELSE 0 END ) AS Transactions_IncomeEliminableValue," +
        "  SUM( CASE WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate < 0" +
        "              AND T.Transactions_Planned = 0" +
        "              AND CTS.ConnectedTransactions_ID IS NULL" +
        "              AND BI.BudgetItems_Eliminable = 1" +
        "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
        "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
        "        THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
        "        ELSE 0 END ) AS Transactions_OutcomeEliminableValue," +
        "  SUM( CASE WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate > 0" +
        "              AND T.Transactions_Planned = 0" +
        "              AND CTS.ConnectedTransactions_ID IS NOT NULL" +
        "              AND BI.BudgetItems_Eliminable = 1" +
        "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
        "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
        "        THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
        "        ELSE 0 END ) AS Transactions_IncomeConnectedValue," +
        "  SUM( CASE WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate < 0" +
        "              AND T.Transactions_Planned = 0" +
        "              AND CTS.ConnectedTransactions_ID IS NOT NULL" +
        "              AND BI.BudgetItems_Eliminable = 1" +
        "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
        "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
        "        THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
        "        ELSE 0 END ) AS Transactions_OutcomeConnectedValue," +
        "  SUM( CASE WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate > 0" +
        "              AND T.Transactions_Planned = 0" +
        "              AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
        "                  AND BTBI.BudgetTypes_MarkSharedTransactions = 1)" +
        "        THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
        "        ELSE 0 END ) AS Transactions_IncomeForeignValue," +
        "  SUM( CASE WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate < 0" +
        "              AND T.Transactions_Planned = 0" +
        "              AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
        "                  AND BTBI.BudgetTypes_MarkSharedTransactions = 1)" +
        "        THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
        "        ELSE 0 END ) AS Transactions_OutcomeForeignValue," +
        "  SUM( CASE WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate > 0" +
        "              AND T.Transactions_Planned = 1" +
        "        THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
        "        ELSE 0 END ) AS Transactions_IncomePlannedValue," +
        "  SUM( CASE WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate < 0" +
        "              AND T.Transactions_Planned = 1" +
        "        THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate" +
        "        ELSE 0 END ) AS Transactions_OutcomePlannedValue" +
        " FROM Transactions T" +
        " JOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID)" +
        " JOIN Budgets B ON (B.Budgets_ID = A.Budgets_ID)" +
        " JOIN TransactionDetails TD ON (TD.Transactions_ID = T.Transactions_ID)" +
        " LEFT JOIN BudgetItems BI ON (BI.BudgetItems_ID = TD.BudgetItems_ID)" +
        " LEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
        " LEFT JOIN ConnectedTransactions CTS" +
        "   ON (CTS.StartTransactions_ID = T.Transactions_ID" +
        "      OR CTS.EndTransactions_ID = T.Transactions_ID)" +
        " WHERE TD.TransactionDetails_ID IN ")
public class CurrencyTotals extends BindableTotals {

    @CumulativeSQLField(index = 12, signFilter = 1)
    @TotalSQLField(index = 0)
    public double mIncomeValue;

    @CumulativeSQLField(index = 12, signFilter = -1)
    @TotalSQLField(index = 1)
    public double mOutcomeValue;

    @CumulativeSQLField(index = 13, signFilter = 1)
    @TotalSQLField(index = 2)
    public double mIncomeExcludedValue;

    @CumulativeSQLField(index = 13, signFilter = -1)
    @TotalSQLField(index = 3)
    public double mOutcomeExcludedValue;

    @CumulativeSQLField(index = 14, signFilter = 1)
    @TotalSQLField(index = 4)
    public double mIncomeConnectedValue;

    @CumulativeSQLField(index = 14, signFilter = -1)
    @TotalSQLField(index = 5)
    public double mOutcomeConnectedValue;

    @CumulativeSQLField(index = 15, signFilter = 1)
    @TotalSQLField(index = 6)
    public double mIncomeForeignValue;

    @CumulativeSQLField(index = 15, signFilter = -1)
    @TotalSQLField(index = 7)
    public double mOutcomeForeignValue;

    @CumulativeSQLField(index = 16, signFilter = 1)
    @TotalSQLField(index = 8)
    public double mIncomePlannedValue;

    @CumulativeSQLField(index = 16, signFilter = -1)
    @TotalSQLField(index = 9)
    public double mOutcomePlannedValue;
}
