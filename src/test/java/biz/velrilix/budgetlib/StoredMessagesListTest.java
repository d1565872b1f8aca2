package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.AppNotification;

@RunWith(RobolectricTestRunner.class)
public class StoredMessagesListTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Before
    public void setUp() {
        // Threads left from an earlier test may have bound the database provider to that test's app.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
    }

    /** Opens the directory from the main menu and returns the texts it shows that start with the prefix. */
    private static List<String> open(Activity main, int menuId, String prefix) throws InterruptedException {
        main.onOptionsItemSelected(new RoboMenuItem(menuId));
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(NamedObjectsActivity.class, intent).setup().visible().get();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 50 && shown.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            List<String> texts = new ArrayList<>();
            AppStart.collectTexts(list.getWindow().getDecorView(), texts);
            for (String text : texts) {
                if (text.startsWith(prefix)) {
                    shown.add(text);
                }
            }
        }
        return shown;
    }

    @Test
    public void smsAndNotificationsOfTheLastWeekAreListed() throws Exception {
        long now = System.currentTimeMillis();
        SmsInboxProvider.install("5556", now - 3600 * 1000, "Bank: sms");
        ContentValues old = new ContentValues();
        old.put("address", "5556");
        old.put("body", "Bank: old sms");
        old.put("date", now - 40L * 24 * 3600 * 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), old);
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        AppNotification.write(helper, "Bank: app notice", now, 1, "com.bank.app");
        AppNotification.write(helper, "Bank: old notice", now - 30L * 24 * 3600 * 1000, 1, "com.bank.app");
        Activity main = Robolectric.buildActivity(BudgetActivity.class).setup().get();

        assertEquals(Arrays.asList("Bank: app notice", "Bank: sms"), open(main, R.string.bz_sms_messages, "Bank:"));
        assertEquals(Arrays.asList("Bank: app notice"), open(main, R.string.bz_app_notifications, "Bank:"));
    }
}
