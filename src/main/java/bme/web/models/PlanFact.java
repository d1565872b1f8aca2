/*
 * Builds a plan-versus-actual report over budget transactions by overriding three JSONDataset
 * hooks: column captions, default filters and the SQLite SELECT that produces the rows. The
 * caption keys in initFields must match the column aliases built in getSelectQuery, and the filter
 * expressions in initFilters refer to the T and BI table aliases declared in that query's FROM
 * clause. Each result row is one transaction detail joined to its transaction, account, budget,
 * three currencies, budget item, project, unit and contractor. Amounts are converted into the
 * budget's currency and split into actual and planned income and outcome columns plus signed
 * deviation columns.
 */
package bme.web.models;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.utils.datetime.BZCalendar;
import bme.web.datasets.JSONDataset;

import java.util.LinkedHashMap;

/**
 * Report rows compare planned and actual amounts per transaction detail, and the deviation columns
 * are signed so that summing them over a group gives actual minus planned.
 */
public class PlanFact extends JSONDataset {

    /**
     * Fills the ordered map from SQL column alias to a caption taken from the context's string
     * resources. A LinkedHashMap iterates in the order of the put calls below. Every key matches
     * an alias in getSelectQuery, so adding or renaming a column there needs the matching entry
     * here.
     */
    @Override
    protected void initFields(Context context, LinkedHashMap<String, String> fields) {
        // Transactions_ID is not unique in the result: a transaction with several detail rows
        // appears once per detail.
        fields.put("Transactions_ID", context.getString(R.string.transaction_number));
        // The four period keys hold the same date as text at year, month, week and day
        // granularity, all built from Transactions_Date.
        fields.put("Transactions_PeriodYear", context.getString(R.string.bz_web_plan_fact_period_year));
        fields.put("Transactions_PeriodMonth", context.getString(R.string.bz_web_plan_fact_period_month));
        // The week value uses SQLite's %W, the week of the year counted from Monday and
        // zero-padded from 00 to 53, so days before the year's first Monday fall in week 00.
        fields.put("Transactions_PeriodWeek", context.getString(R.string.bz_web_plan_fact_period_week));
        fields.put("Transactions_PeriodDay", context.getString(R.string.bz_web_plan_fact_period_day));
        // Transactions_Name is a single descriptive text that joins the date, time, amount and
        // related names.
        fields.put("Transactions_Name", context.getString(R.string.name));
        // Value is the detail amount times the transaction's currency rate, without the account
        // and budget currency conversion that the computed columns further down apply.
        fields.put("Transactions_Value", context.getString(R.string.transaction_value));
        fields.put("Transactions_Planned", context.getString(R.string.transaction_planned));
        // CurrencyValue here is the detail's amount in the transaction currency, not the
        // transaction-level value used inside Transactions_Name.
        fields.put("Transactions_CurrencyValue", context.getString(R.string.transaction_currency_value));
        fields.put("Transactions_CurrencyRate", context.getString(R.string.transaction_currency_rate));
        fields.put("Transactions_Eliminable", context.getString(R.string.budgetitems_eliminable));
        fields.put("Transactions_Note", context.getString(R.string.note));
        // TransactionsCurrencies_Name is the transaction's own currency (alias CT), distinct from
        // the account and budget currencies appended to Accounts_Name and Budgets_Name.
        fields.put("TransactionsCurrencies_Name", context.getString(R.string.transaction_currency));
        // Budgets_Name and Accounts_Name values carry their currency name after a comma, so a
        // budget named Home in currency EUR shows as "Home, EUR".
        fields.put("Budgets_Name", context.getString(R.string.bz_budget));
        fields.put("Accounts_Name", context.getString(R.string.bz_account));
        fields.put("BudgetItems_Name", context.getString(R.string.bz_budget_item));
        fields.put("Projects_Name", context.getString(R.string.bz_project));
        fields.put("Contractors_Name", context.getString(R.string.bz_contractor));
        fields.put("Units_Name", context.getString(R.string.bz_unit));
        // The four income and outcome columns are in budget currency: positive converted amounts
        // count as income and the rest as outcome, with actual and planned kept apart by
        // Transactions_Planned.
        fields.put("Transactions_IncomeActualValue", context.getString(R.string.bz_web_plan_fact_income_actual_value));
        fields.put("Transactions_OutcomeActualValue", context.getString(R.string.bz_web_plan_fact_outcome_actual_value));
        fields.put("Transactions_IncomePlannedValue", context.getString(R.string.bz_web_plan_fact_income_planned_value));
        fields.put("Transactions_OutcomePlannedValue", context.getString(R.string.bz_web_plan_fact_outcome_planned_value));
        // Both deviation columns share one caption string, so only their keys tell them apart.
        fields.put("Transactions_IncomeDeviation", context.getString(R.string.bz_web_plan_fact_deviation));
        fields.put("Transactions_OutcomeDeviation", context.getString(R.string.bz_web_plan_fact_deviation));
    }

