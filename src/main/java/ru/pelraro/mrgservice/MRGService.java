package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game services: holds the app context, the current activity and the modules, and the
 * action -> delegate registry of the transfer manager. The game starts it with service(...).
 */
public class MRGService {
    private static volatile MRGService instance = new MRGService();
    private static volatile Context appContext;

    private final List<MRGSModule> modules = new ArrayList<>();
    private final Map<String, MRGSTransferManager.MRGSTransferManagerDelegate> delegates = new ConcurrentHashMap<>();
    private volatile Activity currentActivity;

    private MRGService() {
    }

    /**
     * Starts the game services: options carries "billing" ("google" or "samsung"); sdkParams one
     * sub-Bundle per SDK keyed by its getSdkName(). A second call replaces the earlier service with
     * fresh modules.
     */
    public static synchronized MRGService service(Context context, String appId, Bundle options, Bundle sdkParams) {
        MRGService service = new MRGService();
        appContext = context.getApplicationContext();
        MRGSApplication.instance()._appId = appId;
        instance = service;
        MRGSMyTracker.init(appContext);
        for (MRGSModule module : createModules()) {
            service.modules.add(module);
            if (!module.init(service, options, sdkParams)) {
                MRGSLog.error(module.getName() + " init failed");
            }
        }
        return service;
    }

    /** The modules the service starts, in order. */
    private static List<MRGSModule> createModules() {
        List<MRGSModule> modules = new ArrayList<>();
        modules.add(new MRGSSupportModule());
        modules.add(new MRGSBillingModule());
        modules.add(new MRGSAdvertisingModule());
        return modules;
    }

    /** The service last started (never null; without a start it has no modules). */
    public static MRGService instance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** The activity between its onStart and onStop, or null. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onStart(Activity activity) {
        currentActivity = activity;
        for (MRGSModule module : modules) {
            module.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        for (MRGSModule module : modules) {
            module.onStop(activity);
        }
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /** The delegate gets the server's answers to requests whose GET.action is action. */
    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        delegates.put(action, delegate);
    }

    MRGSTransferManager.MRGSTransferManagerDelegate getTransferManagerDelegate(String action) {
        return action == null ? null : delegates.get(action);
    }
}
