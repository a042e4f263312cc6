/*
 * Connects the Play Billing client to the MRGSBilling interface. It loads product details into a
 * shared cache keyed by sku, launches purchase and subscription-change flows, and turns purchase
 * updates into delegate callbacks. Any call that needs the billing service goes through
 * executeServiceRequest, which queues it until the connection setup callback drains the queue. A
 * completed purchase is logged, tracked and queued as a receipt unless its transaction was already
 * recorded; requestSuccess then consumes or acknowledges it before reporting success. Delegate
 * notifications are posted as Messages to a main-looper Handler, and per-sku developer payloads
 * are kept in an encoded file.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.RewardLoadParams;
import com.android.billingclient.api.RewardResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGoogleBillingV2 extends MRGSBilling implements PurchasesUpdatedListener {

    // constant fields
    static String NAME = "google";

    /**
     * Type strings matched against MRGSPurchaseItem.type. CONS and REWARDED items are consumed
     * after a successful answer and the rest are acknowledged. SUBS picks the subscription query
     * type; SkuDetailsCollector compares against the literal "subs" instead of this field.
     */
    static String CONS = "cons";
    static String NONCONS = "noncons";
    static String SUBS = "subs";
    static String REWARDED = "rewarded";
    /**
     * Message.arg1 codes read by the handler callback in initHandler; they only need to differ
     * from each other.
     */
    private static final int HANDLER_TYPE_LOAD_PRODUCTS = 1000;
    private static final int HANDLER_TYPE_PURCHASE_PENDING = 1001;
    private static final int HANDLER_TYPE_PURCHASE_COMPLETE = 1002;
    private static final int HANDLER_TYPE_PURCHASE_FAIL = 1003;


    /**
     * Lazily created singleton; every delegate callback passes this instance as the billing
     * object.
     */
    private static MRGSGoogleBillingV2 self;

    // handlers
    private Handler handler;

    /**
     * Sku of the most recent buy or change launch. The cancel and error paths fall back to it when
     * Play reports a result with no purchase list.
     */
    private Optional<String> currentSku = Optional.empty();
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * connecting stops a second startConnection while one is pending. connected becomes true only
     * after a setup result of OK; a disconnect clears both, and changeItemInternal also clears
     * connected on SERVICE_DISCONNECTED.
     */
    private boolean connecting;
    private boolean connected;
    /**
     * Records which transaction ids were already sent for a user, so that a purchase delivered
     * again is reported as already bought instead of being resent.
     */
    private MRGSBillingTransactions transactions;
    /**
     * Maps sku to a JSON string holding userId and developerPayload; every put rewrites the
     * encoded file that holds the whole map.
     */
    private MRGSMap developerPayload;
    /**
     * Volatile because a UI-thread runnable sets it and the background restore clears it; it keeps
     * two restores from running at once.
     */
    private volatile boolean restoringState;
    private boolean autoRestoreTransactions;
    private BillingClient billingClient;

    // thread-safe queue for runnables waited for connection with google billing
    private ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<>();

    /**
     * Concurrent map because the sku details callback writes it while background purchase handling
     * reads it. The items are shared objects, and the buy and purchase paths write sku,
     * developerPayload, purchaseToken and transactionId into them.
     */
    private final Map<String, MRGSGooglePurchaseItem> products = new ConcurrentHashMap<>();

    /**
     * Synchronized on the class so only one instance is ever created; init must run before
     * anything else, because the client, handler and transactions are null until then.
     */
    public static synchronized MRGSGoogleBillingV2 instance() {
        if (self == null) {
            self = new MRGSGoogleBillingV2();
        }
        return self;
    }

    /**
     * Builds the client with this instance as purchase listener, restores the saved payload map,
     * then creates the handler before starting the connection, so any message posted later has a
     * handler to go to.
     */
    void init(Context context) {
        MRGSLog.v("MRGSGoogleBillingV2 init");
        // инициализируем билинг клиент
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this).build();

        // A missing or undecodable payload file yields an empty map, so the first purchase starts
        // with no stored payloads.
        Optional<MRGSMap> mrgsMapOptional = loadSkuDeveloperPayload();
        developerPayload = mrgsMapOptional.isPresent() ? mrgsMapOptional.get() : new MRGSMap();
        transactions = new MRGSBillingTransactions();
        // инициализируем хендлер
        initHandler();
        // запускаем подключение к сервису
        connectToService();
    }

    private void connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + connected +" connecting="+connecting);
        // Does nothing while connected or while a setup is in flight; requests queued meanwhile
        // wait for that pending setup callback.
        if (!connected && !connecting) {
            connecting = true;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    connecting = false;
                    // Only an OK response marks the service connected. The queue is drained
                    // whatever the result, so queued runnables still run after a failed setup.
                    connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    if (!connected) {
                        MRGSLog.vp("MRGSGoogleBilling can not connect to billing service " + billingResult.getDebugMessage());
                    }
                    proceedRequestQueue();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
                    connecting = false;
                    connected = false;
                }
            });

        }
    }

    private void initHandler() {

        // Dispatches on arg1 and runs on the main looper, so each delegate method is called on the
        // main thread. Returning true marks the message handled; false lets the Handler treat it
        // as unhandled.
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.arg1) {
                    case HANDLER_TYPE_LOAD_PRODUCTS: {
                        // A null obj comes from a load request with no products; the delegate gets
                        // an empty list and auto-restore is not started.
                        if (msg.obj == null) {
                            if (delegate.isPresent()) {
                                delegate.get().loadProductsDidFinished(self, new ArrayList());
                            } else {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            break;
                        } else if (msg.obj instanceof ArrayList) {
                            ArrayList<MRGSPurchaseItem> products = (ArrayList<MRGSPurchaseItem>) msg.obj;
                            if (delegate.isPresent()) {
                                delegate.get().loadProductsDidFinished(self, products);
                            } else {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            if (autoRestoreTransactions) {
                                restoreTransaction();
                            }
                            return true;
                        }
                        break;

                    }
                    case HANDLER_TYPE_PURCHASE_PENDING: {
                        if (msg.obj instanceof MRGSPurchaseItem) {
                            MRGSPurchaseItem item = (MRGSPurchaseItem) msg.obj;
                            if (delegate.isPresent()) {
                                delegate.get().purchaseIsPending(self, item);
                            } else {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            return true;
                        }
                        break;
                    }
                    case HANDLER_TYPE_PURCHASE_COMPLETE: {
                        Object obj = msg.obj;
                        Bundle bundle = msg.getData();
                        // Success needs both an item and an "answer" entry in the data bundle;
                        // without either the case breaks out and the delegate is not called.
                        if ((obj instanceof MRGSPurchaseItem) && bundle != null && bundle.containsKey("answer")) {
                            MRGSPurchaseItem purchaseItem = (MRGSPurchaseItem) obj;
                            String answer = bundle.getString("answer");
                            if (delegate.isPresent()) {
                                delegate.get().purchaseComplete(self, purchaseItem, answer);
                            } else {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            return true;
                        }
                        break;
                    }
                    case HANDLER_TYPE_PURCHASE_FAIL: {
                        Object obj = msg.obj;
                        Bundle bundle = msg.getData();
                        // Unlike success, a failure may carry a null item, as when a request fails
                        // before any product is known, but it still needs the answer text.
                        if ((obj == null || obj instanceof MRGSPurchaseItem) && bundle != null && bundle.containsKey("answer")) {
                            MRGSPurchaseItem purchaseItem = (MRGSPurchaseItem) obj;
                            String answer = bundle.getString("answer");
                            if (delegate.isPresent()) {
                                delegate.get().purchaseFail(self, purchaseItem, answer);
                            } else {
                                MRGSLog.v("MRGSGoogleBillingV2.handleMessage delegate not present");
                            }
                            return true;
                        }
                        break;
                    }
                }
                return false;
            }
        };
        handler = new Handler(Looper.getMainLooper(), handlerCallback);
    }

    /**
     * Takes a snapshot and removes exactly those entries, so a runnable added while draining stays
     * queued for the next drain instead of being lost. The snapshot is handed to invokeInUiThread
     * in FIFO order.
     */
    private void proceedRequestQueue() {
        LinkedList<Runnable> requests = new LinkedList<>(googleRequestQueue);
        googleRequestQueue.removeAll(requests);
        while (!requests.isEmpty()) {
            MRGSThreadUtil.invokeInUiThread(requests.poll());
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate bankDelegate) {
        MRGSLog.function();
        // Passing null clears the delegate; later messages are then only logged.
        this.delegate = Optional.ofNullable(bankDelegate);
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {

        // Public lookup by sku that unwraps the cached item's Optional; the purchase paths call it
        // with skus taken from Play purchases.
        return getProductInfoInternal(sku).get();
    }

    /**
     * Looks up the cached item by the given item's sku and copies the caller's developerPayload
     * onto it. Because the cached item is shared, later uses of that sku see this payload until it
     * is overwritten.
     */
    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();
        if (purchaseItem != null && purchaseItem.sku != null && products.containsKey(purchaseItem.sku)) {
            Optional<MRGSGooglePurchaseItem> resultItem = getProductInfoInternal(purchaseItem.sku);
            if (resultItem.isPresent()) {
                resultItem.get().developerPayload = purchaseItem.developerPayload;
                return resultItem;
            }
        }
        MRGSLog.d("getProductInfoInternal purchaseItem is: " + null);
        return Optional.empty();
    }

    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(String sku) {
        MRGSLog.function();
        MRGSGooglePurchaseItem googlePurchaseItem = null;
        if (sku != null) {
            // A null sku or one not yet loaded gives an empty Optional.
            if (products.containsKey(sku)) {
                googlePurchaseItem = products.get(sku);
            }
        }
        MRGSLog.d("getProductInfoInternal item is: " + googlePurchaseItem);
        return Optional.ofNullable(googlePurchaseItem);
    }

    private void addProductInfo(MRGSGooglePurchaseItem mrgsGooglePurchaseItem) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + mrgsGooglePurchaseItem.sku+"; item: "+mrgsGooglePurchaseItem);
        // An entry with the same sku replaces the earlier one, so loading products again refreshes
        // the cache.
        products.put(mrgsGooglePurchaseItem.sku, mrgsGooglePurchaseItem);
        MRGSLog.d("size: " + products.size());
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> products) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setBankLoadProductsCalled();
        //пока пусть будет такое, позже можно обработать ошибку и так же получить null
        if (products == null || products.isEmpty()) {
            Message message = new Message();
            message.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
            handler.sendMessage(message);
            return;
        }

        // Runs only once the service is connected; the collector then queries one sku type at a
        // time and calls back when all groups are done.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // сборщик будет вызвать из своей же колбэк, и из неё вызовет listener
                new SkuDetailsCollector(products, billingClient,
                        new SkuDetailsCollector.MRGSSkuDetailsListener() {

                    @Override
                    public void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> items) {
                        // получили ответ от гугла обрабатываем
                        for (MRGSGooglePurchaseItem item : items) {
                            // Items enter the cache before the delegate hears about them, so a
                            // delegate can buy one straight from its callback.
                            addProductInfo(item);
                        }
                        MRGSLog.v("onSkuDetailsResponse");
                        Message message = new Message();
                        message.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
                        message.obj = items;
                        handler.sendMessage(message);
                    }
                }).collect();
            }
        });
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> products) {
        MRGSLog.function();
        if (products != null && !products.isEmpty()) {
            ArrayList<Pair<String, String>> newProducts = new ArrayList<>(products.size());
            for (MRGSPurchaseItem product : products) {
                newProducts.add(new Pair<String,String>(product.sku, product.type));
            }
            getProductsInfoWithTypes(newProducts);
        } else {
            // An empty or null list gets the same null-obj load message that an empty type list
            // produces.
            MRGSLog.error("getProductsInfoFromPurchaseInfo called with empty list");
            Message message = new Message();
            message.arg1 = HANDLER_TYPE_LOAD_PRODUCTS;
            handler.sendMessage(message);
        }
    }

    @Override
    public void loadRewardedSku(String productId, MRGSBilling.BillingRewardListener rewardListener) {

        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(productId);
        if (!item.isPresent()) {
            MRGSLog.error("loadRewardedSku item is null");
            rewardListener.onRewardResponseError();
            return;
        }

        MRGSGooglePurchaseItem mrgsItem = item.get();
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                RewardLoadParams.Builder rewardParamsBuilder = RewardLoadParams.newBuilder();
                rewardParamsBuilder.setSkuDetails(mrgsItem.getSkuDetails());

                billingClient.loadRewardedSku(rewardParamsBuilder.build(),
                        new RewardResponseListener() {
                    @Override
                    public void onRewardResponse(BillingResult billingResult) {
                        rewardListener.onRewardResponse(billingResult.getResponseCode());
                    }
                });
            }
        });


    }

    /**
     * Each buy overload starts with a cache lookup; an unknown sku is reported as a failure with a
     * null item, and nothing is launched.
     */
    @Override
    public void buyItem(String sku) {

        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);
        if (!item.isPresent()) {
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }
        buyItemInternal(item.get());
    }

    @Override
    public void buyItem(String sku, String billingId) {

        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);
        if (!item.isPresent()) {
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }
        MRGSGooglePurchaseItem googlePurchaseItem = item.get();
        googlePurchaseItem.sku = sku;

        buyItemInternal(googlePurchaseItem);
    }

    @Override
    public void buyItem(String sku, String billingId, String developerPayload) {

        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);
        if (!item.isPresent()) {
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }
        MRGSGooglePurchaseItem googlePurchaseItem = item.get();
        googlePurchaseItem.sku = sku;
        // Sets the payload on the shared cached item; buyItemInternal then saves it to the payload
        // file before launching.
        googlePurchaseItem.developerPayload = developerPayload;
        buyItemInternal(googlePurchaseItem);
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchaseItem) {

        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(purchaseItem);
        if (!item.isPresent()) {
            requestFail("MRGSGooglePurchaseItem is null", null, false);
            return;
        }
        MRGSGooglePurchaseItem googlePurchaseItem = item.get();
        googlePurchaseItem.developerPayload = purchaseItem.developerPayload;
        buyItemInternal(googlePurchaseItem);
    }

    /**
     * Checks run in order: null item, then currentSku is recorded, then activity, then user.
     * Recording the sku first lets a later cancel or error callback find it. The payload is saved
     * before launch, so purchaseComplete can read it back even after a restart.
     */
    private void buyItemInternal(MRGSGooglePurchaseItem purchaseItem) {

        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setBankBuyProductCalled();

        final Activity activity = MRGService.instance().getCurrentActivity();

        if (purchaseItem==null) {
            // An empty productId with a null map selects the String-keyed requestFail, which sends
            // the failure with a null item.
            requestFail("[MRGS] BuyItem: purchase null", "", null);
            return;
        }
        currentSku = Optional.of(purchaseItem.sku);

        if (activity == null) {
            requestFail("[MRGS] BuyItem: activity is null", purchaseItem, false);
            return;
        }

        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            requestFail("[MRGS] BuyItem: current user is unknown! Payment is not available!", purchaseItem, false);
            return;
        }

        putDeveloperPayload(purchaseItem.sku, purchaseItem.developerPayload);
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSMetrics.addMetric(-2, 1, 2, 2);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(purchaseItem.getSkuDetails())
                        .build();

                // The result only says whether the flow started; the purchase outcome arrives
                // later in onPurchasesUpdated.
                BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    requestFail("Can not start purchase flow: " + result.getResponseCode(),
                            purchaseItem, false);
                    return;
                }
            }
        });
    }

    @Override
    public void changeItem(String sku, String oldSku, String billingId) {

        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);
        Optional<MRGSGooglePurchaseItem> oldItem = getProductInfoInternal(oldSku);

        if (!item.isPresent() || !oldItem.isPresent()) {
            requestFail("[MRGS] changeItem: purchase null", "", null);
            return;
        }

        MRGSGooglePurchaseItem googlePurchaseItem = item.get();
        MRGSGooglePurchaseItem googlePurchaseItemOld = oldItem.get();

        googlePurchaseItem.sku = sku;
        googlePurchaseItemOld.sku = oldSku;

        changeItemInternal(googlePurchaseItem, googlePurchaseItemOld);
    }

    @Override
    public void changeItem(String sku, String oldSku, String billingId, String developerPayload) {

        MRGSLog.function();

        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(sku);
        Optional<MRGSGooglePurchaseItem> oldItem = getProductInfoInternal(oldSku);

        if (!item.isPresent() || !oldItem.isPresent()) {
            requestFail("[MRGS] changeItem: purchase null", "", null);
            return;
        }
        MRGSGooglePurchaseItem googlePurchaseItem = item.get();
        MRGSGooglePurchaseItem googlePurchaseItemOld = oldItem.get();

        googlePurchaseItem.developerPayload = developerPayload;

        changeItemInternal(googlePurchaseItem, googlePurchaseItemOld);
    }

    @Override
    public void changeItem(MRGSPurchaseItem purchase, MRGSPurchaseItem oldPurchase) {

        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(purchase);
        Optional<MRGSGooglePurchaseItem> oldItem = getProductInfoInternal(oldPurchase);

        if (!item.isPresent() || !oldItem.isPresent()) {
            requestFail("[MRGS] changeItem: purchase null", "", null);
            return;
        }
        MRGSGooglePurchaseItem googlePurchaseItemOld = oldItem.get();
        MRGSGooglePurchaseItem googlePurchaseItem = item.get();
        changeItemInternal(googlePurchaseItem, googlePurchaseItemOld);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        // Create Intent to start the redemption code activity
        final Activity activity = MRGService.instance().getCurrentActivity();

        // The promo code is appended unchanged to the redeem URL; with no current activity nothing
        // happens and no callback is sent.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/redeem?code=" + promoCode));
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Unlike buyItemInternal, the activity check comes before currentSku is recorded, so a failure
     * for a missing activity leaves the previous sku in place.
     */
    private void changeItemInternal(MRGSGooglePurchaseItem purchaseItem, MRGSGooglePurchaseItem oldPurchaseItem) {


        final Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            requestFail("[MRGS] changeItem: activity is null", purchaseItem, false);
            return;
        }
        currentSku = Optional.of(purchaseItem.sku);

        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            requestFail("[MRGS] changeItem: current user is unknown! Payment is not available!", purchaseItem, false);
            return;
        }

        putDeveloperPayload(purchaseItem.sku, purchaseItem.developerPayload);
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                // setOldSku names the subscription being replaced by the new item's SkuDetails.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(purchaseItem.getSkuDetails())
                        .setOldSku(oldPurchaseItem.sku)
                        .build();

                BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Clearing connected makes the next executeServiceRequest queue its runnable
                    // and call connectToService again.
                    if (result.getResponseCode()==BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        // нужно будет передернуть соеденение
                        connected = false;
                    }
                    requestFail("Can not start changeItem: " + result.getResponseCode(),
                            purchaseItem, false);
                    return;
                }
            }
        });
    }

    /**
     * Runs the request through invokeInUiThread when the flag and client readiness both hold;
     * otherwise it queues the request and starts a connection. The queued request runs after the
     * setup callback.
     */
    private void executeServiceRequest(Runnable runnable) {

        // выполняет переданный Runnable, если сервис не готов - ставит его в очередь до подключения
        if (isBillingAvailable()) {
            MRGSThreadUtil.invokeInUiThread(runnable);
        } else {
            googleRequestQueue.add(runnable);
            connectToService();
        }

    }

    @Override
    public void autoRestoreTransactions(boolean auto) {
        MRGSLog.v("autoRestoreTransactions is "+(auto ? "enabled" : "disabled"));
        autoRestoreTransactions = auto;
    }

    @Override
    public void restoreTransaction() {

        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setBankRestoreProductsCalled();
        // With no cached products nothing is restored, because each restored purchase is matched
        // to a cached item by its sku.
        if(products.size() == 0) {
            MRGSLog.v("restoreTransaction called but products list is empty");
            return;
        }

        // Doing in a background thread to avoid blocking
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Checked and set on the UI thread, then cleared by the background runnable after
                // every purchase is processed, so a second call in between is dropped.
                if (restoringState) {
                    // dont need two handling transactions at the same time
                    return;
                }
                restoringState = true;
                MRGSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        LinkedList<Purchase> purchases = new LinkedList<>();

                        // Queries in-app purchases and then subscriptions synchronously, which is
                        // why this runs in the background. A failure for one type is logged and
                        // the other type's purchases are still processed.
                        for(String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
                            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(type);
                            if (purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                purchases.addAll(purchasesResult.getPurchasesList());
                            } else {
                                MRGSLog.v("restoreTransaction: " + purchasesResult.getBillingResult().getDebugMessage());
                            }

                        }

                        if (purchases.isEmpty()) {
                            MRGSLog.v("restoreTransaction list is empty");
                        } else {
                            for (Purchase purchase : purchases) {
                                proceedPurchase(purchase);
                            }
                        }
                        restoringState = false;
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        // Reconnects when returning to the foreground if the connection dropped; no-op when
        // already connected or connecting.
        connectToService();
    }

    @Override
    public void onPause() {
        MRGSLog.function();
    }

    @Override
    void requestSuccess(String answer, String productId, MRGSMap params) {

        MRGSLog.function(true);
        MRGSLog.v("MRGSGoogleBilling requestSuccess answer: " + answer);

        Optional<MRGSGooglePurchaseItem> item;
        String id = productId;
        MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
        if (MRGSStringUtils.isEmpty(id) && sendingParams != null) {
            String googleItem = (String) sendingParams.get("GOOGLE_ITEM");
            if (!MRGSStringUtils.isEmpty(googleItem)) {
                MRGSPurchaseItem purchaseItem = MRGSPurchaseItem.createWithPurchaseInfo(googleItem);
                id = purchaseItem.sku;
            }
        }
        item = getProductInfoInternal(id);
        if (item.isPresent()) {
            requestSuccess(answer, item.get());
        } else {
            requestFail("[MRGS] requestSuccess: purchase null", "", null);
        }
    }

    /**
     * Consumable and rewarded items are consumed so they can be bought again. Other types save
     * their transaction id for the current user before acknowledging, so a later delivery of the
     * same purchase is not sent to the server again.
     */
    private void requestSuccess(String answer, MRGSGooglePurchaseItem productInfo) {

        MRGSLog.function(true);
        if (productInfo == null) {
            return;
        }
        // если это одноразовые данные, то сразу вызываем потребление
        if (productInfo.type.equals(CONS) || productInfo.type.equals(REWARDED)) {
            consumeBuyedItemAsync(answer, productInfo);
        } else {
            // сохраняем транзакцию как отправленную для текущего пользователя
            transactions.saveTransaction(productInfo.transactionId,
                    MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
            // подтверждаем клиенсткую покупку
            acknowladgeBoughtItemAsync(answer, productInfo);
        }
    }

    /**
     * Clears the pay log, since the purchase ended well, then posts the complete message that
     * carries the item and answer.
     */
    private void callDelegateSuccess(String answer, MRGSGooglePurchaseItem productInfo) {

        MRGSLog.function(true);
        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);
        Message message = new Message();
        message.arg1 = HANDLER_TYPE_PURCHASE_COMPLETE;
        message.obj = productInfo;
        message.setData(bundle);

        MRGSPayLog.instance().clear();

        handler.sendMessage(message);
    }

    @Override
    void requestFail(String answer, String productId, MRGSMap params) {

        if (productId == null || productId.length() == 0) {
            requestFail(answer, null, false);
        } else {
            Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(productId);
            requestFail(answer,
                    item.isPresent() ? item.get() : (MRGSPurchaseItem) (new MRGSPurchaseItem()),
                    false);
        }
    }

    /**
     * Every failure is logged and posted to the delegate; the cancel flag only decides whether the
     * pay log is sent to the server, and user cancels are not.
     */
    private void requestFail(String answer, MRGSPurchaseItem productInfo, boolean isCabcel) {

        MRGSLog.function(true);

        MRGSLog.error("Billing " + answer);
        MRGSPayLog.log("requestFail", "Answer from server " + answer, productInfo);
        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);
        if (!isCabcel) {
            MRGSPayLog.instance().sendToServer(answer);
        }

        Message message = new Message();
        message.arg1 = HANDLER_TYPE_PURCHASE_FAIL;
        message.obj = productInfo;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public String getBillingName() {
        return NAME;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isBillingAvailable();
    }

    /**
     * Requires both the local flag and client readiness; the flag alone can lag behind after a
     * disconnect reported through a launch result.
     */
    private boolean isBillingAvailable() {
        boolean rv = connected && billingClient.isReady();
        MRGSLog.v("isBillingAvailable: "+rv);
        return rv;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        MRGSLog.function();

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list==null) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                MRGSMetrics.addMetric(-2, 1, 2, 12);
                userCanceledPurchases(Optional.ofNullable(list));
            } else {
                MRGSMetrics.addMetric(-2, 1, 2, 4);
                proceedPurchasesError(Optional.ofNullable(list), String.valueOf(billingResult.getResponseCode()));
            }
        } else {
            // есть item
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            proceedPurchasesAsync(list);
        }
    }

    /**
     * One cancel failure per purchase in the list; with no list, the failure is tied to
     * currentSku, or to "" if no launch recorded one.
     */
    private void userCanceledPurchases(Optional<List<Purchase>> optionalPurchases) {
        MRGSLog.function();
        if (optionalPurchases.isPresent()) {
            List<Purchase> purchases = optionalPurchases.get();
            for (Purchase purchase : purchases) {
                String errorString = "[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED";
                requestFail(errorString, getProductInfo(purchase.getSku()), true);
            }
        } else {
            String errorString = "[User] Пользователь отказался от покупки RESPONSE_CODE = BILLING_RESPONSE_RESULT_USER_CANCELED";
            requestFail(errorString, getProductInfo(currentSku.orElse("")), true);
        }
    }

    /**
     * Same shape as the cancel path, but the failure text carries the response code and the pay
     * log is sent to the server.
     */
    private void proceedPurchasesError(Optional<List<Purchase>> optionalPurchases, String responseCode) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + responseCode);
        if (optionalPurchases.isPresent()) {
            List<Purchase> purchases = optionalPurchases.get();
            for (Purchase purchase : purchases) {
                String errorString = "[Billing] Ошибка при покупке RESPONSE_CODE  = " + responseCode;
                requestFail(errorString, getProductInfo(purchase.getSku()), false);
            }
        } else {
            String errorString = "[Billing] Ошибка при покупке RESPONSE_CODE  = " + responseCode;
            requestFail(errorString, getProductInfo(currentSku.orElse("")), false);
        }
    }

    private void proceedPurchasesAsync(List<Purchase> list) {
        MRGSLog.function();
        // Copied because the background runnable iterates after this callback returns.
        LinkedList<Purchase> purchaseCopyList = new LinkedList<>(list);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (Purchase p : purchaseCopyList) {
                    proceedPurchase(p);
                }
            }
        });
    }

    private void proceedPurchase (Purchase purchase){
        MRGSLog.function();

        // The codes follow Play's Purchase.PurchaseState: 0 is unspecified and fails, 1 is
        // purchased and goes to completion, 2 is pending and only notifies the delegate. Any other
        // value is ignored.
        switch (purchase.getPurchaseState())
        {
            case 0:
            {
                requestFail("proceedPurchase UNSPECIFIED_STATE", getProductInfo(purchase.getSku()), false);
            }
            break;

            case 1:
            {
                purchaseComplete(purchase);
            }
            break;

            case 2:
            {
                purchasePending(purchase);
            }
            break;

            default:
            break;
        }
    }

    /**
     * Logs and tracks every purchase, even one whose sku is not cached. For a cached sku, the
     * token is stored on the item, and the transaction id decides the next step. An unsent id is
     * queued for the server; one already recorded for the current user goes straight to success,
     * with no consume or acknowledge.
     */
    private void purchaseComplete(Purchase purchase) {

        MRGSLog.function();
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(purchase.getSku());
        String purchaseInfo = "";
        if (item.isPresent()) {
            MRGSGooglePurchaseItem purchaseItem = item.get();
            purchaseInfo = purchaseItem.rawPurchaseInfo;
        }
        String purchaseData = purchase.getOriginalJson();
        String dataSignature = purchase.getSignature();
        // The payload saved at launch; "" when none was saved for this sku.
        String payload = getOriginalDeveloperPayload(purchase.getSku()).orElse("");
        logPurchase(purchaseInfo, purchaseData, dataSignature, payload);
        sendPurchaseToTracker(purchaseInfo, purchaseData, dataSignature);
        if (item.isPresent()) {
            MRGSGooglePurchaseItem purchaseItem = item.get();
            purchaseItem.purchaseToken = purchase.getPurchaseToken();
            String transactionId = getTransactionId(purchaseItem.sku, purchase);
            if (! transactions.isTransactionSent(transactionId, MRGSUsers.instance().getCurrentUserIdOptional().orElse(""))) {
                sendRequestToServer(purchase, purchaseItem, payload);
            } else {
                callDelegateSuccess("[MRGS] Item already bought", purchaseItem);
            }
        } else {
            // Goes through the String-keyed requestFail, which sends a blank item because the sku
            // is not cached.
            requestFail("[MRGS] purchaseComplete. Ошибка при покупке item is null", purchase.getSku(), (MRGSMap) null);
        }

    }

    private void logPurchase(String purchaseInfo, String purchaseData, String dataSignature, String developerPayload) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("purchaseInfo = " + purchaseInfo);
        MRGSLog.vp("payload = " + developerPayload);
    }

    /**
     * Reports only when the tracker singleton exists and is enabled.
     */
    private void sendPurchaseToTracker(String purchaseInfo, String purchaseData, String dataSignature) {
        // tracker
        if (MRGSMyTracker.getInstance() != null && MRGSMyTracker.getInstance().isEnable()) {
            MRGSMyTracker.getInstance().trackPurchaseEvent(purchaseInfo, purchaseData, dataSignature);
        }
        // end tracker
    }

    /**
     * Builds the check request: a JSON receipt of signature and original data, price, product
     * fields, user, promo flag and introductory offer. It is then queued in the transfer manager's
     * buffer, and the answer comes back through requestSuccess or requestFail.
     */
    private void sendRequestToServer(Purchase purchase, MRGSGooglePurchaseItem mrgsItem, String developerPayload) {

        MRGSMap receipt = new MRGSMap();
        receipt.addObject("signature", purchase.getSignature()).addObject("data", purchase.getOriginalJson());
        String transactionReceipt = MRGSJson.stringWithMap(receipt);


        mrgsItem.transactionId = getTransactionId(mrgsItem.sku, purchase);
        mrgsItem.resultCode = purchase.getPurchaseState();

        MRGSRequest.BankCheckReceipt billingParams2Send = new MRGSRequest.BankCheckReceipt(false);

        billingParams2Send.setGooglePurchaseInfo(mrgsItem.rawPurchaseInfo, purchase.getOriginalJson(), purchase.getSignature());

        // Micros give an exact price: 1990000 micros with code "USD" becomes 1.99 USD. Without
        // both a positive amount and a currency, the item's price field is sent instead.
        if (mrgsItem.getSkuDetails().getPriceAmountMicros() > 0 && !MRGSStringUtils.isEmpty(mrgsItem.getSkuDetails().getPriceCurrencyCode())) {
            billingParams2Send.setPrice(mrgsItem.getSkuDetails().getPriceAmountMicros() * 0.000001, mrgsItem.getSkuDetails().getPriceCurrencyCode());
        } else {
            billingParams2Send.setPrice(mrgsItem.price);
        }
        // Rewarded items always go out at 0 USD, overriding whatever price was set above.
        if (mrgsItem.type.equals(MRGSGoogleBillingV2.REWARDED)) {
            billingParams2Send.setPrice(0d, "USD");
        }

        billingParams2Send.setProductDescription(mrgsItem.description)
                .setProductTitle(mrgsItem.title)
                .setProductSku(mrgsItem.sku)
                .setTransactionReceipt(transactionReceipt)
                .setTransactionId(mrgsItem.transactionId)
                .setDeveloperPayload(developerPayload)
                .setBilling("google");

        // Consumables and rewarded items use the user saved with the payload at launch, falling
        // back to the current user; other types always use the current user.
        if (mrgsItem.type.equals(MRGSGoogleBillingV2.CONS) || mrgsItem.type.equals(MRGSGoogleBillingV2.REWARDED)) {
            billingParams2Send.setUserId(getUserFromDeveloperPayload(purchase.getSku()).orElse(MRGSUsers.instance().getCurrentUserIdOptional().orElse("")));
        } else {
            billingParams2Send.setUserId(MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
        }

        // A purchase with no order id is marked with the promo flag.
        if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            billingParams2Send.setPromoFlag(true);
        }

        // Prefers micros with the base price's currency code; otherwise sends the introductory
        // price as Play formats it.
        if (mrgsItem.hasIntroductoryPrice()) {
            if (mrgsItem.getSkuDetails().getIntroductoryPriceAmountMicros() > 0 && !MRGSStringUtils.isEmpty(mrgsItem.getSkuDetails().getPriceCurrencyCode())) {
                billingParams2Send.addOfferPrice(mrgsItem.getSkuDetails().getIntroductoryPriceAmountMicros() * 0.000001,
                        mrgsItem.getSkuDetails().getPriceCurrencyCode());
            } else {
                billingParams2Send.addOfferPrice(mrgsItem.getSkuDetails().getIntroductoryPrice());
            }
        }

        billingParams2Send.setProductType(mrgsItem.type);
        MRGSLog.vp("billing params2Send = " + billingParams2Send.build());

        MRGSTransferManager.addToSendingBuffer(billingParams2Send);

        MRGSLog.v("информация о товаре отправлена");
    }

    /**
     * Only tells the delegate; nothing goes to the server until a later update reports the
     * purchase as purchased.
     */
    private void purchasePending(Purchase purchase) {
        MRGSLog.function();
        Message message = new Message();
        message.arg1 = HANDLER_TYPE_PURCHASE_PENDING;
        message.obj = getProductInfo(purchase.getSku());
        handler.sendMessage(message);
    }

    /**
     * Searches the in-app purchases for this sku to get a token. Each match is consumed, and each
     * OK response triggers one success callback. No match, or a failed query, ends in a failure.
     */
    private void consumeBuyedItemAsync(String answer, MRGSGooglePurchaseItem item) {

        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> purchases = result.getPurchasesList();
                    boolean owned = false;
                    for (Purchase purchase : purchases) {
                        if (purchase.getSku().equals(item.sku)) {
                            owned = true;
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        callDelegateSuccess(answer, item);
                                    } else {
                                        requestFail("[MRGS] consumeBuyedItemAsync error: " + billingResult.getDebugMessage(), item, false);
                                    }

                                }
                            });
                        }
                    }
                    if (!owned) {
                        requestFail("[MRGS] consumeBuyedItemAsync purchase not found: " + item.sku, item, false);
                    }
                } else {
                    requestFail("[MRGS] consumeBuyedItemAsync get purchases error: " +
                            result.getBillingResult().getDebugMessage(), item, false);
                }
            }
        });
    }

    /**
     * Queries subscriptions for SUBS items and in-app purchases for everything else. A matching
     * purchase that is already acknowledged succeeds at once; otherwise the acknowledge response
     * decides between success and failure. No match ends in a failure.
     */
    private void acknowladgeBoughtItemAsync(String answer, MRGSGooglePurchaseItem item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = billingClient
                        .queryPurchases(item.type.equals(SUBS) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
                if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<Purchase> purchases = result.getPurchasesList();
                    boolean owned = false;
                    for (Purchase purchase : purchases) {
                        if (purchase.getSku().equals(item.sku)) {
                            owned = true;
                            if (purchase.isAcknowledged()) {
                                callDelegateSuccess(answer, item);
                            } else {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            callDelegateSuccess(answer, item);
                                        } else {
                                            requestFail("[MRGS] acknowladgeBoughtItemAsync error: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage(), item, false);
                                        }
                                    }
                                };
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                            }
                        }
                    }
                    if (!owned) {
                        requestFail("[MRGS] acknowladgeBoughtItemAsync purchase not found: " + item.sku, item, false);
                    }
                } else {
                    requestFail("[MRGS] acknowladgeBoughtItemAsync get purchases error: " +
                            result.getBillingResult().getDebugMessage(), item, false);
                }
            }
        });
    }

    /**
     * Uses the token stored on the item first. Otherwise it queries synchronously for the first
     * purchase with this sku and returns its token, so it must not be called on the main thread.
     */
    private Optional<String> getPurchaseToken(MRGSGooglePurchaseItem item) {
        MRGSLog.v("getPurchaseToken for sku: " + item.sku + " and type: " + item.type);
        if (!MRGSStringUtils.isEmpty(item.purchaseToken)) {
            return Optional.of(item.purchaseToken);
        } else {
            Purchase.PurchasesResult result = billingClient.queryPurchases(item.type.equals(SUBS) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
            if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<Purchase> purchases = result.getPurchasesList();
                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals(item.sku)) {
                        return Optional.ofNullable(purchase.getPurchaseToken());
                    }
                }
            } else {
                MRGSLog.error("getPurchaseToken: " + result.getBillingResult().getDebugMessage());
            }
        }
        return Optional.empty();
    }




    /**
     * Returns false and saves nothing without a current user or sku; a null payload is stored as
     * "". For example, user "42" with payload "abc" stores
     * {"userId":"42","developerPayload":"abc"} under the sku, and then the whole map is rewritten
     * to the file.
     */
    private boolean putDeveloperPayload(String skuId, String payload) {
        Optional<String> currentUser = MRGSUsers.instance().getCurrentUserIdOptional();
        if (!currentUser.isPresent()) {
            return false;
        }

        if (skuId == null) return false;
        if (payload == null) payload = "";

        MRGSMap newPayloadMap = new MRGSMap();
        newPayloadMap.setObject("userId", currentUser.get());
        newPayloadMap.setObject("developerPayload", payload);

        String jsonPayload = newPayloadMap.asJsonString();
        developerPayload.put(skuId, jsonPayload);

        saveSkuDeveloperPayload(developerPayload);
        return true;
    }

    /**
     * Reloads the map from the file if the field is null; a null sku gives an empty result.
     */
    private Optional<String> getDeveloperPayload(String sku) {

        // прочитать из файла, декодировать  словарь
        if (developerPayload == null)
        {
            Optional<MRGSMap> map = loadSkuDeveloperPayload();
            developerPayload = map.isPresent() ? map.get() : new MRGSMap();
        }
        if (sku != null) {
            return Optional.ofNullable((String) developerPayload.get(sku));
        }
        return Optional.empty();
    }

    /**
     * Reads userId from the stored JSON. If the stored string does not parse as a map, the raw
     * string itself is returned.
     */
    private Optional<String> getUserFromDeveloperPayload(String sku) {
        Optional<String> maybePayload = getDeveloperPayload(sku);

        if (maybePayload.isPresent()) {
            MRGSMap map = MRGSJson.mapWithString(maybePayload.get());
            if (map != null) {
                return Optional.ofNullable((String)map.get("userId"));
            }
        }
        return maybePayload;
    }

    /**
     * Same lookup as getUserFromDeveloperPayload but reads the developerPayload key; an
     * unparseable string is likewise returned as is.
     */
    private Optional<String> getOriginalDeveloperPayload(String sku) {

        Optional<String> maybePayload = getDeveloperPayload(sku);

        if (maybePayload.isPresent()) {
            MRGSMap map = MRGSJson.mapWithString(maybePayload.get());
            if (map != null) {
                return Optional.ofNullable((String)map.get("developerPayload"));
            }
        }
        return maybePayload;
    }

    /**
     * Serializes the whole map, encodes it with the key that MRGSDefine supplies, and overwrites
     * the payload file; a null map writes nothing.
     */
    private void saveSkuDeveloperPayload(MRGSMap payload) {

        if (payload == null) return;

        String jsonDeveloperPayload = payload.asJsonString();
        final byte[] encrypted = MRGS.encode(jsonDeveloperPayload.getBytes(Charset.forName("utf-8")), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        MRGSFileManager.writeFile(encrypted, getPayloadPath());
    }

    /**
     * Reverses saveSkuDeveloperPayload: read, decode with the same key, parse. A missing file,
     * failed decode or unparseable JSON gives an empty result.
     */
    private Optional<MRGSMap> loadSkuDeveloperPayload()
    {
        MRGSLog.function();
        byte[] data  = MRGSFileManager.readFile(getPayloadPath());
        if (data == null) {
            return Optional.empty();
        }

        data = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());

        if(data == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }
        String jsonData = new String(data, Charset.forName("utf-8"));
        return Optional.ofNullable(MRGSJson.mapWithString(jsonData));
    }

    /**
     * The payload file sits in the pasteboard directory that MRGSFileManager reports.
     */
    public String getPayloadPath(){
        return  MRGSFileManager.getPastboardPath()+"developerPayload.dat";
    }

    /**
     * The two test skus get a fresh id on every call, so test buys are never treated as already
     * sent. A purchase with no order id gets an md5 of sku, purchase time and token, which stays
     * the same each time that purchase is delivered; otherwise the order id is used.
     */
    private static String getTransactionId(String sku, Purchase purchase) {
        String transactionId;

        if ("android.test.purchased".equals(sku) || "android.test.reward".equals(sku)) {
            transactionId = MRGS.generateUniqueId() + MRGS.timeUnix();
        } else {
            if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                transactionId = MRGS.md5(purchase.getSku() + purchase.getPurchaseTime() + purchase.getPurchaseToken());
            } else {
                transactionId = purchase.getOrderId();
            }
        }
        return transactionId;
    }

    /**
     * One collector per load request. It splits skus into an in-app group and a subscription
     * group, queries them one after another with itself as callback, and hands the combined result
     * to the listener once the queue is empty.
     */
    private static class SkuDetailsCollector implements SkuDetailsResponseListener {

        /**
         * Keeps the caller's type string for each sku so results carry "cons", "subs" and the like
         * rather than Play's type; with duplicate skus the last type wins.
         */
        private TreeMap<String,String> mrgsProductTypes = new TreeMap<>();
        private Queue<MRGSPair<String, List<String>>> items = new LinkedList<>();
        private BillingClient client;
        private MRGSSkuDetailsListener listener;
        private ArrayList<MRGSGooglePurchaseItem> result;

        SkuDetailsCollector(ArrayList<Pair<String, String>> products, BillingClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            result = new ArrayList<>(products.size());
            List<String> inapps = new ArrayList<>();
            List<String> subs = new ArrayList<>();

            for (Pair<String, String> product : products) {
                mrgsProductTypes.put(product.first, product.second);
                // Only "subs" goes to the subscription query; every other type, rewarded included,
                // is queried as in-app. For example, [("a","cons"), ("b","subs"),
                // ("c","rewarded")] queries INAPP [a, c] and then SUBS [b].
                if ("subs".equals(product.second)) {
                    subs.add(product.first);
                } else {
                    inapps.add(product.first);
                }
            }
            if (inapps.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.INAPP, inapps));
            }
            if (subs.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.SUBS, subs));
            }
        }

        /**
         * Called once by the creator and then from each query callback. When no groups remain,
         * including when none were built, the listener gets whatever has been collected.
         */
        void collect() {
            MRGSPair<String, List<String>> pair = items.poll();
            if (pair != null) {
                SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                skuDetailsParamsBuilder.setSkusList(pair.second).setType(pair.first);
                client.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), this);
            } else {
                listener.onSkuDetailsResponse(result);
            }

        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // получить результат
                fillResult(skuDetailsList);
                // запросить следующий тип продуктов
                collect();
            } else {
                MRGSLog.error("Error loading skuDetails. Response code: " + billingResult.getResponseCode());
                // the other type is still asked, and the listener gets what did load
                collect();
            }
        }

        /**
         * Each detail becomes an item whose type is looked up by sku in the caller's map; a sku
         * Play returns that was not asked for gets a null type.
         */
        private void fillResult(List<SkuDetails> skuDetailsList) {
            for(SkuDetails detail : skuDetailsList) {
                MRGSGooglePurchaseItem mrgsItem = MRGSGooglePurchaseItem.fromGoogleDetails(detail);
                mrgsItem.type = mrgsProductTypes.get(detail.getSku());
                result.add(mrgsItem);
            }
        }

        /**
         * Receives the full list of loaded items once all queries have finished.
         */
        public interface MRGSSkuDetailsListener {
            void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> items);
        }
    }
}
