/*
 * Empty interface that LastKnownLocationProvider implements; it declares no methods.
 */
package com.my.tracker.location;

public interface LocationProvider {
}
