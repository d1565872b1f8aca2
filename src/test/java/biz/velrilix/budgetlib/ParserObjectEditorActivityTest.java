package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.Screens.all;
import static biz.velrilix.budgetlib.Screens.count;
import static biz.velrilix.budgetlib.Screens.dialog;
import static biz.velrilix.budgetlib.Screens.firstField;
import static biz.velrilix.budgetlib.Screens.idle;
import static biz.velrilix.budgetlib.Screens.menu;
import static biz.velrilix.budgetlib.Screens.tapYes;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import bme.ui.spinner.TaggedSpinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Job 57: the keyword editor of contractors, units and budget items, from the SMS templates list.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserObjectEditorActivityTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void theTemplatesMenuOpensTheEditorOfThePickedTypeAndItemOnly() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        Activity main = AppStart.launch(RuntimeEnvironment.getApplication());
        DirectoriesTest.create(menu(main, R.string.bz_contractors), "Grocery Mart");
        DirectoriesTest.create(menu(main, R.string.bz_projects), "Garden");
        NamedObjectsActivity templates = menu(main, R.string.bz_sms_tunes);
        ParserObjectEditorActivity editor = menu(templates, R.string.menu_parser_objects);
        assertEquals(editor.getString(R.string.menu_parser_objects), editor.getTitle().toString());

        editor.findViewById(R.id.spinnerItemTypes).performClick();
        ReportSteps.tapInPopup(editor.getString(R.string.bz_contractors));
        editor.findViewById(R.id.spinnerItems).performClick();
        ReportSteps.tapInPopup(editor.getString(R.string.init_contractor_none));
        idle();
        // Grocery Mart sorts first; the pager holds the picked contractor alone.
        assertEquals(editor.getString(R.string.init_contractor_none), firstField(editor).getText().toString());
        assertEquals(1, editor.mPagerAdapter.getCount());

        all(editor.getCurrentView().getView(), TaggedSpinner.class).get(0).performClick();
        idle();
        ReportSteps.popup().getContentView().findViewById(R.id.bn_edit).performClick();
        Dialog keys = dialog();
        ((EditText) keys.findViewById(R.id.field_value_string)).setText("SHOP");
        tapYes(keys);
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals(1, count("SELECT COUNT(*) FROM Contractors WHERE Contractors_Code = 'SHOP' AND Contractors_Name = ?",
                editor.getString(R.string.init_contractor_none)));

        // the projects type lists the projects
        editor.findViewById(R.id.spinnerItemTypes).performClick();
        ReportSteps.tapInPopup(editor.getString(R.string.bz_projects));
        editor.findViewById(R.id.spinnerItems).performClick();
        ReportSteps.tapInPopup("Garden");
        idle();
        assertEquals("Garden", firstField(editor).getText().toString());
    }
}
