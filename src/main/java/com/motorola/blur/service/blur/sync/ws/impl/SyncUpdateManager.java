/*
 * Serves server sync updates for a sync app id, answering from a local update cache when an entry
 * matches the caller's client anchor, and otherwise making one batched web-service call. On a
 * miss, a request creator builds a single batched protocol message that can hold the requested app
 * id plus every registered, empty-or-dirty app id with the same SSL setting. A callback turns each
 * web response into a queue element. The calling thread drains that queue, pairing elements with
 * app ids in request order. It returns the requested app id's response, caches the others and
 * forces a sync for each app id it cached. The public methods catch exceptions, log them and
 * return a default value instead of throwing.
 */
package com.motorola.blur.service.blur.sync.ws.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler;
import com.motorola.blur.service.blur.sync.engine.ISyncConfiguration;
import com.motorola.blur.service.blur.sync.engine.ISyncEngine;
import com.motorola.blur.service.blur.sync.engine.SyncEngineFactory;
import com.motorola.blur.service.blur.sync.provider.BlurSyncActivityHelper;
import com.motorola.blur.service.blur.sync.ws.BatchUpdateWS;
import com.motorola.blur.service.blur.sync.ws.ISyncUpdateManager;
import com.motorola.blur.service.blur.sync.ws.types.ClientUpdateResponse;
import com.motorola.blur.service.blur.ws.WSBase.WSRequestCallback;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol.SyncWSStatusCode;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol.WSBatchedUpdateRequest;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol.WSBatchedUpdateRequests;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol.WSUpdateResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Gets sync updates from the cloud, caching batched updates for other sync app ids.
 */
public class SyncUpdateManager implements ISyncUpdateManager {
    
    private static final String TAG = SyncUpdateManager.class.getSimpleName();
    
    /**
     * Written into every batched request message built by create().
     */
    private static final int MESSAGE_VERSION = 1;
    /**
     * Bounds each single poll of the response queue. The clock restarts after every element, so it
     * limits the gap between consecutive responses, not the length of the whole batch.
     */
    private static final int TIMEOUT_FOR_EACH_BATCH_ITEM_SECS = 120;
    /**
     * Shared update cache, used by every public method here and also read by the nested request
     * creator for its empty-or-dirty metadata.
     */
    private ISyncUpdateCache m_cache;
    
    /**
     * The loop flag in handleCacheMiss and the callback's return value both use these two
     * constants; STOP_NOW is simply false.
     */
    private static final boolean KEEP_GOING = true;
    private static final boolean STOP_NOW = !KEEP_GOING;
    
    
    public SyncUpdateManager(Context context) {
        m_cache = new SyncUpdateCache(context);
    }
    
    /**
     * Forwards the push to the cache. Any exception is logged and swallowed, so the caller never
     * sees a push failure.
     */
    @Override
    public void handlePush(int syncAppId) {
        try {
            m_cache.handlePush(syncAppId);
        } catch(Exception e) {
            Log.e(TAG, "Failed to handle push for app id " + syncAppId + ": "
                        + Log.getStackTraceString(e));
        }
    }
    
    /**
     * Records the new anchor first and then flushes the entries that the cache judges old relative
     * to that same anchor. A failure in either step is only logged.
     */
    @Override
    public void ackClientAnchorChange(int syncAppId, long newClientAnchor) {
        try {
            m_cache.changeLastClientAnchor(syncAppId, newClientAnchor);
            m_cache.flushOldCacheEntries(syncAppId, newClientAnchor);
        } catch(Exception e) {
            Log.e(TAG, "Failed to ack anchor change for app id " + syncAppId + ": "
                        + Log.getStackTraceString(e));
        }
    }
    
    /**
     * Clears the whole cache for all app ids; errors are logged, not thrown.
     */
    @Override
    public void flushAllData() {
        try {
            m_cache.flushAll();
        } catch(Exception e) {
            Log.e(TAG, "Failed to flush all data: "
                        + Log.getStackTraceString(e));
        }
    }
    
    /**
     * Drops cached entries for one app id only; errors are logged, not thrown.
     */
    @Override
    public void flushData(int syncAppId) {
        try {
            m_cache.flushCacheEntries(syncAppId);
        } catch (Exception e) {
            Log.e(TAG, "Failed to flush data for app id " + syncAppId + ": "
                        + Log.getStackTraceString(e));
        }
    }
    
