/*
 * Holds a store product's catalog fields and, once bought, its purchase fields, all as public
 * strings except resultCode. createWithPurchaseInfo fills only rawPurchaseInfo, dictionary and sku
 * from one JSON string and leaves every other field at its default.
 */
package ru.pelraro.mrgservice;

/** A store product and, once bought, its purchase. */
public class MRGSPurchaseItem {
    public String sku;
    public String type;
    public String title;
    public String description;
    public String price;
    public String currency;
    public String priceMicros;
    public String originalPrice;
    public String originalPriceMicros;
    public String introductoryPrice;
    public String introductoryPeriod;
    public String introductoryPriceCycles;
    public String introductoryPriceMicros;
    public String developerPayload;
    public String userId;
    public String purchaseToken;
    public String rewardToken;
    public String transactionId;
    public String transactionReceipt;
    public int resultCode;
    public String rawPurchaseInfo;
    /**
     * Parsed form of rawPurchaseInfo when built by createWithPurchaseInfo; when it is null, sku
     * stays null too.
     */
    public MRGSMap dictionary;

    public MRGSPurchaseItem() {
    }

    /** From the store's product JSON (sku under "productId"); never null, sku null for bad JSON. */
    static MRGSPurchaseItem createWithPurchaseInfo(String json) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        // Kept as given, even when the JSON does not parse.
        item.rawPurchaseInfo = json;
        item.dictionary = MRGSJson.mapWithString(json);
        if (item.dictionary != null) {
            item.sku = (String) item.dictionary.valueForKey("productId");
        }
        return item;
    }
}
