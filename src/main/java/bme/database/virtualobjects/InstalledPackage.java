package bme.database.virtualobjects;

import android.database.Cursor;
import android.database.MatrixCursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObject;

/**
 * Selected installed apps. The IDs are package names (the code of InstalledPackages rows), and
 * the rows are built from the package manager rather than read from the database.
 */
public class InstalledPackage extends BZCodedObject {

	/**
	 * The "query" is the package list itself, which getCursor reads back.
	 */
	@Override
	protected String getSelectQuery(String packages) {
		return packages;
	}

	@Override
	protected String getSelectQuery(long id) {
		return String.valueOf(id);
	}

	@Override
	protected void closeDatabase(DatabaseHelper db) {
	}

	/**
	 * A null, "-1" or "0" query yields no cursor. Packages no longer installed are dropped, and
	 * the IDs keep only the installed ones.
	 */
	@Override
	protected Cursor getCursor(DatabaseHelper db, String query, String[] selectionArgs) {
		MatrixCursor cursor = null;
		if (query != null && !query.equals("-1") && !query.equals("0")) {
			cursor = new MatrixCursor(InstalledPackages.getColumns());
			String packages = InstalledPackages.setCursor(cursor, db.getContext(), query, null);
			setIDs(packages);
		}
		return cursor;
	}

	/**
	 * A picked app is stored by its package name.
	 */
	@Override
	public String getVirtualID() {
		return getCode();
	}

	public InstalledPackage() {
		super();
		setTableName("InstalledPackages");
	}
}
