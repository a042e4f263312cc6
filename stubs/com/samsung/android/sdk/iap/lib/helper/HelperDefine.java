package com.samsung.android.sdk.iap.lib.helper;

/** Stand-in for Samsung's in-app purchase library: its modes and the error codes the stand-in gives. */
public final class HelperDefine {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_ITEM_UNAVAILABLE = 2;
    public static final int IAP_ERROR_ALREADY_PURCHASED = 3;
    public static final int IAP_ERROR_NOT_OWNED = 4;

    public enum OperationMode {
        OPERATION_MODE_TEST,
        OPERATION_MODE_PRODUCTION
    }

    private HelperDefine() {
    }
}
