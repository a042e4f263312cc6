package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

/**
 * The store the game bills through, chosen by the service option "billing": "google"
 * (MRGSGoogleBillingV2) or "samsung" (MRGSSamsungIAP). createInstance installs that store's own
 * singleton, the one MRGSBillingModule initialises; results reach the game's MRGSBillingDelegate.
 */
public abstract class MRGSBilling {

    public interface BillingRewardListener {
        void onRewardResponse(int billingResponseCode);

        void onRewardResponseError();
    }

    private static volatile MRGSBilling instance;

    /** The installed store; the Google store while none is installed. */
    public static MRGSBilling instance() {
        MRGSBilling billing = instance;
        return billing != null ? billing : MRGSGoogleBillingV2.instance();
    }

    static boolean isInstantiated() {
        return instance != null;
    }

    static void createInstance(String billingName) {
        if (MRGSGoogleBillingV2.NAME.equals(billingName)) {
            instance = MRGSGoogleBillingV2.instance();
        } else if (MRGSSamsungIAP.NAME.equals(billingName)) {
            instance = MRGSSamsungIAP.instance();
        } else {
            MRGSLog.error("MRGSBilling unknown billing " + billingName);
            instance = null;
        }
    }

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract MRGSPurchaseItem getProductInfo(String sku);

    public abstract void getProductsInfoWithTypes(ArrayList<Pair<String, String>> skuAndType);

    public abstract void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> products);

    public abstract void loadRewardedSku(String sku, BillingRewardListener listener);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String second);

    public abstract void buyItem(String sku, String second, String developerPayload);

    public abstract void buyItem(MRGSPurchaseItem item);

    public abstract void changeItem(String sku, String oldSku, String billingId);

    public abstract void changeItem(String sku, String oldSku, String billingId, String developerPayload);

    public abstract void changeItem(MRGSPurchaseItem item, MRGSPurchaseItem oldItem);

    public abstract void redeemPromoCode(String promoCode);

    public abstract void autoRestoreTransactions(boolean enable);

    public abstract void restoreTransaction();

    public abstract void onResume();

    public abstract void onPause();

    public abstract String getBillingName();

    public abstract boolean isBillingAvailable(Context context);

    /** The game-services server verified the purchase of productId; answer is its response. */
    abstract void requestSuccess(String answer, String productId, MRGSMap sendingParams);

    abstract void requestFail(String answer, String productId, MRGSMap sendingParams);
}
