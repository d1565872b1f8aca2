package biz.velrilix.budgetlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import bme.activity.adapters.NamedObjectsPageAdapter;
import bme.database.adapters.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * What a user does on the screens of the jobs tests: open a screen, tap, read what it shows.
 */
public class Screens {

    /** Lets background loaders and filters finish and deliver to the main thread. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        AppStart.waitForBackgroundWork();
    }

    /** Builds the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = (T) Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle();
        return activity;
    }

    /** Picks a menu item and builds the screen it starts. */
    public static <T extends Activity> T menu(Activity activity, int itemId) throws Exception {
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(itemId));
        return next(activity);
    }

    /** The page that a directory list shows. */
    static View page(Activity list) {
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        return ((NamedObjectsPageAdapter) pager.getAdapter()).getView(pager.getCurrentItem()).getView();
    }

    /** Taps the list row that shows the given name. */
    public static void tapRow(Activity list, String name) {
        row(list, name).performClick();
    }

    /** Holds a finger on the list row that shows the given name. */
    static void holdRow(Activity list, String name) {
        row(list, name).performLongClick();
    }

    private static View row(Activity list, String name) {
        for (View view : all(page(list), TextView.class)) {
            if (view.getId() == R.id.item_name && name.equals(((TextView) view).getText().toString())) {
                return (View) view.getParent().getParent();
            }
        }
        throw new AssertionError("no row " + name + " in " + texts(page(list)));
    }

    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppStart.collectTexts(view, texts);
        return texts;
    }

    /** The first text field of the editor page that is shown. */
    static EditText firstField(ObjectEditorActivity editor) {
        return all(editor.getCurrentView().getView(), EditText.class).get(0);
    }

    /** The dialog shown last, laid out. */
    static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    static void tapYes(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tapNo(Dialog dialog) {
        dialog.findViewById(android.R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
    }

    static long count(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        Cursor cursor = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, values);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    /** Installs an app with a launcher activity, as a user would have it on the device. */
    public static void installApp(String packageName, String label) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }
}
