/*
 * IntentService started by the notification's Apply action. It closes the notification shade,
 * switches the notification to a download icon, runs the template update on its worker thread and
 * then removes the notification.
 */
package bme.service.share;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import biz.velrilix.budgetlib.R;

import bme.utils.android.BZNotifications;

public class ShareableSMSTunesUpdater extends IntentService {

    public ShareableSMSTunesUpdater() {
        super("ShareableUpdaterService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // чтоб закрыть шторку
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        BZNotifications.setIcon(this, BZNotifications.NOTIFY_SMSTUNES_UPDATED, R.drawable.ic_stat_file_download);

        // Runs synchronously on the service's worker thread, so the download and database writes
        // stay off the main thread.
        ShareablePackageSMSTunes.update(this);

        BZNotifications.hide(this, BZNotifications.NOTIFY_SMSTUNES_UPDATED);

    }
}
