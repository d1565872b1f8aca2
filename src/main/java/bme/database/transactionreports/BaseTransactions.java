/*
 * Builds the transaction report tree from one SQL query and runs two actions on the selected rows:
 * OFX export and connecting transactions. getSelectQuery joins each transaction detail to its
 * account, currency and budget, and to an optional budget item, project, unit, contractor and
 * connection. Each row therefore carries the ID and name columns of every tree level, along with
 * amount columns split by kind. Both actions start in onActionItemClicked, walk mObjects, and
 * recurse into every non-empty child collection that is itself a BaseTransactions, passing one
 * DatabaseHelper down the tree. When they run, each action opens its own DatabaseHelper, closes it
 * when the walk is done, and reports the outcome in a centered toast.
 */
package bme.database.transactionreports;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.ToProDialog;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Transactions;
import bme.formats.ofx.OFXDocument;
import bme.formats.ofx.OFXWriter;
import bme.utils.io.BZFiles;
import bme.utils.io.BZProfiles;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Abstract. The export and connect walks cast every element of mObjects to BaseTransaction, so a
 * subclass may only hold such items; any other type throws ClassCastException there.
 */
public abstract class BaseTransactions extends BZExpandableItems {

    public BaseTransactions() {
        super();
        // The query in getSelectQuery reads this table under the alias T. getTableAliasForField
        // relies on that alias.
        setTableName("Transactions");
        // These tree and loading flags are base-class settings. They pair with getSelectQuery,
        // whose rows hold the currency, day, transaction and detail columns together, so the whole
        // tree can come from one query.
        setTreeLevels(5);
        setChildrensMode(-1);
        setUseDistinctIds(true);
        setSelectTreeAtOnce(true);
    }

    @Override
    public String getVirtualField(String fieldName, String fieldDBType) {
        // The virtual field mNote becomes an SQL expression that joins the transaction note and
        // the detail note with one space, since a note can sit on either row. Any other field name
        // gets fieldDBType back unchanged.
        if (fieldName.equals("mNote")) {
            return "Transactions_Note || ' ' || TD.TransactionDetails_Note";
        } else {
            return fieldDBType;
        }
    }

    @Override
    protected String getTableAliasForField(String fieldName) {
        // In the query's joins, budget items, projects and units hang off the detail row TD. Every
        // other field name, including an unknown one, resolves to the transaction row T.
        if (fieldName.equals("BudgetItems_ID") || fieldName.equals("Projects_ID") || fieldName.equals("Units_ID"))
            return "TD";
        else
            return "T";
    }

