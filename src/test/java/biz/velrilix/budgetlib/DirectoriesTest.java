package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.Screens.all;
import static biz.velrilix.budgetlib.Screens.count;
import static biz.velrilix.budgetlib.Screens.dialog;
import static biz.velrilix.budgetlib.Screens.firstField;
import static biz.velrilix.budgetlib.Screens.holdRow;
import static biz.velrilix.budgetlib.Screens.idle;
import static biz.velrilix.budgetlib.Screens.menu;
import static biz.velrilix.budgetlib.Screens.next;
import static biz.velrilix.budgetlib.Screens.page;
import static biz.velrilix.budgetlib.Screens.tapRow;
import static biz.velrilix.budgetlib.Screens.tapNo;
import static biz.velrilix.budgetlib.Screens.tapYes;
import static biz.velrilix.budgetlib.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObjects;
import bme.ui.textview.AutoCompleteObjectView;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 4-8: the directories, their editor, related objects, checked rows, an account's transactions.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoriesTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    static Activity launch() throws Exception {
        return AppStart.launch(RuntimeEnvironment.getApplication());
    }

    /** Taps the list's add button, types the first field of the new object and applies. */
    static ObjectEditorActivity create(Activity list, String name) throws Exception {
        page(list).findViewById(R.id.floating_action_button).performClick();
        Intent intent = shadowOf(list).peekNextStartedActivity();
        ObjectEditorActivity editor = next(list);
        firstField(editor).setText(name);
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        shadowOf(list).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        return editor;
    }

    @Test
    public void everyDirectoryListsItsRowsAndAddsANewOne() throws Exception {
        Activity main = launch();
        int[] directories = {R.string.bz_budget_types, R.string.bz_budgets, R.string.bz_accounts, R.string.bz_budget_items,
                R.string.bz_projects, R.string.bz_contractors, R.string.bz_units, R.string.bz_currencies,
                R.string.bz_exchange_rates_sources, R.string.bz_permanent_types, R.string.bz_sms_tunes};
        for (int directory : directories) {
            NamedObjectsActivity list = menu(main, directory);
            String table = BZObjects.getInstance(list.getIntent().getStringExtra("className")).getTableName();
            long before = count("SELECT COUNT(*) FROM " + table);

            // The name sorts first, so the row shows on the page above the seeded rows (12 rate sources).
            create(list, "A new " + table);

            assertEquals(table, before + 1, count("SELECT COUNT(*) FROM " + table));
            assertTrue(table + " " + texts(page(list)), texts(page(list)).toString().contains("A new " + table));
        }
    }

    @Test
    public void editorSavesCopiesAndDeletesAfterListingTheReferences() throws Exception {
        NamedObjectsActivity list = menu(launch(), R.string.bz_budget_types);
        tapRow(list, "Budget type");
        Intent edit = shadowOf(list).peekNextStartedActivity();
        ObjectEditorActivity editor = next(list);
        firstField(editor).setText("Personal");
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals(1, count("SELECT COUNT(*) FROM BudgetTypes WHERE BudgetTypes_ID = 1 AND BudgetTypes_Name = 'Personal'"));

        editor = Robolectric.buildActivity(ObjectEditorActivity.class, edit).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_object_editor_copy));
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals(2, count("SELECT COUNT(*) FROM BudgetTypes WHERE BudgetTypes_Name = 'Personal'"));

        // The budget type is used by the default budget, budget item, project, unit and contractor.
        editor = Robolectric.buildActivity(ObjectEditorActivity.class, edit).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_delete));
        Dialog references = dialog();
        String shown = texts(references.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("Budgets, 1") && shown.contains("Budget items, 1"));
        tapYes(references);
        assertEquals(editor.getString(R.string.message_object_delete_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT COUNT(*) FROM BudgetTypes WHERE BudgetTypes_ID = 1"));

        edit.putExtra("objectID", 2L);
        editor = Robolectric.buildActivity(ObjectEditorActivity.class, edit).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_delete));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(editor.getString(R.string.dialog_confirm_item_delete_ref_none)));
        tapYes(dialog());
        assertEquals(0, count("SELECT COUNT(*) FROM BudgetTypes WHERE BudgetTypes_ID = 2"));
    }

    @Test
    public void anEditedCurrencyKeepsItsExchangeRatesSource() throws Exception {
        NamedObjectsActivity list = menu(launch(), R.string.bz_currencies);
        String linked = "SELECT COUNT(*) FROM Currencies WHERE Currencies_FullName = 'Australian Dollar' AND ExchangeRatesSources_ID > 0";
        assertEquals(1, count(linked));
        tapRow(list, "AUD, Australian Dollar");
        ObjectEditorActivity editor = next(list);
        firstField(editor).setText("AUS");
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals(1, count(linked));
    }

    @Test
    public void editorSavesOnlyWhatTheUserChangedAndAsksBeforeLeavingChanges() throws Exception {
        NamedObjectsActivity list = menu(launch(), R.string.bz_projects);
        page(list).findViewById(R.id.floating_action_button).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();

        ObjectEditorActivity editor = Robolectric.buildActivity(ObjectEditorActivity.class, add).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals(1, count("SELECT COUNT(*) FROM Projects"));

        editor = Robolectric.buildActivity(ObjectEditorActivity.class, add).setup().get();
        firstField(editor).setText("Dacha");
        editor.onBackPressed();
        tapNo(dialog());
        assertTrue(editor.isFinishing());
        assertEquals(0, count("SELECT COUNT(*) FROM Projects WHERE Projects_Name = 'Dacha'"));

        editor = Robolectric.buildActivity(ObjectEditorActivity.class, add).setup().get();
        firstField(editor).setText("Dacha");
        editor.onBackPressed();
        tapYes(dialog());
        assertEquals(1, count("SELECT COUNT(*) FROM Projects WHERE Projects_Name = 'Dacha'"));
    }

    @Test
    public void fieldActionCreatesTheRelatedObjectAndPutsItInTheField() throws Exception {
        NamedObjectsActivity list = menu(launch(), R.string.bz_budgets);
        page(list).findViewById(R.id.floating_action_button).performClick();
        ActivityController<ObjectEditorActivity> controller =
                Robolectric.buildActivity(ObjectEditorActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        ObjectEditorActivity editor = controller.get();
        AutoCompleteObjectView budgetType = all(editor.getCurrentView().getView(), AutoCompleteObjectView.class).get(0);
        budgetType.requestFocus();
        editor.getWindow().getDecorView().findViewById(R.string.menu_new).performClick();

        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        ObjectEditorActivity nested = Robolectric.buildActivity(ObjectEditorActivity.class, started.intent).setup().get();
        firstField(nested).setText("Family");
        nested.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        shadowOf(editor).receiveResult(started.intent, shadowOf(nested).getResultCode(), shadowOf(nested).getResultIntent());
        controller.pause().resume();

        budgetType = all(editor.getCurrentView().getView(), AutoCompleteObjectView.class).get(0);
        assertEquals("Family", budgetType.getText().toString());
        firstField(editor).setText("Home");
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals(1, count("SELECT COUNT(*) FROM Budgets B JOIN BudgetTypes BT ON BT.BudgetTypes_ID = B.BudgetTypes_ID "
                + "WHERE B.Budgets_Name = 'Home' AND BT.BudgetTypes_Name = 'Family'"));
    }

    @Test
    public void checkedRowsAreEditedTogetherAndDeleted() throws Exception {
        NamedObjectsActivity list = menu(launch(), R.string.bz_projects);
        create(list, "Garden");
        create(list, "Garage");

        holdRow(list, "No project");
        View actions = list.getWindow().getDecorView();
        actions.findViewById(R.string.menu_objects_actions_select_all).performClick();
        actions.findViewById(R.string.menu_edit).performClick();
        ObjectEditorActivity editor = next(list);
        all(editor.getCurrentView().getView(), CheckBox.class).stream()
                .filter(c -> c.getText().toString().equals("Archived")).findFirst().get().performClick();
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals(3, count("SELECT COUNT(*) FROM Projects WHERE Projects_Archived = 1"));

        list = Robolectric.buildActivity(NamedObjectsActivity.class, list.getIntent()).setup().get();
        idle();
        holdRow(list, "Garden");
        holdRow(list, "Garage");
        list.getWindow().getDecorView().findViewById(R.string.menu_delete).performClick();
        tapYes(dialog());
        assertEquals(1, count("SELECT COUNT(*) FROM Projects"));
    }

    @Test
    public void accountMenuDeletesTheAccountsTransactions() throws Exception {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        MainScreenTest.addTransaction(db, Calendar.getInstance(), -5);
        MainScreenTest.addTransaction(db, Calendar.getInstance(), -6);

        NamedObjectsActivity list = menu(launch(), R.string.bz_accounts);
        tapRow(list, "Account");
        ObjectEditorActivity editor = next(list);
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_object_editor_account_delete_transactions));
        assertTrue(texts(dialog().getWindow().getDecorView()).toString().contains("2"));
        tapYes(dialog());

        assertEquals(0, count("SELECT COUNT(*) FROM Transactions"));
        assertEquals(0, count("SELECT COUNT(*) FROM TransactionDetails"));
        assertEquals(1, count("SELECT COUNT(*) FROM Accounts"));
    }
}
