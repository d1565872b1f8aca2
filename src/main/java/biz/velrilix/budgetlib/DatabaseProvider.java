/*
 * Content provider that exposes the app database table by table. For insert, update and delete,
 * the URI path with slashes stripped names the table, while query runs its selection string as a
 * raw SQL statement on the readable database. Each operation catches and prints any exception and
 * returns a fallback value instead. resetDatabase closes the helper and swaps in a new one.
 */
package biz.velrilix.budgetlib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import bme.database.adapters.DatabaseHelper;

public class DatabaseProvider extends ContentProvider {

    public static final String AUTHORITY = "biz.velrilix.providers.database.free";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    
    /**
     * Created in onCreate and replaced by resetDatabase; every operation opens its database
     * through it.
     */
    DatabaseHelper mDatabaseHelper;
    Uri mContentUri;
    
    public static Uri getContentUri() {
        return CONTENT_URI;
    }
    
    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext());
        
        mContentUri = getContentUri();
        
        return true;
    }

    private String getTableName(Uri uri) {
        return uri.getPath().replace("/", "");
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        
        long id = -1;
        
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            id = db.insert(tableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return Uri.withAppendedPath(mContentUri, String.valueOf(id)); 
    }

    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String whereClause,
                      String[] whereArgs) {
        String tableName = getTableName(uri);
        
        // Returns the number of rows changed, or -1 if the update throws.
        int id = -1;
        
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            id = db.update(tableName, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return id; 
    }
    
    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        String tableName = getTableName(uri);
        // -1 signals an exception; otherwise the result is the count of deleted rows.
        int id = -1;
        
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            id = db.delete(tableName, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return id; 
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String query, String[] selectionArgs, String sortOrder) {
        // The whole statement comes from the selection argument, with selectionArgs bound to its
        // placeholders; null is returned if it throws.
        Cursor cursor = null;
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        try {
            cursor = db.rawQuery(query, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return cursor;
    }

    /**
     * Closes the current helper's connections and creates a fresh helper, so later calls reopen
     * the database through it.
     */
    public void resetDatabase() {
        mDatabaseHelper.close();
        mDatabaseHelper = new DatabaseHelper(getContext());
    }
    
    @Override
    public String getType(Uri uri) {
        return null;
    }    
}
