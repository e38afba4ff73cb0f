/*
 * Names the content provider authority and the SyncLog table URI for reading and writing sync
 * activity log rows. Both classes hold only constants and cannot be instantiated.
 */
package com.motorola.blur.service.blur.sync.provider;

import android.net.Uri;

/**
 * Contract of BlurSyncActivityProvider, the sync activity log. Columns of SyncLog: _id, date (ms),
 * tag, details; level is taken on insert only.
 */
public final class BlurSyncActivity {

    public static final String AUTHORITY = "com.motorola.blur.sync.activity";

    private BlurSyncActivity() {
    }

    public static final class SyncLog {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/log");

        private SyncLog() {
        }
    }
}
