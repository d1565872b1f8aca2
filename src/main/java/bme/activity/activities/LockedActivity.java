/*
 * Adds a lock pattern and usage analytics to the activity lifecycle on top of the retained-state
 * handling it inherits. onCreate applies the stealth mode preference and creates the lock pattern
 * helper, which then receives every onStart, onStop and onActivityResult. Analytics calls for
 * start, stop and custom events are made only under one package name, compared against the name
 * cached in onCreate.
 */
package bme.activity.activities;

import android.content.Intent;
import android.os.Bundle;

import biz.velrilix.budgetlib.R;

import bme.ui.preferences.AppPreferences;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import haibison.android.lockpattern.utils.AlpSettings;

/**
 * Usage: <br>
 * 1. onCreate, onStart, onStop, onActivityResult
 */
public abstract class LockedActivity extends RetainActivity {

    /**
     * Created in onCreate; onStart, onStop and onActivityResult use it, so they depend on onCreate
     * having run first.
     */
    BZLockPattern mLockPattern;
    /**
     * Cached once so each start, stop and event compares the same package name.
     */
    String mPackageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stealth mode preference falls back to the boolean resource default when the user has
        // not set it.
        AlpSettings.Display.setStealthMode(this, AppPreferences.getBoolean(this, "settings_lock_pattern_stealth_mode", R.bool.default_lock_pattern_stealth_mode));

        mLockPattern = new BZLockPattern();
        mPackageName = getPackageName();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLockPattern.onStart(this);
        // Analytics run only under the package name "biz.velrilix.budgetfree"; builds under any
        // other package send nothing.
        if (mPackageName.equals("biz.velrilix.budgetfree")) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLockPattern.onStop(this);
        // Stop reporting mirrors the start reporting in onStart, so both are made under the same
        // package only.
        if (mPackageName.equals("biz.velrilix.budgetfree")) {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result, whatever its request code, is also forwarded to the lock pattern
        // helper.
        mLockPattern.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Builds and sends one analytics event; under any other package the event is dropped without
     * sending anything.
     */
    protected void trackEvent(String category, String action, String label, Long value) {
        if (mPackageName.equals("biz.velrilix.budgetfree")) {
            MapBuilder builder = MapBuilder.createEvent(category, action, label, value);
            EasyTracker.getInstance(this).send(builder.build());
        }
    }
}
