/*
 * Shows a confirmation layout whose one button closes the screen.
 */
package com.motorola.blur.provider.motorola.app;

import android.os.Bundle;
import android.view.View;

import com.motorola.blur.service.blur.R;

/**
 * Tells the user that the password was changed; started by ChangePasswordActivity once the
 * "newpasswd.resp" broadcast reports success.
 */
public class ChangePasswordSuccessActivity extends MotorolaAccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_success);
    }

    // Called by the button defined in the layout
    public void onClick(View view) {
        // RESULT_OK tells the starting activity that the user left through the button; leaving
        // with Back yields the default RESULT_CANCELED instead.
        setResult(RESULT_OK);
        finish();
    }
}
