/*
 * Builds the directories submenu and turns its selections, and clicks on buttons, into launches of
 * list and editor screens. Each submenu item uses the string resource of its title as its item id,
 * so onOptionsItemSelected matches the selected id against the same R.string constants and calls a
 * launcher. Almost every launcher starts NamedObjectsActivity or another activity with a
 * "className" extra naming a data class. The date-bounded ones add a "parentFilters" BZFilters
 * built from BZCalendar bounds. openExpandableDirectory is also called by the exchange menu, and
 * it picks its target activity from the interface preference.
 */
package bme.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;

import biz.velrilix.budgetlib.ChartActivity;
import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.PermanentTransactionsActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;
import biz.velrilix.budgetlib.SettingsActivity;
import biz.velrilix.budgetlib.TransactionsActivity;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.BaseReportActivity;
import bme.activity.activities.RetainActivity;
import bme.database.contentobjects.ShortMessages;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.AppNotifications;
import bme.database.sqlobjects.BudgetItems;
import bme.database.sqlobjects.BudgetTypes;
import bme.database.sqlobjects.Budgets;
import bme.database.sqlobjects.ConnectedTransactions;
import bme.database.sqlobjects.Contractors;
import bme.database.sqlobjects.Currencies;
import bme.database.sqlobjects.ExchangeRatesSources;
import bme.database.sqlobjects.PermanentTransactions;
import bme.database.sqlobjects.PermanentTypes;
import bme.database.sqlobjects.Profile;
import bme.database.sqlobjects.Projects;
import bme.database.sqlobjects.SMSTunes;
import bme.database.sqlobjects.Transactions;
import bme.database.sqlobjects.Units;
import bme.database.sqlobjectsgroups.ConnectedTransactionDays;
import bme.database.sqlobjectsgroups.EventDays;
import bme.database.sqlobjectsgroups.ListViewSettingsGroups;
import bme.ui.preferences.BZAppPreferences;
import bme.utils.android.BZTheme;
import bme.utils.datetime.BZCalendar;

import java.util.Calendar;

@SuppressWarnings("unused")
public class MenuDirectories {

    /**
     * With oldMenu true the directories submenu never goes to the action bar and takes its icon
     * from MenuHelper; with false it always shows there with the themed dashboard icon. Entries
     * are then added with order values in steps of 100, which leaves gaps for entries placed at
     * subOrder plus 50.
     */
    @SuppressWarnings({"UnusedAssignment"})
    public static void onCreateOptionsMenu(final Context context, final Menu menu, int order, boolean oldMenu) {
        MenuItem menuItem;

        SubMenu menuDirectories = menu.addSubMenu(0, 0, order, R.string.menu_directories);

        if (oldMenu) {
            menuItem = menuDirectories.getItem();
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuHelper.setSubmenuIcon(context, menuDirectories);
        } else {
            menuItem = menuDirectories.getItem();
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            BZTheme.setIcon(menuDirectories, context, R.attr.ic_action_action_dashboard, R.drawable.ic_action_action_dashboard);
        }

        int subOrder = 0;

        subOrder += 100;    //subOrder == 100

        // Each entry passes its title resource as both item id and title, and that id is what
        // onOptionsItemSelected compares, so a new entry needs a matching branch there.
        menuItem = menuDirectories.add(0, R.string.bz_budget_types, subOrder, R.string.bz_budget_types);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        subOrder += 100;    //subOrder == 200
        menuItem = menuDirectories.add(0, R.string.bz_budgets, subOrder, R.string.bz_budgets);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        subOrder += 100;    //subOrder == 300
        menuItem = menuDirectories.add(0, R.string.bz_accounts, subOrder, R.string.bz_accounts);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        subOrder += 100;    //subOrder == 400
        menuItem = menuDirectories.add(0, R.string.bz_budget_items, subOrder, R.string.bz_budget_items);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        subOrder += 100;    //subOrder == 500
        menuItem = menuDirectories.add(0, R.string.bz_projects, subOrder, R.string.bz_projects);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        subOrder += 100;    //subOrder == 600
        menuItem = menuDirectories.add(0, R.string.bz_contractors, subOrder, R.string.bz_contractors);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        subOrder += 100;    //subOrder == 700
        menuItem = menuDirectories.add(0, R.string.bz_units, subOrder, R.string.bz_units);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // subOrder2 is 700 + 50 = 750, which places this entry after Units (700) and before
        // Currencies (800).
        int subOrder2 = subOrder + 50;
        menuItem = menuDirectories.add(0, R.string.bz_permanent_transactions, subOrder2, R.string.bz_permanent_transactions);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The reassignment gives 750 again, so permanent types and connected transactions share
        // order 750 with permanent transactions; entries with equal order keep the sequence of
        // their add calls.
        subOrder2 = subOrder + 50;
        menuItem = menuDirectories.add(0, R.string.bz_permanent_types, subOrder2, R.string.bz_permanent_types);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menuItem = menuDirectories.add(0, R.string.bz_connected_transactions, subOrder2, R.string.bz_connected_transactions);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        subOrder += 100;    //subOrder == 800
        menuItem = menuDirectories.add(0, R.string.bz_currencies, subOrder, R.string.bz_currencies);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Exchange rate sources reuses order 800 and so follows currencies; the same pairing
        // happens at 1000 for SMS messages and at 1100 for events.
        menuItem = menuDirectories.add(0, R.string.bz_exchange_rates_sources, subOrder, R.string.bz_exchange_rates_sources);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        subOrder += 100;    //subOrder == 900
        menuItem = menuDirectories.add(0, R.string.bz_sms_tunes, subOrder, R.string.bz_sms_tunes);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        subOrder += 100;    //subOrder == 1000
        menuItem = menuDirectories.add(0, R.string.bz_app_notifications, subOrder, R.string.bz_app_notifications);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menuItem = menuDirectories.add(0, R.string.bz_sms_messages, subOrder, R.string.bz_sms_messages);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        subOrder += 100;    //subOrder == 1100
        menuItem = menuDirectories.add(0, R.string.bz_listviewsettings, subOrder, R.string.bz_listviewsettings);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menuItem = menuDirectories.add(0, R.string.bz_events, subOrder, R.string.bz_events);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    }

