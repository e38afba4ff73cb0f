/*
 * Carries twelve XmppService calls across processes; asInterface returns the local Stub for a
 * binder in this process and a Proxy otherwise. Each Proxy method hands call a lambda that writes
 * its arguments and a reader for its result. call adds the interface token, transacts and waits
 * for the reply, rethrows any remote exception, and recycles both parcels. Stub.onTransact checks
 * the token, reads the arguments in the same order, calls the abstract method and writes the
 * result back, with booleans sent as int 1 or 0. The argument order and transaction codes must
 * match on both sides.
 */
package com.motorola.blur.service.blur.xmpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of XmppService. The int results are ErrorTranslator.ErrorCodes values.
 */
public interface IBlurXmppClient extends IInterface {
    /**
     * Every call except isXmppServiceInitialized takes an app id first; sendMessage takes both a
     * sender and a target app id.
     */
    public String createJid(int appID) throws RemoteException;
    public boolean isLoggedIn(int appID) throws RemoteException;
    public boolean isSessionEstablished(int appID) throws RemoteException;
    public int login(int appID, String action, String targetDeviceID, String jid) throws RemoteException;
    public int loginNoSession(int appID, String action, String jid) throws RemoteException;
    public int logout(int appID) throws RemoteException;
    public int sendMessage(int fromAppID, int toAppID, String targetDeviceID, int toCloudID, String message) throws RemoteException;
    public int sendPacket(int appID, String stanza) throws RemoteException;
    public String getJid(int appID) throws RemoteException;
    public int echo(int appID, String message) throws RemoteException;
    public int setAutoLogin(int appID, boolean bAutoLogin) throws RemoteException;
    public boolean isXmppServiceInitialized() throws RemoteException;

    public static abstract class Stub extends Binder implements IBlurXmppClient {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.xmpp.IBlurXmppClient";
        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION; a peer using the other
         * numbering would run a different method for the same code.
         */
        static final int TRANSACTION_createJid = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_isLoggedIn = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isSessionEstablished = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_loginNoSession = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_sendPacket = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getJid = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_echo = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setAutoLogin = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_isXmppServiceInitialized = IBinder.FIRST_CALL_TRANSACTION + 11;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the Stub itself for a binder in this process, and a new
         * Proxy for any other binder.
         */
        public static IBlurXmppClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IBlurXmppClient ? (IBlurXmppClient) local : new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The platform's descriptor query carries no token, so none is enforced.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_createJid: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null result is written as a null string, and the Proxy's readString
                    // returns null.
                    String result = createJid(data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_isLoggedIn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isLoggedIn(data.readInt());
                    reply.writeNoException();
                    // Booleans travel as 1 or 0; the Proxy treats any non-zero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSessionEstablished: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isSessionEstablished(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_login: {
                    data.enforceInterface(DESCRIPTOR);
                    // The order is app id, action, target device id, then jid, as the Proxy writes
                    // it. Swapping two of the string reads would pass values to the wrong
                    // parameters with no error, since all three are strings.
                    int result = login(data.readInt(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_loginNoSession: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = loginNoSession(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_logout: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = logout(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads int, int, string, int, string: sender app, target app, device id,
                    // cloud id, then message.
                    int result = sendMessage(data.readInt(), data.readInt(), data.readString(), data.readInt(),
                            data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_sendPacket: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = sendPacket(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getJid: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getJid(data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_echo: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = echo(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setAutoLogin: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int counts as true, matching the 1 the Proxy writes.
                    int result = setAutoLogin(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_isXmppServiceInitialized: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing follows the token, since this call takes no arguments.
                    boolean result = isXmppServiceInitialized();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /** Calls a Stub in another process through its binder. */
        private static class Proxy implements IBlurXmppClient {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Keeps call as the single place that obtains, transacts and recycles parcels; each
             * method supplies only its writes and its read.
             */
            private interface Args {
                void write(Parcel data);
            }

            private interface Result<T> {
                T read(Parcel reply);
            }

            /** Sends one call with its arguments and reads its result from the reply. */
            private <T> T call(int code, Args args, Result<T> result) throws RemoteException {
                // Result.read runs before the finally block recycles reply, so a reader must take
                // its value out and never keep the parcel.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    args.write(data);
                    // Flags of 0 make a two-way call that blocks until the Stub has written its
                    // reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the remote side wrote in place of the marker, before
                    // the result is read.
                    reply.readException();
                    return result.read(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String createJid(int appID) throws RemoteException {
                // Reads a string that may be null if the service returned none.
                return call(TRANSACTION_createJid, d -> d.writeInt(appID), Parcel::readString);
            }

            @Override
            public boolean isLoggedIn(int appID) throws RemoteException {
                // Any non-zero reply int counts as logged in.
                return call(TRANSACTION_isLoggedIn, d -> d.writeInt(appID), r -> r.readInt() != 0);
            }

            @Override
            public boolean isSessionEstablished(int appID) throws RemoteException {
                return call(TRANSACTION_isSessionEstablished, d -> d.writeInt(appID), r -> r.readInt() != 0);
            }

            @Override
            public int login(int appID, String action, String targetDeviceID, String jid) throws RemoteException {
                // Writes in the order onTransact reads: app id, action, target device id, then
                // jid.
                return call(TRANSACTION_login, d -> {
                    d.writeInt(appID);
                    d.writeString(action);
                    d.writeString(targetDeviceID);
                    d.writeString(jid);
                }, Parcel::readInt);
            }

            @Override
            public int loginNoSession(int appID, String action, String jid) throws RemoteException {
                return call(TRANSACTION_loginNoSession, d -> {
                    d.writeInt(appID);
                    d.writeString(action);
                    d.writeString(jid);
                }, Parcel::readInt);
            }

            @Override
            public int logout(int appID) throws RemoteException {
                return call(TRANSACTION_logout, d -> d.writeInt(appID), Parcel::readInt);
            }

            @Override
            public int sendMessage(int fromAppID, int toAppID, String targetDeviceID, int toCloudID, String message)
                    throws RemoteException {
                // The cloud id sits between the device id and the message, the same place
                // onTransact reads it.
                return call(TRANSACTION_sendMessage, d -> {
                    d.writeInt(fromAppID);
                    d.writeInt(toAppID);
                    d.writeString(targetDeviceID);
                    d.writeInt(toCloudID);
                    d.writeString(message);
                }, Parcel::readInt);
            }

            @Override
            public int sendPacket(int appID, String stanza) throws RemoteException {
                return call(TRANSACTION_sendPacket, d -> {
                    d.writeInt(appID);
                    d.writeString(stanza);
                }, Parcel::readInt);
            }

            @Override
            public String getJid(int appID) throws RemoteException {
                return call(TRANSACTION_getJid, d -> d.writeInt(appID), Parcel::readString);
            }

            @Override
            public int echo(int appID, String message) throws RemoteException {
                return call(TRANSACTION_echo, d -> {
                    d.writeInt(appID);
                    d.writeString(message);
                }, Parcel::readInt);
            }

            @Override
            public int setAutoLogin(int appID, boolean bAutoLogin) throws RemoteException {
                return call(TRANSACTION_setAutoLogin, d -> {
                    d.writeInt(appID);
                    d.writeInt(bAutoLogin ? 1 : 0);
                }, Parcel::readInt);
            }

            @Override
            public boolean isXmppServiceInitialized() throws RemoteException {
                // Writes nothing after the token, matching onTransact's read of no arguments.
                return call(TRANSACTION_isXmppServiceInitialized, d -> {
                }, r -> r.readInt() != 0);
            }
        }
    }
}
