/*
 * Runs the email-verification step of account setup. On first creation it asks the account-setup
 * client to send a verification email. The user can then resend that email, change the address, or
 * submit the four-digit code from it. Each request shows a SetupProgressDialog held in
 * mProgressDialog, and each reply comes back later as a broadcast to MyIntentReceiver. The
 * receiver closes that progress dialog and shows a result dialog through the shared dialog field.
 * A flag saved in the instance state stops a recreated activity from sending the email again.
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
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.provider.motorola.widget.ValidateUtility;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.accountsetup.NewUserLoginWS;
import com.motorola.blur.service.blur.accountsetup.RequestVerificationEmailWS;
import com.motorola.blur.service.blur.accountsetup.VerifyAccountWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

public class VerifyEmailAddressActivity extends MotorolaAccountActivity implements View.OnClickListener {
	public static final String IS_EMAIL_SEND = "IS_EMAIL_SEND";
	/**
	 * Passed to every SetupProgressDialog this screen builds. onProgress advances to the next of
	 * these points and resetProgress starts over.
	 */
	private static final int[] PROGRESS_POINTS = { 1000, 9000 };
	private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();
	private IUserAccountSetupWSClient mUserAccountSetup;
	/**
	 * Holds the trimmed code last read by validateFields; this is the value verifyAccount
	 * receives.
	 */
	private String fourDigitCode = null;
	private String mEmail = null;
	private SetupProgressDialog mProgressDialog = null;
	/**
	 * Set to this only at the end of onCreate, so it is null while onCreate runs. The click
	 * listeners and dialog builders read it later, after it has been set.
	 */
	private Context mContext = null;
	private String mErrorString = null;
	/**
	 * The one error or success AlertDialog currently tracked. A new one replaces it once the old
	 * one is dismissed, and onDestroy dismisses whatever is left.
	 */
	private AlertDialog dialog = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_email_address);

		// start services
		BSUtils.startService(this,
				new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));
		// This display name is shown only when it is non-null, non-blank and not the literal text
		// "null".
		String mostUserName = AccountHelper.getAccountData(
				getContentResolver(),
				"com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME",
				"com.motorola.blur.service.bsutils.motorola");

		mEmail = AccountHelper
				.getAccountData(getContentResolver(),
						"com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
						"com.motorola.blur.service.bsutils.motorola");

		TextView mValidateTitle = (TextView) findViewById(R.id.VerifyEmailAddress);
		mValidateTitle.setText(mEmail);

		// This view may be absent from the inflated layout, so it is null-checked before use.
		TextView mValidateTitleTablet = (TextView) findViewById(R.id.account_list_email);
		if (null != mValidateTitleTablet) {
			mValidateTitleTablet.setText(mEmail);
		}

		if (null != mostUserName && !mostUserName.equals("null")
				&& !mostUserName.trim().isEmpty()) {
			TextView userLabel = (TextView) findViewById(R.id.account_list_MostCast);
			if (null != userLabel) {
				userLabel.setText(mostUserName);
			}
		}

		mProgressDialog = new SetupProgressDialog(this,
				R.layout.progress_dialog, R.id.progress);
		mProgressDialog.setOwnerActivity(this);
		mProgressDialog.setProgressPoints(PROGRESS_POINTS);

		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction("com.motorola.blur.service.blur.accountsetup.newlogin.resp");
		myFilter.addAction("com.motorola.blur.service.blur.accountsetup.verifyaccount.resp");
		myFilter.addAction("com.motorola.blur.service.blur.accountsetup.requestverifyemail.resp");
		// Registered before the first request below, so the replies to all three request types can
		// reach MyIntentReceiver.
		BSUtils.registerReceiver(this, mMyReceiver, myFilter);

		mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);
		TextView htmlTextView = (TextView) findViewById(R.id.ResendVerificationButton);
		htmlTextView.setMovementMethod(LinkMovementMethod.getInstance());
		htmlTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new progress dialog replaces the field, so the receiver dismisses this one
				// when the reply arrives. The {0} placeholder in the title is filled with the
				// current address.
				mProgressDialog = new SetupProgressDialog(mContext,
						R.layout.progress_dialog, R.id.progress, 2000L);
				mProgressDialog
						.setOwnerActivity((android.app.Activity) (mContext));
				mProgressDialog.setProgressPoints(PROGRESS_POINTS);
				mProgressDialog.setProgressText(getResources()
						.getString(R.string.verifyEmailAddress_progressBar_title)
						.replace("{0}", mEmail));
				mProgressDialog.show();
				mUserAccountSetup.requestVerificationEmail();
			}
		});
		TextView changeText = (TextView) findViewById(R.id.ChangeEmailAddress);
		changeText.setMovementMethod(LinkMovementMethod.getInstance());
		changeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChangeEmailDialog();
			}
		});

		// Worked case: on first launch there is no saved bundle, so isSendEmail stays false and
		// the email is requested at once. After a rotation the bundle holds IS_EMAIL_SEND true,
		// and no second email is sent.
		boolean isSendEmail = false;
		if (null != savedInstanceState) {
			isSendEmail = savedInstanceState.getBoolean(IS_EMAIL_SEND, false);
		}
		if (!isSendEmail) {
			mProgressDialog
					.setProgressText(getResources()
							.getString(
									R.string.verifyEmailAddress_progressBar_title)
							.replace("{0}", mEmail));
			mProgressDialog.show();
			mUserAccountSetup.requestVerificationEmail();
		}
		mContext = this;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (null != outState) {
			// Always written as true, because by the time state is saved onCreate has already gone
			// through its send-or-skip decision.
			outState.putBoolean(IS_EMAIL_SEND, true);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Open the dialog for changing an email address
	 */
	private void openChangeEmailDialog() {
		// The layout is inflated fresh on each call, so reopening the dialog after an error starts
		// with an empty field.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.change_email_dialog,
				(ViewGroup) findViewById(R.id.layout_root));

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.changeEmailAddress);
		builder.setView(layout);

		builder.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String email = ((EditText) layout
								.findViewById(R.id.change_blur_email_edit))
								.getText().toString();
						StringBuilder errorBuilder = new StringBuilder();
						// validateEmail reports problems by appending them to errorBuilder; an
						// empty builder means the address passed.
						ValidateUtility
								.validateEmail(
										email,
										new EditText[] { (EditText) layout
												.findViewById(R.id.change_blur_email_edit) },
										errorBuilder, getResources());
						if (errorBuilder.length() > 0) {
							String errors = null;
							if (errorBuilder.length() > 0) {
								errors = errorBuilder.toString();
							}
							new AlertDialog.Builder(mContext)
									.setTitle(R.string.error)
									.setMessage(errors)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													// Pressing OK on the error reopens a new change
													// dialog so the user can try another address.
													openChangeEmailDialog();
												}
											}).setCancelable(true).show();
						} else {
							// Here dialog is the click parameter, not the field, so this closes
							// the change-email dialog itself.
							dialog.dismiss();
							mProgressDialog = new SetupProgressDialog(
									mContext, R.layout.progress_dialog,
									R.id.progress);
							mProgressDialog
									.setOwnerActivity((android.app.Activity) (mContext));
							mProgressDialog.setProgressPoints(PROGRESS_POINTS);
							mProgressDialog
									.setProgressText(getResources()
											.getString(
													R.string.verifyEmailAddress_changeEmail_progressBar_title)
											.replace("{0}", email));
							mProgressDialog.show();
							Log.d("MotorolaAccountSetup", "change email to " + email);
							// The reply arrives as the newlogin response broadcast, and on success
							// the receiver reloads the stored address.
							mUserAccountSetup.changeLogin(email);
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Null-guarded because the receiver and dismissProgress set mProgressDialog to null once a
	 * reply is handled.
	 */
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

	/**
	 * Validates the entered code and, if valid, sends it to verify the account
	 */
	private void verifyEmailAddress() {
		// The code is sent first and the progress dialog shown after; the receiver closes that
		// dialog when the verifyaccount reply comes.
		if (validateFields()) {

			// start services
			BSUtils.startService(this,
					new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));

			mUserAccountSetup.verifyAccount(fourDigitCode);

			final Resources resources = getResources();
			// The dialog is rebuilt when an earlier reply has already cleared the field.
			if (mProgressDialog == null) {
				mProgressDialog = new SetupProgressDialog(this,
						R.layout.progress_dialog, R.id.progress);
				mProgressDialog.setOwnerActivity(this);
				mProgressDialog.setProgressPoints(PROGRESS_POINTS);
			}
			mProgressDialog.setProgressText(resources
					.getString(R.string.verifyEmailAddress_verify_title)
					.replace("{0}", mEmail));
			mProgressDialog.show();
			setResult(RESULT_OK);
		} else {
			showValidationError(R.string.error_signing_in_account_title,
					mErrorString);
		}
	}

	/**
	 * Validates the four digit code field
	 */
	private boolean validateFields() {
		StringBuilder errors = new StringBuilder();
		Resources res = getResources();

		// Reset on every call, so an earlier failure cannot make a later valid code fail.
		mErrorString = null;
		fourDigitCode = getEditValue(R.id.FourDigitCode);
		ValidateUtility.validateFourDigitCode(fourDigitCode,
				new EditText[] { (EditText) findViewById(R.id.FourDigitCode) },
				errors, res);

		if (errors.length() > 0) {
			mErrorString = (errors.length() > 0) ? errors.toString() : null;
		}

		return (mErrorString == null);
	}

	private final String getEditValue(int fieldId) {
		EditText edit = (EditText) findViewById(fieldId);
		// Returns the trimmed text, or null when the view or its text is missing.
		return (edit != null && edit.getText() != null) ? edit.getText()
				.toString().trim() : null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only clicks from next_button do anything here.
		case R.id.next_button:
			setResult(RESULT_OK);
			verifyEmailAddress();
			break;
		}
	}

	private class MyIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A reply that arrives while the activity is finishing is dropped without touching any
			// dialog.
			if (isFinishing()) {
				return;
			}
			// Any reply ends the pending request, so the progress dialog is closed before the
			// action is examined.
			if (mProgressDialog != null) {
				mProgressDialog.hide();
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String pName = null;
			Resources res = getResources();

			Log.d("MotorolaAccountSetup", "onReceive() intent.getAction(): " + intent.getAction());
			if (intent.getAction() != null) {
				if (intent.getAction().equals(
						"com.motorola.blur.service.blur.accountsetup.newlogin.resp")) {
					NewUserLoginWS.Response r = new NewUserLoginWS.Response(
							intent);
					int statusCode = r.getStatusCode();
					Log.d("MotorolaAccountSetup", "onReceive() statusCode: " + statusCode);
					// On change-email success, the displayed address is reloaded from account data
					// rather than taken from the typed text.
					if (statusCode == 0) {
						mEmail = AccountHelper
								.getAccountData(
										getContentResolver(),
										"com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
										"com.motorola.blur.service.bsutils.motorola");
						TextView mValidateTitle = (TextView) findViewById(R.id.VerifyEmailAddress);
						mValidateTitle.setText(mEmail);
					} else if (statusCode != 0) {
						// translateSNPError turns the status into a string resource id, which
						// becomes the error message.
						pName = res.getString(translateSNPError(ErrorTranslator.ErrorCodes
								.fromValue(statusCode)));

						// Keeps at most one tracked dialog: the one showing is closed before its
						// replacement is built.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							dialog.cancel();
							dialog = null;
						}
						dialog = new AlertDialog.Builder(mContext)
								.setTitle(res.getString(R.string.error))
								.setMessage(pName)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(
										R.string.ok,
										new DialogInterface.OnClickListener() {
											// This handler is empty; pressing the button alone
											// closes the dialog.
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										}).setCancelable(true).show();
					}
				} else if (intent
						.getAction()
						.equals("com.motorola.blur.service.blur.accountsetup.verifyaccount.resp")) {
					VerifyAccountWS.Response r = new VerifyAccountWS.Response(
							intent);
					int statusCode = r.getStatusCode();
					Log.d("MotorolaAccountSetup", "onReceive() statusCode: " + statusCode);
					if (statusCode == 0) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							dialog.cancel();
							dialog = null;
						}
						dialog = new AlertDialog.Builder(mContext)
								.setTitle(R.string.verifyEmailAddress_verified_message)
								.setMessage(R.string.verifyEmailAddress_verified_message)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(R.string.ok, null)
								.show();
						// setResultCode applies only to ordered broadcasts, so it is guarded.
						if (isOrderedBroadcast()) {
							setResultCode(Activity.RESULT_OK);
						}
						// The screen closes right after the verified dialog is shown, and
						// onDestroy dismisses that dialog through the field.
						finish();
					} else if (statusCode != 0) {
						// On failure the rejected code is cleared from its field before the error
						// dialog appears.
						pName = res.getString(translateSNPError(ErrorTranslator.ErrorCodes
								.fromValue(statusCode)));
						((EditText) findViewById(R.id.FourDigitCode)).setText("");

						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							dialog.cancel();
							dialog = null;
						}
						dialog = new AlertDialog.Builder(mContext)
								.setTitle(res.getString(R.string.error))
								.setMessage(pName)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(R.string.ok, null)
								.setCancelable(true).show();

					}
				} else if (intent
						.getAction()
						.equals("com.motorola.blur.service.blur.accountsetup.requestverifyemail.resp")) {
					RequestVerificationEmailWS.Response r = new RequestVerificationEmailWS.Response(
							intent);
					int statusCode = r.getStatusCode();
					Log.d("MotorolaAccountSetup", "onReceive() statusCode: " + statusCode);
					// A successfully sent email needs no message; any leftover dialog is simply
					// closed.
					if (statusCode == 0) {

						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							dialog.cancel();
							dialog = null;
						}

					} else if (statusCode != 0) {
						pName = res.getString(translateSNPError(ErrorTranslator.ErrorCodes
								.fromValue(statusCode)));

						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							dialog.cancel();
						}
						dialog = new AlertDialog.Builder(mContext)
								.setTitle(res.getString(R.string.error))
								.setMessage(pName)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(
										R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										}).setCancelable(true).show();
					}
				}
			}
		}
	}

	public void dismissProgress() {
		// Unlike the receiver, this acts only while the dialog is showing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.hide();
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		// Closes both dialogs and unregisters the receiver registered in onCreate, so no dialog
		// window or receiver outlives the activity.
		if (null != mProgressDialog) {
			mProgressDialog.hide();
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
		}
		if (mMyReceiver != null) {
			BSUtils.unregisterReceiver(this, mMyReceiver);
		}
		super.onDestroy();
	}
}
