package bme.database.contentbase;

import android.database.Cursor;
import android.net.Uri;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObjects;

/**
 * A list read from another app's content provider rather than from the app database. The table
 * name is the provider's content URI, getSelectQuery gives the selection (WHERE clause without
 * the keyword) and getSortOrder the order.
 */
public class BZContentObjects extends BZNamedObjects {

    public BZContentObjects() {
        super();
    }

    /**
     * Null leaves the provider's default order.
     */
    protected String getSortOrder() {
        return null;
    }

    /**
     * An empty selection reads every row.
     */
    @Override
    protected Cursor getCursor(DatabaseHelper database, String selection, String[] selectionArgs) {
        if (selection != null && selection.isEmpty())
            selection = null;
        return database.getContext().getContentResolver().query(Uri.parse(mTableName), null,
                selection, selectionArgs, getSortOrder());
    }
}
