/*
 * Forwards every broadcast it receives to SundryService, copying all of the broadcast's extras and
 * adding its action under the key SundryService.sAction.
 */
package com.motorola.moto_notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DEBUG", "Received intent : " + intent.getAction());
        Intent serviceIntent = new Intent(context, SundryService.class);
        serviceIntent.putExtras(intent);
        // Set after putExtras, so it overrides any incoming extra that has the same key.
        serviceIntent.putExtra(SundryService.sAction, intent.getAction());
        context.startService(serviceIntent);
    }
}
