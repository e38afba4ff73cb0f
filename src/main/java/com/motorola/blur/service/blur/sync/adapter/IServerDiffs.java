/*
 * Carries one server update into ISyncAdapter.updateClient. The mediator builds an anonymous Stub
 * over the fetched bytes and the anchor reported with them. Stub attaches itself under DESCRIPTOR.
 */
package com.motorola.blur.service.blur.sync.adapter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * One server update for the client, in the app's data format, and the server anchor it brings the
 * client to.
 */
public interface IServerDiffs extends IInterface {

    public byte[] getByteArray() throws RemoteException;

    public long getCurrentServerAnchor() throws RemoteException;

    public static abstract class Stub extends Binder implements IServerDiffs {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.sync.adapter.IServerDiffs";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder or for any binder whose implementation is not local.
         */
        public static IServerDiffs asInterface(IBinder obj) {
            return obj == null ? null : (IServerDiffs) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
