/*
 * Fetches single stored values by passing the key, and optionally an account type, as the
 * projection of a query against the mother content provider, then reading column 0 of the first
 * row.
 */
package com.motorola.blur.service.blur.accounts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the stored account data through AccountContentProvider: the projection names the key and,
 * optionally, the account type; the single row holds the value.
 */
public class AccountHelper {

    public static final Uri CONTENT_URI =
            Uri.parse("content://com.motorola.blur.service.blur.mothercontentprovider");

    /**
     * Returns the data stored under key for the single account of accountType, or null.
     */
    public static String getAccountData(ContentResolver cr, String key, String accountType) {
        // The two-entry projection selects the account of accountType; getUserData sends the key
        // alone.
        return query(cr, new String[] { key, accountType });
    }

    /**
     * Returns the data stored under key for the mother's user-credentials account, or null.
     */
    public static String getUserData(ContentResolver cr, String key) {
        return query(cr, new String[] { key });
    }

    private static String query(ContentResolver cr, String[] projection) {
        String value = null;
        // A null cursor and an empty result both leave value null; only the first row's first
        // column is ever read.
        Cursor c = cr.query(CONTENT_URI, projection, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getString(0);
            }
            c.close();
        }
        return value;
    }
}
