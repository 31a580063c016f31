/*
 * Keeps the set of connected clients and the listener thread that accepts them. RfcommListener
 * hands each accepted socket to addClient, which takes an id from the controller. broadcast writes
 * each outgoing sentence to every client and collects those whose write fails in pendingClients.
 * cleanupPending then removes the collected clients and tells the controller that the set changed.
 * start and stop are synchronized on the server and handle one listener and thread at a time.
 */
package com.valnovia.btgps.service.bluetooth;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valnovia.btgps.service.ServiceMain;
import com.valnovia.btgps.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;

public class BluetoothServer {
  public final String TAG = BluetoothServer.class.getName();
  private final BluetoothController controller;
  private final LinkedList<BluetoothConnection> clients = new LinkedList<>();
  private Logger logger;
  private final LinkedList<BluetoothConnection> pendingClients = new LinkedList<>();
  private RfcommListener listener;
  private Thread thread;

  public BluetoothServer(BluetoothController controller) {
    this.controller = controller;
    this.logger = controller.getLogger();
  }

  /**
   * Removes and closes every queued connection, then notifies the controller once for the whole
   * batch.
   */
  private void cleanupPending() {
    synchronized (pendingClients) {
      if (pendingClients.isEmpty()) {
        return;
      }
      for (BluetoothConnection connection : pendingClients) {
        synchronized (clients) {
          clients.remove(connection);
          connection.closeStreams(logger);
          connection.disconnect(logger);
        }
      }
      pendingClients.clear();
      controller.onServerChanged(this);
    }
  }

  /**
   * With three clients where the second write fails, the first and third still get the bytes, and
   * the second is removed in cleanupPending after the loop.
   */
  public void broadcast(String nmea) {
    try {
      byte[] bytes = nmea.getBytes("UTF-8");

      synchronized (clients) {
        for (BluetoothConnection connection : clients) {
          if (!connection.write(logger, bytes)) {
            // The connection is queued rather than removed, because removing from the list being
            // iterated would throw ConcurrentModificationException.
            queueForRemoval(connection);
          }
        }
      }
      cleanupPending();
    } catch (UnsupportedEncodingException e) {
      logger.log(TAG, 2, e);
    }
  }

  public void queueForRemoval(BluetoothConnection connection) {
    synchronized (pendingClients) {
      pendingClients.add(connection);
    }
  }


  /**
   * Returns 0 when there is no listener, as after stop.
   */
  public int getListenerError() {
    return listener == null ? 0 : listener.getErrorCode();
  }

  public Logger getLogger() {
    return logger;
  }

  public boolean isListenerThreadAlive() {
    return thread == null ? false : thread.isAlive();
  }

  /**
   * Only stops and notifies. The listener stays down until start is called again. A listener that
   * stop already replaced leaves the current one alone.
   */
  public synchronized void onListenerEnded(RfcommListener caller) {
    if (caller != listener) return;
    stop();
    controller.onServerChanged(this);
  }

  public void notifyClosed() {
    controller.onServerChanged(this);
  }

  /**
   * A thread that is still alive is left alone and reported as started. Otherwise a new thread
   * runs the listener, which is created first if stop cleared it.
   */
  public synchronized boolean start() {
    if (thread != null) {
      if (thread.isAlive()) {
        return true;
      }
    }
    if (listener == null) {
      listener = new RfcommListener(this);
    }
    thread = new Thread(listener);
    thread.setName("ServerBtRunnable");
    thread.start();
    return true;
  }

  /**
   * Closing the listener makes its blocking accept fail and its loop end; clearing thread makes
   * isListenerThreadAlive report false at once.
   */
  public synchronized void stop() {
    if (listener != null) {
      listener.close();
    }
    disconnectAll();
    listener = null;
    thread = null;
  }

  public void disconnectAll() {
    synchronized (clients) {
      for (BluetoothConnection client : clients) {
        client.closeStreams(logger);
      }
      clients.clear();
    }
  }

  /**
   * Id assignment and insertion share the clients lock, so findClient and getClientInfos never see
   * this connection without its id.
   */
  void addClient(BluetoothConnection connection) {
    synchronized (clients) {
      int id = controller.getNextId();
      connection.setId(id);
      clients.add(connection);
    }
    controller.onClientConnected(connection);
    FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(ServiceMain.getInstance());
    if (fbAnalytics != null) fbAnalytics.logEvent("client_connected", null);
  }

  /**
   * Returns the first client with a matching id, or null when none matches.
   */
  public BluetoothConnection findClient(int id) {
    synchronized (clients) {
      for (BluetoothConnection client : clients) {
        if (client.getId() == id) {
          return client;
        }
      }
      return null;
    }
  }

  public class ClientInfo {
    int id;
    String name;
    String address;
  }

  /**
   * Fields are copied under the lock so that callers can use the result without holding it.
   */
  ArrayList<ClientInfo> getClientInfos() {
    ArrayList<ClientInfo> clientInfoList = new ArrayList<>();
    synchronized (clients) {
      for (BluetoothConnection client : clients) {
        ClientInfo ci = new ClientInfo();
        ci.id = client.getId();
        ci.name = client.getDeviceName();
        ci.address = client.getDeviceAddress();
        clientInfoList.add(ci);
      }
    }
    return clientInfoList;
  }
}
