/*
 * Runs as a process-wide singleton with two jobs. First, connectivity and Data Saver broadcasts
 * land in mStateReceiver, and _checkState compares the fresh state with the cached fields,
 * broadcasting only what changed. Second, apps registered through the binder get an App entry
 * keyed by name and a one-shot alarm whose intent URI carries that name; when the alarm fires,
 * _poll broadcasts the app's action and schedules the next one. init must run before the binder is
 * used, and shutdown undoes it. Every method that touches mApps or the cached state locks the
 * service instance.
 */
package com.motorola.blur.service.blur.pollingmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;

import java.util.HashMap;
import java.util.Objects;

/**
 * Watches connectivity, roaming and background data, broadcasting POLLINGMGR_CONNECTIVITY,
 * POLLINGMGR_ROAMING_CHANGE and POLLINGMGR_BACKGROUND_DATA_CHANGE when they change, and
 * broadcasts each registered app's action on its alarm.
 */
public class PollingManagerService {
    private static final String LOG_TAG = "PollingManager";
    private static final String ALARM_ACTION = "com.motorola.blur.service.blur.pollingmanager.ALARM";
    private static final String EXTRA_CONNECTIVITY = "com.motorola.blur.service.blur.pm.connectivity";
    private static final String EXTRA_CONNECTIVITY_TYPE = "com.motorola.blur.service.blur.pm.connectivityType";
    private static final String EXTRA_ROAMING = "com.motorola.blur.service.blur.pm.roaming";
    private static final String EXTRA_DATA_ROAMING = "com.motorola.blur.service.blur.pm.dataroaming";
    private static final String EXTRA_BACKGROUND_DATA = "com.motorola.blur.service.blur.pm.backgroundData";
    private static final String EXTRA_APP_SECRET = "com.motorola.blur.service.blur.pm.appsecret";

    /**
     * Cleared by shutdown, so the next getInstance call builds a fresh service.
     */
    private static PollingManagerService sInstance;

    private final Context mContext;
    private final ConnectivityManager mConnectivity;
    private final AlarmManager mAlarms;
    /**
     * Keyed by app name, which is also the scheme-specific part of the alarm URI, so a fired alarm
     * maps back to its entry.
     */
    private final HashMap<String, App> mApps = new HashMap<String, App>();
    private boolean mConnected;
    private int mConnectionType;
    private boolean mRoaming;
    private boolean mBackgroundData;

