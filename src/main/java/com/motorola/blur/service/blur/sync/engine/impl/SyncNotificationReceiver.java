package com.motorola.blur.service.blur.sync.engine.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.google.protobuf.TextFormat;
import com.google.protobuf.UninitializedMessageException;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.sync.engine.IController;
import com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler;
import com.motorola.blur.service.blur.sync.engine.ISyncRegistrar;
import com.motorola.blur.service.blur.sync.provider.BlurSyncActivityHelper;
import com.motorola.blur.service.blur.sync.ws.SyncWSFactory;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol;

import java.util.Collection;

/**
 * This class receives sync-related broadcasts, does any parsing and then submits
 * sync tasks to the sync controller.
 * 
 */
public class SyncNotificationReceiver extends BroadcastReceiver {
	
	private static final String TAG = "SncNtfctnRcvr";
	
	private Context m_context;
	private IController m_controller;
	private ISyncRegistrar m_registrar;
	private Handler m_handler;
	
	// The synchronized block is around the code that might complete that initialization,
	// so by putting volatile on this boolean, we can avoid needing to synchronize around
	// simple reads.
	private volatile boolean m_receiverIsInitialized = false;
	/**
	 * Never reset, not even by cleanup(), so handlers are asked to self-register at most once per
	 * instance.
	 */
	private volatile boolean m_sentBroadcastToRegister = false;
	
	private static final String REGISTRATION_ACTION = "com.motorola.blur.service.blur.Actions.BLUR_SYNC_REGISTRATION_BROADCAST";
	
	public SyncNotificationReceiver(Context context, IController controller, ISyncRegistrar registrar,
	        Handler handler) {
		m_context = context;
		m_controller = controller;
		m_registrar = registrar;
		m_handler = handler;
	}