    /**
     * Both public variants share the private overload and differ only in whether other app ids may
     * join the web call.
     */
    @Override
    public ClientUpdateResponse getServerUpdate(int syncAppId, long lastClientAnchor) {
        return getServerUpdate(syncAppId, lastClientAnchor, false);
    }
    
    @Override
    public ClientUpdateResponse getServerUpdateWithoutBatching(int syncAppId, long lastClientAnchor) {
        return getServerUpdate(syncAppId, lastClientAnchor, true);
    }
    
    /**
     * Picks one of three paths: the app id is not registered with the cache, it is registered and
     * an entry matches lastClientAnchor (hit), or it is registered with no match (miss after a
     * flush). Example: app 7 registered, cache holds an entry based at anchor 500, caller passes
     * 500, so this is a hit; passing 600 instead flushes app 7's entries and goes to the cloud.
     */
    private ClientUpdateResponse getServerUpdate(int syncAppId, long lastClientAnchor, boolean isBatchingProhibited) {
        ClientUpdateResponse response = null;
        
        try {
            
            // An app id unknown to the cache is passed as not cachable, so create() always puts it
            // into the batch directly.
            if(!m_cache.isRegistered(syncAppId)) {
                BlurSyncActivityHelper.getInstance().addToLog("prot", "Sync app id " + syncAppId
                        + " is not cached. Must make batching call to cloud.",
                        Log.VERBOSE);
                response = handleCacheMiss(syncAppId, lastClientAnchor, false, isBatchingProhibited);
            } else {
                //Change the last client anchor, so we can flush later old cache entries.
                m_cache.changeLastClientAnchor(syncAppId, lastClientAnchor);

                //Now, try to grab an update that matches the base client anchor.
                ISyncUpdateCache.IEntry entry = m_cache.getEntry(syncAppId, lastClientAnchor);
                if (entry != null) {
                    response = handleCacheHit(entry, syncAppId, lastClientAnchor);
                } else {
                    BlurSyncActivityHelper.getInstance().addToLog("prot", "Cache miss for sync app id "
                            + syncAppId + ". Must make batching call to cloud.",
                            Log.VERBOSE);
                    // Flushing leaves this app id with no cached data. With the cachable flag
                    // true, create() adds it directly only when batching is prohibited; otherwise
                    // it joins the batch only if the cache's empty-or-dirty metadata lists it.
                    m_cache.flushCacheEntries(syncAppId);
                    response = handleCacheMiss(syncAppId, lastClientAnchor, true, isBatchingProhibited);
                }
            }
        } catch(Exception e) {
            // Any exception on either path becomes an UnknownError response, so the caller never
            // receives null from this method.
            Log.e(TAG, "Uncaught error retrieving server update." );
            Log.v(TAG, Log.getStackTraceString(e));
            response = ClientUpdateResponse.create(ErrorCodes.UnknownError.toValue());
        }
        
        return response;
    }
    
