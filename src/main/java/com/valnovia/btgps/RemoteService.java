/*
 * Defines the calls a screen can make on the service, plus the Binder plumbing that carries them
 * between processes. Stub.asInterface gives the caller either the service object itself or a
 * Proxy. Each Proxy method writes the interface token and its arguments into a pooled Parcel,
 * transacts with its fixed code and reads the reply. On the service side, Stub.onTransact reads
 * the same arguments in the same order, runs the implementation and writes the result. Booleans
 * travel as 1 or 0 ints and Bundles behind a presence int, so both sides must change together.
 */
package com.valnovia.btgps;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the service (implemented by service.ServiceBinder), in the form of
 * RemoteServiceEvents: the Proxy and onTransact agree on one transaction code per method.
 */
public interface RemoteService extends IInterface {
    int getMode() throws RemoteException;
    void stop() throws RemoteException;
    boolean stopTcpServer(int serverId) throws RemoteException;
    boolean applyEnabled(boolean commit) throws RemoteException;
    boolean remove(String prefKey) throws RemoteException;
    boolean unregisterCallback(int clientId) throws RemoteException;
    boolean startTcpServer(int serverId) throws RemoteException;
    /**
     * The status comes back later as a ConnectionEvent handled by the fragment, not in the reply.
     */
    void requestTcpServerStatus(int serverId) throws RemoteException;
    boolean contains(String key) throws RemoteException;
    /**
     * Shown as the port of a new or refreshed TCP row.
     */
    int getTcpServerPort(int serverId) throws RemoteException;
    void setActivityVisible(boolean visible) throws RemoteException;
    /**
     * The returned id is what every other TCP server call takes.
     */
    int createTcpServer() throws RemoteException;
    String getDeviceId() throws RemoteException;
    void putInt(String prefKey, int prefValue) throws RemoteException;
    /**
     * May return null, in which case the fragment shows no TCP rows.
     */
    int[] getTcpServerIds() throws RemoteException;
    void start() throws RemoteException;
    /**
     * The fragment ignores this result and waits for the server's status event.
     */
    boolean startBluetoothServer() throws RemoteException;
    boolean isDiscoverable() throws RemoteException;
    Bundle getDetails() throws RemoteException;
    void setDiscoverable(boolean discoverable) throws RemoteException;
    void setConfig(Bundle bundle) throws RemoteException;
    void putBoolean(String prefKey, boolean prefValue) throws RemoteException;
    Bundle getInfo() throws RemoteException;
    void putString(String prefKey, String prefValue) throws RemoteException;
    int getInt(String prefKey, int defValue) throws RemoteException;
    String getString(String prefKey, String defValue) throws RemoteException;
    void refreshClientList() throws RemoteException;
    void putSecureString(String prefKey, String prefValue) throws RemoteException;
    void applyPreferences() throws RemoteException;
    void removeTcpServer(int serverId) throws RemoteException;
    /**
     * Called for each client row as it binds.
     */
    void requestClientInfo(int clientId) throws RemoteException;
    int getPriority() throws RemoteException;
    void resetPreferences() throws RemoteException;
    void putLong(String prefKey, long prefValue) throws RemoteException;
    boolean exists(String utility) throws RemoteException;
    void stopBluetoothServer() throws RemoteException;
    void putBytes(String prefKey, byte[] prefValue) throws RemoteException;
    boolean getBoolean(String prefKey, boolean defValue) throws RemoteException;
    /**
     * Takes the id that a client row carries.
     */
    void disconnectClient(int clientId) throws RemoteException;
    byte[] getBytes(String prefKey, byte[] defValue) throws RemoteException;
    /**
     * 0 accepts the port; any other value is an index the fragment looks up in
     * frag_bt_tcp_port_answers.
     */
    int setTcpServerPort(int serverId, int port) throws RemoteException;
    void putFloat(String prefKey, float prefValue) throws RemoteException;
    float getFloat(String prefKey, float defValue) throws RemoteException;
    /**
     * Read once when the fragment connects, to decide whether the state line shows the radio as
     * off.
     */
    boolean isBluetoothEnabled() throws RemoteException;
    /**
     * The callback crosses as a binder and is rebuilt on the service side.
     */
    boolean registerCallback(RemoteServiceEvents callback) throws RemoteException;
    long getLong(String prefKey, long defValue) throws RemoteException;
    /**
     * Read once when the fragment connects, to set the server switch and state line.
     */
    boolean isBluetoothListening() throws RemoteException;
    void setWizardDone(boolean done) throws RemoteException;

