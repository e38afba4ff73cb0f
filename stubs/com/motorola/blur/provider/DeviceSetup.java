/*
 * Stand-in for the contract of the device setup app's content provider (Accounts, Providers,
 * ActiveServices, AppSettings and the helpers this app calls). On a device the setup app holds
 * that provider; here DeviceSetupProvider, beside this file, serves the same tables.
 */
package com.motorola.blur.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;

public final class DeviceSetup {
    public static final String AUTHORITY = "com.motorola.blur.setupprovider";
    private static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /** Accounts set up on the device: _id, provider_id, email_address, password, pwd_storage_policy. */
    public static final class Accounts {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "accounts");
    }

    /** Account providers: _id, provider (a name such as "email", "google"), pretty_name. */
    public static final class Providers {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "providers");
    }

    /**
     * Services active per account: _id, account, error. BY_ACCOUNT_CONTENT_URI joins each row with
     * its account and provider; an appended id keeps one account's rows.
     */
    public static final class ActiveServices {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "active_services");
        public static final Uri BY_ACCOUNT_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "by_account");
    }

    /** The setup app's settings, one key/value row each. */
    public static final class AppSettings {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "app_settings");

        public static String getAppSettings(ContentResolver cr, String key) {
            String value = null;
            Cursor c = cr.query(CONTENT_URI, new String[] { "value" }, "key=?", new String[] { key }, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    value = c.getString(0);
                }
                c.close();
            }
            return value;
        }

        public static void setAppSettings(ContentResolver cr, String key, String value) {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            cr.insert(CONTENT_URI, values);
        }
    }

    /** Returns the _id of the provider with this name, or -1 when there is none. */
    public static long getProviderId(ContentResolver cr, String name) {
        long id = -1;
        Cursor c = cr.query(Providers.CONTENT_URI, new String[] { "_id" }, "provider=?", new String[] { name }, null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }

    /**
     * The kind of setup the build ships, from system property ro.mot.setup.type; 1 (the blur
     * account setup this provider belongs to) when the build names none.
     */
    public static int getSetupTypeFromBuild(Context context) {
        return SystemProperties.getInt("ro.mot.setup.type", 1);
    }
}
