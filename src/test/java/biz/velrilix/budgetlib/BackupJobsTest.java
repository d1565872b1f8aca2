package biz.velrilix.budgetlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import bme.database.adapters.DatabaseHelper;
import bme.utils.io.BZDropbox;
import bme.utils.io.DropboxStandIn;

/** Jobs 41-45: backup and restore of the database, to a file and to Dropbox, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private final Application app = RuntimeEnvironment.getApplication();
    private final File backups = new File(Environment.getExternalStorageDirectory(), "BlitzBudget/Backup");
    private DropboxStandIn dropbox;

    @After
    public void stopDropbox() {
        if (dropbox != null) {
            dropbox.stop();
        }
    }

    /** The main screen of a device with storage mounted and granted; Dropbox tasks run at once. */
    private Activity main() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return AppStart.launch(app);
    }

    /** Picks the item from the main menu (or its submenus), as the user does. */
    private static void pick(Activity activity, int itemId) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /** A Dropbox account linked to the app: the stand-in and a stored token. */
    private DropboxStandIn linkedDropbox() throws Exception {
        dropbox = new DropboxStandIn();
        BZDropbox.writeAccessToken(app, "token");
        return dropbox;
    }

    private void execSQL(String sql, Object... args) {
        new DatabaseHelper(app).getWritableDatabase().execSQL(sql, args);
    }

    private static long count(File database, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    private long projects(String name) {
        return count(app.getDatabasePath("budget.db"), "SELECT COUNT(*) FROM Projects WHERE Projects_Name = '" + name + "'");
    }

    private static String[] names(File folder, String suffix) {
        String[] names = folder.list((dir, name) -> name.endsWith(suffix));
        Arrays.sort(names);
        return names;
    }

    private static String start(File file) throws IOException {
        byte[] head = new byte[15];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(head);
        }
        return new String(head, "US-ASCII");
    }

    @Test
    public void backupToFileWritesACopyOfTheDatabase() throws Exception {
        Activity activity = main();
        execSQL("INSERT INTO Projects (Projects_Name) VALUES (?)", "Kitchen");

        pick(activity, R.string.menu_database_export);

        String[] files = names(backups, ".db");
        assertEquals(1, files.length);
        assertTrue(files[0].matches("biz\\.velrilix\\.budgetfree-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.db"));
        assertEquals(1, count(new File(backups, files[0]), "SELECT COUNT(*) FROM Projects WHERE Projects_Name = 'Kitchen'"));
        assertEquals(app.getString(R.string.message_export_db_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreFromFileBringsBackTheBackupAndKeepsTheCurrentData() throws Exception {
        Activity activity = main();
        execSQL("INSERT INTO Projects (Projects_Name) VALUES (?)", "Kitchen");
        pick(activity, R.string.menu_database_export);
        execSQL("DELETE FROM Projects WHERE Projects_Name = ?", "Kitchen");
        execSQL("INSERT INTO Projects (Projects_Name) VALUES (?)", "Garage");

        pick(activity, R.string.menu_database_import);
        ListView files = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(backups, files.getItemAtPosition(1));
        shadowOf(files).performItemClick(1);
        shadowOf(files).performItemClick(1);
        ShadowLooper.idleMainLooper();

        assertEquals(1, projects("Kitchen"));
        assertEquals(0, projects("Garage"));
        String[] auto = names(backups, "-auto.db");
        assertEquals(1, auto.length);
        assertEquals(1, count(new File(backups, auto[0]), "SELECT COUNT(*) FROM Projects WHERE Projects_Name = 'Garage'"));
    }

    @Test
    public void linkingReplacesTheStoredAccountThroughTheStandInSignIn() throws Exception {
        Activity activity = main();
        DropboxStandIn dropbox = linkedDropbox();
        String oldToken = BZDropbox.getAccessToken(app);

        pick(activity, R.string.menu_database_dropbox_account_link);

        String newToken = BZDropbox.getAccessToken(app);
        assertTrue(newToken.length() > 0 && !newToken.equals(oldToken));
        pick(activity, R.string.menu_database_export_dropbox);
        assertEquals(1, names(dropbox.file("/"), ".db").length);
    }

    @Test
    public void backupToDropboxUploadsTheDatabase() throws Exception {
        Activity activity = main();
        DropboxStandIn dropbox = linkedDropbox();

        pick(activity, R.string.menu_database_export_dropbox);

        String[] files = names(dropbox.file("/"), ".db");
        assertEquals(1, files.length);
        assertTrue(files[0].startsWith("biz.velrilix.budgetfree-"));
        assertEquals("SQLite format 3", start(dropbox.file("/" + files[0])));
        assertEquals(app.getString(R.string.message_export_db_dropbox_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreFromDropboxUploadsTheCurrentDataThenRestoresThePickedBackup() throws Exception {
        Activity activity = main();
        DropboxStandIn dropbox = linkedDropbox();
        execSQL("INSERT INTO Projects (Projects_Name) VALUES (?)", "Kitchen");
        pick(activity, R.string.menu_database_export_dropbox);
        execSQL("DELETE FROM Projects WHERE Projects_Name = ?", "Kitchen");

        pick(activity, R.string.menu_database_import_dropbox);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();

        assertEquals(1, projects("Kitchen"));
        String[] auto = names(dropbox.file("/"), "-auto.db");
        assertEquals(1, auto.length);
        assertEquals(0, count(dropbox.file("/" + auto[0]), "SELECT COUNT(*) FROM Projects WHERE Projects_Name = 'Kitchen'"));
        assertArrayEquals(new String[0], app.getCacheDir().list((dir, name) -> name.endsWith(".db")));
    }

    @Test
    public void restoreFromDropboxOfAFileGoneMeanwhileLeavesTheDatabaseAsItIs() throws Exception {
        Activity activity = main();
        DropboxStandIn dropbox = linkedDropbox();
        pick(activity, R.string.menu_database_export_dropbox);
        execSQL("INSERT INTO Projects (Projects_Name) VALUES (?)", "Garage");
        pick(activity, R.string.menu_database_import_dropbox);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (File file : dropbox.file("/").listFiles()) {
            assertTrue(file.delete());
        }

        shadowOf(dialog.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();

        assertEquals(1, projects("Garage"));
    }
}
