/*
 * Stand-in for the device setup app's content provider (authority
 * com.motorola.blur.setupprovider, contract DeviceSetup): the same tables, kept in an in-memory
 * SQLite database.
 */
package com.motorola.blur.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DeviceSetupProvider extends ContentProvider {
    private static final String[] TABLES = { "accounts", "providers", "active_services",
            "active_services JOIN accounts ON active_services.account=accounts._id"
                    + " JOIN providers ON accounts.provider_id=providers._id",
            "app_settings" };
    private static final int BY_ACCOUNT = 3;
    private static final int ID = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = { "accounts", "providers", "active_services", "active_services/by_account", "app_settings" };
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(DeviceSetup.AUTHORITY, paths[i], i);
            MATCHER.addURI(DeviceSetup.AUTHORITY, paths[i] + "/#", i + ID);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY, provider TEXT UNIQUE, pretty_name TEXT)");
                db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, provider_id INTEGER, email_address TEXT,"
                        + " password TEXT, pwd_storage_policy INTEGER)");
                db.execSQL("CREATE TABLE active_services (_id INTEGER PRIMARY KEY, account INTEGER, error INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE app_settings (key TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** Adds "<id column>=?" for a URI that ends in an id. */
    private static String where(int code, String selection) {
        return code < ID ? selection
                : DatabaseUtils.concatenateWhere(selection, (code - ID == BY_ACCOUNT ? "account" : "_id") + "=?");
    }

    private static String[] args(Uri uri, int code, String[] selectionArgs) {
        return code < ID ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        return mHelper.getReadableDatabase().query(TABLES[code % ID], projection, where(code, selection),
                args(uri, code, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insertWithOnConflict(TABLES[match(uri) % ID], null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        return mHelper.getWritableDatabase().update(TABLES[code % ID], values, where(code, selection),
                args(uri, code, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        return mHelper.getWritableDatabase().delete(TABLES[code % ID], where(code, selection),
                args(uri, code, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return (match(uri) < ID ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + DeviceSetup.AUTHORITY;
    }
}