    /**
     * Runs one batched web call and blocks the calling thread until the callback reports that the
     * batch is done, an error occurs or a poll times out. The response for syncAppId is returned.
     * If no element for it arrives, the result is the UnknownError default, possibly with an
     * extended status or the IOError set below.
     */
    private ClientUpdateResponse handleCacheMiss(int syncAppId, long anchor, boolean isRequestedHandlerCachable, boolean prohibitBatching) {
        /**
         * Update the cache of all un-cached app ids, whether or not they have pending local 
         * updates, that are the same http vs. https as the target app id. 
         */
        
        //Set a default error.
        ClientUpdateResponse requestedUpdateResponse = ClientUpdateResponse.create(ErrorCodes.UnknownError.toValue());
        // Only app ids whose SSL setting matches this one are added to the batch, because the
        // whole batch goes out as a single request built with this flag.
        boolean isSecure = SyncEngineFactory.getInstance().getConfiguration().doesBlurHandlerUseSSL(syncAppId);     
        
        BatchedUpdateRequestCreator requestCreator = new BatchedUpdateRequestCreator(syncAppId, anchor, isRequestedHandlerCachable, prohibitBatching, isSecure);
        
        // create() fails only when the requested handler is not registered. Then no web call is
        // made and the default UnknownError response is returned.
        boolean requestCreated = requestCreator.create();
        if(requestCreated) {
            // This list is in the same order as the requests inside the protocol message; the
            // response loop relies on that order to match responses to app ids.
            List<Integer> requestedAppIds = requestCreator.getAppIdsToBatch();
            
            Log.v(TAG, "Batching app ids: " + requestedAppIds + "; is secure: " + isSecure);
            WSBatchedUpdateRequests protocolRequests = requestCreator.getUpdateRequests();
            
            //Send to the cloud.
            BatchUpdateWS.Request wsRequest = new BatchUpdateWS.Request(protocolRequests, isSecure);
            
            boolean keepOnTruckin = KEEP_GOING;
            // The callback puts one element on this queue for each handleResponse call, and this
            // thread takes them off in order. The queue has no capacity limit, so put never blocks
            // the callback.
            LinkedBlockingQueue<QueueElement> queue = new LinkedBlockingQueue<QueueElement>();
            SyncWSCallback callback = new SyncWSCallback(queue); 
            
            BlurServiceMother.getWSBase().initiateRequest(wsRequest, callback);
            
            //Handle the response....
            ListIterator<Integer> appIdList = requestedAppIds.listIterator();
            do {
                QueueElement thisElement = null;
                try {
                    thisElement = queue.poll(TIMEOUT_FOR_EACH_BATCH_ITEM_SECS, TimeUnit.SECONDS);
                }
                catch(InterruptedException e) {
                    // Restores the interrupt flag that poll cleared, so code further up the stack
                    // can still see the interruption.
                    Thread.currentThread().interrupt();
                    Log.v(TAG, "Interrupted");
                    
                    //No message...just bail.
                    requestedUpdateResponse = ClientUpdateResponse.create(ErrorCodes.UnknownError.toValue());
                    keepOnTruckin = STOP_NOW;
                    break;
                }
                
                // A null from poll means 120 seconds passed with no element. IOError is set on
                // whatever response is current at that point, which includes the requested app's
                // own response if it had already arrived.
                if(thisElement == null) {
                    //Timed out.
                    requestedUpdateResponse.setStatus(ErrorCodes.IOError.toValue());
                    requestedUpdateResponse.setExtendedStatus("WS call timed out.");
                    keepOnTruckin = STOP_NOW;
                    break;
                }
                
                switch(thisElement.getStatus()) {
                    case OK_KEEP_GOING:
                        
                        ClientUpdateResponse thisResponse = thisElement.getUpdateResponse();
                        // Matching is positional. Example: for a batch of [7, 3, 9], the third OK
                        // element is treated as app 9's response, whatever sync app id the
                        // response itself carries.
                        int thisAppId = appIdList.next();
                        
                        // The requested app's response is handed back unchanged whatever its
                        // status, and it is never cached.
                        if(thisAppId == syncAppId) {
                          requestedUpdateResponse = thisResponse;
                        } else {
                            
                            // Responses built by the callback always carry ErrorCodes.None, so
                            // this branch guards against any other code.
                            if(thisResponse.getWSErrorCode() != ErrorCodes.None) {
                                Log.w(TAG, "Warning: Not caching a sync update due to WS call error.");
                            } else {                            
                            
                                if(thisResponse.getStatus() == SyncWSStatusCode.OK.getNumber()) {
                                
                                    //Cache the entry.
                                    Long thisChangesSinceAnchor = thisResponse.getChangesSinceAnchor();           
                                    Long thisCurrentServerAnchor = thisResponse.getCurrentServerAnchor();
                                    
                                    // The callback leaves an anchor null when the field is absent
                                    // or fails numeric conversion, so such a response cannot be
                                    // cached.
                                    if(thisChangesSinceAnchor == null || thisCurrentServerAnchor == null) {
                                        Log.e(TAG, "Update response received with null base anchor and/or null current server anchor.  Discarding and not caching." );
                                        Log.v(TAG, "sync app id: " + thisAppId);
                                        Log.v(TAG, "base anchor: " + thisChangesSinceAnchor + ", current server anchor: " + thisCurrentServerAnchor);
                                    } else {
                                    
                                        ISyncUpdateCache.IEntry entry;
                                        
                                        // Equal anchors mean the server has nothing new. Example:
                                        // base 500 and current 500 is recorded as an empty update,
                                        // and no entry is stored and no sync is forced.
                                        if(thisChangesSinceAnchor.equals(thisCurrentServerAnchor)) {
                                            
                                            //Hmm...just save this tidbit...client was already up to date.
                                            BlurSyncActivityHelper.getInstance().addToLog("prot", "Client sync app id "
                                                                                            + thisAppId + " is already up-to-date.",
                                                                                            Log.VERBOSE);
                                            m_cache.reportEmptyUpdate(thisAppId);
                                        } else {
                                            BlurSyncActivityHelper.getInstance().addToLog("prot", "Caching update for sync app id "
                                                                                            + thisAppId + " from anchor "
                                                                                            + thisChangesSinceAnchor + " to "
                                                                                            + thisCurrentServerAnchor + " and is_more " + thisResponse.getIsMore(),
                                                                                            Log.VERBOSE);
                                            // The Long anchors were checked non-null above, so
                                            // unboxing them here cannot throw.
                                            entry = Entry.create(   thisAppId, 
                                                                    thisResponse.getStatus(),
                                                                    thisResponse.getExtendedStatus(),
                                                                    thisResponse.getAppData(),
                                                                    (long)thisChangesSinceAnchor,
                                                                    (long)thisCurrentServerAnchor);
                                            
                                            // isMore is passed along so the cache can tell whether
                                            // further pages remain. A forced sync then lets the
                                            // app pick up the entry just cached.
                                            m_cache.reportNewUpdate(thisAppId, entry, thisResponse.getIsMore());
                                            enqueueSyncRequest(thisAppId);
                                        }
                                    }                                
                                } else if(thisResponse.getStatus() == SyncWSStatusCode.ERROR_SERVER_REQUESTS_RECOVERY.getNumber() ||
                                            thisResponse.getStatus() == SyncWSStatusCode.ERROR_CLIENT_ANCHOR_NOT_SUPPORTED.getNumber()) {
                                    
                                    BlurSyncActivityHelper.getInstance().addToLog("prot", "Caching update for sync app id "
                                                                                    + thisAppId + " that indicates that the server wants "
                                                                                    + (thisResponse.getStatus() == SyncWSStatusCode.ERROR_SERVER_REQUESTS_RECOVERY.getNumber()
                                                                                        ? "to be restored from the client data."
                                                                                        : "the client to reset."),
                                                                                    Log.VERBOSE);
                                                                        
                                    // These two statuses carry no data and no usable anchors, so
                                    // the entry stores null data and -1 anchors, and is reported
                                    // with isMore false.
                                    ISyncUpdateCache.IEntry entry = Entry.create(   thisAppId, 
                                                                                    thisResponse.getStatus(),
                                                                                    thisResponse.getExtendedStatus(),
                                                                                    null,   //no update data
                                                                                    -1L,    //placeholder anchor
                                                                                    -1L);   //placeholder anchor
                                    
                                    m_cache.reportNewUpdate(thisAppId, entry, false);
                                    enqueueSyncRequest(thisAppId);
                                    
                                } else {
                                    Log.w(TAG, "Warning: Not caching a sync update due to error.");
                                    Log.v(TAG, "Sync app id " + thisAppId);
                                    Log.v(TAG, "Status :" + thisResponse.getStatus());
                                    Log.v(TAG, "Extended status: " +  thisResponse.getExtendedStatus());
                                }
                            }
                        }
                        
                        //Keep on truckin....not finished yet.
                        keepOnTruckin = KEEP_GOING;
                        break;
                        
                    // The callback sends OK_DONE when a response has no body. Only this case
                    // broadcasts the batch-received intent.
                    case OK_DONE: 
                        //We're all done.
                        keepOnTruckin = STOP_NOW;
                        
                        BSUtils.sendBroadcast(SyncEngineFactory.getInstance().getContext(),
                                                new Intent("com.motorola.blur.service.blur.Actions.BLUR_SYNC_BATCH_UPDATE_RECEIVED"));
                        break;
                        
                    // A parse failure skips the element without advancing the app id iterator, and
                    // the loop goes on waiting for another element or a poll timeout.
                    case ERROR_LOCAL_GPB_PARSE:
                        keepOnTruckin = KEEP_GOING;
                        break;
                        
                    // Replaces the current response with a fresh one that carries only the
                    // web-service error code, discarding any requested-app data already received.
                    case ERROR_CRITICAL_WS:
                        //Use the latest (error) response code.
                        requestedUpdateResponse = ClientUpdateResponse.create(thisElement.getWSErrorCode().toValue());
                        keepOnTruckin = STOP_NOW;
                        break;
                    // Sets the extended status on whichever response is current, which may already
                    // be the requested app's real response.
                    case ERROR_CRITICAL_INTERNAL:
                        requestedUpdateResponse.setExtendedStatus("Unknown error in batching update ws call.");
                        keepOnTruckin = STOP_NOW;
                        break;
                    // Reached for ERROR_CRITICAL_UNKNOWN, which the callback sends when it throws
                    // an unexpected exception.
                    default:
                        keepOnTruckin = STOP_NOW;
                        requestedUpdateResponse.setExtendedStatus("Unknown error in handling batching update ws call.");
                        break;
                }
            } while(keepOnTruckin);
        }
        
        return requestedUpdateResponse;
    }
    
