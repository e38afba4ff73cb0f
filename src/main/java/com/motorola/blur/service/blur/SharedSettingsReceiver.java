/*
 * Lets other components drive the shared settings store through two broadcast actions: one asks
 * BlurServiceMother to broadcast its settings, the other carries a serialized map of settings to
 * merge in.
 */
package com.motorola.blur.service.blur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;

public class SharedSettingsReceiver extends BroadcastReceiver {
    
    private static final String LOG_TAG = "SharedSettingsReceiver";
    
    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        
        // Actions are matched by exact string, and any other action is ignored.
        if (action.equals("com.motorola.blur.service.blur.Actions.CCE_BROADCAST_DB")) {
            Log.i(LOG_TAG, "mother asked to broadcast her db from outside source!");
            BlurServiceMother._broadcastDB(context);
        
        } else if (action.equals("com.motorola.blur.service.blur.Actions.CCE_UPDATE_DB")) {
            Log.i(LOG_TAG, "mother asked to update her db from outside source!");
            Serializable ds = intent.getSerializableExtra("blur.service.mother.settingsdata");
            // The instanceof check guards the cast; a missing extra or one of another type is
            // ignored silently, and the map's key and value types go unchecked.
            if (ds instanceof HashMap) {
                BlurServiceMother._updateDB(context, (HashMap<String, Object>)ds);
            }
        }
    }
}
