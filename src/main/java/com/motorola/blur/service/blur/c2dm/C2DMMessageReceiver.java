/*
 * Relays C2DM push messages: a RECEIVE intent's "payload" string extra is copied into a
 * RETREIVE_NOTIFICATIONS broadcast that only receivers holding the INTERACT_BLUR_SERVICE
 * permission get. Every other action is ignored.
 */
package com.motorola.blur.service.blur.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class C2DMMessageReceiver extends BroadcastReceiver {
    private final static String LOG_TAG = "C2dmMsgReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "Message Receiver called");

        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            Log.i(LOG_TAG, "Received message");
            // May be null when the push carried no payload, and is forwarded as it is.
            final String payload = intent.getStringExtra("payload");
            Log.i(LOG_TAG, "payload = " + payload);
            Intent pushintent = new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS");
            pushintent.putExtra("payload", payload);
            context.sendBroadcast(pushintent, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
        }
    }

}