    /**
     * Asks the sync engine binder to sync the app id now. Failures are only logged, so one app's
     * failure does not stop the loop from processing the rest of the batch.
     */
    private void enqueueSyncRequest(int syncAppId) {
        ISyncEngine.Stub m_engine = SyncEngineFactory.getInstance().getSyncEngineBinder();
        
        try {
            m_engine.forceBlurSyncNow(syncAppId);
        } catch (Exception e ) {
            Log.e(TAG, "Unable to enqueue sync in response to cache data for sync app id :" + syncAppId);
            Log.v(TAG, Log.getStackTraceString(e));
        }
    }
    
    /**
     * Builds a success response from the cached entry after flushing the cache's older entries for
     * this anchor. is_more comes from the cache's view of newer entries after this entry's new
     * anchor, not from a flag stored in the entry.
     */
    private ClientUpdateResponse handleCacheHit(ISyncUpdateCache.IEntry entry, int syncAppId, long lastClientAnchor) {
        BlurSyncActivityHelper.getInstance().addToLog("prot", "Update cache hit for sync app id " + syncAppId, Log.WARN);
          m_cache.flushOldCacheEntries(syncAppId, lastClientAnchor);
          ClientUpdateResponse response = ClientUpdateResponse.create(ErrorCodes.None.toValue());
          response.setChangesSinceAnchor(entry.getBaseAnchor());
          response.setCurrentServerAnchor(entry.getNewAnchor());
          // Optional fields are copied only when present, so absent ones keep the defaults set by
          // ClientUpdateResponse.create.
          if(entry.getExtendedStatus() != null) {
              response.setExtendedStatus(entry.getExtendedStatus());
          }
          response.setStatus(entry.getStatus());
          if(entry.getUpdateData() != null) {
              response.setAppData(entry.getUpdateData());
          }
          
          boolean areMoreServerUpdates = m_cache.areThereMoreServerUpdates(syncAppId, entry.getNewAnchor());          
          response.setIsMore(areMoreServerUpdates);
          
          return response;
    }
    
