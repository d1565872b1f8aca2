/*
 * Report screen that shows one expandable list page per budget for permanent transactions, all
 * built by createReportView. The interface preference chooses between a brief list and a per-type
 * list. Each page's adapter is tied to its budget by the master id and narrowed by the parent
 * filters passed in. The options menu combines the shared home, reports, calculator and help
 * menus. The new-record item opens ObjectEditorActivity with the current page's filters and a
 * default sign of 1.
 */
package biz.velrilix.budgetlib;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.BaseReportActivity;
import bme.activity.views.PermanentTransactionsView;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewslist.ExpandablePagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.reports.BriefPermanentTransactions;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.transactionpermanentreports.PermanentTypes;
import bme.ui.menu.MenuCalculator;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuHome;
import bme.ui.menu.MenuReports;
import bme.ui.preferences.BZAppPreferences;

import org.json.JSONObject;

public class PermanentTransactionsActivity extends BaseReportActivity
{
    //////////////////////////////////////////
    // Private methods
    //////////////////////////////////////////
    private ExportablePagerView createReportView(String classNameReportTransaction, BudgetType budget, BZFilters parentFilters)
    {
        BZExpandableItems objects = null;
        // Only the value "1" selects the brief list; any other value gives PermanentTypes.
        boolean briefInterface = BZAppPreferences.getInterface(this).equals("1");
        if (briefInterface)
        {
            objects = new BriefPermanentTransactions();
        }
        else
        {
            objects = new PermanentTypes();
        }

        PermanentTransactionsView view = new PermanentTransactionsView(this);
        // The page takes its id and caption from the budget, so each budget gets a distinct page.
        view.setId(budget.getID());
        view.setCaption(budget.getName());

        // The adapter is created with no query id or condition. Rows are narrowed only by the
        // budget as master id and by parentFilters.
        IExpandableAdapter adapter = view.instantiateAdapter(objects, "", "");
        adapter.setMasterId(budget.getID());
        view.setSupportActionMode(true);
        adapter.setParentFilters(parentFilters);

        return view;
    }

    //////////////////////////////////////////
    // Protected methods
    //////////////////////////////////////////
    @Override
    protected ExportablePagerView createView(Class<?> viewClass, BudgetType budget, BZFilters filters)
    {
        // Both createView overloads go through createReportView, so every page is built the same
        // way.
        return createReportView(viewClass.getName(), budget, filters);
    }

    @Override
    protected ExportablePagerView createView(int reportID, String classNameReportTransaction, BudgetType budget, BZFilters filters)
    {
        return createReportView(classNameReportTransaction, budget, filters);
    }

    /**
     * The cast requires the page to be an ExpandablePagerView.
     */
    @Override
    protected void applyFilters(ExportablePagerView view, BZFilters filters)
    {
        ((ExpandablePagerView) view).setFilters(filters);
    }

    /**
     * Left empty, so stored list-view settings are not applied to these pages.
     */
    @Override
    protected void loadSettings(ExportablePagerView view, DatabaseHelper databaseHelper, ListViewSetting listViewSetting, BZFilters filters, JSONObject extras)
    {

    }

    @Override
    protected boolean isStoringSettingsInPreferenceSupported()
    {
        // Для транзакций запоминание настроечных значений в настройках не реализовано
        return false;
    }

    //////////////////////////////////////////
    // Public methods
    //////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Home
        int groupId = 5;
        // Group ids: home 5, reports and calculator share 10, help 20.
        MenuHome.onCreateOptionsMenu(this, menu, groupId, false);

        // Exports
        groupId = 10;
        MenuReports.onCreateOptionsMenu(this, menu, groupId, false);

        // Calculator
        groupId = 10;
        MenuCalculator.onCreateOptionsMenu(this, menu, groupId);

        // Help
        groupId = 20;
        MenuHelp.onCreateOptionsMenu(this, menu, groupId, true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The new-transaction item is keyed by a string resource id used as the menu item id.
        switch (item.getItemId())
        {
            case R.string.menu_transactions_new:
                newIncome();
                return true;

            default:
                 // Each handler returns true when it consumed the item, so the empty statements
                 // stop the chain at the first one that does, and the method then returns true. If
                 // none handles it, the base class decides. The reports handler receives the
                 // current page's filters, which requires that page to be a FilterablePagerView.
                 if (MenuHelp.onOptionsItemSelected(this, 0, item)); // Help
                else if (MenuHome.onOptionsItemSelected(this, item)); // Home
                else if (MenuReports.onOptionsItemSelected(this, item, ((FilterablePagerView) getCurrentView()).getFilters())); // Reports
                else return super.onOptionsItemSelected(item);
                return true;
        }
    }

    // Создаение новой транзакции в текущем бюджете
    private void newIncome()
    {
        // Works on the page currently shown. If it has no adapter yet, nothing happens.
        ExpandablePagerView view = (ExpandablePagerView) getCurrentView();
        IExpandableAdapter adapter = view.getAdapter();
        if (adapter != null)
        {
            BZFilters filters = adapter.getFilters();

            // Gives the new record a default mSign of 1 through the filters handed to the editor.
            filters.addDefaultValue("mSign", 1);

            // The editor gets the adapter's object class, objectID -1 rather than an existing id,
            // "edit" mode and the filters above.
            Intent intent = new Intent(this, ObjectEditorActivity.class);
            intent.putExtra("className", adapter.getObjectClassName());
            intent.putExtra("objectID", -1L);
            intent.putExtra("activityID", "edit");
            intent.putExtra("parentFilters", filters);
            // Started for a result under REQUEST_REFRESH_DATA, the request code the result comes
            // back with.
            startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        }
    }
}
