package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check (Play games sign-in): the services are always
 * present here.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
