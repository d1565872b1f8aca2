package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.Screens.all;
import static biz.velrilix.budgetlib.Screens.idle;
import static biz.velrilix.budgetlib.Screens.menu;
import static biz.velrilix.budgetlib.Screens.next;
import static biz.velrilix.budgetlib.Screens.page;
import static biz.velrilix.budgetlib.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.AppNotification;
import bme.ui.spinner.TaggedSpinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Job 11: names come from the device's contacts, SMS-template words from the messages in the inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCompleteTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    /** The device's contacts or SMS provider: one table, queried as the app asks. */
    static class TableProvider extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        final String table;

        TableProvider(String table, String columns, String rows) {
            this.table = table;
            db.execSQL("CREATE TABLE " + table + " (" + columns + ")");
            db.execSQL("INSERT INTO " + table + " VALUES " + rows);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query(table, projection, selection, args, null, null, sort);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void deviceHasContactsAndMessages() {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new TableProvider("contacts",
                "_id INTEGER PRIMARY KEY, display_name TEXT", "(1, 'Anna Smith'), (2, 'Boris Ivanov')"));
        ShadowContentResolver.registerProviderInternal("sms", new TableProvider("sms",
                "_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER",
                "(1, 7, 'BANK', 'Card 1234 purchase 15.00 USD', " + System.currentTimeMillis() + ")"));
    }

    static AutoCompleteTextView unitName(String typed) throws Exception {
        NamedObjectsActivity units = menu(AppStart.launch(RuntimeEnvironment.getApplication()), R.string.bz_units);
        page(units).findViewById(R.id.floating_action_button).performClick();
        ObjectEditorActivity editor = next(units);
        AutoCompleteTextView name = all(editor.getCurrentView().getView(), AutoCompleteTextView.class).get(0);
        name.requestFocus();
        name.setText(typed);
        idle();
        return name;
    }

    @Test
    public void unitNameIsSuggestedFromContactsAndTemplateWordsFromTheInbox() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        AutoCompleteTextView name = unitName("ann");
        CursorAdapter suggestions = (CursorAdapter) name.getAdapter();
        assertEquals(1, suggestions.getCount());
        assertEquals("Anna Smith", suggestions.convertToString((Cursor) suggestions.getItem(0)));

        AppNotification.write(new DatabaseHelper(RuntimeEnvironment.getApplication()), "Card 1234 deposit 20.00 USD", System.currentTimeMillis(), 1, "BANK");
        Activity templates = menu(AppStart.launch(RuntimeEnvironment.getApplication()), R.string.bz_sms_tunes);
        page(templates).findViewById(R.id.floating_action_button).performClick();
        ObjectEditorActivity editor = next(templates);
        // The first tagged field lists the apps to read; the income words are picked from messages.
        all(editor.getCurrentView().getView(), TaggedSpinner.class).get(1).performClick();
        idle();
        PopupWindow inbox = ReportSteps.popup();
        ExpandableListView senders = (ExpandableListView) inbox.getContentView().findViewById(android.R.id.list);
        senders.expandGroup(0);
        idle();
        assertTrue(texts(senders).toString(), texts(senders).contains("BANK"));
        assertTrue(texts(senders).toString(), texts(senders).toString().contains("purchase 15.00 USD"));
        assertTrue(texts(senders).toString(), texts(senders).toString().contains("deposit 20.00 USD"));
    }

    @Test
    public void withoutTheContactsPermissionNothingIsSuggested() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals(0, unitName("ann").getAdapter().getCount());
    }
}
