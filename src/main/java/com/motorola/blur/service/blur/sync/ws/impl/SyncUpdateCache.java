/*
 * Keeps per-app sync updates in an SQLite database with two tables: a cache table that holds
 * update payloads keyed by sync app id and base anchor, and a metadata table with one row per
 * registered app id holding flags, priority and anchors. An app id must go through register before
 * metadata writes have any effect, since those writes are updates that match zero rows for unknown
 * ids. A typical cycle is: handlePush sets the server flag, getEmptyOrDirtyAppMetadata lists the
 * flagged or empty apps by priority, reportNewUpdate stores a payload and refreshes metadata,
 * getEntry reads it back, and flushOldCacheEntries prunes it. Most writes catch
 * SQLiteFullException, send a storage-full intent through StorageUtil and rethrow it. Every method
 * opens the writable database through one shared helper.
 */
package com.motorola.blur.service.blur.sync.ws.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.motorola.blur.util.os.StorageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ISyncUpdateCache with no in-memory state beyond the helper and context, so every
 * answer comes from a fresh database query.
 */
public class SyncUpdateCache implements ISyncUpdateCache {

    /**
     * Column names for the cache table, where each row is one stored update and its status, data
     * and anchors.
     */
    private interface CacheTable {
        static final String TABLE_NAME = "cache";
        static final String BASE_ANCHOR = "base_anchor";
        static final String DATA = "data";
        static final String EXTENDED_STATUS = "extended_status";
        static final String NEW_ANCHOR = "new_anchor";
        static final String STATUS = "status";
        static final String SYNC_APP_ID = "sync_app_id";
    }

    /**
     * Column names for the metadata table; register creates at most one row per sync app id
     * because it checks for an existing row before inserting.
     */
    private interface MetadataTable {
        static final String TABLE_NAME = "metadata";
        static final String ARE_MORE_SERVER_UPDATES = "are_more_server_updates";
        static final String NEWEST_ANCHOR_IN_CACHE = "newest_anchor_in_cache";
        static final String ESTIMATED_LAST_CLIENT_ANCHOR = "est_last_client_anchor";
        static final String IS_DATA_IN_CACHE = "is_data_in_cache";
        static final String PRIORITY = "priority";
        static final String SYNC_APP_ID = "sync_app_id";
    }

    private static final String TAG = "SncUpdtCache";

    private static final int DB_VERSION = 1;

    private static final String DB_FILENAME = "blur_sync_update_cache.db";

    /**
     * Selection strings use "?" placeholders, so callers pass the ids and anchors as string
     * arguments in the same order the placeholders appear.
     */
    private static final String WHERE_CACHE_SYNC_APP_ID_EQUALS =
            CacheTable.SYNC_APP_ID + "=?";

    /**
     * Strict less-than: a row whose base anchor equals the given anchor is kept.
     */
    private static final String WHERE_CACHE_SYNC_APP_ID_EQUALS_AND_ANCHOR_LESS_THAN =
            CacheTable.SYNC_APP_ID + "=? AND " + CacheTable.BASE_ANCHOR + "<?";

    private static final String WHERE_CACHE_SYNC_APP_ID_EQUALS_AND_BASE_ANCHOR_EQUALS =
            CacheTable.SYNC_APP_ID + "=? AND " + CacheTable.BASE_ANCHOR + "=?";

    private static final String WHERE_METADATA_SYNC_APP_ID_EQUALS =
            MetadataTable.SYNC_APP_ID + "=?";

    /**
     * Matches a metadata row when its server flag is nonzero or its data flag is zero; for example
     * flags (1,1) and (0,0) match, while (0,1) does not.
     */
    private static final String WHERE_METADATA_EMPTY_OR_DIRTY =
            MetadataTable.ARE_MORE_SERVER_UPDATES + "!=0 OR " +
            MetadataTable.IS_DATA_IN_CACHE + "=0";

