package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubs.StoreCatalog;

/**
 * Stand-in for Play Billing (2.x shape), the Play store's billing client. It connects and answers
 * sku details from the catalog in stubs/store-catalog.json. It answers unpaid: a billing flow ends
 * cancelled by the user and nothing is owned. Only tests may switch it to paid (setPaidForTests):
 * then a flow for a catalog sku delivers a purchase to the PurchasesUpdatedListener, and the
 * purchase is owned (queryPurchases) until consumed; acknowledging marks it. Owned purchases are
 * the account's, kept across clients until the switch is set again. Listeners hear on the main
 * thread, after the call.
 */
public final class BillingClient {

    /**
     * Only these six codes; Play Billing defines more, among them ERROR, BILLING_UNAVAILABLE and
     * DEVELOPER_ERROR, which this stub never gives.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static boolean paid;
    private static final List<Purchase> owned = new ArrayList<>();
    private static int orders;

    /** Tests only: switches the store to paid (or back) and forgets every purchase. */
    public static void setPaidForTests(boolean paidForTests) {
        synchronized (owned) {
            paid = paidForTests;
            owned.clear();
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Play Billing's build() throws IllegalArgumentException when no listener was set or
         * enablePendingPurchases was not called; this stub checks neither and builds anyway.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * The stub always connects and never calls onBillingServiceDisconnected, which Play Billing
     * calls when the store's service drops.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            JSONObject product = StoreCatalog.find(sku);
            if (product != null && product.optString("type").equals(params.type)) {
                product.remove("consumable");
                try {
                    details.add(new SkuDetails(product.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> responseListener.onSkuDetailsResponse(result, ready ? details : null));
    }

    public void loadRewardedSku(RewardLoadParams params, RewardResponseListener responseListener) {
        BillingResult result = result(!ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : inCatalog(params.skuDetails) ? BillingResponseCode.OK : BillingResponseCode.ITEM_UNAVAILABLE);
        main.post(() -> responseListener.onRewardResponse(result));
    }

    /**
     * The activity is ignored and no purchase screen is shown, unlike Play Billing, which opens
     * the store's purchase UI over it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready || !inCatalog(params.skuDetails)) {
            return result(!ready ? BillingResponseCode.SERVICE_DISCONNECTED : BillingResponseCode.ITEM_UNAVAILABLE);
        }
        String sku = params.skuDetails.getSku();
        int code = BillingResponseCode.USER_CANCELED;
        List<Purchase> delivered = null;
        synchronized (owned) {
            if (paid && find(sku, null) != null) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (paid) {
                owned.remove(find(params.oldSku, null));
                Purchase purchase = newPurchase(sku, params.skuDetails.getType());
                owned.add(purchase);
                code = BillingResponseCode.OK;
                delivered = Collections.singletonList(purchase);
            }
        }
        BillingResult result = result(code);
        List<Purchase> purchases = delivered;
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (StoreCatalog.find(purchase.getSku()).optString("type").equals(skuType)) {
                    found.add(purchase);
                }
            }
        }
        return ready ? new Purchase.PurchasesResult(result(BillingResponseCode.OK), found)
                : new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = change(params.purchaseToken, true);
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = change(params.purchaseToken, false);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** Consumes (removes) or acknowledges the owned purchase with this token. */
    private BillingResult change(String token, boolean consume) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        synchronized (owned) {
            Purchase purchase = find(null, token);
            if (purchase == null) {
                return result(BillingResponseCode.ITEM_NOT_OWNED);
            }
            if (consume) {
                owned.remove(purchase);
            } else {
                owned.set(owned.indexOf(purchase), signed(json(purchase.getOriginalJson()), "acknowledged", true));
            }
        }
        return result(BillingResponseCode.OK);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "stand-in store answer " + code);
    }

    private static boolean inCatalog(SkuDetails skuDetails) {
        return skuDetails != null && StoreCatalog.find(skuDetails.getSku()) != null;
    }

    private static Purchase find(String sku, String token) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku) || purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private Purchase newPurchase(String sku, String type) {
        JSONObject json = json("{}");
        try {
            json.put("orderId", "order-" + (++orders)).put("packageName", context.getPackageName())
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString());
            if (SkuType.SUBS.equals(type)) {
                json.put("autoRenewing", true);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return signed(json, "acknowledged", false);
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the key, then signs the JSON with its SHA-256 digest in Base64 (the stand-in's signature). */
    private static Purchase signed(JSONObject json, String key, boolean value) {
        try {
            String data = json.put(key, value).toString();
            // Play purchases carry an RSA signature made on the store side, so code that checks
            // signatures with the app's public key rejects this digest.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return new Purchase(data, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
