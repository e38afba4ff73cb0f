/*
 * Supplies the push listener's connection settings from the service's configuration store. Host,
 * port and keep-alive interval depend on the network: Wi-Fi reads the public keys, any other type
 * the private ones plus an optional per-carrier heartbeat override. getConfigValues caches these
 * in fields, first in the constructor and again whenever a config update, polling-manager
 * connectivity or login broadcast arrives, after which each registered change listener is told on
 * a background task. Credentials, service name and the sequence id are read from the store on
 * every call instead of cached.
 */
package com.motorola.blur.service.blur.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.location.LittleSister;
import com.motorola.blur.service.push.KeepAliveManager;
import com.motorola.blur.service.push.PushListener;
import com.motorola.blur.service.push.ReconnectManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;

class DevicePushListenerConfig implements PushListener.PushListenerConfig {
    static final String PASSWORD_KEY = "blur.service.push.xmppPassword";
    static final String SEQUENCE_KEY = "blur.service.push.lastSequenceId";

    private Context context;
    private DeviceReconnectManager reconnectManager;
    private KeepAliveManager keepAliveManager;
    /**
     * Filled by register() with no way to remove an entry here, and walked on a task handed to
     * runTask.
     */
    private ArrayList<PushListener.ConfigurationChangedListener> onChangeListeners = new ArrayList<PushListener.ConfigurationChangedListener>();
    private BroadcastReceiver receiver;
    static final String LOG_TAG = "DPLCfg";

    //Below values are looked up in the configuration
    //Carrier based configuration support: heartbeat interval looked up with <mcc>:<mnc> key
    private String host;
    private int port;
    private int maxThreadCount;
    private int xmppEventTimeout;
    /**
     * DevicePushListener adds keepAliveInterval to epoch milliseconds, so it is treated as
     * milliseconds there.
     */
    private int keepAliveInterval;
    private int keepAliveTolerance;