    /**
     * Value holder built row by row in getEmptyOrDirtyAppMetadata and handed out through the
     * IMetadata interface.
     */
    private static class Metadata implements ISyncUpdateCache.IMetadata {
        boolean m_areMoreServerUpdates;
        long m_estimatedLastClientAnchor;
        Long m_newestAnchorInCache;
        int m_syncAppId;
        boolean m_isDataInCache;
        int m_priority;
        int m_errorCode;

        @Override
        public boolean areMoreServerUpdates() {
            return m_areMoreServerUpdates;
        }

        @Override
        public long getEstimatedLastClientAnchor() {
            return m_estimatedLastClientAnchor;
        }

        @Override
        public Long getNewestUpdateAnchorInCache() {
            return m_newestAnchorInCache;
        }

        @Override
        public int getSyncAppId() {
            return m_syncAppId;
        }

        @Override
        public boolean isDataInCache() {
            return m_isDataInCache;
        }

        @Override
        public int getPriority() {
            return m_priority;
        }

        @Override
        public int getErrorCode() {
            return m_errorCode;
        }
    }

    /**
     * Creates and versions the database file; SQLiteOpenHelper calls onCreate on first open and
     * onUpgrade when DB_VERSION is higher than the stored version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_FILENAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The status column defaults to 0 and is NOT NULL, so an insert without a status still
            // produces a valid row.
            db.execSQL("CREATE TABLE " + CacheTable.TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + CacheTable.BASE_ANCHOR + " INTEGER,"
                    + CacheTable.DATA + " BLOB,"
                    + CacheTable.EXTENDED_STATUS + " TEXT,"
                    + CacheTable.NEW_ANCHOR + " INTEGER,"
                    + CacheTable.STATUS + " INTEGER NOT NULL DEFAULT 0,"
                    + CacheTable.SYNC_APP_ID + " INTEGER"
                    + ");");

            // Both flags, the estimated client anchor and the priority default to 0, so a freshly
            // registered app starts with no server updates pending and no data cached, which
            // WHERE_METADATA_EMPTY_OR_DIRTY matches.
            db.execSQL("CREATE TABLE " + MetadataTable.TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + MetadataTable.ARE_MORE_SERVER_UPDATES
                            + " INTEGER NOT NULL DEFAULT 0,"
                    + MetadataTable.ESTIMATED_LAST_CLIENT_ANCHOR
                            + " INTEGER NOT NULL DEFAULT 0,"
                    + MetadataTable.IS_DATA_IN_CACHE
                            + " INTEGER NOT NULL DEFAULT 0,"
                    + MetadataTable.NEWEST_ANCHOR_IN_CACHE
                            + " INTEGER,"
                    + MetadataTable.PRIORITY
                            + " INTEGER NOT NULL DEFAULT 0,"
                    + MetadataTable.SYNC_APP_ID
                            + " INTEGER"
                    + ");");

        }

        /**
         * Drops both tables and rebuilds them, so any version change discards every cached update
         * and every registration.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + CacheTable.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + MetadataTable.TABLE_NAME);
            onCreate(db);
        }
    }

    private final DatabaseHelper m_helper;
    private final Context m_context;

    /**
     * Closes the helper's database when this instance becomes unreachable and its guardian object
     * is finalized.
     */
    @SuppressWarnings("unused")
    private final Object finalizerGuardian = new Object() {
        @Override
        protected void finalize() throws Throwable {
            m_helper.close();
        }
    };

    public SyncUpdateCache(Context context) {
        m_helper = new DatabaseHelper(context);
        m_context = context;
    }