    /**
     * Returns true once the item's id matched a branch and its screen was launched, and false for
     * any other id, so the caller can offer the item to other handlers. The date bounds in the
     * ranged branches are computed at the moment of selection.
     */
    public static boolean onOptionsItemSelected(Activity context, final MenuItem item) {

        boolean itemSelected = true;
        int id = item.getItemId();

//////// Directories
        if(id == R.string.bz_budgets) {
            listBudgets(context);
        }else if(id == R.string.bz_budget_types) {
            listBudgetTypes(context);
        }else if(id == R.string.bz_accounts) {
            listAccounts(context);
        }else if(id == R.string.bz_budget_items) {
            listBudgetItems(context);
        }else if(id == R.string.bz_projects) {
            listProjects(context);
        }else if(id == R.string.bz_contractors) {
            listContractors(context);
        }else if(id == R.string.bz_units) {
            listUnits(context);
        }else if(id == R.string.bz_connected_transactions) {
            // Connected transactions cover the current month, from BZCalendar's start to its end
            // of month; events, SMS messages and app notifications below cover the start of the
            // previous week through the end of today.
            openExpandableDirectory(context, ConnectedTransactionDays.class, BZCalendar.getStartOfCurrentMonth(), BZCalendar.getEndOfCurrentMonth());
        }else if(id == R.string.bz_permanent_transactions) {
            listPermanentTransactions(context);
        }else if(id == R.string.bz_permanent_types) {
            listPermanentTypes(context);
        }else if(id == R.string.bz_currencies) {
            listCurrencies(context);
        }else if(id == R.string.bz_exchange_rates_sources) {
            listRateSources(context);
        }else if(id == R.string.bz_profiles) {
            openProfiles(context);
        }else if (id == R.string.bz_sms_tunes) {
            openSMSTunes(context);
        }else if(id == R.string.bz_events) {
            openExpandableDirectory(context, EventDays.class, BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());
        }else if(id == R.string.bz_sms_messages) {
            listSMS(context, BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());
        }else if(id == R.string.bz_app_notifications) {
            listAppNotifications(context, BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());
        }else if(id == R.string.bz_listviewsettings) {
            // Both bounds are null, so createRangeFilter adds no date condition and every list
            // view settings group is shown.
            openExpandableDirectory(context, ListViewSettingsGroups.class, null, null);
        }else{
            itemSelected = false;
        }

        return itemSelected;
    }

//////// Directories
    private static void listBudgets(Activity context) {
        // Each of these flat listings opens NamedObjectsActivity with only the class name and
        // request code REQUEST_REFRESH_DATA, without any parent filters.
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", Budgets.class.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }
    private static void listBudgetTypes(Activity context) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", BudgetTypes.class.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }
    private static void listAccounts(Activity context) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", Accounts.class.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }
    private static void listBudgetItems(Activity context) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", BudgetItems.class.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }
    private static void listProjects(Activity context) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", Projects.class.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }
    private static void listContractors(Activity context) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", Contractors.class.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }
    private static void listUnits(Activity context) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", Units.class.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    /**
     * Builds a single condition on the field mPlanned being equal to true, so the permanent
     * transactions screen receives only planned transactions.
     */
    private static BZFilters createPermanentTransactionsFilter() {
        BZFilters filters = new BZFilters();
        filters.addFilter("mPlanned", "", "Transactions_Planned", "T", true, BZConditions.EQUAL, true);
        return filters;
    }

    private static void listConnectedTransactions(Activity context) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", ConnectedTransactions.class.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    private static void listPermanentTransactions(Activity context) {
        // Unlike the other flat lists, this one opens PermanentTransactionsActivity and passes the
        // planned-only filter.
        Intent intent = new Intent(context, PermanentTransactionsActivity.class);
        intent.putExtra("className", PermanentTransactions.class.getName());
        intent.putExtra("parentFilters", createPermanentTransactionsFilter());
        // viewId is added only when the caller is a BaseReportActivity or a ChartActivity, taken
        // from the id of its current view; from any other activity the extra is absent.
        if (BaseReportActivity.class.isAssignableFrom(context.getClass())) {
            intent.putExtra("viewId", ((BaseReportActivity)context).getCurrentView().getId());
        }else if (ChartActivity.class.isAssignableFrom(context.getClass())) {
            intent.putExtra("viewId", ((ChartActivity)context).getCurrentView().getId());
        }
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }
    private static void listPermanentTypes(Activity context) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", PermanentTypes.class.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }
    private static void listCurrencies(Activity context) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", Currencies.class.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }
    private static void listRateSources(Activity context) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", ExchangeRatesSources.class.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }


