// Stand-in for the fused location and settings clients of Play services, on Android's LocationManager.
package com.google.android.gms.location;

/**
 * Gets the fixes of a location request.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
