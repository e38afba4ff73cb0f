/*
 * Carries sync engine requests to a bound sync service: forcing a sync, registering or
 * unregistering handlers, setting data types, and suspending or resuming syncing. Each public
 * method builds a fresh SyncRunnable subclass primed with exactly one command and its arguments,
 * wraps it in a new MyServiceConnection, and binds with the BIND_SYNC_SERVICE action through
 * BSUtils.bindService. When the binding connects, the connection hands the runnable the
 * ISyncEngine interface and itself, then submits it to the shared ServiceThreadPool. The runnable
 * makes its one engine call, logs any exception, and unbinds in a finally block, so each connected
 * request keeps the service bound only for that one call. The boolean each public method returns
 * comes from BSUtils.bindService before the engine call has run, so it says nothing about whether
 * the engine call later succeeds.
 */
package com.motorola.blur.service.blur.sync.engine.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.sync.engine.ISyncEngine;
import com.motorola.blur.service.blur.sync.engine.ISyncEngineProxy;
import com.motorola.blur.service.blur.sync.engine.Priority;
import com.motorola.blur.service.blur.sync.engine.SyncTimingInfo;
import com.motorola.blur.util.concurrent.ServiceThreadPool;

import java.util.List;

/**
 * Keeps no per-request state in its own fields; all request data lives in the runnable created for
 * that call, so overlapping calls on one instance share only the context.
 */
public class SyncEngineProxy implements ISyncEngineProxy {
    
    private static final String TAG = "SyncEngineProxy";
    
    /**
     * Registrar command codes pick a branch in SyncProxyRegistrar.run and are never sent to the
     * engine; their values overlap the gatekeeper codes, which is harmless because each set is
     * compared only inside its own class.
     */
    private static final int REGISTRAR_CMD_REGISTER_BLUR_HANDLER = 1;
    private static final int REGISTRAR_CMD_REGISTER_UNCACHED_BLUR_HANDLER = 2;
    private static final int REGISTRAR_CMD_REGISTER_NON_BLUR_HANDLER = 3;
    private static final int REGISTRAR_CMD_UNREGISTER_HANDLER = 4;
    private static final int REGISTRAR_CMD_SET_EXTRA_DATA_TYPES = 5;
    
    /**
     * Gatekeeper command codes, read only by SyncProxyGatekeeper.run; like the registrar codes
     * they stay inside this class.
     */
    private static final int GATEKEEPER_CMD_SUSPEND_ALL = 1;
    private static final int GATEKEEPER_CMD_RESUME_ALL = 2;
    private static final int GATEKEEPER_CMD_SUSPEND_BY_NAME = 3;
    private static final int GATEKEEPER_CMD_SUSPEND_BY_APP_ID = 4;
    private static final int GATEKEEPER_CMD_RESUME_BY_NAME = 5;
    private static final int GATEKEEPER_CMD_RESUME_BY_APP_ID = 6;
    
    /**
     * Passed to BSUtils.bindService when a request starts and used again by each runnable's
     * finally block to unbind, so it must stay the same context for the life of the proxy.
     */
    private Context mContext;
    
    public SyncEngineProxy(Context context) {
        mContext = context;
    }
    
    /**
     * Work run against the sync engine once the sync service is bound.
     */
    private abstract class SyncRunnable implements Runnable {
        
        /**
         * Set by MyServiceConnection.onServiceConnected before the runnable is submitted; run
         * dereferences it without a null check.
         */
        protected ISyncEngine mEngine;
        /**
         * Run unbinds only when this is set, and it is set in onServiceConnected, so it is the
         * link that lets a finished request end its own binding.
         */
        protected ServiceConnection mConnection;

        void setConnection(ServiceConnection sc) {
            mConnection = sc;
        }
        
        void setEngine(ISyncEngine e) {
            mEngine = e;
        }
        
        /**
         * Each subclass performs its one engine call and must unbind through mConnection in a
         * finally block, whatever the call's outcome.
         */
        public abstract void run();
        
    }
    
    /**
     * Can force sync of a handler.
     */
    private class SyncProxyForcer extends SyncRunnable {

        /**
         * Boxed so it can stay null when the handler-name constructor is used; run checks the name
         * first, so this is only unboxed on the app-id paths.
         */
        private Integer mSyncAppId;
        /**
         * Chooses between forceBlurSyncNow (true) and forceBlurSync (false); only read when no
         * handler name is set.
         */
        private boolean mNow;
        private String mHandlerName;
        
