/*
 * Bridges the platform GNSS status callback to GpsProvider. Each satellite status update goes
 * straight to handleGnssStatus, and nothing is filtered.
 */
package com.valnovia.btgps.service.listeners;

import android.location.GnssStatus;

import com.valnovia.btgps.service.GpsProvider;

public class GnssCallbackAdapter extends GnssStatus.Callback {
    GpsProvider provider;

    public GnssCallbackAdapter(GpsProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        provider.handleGnssStatus(status);
    }
}
