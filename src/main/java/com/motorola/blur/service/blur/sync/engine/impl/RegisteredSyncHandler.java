package com.motorola.blur.service.blur.sync.engine.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.pollingmanager.IPollingManagerService;
import com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler;
import com.motorola.blur.service.blur.sync.engine.ISyncConfiguration;
import com.motorola.blur.service.blur.sync.engine.SyncEngineFactory;
import com.motorola.blur.service.blur.sync.engine.SyncTimingInfo;
import com.motorola.blur.service.blur.sync.provider.BlurSyncActivityHelper;
import com.motorola.blur.util.os.MyLooper;

import java.util.List;
import java.util.UUID;

/**
 * Contains all required info about a registered sync handler, and registers it
 * for polling notifications while it is resumed.
 * 
 */
public class RegisteredSyncHandler extends BroadcastReceiver implements IRegisteredSyncHandler {

	private static final String TAG = RegisteredSyncHandler.class.getSimpleName();
	/**
	 * The polling registration name is this prefix plus the handler name, so handlers with the
	 * same name would use the same polling name.
	 */
	private static final String POLLING_APP_NAME_PREFIX = "BLUR_SYNC_APP_NAME_";
	
	/**
	 * Internal class that determines if the min / max values provided in the sync timing info class are valid.
	 */
	private static class TimingValidator {
		
		int m_min;
		int m_max;

		/**
		 * Constructor
		 * @param timingInfo The timing object to validate.
		 */
		public TimingValidator(SyncTimingInfo timingInfo) {
			// No timing info means both intervals are unset. validate is skipped and no polling
			// thread handler is created.
			if (timingInfo == null) {
				m_min = NO_MINIMUM_INTERVAL_SET;
				m_max = NO_MAXIMUM_INTERVAL_SET;
			} else {
				m_min = timingInfo.minIntervalBetweenSyncSessions();
				m_max = timingInfo.maxIntervalBetweenSyncSessions();
				validate();
			}
		}
		
		/**
		 * @return The min interval to use when scheduling future tasks.
		 */
		public int getValidatedMinInterval() {
			return isMinIntervalSet() ? m_min : NO_MINIMUM_INTERVAL_SET;
		}
		
		/**
		 * @return The max interval to use when setting up polling.
		 */
		public int getValidatedMaxInterval() {
			return isMaxIntervalSet() ? m_max : NO_MAXIMUM_INTERVAL_SET;
		}
		
		/**
		 * Ensures any internal values are within the valid thresholds.
		 */
		private void validate() {
			// 2097151 seconds times 1000 is 2,097,151,000 ms, below Integer.MAX_VALUE
			// (2,147,483,647), so the int product in resume cannot overflow.
			final int maxPollingInterval = 2097151;
			
			// Validate assuming all values must be >= 0.
			if (isMinIntervalSet() && m_min < 0) {
				m_min = NO_MINIMUM_INTERVAL_SET;
			}
			if (isMaxIntervalSet() && m_max < 0) {
				m_max = NO_MAXIMUM_INTERVAL_SET;
			}

			// Cap the values so that the interval in milliseconds still fits in an int.
			if (isMinIntervalSet() && m_min > maxPollingInterval) {
				m_min = maxPollingInterval;
			}
			if (isMaxIntervalSet() && m_max > maxPollingInterval) {
				m_max = maxPollingInterval;
			}
			
			// If the minimum is greater than the max, it's an invalid state that we should correct.
			if (isMinIntervalSet() && isMaxIntervalSet() && (m_min > m_max)) {
				// This runs after the caps, so it compares capped values. For example, min 600 and
				// max 300 become min 300.
				m_min = m_max;
			}
		}
		
		/**
		 * @return True if the min interval timing was set, false otherwise.
		 */
		private boolean isMinIntervalSet() {
			return m_min != NO_MINIMUM_INTERVAL_SET;
		}
		
		/**
		 * @return True if the max interval timing was set, false otherwise.
		 */
		private boolean isMaxIntervalSet() {
			return m_max != NO_MAXIMUM_INTERVAL_SET;
		}
	}

	private Handler m_threadHandler;
	private String m_handlerName;
	private String m_handlerAction;
	private Integer m_syncAppId;
	private String m_dataFormat;
	private Integer m_pageSize;
	private int m_priority;
	private boolean m_isCached;
	
	private List<String> m_extraDataTypes;
	private int m_minimumSyncInterval;
	private int m_maximumSyncInterval;
	/**
	 * Holds the since-boot time of the last successful sync, and INVALID_INTERVAL until one
	 * succeeds.
	 */
	private long m_timeOfLastSyncSinceBoot = INVALID_INTERVAL;
	/**
	 * Handlers start suspended. Polling registration happens only in resume.
	 */
	private volatile boolean m_isSuspended = true;
	private volatile boolean m_isBeingSynced;
	private IPollingManagerService m_pollingManager;
	private String m_pollingSecret;
	
