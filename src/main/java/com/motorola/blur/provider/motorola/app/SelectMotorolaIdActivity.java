/*
 * Entry screen for adding a Motorola account through AccountManager. If exactly one account of the
 * Motorola type already exists, it shows a dialog and finishes when that dialog closes. When
 * started with a "restore" extra, it forwards the flag to SignInActivity and finishes. Otherwise
 * drawScreen offers sign-in choices, hiding the Google or Facebook buttons when the matching
 * provider is absent. Each choice starts a child with request code 1; an OK result marks sign-in
 * complete and finishes, and finish() reports the outcome to the authenticator response taken from
 * the launching intent.
 */
package com.motorola.blur.provider.motorola.app;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.blur.provider.motorola.widget.MotorolaAccountUtility;
import com.motorola.blur.service.blur.R;

public class SelectMotorolaIdActivity extends MotorolaAccountActivity implements View.OnClickListener {

    private Context mContext = null;
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    private AlertDialog dialog = null;
    /**
     * Read from the launching intent; finish() reports to it once and then clears it.
     */
    private AccountAuthenticatorResponse mAuthenticatorResponse = null;
    /**
     * Set only when a request-code-1 child returns OK; finish() uses it to choose between onResult
     * and onError.
     */
    private boolean mSignInCompleted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (null != intent) {
            // Kept so that finish() can report the outcome to AccountManager.
            mAuthenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        }
        AccountManager am = AccountManager.get(this);
        Account[] account = am.getAccountsByType("com.motorola.blur.service.bsutils.motorola");
        // Only a count of exactly one shows the dialog; zero or several accounts go to the else
        // branch.
        if(1 == account.length){
            dialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.account_already_exists))
            .setMessage(getString(R.string.one_account))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                @SuppressWarnings("synthetic-access")
                public void onClick(DialogInterface dialog, int whichButton) {
                    SelectMotorolaIdActivity.this.finish();
                }
            })
            .setCancelable(true)
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                @SuppressWarnings("synthetic-access")
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The first press of the search key is consumed; every other key returns false
                    // and gets the dialog's normal handling, such as back cancelling it.
                    if (KeyEvent.KEYCODE_SEARCH == keyCode
                            && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            }).show();
            // The dismiss listener also runs after OK, after a cancel and after onPause dismisses
            // the dialog, so each of these ends the activity.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                @SuppressWarnings("synthetic-access")
                public void onDismiss(DialogInterface dialog) {
                    SelectMotorolaIdActivity.this.finish();
                }
            });

            dialog.setOwnerActivity(this);
        }else{
            // Presence of the extra selects this path; its value is read with a default of false
            // and passed on unchanged.
            boolean isFromSetup = getIntent().hasExtra("restore");
            if(isFromSetup){
                boolean doRestore = getIntent().getBooleanExtra("restore", false);
                    Intent directIntent = new Intent(this, SignInActivity.class);
                    directIntent.putExtra("restore", doRestore);
                    startActivity(directIntent);
                    // mSignInCompleted is still false here, so finish() sends ERROR_CODE_CANCELED
                    // to any held authenticator response, even though the result code is OK.
                    setResult(Activity.RESULT_OK);
                    finish();
            }
        }
        mContext = this;
        AccountAuthenticatorResponse authenticatorResponse = (AccountAuthenticatorResponse) getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (null != authenticatorResponse) {
            Log.d(LOG_TAG,"authenticatorResponse !=null ");
            mAccountAuthenticatorResponse  = authenticatorResponse;
        }
        drawScreen();
    }

    /**
     * All four cases load the same layout and differ only in which views are hidden. Both
     * providers show every button; only Facebook hides Google; only Google hides Facebook; neither
     * hides both and the OrBar. A "signin" redirect extra, in any case, hides the create-account
     * button in the first three cases.
     */
    private void drawScreen()
    {
        // mContext must already be set; onCreate assigns it before calling this.
        boolean supportsFacebook = MotorolaAccountUtility.hasProvider("Facebook", mContext);
        boolean supportsGoogle = MotorolaAccountUtility.hasProvider("Google", mContext);

        Log.d(LOG_TAG,"Supports Facebook: "+supportsFacebook);
        Log.d(LOG_TAG,"Supports Google: "+supportsGoogle);

        if (supportsFacebook && supportsGoogle) {
            setContentView(R.layout.select_motorola_id_extended);
            String toRedirect = getIntent().getStringExtra("redirect");
            if(null != toRedirect && toRedirect.equalsIgnoreCase("signin")){
                TextView tv = (TextView) findViewById(R.id.CreateUserAccountButton);
                tv.setVisibility(View.GONE);
            }
        }
        else if (supportsFacebook && !supportsGoogle) {

            setContentView(R.layout.select_motorola_id_extended);
            Button b = (Button) findViewById(R.id.SignInGoogleUserButton);
            b.setVisibility(View.GONE);
            String toRedirect = getIntent().getStringExtra("redirect");
            if(null != toRedirect && toRedirect.equalsIgnoreCase("signin")){
                TextView tv = (TextView) findViewById(R.id.CreateUserAccountButton);
                tv.setVisibility(View.GONE);
            }
        } else if (!supportsFacebook && supportsGoogle) {
            setContentView(R.layout.select_motorola_id_extended);
            Button b = (Button) findViewById(R.id.SignInFacebookUserButton);
            b.setVisibility(View.GONE);
            String toRedirect = getIntent().getStringExtra("redirect");
            if(null != toRedirect && toRedirect.equalsIgnoreCase("signin")){
                TextView tv = (TextView) findViewById(R.id.CreateUserAccountButton);
                tv.setVisibility(View.GONE);
            }
        } else {
                setContentView(R.layout.select_motorola_id_extended);
                LinearLayout ll = (LinearLayout) findViewById(R.id.OrBar);
                ll.setVisibility(View.GONE);
                Button b = (Button) findViewById(R.id.SignInGoogleUserButton);
                b.setVisibility(View.GONE);
                b = (Button) findViewById(R.id.SignInFacebookUserButton);
                b.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the setup action started by createSilentBlurAccountIfNotCreated. On OK
        // the screen is redrawn when there is no redirect extra, or when it is "signin" or
        // "signup" in any case; other redirect values do nothing.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            boolean isRedirect = getIntent().hasExtra("redirect");
            if(isRedirect){
                String toRedirect = getIntent().getStringExtra("redirect");
                if(toRedirect.equalsIgnoreCase("signin")){
                    drawScreen();
                }else if(toRedirect.equalsIgnoreCase("signup")){
                    drawScreen();
                }
            }else{
                drawScreen();
            }
        }

        // A cancelled setup ends this screen as cancelled, and finish() reports the cancellation
        // to the authenticator.
        if (requestCode == 2 && resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        // Every child started from clickHandler uses request code 1, so an OK result from any of
        // them completes the sign-in.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            mSignInCompleted = true;
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
    @Override
    protected void onPause() {
       super.onPause();
       // Dismissing fires the dialog's dismiss listener, which finishes this activity.
       if(null != dialog){
           dialog.dismiss();
       }
    }

    /**
     * Maps each button to one activity. All of them use request code 1, so onActivityResult treats
     * their results the same way.
     */
    public void clickHandler(View target) {
        int targetId = target.getId();
        if (targetId == R.id.SignInGoogleUserButton) {
            Intent directIntent = new Intent(this,GoogleAuthActivity.class);
            startActivityForResult(directIntent, 1);
       }
       else if (targetId == R.id.SignInFacebookUserButton) {
            Intent directIntent = new Intent(this,FacebookAuthActivity.class);
            startActivityForResult(directIntent, 1);
       }
       else if (targetId == R.id.SignInButton) {
            Intent directIntent = new Intent(this,SignInActivity.class);
            startActivityForResult(directIntent, 1);
       }
       else if (targetId == R.id.CreateUserAccountButton) {
            Intent directIntent = new Intent(this,SignUpActivity.class);
            startActivityForResult(directIntent, 1);
       }
    }


    @Override
    @SuppressWarnings("synthetic-access")
    public void onClick(View target) {
        // No result is set here, and finish() reports a cancellation unless a sign-in already
        // completed.
        if (target.getId() == R.id.cancel_button) {
            finish();
        }

    }

    /**
     * Every exit passes through here. A held authenticator response receives a result when a
     * sign-in flow completed, otherwise ERROR_CODE_CANCELED. It is then cleared so the report is
     * sent only once.
     */
    @Override
    public void finish() {
       if (mAuthenticatorResponse != null) {
           if (mSignInCompleted) {
               mAuthenticatorResponse.onResult(new Bundle());
           } else {
               // report the cancellation to the authenticator
               mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
           }
           mAuthenticatorResponse = null;
       }
       super.finish();
   }


}
