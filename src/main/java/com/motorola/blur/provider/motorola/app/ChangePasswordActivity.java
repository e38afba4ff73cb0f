/*
 * Lets the user change the account password by entering the current password and a new one twice.
 * Three text watchers keep trimmed copies of the fields, and next is enabled only while all three
 * are non-empty. On next, the raw field text is validated; if valid, account services are started,
 * the change is requested from the web-service client and a progress dialog is shown. The response
 * comes back as a broadcast. Success opens the success screen and finishes this one; failure shows
 * a translated error and leaves the form open for another try.
 */
package com.motorola.blur.provider.motorola.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.provider.motorola.widget.ValidateUtility;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.accountsetup.NewUserPasswordWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

public class ChangePasswordActivity extends MotorolaAccountActivity implements View.OnClickListener {

    /**
     * Passed unchanged to the progress dialog's setProgressPoints.
     */
    private static final int[] PROGRESS_POINTS = {
        1000, 9000
    };

    private SetupProgressDialog mProgressDialog = null;

    private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();

    private IUserAccountSetupWSClient mUserAccountSetup;

    /**
     * Combined validation message from the latest validateFields call, or null when the fields
     * passed.
     */
    private String mErrorString = null;

    /**
     * These three start empty, not null, so setEnabled can call isEmpty before any text has been
     * typed.
     */
    private String currentPassword = "";

    private String newPassword = "";

    private String newConfirmPassword = "";

    /**
     * Assigned at the end of onCreate. The forgot-password listener and the receiver read it only
     * later, after onCreate has returned.
     */
    private Context mContext = null;

    private Button mNextButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        
        mNextButton = (Button)findViewById(R.id.next_button);
        // All three fields are empty at this point, so next starts disabled.
        setEnabled();
            
