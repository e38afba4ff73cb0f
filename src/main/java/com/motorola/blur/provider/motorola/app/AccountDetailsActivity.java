/*
 * Shows the signed-in account's name, email and sign-in provider, and lets the user verify the
 * email, change email or password, reset the password, or remove the account by logging out.
 * onCreate registers one receiver for three web-service response actions and builds the
 * web-service client and a progress dialog. The requests made here (verified-status check, logout)
 * complete asynchronously in that receiver, which updates the email-verification row or dismisses
 * the progress dialog and finishes the activity. The shared state is the progress dialog and the
 * isVerified flag. The receiver must stay registered from onCreate until onDestroy for any
 * response to be seen.
 */
package com.motorola.blur.provider.motorola.app;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.accountsetup.GetVerifiedStatusWS;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

public class AccountDetailsActivity extends MotorolaAccountActivity implements View.OnClickListener {

    private SetupProgressDialog mProgressDialog = null;

    /**
     * Passed to setProgressPoints both in onCreate and when removeAccount rebuilds the dialog, so
     * either dialog is configured the same way.
     */
    private static final int[] PROGRESS_POINTS = {
            1000,
            9000,
    };

    private IUserAccountSetupWSClient mUserAccountSetup;

    /**
     * The single receiver instance registered in onCreate; onDestroy must unregister this same
     * object.
     */
    private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();
    /**
     * Set to this at the end of onCreate and used as the context for the alert dialogs built in
     * click and receiver callbacks.
     */
    private Context mContext = null;

