/*
 * Shows the login email that was just changed, taken from the "motoblurId" extra. When the
 * "motoblurIdVerified" extra is false or missing, the email text is replaced with two joined
 * message strings. onClick returns RESULT_OK and closes the screen.
 */
package com.motorola.blur.provider.motorola.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.motorola.blur.service.blur.R;

public class ChangeEmailConfirmationActivity extends MotorolaAccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.change_email_confirmation);
        
        Intent intent = getIntent();
        
        if (intent != null) {
            TextView txtMotoBlurId = (TextView) findViewById(R.id.motoblur_id);
            txtMotoBlurId.setText(intent.getStringExtra("motoblurId"));
            
            // A missing extra counts as false, so the replacement text is also shown when the flag
            // is absent.
            if (!intent.getBooleanExtra("motoblurIdVerified", false)) {
                TextView txtEmail = (TextView) findViewById(R.id.email_text);
                StringBuilder strEmailBuilder = new StringBuilder(getString(R.string.motoblur_email_conf_txt2));
                strEmailBuilder.append(getString(R.string.motoblur_email_conf_txt3));
                txtEmail.setText(strEmailBuilder.toString());
            }
        }
    }
    
    public void onClick(View view) {
        setResult(RESULT_OK);
        finish();
    }
}
