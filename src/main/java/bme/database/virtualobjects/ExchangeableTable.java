/*
 * Represents one of the exchangeable tables as a coded object that never touches the database. The
 * "query" built for a filter or an ID is just that text. getCursor hands it to
 * ExchangeableTables.setCursor as a word filter over the fixed table list, which builds an
 * in-memory cursor of the matches; the matched IDs are then recorded through setIDs.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObject;

import java.util.Calendar;
import java.util.LinkedHashMap;

public class ExchangeableTable extends BZCodedObject {


    @Override
    protected String getSelectQuery(String filter) {
        return filter;
    }

    @Override
    protected String getSelectQuery(long id) {
        return String.valueOf(id);
    }

    @Override
    protected void closeDatabase(DatabaseHelper db){
    }

    @Override
    protected Cursor getCursor(DatabaseHelper db, String query, String[] selectionArgs) {
        Cursor cursor = null;
        // null, "-1" and "0" mean no ID is selected and yield a null cursor. Selecting ID 4 gives
        // the text "4", which matches only the Accounts row.
        if (query != null && !query.equals("-1") && !query.equals("0")){
            String[] columns = ExchangeableTables.getColumns();
            MatrixCursor tempCursor = new MatrixCursor(columns);
            String dbids = ExchangeableTables.setCursor(tempCursor, db.getContext(),query);
            setIDs(dbids);
            cursor = tempCursor;
        }
        return cursor;
    }

    public ExchangeableTable() {
        super();
        setTableName("ExchangeableTables");
    }

    public ExchangeableTable(Calendar calendar){
        // The calendar is not used; only the default setup runs.
        this();
    }

    @Override
    protected void initFields(Context context,String infoContext,LinkedHashMap<String,String> fields){
        // Clearing first leaves no fields for any context other than "edit", which shows only the
        // name.
        fields.clear();

        if (infoContext.equals("edit")) {
            fields.put("mName", context.getString(R.string.name));
        }
        else if (infoContext.equals("editObjects")) {

        }
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_exchangeable_tables;
    }
}
