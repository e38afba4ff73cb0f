/*
 * Implements the ISyncEngine Binder stub by turning remote calls into operations on the
 * IController (queueing, cancelling, suspending and resuming syncs) and on the ISyncRegistrar
 * (registering, looking up and removing handlers). It also uses SyncWSFactory's update manager for
 * handlers whose updates are cached. The registrar is taken from SyncEngineFactory once, in the
 * constructor, and the controller is supplied by the caller. Most methods check their arguments,
 * log through BlurSyncActivityHelper, and catch every Exception, so failures come back as false or
 * are only logged. whichSyncInProgress, cancelCurrentSync and setDataTypes have no such catch.
 */
package com.motorola.blur.service.blur.sync.engine.impl;

import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.service.blur.sync.engine.IController;
import com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler;
import com.motorola.blur.service.blur.sync.engine.ISyncEngine;
import com.motorola.blur.service.blur.sync.engine.ISyncRegistrar;
import com.motorola.blur.service.blur.sync.engine.SyncEngineFactory;
import com.motorola.blur.service.blur.sync.engine.SyncTimingInfo;
import com.motorola.blur.service.blur.sync.provider.BlurSyncActivityHelper;
import com.motorola.blur.service.blur.sync.ws.SyncWSFactory;

import java.util.List;

/**
 * API handler for incoming requests bound for the SyncEngine.
 * This object implements the ISyncEngine interface and passes the calls to
 * it on to the {@link IController} and the {@link ISyncRegistrar}.
 */
public class SyncEngineApiHandler extends ISyncEngine.Stub {

    private static final String TAG = SyncEngineApiHandler.class.getSimpleName();

    /**
     * Target for engine-wide commands such as queueing, cancelling, suspending and resuming;
     * supplied by the constructor's caller.
     */
    private IController m_controller;

    /**
     * Registry of handlers by name and by sync app id; every registration, lookup and removal in
     * this class goes through it.
     */
    private ISyncRegistrar m_registrar;

    /**
     * Plain constructor
     * @param aControllerInstance instance of the controller
     */
    public SyncEngineApiHandler(IController aControllerInstance) {
        m_controller = aControllerInstance;
        // The registrar is fetched once here, so SyncEngineFactory must already supply it when
        // this object is built. Any registrar the factory returns later is not seen.
        m_registrar = SyncEngineFactory.getInstance().getRegistrar();
    }

    /** {@inheritDoc} */
    @Override    
    public void cancelCurrentSync() throws RemoteException {
        BlurSyncActivityHelper.getInstance().addToLog("eng", "Attempting to cancel current sync.", 5);
        // Unlike most methods here, this call is not wrapped in a try/catch, so an exception from
        // the controller leaves this method.
        m_controller.cancelCurrentSync();
    }

    /** {@inheritDoc} */
    @Override
    public String whichSyncInProgress() throws RemoteException {
        // Returns whatever name the controller reports, unchanged.
        String nameSyncInProgress = m_controller.whichSyncInProgress();
        return nameSyncInProgress;
    }

