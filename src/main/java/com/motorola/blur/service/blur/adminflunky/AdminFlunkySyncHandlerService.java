/*
 * Runs the admin-feed sync handler as an Android service and registers it with the sync engine.
 * onCreate builds a protocol handler from a MediatorHelper that describes one-way, server-wins,
 * paged syncing, and onBind hands that handler to clients. A start intent carrying REGISTER_KEY
 * launches a worker thread. That thread binds to the engine and waits on m_bindingLock until the
 * ServiceConnection reports the binding. It then registers the handler and its data type, unbinds,
 * initializes the adapter and stops the service.
 */
package com.motorola.blur.service.blur.adminflunky;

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
import com.motorola.blur.service.blur.BlurServiceMother;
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

public class AdminFlunkySyncHandlerService extends Service {
    private static final String TAG = "AFSyncHdlrSvc";

    /**
     * Used both as the mediator's update page size and as the page size given to the engine on
     * registration.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;
    private static final int SYNC_TASK_TIMEOUT_SECONDS = 120;
    /**
     * Upper bound on the registrar thread's wait for onServiceConnected; 10 seconds becomes 10 *
     * 1000 = 10000 ms in the wait call.
     */
    private static final int BIND_TIMEOUT_SECONDS = 10;

    static final String HANDLER_NAME = "AdminFlunkySyncHandler";
    static final String HANDLER_DESCRIPTION = "Admin flunky sync handler";
    static final String HANDLER_ACTION = "com.motorola.blur.service.blur.adminflunky.AdminFlunkySyncHandler";

    static final String REGISTER_KEY = "register_key";
    /**
     * The mediator and the engine registration use this same app ID, so the two must stay in step.
     */
    public static final int SYNC_APP_ID_ADMIN = 60;

    private ISyncProtocolHandler.Stub m_handler;
    private ISyncEngine m_engine;
    private ISyncAdapter.Stub m_adapter;
    private ServiceConnection m_serviceConnection;
    /**
     * Guards m_engine and m_isEngineBound; the registrar thread waits on it and the connection
     * callbacks notify it.
     */
    private Object m_bindingLock = new Object();
    private volatile boolean m_isEngineBound;

    public AdminFlunkySyncHandlerService() {
        // Android delivers these callbacks on the main thread, so registration runs on its own
        // thread, where it can block in wait without holding them up.
        m_serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iservice) {
                Log.d(TAG, "onServiceConnected().  Bound to sync engine.");
                synchronized (m_bindingLock) {
                    m_engine = ISyncEngine.Stub.asInterface(iservice);
                    m_isEngineBound = true;
                    // Wakes the registrar thread blocked in wait so it sees the flag now true.
                    m_bindingLock.notifyAll();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname) {
                synchronized (m_bindingLock) {
                    m_isEngineBound = false;
                    Log.d(TAG, "onServiceDisconnected().  No longer bound to sync engine.");
                    // Notifying here too wakes a waiting registrar, which then finds the flag
                    // false and gives up instead of waiting out the timeout.
                    m_bindingLock.notifyAll();
                }
            }
        };

