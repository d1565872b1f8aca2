/*
 * Builds the fixed list of transaction type choices as an in-memory cursor with IDs 1 to 4 and
 * localized names. setCursor always offers IDs 1 and 2, and adds 4 and 3 only when BudgetTypes
 * reports shared-transaction marking. Each candidate passes through addCursorRow, which can limit
 * rows to the IDs named in a filter string and returns the comma-separated IDs actually added.
 * getVirtualFilter and containsOwnShared read a selected TransactionType back out of a filter set
 * and test it for ID 3.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.BudgetTypes;

public class TransactionTypes extends BZNamedObjects {

    public static String[] getColumns() {
        String[] columns = new String[] { "TransactionTypes_ID", "TransactionTypes_Name" };
        return columns;
    }

    /**
     * A null filter adds every row. Otherwise the ID must appear as a whole word in the filter.
     * With filter "1,3" and IDs 1, 2, 4 and 3 in turn, pResult grows from "" to "1" and then to
     * "1,3".
     */
    public static String addCursorRow(MatrixCursor pCursor, String pResult, long pIndex, String pName, String pFilterTypeIDs) {
        boolean addRow = true;
        if (pFilterTypeIDs != null) {
            // The word boundaries keep ID 1 from matching inside "12,4", since there is no
            // boundary between the 1 and the 2.
            addRow = pFilterTypeIDs.matches(".*\\b".concat(String.valueOf(pIndex)).concat("\\b.*"));
        }
        if (addRow) {
            pCursor.addRow(new Object[] { pIndex, pName });
            if (!pResult.isEmpty()) {
                pResult = pResult.concat(",");
            }
            pResult = pResult.concat(String.valueOf(pIndex));
        }
        return pResult;
    }

    public static String setCursor(MatrixCursor pCursor, DatabaseHelper pDb, String pFilterTypesIDs) {
        String result = "";
        Context context = pDb.getContext();
        // Rows are added in the order 1, 2, 4, 3, so foreign shared appears before own shared in
        // the cursor.
        result = addCursorRow(pCursor, result, 1, context.getString(R.string.bz_transaction_types_ineliminable), pFilterTypesIDs);
        result = addCursorRow(pCursor, result, 2, context.getString(R.string.bz_transaction_types_eliminable), pFilterTypesIDs);
        if (new BudgetTypes().hasMarkSharedTransactions(pDb)) {
            result = addCursorRow(pCursor, result, 4, context.getString(R.string.bz_transaction_types_foreign_shared), pFilterTypesIDs);
            result = addCursorRow(pCursor, result, 3, context.getString(R.string.bz_transaction_types_own_shared), pFilterTypesIDs);
        }
        return result;
    }

    public static TransactionType getVirtualFilter(BZFilters pFilters) {
        TransactionType result = null;
        if (pFilters != null) {
            // Returns null when there is no filter set or it lacks the "mTransactionsType_virtual"
            // entry; the cast assumes that entry holds a TransactionType.
            BZFilter filter = pFilters.getFilter("mTransactionsType_virtual");
            if (filter != null) {
                result = (TransactionType) filter.getValue();
            }
        }
        return result;
    }

    public static boolean containsOwnShared(TransactionType pTransactionType) {
        boolean result = false;
        if (pTransactionType != null) {
            // ID "3" is the own-shared row added in setCursor; a null type yields false.
            result = pTransactionType.containsID("3");
        }
        return result;
    }

    @Override
    protected Cursor getCursor(
            DatabaseHelper db, String accessType, String[] foreignKeys) {
        String[] columns = getColumns();
        MatrixCursor cr = new MatrixCursor(columns);
        // Passes a null filter, so every applicable row is added, and discards the returned ID
        // string.
        setCursor(cr, db, null);
        return cr;
    }

    public TransactionTypes() {
        super();
        setTableName("TransactionTypes");
    }

    @Override
    protected void closeDatabase(DatabaseHelper db) {

    }

    @Override
    protected String getSelectQuery(
            DatabaseHelper db, BZEditable obj, String accessType,
            String filter) {
        String query = "SELECT * from TransactionTypes";
        return query;
    }
    
    @Override
    protected String getTableAliasForField(String pFieldName) {
        String result = "";
        return result;
    }

    @Override
    public int getTitleId() {
        return R.string.bz_transaction_types;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
