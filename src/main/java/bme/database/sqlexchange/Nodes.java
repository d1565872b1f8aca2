/*
 * Manages the list of synchronized devices stored in the Nodes table, and the local device's own
 * entry. The select queries skip the local row, whose Nodes_IsLocal is 1, and return only rows
 * where it is NULL, sorted by name. The class also supplies the SQL that creates the Nodes table
 * and its ExchangeableTablesNodes child table, plus a trigger that deletes a node's child rows
 * before the node itself is deleted. Two options-menu actions work on the local row, which is
 * found through a Node with the condition Nodes_IsLocal = 1. One shares that row's code by a send
 * intent or the clipboard, and the other replaces the code after the user confirms.
 */
package bme.database.sqlexchange;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.NodeIndexes;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZEditable;
import bme.utils.android.BZTheme;

/**
 * Клас синхронізованих пристроїв
 */
public class Nodes extends BZCodedObjects {
    /**
     * Конструктор
     */
    public Nodes() {
        // The SQL strings in this class name the Nodes table and its columns directly, so they
        // must stay in step with this name.
        setTableName("Nodes");
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new NodeIndexes();
    }

    /**
     * Текст SQL запиту для вибору об'єктів з бази даних
     *
     * @param db      Бази даних
     * @param orderBy Додаткова умова відбору
     * @return Текст запиту SQL
     */
    @Override
    protected String getSelectQuery(DatabaseHelper db, BZEditable parent, String asc, String orderBy) {
        // Despite its name, orderBy is an extra WHERE condition. It is pasted as-is after AND, and
        // the sort order stays fixed. For example, "N.Nodes_SendData = 1" gives "... WHERE
        // N.Nodes_IsLocal IS NULL AND N.Nodes_SendData = 1 ORDER BY N.Nodes_Name". The parent and
        // asc arguments are ignored, and the three *DataTables columns are always returned as
        // empty strings.
        if ((orderBy != null) && !orderBy.isEmpty()) {
            return "SELECT N.Nodes_ID," +
                    "       N.Nodes_Code," +
                    "       N.Nodes_Name," +
                    "       N.Nodes_Time," +
                    "       N.Nodes_ReceiveNewData," +
                    "       N.Nodes_ReceiveModifiedData," +
                    "       N.Nodes_ReceiveDeletedData," +
                    "       N.Nodes_SendData," +
                    " \t\tN.Nodes_Password," +
                    "  \t\tN.Nodes_UseWiFiConnection," +
                    " \t\tN.Nodes_UseOtherConnection," +
                    " \t\t'' AS Nodes_ReceiveNewDataTables," +
                    " \t\t'' AS Nodes_ReceiveModifiedDataTables," +
                    " \t\t'' AS Nodes_ReceiveDeletedDataTables," +
                    "\t\tN.PermittedScopes_ID," +
                    " \t\tN.ForbiddenScopes_ID," +
                    "  \t\tN.DefaultAccounts_ID," +
                    "  \t\tN.DefaultBudgets_ID," +
                    "  \t\tN.DefaultBudgetTypes_ID," +
                    "  \t\tN.DefaultCurrencies_ID," +
                    "  \t\tN.DefaultProjects_ID," +
                    "  \t\tN.DefaultIncomeContractors_ID," +
                    "  \t\tN.DefaultOutcomeContractors_ID," +
                    "  \t\tN.DefaultIncomeBudgetItems_ID," +
                    "  \t\tN.DefaultOutcomeBudgetItems_ID," +
                    " \t\tN.DefaultIncomeUnits_ID," +
                    "  \t\tN.DefaultOutcomeUnits_ID," +
                    " \t\tN.DefaultPermanentTypes_ID," +
                    " \t\tN.DefaultSMSTunes_ID" +
                    "  FROM Nodes N WHERE N.Nodes_IsLocal IS NULL " +
                    " AND " + orderBy + " ORDER BY  N.Nodes_Name";
        }
        // Used when orderBy is null or empty. Its select list must stay identical to the one
        // above, column for column, because both branches feed the same result reader.
        return "SELECT N.Nodes_ID," +
                "       N.Nodes_Code," +
                "       N.Nodes_Name," +
                "       N.Nodes_Time," +
                "       N.Nodes_ReceiveNewData," +
                "       N.Nodes_ReceiveModifiedData," +
                "       N.Nodes_ReceiveDeletedData," +
                "       N.Nodes_SendData," +
                " \t\tN.Nodes_Password," +
                "  \t\tN.Nodes_UseWiFiConnection," +
                " \t\tN.Nodes_UseOtherConnection," +
                " \t\t'' AS Nodes_ReceiveNewDataTables," +
                " \t\t'' AS Nodes_ReceiveModifiedDataTables," +
                " \t\t'' AS Nodes_ReceiveDeletedDataTables," +
                "\t\tN.PermittedScopes_ID," +
                " \t\tN.ForbiddenScopes_ID," +
                "  \t\tN.DefaultAccounts_ID," +
                "  \t\tN.DefaultBudgets_ID," +
                "  \t\tN.DefaultBudgetTypes_ID," +
                "  \t\tN.DefaultCurrencies_ID," +
                "  \t\tN.DefaultProjects_ID," +
                "  \t\tN.DefaultIncomeContractors_ID," +
                "  \t\tN.DefaultOutcomeContractors_ID," +
                "  \t\tN.DefaultIncomeBudgetItems_ID," +
                "  \t\tN.DefaultOutcomeBudgetItems_ID," +
                " \t\tN.DefaultIncomeUnits_ID," +
                "  \t\tN.DefaultOutcomeUnits_ID," +
                " \t\tN.DefaultPermanentTypes_ID," +
                " \t\tN.DefaultSMSTunes_ID" +
                "  FROM Nodes N WHERE N.Nodes_IsLocal IS NULL " +
                " ORDER BY  N.Nodes_Name";
    }

