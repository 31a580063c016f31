package com.google.maps.android;

/**
 * Stand-in for the position class that GpsTracker's location history keeps; no published package
 * holds it. A point in decimal degrees with the time of its fix.
 */
public class LatLng {

    /** latitude */
    public final double a;
    /** longitude */
    public final double b;
    /** fix time, ms since the epoch */
    public final long c;

    public LatLng(double a, double b, long c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
