package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.view.menu.MenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import bme.database.adapters.DatabaseHelper;
import bme.utils.io.BZDropbox;
import bme.utils.io.DropboxStandIn;

/** Job 33: the pie chart's report is uploaded to Dropbox as one HTML file. */
@RunWith(RobolectricTestRunner.class)
public class ChartReportUploadTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private DropboxStandIn dropbox;

    @After
    public void stopDropbox() {
        if (dropbox != null) {
            dropbox.stop();
        }
    }

    private static void pick(Activity activity, int itemId) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /** Starts the app and opens the pie chart from its main menu. */
    private static Activity openPieChart(Application app) throws Exception {
        Activity main = AppStart.launch(app);
        pick(main, R.string.menu_charts_pie);
        Intent chart = shadowOf(main).getNextStartedActivity();
        Activity charts = Robolectric.buildActivity(ChartActivity.class, chart).setup().get();
        ShadowLooper.idleMainLooper();
        return charts;
    }

    @Test
    public void pieChartExportUploadsTheHtmlReportToDropbox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dropbox = new DropboxStandIn();
        BZDropbox.writeAccessToken(app, "token");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity charts = openPieChart(app);

        pick(charts, R.string.menu_database_export_dropbox);

        File[] reports = dropbox.file("/Reports").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().matches("revenue_expense_pie_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.html"));
        String html = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("webix"));
        assertTrue(html.contains("chart_dataset"));
        assertEquals(app.getString(R.string.message_export_report_dropbox_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pieChartWithOnlyTheGettingStartedPageExportsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dropbox = new DropboxStandIn();
        BZDropbox.writeAccessToken(app, "token");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // without accounts no budget type has a pie chart: the chart shows only the getting-started page (the
        // account editor refuses the delete, as the device's default account uses it)
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        db.execSQL("UPDATE Nodes SET DefaultAccounts_ID = NULL");
        db.execSQL("DELETE FROM Accounts");
        Activity charts = openPieChart(app);
        assertTrue(Screens.texts(charts.getWindow().getDecorView()).contains(app.getString(R.string.context_menu_getting_started)));

        pick(charts, R.string.menu_database_export_dropbox);

        File[] reports = dropbox.file("/Reports").listFiles();
        assertTrue(reports == null || reports.length == 0);
    }
}
