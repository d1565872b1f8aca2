package bme.database.sqlbase;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.R;

import bme.utils.io.BZRoutes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BZObjectsExportTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private static File exportFolder() {
        return new File(Environment.getExternalStorageDirectory(), BZRoutes.getExportDirectoryFullPath());
    }

    @Test
    public void theReportMenuExportWritesTheRowsToACsvFileInTheExportFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity main = launch();
        seedMonth();
        Activity report = menu(main, R.string.menu_charts_plan_fact);

        report.onOptionsItemSelected(new RoboMenuItem(R.string.menu_objects_export_to_csv));

        assertEquals(report.getString(R.string.message_export_done), ShadowToast.getTextOfLatestToast());
        File[] files = exportFolder().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("\\w+-\\d{14}\\.csv"));
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.toString(), lines.get(0).endsWith("Name;Currency;Income, actual;Expenses, actual;Income, planned;Expenses, planned;"));
        assertTrue(lines.toString(), lines.contains("\"Budget\";\"USD\";100.0;-30.0;0.0;-50.0;"));
        assertTrue(lines.toString(), lines.contains("\"Food\";\"USD\";0.0;-30.0;0.0;-50.0;"));
        assertTrue(lines.toString(), lines.contains("\"Salary\";\"USD\";100.0;0.0;0.0;0.0;"));
    }

    @Test
    public void withoutMountedStorageTheExportTellsItFailedAndLogsTheMediaState() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity main = launch();
        Activity report = menu(main, R.string.menu_charts_turnovers);

        report.onOptionsItemSelected(new RoboMenuItem(R.string.menu_objects_export_to_csv));

        assertEquals(report.getString(R.string.message_file_action_not_done), ShadowToast.getTextOfLatestToast());
        assertFalse(exportFolder().exists());
        assertEquals("1", value("SELECT COUNT(*) FROM Events WHERE Events_Name = ?", "Media state: " + Environment.MEDIA_REMOVED));
    }
}
