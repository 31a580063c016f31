package com.valnovia.btgps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service on boot when the onBootStart setting is enabled.
 */
public class OnBootListener extends BroadcastReceiver {
    static final Logger logger = new Logger();
    private Settings settings;

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.setLogLevel(3);
        settings = new Settings(logger, null, context); // no service instance here, only the context
        if (settings.getBoolean("onBootStart", false)) {
            logger.log(4, "onBoot BTGPS enabled");
            context.startService(new Intent(context, ServiceShell.class));
        } else {
            logger.log(4, "onBoot BTGPS not enabled");
        }
    }

}
