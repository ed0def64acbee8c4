// Stand-in for the fused location and settings clients of Play services, on Android's LocationManager.
package com.google.android.gms.location;

/**
 * The answer of a successful settings check: the providers the requests need are on.
 */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
