/*
 * Wraps a billing-library SkuDetails as an MRGSPurchaseItem by copying its price, type, title and
 * description fields into the inherited fields and parsing its raw JSON into a map. Items are made
 * only through the two static factories. fromGoogleDetails wraps an existing SkuDetails, while
 * fromJson first rebuilds one from JSON. The wrapped object stays available through getSkuDetails.
 */
package ru.pelraro.mrgservice;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class MRGSGooglePurchaseItem
    extends MRGSPurchaseItem {

    private final SkuDetails skuDetails;

    private MRGSGooglePurchaseItem(SkuDetails skuDetails) {
        super();
        this.skuDetails = skuDetails;
        this.rawPurchaseInfo = skuDetails.getOriginalJson();
        // The map is built from the same raw JSON stored in rawPurchaseInfo, so the token lookups
        // below read that JSON's top-level keys.
        this.dictionary = MRGSJson.mapWithString(this.rawPurchaseInfo);
        this.sku = skuDetails.getSku();
        this.originalPrice = skuDetails.getOriginalPrice();
        // Micro amounts are kept as decimal strings, so 990000 micros becomes "990000".
        // Long.toString never yields an empty string.
        this.originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
        this.introductoryPrice = skuDetails.getIntroductoryPrice();
        this.introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        this.introductoryPriceCycles = skuDetails.getIntroductoryPriceCycles();
        this.introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
        this.price = skuDetails.getPrice();
        this.type = skuDetails.getType();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();
        // When the raw JSON cannot be turned into a map, purchaseToken, developerPayload, userId
        // and rewardToken all stay at their inherited defaults.
        if (this.dictionary != null) {
            if (this.dictionary.containsKey("purchaseToken")) {
                this.purchaseToken = (String)this.dictionary.valueForKey("purchaseToken");
            }
            if (this.dictionary.containsKey("developerPayload")) {
                // The developerPayload value is itself a JSON string, and the inner
                // developerPayload and userId are read from it. If it does not parse as an object,
                // both stay unset.
                String devloperPayload = (String)this.dictionary.valueForKey("developerPayload");
                MRGSMap map = MRGSJson.mapWithString(devloperPayload);
                if (map != null) {
                    this.developerPayload = (String) map.objectForKey("developerPayload");
                    this.userId = (String) map.objectForKey("userId");
                }
            }
            if (this.dictionary.containsKey("rewardToken")) {
                this.rewardToken = (String)this.dictionary.objectForKey("rewardToken");
            }
        }
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    /**
     * All three values must be non-empty. Because the constructor sets introductoryPriceMicros
     * with Long.toString, that value is never empty here, so the introductory price and period
     * decide the result.
     */
    public boolean hasIntroductoryPrice() {
        return  !MRGSStringUtils.isEmpty(this.introductoryPrice)
             && !MRGSStringUtils.isEmpty(this.introductoryPeriod)
             && !MRGSStringUtils.isEmpty(this.introductoryPriceMicros);
    }

    static MRGSGooglePurchaseItem fromGoogleDetails(SkuDetails skuDetails) {
        return new MRGSGooglePurchaseItem(skuDetails);
    }

    /**
     * A JSONException is logged and null is returned, so callers must check for null before using
     * the item.
     */
    static MRGSGooglePurchaseItem fromJson(String json) {
        try {
            SkuDetails skuDetails = new SkuDetails(json);
            return new MRGSGooglePurchaseItem(skuDetails);
        } catch (JSONException e) {
            MRGSLog.error("Can not create MRGSGooglePurchaseItem from json", e);
        }
        return null;
    }
}
