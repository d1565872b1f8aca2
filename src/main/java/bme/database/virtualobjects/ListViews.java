/*
 * Keeps a static catalog that maps numeric view IDs to localized names and to the report, chart or
 * list class behind each ID. The maps are built lazily and separately: names need a Context, while
 * class lookups pass a null one. Each map is filled once, on its first request, and then shared by
 * all instances. IDs below 1000 are reports, 1001 to 1003 are charts, and 10001 and 10002 are
 * transaction lists. The min and max helpers return these bounds for each activity class, and the
 * cursor lists every name in registration order.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.ChartActivity;
import biz.velrilix.budgetlib.PermanentTransactionsActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.chartsmp.DistributionPieDataset;
import bme.database.chartsmp.TotalsLineDataset;
import bme.database.chartsmp.TurnoversStackBarDataset;
import bme.database.reports.BriefTransactions;
import bme.database.reports.Debts;
import bme.database.reports.PaymentSchedules;
import bme.database.reports.PlanFactTotals;
import bme.database.reports.PlanFactTurnovers;
import bme.database.reports.PlanTotalTurnovers;
import bme.database.reports.Summaries;
import bme.database.reports.TotalTurnovers;
import bme.database.reports.Turnovers;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.transactionreports.CurrencyTransactions;
import bme.ui.preferences.BZAppPreferences;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListViews extends BZNamedObjects {

	/**
	 * These stay null until first requested. LinkedHashMap keeps registration order, which sets
	 * the cursor row order and the first-match result of getListViewId.
	 */
	private static HashMap<Long, String> mNames;
	private static HashMap<Long, Class<?>> mClasses;
	private static HashMap<Long, Integer> mModes;

	/**
	 * A flag is cleared when its map already exists, so the add calls fill only the missing map.
	 * For example, after names are built, getListViewClass runs the add calls with needNames
	 * false, which fills mClasses alone and leaves mNames untouched.
	 */
	private static void initialize(Context context, boolean needNames, boolean needClasses) {
		if (needNames) {
			if (mNames == null) {
				mNames = new LinkedHashMap<>();
			} else {
				needNames = false;
			}
		}
		if (needClasses) {
			if (mClasses == null) {
				mClasses = new LinkedHashMap<>();
			} else {
				needClasses = false;
			}
			if (mModes == null) {
				mModes = new LinkedHashMap<>();
			}
		}
		if (needNames || needClasses) {
			add(context, needNames, needClasses, 1, R.string.menu_charts_payments_schedule, PaymentSchedules.class, -1);
			add(context, needNames, needClasses, 2, R.string.menu_charts_plan_fact, PlanFactTurnovers.class, -1);
			add(context, needNames, needClasses, 4, R.string.menu_charts_fact_totals, Debts.class, -1);
			add(context, needNames, needClasses, 5, R.string.menu_charts_plan_fact_totals, PlanFactTotals.class, -1);
			add(context, needNames, needClasses, 6, R.string.menu_charts_totals_and_turnovers, TotalTurnovers.class, -1);
			add(context, needNames, needClasses, 7, R.string.menu_charts_totals_and_turnovers, Turnovers.class, -1);
			add(context, needNames, needClasses, 8, R.string.menu_charts_totals_and_turnovers, PlanTotalTurnovers.class, -1);
			add(context, needNames, needClasses, 9, R.string.menu_charts_summary, Summaries.class, -1);
			add(context, needNames, needClasses, 1001, R.string.menu_charts_pie, DistributionPieDataset.class, -1);
			add(context, needNames, needClasses, 1002, R.string.menu_charts_bar, TurnoversStackBarDataset.class, -1);
			add(context, needNames, needClasses, 1003, R.string.menu_charts_line_plan_fact, TotalsLineDataset.class, -1);
			// The class for 10001 depends on the interface preference when the class map is first
			// built and stays fixed after that.
			if (BZAppPreferences.getInterface(context).equals("1")) {
				add(context, needNames, needClasses, 10001, R.string.bz_transactions, BriefTransactions.class, -1);
			} else {
				add(context, needNames, needClasses, 10001, R.string.bz_transactions, CurrencyTransactions.class, -1);
			}
			add(context, needNames, needClasses, 10002, R.string.bz_permanent_transactions, PermanentTransactions.class, -1);
		}
	}

	/**
	 * Classes not listed here get 0, which pairs with getListViewMaxId's 999 for the report range
	 * 0 to 999. ChartActivity gives 1000 to 9999.
	 */
	public static long getListViewMinId(Class<?> cls) {
		long minID = 0;
		if (cls == ChartActivity.class) {
			minID = 1000;
		}
		if (cls == TransactionsActivity.class) {
			minID = 10001;
		}
		if (cls == PermanentTransactionsActivity.class) {
			minID = 10002;
		}
		return minID;
	}

	public static long getListViewMaxId(Class<?> cls) {
		long maxID = 999;
		if (cls == ChartActivity.class) {
			maxID = 9999;
		}
		if (cls == TransactionsActivity.class) {
			maxID = 10001;
		}
		if (cls == PermanentTransactionsActivity.class) {
			maxID = 10002;
		}
		return maxID;
	}

	/**
	 * Returns the first ID in registration order whose class is exactly cls, or -1. For example,
	 * Turnovers.class gives 7.
	 */
	public static long getListViewId(Class<?> cls, int mode) {
		long id = -1;
		initialize(null, false, true);
		for (Map.Entry<Long, Class<?>> entry : mClasses.entrySet()) {
			if (entry.getValue() == cls) {
				id = entry.getKey();
				break;
			}
		}
		return id;
	}

	private static void add(Context context, boolean needNames, boolean needClasses, long viewID, int nameResourceID, Class<?> cls, int mode) {
		if (needNames) {
			addName(context, viewID, nameResourceID);
		}
		if (needClasses) {
			addClass(context, viewID, cls, mode);
		}
	}

	private static void addName(Context context, long viewID, int nameResourceID) {
		mNames.put(viewID, context.getString(nameResourceID));
	}

	/**
	 * A mode is stored only when it is positive.
	 */
	private static void addClass(Context context, long viewID, Class<?> cls, int mode) {
		mClasses.put(viewID, cls);
		if (mode > 0) {
			mModes.put(viewID, mode);
		}
	}

	/**
	 * Returns the shared cached map itself, so callers see the same instance on every call.
	 */
	public static HashMap<Long, String> getListViewNames(Context context) {
		initialize(context, true, false);
		return mNames;
	}

	public static Class<?> getListViewClass(long viewID) {
		initialize(null, false, true);
		return mClasses.get(viewID);
	}

	public static String getListViewName(Context context, long viewID) {
		initialize(context, true, false);
		return mNames.get(viewID);
	}

	/**
	 * Ignores the selected keys and lists every catalog name.
	 */
	@Override
	protected Cursor getCursor(DatabaseHelper parDatabaseHelper, String parSelectedKeys, String[] parArgs) { // Call to get cursor data object
		final String[] fsCols = {"ListViews_ID",
				"ListViews_Name"};

		MatrixCursor objectsCursor = new MatrixCursor(fsCols);

		initialize(parDatabaseHelper.getContext(), true, false);
		for (Map.Entry<Long, String> entry : mNames.entrySet()) {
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
		return R.string.menu_reports;
	}

	public ListViews() {
		super();
		setTableName("ListViews");
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
