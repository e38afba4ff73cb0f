/*
 * Relays each broadcast it receives to SyncStatusService: the intent is copied, the copy is
 * pointed at that service class, and the service is started with it.
 */
package com.motorola.blur.service.blur.syncstatus;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.motorola.blur.util.Logger;

public class SyncStatusIntentReceiver extends BroadcastReceiver {

   public static final String TAG = "SyncStatIntentRcvr";

   @Override
   public void onReceive(Context context, Intent intent) {

      Intent storedIntent = new Intent(intent);

      // Set the intent's target class.
      storedIntent.setClass(context, SyncStatusService.class);

      Logger.i(TAG, "Received intent: " + intent.getAction());
      // startService returns null when the service can't be found, and that case is only logged.
      ComponentName component = context.startService(storedIntent);
      if (component == null) {
         Logger.e(TAG, "context.startService() failed for: " + SyncStatusService.class.getSimpleName());
      }
   }

}
