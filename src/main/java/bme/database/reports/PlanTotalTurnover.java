/*
 * One row of the planned totals report, whose children are a PlanTotalTurnovers list made by
 * instaniateChildren.
 */
package bme.database.reports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItem;

import java.util.LinkedHashMap;

public class PlanTotalTurnover extends TotalsReportItem<PlanTotalTurnovers>
{
	// Public constructor
	public PlanTotalTurnover()
	{
		super();
	}

	// Overridden methods
	@Override
	protected void initFields( Context context, final String mExportType, LinkedHashMap<String, String> mFields )
	{
		// Starts from an empty map, and only the "export" type fills it, mapping six field names
		// in column order to localized captions. Any other type gets no fields.
		mFields.clear();

		if( mExportType.equals( "export" ) )
		{
			mFields.put( "mName", context.getString( R.string.name ) );
			mFields.put( "mCurrency", context.getString( R.string.bz_currency ) );
			mFields.put( "mStartValue", context.getString( R.string.content_description_opening_balance ) );
			mFields.put( "mOutcomeValue", context.getString( R.string.content_description_outcome ) );
			mFields.put( "mIncomeValue", context.getString( R.string.content_description_income ) );
			mFields.put( "mFinalValue", context.getString( R.string.content_description_closing_balance ) );
		}
	}

	@Override
	protected PlanTotalTurnovers instaniateChildren()
	{
		// Each call returns a new list.
		return new PlanTotalTurnovers();
	}
}
