/*
 * Signs a user into the account service with Facebook. It clears any prior Facebook session, asks
 * for the "email" permission, fetches "/me" on a background thread, and builds a UserProfile on
 * the UI thread before submitting a login through the web-service client. The login outcome
 * arrives as a broadcast in MyIntentReceiver. On success it finishes; for an unverified or missing
 * account it opens the sign-in or sign-up screen with request code 3; otherwise it shows an error
 * dialog. signInUser stores the email, token and profile that the receiver later forwards.
 * onActivityResult must pass every result to the Facebook object so its authorize flow can
 * complete.
 */
package com.motorola.blur.provider.motorola.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.BSSettings;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuthActivity extends MotorolaAccountActivity {
    private SetupProgressDialog mProgressDialog = null;

    /**
     * Registered in onCreate. It is unregistered either when the first broadcast arrives or in
     * onDestroy. onDestroy swallows IllegalArgumentException from its teardown.
     */
    private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();

    private Facebook facebook;

    private Context mContext = null;

    /**
     * Holds the error dialog currently shown. The receiver checks it to avoid stacking a second
     * dialog, and onDestroy dismisses it.
     */
    private AlertDialog dialog = null;

    private IUserAccountSetupWSClient mUserAccountSetup = null;

    /**
     * Empty until signInUser fills these from the Facebook profile. The receiver forwards them to
     * the sign-in or sign-up screen.
     */
    private String mEmail = "";

    private String mToken = "";

    private String mProvider = "";

    private MotoAccount.UserProfile mProfile = null;

    private static final String FACEBOOK_PROVIDER_NAME = "Facebook";

    private static final String DEFAULT_FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
    /**
     * The same points are applied to every progress dialog built here.
     */
    private static final int[] PROGRESS_POINTS = {
        1000, 9000
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressDialog = new SetupProgressDialog(this, R.layout.progress_dialog, R.id.progress);
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.setProgressPoints(PROGRESS_POINTS);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");

        mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);

        BSUtils.registerReceiver(this, mMyReceiver, intentFilter);
        mContext = this;
        // requestWindowFeature has to be called before setContentView below; Android rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // permitAll lifts thread checks for the UI thread. showFacebookLogin calls logout on this
        // thread, and logout declares network exceptions.
        StrictMode.ThreadPolicy oldPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(oldPolicy);

        // A null or blank setting falls back to DEFAULT_FACEBOOK_APPID, so the Facebook object
        // always gets a non-empty id.
        String fbId = BSSettings.getSetting(mContext.getContentResolver(), BSSettings.ReadableKeys.FacebookAppId);
        // Just for safety against the strange situations where one might receive
        // null or whitespace
        if(fbId == null || fbId.trim().isEmpty())
            fbId = DEFAULT_FACEBOOK_APPID;
        facebook = new Facebook(fbId);

        // The authorize flow starts before the layout is set; its callbacks arrive later, on the
        // UI thread or the runner's thread.
        showFacebookLogin();
        setContentView(R.layout.provider);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook object first, since its authorize flow may deliver its
        // answer through this callback. Request code 3 belongs to the sign-in or sign-up screen
        // the receiver starts, and its outcome becomes this screen's result.
        facebook.authorizeCallback(requestCode, resultCode, data);

        if (requestCode == 3
                && resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (requestCode == 3
                && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void showFacebookLogin() {

        try {
			// Logging out first drops any stored session, so authorize starts from no saved login.
			// Failures are only printed and the flow goes on.
			facebook.logout(mContext);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

        // Only the "email" permission is requested; the profile fetch reads the address through
        // it.
        facebook.authorize(this, new String[] {
            "email"
        }, new Facebook.DialogListener() {

            @Override
            public void onComplete(Bundle values) {
                // Once a token exists, the runner fetches the user's "/me" record asynchronously
                // with the same Facebook object.
                AsyncFacebookRunner mAsyncFacebookRunner = new AsyncFacebookRunner(facebook);
                // The profile fetch runs off the UI thread. Parse and network errors are logged and
                // end this screen with a cancelled result.
                mAsyncFacebookRunner.request("/me", new AsyncFacebookRunner.RequestListener() {

                    @Override
                    public void onComplete(String response, Object state) {
                        // process the response here: (executed in background
                        // thread)

                        JSONObject obj;
                        try {
                            obj = Util.parseJson(response);
                            // Passes the parsed object to the overload below. A parse failure logs
                            // and cancels.
                            onComplete(obj, state);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("facebook-stream", "JSON Error:" + e.getMessage());
                            cancelAfterProfileError();
                        } catch (FacebookError e) {
                            Log.e("facebook-stream", "Facebook Error:" + e.getMessage());
                            cancelAfterProfileError();
                        }
                    }

                    // Not an override; only the string overload above calls it. Because it runs on
                    // a background thread, signInUser is posted to the UI thread, which owns the
                    // dialogs. optString returns "" for a missing key and optBoolean returns
                    // false, so a record without "verified" yields an UNVERIFIED profile.
                    public void onComplete(JSONObject obj, Object state) {
                        // process the response here: (executed in background
                        // thread)

                        Log.d("MotorolaAccountSetup", "Received UserProfile: " + obj);
                        final String fbid = obj.optString("id");
                        final String name = obj.optString("name");
                        final String locale = obj.optString("locale");
                        final String email = obj.optString("email");
                        final boolean isVerified = obj.optBoolean("verified");
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                signInUser(email
                                           , facebook.getAccessToken()
                                           , name
                                           , fbid
                                           , locale
                                           , isVerified);
                            }
                        });

                    }

                    @Override
                    public void onFacebookError(FacebookError e, Object state) {

                        // Only logs; the screen is left as it is, with no result set.
                        Log.e("MotorolaAccountSetup", "Facebook Error:" + e.getMessage());
                    }

                    @Override
                    public void onFileNotFoundException(FileNotFoundException e, Object state) {
                        Log.e("MotorolaAccountSetup", "Resource not found:" + e.getMessage());
                        cancelAfterProfileError();

                    }

                    @Override
                    public void onIOException(IOException e, Object state) {
                        Log.e("MotorolaAccountSetup", "Network Error:" + e.getMessage());
                        cancelAfterProfileError();

                    }

                    @Override
                    public void onMalformedURLException(MalformedURLException e, Object state) {
                        // Only logs; the screen stays open here as well.
                        Log.e("MotorolaAccountSetup", "Invalid URL:" + e.getMessage());

                    }
                }, null);

            }

            @Override
            public void onFacebookError(FacebookError e) {
                Log.d("MotorolaAccountSetup", "facebook error: " + e);
                // The dialog is kept in the field so onDestroy can dismiss it. Its OK button
                // finishes with no result set, so the caller sees the default RESULT_CANCELED.
                dialog = new AlertDialog.Builder(mContext)
                        .setTitle(getResources().getString(R.string.error))
                        .setMessage(
                                "Failed to obtain Facebook token. Reason: "
                                        + e.getMessage().toUpperCase())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                FacebookAuthActivity.this.finish();
                            }
                        }).setCancelable(true).show();

            }

            @Override
            public void onError(DialogError e) {
                Log.d("MotorolaAccountSetup", "dialog error: " + e);
                dialog = new AlertDialog.Builder(mContext)
                        .setTitle(getResources().getString(R.string.error))
                        .setMessage(
                                "Failed to obtain Facebook token. Reason: "
                                        + e.getMessage().toUpperCase())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                FacebookAuthActivity.this.finish();
                            }
                        }).setCancelable(true).show();

            }

            @Override
            public void onCancel() {
                // The user closed the Facebook dialog, so the caller gets a cancelled result.
                setResult(Activity.RESULT_CANCELED);
                FacebookAuthActivity.this.finish();
            }
        });

    }

    /**
     * The request listener runs on a background thread, so setting the result and finishing are
     * posted to the UI thread.
     */
    private void cancelAfterProfileError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, because that call finishes the activity.
        // The later finish() call repeats it.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        finish();
    }

    /**
     * Handles only the new-session response, then unregisters itself so later broadcasts are not
     * handled. mMyReceiver is final and set at construction, so the null check always passes. The
     * progress dialog is cleared before the status is read, whatever the outcome.
     */
    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mProgressDialog != null) {
                mProgressDialog.hide();
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (mMyReceiver != null) {
                Log.d("MotorolaAccountSetup", "facebookauth unregister receiver");
                BSUtils.unregisterReceiver(mContext, mMyReceiver);
            }

            if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newsession.resp")) {
                NewUserSessionWS.Response resp = new NewUserSessionWS.Response(intent);
                int statusCode = resp.getStatusCode();
                Resources resources = getResources();
                Log.d("MotorolaAccountSetup", "facebookauth statusCode: " + statusCode);
                // A status of 0 is success. No result is set here, but signInUser has already
                // called setResult(RESULT_OK), so the caller sees OK. The ordered-broadcast result
                // code is set to OK only on Verizon products.
                if (statusCode == 0) { // Success :-)
                    if (BSUtils.isVerizonProduct()) {
                        if (isOrderedBroadcast()) {
                            setResultCode(Activity.RESULT_OK);
                        }
                    }
                    finish();
                } else if (statusCode == ErrorTranslator.ErrorCodes.AccountUnverifiedError
                        .toValue()) { // Unverified Account
                    // An unverified account goes to the sign-in screen with the server-supplied
                    // name and the email, token and profile saved by signInUser. mProfile is set
                    // before loginUser is called, so it is non-null by the time a response
                    // arrives.
                    Intent directIntent = new Intent(mContext, SignInExtendedActivity.class);

                    directIntent.putExtra("name", resp.getExtra());
                    directIntent.putExtra("email", mEmail);
                    directIntent.putExtra("token", mToken);
                    directIntent.putExtra("provider", FACEBOOK_PROVIDER_NAME);
                    directIntent.putExtra("profile", mProfile.toByteArray());
                    startActivityForResult(directIntent, 3);

                } else if (statusCode == ErrorTranslator.ErrorCodes.AccountNotFound.toValue()) { // Non-existent account: start sign up
                    // No account exists yet, so the same data is handed to the sign-up screen. Its
                    // outcome also returns under request code 3.
                    Intent directIntent = new Intent(mContext, SignUpExtendedActivity.class);
                    directIntent.putExtra("name", resp.getExtra());
                    directIntent.putExtra("email", mEmail);
                    directIntent.putExtra("token", mToken);
                    directIntent.putExtra("provider", FACEBOOK_PROVIDER_NAME);
                    directIntent.putExtra("profile", mProfile.toByteArray());

                    startActivityForResult(directIntent, 3);

                } else {

                    // Every other status marks an ordered broadcast as cancelled. It then maps the
                    // status through ErrorTranslator to a string resource for the message.
                    if (isOrderedBroadcast()) {
                        setResultCode(Activity.RESULT_CANCELED);
                    }

                    String errorMessage = resources.getString(translateSNPError(
                            ErrorTranslator.ErrorCodes.fromValue(statusCode)));
                    // A new dialog is built only if none is showing, so repeated errors do not
                    // stack dialogs.
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = new AlertDialog.Builder(mContext)
                                .setTitle(resources.getString(R.string.error))
                                .setMessage(errorMessage)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                FacebookAuthActivity.this.finish();
                                            }
                                        }).setCancelable(true).show();
                    }
                }
            }
        }
    }

    /**
     * Converts the Facebook profile into a UserProfile, where a verified flag of true maps to
     * VERIFIED and false to UNVERIFIED. It then submits the login and shows the progress dialog.
     * The values stored in the fields are read again when the receiver routes to sign-in or
     * sign-up.
     */
    private void signInUser(String email, String token, String name, String fbid, String locale, boolean verified) {
        BSUtils.startService(this, new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));
        Log.d("MotorolaAccountSetup", "requesting login with facebook creds -- email:" + email
                + " name: " + name);
        MotoAccount.UserProfile.AccountVerificationStatus status = verified
                ? MotoAccount.UserProfile.AccountVerificationStatus.VERIFIED
                : MotoAccount.UserProfile.AccountVerificationStatus.UNVERIFIED;
        mProfile = MotoAccount.UserProfile.newBuilder()
                              .setUserName(name)
                              .setDisplayName(name)
                              .setLanguage(locale)
                              .setUserId(fbid)
                              .setVerificationStatus(status)
                              .build();
        mEmail = email;
        mToken = token;
        mProvider = FACEBOOK_PROVIDER_NAME;

        // Results arrive in MyIntentReceiver
        mUserAccountSetup.loginUser(mEmail, mToken, mProvider, mProfile, null, false);

        // Show the progress dialog
        Resources resources = getResources();
        if (mProgressDialog != null) {
            mProgressDialog = new SetupProgressDialog(this, R.layout.progress_dialog, R.id.progress);
            mProgressDialog.setOwnerActivity(this);
            mProgressDialog.setProgressPoints(PROGRESS_POINTS);
        }
        mProgressDialog.setProgressText(resources.getString(R.string.signIn_progressBar_title));
        mProgressDialog.show();
        // Setting OK now makes it the result of any later plain finish(), including the receiver's
        // success branch.
        setResult(RESULT_OK);
    }

    @Override
    public void onDestroy() {
        // Dialogs are dismissed so they do not outlive the activity's window. The receiver is
        // unregistered in case no response ever arrived.
        super.onDestroy();
        try {
            if (mProgressDialog != null) {
                mProgressDialog.hide();
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (mMyReceiver != null) {
                BSUtils.unregisterReceiver(this, mMyReceiver);
            }
        } catch (IllegalArgumentException e) {
        }
    }
}
