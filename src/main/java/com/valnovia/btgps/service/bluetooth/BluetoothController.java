/*
 * Runs the Bluetooth side of the service. start turns the radio on, creates or reuses a
 * BluetoothServer that accepts clients, and launches an NmeaOutputRunnable thread that pushes
 * location sentences to them; stop and unregisterAndStop undo this. Adapter broadcasts come in
 * through a ControllerReceiver registered in the constructor and are handled in onReceive. Radio
 * status, the client list and single-client details are posted on the default EventBus as
 * StatusEvent, ServerStateEvent and ClientInfoEvent, each from a short-lived thread. The server
 * field is guarded by lock, while client ids come from a counter guarded by the controller's own
 * monitor.
 */
package com.valnovia.btgps.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valnovia.btgps.service.BundleEvent;
import com.valnovia.btgps.service.GpsTracker;
import com.valnovia.btgps.service.LocationService;
import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.service.receivers.ControllerReceiver;
import com.valnovia.btgps.util.Logger;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class BluetoothController {
  public final String TAG = BluetoothController.class.getName();
  /**
   * Guards the server field and the snapshot of the server's state taken in postClientList.
   */
  private Object lock = new Object();
  private volatile Integer counter = 0; // use to count connects, used for client ID
  private volatile NmeaOutputRunnable outputThreadRunnable;
  private volatile Thread outputThread;
  private final ServiceMain service;
  private BluetoothServer server;
  private ControllerReceiver receiver;
  Logger logger;

  public BluetoothController(ServiceMain service) {
    this.service = service;
    this.logger = service.getLogger();
    service.getDataManager();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

    Context context = service.getContext();
    this.receiver = new ControllerReceiver(this);
    // The receiver is registered at once, so unregisterAndStop must run exactly once to balance
    // it; Android throws IllegalArgumentException when the same receiver is unregistered twice.
    context.registerReceiver(receiver, intentFilter);
  }

  private void setPassive() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      logger.log(TAG, 3, "bluetoothAdapter NULL");
      return;
    }
    // Only a discoverable adapter is changed; an adapter that is already connectable-only or off
    // is left as it is.
    if (bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
      try {
        // setScanMode is looked up by reflection. Any failure is only logged, and status is posted
        // either way, so listeners see the mode that actually resulted.
        Method method = BluetoothAdapter.class.getMethod("setScanMode", int.class);
        method.invoke(bluetoothAdapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
      } catch (Exception e) {
        logger.log(TAG, 3, "Failed to turn off bluetooth device discoverability.");
      }
    }
    postStatus();
    FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(ServiceMain.getInstance());
    if (fbAnalytics != null) fbAnalytics.logEvent("radio_set_passive", null);
  }

  /**
   * The counter is incremented before it is returned, so the first client gets id 1 and the second
   * gets 2. It is never reset, so ids stay unique for this controller.
   */
  private int incrementCounter() {
    synchronized (this) {
      counter++;
      return counter;
    }
  }

  /**
   * The radio state is read when the new thread runs, not when this is called.
   */
  private void postStatus() {
    Thread thread = new Thread(
        new Runnable() {
          @Override
          public void run() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("m_svr_radio_status_enabled", isBluetoothEnabled());
            bundle.putBoolean("m_svr_radio_status_discoverable", isDiscoverable());
            StatusEvent event = new StatusEvent();
            event.bundle = bundle;
            EventBus.getDefault().post(event);
          }
        });
    thread.start();
  }

  private void postClientList() {
    Thread thread = new Thread(
        new Runnable() {
          @Override
          public void run() {
            ArrayList<Integer> idList = new ArrayList<>();
            ArrayList<String> nameList = new ArrayList<>();
            ArrayList<String> addressList = new ArrayList<>();

            boolean isServerAlive = false;
            int listenError = -1;
            // Ids, listener liveness and listener error are read under lock so that all three come
            // from the same server; with no server the event reports not listening and error -1.
            synchronized (lock) {
              BluetoothServer server = getServer();
              if (server != null) {
                // getClientInfos returns a copy, so this loop does not hold the server's client
                // lock.
                for (BluetoothServer.ClientInfo info : server.getClientInfos()) {
                  idList.add(info.id);
                  nameList.add(info.name);
                  addressList.add(info.address);
                }
                isServerAlive = server.isListenerThreadAlive();
                listenError = server.getListenerError();
              }
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("m_svr_islisten", isServerAlive);
            bundle.putInt("m_svr_lerr", listenError);
            bundle.putIntegerArrayList("m_svr_clist_id", idList);
            ServerStateEvent event = new ServerStateEvent();
            event.bundle = bundle;
            EventBus.getDefault().post(event);
          }
        });
    thread.start();
  }

  public Logger getLogger() {
    return logger;
  }

  public static class StatusEvent extends BundleEvent {
  }

  public static class ClientInfoEvent extends BundleEvent {
  }

  public static class ServerStateEvent extends BundleEvent {
  }

  public int getNextId() {
    return incrementCounter();
  }

  public BluetoothServer getServer() {
    synchronized (lock) {
      return server;
    }
  }

  /**
   * True only when a server exists and its listener thread is alive; server.stop clears that
   * thread, so this reports false after stop.
   */
  public boolean isServerRunning() {
    synchronized (lock) {
      if (server == null) return false;
      return server.isListenerThreadAlive();
    }
  }

  public boolean isBluetoothEnabled() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      logger.log(TAG, 3, "bluetoothAdapter NULL");
      return false;
    }
    return bluetoothAdapter.isEnabled();
  }


  /**
   * Only the connectable-and-discoverable mode counts; connectable alone reports false.
   */
  public boolean isDiscoverable() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      logger.log(TAG, 3, "bluetoothAdapter NULL");
      return false;
    }
    int state = bluetoothAdapter.getScanMode();
    return state == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
  }

  public boolean isListening() {
    return isServerRunning();
  }

  /**
   * Pushes changed preferences into the running output loop. With no output thread this does
   * nothing, and the next start loads the preferences anyway.
   */
  public void applyPreferences() {
    if (outputThreadRunnable != null) {
      outputThreadRunnable.loadSettings(service);
    }
  }

  public void refreshClientList() {
    postClientList();
  }

  /**
   * Returns the result of server.start, which is true both when a listener thread is already
   * running and when one was just launched.
   */
  public boolean start() {
    // This can block for about 300 ms when the radio has to be switched on.
    setBluetoothEnabled(true); // turn on radio
    synchronized (lock) {
      if (server == null) {
        server = new BluetoothServer(this);
      }
    }
    boolean started = server.start();
    // A new output thread is made only when none is running. After stop the runnable is nulled, so
    // a restart always builds a new one while the old thread may still be finishing its last
    // sleep.
    if (outputThread == null || outputThreadRunnable == null || !outputThreadRunnable.isRunning()) {
      outputThreadRunnable = new NmeaOutputRunnable(this);
      outputThreadRunnable.loadSettings(service);
      outputThread = new Thread(outputThreadRunnable);
      outputThread.setName("OutputRunnable");
      outputThread.start();
    }
    postClientList();
    postStatus();
    FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(ServiceMain.getInstance());
    if (fbAnalytics != null) fbAnalytics.logEvent("service_enabled", null);
    return started;
  }

  /**
   * Keeps the server object so start can reuse it. Returns early, leaving the output thread
   * untouched, if no server was ever created.
   */
  public void stop() {
    // Stopping under lock keeps postClientList from reading the client list while the server is
    // clearing it.
    synchronized (lock) {
      if (server == null) {
        return;
      }
      server.stop();
    }
    // The runnable is only flagged to stop; its thread exits after its current cycle.
    if (outputThreadRunnable != null) {
      outputThreadRunnable.stop();
      outputThreadRunnable = null;
      outputThread = null;
    }
    postClientList();
    FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(ServiceMain.getInstance());
    if (fbAnalytics != null) fbAnalytics.logEvent("service_disabled", null);
  }

  /**
   * Unlike stop, this also discards the server, so a later start builds a new one.
   */
  public void unregisterAndStop() {
    Context context = service.getContext();
    context.unregisterReceiver(receiver);
    if (outputThreadRunnable != null) {
      outputThreadRunnable.stop();
      outputThreadRunnable = null;
      outputThread = null;
    }
    synchronized (lock) {
      if (server != null) {
        server.stop();
        server = null;
      }
    }
  }

  private void requestDiscoverable(int duration) {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      logger.log(TAG, 3, "bluetoothAdapter NULL");
      return;
    }
    int state = bluetoothAdapter.getScanMode();
    // An adapter that is already discoverable gets no prompt.
    if (state == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
      return;
    }
    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed to launch from service
    service.getContext().startActivity(intent);
    // This status goes out before the user answers the system prompt; the scan-mode broadcast that
    // follows an actual change posts it again through onReceive.
    postStatus();
    FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(ServiceMain.getInstance());
    if (fbAnalytics != null) fbAnalytics.logEvent("radio_set_discoverable", null);
  }

  /**
   * Negative IDs are ignored. If the client or the server is gone by the time the thread runs,
   * nothing is posted.
   */
  private void postClientInfo(int id) {
    if (id < 0) return;
    Thread thread = new Thread(
        new Runnable() {
          @Override
          public void run() {
            BluetoothServer server = getServer();
            BluetoothConnection client = server == null ? null : server.findClient(id);
            if (client == null) {
              return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("m_c_id", client.getId());
            bundle.putString("m_c_name", client.getDeviceName());
            bundle.putString("m_c_adr", client.getDeviceAddress());
            ClientInfoEvent event = new ClientInfoEvent();
            event.bundle = bundle;
            EventBus.getDefault().post(event);
          }
        });
    thread.start();
  }

  /**
   * Maps the action string to a small code and then dispatches on it; any other action leaves the
   * code at -1 and falls to the default branch.
   */
  public void onReceive (Context context, Intent intent) {
    String action = intent.getAction();

    int enumValue = -1;

    switch (action) {
      case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
        enumValue = 0;
        break;
      case BluetoothAdapter.ACTION_STATE_CHANGED:
        enumValue = 1;
        break;
      case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
        enumValue = 2;
        break;
      case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
        enumValue = 3;
        break;
    }

    switch (enumValue) {
      case 0: // SCAN_MODE_CHANGED
        // Each known scan mode reposts status; BluetoothAdapter.ERROR, the default used when the
        // extra is missing, is ignored.
        int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
        switch (scanMode) {
          case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
            postStatus();
            break;
          case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
            postStatus();
            break;
          case BluetoothAdapter.SCAN_MODE_NONE:
            postStatus();
            break;
        }
        break;
      case 1: // ACTION_STATE_CHANGED
        // Only the settled ON and OFF states post, so each switch produces one status event after
        // it completes.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
          case BluetoothAdapter.STATE_ON:
            postStatus();
            break;
          case BluetoothAdapter.STATE_TURNING_ON:
            // do nothing
            break;
          case BluetoothAdapter.STATE_OFF:
            postStatus();
            break;
          case BluetoothAdapter.STATE_TURNING_OFF:
            // do nothing
            break;
        }
        break;
      case 2: // DISCOVERY_STARTED
        // do nothing
        break;
      case 3: // DISCOVERY_FINISHED
        // do nothing
        break;
      default:
        // no-op
        break;
    }
  }

  /**
   * Returns null when the service or its location manager is unavailable; the output loop then
   * sleeps one interval and polls again.
   */
  public GpsTracker getGpsData() {
    if (service == null) return null;
    LocationService dataManager = service.getDataManager();
    if (dataManager == null) return null;
    return dataManager.getLocationUnified();
  }

  /**
   * Enabling asks the user through the system prompt with a duration of 0; disabling changes the
   * scan mode directly through setPassive.
   */
  public void setDiscoverable(boolean enable) {
    if (enable) {
      requestDiscoverable(0);
    } else {
      setPassive();
    }
    return;
  }

  /**
   * The output loop calls this after every cycle; it returns at once.
   */
  public void onServerStateChanged(BluetoothServer server) {
    return;
  }

  /**
   * Client connects, failed writes and listener endings all end up here and republish the full
   * client list.
   */
  public void onServerChanged(BluetoothServer server) {
    postClientList();
    return;
  }

  public void notifyClientInfo(int clientId) {
    postClientInfo(clientId);
    return;
  }

  /**
   * Only the client's streams are closed; the entry stays in the server's list, and broadcast
   * drops connections whose write fails.
   */
  public void disconnectClient(int clientId) {
    BluetoothServer server = getServer();
    BluetoothConnection client = server == null ? null : server.findClient(clientId);
    if (client == null) {
      return;
    }
    client.closeStreams(logger);
  }

  public void dispose() {
    unregisterAndStop();
  }

  /**
   * The list and the new client's details are posted from separate threads, so the two events may
   * arrive in either order.
   */
  public void onClientConnected(BluetoothConnection client) {
    postClientList();
    postClientInfo(client.getId());
  }

  /**
   * Returns false only when there is no adapter; the result of enable or disable is not checked.
   * The 300 ms sleep happens only when the state had to change, so enabling a radio that is
   * already on returns at once.
   */
  public boolean setBluetoothEnabled(boolean enable) {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      logger.log(TAG, 3, "bluetoothAdapter NULL");
      return false;
    }
    if (bluetoothAdapter.isEnabled() != enable) { // if current state not same as desired
      if (enable) {
        bluetoothAdapter.enable();
      } else {
        bluetoothAdapter.disable();
      }
      try {
        Thread.sleep(300); // allow time for the radio to settle
      } catch (InterruptedException e) {
        logger.log(TAG, 5, e);
      }
    }
    return true;
  }
}
