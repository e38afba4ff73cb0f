// Stand-in for Google's GCM client library (gcm.jar, com.google.android.gcm.GCMRegistrar). It
// registers without Google's service: register() makes up a registration id, keeps it, and
// answers with the com.google.android.c2dm.intent.REGISTRATION broadcast the app's receiver
// handles; unregister() forgets it and answers the same way with "unregistered".
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private GCMRegistrar() {
    }

    /**
     * Throws UnsupportedOperationException on a platform too old for GCM (before Android 2.2).
     */
    public static void checkDevice(Context context) {
        // Only the API level is checked; the library also throws when the Google Services
        // Framework package is missing.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Throws IllegalStateException unless the app declares its C2D_MESSAGE permission and a
     * receiver for the REGISTRATION broadcast in its own category.
     */
    public static void checkManifest(Context context) {
        String pkg = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPermissionInfo(pkg + ".permission.C2D_MESSAGE", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + pkg + ".permission.C2D_MESSAGE");
        }
        // Only a REGISTRATION receiver is looked for; the library also wants receivers for the
        // MESSAGE action guarded by the c2dm SEND permission.
        if (pm.queryBroadcastReceivers(registrationIntent(context), 0).isEmpty()) {
            throw new IllegalStateException("No receiver for action " + ACTION_REGISTRATION);
        }
    }

    /**
     * The kept registration id, or "" when not registered.
     */
    public static String getRegistrationId(Context context) {
        // The kept id comes back as is; the library also drops an id kept under an older app
        // version.
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static void register(Context context, String... senderIds) {
        String regId = "APA91-" + String.join(",", senderIds).hashCode() + "-" + UUID.randomUUID();
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
        context.sendBroadcast(registrationIntent(context).putExtra("registration_id", regId));
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove(PROPERTY_REG_ID).apply();
        context.sendBroadcast(registrationIntent(context).putExtra("unregistered", context.getPackageName()));
    }

    private static Intent registrationIntent(Context context) {
        return new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .addCategory(context.getPackageName());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
