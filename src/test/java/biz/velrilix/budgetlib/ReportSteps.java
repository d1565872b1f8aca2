package biz.velrilix.budgetlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.PermanentTransaction;
import bme.database.sqlobjects.PermanentType;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Unit;
import bme.ui.spinner.DecimalSpinner;
import bme.ui.textview.AutoCompleteObjectView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * What a user does in the tests of the recurring transactions, reports and charts: start the app,
 * pick menu items, tap rows, popups and charts, fill editor fields, and read the screens.
 */
public class ReportSteps {

    /** The launcher activity, started as Android does. */
    public static Activity launch() throws Exception {
        return AppStart.launch(RuntimeEnvironment.getApplication());
    }

    /** Lets background loaders deliver to the main thread. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Builds the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        return build(shadowOf(from).getNextStartedActivity());
    }

    /** Builds the activity that an intent starts. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T build(Intent intent) throws Exception {
        T activity = (T) Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        idle();
        return activity;
    }

    /** Picks a menu item and builds the screen it starts. */
    public static <T extends Activity> T menu(Activity activity, int itemId) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        return next(activity);
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppStart.collectTexts(view, texts);
        return texts;
    }

    /** The row of a list that shows the given name. */
    public static View row(View root, String name) {
        View found = find(root, name);
        if (found == null) {
            throw new AssertionError("no row " + name + " in " + texts(root));
        }
        while (!(found.getParent() instanceof RecyclerView) && !found.isLongClickable()) {
            found = (View) found.getParent();
        }
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The popup window shown last (spinner lists, popup menus, keypads). */
    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the item with the given title in the list of the popup shown last. */
    public static void tapInPopup(String title) throws InterruptedException {
        ListView list = firstListView(popup().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + title + " in the popup");
    }

    private static ListView firstListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = firstListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the keypad of an amount field, enters the amount and closes the keypad. */
    public static void typeAmount(ObjectEditorActivity editor, String field, String amount) {
        DecimalSpinner spinner = (DecimalSpinner) editor.getCurrentView().getAdapter().getFieldsView(field);
        spinner.performClick();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        spinner.setText(amount);
        popup().dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** Focuses an object field and picks the named object from its drop-down. */
    public static void pick(ObjectEditorActivity editor, String field, String name) throws InterruptedException {
        AutoCompleteObjectView view = (AutoCompleteObjectView) editor.getCurrentView().getAdapter().getFieldsView(field);
        view.requestFocus();
        idle();
        android.widget.ListPopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            if (String.valueOf(list.getListView().getAdapter().getItem(i)).contains(name)) {
                list.performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + name + " to pick in " + field);
    }

    /** A finger's tap at a point of a view. */
    public static void tap(View view, float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    public static Cursor query(String sql, String... args) {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
    }

    /** The first column of the first row. */
    public static String value(String sql, String... args) {
        Cursor cursor = query(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static BudgetItem budgetItem(String name) {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        BudgetType budgetType = new BudgetType();
        budgetType.selectID(helper, 1);
        BudgetItem item = new BudgetItem(name, null, budgetType);
        item.save(helper);
        return item;
    }

    /** A transaction of the first account with the "none" project, contractor and unit. */
    public static Transaction transaction(Calendar time, BudgetItem item, double value, boolean planned, String note) {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        Transaction transaction = new Transaction(time, first(helper, new Account()), item, first(helper, new Project()),
                first(helper, new Contractor()), first(helper, new Unit()), value, planned, note);
        transaction.save(helper);
        return transaction;
    }

    /** A planned recurring transaction of the first account, like transaction(...). */
    public static PermanentTransaction recurring(Calendar start, Calendar end, PermanentType type, double value,
                                                 boolean notify, String note) {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        PermanentTransaction transaction = new PermanentTransaction(start, end, first(helper, new Account()),
                first(helper, new BudgetItem()), first(helper, new Project()), first(helper, new Contractor()),
                first(helper, new Unit()), value, true, note, type);
        transaction.setFieldValue("mNotify", notify);
        transaction.save(helper);
        return transaction;
    }

    private static <T extends BZObject> T first(DatabaseHelper helper, T object) {
        object.selectID(helper, 1);
        return object;
    }

    /**
     * Today: lunch -30 (Food) and pay 100 (Salary); a planned payment of -50 (Food) late today.
     */
    public static void seedMonth() {
        BudgetItem food = budgetItem("Food");
        BudgetItem salary = budgetItem("Salary");
        Calendar now = Calendar.getInstance();
        Calendar late = Calendar.getInstance();
        late.set(Calendar.HOUR_OF_DAY, 23);
        late.set(Calendar.MINUTE, 59);
        transaction(now, food, -30, false, "lunch");
        transaction(now, salary, 100, false, "pay");
        transaction(late, food, -50, true, "plan");
    }
}
