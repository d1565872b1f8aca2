package bme.web.models;

import static biz.velrilix.budgetlib.ReportSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.R;

import bme.utils.io.DropboxStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    private DropboxStandIn dropbox;

    @After
    public void stopDropbox() {
        if (dropbox != null) {
            dropbox.stop();
        }
    }

    @Test
    public void thePieReportTableListsTheTransactionsOfTheSlicesUnderTheChartsRestrictions() throws Exception {
        dropbox = new DropboxStandIn();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity main = launch();
        seedMonth();
        Activity charts = menu(main, R.string.menu_charts_pie);

        charts.onOptionsItemSelected(new RoboMenuItem(R.string.menu_database_export_dropbox));
        idle();

        File[] reports = dropbox.file("/Reports").listFiles();
        assertEquals(1, reports.length);
        String html = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        String table = html.substring(html.indexOf("var table_dataset"), html.indexOf("var table_columns"));
        assertTrue(table, table.contains("\"Transactions_Note\": \"lunch\""));
        assertFalse(table, table.contains("\"pay\"") || table.contains("\"plan\""));
        assertTrue(html, html.contains("var chart_dataset = [{ value: 30.0, item: \"Food\""));
    }
}