    private static void openDirectory(Activity context, Class cls) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", cls.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }
    /**
     * Each bound is optional: a non-null start adds mDateTime greater or equal, a non-null end
     * adds mDateTime_01 less or equal, and two nulls give an empty BZFilters. For the events entry
     * this yields start of previous week <= date <= end of today.
     */
    private static BZFilters createRangeFilter(Calendar dtPrevious, Calendar dtNext) {
        BZFilters filters = new BZFilters();

        if (dtPrevious != null) {
            filters.addFilter("mDateTime", true, BZConditions.GREATER_OR_EQUAL, dtPrevious);
        }
        if (dtNext != null) {
            filters.addFilter("mDateTime_01", true, BZConditions.LESS_OR_EQUAL, dtNext);
        }
        return filters;
    }

    public static void openExpandableDirectory(Activity context, Class cls, Calendar dtPrevious, Calendar dtNext) {

        // Interface value "1" lists the child objects of the grouped class in
        // NamedObjectsActivity; any other value opens RangedReferenceActivity on the grouped class
        // itself. Both branches pass the same range filter.
        String appInterface = BZAppPreferences.getInterface(context);
        if(appInterface.equals("1")) {

            // BZObjects.getInstance resolves the class by name, and the cast requires that
            // instance to be a BZExpandableItems, otherwise a ClassCastException is thrown here;
            // only the children's class name is sent on.
            BZObjects sqlObjects = BZObjects.getInstance(cls.getName());
            BZObjects sqlObjectsChildren = ((BZExpandableItems)sqlObjects).instaniateChildren();

            Intent intent = new Intent(context, NamedObjectsActivity.class);
            intent.putExtra("className", sqlObjectsChildren.getClass().getName());
            intent.putExtra("parentFilters", createRangeFilter(dtPrevious, dtNext));
            context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        }else{
            Intent intent = new Intent(context, RangedReferenceActivity.class);
            intent.putExtra("className", cls.getName());
            intent.putExtra("parentFilters", createRangeFilter(dtPrevious, dtNext));
            context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        }
    }

    /**
     * Takes a plain Context, so it uses startActivity and receives no result; it always opens
     * RangedReferenceActivity whatever the interface preference is.
     */
    public static void listEvents(Context context, Calendar dtPrevious, Calendar dtNext) {

        Intent intent = new Intent(context, RangedReferenceActivity.class);
        intent.putExtra("className", EventDays.class.getName());
        intent.putExtra("parentFilters", createRangeFilter(dtPrevious, dtNext));
        context.startActivity(intent);
    }

