package com.valnovia.btgps.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import com.valnovia.btgps.service.listeners.SensorEventForwarder;
import org.greenrobot.eventbus.EventBus;

/**
 * Feeds pressure sensor readings into the unified location data
 */
public class PressureSensor {

    private Context context;
    private SensorManager sensorManager;
    private SensorEventForwarder sensorListener;
    ServiceMain service;

    PressureSensor(ServiceMain sm) {
        sm.getLogger();
        this.context = sm.getContext();
        service = sm;
    }

    private void postPressureEvent() {
        EventBus.getDefault().post(new PressureEvent());
    }

    /**
     * release unmanaged resources
     */
    public void release() {
        // optional - can be started again by calling start
        stop();
        // null event forwarder
        sensorListener = null;

    }

    /**
     * Start sensor updates.
     *
     * @return true if started.
     */
    public boolean start() {
        // The forwarder is created once and reused, so stop() unregisters the same instance that
        // was registered.
        if (sensorListener == null) {
            sensorListener = new SensorEventForwarder(this);
        }
        // get sensor manager
        if (sensorManager == null) {
            // Returns false without registering when the device has no pressure sensor.
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        // get and verify our sensor exists
        if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) == null) {
            // sensor is absent
            return false;
        }
        // start updates
        return sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
                SensorManager.SENSOR_DELAY_NORMAL);

    }

    /**
     * Stop and remove updates
     */
    public void stop() {
        // if either sensorListener or sensorManager are null, skip
        if ((sensorListener != null) && (sensorManager != null)) {
            // Both must exist. A stop() before any start() does nothing.
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Called through SensorEventForwarder. Readings are ignored while no tracker exists, and
     * readings from other sensor types are ignored too.
     */
    public void onSensorChanged(SensorEvent event) {
        GpsTracker locationUnified = service.getDataManager().getLocationUnified();
        if (locationUnified == null) return;
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            // TYPE_PRESSURE reports hPa. The reading is divided by 1000, so 1013.25 hPa is stored
            // as 1.01325.
            locationUnified.setPressure(event.values[0] / 1000.f);
            postPressureEvent();
        }
    }

    /**
     * Marker event with no bundle. ServiceEventForwarder reads the value from the tracker.
     */
    public static class PressureEvent extends BundleEvent {
    }
}
