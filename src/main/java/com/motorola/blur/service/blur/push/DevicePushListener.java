/*
 * Runs the device side of the push connection by building a PushListener around a
 * DevicePushListenerConfig and a DeviceKeepAliveManager, and having the polling manager fire
 * keep-alive alarms while the connection is up. The constructor wires these parts and listens for
 * connectivity broadcasts, init() hooks connection events and starts the listener, and destroy()
 * tears everything down, so calls are expected in that order. When a connection is established the
 * app is registered with the polling manager, which then broadcasts KEEP_ALIVE_ACTION;
 * DeviceKeepAliveManager answers by sending a keep-alive and rescheduling the next alarm. A
 * disconnected-network broadcast queues one background disconnect at a time.
 */
package com.motorola.blur.service.blur.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.blur.pollingmanager.IPollingManagerService;
import com.motorola.blur.service.push.KeepAliveManager;
import com.motorola.blur.service.push.PushDataListener;
import com.motorola.blur.service.push.PushListener;

import java.util.Date;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Addr;

public class DevicePushListener {

    static {
        // Runs when the class loads, before any instance exists: Commons Logging output goes to
        // the Android log, and Smack's own keep-alive interval is set to 0 because keep-alives
        // here are timed by polling-manager alarms.
        AndroidLogFactory.init();
        SmackConfiguration.setKeepAliveInterval(0);
    }

    private static final String LOG_TAG = "DevicePushListener";
    private static final String KEEP_ALIVE_ACTION = "com.motorola.blur.service.push.KEEP_ALIVE";
    private static final String PUSH_APP_NAME = "PushService";
    private static final String PUSH_APP_SECRET = "BLURPUSHSVC";
    private final DeviceKeepAliveManager deviceKeepAliveManager;
    private final DevicePushListenerConfig config;
    private final PushListener listener;
    private final IPollingManagerService pollingManager;
    /**
     * Updated by the keep-alive receiver each time a keep-alive is sent.
     */
    private volatile Stat.Single lastKeepAliveStat;
    /**
     * Tracks connection events registered in init(); it only feeds the mismatch log line in
     * isConnected(), never the returned value.
     */
    private volatile boolean connected = false;
    /**
     * True while a disconnect task is queued or running, so repeated disconnect broadcasts don't
     * stack up tasks.
     */
    private volatile boolean pendingDisconnect = false;

    private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
                int type = intent.getIntExtra("com.motorola.blur.service.blur.pm.connectivityType", -1);

                // Only mobile, Wi-Fi, Ethernet and mobile DUN count; any other type, including -1
                // when the extra is absent, is ignored.
                if (type != ConnectivityManager.TYPE_MOBILE
                        && type != ConnectivityManager.TYPE_WIFI
                        && type != ConnectivityManager.TYPE_ETHERNET
                        && type != ConnectivityManager.TYPE_MOBILE_DUN) {
                    Log.i(LOG_TAG,
                            "Ignoring Connection State Changed since I don't like the type: "
                                    + type);
                    return;
                }

                final boolean connected = intent.getBooleanExtra(
                        "com.motorola.blur.service.blur.pm.connectivity", false);
                Log.i(LOG_TAG, "Connection State Changed: type: " + type
                        + ", connected: " + connected);

