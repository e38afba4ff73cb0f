/*
 * Implements PushDataListener so that a Feeds push becomes a local broadcast. Each call sends one
 * PUSH_ACTION intent, typed with the Feeds MIME type and carrying nothing else.
 */
package com.motorola.blur.service.blur.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.push.PushDataListener;

/**
 * Turns a Feeds SYNC push into a PUSH_ACTION broadcast of type
 * com.motorola.blur.push.signal/Feeds; the push payload is not forwarded.
 */
public class FeedDataListener implements PushDataListener {
    private static final String LOG_TAG = FeedDataListener.class.getSimpleName();
    private static final String FEEDS_APPID = "Feeds";

    private Context context;

    public FeedDataListener(Context ctxt) {
        context = ctxt;
    }

    @Override
    public void onPushDataReceived(PushDataParser.AppData appData) {
        Log.i(LOG_TAG, "Received Feeds.SYNC message");
        Intent pushIntent = new Intent("com.motorola.blur.service.blur.Actions.PUSH_ACTION");
        // setType gives the intent the MIME type com.motorola.blur.push.signal/Feeds, so only
        // receivers filtering on that data type get it; appData is not read.
        pushIntent.setType(String.format("com.motorola.blur.push.signal/%s", FEEDS_APPID));
        BSUtils.sendBroadcast(context, pushIntent);
        Log.i(LOG_TAG, "Completed sending intent for Feeds.SYNC message");
    }
}