        // If the adapter can't be obtained, the failure is only logged and m_adapter stays null;
        // onStartCommand then refuses to register.
        try {
            m_adapter = (BlurServiceMother.getAdminFlunky()).getSyncAdapter();
        } catch (Exception ex) {
            Log.w(TAG, "hmmm, got an exception trying to get the sync adapter", ex);
        }
    }

    /**
     * Tells the protocol handler how this handler syncs: one way from server to client, with the
     * server winning conflicts, so no resolver is supplied. Updates arrive in pages of
     * DEFAULT_PAGE_SIZE and commits are not paged.
     */
    private class MediatorHelper implements IMediatorHelper {
        private Context m_context;

        public MediatorHelper(Context context) {
            m_context = context;
        }

        @Override
        public SyncType getSyncType() {
            return SyncType.ONE_WAY_SERVER_TO_CLIENT;
        }

        @Override
        public ConflictStrategy.Types conflictStrategyType() {
            return ConflictStrategy.Types.SERVER_ALWAYS_WINS;
        }

        @Override
        public IConflictResolver conflictResolver() {
            return null;
        }

        @Override
        public String description() {
            return "Adminflunky sync handler mediator";
        }

        @Override
        public String serviceName() {
            return "blur";
        }

        @Override
        public long initialAnchor() {
            return 0;
        }

        @Override
        public String dataFormat() {
            return "gpb";
        }

        @Override
        public int syncAppID() {
            return SYNC_APP_ID_ADMIN;
        }

        @Override
        public void releaseSyncAdapter() {
        }

        @Override
        public ISyncAdapter acquireSyncAdapter() {
            return m_adapter;
        }

        @Override
        public Context getContext() {
            return m_context;
        }

        @Override
        public boolean areUpdatesPaged() {
            return true;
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
            return 0;
        }
    }

    @Override
    public IBinder onBind(Intent paramIntent) {
        Log.d(TAG, "onBind()");
        // onCreate runs before onBind in the service lifecycle, so m_handler is already set here.
        return m_handler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_handler = SyncProtocolHandlerFactory.getInstance()
                .createTwoWaySyncBlurProtocolHandler(new MediatorHelper(this), 
                        SYNC_TASK_TIMEOUT_SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStart()");
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // Only the key's presence matters; its value is never read.
            if (extras != null && extras.containsKey(REGISTER_KEY)) {
                if (m_adapter != null) {
                    // onStartCommand runs on the main thread, so the blocking bind-and-wait is
                    // handed to a worker thread.
                    Thread thread = new Thread(m_registrarRunnable);
                    thread.start();
                } else {
                    Log.w(TAG, "m_adapter is null, can't register with sync engine");
                }
            }
        } else {
            Log.i(TAG, "onStart() called with null intent, flags = " + flags);
        }
        // START_STICKY lets the system restart the service after it is killed, passing a null
        // intent, which the branch above only logs.
        return Service.START_STICKY;
    }

    private Runnable m_registrarRunnable = new Runnable() {
        public void run() {
            try {
                // The flag is checked and the bind started while holding the lock, so the connect
                // callback can't notify before this thread is waiting; wait releases the lock in
                // the meantime.
                synchronized (m_bindingLock) {
                    if( !m_isEngineBound ) {
                        BSUtils.bindService( AdminFlunkySyncHandlerService.this,
                                new Intent("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE"),
                                m_serviceConnection, Context.BIND_AUTO_CREATE
                                );
                        m_bindingLock.wait( BIND_TIMEOUT_SECONDS * 1000 );
                        // Rechecked after waking because the wait also ends on timeout or on a
                        // disconnect notify. Returning here skips stopSelf, so the service stays
                        // started.
                        if (!m_isEngineBound) {
                            Log.e( TAG, "Timeout in binding to sync engine to register the adminflunky sync handler." );
                            return;
                        }
                    }
                }

                ArrayList<Uri> anchors = new ArrayList<Uri>();
                // Registers with an empty anchor list, normal priority, the shared page size and
                // the same "gpb" format the mediator reports; data types are set only when the
                // engine accepts.
                if (m_engine.registerBlurHandler(HANDLER_NAME, SYNC_APP_ID_ADMIN,
                        HANDLER_DESCRIPTION, HANDLER_ACTION, null, anchors,
                        Priority.NORMAL.toValue(), DEFAULT_PAGE_SIZE, "gpb")) {
                    m_engine.setDataTypes(HANDLER_NAME,
                            Arrays.asList(new String[] { "admin_feed/blur" }));
                    Log.d(TAG, "Adminflunky handler registered with sync engine.");
                } else {
                    Log.e(TAG, "Failed to register adminflunky handler with sync engine.");
                }

                // Unbinding comes once the engine calls are done; m_engine is not used after this
                // point.
                synchronized (m_bindingLock) {
                    if( m_isEngineBound ) {
                        unbindService( m_serviceConnection );
                    }
                }
                
                // Runs whether or not the engine accepted the registration.
                m_adapter.initializeService("blur", 0);

                AdminFlunkySyncHandlerService.this.stopSelf();
            } catch (Exception ex) {
                Log.e(TAG, "Exception when registering adminflunky handler with sync engine: "
                        + ex.toString());
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            // Lets the protocol handler release its resources before the service goes away; a
            // remote failure is only logged.
            m_handler.cleanup();
        } catch (RemoteException e) {
            Log.e( TAG, "Blur sync protocol handler may not have cleaned up." );
        }
        super.onDestroy();
    }
}
