/*
 * Declares the calls an app makes on the XMPP service, each keyed by the app's int ID: logging in
 * with or without a session, logging out, sending messages and raw stanzas, and reading the JID
 * and the login state. Stub is the base for the service's side. Its constructor registers the
 * object under DESCRIPTOR, so that asInterface can hand that same object back from its binder.
 */
package com.motorola.blur.service.blur.xmpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of XmppService. The int results are ErrorTranslator.ErrorCodes values.
 */
public interface IBlurXmppClient extends IInterface {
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
        /**
         * attachInterface and queryLocalInterface match on this string, so any change must be made
         * on both sides together.
         */
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.xmpp.IBlurXmppClient";

        public Stub() {
            // asInterface can find this object only after this registration has run.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBlurXmppClient asInterface(IBinder obj) {
            // Returns the object the constructor attached under DESCRIPTOR, cast to this
            // interface. A null binder gives null.
            return obj == null ? null : (IBlurXmppClient) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
