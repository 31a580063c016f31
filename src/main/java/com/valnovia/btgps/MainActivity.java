/*
 * Hosts the app's four pages and links them to the background service. onCreate starts ServiceMain
 * and creates a LicenseHelper, which onResume starts. When it hands over a RemoteService through
 * onServiceConnected, the UI thread builds the tabs, the pager and the banner, registers
 * ServiceMessageHandler for callbacks, and runs the trial, rate-us and orientation checks. Status
 * bundles from the service become AppEvents posted on the default EventBus, and this activity
 * subscribes there for billing and rotation events. serviceBinder is the shared handle most
 * methods read, and several of them skip their work while it is null.
 */
package com.valnovia.btgps;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.util.AppEvents;
import com.valnovia.btgps.util.IntegerListPrefs;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.util.PermissionHelper;
import com.valnovia.btgps.widget.InfoDialog;
import com.valnovia.btgps.widget.LinkDialog;
import com.valnovia.btgps.widget.RatingDialog;
import com.valnovia.btgps.widget.TabNav;
import com.valnovia.btgps.widget.TimeLimitDialogFragment;
import com.valnovia.btgps.widget.WifiWaitDialog;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements LicenseHelper.LicenseListener {
    /**
     * Static and package-visible so RateUsPrompt and RateUsPromptListener log through the same
     * logger via the activity.
     */
    static final Logger LOG = ApplicationMain.getLogger();
    /**
     * Read by RateUsPrompt and RateUsPromptListener as their log tag as well.
     */
    final String TAG = MainActivity.class.getName();
    private StatusFragment fragmentStatus;
    private FragmentBluetooth fragmentBluetooth;
    private SettingsFragment fragmentSettings;
    private HelpFragment fragmentHelp;
    /**
     * Package-private so RateUsPrompt can dismiss the dialog it holds and replace it with a new
     * one.
     */
    RatingDialog localRateDialog;
    /**
     * One handler for the activity's lifetime, so the clientId it gets in onRegistered is still
     * there when onStop or exitApp unregisters it.
     */
    private final ServiceMessageHandler messageHandler = new ServiceMessageHandler();
    /**
     * Lets exitApp run its teardown once. It is volatile because exitApp can be reached from a
     * service callback.
     */
    private volatile boolean finishing = false;
    private TabNav tabNav;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Calls through it are skipped
     * while it is null.
     */
    private RemoteService serviceBinder;
    private MainPagerAdapter pagerAdapter;
    /**
     * Last window focus value, kept so it can be sent again once the service connects.
     */
    private boolean windowFocused;
    /**
     * Created in onCreate, started in onResume and after a connect timeout, stopped in onStop and
     * exitApp.
     */
    private LicenseHelper serviceConnector;
    /**
     * Built once by setupAdView and refreshed on licensing events of type 1 and 2.
     */
    private RotatingTipBanner adView;
    /**
     * Created lazily and reused when the Play rating prompt is shown.
     */
    private InfoDialog gpRateDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the framework and the AppCompat action bar are fetched, because either may be null
        // depending on the theme.
        ActionBar aBarFw = getActionBar();
        androidx.appcompat.app.ActionBar aBarAppcompat = getSupportActionBar();
        if (aBarFw != null) {
            aBarFw.hide();
        }
        if (aBarAppcompat != null) {
            aBarAppcompat.hide();
        }
        setContentView(R.layout.activity_main);
        // The check keeps the same subscriber from being registered a second time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The helper reports back to this activity through onServiceConnected,
        // onServiceDisconnected and onServiceConnectTimeout.
        serviceConnector = new LicenseHelper(LOG, this, this);
        // This only starts the service. The connection is made later, when onResume starts
        // serviceConnector.
        startService(new Intent(this, ServiceMain.class));
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Handlers run on the thread that posts, which is EventBus's default mode, so the dialog work
     * below goes through runOnUiThread.
     */
    @Subscribe
    public void onLicensingEvent(AppEvents.BillingEvent event) {
        if (event == null) {
            return;
        }
        if (event.bundle == null) {
            return;
        }
        // Only events that carry the nested licensing bundle are handled. Everything else is
        // ignored without logging.
        if (!event.bundle.containsKey("m_lic_ebundle")) {
            return;
        }
        Bundle licensingEvent = event.bundle.getBundle("m_lic_ebundle");
        // A missing type reads as -1, which falls to the default branch and is logged.
        int eventType = licensingEvent.getInt("type", -1);
        switch (eventType) {
            case 1:
            case 2:
                // update ad
                if (adView != null) {
                    adView.checkLicense(serviceBinder);
                }
                // Reruns the local rate-us check, because a license change can turn a user
                // premium.
                checkLicensingForRateUs(serviceBinder);
                break;
            case 100:
                showTrialDialog();
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                if (firebaseAnalytics != null)
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("lic_trial_timer", null);
                }
                break;
            default:
                LOG.log(TAG, Log.DEBUG, "onLicensingEvent Unknown licensing event " + licensingEvent.getInt("type"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume and stopped in onStop, so the connection follows the visible
        // lifetime of the activity.
        serviceConnector.start();
    }

    @Subscribe
    public void onSettingAppOrientationChanged(AppEvents.RotationChangedEvent event) {
        LOG.log(TAG, Log.DEBUG, "onSettingAppOrientationChanged ");
        // Reapplies the stored lock so a changed setting takes effect without restarting the
        // activity.
        applyOrientationLock();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Reports clientId, last set in onRegistered, to the service before unbinding. Failures
        // are dropped because the activity is stopping.
        if (serviceBinder != null && messageHandler != null) {
            try {
                serviceBinder.unregisterCallback(messageHandler.clientId);
            } catch (RemoteException e) {
            }
        }
        // Stopped after unregistering, so the unregister call still goes through the bound
        // service.
        serviceConnector.stop();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Stored before notifying, because notifyWindowFocus reads the field rather than a
        // parameter.
        windowFocused = hasFocus;
        notifyWindowFocus();
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Read, increment, write of the run counter through the service. For example, a stored 9
     * becomes 10, which maybeShowGpRateDialog then sees as more than 9. It is called only from the
     * end of setupTabs.
     */
    private void countRuns() {
        if (serviceBinder == null) {
            return;
        }
        try {
            int countRuns = serviceBinder.getInt("prefs_global_count_runs", 0);
            countRuns += 1;
            serviceBinder.putInt("prefs_global_count_runs", countRuns);
            LOG.log(TAG, Log.WARN, "countRuns " + countRuns);
        } catch (RemoteException e) {
        }
    }

    private void requestLocationPermission() {
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // no rationale is shown; request only when none is expected
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // 6000 is the request code that comes back with the permission result.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        6000);
            }
        }
    }

    /**
     * Passes the focus flag to setActivityVisible. Nothing is sent while unbound, which is why
     * onServiceConnected calls this again.
     */
    private void notifyWindowFocus() {
        if (serviceBinder == null) {
            return;
        }
        try {
            serviceBinder.setActivityVisible(windowFocused);
        } catch (RemoteException e) {
            LOG.log(TAG, Log.DEBUG, e);
        }
    }

    /**
     * Called on every connect and on each RotationChangedEvent. Nothing happens while unbound.
     */
    private void applyOrientationLock() {
        if (serviceBinder == null) {
            return;
        }
        try {
            // Read as SettingWidgetAppRotationLock writes it: 2 locks portrait, 0 locks landscape.
            // Any other value, such as 1 (sensor) or nothing stored, follows the user's rotation
            // setting.
            int mode = serviceBinder.getInt("prefs_global_app_rotlock", 1);
            switch (mode) {
                case 2:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 0:
                    // landscape
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    break;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills whichever tab view the layout has. tabLayout gets bluetooth, chart, settings and help
     * in pager order. tabNav gets them in the opposite order and maps its selection through
     * getReverseIndex. This runs on every connect, so the early returns keep tabs from being added
     * twice. Those returns also skip countRuns, so a run is counted only on the call that adds
     * tabs, or when neither view exists.
     */
    private void setupTabs() {
        tabLayout = findViewById(R.id.tabLayout);
        if (tabLayout != null) {
            if (tabLayout.getTabCount() > 0) {
                return;
            }
            tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
            // set up tab icons
            // bluetooth
            IconicsDrawable bluetoothIcon = new IconicsDrawable(this);
            bluetoothIcon.icon(FontAwesome.Icon.faw_bluetooth_b);
            bluetoothIcon.color(Color.BLACK);
            bluetoothIcon.sizeDp(24);
            tabLayout.addTab(tabLayout.newTab().setIcon(bluetoothIcon));
            // line chart
            IconicsDrawable chartIcon = new IconicsDrawable(this);
            chartIcon.icon(FontAwesome.Icon.faw_chart_line);
            chartIcon.color(Color.BLACK);
            chartIcon.sizeDp(24);
            tabLayout.addTab(tabLayout.newTab().setIcon(chartIcon));
            // settings
            IconicsDrawable settingsIcon = new IconicsDrawable(this);
            settingsIcon.icon(FontAwesome.Icon.faw_cog);
            settingsIcon.color(Color.BLACK);
            settingsIcon.sizeDp(24);
            tabLayout.addTab(tabLayout.newTab().setIcon(settingsIcon));
            // help
            IconicsDrawable helpIcon = new IconicsDrawable(this);
            helpIcon.icon(FontAwesome.Icon.faw_question_circle);
            helpIcon.color(Color.BLACK);
            helpIcon.sizeDp(24);
            tabLayout.addTab(tabLayout.newTab().setIcon(helpIcon));
            // tab selected listener
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // A tabLayout position is the pager index directly: 0 bluetooth, 1 status, 2
                    // settings, 3 help, as in MainPagerAdapter.getItem.
                    viewPager.setCurrentItem(tab.getPosition());
                }
            });
        }
        tabNav = findViewById(R.id.tabLayoutNav);
        if (tabNav != null) {
            if (tabNav.getTabCount() > 0) {
                return;
            }
            tabNav.setOnTabSelectedListener(
                    new TabNav.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabNav.Tab tab) {
                            LOG.log(TAG, Log.DEBUG, "Tab Selected: " + tabNav.indexOfTab(tab));
                            // Uses the selected position of the bar rather than the tab argument,
                            // converted to the pager's order.
                            viewPager.setCurrentItem(tabNav.getReverseIndex(tabNav.getSelectedTabPos()));
                        }
                    }
            );

            IconicsDrawable helpIcon = new IconicsDrawable(this);
            helpIcon.icon(FontAwesome.Icon.faw_question_circle);
            helpIcon.color(Color.BLACK);
            helpIcon.sizeDp(24);
            tabNav.addTab(helpIcon);
            IconicsDrawable settingsIcon = new IconicsDrawable(this);
            settingsIcon.icon(FontAwesome.Icon.faw_cog);
            settingsIcon.color(Color.BLACK);
            settingsIcon.sizeDp(24);
            tabNav.addTab(settingsIcon);
            IconicsDrawable chartIcon = new IconicsDrawable(this);
            chartIcon.icon(FontAwesome.Icon.faw_chart_line);
            chartIcon.color(Color.BLACK);
            chartIcon.sizeDp(24);
            tabNav.addTab(chartIcon);
            IconicsDrawable bluetoothIcon = new IconicsDrawable(this);
            bluetoothIcon.icon(FontAwesome.Icon.faw_bluetooth_b);
            bluetoothIcon.color(Color.BLACK);
            bluetoothIcon.sizeDp(24);
            tabNav.addTab(bluetoothIcon);
        }
        // increment run count
        countRuns();
    }

    /**
     * Must run after setupTabs, because the adapter's page count is the tab count and the sync
     * listeners need the tab views. The adapter check makes repeated connects a no-op.
     */
    private void setupViewPager() {
        viewPager = this.findViewById(R.id.fragmentStack);
        if (viewPager.getAdapter() != null) {
            return;
        }
        viewPager.setAdapter(pagerAdapter = new MainPagerAdapter(getSupportFragmentManager()));
        if (tabLayout != null) {
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        }
        if (tabNav != null) {
            viewPager.addOnPageChangeListener(new TabNav.PageChangeListener(tabNav));
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Stays -1 until a page is selected, so scroll-state changes are forwarded to no
            // fragment before that.
            int pageIndex = -1;
            // The first scroll callback with a zero pixel offset is treated as selecting the
            // current page. That way the starting page is made visible and reported to analytics.
            volatile boolean initialScroll = true;

            @Override
            public void onPageScrollStateChanged(int state) {

                // getItem is called for every page so each one is created and cached, but only the
                // selected page gets the state.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(i);
                    if (i == pageIndex)
                        fragment.onScrollStateChanged(state);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (initialScroll && positionOffsetPixels == 0) {
                    initialScroll = false;
                    // Reports the class name through onPageSelected. The lines after it then
                    // report the same page again under its title.
                    this.onPageSelected(viewPager.getCurrentItem());
                    Fragment f = pagerAdapter.getItem(position);
                    if (f != null) {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                        if (firebaseAnalytics != null) {
                            if (f instanceof BaseFragment) {
                                String title = ((BaseFragment) f).getTitle();
                                firebaseAnalytics.setCurrentScreen(MainActivity.this, title, title);
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                pageIndex = position;
                // Makes the selected page user-visible and hides all others, so exactly one page
                // is visible at a time among pages 0 to count-1.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(i);
                    if (i == position) {
                        fragment.setUserVisible(true);
                    } else {
                        fragment.setUserVisible(false);
                    }
                }
                Fragment f = pagerAdapter.getItem(position);
                if (f != null) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.setCurrentScreen(MainActivity.this, f.getClass().getSimpleName(), f.getClass().getSimpleName());
                    }
                }
            }
        });
    }

    private void showTrialDialog() {
        // Can be reached from an EventBus handler, so both the preference write and the dialog run
        // on the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is cleared and committed before the dialog shows, so the next
                    // connection does not show it again. While unbound the flag stays set.
                    if (serviceBinder != null) {
                        serviceBinder.putBoolean("prefs_ui_show_dlg_timer_expired", false);
                        serviceBinder.applyEnabled(true);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The dialog is shown even when the service is unbound or the write failed.
                TimeLimitDialogFragment.show(getSupportFragmentManager());
            }
        });
    }

    private void checkLicensingForRateUs(final RemoteService service) {
        // RateUsPrompt builds a dialog, so it has to run on the UI thread. A null service only
        // makes it log and return.
        this.runOnUiThread(new RateUsPrompt(this, service));
    }

    @Override
    public void onServiceConnectTimeout() {
        LOG.log(TAG, Log.DEBUG, "onServiceConnectTimeout");
        // A timeout just starts the connection attempt again, with no limit on retries here.
        serviceConnector.start();
    }

    /**
     * Used by ServiceMessageHandler.onConnected. It does the same unregister-then-stop as onStop
     * before finishing.
     */
    void exitApp() {
        if (finishing) {
            return;
        }
        finishing = true;
        if (serviceBinder != null && messageHandler != null) {
            try {
                serviceBinder.unregisterCallback(messageHandler.clientId);
            } catch (RemoteException ignored) {
            }
        }
        serviceConnector.stop();
        finish();
    }

    /**
     * Sets up the banner and its click handler
     */
    private void setupAdView(final RemoteService service) {
        View adViewContainer = this.findViewById(R.id.layoutAdView);
        if (adViewContainer == null) {
            return;
        }
        // The banner is built only once, so the click listener keeps the service passed on the
        // first connect, even after later reconnects.
        if (adView != null) {
            return;
        }
        adView = new RotatingTipBanner(adViewContainer);
        if (service != null) {
            adView.checkLicense(service);
        }
        adView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(v.getContext());
                if (firebaseAnalytics != null)
                    firebaseAnalytics.logEvent("ad_buy_local_click", null);
                // The analytics event is logged even without a service. Nothing else happens then.
                if (service == null) {
                    return;
                }
                try {
                    // Non-premium users get the purchase dialog. Premium users see LinkDialog only
                    // when the service reports mode 3, and any other mode does nothing.
                    if (!PermissionHelper.isPremium(v.getContext())) {
                        showPurchaseDialog(v.getContext());
                    } else if (service.getMode() == 3) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new LinkDialog().show(v.getContext());
                            }
                        });

                    }
                } catch (RemoteException e) {
                    LOG.log(TAG, Log.VERBOSE, e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the Play rating prompt one time: more than 9 counted runs, a stored local rating of at
     * least 3, and no seen-timestamp. For example, 10 runs with a rating of 4.0 and a stamp of 0
     * shows it, and writes a stamp so the next connect skips it. The rating defaults to 0, so
     * users who never rated do not qualify.
     */
    private void maybeShowGpRateDialog(final RemoteService service) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int countRuns = service.getInt("prefs_global_count_runs", 0);
                    if (countRuns > 9) {
                        // check rating
                        float localRate = service.getFloat("prefs_dlg_rateuslocal_value", 0f);
                        if (localRate >= 3f) {
                            // check if gp dialog has been seen
                            long dlgGpSeen = service.getLong("prefs_ts_seen_dlg_rateus_gp", 0);
                            if (dlgGpSeen == 0) {
                                // write current time and show prompt
                                service.putLong("prefs_ts_seen_dlg_rateus_gp", System.currentTimeMillis());
                                service.applyEnabled(true);
                                if (gpRateDialog == null) {
                                    gpRateDialog = new InfoDialog();
                                }
                                gpRateDialog.show(MainActivity.this);
                                FirebaseAnalytics fa = FirebaseAnalytics.getInstance(MainActivity.this);
                                if (fa != null)
                                    fa.logEvent("dlg_rate_gp_seen", null);
                            }
                        }
                    }
                } catch (RemoteException ignored) {
                }
            }
        });
    }

    @Override
    public void onServiceConnected(final RemoteService service) {
        LOG.log(TAG, Log.WARN, "onServiceConnected");
        // Set before anything is posted, because every step in the runnable reads serviceBinder.
        serviceBinder = service;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The order matters: tabs before the pager, whose page count comes from them, and
                // both before any dialogs.
                setupTabs();
                setupViewPager();
                setupAdView(serviceBinder);
                // request location permission
                requestLocationPermission();
                // notify service of the current window focus
                notifyWindowFocus();
                // register for service events
                try {
                    // After this the service calls onRegistered with the id that onStop and
                    // exitApp later unregister.
                    serviceBinder.registerCallback(messageHandler);
                } catch (RemoteException e) {
                    LOG.log(TAG, Log.DEBUG, e);
                }
                try {
                    // Picks up a trial-expiry flag stored while no activity was connected to
                    // receive the licensing event.
                    if (serviceBinder.getBoolean("prefs_ui_show_dlg_timer_expired", false)) {
                        showTrialDialog();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                checkLicensingForRateUs(serviceBinder);
                maybeShowGpRateDialog(serviceBinder);
                applyOrientationLock();
            }
        });
    }

    @Override
    public void onServiceDisconnected() {
        LOG.log(TAG, Log.WARN, "onServiceConnected");
        // Later calls skip their service work until the next onServiceConnected.
        serviceBinder = null;
    }

    /**
     * The context is the clicked view's context. runOnUiThread keeps it safe to call from the
     * click handler or from a service callback.
     */
    private void showPurchaseDialog(final Context context) {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new WifiWaitDialog().show(context);
            }
        });
    }

    /**
     * Receives callbacks from the service and turns each status bundle into an AppEvents subclass
     * on the default EventBus.
     */
    class ServiceMessageHandler extends RemoteServiceEvents.Stub {
        private int clientId;

        @Override
        public void onConnected() {
            // The service telling the client onConnected closes this activity through exitApp.
            exitApp();
        }

        @Override
        public void onServiceStarted() {

        }

        @Override
        public void onRegistered(int id) {
            // The id becomes the one that onStop and exitApp pass to unregisterCallback.
            clientId = id;
        }

        @Override
        public void onStatusUpdate(Bundle message) {
            if (message == null) {
                return;
            }
            dispatchMessage(message);
        }

        private void dispatchMessage(final Bundle b) {
            // Sets the app's class loader so any app-defined parcelables in the bundle can be
            // unmarshalled by subscribers.
            b.setClassLoader(getClassLoader());
            AppEvents event;
            // create event and post it to EventBus
            switch (b.getInt("msgType")) {
                case 1:
                    event = new AppEvents.CompassEvent();
                    event.bundle = b;
                    EventBus.getDefault().post(event);
                    break;
                case 2:
                    // no event is posted for this type
                    break;
                case 3:
                    event = new AppEvents.LocationEvent();
                    event.bundle = b;
                    EventBus.getDefault().post(event);
                    break;
                case 4:
                    event = new AppEvents.SatelliteEvent();
                    event.bundle = b;
                    EventBus.getDefault().post(event);
                    break;
                case 5:
                    event = new AppEvents.ConnectionEvent();
                    event.bundle = b;
                    EventBus.getDefault().post(event);
                    break;
                case 100:
                    event = new AppEvents.BillingEvent();
                    event.bundle = b;
                    EventBus.getDefault().post(event);
                    break;
                case 10:
                    event = new AppEvents.StatusEvent();
                    event.bundle = b;
                    EventBus.getDefault().post(event);
                    break;
                case 11:
                    event = new AppEvents.DataEvent();
                    event.bundle = b;
                    EventBus.getDefault().post(event);
                    break;
                case 12:
                    event = new AppEvents.ClientStatusEvent();
                    event.bundle = b;
                    EventBus.getDefault().post(event);
                    break;
                default:
                    LOG.log(TAG, Log.DEBUG, "Unhandled message type: " + b.getInt("msgType"));
                    break;
            }
        }

    }

    /**
     * Page i matches tab i. getItem creates each fragment once and caches it in the activity's
     * fields, so the loops in setupViewPager get the same instances on every call. Positions
     * outside 0 to 3 return null.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            switch (position) {
                case 0:
                    if (fragmentBluetooth == null) {
                        fragmentBluetooth = new FragmentBluetooth();
                    }
                    f = fragmentBluetooth;
                    break;
                case 1:
                    if (fragmentStatus == null) {
                        fragmentStatus = new StatusFragment();
                    }
                    // A new ItemStore is attached on every getItem call for page 1. It holds no
                    // service reference, so replacing it does no harm.
                    fragmentStatus.setItemStore(new StatusWidgetCallbacks());
                    f = fragmentStatus;
                    break;
                case 2:
                    if (fragmentSettings == null) {
                        fragmentSettings = new SettingsFragment();
                    }
                    f = fragmentSettings;
                    break;
                case 3:
                    if (fragmentHelp == null) {
                        fragmentHelp = new HelpFragment();
                    }
                    f = fragmentHelp;
                    break;
                default:
                    f = null;
                    break;
            }
            return f;
        }

        /**
         * A recreated activity gets the pages that the FragmentManager restored here, without
         * getItem, so the fields and the page 1 ItemStore are pointed at the pages shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            if (page instanceof FragmentBluetooth) fragmentBluetooth = (FragmentBluetooth) page;
            if (page instanceof SettingsFragment) fragmentSettings = (SettingsFragment) page;
            if (page instanceof HelpFragment) fragmentHelp = (HelpFragment) page;
            if (page instanceof StatusFragment && page != fragmentStatus) {
                fragmentStatus = (StatusFragment) page;
                fragmentStatus.setItemStore(new StatusWidgetCallbacks());
            }
            return page;
        }

        /**
         * The page count follows whichever tab view exists, with tabLayout checked first.
         */
        @Override
        public int getCount() {
            if (tabLayout != null) {
                return tabLayout.getTabCount();
            }
            return tabNav.getTabCount();
        }
    }

    /**
     * Keeps the status page's list of widget ids under one preference key through the service.
     * serviceBinder is read on each call rather than kept, so it follows reconnects.
     */
    private class StatusWidgetCallbacks implements StatusFragment.ItemStore {

        @Override
        public ArrayList<Integer> loadItemIds() {
            return IntegerListPrefs.getIntegerArrayList(LOG, serviceBinder, "prefs_status_widget_array");
        }

        @Override
        public void saveItemIds(ArrayList<Integer> items) {
            IntegerListPrefs.setIntegerArrayList(LOG, serviceBinder, "prefs_status_widget_array", items);
        }
    }
}
