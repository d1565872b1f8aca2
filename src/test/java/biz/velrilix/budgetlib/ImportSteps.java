package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bme.activity.views.ImportFileRowsView;
import bme.database.adapters.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Steps a user takes in the import screens, shared by the import job tests. */
class ImportSteps {
    static File writeFile(String name, String text) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Launches the main screen and picks the menu item, as the user does; returns the main screen. */
    static Activity pickMainMenuItem(int menuId) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_SMS);
        Activity main = AppStart.launch(RuntimeEnvironment.getApplication());
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(menuId));
        return main;
    }

    /** Picks the main menu item and starts the screen it asks for. */
    static <T extends Activity> T open(int menuId, Class<T> type) throws Exception {
        Intent intent = shadowOf(pickMainMenuItem(menuId)).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // the user looks at the screen a moment before acting
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    static void clickCheckBox(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Picks the file in the open dialog, reads it into the preview and imports the checked rows. */
    static void readAndImport(ImportFilesActivity activity, String fileName, int rows) throws Exception {
        activity.findViewById(R.id.spinnerFile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(fileName)) {
                list.performItemClick(null, i, i);
            }
        }
        // a file is chosen: the next step is offered
        assertTrue(activity.findViewById(R.id.bn_next_step).isShown());
        activity.findViewById(R.id.bn_next_step).performClick();
        ImportFileRowsView rowsView = (ImportFileRowsView) activity.getCurrentView();
        waitFor(() -> !activity.getHandler().getProgressRunning());
        assertEquals(rows, rowsView.getAdapter().getCount());
        clickActionItem(activity, R.string.menu_import);
        waitFor(() -> !activity.getHandler().getProgressRunning());
    }

    /** Taps the item of the action bar (or action mode bar) that shows the text. */
    static void clickActionItem(Activity activity, int textId) {
        // the action mode bar fades in
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(clickVisible(activity.getWindow().getDecorView(), activity.getString(textId)));
    }

    static boolean clickVisible(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickVisible(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The readers and writers are worker threads that post to the main looper. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static long count(String sql, String... args) {
        Cursor cursor = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
