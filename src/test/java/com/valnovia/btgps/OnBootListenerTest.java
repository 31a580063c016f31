/*
 * Checks that a boot-completed broadcast starts ServiceMain only after the boot preference is
 * stored, and that the started service then listens over Bluetooth and runs in the foreground.
 */
package com.valnovia.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.util.LocalStore;
import com.valnovia.btgps.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnBootListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the broadcast, idles so the receiver runs, and returns the service start it requested,
     * or null if there was none.
     */
    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsServiceOnlyWhenPreferenceIsSet() {
        // With nothing stored, the broadcast starts no service.
        assertNull(boot());

        // The preference is written, applied and the store closed before the second broadcast
        // reads it.
        LocalStore store = new LocalStore();
        store.init(app, new Logger(5));
        store.putBoolean("pref_onboot_enable", true);
        store.applyEnabled(true);
        store.close();
        Intent started = boot();
        assertEquals(ServiceMain.class.getName(), started.getComponent().getClassName());

        // the phone's part: the one ServiceMain runs the start that the boot broadcast asked for
        ServiceMain service = Robolectric.buildService(ServiceMain.class, started)
                .create().startCommand(0, 1).get();
        // Lets the work posted during startCommand run before listening and the foreground
        // notification are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getBtController().isListening());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
