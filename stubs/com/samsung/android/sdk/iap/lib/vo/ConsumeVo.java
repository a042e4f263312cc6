package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung's in-app purchase library: how consuming one purchase ended (0 is done). */
public class ConsumeVo {
    private final String purchaseId;
    private final int statusCode;
    private final String statusString;

    public ConsumeVo(String purchaseId, int statusCode, String statusString) {
        this.purchaseId = purchaseId;
        this.statusCode = statusCode;
        this.statusString = statusString;
    }

    public String dump() {
        return "PurchaseId: " + purchaseId + ", StatusCode: " + statusCode + ", StatusString: " + statusString;
    }
}
