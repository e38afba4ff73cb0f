/*
 * Reads one setting per query from the content provider at AUTHORITY, using the key's enum name as
 * the last path segment of the uri.
 */
package com.motorola.blur.service.blur;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/** Client of BSMotherProvider: reads the mother's settings that other components may see. */
public class BSSettings {
    public static final String AUTHORITY = "com.motorola.blur.service.blur.bsmotherprovider";
    public static final String VALUE = "value";

    public enum ReadableKeys {
        NotificationMechanismPollingIntervals, NotificationMechanismCurrentValue, SendPersonalInfo,
        SingleParentMode, UserIdentityProviders, FacebookAppId, ForgotPasswordHelpUrl, DeviceId,
        GlobalMode
    }

    /** The setting's value, or null when the provider has none. */
    public static String getSetting(ContentResolver cr, ReadableKeys key) {
        Cursor c = cr.query(Uri.parse("content://" + AUTHORITY + "/" + key.toString()), new String[] { VALUE },
                null, null, null);
        if (null == c) {
            return null;
        }
        try {
            // An empty cursor gives null, and a cursor without a VALUE column throws
            // IllegalArgumentException; the cursor is closed either way.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(VALUE)) : null;
        } finally {
            c.close();
        }
    }
}
