package ru.pelraro.mrgservice;

import java.util.ArrayList;

/** The game hears the store's results here (MRGSBilling.setDelegate). */
public interface MRGSBillingDelegate {
    /** An empty list means the products could not be loaded. */
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items);

    void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item);

    /** answer: the game-services server's response to the purchase check. */
    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    /** item may be null. */
    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String answer);
}
