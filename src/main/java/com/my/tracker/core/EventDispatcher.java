/*
 * Each public track method flattens its fields into alternating key and value arguments for send.
 * send builds the JSONObject on the tracker's single background thread, adds a timestamp and, when
 * available, a location, then hands it to post. Callers never wait on the network, and events
 * leave one at a time in call order. Of the track methods, only trackPluginEvent forwards a
 * callback.
 */
package com.my.tracker.core;

import android.content.Context;
import android.location.Location;

import com.my.tracker.a.PluginTracker;
import com.my.tracker.core.async.BackgroundExecutor;
import com.my.tracker.location.LastKnownLocationProvider;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * The tracker's event sink: turns custom events, plugin events and purchases into events and
 * sends each one at once, off the caller's thread, to the collector as a JSON POST. Events carry
 * the last known location when the app may read it.
 */
public final class EventDispatcher implements PluginTracker {

    final Context appContext;
    final String collectorUrl;
    final LastKnownLocationProvider locationProvider = new LastKnownLocationProvider();

    public EventDispatcher(Context context, String collectorUrl) {
        // Only the application context is kept, so the dispatcher does not hold on to the activity
        // that created it.
        this.appContext = context.getApplicationContext();
        this.collectorUrl = collectorUrl;
    }

    public void trackEvent(String name, Map<String, String> params) {
        // A null params map becomes a null value, so the event goes out without a params key.
        send(null, "event", "custom", "name", name, "params", params == null ? null : new JSONObject(params));
    }

    @Override
    public void trackPluginEvent(String plugin, String action, boolean isSystem, boolean sendImmediately, Runnable callback) {
        // The callback runs on the background thread, not on the caller's thread.
        send(callback, "event", "plugin", "plugin", plugin, "action", action, "system", isSystem);
    }

    public void trackPurchase(JSONObject skuDetails, JSONObject purchaseData, String dataSignature,
                              Map<String, String> customParams) {
        // The price is converted from micros to units, e.g. 1990000 becomes 1.99; a missing amount
        // gives 0.0, and missing strings are sent as empty strings.
        send(null, "event", "purchase",
                "productId", skuDetails.optString("productId"),
                "price", skuDetails.optLong("price_amount_micros") / 1e6,
                "currency", skuDetails.optString("price_currency_code"),
                "orderId", purchaseData.optString("orderId"),
                "purchaseToken", purchaseData.optString("purchaseToken"),
                "signature", dataSignature,
                "params", customParams == null ? null : new JSONObject(customParams));
    }

    /**
     * Builds the event from key-value pairs (a null value leaves its key out) and posts it on the
     * background thread; the callback runs after, whether it was sent or not.
     */
    void send(final Runnable callback, final Object... keyValues) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject event = new JSONObject();
                    // keyValues must alternate String keys and values. An odd count throws, and
                    // the outer catch drops the event; a repeated key overwrites the earlier one.
                    for (int i = 0; i < keyValues.length; i += 2) {
                        event.put((String) keyValues[i], keyValues[i + 1]);
                    }
                    // The timestamp is in seconds: 12345 ms becomes 12.
                    event.put("timestamp", System.currentTimeMillis() / 1000);
                    locationProvider.fetchLastKnownLocation(appContext);
                    // Because post follows right away, only a location passed to this lambda
                    // before reportLocation returns reaches the sent event; a failure here is
                    // logged and the event is still sent.
                    locationProvider.reportLocation((Location location, String provider) -> {
                        try {
                            event.put("location", new JSONObject()
                                    .put("provider", provider)
                                    .put("latitude", location.getLatitude())
                                    .put("longitude", location.getLongitude())
                                    .put("accuracy", location.getAccuracy())
                                    .put("time", location.getTime()));
                        } catch (Exception e) {
                            Logger.logError("EventDispatcher: location can't be added", e);
                        }
                    });
                    post(event);
                } catch (Exception e) {
                    // Any failure while building or posting drops the event; it is not retried.
                    Logger.logError("EventDispatcher: event can't be sent", e);
                } finally {
                    // Runs in finally, so the callback fires after every attempt, successful or
                    // not.
                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        });
    }

    void post(JSONObject event) throws Exception {
        Logger.log("EventDispatcher: sending " + event);
        // A new connection is opened for every event.
        HttpURLConnection connection = (HttpURLConnection) new URL(collectorUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // try-with-resources closes the body stream before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(event.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Every status code, errors included, is only logged, and the event counts as sent.
            Logger.log("EventDispatcher: collector answered " + connection.getResponseCode());
        } finally {
            // Disconnects even if writing the body threw.
            connection.disconnect();
        }
    }
}