	/**
	 * Runs once per instance: the same receiver object is registered for both filters, and the
	 * synchronized method plus the flags keep a repeated call from registering it twice or
	 * broadcasting twice.
	 */
	public synchronized void initialize() {
		try {
			if (!m_receiverIsInitialized) {
				// Create a filter for local change and register the receiver to listen for them
				IntentFilter localChangeFilter = new IntentFilter("com.motorola.blur.service.blur.Actions.LOCAL_CHANGE");
				// The wildcard makes a type part of the match, so an intent carrying no MIME type
				// is not delivered through this filter.
				localChangeFilter.addDataType("*/*");    // Grab any local change notification
				
				Log.v(TAG, "Creating a broadcast receiver to listen for local changes");
				BSUtils.registerReceiver(m_context, this, localChangeFilter, m_handler);
				
				// Create a filter for push requests and register the receiver to listen for them
				IntentFilter pushFilter = new IntentFilter("com.motorola.blur.service.blur.Actions.PUSH_ACTION");
				pushFilter.addDataType(String.format("com.motorola.blur.push.signal/%s",
						"Sync"));   // The data type is "com.motorola.blur.push.signal/Sync"
						
				Log.v(TAG, "Creating a broadcast receiver to listen for pushes");
				BSUtils.registerReceiver(m_context, this, pushFilter, m_handler);
				
				// We've finished creating and registering the receiver, so mark this as true
				m_receiverIsInitialized = true;				
			}
			
			if (!m_sentBroadcastToRegister) {
				// Reach out to the sync protocol handlers so they can self-register
				Log.v(TAG, "Broadcasting intent for sync protocol handlers to register with the sync engine.");
				BSUtils.sendBroadcast(m_context, new Intent(REGISTRATION_ACTION));
				
				// By itself, checking against this boolean would be okay, but we're already inside a lock,
				// so go ahead and make the update.
				m_sentBroadcastToRegister = true;
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Exception in trying to create a broadcast receiver to listen for sync notifications. ");
			Log.v(TAG, Log.getStackTraceString(e));
		}
	}
	
	/**
	 * A single unregister removes this receiver from both filters. Only the receiver flag is
	 * reset, so a later initialize() registers again but does not broadcast again.
	 */
	public void cleanup() {
		try {
			if (m_receiverIsInitialized) {
				// Unregister the receiver
				BSUtils.unregisterReceiver(m_context, this);
				
				// Receiver isn't initialized anymore
				m_receiverIsInitialized = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in trying to cleanup sync notification receiver.");
			Log.v(TAG, Log.getStackTraceString(e));
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			
			// Actions other than these two are ignored.
			if ("com.motorola.blur.service.blur.Actions.PUSH_ACTION".equals(action)) {
				String pushData = intent.getStringExtra("SyncAppId");

				// Do some sanity checking on the push data (is there any data, can the push data be parsed,
				// is the message truly initialized, does the message have a sync app id)
				if (pushData == null) {
					Log.e(TAG, "Sync push notification received with no data.  Dropping it.");
				}
				else {
					// If we're here, then we have push data.  Parse the message
					SyncWsProtocol.SyncPushData.Builder dataBuilder = SyncWsProtocol.SyncPushData.newBuilder();
					SyncWsProtocol.SyncPushData parsedPushData;
					try {
						// The extra is protobuf text format, not binary.
						TextFormat.merge(pushData, dataBuilder);
						// Throws UninitializedMessageException when a required field is missing,
						// which is handled separately from a syntax error.
						parsedPushData = dataBuilder.build();
					}
					// If we can't parse the message or it's invalid, log the error and drop the notification
					catch (TextFormat.ParseException pe){
						Log.e(TAG, "Sync push notification received, but could not parse the push data: " + pe.toString());
						// Returning drops only this notification; nothing has been queued yet.
						return;
					}
					catch (UninitializedMessageException ume) {
						Log.e(TAG, "Sync push notification received, but the push data is not a fully-initialized message: " + ume.toString());
						return;						
					}
					
					if (!parsedPushData.hasSyncAppId()) {
						Log.e(TAG, "Push request received, but there was no sync app id");
					}
					else {

						// A push is queued by sync app id, while a local change is queued by
						// handler name.
						int syncAppId = parsedPushData.getSyncAppId();

						BlurSyncActivityHelper.getInstance().addToLog("not",
						        "Push notification received for sync app id " + syncAppId, 10);
						
						// Let the update manager know it needs to set a flag
						SyncWSFactory.getInstance().getUpdateManager().handlePush(syncAppId);
						
						// Kick off the sync
						m_controller.enqueueSyncTask(syncAppId, true);						
					}					
				}
			}
			else if ("com.motorola.blur.service.blur.Actions.LOCAL_CHANGE".equals(action)) {
				// We can use the intent type to figure out which blur content provider or non-blur handler
				// has reported a local change
				String dataType = intent.getType();
				BlurSyncActivityHelper.getInstance().addToLog("not",
				        "Local change notification received for " + dataType, 10);
				
				// Are blur contacts sync enabled?
				String BLUR_CONTACTS_ALLOWED = "contacts/blur";
				// A missing value or anything other than "true" in any letter case leaves blur
				// contacts disabled.
				boolean syncBlurContacts = "true".equalsIgnoreCase(BlurServiceMother.getConfigValue(Configuration.SYNC_ENGINE_BLUR_CONTACTS_ON.dbName()));
				
				// Does this local change notification pertain to a sync type that is not supported?
				if (dataType.equalsIgnoreCase(BLUR_CONTACTS_ALLOWED) && !syncBlurContacts) {
					BlurSyncActivityHelper.getInstance().addToLog("not",
					        "Ignoring local change notification for " + dataType + ", syncBlurContacts=" + syncBlurContacts + ", syncType=" + BLUR_CONTACTS_ALLOWED, 10);
				}
				
				// Collect the handlers that care about this update.  Checking to be sure they're
				// non-null is important, because it is of course possible for a local change
				// to have occurred with a content provider that no sync handler has registered
				// with.
				else {
					Collection<IRegisteredSyncHandler> handlers = m_registrar.getHandlersMappedToDataType(dataType);
					// Null means no handler was ever associated with this type. A type whose
					// handlers have all unregistered gives an empty collection instead, so the
					// loop queues nothing.
					if (handlers != null) {
						for (IRegisteredSyncHandler handler : handlers) {
							Log.v(TAG, "Enqueueing sync task for " + handler.getHandlerName());
							// A handler associated with the same type more than once appears that
							// many times and is queued that many times.
							m_controller.enqueueSyncTask(handler.getHandlerName(), false);
						}					
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Unknown error in handling sync push request.");
			Log.v(TAG, Log.getStackTraceString(e));
		}
	}
	

}
