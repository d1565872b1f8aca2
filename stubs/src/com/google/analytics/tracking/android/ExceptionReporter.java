/*
 * Stand-in for Google Analytics v3's ExceptionReporter (com.google.analytics.tracking.android): an
 * uncaught-exception handler that would report the crash. It sends nothing and hands the exception
 * on to the handler it replaced.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mOriginalHandler;
    private ExceptionParser mExceptionParser;

    public ExceptionReporter(EasyTracker tracker, GAServiceManager serviceManager,
                             Thread.UncaughtExceptionHandler originalHandler, Context context) {
        mOriginalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser parser) {
        mExceptionParser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (mOriginalHandler != null)
            mOriginalHandler.uncaughtException(thread, throwable);
    }
}
