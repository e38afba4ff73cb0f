/*
 * Collects the upgrade service's Android wiring. There are self-addressed intent actions and
 * extras, and receiver registration for media, radio, admin-feed, notification-service, back-off,
 * zero-rated, download-cleanup and shutdown intents. There are also readers for their extras, and
 * senders for the internal intents. Admin-feed messages are accepted only when they carry the
 * random secret created for this process at class load. Registration with the notification service
 * is sent until its completion is saved in shared preferences, which needs the context kept by
 * registerMMApiAdminActions.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.blur.service.blur.adminflunky.AdminFlunky;
import com.motorola.blur.service.blur.adminflunky.AdminMessage;
import com.motorola.blur.service.blur.adminflunky.AdminUtils;
import com.motorola.blur.service.blur.adminflunky.IAdminFlunky;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The upgrade service's Android plumbing: its internal intents (sent to itself so that work lands
 * on its worker thread), the platform and sibling-service intents it follows, and the readers for
 * all of them.
 */
public final class CusAndroidUtils {

    private static final String TAG = "cUs";
    /**
     * Common prefix of the service's own actions and extra keys.
     */
    private static final String P = "com.motorola.blur.service.blur.upgrade.";
    public static final String INTERNAL_NOTIFICATION = P + "CusAndroidUtils.INTERNAL_NOTIFICATION";
    public static final String START_DOWNLOAD_NOTIFICATION = P + "CusAndroidUtils.START_DOWNLOAD_NOTIFICATION";
    public static final String ACTION_GET_DESCRIPTOR = P + "CusAndroidUtils.ACTION_GET_DESCRIPTOR";
    public static final String ACTION_DEFERRED_TIMEOUT = P + "deferred.timeout";
    public static final String ACTION_ZERORATED_CLEANUP = P + "zerorated.cleanup";
    public static final String ACTION_ADMIN_FLUNKY = P + "admin_flunky";
    public static final String KEY_VERSION = P + "CusAndroidUtils.version";
    public static final String KEY_TYPE = P + "CusAndroidUtils.type";
    public static final String KEY_RESULT = P + "CusAndroidUtils.result";
    public static final String KEY_REPORT_STATUS = P + "CusAndroidUtils.report_status";

    public static final String ACTION_DOWNLOAD_CLEANUP = "android.intent.action.DOWNLOAD_CLEANUP";
    public static final String ACTION_DOWNLOAD_CLEANUP_DONE = "android.intent.action.DOWNLOAD_CLEANUP_DONE";
    public static final String EXTRA_CLEANUP_BYTES = "android.intent.extra.DOWNLOAD_CLEANUP_BYTES";

    /** Name under which the upgrade service takes OTA messages from AdminFlunky. */
    private static final String ADMIN_APP_NAME = "cUs";
    /**
     * A new random secret is made each time the class is loaded, so AdminFlunky must be registered
     * again after every restart. Deliveries addressed to an older secret fail the check in
     * metaInformationFromIntent.
     */
    private static final String ADMIN_APP_SECRET = UUID.randomUUID().toString();

    /** Registration of the upgrade service with the notification service. */
    private static final String NOTIFICATION_APP_ID = "NOTIFICATION_REGISTRATION_ID_PLACEHOLDER";
    private static final String NOTIFICATION_APP_SECRET = "NOTIFICATION_REGISTRATION_SECRET_PLACEHOLDER";
    /**
     * Preference file whose boolean, keyed by NOTIFICATION_APP_ID, records that notification
     * registration completed.
     */
    private static final String PREFS = "cus_notification";
    /**
     * Set by registerMMApiAdminActions; until then resgistrationComplete does nothing.
     */
    private static Context sContext;

