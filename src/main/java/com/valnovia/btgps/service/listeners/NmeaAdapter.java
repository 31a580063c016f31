package com.valnovia.btgps.service.listeners;

import android.location.GpsStatus;

import com.valnovia.btgps.service.GpsProvider;

public class NmeaAdapter implements GpsStatus.NmeaListener {
    GpsProvider service;

    public NmeaAdapter(GpsProvider service) {
        this.service = service;
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        // The receive timestamp is discarded, so only the sentence text reaches the provider.
        service.handleNmeaSentence(nmea);
    }
}
