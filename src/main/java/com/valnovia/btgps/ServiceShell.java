/*
 * Runs the foreground service that sends data to a Bluetooth link. onStartCommand decodes the
 * request and checks Bluetooth, then shows notification 1 and starts a LocationThread and a
 * BluetoothThread; stopTracking reverses all of this. The threads call back into onData,
 * onBluetoothStateChanged and the notify methods, which pass results to registered StatusListeners
 * under the list's lock and update the notifications. A partial wake lock, kept in a static field,
 * is held once for as long as tracking lasts. The license mode set by checkLicense or
 * validateLicense decides whether external control and event broadcasts are allowed, and limits
 * free mode to a time window in onData.
 */
package com.valnovia.btgps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.valnovia.btgps.license.Base64Codec;
import com.valnovia.btgps.license.LicenseException;
import com.valnovia.btgps.license.LicenseVerifier;
import com.valnovia.btgps.license.SignatureVerifier;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

public class ServiceShell extends Service {

    static final Logger logger = new Logger();
    /**
     * Static, so the flag outlives a single service instance. It is volatile because the main
     * thread and the worker threads both read it.
     */
    static volatile boolean running = false;
    /**
     * Only decides whether notifyTrialExpired posts notification 2; it is set through setLicensed.
     */
    static volatile boolean licensed = false;
    /**
     * Created lazily by acquireWakeLock and kept static, so every service instance shares one
     * reference-counted lock.
     */
    private static PowerManager.WakeLock wakeLock = null;
    NotificationManager notificationManager;
    private MainServiceBinder binder;
    private LocationThread locationThread;
    private BluetoothThread bluetoothThread;
    private Settings settings;
    private volatile UUID deviceUuid;
    int startMode = Service.START_NOT_STICKY; // if killed while not started, do not recreate
    /**
     * Returned from onUnbind; false means onRebind is not called when clients bind again.
     */
    boolean allowRebind = false;
    /**
     * Time of the first onData call in free mode; 0 means the window has not started yet.
     * onStartCommand resets it.
     */
    private volatile long firstDataTime;
    /**
     * 0 is free mode and 1 is licensed. It keeps its old value when licenseType is neither 0 nor
     * 1.
     */
    private volatile int mode = 0;
    /**
     * Length of the free-mode window checked in onData: 300000 ms is five minutes.
     */
    private volatile long noDataTimeoutMs = 300000;
    private boolean stopped = false;
    private volatile boolean timedOut = false;
    /**
     * Makes sure notifyTrialExpired runs once per window rather than on every dropped packet.
     */
    private volatile boolean timeoutHandled = false;
    /**
     * Guarded by synchronizing on the list itself. Null entries are skipped by every notify
     * method.
     */
    LinkedList<StatusListener> listeners = new LinkedList<>();

    public ServiceShell() {
        logger.setLogLevel(3);
    }

