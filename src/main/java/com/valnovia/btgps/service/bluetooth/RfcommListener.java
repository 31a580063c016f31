/*
 * Accept loop for the server's RFCOMM socket, run on the thread that BluetoothServer.start
 * creates. run gets the default adapter, enables it if needed and opens a listening socket, making
 * up to two attempts. It then accepts connections until close clears running or the radio is found
 * switched off, and each accepted socket becomes a BluetoothConnection passed to server.addClient.
 * errorCode records why listening stopped, and the server reads it through getErrorCode.
 */
package com.valnovia.btgps.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.valnovia.btgps.util.Logger;

import java.io.IOException;
import java.util.UUID;

class RfcommListener implements Runnable {
  public final String TAG = RfcommListener.class.getName();
  /**
   * This is the standard Serial Port Profile UUID, so SPP clients can find the service record.
   */
  private final static UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  volatile BluetoothServerSocket serverSocket;
  private BluetoothAdapter adapter;
  private volatile boolean running = false;
  /**
   * close sets this before closing the socket, so the accept failure that follows counts as a
   * deliberate shutdown.
   */
  private volatile boolean stopping = false;
  private int errorCode = 0; /* 0=no_error, 1=bluetooth_adaptor_null, 2=cant_get_server_socket, 3=accept_failed */
  /**
   * With 2, opening is tried at most twice with 300 ms pauses. If both attempts fail, serverSocket
   * stays null, errorCode stays 2 and run goes straight to cleanup.
   */
  private int maxRetries = 2;
  private int retryCount = 0;
  private final BluetoothServer server;
  private final Logger logger;

  RfcommListener(BluetoothServer server) {
    this.logger = server.getLogger();
    this.server = server;
  }

  private boolean openServerSocket() {
    try {
      serverSocket = adapter.listenUsingRfcommWithServiceRecord("SPP slave", SERVICE_UUID);
    } catch (Exception e) {
      errorCode = 2;
      logger.log(TAG, 2, e);
      logger.log(TAG, 2, e.getMessage());
      return false;
    }
    return true;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * This is called from other threads as well as from run. Clearing running first means the accept
   * failure caused by the close ends the loop.
   */
  public void close() {
    running = false;
    try {
      if (serverSocket != null) {
        stopping = true;
        serverSocket.close();
        serverSocket = null;
      }
    } catch (IOException e) {
      logger.log(TAG, 5, e);
    }
  }

  @Override
  public void run() {
    if (running) { // only one instance can be running
      return;
    }
    running = true;
    stopping = false;
    // Reset on each run so that an error from an earlier run does not linger.
    errorCode = 0;
    adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      errorCode = 1;
      logger.log(TAG, 2, "Failed to get default Bluetooth adaptor!");
      close();
      return;
    }

    try {
      if (!adapter.isEnabled()) {
        adapter.enable();
        Thread.sleep(300);
      }
    } catch (Exception e) {
      errorCode = 1;
      logger.log(TAG, 2, "Failed to get default Bluetooth adaptor!");
      close();
      return;
    }

    boolean serverSocketOpen = false;
    retryCount = 0;
    while (retryCount < maxRetries && serverSocketOpen == false) {
      retryCount++;
      serverSocketOpen = openServerSocket();
      if (serverSocketOpen == false) { // failed to create serverSocket
        logger.log(TAG, 3, "!setupRfcomm, countRetry " + retryCount);
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
        }
      }
    }

    if (serverSocket != null) {
      while (running) {
        try {
          BluetoothSocket socket = serverSocket.accept(); //blocks
          if (socket == null) {
            continue;
          }
          BluetoothConnection connection = new BluetoothConnection(socket, logger);
          server.addClient(connection);
          logger.log(TAG, 4, "Connected " + connection.getDeviceAddress() + " " + connection.getDeviceName());
        } catch (Exception ex) {
          // A failure after close reports no error, and any other failure reports 3. The loop then
          // retries accept unless the radio has been turned off.
          if (stopping) {
            errorCode = 0;
          } else {
            errorCode = 3;
          }
          logger.log(TAG, 3, ex);
          server.notifyClosed();
          if (!adapter.isEnabled()) {
            logger.log(TAG, 3, "Bluetooth Radio disabled externally");
            running = false;
          }
        }
      } // end while
    }
    logger.log(TAG, 5, "cleaning up...");
    running = false;
    close();
    // Cleanup ends by stopping the server, which disconnects all clients, so a dead listener never
    // leaves clients attached. A listener that stop already replaced leaves the server running.
    server.onListenerEnded(this);
  }
}
