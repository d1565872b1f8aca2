/*
 * Builds the SQL for a planned totals and turnovers report that counts past actual transactions
 * and future planned ones. getSQLQueryJoin attaches the current local time to every row, and
 * getSQLQueryRestrictions limits rows to open accounts and to income or outcome budget items.
 * getSQLQueryAggregates derives start, income, outcome and final values around the Periods range.
 * getSQLQueryAggregatesRestrictions builds a condition over the same sums that is true only when
 * the figures it tests are not all zero.
 */
package bme.database.reports;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItems;
import bme.database.sqlbase.BZEditable;

public class PlanTotalTurnovers extends TotalsReportItems
{
	// Overridden methods

	@Override public int getEmptyDescriptionResourceId()
	{
		return R.string.content_totals_and_turnovers;
	}

	@Override protected String getSQLQueryJoin()
	{
		// The derived table Dates has exactly one row, and ON (1 = 1) pairs it with every row, so
		// each transaction is compared to the same CurrentTime. strftime with %Y%m%d%H%M%S writes
		// year, month, day, hour, minute and second as fixed-width digits, so after the INTEGER
		// cast a later second gives a larger number.
		return " JOIN " +
				"    ( SELECT " +
				"      \tCAST (" +
				" strftime( '%Y%m%d%H%M%S', 'now', 'localtime' ) " +
				" AS INTEGER) AS CurrentTime " +
				"    ) AS Dates ON (1 = 1) ";
	}

	@Override
	protected String getExportStableFileName()
	{
		return "PlannedTotalsAndTurnovers";
	}

	@Override
	protected String getSQLQueryRestrictions()
	{
		// Rows of closed accounts, and of budget items that are neither income nor outcome, are
		// excluded.
		return "A.Accounts_Closed = 0 AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)";
	}

	@Override
	protected int getDefaultChildrensMode()
	{
		// Children default to the accounts mode.
		return R.string.bz_accounts;
	}

	@Override
	protected String getSQLQueryAggregatesRestrictions( BZEditable item, String prefix, String table )
	{
		// Periodical mode tests only the in-range income and outcome sums, while the other mode
		// also tests the start and final sums. For example, a single past actual +100 dated before
		// RangeStart gives income 0 and outcome 0 but start 100 and final 100. The condition is
		// therefore false in periodical mode and true in the other.
		if( isModePeriodical( getMode() ) )
		{
			return " SUM(" +
					" \tCASE " +
					"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
					"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
					" \tTHEN CASE " +
					"\t\t\tWHEN " + prefix + table + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
					"\t\t\tTHEN " + prefix+table +
					"\t\t\tELSE 0 " +
					"\t\tEND " +
					" \tELSE 0 " +
					" END " +
					") <> 0 " +
					" OR " +
					" SUM(" +
					"\tCASE " +
					"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
					"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
					" \tTHEN CASE " +
					"\t\t\tWHEN " + prefix + table + "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
					"\t\t\tTHEN " + prefix+table +
					"\t\t\tELSE 0 " +
					"\t\tEND " +
					" \tELSE 0 " +
					" END " +
					") <> 0 ";
		}
		else
		{
			return " SUM(" +
					" \tCASE " +
					"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
					"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
					" \tTHEN CASE " +
					" \t\tWHEN " + prefix + table + " - T.Transactions_Value " + table +
					" >= 0.02 " +
					"\t\tOR " + prefix + table + " - T.Transactions_Value " + table + " <= - 0.02 " +
					"\t\tTHEN round(" + prefix + ",2)" + table + " " +
					"\t\tELSE T.Transactions_Value " + table + " " +
					"\tEND " +
					" \tELSE 0 " +
					" END " +
					" \t-" +
					" \tCASE " +
					"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
					"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
					" \tTHEN CASE " +
					"\t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
					"\t\t\tTHEN " + prefix + table +
					"\t\t\tELSE 0 " +
					"\t\tEND " +
					" \tELSE 0 " +
					" END " +
					")  <> 0 " +
					" OR " +
					" SUM(" +
					" \tCASE " +
					"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
					"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
					" \tTHEN CASE " +
					"\t\t\tWHEN " + prefix + table + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
					"\t\t\tTHEN " + prefix+table +
					"\t\t\tELSE 0 " +
					"\t\tEND " +
					" \tELSE 0 " +
					" END " +
					") <> 0 " +
					" OR " +
					" SUM(" +
					"\tCASE " +
					"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
					"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
					" \tTHEN CASE " +
					"\t\t\tWHEN " + prefix + table + "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
					"\t\t\tTHEN " + prefix+table +
					"\t\t\tELSE 0 " +
					"\t\tEND " +
					" \tELSE 0 " +
					" END " +
					") <> 0 " +
					" OR " +
					" SUM(" +
					" \tCASE " +
					"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
					"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
					" \tTHEN CASE " +
					" \t\tWHEN " + prefix + table + " - T.Transactions_Value " + table +
					" >= 0.02 " +
					"\t\t\tOR " + prefix + table + " - T.Transactions_Value " + table + " <= - 0.02 " +
					"\t\tTHEN round(" + prefix + ",2)" + table + " " +
					"\t\tELSE T.Transactions_Value " + table + " " +
					"\tEND " +
					" \tELSE 0 " +
					" END " +
					") <> 0 " +
					"";
		}
	}