    /**
     * Same two optional date conditions as createRangeFilter, used for the app notifications list.
     */
    private static BZFilters createAppNotificationsFilter(Calendar dtPrevious, Calendar dtNext) {
        BZFilters filters = new BZFilters();

        if (dtPrevious != null) {
            filters.addFilter("mDateTime", true, BZConditions.GREATER_OR_EQUAL, dtPrevious);
        }
        if (dtNext != null) {
            filters.addFilter("mDateTime_01", true, BZConditions.LESS_OR_EQUAL, dtNext);
        }
        return filters;
    }

    /**
     * Both dtPrevious and dtNext must be non-null, because their milliseconds are read directly
     * without the null checks the range filter makes.
     */
    public static void listSMS(Activity context, Calendar dtPrevious, Calendar dtNext) {

        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", ShortMessages.class.getName());
        // ShortMessage's date is the inbox's milliseconds, which AppNotifications' query also gives as date.
        BZFilters filters = new BZFilters();
        filters.addFilter("mDate", true, BZConditions.GREATER_OR_EQUAL, dtPrevious.getTimeInMillis());
        // The end condition's key is mDate plus BZFilters.END_DATE_POSTFIX, and both condition
        // values are longs rather than Calendar objects.
        filters.addFilter("mDate" + BZFilters.END_DATE_POSTFIX, true, BZConditions.LESS_OR_EQUAL, dtNext.getTimeInMillis());
        intent.putExtra("parentFilters", filters);
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    public static void listAppNotifications(Activity context, Calendar dtPrevious, Calendar dtNext) {

        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", AppNotifications.class.getName());
        intent.putExtra("parentFilters", createAppNotificationsFilter(dtPrevious, dtNext));
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }


    /**
     * Always edits the profile with object ID 1, and starts without a request code, so no refresh
     * result comes back.
     */
    private static void openProfiles(Activity context) {

        Intent intent = new Intent(context, ObjectEditorActivity.class);
        intent.putExtra("className", Profile.class.getName());
        intent.putExtra("objectID", 1L);
        intent.putExtra("activityID", "edit");
        context.startActivity(intent);
    }

    /**
     * Opens SettingsActivity on the main preferences resource with the widget settings title;
     * setupButton reaches it from the settings button.
     */
    private static void editSettings(Activity context) {

        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("titleId", R.string.widget_settings);
        intent.putExtra("preferencesResourceId", R.xml.preferences_main);
        context.startActivity(intent);

    }

    /**
     * Started with plain startActivity, unlike the other directories, so closing the SMS tunes
     * list returns no REQUEST_REFRESH_DATA result.
     */
    private static void openSMSTunes(Activity context) {

        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", SMSTunes.class.getName());
        context.startActivity(intent);

    }

    /**
     * Does nothing when buttonId is not found in view. The target is chosen at click time:
     * Transactions goes to TransactionsActivity, every other class to NamedObjectsActivity.
     */
    public static void setupButton(final Context context, final View view, final int buttonId, final Class className) {
        Button button = (Button)view.findViewById(buttonId);
        if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent;
                            if (className == Transactions.class) {
                                intent = new Intent(context, TransactionsActivity.class);
                            } else {
                                intent = new Intent(context, NamedObjectsActivity.class);
                            }
                            intent.putExtra("className", className.getName());
                            // Only an Activity can start another for a result, so any other
                            // context falls back to startActivity.
                            if (Activity.class.isAssignableFrom(context.getClass())) {
                                ((Activity) context).startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
                            } else {
                                context.startActivity(intent);
                            }
                        }
                    });
        }
    }

    /**
     * Installs a listener on any found button, but a click acts only when context is a
     * RetainActivity and the button is buttonSettings; every other combination does nothing.
     */
    public static void setupButton(final Context context, final View view, final int buttonId) {
        Button button = (Button)view.findViewById(buttonId);
        if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (RetainActivity.class.isAssignableFrom(context.getClass())) {
                                if (buttonId == R.id.buttonSettings) {
                                    editSettings((RetainActivity) context);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Public launcher for callers outside this class: opens NamedObjectsActivity for the given
     * class with REQUEST_REFRESH_DATA and no filters.
     */
    public static void openFlatDirectory(Activity context, Class<?> cls) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", cls.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

}
