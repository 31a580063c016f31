/*
 * Drives SettingsFragment inside a plain FragmentActivity against a real ServiceMain whose binder
 * is registered with the shadow application. The fragment's bind therefore receives that binder,
 * and the test reads and writes the same settings through RemoteService. Each test stores and
 * applies values first, then shows the page and checks the RecyclerView rows, all of which stay
 * laid out on the very tall screen from the qualifier. The tests cover rows showing stored values,
 * a free user's changes being put back, the reset button, the locked row's prompt, and a running
 * TCP server whose NMEA output changes once a setting is written.
 */
package com.valnovia.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.valnovia.btgps.service.ServiceMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings page with ServiceMain bound through LicenseHelper, for a free (unpaid) user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class SettingsFragmentTest {
    /**
     * Preference keys shared by the service and the rows; the tests write through the service and
     * read the rows, or the other way round.
     */
    static final String GGA = "prefs_global_settings_common_gga";
    static final String INTERVAL = "prefs_global_settings_output_interval";
    static final String COMPAT = "prefs_global_settings_compat_mode";

    private ServiceController<ServiceMain> serviceController;
    private RemoteService service;
    private RecyclerView list;

    @Before
    public void startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ServiceMain.class);
        // Created and started as the system would, before the binder is taken, so the page binds
        // to a running service.
        serviceController = Robolectric.buildService(ServiceMain.class, intent).create().startCommand(0, 1);
        IBinder binder = serviceController.get().onBind(intent);
        // Any bindService for ServiceMain's component now receives this binder, including the
        // fragment's.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        // The binder is local, so asInterface returns the stub itself and calls reach the service
        // directly.
        service = RemoteService.Stub.asInterface(binder);
    }

    @After
    public void stopService() {
        // Destroyed after every test so each test starts with a new service.
        serviceController.destroy();
    }

    private void showPage() throws Exception {
        // Guards the premise of every test here: the service must report key_prem false.
        assertFalse("tests run unpaid", service.getInfo().getBoolean("key_prem", false));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SettingsFragment fragment = new SettingsFragment();
        // commitNow attaches the fragment at once; the idle that follows gives binding and list
        // filling 200 ms to finish.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        list = fragment.getView().findViewById(R.id.frag_settings_recyclerview);
    }

    private static void idle() {
        // idleFor advances the looper's clock as well, so delayed posts due within 200 ms run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; the 4000dp
        // height keeps all twelve rows in place.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean checked(int position, int id) {
        return ((CheckBox) row(position).findViewById(id)).isChecked();
    }

    private int checkedRadio(int position, int groupId) {
        return ((RadioGroup) row(position).findViewById(groupId)).getCheckedRadioButtonId();
    }

    @Test
    public void listsTheRowsWithTheStoredValues() throws Exception {
        service.putBoolean(GGA, false);
        service.putInt(INTERVAL, 500);
        service.putInt(COMPAT, 1);
        service.putInt("prefs_global_settings_magvar_mode", 2);
        service.applyEnabled(true);
        showPage();

        // The expected view type of each row, in order; the count must match as well.
        int[] types = {201, 202, 210, 203, 204, 205, 206, 207, 208, 212, 214, 211};
        assertEquals(types.length, list.getAdapter().getItemCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], list.getAdapter().getItemViewType(i));
            assertNotNull("row " + i + " shown", list.findViewHolderForAdapterPosition(i));
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_iconset_extra),
                ((TextView) row(0).findViewById(R.id.tv)).getText().toString());
        // The stored 500 checks the 500 ms radio; compat 1 checks Always; magvar 2 checks the
        // radio whose id ends in 3.
        assertEquals(R.id.settings_rate_500ms, checkedRadio(1, R.id.settings_rate_group));
        assertTrue(checked(2, R.id.cbRmc));
        assertFalse(checked(2, R.id.cbGga));
        assertEquals(R.id.compatModeAlways, checkedRadio(3, R.id.rgCompatMode));
        assertEquals(R.id.settings_magvar_mode_3, checkedRadio(8, R.id.settings_magvar_group));
        // nothing stored: the rotation the screen follows
        assertEquals(R.id.widget_apptab_sett_app_rotmode_sensor, checkedRadio(10, R.id.widget_apptab_sett_app_rotmode_rg));
    }

    @Test
    public void aFreeUsersChangeReturnsToTheStoredValue() throws Exception {
        // a custom interval, as a user keeps it after a paid period: the typing field is open
        service.putInt(INTERVAL, 750);
        service.applyEnabled(true);
        showPage();

        // A free user's clicks on four rows; after the idle, each row must show its stored value
        // again.
        row(2).findViewById(R.id.cbGga).performClick();
        row(3).findViewById(R.id.compatModeAlways).performClick();
        row(6).findViewById(R.id.widget_apptab_sett_cog_rb_hdt).performClick();
        row(1).findViewById(R.id.settings_rate_250ms).performClick();
        idle();
        assertTrue(checked(2, R.id.cbGga));
        assertEquals(R.id.compatModeAsNeeded, checkedRadio(3, R.id.rgCompatMode));
        assertEquals(R.id.widget_apptab_sett_cog_rb_gps, checkedRadio(6, R.id.widget_apptab_sett_cog_rg));
        // 750 matches no preset radio, so the manual choice stays checked and its input stays
        // enabled.
        assertEquals(R.id.settings_rate_manual, checkedRadio(1, R.id.settings_rate_group));

        EditText input = row(1).findViewById(R.id.settings_rate_input);
        assertTrue(input.isEnabled());
        // Typing 2000 into the open field must not be stored either.
        input.setText("2000");
        idle();

        // None of the changes reached the service: GGA is still true, compat and COG read 0, and
        // the interval is still 750.
        assertTrue(service.getBoolean(GGA, true));
        assertEquals(0, service.getInt(COMPAT, 0));
        assertEquals(0, service.getInt("prefs_global_settings_cog_mode", 0));
        assertEquals(750, service.getInt(INTERVAL, 0));
    }

    @Test
    public void resetRestoresTheDefaultsAndReloadsThePage() throws Exception {
        service.putBoolean(GGA, false);
        service.putInt(INTERVAL, 500);
        service.applyEnabled(true);
        showPage();
        // The item object at row 2 is kept to prove that the reset builds new items rather than
        // rebinding the old ones.
        Object before = ((FastAdapter<?>) list.getAdapter()).getItem(2);
        // Baseline count of text watchers on the rate field, compared after a second reset.
        int watchers = shadowOf((EditText) row(1).findViewById(R.id.settings_rate_input)).getWatchers().size();

        // The reset button sits on the last row, position 11.
        row(11).findViewById(R.id.settings_reset_button).performClick();
        idle();

        // the defaults are the missing keys, which the readers default
        assertFalse(service.contains(GGA));
        assertFalse(service.contains(INTERVAL));
        assertEquals(12, list.getAdapter().getItemCount());
        // With the interval key missing, the rate row falls back to the 1000 ms radio and GGA
        // reads as checked.
        assertNotSame(before, ((FastAdapter<?>) list.getAdapter()).getItem(2));
        assertTrue(checked(2, R.id.cbGga));
        assertEquals(R.id.settings_rate_1000ms, checkedRadio(1, R.id.settings_rate_group));

        // a second reset binds the first rows' holders again: the rate field keeps one watcher
        row(11).findViewById(R.id.settings_reset_button).performClick();
        idle();
        // Rebinding the holders must not stack another watcher on the rate field.
        assertEquals(watchers, shadowOf((EditText) row(1).findViewById(R.id.settings_rate_input)).getWatchers().size());
    }

    @Test
    public void theLockedRowOpensThePurchasePrompt() throws Exception {
        // unpaid: the row shows the purchase (wait) prompt
        showPage();
        // A click on row 0's container while unpaid must open a dialog; the wait icon identifies
        // the prompt's layout.
        row(0).findViewById(R.id.ll).performClick();
        idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertNotNull(prompt.findViewById(R.id.dialog_wifi_wait_icon));
    }

    @Test
    public void aSettingWrittenAsTheRowsDoReachesTheNextSentences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service reads fixes only with fine location granted; the fix is simulated before the
        // TCP server starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service.setActivityVisible(true);
        service.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        int port;
        // Port 0 lets the system pick a free port; the probe is closed so the service's server can
        // bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        int id = service.getTcpServerIds()[0];
        // The port is set on the service's first TCP server before it starts; a result of 0 is
        // expected.
        assertEquals(0, service.setTcpServerPort(id, port));
        assertTrue(service.startTcpServer(id));

        try (Socket client = new Socket("127.0.0.1", port)) {
            // A five-second read timeout makes a stalled stream fail readLine instead of hanging
            // the test.
            client.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            List<String> before = nextRound(in);
            assertTrue(before.contains("GGA"));
            // what the GGA box does for an unlocked user
            service.putBoolean(GGA, false);
            service.applyEnabled(true);
            service.applyPreferences();
            // The next round must hold the same sentence types in the same order, only without
            // GGA; remove drops the first GGA.
            before.remove("GGA");
            assertEquals(before, nextRound(in));
        }
    }

    /** The sentence types of the next whole output round, which starts with RMC. */
    private static List<String> nextRound(BufferedReader in) throws Exception {
        List<String> types = new ArrayList<>();
        String line;
        while ((line = in.readLine()) != null) {
            // Lines under six characters are too short to carry a sentence type and are skipped.
            if (line.length() < 6) continue;
            // Characters 3 to 5 are the sentence type after "$" and the two-letter talker, so
            // "$GPRMC," gives "RMC".
            String type = line.substring(3, 6);
            // A second RMC closes the round and is not included; lines before the first RMC are
            // ignored, so a round already in progress is never counted.
            if (type.equals("RMC") && !types.isEmpty()) return types;
            if (type.equals("RMC") || !types.isEmpty()) types.add(type);
        }
        // Reached only if the stream closes before a whole round arrives.
        throw new AssertionError("output ended");
    }
}
