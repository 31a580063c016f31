/*
 * Owns the shared GpsTracker and the GpsProvider that feeds it, and creates both lazily on
 * start(). The running flag makes repeated start() or stop() calls do nothing. stop() only
 * unregisters the provider's listeners, so a later start() reuses the same objects, while
 * release() also runs the provider's full stop and drops it. The tracker is never cleared here.
 */
package com.valnovia.btgps.service;

import android.content.Context;
import com.valnovia.btgps.util.Logger;

public class LocationService {

    private GpsProvider gpsProvider;
    private GpsTracker locationUnified;
    private Logger logger;
    private Context context;

    public LocationService(ServiceMain sm) {
        this.logger = sm.getLogger();
        this.context = sm.getContext();
    }

    public void release() {
        stop();
        if (gpsProvider != null) {
            gpsProvider.stop();
            gpsProvider = null;
        }
    }

    public Context getContext() {
        return this.context;
    }

    public GpsTracker getLocationUnified() {
        return this.locationUnified;
    }

    public Logger getLogger() {
        return this.logger;
    }

    private boolean running;

    /**
     * The tracker is created before the provider because GpsProvider.start() may submit a cached
     * fix to it.
     */
    public void start() {
        // do not start if already active
        if (running) {
            return;
        }
        running = true;
        // create unified
        if (locationUnified == null) {
            locationUnified = new GpsTracker(logger);
        }
        // create provider
        if (gpsProvider == null) {
            gpsProvider = new GpsProvider(this);
        }
        // start provider
        gpsProvider.start();
    }

    public void stop() {
        // do not stop if not started
        if (!running) {
            return;
        }
        running = false;
        // stop provider listeners only
        if (gpsProvider != null) {
            gpsProvider.stopListeners();
        }
    }

}
