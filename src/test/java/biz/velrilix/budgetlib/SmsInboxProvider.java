package biz.velrilix.budgetlib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's SMS provider (content://sms/inbox) under Robolectric: an in-memory table
 * with the columns the app reads (_id, address, body, date).
 */
public class SmsInboxProvider extends ContentProvider {
    private SQLiteDatabase mDatabase;

    /** Registers the provider under the "sms" authority and stores the messages a minute apart, newest last. */
    static void install(String address, long date, String... bodies) {
        Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
        for (String body : bodies) {
            ContentValues values = new ContentValues();
            values.put("address", address);
            values.put("body", body);
            values.put("date", date);
            date += 60000;
            org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(Uri.parse("content://sms/inbox"), values);
        }
    }

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDatabase.query("inbox", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDatabase.insert("inbox", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabase.update("inbox", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabase.delete("inbox", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
