package com.valnovia.btgps.service.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.valnovia.btgps.service.CompassSensor;

/**
 * Forwards both sensor callbacks to the CompassSensor. The Sensor argument is dropped, so the
 * service cannot tell which sensor reported.
 */
public class SensorListenerAdapter implements SensorEventListener {
    CompassSensor service;

    public SensorListenerAdapter(CompassSensor service) {
        this.service = service;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        service.onAccuracyChanged(accuracy);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        service.onSensorChanged(event);
    }
}
