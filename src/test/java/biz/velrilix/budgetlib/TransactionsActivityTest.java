package biz.velrilix.budgetlib;

import static bme.database.sqlobjects.TransactionJobsTest.addAccount;
import static bme.database.sqlobjects.TransactionJobsTest.saveTransaction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.ConnectedTransaction;

/**
 * The transaction lists: browsing and filtering, connecting transfers, the connected transactions.
 * A tall screen keeps every row of the short lists laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class TransactionsActivityTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    /** Lets the background list loaders finish and the main thread take their results. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        AppStart.waitForBackgroundWork();
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppStart.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The transaction list, from the Transactions button of the main screen of a new database. */
    private static Activity openTransactions() throws Exception {
        Activity main = AppStart.launch(RuntimeEnvironment.getApplication());
        main.findViewById(R.id.buttonTransactions).performClick();
        Activity list = Robolectric.buildActivity(TransactionsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return list;
    }

    /** Picks an item of the running action mode from its overflow list. */
    private static void clickActionModeItem(Activity activity, int itemId) throws Exception {
        View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        find(bar, ActionMenuView.class, null).showOverflowMenu();
        settle();
        PopupWindow popup = ReportSteps.popup();
        ListView items = find(popup.getContentView(), ListView.class, null);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
            }
        }
        settle();
    }

    @Test
    public void listShowsTheTransactionsAndTheNoteFilterNarrowsThem() throws Exception {
        saveTransaction(1, new Date(), -7, "bread");
        saveTransaction(1, new Date(), -20, "fuel");
        Activity list = openTransactions();
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("bread") && shown.contains("fuel") && shown.contains("-20.00"));

        list.findViewById(R.id.reportFilters).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View noteRow = (View) find(dialog.getWindow().getDecorView(), CheckBox.class, list.getString(R.string.note)).getParent();
        find(noteRow, EditText.class, null).setText("rea");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        shown = texts(list);
        assertTrue(shown.toString(), shown.contains("bread"));
        assertFalse(shown.toString(), shown.contains("fuel"));
    }

    /** Long-presses a transaction row: that checks it and starts the action mode. */
    private static void checkRow(Activity list, String note) throws Exception {
        View row = find(list.getWindow().getDecorView(), TextView.class, note);
        while (!(row.getParent().getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        settle();
    }

    @Test
    public void filterOfACheckedRowAppliesTheConditionsChosenInTheDialog() throws Exception {
        saveTransaction(1, new Date(), -7, "bread");
        saveTransaction(1, new Date(), -20, "fuel");
        Activity list = openTransactions();
        checkRow(list, "bread");
        clickActionModeItem(list, R.string.menu_filter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View noteRow = (View) find(dialog.getWindow().getDecorView(), CheckBox.class, list.getString(R.string.note)).getParent();
        // The dialog comes filled from the checked row; the user switches the note condition on.
        assertEquals("bread", find(noteRow, EditText.class, null).getText().toString());
        find(noteRow, CheckBox.class, null).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("bread"));
        assertFalse(shown.toString(), shown.contains("fuel"));
    }

    @Test
    public void connectTransactionsLinksAnEarlierDaysTransfer() throws Exception {
        long card = addAccount("Card");
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        long out = saveTransaction(1, yesterday, -50, "to card").getID();
        long in = saveTransaction(card, yesterday, 50, "from cash").getID();
        Activity list = openTransactions();
        checkRow(list, "to card");
        clickActionModeItem(list, R.string.menu_connect_transactions);

        assertEquals(list.getString(R.string.message_transactions_connected, 1), ShadowToast.getTextOfLatestToast());
        try (Cursor c = new DatabaseHelper(list).getReadableDatabase().rawQuery(
                "SELECT StartTransactions_ID, EndTransactions_ID FROM ConnectedTransactions", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(out, c.getLong(0));
            assertEquals(in, c.getLong(1));
            assertFalse(c.moveToNext());
        }
    }

    @Test
    public void connectedTransactionsMenuListsTheTransfersOfTheMonth() throws Exception {
        long card = addAccount("Card");
        long out = saveTransaction(1, new Date(), -30, "to card").getID();
        long in = saveTransaction(card, new Date(), 30, "from cash").getID();
        new ConnectedTransaction(out, in).save(new DatabaseHelper(RuntimeEnvironment.getApplication()));
        Activity main = AppStart.launch(RuntimeEnvironment.getApplication());
        main.onOptionsItemSelected(new RoboMenuItem(R.string.bz_connected_transactions));
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(RangedReferenceActivity.class, next).setup().get();
        settle();

        String shown = texts(list).toString();
        assertTrue(shown, shown.contains("Account \u2192 Card") && shown.contains("30.00"));
    }
}
