/*
 * Connects the platform LocationManager to the service's GpsTracker. start() registers a satellite
 * status listener, a GPS location listener and an NMEA listener, each created with a reference to
 * this provider. The public handle methods and dispatchGpsStatus write what arrives into the
 * tracker and post a LocationEvent or GnssStatusEvent on the default EventBus. Below Android N the
 * legacy GpsStatus listener is used, and from N on the GnssStatus callback; stopListeners and stop
 * branch on the same test. stopListeners only unregisters, so a later start() reuses the same
 * listener objects, while stop() also drops them and closes the NMEA parser.
 */
package com.valnovia.btgps.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import androidx.core.content.ContextCompat;
import com.valnovia.btgps.service.listeners.GnssCallbackAdapter;
import com.valnovia.btgps.service.listeners.GpsStatusAdapter;
import com.valnovia.btgps.service.listeners.LocationUpdateListener;
import com.valnovia.btgps.service.listeners.NmeaAdapter;
import com.valnovia.btgps.util.Logger;

public class GpsProvider {

    public final String TAG = GpsProvider.class.getName();
    /**
     * Fetched only inside start(); while it is null, stopListeners returns without doing anything.
     */
    private LocationManager locationManager;
    private GpsStatusAdapter gpsStatusListener;
    private GnssCallbackAdapter gnssStatusCallback;
    private LocationUpdateListener locationListener;
    private NmeaAdapter nmeaListener;
    /**
     * A new parser is created at the end of every start() and closed in stop(). While it is null,
     * handleNmeaSentence skips parsing.
     */
    private NmeaParser nmeaHandler;

    private Logger logger;
    private Context context;
    private final LocationService service;

    /**
     * The tracker is not cached here; each handler asks the service for it on every call.
     */
    GpsProvider(LocationService ls) {
        this.logger = ls.getLogger();
        this.context = ls.getContext();
        this.service = ls;
    }

