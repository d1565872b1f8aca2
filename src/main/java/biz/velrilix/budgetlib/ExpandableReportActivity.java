/*
 * Shows budget reports as swipeable pages, building one TunableReportPagerView per BudgetType
 * through a single factory that both createView overloads call. The base report activity then
 * pushes filters and saved settings into each page through applyFilters and loadSettings. Both of
 * these cast the page back to TunableReportPagerView, so they rely on every page coming from
 * createReportView. The options menu combines the shared home, reports, calculator and help menus
 * with a CSV export item, and dispatches a selected item to each handler in turn.
 */
package biz.velrilix.budgetlib;

import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import bme.activity.activities.BaseReportActivity;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewsreportbase.TunableReportPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.ListViewSetting;
import bme.ui.menu.MenuCalculator;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuHome;
import bme.ui.menu.MenuReports;

import org.json.JSONObject;

public class ExpandableReportActivity extends BaseReportActivity {
	
	/**
	 * The budget type's ID is used as both the view id and the master id, and its name becomes the
	 * page caption.
	 */
	private ExportablePagerView createReportView(String adapterName, BudgetType item, BZFilters filters){
		TunableReportPagerView view = new TunableReportPagerView(this);
		view.setId(item.getID());
		view.setCaption(item.getName());
		view.instaniateAdapter(adapterName);
		view.setFilters(filters);
		view.setMasterId(item.getID());
		view.setSupportActionMode(true);
		return view;
	}

	@Override
	protected ExportablePagerView createView(Class<?> adapterClass, BudgetType item, BZFilters filters) {
		return createReportView(adapterClass.getName(), item, filters);
	}

	@Override
	protected ExportablePagerView createView(int adapterId, String adapterName, BudgetType item, BZFilters filters) {
		// The adapterId is not used here; only the adapter name chooses the adapter, just as the
		// class-based overload passes the class name.
		return createReportView(adapterName, item, filters);
	}

	@Override
	protected void applyFilters(ExportablePagerView view, BZFilters filters) {
		((TunableReportPagerView) view).setRange(filters);
		((TunableReportPagerView) view).setFilters(filters);
	}

	@Override
	protected void loadSettings(ExportablePagerView view, DatabaseHelper dbHelper, ListViewSetting settings, BZFilters filters, JSONObject options) {
		((TunableReportPagerView) view).loadSettings(dbHelper, settings, filters, options);
	}

	@Override
	protected boolean isStoringSettingsInPreferenceSupported() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Menu add other menu items
		MenuHome.onCreateOptionsMenu(this, menu, 5,false);
		MenuReports.onCreateOptionsMenu(this, menu, 10,false);
		MenuCalculator.onCreateOptionsMenu(this, menu, 10);
		MenuHelp.onCreateOptionsMenu(this, menu, 20,true);
		// The string resource id is also the menu item id, which onOptionsItemSelected compares
		// against. Order 200 places the item after the shared menus, which are added with orders 5
		// to 20.
		MenuItem item = menu.add(0, R.string.menu_objects_export_to_csv, 200, R.string.menu_objects_export_to_csv);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Export is checked first, then home and help. Report menu items get the current page's
		// custom condition when the page is a TunableReportPagerView, and only its filters
		// otherwise.
		if (item.getItemId() == R.string.menu_objects_export_to_csv){
			export();
		} else if (MenuHome.onOptionsItemSelected(this, item)){
		} else if (MenuHelp.onOptionsItemSelected(this, 0, item)){
		} else if (TunableReportPagerView.class.isAssignableFrom(this.getCurrentView().getClass())) {
			IExpandableAdapter adapter = ((TunableReportPagerView)this.getCurrentView()).getIExpandableAdapter();
			if (MenuReports.onOptionsItemSelected(this, item, adapter.getCustomCondition(), adapter.getFilters())){
			} else {
				return super.onOptionsItemSelected(item);
			}
		} else if (MenuReports.onOptionsItemSelected(this, item, ((FilterablePagerView)this.getCurrentView()).getFilters())){
		} else {
			return super.onOptionsItemSelected(item);
		}
		// Items handled above return true; unhandled ones go to super.
		return true;
	}

}