    @Override
    public void onCreate() {
        logger.log(5, "begin");
        // Settings must exist before checkLicense, which reads licenseType and the stored license
        // values from it.
        settings = new Settings(logger, null, this);
        deviceUuid = settings.getUuid();
        binder = new MainServiceBinder(logger, this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The mode is decided on each service creation; after that it changes through
        // validateLicense or another checkLicense call.
        checkLicense();
        logger.log(5, "end");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.trace(5);
        // Every command takes one hold here. Each return below gives it back except the tracking
        // path, which keeps exactly one hold. Example: when not running, the count goes 0→1 here
        // and is kept; when already running, it goes 1→2 here and back to 1 below.
        acquireWakeLock();
        int intentType = parseStartType(intent);
        switch (intentType) {
            case 1: // external control attempted without a licensed mode
                // parseStartType has already released this command's hold, so the method returns
                // without releasing again.
                return startMode;
            case 2: // start
                // Only the external starts (2 and 4) check the adapter; a plain start (0) skips
                // this check.
                if (!isBluetoothEnabled()) {
                    logger.log(3, "Bluetooth must be enabled before starting service.");
                    releaseWakeLock();
                    return startMode;
                }
                break;
            case 4: // start AND put this device in discoverable mode
                if (!isBluetoothEnabled()) {
                    logger.log(3, "Bluetooth must be enabled before starting service.");
                    releaseWakeLock();
                    return startMode;
                }
                break;
            case 3: // stop request; no code following switch will run
                // If the service was tracking, parseStartType already ran stopTracking, which gave
                // back the tracking hold. This line gives back the hold taken above. Example:
                // running, the count goes 2 → 1 in stopTracking, then 0 here.
                releaseWakeLock();
                return startMode;
        }
        // Already tracking: the lock is held for it once, so this command's hold is given back.
        if (running) releaseWakeLock();

        // Every start that gets this far resets the free-mode window and marks tracking on before
        // the threads begin, even when it was already running.
        timedOut = false;
        timeoutHandled = false;
        firstDataTime = 0;
        running = true;
        // ID 1 is the notification that showNotification(1, ...) later rewrites with the listening
        // or connected text.
        startForeground(1, buildNotification(R.drawable.action_bar_icon, getResources().getString(R.string.app_name), getResources().getString(R.string.service_status_bt_listening)));
        // Both start methods keep a thread that is still running, so a repeated start creates no
        // second thread.
        startLocationThread();
        startBluetoothThread();
        // Only the external discoverable start (type 4) asks for discoverability.
        if (intentType == 4) {
            requestDiscoverable(0);
        }
        notifyStart();
        broadcastWidgetOn();
        // Service events are broadcast only in licensed mode and with intentBroadcastEvents on.
        if (getMode() == 1 & settings.getBoolean("intentBroadcastEvents", false)) {
            BroadcastEvents.broadcastServiceStarted(logger, this);
        }
        return startMode;
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter counts as off, as does any state other than STATE_ON, for example
        // STATE_TURNING_ON.
        if (bluetoothAdapter == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        return true;
    }

    private void requestDiscoverable(int duration) {
        // Expects a non-null adapter; its only caller runs after isBluetoothEnabled has passed.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            // does not post a callback upon activity completion, no feedback
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // The duration is passed through unchanged; the only caller passes 0.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
            // Needed because the activity is started from a service context, which has no task of
            // its own.
            discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(discoverableIntent);
        } else {
            logger.log(5, "No Action: BluetoothAdapter already SCAN_MODE_CONNECTABLE_DISCOVERABLE");
        }
    }

    /**
     * Returns 0 for a plain start, 1 when external control is refused in free mode,
     * 2 for an external start, 3 for an external stop and 4 for an external discoverable start.
     */
    private int parseStartType(Intent intent) {
        // The result stays 0 for a null intent, for an intent without extras or without
        // EXT_INTENT_TYPE, and for an unknown value in licensed mode. All of these act as a plain
        // start.
        int result = 0;
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("EXT_INTENT_TYPE")) {
                // Checked before the value, so in free mode every external request, stop included,
                // is refused.
                if (getMode() == 0) {
                    logger.log(3, "External control is paid mode feature.");
                    releaseWakeLock();
                    return 1;
                } else if (intent.getExtras().getString("EXT_INTENT_TYPE").contentEquals("com.valnovia.btgps.intent.action.SERVICE_START")) {
                    logger.log(3, "External control: SERVICE_START");
                    return 2;
                } else if (intent.getExtras().getString("EXT_INTENT_TYPE").contentEquals("com.valnovia.btgps.intent.action.SERVICE_STOP")) {
                    logger.log(3, "External control: SERVICE_STOP");
                    // The stop happens here rather than in onStartCommand; stopTracking also drops
                    // the tracking wake-lock hold.
                    if (running) {
                        stopTracking();
                    }
                    return 3;
                } else if (intent.getExtras().getString("EXT_INTENT_TYPE").contentEquals("com.valnovia.btgps.intent.action.SERVICE_START_BT")) {
                    logger.log(3, "External control: SERVICE_START_BT");
                    return 4;
                }
            }
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.trace(5);
        // The same MainServiceBinder, created in onCreate, goes to every client.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.trace(5);
        return allowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
        logger.trace(5);
    }

