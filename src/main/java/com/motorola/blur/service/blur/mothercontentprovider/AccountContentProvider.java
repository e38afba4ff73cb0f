/*
 * Exposes one value from the Android AccountManager through a read-only content provider query.
 * The caller passes the wanted key in projection[0] and may pass an account type in projection[1];
 * otherwise a fixed default type is used. The other ContentProvider operations do nothing and
 * return 0 or null.
 */
package com.motorola.blur.service.blur.mothercontentprovider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

public class AccountContentProvider extends ContentProvider {
    private static final String LOG_TAG = "AccountContentProvider";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // We don't support delete
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // We don't support this method
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // We don't support insert
        return null;
    }

    @Override
    public boolean onCreate() {
        // We don't use onCreate
        return false;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // We don't support update
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // This default type is used whenever the projection has only one column.
        String accountType = "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE";
        boolean provideAccountTypeInfo = false;
        
        // With two or more columns, the second one names the account type and is echoed back in
        // the result row.
        if (projection.length > 1) { // Projection can optionally contain account type
            provideAccountTypeInfo = true;
            accountType = projection[1];
        }
        
        Log.d(LOG_TAG, "getUserData() called...key: " + projection[0] + " account: " + accountType);
        
        Cursor result = null;
        String key = projection[0];

        AccountManager accountManager = AccountManager.get(getContext());
        // An account is found only when exactly one account of this type exists. Zero or several
        // matching accounts both produce a null cursor.
        Account account = _getAccount(accountManager, accountType);
        if (account != null) {
            String data = null;
            // Either password key, compared ignoring case, returns the account password. Any other
            // key is looked up as account user data.
            if (key.equalsIgnoreCase("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_PASSWORD")
                    || key.equalsIgnoreCase("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PASSWORD")) {
                // Get password. If a key password is specified on query,
                // return the password.
                data = accountManager.getPassword(account);
            }
            else {
                data = accountManager.getUserData(account, key);
            }
            if (data != null) {
                Log.d(LOG_TAG, "getUserData() found account data and returning results");
                // The cursor's column names are the projection itself, so the caller reads the
                // value under the same name it asked for.
                result = new MatrixCursor(projection);
                // Columns beyond the second stay null. For a projection of three columns, the row
                // is the data, the account type, and null.
                Object[] value = new Object[projection.length];
                value[0] = data;
                if (provideAccountTypeInfo) {
                    value[1] = accountType;
                }
                ((MatrixCursor)result).addRow(value);
            } else {
                Log.d(LOG_TAG, "getUserData() found no user data associated with key " + key + 
                        " for accountType " + accountType);
            }
        }
        else {
            Log.d(LOG_TAG, "getUserData() found no accounts matching accountType " + accountType);
        }
        // Returns null rather than an empty cursor when there is no account or no data.
        return result;
    }
    
    private Account _getAccount(AccountManager accountManager, String accountType) {
        Account [] accounts = accountManager.getAccountsByType(accountType);
        return ((1 == accounts.length) ? accounts[0] : null);
    }
}
