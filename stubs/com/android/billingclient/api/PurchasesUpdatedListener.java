package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing (2.x): hears how a billing flow ended. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
