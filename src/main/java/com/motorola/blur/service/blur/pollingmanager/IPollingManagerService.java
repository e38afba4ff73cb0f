/*
 * Declares the register, modify and unregister calls of the polling manager together with their
 * integer result codes. It also supplies a Stub base class, which PollingManagerService extends to
 * implement them.
 */
package com.motorola.blur.service.blur.pollingmanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the polling manager. An app registers an action that is broadcast first at
 * firstPollTime (ms since the epoch) and then every interval ms; the tolerances (ms, -1 for none)
 * let the alarm come that much early or late, and wakeup lets it wake the device.
 */
public interface IPollingManagerService extends IInterface {
    public static final int OK = 0;
    /**
     * Returned only by registerApp when the name is already taken. WRONG_SECRET and NOT_REGISTERED
     * come from modifyApp and unregisterApp, when the secret differs or the name is unknown.
     */
    public static final int ALREADY_REGISTERED = -1;
    public static final int WRONG_SECRET = -3;
    public static final int NOT_REGISTERED = -4;

    /**
     * extras, when given, go with each broadcast.
     */
    public int registerApp(String name, String secret, String action, Bundle extras, long firstPollTime,
            int interval, int lowerTolerance, int upperTolerance, boolean wakeup) throws RemoteException;

    public int modifyApp(String name, String secret, long firstPollTime, int interval, int lowerTolerance,
            int upperTolerance, boolean wakeup) throws RemoteException;

    /**
     * The secret must equal the one given to registerApp; on success the app's pending alarm is
     * cancelled.
     */
    public int unregisterApp(String name, String secret) throws RemoteException;

    public static abstract class Stub extends Binder implements IPollingManagerService {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.pollingmanager.IPollingManagerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPollingManagerService asInterface(IBinder obj) {
            // A null binder gives null. Otherwise the result is whatever local interface is
            // registered under DESCRIPTOR, cast to this type.
            return obj == null ? null : (IPollingManagerService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
