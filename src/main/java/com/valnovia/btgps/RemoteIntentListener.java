/*
 * Receives the app's public control actions and turns them into work for ServiceShell. Start,
 * discoverable start and stop are passed on as an EXT_INTENT_TYPE extra; stop goes through
 * MainServiceBinder instead when the service is already bound. The two broadcast-event actions
 * switch the intentBroadcastEvents setting, and full stop ends the process. Every receive builds a
 * fresh Settings, so nothing carries over between broadcasts.
 */
package com.valnovia.btgps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class RemoteIntentListener extends BroadcastReceiver {
    static final Logger logger = new Logger();
    private Settings settings;


    @Override
    public void onReceive(Context context, Intent intent) {
        logger.setLogLevel(3);
        settings = new Settings(logger, null, context); // no service instance here, only the context
        logger.setLogLevel(5);

        logger.log(5, "RemoteIntentListener Fired");
        // Intents with no action are dropped before any dispatch.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // Action strings must match exactly; any other action is only logged.
        if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.SERVICE_START")) {
            startService(context, intent);
        } else if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.SERVICE_START_BT")) {
            startServiceBluetooth(context, intent);
        } else if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.SERVICE_STOP")) {
            stopService(context, intent);
        } else if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.SERVICE_STOP_FULL")) {
            fullStop(context, intent);
        } else if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.BROADCAST_EVENTS_ENABLE")) {
            enableBroadcastEvents(context, intent);
        } else if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.BROADCAST_EVENTS_DISABLE")) {
            disableBroadcastEvents(context, intent);
        } else {
            logger.log(2, "Unhandled Intent Action: " + intent.getAction());
            logger.log(2, "Refer to documentation for a list of available actions or contact support.");
        }
    }

    private void enableBroadcastEvents(Context context, Intent intent) {
        // ServiceShell checks this flag, together with licensed mode, before it sends its service
        // and Bluetooth event broadcasts.
        settings.putBoolean("intentBroadcastEvents", true);
        settings.save(false);
        logger.log(3, "Broadcast Events: Enabled");
    }

    private void disableBroadcastEvents(Context context, Intent intent) {
        settings.putBoolean("intentBroadcastEvents", false);
        settings.save(false);
        logger.log(3, "Broadcast Events: Disabled");
    }


    private void startService(Context context, Intent intent) {
        logger.log(5, "Starting service");
        Intent service = new Intent(context, ServiceShell.class);
        // ServiceShell.parseStartType turns this value into a start. In free mode it refuses every
        // external value, this one included.
        service.putExtra("EXT_INTENT_TYPE", "com.valnovia.btgps.intent.action.SERVICE_START");
        context.startService(service);
    }

    private void startServiceBluetooth(Context context, Intent intent) {
        logger.log(5, "Starting service discoverable");
        Intent service = new Intent(context, ServiceShell.class);
        // Mapped to start type 4, which also asks the user to make the device discoverable.
        service.putExtra("EXT_INTENT_TYPE", "com.valnovia.btgps.intent.action.SERVICE_START_BT");
        context.startService(service);
    }

    private void stopService(Context context, Intent intent) {
        logger.log(5, "Stopping service");
        IBinder iBinder = null;
        Intent service = new Intent(context, ServiceShell.class);
        // peekService neither starts nor binds the service. It returns a binder only when the
        // service is already bound, otherwise null.
        iBinder = peekService(context, service);
        if (iBinder == null) {
            logger.log(5, "IBinder NULL, sending SERVICE_STOP to service onStartCommand");
            service.putExtra("EXT_INTENT_TYPE", "com.valnovia.btgps.intent.action.SERVICE_STOP");
            // If the service is not running, this creates it just to deliver the stop.
            // onStartCommand then returns at case 3 without starting tracking.
            context.startService(service);
        } else {
            // ServiceShell.onBind hands out its MainServiceBinder, which is why this cast matches
            // the returned binder.
            MainServiceBinder mainServiceBinder = (MainServiceBinder) iBinder;
            if (mainServiceBinder.isRunning()) {
                mainServiceBinder.stopTracking();
            } else {
                logger.log(5, "Service foreground already stopped");
            }
        }
    }

    private void fullStop(Context context, Intent intent) {
        logger.log(5, "FULL STOP!");
        // Ends the whole process at once, worker threads included, without running stopTracking or
        // onDestroy.
        System.exit(0);
    }

}
