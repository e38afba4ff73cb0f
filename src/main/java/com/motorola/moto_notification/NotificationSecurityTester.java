/*
 * Test helpers that drive a notification content provider: they build per-app identities, count
 * the broadcasts each app receives, and read, insert and delete registration and notification rows
 * through content URIs. Every provider call first passes its URI through a SecurityType constant,
 * which appends an access-code query parameter. The Secure constant carries a code from
 * NotificationContentProvider.generateAccessCode(), and sCurrent, set by setSecureMode, picks the
 * constant for the mode-dependent helpers. Pairs of Secure and sCurrent helpers let a test compare
 * provider results with and without a generated code. The row-list helpers catch exceptions and
 * report false or null, while the cursor and single-insert helpers let exceptions propagate.
 */
package com.motorola.moto_notification;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NotificationSecurityTester {
    /**
     * Holds one app's id and secret, its notification ids and the receiver that counts its
     * broadcasts; objects read back from the provider carry null for both of the last two.
     */
    public static class AppObject {
        private final String mAppId;
        private final String mAppSecret;
        private final long[] mNotifData;
        private AppReceiver mReceiver;

        public AppObject(String appid, String appSecret, long[] notifData, AppReceiver receiver) {
            mAppId = appid;
            mAppSecret = appSecret;
            mNotifData = notifData;
            mReceiver = receiver;
        }

        public String getAppId() {
            return mAppId;
        }

        public String getAppSecret() {
            return mAppSecret;
        }

        public long[] getNotifIds() {
            return mNotifData;
        }

        /**
         * Returns null for a null uri; otherwise it returns a new Uri with appid and appSecret
         * appended as query parameters, and the caller's Uri object is left as it was.
         */
        public Uri encodeUri(Uri uri) {
            if (uri == null)
                return null;

            uri = uri.buildUpon()
                    .appendQueryParameter("appid", getAppId())
                    .appendQueryParameter("appSecret", getAppSecret())
                    .build();
            return uri;
        }

        public AppReceiver getReceiver() {
            return mReceiver;
        }

        /**
         * The registration request carries the id and secret as extras under the same names that
         * encodeUri uses for query parameters.
         */
        public Intent createRegistrationIntent() {
            Intent i = new Intent("com.motorola.notification.REGISTRATION");
            i.putExtra("appid", getAppId());
            i.putExtra("appSecret", getAppSecret());
            return i;
        }

        /**
         * Adding the app id as a category makes the filter reject broadcasts that carry another
         * app's id as a category; an intent with no categories still passes the category test. The
         * new-notification filter below works the same way.
         */
        public IntentFilter createRegistrationCompleteFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.motorola.notification.REGISTRATION_COMPLETE");
            intentFilter.addCategory(getAppId());
            return intentFilter;
        }

        public IntentFilter createNewNotificationFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.motorola.notification.NEW_NOTIFICATION");
            intentFilter.addCategory(getAppId());
            return intentFilter;
        }
    }

    /**
     * Counts how many times each broadcast action reaches this receiver, so a test can check which
     * broadcasts arrived.
     */
    public static class AppReceiver extends BroadcastReceiver {
        /**
         * Maps an action string to its hit count; an absent key means zero hits.
         */
        private HashMap<String, Integer> mActionHitmap;

        public AppReceiver() {
            super();
            mActionHitmap = new HashMap<String, Integer>();
        }

        /**
         * Synchronized so that concurrent deliveries cannot lose increments; a null or empty
         * action is logged but not counted. The first hit stores 1 and each later hit stores the
         * old value plus one, so three deliveries of one action leave 3.
         */
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("AppReceiver", " Hit with action: " + action);
            if (!TextUtils.isEmpty(action)) {
                if (mActionHitmap.containsKey(action)) {
                    int hits = mActionHitmap.get(action);
                    hits++;
                    mActionHitmap.put(action, hits);
                } else
                    mActionHitmap.put(action, 1);
            }
        }

        public synchronized void resetAllActions() {
            mActionHitmap.clear();
        }

        public synchronized void resetAction(String action) {
            // if the action is not present it does not matter
            mActionHitmap.remove(action);
        }

        /**
         * Returns the map's own entry-set view, so later hits and resets show through it.
         */
        public Set<Map.Entry<String, Integer>> getActionHits() {
            return mActionHitmap.entrySet();
        }

        /**
         * Gives 0 for an action that was never seen or has been removed by a reset.
         */
        public int getActionHits(String action) {
            return (mActionHitmap.containsKey(action) ? mActionHitmap.get(action) : 0);
        }
    }

    /**
     * Only static helpers are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private NotificationSecurityTester() {
    }

    /**
     * Each constant fixes the access code that goes onto provider URIs: UnSecure keeps the field's
     * initial value, and Secure replaces it with a generated code in its constructor.
     */
    private enum SecurityType {
        UnSecure(false), Secure(true);
        /**
         * Initial token, kept by any constant whose mSecure is false.
         */
        private String mSecurityToken="LameToken";
        private final boolean mSecure;

        /**
         * The constant used by the mode-dependent helpers; it starts as UnSecure and is switched
         * by setSecureMode.
         */
        public static SecurityType sCurrent = UnSecure;

        public static synchronized void acquireToken(){
        }

        public static synchronized void setSecureMode(boolean secure){
            if(secure){
                sCurrent = Secure;
            }else{
                sCurrent = UnSecure;
            }

        }

        public static synchronized String getToken(){
            return sCurrent.getSecurityToken();
        }


        /**
         * Enum constructors run once, when the enum class initializes, so the Secure code is
         * generated then and stays until acquireSecurityToken runs again.
         */
        SecurityType(boolean secure) {
            mSecure = secure;
            acquireSecurityToken();
        }

        /**
         * Replaces the token only for Secure; UnSecure's token is never changed here.
         */
        private void acquireSecurityToken(){
            if (mSecure) {
                mSecurityToken = NotificationContentProvider.generateAccessCode();
            }
        }

        private String getSecurityToken() {
            return mSecurityToken;
        }

        /**
         * Returns null for a null provider; otherwise it returns a new Uri that carries this
         * constant's token under the access-code parameter name.
         */
        public Uri addSecurityToken(Uri provider) {
            if (provider == null)
                return null;
            provider = provider.buildUpon()
                    .appendQueryParameter("com.motorola.notification.ACCESS_CODE", getSecurityToken()).build();
            return provider;
        }
    };

    public static void setSecureMode(boolean secure){
        SecurityType.setSecureMode(secure);
    }

    /**
     * Deletes the notification rows first and then the registration rows, always with the Secure
     * code, passing no selection so that the provider is asked for all rows. Returns false if
     * either delete throws; when the first one throws, the registration delete never runs.
     */
    public static boolean emptyNotifDatabase(Context context) {
        boolean result = true;

        try {
            int rows = context.getContentResolver().delete(
                    SecurityType.Secure
                            .addSecurityToken(NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI),
                    null, null);

            rows = context.getContentResolver().delete(
                    SecurityType.Secure.addSecurityToken(NotificationContentProvider.NotificationDatabaseHelper.Registration.CONTENT_URI),
                    null, null);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Uses secure = false, so the current sCurrent mode decides which code is sent.
     */
    public static boolean insertRegistrations(Context context, ArrayList<AppObject> objects) {
        return insertRegistrations(context, objects, false);
    }

    /**
     * Inserts one registration row per AppObject, stamped with the current time and a
     * NOTIFICATION_ANCHOR of 0. Passing secure as true forces the Secure code; otherwise sCurrent
     * decides. Each insert is a separate call, so an exception partway through leaves the earlier
     * rows in place and returns false.
     */
    public static boolean insertRegistrations(Context context, ArrayList<AppObject> objects, boolean secure) {
        boolean result = true;

        try {
            SecurityType type =
                    secure ? SecurityType.Secure : SecurityType.sCurrent;
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            // An empty list inserts nothing and returns true; a null list throws inside the try
            // block and returns false.
            for (AppObject object : objects) {
                ContentValues cValues = new ContentValues(4);
                long date = System.currentTimeMillis();

                cValues.put("APP_SECRET",
                        object.getAppSecret());
                cValues.put("APP_ID", object.getAppId());
                cValues.put("DATE_PROCESSED", date);
                cValues.put("NOTIFICATION_ANCHOR", 0);

                context.getContentResolver()
                        .insert(type.addSecurityToken(NotificationContentProvider.NotificationDatabaseHelper.Registration.CONTENT_URI),
                                cValues);
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns false when any AppObject has null notification ids, as objects built by the read
     * helpers below do, because reading ids.length then throws.
     */
    public static boolean insertRandomNotifications(Context context, ArrayList<AppObject> objects) {
        boolean result = true;

        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            for (AppObject object : objects) {
                long[] ids = object.getNotifIds();
                for (int loop = 0; loop < ids.length; loop++) {

                }
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }


    /**
     * Reads every registration with the Secure code, ordered by _ID ascending, into AppObjects
     * that hold only an id and a secret. Returns an empty list for an empty table, and null if the
     * query or the read throws; a null cursor also ends in null through the exception it causes.
     */
    public static ArrayList<AppObject> getRegisteredObjects(Context context) {
        ArrayList<AppObject> list = null;
        final String[] projection = new String[] {
                "APP_ID", "APP_SECRET"
        };
        try {
            Cursor c = context.getContentResolver().query(
                    SecurityType.Secure
                            .addSecurityToken(NotificationContentProvider.NotificationDatabaseHelper.Registration.CONTENT_URI),
                    projection,
                    null,
                    null,
                    "_ID ASC");

            list = new ArrayList<AppObject>();
            // moveToFirst is false for an empty cursor, so the do-while runs only when at least
            // one row exists; columns 0 and 1 follow the projection order, APP_ID then APP_SECRET.
            if (c.moveToFirst()) {
                do {
                    list.add(new AppObject(c.getString(0), c.getString(1), null, null));
                } while (c
                        .moveToNext());
            }
            c.close();
        } catch (Exception e) {
            list = null;
        }

        return list;
    }

    /**
     * Same as getRegisteredObjects, but the query uses sCurrent, so the result depends on
     * setSecureMode and is null if the query throws under that mode.
     */
    public static ArrayList<AppObject> retrieveRegisteredObjects(Context context) {
        ArrayList<AppObject> list = null;
        final String[] projection = new String[] {
                "APP_ID", "APP_SECRET"
        };
        try {
            Cursor c = context.getContentResolver().query(
                    SecurityType.sCurrent
                            .addSecurityToken(NotificationContentProvider.NotificationDatabaseHelper.Registration.CONTENT_URI),
                    projection,
                    null,
                    null,
                    "_ID ASC");

            list = new ArrayList<AppObject>();
            if (c.moveToFirst()) {
                do {
                    list.add(new AppObject(c.getString(0), c.getString(1), null, null));
                } while (c
                        .moveToNext());
            }
            c.close();
        } catch (Exception e) {
            list = null;
        }

        return list;
    }

    /**
     * Passes the caller's query arguments straight through with the Secure code; the caller owns
     * the returned cursor and must close it, and exceptions are not caught.
     */
    public static Cursor getSecureNotificationCursor(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = context.getContentResolver().query(
                SecurityType.Secure.addSecurityToken(NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI),
                projection,
                selection,
                selectionArgs,
                sortOrder);
        return c;
    }

    /**
     * The sCurrent counterpart of getSecureNotificationCursor.
     */
    public static Cursor getNotificationCursor(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = context.getContentResolver().query(
                SecurityType.sCurrent.addSecurityToken(NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI),
                projection,
                selection,
                selectionArgs,
                sortOrder);
        return c;
    }

    /**
     * Returns the provider's Uri for the new row; secure as true picks Secure over sCurrent.
     */
    public static Uri insertNotification(Context context, ContentValues values, boolean secure) {
        SecurityType type =
                secure ? SecurityType.Secure : SecurityType.sCurrent;

        return context.getContentResolver().insert(type.addSecurityToken(NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI), values);
    }

    /**
     * Returns the row count that the provider's bulkInsert reports.
     */
    public static int insertNotifications(Context context, ContentValues values[], boolean secure) {
        SecurityType type =
                secure ? SecurityType.Secure : SecurityType.sCurrent;

        return context.getContentResolver().bulkInsert(type.addSecurityToken(NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI), values);
    }

    /**
     * Regenerates the Secure constant's code; URIs built afterwards carry the new code, while URIs
     * built earlier keep the old one.
     */
    public static void acquireSecurityToken() {
        SecurityType.Secure.acquireSecurityToken();
    }
}