	private volatile int m_backoffLevel = 0;
	
	/**
	 * Constructor
	 * @param handlerName The humane id of the blur handler
	 * @param handlerAction The Android Intent action this handler uses
	 * @param blurSyncAppId The blur sync app id this handler uses
	 * @param timingInfo A class containing a minimum and maximum polling interval for this handler.
	 * @param priority A priority to use with this sync handler.
	 * @param blurPageSize The batch page size this app wants to use. Leave it null if it doesn't know.
	 * @param dataFormat The data format the handler is set up for.
	 * @param isCached True if this handler saves to cache, false if it doesn't.
	 */
	public RegisteredSyncHandler(String handlerName, String handlerAction, Integer blurSyncAppId,
			SyncTimingInfo timingInfo, int priority, Integer blurPageSize, String dataFormat, boolean isCached) {
		m_handlerName = handlerName;
		m_handlerAction = handlerAction;
		m_syncAppId = blurSyncAppId;
		
		TimingValidator timingValidator = new TimingValidator(timingInfo);
		
		m_minimumSyncInterval = timingValidator.getValidatedMinInterval();
		m_maximumSyncInterval = timingValidator.getValidatedMaxInterval();
		
		m_priority = priority;
		m_pageSize = blurPageSize;
		m_dataFormat = dataFormat;
		m_isCached = isCached;
		m_pollingManager = IPollingManagerService.Stub.asInterface(BlurServiceMother.getPollingManager().getBinder());
		
		// If this is not a sync handler that needs to listen to polling notifications,
		// don't create the thread handler during construction.
		if (timingValidator.isMaxIntervalSet()) {
			// resume and suspend touch m_threadHandler only when the maximum is set, the same
			// condition used here, so it is non-null wherever it is used.
			m_threadHandler = new Handler(MyLooper.singleton());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#isCached()
	 */
	public boolean isCached() {
		return m_isCached;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#getHandlerName()
	 */
	public String getHandlerName() {
		return m_handlerName;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#getHandlerAction()
	 */
	public String getHandlerAction() {
		return m_handlerAction;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#getBlurSyncAppId()
	 */
	public Integer getBlurSyncAppId() {
		return m_syncAppId;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#getPriority()
	 */
	public int getPriority() {
		return m_priority;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#dataFormat()
	 */
	public String dataFormat() {
		return m_dataFormat;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#pageSize()
	 */
	public Integer pageSize() {
		return m_pageSize;
	}

	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#getIntervalSinceLastSync()
	 */
	public synchronized long getIntervalSinceLastSync() {
		// Uses the since-boot elapsedRealtime clock, matching reportSyncDone, so wall-clock
		// changes do not affect the result.
		long timeSinceLastSync = INVALID_INTERVAL;

		// Check for the marker value and return invalid if it's marked.
		if (m_timeOfLastSyncSinceBoot != INVALID_INTERVAL) {

			// Get the time since the last sync and make sure it's valid.
			timeSinceLastSync = SystemClock.elapsedRealtime() - m_timeOfLastSyncSinceBoot;

			// A negative delta is clamped to 0.
			if (timeSinceLastSync < 0) {
				timeSinceLastSync = 0;
			}
		}
		return timeSinceLastSync;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#getMinimumSyncInterval()
	 */
	public int getMinimumSyncInterval() {
		return m_minimumSyncInterval;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#getDelayBeforeNextSync()
	 */
	public synchronized long getDelayBeforeNextSync() {
		final long timeSinceLastSync = getIntervalSinceLastSync();
		
		// If the time since last sync is invalid, all bets are off.  We use 0 so that the sync is allowed right away.
		// If the minimum sync interval is invalid, then we always allow.  Returning 0 accomplishes this.
		// Also, if the time since last sync is past the minimum threshold, we will allow the sync,
		// so return 0 in that case too.
		if ((timeSinceLastSync == INVALID_INTERVAL) ||
			(m_minimumSyncInterval == NO_MINIMUM_INTERVAL_SET) ||
			(timeSinceLastSync > m_minimumSyncInterval * 1000L)) {
			return 0;
		}
		
		// For example, a minimum of 5 seconds with 1200 ms elapsed returns 3800. At exactly 5000 ms
		// elapsed this also returns 0.
		return m_minimumSyncInterval * 1000L - timeSinceLastSync;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#isBeingSynced()
	 */
	public synchronized boolean isBeingSynced() {
		return m_isBeingSynced;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#reportSyncDone()
	 */
	public synchronized void reportSyncDone(boolean isSuccessful) {
		m_isBeingSynced = false;
		
		if (isSuccessful) {
			// Only a success moves the timestamp, so failed syncs never add delay before the next
			// one.
			m_timeOfLastSyncSinceBoot = SystemClock.elapsedRealtime();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#reportSyncStarting()
	 */
	public synchronized void reportSyncStarting() {
		m_isBeingSynced  = true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#isSuspended()
	 */
	public synchronized boolean isSuspended() {
		return m_isSuspended;
	}

	/**
	 * @return The name to register the handler with for polling.
	 */
	private String getPollingAppName() {
		return POLLING_APP_NAME_PREFIX + m_handlerName;
	}
	
	/**
	 * @return A shared secret to use with the polling manager.
	 */
	private String getPollingAppSecret() {
		if (m_pollingSecret == null) {
			// Created once per instance and reused, so unregisterApp and onReceive see the same
			// secret that registerApp was given.
			m_pollingSecret = UUID.randomUUID().toString();
		}
		return m_pollingSecret;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#resume()
	 */
	public synchronized void resume() {
		try {
			if (m_isSuspended) {
				Log.v(TAG, "Resuming handler " + m_handlerName);
				// -1 is NO_MAXIMUM_INTERVAL_SET, so handlers without a maximum never register for
				// polling.
				if (m_maximumSyncInterval != -1) {
					final Context context = SyncEngineFactory.getInstance().getContext();
					IntentFilter intentFilter = new IntentFilter("com.motorola.blur.service.blur.Actions.BLUR_SYNC_POLLING_NOTIFICATION");
					// The receiver is registered before the polling app, so it is already
					// listening when the first notification can arrive.
					BSUtils.registerReceiver(context, this, intentFilter, m_threadHandler);

					Log.v(TAG, "Starting polling with interval in seconds: " + m_maximumSyncInterval);

					ISyncConfiguration config = SyncEngineFactory.getInstance().getConfiguration();
					// The maximum is in seconds and the polling manager gets milliseconds, so 900
					// becomes 900000.
					int errorCode = m_pollingManager.registerApp(getPollingAppName(), getPollingAppSecret(),
																 "com.motorola.blur.service.blur.Actions.BLUR_SYNC_POLLING_NOTIFICATION", null, System.currentTimeMillis(), 
																 m_maximumSyncInterval * 1000, config.getLowerPollingToleranceMsecs(),
																 config.getUpperPollingToleranceMsecs(), true);
					// A nonzero code is only logged. The receiver stays registered and the handler
					// is still marked resumed.
					if (errorCode != 0) {
						Log.e(TAG, "Polling not started for sync handler " + m_handlerName);
						Log.v(TAG, "error code " + errorCode);
					}
				}
				// Reached only if nothing above threw. After an exception the handler stays
				// suspended and a later resume tries again.
				m_isSuspended = false;
			} else {
				Log.v(TAG, "Handler is already resumed: " + m_handlerName);
			}
		} catch (Exception e) {
			// Any exception, including IllegalStateException from an uninitialized factory, is
			// logged and not rethrown.
			Log.e(TAG, "Error in resuming handler " + m_handlerName);
			Log.v(TAG, Log.getStackTraceString(e));
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler#suspend()
	 */
	public synchronized void suspend() {
		try {
			if (!m_isSuspended) {
				Log.v(TAG, "Suspending handler " + m_handlerName);
				if (m_maximumSyncInterval != -1) {
					final Context context = SyncEngineFactory.getInstance().getContext();
					BSUtils.unregisterReceiver(context, this);
					m_pollingManager.unregisterApp(getPollingAppName(), getPollingAppSecret());
				}
				// Skipped if anything above threw, so the handler stays marked resumed and a later
				// suspend retries.
				m_isSuspended = true;
			} else {
				Log.v(TAG, "Handler is already suspended: " + m_handlerName);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in suspending handler " + m_handlerName);
			Log.v(TAG, Log.getStackTraceString(e));
		}
	}

	/**
	 * BroadcastReceiver + PollingManager methods.
	 */
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	public void onReceive(Context context, Intent intent) {
		final String secret = intent.getStringExtra("com.motorola.blur.service.blur.pm.appsecret");
		// Every polling handler registers for the same action, so the secret is what picks out
		// this handler. A missing extra gives null, which never matches.
		if (getPollingAppSecret().equals(secret)) {
			BlurSyncActivityHelper.getInstance().addToLog("not", "Received sync polling notification for handler " + m_handlerName + ". Enqueuing forced sync task.", Log.WARN);
			SyncEngineFactory.getInstance().getController().enqueueSyncTask(m_handlerName, true);
		}
	}

	public List<String> getDataTypes() {
		return m_extraDataTypes;
	}
	
	public boolean setDataTypes(List<String> dataTypes) {
		// Stores the given list itself, replacing any previous one, and always returns true.
		m_extraDataTypes = dataTypes;
		return true;
	}
	
	public int getBackoffLevel() {
		return m_backoffLevel;
	}

	public int incrementBackoffLevel() {
		return ++m_backoffLevel;
	}

	public void resetBackoffLevel() {
		m_backoffLevel = 0;
	}
	
}
