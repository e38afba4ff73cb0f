/*
 * Base activity for the Motorola account screens, giving its subclasses shared helpers: an error
 * dialog, a mapping from ErrorTranslator error codes to string resource ids, a launcher for the
 * account setup action, a clickable terms-of-service line, and a check of the stored verified
 * status. It keeps no state of its own. Each helper works only on the calling activity's window,
 * resources or content resolver. translateSNPError is static, so a broadcast receiver can turn a
 * server status into a message id before it builds its own dialog.
 */
package com.motorola.blur.provider.motorola.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.util.Logger;

public class MotorolaAccountActivity extends Activity {

    /**
     * Public, so subclasses log under the same tag without declaring their own.
     */
    public static final String LOG_TAG = "MotorolaAccountSetup";
    /**
     * Creates new alert dialog to show error messages for Motorola/blur
     * account setup.
     *
     * @param title - string resource id of the dialog title.
     * @param errorString - error string message; nothing is shown if empty.
     */
    public void showValidationError(int title, String errorString) {
        // A null or empty message shows no dialog at all. ReEnterPasswordActivity passes its
        // mErrorString, which stays null when validation collected nothing.
        if (!TextUtils.isEmpty(errorString)) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(errorString)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok, null)
                    .setCancelable(true)
                    .show();
            // The OK button has a null listener, so pressing it only dismisses the dialog and
            // leaves the activity running.
            dialog.setOwnerActivity(this);
        }
    }

    /**
     * The result starts as the generic try-again id and is overwritten only for codes listed in
     * the switch, so a null code or an unlisted one keeps that default. Several codes share one
     * message; for example SessionExpiredError and ForbiddenError both give error_unauthorized.
     * The annotation silences the warning about enum values the switch leaves out.
     */
    @SuppressWarnings("incomplete-switch")
    public static final int translateSNPError(ErrorTranslator.ErrorCodes errorCode) {
        int stringId = R.string.error_try_again;

        if (errorCode != null) {
            // Logged before the switch, so every non-null code is recorded, including codes that
            // fall back to the default message.
            Log.d(LOG_TAG, "error code:" + errorCode);
            switch (errorCode) {
                case AlreadyExists:
                    stringId = R.string.account_name_must_be_unique;
                    break;
                case AccountDisabledError:
                    stringId = R.string.error_account_disabled;
                    break;
                case AccountNotFound:
                case AccountDeletedError:
                    stringId = R.string.error_account_not_found;
                    break;
                case InvalidCredsError:
                    stringId = R.string.error_invalid_credentials;
                    break;
                case PasswordMismatchError:
                    stringId = R.string.error_wrong_password;
                    break;
                case AccountLockedError:
                    stringId = R.string.error_account_locked;
                    break;
                case ConnectTimeoutError:
                    stringId = R.string.error_connect_timeout;
                    break;
                case SocketTimeoutError:
                    stringId = R.string.error_socket_timeout;
                    break;
                case NoServerResponseError:
                    stringId = R.string.error_no_server_response;
                    break;
                case InvalidNameFormatError:
                    stringId = R.string.error_name_format;
                    break;
                case InvalidPasswordFormatError:
                    stringId = R.string.error_password_format;
                    break;
                case InvalidSessionError:
                case SessionExpiredError:
                case ForbiddenError:
                case NotAllowedError:
                case UnauthorizedError:
                case InvalidAppIdError:
                    stringId = R.string.error_unauthorized;
                    break;
                case SSLError:
                    stringId = R.string.error_ssl_error;
                    break;
                case ServiceUnavailableError:
                case ServiceDownError:
                case ServiceBusyError:
                case NotInitializedError:
                    stringId = R.string.error_service_busy;
                    break;
                case TooManyError:
                    stringId = R.string.error_too_many;
                    break;
                case RadioDownError:
                    stringId = R.string.error_radio_down;
                    break;
                case InternalServerError:
                case InternalError:
                    stringId = R.string.error_internal_server;
                    break;
                case IllegalLengthError:
                case BadRequestError:
                case ProtocolError:
                case InvalidParamsError:
                    stringId = R.string.error_invalid_params;
                    break;
                case ExternalServerError:
                    stringId = R.string.error_service_data_error;
                    break;
                case UnknownError:
                    stringId = R.string.error_unknown;
                    break;
                case IOError:
                    stringId = R.string.service_data_error;
                    break;
                case WrongDevice:
                    stringId = R.string.error_wrong_device;
                    break;
                case AccountRestoreError:
                    stringId = R.string.restore_error;
                    break;
                case InvalidVerificationCode:
                    stringId = R.string.error_invalid_verification_code;
                    break;
            }
        }
        return stringId;
    }

    /**
     * Starts the setup action with request code 2. A subclass that handles code 2 in
     * onActivityResult, as SelectMotorolaIdActivity does, receives the outcome there.
     */
    public void createSilentBlurAccountIfNotCreated(Context c) {
        try {
            Intent i = new Intent("com.motorola.blur.setup.SETUP_BLUR_ACCOUNT");
        i.putExtra("motoid", true);
        startActivityForResult(i, 2);
        } catch(ActivityNotFoundException e) {
            Logger.e(LOG_TAG, "Setup not installed or is disabled!!");
        }
    }
    /**
     * Terms of Service link
     */
    protected void setTermsLink(String mTextLink) {
        Resources resources = getResources();
        MovementMethod method = LinkMovementMethod.getInstance();

        // The current layout must contain terms_text; otherwise findViewById returns null and the
        // next line throws.
        TextView tv = (TextView) findViewById(R.id.terms_text);
        tv.setVisibility(View.VISIBLE);

        String motoTermsCond = getResources().getString(R.string.motorolaTermsCond);
        String motoTermsText = getResources().getString(R.string.motorolaTermsText);

        // Suppose the template is "Using {0} means you accept {1}": mTextLink replaces {0} first,
        // then the terms title replaces {1}.
        motoTermsText = motoTermsText.replace("{0}",mTextLink);
        motoTermsText = motoTermsText.replace("{1}", motoTermsCond);

        // The span covers the first occurrence of the title, for example 9..14 for a five-letter
        // title found at index 9. If the title does not appear in the text, indexOf gives -1 and
        // setSpan rejects the negative start.
        int firstcharIndex = motoTermsText.indexOf(motoTermsCond);
        int lastCharIndex = firstcharIndex + motoTermsCond.length();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(motoTermsText);
        // Tapping the title opens the legal reader action, with the flag that marks it as launched
        // for settings.
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent("com.motorola.blur.ACTION_LAUNCH_MOTO_LEGAL_READER");
                i.putExtra("launch_moto_terms_activity_for_settings", true);
                startActivity(i);
            }
        }, firstcharIndex, lastCharIndex, 0);
        tv.setText(sb);
        // Without LinkMovementMethod the ClickableSpan is drawn but does not respond to taps.
        tv.setMovementMethod(method);
    }

    /**
     * Reads the stored verified-status string for the Motorola account type. Returns true only
     * when it equals VERIFIED's text, ignoring case; a missing value gives false.
     */
    protected boolean checkVerifiedStatus(){
        boolean isVerified = false;
        String isVerifiedString = AccountHelper.getAccountData(getContentResolver(),
                "com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS",
                "com.motorola.blur.service.bsutils.motorola");
        if(isVerifiedString != null){
            isVerified = isVerifiedString.equalsIgnoreCase(MotoAccount.UserProfile.AccountVerificationStatus.VERIFIED.toString());
        }
        return isVerified;
    }

}
