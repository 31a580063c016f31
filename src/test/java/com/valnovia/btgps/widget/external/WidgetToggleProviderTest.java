/*
 * Plays the home screen and the system around WidgetToggleProvider. An update broadcast gives
 * widget 7 its views, and a click on its first button asks for ServiceMain with req_type
 * state_toggle; the test runs that start itself on one service instance. ServiceMain answers with
 * a btn1_on or btn1_off broadcast addressed to the provider, which the test waits for after each
 * step. The first click turns the Bluetooth server on and the second turns it off.
 */
package com.valnovia.btgps.widget.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valnovia.btgps.R;
import com.valnovia.btgps.service.ServiceMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetToggleProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ServiceMain> service;

    /** Does the phone's part: runs the start that the widget asked for on the one ServiceMain. */
    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceMain.class.getName(), started.getComponent().getClassName());
        assertEquals("state_toggle", started.getStringExtra("req_type"));
        // Created once and reused, so the second click toggles the same service the first click
        // started.
        if (service == null) service = Robolectric.buildService(ServiceMain.class, started).create();
        service.withIntent(started).startCommand(0, 1);
    }

    /** Waits for the widget state broadcast that ServiceMain sends once the server has changed. */
    private void awaitBroadcast(String action) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, draining the main looper each time so queued
        // broadcasts are sent.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                if (action.equals(intent.getAction())) {
                    // The broadcast must name the provider as its component, not just carry the
                    // action.
                    assertEquals(WidgetToggleProvider.class.getName(), intent.getComponent().getClassName());
                    sent.clear();
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void clicksToggleTheBluetoothServer() throws InterruptedException {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ComponentName provider = new ComponentName(app, WidgetToggleProvider.class);
        // Binds widget id 7 to the provider so the shadow manager keeps its views for getViewFor.
        shadowOf(manager).bindAppWidgetId(7, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
        shadowOf(Looper.getMainLooper()).idle();
        View button = shadowOf(manager).getViewFor(7).findViewById(R.id.widget_btn1);
        assertTrue(button.hasOnClickListeners());
        awaitBroadcast("com.valnovia.btgps.widget.btn1_off"); // service not running yet

        // The click asks for ServiceMain to start; idling lets that start be recorded before
        // runStartedService reads it.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        awaitBroadcast("com.valnovia.btgps.widget.btn1_on");
        // A btn1_on broadcast must mean the Bluetooth server is really listening.
        assertTrue(service.get().getBtController().isListening());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        awaitBroadcast("com.valnovia.btgps.widget.btn1_off");
    }
}
