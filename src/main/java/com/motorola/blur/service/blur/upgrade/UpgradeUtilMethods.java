/*
 * Builds and reads the broadcasts exchanged around the upgrade service. Senders put typed values
 * under the KEY_ extras, and readers recover them with the FromIntent helpers, which turn enum
 * names back into constants and fall back to a fixed default when the name is missing or unknown.
 * The private register method builds one exported filter per call, gating service requests by a
 * sender permission. Check requests and polls go out through BSUtils.sendBroadcast, the last
 * upgrade status goes out sticky, and every other message uses Context.sendBroadcast.
 */
package com.motorola.blur.service.blur.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.Manifest;

/**
 * The intents between the upgrade service and its clients: check requests and answers, the
 * update notification and the user's answers, download and install progress. Enums travel by
 * name. Clients (the updater UI, BlurServiceMother) are other apps or this one, so the service's
 * receivers are exported; its requests are taken only from apps holding INTERACT_BLUR_SERVICE.
 */
public final class UpgradeUtilMethods {

    /**
     * Prefix of the service's own actions; peers match the full strings, so changing it breaks
     * both ends.
     */
    private static final String A = "com.motorola.blur.service.blur.Actions.";
    public static final String ACTION_CHECK_FOR_UPDATE = A + "UPGRADE_CHECK_FOR_UPDATE";
    public static final String ACTION_CHECK_FOR_UPDATE_RESPONSE = A + "UPGRADE_CHECK_FOR_UPDATE_RESPONSE";
    public static final String ACTION_UPDATE_NOTIFICATION = A + "UPGRADE_UPDATE_NOTIFICATION";
    public static final String ACTION_UPDATE_NOTIFICATION_RESPONSE = A + "UPGRADE_UPDATE_NOTIFICATION_RESPONSE";
    public static final String ACTION_DOWNLOAD_STATUS = A + "UPGRADE_DOWNLOAD_STATUS";
    public static final String ACTION_EXECUTE_UPGRADE = A + "UPGRADE_EXECUTE_UPGRADE";
    public static final String ACTION_LAUNCH_UPGRADE = A + "UPGRADE_LAUNCH_UPGRADE";
    public static final String ACTION_UPDATE_RESULT = A + "UPGRADE_UPDATE_RESULT";
    public static final String ACTION_UPGRADE_UPDATE_STATUS = A + "UPGRADE_UPDATE_STATUS";
    public static final String ACTION_UPDATE_COMPLETE = A + "UPGRADE_UPDATE_COMPLETE";
    public static final String ACTION_UPDATER_STATE_RESET = A + "UPGRADE_UPDATER_STATE_RESET";
    public static final String ACTION_CANCEL_NOTIFICATION = A + "UPGRADE_CANCEL_NOTIFICATION";
    public static final String ACTION_POLL = A + "UPGRADE_POLL";
    /**
     * The one action registerReceiver listens for; it does not share the service prefix.
     */
    public static final String ACTION_MAX_VERSION_CHANGED = "com.motorola.app.action.SYSTEM_UPDATE_MAX_VERSION_CHANGED";

    /**
     * Prefix of every extra key; sender and reader must use the same full key.
     */
    private static final String K = "com.motorola.blur.service.blur.upgrade.";
    public static final String KEY_BOOTSTRAP = K + "bootstrap";
    public static final String KEY_REQUEST_ID = K + "request_id";
    public static final String KEY_INTERACTIVE = K + "interactive";
    public static final String KEY_ERROR = K + "error";
    public static final String KEY_VERSION = K + "version";
    public static final String KEY_DEST_VERSION = K + "dest_version";
    public static final String KEY_METADATA = K + "metadata";
    public static final String KEY_LOCATION = K + "location";
    public static final String KEY_LOCATION_TYPE = K + "location_type";
    /**
     * Carries text from sendUpdateNotification, not a number.
     */
    public static final String KEY_DOP_TIME = K + "download_opt_time";
    public static final String KEY_RESPONSE_ACTION = K + "response_action";
    public static final String KEY_RESPONSE_FLAVOUR = K + "response_flavour";
    public static final String KEY_RESULT_FLAVOUR = K + "result_flavour";
    public static final String KEY_PROCEED = K + "proceed";
    /** One of success, error, deferred, suspended, progress. */
    public static final String KEY_DOWNLOAD_STATE = K + "download_state";
    /**
     * Set only by the error sender, holding a DownloadStatus constant's name.
     */
    public static final String KEY_DOWNLOAD_STATUS = K + "download_status";
    public static final String KEY_SIZE = K + "size";
    public static final String KEY_RECEIVED = K + "received";
    public static final String KEY_TOTAL = K + "total";
    public static final String KEY_WIFI_ONLY = K + "wifi_only";
    public static final String KEY_STATE = K + "state";
    public static final String KEY_INFO = K + "info";
    public static final String KEY_RELEASE_NOTES = K + "release_notes";
    public static final String KEY_DOWNLOAD_SOURCE = K + "download_source";
    public static final String KEY_TIME = K + "time";
    public static final String KEY_SUCCESSFUL = K + "successful";
    /** One of update, download, install. */
    public static final String KEY_NOTIFICATION = K + "notification";