    /**
     * The posted events carry no bundle of their own, so subscribers such as ServiceEventForwarder
     * read current values from the tracker when they receive one.
     */
    private void postGnssStatusEvent() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new GnssStatusEvent());
    }

    private void postLocationEvent() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new LocationEvent());
    }

    /**
     * Stops listeners and performs cleanup
     */
    public void stop() {
        // Unregistering must come first, while the references still exist, because stopListeners
        // skips any listener that has already been set to null.
        stopListeners();
        // remove listener references
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            if (this.gpsStatusListener != null) {
                this.gpsStatusListener = null;
            }
        } else {
            if (this.gnssStatusCallback != null) {
                this.gnssStatusCallback = null;
            }
        }
        if (this.locationListener != null) {
            this.locationListener = null;
        }
        if (this.nmeaListener != null) {
            this.nmeaListener = null;
        }
        if (nmeaHandler != null) {
            nmeaHandler.close();
        }
    }


    /**
     * Legacy counterpart of handleGnssStatus: it reads a fresh GpsStatus snapshot, stores it in
     * the tracker and posts a GnssStatusEvent. It relies on start() having already set
     * locationManager. Passing null to getGpsStatus makes the platform allocate a new GpsStatus
     * object.
     */
    public void dispatchGpsStatus() {
        GpsTracker locationUnified = service.getLocationUnified();
        if (locationUnified == null) {
            logger.log(TAG, Log.DEBUG, "locationUnified NULL");
            return;
        }
        //noinspection deprecation
        locationUnified.updateSatellitesLegacy(locationManager.getGpsStatus(null));
        postGnssStatusEvent();
    }


    /**
     * Starts location listeners
     * Sends extra commands to GPS subsystem
     *
     * @return always false
     */
    @SuppressWarnings("all")
    public boolean start() {
        // Looked up once, so repeated start() calls reuse the same manager.
        if (locationManager == null) {
            locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
        }
        // request location
        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // not granted
            logger.log(TAG, Log.INFO, "!ACCESS_FINE_LOCATION");
        }

        // The permission result above is only logged, and registration goes ahead anyway, with
        // each call catching its own SecurityException. Android N is API level 24.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            // do gps status listener
            // create listener
            if (gpsStatusListener == null) {
                // stopListeners keeps listener objects across stop/start cycles, so they are
                // created only when absent.
                gpsStatusListener = new GpsStatusAdapter(this);
            }
            // register listener
            if (!locationManager.addGpsStatusListener(gpsStatusListener)) {
                logger.log(TAG, Log.VERBOSE, "addGpsStatusListener(listenerGpsStatus) failed");
            }
        } else {
            // create and register listener
            if (gnssStatusCallback == null) {
                gnssStatusCallback = new GnssCallbackAdapter(this);
            }
            // Any exception from this call, not only SecurityException, is logged at debug, and
            // the rest of start() still runs.
            try {
                if (!locationManager.registerGnssStatusCallback(gnssStatusCallback)) {
                    logger.log(TAG, Log.VERBOSE, "registerGnssStatusCallback(listenerGnssStatus) failed");
                }
            } catch (Exception e) {
                logger.log(TAG, Log.DEBUG, e);
            }
        }

        // create and register location listener
        if (locationListener == null) {
            locationListener = new LocationUpdateListener(this);
        }
        try {
            // A minimum time of 0 ms and a minimum distance of 0 m ask for every fix the GPS
            // provider produces.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } catch (SecurityException se) {
            logger.log(TAG, Log.INFO, "!ACCESS_FINE_LOCATION");
        }

        if (nmeaListener == null) {
            nmeaListener = new NmeaAdapter(this);
        }

        try {
            // A false return is only logged at verbose, and start() continues.
            if (!locationManager.addNmeaListener(nmeaListener)) {
                logger.log(TAG, Log.VERBOSE, "addNmeaListener(listenerNmea)");
            }
        } catch (SecurityException secex) {
            logger.log(TAG, Log.INFO, "!ACCESS_FINE_LOCATION");
        }

        // EXTRA COMMANDS
        logger.log(TAG, Log.INFO, "Injecting GNSS XTRA and TIME");
        try {
            // Both extra commands are tried in turn, and a false return from the first does not
            // stop the second. Only a SecurityException skips the rest of the block.
            if (!locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null)) {
                logger.log(TAG, Log.DEBUG, "force_xtra_injection failed");
            }
            if (!locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", null)) {
                logger.log(TAG, Log.DEBUG, "force_time_injection failed");
            }
        } catch (SecurityException se) {
            logger.log(TAG, Log.INFO, "!ACCESS_FINE_LOCATION");
        }

        // try using a cached fix
        try {
            // A cached fix, if there is one, goes to the tracker at once, so the tracker holds a
            // position before the first live update. Unlike handleLocation, this posts no
            // LocationEvent.
            Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (l != null) {
                GpsTracker locationUnified = this.service.getLocationUnified();
                if (locationUnified == null) {
                    logger.log(TAG, Log.DEBUG, "locationUnified NULL");
                } else {
                    locationUnified.submitLocation(l);
                }
            }
        } catch (SecurityException se) {
            logger.log(TAG, Log.INFO, "!ACCESS_FINE_LOCATION");
        }

        // The parser is created only after every registration above has been attempted.
        nmeaHandler = new NmeaParser(this);

        return false;
    }

    /**
     * Removes any active listeners, does not discard listener instances or perform cleanup
     */
    public void stopListeners() {
        // start() is the only place locationManager is set, so if it never ran nothing is
        // registered.
        if (locationManager == null) {
            return;
        }
        // remove all listeners

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            if (this.gpsStatusListener != null) {
                //noinspection deprecation
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
        } else {
            if (this.gnssStatusCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            }
        }
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (nmeaListener != null) {
            locationManager.removeNmeaListener(nmeaListener);
        }
    }

    /**
     * If the service has no tracker yet, the snapshot is dropped and no event is posted.
     */
    public void handleGnssStatus(GnssStatus gnssStatus) {
        GpsTracker locationUnified = this.service.getLocationUnified();
        if (locationUnified == null) {
            logger.log(TAG, Log.DEBUG, "locationUnified NULL");
            return;
        }
        locationUnified.updateSatellites(gnssStatus);
        postGnssStatusEvent();
    }

    /**
     * Each fix that reaches the tracker posts a LocationEvent, which ServiceEventForwarder turns
     * into a broadcast with msgType 3.
     */
    public void handleLocation(Location loc) {
        GpsTracker locationUnified = this.service.getLocationUnified();
        if (locationUnified == null) {
            logger.log(TAG, Log.DEBUG, "locationUnified NULL");
            return;
        }
        locationUnified.submitLocation(loc);
        postLocationEvent();
    }

    /**
     * logNmea runs even before start() has created the parser. Sentences are dropped while no
     * tracker exists.
     */
    public void handleNmeaSentence(String nmeaSentence) {
        GpsTracker locationUnified = this.service.getLocationUnified();
        if (locationUnified == null) {
            logger.log(TAG, Log.DEBUG, "locationUnified NULL");
            return;
        }
        if(nmeaHandler != null)
        nmeaHandler.parseSentence(locationUnified, nmeaSentence);
        locationUnified.logNmea(nmeaSentence);
    }

    /**
     * Marker events whose bundle field is left unset; they only signal that the tracker has
     * changed.
     */
    public static class LocationEvent extends BundleEvent {
    }

    public static class GnssStatusEvent extends BundleEvent {
    }
}
