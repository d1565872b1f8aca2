package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.Screens.all;
import static biz.velrilix.budgetlib.Screens.count;
import static biz.velrilix.budgetlib.Screens.dialog;
import static biz.velrilix.budgetlib.Screens.menu;
import static biz.velrilix.budgetlib.Screens.next;
import static biz.velrilix.budgetlib.Screens.tapRow;
import static biz.velrilix.budgetlib.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.widget.CheckBox;

import bme.service.jobs.Scheduler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Job 9: the profile editor, reached from the currencies directory.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    static CheckBox checkBox(ObjectEditorActivity editor, String caption) {
        for (CheckBox checkBox : all(editor.getCurrentView().getView(), CheckBox.class)) {
            if (checkBox.getText().toString().endsWith(caption)) {
                return checkBox;
            }
        }
        throw new AssertionError("no " + caption);
    }

    @Test
    public void profileSavesItsSettingsSchedulesTheirJobsAndKeepsProSettingsLocked() throws Exception {
        NamedObjectsActivity currencies = menu(AppStart.launch(RuntimeEnvironment.getApplication()), R.string.bz_currencies);
        NamedObjectsActivity profiles = menu(currencies, R.string.bz_profiles);
        tapRow(profiles, "Profile");
        ObjectEditorActivity editor = next(profiles);

        checkBox(editor, "New transactions are expenses").performClick();
        checkBox(editor, "Exchange data with other devices").performClick();
        CheckBox dropbox = checkBox(editor, "Back up to Dropbox");
        dropbox.performClick();
        assertFalse(dropbox.isChecked());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(editor.getString(R.string.dialog_topro_title)));

        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        assertEquals(1, count("SELECT COUNT(*) FROM Profiles WHERE Profiles_ID = 1 AND Profiles_UseNegativeAmountForNewTransactions = 1 "
                + "AND Profiles_UseDataExchange = 1 AND Profiles_UseDropboxBackup = 0"));
        JobScheduler jobs = (JobScheduler) editor.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(Scheduler.DATAEXCHANGE_SEVICE_ID));
    }
}
