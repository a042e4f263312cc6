package com.my.tracker.internal.utils;

import android.location.Location;

/**
 * Receives a location fix and the name of the provider that made it.
 */
public interface LocationCallback {

    void onLocation(Location location, String provider);
}
