/*
 * Maps the system-wide auto-sync switch to SYNC_ON or SYNC_OFF.
 */
package com.motorola.blur.util;

import android.content.ContentResolver;
import android.content.Context;

/** Whether background sync is allowed: 0 = on, 1 = off (the user turned auto-sync off). */
public class BlurSyncPolicy {
    public static final int SYNC_ON = 0;
    public static final int SYNC_OFF = 1;

    public static int getSyncPolicy(Context ctx) {
        // getMasterSyncAutomatically reads the master auto-sync setting that covers all accounts;
        // true gives SYNC_ON (0).
        return ContentResolver.getMasterSyncAutomatically() ? SYNC_ON : SYNC_OFF;
    }
}
