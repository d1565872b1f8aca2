package bme.database.virtualobjects;

import android.database.Cursor;
import android.database.MatrixCursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

/**
 * Selected transaction types (see TransactionTypes for the IDs 1 to 4), with rows built in memory
 * rather than read from the database.
 */
public class TransactionType extends BZNamedObject {

	/**
	 * The "query" is the ID list itself, which getCursor reads back.
	 */
	@Override
	protected String getSelectQuery(String ids) {
		return ids;
	}

	@Override
	protected String getSelectQuery(long id) {
		return String.valueOf(id);
	}

	@Override
	protected void closeDatabase(DatabaseHelper db) {
	}

	/**
	 * A null, "-1" or "0" query yields no cursor. Types not available for this database are
	 * dropped, and the IDs keep only those listed.
	 */
	@Override
	protected Cursor getCursor(DatabaseHelper db, String query, String[] selectionArgs) {
		MatrixCursor cursor = null;
		if (query != null && !query.equals("-1") && !query.equals("0")) {
			cursor = new MatrixCursor(TransactionTypes.getColumns());
			String ids = TransactionTypes.setCursor(cursor, db, query);
			setIDs(ids);
		}
		return cursor;
	}

	public TransactionType() {
		super();
		setTableName("TransactionTypes");
	}
}
