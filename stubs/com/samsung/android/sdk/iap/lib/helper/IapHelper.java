package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.StoreCatalog;

/**
 * Stand-in for Samsung's in-app purchase library (Samsung's store). It answers product details
 * from the catalog in stubs/store-catalog.json and answers unpaid: a payment ends cancelled and
 * nothing is owned. Only tests may switch it to paid (setPaidForTests): then a payment for a
 * catalog item succeeds and the item is owned until consumed (consumable items only). Listeners
 * hear on the main thread, after the call; the operation mode is only kept, for a run to see.
 */
public class IapHelper {
    private static final IapHelper instance = new IapHelper();
    private static boolean paid;
    private static final List<OwnedProductVo> owned = new ArrayList<>();
    private static int payments;
    private static HelperDefine.OperationMode operationMode;

    private final Handler main = new Handler(Looper.getMainLooper());

    public static IapHelper getInstance(Context context) {
        return instance;
    }

    /** Tests only: switches the store to paid (or back) and forgets every purchase. */
    public static void setPaidForTests(boolean paidForTests) {
        synchronized (owned) {
            paid = paidForTests;
            owned.clear();
        }
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        operationMode = mode;
    }

    public static HelperDefine.OperationMode operationMode() {
        return operationMode;
    }

    /** itemIds: ids joined by commas, or "" for every product. */
    public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        List<String> ids = Arrays.asList(itemIds.split(","));
        ArrayList<ProductVo> products = new ArrayList<>();
        for (JSONObject p : StoreCatalog.products()) {
            if (itemIds.isEmpty() || ids.contains(p.optString("productId"))) {
                products.add(new ProductVo(p.optString("productId"), p.optString("title"), p.optString("description"),
                        p.optLong("price_amount_micros") / 1000000.0, p.optString("price"),
                        p.optString("price_currency_code"), type(p)));
            }
        }
        main.post(() -> listener.onGetProducts(error(HelperDefine.IAP_ERROR_NONE, ""), products));
    }

    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
        JSONObject product = StoreCatalog.find(itemId);
        ErrorVo error;
        PurchaseVo purchase = null;
        synchronized (owned) {
            if (product == null) {
                error = error(HelperDefine.IAP_ERROR_ITEM_UNAVAILABLE, "Item " + itemId + " is not in the store");
            } else if (!paid) {
                error = error(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Payment is cancelled (the store answers unpaid)");
            } else if (find(itemId) != null) {
                error = error(HelperDefine.IAP_ERROR_ALREADY_PURCHASED, "Item " + itemId + " is already owned");
            } else {
                error = error(HelperDefine.IAP_ERROR_NONE, "");
                purchase = new PurchaseVo(UUID.randomUUID().toString(), "payment-" + (++payments), null);
                owned.add(new OwnedProductVo(itemId, type(product), product.optBoolean("consumable"),
                        purchase.getPurchaseId(), purchase.getPaymentId()));
            }
        }
        PurchaseVo answer = purchase;
        main.post(() -> listener.onPayment(error, answer));
    }

    /** productType: "all", "item" or "subscription". */
    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> found = new ArrayList<>();
        synchronized (owned) {
            for (OwnedProductVo product : owned) {
                if ("all".equals(productType) || product.getType().equals(productType)) {
                    found.add(product);
                }
            }
        }
        main.post(() -> listener.onGetOwnedProducts(error(HelperDefine.IAP_ERROR_NONE, ""), found));
    }

    /** purchaseIds: ids joined by commas; each owned consumable one is consumed. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ArrayList<ConsumeVo> consumed = new ArrayList<>();
        synchronized (owned) {
            for (String purchaseId : String.valueOf(purchaseIds).split(",")) {
                OwnedProductVo product = null;
                for (OwnedProductVo candidate : owned) {
                    if (candidate.getPurchaseId().equals(purchaseId) && candidate.getIsConsumable()) {
                        product = candidate;
                    }
                }
                owned.remove(product);
                consumed.add(product == null
                        ? new ConsumeVo(purchaseId, HelperDefine.IAP_ERROR_NOT_OWNED, "not owned or not consumable")
                        : new ConsumeVo(purchaseId, HelperDefine.IAP_ERROR_NONE, "consumed"));
            }
        }
        main.post(() -> listener.onConsumePurchasedItems(error(HelperDefine.IAP_ERROR_NONE, ""), consumed));
    }

    private static ErrorVo error(int code, String text) {
        return new ErrorVo(code, text);
    }

    private static String type(JSONObject product) {
        return "subs".equals(product.optString("type")) ? "subscription" : "item";
    }

    private static OwnedProductVo find(String itemId) {
        for (OwnedProductVo product : owned) {
            if (product.getItemId().equals(itemId)) {
                return product;
            }
        }
        return null;
    }
}
