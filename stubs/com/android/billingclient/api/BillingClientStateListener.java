package com.android.billingclient.api;

/** Stand-in for Play Billing (2.x): hears when the client has connected or lost the store. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
