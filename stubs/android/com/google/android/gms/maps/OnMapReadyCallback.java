// Stand-in for the Google Maps SDK: a map that draws nothing but keeps its settings and camera.
package com.google.android.gms.maps;

/**
 * Gets the map once it is ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
