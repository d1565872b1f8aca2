/*
 * Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android), which no
 * reachable registry serves. Sends nothing: activity starts/stops and hits are dropped.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class EasyTracker {
    private static EasyTracker sInstance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null)
            sInstance = new EasyTracker();
        return sInstance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    public void send(Map<String, String> params) {
    }
}
