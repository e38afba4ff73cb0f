package com.motorola.blur.service.blur.sync.engine;

import java.util.Collection;

/**
 * Allows registration of sync handlers with the delegate. This allows new handlers
 * to be added at runtime. 
 * 
 */
public interface ISyncRegistrar {
	
	/**
	 * Registers a blur handler and initializes it so it can be synced against blur.
	 * @param handlerName The humane id of the blur handler
	 * @param handlerAction The Android Intent action this handler uses
	 * @param blurSyncAppId A Blur GL App ID associated with this handler
	 * @param timingInfo A class containing a minimum and maximum polling interval for this handler.
	 * 		  Either of these can be set to -1 to specify not using them.
	 * @param priority A priority to use with this sync handler where lower priorities are
	 * 		  more important.
	 * @param pageSize The page size for batching this data.
	 * @param dataFormat The data format to request the data as.
	 * @param isCached True if this handler saves to cache, false if it doesn't.
	 * @return True if the handler was successfully set up.
	 */
	public boolean registerBlurHandler(String handlerName, String handlerAction, 
			Integer blurSyncAppId, SyncTimingInfo timingInfo, int priority, Integer pageSize, 
			String dataFormat, boolean isCached);
	
	/**
	 * Registers a non blur handler and initializes it so it can be synced.
	 * @param handlerName The humane id of the blur handler
	 * @param handlerAction The Android Intent action this handler uses
	 * @param timingInfo A class containing a minimum and maximum polling interval for this handler.
	 * 		  Either of these can be set to -1 to specify not using them.
	 * @param priority A priority to use with this sync handler where lower priorities are
	 * 		  more important.
	 * @return True if the handler was successfully set up.
	 */
	public boolean registerNonBlurHandler(String handlerName, String handlerAction, 
			SyncTimingInfo timingInfo, int priority);
	
	/**
	 * Unregisters (removes) a handler with the given action.
	 * @param action The id of the handler to remove.
	 * @return True if such a handler existed and is now removed, false otherwise.
	 */
	public boolean unregisterHandler(String action);
	
	/**
	 * Verifies whether a handler exists or not.
	 * @param action The identifier of the handler to check for.
	 * @return True if the handler is valid and is registered, false otherwise.
	 */
	public boolean containsHandler(String action);
	
	/**
	 * Gets a handler with a specific name.
	 * @param action The unique identifier of the handler
	 * @return A handler that matches the ID or null if no match.
	 */
	public IRegisteredSyncHandler getHandlerByName(String action);
	
	/**
	 * Gets a collection of handlers mapped to a data type.
	 * @param dataType The data type to filter with.
	 * @return All handlers that apply to this data type including general ones, or all ones if the dataType param is null.
	 */
	public Collection<IRegisteredSyncHandler> getHandlersMappedToDataType(String dataType);
	
	/**
	 * Gets all the registered handlers.
	 * @return An immutable collection of the registered handlers.
	 */
	public Collection<IRegisteredSyncHandler> getAllRegisteredHandlers();
	
	/**
	 * Associates a type with a handler, which will then only notify it about
	 * data with this type. Settings this for a general handler makes no changes.
	 * @param dataType The data type to associate with this handler.
	 */
	public void associateDataTypeWithHandler(String actionId, String dataType);
	
	/**
	 * Determines if a Blur sync handler with the given sync app id exists.
	 * @param blurSyncAppId The sync app id of the given handler.
	 * @return True if a match was found, false otherwise.
	 */
	public boolean containsBlurHandler(int blurSyncAppId);
	
	/**
	 * Gets the registered blur sync handler for the given blur sync app id.
	 * @param blurSyncAppId The blur sync app id of the given handler.
	 * @return A sync handler that matches the app id, or null if no match.
	 */
	public IRegisteredSyncHandler getBlurHandlerBySyncAppId(int blurSyncAppId);
	
	/**
	 * Gets all blur sync handlers.
	 * @return All the blur sync handlers.
	 */
	public Collection<IRegisteredSyncHandler> getAllBlurHandlers();
}
