/*
 * Starts the BlurServiceMother service whenever this receiver gets a broadcast, whatever the
 * action, and logs whether the start succeeded.
 */
package com.motorola.blur.service.blur;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartupReceiver extends BroadcastReceiver {
    static final String LOG_TAG = "BlrStrtRcvr";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "starting Blur Services");
        
        // start up blur service mother...
        Intent myIntent = new Intent(context, BlurServiceMother.class);
        ComponentName retVal = context.startService(myIntent);
        
        // startService returns null when the service cannot be found, so null is logged as a
        // failed start.
        if (retVal != null) {
            Log.i(LOG_TAG, "Blur Services started: "+retVal.toShortString());
        
        } else {                        
            Log.w(LOG_TAG, "Blur Services start failed.");
        }
    }
}
