/*
 * Declares the binder calls a bound client makes for one sync app. It can fetch server updates
 * after an anchor, acknowledge the anchor it reached or report an update it could not use, and
 * post its own changes. Stub registers itself under DESCRIPTOR, so asInterface can find it again
 * in the same process.
 */
package com.motorola.blur.service.blur.sync.ws;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.motorola.blur.service.blur.sync.ws.types.ClientCommitRequest;
import com.motorola.blur.service.blur.sync.ws.types.ClientCommitResponse;
import com.motorola.blur.service.blur.sync.ws.types.ClientUpdateResponse;

/**
 * Binder interface of the sync web-service client (action
 * com.motorola.blur.service.blur.Actions.BIND_SYNC_WSPROXY_SVC): server updates, anchor acks and
 * client commits of a sync app.
 */
public interface IBlurSyncWSClient2 extends IInterface {

    /**
     * Both update calls take the last anchor the client holds for the app. The returned response
     * carries the WS error code, the server status and the anchors.
     */
    public ClientUpdateResponse getServerUpdate(int syncAppId, long lastClientAnchor) throws RemoteException;

    public ClientUpdateResponse getServerUpdateWithoutBatching(int syncAppId, long lastClientAnchor)
            throws RemoteException;

    /** Tells that the client is now at newClientAnchor, so older cached updates can go. */
    public void ackClientAnchorChange(int syncAppId, long newClientAnchor) throws RemoteException;

    /** Tells that the client could not use the update it got, so the app's cached updates go. */
    public void reportInvalidUpdateData(int syncAppId) throws RemoteException;

    /**
     * The commit carries the client's last anchor. The answer comes back as a ClientCommitResponse
     * with its own WS error code, separate from the server's sync status.
     */
    public ClientCommitResponse postClientCommit(int syncAppId, long lastClientAnchor,
            ClientCommitRequest commitRequest, String format) throws RemoteException;

    public static abstract class Stub extends Binder implements IBlurSyncWSClient2 {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.sync.ws.IBlurSyncWSClient2";

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface return
            // this object.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBlurSyncWSClient2 asInterface(IBinder obj) {
            // queryLocalInterface returns the Stub only in the process that created it. No proxy
            // is built here, so for a binder from another process the result is null.
            return obj == null ? null : (IBlurSyncWSClient2) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
