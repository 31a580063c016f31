/*
 * A SERVICE_START broadcast reaches the app's receiver, which starts ServiceMain with the action
 * in EXT_INTENT_TYPE. On an install with no license, that start must leave the Bluetooth server
 * not listening and the service out of the foreground.
 */
package com.valnovia.btgps.service.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valnovia.btgps.service.ServiceMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteIntentReceiverTest {

    @Test
    public void serviceStartFromUnpaidInstallIsRefused() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.valnovia.btgps.intent.action.SERVICE_START"));
        shadowOf(Looper.getMainLooper()).idle();
        // This is null if the receiver started no service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.valnovia.btgps.intent.action.SERVICE_START", started.getStringExtra("EXT_INTENT_TYPE"));

        ServiceMain service = Robolectric.buildService(ServiceMain.class, started).create().startCommand(0, 1).get();
        // Gives the service's background work time to post back before the main looper is drained.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.getBtController().isListening());
        assertFalse(ServiceMain.isServiceForeground(app));
    }
}
