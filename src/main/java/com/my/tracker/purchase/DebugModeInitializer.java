/*
 * Reads the app's manifest meta-data once per process on a background thread and switches the
 * shared Logger into debug mode when the integer entry com.my.tracker.debugMode equals 1.
 */
package com.my.tracker.purchase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.my.tracker.core.Logger;
import com.my.tracker.core.async.BackgroundExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Initializer for debug mode
 */
public final class DebugModeInitializer {

    /**
     * Guards init so only the first call schedules the lookup; compareAndSet keeps that true even
     * when several threads call at once.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Enables debug logging if the application's meta-data asks for it
     *
     * @param context - android Context
     */
    public static void init(final Context context) {
        if (!initialized.compareAndSet(false, true)) {
            Logger.log("LoggingHandler: instance has been already initialized");
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA);
                    Bundle bundle = appInfo.metaData;
                    // A missing meta-data bundle or a non-Integer value throws here, and the catch
                    // below discards it, leaving debug mode unchanged.
                    Integer debugModeValue = (Integer) bundle.get("com.my.tracker.debugMode");
                    if (debugModeValue == null) {
                        return;
                    }
                    // Any other value, such as 0, leaves the logger as it was; debug mode is never
                    // turned off here.
                    if (debugModeValue == 1) {
                        Logger.setDebugMode(true);
                    }
                } catch (Exception e) { //ignored
                }
            }
        });
    }
}
