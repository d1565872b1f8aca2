package bme.database.contentbase;

import android.database.Cursor;
import android.net.Uri;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

/**
 * A row of another app's content provider rather than of the app database. The table name is
 * the provider's content URI (for example "content://sms/inbox"), and a query is the selection
 * passed to that provider.
 */
public class BZContentObject extends BZNamedObject {

    public BZContentObject() {
        super();
    }

    @Override
    protected String getSelectQuery(long id) {
        return getIdFieldName() + " = " + id;
    }

    @Override
    protected String getSelectQuery(String ids) {
        return getIdFieldName() + " IN (" + ids + ")";
    }

    @Override
    protected Cursor getCursor(DatabaseHelper database, String selection, String[] selectionArgs) {
        return database.getContext().getContentResolver().query(Uri.parse(mTableName), null,
                selection, selectionArgs, null);
    }
}
