/*
 * Builds the exchange submenu and handles its selections. Each entry's title string resource is
 * also its item id, which onOptionsItemSelected matches to open the nodes list, run a data
 * exchange at once, or open envelopes, actions or events through
 * MenuDirectories.openExpandableDirectory. The three date-bounded entries all cover the start of
 * the previous week through the end of the current day, so which screen they open follows the same
 * interface preference as the directories menu.
 */
package bme.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlexchange.Actions;
import bme.database.sqlexchange.Nodes;
import bme.database.sqlobjects.Events;
import bme.database.sqlobjectsgroups.ActionDays;
import bme.database.sqlobjectsgroups.EnvelopeDays;
import bme.database.sqlobjectsgroups.EventDays;
import bme.service.exchange.DataExchange;
import bme.utils.datetime.BZCalendar;

import java.util.Calendar;

public class MenuExchange {

    /**
     * Orders run 10 to 50 in steps of 10. The Actions entry (40) is added only when packageName
     * equals "biz.velrilix.budget", so its order slot stays empty in other packages. packageName
     * must not be null.
     */
    public static void onCreateOptionsMenu(Context context, Menu menu, int order, String packageName) {

        // The submenu shows with text when placed in the action bar and takes its icon from
        // MenuHelper, as the calculator menu does.
        SubMenu menuExchange = menu.addSubMenu(0, 0, order, R.string.menu_exchange);
        MenuItemCompat.setShowAsAction(menuExchange.getItem(), MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuHelper.setSubmenuIcon(context, menuExchange);

        MenuItemCompat.setShowAsAction(
                menuExchange.add(0, R.string.bz_nodes, 10, R.string.bz_nodes)
                , MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(
                menuExchange.add(0, R.string.menu_exchange_now, 20, R.string.menu_exchange_now)
                , MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        MenuItemCompat.setShowAsAction(
                menuExchange.add(0, R.string.bz_envelopes, 30, R.string.bz_envelopes)
                , MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if (packageName.equals("biz.velrilix.budget")) {
            MenuItemCompat.setShowAsAction(
                    menuExchange.add(0, R.string.bz_actions, 40, R.string.bz_actions)
                    , MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        MenuItemCompat.setShowAsAction(
                menuExchange.add(0, R.string.bz_events, 50, R.string.bz_events)
                , MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * Returns false for any id not handled below, so the caller can pass the item on to other menu
     * handlers.
     */
    public static boolean onOptionsItemSelected(Activity context, MenuItem item) {

        boolean itemSelected = true;
        int id = item.getItemId();

        if (id == R.string.bz_nodes) {
            openActivity(context, Nodes.class);
        }else if(id == R.string.bz_envelopes) {
            // The bounds are computed at selection time and become the same optional mDateTime
            // range filter that the directories menu builds.
            MenuDirectories.openExpandableDirectory(context, EnvelopeDays.class, BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());
        }else if(id == R.string.bz_actions) {
            MenuDirectories.openExpandableDirectory(context, ActionDays.class, BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());
        }else if(id == R.string.bz_events) {
            MenuDirectories.openExpandableDirectory(context, EventDays.class, BZCalendar.getStartOfPreviousWeek(), BZCalendar.getEndOfCurrentDay());
        }else if(id == R.string.menu_exchange_now) {
            // A new DataExchange is made for each selection, and readWrite is called on the thread
            // that delivered the menu event.
            DataExchange exchange = new DataExchange(context);
            exchange.readWrite(true, null);
        }else{
            itemSelected = false;
        }
        return itemSelected;
    }

    private static void openActivity(Activity context, Class cls) {
        // Opens NamedObjectsActivity for the given class with REQUEST_REFRESH_DATA; in this menu
        // only the nodes entry goes through it.
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", cls.getName());
        context.startActivityForResult(intent, ActivityRequestCodes.REQUEST_REFRESH_DATA);
    }

    private static BZFilters createFilter(Calendar dtPrevious, Calendar dtNext) {
        BZFilters filters = new BZFilters();

        if (dtPrevious != null) {
            filters.addFilter("mDateTime", true, BZConditions.GREATER_OR_EQUAL, dtPrevious);
        }
        if (dtNext != null) {
            filters.addFilter("mDateTime_01", true, BZConditions.LESS_OR_EQUAL, dtNext);
        }
        return filters;
    }

    private static void listActions(Activity context, Calendar dtPrevious, Calendar dtNext) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", Actions.class.getName());
        intent.putExtra("parentFilters", createFilter(dtPrevious, dtNext));
        context.startActivity(intent);
    }

    private static void listEvents(Activity context, Calendar dtPrevious, Calendar dtNext) {
        Intent intent = new Intent(context, NamedObjectsActivity.class);
        intent.putExtra("className", Events.class.getName());
        intent.putExtra("parentFilters", createFilter(dtPrevious, dtNext));
        context.startActivity(intent);
    }

}
