/*
 * Adapts the platform LocationListener to GpsProvider: every fix the LocationManager delivers goes
 * unchanged to handleLocation on the provider given at construction, and the other three callbacks
 * do nothing.
 */
package com.valnovia.btgps.service.listeners;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.valnovia.btgps.service.GpsProvider;

/**
 * Passes each fix to GpsProvider.handleLocation. Status and provider changes are not used; they
 * are implemented because devices below API 30 call them without a default.
 */
public class LocationUpdateListener implements LocationListener {
    /**
     * Set once by the constructor and used without a null check, so it must not be null when a fix
     * arrives.
     */
    GpsProvider provider;

    public LocationUpdateListener(GpsProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onLocationChanged(Location location) {
        provider.handleLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
