/*
 * Runs ServiceMain under Robolectric and drives it through the RemoteService binder to check
 * Bluetooth and TCP NMEA output end to end. startWithFix grants location permission, starts the
 * sources and feeds a fix and a satellite through the shadow LocationManager. connectBluetooth or
 * connectTcp then attaches a client whose bytes a LineReader thread queues as lines. Client
 * records status bundles sent to registered callbacks and polls them by message type. Some
 * internals are reached by reflection on field names, so those names must match the service
 * classes.
 */
package com.valnovia.btgps.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;
import com.valnovia.btgps.RemoteServiceEvents;
import com.valnovia.btgps.service.bluetooth.BluetoothServer;
import com.valnovia.btgps.service.listeners.NmeaAdapter;
import com.valnovia.btgps.service.protocol.TcpClientManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** The Bluetooth and TCP servers, driven through the binder as the screens would. */
@RunWith(RobolectricTestRunner.class)
public class NmeaOutputTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and destroyed in tearDown; the restart test destroys it mid-test and start
     * replaces it.
     */
    private ServiceController<ServiceMain> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void bluetoothClientReadsTheFixAtTheIntervalUntilDisconnect() throws Exception {
        RemoteService remote = startWithFix();
        Client client = new Client(remote);
        // A 300 ms output interval, later checked as the gap between RMC sentences.
        remote.putInt("prefs_global_settings_output_interval", 300);
        assertTrue(remote.startBluetoothServer());
        assertTrue(remote.isBluetoothListening());
        LineReader reader = connectBluetooth();

        String[] rmc = reader.next("RMC");
        // Fields 2 to 6 are status, latitude, N/S, longitude, E/W: 52.5 and 13.4 give 5230.00000 N
        // and 01324.00000 E.
        assertArrayEquals(new String[]{"A", "5230.00000", "N", "01324.00000", "E"}, Arrays.copyOfRange(rmc, 2, 7));
        long start = System.nanoTime();
        for (int i = 0; i < 3; i++) reader.next("RMC");
        // Three gaps are timed together, so nanoseconds divided by 3,000,000 give the mean gap in
        // ms; the 250 to 700 bounds allow for scheduling delay around 300.
        long gapMs = (System.nanoTime() - start) / 3_000_000;
        assertTrue("gap " + gapMs, gapMs >= 250 && gapMs < 700);

        // status: server listening with client 1, radio on, client 1's address
        client.await(10, b -> b.getBoolean("m_svr_islisten") && b.getIntegerArrayList("m_svr_clist_id").contains(1));
        client.await(11, b -> b.getBoolean("m_svr_radio_status_enabled"));
        client.await(12, b -> b.getInt("m_c_id") == 1 && "00:11:22:33:44:55".equals(b.getString("m_c_adr")));
        // a listening server keeps the service in the foreground with its notification
        idle();
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_service_running), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());

        remote.stopBluetoothServer();
        // Stopping the server closes the client's stream, so the reader reaches END.
        reader.awaitEnd();
        assertFalse(remote.isBluetoothListening());
        client.await(10, b -> !b.getBoolean("m_svr_islisten"));
    }

    @Test
    public void bluetoothServerStoppedAndStartedAgainKeepsListening() throws Exception {
        RemoteService remote = bind(start());
        assertTrue(remote.startBluetoothServer());
        BluetoothServer server = controller.get().getBtController().getServer();
        Object listener = field(server, "listener");
        // Waits up to 5 s for the listener to open its server socket, so the stop hits a pending
        // accept rather than a thread still starting.
        for (int i = 0; i < 100 && field(listener, "serverSocket") == null; i++) Thread.sleep(50);
        Thread old = (Thread) field(server, "thread");
        remote.stopBluetoothServer();
        assertTrue(remote.startBluetoothServer());
        // On a device the closed socket ends the old accept; the shadow's accept ends on an interrupt.
        old.interrupt();
        old.join(5000);
        // Still listening after the old accept thread has ended, so its ending did not take down
        // the restarted listener.
        assertTrue(remote.isBluetoothListening());
    }

    @Test
    public void nativeModePassesTheRawSentences() throws Exception {
        RemoteService remote = startWithFix();
        remote.putInt("prefs_global_settings_native_mode", 1);
        remote.putInt("prefs_global_settings_output_interval", 100);
        remote.startBluetoothServer();
        LineReader reader = connectBluetooth();
        // SDK 35 no longer feeds GpsStatus.NmeaListener: the sentence goes to the app's listener.
        String raw = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
        // The listener is reached by reflection through the data manager's gpsProvider field.
        NmeaAdapter listener = (NmeaAdapter) field(field(controller.get().getDataManager(), "gpsProvider"), "nmeaListener");
        listener.onNmeaReceived(0, raw);
        // The raw sentence arrives byte for byte, CR LF included.
        assertEquals(raw, reader.nextLine());
        remote.stopBluetoothServer();
        reader.awaitEnd();
    }

    @Test
    public void tcpClientReadsTheEnabledSentencesUntilTheServerStops() throws Exception {
        RemoteService remote = startWithFix();
        Client client = new Client(remote);
        remote.putInt("prefs_global_settings_output_interval", 200);
        remote.putBoolean("prefs_global_settings_common_gsa", false);
        remote.putBoolean("prefs_global_settings_common_gsv", false);
        int id = remote.createTcpServer();
        int port = freePort();
        // setTcpServerPort returns 0 on success, as asserted here.
        assertEquals(0, remote.setTcpServerPort(id, port));
        assertEquals(port, remote.getTcpServerPort(id));
        assertTrue(remote.startTcpServer(id));
        Socket socket = connectTcp(port);
        LineReader reader = new LineReader(socket.getInputStream());

        String[] rmc = reader.next("RMC");
        assertArrayEquals(new String[]{"A", "5230.00000", "N", "01324.00000", "E"}, Arrays.copyOfRange(rmc, 2, 7));
        // one round: GSA and GSV are switched off, and the TCP output has no VTG
        HashSet<String> types = new HashSet<>();
        // Reads from just after the first RMC to the next RMC, one full output round; substring(2)
        // strips the two-letter talker.
        for (String[] f = reader.nextSentence(); !f[0].endsWith("RMC"); f = reader.nextSentence()) {
            types.add(f[0].substring(2));
        }
        assertEquals(new HashSet<>(Arrays.asList("GGA", "HDG", "HDT", "MDA", "MMB", "XDR")), types);
        // The server lists the client by the address it sees, which is the client socket's own
        // local port.
        String address = "127.0.0.1:" + socket.getLocalPort();
        client.await(5, b -> b.getInt("m_svr_id") == id && b.getBoolean("m_svr_islisten")
                && b.getInt("m_svr_port") == port && b.getStringArrayList("m_svr_clist").contains(address));

        assertTrue(remote.stopTcpServer(id));
        reader.awaitEnd();
        client.await(5, b -> b.getInt("m_svr_id") == id && !b.getBoolean("m_svr_islisten"));
    }

    @Test
    public void tcpServerStoppedRightAfterStartFreesItsPort() throws Exception {
        // The first server is one the service creates by itself, before any createTcpServer call.
        TcpClientManager server = start().getTcpServerManager().getServers().getFirst();
        int port = freePort();
        server.setPort(port);
        for (int i = 0; i < 5; i++) {
            server.start();
            server.stop();
            Thread.sleep(100);
            // Binding a new ServerSocket throws BindException if the stopped server still holds
            // the port, so each round checks the port is free 100 ms after stop.
            new ServerSocket(port).close(); // a BindException while the acceptor still holds the port
        }
    }

    @Test
    public void tcpServerListAndPortSurviveARestart() throws Exception {
        RemoteService remote = bind(start());
        int id = remote.createTcpServer();
        int port = freePort();
        assertEquals(0, remote.setTcpServerPort(id, port));
        // Destroying the service before starting a new one shows the list and port are stored
        // rather than held in memory.
        controller.destroy();

        remote = bind(start());
        assertEquals(port, remote.getTcpServerPort(id));
        int[] ids = remote.getTcpServerIds();
        Arrays.sort(ids);
        // Server 1 exists without being created, beside the one made above.
        assertArrayEquals(new int[]{1, id}, ids);
        assertEquals(id + 1, remote.createTcpServer()); // new ids go on after the loaded ones
    }

    private ServiceMain start() {
        // startCommand(0, 1) passes no flags and start id 1.
        controller = Robolectric.buildService(ServiceMain.class).create().startCommand(0, 1);
        return controller.get();
    }

    private static RemoteService bind(ServiceMain service) {
        return RemoteService.Stub.asInterface(service.onBind(new Intent()));
    }

    /** Starts the service and its sources, then feeds one fix and one satellite. */
    private RemoteService startWithFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RemoteService remote = bind(start());
        remote.setActivityVisible(true);
        remote.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setAltitude(40);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 11, 42f, 30f, 120f, true, true, true, false, 0f, false, 0f)
                .build());
        // Idling delivers the simulated location and GNSS status callbacks posted to the main
        // looper.
        idle();
        return remote;
    }

    /** A device connects to the app's RFCOMM server socket; returns what the app sends it. */
    private LineReader connectBluetooth() throws Exception {
        BluetoothServer server = controller.get().getBtController().getServer();
        // Up to 100 tries 50 ms apart, about 5 s.
        for (int i = 0; i < 100; i++) {
            Object listener = field(server, "listener");
            BluetoothServerSocket serverSocket = listener == null ? null : (BluetoothServerSocket) field(listener, "serverSocket");
            if (serverSocket != null) {
                ShadowBluetoothServerSocket shadow = Shadow.extract(serverSocket);
                // deviceConnected makes the shadow's pending accept return a socket for that
                // address; what the app writes to it appears in its output stream sink, which the
                // reader consumes.
                BluetoothSocket socket = shadow.deviceConnected(
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
                return new LineReader(((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no RFCOMM server socket");
    }

    private static Socket connectTcp(int port) throws Exception {
        // Retries every 50 ms while the service's acceptor starts, rethrowing after the 101st
        // failure.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port; closing the socket leaves it for the service to
        // bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A client's end of the stream: whole lines as they arrive, then END. */
    static class LineReader extends Thread {
        /**
         * Real lines always end in a line feed, so this text can never be mistaken for one.
         */
        private static final String END = "end of stream";
        private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private final InputStream in;

        LineReader(InputStream in) {
            this.in = new BufferedInputStream(in);
            // Reading starts in the constructor, so no output is missed before a test asks for
            // lines.
            start();
        }

        @Override
        public void run() {
            StringBuilder line = new StringBuilder();
            try {
                // Lines split on LF only and keep their CR LF, which NmeaFormatterTest.parse
                // requires.
                for (int c; (c = in.read()) != -1; ) {
                    line.append((char) c);
                    if (c == '\n') {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                }
            } catch (IOException ignored) {
            }
            // Queued after both end of stream and an IOException, so callers always see the end.
            lines.add(END);
        }

        String nextLine() throws InterruptedException {
            // Waits at most 5 s; a null means nothing arrived in time.
            String line = lines.poll(5, TimeUnit.SECONDS);
            assertNotNull("no line", line);
            assertFalse("stream ended", line.equals(END));
            return line;
        }

        /** The next sentence's fields, after checking its frame and checksum. */
        String[] nextSentence() throws InterruptedException {
            // One line holds one sentence, so the first parsed entry is the whole result.
            return NmeaFormatterTest.parse(nextLine()).get(0);
        }

        /**
         * Skips sentences until one whose talker-and-type field ends with the type, whatever the
         * talker.
         */
        String[] next(String type) throws InterruptedException {
            String[] f = nextSentence();
            while (!f[0].endsWith(type)) f = nextSentence();
            return f;
        }

        void awaitEnd() throws InterruptedException {
            // Drains and discards lines until END, failing if 5 s pass with nothing new.
            for (String line = ""; !line.equals(END); line = lines.poll(5, TimeUnit.SECONDS)) {
                assertNotNull("stream did not end", line);
            }
        }
    }

    /** A screen's callback: keeps every status bundle. */
    static class Client extends RemoteServiceEvents.Stub {
        /**
         * onStatusUpdate may add bundles from another thread while await iterates the list on the
         * test thread.
         */
        final List<Bundle> bundles = new CopyOnWriteArrayList<>();

        Client(RemoteService remote) throws Exception {
            remote.registerCallback(this);
        }

        /**
         * Polls every 50 ms for about 5 s; every bundle received so far is checked, so a status
         * sent before the call still counts.
         */
        void await(int msgType, Predicate<Bundle> match) throws InterruptedException {
            for (int i = 0; i < 100; i++) {
                for (Bundle b : bundles) if (b.getInt("msgType") == msgType && match.test(b)) return;
                Thread.sleep(50);
            }
            throw new AssertionError("no msgType " + msgType + " bundle as expected in " + bundles);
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
            bundles.add(bundle);
        }
    }
}
