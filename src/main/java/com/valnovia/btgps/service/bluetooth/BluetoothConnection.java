/*
 * Wraps one accepted Bluetooth socket, opening buffered input and output streams on it in the
 * constructor. write sends and flushes a whole byte array. closeStreams and disconnect tear the
 * connection down. The remote device is captured once, but its name and address are reported only
 * while the socket field is set, so both return null after disconnect.
 */
package com.valnovia.btgps.service.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.valnovia.btgps.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BluetoothConnection {
  Logger logger;
  public final String TAG = BluetoothConnection.class.getName();
  private BluetoothSocket socket;
  private BluetoothDevice device;
  private BufferedInputStream bufferedInput;
  private InputStream socketInput;
  private BufferedOutputStream outputStream;
  private int id;

  /**
   * A stream failure here is only logged, which leaves the stream fields null; write then returns
   * false for this connection.
   */
  public BluetoothConnection(BluetoothSocket socket, Logger logger) {
    this.logger = logger;
    this.socket = socket;
    device = socket.getRemoteDevice();
    try {
      socketInput = this.socket.getInputStream();
      outputStream = new BufferedOutputStream(this.socket.getOutputStream());
      bufferedInput = new BufferedInputStream(socketInput);
    } catch (IOException e) {
      logger.log(TAG, 2, e);
    }
  }

  /**
   * Clearing the fields after closing makes later write calls return false and the device getters
   * return null.
   */
  public void disconnect(Logger logger) {
    closeStreams(logger);
    socket = null;
    outputStream = null;
    bufferedInput = null;
    socketInput = null;
  }

  /**
   * Each close has its own try, so one failure does not stop the others. The fields stay set, so a
   * second call repeats the closes.
   */
  public void closeStreams(Logger logger) {
    if (socket == null) {
      return;
    }
    try {
      socket.close();
    } catch (Exception e) {
      logger.log(TAG, 5, e);
    }
    try {
      bufferedInput.close();
    } catch (IOException e) {
      logger.log(TAG, 5, e);
    }
    try {
      outputStream.close();
    } catch (IOException e) {
      logger.log(TAG, 5, e);
    }

    try {
      socketInput.close();
    } catch (IOException e) {
      logger.log(TAG, 5, e);
    }
  }

  public String getDeviceName() {
    if (socket == null) {
      return null;
    }
    if (device == null) {
      return null;
    }
    return device.getName();
  }

  public String getDeviceAddress() {
    if (socket == null) {
      return null;
    }
    if (device == null) {
      return null;
    }
    return device.getAddress();
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  /**
   * Any I/O error becomes false rather than an exception; BluetoothServer treats false as a dead
   * client. The logger may be null here.
   */
  public boolean write(Logger logger, byte[] bytes) {
    if (outputStream == null) {
      return false;
    }
    try {
      outputStream.write(bytes);
      outputStream.flush();
      return true;
    } catch (IOException e) {
      if (logger != null) {
        logger.log(TAG, 4, e);
      }
      return false;
    }
  }
}
