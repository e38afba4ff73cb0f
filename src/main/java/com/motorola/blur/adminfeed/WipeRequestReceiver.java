/*
 * Forwards every broadcast it receives to AdminFeedNotifierService by re-targeting the incoming
 * intent to that class and starting the service with it, so the action and extras arrive
 * unchanged.
 */
package com.motorola.blur.adminfeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A {@link BroadcastReceiver} that forwards wipe requests to
 * {@link AdminFeedNotifierService}.
 */
public class WipeRequestReceiver extends BroadcastReceiver {
    private static final String TAG = "BlurWipeRequestReceiver";

    public WipeRequestReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, AdminFeedNotifierService.class);
        context.startService(intent);
    }
}