        EditText textField = (EditText) findViewById(R.id.MotoCurrentPassword);
        // Each watcher stores a trimmed copy and re-checks the button. A field holding only spaces
        // counts as empty, so next stays disabled.
        textField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                currentPassword = ((EditText) findViewById(R.id.MotoCurrentPassword)).
                    getText().toString().trim();
                setEnabled();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        textField = (EditText) findViewById(R.id.MotoNewPassword);
        textField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                newPassword = ((EditText) findViewById(R.id.MotoNewPassword)).getText().toString()
                    .trim();
                setEnabled();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        textField = (EditText) findViewById(R.id.MotoNewConfirmPassword);
        textField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                newConfirmPassword = ((EditText) findViewById(R.id.MotoNewConfirmPassword)).
                    getText().toString().trim();
                setEnabled();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.newpasswd.resp");
        mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);
        BSUtils.registerReceiver(ChangePasswordActivity.this, mMyReceiver, intentFilter);
        
        // Both values are read from the stored account data under the same account type.
        String userName = AccountHelper.getAccountData(getContentResolver(),
            "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME",
            "com.motorola.blur.service.bsutils.motorola");
        final String email = AccountHelper.getAccountData(getContentResolver(),
            "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
            "com.motorola.blur.service.bsutils.motorola");
        
        final EditText currentPass = ((EditText) findViewById(R.id.MotoCurrentPassword));
        // Resets the password fields to the default typeface; the input type set in the layout is
        // not changed.
        currentPass.setTypeface(Typeface.DEFAULT);
        final EditText newPass = ((EditText) findViewById(R.id.MotoNewPassword));
        newPass.setTypeface(Typeface.DEFAULT);
        final EditText confirmPass = ((EditText) findViewById(R.id.MotoNewConfirmPassword));
        confirmPass.setTypeface(Typeface.DEFAULT);
        TextView tv = (TextView)findViewById(R.id.account_list_email);
        if (tv != null) {
            tv.setText(email);
        }
        // The username is shown only when it is non-null, not the literal text "null" and not
        // blank; otherwise the layout's text stays.
        if (userName != null && !userName.equals("null") && !userName.trim().isEmpty()) {
            tv = (TextView)findViewById(R.id.account_list_MostCast);
            if (tv != null) {
                tv.setText(userName);
            }
        }

        // Setup progress dialog
        mProgressDialog = new SetupProgressDialog(this, R.layout.progress_dialog, R.id.progress);
        // Created up front with its progress points. sendChangePassword rebuilds it if the
        // receiver has since dismissed it and cleared the reference.
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.setProgressPoints(PROGRESS_POINTS);

        TextView forgotPasswordHref = (TextView)findViewById(R.id.ForgotPasswordButton);
        forgotPasswordHref.setMovementMethod(LinkMovementMethod.getInstance());
        forgotPasswordHref.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent directIntent = new Intent(mContext, ForgotPasswordActivity.class);
                // The account email is passed so the forgot-password screen can use it.
                directIntent.putExtra("email", email);
                mContext.startActivity(directIntent);
            }
        });
        
        mContext = ChangePasswordActivity.this;

    }

    public void onClick(View view) {
        int id = view.getId();
        // Back opens the forgot-password screen instead of leaving. Any other clicked view cancels
        // and goes back.
        if (id == R.id.back_button) {
            Intent intent = new Intent(ChangePasswordActivity.this, ForgotPasswordActivity.class);
            startActivity(intent);
        } else if (id == R.id.next_button) {
            sendChangePassword();
        } else {
            setResult(RESULT_CANCELED);
            onBackPressed();
        }   
    }

    /**
     * Reads the raw, untrimmed field text. The values validated and sent can therefore differ from
     * the trimmed copies the watchers use for the button state. For example, " pw" enables next as
     * "pw", but " pw" is submitted.
     */
    private void sendChangePassword() {
        currentPassword = getEditTextById(R.id.MotoCurrentPassword);
        newPassword = getEditTextById(R.id.MotoNewPassword);
        newConfirmPassword = getEditTextById(R.id.MotoNewConfirmPassword);
        if (!validateFields()) {
            showValidationError(R.string.error, mErrorString);
        } else {
            // Services are started before the request, and the dialog is shown after it. The
            // dialog only reports the outcome, which arrives through the broadcast receiver.
            BSUtils.startService(this, new Intent(
                "com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));

            mUserAccountSetup.changePassword(currentPassword, newPassword);
                
            if (mProgressDialog == null) {
                mProgressDialog = new SetupProgressDialog(this, R.layout.progress_dialog,
                    R.id.progress);
                mProgressDialog.setOwnerActivity(this);
                mProgressDialog.setProgressPoints(PROGRESS_POINTS);
            }
            mProgressDialog.setProgressText(getString(R.string.change_password));
            mProgressDialog.show();
        }
        
    }

    /**
     * mErrorString is cleared first so a message from an earlier attempt cannot block a valid
     * retry. The current password is checked for emptiness; the new and confirm values go to the
     * create-password rules. The method returns true only when no message was appended.
     */
    private boolean validateFields() {
        StringBuilder outErrorStringBuf = new StringBuilder();

        Resources res = getResources();

        mErrorString = null;
        ValidateUtility.validateEmpty(currentPassword, R.string.error_emptyCurrentPassword,
            outErrorStringBuf, res);
        ValidateUtility.validateCreatePassword(newPassword, newConfirmPassword, outErrorStringBuf, res);
        
        if (outErrorStringBuf.length() > 0) {
            mErrorString = outErrorStringBuf.length() > 0 ? outErrorStringBuf.toString() : null;
        }

        return mErrorString == null;
    }

    private String getEditTextById(int id) {
        EditText txt = (EditText) findViewById(id);
        return txt.getText().toString();
    }

    /**
     * Enables next only when all three trimmed copies are non-empty. For example, "old", "new", ""
     * keeps it disabled.
     */
    public void setEnabled() {
        if (!currentPassword.isEmpty() && !newPassword.isEmpty() && !newConfirmPassword.isEmpty()) {
            mNextButton.setEnabled(true);
        } else {
            mNextButton.setEnabled(false);
        }
    }
    
    /**
     * The superclass runs first. An IllegalArgumentException from dismissing or unregistering is
     * swallowed, so teardown ends quietly; if it is thrown while dismissing, the unregister call
     * is skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mProgressDialog != null) {
                mProgressDialog.hide();
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (mMyReceiver != null) {
                BSUtils.unregisterReceiver(ChangePasswordActivity.this, mMyReceiver);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newpasswd.resp")) {
                NewUserPasswordWS.Response response =
                    new NewUserPasswordWS.Response(intent);
                int statusCode = response.getStatusCode();
                // A status of 0 means success; any other value is translated into a message for
                // the user.
                if (statusCode == 0) {
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    Intent directIntent = new Intent(mContext, ChangePasswordSuccessActivity.class);
                    mContext.startActivity(directIntent);
                    // Only an ordered broadcast can carry a result code back, so the code is set
                    // only in that case.
                    if (isOrderedBroadcast()) {
                        setResultCode(RESULT_OK);
                    }
                    ChangePasswordActivity.this.finish();
                } else {
                    // On failure the activity stays open with its field contents. The dialog
                    // reference is cleared, so the next submit builds a new dialog.
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    Resources resources = getResources();
                    String message =
                        resources
                            .getString(translateSNPError(ErrorTranslator.ErrorCodes.fromValue(statusCode)));
                    new AlertDialog.Builder(mContext).setTitle(
                        resources.getString(R.string.error)).setMessage(message).setIcon(
                        android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.ok, null).
                        setCancelable(true).show();
                }
            }
        }
    }
}
