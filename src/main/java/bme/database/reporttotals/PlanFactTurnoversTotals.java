package bme.database.reporttotals;

/**
 * Checked totals of a plan/fact row: actual and planned income and outcome.
 */
public class PlanFactTurnoversTotals extends ExpandableReportTotals
{
	public double mIncomeActualValue;
	public double mOutcomeActualValue;
	public double mIncomePlannedValue;
	public double mOutcomePlannedValue;

	@Override
	public void init()
	{
		super.init();
		mIncomeActualValue = 0;
		mOutcomeActualValue = 0;
		mIncomePlannedValue = 0;
		mOutcomePlannedValue = 0;
	}
}
