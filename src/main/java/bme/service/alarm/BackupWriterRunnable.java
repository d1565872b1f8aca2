/*
 * Writes a backup of the database to the cloud directory, protected with the backup password read
 * for the profile, then records a done or failed event in the event log. The helper opened for the
 * password lookup and the log entry is closed in the finally block, whatever the backup returns.
 */
package bme.service.alarm;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.utils.io.BZProfiles;

public class BackupWriterRunnable implements Runnable {

    private final Context mContext;

    public BackupWriterRunnable(Context context)
    {
        this.mContext = context;
    }

    public void runBackupSaving() {

        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
        try {

        String password = BZProfiles.getBackupPassword(mContext, databaseHelper);
        // backupDb is static and takes the context rather than the helper, so the helper here
        // serves only the password lookup and the event write.
        boolean done = DatabaseHelper.backupDb(mContext, true , ".db", password, DatabaseHelper.SD_Directory_Cloud);
        if (done)
            Event.write(databaseHelper, R.string.events_backup_done, Event.EVENT_DROPBOX);
        else
            Event.write(databaseHelper, R.string.events_backup_fail, Event.EVENT_DROPBOX);
        } finally {
            databaseHelper.close();
        }
    }

    @Override
    public void run() {
        runBackupSaving();
    }

}