    /**
     * Registers the default filters. The date pair limits Transactions_Time to the span from the
     * start of the current month through the end of today, with both bounds computed when this
     * method runs.
     */
    @Override
    protected void initFilters(BZFilters filters) {
        // The lower bound uses GREATER_OR_EQUAL and the upper bound LESS_OR_EQUAL, so both ends of
        // the range are inclusive.
        filters.addFilter("mDateTime", "", "Transactions_Time", "T", true, BZConditions.GREATER_OR_EQUAL, BZCalendar.getStartOfCurrentMonth());
        // The second name, mDateTime_02, lets the same field carry an upper bound alongside
        // mDateTime.
        filters.addFilter("mDateTime_02", "", "Transactions_Time", "T", true, BZConditions.LESS_OR_EQUAL, BZCalendar.getEndOfCurrentDay());
        // The +1 shifts the 0/1 flag to 1/2, so filter values for this field are 1 for actual rows
        // and 2 for planned ones, and the default value is null. The expression already names its
        // table alias and the alias argument is left empty, unlike the date filters, which pass T
        // separately.
        filters.addFilter("mPlanned", "", "T.Transactions_Planned + 1", "", false, BZConditions.IN, null);
        // With the same +1 shift, the default value 1 corresponds to BudgetItems_Eliminable = 0 (0
        // + 1 = 1), while eliminable items map to 2 (1 + 1). The Bi prefix resolves to the query's
        // BI alias because SQLite identifiers are case-insensitive.
        filters.addFilter("mEliminable", "", "Bi.BudgetItems_Eliminable + 1", "", true, BZConditions.IN, "1");
    }

