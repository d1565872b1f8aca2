package bme.database.reports;

import android.database.Cursor;
import android.net.Uri;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItems;

/**
 * Short messages of the inbox grouped by conversation: one group per thread (sender), newest
 * first, with the thread's messages as children. Like ShortMessages it reads the SMS content
 * provider, and the condition is the selection passed to it.
 */
public class BriefShortMessages extends BZExpandableItems {

    public BriefShortMessages() {
        super();
        setTableName("content://sms/inbox");
        // One row per message: the rows of one thread make a single group.
        setUseDistinctIds(true);
    }

    @Override
    protected String getSelectQuery(DatabaseHelper database, BZEditable master, String queryType, String condition) {
        return condition;
    }

    /**
     * An empty selection reads every message.
     */
    @Override
    protected Cursor getCursor(DatabaseHelper database, String selection, String[] selectionArgs) {
        if (selection != null && selection.isEmpty())
            selection = null;
        return database.getContext().getContentResolver().query(Uri.parse(mTableName), null,
                selection, selectionArgs, "date DESC");
    }
}
