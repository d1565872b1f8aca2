package bme.database.sqlbase;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import biz.velrilix.budgetlib.DatabaseProvider;

import java.util.ArrayList;

public class BZReferences {
    private String mTableName;
    private long mID;
    /**
     * Tables whose foreign keys are not scanned; mTableName itself is scanned unless added here,
     * so self-references are counted.
     */
    private ArrayList<String> mIgnoredTables;
    private ArrayList<BZReference> mReferences;

    BZReferences(String aTableName, long anID) {
        mTableName = aTableName;
        mID = anID;
        mIgnoredTables = new ArrayList<String>();
        mReferences = new ArrayList<BZReference>();
    }

    public BZReferences(BZObject anObj) {
        mTableName = anObj.getTableName();
        mID = anObj.getID();
        mIgnoredTables = new ArrayList<String>();
        mReferences = new ArrayList<BZReference>();
    }

    // граница работы с провайдером БД

    private Cursor getCursor(Context context, String where, String[] params) {
        Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);
        ContentResolver cr = context.getContentResolver();
        return cr.query(uri,
                /*projection*/params,
                /*selection*/where,
                /*selectionArgs*/params,
                /*sortOrder*/"");
    }

    private long getReferencesCount(Context context, String aTableName, String aField) {
        long lReferencesCount = 0;
        // The ID is written into the SQL as a decimal literal; for table Payments, field
        // Account_ID and ID 7 the query is "select COUNT(ROWID) from Payments WHERE Account_ID =
        // 7".
        String sql = "select COUNT(ROWID) from " + aTableName + " WHERE " + aField + " = " + String.valueOf(mID);
        Cursor cursor = getCursor(context, sql, new String[]{});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // COUNT gives one row, so the loop ends with that value; a null cursor or an empty
                // result leaves the count at 0.
                do {
                    lReferencesCount = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return lReferencesCount;
    }

    private void findReferences(Context context, String aTableName) {

        String sql = "PRAGMA foreign_key_list(" + aTableName + ")";

        Cursor cursor = getCursor(context, sql, new String[]{});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int fkTable = cursor.getColumnIndex("table");
                int fkFrom = cursor.getColumnIndex("from");
                int fkOnDelete = cursor.getColumnIndex("on_delete");
                do {
                    String fkTableName = cursor.getString(fkTable);

                    // Keys pointing at other tables are skipped; only keys that target this
                    // object's table are counted.
                    if (mTableName.equals(fkTableName)) {
                        long refCount = getReferencesCount(context, aTableName, cursor.getString(fkFrom));
                        // Tables with zero matching rows add no entry, so getReferences lists only
                        // actual uses.
                        if (refCount > 0) {
                            BZReference bzRef = new BZReference(aTableName, cursor.getString(fkOnDelete), refCount);
                            mReferences.add(bzRef);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public boolean refreshStatistics(Context context) {
        // Clearing first means repeated refreshes replace the results instead of appending to
        // them.
        mReferences.clear();

        String sql = "select tbl_name from sqlite_master where type = 'table'";

        Cursor cursor = getCursor(context, sql, new String[]{});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int columnIndex = cursor.getColumnIndex("tbl_name");
                    String tableName = cursor.getString(columnIndex);

                    // In a do-while, continue jumps to the moveToNext condition, so skipping a
                    // table still advances the cursor.
                    if (mIgnoredTables.contains(tableName))
                        continue;

                    findReferences(context, tableName);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Always returns true, even when the cursor is null.
        return true;
    }

    public void addIgnoredTable(String aTableName) {
        mIgnoredTables.add(aTableName);
    }

    public ArrayList<BZReference> getReferences() {
        return mReferences;
    }

    /**
     * Sums the counts of references whose ON DELETE text equals the argument exactly; null sums
     * them all. With CASCADE=3 and NO ACTION=2, getCount("CASCADE") returns 3 and getCount(null)
     * returns 5.
     */
    public long getCount(String anOnDeleteType) {
        long count = 0;

        for (BZReference aRef : mReferences) {
            if (anOnDeleteType != null) {
                if (anOnDeleteType.equals(aRef.getOnDelete()))
                    count += aRef.getCount();
            } else {
                count += aRef.getCount();
            }
        }
        return count;
    }

}
