/*
 * Connects the Samsung in-app purchase helper to the MRGSBilling interface through one lazily
 * created instance. init must run first: it creates the helper and picks test or production mode.
 * A successful product-details reply fills purchaseItems, the sku-keyed catalogue that buyItem,
 * requestSuccess and restore all read. buyItem wraps the user id and caller payload into one JSON
 * string and starts payment on the UI thread. onPayment and onGetOwnedProducts check the returned
 * ids and queue a receipt check through MRGSTransferManager, passing the item through the shared
 * currentProduct field. Outcomes reach the optional delegate, and requestSuccess consumes the item
 * afterwards.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSSamsungIAP
        extends MRGSBilling
        implements OnConsumePurchasedItemsListener, OnGetOwnedListListener, OnGetProductsDetailsListener, OnPaymentListener {

    /**
     * Stays empty until setDelegate is called, and every callback checks isPresent before
     * notifying, so with no delegate results are only logged.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * The purchase in flight: buyItem sets it, and so do onPayment and the owned-list callback
     * when they adopt a catalogue item. requestSuccess clears it.
     */
    private Optional<MRGSPurchaseItem> currentProduct = Optional.empty();
    /**
     * The catalogue keyed by sku, rebuilt on each successful product load; getProductInfo returns
     * null for any sku that is not in it.
     */
    Map<String, MRGSPurchaseItem> purchaseItems = new TreeMap<>();
    /**
     * When true, each successful product load is followed by restoreTransaction.
     */
    private boolean autoRestorTransactions;

    static String NAME = "samsung";
    static final String PAYLOG_TAG = "MRGSSamsungBilling";

    /**
     * Null until init runs, so every call that uses the helper needs init first.
     */
    IapHelper iapHelper;

    /**
     * Created on the first instance() call and reused afterwards.
     */
    private static MRGSSamsungIAP instance;

    private MRGSSamsungIAP() {
    }

    /**
     * mode must be non-null, since equals is called on it; "test" selects test mode and any other
     * value, "production" included, selects production.
     */
    void init(final Context context, final String mode) {
        MRGSLog.v("MRGSSamsungBilling init with mode: " + mode);

        iapHelper = IapHelper.getInstance(context);

        if (mode.equals("test")) {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
        } else {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        }
    }

    public static MRGSSamsungIAP instance() {
        if (instance == null) {
            instance = new MRGSSamsungIAP();
        }

        return instance;
    }

    @Override
    public void setDelegate(final MRGSBillingDelegate delegate) {
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public MRGSPurchaseItem getProductInfo(final String sku) {
        return purchaseItems.get(sku);
    }

    /**
     * Both product-info entry points ignore their arguments and request the full catalogue; the
     * reply arrives in onGetProducts.
     */
    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> productTypes) {
        getProductsInfoInternal();
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(final ArrayList<MRGSPurchaseItem> productInfo) {
        getProductsInfoInternal();
    }

    private void getProductsInfoInternal() {
        MRGSLog.v("MRGSSamsungBilling getProductsInfoInternal");
        iapHelper.getProductsDetails("", this);
    }

    /**
     * With no type given, the item is bought as "cons" with no developer payload.
     */
    @Override
    public void buyItem(final String sku) {
        buyItem(sku, "cons");
    }

    @Override
    public void buyItem(final String sku, final String type) {
        buyItem(sku, type, null);
    }

    @Override
    public void buyItem(final String sku, final String type, final String developerPayload) {
        // The sku must already be in the loaded catalogue; the shared catalogue object itself is
        // then updated with sku, type and payload.
        final MRGSPurchaseItem purchase = getProductInfo(sku);
        if (purchase == null) {
            requestFail("[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        purchase.sku = sku;
        purchase.type = type;
        purchase.developerPayload = developerPayload;
        buyItem(purchase);
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchase) {
        // A purchase needs a known current user, whose id is embedded in the payload sent to the
        // store.
        final Optional<String> currentUserId = MRGSUsers.instance().getCurrentUserIdOptional();
        if (!currentUserId.isPresent()) {
            requestFail("[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }
        if (purchase == null) {
            requestFail("[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        // The user id and any caller payload are merged into one JSON string, which replaces
        // purchase.developerPayload on the item.
        MRGSMap mrgsMap = new MRGSMap();
        mrgsMap.setObject("userId", currentUserId.get());
        if (purchase.developerPayload != null) {
            mrgsMap.setObject("developerPayload", purchase.developerPayload);
        }

        final String developerPayload = mrgsMap.asJsonString();
        purchase.developerPayload = developerPayload;
        currentProduct = Optional.of(purchase);

        // The payment is started on the UI thread, and its result comes back through onPayment on
        // this instance.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {

            @Override
            public void run() {
                iapHelper.startPayment(purchase.sku, developerPayload, false, MRGSSamsungIAP.this);
            }
        });
    }

    @Override
    public void restoreTransaction() {
        // The owned products are listed and delivered to onGetOwnedProducts, which re-reports
        // consumable items.
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void autoRestoreTransactions(final boolean enable) {
        this.autoRestorTransactions = enable;
    }

    @Override
    void requestSuccess(final String answer, final String itemId, final MRGSMap options) {

        MRGSThreadUtil.invokeInUiThread(new Runnable() {

            @Override
            public void run() {
                MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemId);
                MRGSPurchaseItem item = getProductInfo(itemId);
                if (delegate.isPresent()) {
                    delegate.get().purchaseComplete(MRGSSamsungIAP.this, item, answer);
                }

                MRGSPayLog.instance().clear();

                // Consumption uses the purchase id that the checked item stores as transactionReceipt.
                if (item != null) {
                    iapHelper.consumePurchasedItems(item.transactionReceipt, MRGSSamsungIAP.this);
                }
                currentProduct = Optional.empty();
            }
        });
    }

    @Override
    void requestFail(final String answer, final String itemId, final MRGSMap options) {

        MRGSThreadUtil.invokeInUiThread(new Runnable() {

            @Override
            public void run() {
                MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemId);
                MRGSPurchaseItem item = new MRGSPurchaseItem();
                if (itemId != null) {
                    item = getProductInfo(itemId);
                }

                MRGSPayLog.instance().sendToServer(answer);

                if (delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSSamsungIAP.this, item, answer);
                }
            }
        });
    }

    @Override
    public String getBillingName() {
        return NAME;
    }

    @Override
    public boolean isBillingAvailable(final Context context) {
        // Billing counts as available only when checkAppsPackage returns 0.
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    //  IAP INTERFACE
    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList) {
        // A null error object or a non-zero code reports an empty list to the delegate and leaves
        // the catalogue as it was. Only success rebuilds the catalogue and may auto-restore.
        MRGSLog.v("MRGSSamsungBilling onGetProducts " + errorVo);

        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");
            if (delegate.isPresent()) {
                delegate.get().loadProductsDidFinished(MRGSSamsungIAP.this, new ArrayList<MRGSPurchaseItem>());
            }
        } 
        else if (errorVo.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
            String message = String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode());
            MRGSLog.error(message);
            if (delegate.isPresent()) {
                delegate.get().loadProductsDidFinished(MRGSSamsungIAP.this, new ArrayList<MRGSPurchaseItem>());
            }
        } else {
            if (delegate.isPresent()) {
                delegate.get().loadProductsDidFinished(MRGSSamsungIAP.this, mrgsPurchaseItemsFromSamsungProducts(productList));
            }

            // Restoring runs after the catalogue is rebuilt, so owned items can be matched to skus
            // in purchaseItems.
            if (autoRestorTransactions) {
                MRGSSamsungIAP.this.restoreTransaction();
            }
        }
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // Any null argument or non-zero error code ends the flow with purchaseFail, naming the
        // purchase in flight.
        if (errorVo == null || purchaseVo == null) {
            String message = "Unknown error onPayment from Samsung Store";
            MRGSLog.error(message);
            if (delegate.isPresent()) {
                delegate.get().purchaseFail(MRGSSamsungIAP.this, currentProduct.get(), message);
            }
            return;
        }

        if (errorVo.getErrorCode() != 0) {
            String message = String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode());
            MRGSLog.error(message);
            if (delegate.isPresent()) {
                delegate.get().purchaseFail(MRGSSamsungIAP.this, currentProduct.get(), message);
            }
            return;
        }

        // With no purchase in flight, the catalogue is searched by the returned purchase id. If an
        // item is found, it takes the payment and purchase ids and becomes the current product.
        if (!currentProduct.isPresent()) {
            MRGSPurchaseItem item = getProductInfo(purchaseVo.getPurchaseId());
            if (item == null) {
                String message = "Samsung onPayment item is null";
                if (delegate.isPresent()) {
                    // no current product here, so report the failure without an item
                    delegate.get().purchaseFail(MRGSSamsungIAP.this, item, message);
                }
                return;
            }

            item.transactionId = purchaseVo.getPaymentId();
            item.transactionReceipt = purchaseVo.getPurchaseId();
            currentProduct = Optional.of(item);
        }

        // The ids are checked in reportPurchase, which either queues the server check or routes
        // the failure through requestFail.
        MRGSPurchaseItem item = currentProduct.get();

        reportPurchase(purchaseVo, item);
    }

    /**
     * Builds a request with a GET part (action BankCheckReceipt, sq = sku) and a POST part with
     * receipt, ids, product details, platform and billing name. It is marked to send at once and
     * securely, then queued in MRGSTransferManager's buffer.
     */
    private void reportPurchase(final String transactionId,
                                final String transactionReceipt,
                                final MRGSPurchaseItem purchase,
                                final Optional<String> verifyUrl) {

        MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");
        MRGSMap product = new MRGSMap();
        product.put("localizedDescription", purchase.description);
        product.put("localizedTitle", purchase.title);
        product.put("price", purchase.price);
        product.put("productIdentifier", purchase.sku);

        MRGSMap param = new MRGSMap();
        MRGSMap getMap = new MRGSMap();
        getMap.put("action", "BankCheckReceipt");
        getMap.put("sq", purchase.sku);

        param.put("GET", getMap);

        // Both ids are stored on the item so requestSuccess can later consume it by
        // transactionReceipt.
        purchase.transactionId = transactionId;
        purchase.transactionReceipt = transactionReceipt;

        MRGSMap postMap = new MRGSMap();
        postMap.put("transactionReceipt", transactionReceipt);
        // transactionIdentifier carries the sku, while the payment id goes under transactionId.
        postMap.put("transactionIdentifier", purchase.sku);
        postMap.put("transactionId", purchase.transactionId);
        postMap.put("product", product);
        postMap.put("platform", "Android");
        postMap.put("billing", "samsung");

        // verifyUrl is added only when present and non-empty; owned-list restores always pass an
        // empty Optional.
        if (verifyUrl.isPresent() && !MRGSStringUtils.isEmpty(verifyUrl.get())) {
            postMap.put("verifyUrl", verifyUrl.get());
        }

        param.put("POST", postMap);

        MRGSMap parameters = new MRGSMap();
        parameters.put("SEND_NOW", true);
        parameters.put("SECURE", true);
        param.put("SENDING_PARAMS", parameters);

        MRGSTransferManager.addToSendingBuffer(param);
    }

    /**
     * The checks run in order (a null reply, then a missing payment id, then a missing purchase
     * id), and the first that fails goes to requestFail with the item's sku.
     */
    private void reportPurchase(PurchaseVo purchaseVo, MRGSPurchaseItem purchaseItem) {
        if (purchaseVo == null) {
            String message = "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'";
            requestFail(message, purchaseItem.sku, null);
            return;
        }

        if (MRGSStringUtils.isEmpty(purchaseVo.getPaymentId())) {
            String message = "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'";
            requestFail(message, purchaseItem.sku, null);
            return;
        }

        if (MRGSStringUtils.isEmpty(purchaseVo.getPurchaseId())) {
            String message = "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'";
            requestFail(message, purchaseItem.sku, null);
            return;
        }

        reportPurchase(purchaseVo.getPaymentId(), purchaseVo.getPurchaseId(), purchaseItem, Optional.ofNullable(purchaseVo.getVerifyUrl()));
    }


    /**
     * Copies the store fields into a new item. A type of "subscription" becomes "subs" and any
     * other type becomes "cons".
     */
    private MRGSPurchaseItem mrgsPurchaseItemFromSamsungProduct(ProductVo productVo) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();

        item.sku = productVo.getItemId();
        item.title = productVo.getItemName();
        item.description = productVo.getItemDesc();
        item.price = productVo.getItemPriceString();
        item.currency = productVo.getCurrencyCode();
        // priceMicros is the price times one million, rounded: 0.99 gives 990000 and 1.5 gives
        // 1500000.
        item.priceMicros = String.valueOf(Math.round(productVo.getItemPrice() * 1000000.0));
        item.type = productVo.getType().equals("subscription") ? "subs" : "cons";

        return item;
    }

    /**
     * The map is cleared first, so products missing from the latest reply drop out. If two
     * products share an id, the map keeps the later one while the returned list keeps both.
     */
    private ArrayList<MRGSPurchaseItem> mrgsPurchaseItemsFromSamsungProducts(ArrayList<ProductVo> samsungProducts) {
        ArrayList<MRGSPurchaseItem> items = new ArrayList<>(samsungProducts.size());

        purchaseItems.clear();
        for (ProductVo vo : samsungProducts) {
            MRGSPurchaseItem item = mrgsPurchaseItemFromSamsungProduct(vo);
            purchaseItems.put(item.sku, item);
            items.add(item);
        }
        return items;
    }

    /**
     * Changing items is not supported here, and this and the next overloads do nothing.
     */
    @Override
    public void changeItem(String sku, String oldSku, String billingId) {
        // not supported
    }

    @Override
    public void changeItem(String sku, String oldSku, String billingId, String developerPayload) {
        // not supported
    }

    @Override
    public void changeItem(MRGSPurchaseItem item, MRGSPurchaseItem oldItem) {
        // not supported
    }

    @Override
    public void loadRewardedSku(final String sku, BillingRewardListener listener) {
        // not supported
    }

    @Override
    public void redeemPromoCode(String deeplink) {
        // not supported
    }

    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedProductList) {
        // A null error object ends silently. A non-zero code is only logged, and the owned list is
        // still walked.
        if (errorVo == null) {
            return;
        }

        if (errorVo.getErrorCode() != 0) {
            String message = String.format(Locale.US, "Error %s onGetOwnedProducts. %d", errorVo.getErrorString(), errorVo.getErrorCode());
            MRGSLog.error(message);
        }

        for (OwnedProductVo productVo : ownedProductList) {
            // Only consumable "item" products are reported again, each consumed once the server
            // has checked it.
            if (productVo.getType().equals("item") && productVo.getIsConsumable()) {
                // Matching needs the catalogue to be loaded, so restores work only after a
                // successful product load.
                MRGSPurchaseItem item = getProductInfo(productVo.getItemId());
                if (item != null) {
                    item.transactionReceipt = productVo.getPurchaseId();
                    item.transactionId = productVo.getPaymentId();
                    // currentProduct is overwritten for each match, so after the loop it holds the
                    // last reported item.
                    currentProduct = Optional.of(item);
                    reportPurchase(productVo.getPaymentId(), productVo.getPurchaseId(), item, Optional.<String>empty());
                } else {
                    String message = "onGetOwnedProducts MRGSPurchaseItem is empty for productId " + productVo.getItemId();
                    MRGSLog.error(message);
                }
            }
        }
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumedItems) {
        // Consumption results are only logged: a null error object is ignored, an error code ends
        // the method, and on success each consumed entry is dumped.
        if (errorVo == null) {
            return;
        }
        if (errorVo.getErrorCode() != HelperDefine.IAP_ERROR_NONE) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            return;
        }
        for (ConsumeVo consumeVo : consumedItems) {
            MRGSLog.v("Samsung billing Consumed item " + consumeVo.dump());
        }
    }

    /**
     * These lifecycle hooks need no work for this billing.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}
