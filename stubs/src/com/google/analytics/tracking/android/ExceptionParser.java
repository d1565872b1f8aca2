/*
 * Stand-in for Google Analytics v3's ExceptionParser (com.google.analytics.tracking.android): makes
 * the description of an uncaught exception.
 */
package com.google.analytics.tracking.android;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
