/*
 * Holds static helpers over the Android Context. It sends broadcasts limited to a permission and
 * registers exported receivers. It starts or binds services through an intent to which
 * _servicePackage first gives an explicit package. It also builds the request intent the
 * web-service engine listens for, and reads system properties and telephony for device
 * information. None of the helpers keep state.
 */
package com.motorola.blur.service.blur;

import java.util.Locale;
import java.util.regex.Pattern;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

/**
 * Static helpers shared by the services and screens: broadcasts, receivers, services and bound
 * services, the web-service request intent, and device information. Broadcasts go to the holders of
 * the Blur service's permission; a service started or bound here is named by its package, as the
 * platform requires.
 */
public class BSUtils {
    private static final String LOG_TAG = "BSUtils";

    /** Extra naming the key under which a web-service request intent carries its request. */
    public static final String KEY_REQUEST_DATA = "com.motorola.blur.service.ws.key.requestdata";
    /** Extra naming the key under which the response is to be sent back (and is sent back). */
    public static final String KEY_RESPONSE_DATA = "com.motorola.blur.service.ws.key.responsedata";

    private static final String BLUR_VERSION_PROP = "ro.build.version.full";
    private static final String BARCODE_PROP = "ro.barcode";
    private static final String ACCOUNT_FLAGS_PROP = "ro.blur.account.flags";
    private static final String SW_CHKSUM_PROP = "sys.build.version.crc";

    /** State of the mother's user account, kept as the account's user data. */
    public enum MotherUserAccountState {
        good, disabled, deleted, wrongPassword, wrongDevice
    }

    /** A service intent names the package whose service declares its action (this app's when none does). */
    private static Intent _servicePackage(Context ctx, Intent intent) {
        // An intent that already names a component or a package is left as it is.
        if (null == intent.getComponent() && null == intent.getPackage()) {
            ResolveInfo ri = ctx.getPackageManager().resolveService(intent, 0);
            // An action declared by an installed app's service gets that app's package, while an
            // action no service declares falls back to this app's own package.
            intent.setPackage(null != ri ? ri.serviceInfo.packageName : ctx.getPackageName());
        }
        return intent;
    }

    /** Reaches this app and the other apps of the device that may interact with the Blur service. */
    public static void sendBroadcast(Context ctx, Intent intent) {
        // Only receivers holding INTERACT_BLUR_SERVICE get the broadcast.
        ctx.sendBroadcast(intent, Manifest.permission.INTERACT_BLUR_SERVICE);
    }

    /**
     * Works the same with a caller-chosen permission; a null permission reaches every receiver.
     */
    public static void sendBroadcast(Context ctx, Intent intent, String permission) {
        ctx.sendBroadcast(intent, permission);
    }

    public static ComponentName startService(Context ctx, Intent intent) {
        return ctx.startService(_servicePackage(ctx, intent));
    }

    public static boolean bindService(Context ctx, Intent intent, ServiceConnection conn, int flags) {
        return ctx.bindService(_servicePackage(ctx, intent), conn, flags);
    }

