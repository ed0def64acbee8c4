// Stand-in for the fused location and settings clients of Play services, on Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Gets location fixes one at a time.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
