/*
 * Runs the main budget screen: a pager holding a transactions list page and report pages built per
 * budget type, plus an options menu that routes to import, export, backup, restore and Dropbox
 * actions. The base report activity calls the override hooks (beforeCreateViews,
 * beforeUpdateViews, createView, applyFilters, loadSettings) to build and refresh those pages.
 * Each action that needs a permission calls requestPermission first and runs its
 * ...PermissionGranted method at once when that returns true; otherwise onRequestPermissionsResult
 * maps the request code back to the same method. Dropbox work runs in AsyncTasks, whose
 * onPostExecute posts handler messages and then reports or restores.
 */
package biz.velrilix.budgetlib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.BaseReportActivity;
import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.dialogs.FileOpenDialog;
import bme.activity.dialogs.ProgressDialogHandler;
import bme.activity.dialogs.SMSTunesImportDialog;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewslist.ExpandablePagerView;
import bme.activity.viewslist.RangedExpandablePagerView;
import bme.activity.viewslist.SettingsExpandablePagerView;
import bme.activity.viewsreportbase.TunableReportPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.contentobjects.ShortMessages;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.reports.BriefTransactions;
import bme.database.reports.Summaries;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Transaction;
import bme.database.transactionreports.CurrencyTransactions;
import bme.database.virtualobjects.TextFiles;
import bme.service.exchange.DataExchangeRunnable;
import bme.service.jobs.Scheduler;
import bme.service.settings.ExchangeAlarmSettings;
import bme.ui.changes.ChangesPopupWindow;
import bme.ui.menu.MenuCalculator;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuExchange;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuHelper;
import bme.ui.menu.MenuLocale;
import bme.ui.menu.MenuReports;
import bme.ui.menu.MenuService;
import bme.ui.menu.MenuView;
import bme.ui.preferences.AppPreferences;
import bme.ui.preferences.BZAppPreferences;
import bme.utils.android.BZAssetManager;
import bme.utils.android.BZConfiguration;
import bme.utils.android.BZTheme;
import bme.utils.android.BZUserAllerts;
import bme.utils.datetime.BZCalendar;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZProfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class BudgetActivity extends BaseReportActivity {
    /**
     * Window in milliseconds within which a second back press closes the screen; 2000 is two
     * seconds.
     */
    private static final long TIME_INTERVAL = 2000;
    
    /**
     * Time in epoch milliseconds of the last back press that only showed the hint toast. It starts
     * at 0, so 0 + 2000 is far below the current time and the first press can never close the
     * screen.
     */
    private long mBackPressedTime;

    /**
     * Builds the filter set for report pages. A date bound is added only when given, so a null
     * calendar leaves that side of the range open. The keys mDateTime and mDateTime_01 let two
     * conditions on the same Transactions_Time column live side by side as lower and upper bound.
     * The date entries carry the flag true; budget, account, currency and planned entries carry
     * false, and the IN entries get fresh empty objects as their values.
     */
    private BZFilters createFilter(Calendar calendarFrom, Calendar calendarTo) {
        BZFilters filters = new BZFilters();
        if (calendarFrom != null) {
            filters.addFilter("mDateTime", getString(R.string.datetime), "Transactions_Time", "T", true, BZConditions.GREATER_OR_EQUAL, calendarFrom);
        }
        if (calendarTo != null) {
            filters.addFilter("mDateTime_01", getString(R.string.datetime), "Transactions_Time", "T", true, BZConditions.LESS_OR_EQUAL, calendarTo);
        }
        filters.addFilter("mBudget", getString(R.string.bz_budget), "Budgets_ID", "B", false, BZConditions.IN, new Budget());
        filters.addFilter("mAccount", getString(R.string.bz_account), "Accounts_ID", "A", false, BZConditions.IN, new Account());
        filters.addFilter("mAccountsCurrency", getString(R.string.bz_currency), "Currencies_ID", "C", false, BZConditions.IN, new Currency());
        filters.addFilter("mPlanned", getString(R.string.transaction_planned), "Transactions_Planned", "T", false, BZConditions.EQUAL, false);
        return filters;
    }

    /**
     * Returns the given filters unchanged; only for null does it build a default range from the
     * start to the end of the current month.
     */
    private BZFilters instaniateFilter(BZFilters filters) {
        if (filters == null) {
            Calendar from = BZCalendar.getStartOfCurrentMonth();
            Calendar to = BZCalendar.getEndOfCurrentMonth();
            filters = createFilter(from, to);
        }
        return filters;
    }

    @Override
    protected String getListViewClassName() {
        return Summaries.class.getName();
    }

    /**
     * Builds one report page for a budget type. The budget type's ID is used both as the page id
     * and as its master id, and its name as the caption. The adapter is created from the class
     * name before the filters are set, and null filters become the current-month default through
     * instaniateFilter.
     */
    private ExportablePagerView createReportView(String className, BudgetType parentObject, BZFilters parentFilters) {
        TunableReportPagerView res = new TunableReportPagerView(this);
        res.setId(parentObject.getID());
        res.setCaption(parentObject.getName());
        res.instaniateAdapter(className);
        res.setFilters(instaniateFilter(parentFilters));
        res.setMasterId(parentObject.getID());
        res.setSupportActionMode(true);
        return res;
    }

    /**
     * Builds the filter set for the transactions page. The planned condition is always added first
     * with the flag true and an empty label; date bounds follow only when non-null. Budget type,
     * budget and account conditions get the flag false, real labels and empty objects as IN
     * values.
     */
    private BZFilters createTransactionsFilter(Calendar calendarFrom, Calendar calendarTo, boolean isPlanned) {
        BZFilters filters = new BZFilters();
        filters.addFilter("mPlanned", "", "Transactions_Planned", "T", true, BZConditions.EQUAL, isPlanned);
        if (calendarFrom != null) {
            filters.addFilter("mDateTime", "", "Transactions_Time", "T", true, BZConditions.GREATER_OR_EQUAL, calendarFrom);
        }
        if (calendarTo != null) {
            filters.addFilter("mDateTime_01", "", "Transactions_Time", "T", true, BZConditions.LESS_OR_EQUAL, calendarTo);
        }
        filters.addFilter("mBudgetType", getString(R.string.bz_budget_type), "BudgetTypes_ID", "B", false, BZConditions.IN, new BudgetType());
        filters.addFilter("mBudget", getString(R.string.bz_budget), "Budgets_ID", "B", false, BZConditions.IN, new Budget());
        filters.addFilter("mAccount", getString(R.string.bz_account), "Accounts_ID", "A", false, BZConditions.IN, new Account());
        return filters;
    }

    /**
     * Creates the transactions page. The interface preference chooses the row source: the value
     * "1" gives BriefTransactions, any other value CurrencyTransactions. The adapter first gets
     * current-month, unplanned filters; then a saved ListViewSetting looked up by the page and the
     * row class name, when present, replaces those filters.
     */
    private RangedExpandablePagerView createTransactionsView(DatabaseHelper dbh) {
        String rv = BZAppPreferences.getInterface(this);
        BZExpandableItems transactions;
        if (rv.equals("1")) {
            transactions = new BriefTransactions();
        }
        else {
            transactions = new CurrencyTransactions();
        }
        SettingsExpandablePagerView transactionsView = new SettingsExpandablePagerView(this);
        // This fixed id is the one beforeUpdateViews looks up; if the two values differ, every
        // update builds a new transactions page instead of reusing the existing one.
        transactionsView.setId(2131755209L);
        transactionsView.setCaption(getString(R.string.bz_transactions));
        transactionsView.setSupportActionMode(true);
        IExpandableAdapter transactionsAdapter = transactionsView.instantiateAdapter(transactions, "", "");
        BZFilters filters = createTransactionsFilter(BZCalendar.getStartOfCurrentMonth(), BZCalendar.getEndOfCurrentMonth(), false);
        transactionsAdapter.setParentFilters(filters);
        // The initial filters are read from the adapter here, after the default month filter is
        // set and before any saved setting is applied.
        transactionsView.setInitialFilters(transactionsAdapter.getFilters());
        transactionsView.setListViewSettingKey(1L);
        // The setting is looked up by the row class name, so BriefTransactions and
        // CurrencyTransactions each get their own saved setting.
        ListViewSetting settings = getCustomViewSetting(dbh, transactionsView, transactions.getClass().getName());
        // A null setting or one with an ID of 0 or less counts as nothing saved, and the default
        // filters stay in place.
        if (settings!=null && settings.getID()>0) {
            filters = settings.getFilters();
            JSONObject extras = settings.getExtras();
            try {
                loadSettings(transactionsView, dbh, settings, filters, extras);
            } catch (Exception e) {
                e.printStackTrace();
            }
            transactionsAdapter.setParentFilters(filters);
        }
        return transactionsView;
    }

    /**
     * Reuses the transactions page already in the page adapter, found by its fixed id, or creates
     * one when absent, and adds it to the list either way. Returns true only when a new page was
     * created.
     */
    @Override
    protected boolean beforeUpdateViews(ViewsPageAdapter<ExportablePagerView> pageAdapter, ArrayList<ExportablePagerView> viewsList, DatabaseHelper dbh) {
        boolean transactionsAdded = false;
        ExportablePagerView v = pageAdapter.getViewById(2131755209L);
        if (v==null) {
            v = createTransactionsView(dbh);
            transactionsAdded = true;
        }
        if (v!=null) {
            viewsList.add(v);
        }
        return transactionsAdded;
    }

    /**
     * A list with zero or one page counts as empty, so a list holding only the transactions page
     * is treated as having no content. For example, [transactions] is empty while [transactions,
     * one report] is not.
     */
    @Override
    protected boolean isEmpty(ArrayList<ExportablePagerView> viewsList) {
        return viewsList.size()<=1;
    }

    /**
     * Builds a report page from the class's name; the page id comes from the budget type, as in
     * createReportView.
     */
    @Override
    protected ExportablePagerView createView(Class<?> classItem, BudgetType item, BZFilters filters) {
        return createReportView(classItem.getName(), item, filters);
    }

    /**
     * Same as the class-based variant, but takes the class name directly; the page id again comes
     * from the budget type.
     */
    @Override
    protected ExportablePagerView createView(int viewId, String classItemName, BudgetType item, BZFilters filters) {
        return createReportView(classItemName, item, filters);
    }

    /**
     * Casts the page to FilterablePagerView, so any page passed here must be one or a
     * ClassCastException follows. The range is set from the filters before the filters themselves
     * are set.
     */
    @Override
    protected void applyFilters(ExportablePagerView exportablePager, BZFilters filters) {
        ((FilterablePagerView)exportablePager).setRange(filters);
        ((FilterablePagerView)exportablePager).setFilters(filters);
    }

    /**
     * Hands the stored setting, its filters and its JSON extras to the page, which restores its
     * own state.
     */
    @Override
    protected void loadSettings(ExportablePagerView exportablePager, DatabaseHelper dbh, ListViewSetting setting, BZFilters filters, JSONObject extras) {
        exportablePager.loadSettings(dbh, setting, filters, extras);
    }

    /**
     * Position 1 is the second page, so the pager opens on the page after the first one in the
     * list rather than on the first.
     */
    @Override
    protected int getViewPagerInitialPosition() {
        return 1;
    }

    /**
     * Tells the base activity that view settings may be kept in preferences.
     */
    @Override
    protected boolean isStoringSettingsInPreferenceSupported() {
        return true;
    }

    /**
     * Unlike beforeUpdateViews, always builds a fresh transactions page and adds it, with no
     * lookup of an existing one.
     */
    @Override
    protected void beforeCreateViews(ArrayList<ExportablePagerView> viewsList, DatabaseHelper dbh) {
        RangedExpandablePagerView transactionsView = createTransactionsView(dbh);
        viewsList.add(transactionsView);
    }

    /**
     * After the base setup, locale and font scale are applied. An exchange alarm time of 0 means
     * none is set and nothing is started. Otherwise the delay to the alarm is checked: alarm in 5
     * minutes gives 300000 ms, within 10 minutes, so no run now; alarm 1 minute ago gives -60000,
     * and alarm in 20 minutes gives 1200000, and both start a DataExchangeRunnable on a new thread
     * immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MenuLocale.setLocale(this);
        BZConfiguration.setFontScale(this);
        long timerAlarmTime = ExchangeAlarmSettings.getNextAlarmTime(this);
        // The subtraction is done only for a non-zero alarm, so 0 is never turned into a large
        // negative delay that would trigger a run.
        if (timerAlarmTime!=0L) {
            timerAlarmTime = timerAlarmTime - System.currentTimeMillis();
            // 10*60*1000 is ten minutes in milliseconds; a negative value means the alarm time has
            // already passed.
            if ( timerAlarmTime > 10*60*1000 || timerAlarmTime < 0L ) {
                Runnable r = new DataExchangeRunnable(this);
                Thread thread = new Thread(r);
                thread.start();
            }
        }
        // Job scheduling runs on its own thread because it opens the database to read the active
        // profile; it is done only on API level 24 (Build.VERSION_CODES.N) or higher.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    DatabaseHelper dbh = new DatabaseHelper(BudgetActivity.this);
                    Profile profile = BZProfiles.getActiveProfile(dbh);
                    Scheduler.scheduleOrCancelJobs(BudgetActivity.this, profile, true);
                }
            }
        });
        thread.start();
    }

    /**
     * The changes popup is only created when the application reports a logged-in user;
     * showIfVersionChanged then decides whether it is shown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (((BZApplication)getApplication()).getIsLogged()) {
            ChangesPopupWindow changesPopupWindow = new ChangesPopupWindow(this);
            changesPopupWindow.showIfVersionChanged();
        }
    }

    /**
     * With the double-tap preference off, back acts at once. With it on, a press within
     * TIME_INTERVAL of the recorded time closes the screen; any other press shows a hint and
     * records its time. Example: press at 10000 records 10000; a press at 11500 passes because
     * 12000 > 11500; a press at 12500 instead shows the hint again and records 12500.
     */
    @Override
    public void onBackPressed() {
        if (AppPreferences.isRequiredBackButtonTappedTwice(this)) {
            if (mBackPressedTime + TIME_INTERVAL > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, R.string.message_tap_back_button_twice, Toast.LENGTH_SHORT).show();
                mBackPressedTime = System.currentTimeMillis();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Item ids are string resource ids, the same values onOptionsItemSelected compares against;
     * the third argument of each add is the order. Submenus are added with id 0, so only their
     * items are dispatched. Returning true makes the menu display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuLocale.setLocale(this);
        String packageName = getPackageName();

        // The server item is always in the action bar with a theme-dependent icon.
        MenuItem menuItemStartStopServer = menu.add(Menu.NONE, R.string.menu_reports_server, 10, R.string.menu_reports_server);
        MenuItemCompat.setShowAsAction(menuItemStartStopServer, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(menuItemStartStopServer, this, R.attr.ic_action_hardware_desktop_windows, R.drawable.ic_action_hardware_desktop_windows);

        // The helper menus add their own items at the order values passed here; both Menu helper
        // calls at order 8 share that position.
        MenuReports.onCreateOptionsMenu(this, menu, 20, false);
        MenuDirectories.onCreateOptionsMenu(this, menu, 25, false);
        MenuCalculator.onCreateOptionsMenu(this, menu, 2);

        SubMenu subMenuImport = menu.addSubMenu(Menu.NONE, 0, 3, R.string.menu_import);
        MenuItemCompat.setShowAsAction(subMenuImport.getItem(), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        MenuHelper.setSubmenuIcon(this, subMenuImport);
        MenuItemCompat.setShowAsAction(subMenuImport.add(Menu.NONE, R.string.menu_import_ofx, 10, R.string.menu_import_ofx), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(subMenuImport.add(Menu.NONE, R.string.menu_import_csv, 10, R.string.menu_import_csv), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        // The import-from-free item is added only for these three package names; other builds do
        // not get it.
        if ( packageName.equals("biz.velrilix.budget") || packageName.equals("biz.velrilix.budgetpro") || packageName.equals("biz.velrilix.budgetdemo")) {
            MenuItemCompat.setShowAsAction(subMenuImport.add(Menu.NONE, R.string.menu_import_free, 90, R.string.menu_import_free), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
        MenuItemCompat.setShowAsAction(subMenuImport.add(Menu.NONE, R.string.menu_sms_import, 80, R.string.menu_sms_import), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(subMenuImport.add(Menu.NONE, R.string.menu_text_files_import, 85, R.string.menu_text_files_import), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(subMenuImport.add(Menu.NONE, R.string.menu_sms_tunes_import, 85, R.string.menu_sms_tunes_import), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        // Free and demo builds get the export-for-pro item.
        boolean isFreeOrDemo = packageName.equals("biz.velrilix.budgetfree") || packageName.equals("biz.velrilix.budgetdemo");
        // The export submenu is created only when at least one of its two items will be added, so
        // it never appears empty: the asset check adds one item, the package check the other.
        if (BZAssetManager.isAssetExists(this, "1c") || isFreeOrDemo) {
            SubMenu subMenuExport = menu.addSubMenu(Menu.NONE, 0, 4, R.string.menu_export);
            MenuItemCompat.setShowAsAction(subMenuExport.getItem(), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            MenuHelper.setSubmenuIcon(this, subMenuExport);
            if (BZAssetManager.isAssetExists(this, "1c")) {
                MenuItemCompat.setShowAsAction(subMenuExport.add(Menu.NONE, R.string.menu_export_for_1c, 20, R.string.menu_export_for_1c), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            }
            if (isFreeOrDemo) {
                MenuItemCompat.setShowAsAction(subMenuExport.add(Menu.NONE, R.string.menu_export_for_pro_version, 30, R.string.menu_export_for_pro_version), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        // The database submenu is always present and, with SHOW_AS_ACTION_NEVER, stays in the
        // overflow menu.
        SubMenu subMenuDatabaseIO = menu.addSubMenu(Menu.NONE, 0, 5, R.string.menu_database_io);
        MenuItemCompat.setShowAsAction(subMenuDatabaseIO.getItem(), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        MenuHelper.setSubmenuIcon(this, subMenuDatabaseIO);
        MenuItemCompat.setShowAsAction(subMenuDatabaseIO.add(Menu.NONE, R.string.menu_database_export, 30, R.string.menu_database_export), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(subMenuDatabaseIO.add(Menu.NONE, R.string.menu_database_import, 40, R.string.menu_database_import), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        // The three Dropbox items share order 45, so among themselves they keep the order in which
        // they are added.
        MenuItemCompat.setShowAsAction(subMenuDatabaseIO.add(Menu.NONE, R.string.menu_database_dropbox_account_link, 45, R.string.menu_database_dropbox_account_link), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(subMenuDatabaseIO.add(Menu.NONE, R.string.menu_database_export_dropbox, 45, R.string.menu_database_export_dropbox), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(subMenuDatabaseIO.add(Menu.NONE, R.string.menu_database_import_dropbox, 45, R.string.menu_database_import_dropbox), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        MenuService.onCreateOptionsMenu(this, menu, 8, true);
        MenuExchange.onCreateOptionsMenu(this, menu, 8, packageName);
        MenuLocale.onCreateOptionsMenu(this, menu, 10);
        MenuView.onCreateOptionsMenu(this, menu, 11);
        MenuHelp.onCreateOptionsMenu(this, menu, 12, true);

        // Widget settings item; its id is matched in onOptionsItemSelected to open the settings
        // screen.
        MenuItem mi = menu.add(Menu.NONE, R.string.widget_settings, 70, R.string.widget_settings);
        MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    /**
     * Own items are matched first by their string resource ids. Any other item goes down a chain
     * of helpers, each returning true when it handled the item: directories, help, exchange,
     * reports, locale, view and service; only when all decline does the base class handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id==R.string.menu_reports_server) {
            startStopHTTPServer(this);
        }
        else if (id==R.string.menu_export_for_1c) {
            backupDatabaseFor1C();
        }
        else if (id==R.string.menu_export_for_pro_version) {
            backupDatabaseForPro();
        }
        else if (id==R.string.menu_database_export) {
            backupDatabase();
        }
        else if (id==R.string.menu_database_import) {
            restoreDatabase();
        }
        else if (id==R.string.menu_database_dropbox_account_link) {
            linkDropboxAccount();
        }
        else if (id==R.string.menu_database_export_dropbox) {
            linkAndBackupDatabaseToDropbox();
        }
        else if (id==R.string.menu_database_import_dropbox) {
            linkAndRestoreDatabaseFromDropbox();
        }
        else if (id==R.string.menu_import_free) {
            restoreDatabaseFromFree();
        }
        else if (id==R.string.menu_import_ofx) {
            importFromOFX();
        }
        else if (id==R.string.menu_import_csv) {
            importFromCSV();
        }
        else if (id==R.string.menu_sms_import) {
            importSMS();
        }
        else if (id==R.string.menu_text_files_import) {
            importTextFiles();
        }
        else if (id==R.string.menu_sms_tunes_import) {
            importSMSTunes(R.string.menu_sms_tunes_import);
        }
        else if (id==R.string.menu_new) {
            addTransaction();
        }
        else if (id==R.string.widget_settings) {
            editSettings();
        }
        else if (!MenuDirectories.onOptionsItemSelected(this, item)) {
            if (!MenuHelp.onOptionsItemSelected(this, 0, item)) {
                if (!MenuExchange.onOptionsItemSelected(this, item)) {
                    // The report helper gets the current page's filters: those of an expandable
                    // list page or of a tunable report page, and an empty filter set for any other
                    // page type.
                    ExportablePagerView view = getCurrentView();
                    BZFilters filters;
                    // isAssignableFrom also matches subclasses of each page type.
                    if (ExpandablePagerView.class.isAssignableFrom(view.getClass())) {
                        filters = ((ExpandablePagerView)view).getFilters();
                    }
                    else if (TunableReportPagerView.class.isAssignableFrom(view.getClass())) {
                        filters = ((TunableReportPagerView)view).getFilters();
                    }
                    else {
                        filters = new BZFilters();
                    }
                    if (!MenuReports.onOptionsItemSelected(this, item, filters)) {
                        if (!MenuLocale.onOptionsItemSelected(this, item)) {
                            if (!MenuView.onOptionsItemSelected(this, item)) {
                                if (!MenuService.onOptionsItemSelected(this, item)) {
                                    return super.onOptionsItemSelected(item);
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds filters for a single account: the account ID with IN and the planned value are added
     * with the flag true, dates only when non-null, and budget type, budget and currency as
     * flag-false conditions with empty objects. These entries use the shorter addFilter form with
     * no column or label.
     */
    private BZFilters createAccountFilter(long accountID, int deleted, Boolean planned, Calendar calendarFrom, Calendar calendarTo) {
        BZFilters filters = new BZFilters();
        filters.addFilter("mAccount", true, BZConditions.IN, accountID);
        filters.addFilter("mPlanned", "", "Transactions_Planned", "T", true, BZConditions.EQUAL, planned);
        if (calendarFrom != null) {
            filters.addFilter("mDateTime", "", "Transactions_Time", "T", true, BZConditions.GREATER_OR_EQUAL, calendarFrom);
        }
        if (calendarTo != null) {
            filters.addFilter("mDateTime_01", "", "Transactions_Time", "T", true, BZConditions.LESS_OR_EQUAL, calendarTo);
        }
        filters.addFilter("mBudgetType", false, BZConditions.IN, new BudgetType());
        filters.addFilter("mBudget", false, BZConditions.IN, new Budget());
        filters.addFilter("mAccountsCurrency", false, BZConditions.IN, new Currency());
        return filters;
    }

    /**
     * Opens the editor for a new transaction: objectID -1 with activityID "edit", and parent
     * filters for account 1, unplanned, with no date bounds. It is started with
     * REQUEST_REFRESH_DATA, the same request code the import screens use.
     */
    public void addTransaction() {
        Intent i = new Intent(this, ObjectEditorActivity.class);
        i.putExtra("className", Transaction.class.getName());
        i.putExtra("objectID", -1L);
        i.putExtra("activityID", "edit");
        BZFilters filters = createAccountFilter(1L, 1, false, null, null);
        i.putExtra("parentFilters", filters);
        startActivityForResult(i, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    /**
     * Opens the settings screen with the widget settings title and the main preferences XML; it is
     * started without a result code.
     */
    private void editSettings() {
        Intent settingsActivity = new Intent(this, SettingsActivity.class);
        settingsActivity.putExtra("titleId", R.string.widget_settings);
        settingsActivity.putExtra("preferencesResourceId", R.xml.preferences_main);
        startActivity(settingsActivity);
    }

    /**
     * Each permission request code must stay distinct, because onRequestPermissionsResult chooses
     * the follow-up action only by this value; the codes here range from 100 to 305.
     */
    private static final int REQUEST_PERMISSION_CODE_DATABASE_FOR_1C = 305;
    /**
     * Proceeds to the confirmation at once when requestPermission returns true; otherwise the
     * answer arrives in onRequestPermissionsResult under code 305.
     */
    public void backupDatabaseFor1C() {
        if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_FOR_1C)) {
            backupDatabaseFor1CPermissionGranted();
        }
    }

    /**
     * The confirmation shows the backup file name built from the package name with the .cnt
     * extension. On yes, the database is written with the flag false and an empty password, then
     * the "1c" asset is saved under a report file name. Because && short-circuits, the asset is
     * not saved when the backup fails, and success is shown only if both steps succeed. No closes
     * the dialog without action.
     */
    public void backupDatabaseFor1CPermissionGranted() {
        String message = getString(R.string.dialog_confirm_export_for_1c, DatabaseHelper.getBackupFileName(getPackageName(), false, ".cnt"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_confirm));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DatabaseHelper.backupDb(BudgetActivity.this, false, ".cnt", "") && BZAssetManager.saveAsset(BudgetActivity.this, "1c", "BlitzBudgetReports.erf")) {
                    Toast toast = Toast.makeText(BudgetActivity.this, R.string.message_prepare_for_1c_done, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    BZUserAllerts.showSnackbarAlert(BudgetActivity.this, R.string.message_file_action_not_done);
                }
            }
        });
        builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private static final int REQUEST_PERMISSION_CODE_DATABASE_TO_PRO = 303;
    private void backupDatabaseForPro() {
        if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_TO_PRO)) {
            backupDatabaseForProPermissionGranted();
        }
    }

    /**
     * Writes a .2pro backup with the flag false and an empty password, then shows a centred toast
     * on success or a snackbar alert on failure.
     */
    private void backupDatabaseForProPermissionGranted() {
        if (DatabaseHelper.backupDb(this, false, ".2pro", "")) {
            Toast toast = Toast.makeText(this, R.string.message_prepare_for_pro_done, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else {
            BZUserAllerts.showSnackbarAlert(this, R.string.message_file_action_not_done);
        }
    }

    private static final int REQUEST_PERMISSION_CODE_DATABASE_BACKUP = 300;
    public void backupDatabase() {
        if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_BACKUP)) {
            backupDatabasePermissionGranted();
        }
    }

    /**
     * The regular backup uses the flag true, the .db extension and the backup password read from
     * the profiles through a fresh DatabaseHelper.
     */
    public void backupDatabasePermissionGranted() {
        DatabaseHelper dbh = new DatabaseHelper(this);
        String password = BZProfiles.getBackupPassword(this, dbh);
        if (DatabaseHelper.backupDb(this, true, ".db", password)) {
            Toast toast = Toast.makeText(this, R.string.message_export_db_done, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else {
            BZUserAllerts.showSnackbarAlert(this, R.string.message_file_action_not_done);
        }
    }

    private static final int REQUEST_PERMISSION_CODE_DATABASE_DROPBOX_BACKUP = 302;
    private void backupDatabaseToDropbox() {
        if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_DROPBOX_BACKUP)) {
            backupDatabaseToDropboxPermissionGranted();
        }
    }

    /**
     * Starts an indeterminate progress dialog, then runs the upload in DropboxFileWriter off the
     * main thread; the task posts its handler messages in onPostExecute.
     */
    private void backupDatabaseToDropboxPermissionGranted() {
        ProgressDialogHandler pdh = getProgressDialogHandler();
        pdh.setActivity(this);
        pdh.setDialogIndeterminate(true);
        pdh.setDialogMessage(getString(R.string.message_dropbox_uploading_file));
        pdh.startProgressDialog();
        new DropboxFileWriter().execute();
    }

    /**
     * An empty token is written before asking for one, so the linking starts from no saved token.
     */
    private void linkDropboxAccount() {
        BZDropbox.writeAccessToken(this, "");
        BZDropbox.getAccessTokenOrAuth(this);
    }

    /**
     * The backup goes ahead only when a token is available; a null token ends the action here.
     */
    private void linkAndBackupDatabaseToDropbox() {
        String token = BZDropbox.getAccessTokenOrAuth(this);
        if (token!=null) {
            backupDatabaseToDropbox();
        }
    }

    /**
     * Shows an indeterminate progress dialog while DropboxFilelistLoader fetches the file list in
     * the background.
     */
    public void restoreDatabaseFromDropbox() {
        ProgressDialogHandler pdh = getProgressDialogHandler();
        pdh.setActivity(this);
        pdh.setDialogIndeterminate(true);
        pdh.setDialogMessage(getString(R.string.message_dropbox_reading_files));
        pdh.startProgressDialog();
        new DropboxFilelistLoader().execute();
    }

    /**
     * As with the backup, the restore starts only when a token is available.
     */
    private void linkAndRestoreDatabaseFromDropbox() {
        String token = BZDropbox.getAccessTokenOrAuth(this);
        if (token!=null) {
            restoreDatabaseFromDropbox();
        }
    }

    /**
     * Before restoring, the current database is written as an -auto.db backup with the same
     * password, so the data in place before the restore is kept in a file. The restore itself is
     * called with both flags false.
     */
    private void restoreDatabaseFromFile(String fileName) {
        DatabaseHelper dbh = new DatabaseHelper(this);
        String password = BZProfiles.getBackupPassword(this, dbh);
        DatabaseHelper.backupDb(BudgetActivity.this, true, "-auto.db", password);
        DatabaseHelper.restoreDb(this, fileName, password, false, false);
    }

    private static final int REQUEST_PERMISSION_CODE_DATABASE_RESTORE = 301;
    public void restoreDatabase() {
        if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_RESTORE)) {
            restoreDatabasePermissionGranted();
        }
    }

    /**
     * The chosen file's absolute path goes to restoreDatabaseFromFile; the dialog is given a
     * directory name and the .db extension.
     */
    private void restoreDatabasePermissionGranted() {
        final FileOpenDialog fileOpenDialog = new FileOpenDialog(this);
        fileOpenDialog.setFileOpenDialogResult(new FileOpenDialog.FileOpenDialogResult() {
            @Override
            public void onSelect(FileOpenDialog sender, File file) {
                restoreDatabaseFromFile(file.getAbsolutePath());
            }
        });
        fileOpenDialog.selectFile(R.string.dialog_file_open, "BlitzBudget", ".db");
    }

    private static final int REQUEST_PERMISSION_CODE_IMPORT_OFX = 101;
    private void importFromOFX() {
        if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_IMPORT_OFX)) {
            importFromOFXPermissionGranted();
        }
    }

    /**
     * Both file imports share ImportFilesActivity; only the fileFormat extra differs, OFX here and
     * CSV below.
     */
    private void importFromOFXPermissionGranted() {
        Intent i = new Intent(this, ImportFilesActivity.class);
        i.putExtra("fileFormat", "OFX");
        startActivityForResult(i, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    private void importFromCSVPermissionGranted() {
        Intent i = new Intent(this, ImportFilesActivity.class);
        i.putExtra("fileFormat", "CSV");
        startActivityForResult(i, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    private static final int REQUEST_PERMISSION_CODE_IMPORT_CSV = 100;
    private void importFromCSV() {
        if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_IMPORT_CSV)) {
            importFromCSVPermissionGranted();
        }
    }

    private static final int REQUEST_PERMISSION_CODE_EXPORT_OFX = 200;

    /**
     * Only the first grant result is checked, since each request here asks for one permission. An
     * empty array, as when the request is cancelled, or a denial skips every action and passes
     * straight to the base class. After a granted action the base class is called too, so both
     * paths end there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_IMPORT_CSV: {
                importFromCSVPermissionGranted();
                break;
            }
            case REQUEST_PERMISSION_CODE_IMPORT_OFX: {
                importFromOFXPermissionGranted();
                break;
            }
            case REQUEST_PERMISSION_CODE_IMPORT_SMS: {
                importSMSPermissionGranted();
                break;
            }
            case REQUEST_PERMISSION_CODE_IMPORT_TEXT: {
                importTextFilesPermissionGranted();
                break;
            }
            case REQUEST_PERMISSION_CODE_EXPORT_OFX: {
                break;
            }
            case REQUEST_PERMISSION_CODE_DATABASE_BACKUP: {
                backupDatabasePermissionGranted();
                break;
            }
            case REQUEST_PERMISSION_CODE_DATABASE_RESTORE: {
                restoreDatabasePermissionGranted();
                break;
            }
            case REQUEST_PERMISSION_CODE_DATABASE_DROPBOX_BACKUP: {
                backupDatabaseToDropboxPermissionGranted();
                break;
            }
            case REQUEST_PERMISSION_CODE_DATABASE_TO_PRO: {
                backupDatabaseForProPermissionGranted();
                break;
            }
            case REQUEST_PERMISSION_CODE_DATABASE_FROM_FREE: {
                restoreDatabaseFromFreePermissionGranted();
                break;
            }
            case REQUEST_PERMISSION_CODE_DATABASE_FOR_1C: {
                backupDatabaseFor1C();
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static final int REQUEST_PERMISSION_CODE_DATABASE_FROM_FREE = 304;
    /**
     * Proceeds to the restore at once when requestPermission returns true; otherwise the answer
     * arrives under code 304.
     */
    private void restoreDatabaseFromFree() {
        if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_DATABASE_FROM_FREE)) {
            restoreDatabaseFromFreePermissionGranted();
        }
    }

    /**
     * Restores from a fixed file name with an empty password and both flags true, unlike the file
     * and Dropbox restores, which pass the profile password.
     */
    private void restoreDatabaseFromFreePermissionGranted() {
        String fileName = "biz.velrilix.budgetfree.2pro";
        DatabaseHelper.restoreDb(this, fileName, "", true, true);
    }

    private static final int REQUEST_PERMISSION_CODE_IMPORT_SMS = 103;
    /**
     * SMS import asks for READ_SMS, while the text file import below asks for
     * READ_EXTERNAL_STORAGE; the other file actions ask for WRITE_EXTERNAL_STORAGE.
     */
    private void importSMS() {
        if (requestPermission(Manifest.permission.READ_SMS, REQUEST_PERMISSION_CODE_IMPORT_SMS)) {
            importSMSPermissionGranted();
        }
    }

    private void importSMSPermissionGranted() {
        importTransactions(ShortMessages.class, R.string.menu_sms_import);
    }

    private static final int REQUEST_PERMISSION_CODE_IMPORT_TEXT = 102;
    private void importTextFiles() {
        if (requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_CODE_IMPORT_TEXT)) {
            importTextFilesPermissionGranted();
        }
    }

    private void importTextFilesPermissionGranted() {
        importTransactions(TextFiles.class, R.string.menu_text_files_import);
    }

    /**
     * SMS and text file imports both open ImportSMSActivity, telling it by class name which source
     * to load and which title to show, and request REQUEST_REFRESH_DATA.
     */
    private void importTransactions(Class<?> objectClass, int titleId) {
        Intent i = new Intent(this, ImportSMSActivity.class);
        i.putExtra("className", objectClass.getName());
        i.putExtra("activityTitleId", titleId);
        startActivityForResult(i, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    /**
     * The progress dialog is started here and its handler is handed to SMSTunesImportDialog
     * together with the title.
     */
    private void importSMSTunes(int titleId) {
        ProgressDialogHandler pdh = getProgressDialogHandler();
        pdh.setActivity(this);
        pdh.setDialogIndeterminate(true);
        pdh.setDialogMessage(getString(R.string.message_sms_tunes_reading));
        pdh.startProgressDialog();

        SMSTunesImportDialog smsTunesImportDialog = new SMSTunesImportDialog(this, pdh);
        smsTunesImportDialog.show(titleId);
    }

    /**
     * Delegates to the application object, passing the given context on.
     */
    public void startStopHTTPServer(Context context) {
        ((BZApplication)getApplication()).startStopHTTPServer(context);
    }

    /**
     * Refreshes the screen whenever a dialog completes; the result object is not examined.
     */
    @Override
    public void refreshOnDialogComplete(Object result) {
        refresh();
    }

    /**
     * mResult starts false and is set only by a finished upload, so a missing token is reported
     * with the not-done toast.
     */
    private class DropboxFileWriter extends AsyncTask<Void, Void, Void> {
        boolean mResult = false;

        public DropboxFileWriter() {}

        @Override
        protected Void doInBackground(Void... params) {
            // The token is fetched again inside the task; a null token skips the upload and leaves
            // mResult false.
            String accessToken = BZDropbox.getAccessTokenOrAuth(BudgetActivity.this);
            if (accessToken!=null) {
                DatabaseHelper dbh = new DatabaseHelper(BudgetActivity.this);
                String password = BZProfiles.getBackupPassword(BudgetActivity.this, dbh);
                mResult = DatabaseHelper.backupDbToDropbox(BudgetActivity.this, accessToken, true, ".db", password);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread; it posts messages 3 and 4 to the activity's
            // handler before showing the result toast.
            Message msg = getHandler().obtainMessage(3, 0);
            msg.sendToTarget();
            msg = getHandler().obtainMessage(4, 0);
            msg.sendToTarget();
            if (mResult) {
                Toast toast = Toast.makeText(BudgetActivity.this, R.string.message_export_db_dropbox_done, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                Toast toast = Toast.makeText(BudgetActivity.this, R.string.message_export_db_dropbox_not_done, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Downloads one chosen database file and restores it. In the background it first uploads the
     * current database as -auto.db, then downloads mFileName; mDownloadedFileName stays null when
     * no token is available. The restore runs on the main thread in onPostExecute with the profile
     * password and the flags false and true.
     */
    private class DropboxFileReader extends AsyncTask<Void, Void, Void> {
        private String mFileName;
        boolean mResult;
        private String mDownloadedFileName;

        public DropboxFileReader(String fileName) {
            super();
            mFileName = fileName;
            mResult = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String accessToken = BZDropbox.getAccessTokenOrAuth(BudgetActivity.this);
            if (accessToken!=null) {
                DatabaseHelper dbh = new DatabaseHelper(BudgetActivity.this);
                String password = BZProfiles.getBackupPassword(BudgetActivity.this, dbh);
                // The -auto.db upload comes before the download, so the database as it was before
                // the restore is stored in Dropbox; its result is not checked.
                DatabaseHelper.backupDbToDropbox(BudgetActivity.this, accessToken, true, "-auto.db", password);
                mDownloadedFileName = DatabaseHelper.loadDbFromDropbox(BudgetActivity.this, accessToken, mFileName);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Message msg = getHandler().obtainMessage(3, 0);
            msg.sendToTarget();
            msg = getHandler().obtainMessage(4, 0);
            msg.sendToTarget();

            DatabaseHelper dbh = new DatabaseHelper(BudgetActivity.this);
            String password = BZProfiles.getBackupPassword(BudgetActivity.this, dbh);
            DatabaseHelper.restoreDb(BudgetActivity.this, mDownloadedFileName, password, false, true);
        }
    }

    /**
     * Loads the names of database files on Dropbox and offers them as a pick list. mFiles is null
     * when no token is available, and then no dialog is shown.
     */
    private class DropboxFilelistLoader extends AsyncTask<Void, Void, Void> {
        String[] mFiles;

        public DropboxFilelistLoader() {
            super();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String accessToken = BZDropbox.getAccessTokenOrAuth(BudgetActivity.this);
            if (accessToken!=null) {
                mFiles = DatabaseHelper.getDropboxDbFileList(BudgetActivity.this, accessToken);
            }
            else {
                mFiles = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Message msg = getHandler().obtainMessage(3, 0);
            msg.sendToTarget();
            msg = getHandler().obtainMessage(4, 0);
            msg.sendToTarget();

            // The dialog items are the entries of mFiles, so the tapped index which selects the
            // file name directly; picking one starts a new progress dialog and a DropboxFileReader
            // for that name.
            if (mFiles!=null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BudgetActivity.this);
                builder.setTitle(R.string.dialog_file_open);
                builder.setItems(mFiles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDialogHandler pdh = getProgressDialogHandler();
                        pdh.setActivity(BudgetActivity.this);
                        pdh.setDialogIndeterminate(true);
                        pdh.setDialogMessage(getString(R.string.message_dropbox_downloading_file));
                        pdh.startProgressDialog();
                        new DropboxFileReader(mFiles[which]).execute();
                    }
                });
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        }
    }
}
