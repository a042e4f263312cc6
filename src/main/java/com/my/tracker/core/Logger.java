package com.my.tracker.core;

import android.util.Log;

/**
 * Tracker log: log lines are printed only in debug mode, errors always.
 */
public final class Logger {

    private static final String TAG = "MyTracker";

    private static volatile boolean debugMode = false;

    private Logger() {}

    public static void setDebugMode(boolean debugMode) {
        Logger.debugMode = debugMode;
    }

    public static void log(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }

    public static void logError(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