    /**
     * Static members only, so no instances.
     */
    private UpgradeUtilMethods() {
    }

    // ------------------------------------------------------------ registration

    private static void register(Context ctx, BroadcastReceiver rec, String permission, String... actions) {
        // Puts every given action into one filter. With a null permission any app may send to the
        // receiver; otherwise only senders holding the permission reach it. RECEIVER_EXPORTED lets
        // broadcasts from other apps through.
        IntentFilter f = new IntentFilter();
        for (String a : actions) {
            f.addAction(a);
        }
        ctx.registerReceiver(rec, f, permission, null, Context.RECEIVER_EXPORTED);
    }

    /** The requests the upgrade service serves. */
    public static void registerService(Context ctx, BroadcastReceiver rec) {
        register(ctx, rec, Manifest.permission.INTERACT_BLUR_SERVICE, ACTION_CHECK_FOR_UPDATE,
                ACTION_UPDATE_NOTIFICATION_RESPONSE, ACTION_LAUNCH_UPGRADE, ACTION_UPDATE_RESULT);
    }

    /** The platform events the upgrade service follows. */
    public static void registerReceiver(Context ctx, BroadcastReceiver rec) {
        register(ctx, rec, null, ACTION_MAX_VERSION_CHANGED);
    }

    /** One receiver takes both sets, so unregistering it once drops both. */
    public static void unregisterService(Context ctx, BroadcastReceiver rec) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it makes a second or early call a no-op.
        try {
            ctx.unregisterReceiver(rec);
        } catch (IllegalArgumentException e) {
            // already unregistered
        }
    }

    /**
     * Same removal as unregisterService; either name drops every action the receiver was
     * registered for.
     */
    public static void unregisterReceiver(Context ctx, BroadcastReceiver rec) {
        unregisterService(ctx, rec);
    }

    // ------------------------------------------------------------ check for update

    public static void sendCheckForUpdate(Context ctx, boolean bootstrap, int id) {
        // Sends a non-interactive request.
        sendCheckForUpdate(ctx, bootstrap, id, false);
    }

    public static void sendCheckForUpdate(Context ctx, boolean bootstrap, int id, boolean interactive) {
        Intent i = new Intent(ACTION_CHECK_FOR_UPDATE);
        // The request id travels with the request so the response can carry it back;
        // sendCheckForUpdateResponse sends whatever id and bootstrap flag it is given.
        i.putExtra(KEY_BOOTSTRAP, bootstrap).putExtra(KEY_REQUEST_ID, id).putExtra(KEY_INTERACTIVE, interactive);
        BSUtils.sendBroadcast(ctx, i);
    }

    /**
     * The error goes by constant name and is read back by errorFromIntent; a constant renamed on
     * one side only reads as ERR_FAIL on the other.
     */
    public static void sendCheckForUpdateResponse(Context ctx, UpgradeUtilConstants.Error e, int id, boolean bootstrap) {
        Intent i = new Intent(ACTION_CHECK_FOR_UPDATE_RESPONSE);
        i.putExtra(KEY_ERROR, e.name()).putExtra(KEY_REQUEST_ID, id).putExtra(KEY_BOOTSTRAP, bootstrap);
        ctx.sendBroadcast(i);
    }

    public static boolean isBootstrap(Intent i) {
        return i.getBooleanExtra(KEY_BOOTSTRAP, false);
    }

    public static boolean isInteractive(Intent i) {
        return i.getBooleanExtra(KEY_INTERACTIVE, false);
    }

    public static int getRequestId(Intent i) {
        // Gives 0 when the intent has no id, which cannot be told apart from a request that used
        // id 0.
        return i.getIntExtra(KEY_REQUEST_ID, 0);
    }

    /** ERR_FAIL when the answer carries no known error. */
    public static UpgradeUtilConstants.Error errorFromIntent(Intent i) {
        return valueOf(UpgradeUtilConstants.Error.class, i.getStringExtra(KEY_ERROR),
                UpgradeUtilConstants.Error.ERR_FAIL);
    }

    /**
     * Maps a name to its constant, or to def when the name is null or matches no constant. For
     * example, a missing extra and a lowercase spelling of a real constant both give def, since
     * Enum.valueOf is case-sensitive and throws IllegalArgumentException.
     */
    private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E def) {
        try {
            return (name == null) ? def : Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    // ------------------------------------------------------------ user answers

    public static String versionFromIntent(Intent i) {
        return i.getStringExtra(KEY_VERSION);
    }

    /** An answer without a known action counts as "later". */
    public static UpgradeUtilConstants.ResponseAction responseActionFromIntent(Intent i) {
        return valueOf(UpgradeUtilConstants.ResponseAction.class, i.getStringExtra(KEY_RESPONSE_ACTION),
                UpgradeUtilConstants.ResponseAction.RESPONSE_ACTION_LATER);
    }

    public static UpgradeUtilConstants.ResponseFlavour responseFlavourFromIntent(Intent i) {
        // A missing or unknown flavour reads as RESPONSE_FLAVOUR_ANY.
        return valueOf(UpgradeUtilConstants.ResponseFlavour.class, i.getStringExtra(KEY_RESPONSE_FLAVOUR),
                UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_ANY);
    }

    public static UpgradeUtilConstants.ResultFlavour resultFlavourFromIntent(Intent i) {
        // A missing or unknown result flavour counts as a failure.
        return valueOf(UpgradeUtilConstants.ResultFlavour.class, i.getStringExtra(KEY_RESULT_FLAVOUR),
                UpgradeUtilConstants.ResultFlavour.RESULT_FLAVOUR_FAIL);
    }

    public static boolean proceedFromIntent(Intent i) {
        // An absent extra means do not proceed.
        return i.getBooleanExtra(KEY_PROCEED, false);
    }

    // ------------------------------------------------------------ to the updater

    public static void sendUpdateNotification(Context ctx, String version, byte[] meta, String locationType,
            String dopTimeText) {
        Intent i = new Intent(ACTION_UPDATE_NOTIFICATION);
        i.putExtra(KEY_VERSION, version).putExtra(KEY_METADATA, meta).putExtra(KEY_LOCATION_TYPE, locationType)
                .putExtra(KEY_DOP_TIME, dopTimeText);
        ctx.sendBroadcast(i);
    }

    /**
     * Base of every download status broadcast: the action, one of the state words listed at
     * KEY_DOWNLOAD_STATE, and the version. Each sender below adds its own extras on top.
     */
    private static Intent downloadStatus(String state, String version) {
        return new Intent(ACTION_DOWNLOAD_STATUS).putExtra(KEY_DOWNLOAD_STATE, state).putExtra(KEY_VERSION, version);
    }

    public static void sendUpdateDownloadStatusError(Context ctx, String version,
            UpgradeUtilConstants.DownloadStatus status) {
        // The same error broadcast without metadata.
        sendUpdateDownloadStatusError(ctx, version, status, null);
    }

    public static void sendUpdateDownloadStatusError(Context ctx, String version,
            UpgradeUtilConstants.DownloadStatus status, byte[] meta) {
        // The status goes by constant name, like the error in the check response.
        ctx.sendBroadcast(downloadStatus("error", version).putExtra(KEY_DOWNLOAD_STATUS, status.name())
                .putExtra(KEY_METADATA, meta));
    }

    public static void sendUpdateDownloadStatusSuccess(Context ctx, String version, int size, String location,
            byte[] meta, String locationType) {
        ctx.sendBroadcast(downloadStatus("success", version).putExtra(KEY_SIZE, size).putExtra(KEY_LOCATION, location)
                .putExtra(KEY_METADATA, meta).putExtra(KEY_LOCATION_TYPE, locationType));
    }

    public static void sendUpdateDownloadStatusDeferred(Context ctx, String version, boolean wifiOnly) {
        ctx.sendBroadcast(downloadStatus("deferred", version).putExtra(KEY_WIFI_ONLY, wifiOnly));
    }

    public static void sendUpdateDownloadStatusSuspended(Context ctx, String version, int received, int total,
            String locationType, boolean wifiOnly) {
        // Carries the same counts and location type as progress, plus wifiOnly.
        ctx.sendBroadcast(downloadStatus("suspended", version).putExtra(KEY_RECEIVED, received)
                .putExtra(KEY_TOTAL, total).putExtra(KEY_LOCATION_TYPE, locationType).putExtra(KEY_WIFI_ONLY, wifiOnly));
    }

    public static void sendUpdateDownloadStatusProgress(Context ctx, String version, int received, int total,
            String locationType) {
        ctx.sendBroadcast(downloadStatus("progress", version).putExtra(KEY_RECEIVED, received)
                .putExtra(KEY_TOTAL, total).putExtra(KEY_LOCATION_TYPE, locationType));
    }

    /** Asks the updater to install the package at location (through recovery). */
    public static void sendUpgradeExecute(Context ctx, String version, String location, byte[] meta) {
        Intent i = new Intent(ACTION_EXECUTE_UPGRADE);
        i.putExtra(KEY_VERSION, version).putExtra(KEY_LOCATION, location).putExtra(KEY_METADATA, meta);
        ctx.sendBroadcast(i);
    }

    /** The outcome of the last upgrade, kept sticky for clients that start later. */
    @SuppressWarnings("deprecation")
    public static void sendUpgradeStatus(Context ctx, String state, String version, String destVersion, String info,
            String releaseNotes, String downloadSource, long time) {
        Intent i = new Intent(ACTION_UPGRADE_UPDATE_STATUS);
        i.putExtra(KEY_STATE, state).putExtra(KEY_VERSION, version).putExtra(KEY_DEST_VERSION, destVersion)
                .putExtra(KEY_INFO, info).putExtra(KEY_RELEASE_NOTES, releaseNotes)
                .putExtra(KEY_DOWNLOAD_SOURCE, downloadSource).putExtra(KEY_TIME, time);
        // A sticky broadcast stays with the system after sending, so a receiver registered for
        // this action later gets the last status at once; each new call replaces the one kept.
        ctx.sendStickyBroadcast(i);
    }

    public static void sendUpdateStatus(Context ctx, String version, byte[] meta, boolean successful) {
        // Sent on ACTION_UPDATE_COMPLETE, not ACTION_UPGRADE_UPDATE_STATUS, and not sticky, so
        // only receivers registered at the time get it.
        Intent i = new Intent(ACTION_UPDATE_COMPLETE);
        i.putExtra(KEY_VERSION, version).putExtra(KEY_METADATA, meta).putExtra(KEY_SUCCESSFUL, successful);
        ctx.sendBroadcast(i);
    }

    public static void sendUpdaterStateReset(Context ctx) {
        ctx.sendBroadcast(new Intent(ACTION_UPDATER_STATE_RESET));
    }

    private static void cancelNotification(Context ctx, String which) {
        // The word tells the receiver which notification to drop; the three methods below are its
        // only callers.
        ctx.sendBroadcast(new Intent(ACTION_CANCEL_NOTIFICATION).putExtra(KEY_NOTIFICATION, which));
    }

    public static void cancelUpdateNotification(Context ctx) {
        cancelNotification(ctx, "update");
    }

    public static void cancelDownloadNotification(Context ctx) {
        cancelNotification(ctx, "download");
    }

    public static void cancelInstallNotification(Context ctx) {
        cancelNotification(ctx, "install");
    }

    /** Tells the upgrade polling to pick up a new polling interval. */
    public static void sendPollIntent(Context ctx) {
        // Goes through BSUtils, like the check request, unlike the other senders here.
        BSUtils.sendBroadcast(ctx, new Intent(ACTION_POLL));
    }
}