    /** {@inheritDoc} */
    @Override
    public void forceSync(String aHandlerName) throws RemoteException {
        // Any exception is logged and swallowed. The void return gives the remote caller no
        // failure signal.
        try {
            BlurSyncActivityHelper.getInstance().addToLog("not",
                    "Forcing sync of handler name " + aHandlerName, 5);
            if (aHandlerName == null) {
                Log.e(TAG, "Trying to force sync with a null handler name");
            }
            // True is passed as the second argument, as forceBlurSync and forceBlurSyncNow also
            // do.
            m_controller.enqueueSyncTask(aHandlerName, true);
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while forcing sync for handler " + aHandlerName);
            Log.v(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Same flow as forceSync, but the task is keyed by sync app id instead of handler name.
     */
    @Override
    public void forceBlurSync(int aBlurAppId) throws RemoteException {
        try {
            BlurSyncActivityHelper.getInstance().addToLog("not",
                    "Forcing sync of sync app id " + aBlurAppId, 5);
            m_controller.enqueueSyncTask(aBlurAppId, true);
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while forcing sync for blur handler id " + aBlurAppId);
            Log.v(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Differs from forceBlurSync only by the explicit 0L third argument to enqueueSyncTask.
     */
    @Override
    public void forceBlurSyncNow(int aBlurAppId) throws RemoteException {
        try {
            BlurSyncActivityHelper.getInstance().addToLog("not",
                    "Forcing sync now of sync app id " + aBlurAppId, 5);
            m_controller.enqueueSyncTask(aBlurAppId, true, 0L);
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while forcing sync for blur handler id " + aBlurAppId);
            Log.v(TAG, Log.getStackTraceString(e));
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean resumeSyncing() throws RemoteException {
        // Stays false unless controller.resume() returns without throwing.
        boolean result = false;
        try {
            BlurSyncActivityHelper.getInstance().addToLog("eng",
                    "Resuming all syncing", 5);
            m_controller.resume();
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while resuming sync engine.");
            Log.v(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean suspendAllSyncing() throws RemoteException {
        // Stays false unless controller.suspend() returns without throwing.
        boolean result = false;
        try {
            BlurSyncActivityHelper.getInstance().addToLog("eng",
                    "Suspending all syncing", 5);
            m_controller.suspend();
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while suspending sync engine.");
            Log.v(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Delegates with isHandlerCachedByBlurSDK set to false, so the handler is registered with the
     * registrar but not with the update manager.
     */
    @Override
    public boolean registerUncachedBlurHandler(String aHandlerName, int aBlurSyncAppId,
            String aDescription, String aBroadcastAction, SyncTimingInfo aTimingInfo,
            List<Uri> aListOfUris, int aPriority, int aPageSize, final String aDataFormat) throws RemoteException {
    	return registerBlurHandlerImpl(aHandlerName, aBlurSyncAppId, aDescription, aBroadcastAction,
        		aTimingInfo, aListOfUris, aPriority, aPageSize, aDataFormat, false);
    }

    /**
     * Cached counterpart of registerUncachedBlurHandler: delegates with true, so the handler is
     * also registered with the update manager.
     */
    @Override
    public boolean registerBlurHandler(String aHandlerName, int aBlurSyncAppId,
            String aDescription, String aBroadcastAction, SyncTimingInfo aTimingInfo,
            List<Uri> aListOfUris, int aPriority, int aPageSize, final String aDataFormat) throws RemoteException {
        return registerBlurHandlerImpl(aHandlerName, aBlurSyncAppId, aDescription, aBroadcastAction,
        		aTimingInfo, aListOfUris, aPriority, aPageSize, aDataFormat, true);
    }

    /**
     * Registers a blur sync handler with the registrar and, if it is cached,
     * with the update manager.
     *
     * @param aHandlerName Unique name of the handler to register.
     * @param aBlurSyncAppId Sync app id of the handler.
     * @param aDescription Must not be null; otherwise not used.
     * @param aBroadcastAction Action that should be broadcasted to run a sync
     *            for the handler.
     * @param aTimingInfo Indicates which types of times should be given to this
     *            handler during its syncs. See {@link SyncTimingInfo} for the
     *            list of values.
     * @param aListOfUris Only logged.
     * @param aPriority Any positive integer that indicates the priority of this
     *            handler.
     * @param aPageSize The desired page size. A value of zero
     *            indicates that no preference regarding page size is present.
     * @param aDataFormat The format of the data associated with this handler.
     * @param isHandlerCachedByBlurSDK Indicates whether the blur sync handler wants
     * 			  its updates to be cached for it.
     * @return True if the handler was successfully registered; false otherwise.
     */
    private boolean registerBlurHandlerImpl(String aHandlerName, int aBlurSyncAppId,
            String aDescription, String aBroadcastAction, SyncTimingInfo aTimingInfo,
            List<Uri> aListOfUris, int aPriority, int aPageSize, final String aDataFormat,
            boolean isHandlerCachedByBlurSDK)
            throws RemoteException {

        boolean result = false;
        try {
            // A null name, description or action, or a priority of zero or less, returns false
            // without contacting the registrar; only the log says which check failed.
            if (aHandlerName != null && aDescription != null && aBroadcastAction != null) {
                if (aPriority <= 0) {
                    Log.e(TAG, "Trying to register a handler with non-positive priority.");
                } else {
                    BlurSyncActivityHelper.getInstance().addToLog("eng",
                            "Registering blur handler; handler name " + aHandlerName
                            + ",sync app id " + aBlurSyncAppId + ",action " + aBroadcastAction
                            + ",page size " + aPageSize + ",data format " + aDataFormat
                            + ",priority " + aPriority
                            + ",is cached " + isHandlerCachedByBlurSDK
                            + ",timing info" + ((aTimingInfo == null) ? " null" : aTimingInfo.toString())
                            + ",uris " + ((aListOfUris == null) ? " null" : aListOfUris.toString()),
                            5);

                    // A page size of 0 is passed as null, meaning no preference, and any other
                    // value is boxed; for example 0 becomes null and 25 becomes Integer 25.
                    result = m_registrar.registerBlurHandler(aHandlerName, aBroadcastAction,
                            aBlurSyncAppId, aTimingInfo, aPriority,
							(aPageSize != 0) ? Integer.valueOf(aPageSize) : null,
							aDataFormat, isHandlerCachedByBlurSDK);

                    // Cached handlers are added to the update manager keyed by sync app id, with
                    // the same priority. unregisterHandler reverses this using the handler's
                    // stored app id and cached flag.
                    if (isHandlerCachedByBlurSDK) {
                        Log.v(TAG, "Registering blur handler with update cache; sync app id: " + aBlurSyncAppId);
                        SyncWSFactory.getInstance().getUpdateManager().register(aBlurSyncAppId, aPriority);
                    } else {
                        Log.v(TAG, "Blur handler has indicated that it doesn't want its updates to be cached: " + aBlurSyncAppId);
                    }
                }
            } else {
                Log.e(TAG, "Trying to register a handler with one or more null parameter.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while registering blur handler " + aHandlerName);
            Log.v(TAG, Log.getStackTraceString(e));
            // Any exception yields false, including one from the update manager thrown after the
            // registrar had already returned true.
            result = false;
        }

        return result;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("nls")
    @Override
    public boolean registerHandler(String aHandlerName, String aDescription,
            String aBroadcastAction, SyncTimingInfo aTimingInfo, List<Uri> aListOfUris,
            int aPriority) throws RemoteException {

        boolean result = false;
        try {
            // Applies the same null and priority checks as blur registration. It then registers
            // through registerNonBlurHandler with no sync app id, page size or data format, and
            // never touches the update manager.
            if (aHandlerName != null && aDescription != null && aBroadcastAction != null) {
                if (aPriority <= 0) {
                    Log.e(TAG, "Trying to register a handler with non-positive priority.");
                } else {
                    BlurSyncActivityHelper
                            .getInstance()
                            .addToLog(
                                    "eng",
                                    "Registering non-blur handler; handler name " + aHandlerName
                                            + ",action " + aBroadcastAction
                                            + ",priority " + aPriority
                                            + ",timing info"
                                            + ((aTimingInfo == null) ? "null" : aTimingInfo.toString())
                                            + ",uris "
                                            + ((aListOfUris == null) ? "null" : aListOfUris.toString()),
                                    5);

                    result = m_registrar.registerNonBlurHandler(aHandlerName, aBroadcastAction,
                            aTimingInfo, aPriority);
                }
            } else {
                Log.e(TAG, "Trying to register a handler with one or more null parameter.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while registering non-blur handler " + aHandlerName);
            Log.v(TAG, Log.getStackTraceString(e));
        }

        return result;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("nls")
    @Override
    public boolean resumeSyncByAppId(int aAppId) throws RemoteException {
        boolean result = false;
        try {
            Log.i(TAG, "Resuming sync for sync app id " + aAppId);
            // Returns true only if a handler with this sync app id exists and its resume() returns
            // without throwing. An unknown id returns false.
            IRegisteredSyncHandler handler = m_registrar.getBlurHandlerBySyncAppId(aAppId);
            if (handler != null) {
                handler.resume();
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while resuming sync for app id " + aAppId);
            Log.v(TAG, Log.getStackTraceString(e));
        }

        return result;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("nls")
    @Override
    public boolean resumeSyncByName(String aHandlerName) throws RemoteException {
        boolean result = false;
        try {
            Log.i(TAG, "Resuming sync of handler name " + aHandlerName);
            // A null name returns false without a registrar lookup; an unknown name also returns
            // false.
            if (aHandlerName != null) {
                IRegisteredSyncHandler handler = m_registrar.getHandlerByName(aHandlerName);
                if (handler != null) {
                    handler.resume();
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while resuming sync for handler name " + aHandlerName);
            Log.v(TAG, Log.getStackTraceString(e));
        }

        return result;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("nls")
    @Override
    public boolean suspendSyncByAppId(int aAppId) throws RemoteException {
        boolean result = false;
        try {
            Log.i(TAG, "Suspending sync for sync app id " + aAppId);
            // Mirrors resumeSyncByAppId: true only if the handler exists and its suspend() returns
            // without throwing.
            IRegisteredSyncHandler handler = m_registrar.getBlurHandlerBySyncAppId(aAppId);
            if (handler != null) {
                handler.suspend();
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while suspending sync for app id " + aAppId);
            Log.v(TAG, Log.getStackTraceString(e));
        }

        return result;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("nls")
    @Override
    public boolean suspendSyncByName(String aHandlerName) throws RemoteException {
        boolean result = false;
        try {
            Log.i(TAG, "Suspending sync of handler name " + aHandlerName);
            // A null or unknown name returns false and suspends nothing.
            if (aHandlerName != null) {
                IRegisteredSyncHandler handler = m_registrar.getHandlerByName(aHandlerName);
                if (handler != null) {
                    handler.suspend();
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while suspending sync for handler name " + aHandlerName);
            Log.v(TAG, Log.getStackTraceString(e));
        }

        return result;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("nls")
    @Override
    public boolean unregisterHandler(String aHandlerName) throws RemoteException {
        boolean result = false;
        try {
            Log.i(TAG, "Unregistering handler name " + aHandlerName);
            if (aHandlerName != null) {
                // The handler is read before removal, so its sync app id and cached flag are still
                // available. The update manager entry is dropped first, then the registrar entry.
                IRegisteredSyncHandler handler = m_registrar.getHandlerByName(aHandlerName);
                if (handler != null) {
                    Integer blurSyncAppId = handler.getBlurSyncAppId();
                    // Only cached blur handlers are added to the update manager at registration,
                    // so only a handler with a non-null app id and the cached flag set is removed
                    // from it.
                    if (blurSyncAppId != null && handler.isCached()) {
                        Log.v(TAG, "Unregistering blur handler with update cache; handler name: " + aHandlerName);
                        SyncWSFactory.getInstance().getUpdateManager().unregister(blurSyncAppId);
                    }
                    // The result is the registrar's own answer; an unknown or null name returns
                    // false and removes nothing.
                    result = m_registrar.unregisterHandler(aHandlerName);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown error while unregistering handler name " + aHandlerName);
            Log.v(TAG, Log.getStackTraceString(e));
        }

        return result;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("nls")
    @Override
    public boolean setDataTypes(String aHandlerName, List<String> aDataTypes)
            throws RemoteException {
        // This method has no try/catch. aDataTypes must be non-null because it is iterated, and
        // any exception thrown by the registrar leaves the method.
        boolean result = false;

        Log.v(TAG, "Adding datatypes " + aDataTypes + " for handler name " + aHandlerName);

        if (aHandlerName != null) {
            IRegisteredSyncHandler handler = m_registrar.getHandlerByName(aHandlerName);
            if (handler != null) {
                // The types are stored on the handler and also mapped in the registrar from each
                // data type to this handler's name. For example, types ["a","b"] for handler "h"
                // add two mappings that point to "h".
                handler.setDataTypes(aDataTypes);

                // Now we have to update the mapping table
                for (String dataTypeToAdd : aDataTypes) {
                    m_registrar.associateDataTypeWithHandler(dataTypeToAdd, aHandlerName);
                }

                // Returns true once the handler exists and every data type has been mapped; an
                // unknown or null name returns false.
                result = true;
            }
        }
        
        return result;
    }

}
