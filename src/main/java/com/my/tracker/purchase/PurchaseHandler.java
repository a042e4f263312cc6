/*
 * Turns billing purchase results into tracked purchase events by pairing each purchase's JSON and
 * signature with the store's product details. There are two entry points: an activity result
 * intent, or a list of billing library Purchase objects. Each checks its input on the caller's
 * thread, then builds (json, signature) string pairs in a BackgroundExecutor task and passes them
 * to requestSkuDetails. That method parses the JSON, splits purchases into subscription and
 * one-time groups, and binds to the Play billing service through SkuDetailsBinder. Once connected,
 * the binder queries details per group, unbinds, and reports both maps through SkuDetailsCallback,
 * whose handler matches purchases by productId and forwards each match to
 * EventDispatcher.trackPurchase.
 */
package com.my.tracker.purchase;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import com.android.billingclient.api.Purchase;
import com.android.vending.billing.IInAppBillingService;
import com.my.tracker.core.EventDispatcher;
import com.my.tracker.core.Logger;
import com.my.tracker.core.async.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for matching purchase results with sku details and passing them to the tracker
 */

public final class PurchaseHandler {

    /**
     * The application context is stored instead of the caller's, so a handler created from an
     * Activity does not keep that Activity referenced for the later bindService and package
     * lookups.
     */
    final Context appContext;
    final EventDispatcher tracker;

    PurchaseHandler(EventDispatcher tracker, Context context) {
        this.appContext = context.getApplicationContext();
        this.tracker = tracker;
    }

    /**
     * Create a new purchase handler instance
     *
     * @param tracker - tracker to send purchases data
     * @param context - application context
     * @return new purchase handler instance
     */
    public static PurchaseHandler create(final EventDispatcher tracker,
                                         final Context context) {
        return new PurchaseHandler(tracker, context);
    }

