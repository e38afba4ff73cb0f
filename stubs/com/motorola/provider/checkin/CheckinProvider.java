/*
 * Stand-in for the device platform's check-in content provider (authority
 * com.motorola.provider.checkin, contract CCECheckin), the provider the check-in data sources
 * read events and stats from and write events, stats and properties to. Kept in a SQLite
 * database of its own.
 */
package com.motorola.provider.checkin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CheckinProvider extends ContentProvider {
    private static final String[] TABLES = { "events", "stats", "properties" };
    private static final int EVENTS = 0;
    private static final int STATS = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(CCECheckin.AUTHORITY, TABLES[i], i);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "checkin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, tag TEXT, value TEXT,"
                        + " date INTEGER)");
                db.execSQL("CREATE TABLE stats (_id INTEGER PRIMARY KEY, tag TEXT UNIQUE,"
                        + " count INTEGER, sum REAL)");
                db.execSQL("CREATE TABLE properties (_id INTEGER PRIMARY KEY, tag TEXT UNIQUE,"
                        + " value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    /**
     * Events are appended (dated now when the row has no date; kernel events come with
     * ?tagType=eventTags and are stored the same way). Stats add their count and sum to the
     * tag's row, and a row brought back to zero is removed. Properties replace the tag's value.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = MATCHER.match(uri);
        long id;
        if (match == EVENTS) {
            if (!values.containsKey(CCECheckin.Events.DATE)) {
                values.put(CCECheckin.Events.DATE, System.currentTimeMillis());
            }
            id = db.insert(TABLES[EVENTS], null, values);
        } else if (match == STATS) {
            String tag = values.getAsString(CCECheckin.Stats.TAG);
            Integer count = values.getAsInteger(CCECheckin.Stats.COUNT);
            Double sum = values.getAsDouble(CCECheckin.Stats.SUM);
            db.execSQL("INSERT OR IGNORE INTO stats (tag, count, sum) VALUES (?, 0, 0)",
                    new Object[] { tag });
            db.execSQL("UPDATE stats SET count = count + ?, sum = sum + ? WHERE tag = ?",
                    new Object[] { count == null ? 0 : count, sum == null ? 0.0 : sum, tag });
            db.delete(TABLES[STATS], "count = 0 AND sum = 0", null);
            id = 0;
        } else {
            id = db.insertWithOnConflict(table(uri), null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
