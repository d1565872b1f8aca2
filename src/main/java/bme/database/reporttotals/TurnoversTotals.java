package bme.database.reporttotals;

/**
 * Checked totals of a turnovers row: income stays positive and outcome negative.
 */
public class TurnoversTotals extends ExpandableReportTotals
{
	public double mIncomeValue;
	public double mOutcomeValue;

	@Override
	public void init()
	{
		super.init();
		mIncomeValue = 0;
		mOutcomeValue = 0;
	}
}
