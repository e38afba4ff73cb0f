/*
 * Turns any broadcast it receives into a start of SettingsSyncHandlerService with register_key
 * set. That extra makes the service register the settings handler with the sync engine on a
 * background thread.
 */
package com.motorola.blur.service.blur.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SettingsSyncRegistrar extends BroadcastReceiver {
    private static final String TAG = "SttngsSncRgstr";
    public SettingsSyncRegistrar() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive(): Receiving call to register with sync engine");
        Bundle bundle = new Bundle();
        Intent newIntent = null;
        // The service checks only whether the key is present, so the value true is not otherwise
        // used.
        bundle.putBoolean(SettingsSyncHandlerService.REGISTER_KEY, true);
        newIntent = new Intent(context, SettingsSyncHandlerService.class);
        newIntent.putExtras(bundle);
        context.startService(newIntent);
    }
}
