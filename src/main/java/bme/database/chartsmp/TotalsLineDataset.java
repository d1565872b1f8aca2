/*
 * Supplies SQL fragments and join conditions for per-period totals of actual and planned values.
 * It turns each result row into an actual point and, while mPlanVisible is set, a plan point in a
 * separate series. The mDateTime filter value sets the cutoff between actual and planned
 * transactions in the plan sum.
 */
package bme.database.chartsmp;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.basecharts.LineBaseChartDataset;
import bme.database.basecharts.SeriesBaseChartDataset;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Summary line data set.
 * <p/>
 */
public class TotalsLineDataset extends LineBaseChartDataset {
  private boolean mPlanVisible = true;
  private String mPlanName;
  private boolean mDateTimeFilterValue;

  /**
   * Switches an active mDateTime filter off in the current context only. afterGetCondition clears
   * that override with null, so each call here needs the matching call once the condition is
   * built.
   */
  @Override
  public void beforeGetCondition(BZFilters filters) {
    if (filters != null) {
      BZFilter dateTimeFilter = filters.getFilter("mDateTime");
      if (dateTimeFilter != null && dateTimeFilter.getActive()) {
        dateTimeFilter.setActiveInContext(false);
      }
    }
  }

  @Override
  public void afterGetCondition(BZFilters filters) {
    if (filters != null) {
      BZFilter dateTimeFilter = filters.getFilter("mDateTime");
      if (dateTimeFilter != null) {
        dateTimeFilter.setActiveInContext(null);
      }
    }

  }

  /**
   * The series ID is the row's ID plus indicatorId, so the actual and plan points of one row go to
   * separate series: row ID 7 gives series 7 for actuals and 100007 for plans. The first point of
   * a series creates it, labelled with the row name plus the suffix; later points join the
   * existing series.
   */
  private void addEntry(Context context, List<SeriesBaseChartDataset<Entry>.BZSeries> dataSets, Cursor cursor, double value, long indicatorId, String suffix) {
    long seriesId = cursor.getLong(getLongIdIndex()) + indicatorId;
    float rangeStart = cursor.getFloat(getLongPeriodStartIndex());
    BZDoubleEntry entry = new BZDoubleEntry(rangeStart, value, String.valueOf(seriesId));
    if (entry != null) {
      String label = cursor.getString(getStringNameIndex()) + suffix;
      SeriesBaseChartDataset.BZSeries series = getSeries(dataSets, seriesId);
      if (series == null) {
        series = new SeriesBaseChartDataset.BZSeries(seriesId, label);
        dataSets.add(series);
      }
      series.add(entry);
    }
  }

  /**
   * Builds the suffix once from the summary_plan string, or from "Plan" when no resources are
   * available, and prefixes a dash, giving for example "-Plan".
   */
  private String getPlanName(Context context) {
    if (mPlanName == null) {
      Resources resources = context.getResources();
      if (resources != null) {
        mPlanName = resources.getString(R.string.summary_plan);
      } else {
        mPlanName = "Plan";
      }
      mPlanName = "-" + mPlanName;
    }
    return mPlanName;
  }

  /**
   * Column 4 holds the plan total, which feeds the offset series only while mPlanVisible is set.
   */
  @Override
  protected void setDatasetFromCursor(Context context, List<SeriesBaseChartDataset<Entry>.BZSeries> dataSets, Cursor cursor) {
    addEntry(context, dataSets, cursor, cursor.getDouble(getFloatValueIndex()), 0, "");
    if (mPlanVisible) {
      addEntry(context, dataSets, cursor, cursor.getDouble(4), 100000, getPlanName(context));
    }
  }

