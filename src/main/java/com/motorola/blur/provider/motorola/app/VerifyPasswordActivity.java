/*
 * Runs a password check screen. The next button verifies the typed password and hands over to the
 * email change screen, the forgot-password button shows a dialog, and any other button cancels.
 */
package com.motorola.blur.provider.motorola.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.motorola.blur.provider.motorola.widget.BlurAcntVerificationUtility;
import com.motorola.blur.service.blur.R;

/**
 * Asks for the account's current password before the login email may be changed. Started from
 * AccountDetailsActivity; a matching password opens ChangeEmailActivity for the stored ID.
 */
public class VerifyPasswordActivity extends MotorolaAccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_password);
    }

    // Called by the buttons defined in the layout
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.next_button) {
            String password = ((EditText) findViewById(R.id.blur_password_verifier_edit)).getText()
                    .toString();
            // A null result means the password matched; otherwise it is the message shown with the
            // incorrect-password error.
            String errorMsg = BlurAcntVerificationUtility.verifyBlurPasswordFromGAM(this, password);
            if (errorMsg != null) {
                showValidationError(R.string.blur_password_incorrect, errorMsg);
            } else {
                Intent directIntent = new Intent(this, ChangeEmailActivity.class);
                // The new screen gets the account's ID under the MOTOBLURID extra, read here
                // rather than passed in to this screen.
                directIntent.putExtra(BlurAcntVerificationUtility.MOTOBLURID,
                        BlurAcntVerificationUtility.getMotoBlurId(this));
                startActivity(directIntent);
                // This screen finishes with RESULT_OK once the next screen has started, so Back
                // from there does not return here.
                setResult(RESULT_OK);
                finish();
            }
        } else if (id == R.id.forgot_password) {
            BlurAcntVerificationUtility.getForgotPasswordDialog(this).show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
