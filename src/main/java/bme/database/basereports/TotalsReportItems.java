/*
 * Loads the totals report from the Transactions table. The SQL computes start, income, outcome and
 * final sums against a Periods join and keeps only summary budget items. While rows are read from
 * the cursor, the smallest and largest final values are tracked. The bars in this list adapter's
 * group and child views scale against them, and so does TotalsReportItem.bindViewHolder through
 * the public getters. beforeGetCondition switches the date filter off in context and
 * afterGetCondition resets it, so the two calls must bracket condition building.
 */
package bme.database.basereports;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import java.text.DecimalFormat;

/**
 * Report with start, income, outcome and final values of transactions.
 * report_totals_group is used for group rows and
 * report_totals_child is used for child rows
 */
public class TotalsReportItems extends ExpandableReportItems {

	/**
	 * Both bounds are reset to 0 before each load, so the minimum is never above 0 and the maximum
	 * never below it. For example, finals of 10 and 40 give a minimum of 0 and a maximum of 40.
	 */
	private double mMinFinalValue;
	private double mMaxFinalValue;
	private boolean mDateTimeFilterValue;
	
  /**
   * These colors are resolved lazily, and a value of 0 means not resolved yet.
   */
  private int mFinalValuePositiveColor;
	private int mFinalValueNegativeColor;

	public TotalsReportItems(){
		setTableName("Transactions");
	}

	@Override
	protected int getDefaultMode(){
		return R.string.bz_budgets;
	}

	@Override
	protected int getDefaultChildrensMode(){
		return R.string.bz_budget_items;
	}

	@Override
	protected String getExportStableFileName(){
		return "BaseTotalsReport";
	}

	@Override
	public void beforeGetCondition(BZFilters filters) {
		// Null filters are ignored, and only an active date filter is switched off for this
		// context.
		if (filters != null){

			BZFilter filter = filters.getFilter("mDateTime");
			if (filter != null && filter.getActive()){
				// date range is applied through the periods join instead
				filter.setActiveInContext(false);
			}

		}
	}

	@Override
	public void afterGetCondition(BZFilters filters) {
		// The context override is cleared whether or not the before-step changed it.
		if (filters != null){
			BZFilter filter = filters.getFilter("mDateTime");
			if (filter != null){
				filter.setActiveInContext(null);
			}
		}
	}

	@Override
	protected String getSQLQueryAggregates(
		BZEditable nullEntity,
		String columnAlias,
		String nl){

	  // The final expression uses the column value rounded to 2 decimals when it differs from
	  // T.Transactions_Value by 0.02 or more in either direction; otherwise it keeps
	  // Transactions_Value. For example, 10.004 against 10.00 keeps 10.00, while 12.50 against
	  // 10.00 gives 12.50. The start value is that amount minus the column value for transactions
	  // inside the period range. Income and outcome sum only in-range values that are positive or
	  // negative respectively.
	  return " SUM( " +
	  " \tCASE " +
		" \t\tWHEN " + columnAlias + nl +
		" - T.Transactions_Value " + nl +
		" >= 0.02 " +
		"\t\tOR " + columnAlias + nl +
		" - T.Transactions_Value " + nl +
		" <= - 0.02 " +
		"\t\tTHEN round(" + columnAlias +
		",2)" + nl +
		" \t\tELSE T.Transactions_Value " + nl +
		" \tEND " +
		" \t- " +
		" \tCASE " +
		"\t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
		"\t\t\tTHEN " + columnAlias + nl +
		"\t\t\tELSE 0 " +
		"\t\tEND " + ") AS Transactions_StartValue, " +

		" SUM( " +
		" \tCASE " +
		"\t\t\tWHEN " + columnAlias + nl +
		"  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
		"\t\t\tTHEN " + columnAlias + nl +
		"\t\t\tELSE 0 " +
		"\t\tEND" + " ) AS Transactions_IncomeValue, " +

		" SUM(" +
		" \tCASE " +
		"\t\t\tWHEN " + columnAlias + nl +
		"  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
		"\t\t\tTHEN " + columnAlias + nl +
		"\t\t\tELSE 0 " +
		"\t\tEND " + ") AS Transactions_OutcomeValue, " +

		" SUM( " +
		" \tCASE " +
		" \t\tWHEN " + columnAlias + nl +
		" - T.Transactions_Value " + nl +
		" >= 0.02 " +
		"\t\t\tOR " + columnAlias + nl +
		" - T.Transactions_Value " + nl +
		" <= - 0.02 " +
		"\t\tTHEN round(" + columnAlias +
		",2)" + nl +
		" \t\tELSE T.Transactions_Value " + nl +
		" \tEND " + ") AS Transactions_FinalValue ";
	}

