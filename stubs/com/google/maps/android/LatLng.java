package com.google.maps.android;

/**
 * Stand-in for the position class that GpsTracker's location history keeps; no published package
 * holds it. A point in decimal degrees with the time of its fix.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;
    /** fix time, ms since the epoch */
    public final long time;

    public LatLng(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }
}