    /**
     * Base class for the service-side object; as a Binder it receives transactions, and onTransact
     * dispatches them to the subclass's methods.
     */
    public static abstract class Stub extends Binder implements RemoteService {
        /**
         * Written first in every request and checked by enforceInterface on arrival, so both ends
         * must carry the same string or the call is refused.
         */
        private static final String DESCRIPTOR = "com.valnovia.btgps.IRemoteService";

        /**
         * Used when the binder belongs to another process; it holds only the remote IBinder and
         * turns each call into one transaction.
         */
        private static class Proxy implements RemoteService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Code 1 with no arguments; the reply int is returned unchanged.
             */
            public int getMode() throws RemoteException {
                // Both parcels come from a pool and go back in finally, even when transact or
                // readException throws; every method below follows the same shape.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that blocks until the reply is filled.
                    remote.transact(1, data, reply, 0);
                    // Throws any exception the service side reported in place of writeNoException,
                    // so it must come before the result is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 2; only the token is sent, and only the exception header comes back.
             */
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 3 with serverId as one int; any nonzero reply int means true.
             */
            public boolean stopTcpServer(int serverId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(serverId);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 4; commit travels as 1 or 0.
             */
            public boolean applyEnabled(boolean commit) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(commit ? 1 : 0);
                    remote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 5; the key goes as a string, and writeString also accepts null.
             */
            public boolean remove(String prefKey) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    remote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 6; the client id goes as an int, whereas registering sends a binder.
             */
            public boolean unregisterCallback(int clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(clientId);
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 7; same framing as stopTcpServer.
             */
            public boolean startTcpServer(int serverId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(serverId);
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 8; void, so the reply carries only the exception header.
             */
            public void requestTcpServerStatus(int serverId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(serverId);
                    remote.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 9; one string in, one boolean int out.
             */
            public boolean contains(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    remote.transact(9, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 10; one int in, one int out.
             */
            public int getTcpServerPort(int serverId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(serverId);
                    remote.transact(10, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 11; visible travels as 1 or 0.
             */
            public void setActivityVisible(boolean visible) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(visible ? 1 : 0);
                    remote.transact(11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 12; no arguments and an int result.
             */
            public int createTcpServer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 13; readString returns null if the service wrote a null string.
             */
            public String getDeviceId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(13, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 14; the key goes first, then the value, which is the order case 14 reads them
             * in.
             */
            public void putInt(String prefKey, int prefValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeInt(prefValue);
                    remote.transact(14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 15; writeIntArray prefixes the length and writes -1 for null, and
             * createIntArray turns that back into an array or null.
             */
            public int[] getTcpServerIds() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(15, data, reply, 0);
                    reply.readException();
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 16; no arguments and no result.
             */
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 17; the boolean result is decoded from an int.
             */
            public boolean startBluetoothServer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(17, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 18; boolean result.
             */
            public boolean isDiscoverable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(18, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 19; the result comes back as a presence int and, when that is nonzero, the
             * bundle.
             */
            public Bundle getDetails() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(19, data, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 20; discoverable travels as 1 or 0.
             */
            public void setDiscoverable(boolean discoverable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(discoverable ? 1 : 0);
                    remote.transact(20, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 21; a null bundle is sent as a single 0, so the service receives null rather
             * than an empty bundle.
             */
            public void setConfig(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeBundle(data, bundle);
                    remote.transact(21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 22; the key string, then the value as 1 or 0.
             */
            public void putBoolean(String prefKey, boolean prefValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeInt(prefValue ? 1 : 0);
                    remote.transact(22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 23; same bundle framing as getDetails.
             */
            public Bundle getInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(23, data, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 24; key then value, both as strings.
             */
            public void putString(String prefKey, String prefValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeString(prefValue);
                    remote.transact(24, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 25; the default is sent along, so the fallback is chosen on the service side.
             */
            public int getInt(String prefKey, int defValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeInt(defValue);
                    remote.transact(25, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 26; key and default go as strings, and the result string may be null.
             */
            public String getString(String prefKey, String defValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeString(defValue);
                    remote.transact(26, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 27; no arguments and no result.
             */
            public void refreshClientList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(27, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 28; the wire form matches putString exactly, so only the code separates the
             * two.
             */
            public void putSecureString(String prefKey, String prefValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeString(prefValue);
                    remote.transact(28, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 29; no arguments.
             */
            public void applyPreferences() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(29, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 30; serverId as an int, with nothing returned.
             */
            public void removeTcpServer(int serverId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(serverId);
                    remote.transact(30, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 31; clientId as an int, with nothing returned.
             */
            public void requestClientInfo(int clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(clientId);
                    remote.transact(31, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 32; int result.
             */
            public int getPriority() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(32, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 33; no arguments and no result.
             */
            public void resetPreferences() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(33, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 34; the value goes as a 64-bit long.
             */
            public void putLong(String prefKey, long prefValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeLong(prefValue);
                    remote.transact(34, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 35; one string in, a boolean out.
             */
            public boolean exists(String utility) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(utility);
                    remote.transact(35, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 36; void, unlike the boolean start call on code 17.
             */
            public void stopBluetoothServer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(36, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 37; writeByteArray writes the length first and accepts null.
             */
            public void putBytes(String prefKey, byte[] prefValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeByteArray(prefValue);
                    remote.transact(37, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 38; the default flag goes as 1 or 0, and the answer comes back the same way.
             */
            public boolean getBoolean(String prefKey, boolean defValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeInt(defValue ? 1 : 0);
                    remote.transact(38, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 39; clientId as an int.
             */
            public void disconnectClient(int clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(clientId);
                    remote.transact(39, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 40; through the Proxy the caller receives an array built from the reply, never
             * the defValue object itself.
             */
            public byte[] getBytes(String prefKey, byte[] defValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeByteArray(defValue);
                    remote.transact(40, data, reply, 0);
                    reply.readException();
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 41; serverId then port, in that order, with the int result returned as is.
             */
            public int setTcpServerPort(int serverId, int port) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(serverId);
                    data.writeInt(port);
                    remote.transact(41, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 42; the value as a float.
             */
            public void putFloat(String prefKey, float prefValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeFloat(prefValue);
                    remote.transact(42, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 43; a float default goes out and a float answer comes back.
             */
            public float getFloat(String prefKey, float defValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeFloat(defValue);
                    remote.transact(43, data, reply, 0);
                    reply.readException();
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 44; boolean result.
             */
            public boolean isBluetoothEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(44, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 45; the callback goes as its binder, or as null when callback is null.
             */
            public boolean registerCallback(RemoteServiceEvents callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(45, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 46; a long default goes out and a long answer comes back.
             */
            public long getLong(String prefKey, long defValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(prefKey);
                    data.writeLong(defValue);
                    remote.transact(46, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 47; boolean result.
             */
            public boolean isBluetoothListening() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(47, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 48, the highest code in use; done travels as 1 or 0.
             */
            public void setWizardDone(boolean done) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(done ? 1 : 0);
                    remote.transact(48, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when
            // caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteService asInterface(IBinder obj) {
            // A null binder gives a null interface, not a Proxy.
            if (obj == null) {
                return null;
            }
            // In the same process this yields the Stub itself, so calls run directly without
            // parcels; across processes it is null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof RemoteService)) {
                return new Proxy(obj);
            }
            return (RemoteService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /** Writes 1 and the bundle, or 0 for null. */
        private static void writeBundle(Parcel p, Bundle b) {
            // The leading int lets a null bundle make the trip, and readBundle has to consume it
            // before anything else.
            if (b != null) {
                p.writeInt(1);
                b.writeToParcel(p, 0);
            } else {
                p.writeInt(0);
            }
        }

        private static Bundle readBundle(Parcel p) {
            // A leading 0 returns null and reads nothing further; otherwise Bundle.CREATOR
            // rebuilds the bundle from the rest.
            return p.readInt() != 0 ? Bundle.CREATOR.createFromParcel(p) : null;
        }

        /**
         * Each case checks the token, reads arguments in the order the Proxy wrote them, calls the
         * implementation, then writes the no-exception header before any result. Returning true
         * tells Binder the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Takes no arguments beyond the token, and the int result is written back
                // unchanged.
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getMode();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    reply.writeNoException();
                    return true;
                }
                // Reads the single int the Proxy wrote and answers the boolean as 1 or 0.
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = stopTcpServer(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // Any nonzero int decodes to true.
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = applyEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // The key is read as a string, null included.
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = remove(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // The int is the client id the Proxy sent.
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = unregisterCallback(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = startTcpServer(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // Void, so only the exception header is written.
                case 8: {
                    data.enforceInterface(DESCRIPTOR);
                    requestTcpServerStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = contains(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 10: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getTcpServerPort(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // The 1 or 0 becomes a boolean again.
                case 11: {
                    data.enforceInterface(DESCRIPTOR);
                    setActivityVisible(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case 12: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = createTcpServer();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // writeString also carries a null result.
                case 13: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getDeviceId();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                // Java evaluates arguments left to right, so the key string is read before the
                // int, matching the Proxy's write order.
                case 14: {
                    data.enforceInterface(DESCRIPTOR);
                    putInt(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                // writeIntArray writes the length first, or -1 for a null result.
                case 15: {
                    data.enforceInterface(DESCRIPTOR);
                    int[] result = getTcpServerIds();
                    reply.writeNoException();
                    reply.writeIntArray(result);
                    return true;
                }
                case 16: {
                    data.enforceInterface(DESCRIPTOR);
                    start();
                    reply.writeNoException();
                    return true;
                }
                case 17: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = startBluetoothServer();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 18: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isDiscoverable();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // The result goes through writeBundle, so a null is sent as a lone 0.
                case 19: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getDetails();
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                case 20: {
                    data.enforceInterface(DESCRIPTOR);
                    setDiscoverable(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                // readBundle consumes the presence int that the Proxy's writeBundle added.
                case 21: {
                    data.enforceInterface(DESCRIPTOR);
                    setConfig(readBundle(data));
                    reply.writeNoException();
                    return true;
                }
                case 22: {
                    data.enforceInterface(DESCRIPTOR);
                    putBoolean(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                // Same framing as case 19.
                case 23: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = getInfo();
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                // Two strings are read in key, value order.
                case 24: {
                    data.enforceInterface(DESCRIPTOR);
                    putString(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                // The default read from the parcel is passed to the implementation unchanged.
                case 25: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getInt(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 26: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getString(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 27: {
                    data.enforceInterface(DESCRIPTOR);
                    refreshClientList();
                    reply.writeNoException();
                    return true;
                }
                // Same decoding as case 24; only the method called differs.
                case 28: {
                    data.enforceInterface(DESCRIPTOR);
                    putSecureString(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 29: {
                    data.enforceInterface(DESCRIPTOR);
                    applyPreferences();
                    reply.writeNoException();
                    return true;
                }
                case 30: {
                    data.enforceInterface(DESCRIPTOR);
                    removeTcpServer(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 31: {
                    data.enforceInterface(DESCRIPTOR);
                    requestClientInfo(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 32: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPriority();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 33: {
                    data.enforceInterface(DESCRIPTOR);
                    resetPreferences();
                    reply.writeNoException();
                    return true;
                }
                // readLong matches the Proxy's writeLong.
                case 34: {
                    data.enforceInterface(DESCRIPTOR);
                    putLong(data.readString(), data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case 35: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = exists(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 36: {
                    data.enforceInterface(DESCRIPTOR);
                    stopBluetoothServer();
                    reply.writeNoException();
                    return true;
                }
                // createByteArray rebuilds the array, or null, from its length prefix.
                case 37: {
                    data.enforceInterface(DESCRIPTOR);
                    putBytes(data.readString(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                }
                case 38: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = getBoolean(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 39: {
                    data.enforceInterface(DESCRIPTOR);
                    disconnectClient(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                // Both the default and the result cross as length-prefixed arrays.
                case 40: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] result = getBytes(data.readString(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;
                }
                // serverId is read first, then port.
                case 41: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = setTcpServerPort(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 42: {
                    data.enforceInterface(DESCRIPTOR);
                    putFloat(data.readString(), data.readFloat());
                    reply.writeNoException();
                    return true;
                }
                // Float in, float out.
                case 43: {
                    data.enforceInterface(DESCRIPTOR);
                    float result = getFloat(data.readString(), data.readFloat());
                    reply.writeNoException();
                    reply.writeFloat(result);
                    return true;
                }
                case 44: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isBluetoothEnabled();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // The binder is wrapped again with RemoteServiceEvents.Stub.asInterface, which
                // yields a proxy, the callback object itself when in-process, or null for a null
                // binder.
                case 45: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = registerCallback(RemoteServiceEvents.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // Long default in, long result out.
                case 46: {
                    data.enforceInterface(DESCRIPTOR);
                    long result = getLong(data.readString(), data.readLong());
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case 47: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isBluetoothListening();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 48: {
                    data.enforceInterface(DESCRIPTOR);
                    setWizardDone(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                // The framework's descriptor query is answered with the descriptor string alone,
                // without a token check or exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not listed go to Binder, which handles its own reserved codes and
                    // otherwise returns false.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
