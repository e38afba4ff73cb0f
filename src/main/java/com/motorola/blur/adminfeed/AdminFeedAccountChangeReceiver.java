/*
 * Forwards each broadcast it receives to AdminFeedNotifierService by retargeting the same intent,
 * keeping its action and extras, then starting the service.
 */
package com.motorola.blur.adminfeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdminFeedAccountChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "BlurAFACR";

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, AdminFeedNotifierService.class);
        context.startService(intent);
    }
}
