/*
 * Screen where the user re-enters the Motorola ID email and a new password and then logs in again.
 * The email field is prefilled from stored account data. Two text watchers copy each field into
 * email and newPassword and enable the next button only when both are non-empty. Next starts the
 * blur services, calls loginUser on the setup client and shows a progress dialog. The result
 * arrives as the newsession.resp broadcast: MyIntentReceiver dismisses the dialog, then finishes
 * on status 0 or shows the translated error; the receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.motorola.blur.provider.motorola.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

public class ReEnterPasswordActivity extends MotorolaAccountActivity implements View.OnClickListener {
    /**
     * Handed to SetupProgressDialog.setProgressPoints everywhere the dialog is created.
     */
    private static final int[] PROGRESS_POINTS = { 1000, 9000 };
    private SetupProgressDialog mProgressDialog = null;
    private IUserAccountSetupWSClient mUserAccountSetup;
    private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();
    private String mErrorString = null;
    /**
     * Both start as empty strings so setEnabled, which runs before any text is read, can call
     * isEmpty without a null check.
     */
    private String email = "";
    private String newPassword = "";
    private Context mContext = null;
    private Button mNextButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reenter_password);

        mNextButton = (Button) findViewById(R.id.next_button);
        // Both values are still empty here, so the button starts disabled.
        setEnabled();

        EditText motoIdField = (EditText) findViewById(R.id.MotoIdLogin);
        motoIdField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editText) {
                // The value is trimmed, so a field holding only spaces counts as empty and keeps
                // the button disabled.
                email = ((EditText) findViewById(R.id.MotoIdLogin)).getText().toString().trim();
                setEnabled();
            }

        });

        EditText newPasswordField = (EditText) findViewById(R.id.MotoNewPassword);
        newPasswordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editText) {
                newPassword = ((EditText) findViewById(R.id.MotoNewPassword)).getText().toString().trim();
                setEnabled();
            }

        });

        // Get the stored account email
        email = AccountHelper.getAccountData(getContentResolver(),
                "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
                "com.motorola.blur.service.bsutils.motorola");

        // setText fires the email watcher, which replaces email with the trimmed field text and
        // calls setEnabled again.
        EditText motoId = (EditText) findViewById(R.id.MotoIdLogin);
        motoId.setText(email);

        EditText password= (EditText)findViewById(R.id.MotoNewPassword);
        password.setTypeface(Typeface.DEFAULT);

        // Registered in onCreate, before next can be clicked, so the response to any login request
        // has a listener.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");
        mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);
        BSUtils.registerReceiver(this,mMyReceiver, intentFilter);

        // Created up front; reEnterPassword builds a new one with the same settings if a handled
        // response or onDestroy has set the field to null.
        mProgressDialog = new SetupProgressDialog(this, R.layout.progress_dialog, R.id.progress);
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.setProgressPoints(PROGRESS_POINTS);

        mContext = this;

    }
    @Override
    @SuppressWarnings("synthetic-access")
    public void onClick(View target) {
        int id = target.getId();
        // Cancel returns RESULT_CANCELED to the caller.
        if (id == R.id.cancel_button) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.next_button) {
            reEnterPassword();
        }
    }

    /**
     * Reads the raw field text, untrimmed, unlike the watchers. On success it starts the services,
     * then sends the login, whose answer comes back only through MyIntentReceiver.
     */
    private void reEnterPassword() {
        email = getEditTextById(R.id.MotoIdLogin);
        newPassword = getEditTextById(R.id.MotoNewPassword);

        if (validateFields()) {

            BSUtils.startService(this, new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));
            mUserAccountSetup.loginUser(email, newPassword, false);

            // The field is null after a response has been handled, so a second attempt rebuilds
            // the dialog here.
            if (null == mProgressDialog) {
                mProgressDialog = new SetupProgressDialog(this, R.layout.progress_dialog, R.id.progress);
                mProgressDialog.setOwnerActivity(this);
                mProgressDialog.setProgressPoints(PROGRESS_POINTS);
            }
            mProgressDialog.setProgressText(getString(R.string.change_password));
            mProgressDialog.show();

        } else {
            showValidationError(R.string.error, mErrorString);
        }
    }

    /**
     * Returns true exactly when mErrorString is null. Any text appended to errors becomes the
     * message that reEnterPassword shows through showValidationError.
     */
    private boolean validateFields() {

        StringBuilder errors = new StringBuilder();
        mErrorString = null;

        // TODO: Add the input fields validation

        if (errors.length() > 0) {
            mErrorString = errors.length() > 0 ? errors.toString() : null;
        }
        return (mErrorString == null);
    }

    /**
     * The id must name an EditText in the current layout.
     */
    private String getEditTextById(int id) {
        EditText et = (EditText) findViewById(id);
        return et.getText().toString();
    }

    /** Email and new password should be entered to enable next button **/
    public void setEnabled() {
        // Runs on every edit of either field, so the button follows the current input.
        if (email.isEmpty() || newPassword.isEmpty()) {
            mNextButton.setEnabled(false);
        } else {
            mNextButton.setEnabled(true);
        }
    }

    /**
     * Dismisses the progress dialog and unregisters the response receiver.
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // If unregistering throws IllegalArgumentException, it is ignored and destroy completes.
        try {
            if (mProgressDialog != null) {
                // Setting the field to null lets the receiver's null checks skip a dialog that is
                // already gone.
                mProgressDialog.hide();
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            if (mMyReceiver != null) {
                BSUtils.unregisterReceiver(this, mMyReceiver);
            }
        } catch (IllegalArgumentException iae) {
            // do nothing;
        }
    }

    /**
     * Handles the new-session response broadcast produced after loginUser; other actions are
     * ignored.
     */
    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.motorola.blur.service.blur.accountsetup.newsession.resp")) {
                // The create session response has come in, handle its response
                NewUserSessionWS.Response resp = new NewUserSessionWS.Response(intent);
                // Status 0 counts as success: the dialog is closed and the activity finishes
                // without setting a result.
                final int statusCode = resp.getStatusCode();

                if(statusCode == 0) {
                    if (null != mProgressDialog) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    finish();
                }  else {
                    if (null != mProgressDialog) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    // display the error message from the returned status code
                    ErrorTranslator.ErrorCodes errorCode = ErrorTranslator.ErrorCodes.fromValue(statusCode);
                    Resources resources = getResources();
                    // For example, a status that maps to SessionExpiredError yields
                    // error_unauthorized. If fromValue gives null, translateSNPError falls back to
                    // error_try_again.
                    String resourceString = resources.getString(translateSNPError(errorCode));

                    // Built on mContext, which onCreate set. The OK listener is empty, so the
                    // dialog just closes and the user can try again on the same screen.
                    new AlertDialog.Builder(mContext)
                            .setTitle(resources.getString(R.string.error))
                            .setMessage(resourceString)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                @SuppressWarnings("synthetic-access")
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setCancelable(true)
                            .show();
                }

            }
        }
    }
}
