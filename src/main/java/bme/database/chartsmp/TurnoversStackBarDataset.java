package bme.database.chartsmp;

import android.database.Cursor;

import bme.database.basecharts.SeriesBaseChartDataset;
import bme.database.filter.BZFilters;

import com.github.mikephil.charting.data.BarEntry;

/**
 * Stacked bar data set: per group of the current mode and per period, the actual (not planned)
 * income above zero and outcome below it, converted to the chart currency.
 */
public class TurnoversStackBarDataset extends SeriesBaseChartDataset<BarEntry> {

  /**
   * Column 3 is the income and column 4 the outcome; the period RangeID follows at column 5.
   */
  @Override
  protected String getSQLQueryAggregates(BZFilters filters, String valueField, String currencyExpression) {
    return " SUM(CASE WHEN " + valueField + " > 0"
        + " THEN " + valueField + currencyExpression
        + " ELSE 0 END) AS Transactions_IncomeValue,"
        + " SUM(CASE WHEN " + valueField + " < 0"
        + " THEN " + valueField + currencyExpression
        + " ELSE 0 END) AS Transactions_OutcomeValue";
  }

  /**
   * Only actual transactions, the ones a clicked bar opens (planned = false).
   */
  @Override
  protected String getSQLQueryRestrictions() {
    return "T.Transactions_Planned = 0";
  }

  @Override
  protected int getLongPeriodStartIndex() {
    return 5;
  }

  /**
   * The period RangeID is the x value, and the group id, as a string, the entry data that the
   * transactions filter reads.
   */
  @Override
  protected BarEntry createEntry(final Cursor cursor) {
    double[] values = new double[] {
        cursor.getDouble(getFloatValueIndex()),
        cursor.getDouble(getFloatValueIndex() + 1)
    };
    return new BZBarEntry(cursor.getFloat(getLongPeriodStartIndex()), values,
        String.valueOf(cursor.getLong(getLongIdIndex())));
  }

  /**
   * A period without a row gets a bar with the fill value for both income and outcome.
   */
  @Override
  protected BarEntry createEntry(long seriesId, float period, double value) {
    return new BZBarEntry(period, new double[] {value, value}, String.valueOf(seriesId));
  }
}
