/*
 * Holds the sync engine's tuning values (timeouts, delays, wake-lock durations, log and check-in
 * levels, polling tolerances and the set of sync app ids that connect over SSL) and refreshes them
 * from BlurServiceMother's config store. init stores the application context and handler,
 * registers a ConfigurationChangeReceiver for the config-updated broadcast, then runs a first
 * load. Each later broadcast triggers the same synchronized reloadSettingsParams, which validates
 * a whole batch before applying it. Getters read the fields without taking the lock and return the
 * hard-coded defaults until a load succeeds. cleanup unregisters the receiver that init
 * registered.
 */
package com.motorola.blur.service.blur.sync.engine.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.sync.engine.ISyncConfiguration;

import java.util.HashSet;

import org.json.JSONArray;

/**
 * Implements the ISyncConfiguration interface by loading settings directly from
 * {@link BlurServiceMother}.
 */
public class SyncConfiguration implements ISyncConfiguration {

    private static final String TAG = SyncConfiguration.class.getSimpleName();

    private Context m_context;

    private Handler m_handler;

    /**
     * Checked by init: only while it is false does init store the context and handler, register
     * the receiver and run the first load.
     */
    private volatile boolean m_isInitialized;

    private ConfigurationChangeReceiver m_receiver;

    /**
     * Defaults here and below are in milliseconds and stay in force until reloadSettingsParams
     * accepts a full batch; for example 30000 is 30 seconds and 600000 is 10 minutes.
     */
    private volatile int m_bindingTimeoutMsecs = 30000;

    private volatile int m_executeSyncTimeoutMsecs = 600000;

    private volatile int m_forcedDelayMsecs = 2000;

    private volatile int m_standardDelayMsecs = 5000;

    private volatile int m_wakeLockAfterNotificationMsecs = 10000;

    private volatile int m_wakeLockAfterSyncMsecs = 5000;

    private volatile int m_wakeLockDuringSyncMsecs = 660000;

    private volatile boolean m_isPersistentLoggingEnabled = false;

    /**
     * Log and check-in levels use the scale that reloadSettingsParams maps words onto: lowest 0,
     * low 2, moderate 5, high 10. The default check-in level of 5 therefore matches moderate.
     */
    private volatile int m_minimumLogLevel = 0;

    private volatile int m_minimumCheckinLevel = 5;

    /**
     * Sync app ids parsed from a JSON array config value. The set is empty until a load succeeds,
     * so doesBlurHandlerUseSSL returns false for every id before then. The field is only ever
     * replaced by a new set and never modified in place.
     */
    private HashSet<Integer> m_appIdsThatUseSSL = new HashSet<Integer>();

    private volatile int m_lowerPollingToleranceMsecs = 180000;

    private volatile int m_upperPollingToleranceMsecs = 180000;

