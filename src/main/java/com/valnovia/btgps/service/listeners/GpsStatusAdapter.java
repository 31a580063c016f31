package com.valnovia.btgps.service.listeners;

import android.location.GpsStatus;

import com.valnovia.btgps.service.GpsProvider;

public class GpsStatusAdapter implements GpsStatus.Listener {
    GpsProvider service;

    public GpsStatusAdapter(GpsProvider service) {
        this.service = service;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Only satellite status events are forwarded. Start, stop and first-fix events are
        // ignored.
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            service.dispatchGpsStatus();
        }
    }
}
