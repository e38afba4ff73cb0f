/*
 * Answers a broadcast by starting AdminFlunkySyncHandlerService with the register_key extra, which
 * makes that service register its handler with the sync engine.
 */
package com.motorola.blur.service.blur.adminflunky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AdminFlunkySyncRegistrar extends BroadcastReceiver {
    private static final String TAG = "AFSyncRegistrar";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive(): Receiving call to register with sync engine");

        Bundle bundle = new Bundle();
        // The key must match the service's REGISTER_KEY; the service checks only that the key is
        // present.
        bundle.putBoolean("register_key", true);
        Intent destinationIntent = new Intent(context, AdminFlunkySyncHandlerService.class);
        destinationIntent.putExtras(bundle);
        context.startService(destinationIntent);
    }
}
