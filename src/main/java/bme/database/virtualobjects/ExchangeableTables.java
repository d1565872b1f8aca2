/*
 * Supplies the fixed list of eleven exchangeable tables as a read-only collection built in memory
 * rather than read from the database. Each row has an ID from 1 to 11, a code taken from TABLES
 * and a localized name. setCursor fills a MatrixCursor with those rows, optionally keeping only
 * the ones a filter names, and returns the kept IDs as a comma-separated string. This class's
 * getCursor calls it unfiltered, and ExchangeableTable's getCursor calls it with a filter.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObjects;
import bme.database.sqlbase.BZEditable;

public class ExchangeableTables extends BZCodedObjects {

    /**
     * The index is the ID minus one, so TABLES[10] is Budgets, ID 11.
     */
    public static final String[] TABLES = new String[11];

    static {
        TABLES[0] = "Transactions";
        TABLES[1] = "PermanentTransactions";
        TABLES[2] = "BudgetTypes";
        TABLES[3] = "Accounts";
        TABLES[4] = "BudgetItems";
        TABLES[5] = "Contractors";
        TABLES[6] = "Projects";
        TABLES[7] = "Units";
        TABLES[8] = "Currencies";
        TABLES[9] = "SMSTunes";
        TABLES[10] = "Budgets";
    }

    public static String[] getColumns(){
        // The column order ID, code, name matches the row arrays built in addCursorRow.
        return new String[]{"ExchangeableTables_ID",
                "ExchangeableTables_Code",
                "ExchangeableTables_Name"};
    }

    public static String getCode(int id){
        // Valid only for IDs 1 to 11; 0 or 12 falls outside the array and throws
        // ArrayIndexOutOfBoundsException.
        return TABLES[id-1];
    }

    public static String addCursorRow(MatrixCursor cursor, String dbids, long id, String code,
                                      String name, String filter){
        String dbIdsCopy = dbids;
        if (filter != null){
            // Word boundaries make a code or ID match only as a whole word within the filter. The
            // filter "PermanentTransactions" matches that code but not Transactions, and "11" does
            // not match ID 1. With the filter "Units,7", rows 7 (Projects, by ID) and 8 (Units, by
            // code) are kept, giving "7,8".
            String filterStringPattern = ".*\\b".concat(code).concat("\\b.*");
            String filterIDPattern = ".*\\b".concat(String.valueOf(id)).concat("\\b.*");

            if (filter.matches(filterStringPattern) || filter.matches(filterIDPattern)) {
                cursor.addRow(new Object[] { id, code, name });
                // Commas go only between IDs, so the first kept row adds no leading comma.
                if (!dbIdsCopy.isEmpty()) {
                    dbIdsCopy = dbIdsCopy.concat(",");
                }
                dbIdsCopy = dbIdsCopy.concat(String.valueOf(id));
            }
        }
        else{
            // Without a filter every row is kept.
            cursor.addRow(new Object[] { id, code, name });
            if (!dbIdsCopy.isEmpty()) {
                dbIdsCopy = dbIdsCopy.concat(",");
            }
            dbIdsCopy = dbIdsCopy.concat(String.valueOf(id));
        }
        return dbIdsCopy;
    }

    public static String setCursor(MatrixCursor cursor, Context context, String filter){
        String result = "";
        result = addCursorRow(cursor, result, 1L, TABLES[0], context.getString(R.string.bz_transactions),filter);
        result = addCursorRow(cursor, result, 2L, TABLES[1], context.getString(R.string.bz_permanent_transactions),filter);
        result = addCursorRow(cursor, result, 3L, TABLES[2], context.getString(R.string.bz_budget_types),filter);
        // Budgets, ID 11, is added right after BudgetTypes, so the rows and the returned list are
        // not in ID order: unfiltered, the list is "1,2,3,11,4,5,6,7,8,9,10".
        result = addCursorRow(cursor, result, 11L, TABLES[10], context.getString(R.string.bz_budgets),filter);
        result = addCursorRow(cursor, result, 4L, TABLES[3], context.getString(R.string.bz_accounts),filter);
        result = addCursorRow(cursor, result, 5L, TABLES[4], context.getString(R.string.bz_budget_items),filter);
        result = addCursorRow(cursor, result, 6L, TABLES[5], context.getString(R.string.bz_contractors),filter);
        result = addCursorRow(cursor, result, 7L, TABLES[6], context.getString(R.string.bz_projects),filter);
        result = addCursorRow(cursor, result, 8L, TABLES[7], context.getString(R.string.bz_units),filter);
        result = addCursorRow(cursor, result, 9L, TABLES[8], context.getString(R.string.bz_currencies),filter);
        result = addCursorRow(cursor, result, 10L, TABLES[9], context.getString(R.string.bz_sms_tunes),filter);

        return result;
    }

    @Override
    protected Cursor getCursor(DatabaseHelper db, String query, String[] selectionArgs) {
        // query and selectionArgs are ignored. The cursor always holds all eleven rows, and the ID
        // string from setCursor is dropped.
        String[] columns = getColumns();
        MatrixCursor tempCursor = new MatrixCursor(columns);
        setCursor(tempCursor, db.getContext(), null);
        return tempCursor;
    }

    public ExchangeableTables() {
        super();
        setTableName("ExchangeableTables");
    }

    @Override
    protected void closeDatabase(DatabaseHelper db) {

    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public int getTitleId() {
        return R.string.bz_exchangeable_tables;
    }


    @Override
    protected String getSelectQuery(DatabaseHelper db,BZEditable owner,String tableAlias, String whereClause) {
        // getCursor above ignores its query argument, so this text is never run.
        return "SELECT * from ExchangeableTables";
    }

    @Override
    protected String getTableAliasForField(String fieldName){
        // An empty alias leaves field names unqualified.
        return "";
    }

}
