package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Before
    public void setUp() {
        // Threads left from an earlier test may have bound the database provider to that test's app.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
    }

    @Test
    public void profileEditorButtonsOpenTheSystemSettings() throws Exception {
        Activity main = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.string.bz_profiles));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ObjectEditorActivity editor = Robolectric.buildActivity(ObjectEditorActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View root = editor.getWindow().getDecorView();

        root.findViewById(R.id.buttonNotificationsSettings).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());
        root.findViewById(R.id.buttonAccessabilitySettings).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());
    }
}