  /**
   * Transactions_Value adds only unplanned rows. Transactions_PlannedValue adds unplanned rows up
   * to the cutoff time and planned rows after it; the cutoff is the active mDateTime filter value,
   * or "0". Per row, the computed formula replaces the stored value only when the two differ by
   * 0.02 or more: a stored 10.01 against a formula of 10.00 keeps 10.01, while a stored 10.05
   * against 10.00 uses round(10.00, 2).
   */
  @Override
  protected String getSQLQueryAggregates(BZFilters filters, String formula, String round) {
    String timeValue = "0";
    if (filters != null) {
      timeValue = filters.getActiveFilterValue("mDateTime", "0");
    }
    return " SUM( "
        + " CASE WHEN T.Transactions_Planned = 0 "
        + " THEN CASE "
        + " WHEN " + formula + round + " - T.Transactions_Value " + round + " >= 0.02 "
        + " OR " + formula + round + " - T.Transactions_Value " + round + " <= - 0.02 "
        + " THEN round(" + formula + ",2)" + round
        + " ELSE T.Transactions_Value " + round
        + " END "
        + "      ELSE 0 END) AS Transactions_Value," + " "
        + "SUM( "
        + " CASE WHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= " + timeValue + ") "
        + "     OR (T.Transactions_Planned = 1 AND T.Transactions_Time > " + timeValue + ") "
        + " THEN CASE "
        + " WHEN " + formula + round + " - T.Transactions_Value " + round + " >= 0.02 "
        + " OR " + formula + round + " - T.Transactions_Value " + round + " <= - 0.02 "
        + " THEN round(" + formula + ",2)" + round
        + " ELSE T.Transactions_Value " + round
        + " END "
        + "      ELSE 0 END ) AS Transactions_PlannedValue";
  }

  /**
   * Drops groups whose two sums are both zero, using the same per-row choice between formula and
   * stored value; filters must be non-null here.
   */
  @Override
  protected String getSQLQueryAggregatesRestrictions(BZFilters filters, String formula, String round) {
    String timeValue = filters.getActiveFilterValue("mDateTime", "0");
    return " SUM( "
        + " CASE WHEN T.Transactions_Planned = 0 "
        + " THEN CASE "
        + " WHEN " + formula + round + " - T.Transactions_Value " + round + " > 0.02 "
        + " OR " + formula + round + " - T.Transactions_Value " + round + " < - 0.02 "
        + " THEN round(" + formula + ",2)" + round
        + " ELSE T.Transactions_Value " + round
        + " END "
        + "      ELSE 0 END) <> 0" + " "
        + "OR SUM( "
        + " CASE WHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= " + timeValue + ") "
        + "     OR (T.Transactions_Planned = 1 AND T.Transactions_Time > " + timeValue + ") "
        + " THEN CASE "
        + " WHEN " + formula + round + " - T.Transactions_Value " + round + " > 0.02 "
        + " OR " + formula + round + " - T.Transactions_Value " + round + " < - 0.02 "
        + " THEN round(" + formula + ",2)" + round
        + " ELSE T.Transactions_Value " + round
        + " END "
        + "      ELSE 0 END ) <> 0";
  }

  /**
   * In the budget item, contractor and unit modes, when no mBudgetItem filter is active, the
   * incoming condition is replaced entirely by one that selects summary items marked both income
   * and outcome.
   */
  @Override
  protected String getSelectQuery(Context context, BZFilters filters, String condition) {
    int mode = getMode();
    if (mode == R.string.bz_budget_items || mode == R.string.bz_contractors || mode == R.string.bz_units) {

      BZFilter budgetFilter = filters.getFilter("mBudgetItem");
      if (budgetFilter == null || !budgetFilter.getActive()) {
        condition = "BI.BudgetItems_IsSummary = 1 "
            + " AND BI.BudgetItems_IsIncome  = 1"
            + " AND BI.BudgetItems_IsOutcome = 1";
      }
    }
    return super.getSelectQuery(context, filters, condition);
  }

  public boolean getPlanVisible() {
    return mPlanVisible;
  }

  public void setPlanVisible(boolean planVisible) {
    this.mPlanVisible = planVisible;
  }

  @Override
  protected int getLongPeriodStartIndex() {
    return 5;
  }

  /**
   * Joins each period to every transaction at or before the period's end, so a period's sums can
   * cover all earlier transactions, not just those inside it.
   */
  @Override
  protected String getPeriodicalJoinCondition() {
    return " AS Periods ON (T.Transactions_Time <= Periods.RangeEnd)";
  }

  @Override
  protected String getSQLQueryRestrictions() {
    return "A.Accounts_Closed = 0 AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)";
  }

  /**
   * Compares against RangeStart instead, taking the transactions at or before the start of each
   * period.
   */
  @Override
  protected String getTransactionsJoinCondition() {
    return " AS Periods ON (T.Transactions_Time <= Periods.RangeStart)";
  }

}
