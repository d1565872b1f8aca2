/*
 * Represents one report row that carries four transaction totals (start, income, outcome and
 * final), rolls those totals up from its child rows and draws them as text with a proportional
 * bar. The base values come from query columns through the read-only fields map. When the checked
 * totals have a count above zero, the getters return those checked totals instead of the stored
 * fields. evaluateChildTotals adds each child's values, scaled by a currency rate, into a
 * TotalsReportTotals accumulator, while accumulateParentTotals adds child values straight into
 * this item's own fields. bindViewHolder reads the getters and the parent report's min and max
 * final values to size the bar.
 */
package bme.database.basereports;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.reporttotals.TotalsReportTotals;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Abstract report item holding start, income, outcome and final values
 */
public abstract class TotalsReportItem<ChildrensClass extends TotalsReportItems>
				extends ExpandableReportItem<ChildrensClass> {

	/**
	 * Filled from the columns mapped in initDBReadOnlyFieldsMap, so each map key must match one of
	 * these field names exactly.
	 */
	private double mIncomeValue = 0d;
	private double mOutcomeValue = 0d;
	private double mStartValue = 0d;
	private double mFinalValue = 0d;

	@Override
	protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> fieldsMap){
		// The base mappings are added first, and the four totals columns are added on top of them.
		super.initDBReadOnlyFieldsMap(fieldsMap);
		fieldsMap.put("mIncomeValue", "Transactions_IncomeValue");
		fieldsMap.put("mOutcomeValue", "Transactions_OutcomeValue");
		fieldsMap.put("mStartValue", "Transactions_StartValue");
		fieldsMap.put("mFinalValue", "Transactions_FinalValue");
	}

	@Override
	protected ExpandableReportTotals instaniateTotals() {
		// The accumulator must be a TotalsReportTotals, because evaluateChildTotals and every
		// getter cast the totals to that type.
		return new TotalsReportTotals();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected double evaluateChildTotals(ChildrensClass mChildrens,
		BZObject child, ExpandableReportTotals accumTotals) {

		TotalsReportItem<TotalsReportItems> ch = (TotalsReportItem<TotalsReportItems>) child;
		TotalsReportTotals accum = (TotalsReportTotals) accumTotals;

		// The rate converts the child's amounts before they are added, and it is returned so the
		// caller can reuse it.
		double multiplier = getCurrencyTransformRate(ch);

		accum.mIncomeValue += ch.getIncomeValue()*multiplier;
		accum.mOutcomeValue += ch.getOutcomeValue()*multiplier;
		// Income and outcome are always summed, but start and final depend on the mode. Take three
		// periodical children with starts 100, 150, 120 and finals 150, 120, 200: the result is
		// start 100 (taken only while accum.mCount equals 1) and final 200 (the last child
		// overwrites it). In any other mode the same children give start 370 and final 470.
		if (ExpandableReportItems.isModePeriodical(mChildrens.getMode())){
			// periodical mode: start value of the first child, final value of the last one
			if (accum.mCount == 1){
				accum.mStartValue = ch.getStartValue()*multiplier;
			}
			accum.mFinalValue = ch.getFinalValue()*multiplier;
		} else {
			accum.mStartValue += ch.getStartValue()*multiplier;
			accum.mFinalValue += ch.getFinalValue()*multiplier;
		}

		return multiplier;

	}
	
	/**
	 * All four getters follow the same rule: if any checked totals were counted they win,
	 * otherwise the values loaded from the database are returned.
	 */
	public double getIncomeValue(){
		if (getCheckedTotals().mCount > 0)
			return ((TotalsReportTotals)getCheckedTotals()).mIncomeValue;
		else
			return mIncomeValue;
	}

	public double getOutcomeValue(){
		if (getCheckedTotals().mCount > 0)
			return ((TotalsReportTotals)getCheckedTotals()).mOutcomeValue;
		else
			return mOutcomeValue;
	}

	public double getStartValue(){
		if (getCheckedTotals().mCount > 0)
			return ((TotalsReportTotals)getCheckedTotals()).mStartValue;
		else
			return mStartValue;
	}

	public double getFinalValue(){
		if (getCheckedTotals().mCount > 0)
			return ((TotalsReportTotals)getCheckedTotals()).mFinalValue;
		else
			return mFinalValue;
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(View view,
		FlexibleAdapter adapter) {
		// The content view is prepared before the holder is built around it.
		setupContentView(view, adapter);
		return new ViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder,
		int position, List payloads) {

		super.bindViewHolder(adapter, holder, position, payloads);

		BZFlexibleExpandableAdapter flexAdapter = (BZFlexibleExpandableAdapter) adapter;

		View view = ((BZExpandableViewHolder)holder).getContentView();

		DecimalFormat currencyFormat = flexAdapter.getCurrencyFormat();
		DecimalFormat moneyFormat = flexAdapter.getMoneyFormat();
		TotalsReportItems parentReport = (TotalsReportItems) flexAdapter.getExpandableItems();

		// The currency line is hidden when the item's currency equals the profile currency.
		// Otherwise it shows that currency's long name.
		TextView descView = (TextView)view.findViewById(R.id.item_desc);
		if (descView != null){
			if (flexAdapter.getProfileCurrencyId(flexAdapter.getDatabaseHelper()) == getCurrency().getID()) {
				descView.setVisibility(View.GONE);
			} else {
				descView.setVisibility(View.VISIBLE);
				descView.setText(getCurrency(flexAdapter.getDatabaseHelper()).getLongName(currencyFormat));
				descView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
			}
		}

		// Start, outcome and income may be hidden by setTextOrGone, while the final value is
		// always written with setText.
		ViewsHelper.setTextOrGone(view, R.id.textViewStartValue,
			getStartValue(), moneyFormat,
			BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR,
			BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);

		ViewsHelper.setTextOrGone(view, R.id.textViewOutcomeValue,
			getOutcomeValue(), moneyFormat,
			BZAppColors.OUTCOME_TEXT_COLOR);
		ViewsHelper.setTextOrGone(view, R.id.textViewIncomeValue,
			getIncomeValue(), moneyFormat,
			BZAppColors.INCOME_TEXT_COLOR);
		ViewsHelper.setText(view, R.id.textViewFinalValue,
			getFinalValue(), moneyFormat,
			BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR,
			BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);

		// A negative final value is scaled against the parent report's smallest final value, and
		// any other value against its largest. The bar is capped at 90 percent of the width.
		BarsLinearLayout barsContainer = (BarsLinearLayout)view.findViewById(R.id.layout_child_values);
		if (barsContainer != null){
			barsContainer.setBarMaxWidthRatio(0.9d);
			if (getFinalValue() < 0d){
				barsContainer.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE);
				barsContainer.setBarWidthRatio(getFinalValue(), parentReport.getMinFinalValue());
			} else {
				barsContainer.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE);
				barsContainer.setBarWidthRatio(getFinalValue(), parentReport.getMaxFinalValue());
			}
		}

	}


	@Override
	@SuppressWarnings("unchecked")
	protected void accumulateParentTotals(BZObject child,
		double multiplier) {

		// The child's getters are used, so a child's checked totals are summed when it has any,
		// and all four values are summed whatever the mode.
		TotalsReportItem<TotalsReportItems> report = (TotalsReportItem<TotalsReportItems>) child;

		mStartValue += report.getStartValue()*multiplier;
		mFinalValue += report.getFinalValue()*multiplier;
		mIncomeValue += report.getIncomeValue()*multiplier;
		mOutcomeValue += report.getOutcomeValue()*multiplier;

	}

	@Override
	public int getGroupLayoutResource() {
		// Group and child rows share one layout in the flexible adapter.
		return R.layout.flex_report_totals;
	}

	@Override
	public int getChildLayoutResource() {
		return R.layout.flex_report_totals;
	}

	static class ViewHolder extends BZExpandableViewHolder {
		public ViewHolder(View view, FlexibleAdapter adapter) {
			super(view, adapter, true);
		}

	}

}
