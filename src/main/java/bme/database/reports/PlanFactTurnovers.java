/*
 * Builds a plan-versus-actual turnover report over transactions and binds each resulting row to a
 * list view. getSQLQueryAggregates splits every summed amount into four columns by planned flag
 * and sign. While rows are read, beforeGetObjectsFromResultSet zeroes the shared income and
 * outcome deviation extremes and getObjectFromResultSet widens them. Child rows later use those
 * extremes to scale their bars, so the extremes reflect only the rows read before a view is bound.
 * Group and child binding share the same currency caption, colouring and formatting steps, and
 * only child rows draw deviation bars.
 */
package bme.database.reports;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZExpandableListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.ExpandableReportItems;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;

import java.text.DecimalFormat;

public class PlanFactTurnovers extends ExpandableReportItems
{
	// Private data
	private double mMaxIncomeDeviation;
	/**
	 * Together with the neighbouring fields, these are the four deviation extremes of the loaded
	 * rows. They start at 0, so the maxima are never negative and the minima never positive.
	 */
	private double mMinIncomeDeviation;
	private double mMaxOutcomeDeviation;
	private double mMinOutcomeDeviation;
	/**
	 * Colour values are filled once by setColors, and mNegativeColor being 0 marks them as not yet
	 * loaded.
	 */
	private int mIncomeColor;
	private int mOutcomeColor;
	private int mBgDevIncomePositive;
	private int mBgDevIncomeNegative;
	private int mBgDevOutcomePositive;
	private int mBgDevOutcomeNegative;
	private int mNegativeColor;

	// Public constructor
	public PlanFactTurnovers()
	{
		super();

		// Names Transactions as the report's table, and the aggregate SQL refers to transaction
		// rows through the alias T.
		setTableName( "Transactions" );
	}

	// Public methods
	public double getMaxIncomeDeviation()
	{
		return mMaxIncomeDeviation;
	}

	public double getMinIncomeDeviation()
	{
		return mMinIncomeDeviation;
	}

	public double getMaxOutcomeDeviation()
	{
		return mMaxOutcomeDeviation;
	}

	public double getMinOutcomeDeviation()
	{
		return mMinOutcomeDeviation;
	}

	// Overridden methods

	@Override
	public int getEmptyDescriptionResourceId()
	{
		return R.string.content_plan_fact;
	}

	@Override
	public int getGroupViewItemResource()
	{
		return R.layout.report_plan_fact_group;
	}

	@Override
	public int getChildViewItemResource()
	{
		return R.layout.report_plan_fact_child;
	}

	@Override
	protected String getExportStableFileName()
	{
		return "PlanFactTurnover";
	}

	@Override
	protected String getSQLQueryAggregates( BZEditable editable, String prefix, String table )
	{
		// Each of the four SUMs keeps only one planned state and one sign of the amount expression
		// built from prefix and table. Rows with Transactions_Planned = 1 add nothing to the
		// actual columns, rows with 0 add nothing to the planned columns, positive amounts go to
		// income and the rest to outcome. For rows actual +100, actual -40, planned +120 and
		// planned -50, the columns are 100, -40, 120 and -50, so outcome sums are zero or
		// negative.
		return " SUM( " +
				" \tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 1 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN " + prefix + table + "  > 0 " +
				"\t\t\t\t\tTHEN " + prefix + table + "\t\t\t\t\t" +
				"ELSE 0 " +
				"\t\t\t\tEND " +
				"\t\tEND )" +
				" AS Transactions_IncomeActualValue, " +
				" SUM(" +
				" \tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 1 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN " + prefix + table + "  > 0 " +
				"\t\t\t\t\tTHEN 0 " +
				"\t\t\t\t\tELSE " + prefix + table + "\t\t\t\t" +
				"END " +
				"\t\tEND )" +
				" AS Transactions_OutcomeActualValue, " +
				" SUM( " +
				" \tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 0 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN " + prefix + table + " > 0 " +
				"\t\t\t\t\tTHEN " + prefix + table + "\t\t\t\t\t" +
				"ELSE 0 " +
				"\t\t\t\tEND " +
				"\t\tEND )" +
				" AS Transactions_IncomePlannedValue, " +
				" SUM(" +
				" \tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 0 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN " + prefix + table + " > 0 " +
				"\t\t\t\t\tTHEN 0 " +
				"\t\t\t\t\tELSE " + prefix + table + "\t\t\t\t" +
				"END " +
				"\t\tEND )" +
				" AS Transactions_OutcomePlannedValue " +
				"";
	}

