package bme.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.ReportSteps;
import bme.ui.help.HelpContacts;
import bme.ui.spinner.DecimalSpinner;

@RunWith(RobolectricTestRunner.class)
public class MenuHelpTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static Intent pick(Activity activity, int itemId) {
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ListView dialogList(Context context) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (ListView) dialog.findViewById(android.R.id.list);
    }

    @Test
    public void helpMenuOpensTheGuidesTheLinksTheMailToTheDevelopersAndTheScreenHelp() {
        Context context = RuntimeEnvironment.getApplication();
        BudgetActivity main = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The first start shows the getting-started guide.
        assertEquals(context.getResources().getStringArray(R.array.getting_started).length, dialogList(context).getAdapter().getCount());

        assertNull(pick(main, R.string.context_menu_whats_new));
        assertEquals(context.getResources().getStringArray(R.array.whats_new).length, dialogList(context).getAdapter().getCount());

        assertEquals(context.getString(R.string.helplink_manual), pick(main, R.string.context_menu_manual).getDataString());
        assertEquals(context.getString(R.string.helplink_qa), pick(main, R.string.context_menu_support).getDataString());
        Intent mail = pick(main, R.string.menu_contacts_developers_question).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(HelpContacts.DEVELOPER_EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("biz.velrilix.budgetfree 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Screen help numbers the described views of the first row; a transaction gives a row.
        ObjectEditorActivity editor = Robolectric.buildActivity(ObjectEditorActivity.class, pick(main, R.string.menu_new)).setup().get();
        ShadowLooper.idleMainLooper();
        DecimalSpinner amount = (DecimalSpinner) editor.getCurrentView().getView().findViewWithTag("mValue");
        amount.setDouble(-30);
        amount.getOnReadyListener().onReady(amount);
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        main = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        pick(main, R.string.context_menu_help);
        PopupWindow help = ReportSteps.popup();
        assertTrue(help.isShowing());
        ListView items = (ListView) help.getContentView();
        assertTrue(items.getAdapter().getCount() > 0);
        View first = items.getAdapter().getView(0, null, items);
        assertTrue(((TextView) first.findViewById(android.R.id.text1)).getText().toString().startsWith("1. "));
    }
}
