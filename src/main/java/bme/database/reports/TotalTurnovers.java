/*
 * Supplies the SQL pieces for the totals-and-turnovers report: aggregate expressions for the
 * start, income, outcome and final values, a filter that keeps groups with any non-zero aggregate,
 * and fixed row restrictions. Each expression is built by string concatenation around aField, with
 * aQuote appended after each column reference.
 */
package bme.database.reports;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItems;
import bme.database.sqlbase.BZEditable;

public class TotalTurnovers extends TotalsReportItems {
    @Override
    protected String getSQLQueryAggregates(BZEditable aTotals, String aField, String aQuote) {
        // The first CASE picks the amount for each transaction. If aField differs from
        // T.Transactions_Value by 0.02 or more either way, it takes aField rounded to 2 places;
        // otherwise it takes Transactions_Value. For example, 10.005 against 10 gives 10, and
        // 12.34 against 10 gives 12.34. Subtracting in-period amounts turns the sum into the
        // opening balance: a transaction of 50 inside the period adds 50 - 50 = 0, while one
        // before the period adds 50. Income and outcome sum only in-period positive and negative
        // amounts. The final value sums the picked amount for every row, with no date test.
        return " SUM("
                + "  \tCASE"
                + "  \t\tWHEN " + aField + aQuote + " - T.Transactions_Value " + aQuote + " >= 0.02"
                + " \t\tOR " + aField + aQuote + " - T.Transactions_Value " + aQuote + " <= - 0.02"
                + " \t\tTHEN round(" + aField + ",2)" + aQuote
                + " \t\tELSE T.Transactions_Value " + aQuote
                + " \tEND"
                + "  \t-"
                + "  \tCASE"
                + " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd"
                + " \t\t\tTHEN " + aField + aQuote
                + "\t\t\tELSE 0 \t\tEND ) AS Transactions_StartValue, "
                + " SUM("
                + "  \tCASE"
                + " \t\t\tWHEN " + aField + aQuote + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd"
                + " \t\t\tTHEN " + aField + aQuote
                + "\t\t\tELSE 0 \t\tEND ) AS Transactions_IncomeValue, "
                + " SUM("
                + " \tCASE"
                + " \t\t\tWHEN " + aField + aQuote + "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd"
                + " \t\t\tTHEN " + aField + aQuote
                + "\t\t\tELSE 0 \t\tEND ) AS Transactions_OutcomeValue, "
                + " SUM("
                + "  \tCASE"
                + "  \t\tWHEN " + aField + aQuote + " - T.Transactions_Value " + aQuote + " >= 0.02"
                + " \t\t\tOR " + aField + aQuote + " - T.Transactions_Value " + aQuote + " <= - 0.02"
                + " \t\tTHEN round(" + aField + ",2)" + aQuote
                + " \t\tELSE T.Transactions_Value " + aQuote
                + " \tEND ) AS Transactions_FinalValue ";
    }

    @Override
    protected String getSQLQueryAggregatesRestrictions(BZEditable aTotals, String aField, String aQuote) {
        // Repeats the four aggregates, each compared with 0 and joined with OR, so a group passes
        // when any one of them is non-zero. These expressions must change together with
        // getSQLQueryAggregates.
        return " SUM("
                + "  \tCASE"
                + "  \t\tWHEN " + aField + aQuote + " - T.Transactions_Value " + aQuote + " >= 0.02"
                + " \t\tOR " + aField + aQuote + " - T.Transactions_Value " + aQuote + " <= - 0.02"
                + " \t\tTHEN round(" + aField + ",2)" + aQuote
                + " \t\tELSE T.Transactions_Value " + aQuote
                + " \tEND"
                + "  \t-"
                + "  \tCASE"
                + " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd"
                + " \t\t\tTHEN " + aField + aQuote
                + "\t\t\tELSE 0 \t\tEND ) <> 0 "
                + " OR "
                + " SUM("
                + "  \tCASE"
                + " \t\t\tWHEN " + aField + aQuote + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd"
                + " \t\t\tTHEN " + aField + aQuote
                + "\t\t\tELSE 0 \t\tEND ) <> 0 "
                + " OR "
                + " SUM("
                + " \tCASE"
                + " \t\t\tWHEN " + aField + aQuote + "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd"
                + " \t\t\tTHEN " + aField + aQuote
                + "\t\t\tELSE 0 \t\tEND ) <> 0 "
                + " OR "
                + " SUM("
                + "  \tCASE"
                + "  \t\tWHEN " + aField + aQuote + " - T.Transactions_Value " + aQuote + " >= 0.02"
                + " \t\t\tOR " + aField + aQuote + " - T.Transactions_Value " + aQuote + " <= - 0.02"
                + " \t\tTHEN round(" + aField + ",2)" + aQuote
                + " \t\tELSE T.Transactions_Value " + aQuote
                + " \tEND ) <> 0 ";
    }

    @Override
    protected int getDefaultChildrensMode() {
        // Returns a string resource id as the default child grouping mode.
        return R.string.bz_accounts;
    }

    @Override
    public int getEmptyDescriptionResourceId() {
        return R.string.content_totals_and_turnovers;
    }

    @Override
    protected String getExportStableFileName() {
        return "TotalsAndTurnovers";
    }

    @Override
    protected String getSQLQueryRestrictions() {
        // Keeps only accounts whose Accounts_Closed is 0 and budget items flagged as income or as
        // outcome; items with neither flag are left out.
        return    "A.Accounts_Closed = 0 "
                + "AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)";
    }
}
