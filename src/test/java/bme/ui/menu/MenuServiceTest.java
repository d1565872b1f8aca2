package bme.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.R;
import bme.database.adapters.DatabaseHelper;

/** A tall screen keeps every row of the table sizes laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MenuServiceTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static long pragma(SQLiteDatabase db, String name) {
        try (Cursor c = db.rawQuery("PRAGMA " + name, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Picks the item, confirms, and waits until the command's progress dialog has closed. */
    private static void runConfirmed(Activity main, int itemId) throws InterruptedException {
        main.onOptionsItemSelected(new RoboMenuItem(itemId));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(progress.isShowing());
    }

    @Test
    public void serviceMenuShowsTableSizesAndShrinksAndReindexesTheDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity main = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.string.menu_service_statistics));
        Activity statistics = Robolectric.buildActivity(NamedObjectsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppStart.waitForBackgroundWork();
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        assertTrue(texts(statistics.getWindow().getDecorView()).contains("|Currencies|" + DatabaseUtils.queryNumEntries(db, "Currencies") + "|"));

        // data_version changes when another connection (the command's thread) has rewritten the
        // file; a failed command would have added an event to the log.
        long events = DatabaseUtils.queryNumEntries(db, "Events");
        long version = pragma(db, "data_version");
        runConfirmed(main, R.string.menu_service_shrink_database);
        assertTrue(version != pragma(db, "data_version"));
        runConfirmed(main, R.string.menu_service_reindex_database);
        assertEquals(events, DatabaseUtils.queryNumEntries(db, "Events"));
    }
}
