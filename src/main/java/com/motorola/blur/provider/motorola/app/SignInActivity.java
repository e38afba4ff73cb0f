/*
 * Presents an email-and-password sign-in screen, checks the input locally, then passes the
 * credentials to the account-setup client and waits for a new-session response broadcast. onStart
 * builds the view, restores a saved email from shared preferences, attaches text watchers that
 * enable the next button only while both trimmed fields are non-empty, and registers the receiver.
 * The next button runs validation and sends the login request, showing a progress dialog. The
 * receiver dismisses that dialog, then finishes the activity on status 0 or shows a translated
 * error dialog. Across recreation, the typed email is kept in preferences and the password in the
 * saved instance state.
 */
package com.motorola.blur.provider.motorola.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.provider.motorola.widget.ValidateUtility;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;
import com.motorola.blur.util.Logger;

public class SignInActivity extends MotorolaAccountActivity implements View.OnClickListener {
	private IUserAccountSetupWSClient mUserAccountSetup;

	/* Our receiver of intents */
	private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();
	/**
	 * Keeps onStart, which runs each time the screen becomes visible, from registering the
	 * receiver twice. It is never reset to false, so the receiver is registered at most once per
	 * instance.
	 */
	private boolean mReceiverRegistered = false;

	/**
	 * These hold the current field contents and are refreshed from the views on each text change
	 * and during validation. The email also seeds the forgot-password screen, and the password
	 * goes into the saved instance state.
	 */
	private String email = "";
	private String pwd = "";

	/**
	 * Points handed to every SetupProgressDialog this class creates; onProgress steps through them
	 * with nextProgressPoint.
	 */
	private static final int[] PROGRESS_POINTS = { 1000,9000 };
	private Button mNextButton = null;
	private boolean doRestore = false;
	private boolean isFromSetup = false;
	/**
	 * Substring that interceptUrl looks for in a loading URL. On a match, it is overwritten with
	 * the full matched URL.
	 */
	private String mCallbackUrl = null;
	private SetupProgressDialog mProgressDialog = null;
	private Context mContext = null;
	private String mErrorString = null;
	
	private android.content.SharedPreferences mSetting;	

	/**
	 * Error dialog from the last failed response. The receiver builds a new one only when none is
	 * showing, so repeated failures do not stack dialogs.
	 */
	private AlertDialog dialog = null;

