/*
 * Background task that uploads local SMS templates when the network and profile settings allow it
 * and a day has passed, then stamps the save time and checks for remote updates.
 */
package bme.service.share;

import android.content.Context;

/*
    Задача, выполняющаяся в потоке:
    обмен шаблонами распознавания SMS.
 */
public class ShareableRunnable implements Runnable {

    private Context mContext;
    
    public ShareableRunnable(Context context) {
        super();
        mContext = context;
    }

    @Override
    public void run() {
        // Network and profile checks run before the daily limit. The timestamp is written only
        // after save2HTTP has been called.
        if (ShareablePackageSMSTunes.isExchangeAllowed(mContext) && ShareablePackageSMSTunes.isSaveAllowed(mContext)) {
            ShareablePackageSMSTunes shareable = new ShareablePackageSMSTunes(mContext);
            shareable.save2HTTP();
            ShareablePackageSMSTunes.setLastSaveDateInMillis(mContext);
            ShareablePackageSMSTunes.checkUpdatesAndNotify(mContext);
        }
    }
}