    private CusAndroidUtils() {
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) {
            f.addAction(a);
        }
        return f;
    }

    /**
     * An IllegalArgumentException from a receiver that is not registered is only logged, so
     * unregistering twice is harmless.
     */
    private static void unregister(Context ctx, BroadcastReceiver rec) {
        try {
            BSUtils.unregisterReceiver(ctx, rec);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "CusAndroidUtils: receiver already unregistered");
        }
    }

    // ------------------------------------------------------------ registration

    public static void registerMediaActions(Context ctx, BroadcastReceiver rec) {
        IntentFilter f = filter(Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_EJECT, Intent.ACTION_MEDIA_REMOVED,
                Intent.ACTION_MEDIA_UNMOUNTED);
        // Media intents carry file URIs, and without a data scheme this filter would not match
        // them.
        f.addDataScheme("file");
        BSUtils.registerReceiver(ctx, rec, f);
    }

    public static void registerRadioActions(Context ctx, BroadcastReceiver rec) {
        BSUtils.registerReceiver(ctx, rec, filter("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY",
                "com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE"));
    }

    /** Takes OTA messages of the admin feed: AdminFlunky broadcasts them to ACTION_ADMIN_FLUNKY. */
    public static void registerAdminActions(Context ctx, BroadcastReceiver rec) {
        BSUtils.registerReceiver(ctx, rec, filter(ACTION_ADMIN_FLUNKY));
        IAdminFlunky flunky = adminFlunky();
        try {
            // Any nonzero return from register, or no AdminFlunky at all, is only logged and not
            // retried. The receiver stays registered but will get no OTA messages.
            if (flunky == null || flunky.register(ADMIN_APP_NAME, ADMIN_APP_SECRET, ACTION_ADMIN_FLUNKY, true,
                    AdminMessage.MESSAGE_TYPE_OTA_UPDATE) != 0) {
                Log.e(TAG, "CusAndroidUtils.registerAdminActions: admin flunky registration failed");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "CusAndroidUtils.registerAdminActions failed", e);
        }
    }

    public static void unregisterAdminActions(Context ctx, BroadcastReceiver rec) {
        IAdminFlunky flunky = adminFlunky();
        try {
            if (flunky != null) {
                flunky.unregister(ADMIN_APP_NAME, ADMIN_APP_SECRET);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "CusAndroidUtils.unregisterAdminActions failed", e);
        }
        unregister(ctx, rec);
    }

    private static IAdminFlunky adminFlunky() {
        AdminFlunky flunky = BlurServiceMother.getAdminFlunky();
        // Uses AdminFlunky's binder through the AIDL interface, so calls go through IAdminFlunky
        // and can throw RemoteException.
        return (flunky == null) ? null : IAdminFlunky.Stub.asInterface(flunky.getBinder());
    }

    /**
     * Takes the notification service's pushes for the upgrade service (registering with it the
     * first time) and the MMApi back-off retries.
     */
    public static void registerMMApiAdminActions(Context ctx, BroadcastReceiver rec) {
        // The application context is kept when there is one, so the stored reference does not
        // depend on the lifetime of ctx.
        sContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        IntentFilter f = filter("com.motorola.notification.NEW_NOTIFICATION",
                "com.motorola.notification.REGISTRATION_COMPLETE");
        // The category limits the notification intents to those tagged with this app id.
        f.addCategory(NOTIFICATION_APP_ID);
        BSUtils.registerReceiver(ctx, rec, f);
        BSUtils.registerReceiver(ctx, rec, filter(MMApiBackOffService.MMAPI_TRY_NOW_ACTION));
        // Until resgistrationComplete stores the flag, every call sends the registration request
        // again.
        if (!sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(NOTIFICATION_APP_ID, false)) {
            Intent i = new Intent("com.motorola.notification.REGISTRATION");
            i.putExtra("appid", NOTIFICATION_APP_ID);
            i.putExtra("appSecret", NOTIFICATION_APP_SECRET);
            BSUtils.sendBroadcast(ctx, i);
        }
    }

    public static void unregisterMMApiAdminActions(Context ctx, BroadcastReceiver rec) {
        unregister(ctx, rec);
    }

    /** The notification service confirmed the registration; it is not asked again. */
    public static void resgistrationComplete() {
        if (sContext != null) {
            // apply writes the flag in the background, so a crash right after may lose it and
            // registration is then requested again.
            sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(NOTIFICATION_APP_ID, true)
                    .apply();
        }
    }

    /**
     * Marks the upgrade service's unprocessed notifications processed; true when there were any,
     * i.e. the push is new and must be acted on.
     */
    public static boolean isProcessed(Context ctx, Intent i) {
        Uri uri = Uri.parse("content://com.motorola.moto_notification.NotificationContentProvider/notifications")
                .buildUpon().appendQueryParameter("appid", NOTIFICATION_APP_ID)
                .appendQueryParameter("appSecret", NOTIFICATION_APP_SECRET).build();
        ContentValues cv = new ContentValues();
        // State 2 marks a notification processed, and the selection skips rows already in that
        // state. With three rows, one of them already 2, two are updated and the result is true;
        // with all of them at 2 the result is false.
        cv.put("NOTIFICATION_PROCESS_STATE", 2);
        try {
            return ctx.getContentResolver().update(uri, cv, "NOTIFICATION_PROCESS_STATE != ?",
                    new String[] { "2" }) > 0;
        } catch (Exception e) {
            Log.e(TAG, "CusAndroidUtils.isProcessed: notification database unavailable", e);
            // Any failure counts as "nothing new", so the push is not acted on.
            return false;
        }
    }

    public static void registerInternalNotification(Context ctx, BroadcastReceiver rec) {
        BSUtils.registerReceiver(ctx, rec, filter(INTERNAL_NOTIFICATION, START_DOWNLOAD_NOTIFICATION,
                ACTION_GET_DESCRIPTOR));
    }

    public static void registerInternalTimeout(Context ctx, BroadcastReceiver rec) {
        BSUtils.registerReceiver(ctx, rec, filter(ACTION_DEFERRED_TIMEOUT));
    }

    public static void registerZeroRatedActions(Context ctx, BroadcastReceiver rec) {
        BSUtils.registerReceiver(ctx, rec, filter(ZeroRatedManager.ZERORATED_CHANNEL_ACTIVE, ACTION_ZERORATED_CLEANUP));
    }

    /** The download provider answers the cleanup request with DOWNLOAD_CLEANUP_DONE. */
    public static void registerDownloaderNotification(Context ctx, BroadcastReceiver rec) {
        // Registered directly with RECEIVER_EXPORTED, not through BSUtils, so that the reply from
        // the download provider can arrive.
        ctx.registerReceiver(rec, filter(ACTION_DOWNLOAD_CLEANUP_DONE), Context.RECEIVER_EXPORTED);
    }

    public static void registerShutdownActions(Context ctx, BroadcastReceiver rec) {
        BSUtils.registerReceiver(ctx, rec, filter(Intent.ACTION_SHUTDOWN));
    }

    public static void unregisterShutdownActions(Context ctx, BroadcastReceiver rec) {
        unregister(ctx, rec);
    }

    // ------------------------------------------------------------ readers

    public static boolean isRadioUp(Intent i) {
        // A missing extra reads as radio down.
        return i.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
    }

    public static boolean isRoaming(Intent i) {
        // A missing extra reads as not roaming.
        return i.getBooleanExtra("com.motorola.blur.service.blur.pm.roaming", false);
    }

    public static String versionFromIntent(Intent i) {
        return i.getStringExtra(KEY_VERSION);
    }

    public static String typeFromIntent(Intent i) {
        return i.getStringExtra(KEY_TYPE);
    }

    public static String resultFromIntent(Intent i) {
        return i.getStringExtra(KEY_RESULT);
    }

    public static String reportStatusFromIntent(Intent i) {
        return i.getStringExtra(KEY_REPORT_STATUS);
    }

    public static String getAppNameFromIntent(Intent i) {
        return i.getStringExtra(MMApiBackOffService.KEY_APP_NAME);
    }

    /** An OTA admin message: the package metadata and, when the feed gave one, its tracking id. */
    public static final class MetaInformation {
        private final byte[] mMetaData;
        private final Long mTrackingID;

        MetaInformation(byte[] metaData, Long trackingID) {
            mMetaData = metaData;
            mTrackingID = trackingID;
        }

        public byte[] getMetaData() {
            return mMetaData;
        }

        public Long getTrackingID() {
            return mTrackingID;
        }
    }

    /**
     * The OTA messages of an admin-feed delivery that carries our secret. The tracking id travels
     * as the decimal text of the message's additional OTA information.
     */
    public static List<MetaInformation> metaInformationFromIntent(Intent i) {
        List<MetaInformation> result = new ArrayList<MetaInformation>();
        // A delivery without the secret extra fails this check too, and an empty list is returned.
        if (!ADMIN_APP_SECRET.equals(i.getStringExtra("com.motorola.blur.service.blur.adminflunky.appsecret"))) {
            Log.e(TAG, "CusAndroidUtils.metaInformationFromIntent: admin message with a wrong secret");
            return result;
        }
        ArrayList<AdminMessage> messages = i.getParcelableArrayListExtra(AdminUtils.KEY_DATA);
        if (messages != null) {
            for (AdminMessage m : messages) {
                // Only OTA messages with a payload are kept; others are skipped silently.
                if (m.getType() != AdminMessage.MESSAGE_TYPE_OTA_UPDATE || m.getBytes() == null) {
                    continue;
                }
                Long trackingID = null;
                byte[] addOn = m.getAdditionalOTAInformation();
                if (addOn != null) {
                    try {
                        // The bytes are decoded with the platform charset and trimmed, so "
                        // 12345\n" gives 12345. Non-numeric text leaves the id null with a
                        // warning.
                        trackingID = Long.valueOf(new String(addOn).trim());
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "CusAndroidUtils.metaInformationFromIntent: no tracking id in the OTA information");
                    }
                }
                // A message is kept even when it has no tracking id.
                result.add(new MetaInformation(m.getBytes(), trackingID));
            }
        }
        return result;
    }

    // ------------------------------------------------------------ senders

    /** The package of version, from repository type, is complete; result is extra report text. */
    public static void sendInternalNotification(Context ctx, String version, String type, String result) {
        // Sent to the service itself and caught through registerInternalNotification.
        BSUtils.sendBroadcast(ctx, new Intent(INTERNAL_NOTIFICATION).putExtra(KEY_VERSION, version)
                .putExtra(KEY_TYPE, type).putExtra(KEY_RESULT, result));
    }

    public static void sendStartDownloadNotification(Context ctx, String version) {
        BSUtils.sendBroadcast(ctx, new Intent(START_DOWNLOAD_NOTIFICATION).putExtra(KEY_VERSION, version));
    }

    /** The download server refused the package: fetch a new descriptor for version. */
    public static void sendGetDescriptor(Context ctx, String version) {
        // Every descriptor request carries the same fixed report status text.
        BSUtils.sendBroadcast(ctx, new Intent(ACTION_GET_DESCRIPTOR).putExtra(KEY_VERSION, version)
                .putExtra(KEY_REPORT_STATUS, "download server asked for a new descriptor"));
    }

    public static void sendDeferredTimeoutNotification(Context ctx) {
        BSUtils.sendBroadcast(ctx, new Intent(ACTION_DEFERRED_TIMEOUT));
    }

    public static void sendCleanUPNotification(Context ctx) {
        BSUtils.sendBroadcast(ctx, new Intent(ACTION_ZERORATED_CLEANUP));
    }

    /** Asks the download provider to free bytes of download cache. */
    public static void sendDownloadCleanup(Context ctx, long bytes) {
        // Sent with the context's own sendBroadcast, not BSUtils, so that it reaches the download
        // provider, whose answer comes back through registerDownloaderNotification.
        ctx.sendBroadcast(new Intent(ACTION_DOWNLOAD_CLEANUP).putExtra(EXTRA_CLEANUP_BYTES, bytes));
    }
}