	@Override
	protected void beforeGetObjectsFromResultSet()
	{
		// Starts each scan of the result set from zero instead of the previous load's extremes.
		// Because of this start, a report whose income deviations are all negative keeps an income
		// maximum of 0.
		mMaxIncomeDeviation = 0;
		mMinIncomeDeviation = 0;
		mMaxOutcomeDeviation = 0;
		mMinOutcomeDeviation = 0;
	}

	@Override
	protected BZObject getObjectFromResultSet( Cursor cursor, DatabaseHelper helper, String sortOrder, Boolean ascending )
	{
		// The cast needs the base reader to build PlanFactTurnover items, and any other item type
		// throws ClassCastException here.
		PlanFactTurnover res = (PlanFactTurnover) super.getObjectFromResultSet( cursor, helper, sortOrder, ascending );

		// Widens the running extremes with this row, e.g. income deviations 50, -20 and 80 leave
		// the income maximum at 80 and the minimum at -20.
		mMaxIncomeDeviation = Math.max( mMaxIncomeDeviation, res.getIncomeDeviationValue() );
		mMinIncomeDeviation = Math.min( mMinIncomeDeviation, res.getIncomeDeviationValue() );
		mMaxOutcomeDeviation = Math.max( mMaxOutcomeDeviation, res.getOutcomeDeviationValue() );
		mMinOutcomeDeviation = Math.min( mMinOutcomeDeviation, res.getOutcomeDeviationValue() );

		return res;
	}

	private void setColors( Context context )
	{
		// Copies the shared palette only once, testing mNegativeColor as the loaded flag.
		if( mNegativeColor == 0 )
		{
			mNegativeColor = BZAppColors.NEGATIVE_AMOUNT_COLOR;
			mOutcomeColor = BZAppColors.OUTCOME_TEXT_COLOR;
			mIncomeColor = BZAppColors.INCOME_TEXT_COLOR;
			mBgDevOutcomeNegative = BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_NEGATIVE;
			mBgDevOutcomePositive = BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_POSITIVE;
			mBgDevIncomeNegative = BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE;
			mBgDevIncomePositive = BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE;
		}
	}

