package bme.database.reports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItem;

import java.util.LinkedHashMap;

/**
 * Row of the debts report (Debts, whose object class is its own name less the final "s"): the
 * opening balance, income, outcome and closing balance of a summary budget item.
 */
public class Debt extends TotalsReportItem<Debts> {

    @Override
    protected Debts instaniateChildren() {
        return new Debts();
    }

    /**
     * Only the export gets columns, in the order of the debts query.
     */
    @Override
    protected void initFields(Context context, String purpose, LinkedHashMap<String, String> fields) {
        fields.clear();

        if (purpose.equals("export")) {
            fields.put("mName", context.getString(R.string.name));
            fields.put("mCurrency", context.getString(R.string.bz_currency));
            fields.put("mStartValue", context.getString(R.string.content_description_opening_balance));
            fields.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
            fields.put("mIncomeValue", context.getString(R.string.content_description_income));
            fields.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
        }
    }
}
