/*
 * Creates an account for a user who arrives with a name, email, provider and token, sending a
 * provider login with a CREATE action instead of a password typed into a form. init reads the
 * launch extras, parses or builds a user profile and fills in the title; signUpUser generates a
 * random password through validateFields, sends loginUser and shows a progress dialog. A receiver
 * registered in onStart listens for the new-session response: status 0 closes the dialog and
 * finishes, and other codes show an error alert, at most one at a time. SignInExtendedActivity,
 * opened with request code 1, finishes this screen too when it returns RESULT_OK.
 */
package com.motorola.blur.provider.motorola.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.provider.motorola.widget.ValidateUtility;
import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SignUpExtendedActivity extends MotorolaAccountActivity implements View.OnClickListener {
    private static final int[] PROGRESS_POINTS = new int[] {
        1000, 9000
    };

    private IUserAccountSetupWSClient mUserAccountSetup;
    /**
     * The same instance is registered in onStart and unregistered in linkAccount or onDestroy.
     */
    private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();
    private SetupProgressDialog mProgressDialog = null;
    private Context mContext = null;
    private String mErrorString = null;

    private String mName = "";
    private String mProviderEmail = "";
    private String mToken = "";
    private String mProvider = "";
    private String mPwd = "";
    private String mConfirmPwd = "";
    /**
     * Parsed from the "profile" extra, or built from the name alone when that extra is absent, and
     * null if parsing fails. It is sent with the login request and forwarded to the sign-in
     * screen.
     */
    private MotoAccount.UserProfile mProfile = null;

    private Button mCreateButton = null;
    /**
     * Orientation at the last init; onConfigurationChanged compares against it to decide whether
     * to rebuild the layout.
     */
    private int mOrientation;
    /**
     * The last error alert, kept so that a new failure does not open a second alert over one still
     * showing.
     */
    private AlertDialog mDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);
    }
    
    private void init(final Bundle savedInstanceState) {
        // Recorded before the layout is set so a later rotation can be detected against it.
        mOrientation = getResources().getConfiguration().orientation;
        setContentView(R.layout.signup_extended);
        mCreateButton = (Button) findViewById(R.id.CreateUserAccountButton);
        // The extras are read again on every init, including after rotation, so the fields always
        // reflect the launching intent.
        final Bundle extras = getIntent().getExtras();

        mName = extras.getString("name");
        mProviderEmail = extras.getString("email");
        mProvider = extras.getString("provider");
        mToken = extras.getString("token");
        final byte[] profileByte = extras.getByteArray("profile");
        if (profileByte != null) {
            try {
                mProfile = MotoAccount.UserProfile.parseFrom(profileByte);
            } catch (final InvalidProtocolBufferException e) {
                Log.e("MotorolaAccountSetup","Failed to parse UserProfile");
            }
        } else {
            // Without a serialized profile, a minimal profile carrying only the user name is sent.
            mProfile = MotoAccount.UserProfile.newBuilder().setUserName(mName).build();

        }

        Log.d("MotorolaAccountSetup", "mProfile signup: " + mProfile);


        mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);

        setTermsLink(getResources().getString(R.string.signUp));
        final TextView signUpExtendedTitle = (TextView) findViewById(R.id.SignUpExtendedTitleId);

        signUpExtendedTitle.setText(Html.fromHtml(getResources()
                        .getString(R.string.signUp_extended_title)
                        .replace("{0}", mName)
                        .replace("{1}", mProviderEmail)
                        ));

        mContext = this;
        Log.d("MotorolaAccountSetup", "finish onCreate signup_extended");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only an orientation change rebuilds the screen; init(null) inflates the layout again and
        // re-reads the extras.
        if (newConfig.orientation != mOrientation) {
            init(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");

        // Registered on each onStart; linkAccount and onDestroy unregister it.
        BSUtils.registerReceiver(this, mMyReceiver,
            intentFilter);
        Log.d("MotorolaAccountSetup", "signUpExtended registered receiver");

    }

    /**
     * Attaches a watcher that re-runs setEnabled after every edit of the given field.
     */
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

    private void signUpUser() {
        if (!validateFields()) {
            showValidationError(mErrorString);
        } else {
            final Intent intentStartServices = new Intent(
                "com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
            BSUtils.startService(this, intentStartServices);

            Log.d("MotorolaAccountSetup", "signUpExtended: requesting login with -- email:" + mProviderEmail);

            // The provider email and token identify the user, and the generated password travels
            // in AccountInfo with the CREATE action; the last argument is passed as false. The
            // answer comes back as the new-session broadcast.
            mUserAccountSetup.loginUser(mProviderEmail, mToken, mProvider, mProfile,
                MotoAccount.AccountInfo.newBuilder().setPassword(mPwd)
                .setAction(MotoAccount.AccountInfo.Action.CREATE)
                .build(), false);
            mProgressDialog = new SetupProgressDialog(this,
                R.layout.progress_dialog, R.id.progress);
            mProgressDialog.setOwnerActivity(this);
            mProgressDialog.setProgressPoints(PROGRESS_POINTS);
            // {0} in the progress text becomes the provider email.
            mProgressDialog.setProgressText(getString(R.string.signUp_extended).replace("{0}",mProviderEmail));
            mProgressDialog.show();
            // RESULT_OK is set when the request is sent; the cancel button replaces it with
            // RESULT_CANCELED.
            setResult(RESULT_OK);
        }
    }

    /**
     * Reads no fields: it generates a password, copies it into both mPwd and mConfirmPwd, and runs
     * the same password rules on it. Returns true only when ValidateUtility appended no message.
     */
    private boolean validateFields() {
        StringBuilder errors = new StringBuilder();
        Resources res = getResources();
        mErrorString = null;

        // The account gets a random password; the user signs in through the provider token
        String pwd = null;
        try {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        byte[] b = new byte[(20)];

        sr.nextBytes(b);

        pwd = SRPUtil.tohex(b);
        // The hex text is cut to at most its first 20 characters.
        if (pwd.length() > 20)
            pwd = pwd.substring(0, 20);

        } catch(NoSuchAlgorithmException ex) {
            Log.e("MotorolaAccountSetup", "Error generating a random password");
        }

        mPwd = pwd;
        // Both fields hold the same value, so the confirmation check cannot fail on a mismatch.
        mConfirmPwd = pwd;

        ValidateUtility.validateCreatePassword(mPwd, mConfirmPwd, errors, res);
        if (errors.length() > 0) {
            mErrorString = errors.length() > 0 ? errors.toString() : null;
        }

        return mErrorString == null;
    }

    private void showValidationError(String validationErrorMsg) {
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
    private String getEditValue(final int nameId) {
        String pwd = null;
        final EditText et = (EditText) findViewById(nameId);
        if (et != null && et.getText() != null) {
            pwd = et.getText().toString();
        }
        return pwd.trim();
    }

    @Override
    public void onClick(final View target) {
        final int id = target.getId();
        // Cancel closes the screen with RESULT_CANCELED, replacing any RESULT_OK set by an earlier
        // request.
        if (id == R.id.cancel_button) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.next_button) {
            signUpUser();
        }
    }

    /**
     * Unregisters the receiver first, so session responses no longer reach this screen. It then
     * hands the email, token, provider and serialized profile to the sign-in screen under request
     * code 1, which onActivityResult matches.
     */
    private void linkAccount() {
        if (mMyReceiver != null) {
            Log.d("MotorolaAccountSetup", "signUpExtended unregister receiver");
            BSUtils.unregisterReceiver(mContext, mMyReceiver);
        }
        final Intent directIntent = new Intent(this, SignInExtendedActivity.class);
        directIntent.putExtra("email", mProviderEmail);
        directIntent.putExtra("token", mToken);
        directIntent.putExtra("provider", mProvider);
        if (mProfile != null) {
            directIntent.putExtra("profile", mProfile.toByteArray());
        }
        startActivityForResult(directIntent, 1);
    }

    /**
     * Overwrites mProviderEmail and mPwd with the trimmed field text, and enables the create
     * button only while email, password and confirmation are all non-empty.
     */
    public void setEnabled() {
        mProviderEmail = getEditValue(R.id.MotoIdLogin);
        mPwd = getEditValue(R.id.MotoIdPassword);
        mConfirmPwd = getEditValue(R.id.MotoIdConfirmPassword);

        if (mProviderEmail.isEmpty() || mPwd.isEmpty() || mConfirmPwd.isEmpty()) {
            mCreateButton.setEnabled(false);
        } else {
            mCreateButton.setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        Log.d("MotorolaAccountSetup", "SignUpExtended onActivityResult: "
                + requestCode + " : " + resultCode);

        // Only a success from request 1 closes this screen, passing RESULT_OK on to its caller;
        // any other result leaves it open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newsession.resp")) {
                // The status code is read from the response parsed out of the broadcast intent.
                final NewUserSessionWS.Response resp = new NewUserSessionWS.Response(intent);
                final int statusCode = resp.getStatusCode();
                Log.d("MotorolaAccountSetup", "signupextended statusCode: " +statusCode);
                // success
                if (statusCode == 0) {
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    Log.d("MotorolaAccountSetup",">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>: " 
                            + " SignUpExtended RESULT_OK");

                    // A result code only reaches the sender of an ordered broadcast, so it is set
                    // only in that case.
                    if (isOrderedBroadcast()) {
                        setResultCode(RESULT_OK);
                    }
                    // Finishes with the RESULT_OK already set in signUpUser.
                    finish();
                } else {
                    if (mProgressDialog != null) {
                        mProgressDialog.hide();
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    final Resources resources = getResources();
                    final String message = resources.getString(translateSNPError(ErrorTranslator.ErrorCodes.fromValue(statusCode)));
                    // A new alert is built only if none exists or the last one has been closed, so
                    // repeated failures do not stack dialogs.
                    if (mDialog == null || !mDialog.isShowing()) {
                        mDialog = new AlertDialog.Builder(mContext)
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An IllegalArgumentException raised while closing the dialog or unregistering the
        // receiver is ignored so teardown still completes.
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
