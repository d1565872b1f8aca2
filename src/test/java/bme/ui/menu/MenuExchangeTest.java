package bme.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlexchange.Envelope;
import bme.database.sqlexchange.Node;
import bme.database.sqlobjects.Event;

@RunWith(RobolectricTestRunner.class)
public class MenuExchangeTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Picks the item in the main menu and waits until the opened list shows the text. */
    private static void openAndFind(Activity main, int itemId, String text) throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(itemId));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RangedReferenceActivity.class.getName(), next.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(RangedReferenceActivity.class, next).setup().get();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 50 && !String.join("|", texts).contains(text); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            texts.clear();
            collectTexts(list.getWindow().getDecorView(), texts);
        }
        assertTrue(texts.toString(), String.join("|", texts).contains(text));
    }

    @Test
    public void theExchangeMenuListsTheEnvelopesAndTheEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = Robolectric.buildActivity(BudgetActivity.class, launch).setup().get();

        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        Menu exchange = null;
        for (int i = 0; i < menu.size(); i++) {
            if (context.getString(R.string.menu_exchange).contentEquals(menu.getItem(i).getTitle())) {
                exchange = menu.getItem(i).getSubMenu();
            }
        }
        // The actions list is offered only in the developers' package.
        assertNull(exchange.findItem(R.string.bz_actions));
        assertTrue(exchange.findItem(R.string.bz_envelopes) != null && exchange.findItem(R.string.bz_events) != null);

        DatabaseHelper helper = new DatabaseHelper(context);
        ContentValues values = new ContentValues();
        values.put("Nodes_Name", "Tablet");
        values.put("Nodes_Code", "0f8fad5b-d9cb-469f-a165-70867728950e");
        helper.getWritableDatabase().insert("Nodes", null, values);
        Node local = new Node();
        local.findByCondition(helper, "Nodes_IsLocal = 1");
        Node tablet = new Node();
        tablet.findByCode(helper, "0f8fad5b-d9cb-469f-a165-70867728950e", false);
        Envelope envelope = new Envelope(local, tablet);
        envelope.setNumber(helper);
        envelope.save(helper);
        Event.write(context, R.string.events_exchange_finished, Event.EVENT_EXCHANGE);

        openAndFind(main, R.string.bz_envelopes, "Tablet");
        openAndFind(main, R.string.bz_events, context.getString(R.string.events_exchange_finished));
    }
}
