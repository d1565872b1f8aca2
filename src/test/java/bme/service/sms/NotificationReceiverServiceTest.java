package bme.service.sms;

import static bme.service.sms.SmsMessageReceiverTest.addTemplate;
import static bme.service.sms.SmsMessageReceiverTest.number;
import static bme.service.sms.SmsMessageReceiverTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static biz.velrilix.budgetlib.Screens.menu;
import static biz.velrilix.budgetlib.Screens.next;
import static biz.velrilix.budgetlib.Screens.tapRow;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.ReportSteps;
import biz.velrilix.budgetlib.Screens;
import bme.utils.android.BZNotifications;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverServiceTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Threads left from an earlier test may have bound the database provider to that test's app.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
    }

    private Notification notification(String text, long when) {
        return new Notification.Builder(context, "bank").setContentTitle("Bank").setContentText(text).setWhen(when).build();
    }

    /** Runs the service intent that the listener started. */
    private void runStartedService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationReceiverService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(NotificationReceiverService.class, service).create().handleIntent();
    }

    @Test
    public void notificationsOfAListedAppBecomeTransactions() throws Exception {
        SQLiteDatabase db = addTemplate(context, "4321");
        Screens.installApp("com.bank.app", "Bank");

        // The profile editor: tick the bank app in "Apps whose notifications are read", then apply.
        NamedObjectsActivity profiles = menu(menu(AppStart.launch(context), R.string.bz_currencies), R.string.bz_profiles);
        tapRow(profiles, "Profile");
        ObjectEditorActivity editor = next(profiles);
        editor.getCurrentView().getAdapter().getFieldsView("mPackagesForNotificationsReceiver").performClick();
        ReportSteps.tapInPopup("Bank");
        ReportSteps.popup().dismiss();
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals("com.bank.app", string(db, "SELECT Profiles_PackagesForNotificationsReceiver FROM Profiles WHERE Profiles_Active = 1"));

        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification("com.bank.app", "com.bank.app", 1, null, 1000, 0,
                notification("Card 4321 purchase 30.00 USD balance 70.00 USD", System.currentTimeMillis() - 60000), Process.myUserHandle(), null, System.currentTimeMillis()));
        runStartedService();

        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.bank.app");
        event.setParcelableData(notification("Card 4321 deposit 10.00 USD balance 80.00 USD", System.currentTimeMillis()));
        Robolectric.buildService(AccessibilityListener.class).create().get().onAccessibilityEvent(event);
        runStartedService();

        assertEquals(-30, number(db, "SELECT Transactions_CurrencyValue FROM Transactions WHERE Transactions_ShortMessage LIKE ? AND Transactions_Note = ''", "%purchase%"), 1e-9);
        assertEquals(10, number(db, "SELECT Transactions_CurrencyValue FROM Transactions WHERE Transactions_ShortMessage LIKE ?", "%deposit%"), 1e-9);
        assertEquals("2", string(db, "SELECT COUNT(*) FROM AppNotifications"));
    }

    private void receive(String packageName, String text) {
        Intent intent = new Intent(context, NotificationReceiverService.class).putExtra("source", 1)
                .putExtra("timestampMillis", System.currentTimeMillis()).putExtra("packageName", packageName).putExtra("text", text);
        Robolectric.buildIntentService(NotificationReceiverService.class, intent).create().handleIntent();
    }

    @Test
    public void unlistedAppsAndTheFreeLimitImportNothing() throws Exception {
        SQLiteDatabase db = addTemplate(context, "4321");
        db.execSQL("UPDATE Profiles SET Profiles_PackagesForNotificationsReceiver = ?", new Object[] {"com.bank.app"});
        receive("com.other.app", "Card 4321 deposit 10.00 USD balance 10.00 USD");
        receive("biz.velrilix.budgetfree", "Card 4321 deposit 10.00 USD balance 10.00 USD");
        assertEquals("0", string(db, "SELECT COUNT(*) FROM AppNotifications"));
        assertEquals("1", string(db, "SELECT COUNT(*) FROM Events WHERE Events_Name = ?", context.getString(R.string.events_notification_package_not_allowed)));

        for (int i = 0; i < 16; i++) {
            receive("com.bank.app", "Card 4321 note " + i);
        }
        receive("com.bank.app", "Card 4321 deposit 10.00 USD balance 10.00 USD");
        assertEquals("0", string(db, "SELECT COUNT(*) FROM Transactions"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(BZNotifications.NOTIFY_PUSH_FREE_WARNONG));
    }
}
