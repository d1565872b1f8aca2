package bme.database.reporttotals;

/**
 * Totals of an imported transactions list: the largest absolute amount, which scales the bars.
 */
public class TransactionTotals extends ExpandableReportTotals
{
	public double mMaxValue;

	@Override
	public void init()
	{
		super.init();
		mMaxValue = 0;
	}
}
