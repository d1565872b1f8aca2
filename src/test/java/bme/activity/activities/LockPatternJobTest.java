package bme.activity.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import bme.database.adapters.DatabaseHelper;
import haibison.android.lockpattern.LockPatternActivity;

@RunWith(RobolectricTestRunner.class)
public class LockPatternJobTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static ActivityController<BudgetActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(BudgetActivity.class, intent).setup();
    }

    /** Draws the cells (0..8, row by row) on the pattern screen in one stroke. */
    private static void draw(LockPatternActivity screen, int... cells) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        View grid = root.getChildAt(1);
        float size = Math.min(grid.getWidth(), grid.getHeight()) / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            float x = (grid.getWidth() - size * 3) / 2 + size * (cell % 3 + 0.5f);
            float y = (grid.getHeight() - size * 3) / 2 + size * (cell / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        }
    }

    private static View okButton(LockPatternActivity screen) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) root.getChildAt(2)).getChildAt(2);
    }

    private static String savedPattern() {
        try (Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT Profiles_AccessLockPattern FROM Profiles WHERE Profiles_ID = 1", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Sets the pattern in the profile editor, then leaves the app with no stay-unlocked time. */
    private static void setPatternAndLeave(ActivityController<BudgetActivity> first) {
        first.get().onOptionsItemSelected(new RoboMenuItem(R.string.bz_profiles));
        ActivityController<ObjectEditorActivity> editor = Robolectric.buildActivity(ObjectEditorActivity.class,
                shadowOf(first.get()).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        editor.get().getCurrentView().getView().findViewWithTag("mAccessLockPattern").performClick();
        Intent create = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, create).setup().get();
        draw(screen, 0, 1, 2, 5);
        okButton(screen).performClick();
        editor.get().onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals("1236", savedPattern());

        editor.pause().stop();
        first.pause().stop();
        // The settings' "stay unlocked after leaving the app" time, set to 0 s.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("settings_lock_pattern_stay_logged_time", 0).commit();
    }

    @Test
    public void patternSetInTheProfileIsAskedForWhenTheAppStartsAgain() {
        ActivityController<BudgetActivity> first = launch();
        setPatternAndLeave(first);

        BudgetActivity main = launch().get();
        Intent compare = shadowOf(main).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.getAction());
        assertArrayEquals("1236".toCharArray(), compare.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));
        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, compare).setup().get();
        draw(screen, 0, 1, 2, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(compare, shadowOf(screen).getResultCode(), null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aCancelledOrFailedPatternClosesTheScreenAndAnEmptyPatternAsksNothing() {
        ActivityController<BudgetActivity> first = launch();
        assertEquals(null, shadowOf(first.get()).getNextStartedActivity());
        setPatternAndLeave(first);

        ActivityController<BudgetActivity> closed = launch();
        BudgetActivity cancelled = closed.get();
        Intent compare = shadowOf(cancelled).getNextStartedActivity();
        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, compare).setup().get();
        screen.onBackPressed();
        shadowOf(cancelled).receiveResult(compare, shadowOf(screen).getResultCode(), null);
        assertTrue(cancelled.isFinishing());
        closed.pause().stop().destroy();

        BudgetActivity failed = launch().get();
        compare = shadowOf(failed).getNextStartedActivity();
        screen = Robolectric.buildActivity(LockPatternActivity.class, compare).setup().get();
        for (int i = 0; i < 5; i++) {
            draw(screen, 4, 5);
            okButton(screen).performClick();
        }
        assertEquals(LockPatternActivity.RESULT_FAILED, shadowOf(screen).getResultCode());
        shadowOf(failed).receiveResult(compare, shadowOf(screen).getResultCode(), null);
        assertTrue(failed.isFinishing());
    }
}
