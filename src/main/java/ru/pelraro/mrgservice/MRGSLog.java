package ru.pelraro.mrgservice;

import android.util.Log;

/** Log wrappers. vp carries private data (purchases, URLs) and logs only when debug is on. */
public final class MRGSLog {
    private static final String TAG = "MRGService";

    /** Turns on the logging of private data (vp). */
    public static volatile boolean debug = false;

    private MRGSLog() {
    }

    /** Logs the calling method's name. */
    public static void function() {
        function(false);
    }

    /** Logs the calling method's name; with withThread, also the thread it runs on. */
    public static void function(boolean withThread) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StackTraceElement caller = stack[stack.length > 1 && stack[1].getMethodName().equals("function") ? 2 : 1];
        String text = caller.getClassName() + "." + caller.getMethodName();
        Log.v(TAG, withThread ? text + " [" + Thread.currentThread().getName() + "]" : text);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void vp(String message) {
        if (debug) {
            Log.v(TAG, message);
        }
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
