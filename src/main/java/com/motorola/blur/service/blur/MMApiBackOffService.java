/*
 * Keeps per-app back-off state in a map guarded by the instance lock. connectStatus starts a
 * delayed broadcast on failure and clears everything on success, and isAppBackingOff tells whether
 * such a broadcast is still pending. setBackOffValue swaps in another schedule. One single-thread
 * scheduler sends every delayed broadcast.
 */
package com.motorola.blur.service.blur;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.util.concurrent.BlurThreadFactory;

/**
 * Back-off for the MMAPI clients. An app that failed waits the next of the back-off times
 * (MOTHER_BACKOFF_VALUES, or the times last set for it), after which
 * "com.motorola.blur.service.mmapi.trynow" is broadcast with its name; a success starts it over.
 */
public class MMApiBackOffService implements IConnectStatus {
    private static final String LOG_TAG = "MMApiBackOffService";
    public static final String MMAPI_TRY_NOW_ACTION = "com.motorola.blur.service.mmapi.trynow";
    public static final String KEY_APP_NAME = "com.motorola.blur.service.blur.iconnectstatus.appname";

    /**
     * A process-wide instance; only the platform passed to the first getInstance call is kept.
     */
    private static MMApiBackOffService sInstance;

    private final IPlatform mPlatform;
    private final ScheduledThreadPoolExecutor mScheduler =
            new ScheduledThreadPoolExecutor(1, new BlurThreadFactory("MMApiBackOffService", 10));
    private final Map<String, App> mApps = new HashMap<String, App>();

    /**
     * mIndex is the position of the next delay, mValues is the override (null means the configured
     * times), and mTask is the pending broadcast.
     */
    private static class App {
        int mIndex;
        int[] mValues;
        ScheduledFuture<?> mTask;
    }

    private MMApiBackOffService(IPlatform platform) {
        mPlatform = platform;
    }

    public static synchronized MMApiBackOffService getInstance(IPlatform platform) {
        if (null == sInstance) {
            sInstance = new MMApiBackOffService(platform);
        }
        return sInstance;
    }

    private App _app(String appName) {
        App app = mApps.get(appName);
        if (null == app) {
            app = new App();
            mApps.put(appName, app);
        }
        return app;
    }

    /** Back-off times (ms) that replace the configured ones for the app until it succeeds. */
    public synchronized void setBackOffValue(String appName, int[] values) {
        App app = _app(appName);
        app.mValues = values;
        // The index starts over, but a pending broadcast is not cancelled; the new times apply
        // from the next failure.
        app.mIndex = 0;
    }

    public synchronized boolean isAppBackingOff(String appName) {
        App app = mApps.get(appName);
        // A task that has fired or been cancelled is done, so once the broadcast is sent the app
        // no longer counts as backing off.
        return null != app && null != app.mTask && !app.mTask.isDone();
    }

    public synchronized void connectStatus(final String appName, boolean success) {
        App app = _app(appName);
        if (success) {
            app.mIndex = 0;
            app.mValues = null;
            if (null != app.mTask) {
                // cancel(false) drops a broadcast not yet sent without interrupting one already
                // running.
                app.mTask.cancel(false);
                app.mTask = null;
            }
        } else if (isAppBackingOff(appName)) {
            // Failures during a wait are ignored and do not advance the index.
            Log.i(LOG_TAG, "connectStatus(): " + appName + " is already backing off");
        } else {
            int[] values = (null != app.mValues) ? app.mValues : mPlatform.getConfiguration().getBackOffTimeValues();
            // The last time repeats once the list is used up: with {1000, 5000, 30000}, failures
            // wait 1000, 5000 and 30000 ms, then 30000 again.
            int index = Math.min(app.mIndex, values.length - 1);
            app.mIndex = index + 1;
            Log.i(LOG_TAG, "connectStatus(): " + appName + " backing off " + values[index] + " ms");
            app.mTask = mScheduler.schedule(new Runnable() {
                public void run() {
                    Intent intent = new Intent(MMAPI_TRY_NOW_ACTION);
                    intent.putExtra(KEY_APP_NAME, appName);
                    // Sent from the scheduler thread, without holding the lock.
                    BSUtils.sendBroadcast(mPlatform.getContext(), intent);
                }
            }, values[index], TimeUnit.MILLISECONDS);
        }
    }
}
