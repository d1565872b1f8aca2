/*
 * Stand-in for Google Analytics v3's GAServiceManager (com.google.analytics.tracking.android): there
 * is no dispatch service, so it only exists to be handed to ExceptionReporter.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager sInstance = new GAServiceManager();

    private GAServiceManager() {
    }

    public static GAServiceManager getInstance() {
        return sInstance;
    }
}
