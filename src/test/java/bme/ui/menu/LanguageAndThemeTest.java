package bme.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import java.util.List;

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
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.Screens;

@RunWith(RobolectricTestRunner.class)
public class LanguageAndThemeTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static BudgetActivity launch(Intent intent) {
        return Robolectric.buildActivity(BudgetActivity.class, intent).setup().get();
    }

    @Test
    public void darkThemeAndAnotherLanguageAreKeptAndTheMainScreenRestartsWithThemInThatLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        BudgetActivity main = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertEquals(R.style.BudgetBlitzTheme_Light, (int) shadowOf(main).callGetThemeResId());

        main.onOptionsItemSelected(new RoboMenuItem(R.string.menu_group_view_dark));
        assertTrue(main.isFinishing());
        BudgetActivity dark = launch(shadowOf(main).getNextStartedActivity());
        assertEquals(R.style.BudgetBlitzTheme, (int) shadowOf(dark).callGetThemeResId());

        // The language items follow the "system" item (id 10): "ru" is the third entry.
        dark.onOptionsItemSelected(new RoboMenuItem(12));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dark.isFinishing());
        assertEquals("ru", context.getSharedPreferences("language", Context.MODE_PRIVATE).getString("language", ""));
        Activity russian = launch(shadowOf(dark).getNextStartedActivity());
        assertEquals("ru", russian.getResources().getConfiguration().locale.getLanguage());
        assertEquals(R.style.BudgetBlitzTheme, (int) shadowOf(russian).callGetThemeResId());
        // The main screen's texts come from the chosen language's strings.
        assertTrue(Screens.texts(dark.getWindow().getDecorView()).contains("Transactions"));
        List<String> texts = Screens.texts(russian.getWindow().getDecorView());
        assertTrue(texts.contains("Операции"));
        assertFalse(texts.contains("Transactions"));
    }
}