	@Override
	protected String getTransactionsJoinCondition(){
		// For the transactions join, only transactions at or before the range start are joined to
		// a period.
		return " AS Periods ON (T.Transactions_Time <= Periods.RangeStart)";
	}

	@Override
	protected String getPeriodicalJoinCondition(){
		// For the periodical join, transactions up to the range end are joined, so in-range rows
		// feed income, outcome and final as well.
		return " AS Periods ON (T.Transactions_Time <= Periods.RangeEnd)";
	}

	@Override
	protected String getSQLQueryRestrictions(){
		// Only summary budget items appear in this report.
		return "BI.BudgetItems_IsSummary = 1";
	}

	@Override
	protected void beforeGetObjectsFromResultSet(){
		// Resetting here stops extremes from an earlier load from leaking into this one.
		mMaxFinalValue = 0d;
		mMinFinalValue = 0d;
	}
	
	@Override
	protected BZObject getObjectFromResultSet(Cursor curs,
		DatabaseHelper dbHelper,
		  String tableName, Boolean useLevelCache){

		TotalsReportItem reportItem = (TotalsReportItem) super.getObjectFromResultSet(curs, dbHelper, tableName, useLevelCache);
		// getFinalValue is used, so the bounds follow checked totals when the item has any.
		mMaxFinalValue = Math.max(mMaxFinalValue, reportItem.getFinalValue());
		mMinFinalValue = Math.min(mMinFinalValue, reportItem.getFinalValue());
		return reportItem;

	}

	protected int getBackgroundColorForPositive(Resources resources){
		return BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE;
	}

	protected int getBackgroundColorForNegative(Resources resources){
		return BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE;
	}
	
	private void setBackgroundColors(Context context){
		// Only the negative color is tested, and both colors are resolved together. Subclasses may
		// override the two getBackgroundColorFor methods to choose other colors.
		if (mFinalValueNegativeColor == 0){
			Resources resources = context.getResources();
	    mFinalValueNegativeColor = getBackgroundColorForNegative(resources);
			mFinalValuePositiveColor = getBackgroundColorForPositive(resources);
		}
	}

	protected void setupGroupViewTotalItem(BZExpandableListAdapter adapter, int groupPosition,
				 View convertView, BZNamedObject itemObject, int layoutId){

		setBackgroundColors(adapter.getContext());

		DecimalFormat currencyFormat = adapter.getCurrencyFormat();
		DecimalFormat moneyFormat = adapter.getMoneyFormat();

		TotalsReportItem reportItem = (TotalsReportItem)itemObject;
		// Group rows evaluate checked values before drawing, so the getters below can return
		// checked totals. Child rows skip this step.
		reportItem.evaluateCheckedValues();

		TextView descView = (TextView)convertView.findViewById(R.id.item_desc);

			// The currency line is hidden when the item's currency matches the profile currency,
			// and otherwise shows the long currency name.
			if (getProfileCurrencyId(adapter.getDatabaseHelper()) == reportItem.getCurrency().getID())
				descView.setVisibility(View.GONE);
			else{
				descView.setVisibility(View.VISIBLE);
	      descView.setText(reportItem.getCurrency(adapter.getDatabaseHelper()).getLongName(currencyFormat));
			  descView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
			}

		ViewsHelper.setTextOrGone(convertView,
			R.id.textViewStartValue,
			reportItem.getStartValue(), moneyFormat,
			BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR,
			BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);

		ViewsHelper.setTextOrGone(convertView,
			R.id.textViewOutcomeValue,
			reportItem.getOutcomeValue(), moneyFormat,
			BZAppColors.OUTCOME_TEXT_COLOR);
		ViewsHelper.setTextOrGone(convertView,
			R.id.textViewIncomeValue,
			reportItem.getIncomeValue(), moneyFormat,
			BZAppColors.INCOME_TEXT_COLOR);
		ViewsHelper.setText(convertView,
			R.id.textViewFinalValue,
			reportItem.getFinalValue(), moneyFormat,
			BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR,
			BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);

			// The group bar uses the cached colors and this report's own bounds, with the same
			// sign rule as the text colors.
			BarsLinearLayout barsContainer = (BarsLinearLayout)convertView.findViewById(R.id.layout_group_values);
			barsContainer.setBarMaxWidthRatio(0.9d);
			if (reportItem.getFinalValue() < 0d){
				barsContainer.setBarColor(mFinalValueNegativeColor);
				barsContainer.setBarWidthRatio(reportItem.getFinalValue(), mMinFinalValue);
			} else {
				barsContainer.setBarColor(mFinalValuePositiveColor);
				barsContainer.setBarWidthRatio(reportItem.getFinalValue(), mMaxFinalValue);
			}

	}

