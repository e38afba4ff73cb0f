/*
 * Signs a user in with a Google account. onCreate shows a progress dialog and asks AccountManager
 * for an OAuth2 token of a com.google account, letting the user pick one; mCallback takes the
 * result and handleGoogleAccessResult hands a non-empty token to signInUser on the UI thread.
 * signInUser registers a new-session response receiver if none is registered and calls loginUser
 * with the email, the token and the "Google" provider. The receiver acts on the status: success
 * finishes; the first invalid-credentials reply invalidates the token and fetches a new one
 * through the same callback; unverified or missing accounts hand off to follow-up screens with
 * request code 3; other statuses show an error dialog that finishes the activity when dismissed.
 * onActivityResult passes on the follow-up screen's outcome.
 */
package com.motorola.blur.provider.motorola.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

import java.io.IOException;

public class GoogleAuthActivity extends MotorolaAccountActivity {


    /** The progress points of the progress dialog */
    private static final int[] PROGRESS_POINTS = {1000, 9000};
    private SetupProgressDialog mProgressDialog = null;
    /**
     * Created and registered lazily by signInUser and set back to null whenever it is
     * unregistered, so a later signInUser call registers it again.
     */
    private MyIntentReceiver mMyReceiver = null;
    private Context mContext = null;
    /**
     * The error dialog currently shown, if any; kept so that a second error does not stack another
     * dialog, and so onResume can show it again.
     */
    private AlertDialog dialog = null;
    private IUserAccountSetupWSClient mUserAccountSetup = null;
    // Constants
    // For managing the Google account access token
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * The "oauth2:" prefix followed by a scope URL is the token-type form that AccountManager
     * passes to the Google authenticator to request an OAuth2 access token.
     */
    private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.google.com/m8/feeds/";
    /**
     * Account name and token from the latest AccountManager result; they are reused to invalidate
     * the token on a retry and passed to the follow-up screens.
     */
    private String mEmail = null;
    private String mToken = null;
    private static final String GOOGLE_PROVIDER_NAME = "Google";
    private AccountManager am = null;
    private boolean mKeepShowing = false;
    /**
     * Allows a single token refresh per activity instance; a second invalid-credentials reply
     * falls through to the generic error dialog.
     */
    private boolean mTokenRefreshed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provider);
        mProgressDialog = new SetupProgressDialog(this, R.layout.progress_dialog, R.id.progress);
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.setProgressPoints(PROGRESS_POINTS);
        mProgressDialog.setProgressText(getResources().getString(R.string.verifying_progressBar_title).replace("{0}", GOOGLE_PROVIDER_NAME));
        // Shown at once and left up through the account picker and the server round trip until the
        // receiver or onDestroy closes it.
        mProgressDialog.show();

        am = AccountManager.get(this);

        // Passing the activity lets AccountManager launch its own account-choice and consent
        // screens; with a null handler, mCallback runs on the main thread.
        am.getAuthTokenByFeatures(GOOGLE_ACCOUNT_TYPE, AUTH_TOKEN_TYPE, null, GoogleAuthActivity.this, null, null,
                mCallback, null);

        // These are assigned after the request is issued, but mCallback runs on the main thread
        // and so cannot run before onCreate returns.
        mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);
        mContext = this;
    }

    // the callback that gets executed when the user finishes selecting an existing Google Account
    // from the AccountManagerAPI
    AccountManagerCallback<Bundle> mCallback = new AccountManagerCallback<Bundle>() {
        // Any of the three exceptions from getResult reports RESULT_CANCELED and closes the
        // activity.
        public void run(AccountManagerFuture<Bundle> amc) {
            try {

                Bundle authBundle = amc.getResult();
                Log.d("MotorolaAccountSetup", " Auth Type Used: " + AUTH_TOKEN_TYPE);
                Log.d("MotorolaAccountSetup", "result keys: " + authBundle.keySet());
                if (authBundle != null)
                    handleGoogleAccessResult(authBundle);


            } catch (OperationCanceledException oce) {
                Log.e("MotorolaAccountSetup", "Error", oce);
                cancelOperation();
            } catch (AuthenticatorException ae) {
                Log.e("MotorolaAccountSetup", "Error", ae);
                cancelOperation();
            } catch (IOException ioe) {
                Log.e("MotorolaAccountSetup", "Error", ioe);
                cancelOperation();
            }
        }
    };


    /**
     * Used when the token request fails or is cancelled.
     */
    private void cancelOperation() {
        setResult(Activity.RESULT_CANCELED);
        finish();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // The saved dialog is shown again only when the flag is set, the dialog exists and it is
        // hidden; the flag is cleared on every resume.
        if(mKeepShowing && dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        mKeepShowing = false;
    }

    // Signs in with the token from the AccountManager result, or logs the error it carries.
    private void handleGoogleAccessResult(Bundle bundle) {

        mEmail = (String) bundle.get(AccountManager.KEY_ACCOUNT_NAME);
        mToken = (String) bundle.get(AccountManager.KEY_AUTHTOKEN);
        // A null or empty token only logs the error code and message; the progress dialog stays up
        // and the activity stays open.
        if (!TextUtils.isEmpty(mToken)) {
            // runOnUiThread runs the sign-in immediately when already on the UI thread and posts
            // it otherwise.
            runOnUiThread(new Runnable() {
                public void run() {
                    signInUser(mEmail, mToken);
                }
            });

        }else {
            String error_code = bundle.getString(AccountManager.KEY_ERROR_CODE);
            String error_message = bundle.getString(AccountManager.KEY_ERROR_MESSAGE);
            Log.d("MotorolaAccountSetup", "key error_code" + error_code);
            Log.d("MotorolaAccountSetup", "key error_message" + error_message);
        }
    }

    private void signInUser(String email, String token) {

        BSUtils.startService(this, new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));
        Log.d("MotorolaAccountSetup", "requesting login with google creds -- email:" + email);

        // After a token refresh the callback path calls signInUser again; this guard keeps that
        // second call from registering a second receiver.
        if (mMyReceiver == null) {
            mMyReceiver = new MyIntentReceiver();

            // For new session
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");

            BSUtils.registerReceiver(this, mMyReceiver, intentFilter);
        }

        mUserAccountSetup.loginUser(email, token, GOOGLE_PROVIDER_NAME, null, null, false);
        // RESULT_OK is set as soon as login is requested; the error branch and onActivityResult
        // can later overwrite it.
        setResult(RESULT_OK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 3 serves both follow-up screens; a cancelled or OK result is copied as this
        // activity's result before it finishes, and any other combination leaves the activity
        // open.
        if (requestCode == 3 && resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private class MyIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // A null intent is ignored.
            if(intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals("com.motorola.blur.service.blur.accountsetup.newsession.resp")) {
                NewUserSessionWS.Response resp = new NewUserSessionWS.Response(intent);
                int status = resp.getStatusCode();
                final Resources res = getResources();
                Log.d("MotorolaAccountSetup", "googleauth statusCode: " + status);

                if (status == 0) {
                    if(mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    if(!BSUtils.isVerizonProduct()) {
                    }

                    // Setting a result code only applies to ordered broadcasts, hence the check.
                    if(this.isOrderedBroadcast()) {
                        this.setResultCode(RESULT_OK);
                    }
                    finish();
                } else if (status == ErrorTranslator.ErrorCodes.InvalidCredsError.toValue() && !mTokenRefreshed) {
                    mTokenRefreshed = true;
                    // The access token has likely expired: invalidate it and request a new one
                    // for the matching Google account.
                    am.invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, mToken);

                    // Names are compared ignoring case; when no device account matches mEmail, no
                    // new token is requested and the screen stays on the progress dialog.
                    Account googAcc[] = am.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
                    if (googAcc.length > 0) {
                        for (Account accnt : googAcc) {
                            if (accnt.name.equalsIgnoreCase(mEmail)) {
                                // Casting mContext to Activity lets AccountManager show prompts;
                                // the new result goes to mCallback and from there to
                                // handleGoogleAccessResult and signInUser again.
                                am.getAuthToken(accnt, AUTH_TOKEN_TYPE, null, (Activity) mContext, mCallback, null);
                            }
                        }
                    } else {
                        Log.d("MotorolaAccountSetup", "onReceive() no google accounts are available on device");
                    }
                    // The new token is handled by mCallback
                } else if (status == ErrorTranslator.ErrorCodes.AccountUnverifiedError.toValue()) {
                    if(mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    // The follow-up screen's own sign-in answers come on the same action: they are
                    // its, not an expired token of this screen's.
                    BSUtils.unregisterReceiver(mContext, mMyReceiver);
                    mMyReceiver = null;
                    // The follow-up screen receives the name from the response, the email, the
                    // token and the provider; its result returns to onActivityResult under request
                    // code 3.
                    Intent directIntent = new Intent(mContext, EmailAddressInUseActivity.class);
                    directIntent.putExtra("name", resp.getExtra());
                    directIntent.putExtra("email", mEmail);
                    directIntent.putExtra("token", mToken);
                    directIntent.putExtra("provider", GOOGLE_PROVIDER_NAME);
                    startActivityForResult(directIntent, 3);
                } else if(status == ErrorTranslator.ErrorCodes.AccountNotFound.toValue()){
                    if(mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    // Unregistered for the same reason as in the unverified branch, so the sign-up
                    // screen's own session replies are not handled here.
                    BSUtils.unregisterReceiver(mContext, mMyReceiver);
                    mMyReceiver = null;
                    Intent directIntent = new Intent(mContext, SignUpExtendedActivity.class);
                    directIntent.putExtra("name",resp.getExtra());
                    directIntent.putExtra("email", mEmail);
                    directIntent.putExtra("token", mToken);
                    directIntent.putExtra("provider", GOOGLE_PROVIDER_NAME);
                    startActivityForResult(directIntent, 3);
                }else {
                    // Any other status cancels the result and shows the message translateSNPError
                    // picks for the mapped error code.
                    GoogleAuthActivity.this.setResult(RESULT_CANCELED);
                    if(mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    String message = res.getString(translateSNPError(ErrorTranslator.ErrorCodes
                            .fromValue(status)));
                    // Only one error dialog exists at a time; errors arriving while it is showing
                    // are dropped.
                    if(dialog == null || !dialog.isShowing()) {
                        dialog = new AlertDialog.Builder(mContext).setTitle(res.getString(R.string.error))
                        .setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).setCancelable(true).show();
                        // The dismiss listener also finishes, so closing the dialog by OK, Back or
                        // an outside tap all end the activity.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogI) {
                                finish();
                            }
                        });
                    }
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        // Releases both dialogs, clears mContext and unregisters the receiver if it is still
        // registered; an IllegalArgumentException from unregistering is ignored.
        super.onDestroy();
        try {
            if (mProgressDialog != null) {
                mProgressDialog.hide();
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mContext = null;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (mMyReceiver != null) {
                BSUtils.unregisterReceiver(this, mMyReceiver);
                mMyReceiver = null;
            }
        } catch (IllegalArgumentException e) {
        } // this can be thrown if the handler is already removed
    }
}
