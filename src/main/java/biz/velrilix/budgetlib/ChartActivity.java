/*
 * Shows charts as swipeable pages, one per budget type. Pages are built either from a saved list
 * view setting or from filters and a chart-kind title resource passed in the intent; with neither,
 * a shortcut dialog picks a setting first. The page adapter is created in createRetainObject, kept
 * across recreation through the LockedActivity retain hooks and reattached in restoreRetainObject,
 * while beforeSaveInstance stores the current page position. Menu items, child-activity results,
 * export and back presses all act on the page the ViewPager currently shows, and refresh results
 * are summed into the activity result.
 */
package biz.velrilix.budgetlib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.LockedActivity;
import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.dialogs.ShortcutCreateDialog;
import bme.activity.views.GettingStartedView;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewschart.BarChartView;
import bme.activity.viewschart.CombinedChartView;
import bme.activity.viewschart.LineChartView;
import bme.activity.viewschart.PieChartView;
import bme.activity.viewschartbase.SettingsChartPagerView;
import bme.activity.viewschartbase.TunableChartPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.chartsmp.DistributionPieDataset;
import bme.database.chartsmp.TurnoversStackBarDataset;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZObjectsSQLQueryListener;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.ListViews;
import bme.ui.menu.MenuCalculator;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuHome;
import bme.ui.menu.MenuReports;
import bme.utils.android.BZTheme;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChartActivity extends LockedActivity {

    /**
     * Set in createRetainObject, in the shortcut dialog callback or in restoreRetainObject; null
     * until one of them runs, which getCurrentView checks.
     */
    private ViewsPageAdapter<ExportablePagerView> mPagerAdapter;

    /**
     * Running total of positive refresh result codes reported with setResult; starts at
     * RESULT_CANCELED, which is 0.
     */
    private int mResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResult = RESULT_CANCELED;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuHome.onCreateOptionsMenu(this, menu, 5, false);
        MenuReports.onCreateOptionsMenu(this, menu, 10, false);
        MenuCalculator.onCreateOptionsMenu(this, menu, 10);
        MenuHelp.onCreateOptionsMenu(this, menu, 20, true);

        // The string resource doubles as the item ID, which onOptionsItemSelected compares against
        // to start Export.
        MenuItem item = menu.add(Menu.NONE, R.string.menu_database_export_dropbox, 200, R.string.menu_database_export_dropbox);
        BZTheme.setIcon(item, this, R.attr.ic_action_social_share, R.drawable.ic_action_social_share);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handlers are tried in order: export, home menu, help menu, then report menu with the
        // current page's filters. super is reached only if none of them consumes the item.
        if (item.getItemId() == R.string.menu_database_export_dropbox) {
            Export();
        } else if (!MenuHome.onOptionsItemSelected(this, item)) {
            if (!MenuHelp.onOptionsItemSelected(this, 0, item)) {
                // Tunable chart pages pass their custom condition as well as their filters; any
                // other page is cast to FilterablePagerView and passes its filters alone.
                Class<TunableChartPagerView> chartViewClass = TunableChartPagerView.class;
                ViewPager viewPager = ((ViewPager) findViewById(R.id.pager));
                int current = viewPager.getCurrentItem();
                if (chartViewClass.isAssignableFrom(mPagerAdapter.getView(current).getClass())) {
                    TunableChartPagerView chartView = (TunableChartPagerView) mPagerAdapter.getView(current);
                    if (!MenuReports.onOptionsItemSelected(this, item, chartView.getCustomCondition(), chartView.getFilters())) {
                        return super.onOptionsItemSelected(item);
                    }
                } else if (!MenuReports.onOptionsItemSelected(this, item, ((FilterablePagerView) getCurrentView()).getFilters())) {
                    return super.onOptionsItemSelected(item);
                }
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A positive result code from a data-changing child activity reloads the current page and
        // adds the code to mResult, so two results of 1 report 2 to the caller.
        if (requestCode == ActivityRequestCodes.REQUEST_REFRESH_DATA) {
            if (resultCode > 0) {
                int current = ((ViewPager) findViewById(R.id.pager)).getCurrentItem();
                // The current page is cast to TunableChartPagerView, so these results need a chart
                // page to be showing.
                TunableChartPagerView chartView = (TunableChartPagerView) mPagerAdapter.getView(current);
                chartView.refreshDataAsync((ProgressBar) findViewById(R.id.bottom_sheet_progress_bar));
                mResult += resultCode;
                setResult(mResult, null);
            }
        } else if ((requestCode == ActivityRequestCodes.REQUEST_FILTER_DATA)
                && (resultCode == RESULT_OK)) {
            // Filters returned under the Filters key set both the chart range and its filters
            // before the reload, so the new period and conditions take effect together.
            Bundle bundle = intent.getExtras();
            BZFilters filters = bundle.getParcelable("Filters");
            ViewPager viewPager = ((ViewPager) findViewById(R.id.pager));
            int current = viewPager.getCurrentItem();

            TunableChartPagerView chartView = (TunableChartPagerView) mPagerAdapter.getView(current);
            chartView.setRange(filters);
            chartView.setFilters(filters);
            chartView.refreshDataAsync((ProgressBar) findViewById(R.id.bottom_sheet_progress_bar));
        }
    }

    /**
     * Only tunable chart pages export; on a getting-started page or any other view the call does
     * nothing.
     */
    public void Export() {
        ViewPager viewPager = ((ViewPager) findViewById(R.id.pager));
        int current = viewPager.getCurrentItem();

        ExportablePagerView currentView = mPagerAdapter.getView(current);
        if (currentView instanceof TunableChartPagerView) {
            TunableChartPagerView exportView = (TunableChartPagerView) currentView;
            exportView.export(this);
        }
    }

    /**
     * The page ID is the budget type ID, the kind of value an intent's viewId extra hands to
     * setViewPagerPositionById to pick the opening page. Pie pages start in outcome mode.
     */
    private PieChartView createPieChartView(BudgetType budgetType, BZFilters initialFilters) {
        PieChartView chartView = new PieChartView(this);
        chartView.setId(budgetType.getID());
        chartView.setCaption(budgetType.getName());
        chartView.setFilters(initialFilters);
        chartView.setMode(PieChartView.MODE_OUTCOME);

        return chartView;
    }

    /**
     * Same setup as the pie page, but with the bar chart outcome mode constant.
     */
    private CombinedChartView createCombinedChartView(BudgetType budgetType, BZFilters initialFilters) {
        CombinedChartView chartView = new CombinedChartView(this);
        chartView.setId(budgetType.getID());
        chartView.setCaption(budgetType.getName());
        chartView.setFilters(initialFilters);
        chartView.setMode(BarChartView.MODE_OUTCOME);

        return chartView;
    }

    /**
     * Same setup as the other factories, with no mode set.
     */
    private LineChartView createLineChartView(BudgetType budgetType, BZFilters initialFilters) {
        LineChartView chartView = new LineChartView(this);
        chartView.setId(budgetType.getID());
        chartView.setCaption(budgetType.getName());
        chartView.setFilters(initialFilters);

        return chartView;
    }

    /**
     * Loads the budget types to chart, swapping the default select for the query below before
     * fetching.
     */
    private BudgetTypes getBudgetTypes(DatabaseHelper databaseHelper) {
        BudgetTypes budgetTypes = new BudgetTypes();

        budgetTypes.setSQLQueryListener(new BZObjectsSQLQueryListener() {
            @Override
            public String createSelectQuery(BZObjects objects, String selectParameters) {
                // The inner joins drop budget types with no budget or no account, so those get no
                // page. AllAccountsClosed is 0 when no account is closed, 1 when all are, and NULL
                // otherwise (the CASE has no ELSE): closed flags 1, 0, 1 sum to 2 against a count
                // of 3, giving NULL. Rows are ordered by name.
                String query =
                        "SELECT " +
                                "BT.BudgetTypes_ID, " +
                                "      BT.BudgetTypes_Name, " +
                                "      CASE" +
                                "\t\t\tWHEN SUM(A.Accounts_Closed) = 0 " +
                                "\t\t\tTHEN 0" +
                                "\t\t\tWHEN SUM(A.Accounts_Closed) = SUM(1) " +
                                "\t\t\tTHEN 1 " +
                                "      END AS AllAccountsClosed " +
                                " FROM BudgetTypes BT" +
                                "\t      JOIN Budgets B ON (B.BudgetTypes_ID = BT.BudgetTypes_ID)" +
                                "\t      JOIN Accounts A ON (A.Budgets_ID = B.Budgets_ID) " +
                                " GROUP BY " +
                                "\t  BT.BudgetTypes_ID, " +
                                "      BT.BudgetTypes_Name " +
                                " ORDER BY " +
                                "      BT.BudgetTypes_Name, 2";
                return query;
            }
        });

        // Runs the query at once; both createViews overloads read the result through getObjects().
        budgetTypes.getObjects(databaseHelper);
        return budgetTypes;
    }

    /**
     * Builds pages from a stored list view setting. Its filters and extras apply to every page,
     * and the dataset class of its list view chooses the chart kind: pie for distribution,
     * combined bar for stacked turnovers, line for anything else. A setting without a positive
     * list view ID finishes the activity and returns an empty list. Unlike the other overload it
     * does not call afterCreateViews, so no getting-started page is added.
     */
    private ArrayList<ExportablePagerView> createViews(long listViewSettingID) {
        ArrayList<ExportablePagerView> exportablePagerViews = new ArrayList<ExportablePagerView>();

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        ListViewSetting listViewSetting = new ListViewSetting();
        listViewSetting.selectID(databaseHelper, listViewSettingID);

        BZFilters initialFilters = listViewSetting.getFilters();
        JSONObject extras = listViewSetting.getExtras();

        long listViewID = listViewSetting.getListView().getID();
        if (listViewID > 0) {
            Class<?> c = ListViews.getListViewClass(listViewID);
            setTitle(ListViews.getListViewName(this, listViewID));

            BudgetTypes budgetTypes = getBudgetTypes(databaseHelper);

            for (BZObject object : budgetTypes.getObjects()) {
                SettingsChartPagerView chartView;
                if (c == DistributionPieDataset.class) {
                    chartView = createPieChartView((BudgetType) object, initialFilters);
                } else if (c == TurnoversStackBarDataset.class) {
                    chartView = createCombinedChartView((BudgetType) object, initialFilters);
                } else {
                    chartView = createLineChartView((BudgetType) object, initialFilters);
                }
                // Each page loads its own stored settings after creation, from the same setting,
                // filters and extras.
                chartView.loadSettings(databaseHelper, listViewSetting, initialFilters, extras);
                exportablePagerViews.add(chartView);
            }
        } else {
            finish();
        }
        return exportablePagerViews;
    }

    /**
     * Builds pages from intent data: the title resource picks the chart kind, pie or bar by their
     * menu titles and line for any other value, 0 included. Besides setFilters in each factory,
     * filterable pages also get the filters through setInitialFilters when they are present, and
     * afterCreateViews may then add a page.
     */
    private ArrayList<ExportablePagerView> createViews(BZFilters initialFilters, int titleResource) {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        BudgetTypes budgetTypes = getBudgetTypes(databaseHelper);

        ArrayList<ExportablePagerView> views = new ArrayList<ExportablePagerView>();
        for (BZObject object : budgetTypes.getObjects()) {
            ExportablePagerView view = null;
            if (titleResource == R.string.menu_charts_pie) {
                view = createPieChartView((BudgetType) object, initialFilters);
            } else if (titleResource == R.string.menu_charts_bar) {
                view = createCombinedChartView((BudgetType) object, initialFilters);
            } else {
                view = createLineChartView((BudgetType) object, initialFilters);
            }

            views.add(view);
        }

        if (initialFilters != null) {
            for (ExportablePagerView view : views) {
                setInitialFilters(view, initialFilters);
            }
        }

        afterCreateViews(views, databaseHelper);
        return views;
    }

    /**
     * Overridable test used by afterCreateViews; here a list counts as empty only when it holds no
     * pages.
     */
    protected boolean isEmpty(ArrayList<ExportablePagerView> views) {
        return views.isEmpty();
    }

    /**
     * When no budget type produced a page, a single getting-started page is added so the pager
     * still has something to show.
     */
    protected void afterCreateViews(ArrayList<ExportablePagerView> views, DatabaseHelper databaseHelper) {
        if (isEmpty(views)) {
            GettingStartedView gettingStartedView = new GettingStartedView(this);
            gettingStartedView.setId(R.id.menu_fast_actions_getting_started);
            gettingStartedView.setCaption(getString(R.string.context_menu_getting_started));
            views.add(gettingStartedView);
        }
    }

    /**
     * Pages that are not FilterablePagerView subclasses are left unchanged.
     */
    private void setInitialFilters(ExportablePagerView exportablePagerView, BZFilters initialFilters) {
        if (FilterablePagerView.class.isAssignableFrom(exportablePagerView.getClass())) {
            ((FilterablePagerView) exportablePagerView).setInitialFilters(initialFilters);
        }
    }

    /**
     * Opens the pager at the position last recorded in the adapter, by beforeSaveInstance or
     * setViewPagerPositionById.
     */
    private void setupViewPager(ViewsPageAdapter<ExportablePagerView> pagerAdapter) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(pagerAdapter.getViewPagerPosition());
    }

    @Override
    protected Class<?> getRetainObjectClass() {
        return ViewsPageAdapter.class;
    }

    @Override
    protected boolean isRetainingSupported() {
        return true;
    }

    /**
     * Sets the layout and builds the adapter along one of three paths. A create-shortcut intent
     * runs the shortcut dialog and finishes on either outcome. An intent with neither a title nor
     * a setting ID asks for a setting and builds the pager in the dialog callback, finishing on
     * cancel or a non-positive ID. Otherwise pages are built at once. In the dialog paths
     * mPagerAdapter is assigned, if at all, inside the callback, so the value returned is whatever
     * the field holds at return.
     */
    @Override
    protected Object createRetainObject() {
        setContentView(R.layout.viewpager_layout_activity);

        Intent intent = getIntent();
        String action = intent.getAction();
        // -1 and 0 mark these extras as absent, which the branches below test.
        long listViewSettingID = intent.getLongExtra("listViewSettingsID", -1L);
        int titleResource = intent.getIntExtra("titleId", 0);

        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            ShortcutCreateDialog createShortcutDialog = new ShortcutCreateDialog(this);
            createShortcutDialog.setShortcutCreateDialogResult(new ShortcutCreateDialog.ShortcutCreateDialogResult() {
                @Override
                public void onReady(ShortcutCreateDialog shortcutCreateDialog, long listViewSettingID) {
                    finish();
                }

                @Override
                public void onCancel(ShortcutCreateDialog shortcutCreateDialog) {
                    finish();
                }
            });
            createShortcutDialog.createShortcut();
        } else if (titleResource == 0 && listViewSettingID == -1L) {
            ShortcutCreateDialog createShortcutDialog = new ShortcutCreateDialog(this);
            createShortcutDialog.setShortcutCreateDialogResult(new ShortcutCreateDialog.ShortcutCreateDialogResult() {

                @Override
                public void onReady(ShortcutCreateDialog shortcutCreateDialog, long listViewSettingID) {
                    if (listViewSettingID > 0) {
                        ArrayList<ExportablePagerView> exportablePagerViews = createViews(listViewSettingID);

                        mPagerAdapter = new ViewsPageAdapter<ExportablePagerView>(exportablePagerViews);
                        setupViewPager(mPagerAdapter);
                    } else {
                        finish();
                    }

                }

                @Override
                public void onCancel(ShortcutCreateDialog shortcutCreateDialog) {
                    finish();
                }
            });
            createShortcutDialog.runShortcut();
        } else {
            ArrayList<ExportablePagerView> exportablePagerViews = null;
            long viewId = -1;
            // A stored setting takes priority; only without one are the Filters, viewId and title
            // extras read, so viewId stays -1 on the setting path.
            if (listViewSettingID > 0) {
                exportablePagerViews = createViews(listViewSettingID);
            } else {
                BZFilters initialFilters = intent.getParcelableExtra("Filters");
                viewId = intent.getLongExtra("viewId", -1);
                if (titleResource > 0) {
                    setTitle(titleResource);
                }

                exportablePagerViews = createViews(initialFilters, titleResource);
            }

            mPagerAdapter = new ViewsPageAdapter<ExportablePagerView>(exportablePagerViews);
            // A positive viewId moves the opening page to the one with that ID before the pager is
            // attached.
            if (viewId > 0) {
                mPagerAdapter.setViewPagerPositionById(viewId);
            }
            setupViewPager(mPagerAdapter);
        }
        return mPagerAdapter;
    }

    @Override
    protected void restoreRetainObject(Object retainObject) {
        // The layout must be set before setupViewPager can find the pager.
        setContentView(R.layout.viewpager_layout_activity);

        // The retained pages were built with the previous activity instance, so they are pointed
        // at this one before being attached to the new pager.
        mPagerAdapter = (ViewsPageAdapter<ExportablePagerView>) retainObject;
        mPagerAdapter.setViewsContext(this);
        setupViewPager(mPagerAdapter);
    }

    @Override
    protected void beforeSaveInstance() {
        // Saves the current page into the adapter so setupViewPager can reopen it after the
        // activity is recreated; the pager's child views are removed first.
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.removeAllViews();
        if (mPagerAdapter != null) {
            mPagerAdapter.setViewPagerPosition(viewPager.getCurrentItem());
        }
    }

    /**
     * Returns null before the adapter exists, for example while the shortcut dialog is still open.
     */
    public ExportablePagerView getCurrentView() {
        if (mPagerAdapter != null) {
            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
            int current = viewPager.getCurrentItem();
            return mPagerAdapter.getView(current);
        } else {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open bottom sheet of the current page, then lets the page handle
        // it; the activity's own back handling runs only if neither consumed the press.
        boolean processBackPressed = true;
        ExportablePagerView currentView = getCurrentView();
        if (currentView != null) {
            processBackPressed =
                    !hideBottomSheet(currentView.getContentView());
            if (processBackPressed) {
                processBackPressed = currentView.onBackPressed();
            }
        }

        if (processBackPressed) {
            super.onBackPressed();
        }
    }
}
