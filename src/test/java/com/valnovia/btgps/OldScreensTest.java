/*
 * Builds three older activities and a content provider directly by class under Robolectric and
 * checks what each one produces. The BluetoothChat test goes the whole way: it picks a device
 * through DeviceListActivity's result and waits for the title to show the connection. It then
 * feeds a fix and GNSS statuses through the shadow LocationManager and reads the NMEA text that
 * the chat wrote into the shadow RFCOMM socket. TargetSdk30LocationManager keeps the last
 * simulated GnssStatus so that getGpsStatus can build a GpsStatus from it. The other tests cover
 * the device list's returned address, the unlock screen's handling of a refusal from a local
 * UnlockServer, and a cached file read through SupportAttachmentProvider.
 */
package com.valnovia.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovia.btgps.standin.UnlockServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

/** The older screens, started by explicit intent: nothing in the app routes to them. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /**
     * The application Robolectric set up for the running test; each test reaches permissions, the
     * package manager and system services through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used both as the shadow device's address and as the extra the device list returns, so the
     * chat connects to the same device whose socket is read later.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** At the app's target SDK 30 a phone still takes GpsStatus listeners and answers getGpsStatus; Robolectric refuses both above SDK 30. */
    @Implements(LocationManager.class)
    public static class TargetSdk30LocationManager extends ShadowLocationManager {
        /**
         * Reports the registration as accepted but stores no listener, so satellite events reach
         * the chat only through the direct onGpsStatusChanged call in gsa.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        /**
         * Does nothing, so removing a listener never fails.
         */
        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }

        /**
         * Starts as an empty status, so getGpsStatus called before any simulation still returns a
         * GpsStatus with no satellites.
         */
        private GnssStatus gnssStatus = new GnssStatus.Builder().build();

        @Override
        public void simulateGnssStatus(GnssStatus status) {
            // Stored before delegating, so the next getGpsStatus builds from the same status that
            // the parent shadow's GNSS callbacks receive.
            gnssStatus = status;
            super.simulateGnssStatus(status);
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            // Builds a fresh GpsStatus on every call from the stored satellites; the status passed
            // in is ignored.
            return GpsStatus.create(gnssStatus, 0);
        }
    }

    @Test
    @Config(shadows = TargetSdk30LocationManager.class)
    public void bluetoothChatConnectsToADeviceAndSendsNmeaOfTheFix() throws Exception {
        // Granted before the activity is built, so any permission check it makes while starting
        // already passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // signed, but not with the maker's certificate: the trial applies
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("00")};
        // The default adapter is switched on before setup, and getRemoteDevice returns the shadow
        // device whose name later appears in the connected title.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("GPS mouse");
        ActivityController<BluetoothChat> chat = Robolectric.buildActivity(BluetoothChat.class,
                new Intent(app, BluetoothChat.class)).setup();
        TextView title = chat.get().findViewById(R.id.title_right_text);
        assertEquals(app.getString(R.string.title_not_connected), title.getText().toString());

        // the menu's device list returns the chosen device
        ShadowActivity shadow = shadowOf(chat.get());
        assertTrue(shadow.clickMenuItem(R.id.scan));
        // The started-for-result intent is handed back to receiveResult so the result goes to the
        // same request.
        Intent list = shadow.getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        shadow.receiveResult(list, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
        // The title changes asynchronously, so the loop sleeps and drains the main looper up to 50
        // times at 100 ms each, about five seconds, and stops once the device name appears.
        for (int i = 0; i < 50 && !title.getText().toString().contains("GPS mouse"); i++) idleFor(100);
        assertEquals("connected: GPS mouse", title.getText().toString());

        // 52.5 degrees north is 52 degrees 30 minutes, which the NMEA ddmm form writes as 5230;
        // that is why the sentences are checked for ",5230".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Drains the main looper without sleeping so the location callback runs and writes its
        // sentences.
        idleFor(0);
        // The chat's output is read through this shadow socket; sizing the buffer to available()
        // lets one read take everything written so far.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        InputStream sent = socket.getOutputStreamSink();
        byte[] buffer = new byte[sent.available()];
        sent.read(buffer);
        String[] lines = new String(buffer).split("\r\n");
        // The first sentence is GGA with latitude 5230 and hemisphere N; the second is RMC with
        // status A before the latitude.
        assertTrue(lines[0], lines[0].startsWith("$GPGGA,") && lines[0].contains(",5230") && lines[0].contains(",N,"));
        assertTrue(lines[1], lines[1].startsWith("$GPRMC,") && lines[1].contains(",A,5230"));

        // the GSA sentence has twelve satellite ID fields, with three satellites in view or fourteen
        assertEquals("$GPGSA,A,3,4,5,9,,,,,,,,,,1,1,1", gsa(chat.get(), sent, 4, 5, 9));
        // With fourteen satellites only IDs 1 to 12 fit; 13 and 14 are dropped. With three
        // satellites, IDs 4, 5 and 9 are followed by nine empty fields.
        assertEquals("$GPGSA,A,3,1,2,3,4,5,6,7,8,9,10,11,12,1,1,1",
                gsa(chat.get(), sent, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
        chat.destroy();
    }

    /** The GSA sentence, without its checksum, that a satellite update with these GPS satellites sends. */
    private String gsa(BluetoothChat chat, InputStream sent, int... svids) throws Exception {
        // Each satellite is added as GPS with the given ID, signal 30, elevation 45 and azimuth
        // 90, and is marked as used in the fix.
        GnssStatus.Builder gnss = new GnssStatus.Builder();
        for (int svid : svids) {
            gnss.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, true, false, 0, false, 0);
        }
        shadowOf(app.getSystemService(LocationManager.class)).simulateGnssStatus(gnss.build());
        // Because the shadow keeps no GpsStatus listener, the satellite event is delivered by
        // calling the chat directly.
        chat.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        idleFor(0);
        // Reads only what this update wrote, since earlier bytes were already consumed from the
        // sink.
        byte[] buffer = new byte[sent.available()];
        sent.read(buffer);
        String gsa = new String(buffer).split("\r\n")[0];
        // Cuts at the '*' so the checksum is not compared; a line without '*' makes indexOf return
        // -1 and substring throw.
        return gsa.substring(0, gsa.indexOf('*'));
    }

    @Test
    public void deviceListReturnsThePairedDevicesAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("GPS mouse");
        // The bonded set is what the list shows, one row per device as name, newline, address.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView devices = activity.findViewById(R.id.devices);
        assertEquals("GPS mouse\n" + ADDRESS, devices.getAdapter().getItem(0));

        // Creates the list's child views so that performItemClick has a row to click.
        shadowOf(devices).populateItems();
        shadowOf(devices).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ADDRESS, shadowOf(activity).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void unlockCodeIsRefusedByTheUnlockServer() throws Exception {
        UnlockServer server = new UnlockServer();
        try {
            // The unlock URL is set before the activity is built, so the request goes to the local
            // server.
            System.setProperty("btgps.unlock.url", server.getUrl());
            UnlockActivity activity = Robolectric.buildActivity(UnlockActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.EditText01)).setText("1234-5678");
            ((Button) activity.findViewById(R.id.Button01)).performClick();
            // The request answers asynchronously; the loop polls up to about five seconds for the
            // first toast.
            for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) idleFor(100);
            assertEquals("Error: " + UnlockServer.REFUSAL, ShadowToast.getTextOfLatestToast());
            // The "none" default still coming back shows that the refusal stored no unlock hash.
            assertEquals("none", activity.getSharedPreferences("btgps100", 0).getString("unlockhash", "none"));
        } finally {
            // Runs even when an assertion fails, so later tests never see the URL and the server's
            // port is released.
            System.clearProperty("btgps.unlock.url");
            server.stop();
        }
    }

    @Test
    public void oldProviderServesAFileOfItsCacheFolder() throws Exception {
        // "model X" is 7 bytes, the size the provider's query must report.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "device_info.txt"))) {
            out.write("model X".getBytes());
        }
        // Registers the provider under the authority that the content URI below uses.
        Robolectric.setupContentProvider(SupportAttachmentProvider.class, "com.valnovia.btgps.provider");
        Uri uri = Uri.parse("content://com.valnovia.btgps.provider/device_info.txt");
        // not closed: closing a ParcelFileDescriptor needs java.io opened to Robolectric on this JDK
        InputStream in = app.getContentResolver().openInputStream(uri);
        assertEquals("model X", new String(in.readAllBytes()));
        // The query row gives the file name in column 0 and its size in column 1.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("device_info.txt", cursor.getString(0));
            assertEquals(7, cursor.getLong(1));
        }
    }

    /**
     * The sleep lets background threads progress in real time; idle then runs whatever they posted
     * to the main looper.
     */
    private static void idleFor(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
