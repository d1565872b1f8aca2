package bme.web.models;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.utils.datetime.BZCalendar;
import bme.web.datasets.JSONDataset;

import java.util.LinkedHashMap;

/**
 * Transactions dataset with one row per transaction detail line. The aliases (T, CT, A, C, B, CB,
 * TD, BI, BTBI, Masters, P, U, CS) are those of the chart queries, so a chart's restrictions can be
 * passed as the WHERE clause. The chart's page (Masters.ID) is not passed, so it is taken to be the
 * budget's type, which the restrictions require unless shared transaction types are filtered. The
 * time is written as "YYYY-MM-DD HH:MM:SS".
 */
public class Transactions extends JSONDataset {

    @Override
    protected void initFields(Context context, LinkedHashMap<String, String> fields) {
        fields.put("Transactions_ID", context.getString(R.string.transaction_number));
        fields.put("Transactions_DateTime", context.getString(R.string.datetime));
        fields.put("Accounts_Name", context.getString(R.string.bz_account));
        fields.put("BudgetItems_Name", context.getString(R.string.bz_budget_item));
        fields.put("Projects_Name", context.getString(R.string.bz_project));
        fields.put("Contractors_Name", context.getString(R.string.bz_contractor));
        fields.put("Units_Name", context.getString(R.string.bz_unit));
        fields.put("Transactions_CurrencyValue", context.getString(R.string.transaction_currency_value));
        fields.put("TransactionsCurrencies_Name", context.getString(R.string.transaction_currency));
        fields.put("Transactions_Value", context.getString(R.string.transaction_value));
        fields.put("Transactions_Planned", context.getString(R.string.transaction_planned));
        fields.put("Transactions_Note", context.getString(R.string.note));
    }

    /**
     * The default range runs from the start of the current month to the end of today, as in
     * PlanFact.
     */
    @Override
    protected void initFilters(BZFilters filters) {
        filters.addFilter("mDateTime", "", "Transactions_Time", "T", true, BZConditions.GREATER_OR_EQUAL, BZCalendar.getStartOfCurrentMonth());
        filters.addFilter("mDateTime_02", "", "Transactions_Time", "T", true, BZConditions.LESS_OR_EQUAL, BZCalendar.getEndOfCurrentDay());
        // As in PlanFact, 1 selects actual and 2 planned transactions.
        filters.addFilter("mPlanned", "", "T.Transactions_Planned + 1", "", false, BZConditions.IN, null);
    }

    /**
     * A null or empty whereClause returns every row. Transactions_Value is the detail amount in
     * the account currency.
     */
    @Override
    protected String getSelectQuery(String roleName, String whereClause) {
        String query = " SELECT " +
                "     T.Transactions_ID, " +
                "	substr(T.Transactions_Time, 1, 4) " +
                "	|| '-' || substr(T.Transactions_Time, 5, 2) " +
                "	|| '-' || substr(T.Transactions_Time, 7, 2) " +
                "	|| ' ' || substr(T.Transactions_Time, 9, 2) " +
                "	|| ':' || substr(T.Transactions_Time, 11, 2) " +
                "	|| ':' || substr(T.Transactions_Time, 13, 2) " +
                "		AS Transactions_DateTime, " +
                "	A.Accounts_Name || ', ' || C.Currencies_Name AS Accounts_Name, " +
                "	BI.BudgetItems_Name, " +
                "	P.Projects_Name, " +
                "	CS.Contractors_Name, " +
                "	U.Units_Name, " +
                "	TD.TransactionDetails_CurrencyValue AS Transactions_CurrencyValue, " +
                "	CT.Currencies_Name AS TransactionsCurrencies_Name, " +
                "	TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate AS Transactions_Value, " +
                "	T.Transactions_Planned, " +
                "	T.Transactions_Note " +
                "  FROM Transactions T " +
                "	JOIN Currencies CT ON (T.Currencies_ID = CT.Currencies_ID) " +
                "	JOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
                "	JOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
                "	JOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
                "	JOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) " +
                "	JOIN TransactionDetails TD ON (TD.Transactions_ID = T.Transactions_ID) " +
                "	JOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID) " +
                "	JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID) " +
                "	JOIN (SELECT BudgetTypes_ID AS ID FROM BudgetTypes) AS Masters ON (Masters.ID = B.BudgetTypes_ID) " +
                "	JOIN Projects P ON (TD.Projects_ID = P.Projects_ID) " +
                "	JOIN Units U ON (U.Units_ID = TD.Units_ID) " +
                "	JOIN Contractors CS ON (T.Contractors_ID = CS.Contractors_ID) ";
        if (whereClause != null && !whereClause.isEmpty()) {
            query += "  WHERE " + whereClause;
        }
        return query + " ORDER BY T.Transactions_Time, T.Transactions_ID";
    }
}
