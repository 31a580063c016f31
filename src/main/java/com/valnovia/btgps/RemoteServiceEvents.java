/*
 * Declares four callbacks that cross process boundaries through Android Binder, with the usual
 * Stub and Proxy pair. Stub.asInterface returns the local Stub when the binder lives in this
 * process. Otherwise it returns a Proxy, which writes the interface token and arguments into a
 * Parcel and calls transact with one fixed code per method. On the receiving side Stub.onTransact
 * checks the token, reads the arguments in the same order and calls the abstract methods a
 * subclass supplies. Codes 1 to 4 stand for onServiceStarted, onConnected, onStatusUpdate and
 * onRegistered, so the Proxy and onTransact must change together.
 */
package com.valnovia.btgps;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteServiceEvents extends IInterface {
    void onConnected();

    void onServiceStarted() throws RemoteException;

    void onRegistered(int clientId) throws RemoteException;

    void onStatusUpdate(Bundle bundle) throws RemoteException;

    public static abstract class Stub extends Binder implements RemoteServiceEvents {
        /**
         * Written first by every Proxy call and checked by onTransact; if the two sides disagree,
         * enforceInterface throws and the call fails.
         */
        private static final String DESCRIPTOR = "com.valnovia.btgps.IRemoteServiceEvents";

        private static class Proxy implements RemoteServiceEvents {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onServiceStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception that the receiving side wrote into the reply, so
                    // remote failures surface in the caller.
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and go back to it in finally, even when
                    // transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onConnected() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onStatusUpdate(Bundle msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A leading int says whether a Bundle follows: 1 and then the Bundle, or 0 for
                    // null; case 3 of onTransact reads this layout.
                    if (msg != null) {
                        data.writeInt(1);
                        msg.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onRegistered(int clientId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(clientId);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface can find it
            // within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; a local object found under DESCRIPTOR is returned directly with no
         * marshalling; any other binder is wrapped in a new Proxy.
         */
        public static RemoteServiceEvents asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof RemoteServiceEvents)) {
                return new Proxy(obj);
            }
            return (RemoteServiceEvents) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle _arg0;
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onServiceStarted();
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onConnected();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onStatusUpdate(_arg0);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    onRegistered(data.readInt());
                    reply.writeNoException();
                    return true;
                // Answers with the descriptor string alone and, unlike the other cases, reads no
                // token.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