    /**
     * Clears any cached entries first so the app id starts with an empty cache, then returns the
     * cache's registration result, or false on an exception.
     */
    @Override
    public boolean register(int syncAppId, int priority) {
        boolean result = false;
        try {
            m_cache.flushCacheEntries(syncAppId);
            result = m_cache.register(syncAppId, priority);
        } catch(Exception e) {
            Log.e(TAG, "Unable to register app id " + syncAppId + ": " + Log.getStackTraceString(e));
        }
        return result;
    }
    
    /**
     * Returns the cache's result, or false if it throws.
     */
    @Override
    public boolean unregister(int syncAppId) {
        boolean result = false;
        try {
            result = m_cache.unregister(syncAppId);
        } catch(Exception e) {
            Log.e(TAG, "Unable to unregister app id " + syncAppId + ": " + Log.getStackTraceString(e));
        }
        return result;
    }
    
    /**
     * Built once per cache miss. create() must succeed before either getter is used; until then
     * both getters log an error and return null.
     */
    private class BatchedUpdateRequestCreator {
        /**
         * Kept in the same order as the requests added to the protocol builder; handleCacheMiss
         * matches responses by this order.
         */
        private List<Integer> m_appIdsToBatch = new ArrayList<Integer>();
        private WSBatchedUpdateRequests m_protocolRequests;
        private int m_syncAppId;
        private long m_baseAnchor;
        private boolean m_isRequestedHandlerCachable;
        private boolean m_isBatchingProhibited;
        private boolean m_isSecure;
        /**
         * Set only when create() finds the requested handler registered; it is never reset
         * afterwards.
         */
        private boolean m_isCreated;
        
