/*
 * Keeps a static, lazily built catalog that maps period IDs to localized names, with the same IDs
 * that Period.getPeriodStart and getPeriodEnd understand. The cursor lists every entry in catalog
 * order. getPeriodsPositions exposes the IDs in that same order so a list position can be turned
 * back into a period ID. The names are resolved once, with the first context passed in.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Periods extends BZNamedObjects {

	/**
	 * Stays null until the first call that supplies a context. Insertion order is the display
	 * order.
	 */
	private static LinkedHashMap<Long, String> mPeriods;

	private static void initializePeriods(Context context) {
		if (mPeriods == null) {
			mPeriods = new LinkedHashMap<>();
			// The order runs from previous year down to previous day, then from current day up to
			// current year.
			mPeriods.put(16L, context.getString(R.string.menu_period_submenu_last_year));
			mPeriods.put(15L, context.getString(R.string.menu_period_submenu_last_halfyear));
			mPeriods.put(14L, context.getString(R.string.menu_period_submenu_last_quarter));
			mPeriods.put(13L, context.getString(R.string.menu_period_submenu_last_month));
			mPeriods.put(12L, context.getString(R.string.menu_period_submenu_last_week));
			mPeriods.put(11L, context.getString(R.string.menu_period_submenu_last_day));
			mPeriods.put(1L, context.getString(R.string.menu_period_submenu_current_day));
			mPeriods.put(2L, context.getString(R.string.menu_period_submenu_current_week));
			// CURRENT_MONTH holds 3, matching case 3 in Period.
			mPeriods.put(CURRENT_MONTH, context.getString(R.string.menu_period_submenu_current_month));
			mPeriods.put(4L, context.getString(R.string.menu_period_submenu_current_quarter));
			mPeriods.put(5L, context.getString(R.string.menu_period_submenu_current_halfyear));
			mPeriods.put(6L, context.getString(R.string.menu_period_submenu_current_year));
		}
	}

	public static HashMap<Long, String> getPeriods(Context context) {
		initializePeriods(context);
		return mPeriods;
	}

	/**
	 * Returns a fresh list whose index maps to an ID: index 0 is 16 and index 8 is 3.
	 */
	public static ArrayList<Long> getPeriodsPositions(Context context) {
		initializePeriods(context);
		return new ArrayList<>(mPeriods.keySet());
	}

	public static long CURRENT_MONTH = 3;

	/**
	 * Ignores the selected keys and lists every period.
	 */
	@Override
	protected Cursor getCursor(DatabaseHelper parDatabaseHelper, String parSelectedKeys, String [] parArgs) { // Call to get cursor data object
		final String[] fsCols = {"Periods_ID",
				"Periods_Name"};

		MatrixCursor objectsCursor = new MatrixCursor(fsCols);

		initializePeriods(parDatabaseHelper.getContext());
		for (Map.Entry<Long, String> entry : mPeriods.entrySet()) {
			objectsCursor.addRow(new Object[]{entry.getKey(), entry.getValue()});
		}

		return objectsCursor;
	}

	@Override
	protected void closeDatabase(DatabaseHelper parDatabaseHelper) {

	}

	@Override
	protected String getTableAliasForField(String parFieldCode) {
		return "";
	}

	@Override
	protected String getSelectQuery(DatabaseHelper parDatabaseHelper, BZEditable parObjects, String parFilter, String parOrder) {
			return "SELECT * from WeekDays";
	}

	@Override
	public int getTitleId() {
		return R.string.bz_permanent_type;
	}

	public Periods() {
		super();
		setTableName("Periods");
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
