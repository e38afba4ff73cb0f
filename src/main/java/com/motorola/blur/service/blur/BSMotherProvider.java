/*
 * Exposes a fixed set of BlurServiceMother configuration values to other apps as a read-mostly
 * content provider. The static UriMatcher maps each path under the bsmotherprovider authority,
 * named by a BSSettings.ReadableKeys constant, to an int code. query turns that code into a config
 * key and returns the value as a one-row, one-column cursor. update accepts writes for only three
 * of the codes and forwards them to BlurServiceMother. Inserts and deletes are accepted but do
 * nothing, and all state lives in BlurServiceMother, so the provider holds none beyond the
 * matcher.
 */
package com.motorola.blur.service.blur;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

public class BSMotherProvider extends ContentProvider {

    private static final String LOG_TAG = "BSMotherProvider";
    
    /**
     * Unmatched URIs return NO_MATCH (-1), which no case in query or update handles, so they fall
     * to the null-cursor or rejection paths.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * These are the codes the matcher hands back. They must stay distinct, but their order has no
     * meaning.
     */
    private static final int NotificationMechanismPollingIntervals = 1;
    private static final int NotificationMechanismCurrentValue = 2;
    private static final int SendPersonalInfo = 3;
    private static final int SingleParentMode = 4;
    private static final int UserIdentityProviders = 5;
    private static final int FacebookAppId = 6;
    private static final int ForgotPasswordHelpUrl = 7;
    private static final int DeviceId = 8;
    private static final int GlobalMode = 9;
    
    static {
        // Each path is one literal segment naming the key, with no wildcard, so a URI with extra
        // segments or an id matches nothing.
        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider", BSSettings.ReadableKeys.NotificationMechanismPollingIntervals.toString(), 
                NotificationMechanismPollingIntervals);
        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider", BSSettings.ReadableKeys.NotificationMechanismCurrentValue.toString(), 
                NotificationMechanismCurrentValue);
        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider", BSSettings.ReadableKeys.SendPersonalInfo.toString(), 
                SendPersonalInfo);
        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider", BSSettings.ReadableKeys.SingleParentMode.toString(), 
                SingleParentMode);
        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider", BSSettings.ReadableKeys.UserIdentityProviders.toString(), 
                UserIdentityProviders);
        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider", BSSettings.ReadableKeys.FacebookAppId.toString(), 
                FacebookAppId);
        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider", BSSettings.ReadableKeys.ForgotPasswordHelpUrl.toString(), 
                ForgotPasswordHelpUrl);
        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider", BSSettings.ReadableKeys.DeviceId.toString(), 
                DeviceId);
        URI_MATCHER.addURI("com.motorola.blur.service.blur.bsmotherprovider", BSSettings.ReadableKeys.GlobalMode.toString(), 
                GlobalMode);
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always reports zero rows removed; the URI is only logged.
        Log.i(LOG_TAG,"delete(): called, but we don't do deletes..." + uri);
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, matched or not, reports the same single-item type, since each key resolves to
        // at most one value.
        return "vnd.android.cursor.item/vnd.bsmother.settings";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.i(LOG_TAG,"insert(): called, but we don't do inserts..." + uri);
        // Returning null tells the caller that no row was created.
        return null;
    }

    @Override
    public boolean onCreate() {
        // Nothing is set up here, because every lookup goes to BlurServiceMother statics at call
        // time.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] fields, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, selection arguments and sort order are ignored; only the URI
        // decides what is read.
        String value = null;
        switch (URI_MATCHER.match(uri)) {
        case NotificationMechanismPollingIntervals:
            value = BlurServiceMother.getConfigValue(Configuration.MOTHER_POLLING_MODE_INTERVALS.dbName());
            break;
        case NotificationMechanismCurrentValue:
            value = BlurServiceMother.getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());
            break;
        case SendPersonalInfo:
            value = BlurServiceMother.getConfigValue(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName());
            break;
        case SingleParentMode:
            value = BlurServiceMother.getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
            break;
        case UserIdentityProviders:
            value = BlurServiceMother.getConfigValue(Configuration.MOTOID_PROVIDERS.dbName());
            break;
        case FacebookAppId:
            value = BlurServiceMother.getConfigValue(Configuration.MOTOID_PROVIDER_FACEBOOK_APPID.dbName());
            break;
        case ForgotPasswordHelpUrl:
            value = BlurServiceMother.getConfigValue(Configuration.MOTOID_PASSWORD_HELP_URL.dbName());
            break;
        case DeviceId:
            // The device id is read from a different config key depending on whether global device
            // provisioning is on. CloudPickerActivity makes the same choice.
            if (BlurServiceMother.useGlobalDeviceProvisioning()) {
                value = BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
            } else {
                value = BlurServiceMother.getConfigValue("blur.service.cred.deviceID");
            }
            break;
        case GlobalMode:
            value = BlurServiceMother.getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName());
            break;
        }
        MatrixCursor res;
        // A null value covers both an unknown URI and a known key with no stored value. Either way
        // the caller gets a null cursor rather than an empty one, and the log calls the key
        // invalid.
        if (value != null) {
            res = new MatrixCursor(new String[]{"value"});
            res.addRow(new String[]{value});
        } else {
            Log.e(LOG_TAG,"query() called on an invalid key: " + uri);
            res = null;
        }
        return res;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        // The result is the count of rows reported as updated: 1, unless the mechanism setter
        // refuses the value or the URI is not writable.
        int result = 1;
        switch (URI_MATCHER.match(uri)) {
        case NotificationMechanismCurrentValue:
            // Writers must put the new value under the "value" key of the ContentValues, the same
            // column name that query returns.
            String notificationMechanism = (String) values.getAsString("value");
            boolean notificationMechanismSet = false;
            // setNotificationValue decides whether the mechanism is accepted, and a false return
            // turns the result into 0.
            notificationMechanismSet = BlurServiceMother.getInstance().setNotificationValue(notificationMechanism);
            if (!notificationMechanismSet) {
                result = 0;
            }
            break;
        case SendPersonalInfo:
            String sendPersonalInfo = (String) values.getAsString("value");
            // Unlike the mechanism, this value is stored without any check and always counts as
            // one row updated.
            BlurServiceMother.setConfigValue(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName(), sendPersonalInfo, true);
            break;
        case SingleParentMode:
            String newVal = (String) values.getAsString("value");
            // Only the exact string "0" turns single-parent mode off. Any other string, such as
            // "1" or "false", turns it on.
            BlurServiceMother.setSingleParentMode(newVal.equals("0") ? false : true);
            break;
        // The remaining readable keys, such as DeviceId or FacebookAppId, are read-only here and
        // report zero rows.
        default:
            Log.e(LOG_TAG,"update() called on non-writeable value: " + uri);
            result = 0;
        }
        
        return result;

    }
 
}
