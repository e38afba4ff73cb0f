/*
 * Remote interface of the sync engine. Handlers register under a name, with a broadcast action,
 * timing limits, observed URIs and a priority. Blur handlers also give a sync app id, a page size
 * and a data format. Syncs can then be forced, suspended and resumed by handler name, by app id or
 * all at once. ISyncEngineProxy wraps these calls for callers holding only a Context. Stub
 * resolves only in-process implementations.
 */
package com.motorola.blur.service.blur.sync.engine;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the sync engine, served by BlurServiceMother for
 * com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE. Handlers register with it; syncs are
 * forced, suspended and resumed through it.
 */
public interface ISyncEngine extends IInterface {

    public void cancelCurrentSync() throws RemoteException;

    public String whichSyncInProgress() throws RemoteException;

    public void forceSync(String handlerName) throws RemoteException;

    public void forceBlurSync(int syncAppId) throws RemoteException;

    public void forceBlurSyncNow(int syncAppId) throws RemoteException;

    public boolean resumeSyncing() throws RemoteException;

    public boolean suspendAllSyncing() throws RemoteException;

    /**
     * A priority must be positive, lower meaning more important; a page size of 0 means none.
     */
    public boolean registerBlurHandler(String handlerName, int syncAppId, String description,
            String broadcastAction, SyncTimingInfo timingInfo, List<Uri> uris, int priority,
            int pageSize, String dataFormat) throws RemoteException;

    /**
     * Takes the same arguments, with the same rules, as registerBlurHandler.
     */
    public boolean registerUncachedBlurHandler(String handlerName, int syncAppId, String description,
            String broadcastAction, SyncTimingInfo timingInfo, List<Uri> uris, int priority,
            int pageSize, String dataFormat) throws RemoteException;

    /**
     * The plain variant takes no sync app id, page size or data format.
     */
    public boolean registerHandler(String handlerName, String description, String broadcastAction,
            SyncTimingInfo timingInfo, List<Uri> uris, int priority) throws RemoteException;

    public boolean resumeSyncByAppId(int syncAppId) throws RemoteException;

    public boolean resumeSyncByName(String handlerName) throws RemoteException;

    public boolean suspendSyncByAppId(int syncAppId) throws RemoteException;

    public boolean suspendSyncByName(String handlerName) throws RemoteException;

    public boolean unregisterHandler(String handlerName) throws RemoteException;

    public boolean setDataTypes(String handlerName, List<String> dataTypes) throws RemoteException;

    public static abstract class Stub extends Binder implements ISyncEngine {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.sync.engine.ISyncEngine";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder and for a remote binder, because only queryLocalInterface
         * is consulted.
         */
        public static ISyncEngine asInterface(IBinder obj) {
            return obj == null ? null : (ISyncEngine) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
