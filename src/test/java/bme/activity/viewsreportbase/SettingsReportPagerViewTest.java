package bme.activity.viewsreportbase;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.BaseReportActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsReportPagerViewTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void aSavedViewKeepsTheGroupingAndBringsItBackWhenPicked() throws Exception {
        BaseReportActivity report = menu(launch(), R.string.menu_charts_turnovers);
        View page = report.getCurrentView().getContentView();
        TextView firstLevel = (TextView) page.findViewById(R.id.reportFirstLevelGroup);
        page.findViewById(R.id.reportGroupLevelsSwap).performClick();
        idle();
        assertEquals(report.getString(R.string.bz_budget_items), firstLevel.getText().toString());

        page.findViewById(R.id.listViewSettings).performClick();
        popup().getContentView().findViewById(R.id.bn_new).performClick();
        ObjectEditorActivity editor = next(report);
        ((TextView) editor.getCurrentView().getView().findViewWithTag("mName")).setText("By items");
        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        shadowOf(report).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        String extras = value("SELECT ListViewSettings_Extras FROM ListViewSettings WHERE ListViewSettings_Name = 'By items'");
        assertTrue(extras, extras.contains("activeGroup"));

        page.findViewById(R.id.reportGroupLevelsSwap).performClick();
        idle();
        assertEquals(report.getString(R.string.bz_budgets), firstLevel.getText().toString());
        page.findViewById(R.id.listViewSettings).performClick();
        tapInPopup("By items");
        assertEquals(report.getString(R.string.bz_budget_items), firstLevel.getText().toString());
        assertEquals("By items", ((TextView) page.findViewById(R.id.listViewSettings)).getText().toString());
    }
}
