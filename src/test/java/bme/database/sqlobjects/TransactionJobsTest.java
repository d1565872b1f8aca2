package bme.database.sqlobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.ReportSteps;
import bme.activity.adapters.DetailsEditorPageAdapter;
import bme.database.adapters.BZObjectAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.ui.spinner.DecimalSpinner;

/**
 * The transaction jobs of the editor: a new transaction, a transfer, split lines, the calendar
 * reminder and the template shortcut, each from the main screen's "New" menu item.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    /** The main screen's "New" item and the transaction editor it starts. */
    private static ObjectEditorActivity newTransaction() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(BudgetActivity.class, launcher).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.string.menu_new));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ObjectEditorActivity.class.getName(), next.getComponent().getClassName());
        ObjectEditorActivity editor = Robolectric.buildActivity(ObjectEditorActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    private static BZObjectAdapter fields(ObjectEditorActivity editor) {
        return editor.getCurrentView().getAdapter();
    }

    /** Taps an amount field and then the keys of its calculator popup. */
    static void type(View amount, String keys) {
        amount.performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        PopupWindow popup = ReportSteps.popup();
        for (char key : keys.toCharArray()) {
            View keyView = findText(popup.getContentView(), String.valueOf(key));
            (keyView.isClickable() ? keyView : (View) keyView.getParent()).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void apply(ObjectEditorActivity editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        ShadowLooper.idleMainLooper();
    }

    static String rows(String sql) {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        StringBuilder rows = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    rows.append(i == 0 ? "" : " ").append(c.getString(i));
                }
                rows.append(';');
            }
        }
        return rows.toString();
    }

    /** A second account: a copy of the first one under another name. */
    public static long addAccount(String name) {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        try (Cursor c = db.rawQuery("SELECT * FROM Accounts WHERE Accounts_ID = 1", null)) {
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, values);
        }
        values.remove("Accounts_ID");
        values.remove("Accounts_UUID");
        values.put("Accounts_Name", name);
        return db.insert("Accounts", null, values);
    }

    /** Saves a transaction the way the importers do. */
    public static Transaction saveTransaction(long accountId, Date time, double value, String note) {
        Account account = new Account();
        account.setID(accountId);
        Currency currency = new Currency();
        currency.setID(1);
        BudgetItem item = new BudgetItem();
        item.setID(1);
        Project project = new Project();
        project.setID(1);
        Contractor contractor = new Contractor();
        contractor.setID(1);
        Unit unit = new Unit();
        unit.setID(1);
        Transaction transaction = new Transaction(time, account, item, project, contractor, unit,
                value, 1, value, currency, false, note, "");
        transaction.setAllFieldsModified();
        transaction.save(new DatabaseHelper(RuntimeEnvironment.getApplication()), true);
        return transaction;
    }

    @Test
    public void newTransactionIsSavedWithItsDetailLine() throws Exception {
        ObjectEditorActivity editor = newTransaction();
        type(fields(editor).getFieldsView("mValue"), "12.5\u23ce");
        ((TextView) fields(editor).getFieldsView("mNote")).setText("lunch");
        apply(editor);

        assertEquals("12.5 lunch 1;", rows("SELECT Transactions_Value, Transactions_Note, Accounts_ID FROM Transactions"));
        assertEquals("1 12.5;", rows("SELECT Transactions_ID, TransactionDetails_CurrencyValue FROM TransactionDetails"));
    }

    /** A new transaction of -40 from account 1 to the given account, typed but not saved. */
    private static ObjectEditorActivity newTransfer(long card) throws Exception {
        ObjectEditorActivity editor = newTransaction();
        type(fields(editor).getFieldsView("mValue"), "-40\u23ce");
        // The account's button shows the connected-account row; the account is picked from its list.
        fields(editor).getFieldsLayoutView("mAccount").findViewById(R.id.button).performClick();
        AutoCompleteTextView connected = (AutoCompleteTextView) fields(editor).getFieldsView("mConnectedAccount");
        connected.requestFocus();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < connected.getAdapter().getCount(); i++) {
            if (connected.getAdapter().getItemId(i) == card) {
                connected.setListSelection(i);
            }
        }
        connected.performCompletion();
        return editor;
    }

    @Test
    public void transferSavesTheCounterpartAndTheLink() throws Exception {
        long card = addAccount("Card");
        ObjectEditorActivity editor = newTransfer(card);
        apply(editor);

        assertEquals("1 -40;" + card + " 40;", rows("SELECT Accounts_ID, Transactions_Value FROM Transactions ORDER BY Transactions_ID"));
        assertEquals("-40;40;", rows("SELECT TransactionDetails_CurrencyValue FROM TransactionDetails ORDER BY TransactionDetails_ID"));
        assertEquals("1 2;", rows("SELECT StartTransactions_ID, EndTransactions_ID FROM ConnectedTransactions"));
    }

    @Test
    public void transferSavedForAShortcutAndThenDeletedTakesTheCounterpartWithIt() throws Exception {
        long card = addAccount("Card");
        ObjectEditorActivity editor = newTransfer(card);
        // The shortcut item saves the transfer and leaves the editor open on it.
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_create_shortcut));
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("1 -40;" + card + " 40;", rows("SELECT Accounts_ID, Transactions_Value FROM Transactions ORDER BY Transactions_ID"));
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_delete));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("", rows("SELECT Accounts_ID, Transactions_Value FROM Transactions"));
        assertEquals("", rows("SELECT * FROM ConnectedTransactions"));
    }

    @Test
    public void splitLeavesTheRemainderOnTheFirstLine() throws Exception {
        ObjectEditorActivity editor = newTransaction();
        type(fields(editor).getFieldsView("mValue"), "-30\u23ce");
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_object_editor_transaction_split));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewPager pager = dialog.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        DetailsEditorPageAdapter lines = (DetailsEditorPageAdapter) pager.getAdapter();
        type(lines.getObjectAdapter(1).getFieldsView("mCurrencyValue"), "-10\u23ce");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        apply(editor);

        assertEquals("-30;", rows("SELECT Transactions_Value FROM Transactions"));
        assertEquals("1 -20;1 -10;", rows("SELECT Transactions_ID, TransactionDetails_CurrencyValue FROM TransactionDetails ORDER BY TransactionDetails_ID"));
    }

    @Test
    public void calendarReminderOpensTheCalendarEventEditor() throws Exception {
        ObjectEditorActivity editor = newTransaction();
        type(fields(editor).getFieldsView("mValue"), "-15\u23ce");
        ((TextView) fields(editor).getFieldsView("mNote")).setText("rent");
        Intent calendar = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
        ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new ActivityInfo();
        calendarApp.activityInfo.packageName = "org.example.calendar";
        calendarApp.activityInfo.name = "org.example.calendar.EditEvent";
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(calendar, calendarApp);
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.permanent_transaction_notify));

        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, started.getAction());
        assertEquals("vnd.android.cursor.item/event", started.getType());
        assertEquals("-15.00 USD, rent", started.getStringExtra(CalendarContract.Events.TITLE));
        long begin = started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        assertEquals((double) System.currentTimeMillis(), begin, 60000);
    }

    @Test
    public void calendarReminderWithoutACalendarAppOnlyTellsSo() throws Exception {
        ObjectEditorActivity editor = newTransaction();
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.permanent_transaction_notify));

        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(editor.getString(R.string.unable_to_open_calendar), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void templateShortcutEndsAtTheUpgradeDialogInTheFreeEdition() throws Exception {
        ObjectEditorActivity editor = newTransaction();
        type(fields(editor).getFieldsView("mValue"), "-15\u23ce");
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_create_shortcut));
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), editor.getString(R.string.dialog_topro_message)));
        // The transaction is saved before the edition is checked, as the shortcut needs its id.
        assertEquals("-15;", rows("SELECT Transactions_Value FROM Transactions"));
    }

    @Test
    public void calculatorKeysSkipMisplacedInputAndKeepPrecedence() throws Exception {
        DecimalSpinner amount = (DecimalSpinner) fields(newTransaction()).getFieldsView("mValue");
        type(amount, "5+\u00d73\u23ce");
        assertEquals(8, amount.getDouble(), 0);
        type(amount, "1.2.5\u23ce");
        assertEquals(1.25, amount.getDouble(), 0);
        type(amount, "2+3\u00d74\u23ce");
        assertEquals(14, amount.getDouble(), 0);
        type(amount, "\u0421(2+3)\u00d74\u23ce");
        assertEquals(20, amount.getDouble(), 0);
        type(amount, "10-2-3\u23ce");
        assertEquals(5, amount.getDouble(), 0);
        type(amount, "9\u2190\u23ce");
        assertEquals(0, amount.getDouble(), 0);
    }

    @Test
    public void transferCounterpartIsTheLatestUnlinkedOppositeAmountOfAnotherAccountInTheLast12Hours() {
        long card = addAccount("Card");
        long hour = 3600 * 1000L;
        Date now = new Date();
        Transaction out = saveTransaction(1, now, -50, "out");
        Transaction match = saveTransaction(card, new Date(now.getTime() - hour), 50, "in");
        saveTransaction(card, new Date(now.getTime() + hour), 50, "later");
        saveTransaction(1, new Date(now.getTime() - hour / 2), 50, "same account");
        saveTransaction(card, new Date(now.getTime() - 13 * hour), 50, "too early");
        saveTransaction(card, new Date(now.getTime() - hour / 4), 40, "other amount");
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

        assertEquals(match.getID(), out.findConnectedTransactionsIdForUnconnected(db));
        new ConnectedTransaction(out.getID(), match.getID()).save(db);
        assertEquals(-1, out.findConnectedTransactionsIdForUnconnected(db));
    }
}
