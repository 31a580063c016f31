/*
 * Subscribes to EventBus events from the Bluetooth, network, licensing, compass, pressure and GPS
 * classes and re-sends each as an Android Bundle through ServiceMain.broadcastBundle. Every bundle
 * gets an integer msgType key that tells receivers what kind of message it is. Pass-through
 * handlers reuse the sender's bundle and only add msgType. The compass, location, pressure and
 * satellite handlers build a new bundle from the current GpsTracker, and drop the event if there
 * is no LocationService or tracker. register() also sets the logger used by onEventBtClientStatus.
 */
package com.valnovia.btgps.service;

import android.os.Bundle;
import android.util.Log;
import com.valnovia.btgps.service.bluetooth.BluetoothController;
import com.valnovia.btgps.service.licensing.LicenseManager;
import com.valnovia.btgps.service.protocol.ConnectionManager;
import com.valnovia.btgps.util.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Hook into EventBus based events from other classes
 * Forwards received events to Android Framework
 */
public class ServiceEventForwarder {

    private final ServiceMain service;
    private Logger logger;
    public final String TAG = ServiceEventForwarder.class.getName();

    public ServiceEventForwarder(final ServiceMain sm) {
        this.service = sm;
    }

    /**
     * The isRegistered guard makes repeated calls harmless, since EventBus throws when the same
     * subscriber is registered twice.
     */
    public void register() {
        this.logger = service.getLogger();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * The same guard lets unregister be called when the forwarder is not registered.
     */
    public void unregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    //   ____________ _    ___     _______ _   _ _______ _____
    //  |  ____/ __ \ |  | \ \   / / ____| \ | |__   __/ ____|
    //  | |__ | |  | | |  | |\ \_/ / |  __|  \| |  | | | (___
    //  |  __|| |  | | |  | | \   /| | |_ | . ` |  | |  \___ \
    //  | |___| |__| | |__| |  | | | |__| | |\  |  | |  ____) |
    //  |______\____/ \___/   |_|  \_____|_| \_|  |_| |_____/
    //

    @Subscribe
    public void onEventBtClientStatus(BluetoothController.ClientInfoEvent event) {
        logger.log(TAG, Log.WARN, "onEventBtClientStatus");
        // The event's own Bundle object is changed in place and then forwarded. Pass-through
        // msgType values are 12 for client info, 11 for radio state, 10 for server state and 5 for
        // network server state.
        Bundle b = event.bundle;
        b.putInt("msgType", 12);
        this.service.broadcastBundle(b);
    }


    @Subscribe
    public void onEventBtRadioState(BluetoothController.StatusEvent event) {
        Bundle b = event.bundle;
        b.putInt("msgType", 11);
        this.service.broadcastBundle(b);
    }

    @Subscribe
    public void onEventBtServerStatus(BluetoothController.ServerStateEvent event) {
        Bundle b = event.bundle;
        b.putInt("msgType", 10);
        this.service.broadcastBundle(b);
    }

    /**
     * Each field is added only when the tracker marks it set or valid, so receivers must treat a
     * missing key as unknown.
     */
    @Subscribe
    public void onEventCompass(CompassSensor.CompassUpdateEvent event) {
        // If the service or the tracker is missing, nothing is broadcast for this compass update.
        LocationService ls = service.getDataManager();
        if (ls == null) return;
        GpsTracker locationUnified = ls.getLocationUnified();
        if (locationUnified == null) return;
        Bundle b = new Bundle();
        b.putInt("msgType", 1);
        // if heading is set
        if (locationUnified.isHeadingSet()) {
            b.putFloat("m_compass_hdg", locationUnified
                    .getMagneticHeading());
        }
        // if true heading is valid
        if (locationUnified.isHeadingValid()) {
            b.putFloat("m_compass_hdt", locationUnified
                    .getTrueHeading());
        }
        // if declination is valid
        if (locationUnified.isDeclinationValid()) {
            b.putFloat("m_compass_dev", locationUnified
                    .getDeclination());
        }
        // if bearing valid
        if (locationUnified.hasBearing()) {
            b.putFloat("m_compass_bear", locationUnified
                    .getBearing());
        }
        // if compass accuracy set
        if (locationUnified.hasCompassAccuracy()) {
            b.putInt("m_compass_acc", locationUnified
                    .getCompassAccuracy());
        }
        service.broadcastBundle(b);
    }

    @Subscribe
    public void onEventLicensingManager(LicenseManager.LicenseEvent event) {
        // build message
        Bundle b = new Bundle();
        // License data is nested under m_lic_ebundle rather than merged in. It is left out when
        // the event has no bundle, so a msgType 100 message can arrive carrying only its type.
        b.putInt("msgType", 100);
        Bundle eventBundle = event.bundle;
        if (eventBundle != null) {
            b.putBundle("m_lic_ebundle", eventBundle);
        }
        service.broadcastBundle(b);
    }

    @Subscribe
    public void onEventLocation(GpsProvider.LocationEvent event) {
        // return if data manager is null
        LocationService ls = service.getDataManager();
        if (ls == null) return;
        GpsTracker loc = ls.getLocationUnified();
        if (loc == null) return;
        Bundle b = new Bundle();
        // When the tracker has no location, the broadcast carries only msgType 3.
        b.putInt("msgType", 3);
        // if primary location group set, update fields
        if (loc.hasLocation()) {
            // position
            if (loc.hasLocation()) {
                b.putDouble("m_loc_lat", loc.getLatitude());
                b.putDouble("m_loc_long", loc.getLongitude());
            }
            // altitude
            if (loc.hasAltitude()) {
                b.putDouble("m_loc_alt", loc.getAltitude());
            }
            // horizontal accuracy
            if (loc.hasAccuracy()) {
                // estimated horizontal accuracy
                b.putFloat("m_loc_accur", loc.getAccuracy());
            }
            // speed
            if (loc.hasSpeed()) {
                b.putFloat("m_loc_spd", loc.getSpeed());
            }

            // pick DOP values by the dop mode preference
            int dopMode = service.getLocalStore().getInt("prefs_global_settings_dop_mode", 0);
            // The DOP source depends on the preference. With 0, which is also the default when the
            // preference is unset, getDop() is sent. With 1, getComputedDop() is sent. Any other
            // value, such as 2, leaves m_loc_dopa out.
            switch (dopMode) {
                case 0:
                    b.putDoubleArray("m_loc_dopa", loc.getDop());
                    break;
                case 1:
                    b.putDoubleArray("m_loc_dopa", loc.getComputedDop());
                    break;
            }

        }
        service.broadcastBundle(b);
    }


    @Subscribe
    public void onEventNetworkServerStatus(ConnectionManager.ServerEvent event) {
        Bundle b = event.bundle;
        b.putInt("msgType", 5);
        this.service.broadcastBundle(b);
    }

    @Subscribe
    public void onEventPressure(PressureSensor.PressureEvent event) {
        // return if data manager is null
        LocationService ls = service.getDataManager();
        if (ls == null) return;
        GpsTracker loc = ls.getLocationUnified();
        if (loc == null) return;
        Bundle b = new Bundle();
        // Pressure messages use msgType 2.
        b.putInt("msgType", 2);
        // m_press is sent only when hasPressure() holds. It carries the value PressureSensor
        // stores through setPressure.
        if (loc.hasPressure()) {
            b.putFloat("m_press", loc.getPressure());
        }
        service.broadcastBundle(b);
    }

    @Subscribe
    public void onEventSatellite(GpsProvider.GnssStatusEvent event) {
        // return if data manager is null
        LocationService ls = service.getDataManager();
        if (ls == null) return;
        GpsTracker loc = ls.getLocationUnified();
        if (loc == null) return;
        Bundle b = new Bundle();
        b.putInt("msgType", 4);
        // Satellite messages use msgType 4. Unlike the other tracker-based keys, m_loc_sat is
        // always added, as the list returned by copySatellites().
        b.putParcelableArrayList("m_loc_sat", loc.copySatellites());
        service.broadcastBundle(b);
    }

}
