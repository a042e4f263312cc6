package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing (2.x): hears the sku details asked for. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