    private static class App {
        String secret;
        String action;
        Bundle extras;
        /**
         * The time the pending alarm was aimed at, before tolerances. _poll adds interval to this
         * value rather than to the actual fire time, so lateness in delivery does not accumulate.
         */
        long nextPollTime;
        int interval;
        int lowerTolerance;
        int upperTolerance;
        boolean wakeup;
    }

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _checkState();
        }
    };

    private final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The alarm URI is pollingmanager:<name>, so its scheme-specific part is the app name.
            // An alarm for an app that was unregistered in the meantime is ignored by _poll.
            _poll(intent.getData().getSchemeSpecificPart());
        }
    };

    private final IPollingManagerService.Stub mBinder = new IPollingManagerService.Stub() {
        @Override
        public int registerApp(String name, String secret, String action, Bundle extras, long firstPollTime,
                int interval, int lowerTolerance, int upperTolerance, boolean wakeup) {
            // Locks the service itself, the same monitor as _poll and _checkState, so binder
            // threads and receivers never touch mApps at the same time.
            synchronized (PollingManagerService.this) {
                // A second registration under the same name is refused rather than replacing the
                // secret and action.
                if (mApps.containsKey(name)) {
                    return ALREADY_REGISTERED;
                }
                App app = new App();
                app.secret = secret;
                app.action = action;
                app.extras = extras;
                mApps.put(name, app);
                _schedule(name, app, firstPollTime, interval, lowerTolerance, upperTolerance, wakeup);
                return OK;
            }
        }

        @Override
        public int modifyApp(String name, String secret, long firstPollTime, int interval, int lowerTolerance,
                int upperTolerance, boolean wakeup) {
            synchronized (PollingManagerService.this) {
                // Only the timing changes here; the action, extras and secret stay as registered.
                App app = mApps.get(name);
                int err = _check(app, secret);
                if (err == OK) {
                    _schedule(name, app, firstPollTime, interval, lowerTolerance, upperTolerance, wakeup);
                }
                return err;
            }
        }

        @Override
        public int unregisterApp(String name, String secret) {
            synchronized (PollingManagerService.this) {
                int err = _check(mApps.get(name), secret);
                if (err == OK) {
                    mApps.remove(name);
                    // Builds an equal PendingIntent (same action, URI and package), so cancel
                    // finds the one _schedule set.
                    mAlarms.cancel(_alarmIntent(name));
                }
                return err;
            }
        }
    };

    public static synchronized PollingManagerService getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new PollingManagerService(ctx);
        }
        return sInstance;
    }

    private PollingManagerService(Context ctx) {
        mContext = ctx;
        mConnectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        mAlarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    public synchronized void init() {
        // Caching the current state before the receiver is registered means the first _checkState
        // only broadcasts real changes, not differences from default field values.
        mConnected = isConnected();
        mConnectionType = getConnectionType();
        mRoaming = _isRoaming();
        mBackgroundData = getBackgroundDataOkay();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        BSUtils.registerReceiver(mContext, mStateReceiver, filter);
        IntentFilter alarmFilter = new IntentFilter(ALARM_ACTION);
        // The alarm intents carry a pollingmanager: URI, and an IntentFilter with no data scheme
        // does not match intents that have data, so the scheme is required.
        alarmFilter.addDataScheme("pollingmanager");
        BSUtils.registerReceiver(mContext, mAlarmReceiver, alarmFilter);
    }

    public synchronized void shutdown() {
        BSUtils.unregisterReceiver(mContext, mStateReceiver);
        BSUtils.unregisterReceiver(mContext, mAlarmReceiver);
        for (String name : mApps.keySet()) {
            mAlarms.cancel(_alarmIntent(name));
        }
        mApps.clear();
        sInstance = null;
    }

    public IBinder getBinder() {
        return mBinder;
    }

    public boolean isConnected() {
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The ConnectivityManager.TYPE_* of the connected network, or -1 with none.
     */
    public int getConnectionType() {
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? info.getType() : -1;
    }

    /**
     * False while Data Saver restricts this app's background data.
     */
    public boolean getBackgroundDataOkay() {
        return mConnectivity.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    private boolean _isRoaming() {
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        return info != null && info.isRoaming();
    }

    private synchronized void _checkState() {
        boolean connected = isConnected();
        // Captured before the refresh on the next line, because once updated, mConnectionType no
        // longer holds the old network.
        int lostType = mConnectionType;
        mConnectionType = getConnectionType();
        // a handover from one network type to another is a change too
        if (connected != mConnected || (connected && lostType != mConnectionType)) {
            // Example: switching from Wi-Fi to mobile while staying connected sends connectivity
            // true with the mobile type. Losing Wi-Fi entirely sends false with the Wi-Fi type,
            // since mConnectionType is then -1. Staying disconnected compares -1 with -1 and sends
            // nothing.
            mConnected = connected;
            Log.i(LOG_TAG, "connectivity changed: " + connected);
            Intent intent = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
            intent.putExtra(EXTRA_CONNECTIVITY, connected);
            // a loss names the network that was lost
            intent.putExtra(EXTRA_CONNECTIVITY_TYPE, connected ? mConnectionType : lostType);
            BSUtils.sendBroadcast(mContext, intent);
        }
        boolean roaming = _isRoaming();
        // Each of the three checks updates its own cached value, so one event can produce up to
        // three broadcasts, and a repeat of the same state produces none.
        if (roaming != mRoaming) {
            mRoaming = roaming;
            Intent intent = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE");
            intent.putExtra(EXTRA_ROAMING, roaming);
            // Data roaming comes from the global setting, read with a default of 0, and is true
            // only when the setting is 1.
            intent.putExtra(EXTRA_DATA_ROAMING,
                    Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.DATA_ROAMING, 0) == 1);
            BSUtils.sendBroadcast(mContext, intent);
        }
        boolean backgroundData = getBackgroundDataOkay();
        if (backgroundData != mBackgroundData) {
            mBackgroundData = backgroundData;
            Intent intent = new Intent("com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE");
            intent.putExtra(EXTRA_BACKGROUND_DATA, backgroundData);
            BSUtils.sendBroadcast(mContext, intent);
        }
    }

    private int _check(App app, String secret) {
        if (app == null) {
            return IPollingManagerService.NOT_REGISTERED;
        }
        // Objects.equals lets a null secret match an app that registered with a null secret.
        return Objects.equals(app.secret, secret) ? IPollingManagerService.OK : IPollingManagerService.WRONG_SECRET;
    }

    private void _schedule(String name, App app, long pollTime, int interval, int lowerTolerance,
            int upperTolerance, boolean wakeup) {
        app.nextPollTime = pollTime;
        app.interval = interval;
        app.lowerTolerance = lowerTolerance;
        app.upperTolerance = upperTolerance;
        app.wakeup = wakeup;
        int type = wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
        PendingIntent operation = _alarmIntent(name);
        // Example: pollTime 10000 with tolerances 200 and 300 gives a window starting at 9800 and
        // lasting 500 ms, so it ends at 10300. If either tolerance is negative, -1 included, the
        // alarm is set at pollTime with no window.
        if (lowerTolerance >= 0 && upperTolerance >= 0) {
            mAlarms.setWindow(type, pollTime - lowerTolerance, lowerTolerance + upperTolerance, operation);
        } else {
            mAlarms.set(type, pollTime, operation);
        }
    }

    private PendingIntent _alarmIntent(String name) {
        // The name goes into the URI so each app gets a distinct PendingIntent. requestCode is 0
        // for all of them, and intents that differed only in extras would collapse into one.
        Intent intent = new Intent(ALARM_ACTION, Uri.fromParts("pollingmanager", name, null));
        intent.setPackage(mContext.getPackageName());
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Broadcasts the app's action and sets its next alarm one interval after this one (skipping
     * any passed while the device slept).
     */
    private synchronized void _poll(String name) {
        App app = mApps.get(name);
        // Unknown names are dropped, which covers an alarm that fires around the time of
        // unregisterApp or shutdown.
        if (app == null) {
            return;
        }
        Intent intent = new Intent(app.action);
        if (app.extras != null) {
            intent.putExtras(app.extras);
        }
        // Put after the extras, so the secret wins over any extra with the same key; receivers can
        // compare it with the secret they registered.
        intent.putExtra(EXTRA_APP_SECRET, app.secret);
        BSUtils.sendBroadcast(mContext, intent);
        // An interval of 0 or less makes the registration one-shot: the action is sent once and no
        // new alarm is set, though the App entry remains until it is unregistered.
        if (app.interval > 0) {
            long next = app.nextPollTime + app.interval;
            long now = System.currentTimeMillis();
            // Example: with nextPollTime 1000, interval 600 and now 2500, both 1600 and 2200 have
            // passed, so the next alarm is set for 2800.
            while (next <= now) {
                next += app.interval;
            }
            _schedule(name, app, next, app.interval, app.lowerTolerance, app.upperTolerance, app.wakeup);
        }
    }
}
