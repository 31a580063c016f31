/*
 * Robolectric tests of the Bluetooth page, driven through its views while a real ServiceMain
 * instance runs behind them. setUp builds the activity, starts and binds the service it asks for,
 * and finds the FragmentBluetooth page. Each test clicks controls and then polls with waitFor,
 * which sleeps so background threads can run and advances the paused main looper until the
 * expected state shows. Bluetooth sockets come from Robolectric shadows, TCP sockets are real
 * loopback sockets, and a few service internals are read by reflection.
 */
package com.valnovia.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.service.bluetooth.BluetoothServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Page 0 of MainActivity with ServiceMain started and bound, as the phone would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentBluetoothTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    /**
     * Found among the activity's fragments in setUp; find looks up views under its root.
     */
    private FragmentBluetooth page;

    @Before
    public void setUp() {
        // frames only when the test moves the clock: the tip banner animates without end
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity is created, so every permission check made while starting
        // finds them held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // Robolectric only records services that the activity starts, so the test takes the
        // recorded intent and builds ServiceMain from it by hand.
        Intent started = shadowOf(app).getNextStartedService();
        // Delivers onStartCommand with flags 0 and start id 1, as a first start would.
        ServiceMain service = Robolectric.buildService(ServiceMain.class, started).create().startCommand(0, 1).get();
        // Registers this instance's binder for the service component, so the activity's
        // bindService connects to the same service the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMain.class),
                service.onBind(started));
        controller.start().resume().visible();
        // Runs the queued main-thread work, such as fragment transactions and the service
        // connection callback.
        idle();
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentBluetooth) page = (FragmentBluetooth) f;
        }
        assertNotNull(page);
        // the page has its service once it lists the TCP servers (the service keeps at least one)
        waitFor(() -> ((RecyclerView) find(R.id.frag_bt_tcp_servers)).getAdapter().getItemCount() > 0);
    }

    @Test
    public void serverSwitchStartsAndStopsListening() {
        startBtServer();
        CompoundButton serverSwitch = (CompoundButton) find(R.id.frag_bt_server_switch);
        assertTrue(serverSwitch.isChecked());
        // Clicking the checked switch turns it off; the state text changes only when the service
        // reports it, hence the wait.
        serverSwitch.performClick();
        String stopped = app.getString(R.string.frag_bt_state_stopped);
        // page.getView() is looked up on every poll, so a recreated view is still found.
        waitFor(() -> stopped.equals(text(page.getView(), R.id.frag_bt_server_state)));
        assertFalse(serverSwitch.isChecked());
    }

    @Test
    public void discoverableAndRadioStateFollowTheRadioBundle() {
        // The page asks the system to make the radio discoverable; Robolectric records the request
        // as a started activity instead of showing it.
        find(R.id.frag_bt_discoverable).performClick();
        idle();
        Intent request;
        // Skips any earlier started activities until the discoverable request or the end of the
        // queue; null means it was never sent.
        do {
            request = shadowOf(app).getNextStartedActivity();
        } while (request != null && !BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(request.getAction()));
        assertNotNull(request);
        // the user agrees: the radio turns discoverable and says so
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // The shadow adapter sends no broadcasts of its own, so the test sends the one the radio
        // would send after the user agrees.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        waitFor(() -> ((CompoundButton) find(R.id.frag_bt_discoverable)).isChecked());

        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
        // The radio turning off must set the radio-off text and also clear the discoverable
        // switch.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        String off = app.getString(R.string.frag_bt_state_radio_off);
        waitFor(() -> off.equals(text(page.getView(), R.id.frag_bt_server_state)));
        assertFalse(((CompoundButton) find(R.id.frag_bt_discoverable)).isChecked());
    }

    @Test
    public void clientAppearsWithNameAndAddressAndDisconnectRemovesIt() throws Exception {
        controller.windowFocusChanged(true); // telemetry runs while the screen is shown
        startBtServer();
        // The listener thread opens its server socket in the background, so the test waits until
        // reflection finds it.
        waitFor(() -> serverSocket() != null);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Plotter");
        // deviceConnected makes the shadow server socket accept a connection from this device;
        // remote is the socket the service receives.
        BluetoothSocket remote = shadowOf(serverSocket()).deviceConnected(device);
        // The sink reads what the service writes to that socket; it is drained so a full pipe
        // never blocks the service's writes.
        drain(shadowOf(remote).getOutputStreamSink());

        RecyclerView clients = (RecyclerView) find(R.id.frag_bt_clients);
        // The row must show the device name in text_1 and the address in text_3; getChildCount
        // counts only laid-out rows, which each poll's idle lets the list lay out.
        waitFor(() -> clients.getChildCount() == 1
                && "Plotter".equals(text(clients.getChildAt(0), R.id.text_1))
                && "00:11:22:33:44:55".equals(text(clients.getChildAt(0), R.id.text_3)));

        // Clicking the client's row must disconnect it and empty the list.
        clients.getChildAt(0).performClick();
        waitFor(() -> clients.getAdapter().getItemCount() == 0);
    }

    @Test
    public void tcpServerListensAndStreamsNmeaToALocalClient() throws Exception {
        controller.windowFocusChanged(true);
        RecyclerView servers = (RecyclerView) find(R.id.frag_bt_tcp_servers);
        waitFor(() -> servers.getChildCount() > 0);
        // Counted before adding, so the new row is at index before, whatever servers the service
        // already keeps.
        int before = servers.getAdapter().getItemCount();
        find(R.id.frag_bt_tcp_add).performClick();
        waitFor(() -> servers.getChildCount() == before + 1);
        View row = servers.getChildAt(before);
        // Binding port 0 and closing it gives a port that was free a moment ago, which the service
        // can then bind.
        int port = freePort();
        ((EditText) row.findViewById(R.id.tcp_row_port)).setText(String.valueOf(port));
        row.findViewById(R.id.tcp_row_start).performClick();
        // The listening text includes the port, so the match also shows the service used the port
        // typed in the row.
        String listening = app.getString(R.string.frag_bt_tcp_listening, port);
        waitFor(() -> listening.equals(text(servers.getChildAt(before), R.id.tcp_row_state)));

        // connect retries refused connections for about 2.5 s; the socket is closed only after the
        // server has been stopped inside the block.
        try (Socket socket = connect(port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            String line = in.readLine();
            assertNotNull(line);
            // The first line must have NMEA form: $, five capital letters, comma-separated fields,
            // * and two hex checksum digits, e.g. $GPGGA,...*47.
            assertTrue(line, line.matches("\\$[A-Z]{5},.*\\*[0-9A-F]{2}"));
            // The row lists connected clients by address, so the loopback client must appear as
            // 127.0.0.1.
            waitFor(() -> text(servers.getChildAt(before), R.id.tcp_row_clients).contains("127.0.0.1"));
            // The same button stops a running server.
            servers.getChildAt(before).findViewById(R.id.tcp_row_start).performClick();
            String stopped = app.getString(R.string.frag_bt_tcp_stopped);
            waitFor(() -> stopped.equals(text(servers.getChildAt(before), R.id.tcp_row_state)));
        }
    }

    @Test
    public void invalidPortsAreRefusedWithTheServiceAnswer() throws Exception {
        RecyclerView servers = (RecyclerView) find(R.id.frag_bt_tcp_servers);
        waitFor(() -> servers.getChildCount() > 0);
        find(R.id.frag_bt_tcp_add).performClick();
        // Two rows: the server the service keeps, whose port in row 0 is the one in use, and the
        // one just added.
        waitFor(() -> servers.getChildCount() == 2);
        String[] answers = app.getResources().getStringArray(R.array.frag_bt_tcp_port_answers);
        String takenPort = ((EditText) servers.getChildAt(0).findViewById(R.id.tcp_row_port)).getText().toString();
        View row = servers.getChildAt(1);
        EditText port = row.findViewById(R.id.tcp_row_port);
        String stopped = app.getString(R.string.frag_bt_tcp_stopped);

        // Ports 1023 and 65535 must get the third answer, and row 0's port the fourth.
        String[][] cases = {{"1023", answers[2]}, {"65535", answers[2]}, {takenPort, answers[3]}};
        for (String[] c : cases) {
            port.setText(c[0]);
            row.findViewById(R.id.tcp_row_start).performClick();
            idle();
            // c[0] is the assertion message, so a failure names the port tried; a null error
            // becomes the text null and fails the match.
            assertEquals(c[0], c[1], String.valueOf(port.getError()));
            // A refused port must leave that server stopped.
            assertEquals(stopped, text(row, R.id.tcp_row_state));
        }
    }

    @Test
    public void pairingGuideOpensAndEachWizardRunsToItsEndAndStartsOutput() throws Exception {
        // guide button, then the chooser's option where there is one; each opens one wizard
        int[][] routes = {{R.id.dwiz_btn_android}, {R.id.dwiz_btn_cloud}, {R.id.dwiz_btn_opencpn},
                {R.id.dwiz_btn_linux}, {R.id.dwiz_btn_winapp, R.id.option_windows},
                {R.id.dwiz_btn_winapp, R.id.option_opencpn}};
        // the cloud and OpenCPN wizards start the output without marking the wizard done
        boolean[] marksDone = {true, false, false, true, true, true};
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Talks to the service instance through its AIDL stub, so the test can stop output and
        // reset the wizard flag between routes.
        RemoteService binder = RemoteService.Stub.asInterface(ServiceMain.getInstance().onBind(new Intent()));
        for (int w = 0; w < routes.length; w++) {
            int[] route = routes[w];
            binder.stop();
            binder.putBoolean("prefs_ui_wizard_done", false);
            idle();
            // Each route starts from stopped output, shown by no GPS listener being registered
            // with the LocationManager.
            assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

            find(R.id.frag_bt_pair_guide).performClick();
            idle();
            for (int option : route) {
                // Each chooser option is a compound view, so the click goes to its inner icon
                // button.
                View button = topDialog().getView().findViewById(option).findViewById(R.id.button_icon_button);
                button.performClick();
                idle();
            }
            // After the last option the wizard is the topmost dialog, as topDialog keeps the last
            // added one in the fragment list.
            DialogFragment wizard = topDialog();
            ViewPager pager = findPager(wizard.getView());
            // The wizard fills its pager after it is shown, so the loop below waits for the
            // adapter.
            waitFor(() -> pager.getAdapter() != null);
            // Taken from the root view, as the next button sits outside the pager.
            View next = pager.getRootView().findViewById(nextButtonId(wizard.getView()));
            // Steps through every page, pressing a start button wherever one is found, and presses
            // next on all but the last page.
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                View start = pager.findViewById(R.id.main_wizard_body_btn_start);
                if (start != null) start.performClick();
                if (i < pager.getAdapter().getCount() - 1) next.performClick();
                idle();
            }
            // The loop must end on the last page, and a registered GPS listener must show that
            // output started.
            assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
            assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
            assertEquals(marksDone[w], binder.getBoolean("prefs_ui_wizard_done", false));
            // Next on the last page must close the wizard.
            next.performClick();
            idle();
            assertFalse(wizard.isAdded());
        }
    }

    /**
     * Requires the switch to be off first; returns once the state text shows the listening string.
     */
    private void startBtServer() {
        CompoundButton serverSwitch = (CompoundButton) find(R.id.frag_bt_server_switch);
        assertFalse(serverSwitch.isChecked());
        serverSwitch.performClick();
        String listening = app.getString(R.string.frag_bt_state_listening);
        waitFor(() -> listening.equals(text(page.getView(), R.id.frag_bt_server_state)));
    }

    private View find(int id) {
        return page.getView().findViewById(id);
    }

    /**
     * Returns the last added DialogFragment in the manager's list, or null when none is added.
     */
    private DialogFragment topDialog() {
        DialogFragment top = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isAdded()) top = (DialogFragment) f;
        }
        return top;
    }

    private static ViewPager findPager(View root) {
        View pager = root.findViewById(R.id.pager);
        // Wizards use one of two pager ids; null when neither is present.
        return (ViewPager) (pager != null ? pager : root.findViewById(R.id.view_pager));
    }

    private static int nextButtonId(View root) {
        // Wizards use one of two next-button ids; the first is chosen when present.
        return root.findViewById(R.id.buttonPageNext) != null ? R.id.buttonPageNext : R.id.button_next;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The server socket that the Bluetooth listener thread opened. */
    private static BluetoothServerSocket serverSocket() {
        try {
            BluetoothServer server = ServiceMain.getInstance().getBtController().getServer();
            // Reads private fields by name, BluetoothServer.listener and then serverSocket on the
            // listener's own class; renaming either fails the test with an AssertionError.
            Field listenerField = BluetoothServer.class.getDeclaredField("listener");
            listenerField.setAccessible(true);
            Object listener = listenerField.get(server);
            // A null listener means the server is not listening yet, and waitFor polls again.
            if (listener == null) return null;
            Field socketField = listener.getClass().getDeclaredField("serverSocket");
            socketField.setAccessible(true);
            return (BluetoothServerSocket) socketField.get(listener);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads what the phone sends, as a connected client does. */
    private static void drain(final InputStream in) {
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[512];
            try {
                // Reads until end of stream or an error, discarding the bytes.
                while (in.read(buf) >= 0) { }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a reader still blocked after the test does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes on return so the service can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                // Gives up after 51 waits of 50 ms, about 2.5 s, rethrowing the last refusal.
                if (i > 50) throw e;
                Thread.sleep(50);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds of a 25 ms sleep, so background threads run, and a 20 ms looper
        // advance, so main-thread work runs; about 5 s of wall time in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // Checks once more after the loop, so a condition still false fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        // With the choreographer paused, main-thread tasks and frames run only when the clock
        // moves; this runs everything due within the next 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