        /**
         * forceSync rejects a null name before building this, so from this class it always
         * receives a name and run takes the forceSync branch.
         */
        public SyncProxyForcer(String handlerName) {
            mHandlerName = handlerName;
        }
        
        /**
         * Leaves mHandlerName null so run falls through to the app-id branches.
         */
        public SyncProxyForcer(int syncAppId, boolean now) {
            mSyncAppId = syncAppId;
            mNow = now;
        }
            
        @Override
        public void run() {
           // Branch order matters: a name wins over the app id. Example: new SyncProxyForcer(7,
           // true) has a null name and mNow true, so run calls forceBlurSyncNow(7).
           try {
               if (mHandlerName != null) {
                   mEngine.forceSync(mHandlerName);
               } else if (mNow) {
                   mEngine.forceBlurSyncNow(mSyncAppId);
               } else {
                   mEngine.forceBlurSync(mSyncAppId);
               }
           } catch (Exception e) {
               Log.e(TAG, "Unable to force sync through sync engine proxy for handler " + mHandlerName);
               Log.v(TAG, Log.getStackTraceString(e));
           } finally {
               // Ends the binding that the public method started, whether the engine call
               // succeeded or threw.
               if (mConnection != null) {
                   mContext.unbindService(mConnection);
               }
           }
         }
        
    }
    
    /**
     * Can register and unregister handlers.
     */
    private class SyncProxyRegistrar extends SyncRunnable {
        
        /**
         * Matches no command, so if no setter ran, run only logs "nothing to do" and still
         * unbinds.
         */
        private int mCommand = -1;
        
        private String mHandlerName;
        private String mHandlerAction;
        private String mDescription;
        
        private SyncTimingInfo mTimingInfo;
        private Priority mPriority;
        private List<Uri> mObservables;
        
        /**
         * mAppId, mPageSize and mDataFormat are read only by the two blur registration branches.
         */
        private int mAppId;
        private Integer mPageSize;
        private String mDataFormat;
        
        /**
         * Read only by the set-extra-data-types branch and passed to the engine as given.
         */
        private List<String> mExtraDataTypes;
        
        /**
         * Each setTo method overwrites mCommand, so the last one called decides what run does;
         * every public method of the proxy calls exactly one.
         */
        public void setToRegisterNonBlurHandler(String handlerName, String desc, String handlerAction, 
                SyncTimingInfo timingInfo, List<Uri> observables, Priority priority) {
            mHandlerName = handlerName;
            mDescription = desc;
            mHandlerAction = handlerAction;
            mTimingInfo = timingInfo;
            mObservables = observables;
            mPriority = priority;
            
            mCommand = REGISTRAR_CMD_REGISTER_NON_BLUR_HANDLER;
        }
        
        /**
         * Fills the same fields as setToRegisterUncachedBlurHandler; only the command code
         * differs, which picks registerBlurHandler rather than registerUncachedBlurHandler in run.
         */
        public void setToRegisterBlurHandler(String handlerName, String desc, String handlerAction, 
                SyncTimingInfo timingInfo, List<Uri> observables, Priority priority,
                int appId, Integer pageSize, String dataFormat){
            mHandlerName = handlerName;
            mDescription = desc;
            mHandlerAction = handlerAction;
            mTimingInfo = timingInfo;
            mObservables = observables;
            mPriority = priority;
            
            mAppId = appId;
            mPageSize = pageSize;
            mDataFormat = dataFormat;
            
            mCommand = REGISTRAR_CMD_REGISTER_BLUR_HANDLER;
        }
        
        public void setToRegisterUncachedBlurHandler(String handlerName, String desc, String handlerAction, 
                SyncTimingInfo timingInfo, List<Uri> observables, Priority priority,
                int appId, Integer pageSize, String dataFormat){
            mHandlerName = handlerName;
            mDescription = desc;
            mHandlerAction = handlerAction;
            mTimingInfo = timingInfo;
            mObservables = observables;
            mPriority = priority;
            
            mAppId = appId;
            mPageSize = pageSize;
            mDataFormat = dataFormat;
            
            mCommand = REGISTRAR_CMD_REGISTER_UNCACHED_BLUR_HANDLER;
        }
        
        /**
         * Needs only the name; the engine's unregisterHandler takes nothing else.
         */
        public void setToUnregisterHandler(String handlerName){
            mHandlerName = handlerName;
            mCommand = REGISTRAR_CMD_UNREGISTER_HANDLER;
        }
        
