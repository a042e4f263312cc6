package ru.pelraro.mrgservice;

import android.content.Context;

import com.my.tracker.core.EventDispatcher;
import com.my.tracker.purchase.DebugModeInitializer;
import com.my.tracker.purchase.PurchaseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The game's one entry to the tracker (com.my.tracker). The service start creates it; trackEvent
 * sends only while the setting tracker.enabled is true, to the collector at tracker.collector.url.
 */
public class MRGSMyTracker {
    private static volatile MRGSMyTracker instance;

    private final boolean enabled;
    private final EventDispatcher tracker;
    private final PurchaseHandler purchaseHandler;

    private MRGSMyTracker(Context context) {
        enabled = Boolean.parseBoolean(MRGSSettings.get("tracker.enabled"));
        tracker = new EventDispatcher(context, MRGSSettings.get("tracker.collector.url"));
        purchaseHandler = PurchaseHandler.create(tracker, context);
        DebugModeInitializer.init(context);
    }

    /** Called by the service start; a later start replaces the earlier tracker. */
    static void init(Context context) {
        instance = new MRGSMyTracker(context);
    }

    public static MRGSMyTracker getInstance() {
        return instance;
    }

    public boolean isEnable() {
        return enabled;
    }

    /** The event sink; the engine's tracker plugin reaches it through PluginEventTracker.newTracker. */
    public EventDispatcher getTracker() {
        return tracker;
    }

    /** Tracks the store's purchase results (handlePurchases, handleActivityResult) with the store's sku details. */
    public PurchaseHandler getPurchaseHandler() {
        return purchaseHandler;
    }

    public void trackEvent(String name, Map<String, String> params) {
        if (enabled) {
            tracker.trackEvent(name, params);
        }
    }

    /** skuDetailsJson is "" for an item the catalog does not know: such a purchase is not tracked. */
    public void trackPurchaseEvent(String skuDetailsJson, String purchaseJson, String signature) {
        try {
            purchaseHandler.track(new JSONObject(skuDetailsJson), new JSONObject(purchaseJson), signature, null);
        } catch (JSONException e) {
            MRGSLog.error("MRGSMyTracker: purchase not tracked", e);
        }
    }
}
