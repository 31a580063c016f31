/*
 * Runs MainActivity with the real ServiceMain started and bound at a tall portrait size, and
 * checks the tabs in both orientations, the orientation lock, the status page fed by a simulated
 * GNSS fix and rotation sensor, and editing, storing and restoring the widget list. launch creates
 * the activity, builds the service from the intent it started, registers its binder and optionally
 * seeds the stored widget list before the remaining lifecycle runs, so the activity's binding and
 * the page's first read both find them. Widgets are found by numeric type through the FastAdapter,
 * and the stored list is read back from the service's local store as comma-separated types. Native
 * graphics mode lets the sky plot be drawn into a bitmap and its pixels tested.
 */
package com.valnovia.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mikepenz.fastadapter.FastAdapter;
import com.valnovia.btgps.service.GeomagneticModel;
import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.util.AppEvents;
import com.valnovia.btgps.widget.TabNav;
import com.valnovia.btgps.widget.gpstest.GpsSkyView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen with the real ServiceMain started and bound, as the app runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
public class MainActivityTest {

    /**
     * Set by launch or recreate and torn down after each test along with service.
     */
    private ActivityController<MainActivity> controller;
    private ServiceController<ServiceMain> service;

    @Before
    public void setUp() {
        // The tip banner animates without end, so frames run only as idle() moves the clock on.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // The activity goes first so it unbinds before the service it is bound to is destroyed.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    @Test
    public void showsFourTabsAndPages() {
        MainActivity activity = launch();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ViewPager pager = activity.findViewById(R.id.fragmentStack);
        assertEquals(4, tabs.getTabCount());
        assertEquals(4, pager.getAdapter().getCount());
        Class<?>[] pages = {FragmentBluetooth.class, StatusFragment.class, SettingsFragment.class, HelpFragment.class};
        // Walks from the last tab to the first, requiring each tab to select the pager item at its
        // own index and that page to be resumed.
        for (int i = 3; i >= 0; i--) {
            tabs.getTabAt(i).select();
            idle();
            assertEquals(i, pager.getCurrentItem());
            Fragment shown = shownPage(activity, pager);
            assertEquals(pages[i], shown.getClass());
            assertTrue(shown.isResumed());
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void landscapeTabNavSelectsPagesInReverse() {
        MainActivity activity = launch();
        TabNav nav = activity.findViewById(R.id.tabLayoutNav);
        ViewPager pager = activity.findViewById(R.id.fragmentStack);
        assertEquals(4, nav.getTabCount());
        assertEquals(4, pager.getAdapter().getCount());
        // the first tab from the top is help, the last one bluetooth
        clickTab(nav, 0);
        // Pager item = 3 minus the nav index: index 0 gives item 3, index 2 gives item 1.
        assertEquals(3, pager.getCurrentItem());
        clickTab(nav, 2);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(StatusFragment.class, shownPage(activity, pager).getClass());
    }

    @Test
    public void orientationLockFollowsTheSetting() throws Exception {
        MainActivity activity = launch();
        // Pairs of stored setting and the orientation the activity must request: 0 landscape, 1
        // user, 2 portrait.
        int[][] cases = {{0, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {1, ActivityInfo.SCREEN_ORIENTATION_USER}, {2, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}};
        for (int[] c : cases) {
            ServiceMain.getInstance().getLocalStore().putInt("prefs_global_app_rotlock", c[0]);
            // The setting is written straight into the store, so it is the event that makes the
            // activity read it again.
            EventBus.getDefault().post(new AppEvents.RotationChangedEvent());
            idle();
            assertEquals(c[1], activity.getRequestedOrientation());
        }
    }

    @Test
    public void statusPageShowsFixSatellitesAndCompass() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and a rotation-vector sensor are in place before launch so they exist
        // whenever the service and page start listening.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        // Lat, Lon, Hdg, Hdt, Alt, Accuracy, Spd, Dop, SatCount, SatList, SatView
        MainActivity activity = launch("4,5,2,3,6,7,8,9,10,11,12");
        // Item 1 is the status page.
        selectPage(activity, 1);
        StatusFragment status = (StatusFragment) shownPage(activity, activity.findViewById(R.id.fragmentStack));
        RecyclerView grid = status.getView().findViewById(R.id.recyclerView);

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.6062);
        fix.setLongitude(-122.3321);
        fix.setAltitude(56.25);
        fix.setAccuracy(4.5f);
        fix.setSpeed(12.5f);
        fix.setTime(System.currentTimeMillis());
        // Both clocks are set to now so the fix is current.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Four used satellites, one at the zenith and three on the horizon 120 degrees apart, give
        // PDOP 1.63, HDOP and VDOP 1.15 when no NMEA GSA sentence gives them.
        GnssStatus.Builder gnss = new GnssStatus.Builder();
        // Arguments run constellation, svid, signal, elevation, azimuth, then ephemeris, almanac
        // and used-in-fix flags; four GPS satellites are used and GLONASS 7 is only seen, giving
        // the "4/5" count below.
        gnss.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 38f, 0f, 90f, true, true, true, false, 0, false, 0);
        gnss.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 30f, 90f, 0f, true, true, true, false, 0, false, 0);
        gnss.addSatellite(GnssStatus.CONSTELLATION_GPS, 20, 28f, 0f, 210f, true, true, true, false, 0, false, 0);
        gnss.addSatellite(GnssStatus.CONSTELLATION_GPS, 25, 26f, 0f, 330f, true, false, true, false, 0, false, 0);
        gnss.addSatellite(GnssStatus.CONSTELLATION_GLONASS, 7, 22f, 60f, 270f, true, true, false, false, 0, false, 0);
        shadowOf(locations).simulateGnssStatus(gnss.build());
        shadowOf(locations).simulateLocation(fix);
        idle();
        // a rotation of -90 degrees about the vertical axis: the device points east
        float half = (float) Math.sin(Math.toRadians(-45));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0f, 0f, half, (float) Math.cos(Math.toRadians(-45))})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        idle();

        // 0.6062 degrees times 60 is 36.372 minutes, so 47.6062 shows as 47:36.372; 0.3321 times
        // 60 gives the 19.926 in the longitude.
        assertEquals("47:36.372", value(grid, 4, R.id.value));
        assertEquals("-122:19.926", value(grid, 5, R.id.value));
        assertEquals("56.3", value(grid, 6, R.id.text_2));
        assertEquals("4.5", value(grid, 7, R.id.text_2));
        assertEquals("12.5", value(grid, 8, R.id.widget_spd_tv2));
        // PDOP 1.63 and HDOP and VDOP 1.15 each shown to one decimal; the fourth slot has no value
        // and shows dashes.
        assertEquals("1.6/1.2/1.2/---", value(grid, 9, R.id.text_2));
        assertEquals("4/5", value(grid, 10, R.id.value));
        // The -90 degree turn gives a magnetic heading of 90.0; the true heading adds the local
        // declination from GeomagneticModel, within 0.06.
        assertEquals("90.0", value(grid, 2, R.id.value));
        float declination = new GeomagneticModel(47.6062f, -122.3321f, 56.25f, System.currentTimeMillis())
                .getDeclination();
        assertEquals(90 + declination, Float.parseFloat(value(grid, 3, R.id.value)), 0.06);
        // the list: a header row, then one row per satellite, GPS first
        RecyclerView rows = holder(grid, 11).itemView.findViewById(R.id.widget_satlist_rv);
        // Five satellites plus the header row make six rows, and GLONASS sorts last at position 5.
        assertEquals(6, rows.getAdapter().getItemCount());
        View glonass = rows.findViewHolderForAdapterPosition(5).itemView;
        // NMEA numbers GLONASS slots from 65 upward, so slot 7 shows as 71.
        assertEquals("71", text(glonass, R.id.widget_satlist_satrow_sv_id));
        assertEquals("22.0", text(glonass, R.id.widget_satlist_satrow_signal));
        assertEquals("60.0", text(glonass, R.id.widget_satlist_satrow_elevation));
        assertEquals("270.0", text(glonass, R.id.widget_satlist_satrow_azimuth));
        assertEquals("AE", text(glonass, R.id.widget_satlist_satrow_status));
        // The sky plot turns with the true heading: with the device pointing east, the satellite
        // due east (azimuth 90, elevation 0) lies at the top, off by the declination.
        GpsSkyView sky = holder(grid, 12).itemView.findViewById(R.id.widget_satview_skyview);
        Bitmap plot = draw(sky);
        // The plot turns by the true heading, 90 + declination, so azimuth 90 lands at screen
        // angle 90 - (90 + declination) = -declination.
        int[] east = onPlot(sky, -declination, 0);
        assertEquals(0xFF2E7D32, plot.getPixel(east[0], east[1]));
        // locked, north stays up and the setting is stored
        holder(grid, 12).itemView.findViewById(R.id.widget_satview_btn_lock).performClick();
        // Locked to north up, azimuth 90 stays at screen angle 90, and the lock is saved as 1.
        east = onPlot(sky, 90, 0);
        assertEquals(0xFF2E7D32, draw(sky).getPixel(east[0], east[1]));
        assertEquals(1, ServiceMain.getInstance().getLocalStore().getInt("prefs_ui_widget_skyview_rotlock", 0));
        // the rows' fade-in does not finish under Robolectric; the picture shows them faded in
        rows.getItemAnimator().endAnimations();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        writePng(activity, "target/status-page.png");
    }

    @Test
    public void widgetsAddedDeletedAndMovedAreStoredAndRestored() throws Exception {
        MainActivity activity = launch();
        selectPage(activity, 1);
        StatusFragment status = (StatusFragment) shownPage(activity, activity.findViewById(R.id.fragmentStack));
        // add a satellite count from the add menu
        status.getView().findViewById(R.id.fab).performClick();
        idle();
        // The add menu opens as a dialog; its button appends type 10, the satellite count, to the
        // end of the stored list.
        View menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_fabmenu_layout_map_ver_l);
        menu.findViewById(R.id.button_icon_button).performClick();
        idle();
        assertEquals("4,5,3,6,8,7,12,10", stored());
        // delete the first one (Lat): select it, then the fab deletes the selection
        RecyclerView grid = status.getView().findViewById(R.id.recyclerView);
        // Clicking a widget selects it; with a selection present the fab deletes it instead of
        // opening the menu.
        holder(grid, 4).itemView.performClick();
        status.getView().findViewById(R.id.fab).performClick();
        idle();
        assertEquals("5,3,6,8,7,12,10", stored());
        // drag the first widget (Lon) down onto the next row, once the removal has animated
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drags Lon (type 5) to the bottom of the Spd widget (type 8); the new order is only
        // required to differ and to match both store and grid.
        drag(grid, holder(grid, 5).itemView, holder(grid, 8).itemView);
        String order = stored();
        assertNotEquals("5,3,6,8,7,12,10", order);
        assertEquals(types(grid), order);

        // Through saved state, the status page must come back visible with the stored order, and
        // its later edits must still reach the store.
        activity = recreate();
        status = (StatusFragment) shownPage(activity, activity.findViewById(R.id.fragmentStack));
        assertTrue(status.getUserVisible());
        grid = status.getView().findViewById(R.id.recyclerView);
        assertEquals(order, types(grid));
        // the restored page keeps storing its changes
        holder(grid, 12).itemView.performClick();
        status.getView().findViewById(R.id.fab).performClick();
        idle();
        // Deleting the sky view drops ",12" from the stored string, e.g. "3,5,6,8,7,12,10" becomes
        // "3,5,6,8,7,10".
        assertEquals(order.replace(",12", ""), stored());
        assertEquals(stored(), types(grid));
    }

    @Test
    public void emptiedStatusPageShownAgainStaysUp() {
        // Only a Lat widget, so deleting it leaves the grid empty.
        MainActivity activity = launch("4");
        selectPage(activity, 1);
        StatusFragment status = (StatusFragment) shownPage(activity, activity.findViewById(R.id.fragmentStack));
        RecyclerView grid = status.getView().findViewById(R.id.recyclerView);
        holder(grid, 4).itemView.performClick();
        status.getView().findViewById(R.id.fab).performClick();
        idle();
        assertEquals(0, grid.getAdapter().getItemCount());
        // once the removal has animated, the screen is left and shown again: the page connects
        // again and would offer its tour
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Leaves and returns without destroying the activity, so the emptied page runs its start
        // path again and must end up resumed.
        controller.pause().stop().start().resume();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(status.isResumed());
    }

    @Test
    public void trialTimerEventBeforeTheServiceConnectsShowsItsDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // the binding never connects, as before the service is up
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ServiceMain.class));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Type 100 must bring up the dialogTimeLimit fragment even though the service never
        // connected.
        EventBus.getDefault().post(HelpFragmentTest.licensingEvent(100, 0));
        idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialogTimeLimit"));
    }

    // ---------------------------------------------------------------------------------------

    private MainActivity launch() {
        return launch(null);
    }

    /**
     * Starts MainActivity as ShimActivity does, then runs the service that it starts and binds,
     * with the given status widget list stored first.
     */
    private MainActivity launch(String widgets) {
        Application app = RuntimeEnvironment.getApplication();
        // create() only, so the service start it asks for can be caught before the later lifecycle
        // steps bind.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).create();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("MainActivity starts ServiceMain", started);
        service = Robolectric.buildService(ServiceMain.class, started).create().startCommand(0, 1);
        // Registered before start() so the activity's bindService connects to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.get().onBind(started));
        if (widgets != null) {
            // Seeded after the service exists and before the page starts, so the page builds its
            // widgets from this list.
            service.get().getLocalStore().putString("prefs_status_widget_array", widgets);
        }
        controller.start().postCreate(null).resume().visible();
        idle();
        // Window focus arrives after the window is shown, as on a device, with another idle() so
        // its handlers run.
        controller.windowFocusChanged(true);
        idle();
        return controller.get();
    }

    /** Runs what is due and one frame. */
    /** Recreates the activity, as after a rotation: its state is saved and handed to a new one. */
    private MainActivity recreate() {
        // Saves state from the old activity and hands it to create, restoreInstanceState and
        // postCreate of a new one built from the same intent; the service stays, so the new
        // activity binds to the same instance.
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, controller.getIntent()).create(state)
                .start().restoreInstanceState(state).postCreate(state).resume().visible();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void selectPage(MainActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.fragmentStack)).setCurrentItem(page, false);
        idle();
    }

    private static void clickTab(TabNav nav, int index) {
        ((ViewGroup) nav.getChildAt(0)).getChildAt(index).performClick();
        idle();
    }

    /** The page at the pager's current position, as FragmentPagerAdapter tags it. */
    private static Fragment shownPage(MainActivity activity, ViewPager pager) {
        // FragmentPagerAdapter tags pages "android:switcher:<pager id>:<position>", so the page is
        // found without reaching into the adapter.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.fragmentStack + ":" + pager.getCurrentItem());
        assertNotNull("page " + pager.getCurrentItem() + " is added", page);
        return page;
    }

    private static String stored() {
        // The stored list as comma-separated widget types, or an empty string if none is stored.
        return ServiceMain.getInstance().getLocalStore().getString("prefs_status_widget_array", "");
    }

    /**
     * Builds the same comma-separated form from the adapter, so it equals stored() when the screen
     * and the store agree.
     */
    private static String types(RecyclerView grid) {
        FastAdapter<?> adapter = (FastAdapter<?>) grid.getAdapter();
        List<String> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) types.add(String.valueOf(adapter.getItem(i).getType()));
        return String.join(",", types);
    }

    /**
     * Takes the first item of that type; fails when the type is absent or its position has no
     * bound holder, as for a row scrolled off screen.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView grid, int type) {
        FastAdapter<?> adapter = (FastAdapter<?>) grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getType() == type) {
                RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
                assertNotNull("widget " + type + " is on screen", holder);
                return holder;
            }
        }
        throw new AssertionError("no widget of type " + type);
    }

    private static String value(RecyclerView grid, int type, int viewId) {
        return text(holder(grid, type).itemView, viewId);
    }

    private static String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    /** A drag of one widget to just past the bottom of another, as a finger moves it. */
    private static void drag(RecyclerView grid, View from, View to) {
        // Every event shares the down time t, as one gesture.
        long t = SystemClock.uptimeMillis();
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        // The finger ends at the horizontal centre and bottom edge of the target.
        float tx = to.getLeft() + to.getWidth() / 2f, ty = to.getBottom();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
        // the long press starts the drag so; under Robolectric its gesture detector does not
        ((ItemTouchHelper) grid.getItemDecorationAt(0)).startDrag(grid.getChildViewHolder(from));
        // Ten moves, each a tenth of the way (i = 5 is halfway), with 50 ms between them so the
        // touch helper can swap items as the dragged view passes them.
        for (int i = 1; i <= 10; i++) {
            long now = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(t, now, MotionEvent.ACTION_MOVE,
                    x + (tx - x) * i / 10, y + (ty - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, now, MotionEvent.ACTION_UP, tx, ty, 0));
        idle();
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Where the plot draws a direction (degrees clockwise from screen up) at an elevation. */
    private static int[] onPlot(GpsSkyView sky, double screenAngle, float elevation) {
        // Must match the plot's own geometry for the pixel checks to land on a satellite: the
        // horizon ring sits 1.5 text heights (12 dp) inside the smaller half-size and elevation
        // scales it linearly.
        float cx = sky.getWidth() / 2f, cy = sky.getHeight() / 2f;
        float text = 12 * sky.getResources().getDisplayMetrics().density;
        // E.g. cx = cy = 200 px at density 1: r = (200 - 18) * 90 / 90 = 182 at the horizon, 91 at
        // elevation 45, 0 at the zenith.
        float r = (Math.min(cx, cy) - text * 1.5f) * (90 - elevation) / 90f;
        double a = Math.toRadians(screenAngle);
        return new int[]{Math.round(cx + (float) (r * Math.sin(a))), Math.round(cy - (float) (r * Math.cos(a)))};
    }

    private static void writePng(MainActivity activity, String path) throws Exception {
        // Draws the whole decor view into the PNG; the target directory must already exist.
        View root = activity.getWindow().getDecorView();
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
