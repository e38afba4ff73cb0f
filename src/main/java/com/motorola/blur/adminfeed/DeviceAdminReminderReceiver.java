/*
 * Keeps an ongoing reminder asking the user to activate device admin until consent is known, then
 * disables itself. Each broadcast first checks isNeeded: once always-allowed or state-confirmed is
 * set, the notification is cancelled and this receiver's component is disabled. Before the setup
 * wizard has run, broadcasts are ignored. After that, a confirmation broadcast or an already
 * active admin records the confirmed state and disables the reminder, a cancel action removes only
 * the notification, and any other action posts or refreshes it.
 */
package com.motorola.blur.adminfeed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.motorola.blur.service.blur.R;

public class DeviceAdminReminderReceiver extends BroadcastReceiver {

    private static final String TAG = "DeviceAdminReminderReceiver";

    public static final String ACTION_DEVICE_ADMIN_UPDATE_REMINDER = "com.motorola.blur.adminfeed.DEVICE_ADMIN_UPDATE_REMINDER";
    public static final String ACTION_DEVICE_ADMIN_CANCEL_REMINDER = "com.motorola.blur.adminfeed.DEVICE_ADMIN_CANCEL_REMINDER";
    public static final String ACTION_DEVICE_ADMIN_STATE_CONFIRMED = "com.motorola.blur.adminfeed.DEVICE_ADMIN_STATE_CONFIRMED";

    public static final String ACTION_POST_SETUP = "com.motorola.blur.setupprovider.action.POST_SETUP";
    /**
     * Settings.System key whose nonzero value marks setup as finished; a missing key reads as 0.
     */
    public static final String MOTO_SETUP_WIZARD_HAS_RUN = "moto_setup_wizard_has_run";

    /**
     * A fixed id, so repeated posts replace a single notification and cancel removes it.
     */
    private static final int DEVICE_ADMIN_NOTIFICATION_ID = 101;

    /**
     * Set at the start of each onReceive and used by the private helpers, which therefore run only
     * from within it.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;

        String action = intent.getAction();
        Log.d(TAG, "received " + action);

        if (!isNeeded()) { //Disable if unnecessary
            disableReminder();
        } else if (isSetupCompleted(mContext)) { //Do nothing until setup wizard has run

            DeviceAdmin deviceAdmin = new DeviceAdmin(mContext);

            if (ACTION_DEVICE_ADMIN_STATE_CONFIRMED.equals(action) || deviceAdmin.isActive()) {
                //"deviceAdmin.isActive()" should make sure we always have a proper status.
                DeviceAdmin.setStateConfirmed();
                disableReminder();

            } else if (ACTION_DEVICE_ADMIN_CANCEL_REMINDER.equals(action)) {
                // Cancelling leaves the component enabled, so a later broadcast can post the
                // reminder again.
                cancelNotification();

            } else {
                sendNotification();
            }
        }
    }

    public static boolean isNeeded() {
        return DeviceAdmin.isAlwaysAllowed() == false && DeviceAdmin.isStateConfirmed() == false;
    }

    public static boolean isSetupCompleted(Context context) {
        return context != null && Settings.System.getInt(context.getContentResolver(), MOTO_SETUP_WIZARD_HAS_RUN, 0) != 0;
    }

    /**
     * Toggles this receiver in the package manager without killing the app; a null context does
     * nothing and any failure is swallowed.
     */
    public static void setEnabled(Context context, boolean enabled) {
        int enableFlag = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

        try {
            if (context != null) {
                if (enabled == false) {
                    enableFlag = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                }
                PackageManager pm = context.getPackageManager();
                ComponentName cn = new ComponentName(context, DeviceAdminReminderReceiver.class);
                pm.setComponentEnabledSetting(cn, enableFlag, PackageManager.DONT_KILL_APP);
                Log.d(TAG, "set " + (enabled ? "enabled" : "disabled"));
            }
        } catch (Exception ignore) {
        }
    }

    private void sendNotification() {
        // Tapping the notification starts the activity for this action with a reminder extra set
        // to true; NEW_TASK is set because it starts outside an activity.
        Intent intent = new Intent("com.motorola.blur.adminfeed.ACTIVATE_DEVICE_ADMIN");
        intent.putExtra("reminder", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Ongoing and not auto-cancelled, so the notification stays until it is cancelled by its
        // id.
        Notification notification = new Notification.Builder(mContext)
                .setTicker(mContext.getString(R.string.device_admin_notification_title))
                .setContentTitle(mContext.getString(R.string.device_admin_notification_title))
                .setContentText(mContext.getString(R.string.device_admin_notification_text))
                .setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.drawable.stat_sys_warning).setOngoing(true).setAutoCancel(false)
                .getNotification();
        
        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(DEVICE_ADMIN_NOTIFICATION_ID, notification);
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(DEVICE_ADMIN_NOTIFICATION_ID);
    }    

    private void disableReminder() {
        // The notification is removed here because once the receiver is disabled it gets no more
        // broadcasts that could remove it.
        cancelNotification();
        setEnabled(mContext, false);
    }
}
