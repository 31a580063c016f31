/*
 * Relays sensor readings to PressureSensor through the SensorEventListener interface.
 */
package com.valnovia.btgps.service.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.valnovia.btgps.service.PressureSensor;

public class SensorEventForwarder implements SensorEventListener {

    PressureSensor pressureSensor;

    public SensorEventForwarder(PressureSensor pressureSensor) {
        this.pressureSensor = pressureSensor;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        pressureSensor.onSensorChanged(event);
    }

    /**
     * Accuracy changes are ignored, so through this forwarder PressureSensor learns of readings
     * only.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