    /**
     * Повертає назву псевдоніма таблиці для вибраного поля
     *
     * @param FieldName Назва поля
     * @return Назва псевдоніма для таблиці
     */
    @Override
    protected String getTableAliasForField(String FieldName) {
        // Both queries select only from "Nodes N", so every field maps to alias N whatever name is
        // passed in.
        return "N";
    }

    @Override
    public void onCreateOptionsMenu(
            final Context context,
            final Menu menu,
            int SelectedRadioButton) {
        // The base menu is built first, then two items are added at order 5. Each item's id is a
        // string resource id, which onOptionsItemSelected compares against and the share dialog
        // reuses as its title.
        super.onCreateOptionsMenu(context, menu, SelectedRadioButton);

        MenuItem mi_share = menu.add(0, R.string.menu_node_local_share, 5, R.string.menu_node_local_share);
        MenuItemCompat.setShowAsAction(mi_share, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        BZTheme.setIcon(mi_share, context, R.attr.ic_action_social_share, R.drawable.ic_action_social_share);

        // The new-id item gets text only and no icon, unlike the share item above.
        MenuItemCompat.setShowAsAction(menu.add(0, R.string.menu_node_local_new_id, 5, R.string.menu_node_local_new_id), MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(final Context context, MenuItem menuItem) {
        // The base handler's result is kept. The share branch forces true, while the new-id branch
        // leaves handled as the base class returned it.
        boolean handled = super.onOptionsItemSelected(context, menuItem);

        int menuItemID = menuItem.getItemId();// Ідентифікатор вибраного пункту меню
        if (menuItemID == R.string.menu_node_local_share) {
            createEmailToNode(context, menuItemID);
            handled = true;
        } else if (menuItemID == R.string.menu_node_local_new_id) {
            generateNewLocalNodeId(context);
        }
        return handled;
    }

    /**
     * Генерує новий ідентифікатор локального пристрою
     */
    private void generateNewLocalNodeId(final Context context) {
        // The database is not touched until the user presses yes. Pressing no closes the dialog
        // and changes nothing.
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
        dialog_builder.setTitle(R.string.dialog_confirm);
        dialog_builder.setMessage(R.string.dialog_confirm_node_new_local_id);

        dialog_builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                DatabaseHelper db = new DatabaseHelper(context);
                Node cobject = new Node();
                // Loads the local device row, the one row that the list queries exclude.
                cobject.findByCondition(db, "Nodes_IsLocal = 1");
                cobject.generateCode();
                // save receives only the modified-field list, so marking mCode here is what makes
                // the freshly generated code part of the write.
                cobject.addModifiedField("mCode");
                cobject.save(db, cobject.getModifiedFields());
                Toast toast = Toast.makeText(context, R.string.message_node_new_id_saved, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        // The listener is empty because the dialog dismisses itself on any button, so cancelling
        // needs no further work.
        dialog_builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {// Canceled.
            }
        });
        AlertDialog alert_box = dialog_builder.create();
        alert_box.show();
    }

    /**
     * Генерування ел.листа
     *
     * @param context    Контекст
     * @param menuItemID Ідентифікатор заголовка діалогу
     */
    static private void createEmailToNode(final Context context, final int menuItemID) {
        // The local code is read once, before the dialog opens, and captured in final locals.
        // Every button acts on that value even if the row changes while the dialog is shown.
        DatabaseHelper db = new DatabaseHelper(context);
        Node cobject = new Node();
        cobject.findByCondition(db, "Nodes_IsLocal = 1");
        final String nodeId = cobject.getCode();

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
        dialog_builder.setTitle(menuItemID);
        // The code is inserted into the share message resource through String.format. The resource
        // text therefore needs a placeholder that fits a String argument.
        final String message = String.format(context.getText(R.string.bz_node_share_message).toString(), nodeId);

        // The dialog body shows the bare code, while the longer formatted message is kept for the
        // send intent.
        dialog_builder.setMessage(nodeId);

        dialog_builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getText(R.string.bz_node_share_subject));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                // The chooser lets the user pick any app that accepts ACTION_SEND. It reuses the
                // menu item's string id as its title.
                context.startActivity(Intent.createChooser(emailIntent, context.getText(menuItemID)));
            }
        });
        dialog_builder.setNeutralButton(R.string.bz_node_share_copy_to_clipboard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // API 11 introduced android.content.ClipboardManager with ClipData. Older devices
                // fall back to android.text.ClipboardManager, which only takes plain text.
                if (Build.VERSION.SDK_INT >= 11) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The code serves both as the clip's label and as its text.
                    clipboard.setPrimaryClip(ClipData.newPlainText(nodeId, nodeId));
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(nodeId);
                }
                // The toast echoes the copied code so the user can see what went to the clipboard.
                Toast toast = Toast.makeText(context, nodeId, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        AlertDialog alert_box = dialog_builder.create();
        alert_box.show();
    }

    @Override
    public String getCreateTableQuery() {
        // Nodes_Time defaults to a 14-digit local timestamp built by strftime in year, month, day,
        // hour, minute, second order. Nodes_IsLocal is nullable: the queries treat NULL as a
        // remote device and 1 as the local one. The four send/receive flags default to 1, so a new
        // node is enabled for every direction.
        return "CREATE TABLE `" + mTableName + "`(" +
                mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                getNameFieldName() + " VARCHAR(150) NOT NULL, " +
                getCodeFieldName() + " VARCHAR(50) NOT NULL," +
                "   Nodes_IsLocal   \tINTEGER," +
                "  Nodes_Time  \t\tINTEGER NOT NULL DEFAULT (strftime('%Y%m%d%H%M%S','now', 'localtime')) ," +
                "  Nodes_SendData   \t\t\tINTEGER NOT NULL DEFAULT 1," +
                "  Nodes_ReceiveNewData   \tINTEGER NOT NULL DEFAULT 1," +
                "  Nodes_ReceiveModifiedData\tINTEGER NOT NULL DEFAULT 1," +
                "  Nodes_ReceiveDeletedData  INTEGER NOT NULL DEFAULT 1," +
                "  Nodes_Password \t\t\tVARCHAR(200)," +
                "  Nodes_UseWiFiConnection   INTEGER," +
                " Nodes_UseOtherConnection  INTEGER," +
                " PermittedScopes_ID   \t\tINTEGER REFERENCES Scopes," +
                "  ForbiddenScopes_ID   \t\tINTEGER REFERENCES Scopes," +
                "  DefaultBudgets_ID\t\t\t\tINTEGER REFERENCES Budgets," +
                "  DefaultBudgetTypes_ID\t\t\tINTEGER REFERENCES BudgetTypes," +
                "  DefaultAccounts_ID \t\t\tINTEGER REFERENCES Accounts," +
                "  DefaultCurrencies_ID \t\t\tINTEGER REFERENCES Currencies," +
                "  DefaultProjects_ID \t\t\tINTEGER REFERENCES Projects," +
                "  DefaultIncomeContractors_ID \tINTEGER REFERENCES Contractors," +
                "  DefaultOutcomeContractors_ID \tINTEGER REFERENCES Contractors," +
                "  DefaultIncomeBudgetItems_ID  \tINTEGER REFERENCES BudgetItems," +
                "  DefaultOutcomeBudgetItems_ID \tINTEGER REFERENCES BudgetItems," +
                " DefaultIncomeUnits_ID \t\tINTEGER REFERENCES Units," +
                "  DefaultOutcomeUnits_ID \t\tINTEGER REFERENCES Units " +
                ")";
    }

    @Override
    public void createTriggers(SQLiteDatabase db) {
        // Child rows in ExchangeableTablesNodes reference Nodes through Nodes_ID. Deleting them
        // first keeps that reference from pointing at a removed node.
        db.execSQL(" CREATE TRIGGER NodesBeforeDelete_01 BEFORE DELETE ON Nodes " +
                "BEGIN " +
                "\t\tDELETE FROM ExchangeableTablesNodes " +
                "\t\t WHERE Nodes_ID = OLD.Nodes_ID ; " +
                " END; ");
    }

    @Override
    public void dropTriggers(SQLiteDatabase db) {
        // IF EXISTS lets this run whether or not createTriggers has been called before.
        db.execSQL(" DROP TRIGGER IF EXISTS NodesBeforeDelete_01");
    }

    /**
     * Текст SQL запиту для створення таблиці у БД
     *
     * @return Текст запиту SQL
     */
    public String getCreateTableQuery_ExchangeableTables() {
        // The prefix is joined in front of the table name. With Nodes that gives
        // ExchangeableTablesNodes, the table the delete trigger clears.
        return getCreateTableQuery("ExchangeableTables");
    }

    private String getCreateTableQuery(String ObjectsNamePrefix) {
        // Every column except Nodes_ID is named from the combined name. For example,
        // ExchangeableTablesNodes_ID, _Name and _Type are built from it.
        String ObjectsName = ObjectsNamePrefix + mTableName;
        return "CREATE TABLE `" + ObjectsName + "`(" +
                ObjectsName + "_ID \t\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "  Nodes_ID   \t  \t \tINTEGER NOT NULL REFERENCES Nodes, " +
                ObjectsName + "_Name   \tTEXT NOT NULL, " +
                ObjectsName + "_Type\tINTEGER NOT NULL " +
                ")";
    }

    @Override
    public int getTitleId() {
        // String resource shown as the title for this list.
        return R.string.bz_nodes;
    }

}
