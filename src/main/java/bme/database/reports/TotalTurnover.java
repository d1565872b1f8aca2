/*
 * Describes one row of the totals-and-turnovers report. All value handling is inherited from
 * TotalsReportItem; this class only names its child collection type and the columns it exports.
 */
package bme.database.reports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItem;

import java.util.LinkedHashMap;

public class TotalTurnover extends TotalsReportItem<TotalTurnovers> {

    /**
     * Creates the TotalTurnovers instance used as this item's child collection.
     */
    @Override
    protected TotalTurnovers instaniateChildren() {
        return new TotalTurnovers();
    }
    /**
     * Заполнение массива полей для указанного назначения (экспорт)
     *
     * @param aFilterFields - таблица полей
     */
    @Override
    protected void initFields(Context context, String aPurpose, LinkedHashMap<String, String> aFilterFields) {
        // Cleared first, so any purpose other than "export" leaves the map empty; the insertion
        // order sets the order of the export columns.
        aFilterFields.clear();

        if (aPurpose.equals("export")) {
            aFilterFields.put("mName", context.getString(R.string.name));
            aFilterFields.put("mCurrency", context.getString(R.string.bz_currency));
            aFilterFields.put("mStartValue", context.getString(R.string.content_description_opening_balance));
            aFilterFields.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
            aFilterFields.put("mIncomeValue", context.getString(R.string.content_description_income));
            aFilterFields.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
        }
    }
}