    /**
     * Handle onActivityResult event in BillingService
     *
     * @param resultCode - activity result code
     * @param intent     - intent with purchase details data
     */
    public void handleActivityResult(final int resultCode,
                                     final Intent intent) {
        // Only RESULT_OK continues; cancelled or failed flows log and stop before any background
        // work is scheduled.
        if (resultCode != Activity.RESULT_OK) {
            Logger.log("PurchaseHandler: result code isn't equal to RESULT_OK");
            return;
        }

        if (intent == null) {
            Logger.log("PurchaseHandler: empty intent has been received");
            return;
        }

        // The intent is captured and its extras are read later on the background thread, not at
        // call time.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Either extra may be absent; a null data or signature in this single pair is
                // dropped by requestSkuDetails, which then has nothing to request and returns
                // without binding.
                List<Pair<String, String>> purchases = new ArrayList<Pair<String, String>>();
                purchases.add(new Pair<String, String>(
                        intent.getStringExtra("INAPP_PURCHASE_DATA"),
                        intent.getStringExtra("INAPP_DATA_SIGNATURE")
                ));

                requestSkuDetails(purchases);
            }
        });
    }

    /**
     * Handle purchases data
     * Generic method for handle data that could be used in different ways
     *
     * @param responseCode - billing response code
     * @param purchases    - list of purchases to handle
     */
    public void handlePurchases(int responseCode, final List<Object> purchases) {
        // 0 is the OK billing response code; any other value ends handling before the list is
        // read.
        if (responseCode != 0) {
            Logger.log("PurchaseHandler: response code isn't equal to BILLING_OK_RESPONSE_CODE");
            return;
        }

        if (purchases == null || purchases.isEmpty()) {
            Logger.log("PurchaseHandler: null or empty purchases list has been received");
            return;
        }

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<Pair<String, String>> data = new ArrayList<Pair<String, String>>();

                // The list is iterated on the background thread after this method has returned, so
                // the caller must not modify it in the meantime.
                for (Object item : purchases) {
                    if (item == null) {
                        Logger.log("PurchaseHandler: purchaseHandler: null object in purchases list");
                        continue;
                    }

                    // Items that are not billing library Purchase instances yield null json and
                    // are skipped here, as are items whose signature is empty.
                    String json = PurchaseJsonExtractor.getPurchaseJson(item);
                    if (TextUtils.isEmpty(json)) {
                        Logger.log("PurchaseHandler: purchaseHandler: empty json for item");
                        continue;
                    }

                    String signature = PurchaseJsonExtractor.getPurchaseSignature(item);
                    if (TextUtils.isEmpty(signature)) {
                        Logger.log("PurchaseHandler: purchaseHandler: empty signature for item");
                        continue;
                    }

                    data.add(new Pair<String, String>(json, signature));
                }

                // If every item was skipped, for example a list of three non-Purchase objects, no
                // service binding is attempted.
                if (data.isEmpty()) {
                    Logger.log("PurchaseHandler: skip empty PURCHASE_DATA - DATA_SIGNATURE list");
                    return;
                }

                requestSkuDetails(data);
            }
        });
    }

    /**
     * Track purchase of specific product
     *
     * @param skuDetails    - JSON object with sku details information
     * @param purchaseData  - JSON object with purchase-specific data
     * @param dataSignature - purchase data signature
     * @param customParams  - Map object with custom params; can be null
     */
    public void track(final JSONObject skuDetails,
                      final JSONObject purchaseData,
                      final String dataSignature,
                      final Map<String, String> customParams) {
        // Pass-through to the dispatcher; matchSkuDetails calls it with null customParams.
        tracker.trackPurchase(skuDetails, purchaseData, dataSignature, customParams);
    }

    /**
     * For each parsed purchase, looks up its productId in the details map for its own group and
     * tracks it; purchases with no entry are dropped after a log line. Several purchases of one
     * product all match the same details object.
     */
    void matchSkuDetails(final List<Pair<JSONObject, String>> pairs,
                         final Map<String, JSONObject> skuDetailsMap) {
        Logger.log("PurchaseHandler: iterating through data-signature list and matching items with sku details");
        for (Pair<JSONObject, String> pair : pairs) {
            JSONObject purchaseData = pair.first;
            String productId = purchaseData.optString("productId");
            Logger.log("PurchaseHandler: searching sku details for productId: " + productId);
            JSONObject skuDetails = skuDetailsMap.get(productId);
            if (skuDetails == null) {
                Logger.log("PurchaseHandler: skip purchase data-signature item because sku details isn't found");
                continue;
            }

            String dataSignature = pair.second;

            Logger.log("PurchaseHandler: tracking purchase for productId: " + productId);
            track(skuDetails,
                    purchaseData,
                    dataSignature,
                    null);
        }
    }

    /**
     * Runs on a background thread from either entry point. Each pair is skipped on empty data, an
     * empty signature, unparsable JSON or a missing productId. The remaining pairs are sorted by
     * purchase type so each type can be queried separately. The four lists are captured by the
     * callback and read later on the binder's background task.
     */
    void requestSkuDetails(final List<Pair<String, String>> purchases) {
        Logger.log("PurchaseHandler: preparing data to requesting sku details");
        final List<Pair<JSONObject, String>> inAppPairs = new ArrayList<Pair<JSONObject, String>>();
        final List<Pair<JSONObject, String>> subsPairs = new ArrayList<Pair<JSONObject, String>>();
        final ArrayList<String> inAppIds = new ArrayList<String>();
        final ArrayList<String> subsIds = new ArrayList<String>();

        for (Pair<String, String> pair : purchases) {
            String purchaseData = pair.first;
            if (TextUtils.isEmpty(purchaseData)) {
                Logger.log("PurchaseHandler: skip purchase pair because empty purchase data");
                continue;
            }

            String dataSignature = pair.second;
            if (TextUtils.isEmpty(dataSignature)) {
                Logger.log("PurchaseHandler: skip purchase entity because empty data signature");
                continue;
            }

            try {
                JSONObject jsonObject = new JSONObject(purchaseData);
                String productId = jsonObject.optString("productId");
                if (TextUtils.isEmpty(productId)) {
                    Logger.log("PurchaseHandler: skip purchase pair because productId is empty");
                    continue;
                }

                Pair<JSONObject, String> jsonDataSignaturePair = new Pair<JSONObject, String>(jsonObject, dataSignature);
                // only subscription purchases carry the autoRenewing field
                if (jsonObject.has("autoRenewing")) {
                    // Example: {"productId":"a","autoRenewing":true} gives subsIds ["a"], while
                    // {"productId":"b"} gives inAppIds ["b"]. Ids are not de-duplicated, so two
                    // purchases of "b" put "b" in the request twice.
                    subsPairs.add(jsonDataSignaturePair);
                    subsIds.add(productId);
                    Logger.log("PurchaseHandler: new Subs productId for sku details is added to request: "
                            + productId);
                } else {
                    inAppPairs.add(jsonDataSignaturePair);
                    inAppIds.add(productId);
                    Logger.log("PurchaseHandler: new InApp productId for sku details is added to request: "
                            + productId);
                }

            } catch (JSONException e) {
                Logger.logError("PurchaseHandler error: converting purchase data to JSON failed",
                        e);
            }
        }
        // Nothing valid is left to look up, so no service binding is made.
        if (inAppIds.isEmpty() && subsIds.isEmpty()) {
            return;
        }

        // The callback runs on the binder's background task. Each group is matched only against
        // its own details map, so a subscription id is never looked up among inApp details.
        SkuDetailsBinder.bind(appContext, inAppIds, subsIds, new SkuDetailsCallback() {
            @Override
            public void onSkuDetailsReceived(Map<String, JSONObject> inAppSkuDetails,
                                             Map<String, JSONObject> subsSkuDetails) {
                // querySkuDetails returns null for an empty id list, a failed call, a nonzero
                // response code or no usable details, so this branch covers each of those cases.
                if (inAppSkuDetails == null || inAppSkuDetails.isEmpty()) {
                    Logger.log("PurchaseHandler: skip merging inApp pairs due to null or empty sku details map");
                } else {
                    matchSkuDetails(inAppPairs, inAppSkuDetails);
                }
                if (subsSkuDetails == null || subsSkuDetails.isEmpty()) {
                    Logger.log("PurchaseHandler: skip merging subscription pairs due to null or empty sku details map");
                } else {
                    matchSkuDetails(subsPairs, subsSkuDetails);
                }
            }
        });
    }

    /**
     * Receives both detail maps from one service connection; either map may be null.
     */
    interface SkuDetailsCallback {

        void onSkuDetailsReceived(Map<String, JSONObject> inAppSkuDetails,
                                  Map<String, JSONObject> subsSkuDetails);
    }

    /**
     * One instance is created per request; it carries the ids and the callback into the connection
     * callbacks and unbinds itself once the queries finish.
     */
    static final class SkuDetailsBinder implements ServiceConnection {

        final Context context;

        final ArrayList<String> inAppIds;

        final ArrayList<String> subsIds;

        final SkuDetailsCallback callback;

        SkuDetailsBinder(final Context context,
                         final ArrayList<String> inAppIds,
                         final ArrayList<String> subsIds,
                         final SkuDetailsCallback callback) {
            this.context = context;
            this.inAppIds = inAppIds;
            this.subsIds = subsIds;
            this.callback = callback;
        }

        static void bind(final Context context,
                         final ArrayList<String> inAppIds,
                         final ArrayList<String> subsIds,
                         final SkuDetailsCallback callback) {
            Logger.log("PurchaseHandler: requesting sku details");
            SkuDetailsBinder connection
                    = new SkuDetailsBinder(context, inAppIds, subsIds, callback);
            // The intent targets the Play Store package explicitly. The callback fires only from
            // onServiceConnected, so nothing is tracked unless this bind leads to a connection.
            context.bindService(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND")
                            .setPackage("com.android.vending"),
                    connection,
                    Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onServiceConnected(
                ComponentName name,
                final IBinder serviceBinder) {
            // The remote getSkuDetails calls block, so they run on the executor rather than on the
            // main thread, which delivers ServiceConnection callbacks.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.log("PurchaseHandler: connection with billing service is established");

                        Logger.log("PurchaseHandler: casting service to interface via asInterface() method");
                        IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(serviceBinder);
                        if (billingService == null) {
                            Logger.log("PurchaseHandler: null object has been returned as result of asInterface() method invocation");
                            return;
                        }

                        Logger.log("PurchaseHandler: requesting InApp sku details information");
                        // InApp details are queried first, then subscriptions; an empty id list
                        // returns null without a remote call.
                        Map<String, JSONObject> skuDetailsMap
                                = querySkuDetails(context, billingService, "inapp", inAppIds);
                        Logger.log("PurchaseHandler: requesting subscriptions sku details information");
                        Map<String, JSONObject> subsMap
                                = querySkuDetails(context, billingService, "subs", subsIds);

                        callback.onSkuDetailsReceived(skuDetailsMap, subsMap);
                    } catch (Throwable e) {
                        Logger.logError("PurchaseHandler error: exception occurred while processing purchases", e);
                    } finally {
                        // Unbinding in finally releases the connection after both queries, whether
                        // they succeeded or threw. The early return on a null interface also
                        // passes through here.
                        context.unbindService(SkuDetailsBinder.this);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nothing is released here; the background task in onServiceConnected does the
            // unbinding.
            Logger.log("PurchaseHandler: billing service disconnected");

        }

        /**
         * Sends one getSkuDetails request for a purchase type and returns a map from productId to
         * details, or null when there is nothing to return. billingService is typed Object and
         * cast inside the try, so a wrong type is logged and yields null like any other call
         * failure.
         */
        static Map<String, JSONObject> querySkuDetails(final Context context,
                                                       final Object billingService,
                                                       final String purchaseType,
                                                       final ArrayList<String> productIds) {
            if (productIds.isEmpty()) {
                Logger.log("PurchaseHandler: skip purchase type " + purchaseType
                        + " because productIds list is empty");
                return null;
            }

            Bundle bundle = new Bundle();
            // The requested ids go under the ITEM_ID_LIST key of the request bundle.
            bundle.putStringArrayList("ITEM_ID_LIST", productIds);
            String packageName = context.getPackageName();
            Bundle skuDetails;
            try {
                final IInAppBillingService service = (IInAppBillingService) billingService;
                Logger.log("PurchaseHandler: retrieving skuDetails for type: "
                        + purchaseType
                        + " and products: "
                        + TextUtils.join(",", productIds));
                skuDetails = service.getSkuDetails(3, packageName, purchaseType, bundle);
            } catch (Throwable e) {
                Logger.logError("PurchaseHandler error: error occurred while retrieving skuDetails", e);
                return null;
            }

            if (skuDetails == null) {
                Logger.log("PurchaseHandler: sku details object is null");
                return null;
            }

            Logger.log("PurchaseHandler: sku details is successfully retrieved");

            // Bundle.getInt returns 0 when the key is absent, so a bundle without RESPONSE_CODE is
            // treated as success.
            int responseCode = skuDetails.getInt("RESPONSE_CODE");
            if (responseCode != 0) {
                Logger.log("PurchaseHandler: error occurred while retrieving sku details");
                Logger.log("PurchaseHandler: response code: " + responseCode);
                return null;
            } else {
                Logger.log("PurchaseHandler: receiving DETAILS_LIST");
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");
                if (responseList == null || responseList.isEmpty()) {
                    Logger.log("PurchaseHandler: null or empty DETAILS_LIST has been received");
                    return null;
                }

                Logger.log("PurchaseHandler: iterating through sku details list");
                Map<String, JSONObject> skuDetailsMap = new HashMap<String, JSONObject>();
                // Each entry is a JSON string. Unparsable entries and entries without a productId
                // are skipped, and a later entry with the same productId replaces the earlier one.
                for (String detailsStr : responseList) {
                    try {
                        Logger.log("PurchaseHandler: creating JSON object from sku details string");
                        JSONObject jsonObject = new JSONObject(detailsStr);

                        String productId = jsonObject.optString("productId");
                        if (TextUtils.isEmpty(productId)) {
                            Logger.log("PurchaseHandler: skip sku result object because productId is null or empty");
                            continue;
                        }

                        Logger.log("PurchaseHandler: sku details for productId " + productId + " is found");
                        skuDetailsMap.put(productId, jsonObject);
                    } catch (JSONException e) {
                        Logger.logError("PurchaseHandler error: error occurred while converting skuDetails to JSON",
                                e);
                    }
                }

                // Example: ids ["a","b"] answered only with unparsable strings leave the map
                // empty, which becomes null, so the callback logs and skips this group.
                if (skuDetailsMap.isEmpty()) {
                    Logger.log("PurchaseHandler: sku details haven't been found for productIds: "
                            + TextUtils.join(",", productIds));
                    return null;
                }

                return skuDetailsMap;
            }
        }
    }

    /**
     * Extracts json and signature from billing library's Purchase objects
     */
    static final class PurchaseJsonExtractor {

        /**
         * @param purchase - instance of billing library's Purchase
         * @return json; can be null if something went wrong
         */
        static String getPurchaseJson(Object purchase) {
            String json = null;
            try {
                // Objects of any other type return null without an error; the catch covers
                // failures inside the billing library's getter.
                if (purchase instanceof Purchase) {
                    json = ((Purchase) purchase).getOriginalJson();
                }
            } catch (Throwable e) {
                Logger.logError("PurchaseHandler error: exception occurred while retrieving json", e);
            }
            return json;
        }

        /**
         * @param purchase - instance of billing library's Purchase
         * @return signature; can be null if something went wrong
         */
        static String getPurchaseSignature(Object purchase) {
            String signature = null;
            try {
                // Same shape as getPurchaseJson: null for non-Purchase objects or when the getter
                // throws.
                if (purchase instanceof Purchase) {
                    signature = ((Purchase) purchase).getSignature();
                }
            } catch (Throwable e) {
                Logger.logError("PurchaseHandler error: exception occurred while retrieving signature", e);
            }
            return signature;
        }
    }
}
