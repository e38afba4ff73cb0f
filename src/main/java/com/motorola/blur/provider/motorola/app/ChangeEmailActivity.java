/*
 * Shows an edit screen for the account's login email and submits a changed address to the account
 * web-service client. The starting address comes from the launching intent's "motoblurId" extra,
 * or from the stored account when that is empty. Pressing next shows a progress dialog, then
 * validates the trimmed input; only a changed, valid address is sent, on a background executor.
 * The result arrives later as a broadcast that the inner receiver handles. Success opens the
 * confirmation screen and closes this one; failure shows a translated error and leaves the screen
 * open for another try.
 */
package com.motorola.blur.provider.motorola.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.motorola.blur.provider.motorola.widget.BlurAcntVerificationUtility;
import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.provider.motorola.widget.ValidateUtility;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accountsetup.NewUserLoginWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;
import com.motorola.blur.util.concurrent.UIThreads;

public class ChangeEmailActivity extends MotorolaAccountActivity implements View.OnClickListener {
    /**
     * Passed unchanged to each new progress dialog's setProgressPoints.
     */
    private static final int[] PROGRESS_POINTS = { 0, 5000, 10000 };

    private static final int CHANGE_EMAIL_RESPONSE = 1;

    private static final int SERVICES_RESTARTED = 2;

    private IUserAccountSetupWSClient mUserAccountSetup;

    private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();

    private Context mContext = null;

    private SetupProgressDialog mProgressDialog = null;

    private boolean mRegisteredReceiver = false;

    /**
     * Address shown when the screen opened; needsServiceRequest compares the input against it.
     */
    private String mBlurEmail = null;

    /**
     * Trimmed input captured by needsServiceRequest. The background request and the broadcast
     * receiver both read it later, so it must be set before requestChangeEmail runs.
     */
    private String mNewEmail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_email);
        Intent i = getIntent();
        if (i != null) {
            this.mBlurEmail = i.getStringExtra("motoblurId");
        }
        if (TextUtils.isEmpty(this.mBlurEmail)) {
            // Fallback when the intent is missing or carries an empty extra. The length call below
            // needs a non-null result from one of the two sources.
            this.mBlurEmail = BlurAcntVerificationUtility.getMotoBlurId(this);
        }
        EditText edit = (EditText) findViewById(R.id.change_blur_email_edit);
        edit.setText(this.mBlurEmail);
        // Selects the whole address so typing replaces it instead of appending to it.
        edit.setSelection(0, this.mBlurEmail.length());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.newlogin.resp");
        // Registered here and unregistered in onDestroy, so responses are heard for the activity's
        // whole life, including after a failed attempt.
        BSUtils.registerReceiver(ChangeEmailActivity.this, this.mMyReceiver, intentFilter);

        // The client's changeLogin only starts the request; its outcome comes back through the
        // receiver registered above.
        mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);

        mContext = ChangeEmailActivity.this;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.next_button) {
            // The dialog is shown before validation. Both paths in needsServiceRequest that return
            // false dismiss it again: finishing on an unchanged address, and showError on invalid
            // input.
            setupProgressDialog();
            if(needsServiceRequest()) {
                requestChangeEmail();
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();

        if (mMyReceiver != null) {
            BSUtils.unregisterReceiver(ChangeEmailActivity.this, mMyReceiver);
        }

        super.onDestroy();
    }

    /**
     * Runs changeLogin off the UI thread. This method returns at once; the UI is updated only when
     * the response broadcast arrives.
     */
    private void requestChangeEmail() {
        UIThreads.executors.execute(new Runnable() {
            @Override
            public void run() {
                mUserAccountSetup.changeLogin(mNewEmail);
            }
        });
    }

    /**
     * Builds a fresh dialog on every press. The old reference is simply replaced, so an earlier
     * dialog is not dismissed here.
     */
    private void setupProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog = null;
        }

        mProgressDialog = new SetupProgressDialog(this, R.layout.progress_dialog, R.id.progress);
        mProgressDialog.setProgressPoints(PROGRESS_POINTS);
        mProgressDialog.setProgressText(getResources().getString(R.string.updating_account));
        mProgressDialog.show();
    }

    private boolean needsServiceRequest() {
        mNewEmail = ((EditText) findViewById(R.id.change_blur_email_edit)).getText().toString().trim();
        // The comparison is exact on the trimmed text. An unchanged address closes the screen with no
        // request.
        if (mBlurEmail.equals(mNewEmail)) {
            dismissProgressDialog();
            finish();
            return false;
        } else {
            StringBuilder errorStr = new StringBuilder();
            Resources resources = getResources();
            // getEditValue reads the same field and trims it the same way, so this is the same
            // text as mNewEmail.
            String email = getEditValue(R.id.change_blur_email_edit);
            ValidateUtility.validateEmail(email, new EditText[] {
                (EditText) findViewById(R.id.change_blur_email_edit)
            }, errorStr, resources);
            // The validator reports problems only by appending to errorStr, so a non-empty buffer
            // means the address was rejected.
            if (errorStr.length() > 0) {
                String message = null;
                if (errorStr.length() > 0) {
                    message = errorStr.toString();
                }
                showError(message);
                return false;
            }
            return true;
        }
    }

    private void showError(String errorMessage) {
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMessage).setPositiveButton(R.string.ok, null).setCancelable(
            true).show();
            
        // Re-enables next so the user can correct the address and submit again.
        dismissProgressDialog();
        View v = findViewById(R.id.next_button);
        v.setEnabled(true);
    }

    /**
     * Acts only when the dialog is showing. Only then is the reference cleared, so a dialog that
     * was created but never shown stays referenced.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.hide();
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Returns null when the view or its text is missing; otherwise returns the trimmed text.
     */
    private final String getEditValue(int id) {
        EditText editText = (EditText) findViewById(id);
        return editText != null && editText.getText() != null ? editText.getText().toString()
            .trim() : null;
    }

    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes read mNewEmail, which is the value that was sent.
            if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newlogin.resp")) {
                NewUserLoginWS.Response response =
                    new NewUserLoginWS.Response(intent);
                int statusCode = response.getStatusCode();

                // A status of 0 means success; any other value is translated into a message.
                if (statusCode == 0) {
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    
                    // The result is passed on so the confirmation screen can choose its wording.
                    boolean verified = BlurAcntVerificationUtility.verifyNewBlurEmail(ChangeEmailActivity.this, mNewEmail);

                    Intent directIntent =
                        new Intent(ChangeEmailActivity.this, ChangeEmailConfirmationActivity.class);
                    directIntent.putExtra("motoblurIdVerified", verified);
                    directIntent.putExtra("motoblurId", mNewEmail);
                    dismissProgressDialog();
                    ChangeEmailActivity.this.startActivity(directIntent);
                    // This screen finishes, so back from the confirmation screen does not return
                    // to it.
                    finish();
                } else {
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    // The screen stays open after a failure and next can be pressed again;
                    // setupProgressDialog builds a new dialog because the reference was cleared
                    // above.
                    Resources resources = getResources();
                    String message =
                        resources
                            .getString(translateSNPError(ErrorTranslator.ErrorCodes.fromValue(statusCode)));
                    new AlertDialog.Builder(mContext).setTitle(
                        resources.getString(R.string.error)).setMessage(message).setIcon(
                        android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }

                        }).setCancelable(true).show();
                }
            }
        }
    }

}
