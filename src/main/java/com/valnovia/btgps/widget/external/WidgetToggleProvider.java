/*
 * Home-screen widget with one button that starts or stops ServiceMain and shows its state. On
 * update it binds the button to a broadcast back to this provider, then asks for the current
 * state. If ServiceMain is not running, the provider broadcasts the off action to itself.
 * Otherwise it starts the service with a state request. onReceive turns a click into a toggle
 * request and the on and off actions into a background change on every widget of this provider.
 */
package com.valnovia.btgps.widget.external;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.valnovia.btgps.R;
import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.util.Logger;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetToggleProvider extends AppWidgetProvider {

    public WidgetToggleProvider() {
        new Logger(Log.WARN);
    }

    /**
     * Scans all running services for ServiceMain by class name and returns its started flag; false
     * when it is absent.
     */
    static boolean isServiceRunning(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceMain.class.getName().equals(service.service.getClassName())) {
                return service.started;
            }
        }
        return false;
    }

    /**
     * The explicit target makes the broadcast reach this provider's onReceive; pending intents
     * differ by action, so each action gets its own.
     */
    private PendingIntent buildActionIntent(Context context, String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, WidgetToggleProvider.class).setAction(action), 0);
    }

    /**
     * One RemoteViews per widget id, each carrying the click pending intent; an empty id array
     * binds nothing.
     */
    private void bindClickHandlers(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_toggle_main);
            views.setOnClickPendingIntent(R.id.widget_btn1, buildActionIntent(context, "imgbtn1click"));
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private void requestServiceState(Context context) {
        // A stopped service cannot report its state, so the off look is set through this
        // provider's own broadcast.
        if (!isServiceRunning(context)) {
            //set off manually
            context.sendBroadcast(new Intent(context, WidgetToggleProvider.class).setAction("com.valnovia.btgps.widget.btn1_off"));
        } else {
            Intent i = new Intent(context, ServiceMain.class);
            i.putExtra("req_type", "state_req");
            // From API 26 on, starting a service from the background needs startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }
    }

    private void setButtonOff(Context context, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_toggle_main);
        // Updates every widget of this provider at once, found by component name rather than by
        // id.
        views.setInt(R.id.widget_btn1, "setBackgroundResource", R.drawable.btn_circle);
        ComponentName componentName = new ComponentName(context.getPackageName(), WidgetToggleProvider.class.getName());
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, views);
    }

    private void setButtonOn(Context context, Intent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_toggle_main);
        views.setInt(R.id.widget_btn1, "setBackgroundResource", R.drawable.btn_circle_active);
        ComponentName componentName = new ComponentName(context.getPackageName(), WidgetToggleProvider.class.getName());
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, views);
    }

    private void toggleService(Context context) {
        if (!isServiceRunning(context)) {
            // A stopped service is started the foreground-capable way on API 26 and up; a running
            // one only needs startService to deliver the toggle request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ServiceMain.class).putExtra("req_type", "state_toggle"));
            } else {
                context.startService(new Intent(context, ServiceMain.class).putExtra("req_type", "state_toggle"));
            }
        } else {
            context.startService(new Intent(context, ServiceMain.class).putExtra("req_type", "state_toggle"));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // An action-less broadcast cannot match a case, and switching on a null string would
        // throw.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "imgbtn1click":
                toggleService(context);
                break;
            case "com.valnovia.btgps.widget.btn1_on":
                setButtonOn(context, intent);
                break;
            case "com.valnovia.btgps.widget.btn1_off":
                setButtonOff(context, intent);
                break;
            // Other actions, including the widget update broadcasts that the base class already
            // dispatched, fall here and are ignored.
            default:
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        bindClickHandlers(context, appWidgetManager, appWidgetIds);
        requestServiceState(context);
    }
}
