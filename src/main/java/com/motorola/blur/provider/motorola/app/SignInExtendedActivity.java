/*
 * Shows a password-only sign-in screen for an account whose email, provider name, token and
 * optional serialized profile arrive as intent extras, and sends them to the account-setup client
 * with the typed password. onStart reads the extras, parses the profile bytes into a
 * MotoAccount.UserProfile, and fills in the email and a provider-specific title. It also attaches
 * a watcher that enables next only while the trimmed password is non-empty, and registers a
 * receiver for the new-session response. The receiver tears down the progress dialog, then
 * finishes on status 0 or shows a translated error dialog. The extras are reread on every onStart.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.provider.motorola.widget.ValidateUtility;
import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

public class SignInExtendedActivity extends MotorolaAccountActivity implements View.OnClickListener {

	private static final int[] PROGRESS_POINTS = { 1000, 9000 };

	private IUserAccountSetupWSClient mUserAccountSetup;

	/* Our receiver of intents */
	private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();
	/**
	 * Keeps onStart from registering the receiver more than once per instance; it is never reset
	 * to false.
	 */
	private boolean mReceiverRegistered = false;

	/**
	 * These are filled from the launching intent. mPwd is instead refreshed from the password
	 * field by setEnabled and validation.
	 */
	private String mProviderEmail = "";
	private String mPwd = "";
	private String mToken = "";
	private String mProvider = "";

	private Button mNextButton = null;
	/**
	 * Stays null when no profile bytes were supplied or they fail to parse, and is then passed to
	 * loginUser as null.
	 */
	private MotoAccount.UserProfile mProfile = null;
	private boolean doRestore = false;
	private boolean isFromSetup = false;

	private SetupProgressDialog mProgressDialog = null;
	private Context mContext = null;
	private String mErrorString = null;
	private AlertDialog dialog = null;

	private class MyIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Resources res;
			// The progress dialog is dismissed for any delivered action before the status is read,
			// and nulled so signInUser builds a new one.
			if (mProgressDialog != null) {
				mProgressDialog.hide();
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			if (intent.getAction().equals(
					"com.motorola.blur.service.blur.accountsetup.newsession.resp")) {
				NewUserSessionWS.Response resp = new NewUserSessionWS.Response(
						intent);
				int statusCode = resp.getStatusCode();
				Log.d("MotorolaAccountSetup",
						"signInExtended statusCode: " + statusCode);
				// Status 0 means the session was created; other codes are mapped through
				// ErrorTranslator to a message resource.
				if (statusCode == 0) {
					if (isFromSetup) {
					}
					// A result code can only be returned to the sender of an ordered broadcast.
					if (isOrderedBroadcast()) {
						setResultCode(Activity.RESULT_OK);
					}
					finish();
				} else {
					// Replaces the RESULT_OK that signInUser set when the request was sent.
					SignInExtendedActivity.this.setResult(Activity.RESULT_CANCELED);
					res = getResources();
					String errorMessage = res.getString(translateSNPError(ErrorTranslator.ErrorCodes.fromValue(statusCode)));

					// A new dialog is built for each failure, and the field keeps only the latest
					// one.
					dialog = new AlertDialog.Builder(mContext)
							.setTitle(res.getString(R.string.error))
							.setMessage(errorMessage)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
									    @Override
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).setCancelable(true).show();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
	}

	@Override
	public void onStart() {
		super.onStart();
		isFromSetup = getIntent().hasExtra("restore");
		if (isFromSetup) {
			doRestore = getIntent().getBooleanExtra("restore", false);
		}
		setContentView(R.layout.signin_extended);

		mNextButton = (Button) findViewById(R.id.next_button);
		// Sets the initial button state from the freshly inflated password field, before any
		// watcher exists.
		setEnabled();
		// getExtras is dereferenced directly, so this screen must be launched with extras.
		Bundle b = getIntent().getExtras();
		mProviderEmail = b.getString("email");
		mProvider = b.getString("provider");
		mToken = b.getString("token");
		byte[] profileBytes = b.getByteArray("profile");

		// The profile is optional. A parse failure is only logged and leaves mProfile null.
		if (profileBytes != null) {
			try {
				mProfile = MotoAccount.UserProfile.parseFrom(profileBytes);
			} catch (InvalidProtocolBufferException e) {
				Log.e("MotorolaAccountSetup","Failed to parse UserProfile");
			}
		}
		Log.d("MotorolaAccountSetup", "mProfile signin: " + mProfile);
		/*
		 * listner to check the password textfield is not empty
		 */
		textChanged(R.id.MotoIdPassword);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");

		mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);

		if (!mReceiverRegistered) {
			BSUtils.registerReceiver(this, mMyReceiver, filter);
			mReceiverRegistered = true;
		}

		if (mProgressDialog == null) {
			mProgressDialog = new SetupProgressDialog(SignInExtendedActivity.this, R.layout.progress_dialog, R.id.progress);
			mProgressDialog.setOwnerActivity(SignInExtendedActivity.this);
			mProgressDialog.setProgressPoints(PROGRESS_POINTS);
		}

		Log.d("MotorolaAccountSetup", "motoEmail: " + mProviderEmail);
		TextView emailText = (TextView) findViewById(R.id.MotoIdLogin);
		// The email is only set in the field when the extra was present.
		if (mProviderEmail != null) {
			emailText.setText(mProviderEmail);
		}
		TextView tv = (TextView) findViewById(R.id.ForgotPasswordButton);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, ForgotPasswordActivity.class);
				i.putExtra("email", mProviderEmail);
				mContext.startActivity(i);
			}
		});
		TextView titleText = (TextView) findViewById(R.id.SignInExtendedTitleId);
		// Replaces the {0} placeholder with the provider name. For example, a title "Sign in with
		// {0}" and provider "X" gives "Sign in with X".
		titleText.setText(getResources().getString(R.string.signIn_extended_title).replace("{0}", mProvider));
		Log.d("MotorolaAccountSetup", "finish onStart signin_extended");
	}

	// Called by buttons defined in the layout
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.next_button) {
			signInUser();
		}
	}

	private void signInUser() {
		// Services are started before validation runs, so they start even when the password is
		// empty.
		BSUtils.startService(this, new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));
		Resources res;
		if (!validatePasswordField()) {
			showValidationError(R.string.error_signing_in_account_title,
					mErrorString);
		} else {
			Log.d("MotorolaAccountSetup", "signInExtended: requesting login -- email:" + mProviderEmail);
			// The typed password travels inside an AccountInfo built with action VERIFY, alongside
			// the provider token and profile.
			mUserAccountSetup.loginUser(mProviderEmail, mToken, mProvider,
					mProfile,
					MotoAccount.AccountInfo.newBuilder().setLogin(mProviderEmail)
							.setPassword(mPwd).setAction(MotoAccount.AccountInfo.Action.VERIFY).build(),
					false);
			res = getResources();

			if (mProgressDialog == null) {
				mProgressDialog = new SetupProgressDialog(SignInExtendedActivity.this, R.layout.progress_dialog, R.id.progress);
				mProgressDialog.setOwnerActivity(SignInExtendedActivity.this);
				mProgressDialog.setProgressPoints(PROGRESS_POINTS);
			}
			mProgressDialog.setProgressText(res.getString(R.string.signIn_progressBar_title));
			mProgressDialog.show();
			// OK is set once the request is sent, before any response arrives; a failed response
			// replaces it with RESULT_CANCELED.
			SignInExtendedActivity.this.setResult(Activity.RESULT_OK);
		}
	}

	/**
	 * Only the password is checked, because the email comes from the intent extras.
	 */
	private boolean validatePasswordField() {
		StringBuilder message = new StringBuilder();
		Resources res = getResources();
		mErrorString = null;

		mPwd = getEditValue(R.id.MotoIdPassword);

		ValidateUtility.validateEmpty(mPwd, R.string.error_emptyPassword, message, res);

		if (message.length() > 0) {
			mErrorString = message.length() > 0 ? message.toString() : null;
		}

		return mErrorString == null;
	}

	/**
	 * Returns the field text trimmed, so a password of only spaces counts as empty.
	 */
	private final String getEditValue(int editEntryId) {
		String value = null;
		EditText e = (EditText) findViewById(editEntryId);
		if (e != null && e.getText() != null)
			value = e.getText().toString();
		return value.trim();
	}

	private void back() {
		SignInExtendedActivity.this.setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MotorolaAccountSetup", "SignInExtended onActivityResult: "
				+ requestCode + " : " + resultCode);
		/* Cascade a successful result back to the caller. */
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Log.d("MotorolaAccountSetup", "SignInExtended finish() in onActivityResult");
			SignInExtendedActivity.this.setResult(Activity.RESULT_OK);
			SignInExtendedActivity.this.finish();
		}
	}

	public void clickHandler(View v) {
		if (v.getId() == R.id.showPasswordChk) {
			EditText editPassword = (EditText) findViewById(R.id.MotoIdPassword);
			// The cursor position is saved and restored around the input-type change so the caret
			// stays where it was.
			int pos = editPassword.getSelectionEnd(); // Cursor
														// Position
			editPassword.setInputType(InputType.TYPE_CLASS_TEXT
					| (((CheckBox) v).isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							: InputType.TYPE_TEXT_VARIATION_PASSWORD));
			editPassword.setSelection(pos);
			// Reapplied because the password variations can switch the field to a monospace face.
			editPassword.setTypeface(Typeface.DEFAULT);
		}
	}

	private void textChanged(int editEntryId) {
		EditText edittext = (EditText) findViewById(editEntryId);
		edittext.addTextChangedListener(new TextWatcher() {
		    @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		    @Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}

		    @Override
			public void afterTextChanged(Editable s) {
				setEnabled();
			}
		});
	}

	/**
	 * Called once from onStart and by the password watcher. It refreshes mPwd as a side effect.
	 */
	public void setEnabled() {
		mPwd = getEditValue(R.id.MotoIdPassword);
		if ((!mPwd.isEmpty())) {
			mNextButton.setEnabled(true);
		} else {
			mNextButton.setEnabled(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both dialogs are dismissed before the receiver is unregistered, so an exception from
		// unregistering cannot skip them.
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
		} catch (IllegalArgumentException iae) {
			/*
			 * Protects against unregisterReceiver throwing when the receiver
			 * was not registered.
			 */
		}
	}
}
