/*
 * Drives a home-screen toggle widget with a single image button. A tap sends the imgbtn1click
 * broadcast back to this provider, which starts WidgetToggleService with req_type 1. ServiceShell
 * sends buttonOn and buttonOff broadcasts that switch the button image on every placed widget.
 * onUpdate sets the tap action on each widget and then starts WidgetToggleService without extras.
 */
package com.valnovia.btgps;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetToggleProvider extends AppWidgetProvider {
    Logger logger = new Logger();

    public WidgetToggleProvider() {
        logger.setLogLevel(3);
        logger.trace(5);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        logger.trace(5);
        updateWidgets(context, appWidgetManager, appWidgetIds);
        // Runs after every widget update, starting WidgetToggleService without the req_type extra.
        refreshToggleService(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Button taps arrive here as the imgbtn1click broadcast that createClickIntent set up.
        if ( "imgbtn1click".equals(intent.getAction() ) ) {
            startToggleService(context);
        } else if ( "buttonOff".equals(intent.getAction() ) ) {
            setButtonOff(context, intent);
        } else if ( "buttonOn".equals(intent.getAction() ) ) {
            setButtonOn(context, intent);
        }
        // Passes every intent on so that standard widget broadcasts still reach onUpdate; the
        // custom actions match none of them.
        super.onReceive(context, intent);
    }


    @SuppressWarnings("deprecation")
    private void setButtonOff(Context context, Intent intent) {
        logger.trace(5);
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_default);
        views.setInt(R.id.imageButton1, "setBackgroundResource",  R.drawable.sw_off);
        // These views replace the widget's whole layout, so the tap action is set again.
        views.setOnClickPendingIntent(R.id.imageButton1, createClickIntent(context, "imgbtn1click"));
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Updating by ComponentName applies these views to every placed instance of this widget.
        appWidgetManager.updateAppWidget(new ComponentName(context.getPackageName(), WidgetToggleProvider.class.getName()), views);
    }

    @SuppressWarnings("deprecation")
    private void setButtonOn(Context context, Intent intent) {
        logger.trace(5);
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_default);
        views.setInt(R.id.imageButton1, "setBackgroundResource",  R.drawable.sw_on);
        // These views replace the widget's whole layout, so the tap action is set again.
        views.setOnClickPendingIntent(R.id.imageButton1, createClickIntent(context, "imgbtn1click"));
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        appWidgetManager.updateAppWidget(new ComponentName(context.getPackageName(), WidgetToggleProvider.class.getName()), views);
    }



    private PendingIntent createClickIntent(Context context, String toggle) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(toggle);
        // Request code 0 and no flags, so every call for the same action returns the same
        // PendingIntent, shared by all widget instances.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private void startToggleService(Context context) {
        // req_type 1 is added only for taps; refreshToggleService starts the same service with no
        // extra.
        context.startService(new Intent(context, WidgetToggleService.class).putExtra("req_type", 1 ));
    }

    private void refreshToggleService(Context context) {
        context.startService(new Intent(context, WidgetToggleService.class));
    }

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_default);

            // Only the tap action is set here; the button image comes from the buttonOn and
            // buttonOff broadcasts.
            views.setOnClickPendingIntent(R.id.imageButton1, createClickIntent(context, "imgbtn1click"));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
