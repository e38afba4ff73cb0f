/*
 * Runs a polling-initiated update check on the shared scheduled executor, every
 * UPGRADE_POLLING_INTERVAL seconds. Building an instance stops the one before it through the
 * static sInstance, registers for the poll intent and arms the first check. Every poll intent and
 * every finished check calls schedule again, which cancels the pending check and arms a new one
 * with the interval read fresh from configuration. stop, called on replacement or from onDestroy,
 * sets _stopped so that no later schedule call arms anything.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.upgrade.CusENV;
import com.motorola.blur.service.blur.upgrade.CusSM;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilMethods;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Polls the MMApi upgrade server: a polling-initiated check every UPGRADE_POLLING_INTERVAL
 * seconds (the server's pollAfterSeconds). The poll intent, sent after the server changed the
 * interval, restarts the count. One instance is live at a time.
 */
final class CusAndroidPollingManager extends BroadcastReceiver {

    private static final String TAG = "cUs";
    /**
     * The live instance, guarded by the class lock; it is null after onDestroy.
     */
    private static CusAndroidPollingManager sInstance;

    private final Service _mom;
    private final CusSM _sm;
    private ScheduledFuture<?> _next;
    /**
     * Once true it stays true, so a stopped instance never schedules again, even from a check that
     * is already running.
     */
    private boolean _stopped;

    CusAndroidPollingManager(Service mom, CusSM sm) {
        _mom = mom;
        _sm = sm;
        synchronized (CusAndroidPollingManager.class) {
            if (sInstance != null) {
                // The old instance is stopped before this one takes over, so only one chain of
                // checks runs at a time.
                sInstance.stop();
            }
            sInstance = this;
        }
        BSUtils.registerReceiver(mom, this, new IntentFilter(UpgradeUtilMethods.ACTION_POLL));
        // The first check comes a full interval after construction, not right away.
        schedule();
    }

    static void onDestroy() {
        synchronized (CusAndroidPollingManager.class) {
            if (sInstance != null) {
                sInstance.stop();
                sInstance = null;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A poll intent restarts the count: a check due in 50 s with a new interval of 3600 s now
        // fires 3600 s from receipt.
        schedule();
    }

    private synchronized void schedule() {
        if (_stopped) {
            return;
        }
        if (_next != null) {
            // cancel(false) does not interrupt a check that is already running; that check's own
            // schedule call then re-arms.
            _next.cancel(false);
            _next = null;
        }
        long seconds;
        try {
            seconds = Long.parseLong(BlurServiceMother.getConfigValue(Configuration.UPGRADE_POLLING_INTERVAL.dbName()));
        } catch (Exception e) {
            Log.e(TAG, "CusAndroidPollingManager.schedule: no polling interval");
            return;
        }
        // An interval of zero or less turns polling off.
        if (seconds <= 0) {
            return;
        }
        Log.d(TAG, "CusAndroidPollingManager.schedule: next check in " + seconds + " s");
        _next = BlurServiceMother.getScheduledExecutor().schedule(new Runnable() {
            public void run() {
                _sm.onIntentCheckForUpdate(false, CusENV.PollingInitiated, false);
                // Re-armed after the check returns, so a slow check pushes back the next one, and
                // a changed interval takes effect here too.
                schedule();
            }
        }, seconds, TimeUnit.SECONDS);
    }

    private synchronized void stop() {
        _stopped = true;
        if (_next != null) {
            _next.cancel(false);
            _next = null;
        }
        try {
            // The receiver may already have been unregistered, and that case is only logged.
            BSUtils.unregisterReceiver(_mom, this);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "CusAndroidPollingManager.stop: receiver already unregistered");
        }
    }
}