    @Override
    public void onDestroy() {
        logger.trace(5);
        // Its null checks and the held check in releaseWakeLock let this run even when nothing was
        // tracking. Listeners are cleared afterwards, so they still receive onServiceStopped.
        stopServiceFully();
        listeners.clear();
    }

    @Override
    public void onLowMemory() {
        logger.log(3, "Low System Memory!");
        // Toasts need a Looper thread, so the toast is posted to the main looper. showToast works
        // the same way so that worker threads can call it.
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.service_low_memory), Toast.LENGTH_LONG).show();
            }
        });
        super.onLowMemory();
    }

    /**
     * string is a string resource id, resolved on the main thread when the toast is shown.
     */
    void showToast(final int string) {
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getResources().getString(string), Toast.LENGTH_LONG).show();
            }
        });

    }

    @SuppressLint("Wakelock")
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BTGPS_Service");
        }
        // Each acquire adds one to the lock's reference count and must be matched by exactly one
        // release.
        wakeLock.acquire();
        logger.trace(5);
    }

    private void releaseWakeLock() {
        // Skipped when not held, as in onDestroy's stopTracking after an earlier stop: a second
        // release of the reference-counted lock would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            logger.trace(5);
        }
    }

    int getMode() {
        return mode;
    }

    /**
     * Get the license from preferences, if it was validated set mode = licensed
     * else set mode = free; an invalid AML license is erased from the prefs.
     */
    void checkLicense() {
        // licenseType 0, which is also the default, checks the string pair stored under signedData
        // and signature. Type 1 Base64-decodes MBsignedData and MBsignature and verifies them with
        // the UUID from settings. Any other value leaves mode unchanged.
        switch (settings.getInt("licenseType", 0)) {
            case 0:
                if (LicenseVerifier.verify(settings.getString("signedData", null), settings.getString("signature", null))) {
                    mode = 1;
                    logger.log(5, "Mode: Licensed AML");
                } else {
                    mode = 0;
                    // A failed check clears both stored strings in settings.
                    settings.putString("signedData", null);
                    settings.putString("signature", null);
                    logger.log(5, "Mode: Free");
                }
                break;
            case 1:
                try {
                    if (SignatureVerifier.verify(Base64Codec.decode(settings.getString("MBsignedData", "")), Base64Codec.decode(settings.getString("MBsignature", "")), settings.getUuid())) {
                        mode = 1;
                        logger.log(5, "Mode: Licensed MBS");
                    } else {
                        mode = 0;
                        logger.log(5, "Mode: Free");
                    }
                } catch (LicenseException e) {
                    mode = 0;
                    logger.logException(2, e);
                }
                break;
        }
    }

    /**
     * Stores a verified pair Base64-encoded and switches licenseType to 1. The next checkLicense
     * therefore takes the MBS branch, which verifies against settings.getUuid(). Listeners receive
     * notifyMode with the result either way.
     */
    public void validateLicense(byte[] signedData, byte[] signature, UUID randomUUID) {
        if (SignatureVerifier.verify(signedData, signature, randomUUID)) {
            logger.log(5, "License Validated, storing...");
            settings.putString("MBsignedData", Base64Codec.encode(signedData));
            settings.putString("MBsignature", Base64Codec.encode(signature));
            settings.putInt("licenseType", 1);
            settings.commit();
            mode = 1;
            updateRateMeStatus();
            notifyMode(1);
        } else {
            updateRateMeStatus();
            notifyMode(0);
            logger.log(5, "License failed validation");
        }
    }

    /**
     * Moves rateMeStatus from 0 to 1 and saves it. Values 1 and 2 are left as they are, and any
     * other value is only logged.
     */
    private void updateRateMeStatus() {
        switch (settings.getInt("rateMeStatus", 0)) {
            case 0:
                settings.putInt("rateMeStatus", 1);
                settings.save(true);
                break;
            case 1:
                break;
            case 2:
                break;
            default:
                logger.log(2, "Unhandled rateMeStatus");
        }
    }

    /**
     * Stores a verified string pair under signedData and signature without touching licenseType.
     * checkLicense reads these keys only while licenseType is 0.
     */
    public void validateLicense(String signedData, String signature) {
        if (LicenseVerifier.verify(signedData, signature)) {
            logger.log(5, "License Validated, storing...");
            settings.putString("signedData", signedData);
            settings.putString("signature", signature);
            settings.commit();
            mode = 1;
            updateRateMeStatus();
            notifyMode(1);
        } else {
            updateRateMeStatus();
            notifyMode(0);
            logger.log(5, "License failed validation");
        }
    }

    /**
     * Adds under the lock and then removes null entries, so even a null argument leaves no null in
     * the list.
     */
    void addListener(StatusListener toAdd) {
        synchronized (listeners) {
            listeners.add(toAdd);
            removeNullListeners(toAdd);
        }
    }

    /**
     * The caller must hold the listeners lock, as addListener does.
     */
    private void removeNullListeners(StatusListener exclude) {
        Iterator iterator;
        iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == null) {
                iterator.remove();
            }
        }
    }

    void removeListener(StatusListener toRemove) {
        synchronized (listeners) {
            listeners.remove(toRemove);
        }
    }

    /**
     * Callbacks run on the caller's thread while the list lock is held. A listener must not add or
     * remove listeners from inside a callback, or the for-each iterator throws
     * ConcurrentModificationException.
     */
    void notifyMode(int mode) {
        synchronized (listeners) {
            for (StatusListener listener : listeners) {
                if (listener != null) {
                    listener.onModeChanged(mode);
                }
            }
        }
    }

    void notifyStart() {
        synchronized (listeners) {
            for (StatusListener listener : listeners) {
                if (listener != null) {
                    listener.onServiceStarted();
                }
            }
        }
    }

    /**
     * This and the next three notify methods read locationThread, so startLocationThread must have
     * run first.
     */
    void notifyLogLevel() {
        synchronized (listeners) {
            for (StatusListener listener : listeners) {
                if (listener != null) {
                    listener.onLogLevelChanged(locationThread.getLogLevel());
                }
            }
        }
    }

    void notifyDeviceInfo() {
        synchronized (listeners) {
            for (StatusListener listener : listeners) {
                if (listener != null) {
                    listener.onDeviceInfo(new String[]{locationThread.getDeviceInfoPrimary(), locationThread.getDeviceInfoSecondary()});
                }
            }
        }
    }

    void notifyLocation() {
        synchronized (listeners) {
            for (StatusListener listener : listeners) {
                if (listener != null) {
                    listener.onLocation(locationThread.getLatitude(), locationThread.getLongitude());
                }
            }
        }
    }

    void notifyStatus() {
        synchronized (listeners) {
            for (StatusListener listener : listeners) {
                if (listener != null) {
                    listener.onStatusChanged(locationThread.getAccuracy());
                }
            }
        }
    }

    /**
     * Needs bluetoothThread to exist, so startBluetoothThread must have run first.
     */
    void notifyBluetoothState() {
        synchronized (listeners) {
            for (StatusListener listener : listeners) {
                if (listener != null) {
                    listener.onBluetoothDevices(bluetoothThread.getDevices());
                }
            }
        }
        // Connection state 3 switches foreground notification 1 to the connected text and the blue
        // icon. State 1 in onBluetoothStateChanged switches it back to listening.
        if (bluetoothThread.getConnectionState() == 3) {
            showNotification(1, R.drawable.action_bar_icon_blue, getResources().getString(R.string.app_name), getResources().getString(R.string.service_status_bt_connected));
        }
        if (getMode() == 1 & settings.getBoolean("intentBroadcastEvents", false)) {
            BroadcastEvents.broadcastBluetoothDevices(logger, this, bluetoothThread.getDevices());
        }
    }

    void notifyStopped() {
        synchronized (listeners) {
            for (StatusListener listener : listeners) {
                if (listener != null) {
                    listener.onServiceStopped();
                }
            }
        }
    }

    /**
     * State 1 restores the listening notification. Only state 3 marks the location thread as
     * connected; every other state marks it disconnected.
     */
    void onBluetoothStateChanged(int state) {
        switch (state) {
            case 1:
                showNotification(1, R.drawable.action_bar_icon, getResources().getString(R.string.app_name), getResources().getString(R.string.service_status_bt_listening));
                locationThread.setBluetoothConnected(false);
                break;
            case 3:
                locationThread.setBluetoothConnected(true);
                break;
            default:
                locationThread.setBluetoothConnected(false);
                break;
        }
    }

    void notifyTrialExpired() {
        synchronized (listeners) {
            for (StatusListener listener : listeners) {
                if (listener != null) {
                    listener.onTrialExpired();
                }
            }
        }
        // Uses ID 2, so the trial message appears alongside foreground notification 1 instead of
        // replacing it.
        if (!licensed) {
            showNotification(2, R.drawable.action_bar_icon, getResources().getString(R.string.notification_trial_timer_expired_title), getResources().getString(R.string.notification_trial_timer_expired_message));
        }
        // Saved with save(true) so the expiry is recorded in settings.
        settings.putBoolean("hasPrevTrialTimerExpired", true);
        settings.save(true);
    }

    String[] getDeviceInfo() {
        return locationThread == null ? null : new String[]{locationThread.getDeviceInfoPrimary(), locationThread.getDeviceInfoSecondary()};
    }

    LinkedList<String> getBluetoothDevices() {
        return bluetoothThread != null ? bluetoothThread.getDevices() : null;
    }

    /**
     * These getters return null until the thread exists. The results are boxed Floats, so callers
     * that unbox them must check for null first.
     */
    Float getLatitude() {
        return locationThread == null ? null : locationThread.getLatitude();
    }

    Float getLongitude() {
        return locationThread == null ? null : locationThread.getLongitude();
    }

    Float getAltitude() {
        return locationThread == null ? null : locationThread.getAltitude();
    }

    Float getAccuracy() {
        return locationThread == null ? null : locationThread.getAccuracy();
    }

    /**
     * A stopped or missing thread is replaced with a new instance. The new thread gets settings
     * before start(), so they are set when it begins running.
     */
    void startBluetoothThread() {
        if (bluetoothThread != null && bluetoothThread.isRunning()) {
            logger.log(5, "No Action: btThread already running");
        } else {
            bluetoothThread = new BluetoothThread(logger, this);
            bluetoothThread.setSettings(settings);
            bluetoothThread.start();
        }
    }

    void startLocationThread() {
        if (locationThread != null && locationThread.isRunning()) {
            logger.log(5, "No Action: LocationThread already running");
        } else {
            locationThread = new LocationThread(logger, this);
            locationThread.setSettings(settings);
            locationThread.start();
        }
    }

    public void stopTracking() {
        // true removes notification 1 together with leaving the foreground state.
        stopForeground(true);
        if (bluetoothThread != null) {
            bluetoothThread.setRunning(false);
            bluetoothThread.shutdown();
        }
        if (locationThread != null) {
            locationThread.shutdown();
            locationThread.setRunning(false);
        }
        notifyStopped();
        broadcastWidgetOff();
        // running turns false only after listeners and the widget have been told about the stop.
        running = false;
        timedOut = false;
        timeoutHandled = false;
        // Gives back the tracking hold taken in onStartCommand; releaseWakeLock skips this when no
        // hold is left.
        releaseWakeLock();
        if (getMode() == 1 & settings.getBoolean("intentBroadcastEvents", false)) {
            BroadcastEvents.broadcastServiceStopped(logger, this);
        }
    }

    void stopServiceFully() {
        stopTracking();
        // stopSelf comes after stopTracking, so the threads are already told to stop when the
        // service goes away.
        stopSelf();
    }

    private Notification buildNotification(int icon, String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 1 with FLAG_UPDATE_CURRENT makes the foreground notification and later
        // notifications share one PendingIntent that opens MainActivity.
        PendingIntent pendingItent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingItent);
        return builder.build();
    }

    void showNotification(int notificationID, int icon, String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingItent = PendingIntent.getActivity(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingItent);
        Notification notification = builder.build();
        // Posting with an ID that is already shown replaces that notification. This is how ID 1
        // changes its text while the service stays in the foreground.
        notificationManager.notify(notificationID, notification);
    }

    void cancelNotification(int notificationID) {
        notificationManager.cancel(notificationID);
    }


    void onData(byte[] data) {
        // Data is dropped while no Bluetooth thread exists.
        if (bluetoothThread != null) {
            if (mode == 0) {
                // free mode: data stops after the trial timeout
                if (firstDataTime == 0) {
                    firstDataTime = System.currentTimeMillis();
                }
                // Example: first data arrives at t=1,000,000 ms. At t=1,300,000 the difference
                // equals 300000 and the data is still written. At t=1,300,001 it is dropped and
                // the expiry is reported.
                if (System.currentTimeMillis() - firstDataTime > noDataTimeoutMs) {
                    // time out reached
                    if (!timeoutHandled) {
                        timeoutHandled = true;
                        timedOut = true;
                        notifyTrialExpired();
                    }
                    // Every later call returns here, so no data goes out until a new start resets
                    // firstDataTime.
                    return;
                }
            }
            bluetoothThread.write(data);
        }
    }

    public boolean isRunning() {
        return running;
    }

    boolean isSourceEnabled(int sourceId) {
        if (locationThread == null) {
            return false;
        } else {
            return locationThread.isSourceEnabled(sourceId);
        }
    }

    private void broadcastWidgetOn() {
        Intent intent = new Intent(this, WidgetToggleProvider.class);
        // WidgetToggleProvider handles buttonOn and buttonOff by swapping its button image.
        sendBroadcast(intent.setAction("buttonOn"));
    }

    private void broadcastWidgetOff() {
        Intent intent = new Intent(this, WidgetToggleProvider.class);
        sendBroadcast(intent.setAction("buttonOff"));
    }

    void setLicensed(boolean licensed) {
        // Writes the static field, so the value holds for every instance.
        ServiceShell.licensed = licensed;
    }

    boolean isTimedOut() {
        return timedOut;
    }

    /**
     * This and the setters below forward to the location thread when one exists. Otherwise the
     * value is dropped and not kept for a later thread.
     */
    void setFixInterval(int fixInterval) {
        if (locationThread != null) {
            locationThread.setFixInterval(fixInterval);
        }
    }

    void setDistanceFilter(int distanceFilter) {
        if (locationThread != null) {
            locationThread.setDistanceFilter(distanceFilter);
        }
    }

    void setMinAccuracy(int minAccuracy) {
        if (locationThread != null) {
            locationThread.setMinAccuracy(minAccuracy);
        }
    }

    void setMinSatellites(int minSatellites) {
        if (locationThread != null) {
            locationThread.setMinSatellites(minSatellites);
        }
    }

    void setMaxAge(int maxAge) {
        if (locationThread != null) {
            locationThread.setMaxAge(maxAge);
        }
    }

    void setBufferSize(int bufferSize) {
        if (locationThread != null) {
            locationThread.setBufferSize(bufferSize);
        }
    }

    void setRetryCount(int retryCount) {
        if (locationThread != null) {
            locationThread.setRetryCount(retryCount);
        }
    }

    void setTimeout(int timeout) {
        if (locationThread != null) {
            locationThread.setTimeout(timeout);
        }
    }

    void setPriority(int priority) {
        if (locationThread != null) {
            locationThread.setRequestPriority(priority);
        }
    }

    void setOptionOne(boolean bool) {
        if (locationThread != null) {
            locationThread.setOptionOne(bool);
        }
    }

    void setOptionTwo(boolean bool) {
        if (locationThread != null) {
            locationThread.setOptionTwo(bool);
        }
    }

    void setOptionThree(boolean bool) {
        if (locationThread != null) {
            locationThread.setOptionThree(bool);
        }
    }

    void setOptionFour(boolean bool) {
        if (locationThread != null) {
            locationThread.setOptionFour(bool);
        }
    }

    void setOptionFive(boolean bool) {
        if (locationThread != null) {
            locationThread.setOptionFive(bool);
        }
    }

    void setOptionSix(boolean bool) {
        if (locationThread != null) {
            locationThread.setOptionSix(bool);
        }
    }

    void setOptionSeven(boolean bool) {
        if (locationThread != null) {
            locationThread.setOptionSeven(bool);
        }
    }

    void setOptionEight(boolean bool) {
        if (locationThread != null) {
            locationThread.setOptionEight(bool);
        }
    }

}
