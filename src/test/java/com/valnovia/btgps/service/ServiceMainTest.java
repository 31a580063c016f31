/*
 * Runs ServiceMain under Robolectric and drives it the way the app's screens do, through the
 * RemoteService binder. The tests start and bind it, register a RemoteServiceEvents callback, feed
 * simulated sensor, location, GNSS and NMEA input and read the status bundles back. They also
 * persist values across a restart, reset them, and follow network loss. Each test builds its own
 * service through start(), which keeps the controller for tearDown. Work queued on the main looper
 * only runs when idle() drains it, so simulated input is followed by idle() before anything is
 * asserted.
 */
package com.valnovia.btgps.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.valnovia.btgps.LicenseHelper;
import com.valnovia.btgps.RemoteService;
import com.valnovia.btgps.RemoteServiceEvents;
import com.valnovia.btgps.service.listeners.NmeaAdapter;
import com.valnovia.btgps.service.receivers.ConnectivityReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServiceMainTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ServiceMain> controller;

    @After
    public void tearDown() {
        // Destroys only the last controller that start() built; a test that restarts the service
        // destroys the earlier one itself.
        if (controller != null) controller.destroy();
    }

    @Test
    public void serviceIsCreatedAndStarted() {
        ServiceMain service = start();
        assertTrue(service.isStarted());
        // getInstance must hand back the very object the controller built.
        assertSame(service, ServiceMain.getInstance());
    }

    @Test
    public void boundClientGetsItsClientId() throws Exception {
        RemoteService remote = bind(start());
        Client client = new Client();
        assertTrue(remote.registerCallback(client));
        // The first callback registered with a fresh service is expected to receive client id 1
        // through onRegistered.
        assertEquals(1, client.id);
    }

    @Test
    public void statusBundlesCarryTheDevicesValues() throws Exception {
        // Granted before the service starts, because the location and satellite assertions below
        // depend on it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Both sensors are added to the shadow SensorManager before start(), so they exist when
        // the service registers its listeners.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(pressure);
        ServiceMain service = start();
        RemoteService remote = bind(service);
        Client client = new Client();
        remote.registerCallback(client);
        remote.setActivityVisible(true); // a screen is visible, so the idle countdown keeps telemetry on
        remote.start();

        // SDK 35 no longer feeds GpsStatus.NmeaListener: the sentence goes to the app's listener.
        nmeaListener(service).onNmeaReceived(0, "$GNGSA,A,3,11,09,20,19,14,18,06,,,,,,2.0,1.1,1.7*2C");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setAltitude(40);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = app.getSystemService(LocationManager.class);
        // simulateLocation and simulateGnssStatus deliver to the listeners that the service
        // registered with the shadow LocationManager.
        shadowOf(lm).simulateLocation(fix);
        // One GPS satellite: svid 11, C/N0 42 dB-Hz, elevation 30, azimuth 120, with ephemeris and
        // almanac and used in the fix. The test later expects the svid as the PRN and the C/N0 as
        // the SNR.
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 11, 42f, 30f, 120f, true, true, true, false, 0f, false, 0f)
                .build());
        // device turned to face east: a rotation of -90 degrees about the vertical axis
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0f, 0f, -0.70710677f, 0.70710677f}).setTimestamp(1).build());
        // 1013.25 hPa; the assertion below expects it divided by 1000.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(pressure).setValues(new float[]{1013.25f}).setTimestamp(1).build());
        // Runs the queued work, including the status bundles sent to the client callback.
        idle();

        // The quaternion (0, 0, -0.7071, 0.7071) is a rotation θ about z with sin(θ/2) = -0.7071
        // and cos(θ/2) = 0.7071, so θ = -90 degrees, and the expected heading is 90, east. Keys 1
        // to 4 are msgTypes: compass, pressure, location, satellites. get returns null if a type
        // never arrived.
        assertEquals(90f, client.last.get(1).getFloat("m_compass_hdg"), 0.01f);
        // 1013.25 / 1000 = 1.01325.
        assertEquals(1.01325f, client.last.get(2).getFloat("m_press"), 1e-6f);
        Bundle location = client.last.get(3);
        assertEquals(52.5, location.getDouble("m_loc_lat"), 1e-9);
        assertEquals(13.4, location.getDouble("m_loc_long"), 1e-9);
        // The GSA sentence's last three numeric fields, 2.0, 1.1 and 1.7, are its PDOP, HDOP and
        // VDOP, and they must arrive in that order.
        assertArrayEquals(new double[]{2.0, 1.1, 1.7}, location.getDoubleArray("m_loc_dopa"), 1e-9);
        ArrayList<GpsSatelliteInfo> sats = client.last.get(4).getParcelableArrayList("m_loc_sat");
        assertEquals(11, sats.get(0).getPrn());
        // The delta is 0 because the SNR must be exactly the C/N0 of 42 given to the builder.
        assertEquals(42f, sats.get(0).getSnr(), 0f);
    }

    @Test
    public void storedValuesSurviveARestart() throws Exception {
        RemoteService remote = bind(start());
        // One value for each typed setter, then applyEnabled(true), which must return true; the
        // restart below checks that every value comes back.
        remote.putInt("prefs_global_settings_output_interval", 2000);
        remote.putString("prefs_status_widget_array", "3,1,2");
        remote.putBoolean("prefs_global_settings_common_rmc", false);
        remote.putLong("prefs_ts_seen_dlg_rateus_gp", 1234567890123L);
        remote.putFloat("prefs_dlg_rateuslocal_value", 4.5f);
        remote.putBytes("bytes", new byte[]{1, 2});
        assertTrue(remote.applyEnabled(true));
        String deviceId = remote.getDeviceId();
        // Destroys the first service; start() then builds a new ServiceMain, so the values below
        // must come from storage and not from memory.
        controller.destroy();

        remote = bind(start());
        // Each getter's default differs from the stored value, so a lost value fails instead of
        // passing by default.
        assertEquals(2000, remote.getInt("prefs_global_settings_output_interval", 1000));
        assertEquals("3,1,2", remote.getString("prefs_status_widget_array", ""));
        assertFalse(remote.getBoolean("prefs_global_settings_common_rmc", true));
        assertEquals(1234567890123L, remote.getLong("prefs_ts_seen_dlg_rateus_gp", 0));
        assertEquals(4.5f, remote.getFloat("prefs_dlg_rateuslocal_value", 0f), 0f);
        assertArrayEquals(new byte[]{1, 2}, remote.getBytes("bytes", null));
        // The device id must also stay the same across a restart.
        assertEquals(deviceId, remote.getDeviceId());
    }

    @Test
    public void flushResetsToTheDefaults() throws Exception {
        RemoteService remote = bind(start());
        remote.putInt("prefs_global_settings_output_interval", 2000);
        remote.putBoolean("pref_onboot_enable", true);
        remote.applyEnabled(true);
        remote.resetPreferences();
        // Here the default equals the reset value, so this only checks that 2000 is gone.
        assertEquals(1000, remote.getInt("prefs_global_settings_output_interval", 1000));
        // The passed default is true, so a false result shows that the reset stores false for this
        // key rather than only removing it.
        assertFalse(remote.getBoolean("pref_onboot_enable", true));
    }

    @Test
    public void lostNetworkReachesTheService() {
        ServiceMain service = start();
        // Robolectric starts with a connected network, so the service begins connected.
        assertTrue(service.isConnected());
        for (ConnectivityManager.NetworkCallback cb
                : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Every callback registered with the shadow ConnectivityManager is told the network
            // was lost, with null as the Network.
            cb.onLost(null);
        }
        assertFalse(service.isConnected());
        // below API 24 the CONNECTIVITY_ACTION broadcast reports the same
        ConnectivityReceiver receiver = new ConnectivityReceiver(service);
        // A CONNECTIVITY_ACTION without EXTRA_NO_CONNECTIVITY counts as connected, so it turns the
        // state back on.
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(service.isConnected());
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertFalse(service.isConnected());
    }

    private ServiceMain start() {
        // Start flags 0 and start id 1; the controller is kept so that tearDown or a test can
        // destroy it.
        controller = Robolectric.buildService(ServiceMain.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** Binds as the screens do, through LicenseHelper, and returns what its listener was handed. */
    private RemoteService bind(ServiceMain service) {
        Intent intent = new Intent(app, ServiceMain.class);
        // Makes the shadow application answer a bindService for ServiceMain with this service's
        // binder, so LicenseHelper's bind reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceMain.class), service.onBind(intent));
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        final RemoteService[] bound = new RemoteService[1];
        new LicenseHelper(ServiceMain.logger, new LicenseHelper.LicenseListener() {
            @Override
            public void onServiceConnected(RemoteService s) {
                bound[0] = s;
            }

            @Override
            public void onServiceDisconnected() {
            }

            @Override
            public void onServiceConnectTimeout() {
            }
        }, app).start();
        // The connection callback runs on the main looper; without draining it, bound[0] stays
        // null.
        idle();
        assertNotNull(bound[0]);
        return bound[0];
    }

    private static NmeaAdapter nmeaListener(ServiceMain service) throws Exception {
        // Reads the data manager's private gpsProvider field, then that GpsProvider's
        // nmeaListener. Renaming either field breaks this test only at run time, with
        // NoSuchFieldException.
        Field provider = LocationService.class.getDeclaredField("gpsProvider");
        provider.setAccessible(true);
        Field listener = GpsProvider.class.getDeclaredField("nmeaListener");
        listener.setAccessible(true);
        return (NmeaAdapter) listener.get(provider.get(service.getDataManager()));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, on the test's thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A screen's callback: keeps its client id and the last bundle of each msgType. */
    static class Client extends RemoteServiceEvents.Stub {
        /**
         * Set by onRegistered; it stays 0 until the service replies.
         */
        int id;
        final Map<Integer, Bundle> last = new HashMap<>();

        @Override
        public void onConnected() {
        }

        @Override
        public void onServiceStarted() {
        }

        @Override
        public void onRegistered(int i) {
            id = i;
        }

        @Override
        public void onStatusUpdate(Bundle bundle) {
            // A later bundle of the same msgType replaces the earlier one, so only the last state
            // of each kind is kept.
            last.put(bundle.getInt("msgType"), bundle);
        }
    }
}