	@Override
	public void setupGroupViewItem( BZExpandableListAdapter adapter, int groupPosition, View view, BZNamedObject namedObject, int level )
	{
		super.setupGroupViewItem( adapter, groupPosition, view, namedObject, level );

		// Colours must be loaded before any setTextColor below, otherwise the colour fields still
		// hold 0.
		setColors( adapter.getContext() );

		DecimalFormat mCurrencyFormat = adapter.getCurrencyFormat();
		DecimalFormat mMoneyFormat = adapter.getMoneyFormat();

		PlanFactTurnover obj = (PlanFactTurnover) namedObject;

		// Only group rows call this before their values are read, while child rows use the stored
		// values as they are.
		obj.evaluateCheckedValues();

		TextView item_desc = (TextView) view.findViewById( R.id.item_desc );
		// The currency caption shows only when the row's currency differs from the profile
		// currency, and hiding it with GONE also frees its space in the layout.
		if( getProfileCurrencyId( adapter.getDatabaseHelper() ) == obj.getCurrency().getID() )
		{
			item_desc.setVisibility( View.GONE );
		}
		else
		{
			item_desc.setVisibility( View.VISIBLE );
			item_desc.setText( obj.getCurrency( adapter.getDatabaseHelper() ).getLongName( mCurrencyFormat ) );
			item_desc.setTextColor( BZAppColors.SECONDARY_TEXT_COLOR );
		}

		TextView mOutcomeActualValue = (TextView) view.findViewById( R.id.textViewOutcomeActualValue );
		mOutcomeActualValue.setText( mMoneyFormat.format( obj.getOutcomeActualValue() ) );
		mOutcomeActualValue.setTextColor( mOutcomeColor );

		TextView mOutcomePlannedValue = (TextView) view.findViewById( R.id.textViewOutcomePlannedValue );
		mOutcomePlannedValue.setText( mMoneyFormat.format( obj.getOutcomePlannedValue() ) );
		mOutcomePlannedValue.setTextColor( mOutcomeColor );

		TextView mOutcomeDeviationValue = (TextView) view.findViewById( R.id.textViewOutcomeDeviationValue );
		mOutcomeDeviationValue.setText( mMoneyFormat.format( obj.getOutcomeDeviationValue() ) );
		mOutcomeDeviationValue.setTextColor( mOutcomeColor );


		TextView mIncomeActualValue = (TextView) view.findViewById( R.id.textViewIncomeActualValue );
		mIncomeActualValue.setText( mMoneyFormat.format( obj.getIncomeActualValue() ) );
		mIncomeActualValue.setTextColor( mIncomeColor );

		TextView mIncomePlannedValue = (TextView) view.findViewById( R.id.textViewIncomePlannedValue );
		mIncomePlannedValue.setText( mMoneyFormat.format( obj.getIncomePlannedValue() ) );
		mIncomePlannedValue.setTextColor( mIncomeColor );

		TextView mIncomeDeviationValue = (TextView) view.findViewById( R.id.textViewIncomeDeviationValue );
		mIncomeDeviationValue.setText( mMoneyFormat.format( obj.getIncomeDeviationValue() ) );
		mIncomeDeviationValue.setTextColor( mIncomeColor );

		// Deviation texts first get the outcome or income colour and switch to the negative colour
		// only when below zero, so a zero deviation keeps the normal colour.
		if( obj.getOutcomeDeviationValue() < 0 )
		{
			mOutcomeDeviationValue.setTextColor( mNegativeColor );
		}
		if( obj.getIncomeDeviationValue() < 0 )
		{
			mIncomeDeviationValue.setTextColor( mNegativeColor );
		}
	}

