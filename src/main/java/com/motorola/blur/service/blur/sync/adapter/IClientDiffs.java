/*
 * Binder interface that a sync adapter returns for a commit. The mediator checks statusInfo first,
 * then reads the bytes and the anchor and posts them to the server. Stub supplies the local binder
 * plumbing.
 */
package com.motorola.blur.service.blur.sync.adapter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The client's changes for one commit, in the app's data format; null bytes mean nothing to send.
 */
public interface IClientDiffs extends IInterface {

    /** The server anchor the changes are based on. */
    public long getLastClientAnchor() throws RemoteException;

    public byte[] getByteArray() throws RemoteException;

    public SyncAdapterStatus statusInfo() throws RemoteException;

    public static abstract class Stub extends Binder implements IClientDiffs {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.sync.adapter.IClientDiffs";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only queryLocalInterface is consulted, so the result is null for a null binder and for
         * any binder that is not in-process.
         */
        public static IClientDiffs asInterface(IBinder obj) {
            return obj == null ? null : (IClientDiffs) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
