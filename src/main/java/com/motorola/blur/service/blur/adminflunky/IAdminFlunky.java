/*
 * Binder contract for registering apps to receive admin messages. Stub attaches itself under
 * DESCRIPTOR, so asInterface can find the same object through queryLocalInterface.
 */
package com.motorola.blur.service.blur.adminflunky;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface AdminFlunky serves (BlurServiceMother binds it for
 * Actions.BIND_ADMINFLUNKY) and AdminFlunkyClient calls. Client and service share the process,
 * so asInterface hands back the local object.
 */
public interface IAdminFlunky extends IInterface {

    int register(String appName, String appSecret, String action, boolean sendBroadcast,
            int messageTypes) throws RemoteException;

    int unregister(String appName, String appSecret) throws RemoteException;

    public static abstract class Stub extends Binder implements IAdminFlunky {
        private static final String DESCRIPTOR =
                "com.motorola.blur.service.blur.adminflunky.IAdminFlunky";

        public Stub() {
            // Registers this object under DESCRIPTOR, which is the key asInterface looks up.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAdminFlunky asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns null for a binder from another process, so this method
            // then returns null rather than a proxy.
            return (IAdminFlunky) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
