/*
 * Picks one heading source from the device's sensors and feeds its readings into the shared
 * location tracker. startCompass gets the sensor manager and a listener adapter, then tries the
 * rotation vector, the geomagnetic rotation vector and finally the magnetometer plus accelerometer
 * pair, and records the first that registers in compassMode. The adapter passes events back to
 * onSensorChanged and onAccuracyChanged, which write into the tracker held by the service's data
 * manager and post a CompassUpdateEvent on the default EventBus. unregisterCompassListeners pauses
 * delivery but keeps the adapter for a later start, and releaseCompass also drops it.
 */
package com.valnovia.btgps.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.Log;

import com.valnovia.btgps.service.listeners.SensorListenerAdapter;
import com.valnovia.btgps.util.Logger;

import org.greenrobot.eventbus.EventBus;

public class CompassSensor {
    /**
     * Which source startCompass registered: 1 rotation vector, 2 geomagnetic rotation vector, 3
     * magnetometer plus accelerometer. It stays 0 until the first successful start, so
     * onSensorChanged drops every event before then.
     */
    private int compassMode;
    SensorManager sensorManager;
    SensorListenerAdapter sensorListener;
    public final String tag = CompassSensor.class.getName();
    private Logger logger;
    private Context appContext;
    private ServiceMain service;

    CompassSensor(ServiceMain service) {
        this.logger = service.getLogger();
        this.appContext = service.getContext();
        this.service = service;
    }

    /**
     * Adds no fields beyond what BundleEvent defines; posting it only signals that the tracker's
     * compass values changed.
     */
    public static class CompassUpdateEvent extends BundleEvent {};

    private void publishCompassUpdate() {
        EventBus.getDefault().post(new CompassUpdateEvent());
    }

// sensor stuff

    private boolean registerMagneticAndAccelerometer() {
        // Both sensors must exist before anything is registered, so a device with only one of them
        // gets false with no side effects.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            boolean registered = true;
            // A heading needs both sensors, so this succeeds only if both register. Otherwise both
            // are unregistered.
            registered &= sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            // &= does not short-circuit, so the accelerometer registration is tried even when the
            // magnetometer one failed; the cleanup below then removes whichever one did succeed.
            registered &= sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            if (!registered) {
                // clean up
                sensorManager.unregisterListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
                sensorManager.unregisterListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            }
            return registered;
        } else {
            return false;
        }
    }

    private boolean registerGeomagneticRotation() {
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) == null) {
            return false;
        }
        boolean registered = false;
        // registered starts false, so after |= it equals registerListener's result.
        registered |= sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST);
        return registered;
    }

    private boolean registerRotationVector() {
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) {
            return false;
        }
        boolean registered = false;
        registered |= sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST);
        return registered;
    }

    public void releaseCompass() {
        // unregister receivers
        unregisterCompassListeners();
        // clear references
        sensorListener = null;
    }

    public boolean startCompass() {
        // The adapter is reused across stop and start cycles; only releaseCompass nulls it, and
        // the next start then creates a new one here.
        if (sensorListener == null) sensorListener = new SensorListenerAdapter(this);
        if (sensorManager == null) {
            sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        }
        // try virtual sensor first
        if (registerRotationVector()) {
            compassMode = 1;
            logger.log(tag, Log.DEBUG, "Compass TYPE_ROTATION_VECTOR");
            return true;
        }
        if (registerGeomagneticRotation()) {
            compassMode = 2;
            logger.log(tag, Log.DEBUG, "Compass TYPE_GEOMAGNETIC_ROTATION_VECTOR");
            return true;
        }
        // The order of these checks sets priority: the first source that registers wins and later
        // ones are not tried, so this pair is used only when neither rotation vector type
        // registers.
        if (registerMagneticAndAccelerometer()) {
            compassMode = 3;
            logger.log(tag, Log.DEBUG, "Compass TYPE_MAGNETIC_FIELD & TYPE_ACCELEROMETER");
            return true;
        }
        // Returns false with nothing newly registered and compassMode left unchanged.
        logger.log(tag, Log.DEBUG, "Compass not available");
        return false;
    }

    public void unregisterCompassListeners() {
        // Unregisters the adapter from all its sensors in one call; a no-op before the first
        // startCompass.
        if (sensorListener != null && sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    ///// sensor listening

    public void onAccuracyChanged(int accuracy) {
        // Accuracy reports from any registered sensor go to the same tracker field, so the latest
        // report wins.
        GpsTracker gt = service.getDataManager().getLocationUnified();
        if (gt == null) return; // setup didnt run yet
        gt.setCompassAccuracy(accuracy);
    }

    public void onSensorChanged(SensorEvent event) {
        GpsTracker gt = service.getDataManager().getLocationUnified();
        if (gt == null) return; // setup didnt run yet
        // Events from sensors that do not match the current compassMode are dropped without
        // publishing.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR || event.sensor.getType() == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
            if (compassMode == 1 || compassMode == 2) {
                gt.setRotationVector(event.values);
                publishCompassUpdate();
            }
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (compassMode == 3) {
                // In mode 3 the accelerometer and magnetometer arrive as separate events, and each
                // reading publishes its own update.
                gt.setGravity(event.values);
                publishCompassUpdate();
            }
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            if (compassMode == 3) {
                gt.setGeomagnetic(event.values);
                publishCompassUpdate();
            }
        }
    }

}
