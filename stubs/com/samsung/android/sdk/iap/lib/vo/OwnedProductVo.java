package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung's in-app purchase library: a product the account owns. */
public class OwnedProductVo {
    private final String itemId;
    private final String type;
    private final boolean isConsumable;
    private final String purchaseId;
    private final String paymentId;

    public OwnedProductVo(String itemId, String type, boolean isConsumable, String purchaseId, String paymentId) {
        this.itemId = itemId;
        this.type = type;
        this.isConsumable = isConsumable;
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getType() {
        return type;
    }

    public boolean getIsConsumable() {
        return isConsumable;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
