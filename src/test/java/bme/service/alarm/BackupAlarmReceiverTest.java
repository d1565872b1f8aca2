package bme.service.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import biz.velrilix.budgetlib.AppStart;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;
import bme.database.adapters.DatabaseHelper;
import bme.ui.menu.MenuDirectories;

/** Job 46: the scheduled backup, set from the profile; this free edition keeps it a pro feature. */
@RunWith(RobolectricTestRunner.class)
public class BackupAlarmReceiverTest {
    @Rule
    public final AppStart.Cleanup cleanup = new AppStart.Cleanup();

    @Test
    public void profileSchedulesTheBackupAlarmButTheFreeEditionKeepsItLockedAndWritesNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(BudgetActivity.class, launch).setup().get();
        // A profile that has the backup on, e.g. from a restored backup of another edition.
        new DatabaseHelper(app).getWritableDatabase().execSQL("UPDATE Profiles SET Profiles_UseDropboxBackup = 1");
        MenuDirectories.onOptionsItemSelected(main, new RoboMenuItem(R.string.bz_profiles));
        ObjectEditorActivity editor = Robolectric.buildActivity(ObjectEditorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        CompoundButton useBackup = (CompoundButton) editor.getCurrentView().getAdapter().getFieldsView("mUseDropboxBackup");
        useBackup.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(useBackup.isChecked());
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_topro_message), ((TextView) upgrade.findViewById(android.R.id.message)).getText().toString());

        editor.onOptionsItemSelected(new RoboMenuItem(R.string.menu_apply));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm backup = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (BackupAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                backup = alarm;
            }
        }
        assertEquals(10, shadowOf(backup.operation).getRequestCode());

        alarms.fireAlarm(backup);
        AppStart.waitForBackgroundWork();
        // The receiver runs the backup only in the paid editions.
        File cloud = new File(Environment.getExternalStorageDirectory(), "BlitzBudget/Cloud");
        assertTrue(!cloud.exists() || cloud.list().length == 0);
    }
}
