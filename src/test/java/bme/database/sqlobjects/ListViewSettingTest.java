package bme.database.sqlobjects;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutManager;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListViewSettingTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void theFreeEditionAnswersAShortcutToASavedViewWithTheUpgradeDialog() throws Exception {
        BaseReportActivity report = menu(launch(), R.string.menu_charts_turnovers);
        report.getCurrentView().getContentView().findViewById(R.id.listViewSettings).performClick();
        popup().getContentView().findViewById(R.id.bn_new).performClick();
        ObjectEditorActivity editor = next(report);
        ((TextView) editor.getCurrentView().getView().findViewWithTag("mName")).setText("Month");

        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_create_shortcut));

        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(editor.getString(R.string.dialog_topro_title)));
        assertEquals(0, editor.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
        assertEquals("1", value("SELECT COUNT(*) FROM ListViewSettings WHERE ListViewSettings_Name = 'Month'"));
    }
}
