/*
 * Shows whether a Dropbox account is linked, recomputing its summary from the stored access token
 * on each read, and restarts account linking when clicked. It stores nothing in SharedPreferences.
 */
package bme.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import biz.velrilix.budgetlib.R;

import bme.utils.io.BZDropbox;

public class DropboxPreference extends Preference {
    public DropboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public DropboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public DropboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DropboxPreference(Context context) {
        super(context);
        initialize();
    }

    @Override
    public CharSequence getSummary() {
        // A null or empty token counts as not linked. The summary is reset on every call, so its
        // text follows the token without any listener.
        String oauth2AccessToken = BZDropbox.getAccessToken(getContext());
        if (oauth2AccessToken == null || oauth2AccessToken.isEmpty())
            setSummary(R.string.events_backup_fail_no_dropbox_account);
        else
            setSummary(R.string.events_backup_dropbox_account_is_linked);

        return super.getSummary();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // This constant default is never stored, since shouldPersist returns false.
        return 1;
    }

    private void initialize() {
        this.getExtras().putBoolean("updateSummaryOnResume", true);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Default and persisted values are ignored; initialisation only refreshes the summary.
        getSummary();
    }

    @Override
    public void performClick() {
        // сбрасываем токен и запускаем привязку аккаунта заново
        BZDropbox.writeAccessToken(getContext(), "");
        BZDropbox.getAccessTokenOrAuth(getContext());
    }

    @Override
    protected boolean shouldPersist() {
        return false;
    }
}