    /**
     * Builds the report query. It returns one row for each transaction detail and matching
     * connection row. The aliases give each tree level (CurrencyTransactions_, DayTransactions_,
     * Transactions_, TransactionDetails_) an ID and a name, and the day level is both keyed and
     * named by Transactions_Date. IsSplit is the highest minus the lowest detail ID of the same
     * transaction. It is 0 for a single detail, and for example 2 for details 7 and 9, so any
     * nonzero value means several details.
     */
    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable dummyChild, String sqlSELECT, String sqlWHERE) {
        // Each row puts its converted amount, TransactionDetails_CurrencyValue times
        // Transactions_CurrencyRate, into at most one of five columns and 0 into the rest. Planned
        // rows go to PlannedValue. Unplanned rows go to ForeignValue when the item's budget type
        // differs from the account budget's type and that type marks shared transactions.
        // Otherwise they go to Value if the item is not eliminable, or else to ConnectedValue or
        // EliminableValue depending on whether a connection exists. For example, a detail of 10 at
        // rate 2.5 in an unplanned, eliminable, connected transaction gives ConnectedValue 25.
        String sql;

        // A null or empty filter picks the second branch, which is the same query with no WHERE
        // clause. Otherwise sqlWHERE is appended verbatim after WHERE. The two texts must be kept
        // identical in columns and joins when either is edited.
        if ((sqlWHERE != null) && !sqlWHERE.isEmpty())
            sql = "SELECT " +
                            " C.Currencies_ID   AS CurrencyTransactions_ID" +
                            ", C.Currencies_Name AS CurrencyTransactions_Name" +
                            ", T.Transactions_Date AS DayTransactions_ID" +
                            ", T.Transactions_Date AS DayTransactions_Name" +
                            ", T.Transactions_ID" +
                            ", A.Accounts_Name AS Transactions_Name" +
                            ", A.Accounts_Icon AS Transactions_Icon" +
                            ", A.Accounts_IconColor AS Transactions_IconColor" +
                            ", TD.TransactionDetails_ID" +
                            ",  A.Accounts_Name AS TransactionDetails_Name" +
                            ", A.Accounts_Icon AS TransactionDetails_Icon" +
                            ", A.Accounts_IconColor AS TransactionDetails_IconColor" +
                            ",\tCASE " +
                            "\t\tWHEN " +
                            "             T.Transactions_Planned = 0 " +
                            "             AND BI.BudgetItems_Eliminable = 0 " +
                            "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                            "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                            "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                            "\t\tELSE 0 " +
                            "\tEND  AS Transactions_Value," +
                            " " +
                            "\tCASE " +
                            "\t\tWHEN " +
                            "            T.Transactions_Planned = 0 " +
                            "             AND CTS.ConnectedTransactions_ID IS NULL " +
                            "             AND BI.BudgetItems_Eliminable = 1 " +
                            "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                            "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                            "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                            "\t\tELSE 0 " +
                            "\tEND  AS Transactions_EliminableValue," +
                            " " +
                            "\tCASE " +
                            "\t\tWHEN " +
                            "             T.Transactions_Planned = 0 " +
                            "             AND CTS.ConnectedTransactions_ID IS NOT NULL " +
                            "             AND BI.BudgetItems_Eliminable = 1 " +
                            "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                            "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                            "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                            "\t\tELSE 0 " +
                            "\tEND  AS Transactions_ConnectedValue," +
                            " " +
                            "\tCASE " +
                            "\t\tWHEN " +
                            "             T.Transactions_Planned = 0 " +
                            "             AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                            "                 AND BTBI.BudgetTypes_MarkSharedTransactions = 1) " +
                            "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                            "\t\tELSE 0 " +
                            "\tEND  AS Transactions_ForeignValue," +
                            " " +
                            "\tCASE " +
                            "\t\tWHEN " +
                            "             T.Transactions_Planned = 1 " +
                            "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                            "\t\tELSE 0 " +
                            "\tEND  AS Transactions_PlannedValue," +
                            " " +
                            "\t  (SELECT MAX(TD2.TransactionDetails_ID) FROM TransactionDetails TD2 WHERE TD2.Transactions_ID = T.Transactions_ID)" +

                            "\t- (SELECT MIN(TD2.TransactionDetails_ID) FROM TransactionDetails TD2 WHERE TD2.Transactions_ID = T.Transactions_ID) AS IsSplit " +

                            "FROM Transactions T " +

                            " JOIN Accounts A " +
                            "  ON (A.Accounts_ID = T.Accounts_ID) " +

                            "JOIN Currencies C ON (C.Currencies_ID = A.Currencies_ID) " +

                            "JOIN Budgets B " +
                            "\t  ON (B.Budgets_ID = A.Budgets_ID) " +

                            "JOIN TransactionDetails TD " +
                            "\tON (TD.Transactions_ID = T.Transactions_ID) " +

                            "LEFT JOIN Projects P " +
                            "\tON (P.Projects_ID = TD.Projects_ID) " +

                            "LEFT JOIN BudgetItems BI " +
                            "\tON (BI.BudgetItems_ID = TD.BudgetItems_ID) " +

                            "LEFT JOIN Units U " +
                            "\tON (U.Units_ID = TD.Units_ID)" +

                            "\tLEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID) " +

                            "LEFT JOIN Contractors CS" +
                            "\tON (CS.Contractors_ID = T.Contractors_ID)" +

                            "LEFT JOIN ConnectedTransactions CTS " +
                            "   ON (CTS.StartTransactions_ID = T.Transactions_ID " +
                            "      OR CTS.EndTransactions_ID = T.Transactions_ID) " +

                            "WHERE " +
                            sqlWHERE;
        else
            sql = "SELECT " +
                            " C.Currencies_ID   AS CurrencyTransactions_ID" +
                            ", C.Currencies_Name AS CurrencyTransactions_Name" +
                            ", T.Transactions_Date AS DayTransactions_ID" +
                            ", T.Transactions_Date AS DayTransactions_Name" +
                            ", T.Transactions_ID" +
                            ", A.Accounts_Name AS Transactions_Name" +
                            ", A.Accounts_Icon AS Transactions_Icon" +
                            ", A.Accounts_IconColor AS Transactions_IconColor" +
                            ", TD.TransactionDetails_ID" +
                            ",  A.Accounts_Name AS TransactionDetails_Name" +
                            ", A.Accounts_Icon AS TransactionDetails_Icon" +
                            ", A.Accounts_IconColor AS TransactionDetails_IconColor" +
                            ",\tCASE " +
                            "\t\tWHEN " +
                            "             T.Transactions_Planned = 0 " +
                            "             AND BI.BudgetItems_Eliminable = 0 " +
                            "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                            "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                            "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                            "\t\tELSE 0 " +
                            "\tEND  AS Transactions_Value," +
                            " " +
                            "\tCASE " +
                            "\t\tWHEN " +
                            "            T.Transactions_Planned = 0 " +
                            "             AND CTS.ConnectedTransactions_ID IS NULL " +
                            "             AND BI.BudgetItems_Eliminable = 1 " +
                            "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                            "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                            "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                            "\t\tELSE 0 " +
                            "\tEND  AS Transactions_EliminableValue," +
                            " " +
                            "\tCASE " +
                            "\t\tWHEN " +
                            "             T.Transactions_Planned = 0 " +
                            "             AND CTS.ConnectedTransactions_ID IS NOT NULL " +
                            "             AND BI.BudgetItems_Eliminable = 1 " +
                            "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                            "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                            "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                            "\t\tELSE 0 " +
                            "\tEND  AS Transactions_ConnectedValue," +
                            " " +
                            "\tCASE " +
                            "\t\tWHEN " +
                            "             T.Transactions_Planned = 0 " +
                            "             AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                            "                 AND BTBI.BudgetTypes_MarkSharedTransactions = 1) " +
                            "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                            "\t\tELSE 0 " +
                            "\tEND  AS Transactions_ForeignValue," +
                            " " +
                            "\tCASE " +
                            "\t\tWHEN " +
                            "             T.Transactions_Planned = 1 " +
                            "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                            "\t\tELSE 0 " +
                            "\tEND  AS Transactions_PlannedValue," +
                            " " +
                            "\t  (SELECT MAX(TD2.TransactionDetails_ID) FROM TransactionDetails TD2 WHERE TD2.Transactions_ID = T.Transactions_ID)" +

                            "\t- (SELECT MIN(TD2.TransactionDetails_ID) FROM TransactionDetails TD2 WHERE TD2.Transactions_ID = T.Transactions_ID) AS IsSplit " +

                            "FROM Transactions T " +

                            " JOIN Accounts A " +
                            "  ON (A.Accounts_ID = T.Accounts_ID) " +

                            "JOIN Currencies C ON (C.Currencies_ID = A.Currencies_ID) " +

                            "JOIN Budgets B " +
                            "\t  ON (B.Budgets_ID = A.Budgets_ID) " +

                            "JOIN TransactionDetails TD " +
                            "\tON (TD.Transactions_ID = T.Transactions_ID) " +

                            "LEFT JOIN Projects P " +
                            "\tON (P.Projects_ID = TD.Projects_ID) " +

                            "LEFT JOIN BudgetItems BI " +
                            "\tON (BI.BudgetItems_ID = TD.BudgetItems_ID) " +

                            "LEFT JOIN Units U " +
                            "\tON (U.Units_ID = TD.Units_ID)" +

                            "\tLEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID) " +

                            "LEFT JOIN Contractors CS" +
                            "\tON (CS.Contractors_ID = T.Contractors_ID)" +

                            "LEFT JOIN ConnectedTransactions CTS " +
                            "   ON (CTS.StartTransactions_ID = T.Transactions_ID " +
                            "      OR CTS.EndTransactions_ID = T.Transactions_ID)"
            ;

        // Both branches get this ordering: newest Transactions_Time first, with Transactions_ID
        // descending to break ties. Details of one transaction stay in ascending ID order, so each
        // transaction's rows remain adjacent.
        sql += " ORDER BY T.Transactions_Time DESC, T.Transactions_ID DESC, TD.TransactionDetails_ID";
        return sql;
    }

    @Override
    public BZObjects getDummyChildsObject() {
        // Returns a new Transactions collection on every call.
        return new Transactions();
    }

    /**
     * Writes this collection into ofxDocument, then, depth first, every nested BaseTransactions
     * child collection, so each transaction is written before its children. With onlySelected, an
     * item that is neither checked nor has a checked child is skipped along with its whole
     * subtree. Without it, every item is written.
     */
    public void putObjectsToOFXDocument(OFXDocument ofxDocument, DatabaseHelper dbHelper, BZObjectMappingListener mappingListener, boolean onlySelected) {
        for (BZObject o : this.mObjects) {
            if (onlySelected)
                if (!(o.getCheckedOrChildrenChecked() || !onlySelected))
                    continue;
            BaseTransaction t = (BaseTransaction) o;
            // onlySelected is passed on unchanged, both to the transaction and to the nested
            // collections.
            t.putToOFXDocument(ofxDocument, dbHelper, mappingListener, onlySelected);
            BZNamedObjects objects = t.getChildren();
            if (objects != null) {
                // Recursion follows only non-empty child collections that are BaseTransactions.
                // Any other child type ends the walk at this item.
                if (objects.getCount() > 0)
                    if (BaseTransactions.class.isAssignableFrom(objects.getClass()))
                        ((BaseTransactions) objects).putObjectsToOFXDocument(ofxDocument, dbHelper, mappingListener, onlySelected);
            }
        }
    }

    /**
     * Returns true only when an SD card is present and OFXWriter reports success. With no card, it
     * logs the external storage state as a media Event and returns false without opening the
     * database.
     */
    protected boolean saveToOFXFile(Context context, boolean onlySelected) {
        String exportFileName;
        boolean isDone = false;
        if (BZFiles.IsSDCardPresent()) {
            // Maps linked objects shallowly. Only name fields are read from the cursor through
            // setAsNamedObjectFromResultSet, and nested links are ignored, so references stop one
            // level deep.
            BZObjectMappingListener innerMappingListener = new BZObjectMappingListener() {
                @Override
                public void onMapNested(BZObject Target, DatabaseHelper dbHelper, String FieldName, BZObject R, long LinkedID, boolean ManyToMany) {
                    ;
                }

                @Override
                public void onMap(BZObject Target, Cursor Result, DatabaseHelper dbHelper, boolean ManyToMany) {
                    if (BZNamedObject.class.isAssignableFrom(Target.getClass()))
                        ((BZNamedObject) Target).setAsNamedObjectFromResultSet(Result);
                }
            };

            // Maps the exported objects themselves. All fields are read from the row, and each
            // linked object R is loaded by LinkedID through the inner listener, so a reference
            // brings in its name but not its own links.
            BZObjectMappingListener externalMappingListener = new BZObjectMappingListener() {
                @Override
                public void onMapNested(BZObject Target, DatabaseHelper dbHelper, String FieldName, BZObject R, long LinkedID, boolean ManyToMany) {
                    // The listener has to be set before selectID, so that the load maps through
                    // the inner listener rather than any listener R already had.
                    R.setObjectMappingListener(innerMappingListener);
                    R.selectID(dbHelper, LinkedID, false);
                }

                @Override
                public void onMap(BZObject Target, Cursor Result, DatabaseHelper dbHelper, boolean ManyToMany) {
                    Target.setAsObjectFromResultSet(Result, dbHelper, ManyToMany);
                }
            };
            // One helper serves the whole tree walk. It is closed before the file is written,
            // since writing uses only the in-memory document.
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            OFXDocument ofxDocument = new OFXDocument();
            this.putObjectsToOFXDocument(ofxDocument, dbHelper, externalMappingListener, onlySelected);
            dbHelper.close();
            // Locale.US keeps the 14-digit yyyyMMddHHmmss stamp in ASCII digits whatever the
            // device locale. The name is the stable export name, a hyphen, the stamp and .ofx, so
            // this class produces Transactions-<stamp>.ofx.
            exportFileName = this.getExportStableFileName() + "-" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            exportFileName += ".ofx";

            // The writer's result becomes the method's return value and decides which toast
            // saveToOFXFileFromMenu shows.
            isDone = new OFXWriter().writeToFile(context, ofxDocument, BZFiles.getExportFile(context, exportFileName));

        } else {
            Event.write(context, "Media state: " + Environment.getExternalStorageState(), Event.EVENT_MEDIA);
        }
        return isDone;
    }

    @Override
    public void onCreateActionMode(ActionMode mode, Menu menu) {
        // The string resource IDs double as menu item IDs, which onActionItemClicked compares
        // against. 501 and 510 are order values that set where the two items sit among the menu's
        // entries.
        MenuItem mi = menu.add(0, R.string.menu_export_ofx, 501, R.string.menu_export_ofx);
        MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        mi = menu.add(0, R.string.menu_connect_transactions, 510, R.string.menu_connect_transactions);
        MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onActionItemClicked(Context context, ActionMode mode, MenuItem item, int objectResInstanceID) {
        // Matches the resource IDs used as item IDs in onCreateActionMode; any other ID does
        // nothing here.
        if (objectResInstanceID == R.string.menu_export_ofx) {
            this.saveToOFX(context);
        } else if (objectResInstanceID == R.string.menu_connect_transactions) {
            this.connectTransactions(context);
        }
    }

    private void saveToOFX(Context context) {
        // When BZProfiles reports package id 1, ToProDialog is shown and nothing is exported.
        // Otherwise only checked items, or items with a checked child, are exported.
        if (BZProfiles.getPackageId(context) == 1) {
            ToProDialog.show(context);
        } else
            saveToOFXFileFromMenu(context, true);
    }

    /**
     * The menu action always connects the current selection only.
     */
    private void connectTransactions(Context context) {
        connectTransactions(context, true);
    }

    /**
     * Runs the export and shows a long, centered toast for success or failure. Callers may pass
     * onlySelected false to export every loaded item.
     */
    public void saveToOFXFileFromMenu(Context context, boolean onlySelected) {
        if (this.saveToOFXFile(context, onlySelected)) {
            Toast centeredMessage = Toast.makeText(context, R.string.message_export_done, Toast.LENGTH_LONG);
            centeredMessage.setGravity(Gravity.CENTER, 0, 0);
            centeredMessage.show();
        } else {
            Toast centeredMessage = Toast.makeText(context, R.string.message_file_action_not_done, Toast.LENGTH_LONG);
            centeredMessage.setGravity(Gravity.CENTER, 0, 0);
            centeredMessage.show();
        }
    }

    public void connectTransactions(Context context, boolean onlySelected) {

        // The running count starts at 0. The helper is closed before the total is shown through
        // message_transactions_connected.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        int count = this.connectTransactions(dbHelper, onlySelected, 0);
        dbHelper.close();
        Toast centeredMessage = Toast.makeText(context, context.getString(R.string.message_transactions_connected, count), Toast.LENGTH_LONG);
        centeredMessage.setGravity(Gravity.CENTER, 0, 0);
        centeredMessage.show();
    }

    /**
     * Returns currentCount plus the connections made in this collection and its nested
     * BaseTransactions children, filtered the same way as putObjectsToOFXDocument. For example,
     * with currentCount 2, a transaction making 1 connection brings count to 3. A child collection
     * making 2 more returns 5, and that value replaces count. Adding it instead would give 8.
     */
    public int connectTransactions(DatabaseHelper dbHelper, boolean onlySelected, int currentCount) {
        int count = currentCount;
        for (BZObject o : this.mObjects) {
            if (onlySelected)
                if (!(o.getCheckedOrChildrenChecked() || !onlySelected))
                    continue;
            BaseTransaction t = (BaseTransaction) o;
            count += t.connectTransactions(dbHelper, onlySelected);
            BZNamedObjects objects = t.getChildren();
            if (objects != null)
                if (objects.getCount() > 0)
                    if (BaseTransactions.class.isAssignableFrom(objects.getClass())) {
                        // The nested call returns the running total including the count passed in
                        count = ((BaseTransactions) objects).connectTransactions(dbHelper, onlySelected, count);
                    }
        }
        return count;
    }

    /**
     * Used as the start of the export file name in saveToOFXFile.
     */
    @Override
    protected String getExportStableFileName() {
        return "Transactions";
    }
}
