package bme.database.reporttotals;

/**
 * Checked totals of a summary row: the totals report values plus the planned, future, connected,
 * excluded and foreign turnovers and the available start balance.
 */
public class SummaryTotals extends TotalsReportTotals
{
	public double mPlannedIncomeValue;
	public double mPlannedOutcomeValue;
	public double mFutureIncomeValue;
	public double mFutureOutcomeValue;
	public double mConnectedIncomeValue;
	public double mConnectedOutcomeValue;
	public double mExcludedIncomeValue;
	public double mExcludedOutcomeValue;
	public double mForeignIncomeValue;
	public double mForeignOutcomeValue;
	public double mAvailableStartValue;

	@Override
	public void init()
	{
		super.init();
		mPlannedIncomeValue = 0;
		mPlannedOutcomeValue = 0;
		mFutureIncomeValue = 0;
		mFutureOutcomeValue = 0;
		mConnectedIncomeValue = 0;
		mConnectedOutcomeValue = 0;
		mExcludedIncomeValue = 0;
		mExcludedOutcomeValue = 0;
		mForeignIncomeValue = 0;
		mForeignOutcomeValue = 0;
		mAvailableStartValue = 0;
	}
}
