package bme.database.sqlobjects;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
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
import biz.velrilix.budgetlib.NamedObjectsActivity;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.SettingsActivity;
import bme.service.widget.WidgetProvider;
import bme.ui.preferences.BZAppPreferences;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    /** The preference cache lives as long as the process; later tests start from the defaults. */
    @After
    public void forgetCachedPreferences() {
        BZAppPreferences.onSharedPreferenceChanged(null, null);
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void eventLogListsTheEventsAndItsSettingsSwitchOnWidgetLogging() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The log's own menu is offered by the plain lists ("Interface" setting 1).
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings_interface", "1").commit();
        BZAppPreferences.onSharedPreferenceChanged(null, "settings_interface");
        Activity main = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.string.bz_events));
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        Activity log = start(listIntent);
        assertTrue(log instanceof NamedObjectsActivity);
        assertFalse(texts(log.getWindow().getDecorView()).contains("Updating widgets"));

        log.onOptionsItemSelected(new RoboMenuItem(R.string.widget_settings));
        SettingsActivity settings = (SettingsActivity) start(shadowOf(log).getNextStartedActivity());
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("initial_fragment");
        screen.findPreference(Events.SETTING_LOG_APPWIDGETS).performClick();
        assertTrue(context.getSharedPreferences(Events.SETTING_NAME, Context.MODE_PRIVATE).getBoolean(Events.SETTING_LOG_APPWIDGETS, false));

        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget_actual_in_out);
        String shown = "";
        for (int i = 0; i < 100 && !shown.contains("Widgets updated: [" + widgetId + "]"); i++) {
            Thread.sleep(50);
            shown = texts(start(listIntent).getWindow().getDecorView());
        }
        assertTrue(shown, shown.contains("Starting widget service: [" + widgetId + "]"));
        assertTrue(shown, shown.contains("Widgets updated: [" + widgetId + "]"));
    }
}
