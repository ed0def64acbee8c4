// Stand-in for the fused location and settings clients of Play services, on Android's LocationManager.
package com.google.android.gms.location;

/**
 * How often and how accurately fixes are wanted. The fastest interval is a sixth of the interval
 * unless it is set.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    private long interval = 60 * 60 * 1000;
    private long fastestInterval = -1;
    private float smallestDisplacement;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval < 0 ? interval / 6 : fastestInterval;
    }

    /**
     * Meters the device must move between fixes.
     */
    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    /**
     * How long fixes may be held back to be handed over together. Here each fix is handed over
     * as it comes.
     */
    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }
}
