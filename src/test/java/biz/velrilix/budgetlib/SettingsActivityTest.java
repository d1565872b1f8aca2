package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import bme.ui.preferences.BZAppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    /** The preference cache lives as long as the process; later tests start from the defaults. */
    @After
    public void forgetCachedPreferences() {
        BZAppPreferences.onSharedPreferenceChanged(null, null);
    }

    @Test
    public void settingsFromTheMainMenuStoreTheTappedOptionAndTheAppSeesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity main = AppStart.launch(context);
        assertTrue(BZAppPreferences.getTransactionsShowAccountsName(context));

        main.onOptionsItemSelected(new RoboMenuItem(R.string.widget_settings));
        Intent next = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.widget_settings), settings.getTitle().toString());
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("initial_fragment");
        screen.findPreference("settings_transactions_show_account_name").performClick();

        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_transactions_show_account_name", true));
        assertFalse(BZAppPreferences.getTransactionsShowAccountsName(context));
    }
}
