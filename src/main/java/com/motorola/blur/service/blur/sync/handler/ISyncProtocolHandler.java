/*
 * Service-side contract for one sync app. executeSync returns a status describing the run,
 * cancelSync and isSyncing let the engine control a run in progress, and cleanup is a separate
 * call. Stub resolves only in-process handlers.
 */
package com.motorola.blur.service.blur.sync.handler;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of a sync handler's service, which the sync engine binds by the handler's action
 * to run one sync of it.
 */
public interface ISyncProtocolHandler extends IInterface {

    /**
     * Runs one sync and blocks until it ends.
     */
    public SyncProtocolHandlerStatusCode executeSync(String handlerName, boolean isForced) throws RemoteException;

    /**
     * The mediator in this package sees cancellation only as a thread interrupt, checked before
     * each update fetch and each commit page, so a remote call already in flight completes first.
     */
    public boolean cancelSync() throws RemoteException;

    public boolean isSyncing() throws RemoteException;

    public void cleanup() throws RemoteException;

    public static abstract class Stub extends Binder implements ISyncProtocolHandler {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.sync.handler.ISyncProtocolHandler";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISyncProtocolHandler asInterface(IBinder obj) {
            return obj == null ? null : (ISyncProtocolHandler) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
