package bme.database.sqlbase;

import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;

/**
 * Replaces the default mapping of a cursor row onto an object (onMap) and the loading of a
 * nested object referenced by a field (onMapNested).
 */
public interface BZObjectMappingListener {
	public void onMap(BZObject object, Cursor cursor, DatabaseHelper databaseHelper, boolean loadNested);

	public void onMapNested(BZObject object, DatabaseHelper databaseHelper, String fieldName,
			BZObject nestedObject, long nestedId, boolean loadNested);
}
