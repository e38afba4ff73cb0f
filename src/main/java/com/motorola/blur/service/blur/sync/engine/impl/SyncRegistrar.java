package com.motorola.blur.service.blur.sync.engine.impl;

import android.util.Log;

import com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler;
import com.motorola.blur.service.blur.sync.engine.ISyncRegistrar;
import com.motorola.blur.service.blur.sync.engine.SyncTimingInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Every handler is indexed by name in m_handlers; blur handlers are also indexed by sync app id in
 * m_blurHandlers and refer to the same object. Data types map to the registered handler objects.
 */
public class SyncRegistrar implements ISyncRegistrar {
	public final static String TAG = "SncRgstr";

	HashMap<Integer, IRegisteredSyncHandler> m_blurHandlers = new HashMap<Integer, IRegisteredSyncHandler>();
	HashMap<String, IRegisteredSyncHandler> m_handlers = new HashMap<String, IRegisteredSyncHandler>();
	
	MapToCollection<String, IRegisteredSyncHandler> m_dataTypeMap = new MapToCollection<String, IRegisteredSyncHandler>();
	
	public synchronized boolean containsBlurHandler(int syncAppId) {
		return m_blurHandlers.containsKey(syncAppId);
	}

	public synchronized boolean containsHandler(String handlerName) {
		return m_handlers.containsKey(handlerName);
	}

	/**
	 * Returns the live values view of the map rather than a copy, so later registrations show up
	 * in it.
	 */
	public synchronized Collection<IRegisteredSyncHandler> getAllBlurHandlers() {
		return m_blurHandlers.values();
	}
	
	public synchronized Collection<IRegisteredSyncHandler> getAllRegisteredHandlers() {
		return  m_handlers.values();
	}

	public synchronized IRegisteredSyncHandler getHandlerByName(String handlerName) {
		return m_handlers.get(handlerName);
	}
	
	public synchronized IRegisteredSyncHandler getBlurHandlerBySyncAppId(int syncAppId) {
		return m_blurHandlers.get(syncAppId);
	}
	
	/*
	 * Registers a blur handler under its name and its sync app id, then resumes it.
	 */
	public synchronized boolean registerBlurHandler(String handlerName, String handlerAction, 
			Integer syncAppId, SyncTimingInfo syncTimingInfo, int priority, Integer pageSize, 
			String dataFormat, boolean isCached)  {
		// Here's some parameter validation up front
		boolean result = false;
		// A rejected call leaves every map unchanged and returns false. Both the name and the sync
		// app id must be unused.
		if (handlerName == null || handlerAction == null || syncAppId == null) {
			Log.e(TAG, "Trying to register a blur handler with one or more null parameters.");
		}
		else if (m_handlers.containsKey(handlerName)) {
			Log.w(TAG, "Trying to register a blur handler with a handler name that is already registered: " + handlerName);			
		}
		else if (m_blurHandlers.containsKey(syncAppId)) {
			Log.w(TAG, "Trying to register a blur handler with a sync app id that is already registered: " + syncAppId);			
		}
		else {

			IRegisteredSyncHandler handler = new RegisteredSyncHandler(handlerName, handlerAction,
					syncAppId, syncTimingInfo, priority, pageSize, dataFormat, isCached);
			// Both indexes are filled before resume().
			m_handlers.put(handlerName, handler);
			m_blurHandlers.put(syncAppId, handler);
			handler.resume();
			
			result = true;
		}
		
		return result;
	}

	public synchronized boolean registerNonBlurHandler(String handlerName, String handlerAction, SyncTimingInfo syncTimingInfo, int priority) {
		boolean result = false;
		if (handlerName == null || handlerAction == null) {
			Log.e(TAG, "Trying to register a non blur handler with one or more null parameters.");			
		}
		else if (m_handlers.containsKey(handlerName)) {
			Log.w(TAG, "Trying to register a non-blur handler with a handler name that is already registered: " + handlerName);			
		}
		else {
			// A null sync app id is what makes unregisterHandler skip the blur index for this
			// handler.
			IRegisteredSyncHandler handler = new RegisteredSyncHandler(handlerName, handlerAction, null, syncTimingInfo, priority, null, null,false);
			m_handlers.put(handlerName, handler);
			handler.resume();
			result = true;
		}				
		return result;
	}

	public synchronized boolean unregisterHandler(String handlerName) {
		boolean result = false;
		if (handlerName == null) {
			Log.e(TAG, "Trying to unregister a handler with a null handler name.");			
		}
		else if (!m_handlers.containsKey(handlerName)) {
			Log.w(TAG, "Trying to unregister a handler name that isn't registered: " + handlerName);			
		}
		else {
			IRegisteredSyncHandler handler = m_handlers.get(handlerName);
			// Suspended first, then removed from all three indexes.
			handler.suspend();
			m_handlers.remove(handlerName);

			if (handler.getBlurSyncAppId() != null) { 
				m_blurHandlers.remove(handler.getBlurSyncAppId());
			}
			
			m_dataTypeMap.removeAllReferences(handler);
			
			result = true;
		}				
		return result;
	}
	
	public synchronized void associateDataTypeWithHandler(String dataType,
	        String handlerName) {
		// The handler must already be registered. A null or empty data type is ignored without a
		// log message.
		if (handlerName == null || !m_handlers.containsKey(handlerName)) {
			Log.w(TAG, "Trying to add dataType " + dataType + " to an unregistered handler " + handlerName);
		}
		else {
			if (dataType != null && dataType.length() != 0) {
				IRegisteredSyncHandler handler = m_handlers.get(handlerName);
				m_dataTypeMap.put(dataType, handler);
			}
		}
		
	}

	/**
	 * Not synchronized on the registrar; the map's own methods lock instead. Returns the stored
	 * list itself, or null for an unknown type.
	 */
	public Collection<IRegisteredSyncHandler> getHandlersMappedToDataType(String dataType) {
		return m_dataTypeMap.get(dataType);
	}
	
	
	/**
	 * This class lets us map a single key to multiple objects and add references to the same
	 * object under multiple keys.
	 * 
	 *
	 * @param <S> The type that is used to key into the map (this type will be key in the underlying map)
	 * @param <T> The type that actually gets stored in the underlying map.
	 */
	private static class MapToCollection<S, T> {
		private HashMap<S, Collection<T>> m_map;
		
		public MapToCollection() {
			m_map = new HashMap<S,Collection<T>>();
		}
		
		/**
		 * No duplicate check: the same value put twice under one key is stored twice.
		 */
		public synchronized void put (S key, T value) {
			if (!m_map.containsKey(key)) {
				// Add an entry for this key and insert the value as the first item in a collection
				LinkedList<T> value_list = new LinkedList<T>();
				value_list.add(value);
				m_map.put(key, value_list);
			}
			else {
				// Just add the new reference to the value to the collection already associated with the key
				m_map.get(key).add(value);
			}
		}
		
		public synchronized Collection<T> get(S key){
			return m_map.get(key);
		}
		
		public synchronized boolean containsKey(S key) {
			return m_map.containsKey(key);
		}
		
		/**
		 * Keys stay in the map even when their list becomes empty.
		 */
		public synchronized void removeAllReferences(T value) {
			// This is going to be rather slow, but should only be done when unregistering handlers.
			for (Collection<T> collection : m_map.values()) {
				if (collection != null && collection.contains(value)) {
					collection.remove(value);
				}
			}
		}
	}
}
