/*
 * Adds a reports submenu to an options menu, and turns a chosen report item into an Intent that
 * opens either ExpandableReportActivity or ChartActivity. Each item's ID is its own string
 * resource ID, so the selection handlers can compare the ID against the same constants the menu
 * builder used. The first selection handler reads the date range from the caller's filters and
 * builds a new BZFilters through createChartFilter. The second handler passes the caller's filters
 * and SQL condition straight through. Every launch path adds a "viewId" extra when the current
 * activity is a BaseReportActivity or a ChartActivity.
 */
package bme.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import biz.velrilix.budgetlib.ChartActivity;
import biz.velrilix.budgetlib.ExpandableReportActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.BaseReportActivity;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.reports.Debts;
import bme.database.reports.PaymentSchedules;
import bme.database.reports.PlanFactTotals;
import bme.database.reports.PlanFactTurnovers;
import bme.database.reports.PlanTotalTurnovers;
import bme.database.reports.TotalTurnovers;
import bme.database.reports.Turnovers;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.TransactionType;
import bme.database.virtualobjects.WeekDay;
import bme.utils.android.BZTheme;
import bme.utils.datetime.BZCalendar;

import java.util.Calendar;

public class MenuReports
{
	/**
	 * Builds the submenu. When compact is true, the submenu header is always shown with its text
	 * and gets its icon from MenuHelper. Otherwise it is always shown, takes the trending-up icon
	 * and lacks the with-text flag. Every child item is added with order 0, so items appear in the
	 * order they are added here.
	 */
	public static void onCreateOptionsMenu(Context context, Menu menu, int order, boolean compact)
	{
		SubMenu submenu = menu.addSubMenu(0, 0, order, R.string.menu_reports);
		if (compact)
		{
			MenuItemCompat.setShowAsAction(submenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);		
			MenuHelper.setSubmenuIcon(context, submenu);			
		}	
		else 
		{
			MenuItemCompat.setShowAsAction(submenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		
			BZTheme.setIcon(submenu, context, R.attr.ic_action_action_trending_up, 
					R.drawable.ic_action_action_trending_up);
			
		}
		
		// Each child item's ID equals its title string ID, which is the value
		// onOptionsItemSelected matches on.
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_charts_payments_schedule, 0, R.string.menu_charts_payments_schedule), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_charts_plan_fact, 0, R.string.menu_charts_plan_fact), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_charts_turnovers, 0, R.string.menu_charts_turnovers), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_charts_totals_and_turnovers, 0, R.string.menu_charts_totals_and_turnovers), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_charts_planned_totals_and_turnovers, 0, R.string.menu_charts_planned_totals_and_turnovers), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_charts_fact_totals, 0, R.string.menu_charts_fact_totals), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(submenu.add(0, R.string.menu_charts_plan_fact_totals, 0, R.string.menu_charts_plan_fact_totals), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		// Only the three chart items get icons, which are resolved from a theme attribute with a
		// drawable fallback.
		MenuItem item = submenu.add(0, R.string.menu_charts_pie, 0, R.string.menu_charts_pie);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		BZTheme.setIcon(item, context, R.attr.ic_action_content_pie_chart, R.drawable.ic_action_content_pie_chart);

		item = submenu.add(0, R.string.menu_charts_bar, 0, R.string.menu_charts_bar);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		BZTheme.setIcon(item, context, R.attr.ic_action_content_bar_chart, R.drawable.ic_action_content_bar_chart);

		item = submenu.add(0, R.string.menu_charts_line_plan_fact, 0, R.string.menu_charts_line_plan_fact);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		BZTheme.setIcon(item, context, R.attr.ic_action_content_line_chart, R.drawable.ic_action_content_line_chart);
	}
	
	/**
	 * Handles a selection by taking the active "mDateTime" and "mDateTime_01" calendar values from
	 * the caller's filters, passing null as the default. It then launches the report or chart,
	 * which rebuilds its own filters from those two dates. It returns false only when the item
	 * belongs to another menu, so the caller can try other handlers.
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item, BZFilters filters)
	{
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == R.string.menu_charts_payments_schedule)
		{
			// The payment schedule ignores the filters and covers a fixed window. It runs from the
			// start of today to the end of today plus four weeks, which spans 28 days past today's
			// end.
			Calendar beginTime = BZCalendar.getStartOfCurrentDay();
			Calendar endTime = BZCalendar.getEndOfCurrentDay();
			endTime.add(Calendar.WEEK_OF_YEAR, 4);
			
			viewExpandableReport(activity, itemId, PaymentSchedules.class, beginTime, endTime, null, false);
		}
		else if (itemId == R.string.menu_charts_plan_fact)
		{
			// The trailing arguments are planed and the expand flag. A null planed leaves the
			// "mPlanned" filter added but inactive, and true makes the transaction-type filter
			// active.
			viewExpandableReport(activity, itemId, PlanFactTurnovers.class, 
					filters.getActiveCalendarValue("mDateTime", null), 
					filters.getActiveCalendarValue("mDateTime_01", null), null, true);
		}
		else if (itemId == R.string.menu_charts_turnovers)
		{
			viewExpandableReport(activity, itemId, Turnovers.class, 
					filters.getActiveCalendarValue("mDateTime", null), 
					filters.getActiveCalendarValue("mDateTime_01", null), false, true);
		}
		else if (itemId == R.string.menu_charts_totals_and_turnovers)
		{
			viewExpandableReport(activity, itemId, TotalTurnovers.class,
					filters.getActiveCalendarValue("mDateTime", null), 
					filters.getActiveCalendarValue("mDateTime_01", null), false, false);
		}
		else if (itemId == R.string.menu_charts_planned_totals_and_turnovers)
		{
			viewExpandableReport(activity, itemId, PlanTotalTurnovers.class,
					filters.getActiveCalendarValue("mDateTime", null), 
					filters.getActiveCalendarValue("mDateTime_01", null), null, false);
		}
		else if (itemId == R.string.menu_charts_fact_totals)
		{
			viewExpandableReport(activity, itemId, Debts.class, 
					filters.getActiveCalendarValue("mDateTime", null), 
					filters.getActiveCalendarValue("mDateTime_01", null), false, true);
		}
		else if (itemId == R.string.menu_charts_plan_fact_totals)
		{
			viewExpandableReport(activity, itemId, PlanFactTotals.class, 
					filters.getActiveCalendarValue("mDateTime", null), 
					filters.getActiveCalendarValue("mDateTime_01", null), null, true);
		}
		else if (itemId == R.string.menu_charts_pie)
		{
			// A transactionAmount of -1 makes createChartFilter add an active "less than zero"
			// filter on detail currency value, so the pie only counts negative amounts.
			viewChart (activity, itemId, 
					filters.getActiveCalendarValue("mDateTime", null), 
					filters.getActiveCalendarValue("mDateTime_01", null), -1, false, true);

		}
		else if (itemId == R.string.menu_charts_bar)
		{
			// The bar chart widens the range so that it always spans at least back to
			// getStartOfMonth(end, -2). If the user's start is later than that point, it is moved
			// back; an earlier start is kept. When no active start exists, no widening is done and
			// null is passed on.
			Calendar start = filters.getActiveCalendarValue("mDateTime", null);
			Calendar end = filters.getActiveCalendarValue("mDateTime_01", null);
			
			if (start != null)
			{
				Calendar earliestStart = BZCalendar.getStartOfMonth(end, -2);
				start = start.after(earliestStart)? earliestStart : start;
			}
			
			viewChart (activity, itemId, 
					start, end, -1, false, true);
		}
		else if (itemId == R.string.menu_charts_line_plan_fact)
		{
			// The line chart passes amount 0, so no sign filter is added, and null planed, so plan
			// and fact rows are not split by the planned filter. The transaction-type filter stays
			// inactive here.
			viewChart (activity, itemId, 
					filters.getActiveCalendarValue("mDateTime", null), 
					filters.getActiveCalendarValue("mDateTime_01", null), 0, null, false);
		}
		else result = false;
		return result; 
	}

	/**
	 * Variant for callers that already hold an SQL condition and a filter set. Apart from the
	 * payment schedule, which still builds its own four-week filter, each report receives the
	 * caller's filters unchanged. Charts receive only the filters, with no date rebuilding.
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item, String sqlCondition, BZFilters filters)
	{
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == R.string.menu_charts_payments_schedule)
		{
			Calendar beginTime = BZCalendar.getStartOfCurrentDay();
			Calendar endTime = BZCalendar.getEndOfCurrentDay();
			endTime.add(Calendar.WEEK_OF_YEAR, 4);
			
			viewExpandableReport(activity, itemId, PaymentSchedules.class, beginTime, endTime, null, false);
		}
		else if (itemId == R.string.menu_charts_plan_fact)
		{
			viewExpandableReport(activity, itemId, PlanFactTurnovers.class, sqlCondition, filters);
		}
		else if (itemId == R.string.menu_charts_turnovers)
		{
			viewExpandableReport(activity, itemId, Turnovers.class, sqlCondition, filters);
		}
		else if (itemId == R.string.menu_charts_totals_and_turnovers)
		{
			viewExpandableReport(activity, itemId, TotalTurnovers.class,sqlCondition, filters);
		}
		else if (itemId == R.string.menu_charts_planned_totals_and_turnovers)
		{
			viewExpandableReport(activity, itemId, PlanTotalTurnovers.class,sqlCondition, filters);
		}
		else if (itemId == R.string.menu_charts_fact_totals)
		{
			viewExpandableReport(activity, itemId, Debts.class, sqlCondition, filters);
		}
		else if (itemId == R.string.menu_charts_plan_fact_totals)
		{
			// The "mPlanned" filter is switched off just for this launch. The boolean returned by
			// setActive is stored and passed back afterwards, so the caller's filter set ends as
			// it started. The Intent is dispatched inside startActivity before the restore runs.
			boolean value = filters.setActive("mPlanned", false);
			viewExpandableReport(activity, itemId, PlanFactTotals.class, sqlCondition, filters);
			filters.setActive("mPlanned", value);
		}
		else if (itemId == R.string.menu_charts_pie)
		{
			viewChart (activity, itemId, filters);
		}
		else if (itemId == R.string.menu_charts_bar)
		{
			viewChart (activity, itemId, filters);
		}
		else if (itemId == R.string.menu_charts_line_plan_fact)
		{
			viewChart (activity, itemId, filters);
		}
		else result = false;
		return result; 
	}
	
	/**
	 * Builds the full filter set that reports and charts evaluate against a query using the
	 * aliases T, TD, B, A, C and BI. Each addFilter call takes a key, a label, a column
	 * expression, an alias, an active flag, a condition and an initial value. The date filters are
	 * active only when a date was given. Without a date, each is added inactive and seeded with
	 * the current month's start or end, so the user can switch it on with a sensible default.
	 */
	public static BZFilters createChartFilter(Context context, int transactionAmount, Boolean planed, Calendar dateFrom, Calendar dateTo, boolean mainFilters, boolean expand)
	{
		BZFilters filters = new BZFilters();
		
		if (dateFrom != null) filters.addFilter("mDateTime", context.getString(R.string.date), "Transactions_Time", "T", true,    BZConditions.GREATER_OR_EQUAL, dateFrom);
		else 	   			   filters.addFilter("mDateTime", context.getString(R.string.date), "Transactions_Time", "T", false,   BZConditions.GREATER_OR_EQUAL, BZCalendar.getStartOfCurrentMonth());
		if (dateTo != null) filters.addFilter("mDateTime_01", context.getString(R.string.date), "Transactions_Time", "T", true,    BZConditions.LESS_OR_EQUAL, dateTo);
		else 	   			   filters.addFilter("mDateTime_01", context.getString(R.string.date), "Transactions_Time", "T", false,   BZConditions.LESS_OR_EQUAL, BZCalendar.getEndOfCurrentMonth());		
		
		// The expression rebuilds a YYYY-MM-DD string from the first eight characters of
		// Transactions_Time. strftime can only parse that form, and its 0-based %w result is
		// shifted up by one.
		filters.addFilter("mDateTime_02", context.getString(R.string.bz_dayofweek), 
				// 1- воскресение ... 7 суббота
				"strftime('%w',substr(T.Transactions_Time, 1, 4) || '-' || substr(T.Transactions_Time, 5, 2) || '-' || substr(T.Transactions_Time, 7, 2)) + 1", "", 
				false,  BZConditions.IN, new WeekDay());

		filters.addFilter("mBudgetType", context.getString(R.string.bz_budget_type),         "BudgetTypes_ID",   	"B", false, BZConditions.IN, new BudgetType());
		filters.addFilter("mBudget",     context.getString(R.string.bz_budget), 	         "Budgets_ID",       	"B", false, BZConditions.IN, new Budget());
		filters.addFilter("mAccount",    context.getString(R.string.bz_account), 	     "Accounts_ID",      	"A", false, BZConditions.IN, new Account());
		
		// Item, project, unit, contractor, currency, amount-sign, planned and note filters are
		// added only when mainFilters is true. All callers in this class pass true.
		if (mainFilters)
		{
			filters.addFilter("mBudgetItem",     context.getString(R.string.bz_budget_item), "BudgetItems_ID", 		"TD", false, BZConditions.IN, new BudgetItem());
			filters.addFilter("mProject",        context.getString(R.string.bz_project), 	 "Projects_ID", 		"TD", false, BZConditions.IN, new Project());
			filters.addFilter("mUnit",           context.getString(R.string.bz_unit), 	     "Units_ID", 			"TD", false, BZConditions.IN, new Unit());
			filters.addFilter("mContractor",     context.getString(R.string.bz_contractor),  "Contractors_ID", 		"T", false, BZConditions.IN, new Contractor());
			filters.addFilter("mCurrency",       context.getString(R.string.bz_currency),    "Currencies_ID", 		"C", false, BZConditions.IN, new Currency());
			
			// The sign of transactionAmount picks the condition: negative gives LESS 0, positive
			// gives GREATER 0, and zero adds no "mCurrencyValue" filter at all.
			if (transactionAmount < 0)  filters.addFilter("mCurrencyValue", context.getString(R.string.transaction_currency_value),  "TransactionDetails_CurrencyValue",  "TD", true, 
					BZConditions.LESS, 0);
			else if (transactionAmount > 0) filters.addFilter("mCurrencyValue", context.getString(R.string.transaction_currency_value),  "TransactionDetails_CurrencyValue",  "TD", true,
					BZConditions.GREATER, 0);
			
			// A given planed value becomes an active EQUAL filter. With null, an inactive filter
			// set to false is still added, so callers can later toggle "mPlanned" by key as the
			// second selection handler does.
			if (planed != null)
					 filters.addFilter("mPlanned",     context.getString(R.string.transaction_planned), "Transactions_Planned",  "T", true, BZConditions.EQUAL, planed);
			else     filters.addFilter("mPlanned",     context.getString(R.string.transaction_planned), "Transactions_Planned",  "T", false, BZConditions.EQUAL, false);
			
			filters.addFilter("mNote", context.getString(R.string.note), "Transactions_Note || ' ' || TD.TransactionDetails_Note", "T", false, BZConditions.LIKE, "");
		}

		TransactionType transactionType = new TransactionType();
		
		// Category 3 is included in the default selection only when some budget type marks shared
		// transactions; otherwise only category 1 is selected.
		if (new BudgetTypes().hasMarkSharedTransactions(new DatabaseHelper(context)))
			transactionType.setIDs("1,3");
		else
			transactionType.setIDs("1");
		
		// The CASE assigns each row a category: 3 or 4 for certain cross-budget-type rows,
		// otherwise BudgetItems_Eliminable plus one. For example, a row whose budget item has the
		// same budget type as its budget and Eliminable 0 gets 1 and passes the default IN filter.
		// The expand argument decides whether this filter starts active.
		filters.addFilter("mTransactionsType_virtual", 
				context.getString(R.string.bz_transaction_types), 	
				" CASE    " + 
					"WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID " + 
		           "        AND BTBI.BudgetTypes_MarkSharedTransactions = 1" +  
		           "        AND Masters.ID <> B.BudgetTypes_ID " +
		           "\t\t AND BI.BudgetItems_Eliminable = 0" +
		          "\tTHEN 3   " + 
				  "WHEN BI.BudgetTypes_ID <> B.BudgetTypes_ID " + 
		          "        AND BTBI.BudgetTypes_MarkSharedTransactions = 1 " +  
		          "\t\t AND BI.BudgetItems_Eliminable = 0" +
		          "\tTHEN 4" +
				  "\tELSE BI.BudgetItems_Eliminable + 1 END", 
				"", expand, BZConditions.IN, transactionType);
		return filters;
	}
	
	/**
	 * Launches the expandable report with the caller's SQL condition and filters as extras. The
	 * report class is sent by name so the activity can pick the report type.
	 */
	private static void viewExpandableReport(Context context, int itemId, Class<?> obj, String sqlCondition, BZFilters filters)
	{
		Intent intent = new Intent(context, ExpandableReportActivity.class);
		intent.putExtra("className", obj.getName());
		intent.putExtra("sqlCondition", sqlCondition);
		intent.putExtra("Filters", filters);
		intent.putExtra("titleId", itemId);		
		
		// isAssignableFrom acts like instanceof here, including subclasses. If the context is
		// neither of these activity types, no "viewId" extra is added.
		if (BaseReportActivity.class.isAssignableFrom(context.getClass()))
			intent.putExtra("viewId", ((BaseReportActivity)context).getCurrentView().getId());
		else if (ChartActivity.class.isAssignableFrom(context.getClass()))
			intent.putExtra("viewId", ((ChartActivity)context).getCurrentView().getId());
		
		context.startActivity(intent);			
	}	

	/**
	 * Date-based launcher. It builds a new filter set with no amount sign and every main filter,
	 * and uses transactions as the expand flag for the transaction-type filter. No "sqlCondition"
	 * extra is added on this path.
	 */
	private static void viewExpandableReport(Context context, int itemId, Class<?> obj, Calendar dateFrom, Calendar dateTo, Boolean planed, boolean transactions)
	{
		BZFilters filters = createChartFilter(context, 0, planed, dateFrom, dateTo, true, transactions);  
		
		Intent intent = new Intent(context, ExpandableReportActivity.class);
		intent.putExtra("className", obj.getName());
		intent.putExtra("Filters", filters);
		intent.putExtra("titleId", itemId);

		if (BaseReportActivity.class.isAssignableFrom(context.getClass()))
			intent.putExtra("viewId", ((BaseReportActivity)context).getCurrentView().getId());
		else if (ChartActivity.class.isAssignableFrom(context.getClass()))
			intent.putExtra("viewId", ((ChartActivity)context).getCurrentView().getId());
		
		context.startActivity(intent);			
	}

	/**
	 * Builds a fresh filter set from the dates and flags, then opens ChartActivity. The chart type
	 * is conveyed only through "titleId", the menu item's ID.
	 */
	private static void viewChart(Context context, int itemId, Calendar dateFrom, Calendar dateTo, int transactionAmount, Boolean planed, boolean transactions)
	{
		BZFilters filters = createChartFilter(context, transactionAmount, planed, dateFrom, dateTo, true, transactions);  
		
		Intent intent = new Intent(context, ChartActivity.class);
		intent.putExtra("Filters", filters);
		intent.putExtra("titleId", itemId);	
		
		if (BaseReportActivity.class.isAssignableFrom(context.getClass()))
			intent.putExtra("viewId", ((BaseReportActivity)context).getCurrentView().getId());
		else if (ChartActivity.class.isAssignableFrom(context.getClass()))
			intent.putExtra("viewId", ((ChartActivity)context).getCurrentView().getId());
		
		context.startActivity(intent);			
	}

	/**
	 * Opens ChartActivity with the caller's filter set as it stands, so the chart uses whatever
	 * filters the user already has active.
	 */
	private static void viewChart(Context context, int itemId, BZFilters filters)
	{
		Intent intent = new Intent(context, ChartActivity.class);
		intent.putExtra("Filters", filters);
		intent.putExtra("titleId", itemId);	
		
		if (BaseReportActivity.class.isAssignableFrom(context.getClass()))
			intent.putExtra("viewId", ((BaseReportActivity)context).getCurrentView().getId());
		else if (ChartActivity.class.isAssignableFrom(context.getClass()))
			intent.putExtra("viewId", ((ChartActivity)context).getCurrentView().getId());
		
		context.startActivity(intent);			
	}

}