    /**
     * Builds the report SELECT. When whereClause is null or empty the query has no WHERE;
     * otherwise " WHERE " plus the clause is appended verbatim, so the clause must use this
     * query's aliases. Both branches repeat the same column list and joins, so any change must be
     * made in both. All joins are inner joins, so a transaction without a matching currency,
     * account, budget, detail, budget item, project, unit or contractor row is dropped, and each
     * TransactionDetails row yields its own output row.
     */
    @Override
    protected String getSelectQuery(String roleName, String whereClause) {
        // The substr positions assume Transactions_Date is an eight-character YYYYMMDD string and
        // Transactions_Time a YYYYMMDDhhmmss string. Positions 1–4, 5–6 and 7–8 give year, month
        // and day, and 9, 11 and 13 give hour, minute and second. The period columns rebuild
        // dash-separated text (YYYY, YYYY-MM, YYYY-MM-DD) that strftime can parse for the week and
        // that sorts as text in date order.
        return (whereClause != null && !whereClause.isEmpty() ?
                       " SELECT " +
                       "     T.Transactions_ID, " +
                       "	substr(T.Transactions_Date, 1, 4) AS Transactions_PeriodYear, " +
                       " substr(T.Transactions_Date, 1, 4) " +
                       "	|| '-' " +
                       "	|| substr(T.Transactions_Date, 5, 2) " +
                       "		AS Transactions_PeriodMonth, " +
                       "	strftime('%Y-%W', " +
                       "		substr(T.Transactions_Date, 1, 4) || '-' || " +
                       "		substr(T.Transactions_Date, 5, 2) || '-' || " +
                       "		substr(T.Transactions_Date, 7, 2) " +
                       "		) " +
                       "				AS Transactions_PeriodWeek, " +
                       " substr(T.Transactions_Date, 1, 4) " +
                       "	|| '-' " +
                       "	|| substr(T.Transactions_Date, 5, 2) " +
                       "	|| '-' " +
                       "   || substr(T.Transactions_Date, 7, 2) " +
                       "		AS Transactions_PeriodDay, " +
                       "   " +
                       "	substr(T.Transactions_Date, 7, 2) " +
                       "	|| '.' " +
                       "	|| substr(T.Transactions_Date, 5, 2) " +
                       "	|| '.' " +
                       "	|| substr(T.Transactions_Date, 1, 4) " +
                       "	|| ' ' " +
                       "	|| substr(T.Transactions_Time, 9, 2) " +
                       "	|| ':' " +
                       "	|| substr(T.Transactions_Time, 11, 2) " +
                       "	|| ':' " +
                       "	|| substr(T.Transactions_Time, 13, 2) " +
                       "	|| ', ' " +
                       "	|| T.Transactions_CurrencyValue " +
                       "	|| CT.Currencies_Name " +
                       "	|| ', ' " +
                       "	|| BI.BudgetItems_Name " +
                       "	|| ', ' " +
                       "	|| P.Projects_Name " +
                       "	|| ', ' " +
                       "	|| CS.Contractors_Name " +
                       "	|| ', ' " +
                       "	|| U.Units_Name " +
                       "	|| ', ' " +
                       "	|| Transactions_Note " +
                       "		AS Transactions_Name, " +
                       "	TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate AS Transactions_Value, " +
                       " " +
                       "	T.Transactions_Note, " +
                       " " +
                       "	T.Transactions_Planned, " +
                       " " +
                       "	B.Budgets_Name || ', ' || CB.Currencies_Name AS Budgets_Name, " +
                       " " +
                       "	A.Accounts_Name || ', ' || C.Currencies_Name AS Accounts_Name, " +
                       " " +
                       "	P.Projects_Name, " +
                       " " +
                       "	CS.Contractors_Name, " +
                       " " +
                       "	BI.BudgetItems_Name, " +
                       " " +
                       "	U.Units_Name, " +
                       " " +
                       "	CT.Currencies_Name AS TransactionsCurrencies_Name, " +
                       "	TD.TransactionDetails_CurrencyValue AS Transactions_CurrencyValue, " +
                       " " +
                       "	T.Transactions_CurrencyRate, " +
                       " " +
                       "	BI.BudgetItems_Eliminable AS Transactions_Eliminable,  " +
                       "	 " +
                       "	CAST( " +
                       "		CASE " +
                       "			WHEN T.Transactions_Planned = 1 " +
                       "			THEN 0 " +
                       "			ELSE " +
                       "				CASE " +
                       "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "					THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                       "					ELSE 0  " +
                       "				END " +
                       "		END " +
                       "	AS REAL) AS Transactions_IncomeActualValue, " +
                       " " +
                       "	CAST( " +
                       "		CASE " +
                       "			WHEN T.Transactions_Planned = 1 " +
                       "			THEN 0 " +
                       " " +
                       "			ELSE " +
                       "				CASE " +
                       "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "					THEN 0 " +
                       "					ELSE TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                       "				END " +
                       "		END " +
                       "	AS REAL) AS Transactions_OutcomeActualValue, " +
                       " " +
                       "	CAST( " +
                       "		CASE " +
                       "			WHEN T.Transactions_Planned = 0 " +
                       "			THEN 0 " +
                       "			ELSE " +
                       "				CASE " +
                       "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "					THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                       "					ELSE 0 " +
                       "				END " +
                       "		END " +
                       "	AS REAL) AS Transactions_IncomePlannedValue, " +
                       " " +
                       "	CAST( " +
                       "		CASE " +
                       "			WHEN T.Transactions_Planned = 0 " +
                       "			THEN 0 " +
                       "			ELSE " +
                       "				CASE " +
                       "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "					THEN 0 " +
                       " " +
                       "					ELSE TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                       "				END " +
                       "		END " +
                       "	AS REAL) AS Transactions_OutcomePlannedValue, " +
                       " " +
                       " CAST( " +
                       "		CASE " +
                       "			WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "			THEN (-2 * T.Transactions_Planned + 1) * TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  " +
                       "			ELSE 0 " +
                       "		END " +
                       "	AS REAL) AS Transactions_IncomeDeviation, " +
                       " " +
                       " CAST( " +
                       "		CASE " +
                       "			WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "			THEN 0 " +
                       "			ELSE (-2 * T.Transactions_Planned + 1) * TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                       "		END " +
                       "	AS REAL) AS Transactions_OutcomeDeviation " +
                       " " +
                       "  FROM Transactions T " +
                       "	JOIN Currencies CT ON (T.Currencies_ID = CT.Currencies_ID) " +
                       "	JOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
                       "	JOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
                       "	JOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
                       "	JOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) " +
                       "	JOIN TransactionDetails TD ON (TD.Transactions_ID = T.Transactions_ID) " +
                       "	JOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID) " +
                       "	JOIN Projects P ON (TD.Projects_ID = P.Projects_ID) " +
                       "	JOIN Units U ON (U.Units_ID = TD.Units_ID) " +
                       "	JOIN Contractors CS ON (T.Contractors_ID = CS.Contractors_ID) " +
                       "  WHERE " + whereClause :
                       " SELECT " +
                       "     T.Transactions_ID, " +
                       "	substr(T.Transactions_Date, 1, 4) AS Transactions_PeriodYear, " +
                       " substr(T.Transactions_Date, 1, 4) " +
                       "	|| '-' " +
                       "	|| substr(T.Transactions_Date, 5, 2) " +
                       "		AS Transactions_PeriodMonth, " +
                       "	strftime('%Y-%W', " +
                       "		substr(T.Transactions_Date, 1, 4) || '-' || " +
                       "		substr(T.Transactions_Date, 5, 2) || '-' || " +
                       "		substr(T.Transactions_Date, 7, 2) " +
                       "		) " +
                       "				AS Transactions_PeriodWeek, " +
                       " substr(T.Transactions_Date, 1, 4) " +
                       "	|| '-' " +
                       "	|| substr(T.Transactions_Date, 5, 2) " +
                       "	|| '-' " +
                       "   || substr(T.Transactions_Date, 7, 2) " +
                       "		AS Transactions_PeriodDay, " +
                       "   " +
                       "	substr(T.Transactions_Date, 7, 2) " +
                       "	|| '.' " +
                       "	|| substr(T.Transactions_Date, 5, 2) " +
                       "	|| '.' " +
                       "	|| substr(T.Transactions_Date, 1, 4) " +
                       "	|| ' ' " +
                       "	|| substr(T.Transactions_Time, 9, 2) " +
                       "	|| ':' " +
                       "	|| substr(T.Transactions_Time, 11, 2) " +
                       "	|| ':' " +
                       "	|| substr(T.Transactions_Time, 13, 2) " +
                       "	|| ', ' " +
                       "	|| T.Transactions_CurrencyValue " +
                       "	|| CT.Currencies_Name " +
                       "	|| ', ' " +
                       "	|| BI.BudgetItems_Name " +
                       "	|| ', ' " +
                       "	|| P.Projects_Name " +
                       "	|| ', ' " +
                       "	|| CS.Contractors_Name " +
                       "	|| ', ' " +
                       "	|| U.Units_Name " +
                       "	|| ', ' " +
                       "	|| Transactions_Note " +
                       "		AS Transactions_Name, " +
                       "	TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate AS Transactions_Value, " +
                       " " +
                       "	T.Transactions_Note, " +
                       " " +
                       "	T.Transactions_Planned, " +
                       " " +
                       "	B.Budgets_Name || ', ' || CB.Currencies_Name AS Budgets_Name, " +
                       " " +
                       "	A.Accounts_Name || ', ' || C.Currencies_Name AS Accounts_Name, " +
                       " " +
                       "	P.Projects_Name, " +
                       " " +
                       "	CS.Contractors_Name, " +
                       " " +
                       "	BI.BudgetItems_Name, " +
                       " " +
                       "	U.Units_Name, " +
                       " " +
                       "	CT.Currencies_Name AS TransactionsCurrencies_Name, " +
                       "	TD.TransactionDetails_CurrencyValue AS Transactions_CurrencyValue, " +
                       " " +
                       "	T.Transactions_CurrencyRate, " +
                       " " +
                       "	BI.BudgetItems_Eliminable AS Transactions_Eliminable,  " +
                       "	 " +
                       "	CAST( " +
                       "		CASE " +
                       "			WHEN T.Transactions_Planned = 1 " +
                       "			THEN 0 " +
                       "			ELSE " +
                       "				CASE " +
                       "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "					THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                       "					ELSE 0  " +
                       "				END " +
                       "		END " +
                       "	AS REAL) AS Transactions_IncomeActualValue, " +
                       " " +
                       "	CAST( " +
                       "		CASE " +
                       "			WHEN T.Transactions_Planned = 1 " +
                       "			THEN 0 " +
                       " " +
                       "			ELSE " +
                       "				CASE " +
                       "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "					THEN 0 " +
                       "					ELSE TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                       "				END " +
                       "		END " +
                       "	AS REAL) AS Transactions_OutcomeActualValue, " +
                       " " +
                       "	CAST( " +
                       "		CASE " +
                       "			WHEN T.Transactions_Planned = 0 " +
                       "			THEN 0 " +
                       "			ELSE " +
                       "				CASE " +
                       "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "					THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                       "					ELSE 0 " +
                       "				END " +
                       "		END " +
                       "	AS REAL) AS Transactions_IncomePlannedValue, " +
                       " " +
                       "	CAST( " +
                       "		CASE " +
                       "			WHEN T.Transactions_Planned = 0 " +
                       "			THEN 0 " +
                       "			ELSE " +
                       "				CASE " +
                       "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "					THEN 0 " +
                       " " +
                       "					ELSE TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                       "				END " +
                       "		END " +
                       "	AS REAL) AS Transactions_OutcomePlannedValue, " +
                       " " +
                       " CAST( " +
                       "		CASE " +
                       "			WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "			THEN (-2 * T.Transactions_Planned + 1) * TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  " +
                       "			ELSE 0 " +
                       "		END " +
                       "	AS REAL) AS Transactions_IncomeDeviation, " +
                       " " +
                       " CAST( " +
                       "		CASE " +
                       "			WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
                       "			THEN 0 " +
                       "			ELSE (-2 * T.Transactions_Planned + 1) * TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
                       "		END " +
                       "	AS REAL) AS Transactions_OutcomeDeviation " +
                       " " +
                       "  FROM Transactions T " +
                       "	JOIN Currencies CT ON (T.Currencies_ID = CT.Currencies_ID) " +
                       "	JOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
                       "	JOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
                       "	JOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
                       "	JOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) " +
                       "	JOIN TransactionDetails TD ON (TD.Transactions_ID = T.Transactions_ID) " +
                       "	JOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID) " +
                       "	JOIN Projects P ON (TD.Projects_ID = P.Projects_ID) " +
                       "	JOIN Units U ON (U.Units_ID = TD.Units_ID) " +
                       "	JOIN Contractors CS ON (T.Contractors_ID = CS.Contractors_ID) " +
                       " ");
    }
}
