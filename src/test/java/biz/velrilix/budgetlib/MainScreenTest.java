package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.Screens.idle;
import static biz.velrilix.budgetlib.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.views.GettingStartedView;
import bme.activity.viewsbase.ExportablePagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Accounts;
import bme.database.sqlobjects.Budgets;
import bme.database.sqlobjects.Transactions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1-3: the main screen, home and exit, the getting-started buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @SuppressWarnings("unchecked")
    static ViewsPageAdapter<ExportablePagerView> pages(Activity activity) {
        return (ViewsPageAdapter<ExportablePagerView>) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    static void addTransaction(SQLiteDatabase db, Calendar date, double value) {
        db.execSQL("INSERT INTO Transactions (Transactions_Time, Transactions_Value, Accounts_ID) VALUES (?, ?, 1)",
                new Object[]{new SimpleDateFormat("yyyyMMddHHmmss").format(date.getTime()), value});
        db.execSQL("INSERT INTO TransactionDetails (Transactions_ID, TransactionDetails_CurrencyValue, BudgetItems_ID) "
                + "VALUES (last_insert_rowid(), ?, 1)", new Object[]{value});
    }

    @Test
    public void mainScreenListsThisMonthsTransactionsThenOneReportPagePerBudgetType() throws Exception {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        addTransaction(db, Calendar.getInstance(), -12.5);
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MONTH, -2);
        addTransaction(db, earlier, -40);

        Activity main = AppStart.launch(RuntimeEnvironment.getApplication());
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The screen opens on the first report page; the transactions are one swipe to the left.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        idle();

        ViewsPageAdapter<ExportablePagerView> pages = pages(main);
        assertEquals(2, pages.getCount());
        assertEquals("Transactions", pages.getPageTitle(0));
        assertEquals("Budget type", pages.getPageTitle(1));
        List<String> transactions = texts(pages.getView(0).getContentView());
        assertTrue(transactions.toString(), transactions.contains("-12.50"));
        assertFalse(transactions.toString(), transactions.contains("-40.00"));
        assertTrue(texts(pages.getView(1).getContentView()).contains("-52.50"));
    }

    @Test
    public void homeReturnsToTheMainScreenAndBackExitsOnASecondTap() throws Exception {
        Activity main = AppStart.launch(RuntimeEnvironment.getApplication());
        Activity list = Screens.menu(main, R.string.bz_budgets);
        list.onOptionsItemSelected(new RoboMenuItem(R.string.menu_home));
        Intent home = shadowOf(list).getNextStartedActivity();
        assertEquals(BudgetActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());

        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("settings_taping_back_button_twice_for_exit", true).commit();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.message_tap_back_button_twice), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void emptyDatabaseShowsGettingStartedWhoseButtonsOpenTheirScreens() throws Exception {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys = OFF");
        db.execSQL("DELETE FROM Accounts");

        Activity main = AppStart.launch(RuntimeEnvironment.getApplication());
        idle();
        ViewsPageAdapter<ExportablePagerView> pages = pages(main);
        assertEquals(2, pages.getCount());
        assertTrue(pages.getView(1) instanceof GettingStartedView);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        View gettingStarted = pages.getView(1).getContentView();

        Object[][] buttons = {
                {R.id.buttonBudgets, NamedObjectsActivity.class, Budgets.class.getName()},
                {R.id.buttonAccounts, NamedObjectsActivity.class, Accounts.class.getName()},
                {R.id.buttonTransactions, TransactionsActivity.class, Transactions.class.getName()},
                {R.id.buttonCSVImport, ImportFilesActivity.class, null},
                {R.id.buttonOFXImport, ImportFilesActivity.class, null},
                {R.id.buttonSMSImport, ImportSMSActivity.class, "bme.database.contentobjects.ShortMessages"},
                {R.id.buttonSettings, SettingsActivity.class, null}};
        for (Object[] button : buttons) {
            gettingStarted.findViewById((Integer) button[0]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), started.getComponent().getClassName());
            assertEquals(button[2], started.getStringExtra("className"));
        }
        gettingStarted.findViewById(R.id.buttonHelp).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        gettingStarted.findViewById(R.id.buttonSMSTunesImport).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            idle();
        }
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.menu_sms_tunes_import)));
    }
}
