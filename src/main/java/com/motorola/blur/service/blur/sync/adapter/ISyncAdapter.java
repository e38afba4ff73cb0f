/*
 * The mediator drives these calls in order. It reads the last client anchor and applies each
 * server update with updateClient. Then, while areClientChanges is true, it fetches a change list,
 * plain or paged, and records each accepted commit with commit. On a recovery request it calls
 * resetService with the initial anchor and, for two-way syncs, getAllClientData. Every call is
 * keyed by the service name.
 */
package com.motorola.blur.service.blur.sync.adapter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface through which the sync protocol reads and writes an app's synced data. Anchors
 * are the server anchors the client's data is at; name is the synced service's name.
 */
public interface ISyncAdapter extends IInterface {

    /** Records that the client's changes reached the server, which is now at newServerAnchor. */
    public boolean commit(String name, long newServerAnchor) throws RemoteException;

    public String getAction() throws RemoteException;

    public void initializeService(String name, long initialAnchor) throws RemoteException;

    public boolean areClientChanges(String name) throws RemoteException;

    /**
     * The mediator reads statusInfo before the bytes, so an adapter failure stops the commit
     * before anything is posted.
     */
    public IClientDiffs getClientChangelist(String name) throws RemoteException;

    /** All of the client's data, for a full sync after a reset. */
    public IClientDiffs getAllClientData(String name) throws RemoteException;

    /**
     * Used instead of getClientChangelist when the helper pages commits, with the helper's default
     * commit page size.
     */
    public IClientDiffs getClientChangelistPaged(String name, int pageSize) throws RemoteException;

    public long getLastKnownServerAnchor(String name) throws RemoteException;

    public long getLastClientAnchor(String name) throws RemoteException;

    /** Starts the client over from newAnchor, when the server asks for recovery. */
    public boolean resetService(String name, long newAnchor) throws RemoteException;

    public ISyncUpdateResult updateClient(String name, IServerDiffs diffs, ConflictStrategy strategy)
            throws RemoteException;

    public static abstract class Stub extends Binder implements ISyncAdapter {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.sync.adapter.ISyncAdapter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISyncAdapter asInterface(IBinder obj) {
            return obj == null ? null : (ISyncAdapter) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
