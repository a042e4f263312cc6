package com.my.tracker.core.async;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the tracker's work on one background thread, in submission order.
 */
public final class BackgroundExecutor {

    private static final Executor executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MyTrackerBackground");
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundExecutor() {}

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
