/*
 * Mirrors ISyncEngine for callers that hold only a Context and obtain it from
 * SyncEngineProxyFactory. Priorities are given as Priority values, which the engine receives as
 * toValue() ints. Page sizes are boxed. Shorter overloads leave out timing info or priority.
 */
package com.motorola.blur.service.blur.sync.engine;

import android.net.Uri;
import android.os.RemoteException;

import java.util.List;

/**
 * Client-side access to the sync engine for code that does not hold its binder. Each call binds the
 * engine, makes the matching ISyncEngine call and unbinds; the result says whether the bind started.
 */
public interface ISyncEngineProxy {

    public boolean forceBlurSync(int syncAppId) throws RemoteException;

    public boolean forceBlurSyncNow(int syncAppId) throws RemoteException;

    public boolean forceSync(String handlerName) throws RemoteException;

    public boolean modifyTimingInfo(String handlerName, SyncTimingInfo syncTimingInfo);

    /**
     * Priority is passed on as toValue(), 1 or 2; both meet the engine's rule that a priority must
     * be positive.
     */
    public boolean registerBlurHandler(String handlerName, int syncAppId, String description,
            String syncHandlerAction, SyncTimingInfo syncTimingInfo, List<Uri> observablesUris,
            Priority priority, Integer pageSize, String dataFormat) throws RemoteException;

    public boolean registerUncachedBlurHandler(String handlerName, int syncAppId, String description,
            String syncHandlerAction, SyncTimingInfo syncTimingInfo, List<Uri> observablesUris,
            Priority priority, Integer pageSize, String dataFormat) throws RemoteException;

    /**
     * Leaves out timing info and priority, so the values used for them are chosen by the
     * implementation.
     */
    public boolean registerBlurHandler(String handlerName, int syncAppId, String description,
            String syncHandlerAction, List<Uri> observablesUris, Integer pageSize, String dataFormat)
            throws RemoteException;

    public boolean registerHandler(String handlerName, String description, String syncHandlerAction,
            SyncTimingInfo syncTimingInfo, List<Uri> observablesUris, Priority priority)
            throws RemoteException;

    /**
     * The plain counterpart of the short registerBlurHandler, with no sync app id, page size or
     * data format.
     */
    public boolean registerHandler(String handlerName, String description, String syncHandlerAction,
            List<Uri> observablesUris) throws RemoteException;

    /**
     * The resumeSync and suspendSync overloads address a handler either by sync app id or by its
     * registered name, like the ByAppId and ByName engine calls.
     */
    public boolean resumeSync(int syncAppId);

    public boolean resumeSync(String name);

    public boolean resumeSyncing();

    public boolean suspendAllSyncing();

    public boolean suspendSync(int syncAppId);

    public boolean suspendSync(String name);

    /**
     * The name is the one given at registration.
     */
    public boolean unregisterBlurHandler(String handlerName);

    public boolean setDataTypes(String handlerName, List<String> dataTypes);
}
