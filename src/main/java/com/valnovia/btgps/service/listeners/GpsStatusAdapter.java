/*
 * Listens for legacy GPS status events and passes only satellite-status events to the provider.
 * Start, stop and first-fix events are dropped here.
 */
package com.valnovia.btgps.service.listeners;

import android.location.GpsStatus;

import com.valnovia.btgps.service.GpsProvider;

public class GpsStatusAdapter implements GpsStatus.Listener {
    GpsProvider provider;

    public GpsStatusAdapter(GpsProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            provider.dispatchGpsStatus();
        }
    }
}
