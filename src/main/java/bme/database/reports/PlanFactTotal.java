/*
 * Totals report item whose children are PlanFactTotals. It labels the outcome column as plan and
 * the income column as fact, both in export headers and in accessibility descriptions.
 */
package bme.database.reports;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.basereports.TotalsReportItem;
import bme.ui.flexibleadapter.BZExpandableViewHolder;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.LinkedHashMap;
import java.util.List;

public class PlanFactTotal extends TotalsReportItem<PlanFactTotals> {

	@Override
	protected PlanFactTotals instaniateChildren() {
		return new PlanFactTotals();
	}

	@Override
	protected void initFields(Context pContext, String pPurpose, LinkedHashMap<String, String> pFieldsMap) {

		// The map is cleared first, so any purpose other than "export" leaves it empty; for export
		// the six fields keep their insertion order, which LinkedHashMap preserves.
		pFieldsMap.clear();

		if (pPurpose.equals("export")) {

			pFieldsMap.put("mName", pContext.getString(R.string.name));
			pFieldsMap.put("mCurrency", pContext.getString(R.string.bz_currency));
			pFieldsMap.put("mStartValue", pContext.getString(R.string.content_description_opening_balance));
			pFieldsMap.put("mOutcomeValue", pContext.getString(R.string.content_description_plan));
			pFieldsMap.put("mIncomeValue", pContext.getString(R.string.content_description_fact));
			pFieldsMap.put("mFinalValue", pContext.getString(R.string.content_description_closing_balance));
		}
	}

	@Override
	public void bindViewHolder(FlexibleAdapter pAdapter, RecyclerView.ViewHolder pViewHolder, int pPosition, List pPayloads) {

		// The base binding runs first so these descriptions replace whatever it set on the two
		// value views; both IDs must exist in the content view, or findViewById returns null.
		super.bindViewHolder (pAdapter, pViewHolder, pPosition, pPayloads);

		BZFlexibleExpandableAdapter adapter = (BZFlexibleExpandableAdapter) pAdapter;
		View view = ((BZExpandableViewHolder) pViewHolder).getContentView();

		TextView TVOutcomeValue = (TextView) view.findViewById(R.id.textViewOutcomeValue);
		TVOutcomeValue.setContentDescription(adapter.getContext().getString(R.string.content_description_plan));
		TextView TVIncomeValue = (TextView) view.findViewById(R.id.textViewIncomeValue);
		TVIncomeValue.setContentDescription(adapter.getContext().getString(R.string.content_description_fact));
	}
}
