/*
 * Supplies the SQL fragments for a totals report of debt budget items. For each group it sums an
 * opening value, increases and decreases inside the period, and a closing value, and it filters
 * out groups where these sums are zero. The aggregate and restriction strings repeat the same CASE
 * expressions, so a change to one must be copied into the other. Only budget items flagged as
 * summary, income and outcome at once are counted.
 */
package bme.database.reports;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItems;
import bme.database.sqlbase.BZEditable;

public class Debts extends TotalsReportItems {

	/*
	 * Expression in the SQL call SUM for calculating aggregates. To avoid duplication.
	 */
	@Override
	protected String getSQLQueryAggregates(BZEditable pCaller, String pFieldFrom, String pFieldTo) {
		// Each amount is the pFieldFrom expression followed by pFieldTo. When it differs from
		// T.Transactions_Value by 0.02 or more in either direction, its value rounded to two
		// places is used; otherwise the stored transaction value is kept, so 10.015 against 10.00
		// keeps 10.00 while 10.03 gives 10.03. The start value is that amount minus the movement
		// inside the period: a final 100 with +30 inside the period starts at 70. Income sums the
		// positive amounts and outcome the negative amounts dated inside the period.
		return " SUM( "
				+ " 	CASE "
				+ " 		WHEN " + pFieldFrom + pFieldTo + " - T.Transactions_Value " + pFieldTo + " >= 0.02 "
				+ " 		OR " + pFieldFrom + pFieldTo + " - T.Transactions_Value " + pFieldTo + " <= - 0.02 "
				+ " 		THEN round(" + pFieldFrom + ",2)" + pFieldTo
				+ " 		ELSE T.Transactions_Value " + pFieldTo
				+ " 	END "
				+ " 	- "
				+ " 	CASE "
				+ " 			WHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
				+ " 			THEN " + pFieldFrom + pFieldTo
				+ "			ELSE 0 "
				+ " 		END "
				+ " ) AS Transactions_StartValue, "
				+ " SUM( "
				+ " 	CASE "
				+ " 			WHEN " + pFieldFrom + pFieldTo + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
				+ " 			THEN " + pFieldFrom + pFieldTo
				+ "			ELSE 0 "
				+ " 		END "
				+ " ) AS Transactions_IncomeValue, "
				+ " SUM( "
				+ "	CASE "
				+ " 			WHEN " + pFieldFrom + pFieldTo + "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
				+ " 			THEN " + pFieldFrom + pFieldTo
				+ "			ELSE 0 "
				+ " 		END "
				+ " ) AS Transactions_OutcomeValue, "
				+ " SUM( "
				+ " 	CASE "
				+ " 		WHEN " + pFieldFrom + pFieldTo + " - T.Transactions_Value " + pFieldTo + " >= 0.02 "
				+ " 			OR " + pFieldFrom + pFieldTo + " - T.Transactions_Value " + pFieldTo + " <= - 0.02 "
				+ " 		THEN round(" + pFieldFrom + ",2)" + pFieldTo
				+ " 		ELSE T.Transactions_Value " + pFieldTo
				+ " 	END "
				+ " ) AS Transactions_FinalValue ";
	}

	/*
	 * Expression in the SQL call SUM for conditions __by which__ the grouping. To avoid duplication.
	 */
	@Override
	protected String getSQLQueryAggregatesRestrictions(BZEditable pCaller, String pFieldFrom, String pFieldTo) {
		// In a periodical mode a group stays only if it has non-zero income or outcome within the
		// period. In any other mode a non-zero start, income, outcome or final sum is enough, so a
		// group holding an old unchanged balance still shows.
		return isModePeriodical(getMode()) ?
				" SUM( "
				+ "	CASE "
				+ " 			WHEN " + pFieldFrom + pFieldTo + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
				+ " 			THEN " + pFieldFrom + pFieldTo
				+ "			ELSE 0 "
				+ " 		END "
				+ " ) <> 0  OR "
				+ " SUM( "
				+ "	CASE "
				+ " 			WHEN " + pFieldFrom + pFieldTo + "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
				+ " 			THEN " + pFieldFrom + pFieldTo
				+ "			ELSE 0 "
				+ " 		END "
				+ " ) <> 0 "
				:

				" SUM( "
						+ " 	CASE "
						+ " 		WHEN " + pFieldFrom + pFieldTo + " - T.Transactions_Value " + pFieldTo + " >= 0.02 "
						+ " 		OR " + pFieldFrom + pFieldTo + " - T.Transactions_Value " + pFieldTo + " <= - 0.02 "
						+ " 		THEN round(" + pFieldFrom + ",2)" + pFieldTo
						+ " 		ELSE T.Transactions_Value " + pFieldTo
						+ " 	END "
						+ " 	- "
						+ " 	CASE "
						+ " 			WHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
						+ " 			THEN " + pFieldFrom + pFieldTo
						+ "			ELSE 0 "
						+ " 		END "
						+ " ) <> 0  OR "
						+ " SUM( "
						+ " 	CASE "
						+ " 			WHEN " + pFieldFrom + pFieldTo + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
						+ " 			THEN " + pFieldFrom + pFieldTo
						+ "			ELSE 0 "
						+ " 		END "
						+ " ) <> 0 "
						+ " OR "
						+ " SUM( "
						+ "	CASE "
						+ " 			WHEN " + pFieldFrom + pFieldTo + "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
						+ " 			THEN " + pFieldFrom + pFieldTo
						+ "			ELSE 0 "
						+ " 		END "
						+ " ) <> 0 "
						+ " OR "
						+ " SUM( "
						+ " 	CASE "
						+ " 		WHEN " + pFieldFrom + pFieldTo + " - T.Transactions_Value " + pFieldTo + " >= 0.02 "
						+ " 			OR " + pFieldFrom + pFieldTo + " - T.Transactions_Value " + pFieldTo + " <= - 0.02 "
						+ " 		THEN round(" + pFieldFrom + ",2)" + pFieldTo
						+ " 		ELSE T.Transactions_Value " + pFieldTo
						+ " 	END "
						+ " )  <> 0 ";
	}

	@Override
	protected String getSQLQueryRestrictions() {
		// All three flags must be 1, so a budget item with only one of income or outcome set is
		// not counted as a debt here.
		return "BI.BudgetItems_IsSummary = 1 "
				+ " AND BI.BudgetItems_IsIncome  = 1"
				+ " AND BI.BudgetItems_IsOutcome = 1";
	}

	@Override
	public int getEmptyDescriptionResourceId() {
		return R.string.content_debts;
	}
	
	@Override
	protected String getExportStableFileName() {
		return "Debts";
	}
}
