/*
 * Wraps DevicePolicyManager for this app's AdminReceiver component and gates remote location, wipe
 * and lock requests on the user's consent. Consent comes from two config flags read through
 * BlurServiceMother, "always allowed" and "state confirmed", each true only when the stored value
 * is "1", and from whether the admin is active. Location reports and wipes pass if either
 * always-allowed or an active admin holds, while locking requires an active admin. Instances hold
 * the context and manager; the config helpers are static.
 */
package com.motorola.blur.adminfeed;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RecoverySystem;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;

import java.io.IOException;
import java.util.List;

public class DeviceAdmin {

    private static final String TAG = "DeviceAdmin";

    private Context mContext;
    private ComponentName mComponentName;
    /**
     * May be null if the system service is missing; isActive and isCurrentlyActive guard against
     * this, and the other methods use it only after isActive returned true.
     */
    private DevicePolicyManager mDevicePolicyManager;

    /**
     * Results of lockDevice: not locked means no active admin, locked means a new password was
     * set, and pin-not-set means the screen was locked but the password was left alone or its
     * reset failed.
     */
    public static final int RESULT_NOT_LOCKED = -1;
    public static final int RESULT_LOCKED = 0;
    public static final int RESULT_LOCKED_PIN_NOT_SET = 1;

    public DeviceAdmin(Context context) {
        mContext = context;
        mComponentName = new ComponentName(mContext, AdminReceiver.class);
        mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public boolean isActive() {
        // Asks the manager directly, whereas isCurrentlyActive scans the active-admin list; both
        // return false without a manager.
        return mDevicePolicyManager != null ? mDevicePolicyManager.isAdminActive(mComponentName) : false;
    }

    public boolean isCurrentlyActive() {
        List<ComponentName> adminList;
        if (mDevicePolicyManager != null) {
            adminList = mDevicePolicyManager.getActiveAdmins();
            if (adminList != null) {
                return adminList.contains(mComponentName);
            }
        }
        return false;
    }

    public void deactivate() {
        if (isActive()) {
            mDevicePolicyManager.removeActiveAdmin(mComponentName);
        }
    }

    public static void setStateConfirmed() {
        try
        {
            // A failed write is only logged, leaving the stored value unchanged.
            BlurServiceMother.setConfigValue(Configuration.DEVICE_ADMIN_STATE_CONFIRMED.dbName(), "1", false);
        }
        catch(IllegalStateException e)
        {
            Log.e(TAG, "Unable to change config value (state confirmed)");
        }
    }

    public static boolean isStateConfirmed() {
        String dbName = Configuration.DEVICE_ADMIN_STATE_CONFIRMED.dbName();
        String defValue = Configuration.DEVICE_ADMIN_STATE_CONFIRMED.defaultValue();
        try
        {
            // Replaces the default; a null result compares unequal to "1" and counts as not
            // confirmed.
            defValue = BlurServiceMother.getConfigValue(dbName);
        }
        catch(IllegalStateException e)
        {
            Log.e(TAG, "Unable to check current config value (state confirmed), using default=" + defValue);
        }
        return "1".equals(defValue);
    }

    public static boolean isAlwaysAllowed() {
        String dbName = Configuration.DEVICE_ADMIN_ALWAYS_ALLOWED.dbName();
        String defValue = Configuration.DEVICE_ADMIN_ALWAYS_ALLOWED.defaultValue();
        try
        {
            defValue = BlurServiceMother.getConfigValue(dbName);
        }
        catch(IllegalStateException e)
        {
            Log.e(TAG, "Unable to check current config value (always allowed), using default=" + defValue);
        }
        return "1".equals(defValue);
    }

    public boolean reportLocation(Long id) {
        //Check if access was granted by the user
        if (isAlwaysAllowed() == false && isActive() == false) {
            Log.e(TAG, "Report location is not permitted by user");
            return false;
        }

        Log.i(TAG, "Report location");

        Intent sendLocation = new Intent("com.motorola.blur.service.blur.location.littleSister.reportLocation");
        sendLocation.putExtra("notificationId", id);
        BSUtils.sendBroadcast(mContext, sendLocation);
        return true;
    }

    public boolean wipeData() {
        return wipeData(false, false);
    }

    public boolean wipeData(boolean externalStorage, boolean silent) {

        boolean result = true;

        //Wipe via admin API or bypass it in case it is always allowed.
        if (isAlwaysAllowed()) {
            Log.i(TAG, "Wipe data (bypass admin)");
            try {
                RecoverySystem.rebootWipeUserData(mContext);
            } catch (IOException e) {
                Log.e(TAG, "Wipe data failed");
                e.printStackTrace();
                // Only an IOException here makes wipeData return false; the admin path returns
                // true once its call returns.
                result = false;
            }

        } else if (isActive()) {
            Log.i(TAG, "Wipe data");

            int flags = 0;
            if (externalStorage) {
                Log.d(TAG, "Wipe data: erase external storage");
                flags |= DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
            }
            mDevicePolicyManager.wipeData(flags);
        } else {
            Log.e(TAG, "Wipe data is not permitted by user");
            result = false;
        }

        return result;
    }

    /**
     * Locks the screen whenever the admin is active and resets the password only in the allowed
     * cases. Example: with hasAccount true, quality PASSWORD_QUALITY_UNSPECIFIED and a non-empty
     * password, a successful reset returns RESULT_LOCKED; with hasAccount true and any other
     * quality, the reset is skipped and RESULT_LOCKED_PIN_NOT_SET is returned.
     */
    public int lockDevice(String password, boolean hasAccount) {
        int result = RESULT_NOT_LOCKED;

        //Lock only via admin API.
        if (isActive()) {

            Log.i(TAG, "Lock device");
            // This result is assumed until a password reset succeeds.
            result = RESULT_LOCKED_PIN_NOT_SET;

            //Reset the password only when there is no account,
            //or when the device is not password protected.
            int passwordQuality = mDevicePolicyManager.getPasswordQuality(mComponentName);
            Log.d(TAG, "Lock device: password quality " + passwordQuality + ", has account " + hasAccount);
            if (hasAccount == false || passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED) {

                if (TextUtils.isEmpty(password) == false) {
                    boolean success = mDevicePolicyManager.resetPassword(password, 0);
                    Log.i(TAG, "Lock device: password was reset " + success);
                    if (success) {
                        result = RESULT_LOCKED;
                    }

                } else {
                    Log.i(TAG, "Lock device: password is null, cannot be reset");
                }
            }

            // Locks even when the reset was skipped or failed.
            mDevicePolicyManager.lockNow();

        } else {
            Log.e(TAG, "Lock device is not permitted by user");
        }

        return result;
    }
}