        public BatchedUpdateRequestCreator(int syncAppId, long baseAnchor, boolean isRequestedHandlerCachable, boolean prohibitBatching, boolean isSecure) {
            
            //Must have:
            m_syncAppId = syncAppId;
            m_baseAnchor = baseAnchor;
            
            //Optional:
            m_isRequestedHandlerCachable = isRequestedHandlerCachable;                  
            m_isBatchingProhibited = prohibitBatching;
            m_isSecure = isSecure;
            
        }
        
        public List<Integer> getAppIdsToBatch() {
            List<Integer> result;
            if(m_isCreated) {
                result = m_appIdsToBatch;
            } else {
                Log.e(TAG, "create() not invoked.");
                result = null;
            }
            return result;
        }
        
        public WSBatchedUpdateRequests getUpdateRequests(){
            WSBatchedUpdateRequests result;
            if(m_isCreated) {
                result = m_protocolRequests;
            } else {
                Log.e(TAG, "create() not invoked.");
                result = null;
            }
            return result;
        }
        
        /**
         * Returns false without building anything when the requested app id has no registered
         * handler. Otherwise it adds the requested app id if needed, then the SSL-matching
         * empty-or-dirty app ids, builds the message and marks the creator as created.
         */
        public boolean create() {
            IRegisteredSyncHandler requestedHandler = SyncEngineFactory.getInstance().getRegistrar().getBlurHandlerBySyncAppId(m_syncAppId);
            
            if(requestedHandler == null) {
                Log.w(TAG, "Trying to sync blur app id " + m_syncAppId + ", but it is not registered.");
            } else {
                    
                WSBatchedUpdateRequests.Builder protocolRequestsBuilder = WSBatchedUpdateRequests.newBuilder().setMessageVersion(MESSAGE_VERSION);
                
                // The requested app id is added directly when it is not cachable or when batching
                // is prohibited. With batching allowed and the app cachable, it can only enter
                // through the metadata loop below.
                if(!m_isRequestedHandlerCachable || m_isBatchingProhibited) {
                    //Make a request for the client-requested app id.
                    WSBatchedUpdateRequest.Builder appRequestBuilder = WSBatchedUpdateRequest.newBuilder();
                    // Page size and data format are set only when the handler supplies them;
                    // otherwise the protocol builder leaves those fields unset.
                    if(requestedHandler.pageSize() != null) {
                        appRequestBuilder.setPageSize(requestedHandler.pageSize());
                    }
                    // The requested app id asks for changes since the caller's own anchor.
                    appRequestBuilder.setSyncAnchor(m_baseAnchor);
                    appRequestBuilder.setSyncAppId(m_syncAppId);
                    if(requestedHandler.dataFormat() != null) {
                        appRequestBuilder.setSyncDataFormat(requestedHandler.dataFormat());
                    }
                    m_appIdsToBatch.add(Integer.valueOf(m_syncAppId));
                    protocolRequestsBuilder.addRequests(appRequestBuilder);        
                }
                
                // When batching is prohibited, the message holds only the requested app id.
                if(!m_isBatchingProhibited) {
                    
                    List<ISyncUpdateCache.IMetadata> metadataList = m_cache.getEmptyOrDirtyAppMetadata();
                    ISyncConfiguration config = SyncEngineFactory.getInstance().getConfiguration();
                    
                    for(ISyncUpdateCache.IMetadata metadata : metadataList) {
                        int thisAppId = metadata.getSyncAppId();
                        // App ids whose SSL setting differs from the requested one are skipped
                        // without logging.
                        if(m_isSecure == config.doesBlurHandlerUseSSL(thisAppId)) {
                            IRegisteredSyncHandler handler = SyncEngineFactory.getInstance().getRegistrar().getBlurHandlerBySyncAppId(thisAppId);
                            if(handler == null) {
                                Log.w(TAG, "Trying to sync blur app id " + thisAppId + ", but it is not registered.");
                            } else {
                                
                                //For the batch call, use the maximum anchor currently in the cache, rather than the last client anchor. 
                                
                                long anchor;
                                // Example: the client last acked 500 but the cache already holds
                                // updates up to 900, so the request asks from 900 and the server
                                // returns only changes beyond what is cached.
                                if(metadata.isDataInCache()) {
                                    anchor = (long)metadata.getNewestUpdateAnchorInCache();
                                } else {
                                    anchor = metadata.getEstimatedLastClientAnchor();
                                }
                                
                                WSBatchedUpdateRequest.Builder appRequestBuilder = WSBatchedUpdateRequest.newBuilder();
                                if(handler.pageSize() != null) {
                                    appRequestBuilder.setPageSize(handler.pageSize());
                                }
                                appRequestBuilder.setSyncAnchor(anchor);
                                appRequestBuilder.setSyncAppId(thisAppId);
                                if(handler.dataFormat() != null) {
                                    appRequestBuilder.setSyncDataFormat(handler.dataFormat());
                                }
                                m_appIdsToBatch.add(Integer.valueOf(thisAppId));
                                protocolRequestsBuilder.addRequests(appRequestBuilder);   
                            }
                        }
                    }
                }                
                // The message can end up with no requests when the requested app id is cachable
                // and no other app id qualifies.
                m_protocolRequests = protocolRequestsBuilder.build();
                
                m_isCreated = true;
            }
            
            return m_isCreated;            
        }
        
    }
    
