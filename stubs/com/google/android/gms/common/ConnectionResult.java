package com.google.android.gms.common;

import android.app.Activity;

/**
 * Stand-in for Play services' connection result (Play games sign-in). The stand-in client always
 * connects, so no result here has a resolution for the user to start.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
    }
}
