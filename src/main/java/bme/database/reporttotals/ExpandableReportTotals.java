package bme.database.reporttotals;

/**
 * Totals of the checked children of a report row. Subclasses add their sums and clear them in
 * init, so the totals are rebuilt from scratch on every evaluation.
 */
public class ExpandableReportTotals
{
	/**
	 * Number of checked children the sums were built for.
	 */
	public int mCount;

	public void init()
	{
		mCount = 0;
	}
}
