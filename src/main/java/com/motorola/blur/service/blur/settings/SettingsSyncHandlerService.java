/*
 * Registers the settings sync handler with the sync engine and then serves the sync protocol
 * handler to clients that bind. A start intent carrying register_key makes onStartCommand run
 * m_registrarRunnable on a new thread. That thread binds to the engine and waits up to 10 seconds
 * for onServiceConnected, then registers the handler name, app id 2, action and "json" format,
 * sets the data type "serversettings/blur", unbinds and stops the service. Clients that bind
 * receive m_handler, which onCreate builds from the factory. MediatorHelper supplies it with the
 * shared SettingsSyncAdapter and a one-way, server-wins setup. m_bindingLock and the volatile
 * m_isEngineBound coordinate the connection callbacks with the registration thread.
 */
package com.motorola.blur.service.blur.settings;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.sync.adapter.ConflictStrategy;
import com.motorola.blur.service.blur.sync.adapter.ISyncAdapter;
import com.motorola.blur.service.blur.sync.engine.ISyncEngine;
import com.motorola.blur.service.blur.sync.engine.Priority;
import com.motorola.blur.service.blur.sync.handler.IConflictResolver;
import com.motorola.blur.service.blur.sync.handler.IMediatorHelper;
import com.motorola.blur.service.blur.sync.handler.ISyncProtocolHandler;
import com.motorola.blur.service.blur.sync.handler.SyncProtocolHandlerFactory;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsSyncHandlerService extends Service {

    public static final String SYNC_HANDLER_NAME_SERVERSETTINGS = "BlurSettingsSyncHandler";
    public static final int SYNC_APP_ID_SERVERSETTINGS = 2;

    private static final String TAG = "SttngsSncHdlrSrvc";
    /**
     * Passed as the page size at registration and returned by both page-size answers in
     * MediatorHelper.
     */
    private static final int DEFAULT_PAGE_SIZE = 0;
    /**
     * Converted to 10,000 ms for the wait on m_bindingLock.
     */
    private static final int BIND_TIMEOUT_SECONDS = 10;
    /**
     * Passed to the protocol handler factory as its sync task timeout.
     */
    private static final int SYNC_TASK_TIMEOUT_SECONDS = 120;
    static final String HANDLER_NAME = SYNC_HANDLER_NAME_SERVERSETTINGS;
    static final String HANDLER_DESCRIPTION = "Blur settings sync handler";
    static final String HANDLER_ACTION = "com.motorola.blur.service.blur.settings.SettingsSyncHandler";
    static final String REGISTER_KEY = "register_key";

    private ISyncProtocolHandler.Stub m_handler;
    private ISyncEngine m_engine;
    private volatile boolean m_isEngineBound;
    private Object m_bindingLock = new Object();

    //Receives notifications from sync engine
    private ServiceConnection m_serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            Log.d(TAG, "onServiceConnected().  Bound to sync engine.");
            // notifyAll wakes the registration thread blocked in m_bindingLock.wait.
            synchronized(m_bindingLock) {
                m_engine = ISyncEngine.Stub.asInterface(arg1);
                m_isEngineBound = true;
                m_bindingLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Notifies as well, so a waiting thread rechecks the flag and sees false.
            synchronized(m_bindingLock) {
                m_isEngineBound = false;
                Log.d(TAG, "onServiceDisconnected().  No longer bound to sync engine.");
                m_bindingLock.notifyAll();
            }
        }
    };

    private Runnable m_registrarRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                synchronized(m_bindingLock) {
                    // If the engine is already bound, the bind is skipped and registration goes
                    // straight on.
                    if(!m_isEngineBound) {
                        BSUtils.bindService(SettingsSyncHandlerService.this,
                        new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"),
                        m_serviceConnection,
                        Context.BIND_AUTO_CREATE);
                        // bindService is called while this lock is held, and onServiceConnected
                        // needs the same lock, so the notify cannot fire before this wait starts.
                        // The wait releases the lock so the callback can get in.
                        m_bindingLock.wait(BIND_TIMEOUT_SECONDS * 1000);
                        // Rechecking the flag also covers an early wakeup and a disconnect
                        // notification.
                        if(!m_isEngineBound) {
                            Log.e(TAG, "Timeout in binding to sync engine to register the settings sync handler.");
                            // On timeout the thread returns without registering, unbinding or
                            // calling stopSelf.
                            return;
                        }
                    }
                }
                ArrayList<Uri> contentUris = new ArrayList<Uri>();
                boolean status = m_engine.registerBlurHandler(SYNC_HANDLER_NAME_SERVERSETTINGS,
                        SYNC_APP_ID_SERVERSETTINGS,
                        HANDLER_DESCRIPTION,
                        HANDLER_ACTION,
                        null,
                        contentUris,
                        Priority.HIGH.toValue(),
                        DEFAULT_PAGE_SIZE,
                        "json");
                // Data types are set only after registration succeeds.
                if(status) {
                    m_engine.setDataTypes(SYNC_HANDLER_NAME_SERVERSETTINGS, Arrays.asList("serversettings/blur"));
                    Log.d(TAG, "Settings handler registered with sync engine.");
                }
                else {
                    Log.e(TAG, "Failed to register settings handler with sync engine.");
                }
                //we don't need the sync engine anymore
                synchronized(m_bindingLock) {
                    // Unbinds only if still bound, and the check runs under the lock so a
                    // disconnect callback cannot change the flag in between.
                    if(m_isEngineBound) {
                        unbindService(m_serviceConnection);
                    }
                }
                // Uses the same service name "blur" and initial anchor 0 that MediatorHelper
                // reports.
                m_adapter.initializeService("blur",0);
                stopSelf();
            }
            catch(Exception ex) {
                Log.e(TAG, "Exception when registering settings handler with sync engine: " + ex.toString());
            }
        }
    };

    /**
     * The same singleton is returned by MediatorHelper.acquireSyncAdapter.
     */
    private SettingsSyncAdapter m_adapter = SettingsSyncAdapter.getInstance();

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d(TAG, "onBind()");
        return m_handler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper gets the application context rather than this service's context.
        m_handler = SyncProtocolHandlerFactory.getInstance().createTwoWaySyncBlurProtocolHandler(new MediatorHelper(this.getApplicationContext()), SYNC_TASK_TIMEOUT_SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStart()");
        Thread newThread = null;
        Bundle bundle = null;
        if(intent != null) {
            bundle = intent.getExtras();
            if(bundle != null) {
                // Only the presence of the key matters, not its value.
                if(bundle.containsKey(REGISTER_KEY)) {
                    newThread = new Thread(m_registrarRunnable);
                    newThread.start();
                }
            }
        }
        else {
            Log.i(TAG, "onStart() called with null intent, flags = " + flags);
        }
        // With START_STICKY the system may restart the service with a null intent. That case is
        // only logged and starts no registration.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            m_handler.cleanup();
        } catch(RemoteException e) {
            Log.e(TAG, "Blur sync protocol handler may not have cleaned up.");
        }
        super.onDestroy();
    }

    /**
     * Answers the protocol handler's configuration questions for the settings sync.
     */
    private class MediatorHelper implements IMediatorHelper {

        private Context m_context;

        public MediatorHelper(Context appContext) {
            m_context = appContext;
        }

        @Override
        public IConflictResolver conflictResolver() {
            // not used..
            return null;
        }

        @Override
        public ConflictStrategy.Types conflictStrategyType() {
            //server always wins on settings
            return ConflictStrategy.Types.SERVER_ALWAYS_WINS;
        }

        @Override
        public Context getContext() {
            return m_context;
        }

        @Override
        public String description() {
            return "Settings sync handler mediator";
        }

        @Override
        public String serviceName() {
            return "blur";
        }

        @Override
        public String dataFormat() {
            return "json";
        }

        @Override
        public long initialAnchor() {
            return 0;
        }

        @Override
        public ISyncAdapter acquireSyncAdapter() {
            // Returns the shared singleton, so releasing it has nothing to undo.
            return m_adapter;
        }

        @Override
        public void releaseSyncAdapter() {
            //no-op
        }

        @Override
        public SyncType getSyncType() {
            // Matches the adapter, which always reports an empty client changelist.
            return SyncType.ONE_WAY_SERVER_TO_CLIENT;
        }

        @Override
        public int syncAppID() {
            return SYNC_APP_ID_SERVERSETTINGS;
        }

        @Override
        public boolean areUpdatesPaged() {
            return false;
        }

        @Override
        public int defaultUpdatePageSize() {
            return DEFAULT_PAGE_SIZE;
        }

        @Override
        public boolean areCommitsPaged() {
            return false;
        }

        @Override
        public int defaultCommitPageSize() {
            return DEFAULT_PAGE_SIZE;
        }
    }

}
