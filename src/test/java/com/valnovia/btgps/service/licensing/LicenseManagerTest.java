/*
 * Drives ServiceMain's license handling through its binder. A fresh install is unpaid, and a
 * purchase attempt in GoogleBilling2Helper ends without changing that. An unlock code sent to a
 * local LicenseServer comes back refused, and stored licenses with bad signatures are ignored
 * after a restart. A free user's trial stops the TCP NMEA output and sets the expiry flag. License
 * events reach a registered Client as msgType 100 bundles, and the server URL travels in the
 * btgps.license.url system property, which is set before the service starts.
 */
package com.valnovia.btgps.service.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.valnovia.btgps.RemoteService;
import com.valnovia.btgps.RemoteServiceEvents;
import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.standin.LicenseServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The license state as the screens see it through the binder, and the free user's trial. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ServiceMain> controller;

    @After
    public void tearDown() {
        // Cleared so that a later test in the same JVM does not reach a server that has already
        // stopped.
        System.clearProperty("btgps.license.url");
        if (controller != null) controller.destroy();
    }

    @Test
    public void freshInstallIsUnpaidAndAPurchaseWithoutPlayStoreEndsUnpaid() throws Exception {
        RemoteService remote = start();
        assertUnpaid(remote);

        ActivityController<GoogleBilling2Helper> purchase = Robolectric.buildActivity(GoogleBilling2Helper.class,
                new Intent(app, GoogleBilling2Helper.class).putExtra("buy_sku_inapp", "premium")).setup();
        // Polls up to 50 times, 100 ms apart, for the billing activity to finish on its own; the
        // real sleep lets background work post back before each idle.
        for (int i = 0; i < 50 && !purchase.get().isFinishing(); i++) idleFor(100);
        assertTrue(purchase.get().isFinishing());
        assertUnpaid(remote);
    }

    @Test
    public void unlockCodeIsRefusedByTheLicenseServer() throws Exception {
        LicenseServer server = new LicenseServer();
        try {
            // Set before start(), so the service created there is handed this server's URL.
            System.setProperty("btgps.license.url", server.getUrl());
            RemoteService remote = start();
            // Registered before the request, so the answering event cannot be missed.
            Client client = new Client(remote);
            // Returns true even though the code is refused; the refusal arrives later as a license
            // event of type 3.
            assertTrue(remote.exists("1234-5678"));
            Bundle result = client.await(3);
            assertEquals(3, result.getInt("mbresult")); // the server's result 0: refused
            assertUnpaid(remote);
        } finally {
            server.stop();
        }
    }

    @Test
    public void tamperedStoredLicensesDoNotCount() throws Exception {
        RemoteService remote = start();
        String device = controller.get().getDeviceName();
        // A signature of 256 zero bytes, paired with well-formed data for each of the three stored
        // license kinds, so only signature checks can reject them.
        String sig = android.util.Base64.encodeToString(new byte[256], android.util.Base64.NO_WRAP);
        // The device license data is this device's own name in Base64, so everything matches
        // except the signature.
        remote.putString("mblic_data", android.util.Base64.encodeToString(device.getBytes(), android.util.Base64.NO_WRAP));
        remote.putString("mblic_sig", sig);
        remote.putString("amlic_data", "0|1|com.valnovia.btgps_aml|user|extra|1600000000000");
        remote.putString("amlic_sig", sig);
        remote.putString("gplic_data", "{\"productId\":\"premium\"}");
        remote.putString("gplic_sig", sig);
        remote.applyEnabled(true);
        // Restarting makes the new service read the stored licenses when it is created.
        controller.destroy();

        remote = start();
        assertUnpaid(remote);
        // The same Play data and signature handed in through putSecureString must not grant a
        // license either.
        remote.putSecureString("{\"productId\":\"premium\"}", sig);
        assertUnpaid(remote);
    }

    @Test
    public void trialStopsTheOutputOfAFreeUserAndSetsTheExpiryFlag() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RemoteService remote = start();
        Client client = new Client(remote);
        remote.setActivityVisible(true);
        remote.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Sleeps 0 ms, then drains the main looper, which delivers the fix.
        idleFor(0);
        // An interval of 100 ms gives about ten lines a second, so output that kept running past
        // expiry would soon pass the bound below.
        remote.putInt("prefs_global_settings_output_interval", 100);
        int id = remote.createTcpServer();
        int port;
        // Opens and closes a socket on port 0 to get a free port number for the service's server.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        remote.setTcpServerPort(id, port);
        assertTrue(remote.startTcpServer(id));
        Socket socket = null;
        // Retries up to 51 times, 100 ms apart, because the server may not be listening yet; the
        // last failure is rethrown.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", port);
            } catch (java.io.IOException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
        // A 2 s read timeout ends the count below once the output has stopped.
        socket.setSoTimeout(2000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // Output is running: the first line is an NMEA sentence.
        assertTrue(in.readLine().startsWith("$"));
        assertFalse(remote.getBoolean("prefs_ui_show_dlg_timer_expired", false));

        // Moves Robolectric's clock one second past the trial length; the service must notice this
        // on its own.
        ShadowSystemClock.advanceBy(Duration.ofMillis(LicenseManager.TRIAL_TIME_MS + 1000));
        // The type 100 license event marks the end of the trial; await polls for about 10 s.
        assertEquals(100, client.await(100).getInt("type"));
        int lines = 0;
        try {
            while (in.readLine() != null) lines++;
        } catch (SocketTimeoutException stopped) {
        }
        // Lines sent before the stop can still be read, so up to 49 are allowed; the loop ends on
        // 2 s of silence or a closed socket.
        assertTrue("lines after expiry " + lines, lines < 50);
        assertTrue(remote.getBoolean("prefs_ui_show_dlg_timer_expired", false));
        socket.close();
    }

    private RemoteService start() {
        controller = Robolectric.buildService(ServiceMain.class).create().startCommand(0, 1);
        // Binds without LicenseHelper: the in-process binder goes straight to Stub.asInterface.
        return RemoteService.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    private static void assertUnpaid(RemoteService remote) throws Exception {
        Bundle info = remote.getInfo();
        // Defaults of true make a missing key fail, just as a true value does.
        assertFalse(info.getBoolean("key_prem", true));
        assertFalse(info.getBoolean("key_patron", true));
        assertEquals(0, remote.getMode());
    }

    private static void idleFor(long ms) throws InterruptedException {
        // The real sleep gives other threads time to post to the main looper before it is drained.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A screen's callback: keeps the license events (msgType 100). */
    static class Client extends RemoteServiceEvents.Stub {
        final List<Bundle> events = new CopyOnWriteArrayList<>();

        Client(RemoteService remote) throws Exception {
            remote.registerCallback(this);
        }

        Bundle await(int type) throws InterruptedException {
            // Polls up to 100 times, 100 ms apart, about 10 s in all.
            for (int i = 0; i < 100; i++) {
                for (Bundle e : events) if (e.getInt("type") == type) return e;
                Thread.sleep(100);
            }
            throw new AssertionError("no license event of type " + type + " in " + events);
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onServiceStarted() {
        }

        @Override
        public void onRegistered(int i) {
        }

        @Override
        public void onStatusUpdate(Bundle bundle) {
            // Keeps only license events, as their inner m_lic_ebundle; the copy-on-write list lets
            // await iterate while events are added.
            if (bundle.getInt("msgType") == 100) events.add(bundle.getBundle("m_lic_ebundle"));
        }
    }
}
