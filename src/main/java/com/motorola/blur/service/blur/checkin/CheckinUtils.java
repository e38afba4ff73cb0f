/*
 * Builds and reads the two broadcasts of a check-in round trip. A source calls registerSource,
 * then sendCheckin with a request id. The sink, registered through registerSink, reads the id with
 * getRequestId and replies through sendCheckinResponse with that id and an Error. The source then
 * reads both back with getRequestId and getError. The id is the only thing that ties a response to
 * its request, so a source must keep it.
 */
package com.motorola.blur.service.blur.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.blur.service.blur.BSUtils;

/**
 * The check-in request and response broadcasts. A source (the check-in timer, a debug command)
 * sends CHECKIN with a request id and listens for CHECKIN_RESPONSE; the sink (the check-in
 * platform) listens for CHECKIN and answers with CHECKIN_RESPONSE carrying the same id and the
 * outcome by name.
 */
public final class CheckinUtils {

    /**
     * Travels by constant name, so renaming a constant changes what getError accepts; the
     * declaration order is not used.
     */
    public enum Error {
        ERROR_OK,
        ERROR_FAIL,
        ERROR_ALREADY,
        ERROR_RADIO,
        ERROR_NET,
        ERROR_CREDS
    }

    public static final String ACTION_CHECKIN = "com.motorola.blur.service.blur.Actions.CHECKIN";
    public static final String ACTION_CHECKIN_RESPONSE =
            "com.motorola.blur.service.blur.Actions.CHECKIN_RESPONSE";

    private static final String EXTRA_REQUEST_ID = "com.motorola.blur.service.blur.checkin.request_id";
    private static final String EXTRA_ERROR = "com.motorola.blur.service.blur.checkin.error";
    private static final String EXTRA_FAST_TRACK = "com.motorola.blur.service.blur.checkin.fast_track";

    private CheckinUtils() {
    }

    /** Registers the receiver that carries out check-in requests. */
    public static void registerSink(Context context, BroadcastReceiver sink) {
        BSUtils.registerReceiver(context, sink, new IntentFilter(ACTION_CHECKIN));
    }

    public static void unregisterSink(Context context, BroadcastReceiver sink) {
        BSUtils.unregisterReceiver(context, sink);
    }

    /** Registers a receiver for the responses to check-in requests. */
    public static void registerSource(Context context, BroadcastReceiver source) {
        BSUtils.registerReceiver(context, source, new IntentFilter(ACTION_CHECKIN_RESPONSE));
    }

    public static void sendCheckin(Context context, int requestId) {
        Intent intent = new Intent(ACTION_CHECKIN);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        BSUtils.sendBroadcast(context, intent);
    }

    public static void sendCheckinResponse(Context context, int requestId, Error error) {
        Intent intent = new Intent(ACTION_CHECKIN_RESPONSE);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_ERROR, error.name());
        BSUtils.sendBroadcast(context, intent);
    }

    public static int getRequestId(Intent intent) {
        // Falls back to 0 when the extra is absent, so a sender that needs to tell the two cases
        // apart should not use 0 as a real id.
        return intent.getIntExtra(EXTRA_REQUEST_ID, 0);
    }

    /** The outcome of a response, or null when the intent carries none. */
    public static Error getError(Intent intent) {
        String error = intent.getStringExtra(EXTRA_ERROR);
        // An extra whose text names no constant makes valueOf throw IllegalArgumentException.
        return error == null ? null : Error.valueOf(error);
    }

    public static boolean isCheckinFastTracked(Intent intent) {
        // False when the extra is absent; sendCheckin does not set it.
        return intent.getBooleanExtra(EXTRA_FAST_TRACK, false);
    }
}