    /**
     * One element is produced for each callback invocation, carrying the outcome status and, on
     * success, the parsed response.
     */
    private static class QueueElement {
        
        public QueueElement(Status status, ClientUpdateResponse response) {
            m_status = status;
            m_clientUpdateResponse = response;
        }
        
        /**
         * Used only for ERROR_CRITICAL_WS; elements built with the other constructor leave the
         * web-service error code null.
         */
        public QueueElement(Status status, ErrorCodes wsErrorCode, ClientUpdateResponse response) {
            m_status = status;
            m_wsErrorCode = wsErrorCode;
            m_clientUpdateResponse = response;
        }
        
        public Status getStatus() {
            return m_status;
        }
        
        public ClientUpdateResponse getUpdateResponse() {
            return m_clientUpdateResponse;
        }
        
        public ErrorCodes getWSErrorCode() {
            return m_wsErrorCode;
        }

        private Status m_status;
        private ClientUpdateResponse m_clientUpdateResponse;
        private ErrorCodes m_wsErrorCode;
        
        /**
         * OK_KEEP_GOING carries a parsed response and OK_DONE marks an empty body. The other
         * values mark failures and end the loop, except ERROR_LOCAL_GPB_PARSE, which the consumer
         * skips.
         */
        public static enum Status {
            OK_KEEP_GOING,
            OK_DONE,
            ERROR_CRITICAL_INTERNAL,
            ERROR_CRITICAL_WS,
            ERROR_CRITICAL_UNKNOWN,
            ERROR_LOCAL_GPB_PARSE
        }
    }
    
    /**
     * Receives each web response for a batch, turns it into a QueueElement, and always enqueues
     * one element per call in its finally block, including on early returns.
     */
    private static class SyncWSCallback implements WSRequestCallback {
        
        public SyncWSCallback(BlockingQueue<QueueElement> queue) {
            m_queue = queue;            
        }

