/*
 * Application subclass that holds process-wide state shared by activities. It installs a crash
 * reporter that sends full stack traces through the analytics tracker. It tracks login state with
 * a running count of started activities and the last login and stop times, owns at most one HTTP
 * server runnable that it starts on its own thread or stops, and keeps retained objects in a
 * single slot and a keyed map. getIsLogged relies on onStartActivity and onStopActivity being
 * paired, since each moves the count by one.
 */
package biz.velrilix.budgetlib;

import android.content.Context;
import android.os.Debug;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import bme.service.http.HTTPServerRunnable;
import bme.ui.preferences.AppPreferences;
import bme.utils.android.BZConfiguration;
import bme.utils.android.BZNotifications;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;

import java.text.DecimalFormat;
import java.util.HashMap;

public class BZApplication extends MultiDexApplication {

    private Object mRetainData = null;
    private boolean mIsLogged = false;
    private int mActivitiesCount = 0;
    private long mLoginTimeMillis = 0;
    private long mStopTimeMillis = 0;
    private HTTPServerRunnable mHTTPServerRunnable = null;
    private String mPackageName;

    private HashMap<String, Object> mRetainObjects;

    @Override
    public void onCreate() {
        // The reporter wraps the previous default handler, passed as its third argument, and is
        // installed before super.onCreate, so exceptions thrown during the rest of this method
        // also reach it.
        ExceptionReporter myHandler = new ExceptionReporter(
                EasyTracker.getInstance(this),
                GAServiceManager.getInstance(),
                Thread.getDefaultUncaughtExceptionHandler(), this);

        // Replaces the default short description with the complete stack trace text from
        // Log.getStackTraceString, causes included.
        myHandler.setExceptionParser(new StandardExceptionParser(this, null) {
            @Override
            public String getDescription(String threadName, Throwable t) {
                StringBuilder b = new StringBuilder();

                String stacktrace = Log.getStackTraceString(t);
                b.append(stacktrace);

                return b.toString();
            }
        });

        Thread.setDefaultUncaughtExceptionHandler(myHandler);

        // Cached once so trackEvent can compare it on every call without asking the context again.
        mPackageName = getPackageName();
        mRetainObjects = new HashMap<>();

        super.onCreate();
        BZConfiguration.setFontScale(this);
    }

    /**
     * Builds a one-line memory report from native heap figures (Debug) and Java heap figures
     * (Runtime). Each figure is divided by 1048576 to turn bytes into megabytes and formatted with
     * exactly two decimals, so 12582912 bytes prints as 12.00. The DecimalFormat uses the default
     * locale, so separators can differ between devices.
     */
    public String getHeapState() {
        double allocatedHeap = Debug.getNativeHeapAllocatedSize() / 1048576.0;
        double heapSize = Debug.getNativeHeapSize() / 1048576.0;
        double heapFree = Debug.getNativeHeapFreeSize() / 1048576.0;

        final Runtime runtime = Runtime.getRuntime();
        double total = runtime.totalMemory() / 1048576.0;
        double max = runtime.maxMemory() / 1048576.0;
        double free = runtime.freeMemory() / 1048576.0;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        String heap = "heap native: "
                + df.format(allocatedHeap) + "MB of " + df.format(heapSize)
                + "MB (" + df.format(heapFree) + "MB free) ";

        String memory = "memory: "
                + df.format(total) + "MB of " + df.format(max)
                + "MB (" + df.format(free) + " MB free) ";

        return "memory usage " + heap + memory;
    }

    /**
     * True only after setIsLogged(true) and while the session is still fresh: an activity is
     * started, or less than the stay-logged time has passed since updateLastTime or the last
     * onStopActivity. The deltas are in milliseconds and the preference is multiplied by 1000 to
     * match. A setting of 60 allows 60000 ms, so with no activity started and the last stop 30000
     * ms ago the result is true, and at 90000 ms (login older still) it is false.
     */
    public boolean getIsLogged() {
        long currentTimeMillis = System.currentTimeMillis();
        long loginDeltaTimeSeconds = currentTimeMillis - mLoginTimeMillis;
        long stopDeltaTimeSeconds = currentTimeMillis - mStopTimeMillis;
        int logged_min = AppPreferences.getInt(this, "settings_lock_pattern_stay_logged_time", R.integer.default_lock_pattern_stay_logged_time) * 1000;
        return mIsLogged && ((mActivitiesCount > 0) || (loginDeltaTimeSeconds < logged_min) || (stopDeltaTimeSeconds < logged_min));
    }

    public void setIsLogged(boolean isLogged) {
        this.mIsLogged = isLogged;
    }

    public void updateLastTime() {
        mLoginTimeMillis = System.currentTimeMillis();
    }

    /**
     * The count is not clamped, so an unpaired stop makes it negative, which getIsLogged treats
     * like zero.
     */
    public void addActivitiesCount(int diff) {
        mActivitiesCount += diff;
    }

    public int getActivitiesCount() {
        return mActivitiesCount;
    }

    public void onStartActivity() {
        addActivitiesCount(1);
    }

    /**
     * The stop time lets getIsLogged keep the session alive for the stay-logged period after the
     * last activity stops.
     */
    public void onStopActivity() {
        addActivitiesCount(-1);
        mStopTimeMillis = System.currentTimeMillis();
    }

    /**
     * Returns 0 while no server runnable is held.
     */
    public int getHTTPServerPort() {
        return mHTTPServerRunnable != null ? mHTTPServerRunnable.getHTTPServer().getPort() : 0;
    }

    /**
     * Toggles the server: with none held it starts a new runnable on its own thread, otherwise it
     * stops the current one and drops the reference so the next call starts a fresh server.
     */
    public void startStopHTTPServer(Context context) {
        if (mHTTPServerRunnable == null) {
            mHTTPServerRunnable = new HTTPServerRunnable(context);
            Thread httpServerThread = new Thread(mHTTPServerRunnable);
            httpServerThread.start();
        } else {
            mHTTPServerRunnable.stopServer();
            mHTTPServerRunnable = null;
        }
    }

    /**
     * With no server held, only the HTTP server notification is hidden, clearing one that may
     * still be shown.
     */
    public void stopHTTPServer(Context context) {
        if (mHTTPServerRunnable != null) {
            mHTTPServerRunnable.stopServer();
            mHTTPServerRunnable = null;
        } else {
            BZNotifications.hide(context, BZNotifications.NOTIFY_HTTPSERVER);
        }
    }

    /**
     * Single untyped slot, separate from the keyed map.
     */
    public Object getRetainData() {
        return mRetainData;
    }

    public void setRetainData(Object retainData) {
        this.mRetainData = retainData;
    }


    public Object getRetainData(String key) {
        return mRetainObjects.get(key);
    }

    /**
     * A null value removes the key, so getRetainData(key) returns null both for keys never set and
     * for keys cleared this way.
     */
    public void setRetainData(String key, Object retainData) {
        if (retainData == null) {
            mRetainObjects.remove(key);
        } else {
            mRetainObjects.put(key, retainData);
        }
    }

    public void trackEvent(String category, 
                           String action, 
                           String label, 
                           Long value) {
        // Events are sent only when the running package name matches this one; in any other
        // package the call does nothing.
        if (mPackageName.equals("biz.velrilix.budgetfree")) {
            MapBuilder mapBilder = MapBuilder.createEvent(category, 
                                                          action, 
                                                          label, 
                                                          value);
            EasyTracker.getInstance(this).send(mapBilder.build());
        }
    }

}
