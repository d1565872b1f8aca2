/*
 * Callback that receives a cursor row and an add flag and returns a boolean filter decision.
 */
package bme.database.sqlbase;

import android.database.Cursor;

public interface ISQLQueryCustomFilterListener {
    public boolean filterRecord(Cursor cursor, boolean anAdd);
}
