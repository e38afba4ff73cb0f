/*
 * Exposes a SQLite store of pushed notifications and app registrations through three URIs:
 * notifications, registration and cleanup. Callers are split by an access code that
 * `generateAccessCode` creates and `resetAccessCode` clears. A caller whose URI carries the
 * matching code gets full access. Any other caller may only query, update or insert notifications,
 * and its queries and updates are narrowed to rows whose app id and app secret match the `appid`
 * and `appSecret` query parameters. Queries read a view that joins each notification to its
 * registration's secret. Writes go to the base tables inside transactions, and `bulkInsert` runs
 * many single-row inserts under one shared transaction.
 */
package com.motorola.moto_notification;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.security.SecureRandom;

/**
 * Content provider for notifications and app registrations.
 */
public class NotificationContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.motorola.moto_notification.NotificationContentProvider";
    /**
     * Send count at which a notification still in the sent state becomes eligible for removal by
     * `cleanupDB`.
     */
    static final int sNumResendTry = 3;
    /**
     * Retention window in milliseconds (86,400,000 ms, i.e. 24 hours). Rows last processed earlier
     * than now minus this value can be purged.
     */
    private static final long sRetainTimeMilli = 86400000;
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int NOTIFICATIONS = 1;
    private static final int REGISTRATIONS = 2;
    private static final int CLEANUP = 3;
    static final String sAccessCode = "com.motorola.notification.ACCESS_CODE";
    public static final String sAppId = "appid";
    public static final String sAppSecret = "appSecret";
    /**
     * Process-wide access code shared by every provider instance. It is null until
     * `generateAccessCode` runs and after a matching `resetAccessCode`, and while it is null every
     * caller counts as restricted.
     */
    private static String sAccessCodeValue = null;
    private static final SecureRandom sRandom = new SecureRandom();
    public static final String TAG = "NotificationCP";

    static {
        sUriMatcher.addURI(AUTHORITY, "notifications", NOTIFICATIONS);
        sUriMatcher.addURI(AUTHORITY, "registration", REGISTRATIONS);
        sUriMatcher.addURI(AUTHORITY, "cleanup", CLEANUP);
    }

    private NotificationDatabaseHelper mDBHelper;

    /**
     * Returns false only when an access code has been generated and the URI's access-code query
     * parameter equals it exactly. A null URI, a missing parameter, an empty parameter or any
     * mismatch returns true.
     */
    private boolean isRestricted(Uri url) {
        boolean result = true;
        if ((url != null) && !TextUtils.isEmpty(sAccessCodeValue)) {
            String accessCode = url.getQueryParameter(sAccessCode);
            if (!TextUtils.isEmpty(accessCode) && sAccessCodeValue.equals(accessCode)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] whereArgs) {
        int count;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                // Restricted callers get the same exception as an unmatched URI, so delete is open
                // only to holders of the access code.
                if (isRestricted(uri)) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                SQLiteDatabase dba = mDBHelper.getWritableDatabase();
                dba.beginTransaction();
                try {
                    // The caller's selection and arguments are passed through unchanged, so a null
                    // selection deletes every notification row.
                    count = dba.delete(NotificationDatabaseHelper.Notifications.sTable, selection, whereArgs);
                    dba.setTransactionSuccessful();
                } finally {
                    dba.endTransaction();
                }
                return count;

            case REGISTRATIONS:
                if (isRestricted(uri)) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                SQLiteDatabase dbm = mDBHelper.getWritableDatabase();
                dbm.beginTransaction();
                try {
                    count = dbm.delete(NotificationDatabaseHelper.Registration.sTable, selection, whereArgs);
                    dbm.setTransactionSuccessful();
                } finally {
                    dbm.endTransaction();
                }
                return count;
            case CLEANUP:
                if (isRestricted(uri)) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                // Reports 0 whatever `cleanupDB` removed, because the count from its delete is
                // discarded.
                cleanupDB();
                return 0;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Removes notifications whose last-processed time is before the retention cutoff and that are
     * either processed, or sent with at least `sNumResendTry` attempts. For example, at now =
     * 100,000,000 the cutoff is 13,600,000. A row with state 1, num sent 3 and last processed
     * 10,000,000 is deleted, while the same row with num sent 2 stays. Unlike the other writes,
     * this delete runs without an explicit transaction.
     */
    private void cleanupDB() {
        SQLiteDatabase dba = mDBHelper.getWritableDatabase();
        String selection = NotificationDatabaseHelper.Notifications.sDateLastProcessedColumn + " < ? AND (" + NotificationDatabaseHelper.Notifications.sNotificationProcessStateColumn + " =  ?" + " OR (" + NotificationDatabaseHelper.Notifications.sNotificationProcessStateColumn
                + " =  ?" + " AND " + NotificationDatabaseHelper.Notifications.sNotificationNumSentColumn + " >= ? ))" + " ";
        // The arguments are bound as strings, so this comparison relies on the column's stored
        // values to compare numerically against the cutoff.
        long deleteSeconds = System.currentTimeMillis() - sRetainTimeMilli;
        String[] selectionArgs = {
            Long.toString(deleteSeconds), Integer.toString(NotificationDatabaseHelper.Notifications.sNotificationProcessed), Integer.toString(NotificationDatabaseHelper.Notifications.sNotificationSent), Integer.toString(sNumResendTry)
        };
        dba.delete(NotificationDatabaseHelper.Notifications.sTable, selection, selectionArgs);
    }

    /**
     * Builds the read filter for restricted notification queries by ANDing the caller's clause,
     * kept in parentheses, with exact matches on app id and app secret. A missing parameter
     * becomes '' rather than dropping the condition. For example, where "STATUS='x'" with appid a
     * and appSecret s gives "(STATUS='x') AND APP_ID='a' AND APP_SECRET='s'". The secret column
     * resolves because queries run against the joined view, which includes the registration's
     * secret.
     */
    private String restrictSelection(String where, Uri uri) {
        StringBuilder qb = new StringBuilder();

        if (!TextUtils.isEmpty(where)) {
            qb.append("(").append(where).append(")")
                    .append(" AND ");
        }
        String appId = uri.getQueryParameter(sAppId);
        if (appId == null) {
            appId = "";
        }
        String appSecret = uri.getQueryParameter(sAppSecret);
        if (appSecret == null) {
            appSecret = "";
        }
        qb.append(NotificationDatabaseHelper.Registration.sAppIdColumn).append("=")
                .append(DatabaseUtils.sqlEscapeString(appId)).append(" AND ")
                .append(NotificationDatabaseHelper.Registration.sAppSecret).append("=")
                .append(DatabaseUtils.sqlEscapeString(appSecret));

        return qb.toString();
    }

    /**
     * Builds the write filter for restricted notification updates. The notifications table has no
     * secret column, so the secret is checked through a subquery over registration. A row
     * qualifies only if its app id equals the `appid` parameter and that app id belongs to some
     * registration whose secret equals the `appSecret` parameter. Values are quoted with
     * `sqlEscapeString` and missing parameters compare against ''.
     */
    private String restrictWriteSelection(String where, Uri uri) {
        StringBuilder qb = new StringBuilder();

        if (!TextUtils.isEmpty(where)) {
            qb.append("(").append(where).append(")")
                    .append(" AND ");
        }
        String appId = uri.getQueryParameter(sAppId);
        if (appId == null) {
            appId = "";
        }
        String appSecret = uri.getQueryParameter(sAppSecret);
        if (appSecret == null) {
            appSecret = "";
        }
        qb.append(NotificationDatabaseHelper.Notifications.sAppIdColumn).append("=")
                .append(DatabaseUtils.sqlEscapeString(appId)).append(" AND ")
                .append(NotificationDatabaseHelper.Notifications.sAppIdColumn).append(" IN (SELECT ")
                .append(NotificationDatabaseHelper.Registration.sTable).append(".")
                .append(NotificationDatabaseHelper.Registration.sAppIdColumn).append(" FROM ")
                .append(NotificationDatabaseHelper.Registration.sTable).append(" WHERE ")
                .append(NotificationDatabaseHelper.Registration.sTable).append(".")
                .append(NotificationDatabaseHelper.Registration.sAppSecret).append("=")
                .append(DatabaseUtils.sqlEscapeString(appSecret)).append(")");

        return qb.toString();
    }

    @Override
    public String getType(Uri uri) {
        String mimeType;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                mimeType = NotificationDatabaseHelper.Notifications.CONTENT_TYPE;
                break;
            case REGISTRATIONS:
                mimeType = NotificationDatabaseHelper.Registration.CONTENT_TYPE;
                break;
            // The cleanup URI has no MIME type and lands here like an unknown URI.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mimeType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri insertUri = null;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                // Notification inserts need the access code, and the exception for a restricted
                // caller carries no message.
                if (isRestricted(uri)) {
                    throw new java.lang.IllegalArgumentException();
                }
                insertUri = insertNotificationWorker(uri, initialValues, true);
                break;
            case REGISTRATIONS:
                // A restricted registration insert does not throw. It writes nothing and returns
                // null.
                if (!isRestricted(uri)) {
                    insertUri = insertRegistrationWorker(uri, initialValues, true);
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        return insertUri;
    }

    /*
     * Inserts one registration row. When beginTransaction is false the caller
     * is expected to manage the transaction.
     */
    private Uri insertRegistrationWorker(Uri uri, ContentValues values, boolean beginTransaction) {
        Uri rowUri = null;
        if (values != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            long rowID = 0;
            // Start transaction
            if (beginTransaction) {
                db.beginTransaction();
            }
            try {
                // The second argument is the null-column hack, so an empty `ContentValues` can
                // still produce a row.
                rowID = db.insert(NotificationDatabaseHelper.Registration.sTable, NotificationDatabaseHelper.Registration.sAppIdColumn, values);
                if (rowID > 0) {
                    if (beginTransaction) {
                        db.setTransactionSuccessful();
                    }
                    rowUri = ContentUris.withAppendedId(NotificationDatabaseHelper.Notifications.CONTENT_URI,
                            rowID);
                }
            } finally {
                // Complete transaction
                if (beginTransaction) {
                    db.endTransaction();
                }
            }
        }
        if (rowUri == null) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return rowUri;
    }

    /**
     * Inserts one notification row. When `beginTransaction` is false it joins the caller's
     * transaction, as `bulkInsert` does, and leaves commit and rollback to the caller. An
     * `SQLException` from the insert is logged and returns null. Null values or a non-positive row
     * id throw `SQLException` instead.
     */
    private Uri insertNotificationWorker(Uri uri, ContentValues values, boolean beginTransaction) {
        Uri rowUri = null;
        if (values != null) {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            long rowID = 0;
            // Start transaction
            if (beginTransaction) {
                db.beginTransaction();
            }
            try {
                // Each row must carry a `NOTIFICATION_ID` that is not null and unique, per the
                // table definition, so a duplicate id fails here.
                rowID = db.insert(NotificationDatabaseHelper.Notifications.sTable, NotificationDatabaseHelper.Registration.sAppIdColumn, values);
                if (rowID > 0) {
                    if (beginTransaction) {
                        db.setTransactionSuccessful();
                    }
                    rowUri = ContentUris.withAppendedId(NotificationDatabaseHelper.Notifications.CONTENT_URI,
                            rowID);
                }
            } catch (SQLException e) {
                // Ignore constraint violations here
                Log.w(TAG, "Dropping notification due to constraint violation", e);
                return null;
            } finally {
                // Complete transaction
                if (beginTransaction) {
                    db.endTransaction();
                }
            }
        }

        if (rowUri == null) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return rowUri;
    }

    @Override
    public boolean onCreate() {
        // The helper opens its database lazily on first `getReadableDatabase` or
        // `getWritableDatabase` call, so no tables exist until a query or write runs.
        mDBHelper = new NotificationDatabaseHelper(getContext(), null);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        Cursor c = null;
        String where;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                where = selection;
                if (isRestricted(uri)) {
                    where = restrictSelection(selection, uri);
                }
                // Query reads use the joined view, so only notifications whose app id has at least
                // one registration row are visible. The `group-by` and `having` query parameters
                // are passed straight into the query.
                c = mDBHelper.getReadableDatabase().query(NotificationDatabaseHelper.Notifications.sView, projection,
                        where, selectionArgs, uri.getQueryParameter("group-by"),
                        uri.getQueryParameter("having"), sortOrder);
                break;

            case REGISTRATIONS:
                if (!isRestricted(uri)) {
                    // Only access-code holders may read registrations.
                    c = mDBHelper.getReadableDatabase().query(NotificationDatabaseHelper.Registration.sTable, projection,
                            selection, selectionArgs, uri.getQueryParameter("group-by"),
                            uri.getQueryParameter("having"), sortOrder);
                    break;
                }
                // Restricted callers fall through to the error

            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                // Identity and payload columns can not be updated
                values.remove(NotificationDatabaseHelper.Notifications.sDateFetchedColumn);
                values.remove(NotificationDatabaseHelper.Notifications.sAppIdColumn);
                values.remove(NotificationDatabaseHelper.Notifications.sNotificationIdColumn);
                values.remove(NotificationDatabaseHelper.Notifications.sNotificationPayloadColumn);
                String where = selection;
                // Code holders update with their own selection, while others are confined to rows
                // of their registered app whose secret matches.
                if (isRestricted(uri)) {
                    where = restrictWriteSelection(selection, uri);
                }
                db.beginTransaction();
                try {
                    count = db.update(NotificationDatabaseHelper.Notifications.sTable, values, where, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case REGISTRATIONS:
                // Restricted registration updates fall through to the default case and throw.
                if (!isRestricted(uri)) {
                    db.beginTransaction();
                    try {
                        count = db.update(NotificationDatabaseHelper.Registration.sTable, values, selection, selectionArgs);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;
                }
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
        return count;
    }

    /**
     * Unlike `insert`, this path does not check the access code. All rows share one transaction
     * that is always marked successful, so valid rows are committed even when some are skipped.
     * The result counts only rows that were actually inserted: for example, 5 values with one
     * duplicate id and one null entry return 3. A null array fails on `values.length`.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                int numValues = values.length;
                SQLiteDatabase db = mDBHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (int i = 0; i < numValues; i++) {
                        // Omit bulk insert invalid values
                        try {
                            // The worker can report failure either by returning null (insert
                            // exception) or by throwing (null values or no row id), so both paths
                            // are handled here to keep the loop going.
                            if ((insertNotificationWorker(uri, values[i], false)) != null) {
                                count++;
                            }
                        } catch (SQLException e) {
                            // Ignore constraint violations here
                            Log.w(TAG, "Dropping notification due to constraint violation", e);
                        }

                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
        return count;
    }

    /**
     * Replaces any previous code, so only the most recently issued code unlocks access. Masking
     * with `Long.MAX_VALUE` clears the sign bit, which makes the code a non-negative decimal
     * string: a random value of -1 becomes 9223372036854775807.
     */
    static String generateAccessCode() {
        sAccessCodeValue = Long.toString(sRandom.nextLong() & Long.MAX_VALUE);
        return sAccessCodeValue;
    }

    /**
     * Clears the code only when `ac` matches the current one, so a stale code cannot revoke a
     * newer code.
     */
    static void resetAccessCode(String ac) {
        if (!TextUtils.isEmpty(ac) && ac.equals(sAccessCodeValue)) {
            sAccessCodeValue = null;
        }
    }

    /**
     * Helper to open, create, and upgrade the database file.
     */
    public static class NotificationDatabaseHelper extends SQLiteOpenHelper {
        private static final String sDbName = "notificationDB";
        /**
         * Raising this number makes `SQLiteOpenHelper` call `onUpgrade` on existing databases.
         */
        private static final int sDbVersion = 2;

        public NotificationDatabaseHelper(Context context, SQLiteDatabase.CursorFactory cursorFactory) {
            super(context, sDbName, cursorFactory, sDbVersion);

        }

        static final String CLEANUP_OBJECT = "cleanup";
        static final String sMagicApp = "MAGIC_APP_ID_PLACEHOLDER";
        static final String sMagicSecret = "MAGIC_APP_SECRET_PLACEHOLDER";
        /**
         * URI of the cleanup action: a delete on it runs `cleanupDB` for code holders.
         */
        static final Uri CLEANUP_URI = Uri.parse("content://" + AUTHORITY + "/" + CLEANUP_OBJECT);

        interface Registration {
            Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/registration");
            String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.motorola.registrations";
            String sTable = "registration";
            /**
             * Both tables use `_ID` as their autoincrement primary key.
             */
            String sIdColumn = "_ID";
            String sAppIdColumn = "APP_ID";
            String sAppSecret = "APP_SECRET";
            String sNotificationAnchor = "NOTIFICATION_ANCHOR";
            String sDateProcessed = "DATE_PROCESSED";

            static final String SQL_CREATE = "CREATE TABLE " + sTable
                    + " ( "
                    + sIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + sAppIdColumn + " TEXT, "
                    + sAppSecret + " TEXT, "
                    + sNotificationAnchor + " INTEGER, "
                    + sDateProcessed + " DATE"
                    + ");";
        }

        public interface Notifications {
            Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notifications");
            String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.motorola.notifications";
            String sTable = "notifications";
            String sView = "notifications_view";
            String sIdColumn = "_ID";
            String sAppIdColumn = "APP_ID";
            String sNotificationIdColumn = "NOTIFICATION_ID";
            String sNotificationPayloadColumn = "NOTIFICATION_PAYLOAD";
            String sNotificationProcessStateColumn = "NOTIFICATION_PROCESS_STATE";
            String sNotificationNumSentColumn = "NOTIFICATION_NUM_SENT";
            String sDateFetchedColumn = "DATE_FETCHED";
            String sDateLastProcessedColumn = "DATE_LAST_PROCESSED";
            String sCampaignIdColumn = "CAMPAIGN_ID";
            String sCampaignMessageIdColumn = "CAMPAIGN_MESSAGE_ID";
            String sLocaleColumn = "LOCALE_COLUMN";
            String sMessageIdColumn = "MESSAGE_ID";
            String sExtraStringColumn = "EXTRA_STRING";
            String sStatusColumn = "STATUS";
            String sStatusSendDateColumn = "STATUS_SEND_DATE";

            // Values of the process state column
            int sNotificationFetched = 0;
            int sNotificationSent = 1;
            int sNotificationProcessed = 2;
            int sDataFetched = 3;

            /**
             * The UNIQUE constraint on `NOTIFICATION_ID` is what makes a repeated notification
             * insert fail in the insert workers.
             */
            static final String SQL_CREATE = "CREATE TABLE " + sTable
                    + " ( "
                    + sIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + sAppIdColumn + " TEXT, "
                    + sNotificationIdColumn + " DATE NOT NULL, "
                    + sNotificationPayloadColumn + " BLOB, "
                    + sNotificationProcessStateColumn + " INTEGER, "
                    + sNotificationNumSentColumn + " INTEGER, "
                    + sDateFetchedColumn + " DATE, "
                    + sDateLastProcessedColumn + " DATE, "
                    + sCampaignIdColumn + " TEXT, "
                    + sCampaignMessageIdColumn + " TEXT, "
                    + sLocaleColumn + " TEXT, "
                    + sMessageIdColumn + " TEXT, "
                    + sExtraStringColumn + " TEXT, "
                    + sStatusColumn + " TEXT, "
                    + sStatusSendDateColumn + " DATE, "
                    + "UNIQUE" + "(" + sNotificationIdColumn + ")"
                    + ");";

            /**
             * An inner join on app id, so a notification appears once per registration row with
             * the same app id and not at all if none exists. The registration secret is added as
             * the last column.
             */
            static final String SQL_CREATE_VIEW = "CREATE VIEW IF NOT EXISTS " + sView + " AS " + "SELECT " + sTable +
                    "." + sIdColumn + ", " + sTable + "." + sAppIdColumn + ", " + sTable + "."
                    + sNotificationIdColumn + ", " + sTable + "." + sNotificationPayloadColumn + ", " + sTable
                    + "."
                    + sNotificationProcessStateColumn + ", " + sTable + "." + sNotificationNumSentColumn
                    + ", "
                    + sTable + "." + sDateFetchedColumn + ", " + sTable + "." + sDateLastProcessedColumn
                    + ", "
                    + sTable + "." + sCampaignIdColumn + ", " + sTable + "." + sCampaignMessageIdColumn
                    + ", "
                    + sTable + "." + sLocaleColumn + ", " + sTable + "." + sMessageIdColumn + ", " + sTable
                    + "."
                    + sExtraStringColumn + ", " + sTable + "." + sStatusColumn + ", " + sTable + "."
                    + sStatusSendDateColumn + ", "
                    + NotificationDatabaseHelper.Registration.sTable + "." + NotificationDatabaseHelper.Registration.sAppSecret
                    + " " + "FROM " + sTable + " " + "INNER JOIN "
                    + NotificationDatabaseHelper.Registration.sTable + " " + "ON " + sTable + "." + sAppIdColumn + "=" + NotificationDatabaseHelper.Registration.sTable + "."
                    + NotificationDatabaseHelper.Registration.sAppIdColumn;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The view is created last because it references both tables.
            db.execSQL(Notifications.SQL_CREATE);
            db.execSQL(Registration.SQL_CREATE);
            createNotificationsView(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading from version 1 rebuilds only the view, and the tables are kept as they
            // are. The view is dropped first because `CREATE VIEW IF NOT EXISTS` would otherwise
            // leave the old definition in place.
            if (oldVersion < 2) {
                db.execSQL("DROP VIEW IF EXISTS notifications_view");
                createNotificationsView(db);
            }
        }

        private void createNotificationsView(SQLiteDatabase db) {
            db.execSQL(Notifications.SQL_CREATE_VIEW);
        }

    }
}
