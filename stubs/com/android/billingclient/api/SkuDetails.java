package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Play Billing (2.x): a product's details, read from its JSON. */
public final class SkuDetails {
    /**
     * Fewer getters than Play Billing's SkuDetails: this stub has no getSubscriptionPeriod,
     * getFreeTrialPeriod or isRewarded.
     */
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    /** The price before any discount; the price when there is none. */
    public String getOriginalPrice() {
        return json.has("original_price") ? json.optString("original_price") : getPrice();
    }

    public long getOriginalPriceAmountMicros() {
        return json.has("original_price_micros") ? json.optLong("original_price_micros") : getPriceAmountMicros();
    }

    public String getIntroductoryPrice() {
        return json.optString("introductoryPrice");
    }

    public long getIntroductoryPriceAmountMicros() {
        return json.optLong("introductoryPriceAmountMicros");
    }

    public String getIntroductoryPricePeriod() {
        return json.optString("introductoryPricePeriod");
    }

    public String getIntroductoryPriceCycles() {
        return json.optString("introductoryPriceCycles");
    }
}
