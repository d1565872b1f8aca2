package biz.velrilix.budgetlib;

import org.junit.Rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Unit;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BudgetActivityExportTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();


    @Test
    public void ofxExportOfCheckedTransactionsEndsAtTheUpgradeDialogInTheFreeEdition() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Account account = new Account();
        account.selectID(helper, 1);
        new Transaction(Calendar.getInstance(), account, new BudgetItem(), new Project(), new Contractor(), new Unit(), -30, false, "books").save(helper);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        BudgetActivity main = (BudgetActivity) AppStart.launch(RuntimeEnvironment.getApplication());
        // the transactions of the month are the first page, left of the summaries: open the currency
        // group, long-press the transaction and pick the export in the overflow of the action mode
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        ImportSteps.waitFor(() -> rows(main).getChildCount() == 3);
        // the rows: the currency, the day, the transaction
        assertTrue(((ViewGroup) rows(main).getChildAt(2)).getChildAt(0).performLongClick());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(clickOverflow(main.getWindow().getDecorView()));
        ShadowLooper.idleMainLooper();
        ListView menu = ImportSteps.findList(ReportSteps.popup().getContentView());
        int item = 0;
        while (!main.getString(R.string.menu_export_ofx).equals(((MenuItem) menu.getAdapter().getItem(item)).getTitle().toString())) {
            item++;
        }
        menu.performItemClick(null, item, item);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_topro_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(new File(Environment.getExternalStorageDirectory(), "BlitzBudget/Export").list());
    }

    @Test
    public void exportForTheProEditionCopiesTheDatabaseThatTheProEditionRestores() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity main = ImportSteps.pickMainMenuItem(R.string.menu_export_for_pro_version);

        assertEquals(main.getString(R.string.message_prepare_for_pro_done), ShadowToast.getTextOfLatestToast());
        File copy = new File(Environment.getExternalStorageDirectory(), "BlitzBudget/Backup/biz.velrilix.budgetfree.2pro");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "Accounts"));
        } finally {
            db.close();
        }

        // the pro edition (menu_import_free) restores that copy and deletes it
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("UPDATE Accounts SET Accounts_Name = 'changed'");
        DatabaseHelper.restoreDb(RuntimeEnvironment.getApplication(), "biz.velrilix.budgetfree.2pro", "", true, true);
        assertEquals(0, ImportSteps.count("SELECT COUNT(*) FROM Accounts WHERE Accounts_Name = 'changed'"));
        assertFalse(copy.exists());
    }

    @Test
    public void theFreeEditionOffersNoImportFromFreeAndExportsFor1CTheDatabaseBesideTheReport() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity main = ImportSteps.pickMainMenuItem(R.string.menu_export_for_1c);
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.string.menu_import_free));

        Screens.tapYes(Screens.dialog());
        assertEquals(main.getString(R.string.message_prepare_for_1c_done), ShadowToast.getTextOfLatestToast());
        File folder = new File(Environment.getExternalStorageDirectory(), "BlitzBudget");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(folder, "Backup/biz.velrilix.budgetfree.cnt").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "Accounts"));
        } finally {
            db.close();
        }
        assertTrue(new File(folder, "BlitzBudgetReports.erf").length() > 0);
    }

    @Test
    public void deniedStoragePermissionEndsTheExportFor1CWithoutAskingAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = AppStart.launch(RuntimeEnvironment.getApplication());
        Dialog gettingStarted = ShadowDialog.getLatestDialog();
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.string.menu_export_for_1c));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();

        assertSame(request, shadowOf(main).getLastRequestedPermission());
        // no confirmation of the export shows over the getting-started dialog of the start
        assertSame(gettingStarted, ShadowDialog.getLatestDialog());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "BlitzBudget/Backup/biz.velrilix.budgetfree.cnt").exists());
    }

    static RecyclerView rows(BudgetActivity main) {
        return (RecyclerView) main.getCurrentView().getContentView().findViewById(android.R.id.list);
    }

    static boolean clickOverflow(View view) {
        if (view.getClass().getName().endsWith("OverflowMenuButton") && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickOverflow(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
