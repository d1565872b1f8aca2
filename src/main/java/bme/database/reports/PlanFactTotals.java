/*
 * Builds the plan-versus-fact totals report on top of TotalsReportItems by supplying SQL
 * fragments, layouts, bar colours and an export name. The aggregate SQL counts each transaction
 * with a sign taken from Transactions_Planned: planned rows add their amount and actual rows
 * subtract it. Four sums are produced: the part outside the Periods range, the in-range actual
 * amounts, the in-range planned amounts, and the signed total over all rows. The restriction SQL
 * repeats the same sums as non-zero tests, and the row filter keeps summary budget items that are
 * income or outcome but not both.
 */
package bme.database.reports;

import android.content.res.Resources;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItems;
import bme.database.sqlbase.BZEditable;
import bme.ui.view.BZAppColors;

public class PlanFactTotals extends TotalsReportItems {

    /**
     * Цвет фона полосы (при положительном значении)
     *
     * @param res ресурс
     * @return цвет (ARGB)
     */
    @Override
    protected int getBackgroundColorForPositive(Resources res) {

        // A positive value gets the outcome-negative-deviation bar colour, not a positive one;
        // keep the pairing with the negative case below in mind when changing either.
        return BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_NEGATIVE;

    }

    /**
     * Цвет фона полосы (при отрицательном значении)
     *
     * @param res ресурс
     * @return цвет (ARGB)
     */
    @Override
    protected int getBackgroundColorForNegative(Resources res) {
        // A negative value gets the income-positive-deviation bar colour.
        return BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE;
    }

    /**
     * Each term multiplies by factor followed directly by additionalColumns, so both strings must
     * join into one valid SQL expression. (Planned * 2 - 1) is +1 for planned rows and -1 for
     * actual rows, assuming the flag is 0 or 1. For example, a planned row of 100 inside the
     * period gives StartValue 100 - 100 = 0, OutcomeValue 100 and FinalValue 100. An actual row of
     * 40 in the period gives StartValue 0, IncomeValue 40 and FinalValue -40.
     */
    @Override
    protected String getSQLQueryAggregates(BZEditable editable, String factor, String additionalColumns) {
        return
                " SUM(" +
                "  \t(T.Transactions_Planned * 2  - 1) *" + factor + additionalColumns +
                " \t- " +
                " \tCASE" +
                " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                " \t\t\tTHEN (T.Transactions_Planned * 2  - 1) *" + factor + additionalColumns +
                "\t\t\tELSE 0" +
                " \t\tEND" +
                " ) AS Transactions_StartValue," +
                "  SUM(" +
                "  \tCASE" +
                " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                " \t\t\tTHEN (1 - T.Transactions_Planned) * " + factor + additionalColumns +
                "\t\t\tELSE 0" +
                " \t\tEND" +
                " ) AS Transactions_IncomeValue," +
                "  SUM(" +
                "  \tCASE" +
                " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                " \t\t\tTHEN T.Transactions_Planned *" + factor + additionalColumns +
                "\t\t\tELSE 0" +
                " \t\tEND" +
                " ) AS Transactions_OutcomeValue," +
                "  SUM(" +
                " (T.Transactions_Planned * 2  - 1) *" + factor + additionalColumns +
                ") AS Transactions_FinalValue ";
    }

    /**
     * Returns a condition built from the same sums used in getSQLQueryAggregates, so the two
     * methods must stay in step.
     */
    @Override
    protected String getSQLQueryAggregatesRestrictions(BZEditable editable, String factor, String additionalColumns) {
        // In periodical mode a row passes only if its in-period actual or in-period planned sum is
        // non-zero. Amounts outside the range do not keep it.
        if (isModePeriodical(getMode())) {
            return
                    " SUM(" +
                            "  \tCASE" +
                            " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                            " \t\t\tTHEN (1 - T.Transactions_Planned) * " + factor + additionalColumns +
                            "\t\t\tELSE 0" +
                            " \t\tEND" +
                            " ) <> 0 " +
                            " OR " +
                            " SUM(" +
                            "  \tCASE" +
                            " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                            " \t\t\tTHEN T.Transactions_Planned *" + factor + additionalColumns +
                            "\t\t\tELSE 0" +
                            " \t\tEND" +
                            " ) <> 0 ";
        } else {
            // In other modes a row passes if any of the four aggregates is non-zero, so one with
            // only out-of-range activity still appears.
            return
                    " SUM(" +
                            "  \t(T.Transactions_Planned * 2  - 1) *" + factor + additionalColumns +
                            " \t- " +
                            " \tCASE" +
                            " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                            " \t\t\tTHEN (T.Transactions_Planned * 2  - 1) *" + factor + additionalColumns +
                            "\t\t\tELSE 0" +
                            " \t\tEND" +
                            " ) <> 0 " +
                            " OR " +
                            " SUM(" +
                            "  \tCASE" +
                            " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                            " \t\t\tTHEN (1 - T.Transactions_Planned) * " + factor + additionalColumns +
                            "\t\t\tELSE 0" +
                            " \t\tEND" +
                            " ) <> 0 " +
                            " OR " +
                            " SUM(" +
                            "  \tCASE" +
                            " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                            " \t\t\tTHEN T.Transactions_Planned *" + factor + additionalColumns +
                            "\t\t\tELSE 0" +
                            " \t\tEND" +
                            " ) <> 0 " +
                            " OR " +
                            " SUM(" +
                            " (T.Transactions_Planned * 2  - 1) *" + factor + additionalColumns +
                            ") <> 0 ";

        }
    }

    @Override
    public int getGroupViewItemResource() {
        return R.layout.report_plan_fact_totals_group;
    }

    @Override
    public int getChildViewItemResource() {
        return R.layout.report_plan_fact_totals_child;
    }

    @Override
    public int getEmptyDescriptionResourceId() {
        return R.string.content_plan_implementation;
    }

    /**
     * Fixed base name used for exported files, independent of the UI language.
     */
    @Override
    protected String getExportStableFileName() {
        return "PlanImplementation";
    }

    //IsIncome or IsOutcome
    @Override
    protected String getSQLQueryRestrictions() {
        // The flags must add up to exactly 1, which excludes items marked both income and outcome
        // as well as items marked neither, provided the flags hold 0 or 1.
        return "BI.BudgetItems_IsSummary = 1 AND (BI.BudgetItems_IsIncome + BI.BudgetItems_IsOutcome = 1)";
    }
}
