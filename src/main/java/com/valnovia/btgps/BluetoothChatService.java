/*
 * Keeps at most one SPP link. start() listens and connect() dials, each through a LinkThread that
 * produces a socket, and connected() hands that socket to a ConnectedThread, which reads into the
 * handler until the link ends. Every entry point first cancels the old threads under the object
 * lock. A thread's callbacks are honoured only while it is still the current one, so a cancelled
 * thread cannot change state. A failed or lost link is toasted, and the service goes back to
 * listening.
 */
package com.valnovia.btgps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Runs the Bluetooth link of BluetoothChat: listens for an incoming RFCOMM connection or
 * connects to a chosen device, then reads and writes the connection's streams. State changes,
 * data and notices go to the activity's Handler.
 */
public class BluetoothChatService {
    private static final String NAME = "BluetoothGPS";
    // Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // doing nothing
    public static final int STATE_LISTEN = 1;     // listening for incoming connections
    public static final int STATE_CONNECTING = 2; // connecting to a remote device
    public static final int STATE_CONNECTED = 3;  // connected to a remote device

    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mHandler;
    private LinkThread mLinkThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public BluetoothChatService(Context context, Handler handler) {
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        // arg1 carries the new state, which the handler receives as a MESSAGE_STATE_CHANGE.
        mHandler.obtainMessage(BluetoothChat.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void cancelThreads() {
        if (mLinkThread != null) mLinkThread.cancel();
        if (mConnectedThread != null) mConnectedThread.cancel();
        // Clearing both references makes the identity checks in connected() and failed() reject
        // late callbacks from the threads just cancelled.
        mLinkThread = null;
        mConnectedThread = null;
    }

    /**
     * Drops any connection and listens for an incoming one.
     */
    public synchronized void start() {
        cancelThreads();
        mLinkThread = new LinkThread(null);
        mLinkThread.start();
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mLinkThread = new LinkThread(device);
        mLinkThread.start();
        setState(STATE_CONNECTING);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    private synchronized void connected(LinkThread link, BluetoothSocket socket) {
        // A LinkThread whose accept or connect finished just after stop() or another start() is no
        // longer mLinkThread, so its socket is closed and dropped.
        if (link != mLinkThread) { // cancelled meanwhile
            close(socket);
            return;
        }
        // Dropped before the hand-over so that a later cancelThreads() cannot close, through
        // LinkThread.cancel(), the socket that ConnectedThread now owns.
        mLinkThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        Message msg = mHandler.obtainMessage(BluetoothChat.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        // An accepted link has no device on its LinkThread, so the name is taken from the socket's
        // remote device.
        bundle.putString(BluetoothChat.DEVICE_NAME, (link.device != null ? link.device : socket.getRemoteDevice()).getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /**
     * A link that failed or was lost is told to the user, then the service listens again.
     */
    private synchronized void failed(Thread thread, String notice) {
        if (thread != mLinkThread && thread != mConnectedThread) return; // cancelled
        Message msg = mHandler.obtainMessage(BluetoothChat.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothChat.TOAST, notice);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // After a failed outgoing connect the service also returns to listening; the lock is
        // re-entrant, so calling start() from here does not block.
        start();
    }

    /**
     * Writes to the connected device; does nothing while not connected.
     */
    public void write(byte[] out) {
        ConnectedThread connection;
        synchronized (this) {
            // State is read under the lock, but the write happens outside it, so a slow stream
            // write does not hold up state changes.
            if (mState != STATE_CONNECTED) return;
            connection = mConnectedThread;
        }
        connection.write(out);
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Gets a socket: accepts one when device is null, else connects to device.
     */
    private class LinkThread extends Thread {
        private final BluetoothDevice device;
        /**
         * Volatile because cancel() runs on another thread and must see a socket that is still
         * being opened.
         */
        private volatile BluetoothServerSocket serverSocket;
        private volatile BluetoothSocket socket;

        LinkThread(BluetoothDevice device) {
            this.device = device;
        }

        public void run() {
            try {
                if (device == null) {
                    serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
                    // Blocks until a client connects or until cancel() closes the server socket,
                    // which makes accept throw.
                    socket = serverSocket.accept();
                    // Each LinkThread accepts one client, and the server socket is released at
                    // once.
                    close(serverSocket);
                } else {
                    mAdapter.cancelDiscovery(); // discovery slows a connection down
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                }
            } catch (IOException e) {
                // Closes whatever was opened before the failure.
                cancel();
                if (device != null) failed(this, "Unable to connect device"); // else cancelled
                return;
            }
            connected(this, socket);
        }

        void cancel() {
            close(serverSocket);
            close(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private InputStream in;
        private OutputStream out;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException ignore) {
            }
        }

        public void run() {
            byte[] buffer = new byte[1024];
            try {
                int bytes;
                // read returns -1 at end of stream, which ends the loop; a closed socket throws
                // instead.
                while ((bytes = in.read(buffer)) >= 0) {
                    // The buffer is reused, so each chunk is copied; a 37-byte read sends a
                    // 37-byte array with arg1 set to 37.
                    mHandler.obtainMessage(BluetoothChat.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException | NullPointerException ignore) {
            }
            // Reached however the loop ends. After cancel(), the check in failed() discards this
            // call because cancelThreads() has cleared the reference by the time the lock is free.
            failed(this, "Device connection was lost");
        }

        void write(byte[] buffer) {
            try {
                out.write(buffer);
                // The handler receives the caller's array itself, not a copy.
                mHandler.obtainMessage(BluetoothChat.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException | NullPointerException ignore) {
            }
        }

        void cancel() {
            close(socket);
        }
    }
}
