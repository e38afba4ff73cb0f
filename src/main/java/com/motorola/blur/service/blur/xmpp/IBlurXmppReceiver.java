/*
 * Declares a binder interface with one call, handlePacket, which takes an int and a string,
 * together with the Stub and Proxy pair that carries that call across processes. A receiver
 * extends Stub and implements handlePacket, and a sender turns an IBinder into this interface with
 * asInterface. The Proxy writes the descriptor token, then the int, then the string into a Parcel
 * and transacts. Stub.onTransact checks the token and reads the two values back in that same order
 * before calling the implementation, so both sides must keep that order.
 */
package com.motorola.blur.service.blur.xmpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that a client app's service exposes to take its XMPP packets.
 */
public interface IBlurXmppReceiver extends IInterface {
    public void handlePacket(int result, String data) throws RemoteException;

    public static abstract class Stub extends Binder implements IBlurXmppReceiver {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.xmpp.IBlurXmppReceiver";
        /**
         * Proxy sends this code and Stub switches on it, so the two ends of a call must agree on
         * its value.
         */
        static final int TRANSACTION_handlePacket = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBlurXmppReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from the same process yields the Stub itself, so calls skip marshalling;
            // any other binder is wrapped in a Proxy.
            return local instanceof IBlurXmppReceiver ? (IBlurXmppReceiver) local : new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_handlePacket:
                    // Throws SecurityException if the caller wrote a different interface token, so
                    // a call meant for another interface is refused before any value is read.
                    data.enforceInterface(DESCRIPTOR);
                    handlePacket(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /** Calls a Stub in another process through its binder. */
        private static class Proxy implements IBlurXmppReceiver {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void handlePacket(int result, String data) throws RemoteException {
                Parcel args = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    args.writeInterfaceToken(DESCRIPTOR);
                    args.writeInt(result);
                    args.writeString(data);
                    // Flags 0 makes a two-way call that blocks until the remote onTransact
                    // returns.
                    mRemote.transact(TRANSACTION_handlePacket, args, reply, 0);
                    // Rethrows here any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    args.recycle();
                }
            }
        }
    }
}
