/*
 * Wraps a PluginTracker so plugin events are passed straight through to it, and offers one shared
 * background executor for work off the caller's thread. Instances come only from newTracker, and
 * trackPluginEvent forwards every argument unchanged.
 */
package com.my.tracker.plugins;

import com.my.tracker.a.PluginTracker;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class PluginEventTracker {
    /**
     * One worker thread is shared by all instances, so runnables given to onBackground run one at
     * a time in submission order.
     */
    private static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    private final PluginTracker tracker;

    private PluginEventTracker(final PluginTracker eventTracker) {
        tracker = eventTracker;
    }

    public static PluginEventTracker newTracker(final PluginTracker eventTracker) {
        return new PluginEventTracker(eventTracker);
    }

    public static void onBackground(final Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }

    public void trackPluginEvent(
            final String plugin,
            final String action,
            final boolean isSystem,
            final boolean sendImmediately,
            final Runnable callback) {

        tracker.trackPluginEvent(plugin, action, isSystem, sendImmediately, callback);
    }
}
