package com.android.billingclient.api;

/** Stand-in for Play Billing (2.x): hears how a consume ended. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
