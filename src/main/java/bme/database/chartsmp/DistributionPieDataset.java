package bme.database.chartsmp;

import bme.database.basecharts.PieBaseChartDataset;
import bme.database.filter.BZFilters;

/**
 * Pie data set: how the actual (not planned) turnover is distributed over the groups of the
 * current mode, converted to the chart currency.
 */
public class DistributionPieDataset extends PieBaseChartDataset {

  /**
   * A slice is a share, so the sum is taken without its sign; the income or outcome filter of
   * the view keeps the summed values of one sign.
   */
  @Override
  protected String getSQLQueryAggregates(BZFilters filters, String valueField, String currencyExpression) {
    return " ABS(SUM(" + valueField + currencyExpression + ")) AS Transactions_Value";
  }

  /**
   * Only actual transactions, the ones a clicked slice opens (planned = false).
   */
  @Override
  protected String getSQLQueryRestrictions() {
    return "T.Transactions_Planned = 0";
  }
}
