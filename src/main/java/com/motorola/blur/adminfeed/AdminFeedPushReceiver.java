/*
 * Forwards every received broadcast, with its action and extras, to AdminFeedNotifierService by
 * retargeting the same intent at that class and starting it.
 */
package com.motorola.blur.adminfeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdminFeedPushReceiver extends BroadcastReceiver {

    private static final String TAG = "AdminFeedPushReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {

        // redirect to the service
        intent.setClass(context, AdminFeedNotifierService.class);
        context.startService(intent);
    }

}
