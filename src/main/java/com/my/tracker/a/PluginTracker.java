package com.my.tracker.a;

/**
 * The tracker as the plugins see it: records one plugin event.
 */
public interface PluginTracker {

    /**
     * @param plugin          - plugin name
     * @param action          - what the plugin did
     * @param isSystem        - true for events the tracker makes itself
     * @param sendImmediately - true to send without waiting for other events
     * @param callback        - runs once the event is processed; can be null
     */
    void trackPluginEvent(String plugin, String action, boolean isSystem, boolean sendImmediately, Runnable callback);
}
