/*
 * Stores sync activity log entries in a size-capped SQLite table and exposes that table as a
 * content provider with one matched URI. insert writes each entry to logcat according to its level
 * and the sync configuration's thresholds. When persistent logging is enabled, it also stamps the
 * entry with the current time, truncates its details and stores it. If the database is full, it
 * deletes all but the newest rows and retries once. Every operation catches exceptions and returns
 * 0 or null instead of throwing, and URIs that don't match get the same result.
 */
package com.motorola.blur.service.blur.sync.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.sync.engine.ISyncConfiguration;
import com.motorola.blur.service.blur.sync.engine.SyncEngineFactory;

public class BlurSyncActivityProvider extends ContentProvider {
    
    private static final String LOG_TABLE_NAME = "sync_log";
    private static final String DB_FILENAME = "blur_sync_activity_log.db";
    private static final String TAG = "SyncActivityLog";
    
    private static final int ALL_LOG_ENTRIES = 1;
    private static final int DB_VERSION = 2;
    
    /**
     * Longer details are cut on insert; for example, a 300-character message keeps its first 128
     * characters.
     */
    private static final int MAX_DETAILS_SIZE_CHARS = 128;
    
    /**
     * 131072 bytes, applied through setMaximumSize so that an insert past the limit fails with
     * SQLiteFullException.
     */
    private static final int MAX_DB_SIZE_BYTES = 128 * 1024;
    
    // when the activity log is flushed due to a full database, keep the most
    // recent N records
    private static final int MAX_RECORDS_ON_FLUSH = 256;
    /**
     * Keeps only rows whose _id is above the current maximum minus 256. With a maximum _id of 1000
     * it deletes ids up to 744, leaving at most 256 rows, 745 through 1000.
     */
    private static final String DELETE_TO_FREE_SPACE = 
        "DELETE FROM " + LOG_TABLE_NAME + " WHERE " + 
        "_id" + 
        "<=(SELECT MAX(" + "_id" + ")-" + 
        MAX_RECORDS_ON_FLUSH + " FROM " + LOG_TABLE_NAME + ");";
    
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Only URIs matching this pattern map to ALL_LOG_ENTRIES. Any other URI gets NO_MATCH, so
        // each operation falls through and returns 0 or null.
        URI_MATCHER.addURI("com.motorola.blur.sync.activity", "log/", ALL_LOG_ENTRIES);
    }
    
    private SQLiteOpenHelper mDbHelper;
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        DatabaseHelper(Context context) {
            super(context, DB_FILENAME, null, DB_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + LOG_TABLE_NAME + " ("
                    + "_id" + " INTEGER PRIMARY KEY," + "date INTEGER,"
                    + "tag" + " TEXT,"
                    + "details" + " TEXT" + ");");
            
            // The limit set by setMaximumSize belongs to the open connection, not the file, which
            // is why onOpen sets it again on every open.
            db.setMaximumSize(MAX_DB_SIZE_BYTES);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards all stored entries and recreates the table; old rows are
            // not migrated.
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + LOG_TABLE_NAME);
                onCreate(db);
            }
        }
        
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            
            db.setMaximumSize(MAX_DB_SIZE_BYTES);
        }

    }
    
    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            int count = 0;
            
            switch (URI_MATCHER.match(uri)) {
            case ALL_LOG_ENTRIES:
                count = db.delete(LOG_TABLE_NAME, where, whereArgs);
                break;
            }
            
            return count;
        } catch (Exception e) {
            Log.e(TAG, "Unable to delete from sync activity db: " + Log.getStackTraceString(e));
        }
        
        return 0;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            long rowID = -1;
            Uri result = null;
            // The configuration is read on each insert, so changed thresholds apply from the next
            // entry on.
            ISyncConfiguration syncConfig = SyncEngineFactory.getInstance().getConfiguration();
            
            switch (URI_MATCHER.match(uri)) {
            case ALL_LOG_ENTRIES:
                // values is the caller's ContentValues and is changed in place: level is removed,
                // date is added and details may be replaced with a shorter value.
                String tag = values.getAsString("tag");
                String details = values.getAsString("details");
                Integer level = values.getAsInteger("level");
                // level is input only; sync_log has no such column.
                values.remove("level");

                // An entry without a tag or details is neither logged nor stored, and insert
                // returns null.
                if (null == tag || null == details)
                    break;
                if (null == level)
                    level = 5;
                
                // Log debug/info level entries if allowed
                if (level.intValue() >= syncConfig.getMinimumCheckinLevel()) {
                    // Entries at or above the check-in level go to logcat at info level. Entries
                    // below it but at or above the minimum log level go at verbose level, and
                    // lower ones are not logged. Whether an entry is stored does not depend on its
                    // level.
                    Log.i(TAG, tag + ":" + details);
                } else if (level.intValue() >= syncConfig.getMinimumLogLevel()) {
                    Log.v(TAG, tag + ":" + details);
                }
                
                if (syncConfig.isPersistentLoggingEnabled()) {
                    // truncate data to fit database
                    values.put("date", System.currentTimeMillis());
                    values.put("details",
                            details.substring(0, Math.min(MAX_DETAILS_SIZE_CHARS, details.length())));

                    try {
                        rowID = db.insertOrThrow(LOG_TABLE_NAME, "tag", values);
                    } catch (SQLiteFullException sqfe) {
                        Log.v(TAG, "Flushing all but the last " + MAX_RECORDS_ON_FLUSH + " entries from sync activity log.");
                        db.execSQL(DELETE_TO_FREE_SPACE);
                        // A second SQLiteFullException is not caught here; it reaches the outer
                        // catch, so insert returns null.
                        rowID = db.insertOrThrow(LOG_TABLE_NAME, "tag", values);
                    }
                }
                
                // When persistent logging is off, rowID stays -1, so the returned Uri ends in -1
                // even though nothing was stored.
                result = Uri.withAppendedPath(BlurSyncActivity.SyncLog.CONTENT_URI, Long.toString(rowID));
                break;
            }
            
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Unable to insert into sync activity db: " + e.toString());
            Log.v(TAG, Log.getStackTraceString(e));
        }
        
        return null;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            
            switch (URI_MATCHER.match(uri)) {
            case ALL_LOG_ENTRIES:
                return db.query(LOG_TABLE_NAME, projection, selection, selectionArgs, null, null,
                        sortOrder);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to query sync activity db: " + Log.getStackTraceString(e));
        }
        
        return null;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            int count = 0;
            
            switch (URI_MATCHER.match(uri)) {
            case ALL_LOG_ENTRIES:
                // Each update overwrites date with the current time, whatever date the caller
                // supplied.
                values.put("date", System.currentTimeMillis());
                count = db.update(LOG_TABLE_NAME, values, where, whereArgs);
                break;
            }
            
            return count;
        } catch (Exception e) {
            Log.e(TAG, "Unable to updatesync activity db: " + Log.getStackTraceString(e));
        }
        
        return 0;
    }
    
    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
        case ALL_LOG_ENTRIES:
            // Directory MIME type, since the only matched URI addresses the whole log rather than
            // a single row.
            return "vnd.android.cursor.dir/com.motorola.blur.sync.activity";
        }
        
        return null;
    }
}
