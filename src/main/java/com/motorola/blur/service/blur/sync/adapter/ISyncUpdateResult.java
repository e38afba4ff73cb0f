/*
 * Returned by ISyncAdapter.updateClient. The mediator reads statusInfo first and, only on S_OK,
 * asks areConflicts and passes getConflicts to the helper's resolver. Stub binds a local
 * implementation under DESCRIPTOR.
 */
package com.motorola.blur.service.blur.sync.adapter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * How applying a server update went, with the conflicts it left, in the app's data format.
 */
public interface ISyncUpdateResult extends IInterface {

    /**
     * When this is false, the mediator never calls getConflicts.
     */
    public boolean areConflicts() throws RemoteException;

    public byte[] getConflicts() throws RemoteException;

    /**
     * Any code but S_OK makes the mediator report the update data as invalid and end the sync with
     * E_SYNC_ADAPTER.
     */
    public SyncAdapterStatus statusInfo() throws RemoteException;

    public static abstract class Stub extends Binder implements ISyncUpdateResult {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.sync.adapter.ISyncUpdateResult";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISyncUpdateResult asInterface(IBinder obj) {
            return obj == null ? null : (ISyncUpdateResult) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