    DevicePushListenerConfig(Context ctxt, KeepAliveManager manager) {
        context = ctxt;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The type comes from the polling manager, not the intent, and is used for all
                // three broadcast actions.
                int type = BlurServiceMother.getPollingManager().getConnectionType();
                // Only connectivity broadcasts can be skipped; config updates and logins always
                // reload the values.
                if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {
                    boolean connected = intent.getBooleanExtra(
                            "com.motorola.blur.service.blur.pm.connectivity", false);
                    ConnectivityManager connManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = connManager.getActiveNetworkInfo();
                    // Skip the update when disconnected or the active network is blocked
                    if (!connected || (netInfo != null && !netInfo.isConnectedOrConnecting()
                            && netInfo.getState() == NetworkInfo.State.DISCONNECTED
                            && netInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED)) {
                        if (netInfo != null) {
                            Log.i(LOG_TAG, "POLLINGMGR_CONNECTIVITY return. connected: "
                                    + connected + "netInfoState:" + netInfo.getState());
                        } else {
                            Log.i(LOG_TAG, "POLLINGMGR_CONNECTIVITY return. connected: "
                                    + connected + "netInfo=Null");
                        }
                        return;
                    }
                }
                Log.i(LOG_TAG, "POLLINGMGR_CONNECTIVITY continue.");
                // Values are reloaded on this thread before the listeners are notified, so they
                // see the new host, port and interval.
                getConfigValues(type);
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        for (PushListener.ConfigurationChangedListener list : onChangeListeners) {
                            list.onConfigurationChanged();
                        }
                    }

                };
                BlurServiceMother.runTask(task);
            }
        };
        // Type -1 is not Wi-Fi, so the first load uses the private keys and may apply the carrier
        // override; it runs before the receivers are registered, so the fields are set before any
        // broadcast can reload them.
        getConfigValues(-1);
        // Register for configuration changes.
        BSUtils.registerReceiver(context, receiver, new IntentFilter(
                "com.motorola.blur.service.mother.config.updated"));
        BSUtils.registerReceiver(context, receiver, new IntentFilter(
                "com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY"));
        // An MMAPI login stores a new session token, the push password, without a config update.
        BSUtils.registerReceiver(context, receiver, new IntentFilter(
                "com.motorola.blur.service.mmapi.succesful.login"));

        reconnectManager = new DeviceReconnectManager(context);
        keepAliveManager = manager;
    }

    /**
     * Stops the reconnect manager and the one receiver registered for all three actions.
     */
    public void destroy() {
        reconnectManager.dispose();
        context.unregisterReceiver(receiver);
    }

    public Context getContext() {
        return context;
    }

    public KeepAliveManager getKeepAliveManager() {
        return keepAliveManager;
    }

    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    public ReconnectManager getReconnectManager() {
        return reconnectManager;
    }

    @Override
    public int getTimeout() {
        return xmppEventTimeout;
    }

    @Override
    public void register(PushListener.ConfigurationChangedListener changedListener) {
        onChangeListeners.add(changedListener);
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    @Override
    public int getKeepAliveTolerance() {
        return keepAliveTolerance;
    }

    @Override
    public String getPassword() {
        // Read fresh on each call, so a token stored later is picked up without reloading the
        // cached fields.
        if (BlurServiceMother.useGlobalDeviceProvisioning()) {
            return BlurServiceMother.getConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName());
        } else {
            return BlurServiceMother.getConfigValue("blur.service.cred.oauthToken");
        }
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getResource() {
        return "BlurDevice";
    }

    @Override
    public String getServiceName() {
        return BlurServiceMother.getConfigValue(Configuration.XMPP_SERVICE.dbName());
    }

    @Override
    public String getUserName() {
        // The user name follows the same provisioning choice as the password.
        if (BlurServiceMother.useGlobalDeviceProvisioning()) {
            return BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
        } else {
            return BlurServiceMother.getConfigValue("blur.service.cred.deviceID");
        }
    }

    @Override
    public int retrieve() {
        // An absent value counts as sequence 0; a stored value that isn't a decimal int makes
        // Integer.valueOf throw NumberFormatException.
        String strSeqId = BlurServiceMother.getConfigValue(SEQUENCE_KEY);
        if (strSeqId == null) {
            strSeqId = "0";
        }
        int seqId = Integer.valueOf(strSeqId);
        return seqId;
    }

    @Override
    public void store(int sequenceId) {
        BlurServiceMother.setConfigValue(SEQUENCE_KEY, Integer.toString(sequenceId), false);
    }

    private String generatePassword(String key) {
        try {
            // Returns the MD5 digest of the key's bytes in the platform default charset as 32
            // lowercase hex characters; a missing MD5 provider becomes a RuntimeException.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(key.getBytes());
            return new String(Hex.encodeHex(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private void getConfigValues(int type) {
        String strMaxThreadCount, strXmppEventTimeout, strKeepAliveInterval, strKeepAliveTolerance, strPort;
        // Only Wi-Fi selects the public heartbeat, port and host keys; every other type, including
        // -1, selects the private ones.
        String keepAliveConfig = (ConnectivityManager.TYPE_WIFI == type) ? Configuration.HEARTBEAT_INTERVAL_PUBLIC
                .dbName() : Configuration.HEARTBEAT_INTERVAL_PRIVATE.dbName();
        String portDbName = (ConnectivityManager.TYPE_WIFI == type) ? Configuration.XMPP_PORT_PUBLIC
                .dbName() : Configuration.XMPP_PORT_PRIVATE.dbName();
        String hostDbName = (ConnectivityManager.TYPE_WIFI == type) ? Configuration.XMPP_HOST_PUBLIC
                .dbName() : Configuration.XMPP_HOST_PRIVATE.dbName();

        strMaxThreadCount = BlurServiceMother.getConfigValue(Configuration.MAX_THREAD_COUNT_KEY
                .dbName());
        strXmppEventTimeout = BlurServiceMother
                .getConfigValue(Configuration.XMPP_EVENT_TIMEOUT_KEY.dbName());
        strKeepAliveTolerance = BlurServiceMother.getConfigValue(Configuration.KEEP_ALIVE_TOLERANCE
                .dbName());
        strKeepAliveInterval = BlurServiceMother.getConfigValue(keepAliveConfig);
        strPort = BlurServiceMother.getConfigValue(portDbName);

        host = BlurServiceMother.getConfigValue(hostDbName);

        // These four keys must hold integers: a missing or non-numeric value throws
        // NumberFormatException out of this method, after host and any earlier fields have already
        // changed.
        maxThreadCount = Integer.valueOf(strMaxThreadCount);
        xmppEventTimeout = Integer.valueOf(strXmppEventTimeout);
        keepAliveInterval = Integer.valueOf(strKeepAliveInterval);
        keepAliveTolerance = Integer.valueOf(strKeepAliveTolerance);
        try {
            // The port differs: a missing or unparseable value becomes 0.
            if (strPort == null) {
                strPort = "0";
            }
            port = Integer.valueOf(strPort);
        } catch (Exception e) {
            port = 0;
        }

        // Wi-Fi never gets a carrier override; for other types it replaces only keepAliveInterval,
        // leaving host, port and tolerance as read above.
        if (type != ConnectivityManager.TYPE_WIFI) {
            // We have carrier specific configuration, use that
            String carrierSpecifics = BlurServiceMother
                    .getConfigValue(Configuration.HEARTBEAT_INTERVAL_SPECIFIC.dbName());
            if (carrierSpecifics != null) {
                try {
                    // Entries are comma separated; for example, with 310:410:600000,234:15:300000
                    // and an operator of mcc 310, mnc 410, curOp is 310:410, the first entry
                    // matches and the interval becomes 600000.
                    String[] comps = carrierSpecifics.split(",");

                    LittleSister.OperatorInfo opInfo = BlurServiceMother.getLittleSister()
                            .getOperatorInfo();
                    // An unknown mcc or mnc keeps the private default interval.
                    if (opInfo.mMcc == -1 || opInfo.mMnc == -1) {
                        return;
                    }

                    // Entries have the form <mcc>:<mnc>:<interval>
                    String curOp = opInfo.mMcc + ":" + opInfo.mMnc;
                    for (int i = 0; i < comps.length; i++) {
                        // The first entry starting with curOp wins, and the search stops there
                        // even when that entry is malformed.
                        if (comps[i].startsWith(curOp)) {
                            String[] vals = comps[i].split(":");
                            if (vals.length != 3) {
                                Log.e(LOG_TAG, "getConfigValues(): ignoring config value: "
                                        + comps[i] + " due to incorrect format");
                                return;
                            }
                            // A non-numeric interval throws before the assignment, so the default
                            // interval survives and the exception is logged below.
                            keepAliveInterval = Integer.valueOf(vals[2]);
                            Log.i(LOG_TAG, "getConfigValues(): using config value " + comps[i]);
                            return;
                        }
                    }

                } catch (Exception ex) {
                    // Any failure while parsing is logged and leaves the private default interval
                    // in place.
                    Log.wtf(LOG_TAG, "getConfigValues(): exception thrown parsing configs ", ex);
                }
            }
        }
    }
}
