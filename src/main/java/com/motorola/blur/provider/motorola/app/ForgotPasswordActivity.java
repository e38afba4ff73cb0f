/*
 * Collects an email address, checks it, and sends a forgot-password request through the
 * user-account-setup web-service client, keeping a progress dialog up until the reply arrives as a
 * broadcast. onCreate wires a text watcher that ties the Next button's state to the field's text,
 * fills the field from an "email" extra or the stored account email, registers the response
 * receiver and builds the progress dialog. Next leads to sendForgotPassword, which validates and
 * then issues the request. The inner receiver closes the progress dialog and shows a success,
 * verification-required or error dialog chosen by the response status code. The receiver and
 * onPause both close and null mProgressDialog, so sendForgotPassword rebuilds it when it is
 * absent.
 */
package com.motorola.blur.provider.motorola.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.blur.provider.motorola.widget.SetupProgressDialog;
import com.motorola.blur.provider.motorola.widget.ValidateUtility;
import com.motorola.blur.service.blur.BSSettings;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.accountsetup.ForgotUserPasswordWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

public class ForgotPasswordActivity extends MotorolaAccountActivity implements View.OnClickListener{

    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy; its
     * callbacks use this activity's fields directly.
     */
    private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();
    private IUserAccountSetupWSClient mUserAccountSetup;
    /**
     * Starts empty so that the setEnabled call in onCreate, made before the field has any text,
     * leaves Next disabled; the watcher and sendForgotPassword refresh it from the field.
     */
    private String email = "";
    /**
     * Message text from the last validateFields run; null means the email passed.
     */
    private String mErrorString = null;
    private Context mContext = null;
    private Button mNextButton = null;
    /**
     * True only when exactly one account of the Motorola type exists, so zero or several accounts
     * both count as not logged in; the receiver uses it to pick which verification-required dialog
     * to show.
     */
    private boolean isLoggedIn = false;
    /** The progress points of the progress dialog */
    private static final int[] PROGRESS_POINTS = {1000, 9000};
    /**
     * Shared by sendForgotPassword, the receiver and onPause; the latter two dismiss it and set it
     * to null.
     */
    private SetupProgressDialog mProgressDialog = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

        AccountManager am = AccountManager.get(this);
        Account acct[] = am.getAccountsByType("com.motorola.blur.service.bsutils.motorola");

        if (1 == acct.length) {
            isLoggedIn = true;
        }

        mContext = this;
        mNextButton = (Button)findViewById(R.id.next_button);
        // mNextButton must be assigned first because setEnabled dereferences it.
        setEnabled();

        EditText textView = (EditText) findViewById(R.id.MotoIdLogin);
        // The watcher is attached before the field is filled below, so those setText calls also
        // run afterTextChanged and enable Next once the field holds text.
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                email = getEditTextById(R.id.MotoIdLogin);
                setEnabled();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        //check if we were called from a different activity.
        Bundle incoming = getIntent().getExtras();
        // True only when the extras contain an "email" key; the value under that key may still be
        // null.
        boolean found = false;
        String prefemail = null;

        if(incoming != null) {
            found = incoming.containsKey("email");
            if(found) {
                prefemail = incoming.getString("email");
            }
        }

        // An email passed by the calling activity takes precedence over the stored account email.
        if(found) {
            textView.setText(prefemail);
        }else {
            textView.setText(AccountHelper.getAccountData(getContentResolver(), "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
                    "com.motorola.blur.service.bsutils.motorola"));
        }

        IntentFilter  intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.forgotpasswd.resp");
        mUserAccountSetup = UserAccountSetupWSClientFactory.getClient(this);
        // The receiver is registered in onCreate, before Next can be pressed, so no reply to a
        // request is missed.
        BSUtils.registerReceiver(this, mMyReceiver , intentFilter);

