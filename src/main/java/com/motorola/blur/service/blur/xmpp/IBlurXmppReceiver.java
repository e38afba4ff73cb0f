/*
 * The callback a client app implements so that the XMPP service can hand it packets: handlePacket
 * gets an int result and the packet's data. Stub follows the same pattern as IBlurXmppClient's,
 * registering itself under its own descriptor for asInterface.
 */
package com.motorola.blur.service.blur.xmpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface that a client app's service exposes to take its XMPP packets.
 */
public interface IBlurXmppReceiver extends IInterface {
    public void handlePacket(int result, String data) throws RemoteException;

    public static abstract class Stub extends Binder implements IBlurXmppReceiver {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.xmpp.IBlurXmppReceiver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBlurXmppReceiver asInterface(IBinder obj) {
            // Returns the object a Stub attached under DESCRIPTOR. A null binder gives null.
            return obj == null ? null : (IBlurXmppReceiver) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