        /**
         * Stores the list itself, not a copy, so the caller's list is what the engine receives
         * once the bind completes.
         */
        public void setToSpecifyExtraDataTypes(String name, List<String> extraDataTypes) {
            mHandlerName = name;
            mExtraDataTypes = extraDataTypes;
            mCommand = REGISTRAR_CMD_SET_EXTRA_DATA_TYPES;
        }
        
        @Override
        public void run() {
            try {
                // Each branch has its own try/catch so a failure is logged with the handler name,
                // and the outer finally still unbinds.
                if (mCommand == REGISTRAR_CMD_REGISTER_BLUR_HANDLER) {
                    try {
                        // A null page size is sent as 0, for example null gives 0 and 50 gives 50;
                        // mPriority.toValue() turns the enum into the int the engine takes, and a
                        // null priority throws here and is logged as a failed registration.
                        mEngine.registerBlurHandler(mHandlerName, mAppId, mDescription, mHandlerAction, 
                                mTimingInfo, mObservables, mPriority.toValue(), mPageSize != null ? mPageSize : 0, 
                                mDataFormat);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to register blur sync handler " + mHandlerName);
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                } else if (mCommand == REGISTRAR_CMD_REGISTER_NON_BLUR_HANDLER) {
                    try {
                        // The non-blur call carries no app id, page size or data format, so those
                        // fields stay unset on this path.
                        mEngine.registerHandler(mHandlerName, mDescription, mHandlerAction, 
                                mTimingInfo, mObservables, mPriority.toValue());
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to register non-blur sync handler " + mHandlerName);
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                } else if (mCommand == REGISTRAR_CMD_UNREGISTER_HANDLER) {
                    try {
                        mEngine.unregisterHandler(mHandlerName);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to unregister sync handler " + mHandlerName);
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                } else if (mCommand == REGISTRAR_CMD_REGISTER_UNCACHED_BLUR_HANDLER) {
                    try {
                        // Same page-size and priority conversion as the cached blur branch.
                        mEngine.registerUncachedBlurHandler(mHandlerName, mAppId, mDescription, mHandlerAction, 
                                mTimingInfo, mObservables, mPriority.toValue(), mPageSize != null ? mPageSize : 0, 
                                mDataFormat);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to register uncached blur sync handler " + mHandlerName);
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                } else if (mCommand == REGISTRAR_CMD_SET_EXTRA_DATA_TYPES) {
                    try {
                        mEngine.setDataTypes(mHandlerName, mExtraDataTypes);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to set extra data types for " + mHandlerName);
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                } else {
                    // Reached only when no setter ran and mCommand is still -1.
                    Log.e(TAG, "Sync engine proxy is being invoked with nothing to do.");
                }
            } finally {
                if (mConnection != null) {
                    mContext.unbindService(mConnection);
                }
            }
        }
    }
    
    /**
     * Can suspend and resume syncing.
     */
    public class SyncProxyGatekeeper extends SyncRunnable {
        
        /**
         * Default of -1 sends run to the nothing-to-do log, followed by the unbind.
         */
        private int mCommand = -1;
        
        private String mHandlerName;
        /**
         * Read only by the two app-id branches; left at 0 otherwise.
         */
        private int mSyncAppId;

        /**
         * Needs no argument; resumeSyncing is its counterpart.
         */
        public void setToSuspendAll(){
            mCommand = GATEKEEPER_CMD_SUSPEND_ALL;
        }
        
        public void setToResumeAll(){
            mCommand = GATEKEEPER_CMD_RESUME_ALL;
        }
        
        public void setToSuspendByName(String name){
            mCommand = GATEKEEPER_CMD_SUSPEND_BY_NAME;
            mHandlerName = name;
        }
        
        public void setToSuspendByAppId(int syncAppId){
            mCommand = GATEKEEPER_CMD_SUSPEND_BY_APP_ID;
            mSyncAppId = syncAppId;
        }
        
        public void setToResumeByName(String name){
            mCommand = GATEKEEPER_CMD_RESUME_BY_NAME;
            mHandlerName = name;
        }
        
        public void setToResumeByAppId(int syncAppId){
            mCommand = GATEKEEPER_CMD_RESUME_BY_APP_ID;
            mSyncAppId = syncAppId;
        }
        
        @Override
        public void run() {
            try {
                // Each branch has its own try/catch so the failure message names the command and
                // target before the outer finally unbinds.
                if (mCommand == GATEKEEPER_CMD_SUSPEND_ALL) {
                    try {
                        mEngine.suspendAllSyncing();
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to suspend all syncing.");
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                } else if (mCommand == GATEKEEPER_CMD_RESUME_ALL) {
                    try {
                        mEngine.resumeSyncing();
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to resume all syncing.");
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                } else if (mCommand == GATEKEEPER_CMD_SUSPEND_BY_NAME) {
                    try {
                        mEngine.suspendSyncByName(mHandlerName);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to suspend syncing for handler " + mHandlerName);
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                } else if (mCommand == GATEKEEPER_CMD_SUSPEND_BY_APP_ID) {
                    try {
                        mEngine.suspendSyncByAppId(mSyncAppId);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to suspend syncing for sync app id " + mSyncAppId);
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                } else if (mCommand == GATEKEEPER_CMD_RESUME_BY_NAME) {
                    try {
                        mEngine.resumeSyncByName(mHandlerName);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to resume syncing for handler " + mHandlerName);
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                } else if (mCommand == GATEKEEPER_CMD_RESUME_BY_APP_ID) {
                    try {
                        mEngine.resumeSyncByAppId(mSyncAppId);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to resume syncing for sync app id " + mSyncAppId);
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                } else {
                    Log.e(TAG, "Sync engine proxy is being invoked with nothing to do.");
                }
            } finally {
                // Ends this request's binding regardless of which branch ran or whether it threw.
                if (mConnection != null) {
                    mContext.unbindService(mConnection);
                }
            }
        }
    }
    
    /**
     * One instance per request, owning one runnable; being static, it reaches the context only
     * through that runnable.
     */
    private static class MyServiceConnection implements ServiceConnection {

        private SyncRunnable mRunnable;

        public MyServiceConnection(SyncRunnable r) {
            mRunnable = r;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "Bound to sync engine service.");
            // asInterface turns the raw binder into an ISyncEngine; setting the engine and the
            // connection before submit means the pool thread sees both, because submitting to an
            // executor orders earlier writes before the task runs.
            mRunnable.setEngine(ISyncEngine.Stub.asInterface(service));
            mRunnable.setConnection(this);
            // Runs the engine call on a pool thread instead of inside this callback, which Android
            // delivers on the main thread.
            ServiceThreadPool.getExecutors().submit(mRunnable);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only logs; the runnable keeps its engine reference and its finally block still
            // unbinds.
            Log.v(TAG, "Unbound from sync engine service.");
        }
        
    }

    /**
     * Passes false so the runnable takes the plain forceBlurSync branch; the result is the bind
     * result, not the sync outcome.
     */
    @Override
    public boolean forceBlurSync(int syncAppId) throws RemoteException {
        SyncRunnable forcer = new SyncProxyForcer(syncAppId, false);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(forcer), Context.BIND_AUTO_CREATE);
    }

    /**
     * Passes true so the runnable takes the forceBlurSyncNow branch.
     */
    @Override
    public boolean forceBlurSyncNow(int syncAppId) throws RemoteException {
        SyncRunnable forcer = new SyncProxyForcer(syncAppId, true);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(forcer), Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public boolean forceSync(String handlerName) throws RemoteException {
        // Rejects a null name up front, without binding, because a forcer without a name would
        // fall through to the app-id branches.
        if (handlerName == null) {
            Log.e(TAG, "Trying to force sync with a null handler name.");
            return false;
        }
        SyncRunnable forcer = new SyncProxyForcer(handlerName);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(forcer), Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public boolean modifyTimingInfo(String handlerName, SyncTimingInfo syncTimingInfo) {
        // Not supported; always reports failure.
        return false;
    }

    /**
     * Full registration path: every argument is stored in a new registrar and sent to the engine
     * once the bind connects.
     */
    @Override
    public boolean registerBlurHandler(String handlerName, int syncAppId,
            String description, String syncHandlerAction, SyncTimingInfo syncTimingInfo,
            List<Uri> observablesUris, Priority priority, Integer pageSize,
            String dataFormat) throws RemoteException {
        SyncProxyRegistrar registrar = new SyncProxyRegistrar();
        registrar.setToRegisterBlurHandler(handlerName, description, syncHandlerAction, syncTimingInfo, 
                observablesUris, priority, syncAppId, pageSize, dataFormat);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(registrar), Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean registerUncachedBlurHandler(String handlerName,
            int syncAppId, String description, String syncHandlerAction,
            SyncTimingInfo syncTimingInfo, List<Uri> observablesUris,
            Priority priority, Integer pageSize, String dataFormat) throws RemoteException {
        SyncProxyRegistrar registrar = new SyncProxyRegistrar();
        registrar.setToRegisterUncachedBlurHandler(handlerName, description, syncHandlerAction, 
                syncTimingInfo, observablesUris, priority, syncAppId, pageSize, dataFormat);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(registrar), Context.BIND_AUTO_CREATE);
    }

    /**
     * Shorter overload: sends a null timing info and Priority.NORMAL through the full
     * registerBlurHandler.
     */
    @Override
    public boolean registerBlurHandler(String handlerName, int syncAppId,
            String description, String syncHandlerAction,
            List<Uri> observablesUris, 
            Integer pageSize, String dataFormat) throws RemoteException {
        return registerBlurHandler(handlerName, syncAppId, description, syncHandlerAction, null, 
                observablesUris, Priority.NORMAL, pageSize, dataFormat);
    }

    /**
     * Non-blur registration; uses no app id, page size or data format.
     */
    @Override
    public boolean registerHandler(String handlerName, String description,
            String syncHandlerAction, SyncTimingInfo syncTimingInfo,
            List<Uri> observablesUris, Priority priority) throws RemoteException {
        SyncProxyRegistrar registrar = new SyncProxyRegistrar();
        registrar.setToRegisterNonBlurHandler(handlerName, description, syncHandlerAction, syncTimingInfo, 
                observablesUris, priority);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(registrar), Context.BIND_AUTO_CREATE);
    }

    /**
     * Shorter overload: null timing info and Priority.NORMAL, delegating to the full
     * registerHandler.
     */
    @Override
    public boolean registerHandler(String handlerName, String description,
            String syncHandlerAction, List<Uri> observablesUris) throws RemoteException {
        return registerHandler(handlerName, description, syncHandlerAction, null, 
                observablesUris, Priority.NORMAL);
    }

    /**
     * Each suspend and resume method follows the same pattern: a new gatekeeper gets one command,
     * then a new connection binds and runs it.
     */
    @Override
    public boolean resumeSync(int syncAppId) {
        SyncProxyGatekeeper gateKeeper = new SyncProxyGatekeeper();
        gateKeeper.setToResumeByAppId(syncAppId);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(gateKeeper), Context.BIND_AUTO_CREATE);
    }

    /**
     * Resumes by handler name; a null name is not checked here and reaches the engine as is.
     */
    @Override
    public boolean resumeSync(String name) {
        SyncProxyGatekeeper gateKeeper = new SyncProxyGatekeeper();
        gateKeeper.setToResumeByName(name);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(gateKeeper), Context.BIND_AUTO_CREATE);
    }

    /**
     * Resumes syncing as a whole; the counterpart of suspendAllSyncing.
     */
    @Override
    public boolean resumeSyncing() {
        SyncProxyGatekeeper gateKeeper = new SyncProxyGatekeeper();
        gateKeeper.setToResumeAll();
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(gateKeeper), Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean suspendAllSyncing() {
        SyncProxyGatekeeper gateKeeper = new SyncProxyGatekeeper();
        gateKeeper.setToSuspendAll();
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(gateKeeper), Context.BIND_AUTO_CREATE);
    }

    /**
     * Suspends by sync app id through the gatekeeper's app-id branch.
     */
    @Override
    public boolean suspendSync(int syncAppId) {
        SyncProxyGatekeeper gateKeeper = new SyncProxyGatekeeper();
        gateKeeper.setToSuspendByAppId(syncAppId);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(gateKeeper), Context.BIND_AUTO_CREATE);
    }

    /**
     * Suspends by handler name; like resumeSync(String), no null check happens here.
     */
    @Override
    public boolean suspendSync(String name) {
        SyncProxyGatekeeper gateKeeper = new SyncProxyGatekeeper();
        gateKeeper.setToSuspendByName(name);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(gateKeeper), Context.BIND_AUTO_CREATE);
    }

    /**
     * Uses the registrar's unregister command, which sends only the handler name.
     */
    @Override
    public boolean unregisterBlurHandler(String handlerName) {
        SyncProxyRegistrar registrar = new SyncProxyRegistrar();
        registrar.setToUnregisterHandler(handlerName);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(registrar), Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends the data-type list through the registrar's set-extra-data-types command.
     */
    @Override
    public boolean setDataTypes(String handlerName, List<String> dataTypes) {
        SyncProxyRegistrar registrar = new SyncProxyRegistrar();
        registrar.setToSpecifyExtraDataTypes(handlerName, dataTypes);
        return BSUtils.bindService(mContext, new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"), 
                new MyServiceConnection(registrar), Context.BIND_AUTO_CREATE);
    }
    
}
