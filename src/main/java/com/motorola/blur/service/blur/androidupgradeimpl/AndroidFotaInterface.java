/*
 * Defines the intent actions and extras exchanged with the FOTA client, and the helpers that send
 * and read them. Outgoing intents go out through context.sendBroadcast, and most of them carry the
 * caller's request id. The two response senders also put a status into EXTRA_ERROR. Incoming
 * intents are caught by one receiver registered for the three actions the FOTA client sends. The
 * getters read their extras with fixed defaults when an extra is missing.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Intents exchanged with the device's FOTA client, which finds, downloads and installs firmware
 * packages on CusSM's word. Requests are keyed by the request id both sides put in every intent.
 */
public final class AndroidFotaInterface {

    public static final String EXTRA_REQUEST_ID = "com.motorola.android.fota.EXTRA_REQUEST_ID";
    public static final String EXTRA_ERROR = "com.motorola.android.fota.EXTRA_ERROR";
    public static final String EXTRA_SIZE = "com.motorola.android.fota.EXTRA_SIZE";
    public static final String EXTRA_DD_DESCRIPTION = "com.motorola.android.fota.EXTRA_DD_DESCRIPTION";
    public static final String EXTRA_IS_FORCED = "com.motorola.android.fota.EXTRA_IS_FORCED";

    public static final String ACTION_FOTA_REQUEST_UPDATE = "com.motorola.android.fota.FOTA_REQUEST_UPDATE";
    public static final String ACTION_FOTA_REQUEST_UPDATE_RESPONSE = "com.motorola.android.fota.FOTA_REQUEST_UPDATE_RESPONSE";
    public static final String ACTION_FOTA_UPDATE_AVAILABLE = "com.motorola.android.fota.FOTA_UPDATE_AVAILABLE";
    public static final String ACTION_FOTA_UPDATE_AVAILABLE_RESPONSE = "com.motorola.android.fota.FOTA_UPDATE_AVAILABLE_RESPONSE";
    public static final String ACTION_FOTA_DOWNLOAD_COMPLETE = "com.motorola.android.fota.FOTA_DOWNLOAD_COMPLETE";
    public static final String ACTION_FOTA_UPGRADE_RESULT = "com.motorola.android.fota.FOTA_UPGRADE_RESULT";
    public static final String ACTION_FOTA_INITIALIZE = "com.motorola.android.fota.FOTA_INITIALIZE";

    private AndroidFotaInterface() {
    }

    /**
     * Shared by both response senders, so every response carries the request id as a long and the
     * status under EXTRA_ERROR.
     */
    private static Intent getIntent(String action, long requestId, int error) {
        Intent i = new Intent(action);
        i.putExtra(EXTRA_REQUEST_ID, requestId);
        i.putExtra(EXTRA_ERROR, error);
        return i;
    }

    /** Asks the FOTA client to check for a firmware update. */
    public static void sendRequestUpdate(Context context, long requestId) {
        // The update request carries only the request id, with no error extra.
        context.sendBroadcast(new Intent(ACTION_FOTA_REQUEST_UPDATE).putExtra(EXTRA_REQUEST_ID, requestId));
    }

    /** 0 lets the FOTA client download the update it offered; anything else declines it. */
    public static void sendUpdateAvailableResponse(Context context, long requestId, int status) {
        context.sendBroadcast(getIntent(ACTION_FOTA_UPDATE_AVAILABLE_RESPONSE, requestId, status));
    }

    /** 0 lets the FOTA client install the package it downloaded; anything else stops it. */
    public static void sendUpgradeResult(Context context, long requestId, int status) {
        context.sendBroadcast(getIntent(ACTION_FOTA_UPGRADE_RESULT, requestId, status));
    }

    public static void sendFotaInitializationIntent(Context context) {
        // The initialization intent carries no request id, so it cannot be matched to any earlier
        // request.
        context.sendBroadcast(new Intent(ACTION_FOTA_INITIALIZE));
    }

    public static void registerFotaInterfaceClient(Context context, BroadcastReceiver rec) {
        IntentFilter fi = new IntentFilter();
        fi.addAction(ACTION_FOTA_REQUEST_UPDATE_RESPONSE);
        fi.addAction(ACTION_FOTA_UPDATE_AVAILABLE);
        fi.addAction(ACTION_FOTA_DOWNLOAD_COMPLETE);
        // RECEIVER_EXPORTED lets broadcasts from other apps, such as the FOTA client, reach rec.
        // Only the response to an update request, the update offer and the download-complete
        // notice are caught.
        context.registerReceiver(rec, fi, Context.RECEIVER_EXPORTED);
    }

    public static long getIdFromIntent(Intent i) {
        // -1 stands for a missing request id, so callers have to keep -1 out of the ids they use.
        return i.getLongExtra(EXTRA_REQUEST_ID, -1);
    }

    public static int getErrorFromIntent(Intent i) {
        // A missing error extra reads as -1, which is nonzero and so is not the 0 the send methods
        // use for go-ahead.
        return i.getIntExtra(EXTRA_ERROR, -1);
    }

    public static long getSizeFromIntent(Intent i) {
        // -1 when the intent has no size.
        return i.getLongExtra(EXTRA_SIZE, -1);
    }

    public static String getDDDescriptionFromIntent(Intent i) {
        return i.getStringExtra(EXTRA_DD_DESCRIPTION);
    }

    public static boolean getIsForcedFromIntent(Intent i) {
        // A missing flag reads as not forced.
        return i.getBooleanExtra(EXTRA_IS_FORCED, false);
    }
}
