package com.motorola.blur.service.blur.sync.ws;

import com.motorola.blur.service.blur.sync.ws.types.ClientUpdateResponse;

/**
 * Per sync app access to server-to-client updates. An app registers, fetches updates starting from
 * the last anchor it applied, and after applying them acks the new anchor. The ack is what tells
 * the manager that older cached data can go. flushData discards an app's cached data, for example
 * when the client reports it as invalid. The instance comes from SyncWSFactory, and its calls are
 * relayed over binder by BlurSyncWSClient2.
 */
public interface ISyncUpdateManager {

    /**
     * Registers a sync app for server updates with the given priority. A lower priority value
     * gives this sync app precedence over others.
     * 
     * @param syncAppId Sync app id registering for server updates.
     * @param priority Priority of this sync app over other services requesting server updates.
     * Lower priority values have a higher precedence.
     * @return True if this sync app id was registered.
     */
    boolean register(int syncAppId, int priority);

    /**
     * Use to unregister as provider for server updates.
     * 
     * @param syncAppId Sync app id being unregistered.
     * @return True if this sync app was unregistered. False if there was an error.
     */
    boolean unregister(int syncAppId);

    /**
     * Handle a server push notification for the given sync app.
     * 
     * @param syncAppId Sync app id of the application to retrieve updates for.
     */
    void handlePush(int syncAppId);

    /**
     * Asks for the next batch of server updates available for the given anchor.
     * 
     * @param syncAppId App id of the application wanting a server update
     * @param lastClientAnchor The anchor last known by the client to represent the last change
     * applied in the app database
     * @return The server update response.
     */
    ClientUpdateResponse getServerUpdate(int syncAppId, long lastClientAnchor);

    /**
     * Asks for the next update available for the given anchor without batching.
     * 
     * @param syncAppId App id of the application wanting a server update
     * @param lastClientAnchor The anchor last known by the client to represent the last change
     * applied in the app database
     * @return The server update response.
     */
    ClientUpdateResponse getServerUpdateWithoutBatching(int syncAppId, long lastClientAnchor);

    /**
     * Call this when the client has applied the server updates up to the given anchor.
     * 
     * @param syncAppId The sync app id this is for.
     * @param newClientAnchor The new client anchor that reflects that the latest update data has
     * been applied to the client's database.
     */
    void ackClientAnchorChange(int syncAppId, long newClientAnchor);

    /**
     * Use to flush sync data for the given sync app id from the cache.
     * 
     * @param syncAppId The sync app id whose data is flushed.
     */
    void flushData(int syncAppId);

    /**
     * This allows the management of updates to flush the data cache.
     */
    public void flushAllData();

}