        // Built here but only shown by sendForgotPassword once validation passes.
        mProgressDialog = new SetupProgressDialog(this, R.layout.progress_dialog, R.id.progress);
        mProgressDialog.setOwnerActivity(this);
        mProgressDialog.setProgressPoints(PROGRESS_POINTS);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_button) {
            back();
        } else if (id == R.id.next_button) {
            sendForgotPassword();
        }
    }

    /**
     * Reads the field again rather than trusting the watcher's copy, validates it, starts the
     * background services, issues the request and shows the progress dialog; the outcome arrives
     * later in MyIntentReceiver. On a validation failure only the error dialog is shown and
     * nothing is sent.
     */
    private void sendForgotPassword() {
        email = getEditTextById(R.id.MotoIdLogin);
        if(validateFields()){
            BSUtils.startService(this, new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));
            mUserAccountSetup.forgotPassword(email);
            // An earlier reply or an onPause may have nulled the dialog, so it is rebuilt with the
            // same settings as in onCreate.
            if (mProgressDialog == null) {
                mProgressDialog = new SetupProgressDialog(this, R.layout.progress_dialog, R.id.progress);
                mProgressDialog.setOwnerActivity(this);
                mProgressDialog.setProgressPoints(PROGRESS_POINTS);
            }
            final Resources res = getResources();
            mProgressDialog.setProgressText(res.getString(R.string.reseting_password));
            mProgressDialog.show();
        } else {
            showValidationError(R.string.error, mErrorString);
        }
    }

    /**
     * Clears mErrorString first so an earlier failure cannot linger. ValidateUtility appends any
     * problem with the email to the builder; a non-empty builder becomes mErrorString, and true is
     * returned only when nothing was appended.
     */
    private boolean validateFields() {
        final StringBuilder validationErrors = new StringBuilder();
        final Resources resources = getResources();
        mErrorString = null;
        ValidateUtility.validateEmail(email, new EditText[]{(EditText)findViewById(R.id.MotoIdLogin)},
                validationErrors, resources);
        if(validationErrors.length()>0){
            mErrorString = (validationErrors.length() > 0) ? validationErrors.toString() : null;
        }
        return (mErrorString == null);
    }

    private String getEditTextById(int id){
        return ((EditText)findViewById(id)).getText().toString();
    }

    /**
     * Reports RESULT_CANCELED to the caller and closes the screen without sending anything.
     */
    private void back(){
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Checks only for emptiness: a field holding just spaces enables Next and is left for
     * validateFields to reject.
     */
    public void setEnabled(){
        if(!email.isEmpty()){
            mNextButton.setEnabled(true);
        } else {
            mNextButton.setEnabled(false);
        }
    }

    /**
     * Handles the forgot-password response broadcast; every received broadcast first ends the
     * progress display, then the status decides which dialog follows.
     */
    private class MyIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(mProgressDialog != null){
                mProgressDialog.hide();
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String action = intent.getAction();
            if(action.equals("com.motorola.blur.service.blur.accountsetup.forgotpasswd.resp")) {
                ForgotUserPasswordWS.Response resp = new ForgotUserPasswordWS.Response(intent);
                int status = resp.getStatusCode();
                // Status 0 is success; the dialog's OK button closes the whole activity.
                if (status == 0) {
                    final Resources res = getResources();
                    AlertDialog.Builder successDialog = new AlertDialog.Builder(mContext)
                    .setTitle(res.getString(R.string.forgotPassword_successTitle))
                    .setMessage(res.getString(R.string.forgotPassword_successText))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                              finish();
                          }
                      })
                      .setCancelable(true)
                      .setOnKeyListener(new DialogInterface.OnKeyListener(){
                          @Override
                          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                              // Consumes only the first Search key event, with repeat count 0, by
                              // returning true; all other keys pass through with false.
                              if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                      && (event.getRepeatCount() == 0)) {
                                  return true;
                              }
                              return false;
                          }
                      });
                    successDialog.show();
                } else if (status == ErrorTranslator.ErrorCodes.AccountUnverifiedError.toValue()) {
                    if(isLoggedIn) {
                        AlertDialog.Builder myDialog = new AlertDialog.Builder(mContext)
                        .setTitle(getResources().getString(R.string.forgotPassword_verificationRequired))
                        .setMessage(getResources().getString(R.string.forgotPassword_verficiationDescLoggedIn))
                        .setPositiveButton(R.string.verifyEmailAddress_header, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
                                  Intent directIntent = new Intent(mContext, VerifyEmailAddressActivity.class);
                                  startActivityForResult(directIntent, 1);
                              }
                          })
                          .setCancelable(true)
                          .setOnKeyListener(new DialogInterface.OnKeyListener(){
                              @Override
                              public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                  // Any key event reaching this dialog, Back included, finishes
                                  // the activity before the Search check runs.
                                  finish();
                                  if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                          && (event.getRepeatCount() == 0)) {
                                      return true;
                                  }
                                  return false;
                              }
                          });
                        myDialog.show();
                    } else {
                        // The help URL from settings replaces the "{0}" placeholder in the
                        // message. Linkify turns web URLs into link spans, and LinkMovementMethod
                        // makes them respond to taps; for "See {0}" the inserted URL becomes a
                        // tappable link.
                        String helpUrl = BSSettings.getSetting(mContext.getContentResolver(), BSSettings.ReadableKeys.ForgotPasswordHelpUrl);
                        TextView tv = new TextView(mContext);
                        SpannableString message = new SpannableString(getResources().getString(R.string.forgotPassword_verficiationDescNotLoggedIn).replace("{0}", helpUrl));
                        Linkify.addLinks(message, Linkify.WEB_URLS);
                        tv.setText(message);
                        tv.setPadding(10, 10, 10, 10);
                        tv.setMovementMethod(LinkMovementMethod.getInstance());

                        AlertDialog.Builder myDialog = new AlertDialog.Builder(mContext)
                        .setTitle(getResources().getString(R.string.forgotPassword_verificationRequired))
                        .setView(tv)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int whichButton) {
                                  finish();
                              }
                          })
                          .setCancelable(true)
                          .setOnKeyListener(new DialogInterface.OnKeyListener(){
                              @Override
                              public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                  finish();
                                  if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                          && (event.getRepeatCount() == 0)) {
                                      return true;
                                  }
                                  return false;
                              }
                          });
                        myDialog.show();
                    }

                } else {
                    // Any other status is mapped to an ErrorCodes value and then to a string
                    // resource by translateSNPError; OK only closes the dialog, leaving the screen
                    // open for another try.
                    final Resources res = getResources();
                    final String message = res
                            .getString(translateSNPError(ErrorTranslator.ErrorCodes.fromValue(status)));
                    new AlertDialog.Builder(mContext).setTitle(res.getString(R.string.error))
                            .setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).setCancelable(true).show();
                }
            }
        }
    }


    //remove receiver
    @Override
    public void onDestroy() {
      super.onDestroy();
        try {
            if (mMyReceiver != null) {
                BSUtils.unregisterReceiver(this, mMyReceiver);
            }
        } catch (IllegalArgumentException e) {
        } // this can be thrown if the handler is already removed
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen mid-request closes the dialog; a reply arriving later still reaches
        // the receiver, which tolerates the null dialog.
        if (mProgressDialog != null) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
