/*
 * Stand-in for the crash-report service the app was built against (not available here):
 * logException records a caught exception, which this stand-in writes to the Android log.
 */
package com.crash.reporting;

import android.util.Log;

/** Crash-report service stand-in: logs caught exceptions. */
public final class CrashReporter {

    private CrashReporter() {
    }

    public static void logException(Throwable throwable) {
        Log.e("CrashReporter", "Caught exception", throwable);
    }
}