	private class MyIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Resources res;
			// A response that arrives after finish() is ignored, so no dialog is raised on a
			// closing activity.
			if (SignInActivity.this.isFinishing()) {
				return;
			}
			// The progress dialog is torn down for any delivered action before the status is read.
			// It is nulled so that signInUser builds a fresh one next time.
			if (mProgressDialog != null) {
				mProgressDialog.hide();
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			if (intent.getAction().equals("com.motorola.blur.service.blur.accountsetup.newsession.resp")) {
				NewUserSessionWS.Response resp = new NewUserSessionWS.Response(intent);
				int statusCode = resp.getStatusCode();
				// Status 0 means the session was created. Any other code is mapped through
				// ErrorTranslator to a string resource for the error dialog.
				if (statusCode == 0) {
					if (isFromSetup || BSUtils.isVerizonProduct()) {
						
					}
					// A result code can only be returned to the sender of an ordered broadcast, so
					// it is set just in that case.
					if (isOrderedBroadcast()) {
						setResultCode(Activity.RESULT_OK);
					}
					finish();
				} else {
					// Replaces the RESULT_OK that signInUser set when the request was sent.
					SignInActivity.this.setResult(Activity.RESULT_CANCELED);
					res = getResources();
					String errorMessage = res.getString(translateSNPError(ErrorTranslator.ErrorCodes.fromValue(statusCode)));

					if (dialog == null || !dialog.isShowing()) {
						dialog = new AlertDialog.Builder(mContext)
								.setTitle(res.getString(R.string.error))
								.setMessage(errorMessage)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										}).setCancelable(true).show();
					}

				}
			}
		}
	}

	/**
	 * When a page that starts loading matches the callback URL, loading is stopped and the
	 * progress dialog is torn down instead of the page being shown.
	 */
	public class NewAcntWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			boolean intercepted = interceptUrl(url);
			if (!intercepted) {
				super.onPageStarted(view, url, favicon);
			} else {
				view.stopLoading();
				processFrob();
				setupProgressDialog();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.e("MotorolaAccountSetup", "Recieved error for loading url: ", failingUrl);
		}
	}

	private boolean interceptUrl(String url) {
		boolean handled = false;
		if (url != null && url.contains(mCallbackUrl)) {
			Logger.i("MotorolaAccountSetup", "Loading Url matched the callback url");
			mCallbackUrl = url;
			handled = true;
		} else {
			Logger.d("MotorolaAccountSetup"," didnt match the string");
			handled = false;
		}
		return handled;
	}

	/**
	 * Only tears down the progress dialog, through setupProgressDialog.
	 */
	public void processFrob() {
		setupProgressDialog();
	}

	public void onProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.nextProgressPoint();
		}
	}

	public void resetProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.resetProgress();
		}
	}

	public void dismissProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.hide();
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Dismisses any existing progress dialog and builds none. createProgressDialog, called from
	 * onStart and signInUser, creates one when needed.
	 */
	public void setupProgressDialog() {
		dismissProgress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// Only the password is restored from the bundle; the email comes back from shared
		// preferences in onStart.
		if (savedInstanceState != null) {
			String savedPwd = savedInstanceState.getString("pwd");
			if (savedPwd != null) {
				pwd = savedPwd;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The presence of the restore extra, not its value, marks a launch from setup; the value
		// is read separately into doRestore.
		isFromSetup = getIntent().hasExtra("restore");
		if (isFromSetup) {
			doRestore = getIntent().getBooleanExtra("restore", false);
		}
		// The layout is set on every onStart, so views, listeners and prefilled text are rebuilt
		// each time the activity becomes visible.
		setContentView(R.layout.signin);

		mNextButton = (Button) findViewById(R.id.next_button);

		setTermsLink(this.getResources().getString(R.string.signIn));
		// Must run before textChanged, which copies the restored email into the login field.
		checkAndGetTempInput();
		/* listner to check the email and password textfields are not empty */
		textChanged(R.id.MotoIdLogin);
		textChanged(R.id.MotoIdPassword);
		// Needed because textChanged sets the prefilled text before attaching its watcher, so no
		// watcher fires for that text.
		setEnabled();

		EditText password = (EditText) findViewById(R.id.MotoIdPassword);
		// Sets the default face here; clickHandler reapplies it after each input-type change.
		password.setTypeface(Typeface.DEFAULT);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");
		mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);
		if (!mReceiverRegistered) {
			BSUtils.registerReceiver(this, mMyReceiver, filter);
			mReceiverRegistered = true;
		}
		if (mProgressDialog == null) {
			createProgressDialog();
		}
		
		/* handle the Forgot password feature*/
		TextView tv = (TextView) findViewById(R.id.ForgotPasswordButton);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(mContext, ForgotPasswordActivity.class);
				i.putExtra("email", email);
				mContext.startActivity(i);
			}

		});
	}

	// Called by buttons defined in the layout
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_button) {
			back();
		} else if (id == R.id.next_button) {
			// The email is written to preferences, and the preferences are blanked as soon as the
			// request is sent, without waiting for the response.
			storeTempInput();
			signInUser();
			cleanTempInput();
		}
	}

	private void createProgressDialog() {
		mProgressDialog = new SetupProgressDialog(SignInActivity.this, R.layout.progress_dialog, R.id.progress);
		mProgressDialog.setOwnerActivity(SignInActivity.this);
		mProgressDialog.setProgressPoints(PROGRESS_POINTS);
	}

	private void signInUser() {
		Resources res;
		// On failure, mErrorString holds the messages gathered by validateFields.
		if (!validateFields()) {

			showValidationError(R.string.error_signing_in_account_title,
					mErrorString);
		} else {
			BSUtils.startService(this, new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));
			mUserAccountSetup.loginUser(email, pwd, false);
			res = getResources();

			if (mProgressDialog == null) {
				createProgressDialog();
			}
			mProgressDialog.setProgressText(res.getString(R.string.signIn_progressBar_title));
			mProgressDialog.show();
			// OK is set as soon as the request is sent, before any response arrives; back()
			// and a failed response replace it with RESULT_CANCELED.
			SignInActivity.this.setResult(Activity.RESULT_OK);
		}
	}

	/**
	 * Reads both fields into email and pwd and lets ValidateUtility append any messages to one
	 * builder. Any text in the builder becomes mErrorString and makes validation fail.
	 */
	private boolean validateFields() {
		StringBuilder message = new StringBuilder();
		Resources res = getResources();
		mErrorString = null;
		/* get the email addr as entered by user */
		email = getEditValue(R.id.MotoIdLogin);
		pwd = getEditValue(R.id.MotoIdPassword);

		ValidateUtility.validateEmpty(email, R.string.error_emptyEmail, message, res);
		ValidateUtility.validateEmpty(pwd, R.string.error_emptyPassword, message,
				res);

		EditText emailText = (EditText) findViewById(R.id.MotoIdLogin);
		ValidateUtility.validateEmail(email, new EditText[]{emailText},
				message, res);

		if (message.length() > 0) {
			mErrorString = message.length() > 0 ? message.toString() : null;
		}

		return mErrorString == null;
	}

	/**
	 * Returns the field text with surrounding whitespace trimmed, so a field holding only spaces
	 * counts as empty in setEnabled and validation.
	 */
	private final String getEditValue(int editEntryId) {
		String value = null;
		EditText e = (EditText) findViewById(editEntryId);
		if (e != null && e.getText() != null)
			value = e.getText().toString();
		return value.trim();
	}

	private void back() {
		SignInActivity.this.setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* Cascade a successful result back to the caller. */
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			SignInActivity.this.finish();
		}
	}

	public void clickHandler(View v) {
		int id = v.getId();
		if (id == R.id.ForgotPasswordButton) {
			Intent i = new Intent(this, ForgotPasswordActivity.class);
			i.putExtra("email", email);
			startActivity(i);
		} else if (id == R.id.showPasswordChk) {
			EditText editPassword = (EditText) findViewById(R.id.MotoIdPassword);
			// The cursor position is saved and restored around the input-type change so the caret
			// stays where it was.
			int pos = editPassword.getSelectionEnd(); // Cursor
			// Checked shows the password as visible text and unchecked masks it; both keep
			// TYPE_CLASS_TEXT.
			editPassword.setInputType(InputType.TYPE_CLASS_TEXT | (((CheckBox) v).isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
			editPassword.setSelection(pos);
			// Reapplied because the password variations can switch the field to a monospace face.
			editPassword.setTypeface(Typeface.DEFAULT);
		}
	}

	private void textChanged(int editEntryId) {
		EditText edittext = (EditText) findViewById(editEntryId);
		// Prefills the field from the restored value before the watcher is attached, and only when
		// that value is not blank.
		if (editEntryId == R.id.MotoIdLogin && !email.trim().isEmpty()) {
			edittext.setText(email);
		} else if (editEntryId == R.id.MotoIdPassword && !pwd.trim().isEmpty()) {
			edittext.setText(pwd);
		}
		edittext.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				setEnabled();
			}
		});
	}
	
	//this method temporarily stores the existing input information before activity is paused/destroyed. 
	private void storeTempInput() {
		// Only the email is persisted. mSetting must already have been set by
		// checkAndGetTempInput, which onStart calls.
		android.content.SharedPreferences.Editor editor = mSetting.edit();
		editor.putString("email", email);
		editor.commit();
	};

	//restore input tempInfo after activity is destroyed and recreated
	private void checkAndGetTempInput() {
		if (mSetting == null) {
			// Opens the "inputinfo" preferences file in mode 0, which is private to the app.
			mSetting = getSharedPreferences("inputinfo", 0);
		}
		email = mSetting.getString("email", "");
	};

	private void cleanTempInput() {
		// Blanks both keys and writes them synchronously with commit.
		android.content.SharedPreferences.Editor editor = mSetting.edit();
		editor.putString("email", "");
		editor.putString("pwd", "");
		editor.commit();
	};
	
	/**
	 * Called by both text watchers and once from onStart. It also refreshes email and pwd from the
	 * views as a side effect.
	 */
	public void setEnabled() {
		email = getEditValue(R.id.MotoIdLogin);
		pwd = getEditValue(R.id.MotoIdPassword);
		if ( (!email.isEmpty()) && (!pwd.isEmpty())) {
			mNextButton.setEnabled(true);
		} else {
			mNextButton.setEnabled(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outcicle) {
		super.onSaveInstanceState(outcicle);
		// The password goes into the instance bundle rather than preferences, so it survives
		// recreation but not a fresh launch.
		outcicle.putString("pwd", pwd);
		storeTempInput();
	}
	
	/* Clean up things when we are finished*/
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cleanTempInput runs first so the saved email does not outlive the activity. Both dialogs
		// are dismissed before the receiver is unregistered.
		try {
		    cleanTempInput();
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
