package com.android.billingclient.api;

/** Stand-in for Play Billing (2.x): hears whether a rewarded sku was loaded. */
public interface RewardResponseListener {
    void onRewardResponse(BillingResult billingResult);
}
