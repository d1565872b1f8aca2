package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.Screens.all;
import static biz.velrilix.budgetlib.Screens.dialog;
import static biz.velrilix.budgetlib.Screens.menu;
import static biz.velrilix.budgetlib.Screens.tapYes;
import static biz.velrilix.budgetlib.Screens.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.TextView;

import bme.database.sqlobjects.Transaction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 10: the settings choose which fields the transaction editor shows at once; the others wait in its
 * bottom sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorFieldsTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void fieldUncheckedInTheSettingsMovesToTheEditorsBottomSheet() throws Exception {
        Activity main = AppStart.launch(RuntimeEnvironment.getApplication());
        View header = ((ObjectEditorActivity) menu(main, R.string.menu_new)).getCurrentView().getView().findViewById(R.id.linearLayout);
        assertTrue(texts(header).contains("Note"));

        SettingsActivity settings = menu(main, R.string.widget_settings);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("initial_fragment");
        fragment.findPreference(new Transaction().getFieldPreferencesKey()).performClick();
        Dialog fields = dialog();
        for (TextView name : all(fields.getWindow().getDecorView(), TextView.class)) {
            if (name.getId() == R.id.item_name && name.getText().toString().equals("Note")) {
                name.performClick();
            }
        }
        tapYes(fields);

        View page = ((ObjectEditorActivity) menu(main, R.string.menu_new)).getCurrentView().getView();
        assertFalse(texts(page.findViewById(R.id.linearLayout)).contains("Note"));
        assertTrue(texts(page.findViewById(R.id.linearLayout)).contains("Account"));
        assertTrue(texts(page.findViewById(R.id.layout_bottom_sheet_scrollView)).contains("Note"));
    }
}
