package com.motorola.blur.service.blur.sync.ws.impl;

import java.util.List;

/**
 * Per sync app cache of downloaded server updates, keyed by the base anchor each update was
 * fetched from. Registration gives each app a priority, where a lower value wins, and registering
 * an app twice returns false. Unregistering drops all of that app's entries. An entry is a
 * non-recoverable error if its status is non-zero or its extended status is non-null. Bad server
 * responses must still be reported as entries through the matching Entry.create, not dropped.
 * Moving the last client anchor forward makes cached data before it obsolete, and
 * flushOldCacheEntries removes data up to a given anchor. handlePush has a form that takes the
 * previous client anchor, letting the cache judge what is already held. getEmptyOrDirtyAppMetadata
 * lists the apps whose cache is empty or needs attention. Each IMetadata carries the last error
 * code, whether more server updates exist, and the newest cached anchor, which is boxed so it can
 * be null.
 */
public interface ISyncUpdateCache {

    /**
     * The sync update data for a sync app.
     */
    public static interface IEntry {

        /**
         * The id of the sync app requesting the update data.
         */
        public int getSyncAppId();

        /**
         * The anchor we sent to the server reflecting the last changes we've applied to our local
         * database.
         */
        public long getBaseAnchor();

        /**
         * Get a non-recoverable error message from the server for the sync app requesting the
         * update. Assume anything but NULL is this type of error.
         */
        public String getExtendedStatus();

        /**
         * The anchor the server sent to us reflecting the last change represented in the update
         * data.
         */
        public long getNewAnchor();

        /**
         * Get the non-recoverable status code in the server's response for the sync app requesting
         * an update. Assume anything but 0 is this type of error.
         */
        public int getStatus();

        /**
         * Get the data response from the server as an array of bytes.
         */
        public byte[] getUpdateData();

    }

    /**
     * Cached update state of a registered sync app.
     */
    public interface IMetadata {
        /**
         * Get the id for sync engine which owns the metadata
         * 
         * @return The id
         */
        public int getSyncAppId();

        /**
         * Get the priority for sync engine request
         * 
         * @return the priority
         */
        public int getPriority();

        /**
         * Get the last error code for the sync engine request
         * 
         * @return the error code
         */
        public int getErrorCode();

        /**
         * Is there data in cache
         * 
         * @return true if there is data
         */
        public boolean isDataInCache();

        /**
         * Get the estimate of the last update that has been synced
         * 
         * @return the anchor
         */
        public long getEstimatedLastClientAnchor();

        /**
         * Are there more updates to get
         * 
         * @return true if there are more updates
         */
        public boolean areMoreServerUpdates();

        /**
         * Get the newest update anchor we have in the cache
         * 
         * @return the anchor
         */
        public Long getNewestUpdateAnchorInCache();
    }

    /**
     * Get the cached update entry for a sync app starting at the given base anchor.
     * 
     * @param syncAppId The sync app id, which identifies who is requesting the update entry
     * @param baseAnchor The anchor the update starts from.
     * @return The entry that is being requested.
     */
    public IEntry getEntry(int syncAppId, long baseAnchor);

    /**
     * Handle a server push for the given sync app.
     * 
     * @param syncAppId The sync app the push is for.
     */
    public boolean handlePush(int syncAppId);

    /**
     * Handle a server push for the given sync app and the anchor of the previous update the
     * client applied.
     * 
     * @param syncAppId The sync app the push is for.
     * @param previousClientAnchor The anchor of the previous update the client applied.
     */
    public boolean handlePush(int syncAppId, long previousClientAnchor);

    /**
     * Returns true if there are more updates already downloaded from the last anchor point in
     * cache.
     * 
     * @param syncAppId The sync app id requesting the test
     * @param previousClientAnchor The anchor of the previous update the client successfully
     * applied.
     * @return True if the cache has other additional server update data already downloaded from the
     * given anchor.
     */
    public boolean areThereMoreServerUpdates(int syncAppId, long previousClientAnchor);

    /**
     * Tells the cache that the client has applied the updates up to the new last client anchor,
     * so cached update data before that anchor is no longer needed.
     * 
     * @param syncAppId The sync app the anchor is for.
     * @param newLastClientAnchor The new last client anchor.
     */
    public void changeLastClientAnchor(int syncAppId, long newLastClientAnchor);

    /**
     * Register the caching and handling of updates to a priority for a specific sync app id.
     * 
     * @param syncAppId Sync app to handle changes for.
     * @param priority Priority for caching sync updates. A lower value has higher precedence.
     * @return True for success, false if it already has been registered or if any other error has
     * occurred.
     */
    public boolean register(int syncAppId, int priority);

    /**
     * Remove caching and handling code. Remove all cached entries for the sync app id.
     */
    public boolean unregister(int syncAppId);

    /**
     * Report that the server returned no update for the sync app.
     * 
     * @param syncAppId The sync app that is reporting.
     */
    public boolean reportEmptyUpdate(int syncAppId);

    /**
     * Report a new server update entry for the sync app. Bad update responses should be wrapped
     * inside a new entry object using the matching Entry.create() method.
     * 
     * @param syncAppId The sync app that is reporting the update.
     * @param entry New server update entry.
     * @param updateAck Whether the report also acknowledges the update.
     */
    public boolean reportNewUpdate(int syncAppId, IEntry entry, boolean updateAck);

    /**
     * This is a test to see if the sync app id is still registered with the cache, that is,
     * whether unregister() has not been called for it yet.
     * 
     * @param syncAppId The application id to test for registration
     * @return True if the sync app was registered.
     */
    public boolean isRegistered(int syncAppId);

    /**
     * This allows the management of updates to flush this object data.
     */
    public void flushAll();

    /**
     * This allows the management of updates to flush the data for a specific sync engine
     * 
     * @param syncAppId the sync app id to flush
     */
    public void flushCacheEntries(int syncAppId);

    /**
     * This allows the flush of update data up to the a given anchor id
     * 
     * @param syncAppId the sync app id being flushed
     * @param anchor the anchor id to flush up to
     */
    public void flushOldCacheEntries(int syncAppId, long anchor);

    /**
     * Get the metadata of the sync apps whose cached update data is empty or needs attention.
     * 
     * @return The list of metadata for those sync apps.
     */
    public List<IMetadata> getEmptyOrDirtyAppMetadata();
}
