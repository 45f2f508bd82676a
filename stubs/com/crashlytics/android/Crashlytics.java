/*
 * Sends exceptions to the Android error log under the tag Crashlytics.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting service, of which no version is served: instead of
 * reporting an exception, it writes it to the log.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
