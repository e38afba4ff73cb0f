package com.motorola.blur.service.blur.sync.engine;

import android.content.Context;
import android.os.Handler;

/**
 * Provides some settings that can be tweaked for the sync engine.
 * 
 */
public interface ISyncConfiguration {
	
	/**
	 * Before this class is used, it should be initialized with a context and a thread
	 * handler.
	 */
	public void init(Context context, Handler threadHandler);
	
	/**
	 * Cleans up any system resources used by this class.
	 */
	public void cleanup();
	
	/**
	 * @return The minimum log level to include in the sync logs. This uses the values inside the priority class from android.util.Log
	 * and can be from -1 to Log.ERROR.
	 */
	public int getMinimumLogLevel();

	/**
	 * @return True if the logs should be saved on external storage writes.
	 */
	public boolean isPersistentLoggingEnabled();
	
	/**
	 * @return The minimum checkin level to include in the sync checkins. This uses the values inside the priority class from android.util.Log
	 * and can be from -1 to Log.ERROR.
	 */
	public int getMinimumCheckinLevel();
	
	/**
	 * @return How long to wait to acquire a wake lock after bringing up a messaging notification.
	 */
	public int getWakeLockAfterNotificationsMsecs();
	
	/**
	 * @return How long to wait to acquire a wake lock during a sync so processing can complete.
	 */
	public int getWakeLockDuringSyncMsecs();
	
	/**
	 * @return How long to wait to acquire a wake lock after a sync so apps can display it.
	 */
	public int getWakeLockAfterSyncMsecs();
	
	/**
	 * @return The standard delay in ms between sync operations. Sync handlers can decide this on their own.
	 */
	public int getStandardDelayMsecs();
	
	/**
	 * @return The delay used in ms after a forced sync action is requested.
	 */
	public int getForcedDelayMsecs();
	
	/**
	 * @param syncAppId The app id of the registered blur sync handler.
	 * @return True if the connection to the blur server running the sync handler requires an
	 * 		   SSL connection, false otherwise.
	 */
	public boolean doesBlurHandlerUseSSL(int syncAppId);

	/**
	 * @return The amount of time in ms that we allow ourself to wait for a blur sync adapter to bind to a service.
	 */
	public int getBindingTimeoutMsecs();
	
	/**
	 * @return The amount of time in ms that we allow ourself to execute any sync operation.
	 */
	public int getExecuteSyncTimeoutMsecs();

	/**
	 * @return The default polling tolerance lower boundary in msecs.
	 */
	public int getLowerPollingToleranceMsecs();
	
	/**
	 * @return The default polling tolerance upper boundary in msecs.
	 */
	public int getUpperPollingToleranceMsecs();
}
