/*
 * Carries the polling manager's three calls across processes. asInterface gives a caller the local
 * Stub when the binder lives in this process, and a Proxy otherwise. The Proxy writes the
 * interface token and each argument into a Parcel in a fixed order, transacts with the method's
 * code, then reads the exception marker and an int result. Stub.onTransact checks the token, reads
 * the same fields in the same order, calls the abstract method and writes the marker and result
 * back. A change to any signature must be made in the interface, the Proxy writes and the
 * onTransact reads together.
 */
package com.motorola.blur.service.blur.pollingmanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the polling manager. An app registers an action that is broadcast first at
 * firstPollTime (ms since the epoch) and then every interval ms; the tolerances (ms, -1 for none)
 * let the alarm come that much early or late, and wakeup lets it wake the device.
 */
public interface IPollingManagerService extends IInterface {
    /**
     * Result codes returned as the int reply of each call; OK is the only non-negative one.
     */
    public static final int OK = 0;
    public static final int ALREADY_REGISTERED = -1;
    public static final int WRONG_SECRET = -3;
    public static final int NOT_REGISTERED = -4;

    /**
     * extras, when given, go with each broadcast.
     */
    public int registerApp(String name, String secret, String action, Bundle extras, long firstPollTime,
            int interval, int lowerTolerance, int upperTolerance, boolean wakeup) throws RemoteException;

    /**
     * Carries no action or extras, so those can only be given through registerApp; only the
     * schedule and wakeup travel here.
     */
    public int modifyApp(String name, String secret, long firstPollTime, int interval, int lowerTolerance,
            int upperTolerance, boolean wakeup) throws RemoteException;

    public int unregisterApp(String name, String secret) throws RemoteException;

    public static abstract class Stub extends Binder implements IPollingManagerService {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.pollingmanager.IPollingManagerService";
        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION, and Proxy and onTransact
         * must use the same numbers; inserting or reordering one shifts every later call for peers
         * built against the old numbering.
         */
        static final int TRANSACTION_registerApp = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_modifyApp = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterApp = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder from this process yields the Stub itself, so
         * calls skip parceling; any other binder is wrapped in a new Proxy.
         */
        public static IPollingManagerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPollingManagerService ? (IPollingManagerService) local : new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The platform's descriptor query is answered without enforcing a token, since it
                // carries none.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerApp: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the order Proxy.registerApp writes: three strings, then an int flag
                    // that says whether a Bundle follows, then the long, three ints and the wakeup
                    // int. A flag of 0 gives null extras, and any non-zero value reads a Bundle.
                    int result = registerApp(data.readString(), data.readString(), data.readString(),
                            data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null, data.readLong(),
                            data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0);
                    // The marker must precede the result, because the Proxy calls readException
                    // before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_modifyApp: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = modifyApp(data.readString(), data.readString(), data.readLong(), data.readInt(),
                            data.readInt(), data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_unregisterApp: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = unregisterApp(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** Calls a Stub in another process through its binder. */
        private static class Proxy implements IPollingManagerService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int registerApp(String name, String secret, String action, Bundle extras, long firstPollTime,
                    int interval, int lowerTolerance, int upperTolerance, boolean wakeup) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeString(secret);
                    data.writeString(action);
                    // A leading 1 or 0 tells the Stub whether a Bundle follows, since a null
                    // Bundle has no form of its own in the parcel.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeLong(firstPollTime);
                    data.writeInt(interval);
                    data.writeInt(lowerTolerance);
                    data.writeInt(upperTolerance);
                    data.writeInt(wakeup ? 1 : 0);
                    // Flags of 0 make this a two-way call that blocks until the remote side
                    // replies, so the result can be read right after.
                    mRemote.transact(TRANSACTION_registerApp, data, reply, 0);
                    // Rethrows an exception the remote side wrote in place of the marker, so
                    // readInt is only reached after a completed call.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int modifyApp(String name, String secret, long firstPollTime, int interval, int lowerTolerance,
                    int upperTolerance, boolean wakeup) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeString(secret);
                    data.writeLong(firstPollTime);
                    data.writeInt(interval);
                    data.writeInt(lowerTolerance);
                    data.writeInt(upperTolerance);
                    data.writeInt(wakeup ? 1 : 0);
                    mRemote.transact(TRANSACTION_modifyApp, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int unregisterApp(String name, String secret) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeString(secret);
                    mRemote.transact(TRANSACTION_unregisterApp, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