    public static Intent registerReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        // The shorter overloads pass null for what they omit, meaning no sender permission and
        // delivery on the main thread.
        return registerReceiver(ctx, receiver, filter, null, null);
    }

    public static Intent registerReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter,
            Handler handler) {
        return registerReceiver(ctx, receiver, filter, null, handler);
    }

    /**
     * A receiver registered at run time hears other apps (those holding the permission, when one is
     * given), so it is exported.
     */
    public static Intent registerReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter,
            String permission, Handler handler) {
        return ctx.registerReceiver(receiver, filter, permission, handler, Context.RECEIVER_EXPORTED);
    }

    public static void unregisterReceiver(Context ctx, BroadcastReceiver receiver) {
        ctx.unregisterReceiver(receiver);
    }

    /**
     * Hands a request to the web-service engine (WSBase) as a broadcast: the request travels under
     * its class name, and the response will come back on the response's action under respKey.
     */
    public static ErrorCodes buildAndSendWSRequestIntent(Context ctx, WSRequest req, String respKey) {
        sendBroadcast(ctx, buildWSRequestIntent(req, respKey));
        // The result is always None, so callers cannot learn here whether anyone handled the
        // request.
        return ErrorCodes.None;
    }

    /** The request intent buildAndSendWSRequestIntent sends, for callers that send it themselves. */
    public static Intent buildWSRequestIntent(WSRequest req, String respKey) {
        Intent intent = new Intent(req.getAction());
        // The request is stored under its own class name, and that name is stored under
        // KEY_REQUEST_DATA, so the receiver reads the name first and then the request. A request
        // of class a.b.FooRequest is found under the extra "a.b.FooRequest".
        String reqKey = req.getClass().getName();
        intent.putExtra(KEY_REQUEST_DATA, reqKey);
        intent.putExtra(reqKey, req);
        // respKey is only carried along; this method does not listen for the response.
        intent.putExtra(KEY_RESPONSE_DATA, respKey);
        return intent;
    }

    public static String getSystemStringProperty(String key) {
        // An unset property reads as an empty string, so the version, checksum and barcode getters
        // return "" rather than null.
        return SystemProperties.get(key, "");
    }

    public static Boolean getSystemBooleanProperty(String key, Boolean def) {
        return SystemProperties.getBoolean(key, def);
    }

    public static String getBlurVersion() {
        return getSystemStringProperty(BLUR_VERSION_PROP);
    }

    public static String getSWChksum() {
        return getSystemStringProperty(SW_CHKSUM_PROP);
    }

    public static String readBarcode() {
        return getSystemStringProperty(BARCODE_PROP);
    }

    public static int getAccountFlags() {
        // An unset property gives 0.
        return SystemProperties.getInt(ACCOUNT_FLAGS_PROP, 0);
    }

    /** Language and country of the current locale, e.g. "en_US". */
    public static String composeLangString() {
        Locale loc = Locale.getDefault();
        // A locale with no country gives a trailing underscore, such as "en_".
        return loc.getLanguage() + "_" + loc.getCountry();
    }

    public static boolean isMobileDataCapable(Context ctx) {
        // Telephony support decides both mobile-data capability and whether getSerialNum asks for
        // a device id at all.
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** The device id (IMEI/MEID) of a phone, or a sentinel when there is none or it is malformed. */
    public static String getSerialNum(Context ctx) {
        String sn = null;
        if (isMobileDataCapable(ctx)) {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // Without permission to read the device id, the SecurityException is logged and
                // the id counts as unavailable.
                sn = (null != tm) ? tm.getDeviceId() : null;
            } catch (SecurityException e) {
                Log.w(LOG_TAG, "getSerialNum(): no access to the device id", e);
            }
            // An id is accepted only with 14 to 50 characters, all hex digits. A 15-digit IMEI
            // passes, while "12345" or an id with a space gives the invalid sentinel.
            if (null != sn && ((sn.length() < 14) || (sn.length() > 50) || !Pattern.matches("^[0-9a-fA-F]*", sn))) {
                return "INVALID_SERIAL_NUMBER";
            }
        }
        // A device without telephony, or one whose id is null or unreadable, gets the
        // not-available sentinel.
        return (null != sn) ? sn : "SERIAL_NUMBER_NOT_AVAILABLE";
    }

    /** Whether the carrier of the device's blur version is Verizon. */
    public static boolean isVerizonProduct() {
        try {
            // The carrier is lower-cased under Locale.US so that the prefix test does not depend
            // on the device language.
            return Version.fromString(getBlurVersion()).getCarrier().toLowerCase(Locale.US).startsWith("verizon");
        } catch (Exception e) {
            // Any failure to parse the version or read its carrier, including a null carrier, is
            // treated as not that carrier.
            return false;
        }
    }
}
