package bme.database.reporttotals;

/**
 * Checked totals of a totals report row: start and final balances with the turnovers between
 * them.
 */
public class TotalsReportTotals extends ExpandableReportTotals
{
	public double mStartValue;
	public double mIncomeValue;
	public double mOutcomeValue;
	public double mFinalValue;

	@Override
	public void init()
	{
		super.init();
		mStartValue = 0;
		mIncomeValue = 0;
		mOutcomeValue = 0;
		mFinalValue = 0;
	}
}