	@Override
	public void setupGroupViewItem(BZExpandableListAdapter adapter, int groupPosition,
		 View convertView, BZNamedObject itemObject, int layoutId){

		// The base row is set up first, and the totals fields are then filled over it.
		super.setupGroupViewItem(adapter, groupPosition, convertView, itemObject, layoutId);
		setupGroupViewTotalItem(adapter, groupPosition, convertView, itemObject, layoutId);
	}

	protected void setupChildViewTotalItem(BZExpandableListAdapter adapter, int groupPosition,
		View convertView, BZNamedObject itemObject, int childPosition, int layoutId){

		setBackgroundColors(adapter.getContext());
		
		DecimalFormat currencyFormat = adapter.getCurrencyFormat();
		DecimalFormat moneyFormat = adapter.getMoneyFormat();

		TotalsReportItem reportItem = (TotalsReportItem)itemObject;

		TextView descView = (TextView)convertView.findViewById(R.id.item_desc);

			if (getProfileCurrencyId(adapter.getDatabaseHelper()) == reportItem.getCurrency().getID())
				descView.setVisibility(View.GONE);
			else{
				descView.setVisibility(View.VISIBLE);
	      descView.setText(reportItem.getCurrency(adapter.getDatabaseHelper()).getLongName(currencyFormat));
			  descView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
			}

		ViewsHelper.setTextOrGone(convertView,
				R.id.textViewStartValue,
				reportItem.getStartValue(), moneyFormat,
				BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR,
				BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);

		ViewsHelper.setTextOrGone(convertView,
				R.id.textViewOutcomeValue,
				reportItem.getOutcomeValue(), moneyFormat,
				BZAppColors.OUTCOME_TEXT_COLOR);
		ViewsHelper.setTextOrGone(convertView,
				R.id.textViewIncomeValue,
				reportItem.getIncomeValue(), moneyFormat,
				BZAppColors.INCOME_TEXT_COLOR);
		ViewsHelper.setText(convertView,
				R.id.textViewFinalValue,
				reportItem.getFinalValue(), moneyFormat,
				BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR,
				BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);

			// The child bar lives in a different container from the group bar but is scaled the
			// same way.
			BarsLinearLayout barsContainer = (BarsLinearLayout)convertView
				.findViewById(R.id.layout_child_values); 
			barsContainer.setBarMaxWidthRatio(0.9d);
			if (reportItem.getFinalValue() < 0d){
				barsContainer.setBarColor(mFinalValueNegativeColor);
				barsContainer.setBarWidthRatio(reportItem.getFinalValue(), mMinFinalValue);
			} else {
				barsContainer.setBarColor(mFinalValuePositiveColor);
				barsContainer.setBarWidthRatio(reportItem.getFinalValue(), mMaxFinalValue);
			}

	}

	@Override
	public void setupChildViewItem(BZExpandableListAdapter adapter, int groupPosition,
		View convertView, BZNamedObject itemObject, int childPosition, int layoutId){

		super.setupChildViewItem(adapter, groupPosition, convertView, itemObject,
				childPosition, layoutId);
		setupChildViewTotalItem(adapter, groupPosition, convertView, itemObject,
				childPosition, layoutId);

	}

	@Override
	public int getGroupViewItemResource() {
		// Unlike the flexible item, group and child rows use separate layouts here.
		return R.layout.report_totals_group;
	}

	@Override
	public int getChildViewItemResource() {
		return R.layout.report_totals_child;
	}

	/**
	 * TotalsReportItem.bindViewHolder reads these bounds to scale its bars.
	 */
	public double getMinFinalValue() {
		return mMinFinalValue;
	}

	public double getMaxFinalValue() {
		return mMaxFinalValue;
	}

}
