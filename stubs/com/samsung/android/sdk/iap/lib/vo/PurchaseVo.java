package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung's in-app purchase library: a finished payment. */
public class PurchaseVo {
    private final String purchaseId;
    private final String paymentId;
    private final String verifyUrl;

    public PurchaseVo(String purchaseId, String paymentId, String verifyUrl) {
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
        this.verifyUrl = verifyUrl;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }
}
