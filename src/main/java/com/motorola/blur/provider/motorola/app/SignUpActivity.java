/*
 * Collects a display name, email, password and confirmation, and keeps the next button enabled
 * only while all four trimmed fields are non-empty. A tap validates the fields and asks the
 * account-setup client to create a new user. The request is asynchronous: signUpUser starts the
 * background services, calls newUser and shows a progress dialog, while a receiver registered in
 * onCreate waits for the new-user response broadcast. On status 0 the receiver closes the dialog,
 * opens the congratulations screen and finishes; any other status closes the dialog and shows a
 * translated error alert, leaving the form open for another try.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.provider.motorola.widget.ValidateUtility;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accountsetup.NewUserAccountWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

public class SignUpActivity extends MotorolaAccountActivity implements View.OnClickListener {
    private static final int[] PROGRESS_POINTS = new int[] {
        1000, 9000
    };

    private IUserAccountSetupWSClient mUserAccountSetup;
    /**
     * Created with the activity so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();
    private SetupProgressDialog mProgressDialog = null;
    /**
     * Set to this activity at the end of onCreate; the receiver uses it to start the next screen
     * and to build its error dialog.
     */
    private Context mContext = null;
    /**
     * Null means the last validation appended no messages; otherwise it holds all messages from
     * ValidateUtility joined in one string.
     */
    private String mErrorString = null;

    /**
     * Trimmed copies of the four fields, shared state rewritten by setEnabled on every edit and
     * again by validateFields just before sending.
     */
    private String name = "";
    private String email = "";
    private String pwd = "";
    private String confirmPwd = "";
    private Button mNextButton = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        mNextButton = (Button) findViewById(R.id.next_button);
        setTermsLink(getResources().getString(R.string.create_id));

        // Sets the button's first state from whatever the fields hold at creation; the watchers
        // attached below keep it current after each edit.
        setEnabled();

        // Each watcher re-runs setEnabled after any change, so editing one field re-checks all
        // four.
        textChanged(R.id.MotoName);
        textChanged(R.id.MotoIdLogin);
        textChanged(R.id.MotoIdPassword);
        textChanged(R.id.MotoIdConfirmPassword);

        EditText password = (EditText) findViewById(R.id.MotoIdPassword);
        password.setTypeface(Typeface.DEFAULT);

        EditText confirmPassword = (EditText) findViewById(R.id.MotoIdConfirmPassword);
        confirmPassword.setTypeface(Typeface.DEFAULT);

        IntentFilter intentFilter = new IntentFilter();
        // The filter admits only the new-user response action, which the receiver checks again
        // before acting.
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.newuser.resp");

        mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);

        // Registered here and unregistered only in onDestroy, so responses are received for the
        // whole life of the screen, including while it is paused.
        BSUtils.registerReceiver(this, mMyReceiver,
            intentFilter);
        mContext = this;
    }

    @Override
    public void onClick(final View target) {
        final int id = target.getId();
        if (id == R.id.back_button) {
            back();
        } else if (id == R.id.next_button) {
            signUpUser();
        }
    }

    private void signUpUser() {
        // Invalid input shows the collected messages and sends no request.
        if (!validateFields()) {
            showValidationError(mErrorString);
        } else {
            final Intent intentStartServices = new Intent(
                "com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
            BSUtils.startService(this, intentStartServices);
            // Returns without an outcome; the result arrives later as the broadcast handled by
            // MyIntentReceiver.
            mUserAccountSetup.newUser(email, pwd, name);
            mProgressDialog = new SetupProgressDialog(this,
                R.layout.progress_dialog, R.id.progress);
            mProgressDialog.setOwnerActivity(this);
            mProgressDialog.setProgressPoints(PROGRESS_POINTS);
            mProgressDialog.setProgressText(getString(R.string.creating_your_blur_account));
            mProgressDialog.show();
            // RESULT_OK is set as soon as the request is sent, before any response; pressing back
            // afterwards replaces it with RESULT_CANCELED.
            setResult(RESULT_OK);
        }
    }

    /**
     * Reads all four fields afresh, lets ValidateUtility append messages for the name, the email
     * and the password pair to one builder, and reports success only when nothing was appended.
     * mErrorString is cleared first so a message from an earlier attempt cannot block a corrected
     * form.
     */
    private boolean validateFields() {
        StringBuilder errors = new StringBuilder();
        Resources res = getResources();
        mErrorString = null;

        name = getEditValue(R.id.MotoName);
        email = getEditValue(R.id.MotoIdLogin);
        pwd = getEditValue(R.id.MotoIdPassword);
        confirmPwd = getEditValue(R.id.MotoIdConfirmPassword);

        ValidateUtility.validateName(name, new EditText[] {(EditText) findViewById(R.id.MotoName)}, errors, res);
        ValidateUtility.validateEmail(email, new EditText[] {(EditText) findViewById(R.id.MotoIdLogin)}, errors, res);
        ValidateUtility.validateCreatePassword(pwd, confirmPwd, errors, res);
        if (errors.length() > 0) {
            mErrorString = errors.length() > 0 ? errors.toString() : null;
        }

        return mErrorString == null;
    }

    private void showValidationError(String validationErrorMsg) {
        // A null or empty message shows no dialog.
        if (!TextUtils.isEmpty(validationErrorMsg)) {
            final int errorTitleId = R.string.error_signing_up_account_title;
            final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(errorTitleId)
                .setMessage(validationErrorMsg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(true)
                .show();
            dialog.setOwnerActivity(this);
        }
    }

    /**
     * Returns the trimmed text of the field with the given id.
     */
    private final String getEditValue(final int nameId) {
        String name = null;
        final EditText et = (EditText) findViewById(nameId);
        if (et != null && et.getText() != null) {
            name = et.getText().toString();
        }
        return name.trim();
    }

    private void back() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Public so it can be bound as a click handler; only the forgot-password button leads
     * anywhere, to ForgotPasswordActivity.
     */
    public void clickHandler(final View view) {
        if (view.getId() == R.id.ForgotPasswordButton) {
            final Intent directIntent = new Intent(this, ForgotPasswordActivity.class);
            startActivity(directIntent);
        }
    }

    private void textChanged(final int id) {
        final EditText tv = (EditText) findViewById(id);
        tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // no-op
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // no-op
            }

            @Override
            public void afterTextChanged(final Editable s) {
                setEnabled();
            }
        });
    }

    public void setEnabled() {
        name = getEditValue(R.id.MotoName);
        email = getEditValue(R.id.MotoIdLogin);
        pwd = getEditValue(R.id.MotoIdPassword);
        confirmPwd = getEditValue(R.id.MotoIdConfirmPassword);

        if (name.isEmpty() || email.isEmpty() || pwd.isEmpty() || confirmPwd.isEmpty()) {
            mNextButton.setEnabled(false);
        } else {
            mNextButton.setEnabled(true);
        }
    }

    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The isFinishing check drops a response that arrives after the screen began closing,
            // so no new screen or dialog is started from it.
            if (!isFinishing() && intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newuser.resp")) {
                final NewUserAccountWS.Response response = new NewUserAccountWS.Response(intent);
                final int statusCode = response.getStatusCode();
                // success
                if (statusCode == 0) {
                    // Shared by both branches: the dialog is hidden, dismissed and cleared so a
                    // later response or onDestroy does not close it twice.
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    final Intent directIntent = new Intent(mContext, CongratsActivity.class);
                    mContext.startActivity(directIntent);
                    // A result code only reaches the sender of an ordered broadcast, so it is set
                    // only in that case.
                    if (isOrderedBroadcast()) {
                        setResultCode(RESULT_OK);
                    }
                    // CongratsActivity has already been started, so finishing leaves it in front.
                    finish();
                } else {
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    final Resources resources = getResources();
                    // The status is mapped through ErrorTranslator to an error code, then through
                    // translateSNPError to a string resource id.
                    final String message = resources.getString(translateSNPError(ErrorTranslator.ErrorCodes.fromValue(statusCode)));
                    new AlertDialog.Builder(mContext)
                        .setTitle(resources.getString(R.string.error))
                        .setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                // No-op
                            }
                        })
                        .setCancelable(true)
                        .show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An IllegalArgumentException raised while closing the dialog or unregistering is ignored
        // so teardown still completes.
        try {
            if (mProgressDialog != null) {
                mProgressDialog.hide();
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            if (mMyReceiver != null) {
                BSUtils.unregisterReceiver(this, mMyReceiver);
            }
        } catch (final java.lang.IllegalArgumentException e) {

        }
    }
}
