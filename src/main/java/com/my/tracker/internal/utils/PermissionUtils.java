package com.my.tracker.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtils {

    private PermissionUtils() {}

    public static boolean hasPermission(String permission, Context context) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Nothing in this app turns location tracking off, so locations are never skipped.
     */
    public static boolean shouldSkipLocation() {
        return false;
    }
}
