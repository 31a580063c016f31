/*
 * Passes every received intent, with its context, to the BluetoothController given at
 * construction; with a null controller it only logs a debug line and drops the intent.
 */
package com.valnovia.btgps.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valnovia.btgps.service.bluetooth.BluetoothController;

public class ControllerReceiver extends BroadcastReceiver {

    public final String tag = ControllerReceiver.class.getName();
    private final BluetoothController controller;

    public ControllerReceiver(BluetoothController controller) {
        this.controller = controller;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (controller == null) {
            Log.d(tag, "controller NULL");
            return;
        }
        controller.onReceive(context, intent);
    }
}
