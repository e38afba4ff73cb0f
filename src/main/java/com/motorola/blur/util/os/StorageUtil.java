/*
 * Turns an SQLiteFullException raised while ending a transaction into an app-local broadcast, and
 * still lets the exception propagate.
 */
package com.motorola.blur.util.os;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

/** Reports a full disk met while writing a database. */
public class StorageUtil {
    private static final String LOG_TAG = "StorageUtil";
    public static final String ACTION_STORAGE_FULL = "com.motorola.blur.util.os.STORAGE_FULL";

    public static void sendStorageFullIntent(Context ctx) {
        Log.e(LOG_TAG, "storage is full");
        Intent intent = new Intent(ACTION_STORAGE_FULL);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    /** Ends the transaction; a full disk while committing is reported, then thrown on. */
    public static void endTransaction(SQLiteDatabase db, Context ctx) {
        try {
            db.endTransaction();
        } catch (SQLiteFullException e) {
            sendStorageFullIntent(ctx);
            // Rethrown so that the caller still sees the commit fail; the broadcast is only an
            // added notice.
            throw e;
        }
    }
}