	@Override
	public void setupChildViewItem( BZExpandableListAdapter adapter, int groupPosition, View view, BZNamedObject namedObject, int level, int level2 )
	{
		super.setupChildViewItem( adapter, groupPosition, view, namedObject, level, level2 );

		setColors( adapter.getContext() );

		DecimalFormat mCurrencyFormat = adapter.getCurrencyFormat();
		DecimalFormat mMoneyFormat = adapter.getMoneyFormat();

		PlanFactTurnover obj = (PlanFactTurnover) namedObject;

		TextView item_desc = (TextView) view.findViewById( R.id.item_desc );
		// Uses the same currency test as group rows, but without calling evaluateCheckedValues
		// beforehand.
		if( getProfileCurrencyId( adapter.getDatabaseHelper() ) == obj.getCurrency().getID() )
		{
			item_desc.setVisibility( View.GONE );
		}
		else
		{
			item_desc.setVisibility( View.VISIBLE );
			item_desc.setText( obj.getCurrency( adapter.getDatabaseHelper() ).getLongName( mCurrencyFormat ) );
			item_desc.setTextColor( BZAppColors.SECONDARY_TEXT_COLOR );
		}

		TextView mOutcomeActualValue = (TextView) view.findViewById( R.id.textViewOutcomeActualValue );
		mOutcomeActualValue.setText( mMoneyFormat.format( obj.getOutcomeActualValue() ) );
		mOutcomeActualValue.setTextColor( mOutcomeColor );

		TextView mOutcomePlannedValue = (TextView) view.findViewById( R.id.textViewOutcomePlannedValue );
		mOutcomePlannedValue.setText( mMoneyFormat.format( obj.getOutcomePlannedValue() ) );
		mOutcomePlannedValue.setTextColor( mOutcomeColor );

		TextView mOutcomeDeviationValue = (TextView) view.findViewById( R.id.textViewOutcomeDeviationValue );
		mOutcomeDeviationValue.setText( mMoneyFormat.format( obj.getOutcomeDeviationValue() ) );
		mOutcomeDeviationValue.setTextColor( mOutcomeColor );


		TextView mIncomeActualValue = (TextView) view.findViewById( R.id.textViewIncomeActualValue );
		mIncomeActualValue.setText( mMoneyFormat.format( obj.getIncomeActualValue() ) );
		mIncomeActualValue.setTextColor( mIncomeColor );

		TextView mIncomePlannedValue = (TextView) view.findViewById( R.id.textViewIncomePlannedValue );
		mIncomePlannedValue.setText( mMoneyFormat.format( obj.getIncomePlannedValue() ) );
		mIncomePlannedValue.setTextColor( mIncomeColor );

		TextView mIncomeDeviationValue = (TextView) view.findViewById( R.id.textViewIncomeDeviationValue );
		mIncomeDeviationValue.setText( mMoneyFormat.format( obj.getIncomeDeviationValue() ) );
		mIncomeDeviationValue.setTextColor( mIncomeColor );


		BarsLinearLayout mChildOutcomes = (BarsLinearLayout) view.findViewById( R.id.layout_child_outcomes );
		// The 0.90 cap is set before the setBarWidthRatio call on both bars.
		mChildOutcomes.setBarMaxWidthRatio( 0.90 );
		// A negative deviation is scaled against the most negative outcome deviation, and a zero
		// or positive one against the largest, so the value and its reference share a sign. With
		// outcome deviations -30 and -60 loaded, this row passes -30 and -60. When no deviation is
		// positive the maximum is 0, so a zero deviation passes 0 and 0.
		if( obj.getOutcomeDeviationValue() < 0 )
		{
			mOutcomeDeviationValue.setTextColor( mNegativeColor );
			mChildOutcomes.setBarColor( mBgDevOutcomeNegative );
			mChildOutcomes.setBarWidthRatio( obj.getOutcomeDeviationValue(), mMinOutcomeDeviation );
		}
		else
		{
			mChildOutcomes.setBarColor( mBgDevOutcomePositive );
			mChildOutcomes.setBarWidthRatio( obj.getOutcomeDeviationValue(), mMaxOutcomeDeviation );
		}

		BarsLinearLayout mChildIncomes = (BarsLinearLayout) view.findViewById( R.id.layout_child_incomes );
		mChildIncomes.setBarMaxWidthRatio( 0.90 );
		// Income bars follow the same split, against mMinIncomeDeviation or mMaxIncomeDeviation.
		if( obj.getIncomeDeviationValue() < 0 )
		{
			mIncomeDeviationValue.setTextColor( mNegativeColor );
			mChildIncomes.setBarColor( mBgDevIncomeNegative );
			mChildIncomes.setBarWidthRatio( obj.getIncomeDeviationValue(), mMinIncomeDeviation );
		}
		else
		{
			mChildIncomes.setBarColor( mBgDevIncomePositive );
			mChildIncomes.setBarWidthRatio( obj.getIncomeDeviationValue(), mMaxIncomeDeviation );
		}
	}

	// Further protected methods
	@Override
	protected int getDefaultMode()
	{
		// Modes are identified by string resource ids: budgets by default, and budget items for
		// children.
		return R.string.bz_budgets;
	}

	@Override
	protected int getDefaultChildrensMode()
	{
		return R.string.bz_budget_items;
	}
}
