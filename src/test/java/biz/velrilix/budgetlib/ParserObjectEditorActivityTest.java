package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.Screens.count;
import static biz.velrilix.budgetlib.Screens.firstField;
import static biz.velrilix.budgetlib.Screens.idle;
import static biz.velrilix.budgetlib.Screens.menu;
import static org.junit.Assert.assertEquals;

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
    public void theTemplatesMenuOpensTheEditorOfThePickedTypeAndItem() throws Exception {
        NamedObjectsActivity templates = menu(AppStart.launch(RuntimeEnvironment.getApplication()), R.string.bz_sms_tunes);
        ParserObjectEditorActivity editor = menu(templates, R.string.menu_parser_objects);
        assertEquals(editor.getString(R.string.menu_parser_objects), editor.getTitle().toString());

        editor.findViewById(R.id.spinnerItemTypes).performClick();
        ReportSteps.tapInPopup(editor.getString(R.string.bz_contractors));
        editor.findViewById(R.id.spinnerItems).performClick();
        ReportSteps.tapInPopup(editor.getString(R.string.init_contractor_none));
        idle();
        assertEquals(editor.getString(R.string.init_contractor_none), firstField(editor).getText().toString());

        firstField(editor).setText("Shop");
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals(1, count("SELECT COUNT(*) FROM Contractors WHERE Contractors_Name = 'Shop'"));
    }
}
