/*
 * At boot, reads the pref_onboot_enable flag from LocalStore and, when it is true, starts
 * ServiceMain with a state_toggle request. It uses startForegroundService or startService
 * depending on the API level.
 */
package com.valnovia.btgps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.util.LocalStore;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.util.Preferences;

/**
 * Starts the service on boot when the pref_onboot_enable setting is enabled.
 */
public class OnBootListener extends BroadcastReceiver {
    static final Logger logger = new Logger(3);
    private final String tag = OnBootListener.class.getName();
    private Preferences settings;

    @Override
    public void onReceive(Context context, Intent intent) {
        settings = new LocalStore(); // the service's store, read before the service runs
        settings.init(context, logger);
        // A missing setting reads as false, so boot start stays off until the setting is turned
        // on. The store is closed right after this single read.
        boolean onBoot = settings.getBoolean("pref_onboot_enable", false);
        settings.close();
        if (onBoot) {
            logger.log(tag, 4, "onBoot BTGPS enabled");
            // the request the widget sends: with nothing listening, it puts the Bluetooth server up
            Intent start = new Intent(context, ServiceMain.class).putExtra("req_type", "state_toggle");
            // from a broadcast, API 26 and later start a service only as a foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(start);
            } else {
                context.startService(start);
            }
        } else {
            logger.log(tag, 4, "onBoot BTGPS not enabled");
        }
    }

}