	@Override
	protected String getSQLQueryAggregates( BZEditable item, String prefix, String table )
	{
		// Each column sums only the rows passing the same actual-past or planned-future test.
		// FinalValue covers every such row, and StartValue subtracts from the same total the rows
		// whose time lies in the inclusive Periods range, so rows after RangeEnd stay in both
		// start and final. IncomeValue and OutcomeValue split the in-range rows by sign: with
		// eligible rows +100 before the range and +30 and -20 inside it, income is 30 and outcome
		// is -20.
		return " SUM(" +
				" \tCASE " +
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
				" \tTHEN CASE " +
				" \t\tWHEN " + prefix + table + " - T.Transactions_Value " + table +
				" >= 0.02 " +
				"\t\tOR " + prefix + table + " - T.Transactions_Value " + table + " <= - 0.02 " +
				"\t\tTHEN round(" + prefix + ",2)" + table + " " +
				"\t\tELSE T.Transactions_Value " + table + " " +
				"\tEND " +
				" \tELSE 0 " +
				" END " +
				" \t-" +
				" \tCASE " +
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
				" \tTHEN CASE " +
				"\t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
				"\t\t\tTHEN " + prefix + table +
				"\t\t\tELSE 0 " +
				"\t\tEND " +
				" \tELSE 0 " +
				" END " +
				") AS Transactions_StartValue, " +
				" SUM(" +
				" \tCASE " +
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
				" \tTHEN CASE " +
				"\t\t\tWHEN " + prefix + table + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
				"\t\t\tTHEN " + prefix+table +
				"\t\t\tELSE 0 " +
				"\t\tEND " +
				" \tELSE 0 " +
				" END " +
				") AS Transactions_IncomeValue, " +
				" SUM(" +
				"\tCASE " +
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
				" \tTHEN CASE " +
				"\t\t\tWHEN " + prefix + table + "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
				"\t\t\tTHEN " + prefix+table +
				"\t\t\tELSE 0 " +
				"\t\tEND " +
				" \tELSE 0 " +
				" END " +
				") AS Transactions_OutcomeValue, " +
				" SUM(" +
				" \tCASE " +
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) " +
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime) " +
				" \tTHEN CASE " +
				" \t\tWHEN " + prefix + table + " - T.Transactions_Value " + table +
				" >= 0.02 " +
				"\t\t\tOR " + prefix + table + " - T.Transactions_Value " + table + " <= - 0.02 " +
				"\t\tTHEN round(" + prefix + ",2)" + table + " " +
				"\t\tELSE T.Transactions_Value " + table + " " +
				"\tEND " +
				" \tELSE 0 " +
				" END " +
				") AS Transactions_FinalValue " +
				"";
	}
}