    /**
     * Returns true when the app's metadata flag is set; otherwise it checks the cache for a row
     * whose base anchor equals beyondThisAnchor, so with the flag at 0 and a cached row based on
     * anchor 7, a call with 7 returns true and a call with 8 returns false.
     */
    public boolean areThereMoreServerUpdates(int syncAppId, long beyondThisAnchor) {

        SQLiteDatabase db = m_helper.getWritableDatabase();
        Cursor cursor = null;

        try {

            cursor = db.query(MetadataTable.TABLE_NAME, null,
                              WHERE_METADATA_SYNC_APP_ID_EQUALS,
                              new String[] { Integer.toString(syncAppId) },
                              null, null, null);

            // The metadata query is expected to return the app's registration row before the flag
            // column is read.
            cursor.moveToFirst();
            boolean value = cursor.getInt(
                    cursor.getColumnIndexOrThrow(MetadataTable.ARE_MORE_SERVER_UPDATES))
                            != 0;

            if (value) {
                return true;
            }

            // close and reuse cursor
            cursor.close();

            // otherwise there are more updates if the cache holds one based on this anchor
            cursor = db.query(CacheTable.TABLE_NAME,
                              new String[] {
                CacheTable.SYNC_APP_ID, CacheTable.BASE_ANCHOR
            },
                              WHERE_CACHE_SYNC_APP_ID_EQUALS_AND_BASE_ANCHOR_EQUALS,
                              new String[] {
                Integer.toString(syncAppId),
                Long.toString(beyondThisAnchor)
            },
                              null, null, null);

            if (cursor.moveToFirst()) {
                return true;
            }

            return false;
        } finally {
            // The finally block closes whichever cursor is current, covering the early return
            // after the first query and both outcomes of the second.
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * An app counts as registered exactly when a metadata row with its id exists.
     */
    public boolean isRegistered(int syncAppId) {

        SQLiteDatabase db = m_helper.getWritableDatabase();
        Cursor cursor = null;

        try {

            cursor = db.query(MetadataTable.TABLE_NAME, null,
                              WHERE_METADATA_SYNC_APP_ID_EQUALS,
                              new String[] { Integer.toString(syncAppId) },
                              null, null, null);

            boolean result = cursor.moveToFirst();
            return result;

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

    }

    /**
     * Updates only the metadata row of this id; for an unregistered id zero rows change and
     * nothing else happens.
     */
    public void changeLastClientAnchor(int syncAppId,
                                                 long newAnchor) {

        SQLiteDatabase db = m_helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MetadataTable.ESTIMATED_LAST_CLIENT_ANCHOR, newAnchor);

        try {
            db.update(MetadataTable.TABLE_NAME, values,
                      WHERE_METADATA_SYNC_APP_ID_EQUALS,
                      new String[] { Integer.toString(syncAppId) });
        } catch (SQLiteFullException se) {
            StorageUtil.sendStorageFullIntent(m_context);
            throw se;
        }
    }

    /**
     * Empties both tables, so afterwards every app id must call register again before its metadata
     * writes take effect.
     */
    public void flushAll() {

        SQLiteDatabase db = m_helper.getWritableDatabase();

        try {
            db.delete(MetadataTable.TABLE_NAME, null, null);
            db.delete(CacheTable.TABLE_NAME, null, null);
        } catch (SQLiteFullException se) {
            StorageUtil.sendStorageFullIntent(m_context);
            throw se;
        }
    }

    /**
     * Deletes every cached update for the app and then clears its data flag; the flag update runs
     * only if the delete did not throw.
     */
    public void flushCacheEntries(int syncAppId) {
        SQLiteDatabase db = m_helper.getWritableDatabase();

        try {
            db.delete(CacheTable.TABLE_NAME, WHERE_CACHE_SYNC_APP_ID_EQUALS,
                new String[] { Integer.toString(syncAppId) });
        } catch (SQLiteFullException se) {
            StorageUtil.sendStorageFullIntent(m_context);
            throw se;
        }
        setIsDataInCache(syncAppId, false);
    }

    /**
     * Deletes the app's cached rows whose base anchor is below the given anchor; with rows based
     * on 5, 8 and 12 and a limit of 10, rows 5 and 8 go and 12 stays.
     */
    public void flushOldCacheEntries(int syncAppId, long lessThanThisAnchor) {

        SQLiteDatabase db = m_helper.getWritableDatabase();

        try {
            db.delete(CacheTable.TABLE_NAME,
                      WHERE_CACHE_SYNC_APP_ID_EQUALS_AND_ANCHOR_LESS_THAN,
                      new String[] { Integer.toString(syncAppId), Long.toString(lessThanThisAnchor) });

        } catch (SQLiteFullException se) {
            StorageUtil.sendStorageFullIntent(m_context);
            throw se;
        }

        // Recomputes the data flag from what is left, so in the example above it stays 1, and it
        // becomes 0 only when no rows remain.
        setIsDataInCache(syncAppId, areCacheEntries(syncAppId));
    }

    /**
     * True when at least one cache row exists for the app id.
     */
    private boolean areCacheEntries(int syncAppId) {

        SQLiteDatabase db = m_helper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CacheTable.TABLE_NAME, null,
                              WHERE_CACHE_SYNC_APP_ID_EQUALS,
                              new String[] { Integer.toString(syncAppId) },
                              null, null, null);

            boolean result = cursor.moveToFirst();
            return result;

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Stores the boolean as 1 or 0 to match the integer column that the metadata selection
     * compares against 0.
     */
    private void setIsDataInCache(int syncAppId, boolean value) {
        SQLiteDatabase db = m_helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MetadataTable.IS_DATA_IN_CACHE, value ? 1 : 0);

        try {
            db.update(MetadataTable.TABLE_NAME, values,
                      WHERE_METADATA_SYNC_APP_ID_EQUALS,
                      new String[] { Integer.toString(syncAppId) });
        } catch (SQLiteFullException se) {
            StorageUtil.sendStorageFullIntent(m_context);
            throw se;
        }
    }

    /**
     * Builds one Metadata per matching row, ordered by priority from highest to lowest; returns an
     * empty list when no row matches.
     */
    public List<ISyncUpdateCache.IMetadata> getEmptyOrDirtyAppMetadata() {

        Cursor cursor = null;
        SQLiteDatabase db = m_helper.getWritableDatabase();

        List<ISyncUpdateCache.IMetadata> metadataList = new ArrayList<IMetadata>();

        try {

            cursor = db.query(MetadataTable.TABLE_NAME, null,
                              WHERE_METADATA_EMPTY_OR_DIRTY,
                              null,
                              null, null, MetadataTable.PRIORITY + " DESC");

            // moveToFirst guards the do-while so an empty cursor adds nothing and the loop body
            // runs once per row.
            if (cursor.moveToFirst()) do {

                Metadata metadata = new Metadata();
                metadata.m_areMoreServerUpdates =
                        cursor.getInt(cursor
                                            .getColumnIndexOrThrow(MetadataTable.ARE_MORE_SERVER_UPDATES))
                                !=
                                0;
                metadata.m_estimatedLastClientAnchor =
                        cursor.getLong(cursor
                                               .getColumnIndexOrThrow(MetadataTable.ESTIMATED_LAST_CLIENT_ANCHOR));
                metadata.m_isDataInCache =
                        cursor.getInt(cursor
                                      .getColumnIndexOrThrow(MetadataTable.IS_DATA_IN_CACHE))
                                !=
                                0;
                metadata.m_newestAnchorInCache =
                        cursor.getLong(cursor
                                            .getColumnIndexOrThrow(MetadataTable.NEWEST_ANCHOR_IN_CACHE));
                metadata.m_priority =
                        cursor.getInt(cursor
                                      .getColumnIndexOrThrow(MetadataTable.PRIORITY));
                metadata.m_syncAppId =
                        cursor.getInt(cursor
                                      .getColumnIndexOrThrow(MetadataTable.SYNC_APP_ID));

                metadataList.add(metadata);

            } while (cursor.moveToNext());

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return metadataList;
    }

    /**
     * Looks up the cached update for the exact pair of app id and base anchor and returns null
     * when none is stored.
     */
    public ISyncUpdateCache.IEntry
    getEntry(int syncAppId, long baseAnchor) {

        SQLiteDatabase db = m_helper.getWritableDatabase();

        Cursor cursor = null;

        try {

            cursor = db.query(CacheTable.TABLE_NAME, null,
                              WHERE_CACHE_SYNC_APP_ID_EQUALS_AND_BASE_ANCHOR_EQUALS,
                              new String[] { Integer.toString(syncAppId), Long.toString(baseAnchor) },
                              null, null, null);

            // With more than one matching row, only the first row the query returns is used.
            if (!cursor.moveToFirst()) {
                return null;
            }

            int status =
                    cursor.getInt(cursor
                                        .getColumnIndexOrThrow(CacheTable.STATUS));
            String extendedStatus =
                    cursor.getString(cursor
                            .getColumnIndexOrThrow(CacheTable.EXTENDED_STATUS));
            byte[] data =
                    cursor.getBlob(cursor
                                           .getColumnIndexOrThrow(CacheTable.DATA));
            long newAnchor =
                    cursor.getLong(cursor
                                           .getColumnIndexOrThrow(CacheTable.NEW_ANCHOR));

            // The base anchor comes from the argument rather than the row, which is the same value
            // because the query matched on it.
            return Entry.create(syncAppId, status, extendedStatus, data, baseAnchor, newAnchor);

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Marks the app as having server updates; returns true only when exactly one metadata row
     * changed, so an unregistered id gives false.
     */
    @Override
    public boolean handlePush(int syncAppId) {
        SQLiteDatabase db = m_helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MetadataTable.ARE_MORE_SERVER_UPDATES, 1);

        try {
            return 1 == db.update(MetadataTable.TABLE_NAME, values,
                    WHERE_METADATA_SYNC_APP_ID_EQUALS,
                    new String[] { Integer.toString(syncAppId) });
        } catch (SQLiteFullException se) {
            StorageUtil.sendStorageFullIntent(m_context);
            throw se;
        }
    }

    /**
     * Like handlePush(int), but ignores a push whose anchor equals the newest anchor already
     * cached, and returns false for an unregistered id without writing.
     */
    public boolean handlePush(int syncAppId, long pushAnchor) {

        SQLiteDatabase db = m_helper.getWritableDatabase();

        Cursor cursor = null;

        try {

            cursor = db.query(MetadataTable.TABLE_NAME, null,
                              WHERE_METADATA_SYNC_APP_ID_EQUALS,
                              new String[] { Integer.toString(syncAppId) },
                              null, null, null);

            if (!cursor.moveToFirst()) {
                Log.e(TAG, "Received a push notification for a sync app id that is not registered with the cache: " + syncAppId);
                return false;
            }

            int columnIndex = cursor.getColumnIndexOrThrow(MetadataTable.NEWEST_ANCHOR_IN_CACHE);
            // Before any reportNewUpdate the newest-anchor column is null, so a push for a newly
            // registered app always reaches the flag update.
            if (!cursor.isNull(columnIndex)) {

                long cacheAnchor = cursor.getLong(columnIndex);

                // For example, with newest cached anchor 42, a push at 42 is dropped while a push
                // at 43 sets the flag.
                if (cacheAnchor == pushAnchor) {
                    Log.v(TAG, "Received push for the following app id, but the cache already has this update: " + syncAppId);
                    return false;
                }

            }

            // Delegates the write while the first cursor is still open; the finally block closes
            // it afterwards.
            return handlePush(syncAppId);

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Idempotent: an existing registration returns true without changing its priority.
     */
    public boolean
    register(int syncAppId, int priority) {

        SQLiteDatabase db = m_helper.getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(MetadataTable.TABLE_NAME, null,
                              WHERE_METADATA_SYNC_APP_ID_EQUALS,
                              new String[] { Integer.toString(syncAppId) },
                              null, null, null);

            if (cursor.moveToFirst()) {
                Log.v(TAG, "This sync app id already registered with cache: " + syncAppId);
                return true;
            }

            // clear any old data we might have cached before
            flushCacheEntries(syncAppId);

            ContentValues values = new ContentValues();
            values.put(MetadataTable.PRIORITY, priority);
            values.put(MetadataTable.SYNC_APP_ID, syncAppId);

            // insert returns the new row id, or -1 on failure, so a positive id means the
            // registration was stored.
            return (db.insert(MetadataTable.TABLE_NAME, MetadataTable.SYNC_APP_ID, values) > 0);
        } catch (SQLiteFullException se) {
            StorageUtil.sendStorageFullIntent(m_context);
            throw se;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Removes the app's cached updates and its metadata row; returns true only when a metadata row
     * was deleted.
     */
    public boolean
    unregister(int syncAppId) {

        // delete all entries from the cache as well
        flushCacheEntries(syncAppId);

        SQLiteDatabase db = m_helper.getWritableDatabase();

        // Unlike the other writes, this delete does not catch SQLiteFullException.
        int rows = db.delete(MetadataTable.TABLE_NAME, WHERE_METADATA_SYNC_APP_ID_EQUALS,
                             new String[] { Integer.toString(syncAppId) });

        return 0 < rows;
    }

    /**
     * Stores one update and refreshes the app's metadata in a single transaction, so readers never
     * see the new row without the matching flags and anchor.
     */
    public boolean
    reportNewUpdate(int syncAppId, ISyncUpdateCache.IEntry entry, boolean areMoreServerUpdates) {

        ContentValues cacheValues = new ContentValues();
        cacheValues.put(CacheTable.BASE_ANCHOR, entry.getBaseAnchor());
        cacheValues.put(CacheTable.DATA, entry.getUpdateData());
        cacheValues.put(CacheTable.EXTENDED_STATUS, entry.getExtendedStatus());
        cacheValues.put(CacheTable.NEW_ANCHOR, entry.getNewAnchor());
        cacheValues.put(CacheTable.STATUS, entry.getStatus());
        cacheValues.put(CacheTable.SYNC_APP_ID, syncAppId);

        ContentValues metadataValues = new ContentValues();
        metadataValues.put(MetadataTable.ARE_MORE_SERVER_UPDATES,
                           areMoreServerUpdates ? 1 : 0);
        metadataValues.put(MetadataTable.IS_DATA_IN_CACHE, 1);
        // The newest anchor recorded is the entry's new anchor, which the two-argument handlePush
        // compares pushes against.
        metadataValues.put(MetadataTable.NEWEST_ANCHOR_IN_CACHE, entry
                .getNewAnchor());

        SQLiteDatabase db = m_helper.getWritableDatabase();

        try {
            db.beginTransaction();
            db.insert(CacheTable.TABLE_NAME, CacheTable.EXTENDED_STATUS, cacheValues);
            db.update(MetadataTable.TABLE_NAME, metadataValues, WHERE_METADATA_SYNC_APP_ID_EQUALS,
                      new String[] { Integer.toString(syncAppId) });
            // Reached only when both writes returned, so a thrown exception leaves the transaction
            // unmarked as successful.
            db.setTransactionSuccessful();
        } catch (SQLiteFullException se) {
            StorageUtil.sendStorageFullIntent(m_context);
            throw se;
        } finally {
            // Ends the transaction in finally so it is closed on both success and failure.
            StorageUtil.endTransaction(db, m_context);
        }

        // Returns true whenever no exception escaped, even if the metadata update matched no row.
        return true;
    }

    /**
     * Clears only the server flag; cached rows, the data flag and the newest anchor stay as they
     * were, and true is returned even for an unregistered id.
     */
    @Override
    public boolean reportEmptyUpdate(int syncAppId) {

        ContentValues metadataValues = new ContentValues();
        metadataValues.put(MetadataTable.ARE_MORE_SERVER_UPDATES, 0);

        SQLiteDatabase db = m_helper.getWritableDatabase();

        try {
            db.update(MetadataTable.TABLE_NAME, metadataValues,
                      WHERE_METADATA_SYNC_APP_ID_EQUALS,
                      new String[] { Integer.toString(syncAppId) });
            return true;
        } catch (SQLiteFullException se) {
            StorageUtil.sendStorageFullIntent(m_context);
            throw se;
        }
    }

}