                // Connected reports need nothing here, and the local connected shadows the field
                // of the same name. Example: two disconnect broadcasts in a row queue one task,
                // since the second sees pendingDisconnect still true until the task's finally
                // clears it.
                if (!connected && listener != null && !pendingDisconnect) {
                    Runnable task = new Runnable() {
                        public void run() {
                            try {
                                listener.disconnect();
                            } finally {
                                pendingDisconnect = false;
                            }
                        }
                    };
                    // Set before runTask so a task that finishes at once cannot clear the flag
                    // first and leave it stuck at true, which would block every later disconnect.
                    pendingDisconnect = true;
                    BlurServiceMother.runTask(task);

                }
            }
        }
    };
    private Context context;

    public DevicePushListener(Context ctx) {
        this.context = ctx;
        pollingManager = IPollingManagerService.Stub
                .asInterface(BlurServiceMother.getPollingManager().getBinder());
        // The keep-alive manager is built before the config that takes it, and the config before
        // the PushListener that reads it.
        deviceKeepAliveManager = new DeviceKeepAliveManager(ctx);
        config = new DevicePushListenerConfig(ctx, deviceKeepAliveManager);
        listener = new PushListener(config);
        lastKeepAliveStat = Stat.Single.newInstance("DevicePushListener.lastKeepAliveStat",
                BlurServiceMother.StatLevels.HIGH);
        BSUtils.registerReceiver(context, connectionStateReceiver, new IntentFilter(
                "com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY"));
    }

    public void init() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "DevicePushListener.init() - entered");
        }
        // Listeners are registered before listener.init() so they are in place when the push
        // listener starts.
        registerConnectionEventListener(new PushListener.ConnectionEventListener() {
            @Override
            public void onConnectionClosed() {
                // A closed connection, normal or on error, cancels the polling-manager alarm;
                // onConnectionError only clears the flag and leaves the alarm registered.
                connected = false;
                unregisterPollingManager();
            }

            @Override
            public void onConnectionClosedOnError() {
                connected = false;
                unregisterPollingManager();
            }

            @Override
            public void onConnectionError() {
                connected = false;
            }

            @Override
            public void onConnectionEstablished() {
                // Each established connection registers the keep-alive alarm anew.
                connected = true;
                registerPollingManager();
            }
        });

        listener.registerOutOfSequenceListener(new DeviceOutOfSequenceListener());
        listener.registerPushErrorListener(new DevicePushErrorListener());

        listener.init();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "DevicePushListener.init() - exited");
        }
    }

    public boolean isConnected() {
        boolean pushIsConnected = false;

        if (listener != null) {
            pushIsConnected = listener.isConnected();
        }

        // A mismatch with the event-tracked flag is only logged; the push listener's state is what
        // gets returned.
        if (pushIsConnected != connected) {
            Log.i(LOG_TAG, "The connection state mismatch occurred....");
        }

        return pushIsConnected;
    }

    public String getJid() {
        String username = config.getUserName();
        if (username == null) {
            username = "<none>";
        }
        String service = config.getServiceName();
        if (service == null) {
            service = "<none>";
        }
        return username + "@" + service;
    }

    public void destroy() {
        // Unregistration is attempted even if the app was never registered, and a RemoteException
        // is printed while teardown continues. Android throws when unregistering a receiver that
        // is not registered, so this method should run once.
        try {
            pollingManager.unregisterApp(PUSH_APP_NAME, PUSH_APP_SECRET);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        config.destroy();
        listener.destroy();
        deviceKeepAliveManager.destroy();
        context.unregisterReceiver(connectionStateReceiver);

    }

    public void registerPushDataListener(PushDataListener appListener,
            PushDataListener.AppDataFilter filters) {
        listener.registerDataListener(appListener, filters);
    }

    public void unregisterPushDataListener(PushDataListener.AppDataFilter filters) {
        listener.unRegisterDataListener(filters);
    }

    private void registerPollingManager() {
        try {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Preparing to register keep alive handler with polling manager");
            }
            // The first alarm is due one interval from now in epoch milliseconds, so an interval
            // of 300000 at time T puts it at T+300000; the same interval follows, and the
            // tolerance is passed for both tolerance arguments.
            pollingManager.registerApp(PUSH_APP_NAME, PUSH_APP_SECRET, KEEP_ALIVE_ACTION, null,
                    (new Date().getTime() + this.config.getKeepAliveInterval()),
                    this.config.getKeepAliveInterval(), this.config.getKeepAliveTolerance(),
                    this.config.getKeepAliveTolerance(), false);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Finished registering keep alive handler with polling manager");
            }
        } catch (RemoteException e) {
            // A failed binder call only prints the trace, so no keep-alive alarm is scheduled for
            // this connection.
            e.printStackTrace();
        }
    }

    private void unregisterPollingManager() {
        try {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Preparing to unregister polling manager");
            }
            // Must use the same name and secret as registerApp and modifyApp.
            pollingManager.unregisterApp(PUSH_APP_NAME, PUSH_APP_SECRET);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Finished registering polling manager");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void registerConnectionEventListener(
            PushListener.ConnectionEventListener connectionEventListener) {
        listener.registerConnectionEventListener(connectionEventListener);
    }

    public void unregisterConnectionEventListener(
            PushListener.ConnectionEventListener connectionEventListener) {
        listener.unRegisterConnectionEventListener(connectionEventListener);
    }

    public void sendXmppData(Addr from, Addr to, int id, String pname, String pdata) {
        listener.sendXMPP(from, to, id, pname, pdata);
    }

    /**
     * Receives the polling manager's KEEP_ALIVE_ACTION alarm and hands it to the keep-alive
     * listener the push listener registers. The receiver is registered in the constructor and
     * stays live until destroy().
     */
    private class DeviceKeepAliveManager implements KeepAliveManager {
        private final Context context;
        private KeepAliveManager.KeepAliveListener keepAliveListener;
        private BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context ctx,
                    Intent intent) {
                // Without a registered listener the broadcast is dropped and no new alarm is
                // requested from here.
                if (keepAliveListener != null) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Preparing to send keep alive");
                    }
                    keepAliveListener.onKeepAlive();
                    Log.d(LOG_TAG, "Finished sending keep alive");
                    lastKeepAliveStat.set("Push keep alive sent");
                    try {
                        // After each keep-alive the alarm is rescheduled with the start time and
                        // interval the listener now reports, keeping the configured tolerance.
                        pollingManager.modifyApp(PUSH_APP_NAME, PUSH_APP_SECRET,
                                keepAliveListener.getNextStartTime(),
                                keepAliveListener.getNextInterval(), config.getKeepAliveTolerance(),
                                config.getKeepAliveTolerance(), false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        private DeviceKeepAliveManager(Context ctx) {
            this.context = ctx;
            BSUtils.registerReceiver(context, receiver, new IntentFilter(KEEP_ALIVE_ACTION));
        }

        public void destroy() {
            context.unregisterReceiver(receiver);
        }

        @Override
        public void registerKeepAliveListener(KeepAliveManager.KeepAliveListener keepAliveListener) {
            // Holds a single listener; a later call replaces the earlier one.
            this.keepAliveListener = keepAliveListener;
        }
    }

    private static class DevicePushErrorListener implements PushListener.PushErrorListener {
        @Override
        public void onPushError(Exception exception) {
            // Push errors are only printed to standard output; nothing is retried here.
            System.out.println(exception.toString());
        }
    }

    private class DeviceOutOfSequenceListener implements PushDataParser.OutOfSequenceListener {
        @Override
        public void onOutOfSequence() {
            Log.i(LOG_TAG, "Out of sequence push detected");
            // Tells the rest of the service, through a broadcast sent with the config's context,
            // that a push arrived out of sequence.
            Intent msg = new Intent("com.motorola.blur.service.blur.Actions.OUT_OF_SEQUENCE_DETECTED");
            BSUtils.sendBroadcast(config.getContext(), msg);
        }
    }
}
