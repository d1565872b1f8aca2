package bme.service.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.WidgetSettingsActivity;
import bme.ui.spinner.DecimalSpinner;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    /** The providers update on a thread of their own; waits until the text shows. */
    private static String waitForText(ShadowAppWidgetManager widgets, int widgetId, int viewId, String expected) throws InterruptedException {
        String text = null;
        for (int i = 0; i < 100 && !expected.equals(text); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            text = ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
        }
        return text;
    }

    /** Clicks until the update has set the view's pending intent; returns the started intent. */
    private static Intent click(ShadowAppWidgetManager widgets, int widgetId, int viewId) throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            widgets.getViewFor(widgetId).findViewById(viewId).performClick();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void widgetNewTransactionButtonSavesARowAndTheWidgetShowsTheNewBalance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_actual_in_out);
        assertEquals("0.00", waitForText(widgets, widgetId, R.id.balance_value, "0.00"));

        Intent next = click(widgets, widgetId, R.id.buttonNewTransaction);
        ObjectEditorActivity editor = Robolectric.buildActivity(ObjectEditorActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        View page = editor.getCurrentView().getView();
        // The amount keypad hands its result on when it closes.
        DecimalSpinner amount = (DecimalSpinner) page.findViewWithTag("mValue");
        amount.setDouble(12.5);
        amount.getOnReadyListener().onReady(amount);
        ((TextView) page.findViewWithTag("mNote")).setText("from the widget");
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));

        // Saving the transaction broadcasts the widget update through the manifest's receivers.
        assertEquals("12.50", waitForText(widgets, widgetId, R.id.balance_value, "12.50"));
        assertEquals("12.50", waitForText(widgets, widgetId, R.id.textViewIncomeActualValue, "12.50"));
    }

    @Test
    public void widgetGearOpensTheSettingsWhichAreSavedForThatWidgetAndApplied() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(Actual2CellWidgetProvider.class, R.layout.widget_w2cell_actual_in_out);

        Intent next = click(widgets, widgetId, R.id.buttonSettings);
        WidgetSettingsActivity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, next).setup().get();
        ((CheckBox) settings.findViewById(R.id.checkBoxCurrencyVisible)).setChecked(false);
        ((EditText) settings.findViewById(R.id.editTextName)).setText("Wallet");
        settings.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(widgetId, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        SharedPreferences saved = context.getSharedPreferences("WidgetActual2Cell", Context.MODE_PRIVATE);
        assertFalse(saved.getBoolean("mShowCurrency" + widgetId, true));
        assertEquals("Wallet", saved.getString("mName" + widgetId, null));
        View widget = widgets.getViewFor(widgetId);
        for (int i = 0; i < 100 && widget.findViewById(R.id.balance_currency).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, widget.findViewById(R.id.balance_currency).getVisibility());
        // The name is a pro setting: the free edition does not show it.
        assertEquals(View.GONE, widget.findViewById(R.id.widget_name).getVisibility());
    }
}
