/*
 * Shows a single transactions list without tabs. The view is built either from the launching
 * intent's condition, query id and parent filters, or from a stored list setting looked up by id.
 * Both paths pick the list type from the interface preference and share one view factory that
 * fixes the id and caption. Filters applied later go to the view's range and then to its filters.
 */
package biz.velrilix.budgetlib;

import android.content.Intent;

import bme.activity.activities.BaseViewsActivity;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewslist.RangedExpandablePagerView;
import bme.activity.viewslist.SettingsExpandablePagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.reports.BriefTransactions;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.transactionreports.CurrencyTransactions;
import bme.ui.preferences.BZAppPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

public class TransactionsActivity extends BaseViewsActivity
{
    //////////////////////////////////////////
    // Protected methods
    //////////////////////////////////////////
    @Override
    protected boolean showPagerTabs()
    {
        // No tabs, since each path adds one page.
        return false;
    }

    @Override
    protected void createViews(ArrayList<ExportablePagerView> views, Intent intent)
    {
        // Intent path: one view from the intent extras.
        views.add(createTransactionsView(intent));
    }

    @Override
    protected void createViews(ArrayList<ExportablePagerView> views, long settingID)
    {
        // Settings path: one view configured from the stored setting with this id.
        views.add(createTransactionsView(settingID));
    }

    @Override
    protected void applyFilters(ExportablePagerView view, BZFilters filters)
    {
        // The same filter set is given to setRange and then to setFilters.
        FilterablePagerView e = (FilterablePagerView) view;

        e.setRange(filters);
        e.setFilters(filters);
    }

    //////////////////////////////////////////
    // Private methods
    //////////////////////////////////////////
    private BZExpandableItems instaniateTransactionObjects()
    {
        // The value "1" selects BriefTransactions; any other value gives CurrencyTransactions.
        boolean briefInterface = BZAppPreferences.getInterface(this).equals("1");
        BZExpandableItems objects = null;
        if (briefInterface)
        {
            objects = new BriefTransactions();
        }
        else
        {
            objects = new CurrencyTransactions();
        }

        return objects;
    }

    private RangedExpandablePagerView createTransactionsView()
    {
        // Both paths share this fixed id and caption, whatever the list type.
        SettingsExpandablePagerView view = new SettingsExpandablePagerView(this);
        view.setId(R.id.bz_transactions);
        view.setCaption(getString(R.string.bz_transactions));
        view.setSupportActionMode(true);

        return view;
    }

    private RangedExpandablePagerView createTransactionsView(Intent activityIntent)
    {
        BZExpandableItems objects = instaniateTransactionObjects();
        RangedExpandablePagerView view = createTransactionsView();

        // Absent extras come back as null and are passed on as such.
        String sqlCondition = activityIntent.getStringExtra("sqlCondition");
        String queryID = activityIntent.getStringExtra("queryID");
        BZFilters parentFilters = activityIntent.getParcelableExtra("parentFilters");

        IExpandableAdapter adapter = view.instantiateAdapter(objects, queryID, sqlCondition);
        adapter.setParentFilters(parentFilters);

        // The adapter's filters become the view's initial filters
        view.setInitialFilters(adapter.getFilters());

        return view;
    }

    private RangedExpandablePagerView createTransactionsView(long settingID)
    {
        BZExpandableItems objects = instaniateTransactionObjects();
        RangedExpandablePagerView view = createTransactionsView();

        // Unlike the intent path, no query id or condition is given.
        IExpandableAdapter adapter = view.instantiateAdapter(objects, null, null);

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        ListViewSetting listViewSetting = new ListViewSetting();
        // A row is treated as loaded only if getID() is above 0. Otherwise the view keeps its
        // defaults and the adapter gets no parent filters.
        listViewSetting.selectID(dbHelper, settingID);
        if (listViewSetting != null && listViewSetting.getID() > 0)
        {
            // Установка фильтров
            BZFilters filters = listViewSetting.getFilters();
            JSONObject extras = listViewSetting.getExtras();
            try
            {
                // Any exception from loading the settings is printed and swallowed, so the stored
                // filters below still reach the adapter.
                view.loadSettings(dbHelper, listViewSetting, filters, extras);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // The stored filters are given to the adapter as parent filters only after the view's
            // settings are loaded.
            adapter.setParentFilters(filters);
        }

        return view;
    }
}
