package bme.activity.actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.R;
import bme.database.adapters.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ListActionModeShareTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    /** The first view under root that shows the text, or the action button of the menu item. */
    private static View find(View view, String text, int itemId) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return view;
        }
        if (text != null && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sharingACheckedContractorQueuesItForTheNextExchange() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        BudgetActivity main = Robolectric.buildActivity(BudgetActivity.class, launch).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.string.bz_contractors));
        NamedObjectsActivity list = Robolectric.buildActivity(NamedObjectsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        View row = find(list.getWindow().getDecorView(), context.getString(R.string.init_contractor_none), 0);
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        find(list.getWindow().getDecorView(), null, R.string.menu_objects_actions_share).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(context.getString(R.string.message_exchange_share), ShadowToast.getTextOfLatestToast());
        DatabaseHelper helper = new DatabaseHelper(context);
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT A.Actions_TablesName, C.Contractors_Name FROM Actions A"
                        + " JOIN Contractors C ON C.Contractors_ID = A.Actions_RecordsID WHERE A.Actions_Type = 4", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Contractors", cursor.getString(0));
            assertEquals(context.getString(R.string.init_contractor_none), cursor.getString(1));
        } finally {
            helper.close();
        }
    }
}