    /**
     * Starts from checkVerifiedStatus() in onStart and may then be overwritten by a successful
     * getverifiedstatus response.
     */
    private boolean isVerified = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_details);

        setMotoblurId();

        // Register Receiver
        IntentFilter intentFilter = new IntentFilter();
        // These three action strings must match the ones compared in MyIntentReceiver.onReceive,
        // or that response is never handled.
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.logout.resp");
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.getverifiedstatus.resp");
        BSUtils.registerReceiver(this, mMyReceiver, intentFilter);

        // Initialize WS
        mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);

        // Created up front; the response handlers dismiss it and set the field to null, which is
        // why removeAccount rebuilds it when needed.
        mProgressDialog = new SetupProgressDialog(this, R.layout.progress_dialog, R.id.progress);
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.setProgressPoints(PROGRESS_POINTS);

        // Blur account already added
        if (1 == AccountManager.get(this).getAccountsByType("com.motorola.blur.service.bsutils.motorola").length) {
            AccountHelper.getAccountData(getContentResolver(),
                    "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER",
                    "com.motorola.blur.service.bsutils.motorola");
        }

        mContext = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so a verification done on another screen is
        // picked up on return.
        checkVerifiedState();
    }

    /**
     * When the local check already says verified, the row is hidden at once. Otherwise a request
     * goes out and the row's visibility is decided only when the getverifiedstatus response
     * arrives; until then it keeps whatever state it had.
     */
    private void checkVerifiedState() {
        isVerified = checkVerifiedStatus();
        if (isVerified == false) {
            // verify status might have changed call and see if there is a difference
            mUserAccountSetup.getVerifiedStatus();
        } else {
            hideEmailAddressRow();
        }
    }

    private void showEmailAddressRow() {
        TableRow emailVerifiedRow = (TableRow)findViewById(R.id.VerifyEmailAddressRow);
        emailVerifiedRow.setVisibility(View.VISIBLE);
    }

    private void hideEmailAddressRow() {
        TableRow emailVerifiedRow = (TableRow)findViewById(R.id.VerifyEmailAddressRow);
        emailVerifiedRow.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // Cancel returns RESULT_CANCELED; the remove button only opens a confirmation and does not
        // finish the activity itself.
        if (id == R.id.cancel_button) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.VerifyEmailAddressButton) {
            Intent directIntent = new Intent(AccountDetailsActivity.this,
                    VerifyEmailAddressActivity.class);
            startActivityForResult(directIntent, 1);
        } else if (id == R.id.RemoveAccountButton) {
            removeAccount();
        }
    }

    @Override
    protected void onResume() {
        // Re-reads the account data before the super call so the fields reflect changes made in
        // the email or password screens the user may have just left.
        setMotoblurId();
        super.onResume();
    }

    /**
     * Reads the username, email and provider stored for the account type and fills or hides the
     * matching views. Rows are only ever hidden here, never shown again.
     */
    private void setMotoblurId() {

        String userName = AccountHelper.getAccountData(getContentResolver(),
                "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME",
                "com.motorola.blur.service.bsutils.motorola");

        String userEmail = AccountHelper.getAccountData(getContentResolver(),
                "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
                "com.motorola.blur.service.bsutils.motorola");

        String authProviderId = AccountHelper.getAccountData(getContentResolver(),
                "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER",
                "com.motorola.blur.service.bsutils.motorola");

        // A username counts as missing when it is null, the literal text "null", or only
        // whitespace; then the name row and its separator line are hidden.
        if (userName != null && !(userName.equals("null")) && !userName.trim().isEmpty()) {
            // set text for user name
            TextView name = (TextView)findViewById(R.id.name);
            name.setText(userName);
            // This view may not exist in the current layout, so it is updated only when found.
            name = (TextView)findViewById(R.id.account_list_MostCast);
            if (name != null) {
                name.setText(userName);
            }
        } else {
            // Hide name row
            LinearLayout namerow = (LinearLayout)findViewById(R.id.NameRow);
            namerow.setVisibility(View.GONE);
            // hide name line(the separator line that appears under name)
            ImageView nameseparator = (ImageView)findViewById(R.id.line1);
            nameseparator.setVisibility(View.GONE);
        }

        // Any provider other than MotoID (case-insensitive) counts as third-party: its name is put
        // into the provider label and the password row is hidden. For example "SAMPLE" becomes
        // "Sample" and replaces {0} in the motocast_id_provider string.
        if (authProviderId != null && !(authProviderId.equalsIgnoreCase("MotoID"))) {
            // should show the 3rd party provider
            TextView thirdPartyProviderLabel = (TextView)findViewById(R.id.emailAddressLbl);
            authProviderId = getResources().getString(R.string.motocast_id_provider).replace(
                    "{0}",
                    authProviderId.substring(0, 1).toUpperCase()
                            + authProviderId.substring(1).toLowerCase());
            thirdPartyProviderLabel.setText(authProviderId);

            TableRow passwordRow = (TableRow)findViewById(R.id.PasswordRow);
            passwordRow.setVisibility(View.GONE);
            ImageView passwordSeparator = (ImageView)findViewById(R.id.linePassword);
            passwordSeparator.setVisibility(View.GONE);
        }

        // set the text views for the email address
        TextView email = (TextView)findViewById(R.id.email_address);
        email.setText(userEmail);

        // Like account_list_MostCast, this second email view may be absent from the layout.
        email = (TextView)findViewById(R.id.account_list_email);
        if (email != null) {
            email.setText(userEmail);
        }
    }

    /**
     * Starts the services first, then asks for confirmation. Confirming sends the logout request,
     * shows progress and sets RESULT_OK at once; the activity finishes only when the logout
     * response reports status 0.
     */
    private void removeAccount() {
        // Intent to kick on services
        BSUtils.startService(this, new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));

        new AlertDialog.Builder(mContext)
                .setTitle(getResources().getString(R.string.removeAccount))
                .setMessage(getResources().getString(R.string.remove_accounts))
                .setPositiveButton(R.string.removeAccount, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mUserAccountSetup.logoutUser();
                        //
                        // Start progress bar
                        //
                        if (mProgressDialog == null) {
                            mProgressDialog = new SetupProgressDialog(AccountDetailsActivity.this,
                                    R.layout.progress_dialog, R.id.progress);

                            mProgressDialog.setOwnerActivity(AccountDetailsActivity.this);
                            mProgressDialog.setProgressPoints(PROGRESS_POINTS);
                        }
                        mProgressDialog.setProgressText(getResources().getString(
                                R.string.signOut_progressBar_title));
                        mProgressDialog.show();
                        // Set result to OK even though the logout completes in the receiver.
                        setResult(RESULT_OK);

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Does nothing beyond the dialog closing; the account is kept.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).setCancelable(true).show();
    }

    /**
     * Opens the change-email, change-password or forgot-password screen for the three matching
     * button ids; any other id is ignored.
     */
    public void clickHandler(View target) {
        Intent directIntent;

        final int id = target.getId();
        if (id == R.id.ChangeEmailButton) {
            directIntent = new Intent(AccountDetailsActivity.this, VerifyPasswordActivity.class);
            startActivity(directIntent);
        } else if (id == R.id.ChangePasswordButton) {
            directIntent = new Intent(AccountDetailsActivity.this, ChangePasswordActivity.class);
            startActivity(directIntent);
        } else if (id == R.id.ForgotPasswordButton) {
            // Forgot password screen
            directIntent = new Intent(AccountDetailsActivity.this, ForgotPasswordActivity.class);

            startActivity(directIntent);
        }
    }

    /**
     * super.onDestroy runs first. Any IllegalArgumentException thrown while dismissing the dialog
     * or unregistering the receiver is swallowed so teardown does not crash.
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
                BSUtils.unregisterReceiver(this, mMyReceiver);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    /*
     * Receives responses from the account setup web services.
     */
    private class MyIntentReceiver extends BroadcastReceiver {

        /**
         * The three action checks are separate ifs, not else-ifs, but each compares against a
         * different exact string, so at most one branch runs per intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newsession.resp")) {
                NewUserSessionWS.Response resp = new NewUserSessionWS.Response(intent);
                int statusCode = resp.getStatusCode();
                // Status 0 means success: close the progress dialog and finish. Any other status
                // is mapped through ErrorTranslator to a message shown in an alert.
                if (statusCode == 0) {
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    // finish
                    finish();
                } else { // failure
                    // Stop progress bar on android progress dialog
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    //
                    // Notify user some error occurred
                    //
                    final Resources resources = getResources();
                    // fromValue turns the numeric status into an ErrorCodes value, and
                    // translateSNPError's result is used as a string resource id.
                    String snpError = resources.getString(translateSNPError(ErrorTranslator.ErrorCodes
                            .fromValue(statusCode)));

                    new AlertDialog.Builder(mContext)
                            .setTitle(resources.getString(R.string.error))
                            .setMessage(snpError)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).setCancelable(true).show();
                }
            }
            // Handles the reply to logoutUser from removeAccount. On status 0 the activity
            // finishes with the RESULT_OK already set there; on failure it stays open with an
            // error alert.
            if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.logout.resp")) {
                UserLogoutWS.Response resp = new UserLogoutWS.Response(intent);
                int statusCode = resp.getStatusCode();
                if (statusCode == 0) {
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    finish();
                } else {
                    // Stop progress bar on android progress dialog
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    //
                    // Notify user some error occurred
                    //
                    final Resources resources = getResources();
                    String snpError = resources.getString(translateSNPError(ErrorTranslator.ErrorCodes
                            .fromValue(statusCode)));
                    new AlertDialog.Builder(mContext)
                            .setTitle(resources.getString(R.string.error))
                            .setMessage(snpError)

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).setCancelable(true).show();
                }
            }
            //
            // GET VERIFIED EMAIL STATUS
            //
            if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.getverifiedstatus.resp")) {
                GetVerifiedStatusWS.Response resp = new GetVerifiedStatusWS.Response(intent);
                int statusCode = resp.getStatusCode();
                // A non-zero status leaves isVerified and the email row unchanged.
                if ((statusCode == 0)) {
                    String verifiedStatus = resp.getVerifiedStatus();
                    // A null status string keeps the previous value of isVerified, and that value
                    // still decides the row's visibility below.
                    if (verifiedStatus != null) {
                        // Verified only when the string equals the VERIFIED enum's name, ignoring
                        // case; any other value clears the flag and shows the verify row.
                        isVerified = verifiedStatus
                                .equalsIgnoreCase(MotoAccount.UserProfile.AccountVerificationStatus.VERIFIED.toString());
                    }
                    //
                    // Notify user that account needs to be verified
                    //
                    if (isVerified == false) {
                        showEmailAddressRow();
                    } else {
                        hideEmailAddressRow();
                    }
                }
            }
        }
    }
}
