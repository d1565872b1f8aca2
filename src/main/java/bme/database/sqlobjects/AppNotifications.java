/*
 * Lists captured app notifications newest first, joined with their package names, and counts
 * notifications newer than a given time. The collection is read-only. Its one extra menu action
 * writes the list out as text and hands that text to an email to the developers.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.AppNotificationIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.ui.menu.MenuHelp;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AppNotifications extends BZNamedObjects {

    public AppNotifications() {
        super();
        setTableName("AppNotifications");
    }

    @Override
    public String getCreateTableQuery() {
        // Time is stored as NUMERIC epoch milliseconds, and source is required. The package
        // reference may be null in the schema.
        return "CREATE TABLE `" + mTableName + "`(" + mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + getNameFieldName()
                + " \t\t\tVARCHAR(400) NOT NULL, AppNotifications_TimeInMillis\tNUMERIC NOT NULL,  "
                + "AppNotifications_Source  \t\tINTEGER NOT NULL,  AppPackages_ID\t\t\t\tINTEGER REFERENCES AppPackages)";
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbhelper, BZEditable master, String activity_name, String where) {
        // The name and time columns are also returned as body and date, and the package name is
        // returned as address. This address column is what AppNotification.getAddress reads. The
        // inner join drops notifications without a matching package.
        String query = "SELECT AN.AppNotifications_ID,       AN.AppNotifications_Name,       AN.AppNotifications_Name AS body,\t\t"
                + "AN.AppNotifications_TimeInMillis,\t\tAN.AppNotifications_TimeInMillis AS date,\t\t"
                + "AN.AppNotifications_Source,\t\tAN.AppPackages_ID,\t\tAP.AppPackages_Name AS address "
                + " FROM AppNotifications AN  JOIN AppPackages AP        ON AP.AppPackages_ID = AN.AppPackages_ID";
        // Unlike Accounts, the condition is appended without surrounding parentheses.
        if ((where != null) && (!where.isEmpty()))
            query = query + " WHERE " + where;
        // Newest first; notifications sharing a timestamp are ordered by higher ID first.
        return query + " ORDER BY  AN.AppNotifications_TimeInMillis DESC,  AN.AppNotifications_ID DESC";
    }

    @Override
    public void onCreateOptionsMenu (Context context, Menu menu, int parentMenuItemId) {
        super.onCreateOptionsMenu(context, menu, parentMenuItemId);
        // Добавляем кнопки меню
        int menuOrder = parentMenuItemId + 20;
        // Its order, 20 past the parent item, places it well after the inherited menu items.
        MenuItem menuItem = menu.add(0, R.string.menu_contacts_developers_send, menuOrder, R.string.menu_contacts_developers_send);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(Context context, MenuItem item){
        boolean res = super.onOptionsItemSelected(context, item);
        int id = item.getItemId();
        if (id == R.string.menu_contacts_developers_send) {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The list is written into an in-memory string, not a file. The writer is closed
            // before its text is read and passed to the email helper.
            saveToFile(context, dbHelper, pw, false);
            pw.close();
            MenuHelp.createEmailToDeveloper(context, id, sw.toString());
            res = true;
        }
        return res;
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance(){
        return new AppNotificationIndexes();
    }

    @Override
    protected String getTableAliasForField(String fldname){
        return "AN";
    }

    @Override
    public boolean isReadOnly(){
        return true;
    }

    @Override
    public int getTitleId(){
        return R.string.bz_app_notifications;
    }

    public int getNotificationsCount(DatabaseHelper dbHelper, long last_dt) {
        int res = 0;
        String query = "SELECT COUNT(AN.AppNotifications_ID) " +
                " FROM AppNotifications AN" +
                " WHERE AN.AppNotifications_TimeInMillis > " + String.valueOf(last_dt);
        Cursor c = getCursor(dbHelper, query, new String[]{});
        // A null cursor yields 0 and leaves the database untouched. Otherwise both the cursor and
        // the database are closed after reading the single count.
        if (c != null) {
            if (c.moveToFirst())
                res = c.getInt(0);
            c.close();
            closeDatabase(dbHelper);
        }
        return res;
    }
}
