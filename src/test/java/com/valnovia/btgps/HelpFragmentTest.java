/*
 * Drives the help page of MainActivity under Robolectric with the real ServiceMain created,
 * started and bound. It checks what the page shows and what its controls start: web dialogs for
 * the privacy policy and licences, a feedback mail carrying a diagnostics zip, and an unlock-code
 * entry whose request goes to a local LicenseServer. startMain fills the shared static service,
 * binder() talks to it, and tearDown stops the activity before destroying it. Choreographer frames
 * are paused, so time moves only through idle(). Two tests use a bare FragmentActivity and post
 * BillingEvents on the default EventBus to see how the entry dialog and an unconnected help page
 * react.
 */
package com.valnovia.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.standin.LicenseServer;
import com.valnovia.btgps.util.AppEvents;
import com.sun.net.httpserver.HttpExchange;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    /**
     * Holds the one ServiceMain that startMain builds; stopService nulls it after each test, so
     * the next startMain builds a fresh one.
     */
    static ServiceController<ServiceMain> service;
    private ActivityController<MainActivity> main;

    /**
     * Starts MainActivity as the app does, creating and binding the service that it starts. The
     * tip banner animates without end, so frames run only as idle() moves the clock on.
     */
    static ActivityController<MainActivity> startMain() {
        // Paused before the activity is built, so the endless banner animation runs frames only
        // when idle() moves the clock.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        Intent started;
        // Drains every service start that create() asked for; only the first builds ServiceMain,
        // and later ones hit continue so the bound instance is never replaced.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service != null) continue;
            // startCommand(0, 1) passes no flags and start id 1; registering its binder next makes
            // the activity's bindService connect to this same instance, which binder() also
            // reaches.
            service = Robolectric.buildService(ServiceMain.class, started).create().startCommand(0, 1);
            shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(),
                    service.get().onBind(started));
        }
        // The rest of the lifecycle runs only after the binder is registered, so the binding made
        // from here on finds the service.
        c.start().postCreate(null).resume().visible();
        idle();
        return c;
    }

    static void stopService() {
        if (service != null) service.destroy();
        service = null;
    }

    /** Runs what is due and one frame. */
    static void idle() {
        // Moves the paused main looper 20 ms forward, running every task due within that span,
        // frame callbacks included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static RemoteService binder() {
        // Asks the running service for a new binder with an empty intent; startMain must have run
        // first, or service is null.
        return RemoteService.Stub.asInterface(service.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // The activity goes first so it unbinds before the service it is bound to is destroyed.
        if (main != null) main.pause().stop().destroy();
        stopService();
    }

    private HelpFragment showHelpPage() {
        main = startMain();
        ((ViewPager) main.get().findViewById(R.id.fragmentStack)).setCurrentItem(3, false);
        idle();
        // The pager keeps neighbouring pages added too, so the help page is picked by type and by
        // having a view.
        for (androidx.fragment.app.Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof HelpFragment && f.getView() != null) return (HelpFragment) f;
        }
        throw new AssertionError("help page not shown");
    }

    private static String text(HelpFragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    /** The page shown by the web dialog that a click opens: its URL and that the asset exists. */
    private static void assertOpensPage(HelpFragment f, int linkId, int uriRes) throws Exception {
        f.requireView().findViewById(linkId).performClick();
        idle();
        // After the click and idle(), the newest dialog is taken to be the one the link opened.
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webview_webview);
        String url = f.getString(uriRes);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Strips the asset URL prefix to open the same file from assets; a first byte above zero
        // shows it opens and is not empty.
        try (InputStream in = f.requireContext().getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(in.read() > 0);
        }
    }

    @Test
    public void helpPageShowsNameVersionAndDeviceId() throws Exception {
        HelpFragment f = showHelpPage();
        assertEquals(f.getString(R.string.app_name), text(f, R.id.fhelp_textview_appname));
        String version = text(f, R.id.fhelp_textview_version);
        assertTrue(version, version.startsWith("3.00.80"));
        String deviceId = binder().getDeviceId();
        assertNotNull(deviceId);
        // The version text must end with the same device id the bound service reports through its
        // binder.
        assertTrue(version, version.endsWith(deviceId));
    }

    @Test
    public void privacyPolicyAndLicencesShowTheirPages() throws Exception {
        HelpFragment f = showHelpPage();
        assertOpensPage(f, R.id.fhelp_textview_privacypolicy, R.string.privacy_policy_page_uri);
        assertOpensPage(f, R.id.fhelp_textview_opensrclicenses, R.string.licenses_page_uri);
    }

    @Test
    public void feedbackSendsMailWithReadableDiagnosticsZip() throws Exception {
        HelpFragment f = showHelpPage();
        f.requireView().findViewById(R.id.fhelp_textview_feedbackbutton).performClick();
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The feedback click starts a chooser; the mail itself is the ACTION_SEND intent carried
        // in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@vendor.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Set<String> names = new HashSet<>();
        // Opens the attached zip through the content resolver, as the receiving mail app would.
        try (ZipInputStream zip = new ZipInputStream(f.requireContext().getContentResolver().openInputStream(uri))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
                if (e.getName().equals("data.db")) {
                    // An SQLite database file begins with the 15 ASCII bytes "SQLite format 3", so
                    // this proves data.db is a real copy of the database.
                    byte[] head = new byte[15];
                    assertEquals(15, zip.read(head));
                    assertEquals("SQLite format 3", new String(head, "US-ASCII"));
                }
            }
        }
        assertTrue(names.toString(), names.contains("data.db") && names.contains("ShimActivity"));
    }

    @Test
    public void registerCodeReachesServiceAndRefusalReenablesEntry() throws Exception {
        // Counts requests that reach the local server, so the test can require exactly one.
        final AtomicInteger requests = new AtomicInteger();
        LicenseServer server = new LicenseServer() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                super.handle(exchange);
            }
        };
        // Points the license request at the local server; cleared in finally so the property
        // cannot leak into later tests in the same JVM.
        System.setProperty("btgps.license.url", server.getUrl());
        try {
            registerCode();
            assertEquals(1, requests.get());
        } finally {
            System.clearProperty("btgps.license.url");
            server.stop();
        }
    }

    private void registerCode() throws Exception {
        HelpFragment f = showHelpPage();
        f.requireView().findViewById(R.id.fhelp_textview_registerbutton).performClick();
        idle();
        Dialog entry = ShadowDialog.getLatestDialog();
        EditText code = entry.findViewById(R.id.dialog_feedback_et);
        Button submit = entry.findViewById(R.id.dialog_unlock_code_submit);
        code.setText("ABCD-1234");
        idle();
        submit.performClick();
        idle();
        // Right after submit the field is disabled while the request is out.
        assertFalse(code.isEnabled());
        // The reply travels over a real socket, so real time must pass: up to 200 waits of 50 ms,
        // about 10 s, each followed by idle() to deliver the result.
        for (int i = 0; i < 200 && !code.isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(code.isEnabled());
        // A refusal re-enables the field, clears its text and sets the refused hint, and the
        // service still reports neither key_prem nor key_patron.
        assertEquals(f.getString(R.string.unlock_code_hint_refused), code.getHint().toString());
        assertEquals("", code.getText().toString());
        Bundle info = binder().getInfo();
        assertFalse(info.getBoolean("key_prem") || info.getBoolean("key_patron"));
    }

    @Test
    public void unlockResultsCloseOrHintTheEntry() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // A bare FragmentActivity hosts the handler, with no MainActivity and no bound service;
        // null goes in as the second argument.
        BillingResultHandler handler = new BillingResultHandler(host.get(), null);
        handler.start();
        Dialog entry = ShadowDialog.getLatestDialog();
        EditText code = entry.findViewById(R.id.dialog_feedback_et);
        // type 3 with mbresult 4 keeps the entry open with the in-use hint; mbresult 1 then closes
        // it, opens the dialog holding dia_save_btn_ok and leaves the handler off the bus.
        EventBus.getDefault().post(licensingEvent(3, 4));
        idle();
        assertEquals(app.getString(R.string.unlock_code_hint_in_use), code.getHint().toString());
        EventBus.getDefault().post(licensingEvent(3, 1));
        idle();
        assertFalse(entry.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dia_save_btn_ok) != null);
        assertFalse(EventBus.getDefault().isRegistered(handler));
        host.pause().stop().destroy();
    }

    /**
     * Nests the result under m_lic_ebundle, e.g. licensingEvent(3, 4) gives a bundle holding
     * {type: 3, mbresult: 4}; static so MainActivityTest builds its events here too.
     */
    static AppEvents.BillingEvent licensingEvent(int type, int mbresult) {
        Bundle lic = new Bundle();
        lic.putInt("type", type);
        lic.putInt("mbresult", mbresult);
        AppEvents.BillingEvent event = new AppEvents.BillingEvent();
        event.bundle = new Bundle();
        event.bundle.putBundle("m_lic_ebundle", lic);
        return event;
    }

    @Test
    public void billingEventBeforeServiceConnectsLeavesHelpPageAlone() {
        Application app = RuntimeEnvironment.getApplication();
        // the service's binding never connects, as before the service is up
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ServiceMain.class));
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        HelpFragment f = new HelpFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        idle();
        // A BillingEvent with no bundle arrives while no service is connected; the page must
        // neither fail nor fill in, so the app name stays empty.
        EventBus.getDefault().post(new AppEvents.BillingEvent());
        idle();
        assertEquals("", text(f, R.id.fhelp_textview_appname));
        host.pause().stop().destroy();
    }

    @Test
    public void exportLeavesOutADatabaseNotWrittenYet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With logs.db removed and data.db holding a single byte, the export lists only data.db
        // and ShimActivity.
        new File(app.getFilesDir(), "logs.db").delete();
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "data.db"))) {
            out.write(1);
        }
        // Opened straight through the resolver, without the feedback button, so only the export
        // provider is exercised.
        Uri uri = Uri.parse("content://com.valnovia.btgps.exportProvider/diagnostics_logs.zip");
        Set<String> names = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(uri))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("data.db", "ShimActivity")), names);
    }
}
