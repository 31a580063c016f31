package com.valnovia.btgps.service.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.valnovia.btgps.service.CompassSensor;

/**
 * Forwards both sensor callbacks to the CompassSensor. The Sensor argument is dropped, so the
 * compass cannot tell which sensor reported.
 */
public class SensorListenerAdapter implements SensorEventListener {
    CompassSensor compass;

    public SensorListenerAdapter(CompassSensor compass) {
        this.compass = compass;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        compass.onAccuracyChanged(accuracy);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        compass.onSensorChanged(event);
    }
}
