package com.android.billingclient.api;

/** Stand-in for Play Billing (2.x): hears how an acknowledgement ended. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
