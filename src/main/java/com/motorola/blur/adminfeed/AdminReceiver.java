/*
 * A device-admin receiver that rebroadcasts enable and disable events, limited to this app's
 * package, as the state-confirmed action that DeviceAdminReminderReceiver treats as confirmation.
 */
package com.motorola.blur.adminfeed;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdminReceiver extends DeviceAdminReceiver {
    private static final String TAG = "DeviceAdminReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Runs first so the base class still dispatches its own callbacks for every event before
        // the rebroadcast.
        super.onReceive(context, intent);

        String action = intent.getAction();
        Log.d(TAG, "received " + action);

        //Broadcast that the device admin state has changed.
        if (DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED.equals(action) ||
                DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED.equals(action)) {
              Intent newIntent = new Intent(DeviceAdminReminderReceiver.ACTION_DEVICE_ADMIN_STATE_CONFIRMED).setPackage(context.getPackageName());
              context.sendBroadcast(newIntent);
        }
    }
}
