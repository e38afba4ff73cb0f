package com.motorola.blur.service.blur.sync.engine;

import java.util.List;

/**
 * A handler is a class that has somehow registered itself with the sync handler
 * delegate. It has enough information for the delegate to be able to map it to
 * this ISyncHandler implementation, and enough information to be able to resume
 * or suspend it
 * 
 */
public interface IRegisteredSyncHandler {
	/**
	 * Marks "no successful sync yet". RegisteredSyncHandler stores it as the last-sync time until
	 * the first successful sync, and getIntervalSinceLastSync returns it in that case.
	 */
	public static final long INVALID_INTERVAL = -1;
	/**
	 * Both interval markers are -1, and TimingValidator turns any other negative value into them.
	 * RegisteredSyncHandler.resume and suspend compare the maximum against the literal -1, so this
	 * value must stay -1.
	 */
	public static final int NO_MAXIMUM_INTERVAL_SET = -1;
	/**
	 * getMinimumSyncInterval returns this when no minimum applies, and getDelayBeforeNextSync then
	 * returns 0.
	 */
	public static final int NO_MINIMUM_INTERVAL_SET = -1;
	
	/**
	 * @return True if this handler sends to local cache, false if it sends to an external destination.
	 */
	public boolean isCached();
	
	/**
	 * @return The name of the handler.
	 */
	public String getHandlerName();
	
	/**
	 * @return The action of the handler.
	 */
	public String getHandlerAction();
	
	/**
	 * @return The priority of the handler.
	 */
	public int getPriority();
	
	/**
	 * @return The id of the blur sync activity for this handler, or null if this handler isn't a blur sync activity handler.
	 */
	public Integer getBlurSyncAppId();
	
	/**
	 * @return The data format for this handler.
	 */
	public String dataFormat();
	
	/**
	 * @return The data page size for this handler.
	 */
	public Integer pageSize();
	
	/**
	 * @return The extra data types for this handler.
	 */
	public List<String> getDataTypes();

	/**
	 * Sets the data types to be associated with this handler. This replaces the current data types.
	 * @param dataTypes The data types to filter this sync action with.
	 * @return True if the data types were set properly.
	 */
	public boolean setDataTypes(List<String> dataTypes);

	
	/**
	 * @return The amount of time in ms that has passed since the last successful sync.
	 * This is <code>INVALID_INTERVAL</code> if no such sync has occurred.
	 */
	public long getIntervalSinceLastSync();
	
	/**
	 * @return The minimum amount of time between successful sync requests.
	 */
	public int getMinimumSyncInterval();
	
	/**
	 * @return The wait time until the next sync can occur.  This value is 0 if the next sync
	 * request is allowed to sync immediately.
	 */
	public long getDelayBeforeNextSync();
	
	/**
	 * @return True if this handler is currently being synced, false otherwise.
	 */
	public boolean isBeingSynced();
	
	/**
	 * Call this to mark this handler as no longer being synced.  Additionally, if
	 * isSuccessful is true, then this takes note of the time of the sync so it
	 * can use it to calculate getDelayBeforeNextSync.
	 * This call is a complement to reportSyncStarting().
	 * @param isSuccessful True if the sync was successful, false otherwise.
	 */
	public void reportSyncDone(boolean isSuccessful);
	
	/**
	 * Call this to mark this handler as now being synced.
	 * This call is a complement to reportSyncDone().
	 */
	public void reportSyncStarting();
	
	/**
	 * @return True if this handler is suspended, false otherwise.
	 */
	public boolean isSuspended();
	
	/**
	 * Enables the handler to have a new sync session performed
	 */
	public void resume();
	
	/**
	 * Disables the handler to have a new sync session performed
	 */
	public void suspend();
	
	/**
	 * @return The backoff level this handler is currently associated with.
	 * This is not thread safe with increase / resetBackoffLevel().
	 */
	public int getBackoffLevel();
	
	/**
	 * Increases the backoff level for this handler.
	 */
	public int incrementBackoffLevel();
	
	/**
	 * Resets the backoff level for this handler.
	 */
	public void resetBackoffLevel();
}