    /** {@inheritDoc} */
    @Override
    public void init(Context aContext, Handler aHandler) {
        if (!m_isInitialized) {
            // The application context is stored rather than the caller's context, so the
            // registration is not tied to the lifetime of the caller's component.
            m_context = aContext.getApplicationContext();
            m_handler = aHandler;
            m_receiver = new ConfigurationChangeReceiver();
            // A failed registration is only logged. The first load below still runs, so the values
            // are loaded at start but are not refreshed by later config broadcasts.
            try {
                IntentFilter iFilter = new IntentFilter("com.motorola.blur.service.mother.config.updated");
                BSUtils.registerReceiver(m_context, m_receiver, iFilter, m_handler);
            } catch (Exception e) {
                Log.w(TAG, "Unable to set up listener for settings changes");
                Log.v(TAG, Log.getStackTraceString(e));
            }
            reloadSettingsParams();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void cleanup() {
        // Uses the context and receiver stored by init. Any exception is logged and swallowed, so
        // shutdown of the caller continues.
        try {
            BSUtils.unregisterReceiver(m_context, m_receiver);
        } catch (Exception e) {
            Log.w(TAG, "Unable to cleanup listener for settings changes");
            Log.v(TAG, Log.getStackTraceString(e));
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getBindingTimeoutMsecs() {
        return m_bindingTimeoutMsecs;
    }

    /** {@inheritDoc} */
    @Override
    public int getExecuteSyncTimeoutMsecs() {
        return m_executeSyncTimeoutMsecs;
    }

    /** {@inheritDoc} */
    @Override
    public int getForcedDelayMsecs() {
        return m_forcedDelayMsecs;
    }

    /** {@inheritDoc} */
    @Override
    public int getStandardDelayMsecs() {
        return m_standardDelayMsecs;
    }

    /** {@inheritDoc} */
    @Override
    public int getWakeLockAfterNotificationsMsecs() {
        return m_wakeLockAfterNotificationMsecs;
    }

    /** {@inheritDoc} */
    @Override
    public int getWakeLockAfterSyncMsecs() {
        return m_wakeLockAfterSyncMsecs;
    }

    /** {@inheritDoc} */
    @Override
    public int getWakeLockDuringSyncMsecs() {
        return m_wakeLockDuringSyncMsecs;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isPersistentLoggingEnabled() {
        return m_isPersistentLoggingEnabled;
    }

    /** {@inheritDoc} */
    @Override
    public int getMinimumLogLevel() {
        return m_minimumLogLevel;
    }

    /** {@inheritDoc} */
    @Override
    public int getMinimumCheckinLevel() {
        return m_minimumCheckinLevel;
    }

    /** {@inheritDoc} */
    @Override
    public boolean doesBlurHandlerUseSSL(int aBlurHandlerId) {
        // The int is boxed to Integer for the lookup. For example, a config value of [3,7] makes
        // ids 3 and 7 return true and every other id false.
        return m_appIdsThatUseSSL.contains(aBlurHandlerId);
    }

    /**
     * Lower and upper polling tolerances are read and checked for negatives together with the
     * timing values; each defaults to 180000 ms (3 minutes).
     */
    @Override
    public int getLowerPollingToleranceMsecs() {
        return m_lowerPollingToleranceMsecs;
    }

    @Override
    public int getUpperPollingToleranceMsecs() {
        return m_upperPollingToleranceMsecs;
    }

    /**
     * Synchronized method to load settings from the {@link BlurServiceMother}.
     * If no settings can be loaded or they fail to validate, the previous values
     * (or defaults) are kept.
     */
    private synchronized void reloadSettingsParams() {
        // Every config value used for the checked fields is read and parsed before any field is
        // written. A missing or non-numeric timing value makes Integer.valueOf throw, the outer
        // catch logs it, and all fields keep their previous values.
        try {
            Log.d(TAG, "Reloading sync settings for sync engine");
            // Load timing values
            int newStandardDelay = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_DEFAULT_DELAY_MSECS.dbName()));
            int newForcedDelay = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_FORCED_DELAY_MSECS.dbName()));
            int newBindingTimeout = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_BINDING_TIMEOUT_MSECS.dbName()));
            int newTaskExecuteTimeout = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_TASK_TIMEOUT_MSECS.dbName()));
            int newWakeLockAfterNotificationsTimeout = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_WAKE_LOCK_AFTER_NOTIFICATION_MSECS
                            .dbName()));
            int newWakeLockAfterSyncTimeout = Integer.valueOf(BlurServiceMother.getConfigValue(
                    Configuration.SYNC_ENGINE_WAKE_LOCK_AFTER_SYNC_MSECS.dbName()));
            int newWakeLockDuringSyncTimeout = Integer.valueOf(BlurServiceMother.getConfigValue(
                    Configuration.SYNC_ENGINE_WAKE_LOCK_DURING_SYNC_MSECS.dbName()));
            String newLevel = BlurServiceMother
                    .getConfigValue(Configuration.SYNC_PROVIDER_MINIMUM_LOGGING_LEVEL.dbName());
            String newCheckInLevel = BlurServiceMother
                    .getConfigValue(Configuration.SYNC_PROVIDER_MINIMUM_CHECKIN_LEVEL.dbName());
            int newLowerPollingTolerance = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_POLLING_LOWER_TOLERANCE_MSECS
                            .dbName()));
            int newUpperPollingTolerance = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_POLLING_UPPER_TOLERANCE_MSECS
                            .dbName()));
            String blurHandlerToSSLList = BlurServiceMother.getConfigValue(Configuration.SYNC_WS_CONNECT_OVER_SSL.dbName());

            // All the values checked here must be non-negative. One negative value, for example a
            // forced delay of -1, rejects the whole batch, including the log levels, persistent
            // logging and the SSL list.
            if (newStandardDelay >= 0 && newForcedDelay >= 0 && newBindingTimeout >= 0
                    && newTaskExecuteTimeout >= 0 && newWakeLockAfterNotificationsTimeout >= 0
                    && newWakeLockAfterSyncTimeout >= 0 &&newLowerPollingTolerance >= 0 && newUpperPollingTolerance >= 0) {
                m_standardDelayMsecs = newStandardDelay;
                m_forcedDelayMsecs = newForcedDelay;
                m_bindingTimeoutMsecs = newBindingTimeout;
                m_executeSyncTimeoutMsecs = newTaskExecuteTimeout;
                m_wakeLockAfterNotificationMsecs = newWakeLockAfterNotificationsTimeout;
                m_wakeLockAfterSyncMsecs = newWakeLockAfterSyncTimeout;
                m_wakeLockDuringSyncMsecs = newWakeLockDuringSyncTimeout;

                // Load other params
                if ("lowest".equalsIgnoreCase(newLevel)) {
                    m_minimumLogLevel = 0;
                } else if ("low".equalsIgnoreCase(newLevel)) {
                    m_minimumLogLevel = 2;
                } else if ("moderate".equalsIgnoreCase(newLevel)) {
                    m_minimumLogLevel = 5;
                } else if ("high".equalsIgnoreCase(newLevel)) {
                    m_minimumLogLevel = 10;
                }

                if ("lowest".equalsIgnoreCase(newCheckInLevel)) {
                    m_minimumCheckinLevel = 0;
                } else if ("low".equalsIgnoreCase(newCheckInLevel)) {
                    m_minimumCheckinLevel = 2;
                } else if ("moderate".equalsIgnoreCase(newCheckInLevel)) {
                    m_minimumCheckinLevel = 5;
                } else if ("high".equalsIgnoreCase(newCheckInLevel)) {
                    m_minimumCheckinLevel = 10;
                }

                m_lowerPollingToleranceMsecs = newLowerPollingTolerance;
                m_upperPollingToleranceMsecs = newUpperPollingTolerance;
                // Only a case-insensitive "true" enables persistent logging; any other value,
                // including null, disables it. Unlike the values above, this one is read only
                // after validation has passed.
                m_isPersistentLoggingEnabled = "true".equalsIgnoreCase(BlurServiceMother
                        .getConfigValue(Configuration.SYNC_PROVIDER_ENABLE_PERSISTENT_LOGGING
                                .dbName()));

                // Load list of blur handler apps that use SSL
                try {
                    // A fresh set is built and then swapped in whole, so a parse failure part-way
                    // leaves the old set intact; for example "[1, 4]" yields {1, 4}. A malformed
                    // list is caught here and does not undo the timing values already applied.
                    HashSet<Integer> newListOfBlurHandlersThatUseSSL = new HashSet<Integer>();
                    JSONArray jArray = new JSONArray(blurHandlerToSSLList);
                    int length = jArray.length();
                    for (int i=0; i<length; i++) {
                        int blurAppId = jArray.getInt(i);
                        newListOfBlurHandlersThatUseSSL.add(blurAppId);
                    }
                    m_appIdsThatUseSSL = newListOfBlurHandlersThatUseSSL;
                } catch (Exception e) {
                    Log.e(TAG, "reloadSettingParams(): Unable to load the applications that use SSL.  Using default. "
                            + e.toString());
                }


                // The applied configuration is logged through toString only on this successful
                // path.
                Log.v(TAG, toString());
            } else {
                Log.e(TAG,
                        "reloadSettingsParams(): One or more timing params are negative, so using defaults.");
            }

        } catch (Exception e) {
            Log.w(TAG,
                    "Unable to load settings for the sync engine.  Keeping previous values (or defaults): "
                            + e.toString());
            Log.v(TAG, Log.getStackTraceString(e));
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "Sync settings: standard delay: " + m_standardDelayMsecs + "; forced delay: "
                + m_forcedDelayMsecs + "; binding timeout: " + m_bindingTimeoutMsecs
                + "; execute-sync timeout: " + m_executeSyncTimeoutMsecs
                + "; wake lock after notifications: " + m_wakeLockAfterNotificationMsecs
                + "; wake lock after sync: " + m_wakeLockAfterSyncMsecs
                + "; wake lock during sync: " + m_wakeLockDuringSyncMsecs
                + "; is persistent logging enabled: " + m_isPersistentLoggingEnabled
                + "; minimum checkin level: " + m_minimumCheckinLevel
                + "; minimum logging level: " + m_minimumLogLevel
                + "; app ids that use SSL: " + m_appIdsThatUseSSL
                + "; lower polling tolerance (msecs): " + m_lowerPollingToleranceMsecs
                + "; upper polling tolerance (msecs): " + m_upperPollingToleranceMsecs;
    }

    /**
     * BroadcastReceiver implementation to monitor changes to settings.
     */
    private class ConfigurationChangeReceiver extends BroadcastReceiver {

        /**
         * Each config-updated broadcast triggers a full reload. Because reloadSettingsParams is
         * synchronized, overlapping broadcasts and init's first load run one after another.
         */
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            reloadSettingsParams();
        }

    }

}
