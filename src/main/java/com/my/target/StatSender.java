/*
 * Fire-and-forget delivery of stat URLs: send(List) passes each stat's URL to send(String), which
 * queues a call on one shared executor and returns at once. Requests therefore run one at a time
 * in the order they were queued. A failed call is logged and dropped; nothing retries it.
 */
package com.my.target;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Calls stat URLs (GET) in order on one background thread.
 */
public final class StatSender {
    /**
     * The thread is a daemon, so calls still in the queue do not keep the JVM from exiting.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StatSender");
        thread.setDaemon(true);
        return thread;
    });

    private StatSender() {
    }

    public static void send(List<? extends Stat> stats, Context context) {
        for (Stat stat : stats) {
            send(stat.getUrl(), context);
        }
    }

    static void send(String url, Context context) {
        EXECUTOR.execute(() -> call(url));
    }

    private static void call(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Reading the response code makes the request go out and waits for the reply; the code
            // itself is not used.
            connection.getResponseCode();
        } catch (IOException e) {
            Log.w("StatSender", "stat failed: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
