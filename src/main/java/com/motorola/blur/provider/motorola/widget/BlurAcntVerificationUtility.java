/*
 * Checks a user's blur ID email against accounts stored on the device and, on a match, asks the
 * device-setup web service to verify it. A verified flag is kept in DeviceSetup app settings under
 * blur_account_verified. verifyNewBlurEmail runs when the blur email changes and clears the flag
 * when no match is found. verifyBlurEmailWithNewAccount runs when another account is added and
 * does nothing if the flag already reads true. The remaining helpers read stored account data to
 * report the account state, check an entered password, and build the forgot-password dialog.
 */
package com.motorola.blur.provider.motorola.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.motorola.blur.provider.DeviceSetup;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.devicesetup.client.DeviceSetupWSClientFactory;
import com.motorola.blur.service.blur.devicesetup.client.IDeviceSetupWSClient;
import com.motorola.blur.util.Logger;

public class BlurAcntVerificationUtility {
    private static final String TAG = "SettingsVBPA";

    public static final String MOTOBLURID_VERIFIED = "motoblurIdVerified";
    public static final String MOTOBLURID = "motoblurId";
    private static final String CARRIER_CONTACT_INFO = "carrier_contact_info";
    private static final String[] EMAIL_ADDRESS_PROJECTION = { "email_address" };
    /**
     * Excludes rows whose provider_id equals the bound argument; the query binds the email
     * provider's id, so only accounts from other providers are compared.
     */
    private static final String PROVIDER_SELECTION = "provider_id!= ?";

    /*
     * Checks whether the given blur email matches the email address of an
     * existing non-email-provider account, and sends a verification if so.
     */
    public static boolean verifyNewBlurEmail(Context context, String newBlurEmail) {
        // Null or empty input returns false before the settings write below, so the stored
        // verified flag is left unchanged.
        if (TextUtils.isEmpty(newBlurEmail)) {
            return false;
        }
        
        boolean verified = false;
        ContentResolver cr = context.getContentResolver();
        // Only the email_address column is fetched, so getString(0) below reads it.
        Cursor cursor = cr.query(DeviceSetup.Accounts.CONTENT_URI, EMAIL_ADDRESS_PROJECTION, PROVIDER_SELECTION, 
                new String[] { Long.toString(DeviceSetup.getProviderId(cr, 
                        "email"))}, null);
        
        // A null cursor is handled like a scan with no match, so the flag is still reset to false.
        if (null != cursor) {
            // The loop stops after the first match, so at most one verification request is sent
            // even if several accounts share the address.
            while (cursor.moveToNext() && !verified) {
                String email = cursor.getString(0);
                if (newBlurEmail.equals(email)){
                    sendVerifiedMessage(context, newBlurEmail);
                    verified = true;
                }
            }
            cursor.close();
        }
        
        /*
         * The new email address is not in the DB, so mark the blur account
         * as not verified.
         */
        if (!verified) {
            DeviceSetup.AppSettings.setAppSettings(cr,
                    "blur_account_verified", 
                    Boolean.toString(false));            
        }

        return verified;
    }
    
    /*
     * Verifies the blur email against a newly added account, unless the
     * blur account is already marked as verified.
     */
    public static boolean verifyBlurEmailWithNewAccount(Context context, String newEmail) {
        //check DB about whether the account is already verified
        boolean verified = false;
        ContentResolver cr = context.getContentResolver();
        String accountVerified = DeviceSetup.AppSettings.getAppSettings(cr, 
                "blur_account_verified");
        
        // parseBoolean gives false for null or any text other than "true", so a missing setting
        // counts as unverified; this method never writes the flag, even after sending a
        // verification.
        if (!Boolean.parseBoolean(accountVerified)) {
            //get moto-id
            String motoId = getMotoBlurId(context);
            
            // Exact, case-sensitive comparison between the stored moto ID email and the new
            // account's email.
            if (!TextUtils.isEmpty(motoId) && motoId.equals(newEmail)) {
                sendVerifiedMessage(context, motoId);
                verified = true;
            }
        }
        return verified;
    }
    
    public static String getMotoBlurId(Context context) {
        ContentResolver cr = context.getContentResolver();
        String email = AccountHelper.getAccountData(cr,
                "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
                "com.motorola.blur.service.bsutils.motorola");
        return email;
    }
    
    /**
     * Returns null when no account of the credentials type exists or AccountManager throws
     * IllegalStateException; otherwise returns the stored account-state user data.
     */
    public static String getMotoBlurError(Context context) {
        String errorMessage = null;
        try {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType(
                    "com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE");
            if (accounts.length > 0) {
                ContentResolver cr = context.getContentResolver();
                errorMessage = AccountHelper.getUserData(cr,
                        "com.motorola.blur.service.bsutils.MOTHER_USER_ACCOUNT_STATE");
            }
        } catch (IllegalStateException ex) {
            Logger.e(TAG, ex, "IllegalStateException getting list of accounts");
        }
        return errorMessage;
    }
    
    /**
     * Callers report the account as verified as soon as this returns; nothing here inspects a
     * result from the web-service client.
     */
    private static void sendVerifiedMessage(Context context, String email) {
        IDeviceSetupWSClient svrClient = DeviceSetupWSClientFactory.getClient(context);
        svrClient.verifyAccount(email);        
    }

    /**
     * The context must be an Activity, because its private preferences are read and any other
     * Context fails the cast. A stored empty string falls back to the generic carrier text, just
     * as a missing key does. The OK button has no listener, so it only closes the dialog.
     */
    public static AlertDialog.Builder getForgotPasswordDialog(Context context) {
        String notificationMessage = null;

        /*
         * Retrieve the saved carrier contact info string.
         */
        SharedPreferences prefs = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            notificationMessage = prefs.getString(CARRIER_CONTACT_INFO, 
                    context.getString(R.string.generic_carrier_contact_text));
        }
        if (TextUtils.isEmpty(notificationMessage)) {
            notificationMessage = context.getString(R.string.generic_carrier_contact_text);
        }
        
        String title = context.getString(R.string.forgot_password_title);
        return new AlertDialog.Builder(context).setTitle(title).setMessage(notificationMessage).
            setPositiveButton(R.string.ok, null).setCancelable(true);
    }
    
    /**
     * Returns null when the entered password equals the stored moto ID password, otherwise a
     * localized error. For example, empty input gives the must_be_at_least text with {0} set to
     * the password label and {1} set to 1. With no account of the motorola type, the mismatch
     * message is returned without reading any password.
     */
    public static String verifyBlurPasswordFromGAM(Context context, String enteredPassword) {
        String errorMsg = null;
        
        if (TextUtils.isEmpty(enteredPassword)) {
            errorMsg = context.getString(R.string.must_be_at_least).replace(
                    "{1}", Integer.toString(1)).replace("{0}", 
                            context.getString(R.string.password));
        } else {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType(
                    "com.motorola.blur.service.bsutils.motorola");
            if (accounts.length > 0) {
                ContentResolver cr = context.getContentResolver();
                String password = AccountHelper.getAccountData(cr,
                        "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PASSWORD",
                        "com.motorola.blur.service.bsutils.motorola");

                /* Check the entered password against the one in the accounts */
                if (!enteredPassword.equals(password)) {
                    errorMsg = context.getString(R.string.error_current_password_mismatch);
                }                
            } else {
                errorMsg = context.getString(R.string.error_password_mismatch);
            }
        }

        return errorMsg; 
    }
    
}
