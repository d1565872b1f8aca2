package bme.activity.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.WidgetSettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class ToProDialogTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void aProOnlySettingOfTheFreeEditionOffersTheUpgradeWhoseBuyButtonOpensTheVersionsPage() {
        Context context = RuntimeEnvironment.getApplication();
        // The home screen opens the widget's configuration screen when the widget is placed.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.setClassName(context, WidgetSettingsActivity.class.getName());
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, configure).setup().get();

        // A setting of both editions opens nothing.
        settings.findViewById(R.id.textViewAccounts).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());

        TextView proOnly = (TextView) settings.findViewById(R.id.textViewPeriod);
        assertTrue(proOnly.getText().toString().startsWith("\uF023"));
        proOnly.performClick();
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(context.getString(R.string.dialog_topro_message), ((TextView) upgrade.findViewById(android.R.id.message)).getText().toString());
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent versions = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, versions.getAction());
        assertEquals(context.getString(R.string.helplink_manual_versions), versions.getDataString());
    }
}
