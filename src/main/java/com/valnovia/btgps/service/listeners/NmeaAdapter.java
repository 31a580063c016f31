/*
 * Passes each NMEA sentence from the legacy location listener to GpsProvider.handleNmeaSentence.
 * The receive timestamp is discarded, so the provider gets the text only.
 */
package com.valnovia.btgps.service.listeners;

import android.location.GpsStatus;

import com.valnovia.btgps.service.GpsProvider;

public class NmeaAdapter implements GpsStatus.NmeaListener {
    GpsProvider provider;

    public NmeaAdapter(GpsProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        provider.handleNmeaSentence(nmea);
    }
}
