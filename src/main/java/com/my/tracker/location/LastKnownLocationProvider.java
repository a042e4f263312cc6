/*
 * Picks one cached location from the device's location providers and later hands it to a callback.
 * fetchLastKnownLocation clears the stored result and checks the enabled flag, either location
 * permission and PermissionUtils.shouldSkipLocation. It then scans each provider's last known
 * location and stores the chosen one together with its provider name. reportLocation passes that
 * stored pair to the callback only when a location was found, so it must follow a fetch to report
 * anything.
 */
package com.my.tracker.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.my.tracker.core.Logger;
import com.my.tracker.internal.utils.LocationCallback;
import com.my.tracker.internal.utils.PermissionUtils;

public final class LastKnownLocationProvider implements LocationProvider {

    /**
     * Volatile so a setEnabled call from another thread is seen by the next fetch.
     */
    private volatile boolean enabled = true;
    Location lastLocation;
    String provider;

    public LastKnownLocationProvider() {}

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @SuppressLint("MissingPermission")
    public void fetchLastKnownLocation(final Context context) {
        // Cleared first so a disabled, unpermitted or empty fetch leaves nothing for
        // reportLocation.
        lastLocation = null;
        provider = null;
        if (!enabled) return;

        // Either location permission is enough
        if (!PermissionUtils.hasPermission("android.permission.ACCESS_FINE_LOCATION", context)
                && !PermissionUtils.hasPermission("android.permission.ACCESS_COARSE_LOCATION", context)) {
            return;
        }

        if (PermissionUtils.shouldSkipLocation()) return;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;

        Location freshestLocation = null;
        String freshestProvider = null;
        long freshestLocationTime = 0;
        float freshestLocationAccuracy = Float.MAX_VALUE;

        for (String provider : locationManager.getAllProviders()) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) continue;

                float accuracy = location.getAccuracy();
                long time = location.getTime();

                // A later fix replaces the current one only if it is also more accurate
                if (freshestLocation == null
                        || (time > freshestLocationTime
                            && accuracy < freshestLocationAccuracy)) {

                    // Example: A at time 100 with accuracy 20, then B at time 200 with accuracy
                    // 30, keeps A, since B is newer but less accurate.
                    freshestLocation = location;
                    freshestLocationTime = time;
                    freshestLocationAccuracy = accuracy;

                    freshestProvider = provider;
                }
            } catch (SecurityException e) {
                // Caught per provider, so one failure skips only that provider and the scan goes
                // on.
                Logger.log("Permission android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION check was positive, but still got security exception on the location provider");
            }
        }

        if (freshestLocation != null) {
            lastLocation = freshestLocation;
            provider = freshestProvider;
        }
    }

    public void reportLocation(final LocationCallback locationCallback) {
        // Copied to a local so the null check and the callback see the same location.
        Location location = lastLocation;
        if (location != null) {
            locationCallback.onLocation(location, provider);
        }
    }

    public void stop(final Context context) {}
}
