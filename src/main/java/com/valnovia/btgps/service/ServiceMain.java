/*
 * Runs as a sticky Android service that owns the telemetry pipeline (location, compass, pressure),
 * the Bluetooth and TCP servers, and the bound clients. The first onStartCommand moves state from
 * 0 through 1 to 2 while building the store, license manager, controllers and receivers; later
 * commands only handle control intents. Server listening events, control intents or a visible
 * activity start telemetry, and a 5 s idle countdown stops it once nothing holds it on. Clients
 * sit in a map locked on itself and are dropped when a callback throws. onDestroy tears everything
 * down and returns state to 0.
 */
package com.valnovia.btgps.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.relinker.ReLinker;
import com.valnovia.btgps.RemoteServiceEvents;
import com.valnovia.btgps.service.bluetooth.BluetoothController;
import com.valnovia.btgps.service.licensing.LicenseManager;
import com.valnovia.btgps.service.protocol.ConnectionManager;
import com.valnovia.btgps.service.receivers.ConnectivityReceiver;
import com.valnovia.btgps.util.DeviceIdProvider;
import com.valnovia.btgps.util.EmulatorCheck;
import com.valnovia.btgps.util.LocalStore;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.util.PermissionHelper;
import com.valnovia.btgps.util.Preferences;
import com.valnovia.btgps.util.PrefsDefaults;
import com.valnovia.btgps.util.SettingsLauncher;
import com.valnovia.btgps.widget.external.WidgetToggleProvider;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import io.fabric.sdk.android.Fabric;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServiceMain extends Service {

    /**
     * Set in onCreate and read through getInstance.
     */
    private static volatile ServiceMain        instance          = null;
    public static final             boolean    isEmulator        = EmulatorCheck.check();
    public final static             Logger     logger            = new Logger(Log.WARN);
    public final        String     className         = ServiceMain.class.getName(); // classname to tag trace logs with
    private static       String     wakeLockTag       = "ServiceMain:wlp";
    private volatile     int        state             = 0; // state of service: 0 inactive, 1 starting, 2 active
    private              ServiceBinder                    binder;
    private              ServiceEventForwarder            eventForwarder;
    private              CompassSensor                    compassSensor;
    private              NotificationHelper               notificationHelper;
    private              LicenseManager                   licenseManager;
    private              TimerTask                        idleTimerTask;
    private volatile     Timer                            timer             = new Timer();
    /**
     * Client callbacks keyed by id; every compound update locks on this map, a lock shared by
     * notifyClientsStarted, broadcastBundle, addClient and removeClient.
     */
    private volatile     ConcurrentHashMap<Integer, RemoteServiceEvents> clients = new ConcurrentHashMap<>();
    private              UUID                             deviceId;
    private              Preferences                      localStore;
    private              Context                          appContext;
    private volatile     Handler                          mainHandler;
    private PowerManager.WakeLock   wakeLock;
    private ConnectivityReceiver    broadcastReceiver;
    private PressureSensor          pressureSensor;
    private ConnectionManager       tcpServerManager;
    private BluetoothController     btController;
    private LocationService         dataManager;
    /**
     * True while location, compass and pressure are running; startTelemetry and stopTelemetry flip
     * it, so repeated calls do nothing.
     */
    private volatile boolean        started           = false;
    private volatile boolean        activityVisible   = false;
    /**
     * Set by control intents so an expiring idle countdown re-arms instead of stopping telemetry;
     * cleared by stop requests and by stopTelemetry.
     */
    private volatile boolean externalControlActive = false;
    /**
     * Starts at 0, so the first client gets id 1 and the second id 2; ids keep growing and are not
     * reused after removal.
     */
    private volatile  AtomicInteger clientIdSequence = new AtomicInteger();
    private          volatile boolean connectivityOn = false;
    private PowerManager powerManager;

    public ServiceMain() {
        logger.log(className, Log.INFO, "com.valnovia.btgps 80 3.00.80 release");
        if (isEmulator) logger.log(className, Log.DEBUG, "EMULATOR");
        // Loads the native sqliteX library when the service object is constructed, before
        // onCreate, and routes ReLinker's messages to the shared logger at debug level.
        ReLinker.log(new ReLinker.Logger() {
            @Override
            public void log(String s) {
                logger.log(className, Log.DEBUG, s);
            }
        }).loadLibrary(this, "sqliteX", (String) null);
        // The static tag is swapped on one manufacturer's devices before onStartCommand creates
        // the wake lock with it.
        if (Build.MANUFACTURER.equals("Huawei")) wakeLockTag = "LocationManagerService";
    }

    public static ServiceMain getInstance() {
        return instance;
    }

    private int nextClientId() {
        return clientIdSequence.incrementAndGet();
    }

    private void reportDeviceInfo() {
        // Reads the field once so the null check and all eleven writes use the same store; does
        // nothing before onStartCommand creates it.
        Preferences ls = localStore;
        if (ls == null) return;
        ls.putString("dev_board", Build.BOARD);
        ls.putString("dev_id", Build.ID);
        ls.putString("dev_display", Build.DISPLAY);
        ls.putString("dev_product", Build.PRODUCT);
        ls.putString("dev_device", Build.DEVICE);
        ls.putString("dev_manuf", Build.MANUFACTURER);
        ls.putString("dev_brand", Build.BRAND);
        ls.putString("dev_model", Build.MODEL);
        ls.putString("dev_abis", Arrays.toString(Build.SUPPORTED_ABIS));
        ls.putString("dev_type", Build.TYPE);
        ls.putInt("dev_sdk_int", Build.VERSION.SDK_INT);
    }

    // Idle timer

    private synchronized void cancelIdleTimer() {
        // After onDestroy cancels and nulls the timer, this returns without touching the task.
        if (timer == null) return;
        if (idleTimerTask != null) {
            idleTimerTask.cancel();
            idleTimerTask = null;
        }
    }

    /**
     * Replaces any pending countdown with a fresh 5 s one (5 * 1000 ms). When it fires, a visible
     * activity or external control restarts the countdown. Otherwise telemetry stops unless
     * the Bluetooth server is listening.
     */
    private synchronized void scheduleIdleTimer() {
        if (idleTimerTask != null) {
            idleTimerTask.cancel();
            idleTimerTask = null;
        }
        idleTimerTask = new TimerTask() {
            @Override
            public void run() {
                // decide what to do then reset everything
                if (activityVisible || externalControlActive) { // start another countdown
                    // This runs inside the expiring task itself, so the cancel only clears the
                    // field before the fresh schedule.
                    cancelIdleTimer();
                    scheduleIdleTimer();
                } else { // done waiting
                    if (logger != null) logger.log(className, Log.WARN, "telemIdleTimer timeout");
                    // With no Bluetooth controller yet, telemetry stops at once.
                    if (btController == null) {
                        stopTelemetry();
                        return;
                    }
                    // A listening Bluetooth server keeps telemetry on. The countdown is not
                    // re-armed here, so the next scheduleIdleTimer call decides again.
                    if (!btController.isListening()) {
                        stopTelemetry();
                    }
                    cancelIdleTimer();
                }
            }
        };
        // The task is built either way but scheduled only while the timer exists; scheduling on a
        // cancelled java.util.Timer would throw IllegalStateException.
        if (timer == null) return;
        timer.schedule(idleTimerTask, 5 * 1000);
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public Preferences getLocalStore() {
        return localStore;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isConnected() {
        return connectivityOn;
    }

    public boolean isStarted() {
        // States 0 and 1 both count as not started, so the guards in startTelemetry and
        // stopTelemetry pass only after onStartCommand has set state 2.
        return state == 2;
    }

    public void applyPreferences() {
        // Each component re-reads its own settings; components onStartCommand has not created yet
        // are skipped.
        if (tcpServerManager != null) tcpServerManager.applyPreferences();
        if (btController != null) btController.applyPreferences();
    }

    /**
     * Calls onServiceStarted on every registered client. Clients whose call throws are collected and
     * removed only after the loop finishes.
     */
    void notifyClientsStarted() {
        synchronized (clients) {
            LinkedList<Integer> removeClientIndexes = null;
            for (Map.Entry<Integer, RemoteServiceEvents> ec : clients.entrySet()) {
                if (ec != null) {
                    try {
                        ec.getValue().onServiceStarted();
                    } catch (RemoteException | NullPointerException ignore) {
                        if (removeClientIndexes == null) {
                            removeClientIndexes = new LinkedList<>();
                        }
                        removeClientIndexes.add(ec.getKey());
                    }
                }
            }
            if (removeClientIndexes != null) {
                for (int delClientIndex : removeClientIndexes) {
                    // removeClient locks the same map again, which Java's reentrant monitors
                    // allow.
                    removeClient(delClientIndex);
                }
            }
        }
    }

    public void resetPreferences() {
        // Stored values are reset first so that applyPreferences pushes the defaults to the TCP
        // and Bluetooth components.
        PrefsDefaults.resetAllPrefs(localStore);
        applyPreferences();
    }

    // starts location, compass and pressure sensor once the service is active
    synchronized void startTelemetry() {
        if (!isStarted()) return;
        if (started) return;
        started = true;
        // Components are created once and reused across stop and start cycles; only onDestroy
        // releases and nulls them.
        if (dataManager == null) dataManager = new LocationService(this);
        dataManager.start();
        if (compassSensor == null) compassSensor = new CompassSensor(this);
        compassSensor.startCompass();
        if (pressureSensor == null) pressureSensor = new PressureSensor(this);
        pressureSensor.start();
        // Every successful start arms the idle countdown, and its expiry then decides whether
        // telemetry stays on.
        scheduleIdleTimer();
    }

    synchronized void stopTelemetry() {
        if (!isStarted()) return;
        if (!started) return;
        started = false;
        // External control is dropped together with telemetry, so a later start begins without it.
        externalControlActive = false;
        cancelIdleTimer();
        if (dataManager != null) dataManager.stop();
        // The compass is only unregistered, not released, so startCompass can re-register with the
        // same adapter.
        if (compassSensor != null) compassSensor.unregisterCompassListeners();
        if (pressureSensor != null) pressureSensor.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerBtServerStatus(BluetoothController.ServerStateEvent event) {
        // A missing key counts as not listening.
        boolean isListening = event.bundle.getBoolean("m_svr_islisten", false);
        // Listening puts the service in the foreground and holds the wake lock; not listening
        // drops both.
        updateForeground(isListening);
        if (isListening) {
            cancelIdleTimer();
            startTelemetry();
        } else {
            scheduleIdleTimer();
        }
        broadcastToggleState(isListening);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so code that reaches the service through getInstance during the rest of
        // setup finds it.
        instance = this;
        // crashlytics
        Fabric.with(this, new Crashlytics());
        logger.addListener(new SettingsLauncher(this));
        // Built here because onBind returns binder and onDestroy calls eventForwarder.unregister
        // with no null check.
        binder = new ServiceBinder(this);
        eventForwarder = new ServiceEventForwarder(this);
    }

    @Override
    public void onDestroy() {
        // Runs first, while state is still 2, because stopTelemetry returns early unless
        // isStarted; setState(0) therefore comes last.
        stopTelemetry();

        if (timer != null) {
            timer.cancel();
            // Nulling the timer turns later cancelIdleTimer and scheduleIdleTimer calls into
            // no-ops.
            timer = null;
        }
        if (broadcastReceiver != null) {
            broadcastReceiver.unregister();
            broadcastReceiver = null;
        }
        if (dataManager != null) {
            dataManager.release();
            dataManager = null;
        }
        if (compassSensor != null) {
            compassSensor.releaseCompass();
            compassSensor = null;
        }
        if (pressureSensor != null) {
            pressureSensor.release();
            pressureSensor = null;
        }
        if (btController != null) {
            btController.dispose();
            btController = null;
        }
        if (tcpServerManager != null) {
            tcpServerManager.shutdown();
            tcpServerManager = null;
        }
        eventForwarder.unregister();
        if (localStore != null) {
            localStore.applyEnabled(true);
            localStore.close();
            localStore = null;
        }
        EventBus bus = EventBus.getDefault();
        // Unregisters from EventBus only if onStartCommand registered it.
        if (bus.isRegistered(this)) bus.unregister(this);
        // The lock is not reference counted, so one release frees it however many times
        // updateForeground acquired it.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        setState(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Once the service is active, each further start command only handles control and state
        // intents and skips setup.
        if (isStarted()) handleExternalIntent(intent);
        if (isStarted()) handleStateRequest(intent);
        if (isStarted()) return START_STICKY;
        setState(1);
        // getContext returns this from here on, and components built below read it through
        // getContext.
        appContext = this;
        mainHandler = new Handler(getMainLooper());
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) bus.register(this);
        eventForwarder.register();
        // wake lock
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        // With reference counting off, repeated acquire calls need only one release.
        wakeLock.setReferenceCounted(false);
        localStore = new LocalStore();
        int localStoreStartResult = localStore.init(this, logger);
        // setup
        if (localStoreStartResult != 0)
            logger.log(className, Log.DEBUG, "localStore.init " + localStoreStartResult);
        // getDeviceName returns null until this assignment.
        deviceId = DeviceIdProvider.obtain(logger, localStore);
        logger.log(className, Log.DEBUG, "DeviceId " + deviceId.toString());
        reportDeviceInfo();
        licenseManager = new LicenseManager(appContext);
        licenseManager.start();
        // getInstance returns this, since onCreate already set it.
        notificationHelper = new NotificationHelper(getInstance());
        notificationHelper.clearAll();
        startTelemetry();
        scheduleIdleTimer();
        // The controllers exist only from here on, so handleExternalIntent and handleStateRequest,
        // which call btController with no null check, run after this block.
        btController = new BluetoothController(this);
        tcpServerManager = new ConnectionManager(this);
        tcpServerManager.setListener(new TcpCountListener());
        // Seeds the flag that isConnected returns and onConnectivityChanged later updates.
        connectivityOn = PermissionHelper.isNetworkConnected(this);
        broadcastReceiver = new ConnectivityReceiver(this);
        broadcastReceiver.register();
        // handle control intent
        setState(2);
        notifyClientsStarted();
        handleExternalIntent(intent);
        handleStateRequest(intent);
        return START_STICKY;
    }

    public BluetoothController getBtController() {
        return btController;
    }

    public LocationService getDataManager() {
        return dataManager;
    }

    public ConnectionManager getTcpServerManager() {
        return tcpServerManager;
    }

    public String getDeviceName() {
        UUID tmp = deviceId;
        return tmp == null ? null : tmp.toString();
    }

    public static boolean isServiceForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans all running services for this class; if none matches, the service is reported as
        // not in the foreground.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceMain.class.getName().equals(service.service.getClassName())) return service.foreground;
        }
        return false;
    }

    private void updateForeground(boolean foreground) {
        if (foreground) {
            // The check avoids posting the notification again when already in the foreground;
            // notificationHelper and wakeLock must already exist, which holds only after
            // onStartCommand.
            if (!isServiceForeground(this)) {
                startForeground(2018, notificationHelper.createNotification(null));
            }
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } else {
            if (isServiceForeground(this)) {
                stopForeground(true);
            }
            if (wakeLock.isHeld()) wakeLock.release();
        }
    }

    private void broadcastToggleState(boolean isListening) {
        // An explicit intent to the widget provider, with its action chosen by the listening flag.
        Intent btnIntent = new Intent(this, WidgetToggleProvider.class)
                .setAction(isListening ? "com.valnovia.btgps.widget.btn1_on" : "com.valnovia.btgps.widget.btn1_off");
        sendBroadcast(btnIntent);
    }

    public void onConnectivityChanged(boolean isConnected) {
        logger.log(className, Log.WARN, "onConnectivityChanged " + isConnected);
        // Stored for isConnected, then forwarded to the license manager if it exists yet.
        connectivityOn = isConnected;
        LicenseManager lm = getLicenseManager();
        if (lm != null) lm.setActive(isConnected);
    }

    private void setState(int newState) {
        state = newState;
    }

    public Context getContext() {
        return appContext;
    }

    private void handleStateRequest(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        if (!intent.getExtras().containsKey("req_type")) {
            return;
        }
        String reqType = intent.getExtras().getString("req_type");
        // Unknown request types match no case and are ignored.
        switch (reqType) {
            case "state_toggle":
                // Toggles the Bluetooth server: stopping drops external control and arms the idle
                // countdown, while starting marks external control and brings telemetry up before
                // the server.
                if (btController.isListening()) {
                    externalControlActive = false;
                    scheduleIdleTimer();
                    btController.stop();
                } else {
                    externalControlActive = true;
                    cancelIdleTimer();
                    startTelemetry();
                    btController.start();
                }
                break;
            case "state_req":
                // Reports the current state to the widget without changing anything.
                broadcastToggleState(btController.isListening());
                break;
        }
    }

    public void onActivityVisible(boolean visible) {
        // Read by the idle countdown; hiding the activity only clears this flag and leaves it to
        // the next expiry to stop telemetry.
        activityVisible = visible;
        // Posted to the main handler rather than run directly; postToMain drops it if
        // onStartCommand has not yet created the handler.
        if (visible) postToMain(new Runnable() {
            @Override
            public void run() {
                logger.log(className, Log.WARN, "onActivityVisible telemetryStart");
                startTelemetry();
            }
        });
    }

    public boolean removeClient(int clientId) {
        synchronized (clients) {
            // Returns true only when the id was present and removed; an unknown id gives false.
            if (clients.containsKey(clientId)) {
                return clients.remove(clientId) != null;
            } else {
                return false;
            }
        }
    }

    public void postToMain(Runnable runnable) {
        Handler h = mainHandler;
        // Before onStartCommand, mainHandler is null and the runnable is silently dropped.
        if (h != null) h.post(runnable);
    }

    /**
     * Stores the listener under a new id and sends it that id through onRegistered. If that call
     * fails, the client is removed and false is returned. A failed onServiceStarted is ignored and
     * the client stays registered.
     */
    boolean addClient(RemoteServiceEvents eventListener) {
        synchronized (clients) {
            // The id is used up even if registration then fails, so ids can have gaps.
            int clientId = nextClientId();
            clients.put(clientId, eventListener);
            try {
                eventListener.onRegistered(clientId);
                if (isStarted()) {
                    try {
                        // A client added after startup gets onServiceStarted right away, because
                        // notifyClientsStarted has already run.
                        eventListener.onServiceStarted();
                    } catch (RemoteException ignore) {
                    }
                }
                return true;
            } catch (final RemoteException | NullPointerException ignore) {
                clients.remove(clientId);
                return false;
            }
        }
    }

    /**
     * Same pattern as notifyClientsStarted: clients that throw are removed after the loop.
     */
    void broadcastBundle(Bundle data) {
        synchronized (clients) {
            LinkedList<Integer> removeClientIndexes = null;
            for (Map.Entry<Integer, RemoteServiceEvents> ec : clients.entrySet()) {
                if (ec != null) {
                    try {
                        ec.getValue().onStatusUpdate(data);
                    } catch (RemoteException | NullPointerException ignore) {
                        if (removeClientIndexes == null) {
                            removeClientIndexes = new LinkedList<>();
                        }
                        removeClientIndexes.add(ec.getKey());
                    }
                }
            }
            if (removeClientIndexes != null) {
                for (int delClientIndex : removeClientIndexes) {
                    removeClient(delClientIndex);
                }
            }
        }
    }

    private void handleExternalIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        if (!intent.getExtras().containsKey("EXT_INTENT_TYPE")) {
            return;
        }
        String action = intent.getExtras().getString("EXT_INTENT_TYPE");
        Log.v(className, "External control via broadcast intent received: " + action);
        LicenseManager lm = licenseManager;
        // Blocks only when a license manager exists and reports no paid license; before
        // onStartCommand creates one, the check is skipped.
        if (lm != null && !lm.hasPaidLicense()) {
            Log.v(className, "External control via broadcast intent not available during trial");
            return;
        }
        logger.log(className, Log.WARN, "handleExternalControlIntent...KEY_EXT_INTENT_TYPE: " + action);
        switch (action) {
            // Start intents mark external control so idle expiry keeps telemetry on, cancel any
            // pending countdown, then start telemetry and the Bluetooth server; SERVICE_START_BT
            // also makes the device discoverable.
            case "com.valnovia.btgps.intent.action.SERVICE_START":
                externalControlActive = true;
                cancelIdleTimer();
                startTelemetry();
                btController.start();
                break;
            case "com.valnovia.btgps.intent.action.SERVICE_START_BT":
                externalControlActive = true;
                cancelIdleTimer();
                startTelemetry();
                btController.start();
                btController.setDiscoverable(true);
                break;
            case "com.valnovia.btgps.intent.action.SERVICE_STOP":
                // Stopping clears external control and arms the countdown, so telemetry stops 5 s
                // later unless an activity is visible then.
                externalControlActive = false;
                scheduleIdleTimer();
                btController.stop();
                break;
        }
    }

    /**
     * Gets the number of listening TCP servers from ConnectionManager.
     */
    class TcpCountListener implements ConnectionManager.ListeningListener {

        @Override
        public void onListeningCountChanged(int runningCount) {
            logger.log(className, Log.WARN, "onServerTcpRunningCount " + runningCount);
            // Any running TCP server keeps the service in the foreground with telemetry on; a
            // count of zero leaves the foreground and arms the idle countdown.
            updateForeground(runningCount > 0);
            if (runningCount > 0) {
                cancelIdleTimer();
                startTelemetry();
            } else {
                scheduleIdleTimer();
            }
        }
    }

}
