/*
 * An EditTextPreference whose text is kept in a field of the active Profile, named by the
 * preference key, instead of in SharedPreferences. Reads go from getPersistedString to
 * getProfileString. Writes go from persistString to setProfileString, which saves only that field
 * with this preference's own DatabaseHelper. When a hosting SettingsActivity is found, the Profile
 * is shared through it, so preferences on the same screen edit one object.
 */
package bme.ui.preferences;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import biz.velrilix.budgetlib.SettingsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Profile;
import bme.utils.io.BZProfiles;

import java.util.ArrayList;

public class EditTextDialogProfilePreference extends EditTextPreference {
    private DatabaseHelper mDatabaseHelper;
    private ArrayList<String> mModifiedFields;

    public EditTextDialogProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public EditTextDialogProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public EditTextDialogProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public EditTextDialogProfilePreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        mDatabaseHelper = new DatabaseHelper(getContext());
    }

    @Override
    protected boolean persistString(String value) {
        // Reports success every time and skips the shouldPersist check that the base persistString
        // makes.
        setProfileString(value);
        return true;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // EditTextPreference.setText persists its text, so this initial load also writes the
        // profile value back through persistString and saves it.
        setText(getPersistedString((String)defaultValue));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The default argument is ignored; a field with no value reads as an empty string.
        return getProfileString();
    }

    protected SettingsActivity getSettingsActivity() {
        SettingsActivity settings_activity = null;
        Context con = getContext();
        // Only one wrapper layer is unwrapped, and a context that is neither a SettingsActivity
        // nor directly wraps one yields null.
        if (con instanceof ContextThemeWrapper) {
            con = ((ContextThemeWrapper) con).getBaseContext();
            if (con instanceof SettingsActivity) settings_activity = (SettingsActivity) con;
        }
        else if (con instanceof SettingsActivity)
            settings_activity = (SettingsActivity) con;

        return settings_activity;
    }

    protected Profile instaniateActiveProfile() {
        return BZProfiles.getActiveProfile(mDatabaseHelper);
    }

    protected Profile getActiveProfile() {
        Profile profile = null;

        SettingsActivity settings_activity = getSettingsActivity();
        // Without an activity each call loads the profile anew, so a read and a later write may
        // act on different Profile objects.
        if (settings_activity == null) {
            profile = instaniateActiveProfile();
        }
        else {
            profile = settings_activity.getActiveProfile();
            // The first preference that needs the profile loads it and stores it on the activity
            // for the others to reuse.
            if (profile == null) {
                profile = instaniateActiveProfile();
                settings_activity.setActiveProfile(profile);
            }
        }

        return profile;
    }

    protected String getProfileString() {
        Profile profile = getActiveProfile();
        Object value = profile.getFieldValue(getKey());

        // A value that is not a String fails this cast with ClassCastException.
        return value == null ? "" : (String)value;
    }

    private ArrayList<String> getModifiedFields() {
        // The list is built once on first use, so it keeps the key as it was then, even if the key
        // changes later.
        if (mModifiedFields == null) {
            mModifiedFields = new ArrayList<>();
            mModifiedFields.add(getKey());
        }

        return mModifiedFields;
    }

    protected void setProfileString(String value) {
        Profile profile = getActiveProfile();
        profile.setFieldValue(getKey(), value);
        profile.save(mDatabaseHelper, getModifiedFields());
    }
}
