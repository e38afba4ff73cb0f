/*
 * SQLite store for the upgrade service: one row per package version in "packages", and a queue of
 * upgrade results waiting to be reported in "status". The package methods set and read a row's
 * state, dirty flag, status and info, and every update re-stamps the row's time in seconds.
 * setStatus takes the tracking id from the package in state Result and appends a row to "status".
 * get_status, remove_status and clear_status then drain that queue oldest first. All public
 * methods are synchronized on the helper, so calls from different threads run one at a time.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.motorola.blur.service.blur.upgrade.CusENV;
import com.motorola.blur.service.blur.upgrade.CusMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * The upgrade service's SQLite store. Table "packages" holds one package per device version with
 * its repository, state, whether the state's entry action is still to run ("dirty"), a status
 * text, the time of the last change (seconds), the metadata, the user's download flavour and a
 * tracking id. Table "status" holds upgrade results waiting to be reported to the server.
 */
final class CusAndroidDB extends SQLiteOpenHelper {

    private static final String TAG = "cUs";
    private static final String PACKAGES = "packages";
    private static final String STATUS = "status";

    CusAndroidDB(String dbPath, Context context) {
        // Schema version 1; raising it makes onUpgrade drop both tables.
        super(context, dbPath, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // version is the primary key, so a second insert of the same version fails rather than
        // adding a duplicate.
        db.execSQL("CREATE TABLE " + PACKAGES + " (version TEXT PRIMARY KEY, repository TEXT, state TEXT,"
                + " dirty INTEGER, status TEXT, time INTEGER, meta BLOB, info TEXT, tracking_id TEXT)");
        db.execSQL("CREATE TABLE " + STATUS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_version TEXT,"
                + " src_version TEXT, dest_version TEXT, repository TEXT, status TEXT, state TEXT, time INTEGER,"
                + " tracking_id TEXT, info TEXT, reporting_tag TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade throws away every package row and every unreported result before recreating
        // the empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + PACKAGES);
        db.execSQL("DROP TABLE IF EXISTS " + STATUS);
        onCreate(db);
    }

    private static long now() {
        // Seconds since the epoch, which is the unit of the time columns.
        return System.currentTimeMillis() / 1000;
    }

    /** Records a new package in state Notified, its entry action still to run. */
    synchronized boolean insert(String version, String repository, CusMetaData meta, String trackingID,
            String status) {
        ContentValues cv = new ContentValues();
        cv.put("version", version);
        cv.put("repository", repository);
        cv.put("state", CusENV.Database.PackageState.Notified.name());
        cv.put("dirty", 1);
        cv.put("status", status);
        cv.put("time", now());
        cv.put("meta", meta.getMetaDataAsArray());
        cv.put("tracking_id", trackingID);
        // insert returns -1 on failure, for example when the version is already stored, and this
        // method then returns false.
        return getWritableDatabase().insert(PACKAGES, null, cv) != -1;
    }

    private boolean update(String version, ContentValues cv) {
        // The time is stamped here, so every state change also records when it happened.
        cv.put("time", now());
        // Returns false when no row has that version, in which case nothing is written.
        return getWritableDatabase().update(PACKAGES, cv, "version=?", new String[] { version }) > 0;
    }

    /** Moves the package to state with its entry action still to run. */
    synchronized boolean setState(String version, CusENV.Database.PackageState state, String status) {
        ContentValues cv = new ContentValues();
        cv.put("state", state.name());
        cv.put("dirty", 1);
        cv.put("status", status);
        return update(version, cv);
    }

    /** Moves the package to state, saying whether its entry action is still to run, and sets info. */
    synchronized boolean setState(String version, CusENV.Database.PackageState state, boolean dirty, String info) {
        ContentValues cv = new ContentValues();
        cv.put("state", state.name());
        cv.put("dirty", dirty ? 1 : 0);
        // Unlike the other setState, this overload writes info and leaves the status column as it
        // was.
        cv.put("info", info);
        return update(version, cv);
    }

    /** Records the package as being in state with its entry action done. */
    synchronized boolean setVersionState(String version, CusENV.Database.PackageState state, String status) {
        ContentValues cv = new ContentValues();
        cv.put("state", state.name());
        // dirty 0 records that the state's entry action has already run, so it is not repeated.
        cv.put("dirty", 0);
        cv.put("status", status);
        return update(version, cv);
    }

    synchronized List<String> getVersions() {
        List<String> result = new ArrayList<String>();
        // There is no ORDER BY, so the order of the returned versions is not defined.
        Cursor c = getReadableDatabase().query(PACKAGES, new String[] { "version" }, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    synchronized CusENV.Database.Descriptor getDescription(String version) {
        // A null version returns null without touching the database.
        if (version == null) {
            return null;
        }
        Cursor c = getReadableDatabase().query(PACKAGES, new String[] { "version", "repository", "state", "dirty",
                "status", "time", "meta", "info" }, "version=?", new String[] { version }, null, null, null);
        try {
            // Because version is the primary key, there is at most one matching row.
            return c.moveToFirst() ? new Descriptor(c) : null;
        } finally {
            c.close();
        }
    }

    synchronized void remove(String version) {
        getWritableDatabase().delete(PACKAGES, "version=?", new String[] { version });
    }

    /**
     * Stores the result of the package of meta, taken from repository, as it ended in state with
     * status and info; the tracking id of the package in state Result is kept with it. deviceVersion is the version
     * the device runs when the result is known.
     */
    synchronized void setStatus(String deviceVersion, CusMetaData meta, String repository, String state,
            String status, String info) {
        String trackingID = null;
        // the package being ended is the one CusSM has just put in state Result
        Cursor c = getReadableDatabase().query(PACKAGES, new String[] { "tracking_id" }, "state=?",
                new String[] { CusENV.Database.PackageState.Result.name() }, null, null, null);
        try {
            if (c.moveToFirst()) {
                trackingID = c.getString(0);
            }
        } finally {
            c.close();
        }
        // The package's own tracking id wins. The metadata's id is used only when no package is in
        // Result or its tracking id is null. If several rows are in Result, the first one the
        // cursor returns is used.
        if (trackingID == null && meta.hasTrackingId()) {
            trackingID = meta.getTrackingId();
        }
        ContentValues cv = new ContentValues();
        cv.put("device_version", deviceVersion);
        cv.put("src_version", meta.getSrcVersion());
        cv.put("dest_version", meta.getDestVersion());
        cv.put("repository", repository);
        cv.put("status", status);
        cv.put("state", state);
        cv.put("time", now());
        cv.put("tracking_id", trackingID);
        cv.put("info", info);
        // The reporting tag is stored as null when the metadata has none.
        cv.put("reporting_tag", meta.hasReportingTag() ? meta.getReportingTag() : null);
        // A failed insert is only logged, and that result will never be reported.
        if (getWritableDatabase().insert(STATUS, null, cv) == -1) {
            Log.e(TAG, "CusAndroidDB.setStatus: could not store the result for " + deviceVersion);
        }
    }

    /** The oldest stored result, or null. */
    synchronized CusENV.Database.Status get_status() {
        // Ordered by _id with a limit of 1. AUTOINCREMENT ids only grow, so the lowest id is the
        // oldest result.
        Cursor c = getReadableDatabase().query(STATUS, null, null, null, null, null, "_id", "1");
        try {
            return c.moveToFirst() ? new Status(c) : null;
        } finally {
            c.close();
        }
    }

    synchronized void remove_status(int id) {
        // Deletes by the id that Status.getId returned, usually once that result has been
        // reported.
        getWritableDatabase().delete(STATUS, "_id=?", new String[] { Integer.toString(id) });
    }

    synchronized void clear_status() {
        // Drops every pending result, whether it was reported or not.
        getWritableDatabase().delete(STATUS, null, null);
    }

    /** A snapshot of one package row. */
    private static final class Descriptor implements CusENV.Database.Descriptor {
        /**
         * Fields are copied from the cursor in the constructor, so the snapshot stays valid after
         * the cursor is closed.
         */
        private final String version, repository, status, info;
        private final CusENV.Database.PackageState state;
        private final boolean dirty;
        private final int time;
        private final byte[] meta;

        /**
         * Columns are read by position and must follow the projection order in getDescription;
         * reordering one without the other mixes up the fields.
         */
        Descriptor(Cursor c) {
            version = c.getString(0);
            repository = c.getString(1);
            // valueOf throws IllegalArgumentException if the stored name is not a PackageState
            // constant, and the exception passes out of getDescription.
            state = CusENV.Database.PackageState.valueOf(c.getString(2));
            dirty = c.getInt(3) != 0;
            status = c.getString(4);
            // time is read as an int here, while the status row reads its time as a long.
            time = c.getInt(5);
            meta = c.getBlob(6);
            info = c.getString(7);
        }

        public boolean isDirty() {
            return dirty;
        }

        public String getRepository() {
            return repository;
        }

        public CusENV.Database.PackageState getState() {
            return state;
        }

        public String getStatus() {
            return status;
        }

        public String getVersion() {
            return version;
        }

        public int getTime() {
            return time;
        }

        public CusMetaData getMeta() {
            // Wraps the stored bytes again on every call.
            return CusMetaData.wrap(meta);
        }

        public String getInfo() {
            return info;
        }
    }

    /** A snapshot of one stored result. */
    private static final class Status implements CusENV.Database.Status {
        private final int id;
        private final String deviceVersion, srcVersion, destVersion, repository, status, state, trackingID, info,
                reportingTag;
        private final long time;

        Status(Cursor c) {
            // Columns are looked up by name because get_status selects all columns. A missing
            // column throws IllegalArgumentException.
            id = c.getInt(c.getColumnIndexOrThrow("_id"));
            deviceVersion = c.getString(c.getColumnIndexOrThrow("device_version"));
            srcVersion = c.getString(c.getColumnIndexOrThrow("src_version"));
            destVersion = c.getString(c.getColumnIndexOrThrow("dest_version"));
            repository = c.getString(c.getColumnIndexOrThrow("repository"));
            status = c.getString(c.getColumnIndexOrThrow("status"));
            state = c.getString(c.getColumnIndexOrThrow("state"));
            time = c.getLong(c.getColumnIndexOrThrow("time"));
            trackingID = c.getString(c.getColumnIndexOrThrow("tracking_id"));
            info = c.getString(c.getColumnIndexOrThrow("info"));
            reportingTag = c.getString(c.getColumnIndexOrThrow("reporting_tag"));
        }

        public String getDeviceVersion() {
            return deviceVersion;
        }

        public String getSrcVersion() {
            return srcVersion;
        }

        public String getDestVersion() {
            return destVersion;
        }

        public String getRepository() {
            return repository;
        }

        public String getStatus() {
            return status;
        }

        public String getState() {
            return state;
        }

        public long getTime() {
            return time;
        }

        public String getTrackingID() {
            return trackingID;
        }

        public String getInfo() {
            return info;
        }

        public String getReportingTag() {
            return reportingTag;
        }

        public int getId() {
            return id;
        }
    }
}
