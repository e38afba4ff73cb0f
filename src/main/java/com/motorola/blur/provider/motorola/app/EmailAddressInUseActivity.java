/*
 * Shows a screen saying an email address is already in use, filled from the launching intent's
 * name, email, token and provider extras, and asks whether the user signed up before. The "yes"
 * view forwards all four values to SignInExtendedActivity with request code 3. Tapping the "no"
 * text opens a confirm dialog that starts NextStepsActivity with request code 1. onActivityResult
 * closes this screen and passes on the child's outcome: OK from either child, or cancelled from
 * the next-steps child. Any other combination leaves this screen open.
 */
package com.motorola.blur.provider.motorola.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.R;

public class EmailAddressInUseActivity extends MotorolaAccountActivity implements View.OnClickListener {

    /**
     * Assigned only at the end of onCreate. It is read inside click handlers, which cannot run
     * before onCreate returns, so it is set by the time it is used.
     */
    private Context mContext = null;

    private String mName = null;

    private String mEmail = null;

    private String mToken = null;

    private String mProvider = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_address_in_use);
        BSUtils.startService(this, new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));

        // The launching intent must carry extras; getExtras returns null otherwise, and the reads
        // below would throw.
        Bundle extras = getIntent().getExtras();

        mName = extras.getString("name");
        mEmail = extras.getString("email");
        mToken = extras.getString("token");
        mProvider = extras.getString("provider");

        TextView textView = (TextView) findViewById(R.id.EmailAddressInUseTitle);
        // The literal "{0}" in the title string is replaced by the name before the text is parsed
        // as HTML, so markup inside the name is parsed too. A null name makes replace throw.
        textView.setText(Html.fromHtml(getString(R.string.emailAddressInUse_title).replace("{0}",
                mName)));

        TextView textViewEmail = (TextView) findViewById(R.id.EmailAddress);
        textViewEmail.setText(mEmail);

        TextView textViewNo = (TextView) findViewById(R.id.NoSignedUpBefore);
        // LinkMovementMethod makes links inside this text respond to taps. The click listener
        // below reacts to a tap anywhere on the view.
        textViewNo.setMovementMethod(LinkMovementMethod.getInstance());

        textViewNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.emailAddressInUse_pleaseConfirm);
                builder.setMessage(getResources().getString(R.string.emailAddressInUse_dialog)
                        .replace("{0}", mEmail));
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent directIntent = new Intent(mContext, NextStepsActivity.class);

                        // Request code 1 marks the next-steps child in onActivityResult.
                        startActivityForResult(directIntent, 1);
                    }
                });
                // A null listener means Cancel only closes the dialog and the user stays on this
                // screen.
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        mContext = this;
    }

    /**
     * Handles only the view with id YesSignedUpBefore; clicks from any other view are ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.YesSignedUpBefore) {
            Intent directIntent = new Intent(mContext, SignInExtendedActivity.class);
            directIntent.putExtra("name", mName);
            directIntent.putExtra("email", mEmail);
            directIntent.putExtra("token", mToken);
            directIntent.putExtra("provider", mProvider);
            // Request code 3 marks the sign-in child in onActivityResult.
            startActivityForResult(directIntent, 3);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MotorolaAccountSetup", "EmailAddressInUse onActivityResult: " + requestCode
                + " : " + resultCode);

        // The three checks cannot overlap, so at most one finish runs. Example: requestCode 3 with
        // RESULT_CANCELED matches none of them, so backing out of sign-in returns the user here.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            Log.d("MotorolaAccountSetup", "EmailAddressInUse finish() in onActivityResult");
            setResult(Activity.RESULT_OK);
            finish();
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            Log.d("MotorolaAccountSetup", "EmailAddressInUse finish() in onActivityResult");
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Log.d("MotorolaAccountSetup", "EmailAddressInUse finish() in onActivityResult");
            setResult(Activity.RESULT_OK);
            finish();
        }

    }
}
