package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

/** Stand-in for Samsung's in-app purchase library: the store app check; the store is present here (0). */
public final class HelperUtil {
    private HelperUtil() {
    }

    public static int checkAppsPackage(Context context) {
        return 0;
    }
}