        @Override
        public boolean handleResponse(WSResponse resp) {
            
            boolean returnValue = false;
            String defaultExtendedStatus = null;
            // Starts as an internal error and is replaced by whichever branch runs. The finally
            // block enqueues whatever value it holds last, so every exit path still delivers one
            // element.
            QueueElement fallback = new QueueElement(QueueElement.Status.ERROR_CRITICAL_INTERNAL, null);
            
            
            try {
                if(resp == null) {
                    Log.e(TAG, "Sync ws update request received null response from mother.  Aborting.");
                    returnValue = STOP_NOW;
                    fallback = new QueueElement(QueueElement.Status.ERROR_CRITICAL_INTERNAL, null);
                } else {

                    ErrorCodes errorCode = resp.getError();
                    // ResponseFinishedError is treated like success, so that response still goes
                    // on to the body check.
                    if(errorCode != ErrorCodes.None && errorCode != ErrorCodes.ResponseFinishedError) {
                        Log.v(TAG, "Sync batched ws update received error code " + errorCode + " from mother.  Aborting.");
                        returnValue = STOP_NOW;
                        fallback = new QueueElement(QueueElement.Status.ERROR_CRITICAL_WS, errorCode, null);
                        return returnValue;
                    }
                    
                    if (!(resp instanceof BatchUpdateWS.Response)) {
                        Log.e(TAG, "Response from mother isn't a BatchUpdateWS.Response object.");
                        returnValue = STOP_NOW;
                        fallback = new QueueElement(QueueElement.Status.ERROR_CRITICAL_INTERNAL, null);
                        return returnValue;
                    }
                    
                    BatchUpdateWS.Response updateResp = (BatchUpdateWS.Response) resp;
                    byte[] body = updateResp.getData();          
                    // A missing body signals the end of the batch and becomes OK_DONE.
                    if (body == null) {
                        //No body...we're done.
                        returnValue = STOP_NOW;
                        fallback = new QueueElement(QueueElement.Status.OK_DONE, null);
                        return returnValue;
                    }
                    
                    WSUpdateResponse protocolResponse = null;
                    try {
                        protocolResponse = WSUpdateResponse.parseFrom(body);
                    } catch(InvalidProtocolBufferException ie) {
                        Log.e(TAG, "The batched sync update ws call cannot parse an entity body as GPB.");
                        Log.v(TAG, Log.getStackTraceString(ie));
                        // Returns STOP_NOW to the web layer, while the consumer loop still treats
                        // this element as one to skip.
                        returnValue = STOP_NOW;
                        fallback = new QueueElement(QueueElement.Status.ERROR_LOCAL_GPB_PARSE, null);
                        return returnValue;
                    }
                    
                    // Every parsed response carries ErrorCodes.None; the server's own outcome goes
                    // into the status field.
                    ClientUpdateResponse result = ClientUpdateResponse.create(ErrorCodes.None.toValue());
                    result.setAppData(protocolResponse.hasAppData() && protocolResponse.getAppData() != null
                                        ? protocolResponse.getAppData().toByteArray()
                                        : null);
                    result.setStatus(protocolResponse.getStatus().getNumber());
                    
                    try {
                        // Converted with Long.valueOf. An absent field or a NumberFormatException
                        // leaves the anchor null, and the consumer then refuses to cache the
                        // response.
                        result.setChangesSinceAnchor(protocolResponse.hasChangesSinceAnchor() && protocolResponse.getChangesSinceAnchor() != null
                                                        ? Long.valueOf(protocolResponse.getChangesSinceAnchor())
                                                        : null);
                    } catch(NumberFormatException nfe) {
                        Log.e(TAG, "Update ws response had a non numeric changes-since anchor: " + protocolResponse.getChangesSinceAnchor());
                        result.setChangesSinceAnchor(null);
                    }
                    try {
                        result.setCurrentServerAnchor(protocolResponse.hasCurrentServerAnchor() && protocolResponse.getCurrentServerAnchor() != null
                                                        ? Long.valueOf(protocolResponse.getCurrentServerAnchor())
                                                        : null);
                    } catch(NumberFormatException nfe) {
                        Log.e(TAG, "Update ws response had a non numeric current-server anchor: " + protocolResponse.getCurrentServerAnchor());
                        result.setCurrentServerAnchor(null);
                    }
                    result.setDataFormat(protocolResponse.hasDataFormat()
                                            ? protocolResponse.getDataFormat()
                                            : null);
                    // defaultExtendedStatus is always null here, so an absent extended status
                    // stays null.
                    result.setExtendedStatus(protocolResponse.hasExtendedStatus()
                                                ? protocolResponse.getExtendedStatus()
                                                : defaultExtendedStatus);
                    // An absent is_more flag counts as false, meaning no further pages.
                    result.setIsMore(protocolResponse.hasIsMore()
                                        ? protocolResponse.getIsMore()
                                        : false);                    
                    // Stored on the response but not used for matching; the consumer matches
                    // responses by position instead.
                    result.setSyncAppId(protocolResponse.getSyncAppId());
                    
                    returnValue = KEEP_GOING;
                    fallback = new QueueElement(QueueElement.Status.OK_KEEP_GOING, result);
                    
                }
                
            } catch(Exception e) {
                Log.e(TAG, "Unknown error in handling sync batch update web response.");
                Log.v(TAG, Log.getStackTraceString(e));
                returnValue = STOP_NOW;
                fallback = new QueueElement(QueueElement.Status.ERROR_CRITICAL_UNKNOWN, null);
            } finally {
                //Always hand an element to the waiting caller.
                try {
                    // If this put is interrupted, no element is delivered for this response, and
                    // the consumer waits until its poll times out.
                    m_queue.put(fallback);
                }catch (InterruptedException e) {
                    Log.e(TAG, "Received unexpected interrupted exception in sync update ws callback.  No update response will be found for this entry.");
                    Log.v(TAG, Log.getStackTraceString(e));
                }
            }

            return returnValue;
        }
        
        BlockingQueue<QueueElement> m_queue;
    }
}
