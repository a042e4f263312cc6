/*
 * Checks which last-known fix LastKnownLocationProvider reports after reading the
 * Robolectric-shadowed LocationManager. Each test grants some location permissions, simulates
 * fixes per provider with fix(), fetches, and then captures the latitude that reportLocation
 * passes to its callback. Latitudes 10 and 20 tell the GPS fix apart from the network fix.
 */
package com.my.tracker.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LastKnownLocationProviderTest {

    @Test
    public void picksTheNewerAndMoreAccurateFix() {
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions granted, the GPS and network fixes are both available to the
        // provider.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1000, 50f, 10.0));
        // The network fix is newer (2000 against 1000 ms) and more accurate (a 5 m radius against
        // 50 m). It should win, so latitude 20.0 is expected.
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 2000, 5f, 20.0));

        LastKnownLocationProvider provider = new LastKnownLocationProvider();
        provider.fetchLastKnownLocation(app);
        // A one-element array lets the lambda write a result while the captured local stays
        // effectively final.
        final double[] latitude = new double[1];
        provider.reportLocation((location, name) -> latitude[0] = location.getLatitude());

        assertEquals(20.0, latitude[0], 0);
    }

    @Test
    public void coarsePermissionAloneIsEnoughForTheNetworkFix() {
        Application app = RuntimeEnvironment.getApplication();
        // Only coarse permission is granted here, and the test expects the network fix to be
        // reported even so.
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 2000, 5f, 20.0));

        LastKnownLocationProvider provider = new LastKnownLocationProvider();
        provider.fetchLastKnownLocation(app);
        final double[] latitude = new double[1];
        provider.reportLocation((location, name) -> latitude[0] = location.getLatitude());
        assertEquals(20.0, latitude[0], 0);
    }

    /**
     * Builds a Location for the given provider, with its time in milliseconds, its accuracy radius
     * in metres and its latitude.
     */
    private static Location fix(String provider, long time, float accuracy, double latitude) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        return location;
    }
}
