/*
 * Turns incoming broadcast actions into start requests for ServiceMain, putting the action name in
 * the EXT_INTENT_TYPE extra. The start actions and the two event-toggle actions are always
 * forwarded. The two stop actions are forwarded only when ServiceMain is already started, so a
 * stop broadcast never launches the service. A null intent, a null action or any other action is
 * ignored.
 */
package com.valnovia.btgps.service.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valnovia.btgps.service.ServiceMain;

public class RemoteIntentReceiver extends BroadcastReceiver {


    @SuppressWarnings("deprecation")
    private static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if(ServiceMain.class.getName().equals(service.service.getClassName())) {
                return service.started;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (intent.getAction() == null) return;
        // Each recognised action string is forwarded unchanged as the extra's value.
        if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.SERVICE_START")) {
            startServiceWithAction(context.getApplicationContext(), "com.valnovia.btgps.intent.action.SERVICE_START");
        } else if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.SERVICE_START_BT")) {
            startServiceWithAction(context.getApplicationContext(), "com.valnovia.btgps.intent.action.SERVICE_START_BT");
        } else if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.SERVICE_STOP")) {
            // The running check keeps a stop request from starting a service that is not there.
            if (isServiceRunning(context))
                startServiceWithAction(context.getApplicationContext(), "com.valnovia.btgps.intent.action.SERVICE_STOP");
        } else if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.SERVICE_STOP_FULL")) {
            if (isServiceRunning(context))
                startServiceWithAction(context.getApplicationContext(), "com.valnovia.btgps.intent.action.SERVICE_STOP_FULL");
        } else if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.BROADCAST_EVENTS_ENABLE")) {
            startServiceWithAction(context.getApplicationContext(), "com.valnovia.btgps.intent.action.BROADCAST_EVENTS_ENABLE");
        } else if (intent.getAction().contentEquals("com.valnovia.btgps.intent.action.BROADCAST_EVENTS_DISABLE")) {
            startServiceWithAction(context.getApplicationContext(), "com.valnovia.btgps.intent.action.BROADCAST_EVENTS_DISABLE");
        }

    }

    private void startServiceWithAction(Context context, String action) {
        // Built on the application context passed in by onReceive, so the request does not depend
        // on the receiver's short-lived context.
        final Intent targetService = new Intent(context, ServiceMain.class);
        if (action != null) targetService.putExtra("EXT_INTENT_TYPE", action);
        // A service that is already running gets a plain startService. Otherwise, from Android O
        // on, startForegroundService is used, since background apps there cannot start a service
        // plainly, and the started service must then enter the foreground promptly.
        if (isServiceRunning(context)) {
            context.startService(targetService);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(targetService);
            } else {
                context.startService(targetService);
            }
        }
    }

}
