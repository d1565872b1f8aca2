package bme.service.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.R;
import bme.database.adapters.DatabaseHelper;
import bme.utils.io.BZDropbox;
import bme.utils.io.DropboxStandIn;

/** Job 47: a network change moves the backups waiting in the cloud folder to Dropbox. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncRunnerTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private final Application app = RuntimeEnvironment.getApplication();
    private final File cloud = new File(Environment.getExternalStorageDirectory(), "BlitzBudget/Cloud");
    private DropboxStandIn dropbox;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dropbox = new DropboxStandIn();
        BZDropbox.writeAccessToken(app, "token");
        db = new DatabaseHelper(app).getWritableDatabase();
        db.execSQL("UPDATE Profiles SET Profiles_UseDropboxSyncWhenWiFiConnection = 1, Profiles_UseDropboxSyncWhenOtherConnection = 0,"
                + " Profiles_UseSMSTunesExchangeWhenWiFiConnection = 0, Profiles_UseSMSTunesExchangeWhenOtherConnection = 0");
    }

    @After
    public void tearDown() {
        dropbox.stop();
    }

    private File cloudBackup(String name) throws Exception {
        cloud.mkdirs();
        File file = new File(cloud, name);
        Files.write(file.toPath(), ("backup " + name).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The network of the given type connects: Android tells the receiver, which starts the sync service. */
    private void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        new NetworkStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (DropboxSyncRunner.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildIntentService(DropboxSyncRunner.class, service).create().get().onHandleIntent(service);
            }
        }
    }

    private long events(String name) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM Events WHERE Events_Name = ?", new String[]{name})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void movesTheCloudBackupsToDropboxOnTheNetworkTheProfileAllows() throws Exception {
        byte[] content = Files.readAllBytes(cloudBackup("budget-1.db").toPath());
        cloudBackup("budget-2.db");

        connect(ConnectivityManager.TYPE_WIFI);

        assertArrayEquals(content, Files.readAllBytes(dropbox.file("/budget-1.db").toPath()));
        assertTrue(dropbox.file("/budget-2.db").isFile());
        assertArrayEquals(new String[0], cloud.list());
        assertEquals(1, events(app.getString(R.string.events_backup_moved_to_dropbox_account) + ": budget-1.db"));
    }

    @Test
    public void keepsTheCloudBackupsOnAnotherNetworkOrWithoutALinkedAccount() throws Exception {
        File backup = cloudBackup("budget-1.db");

        connect(ConnectivityManager.TYPE_MOBILE);
        assertTrue(backup.isFile());

        BZDropbox.writeAccessToken(app, "");
        connect(ConnectivityManager.TYPE_WIFI);
        assertTrue(backup.isFile());
        assertFalse(dropbox.file("/budget-1.db").exists());
        assertEquals(1, events(app.getString(R.string.events_backup_fail_no_dropbox_account)));
    }
}
