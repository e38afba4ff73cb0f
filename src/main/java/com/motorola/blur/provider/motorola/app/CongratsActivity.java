/*
 * Shows the welcome screen after account setup and asks for the account services to be started.
 * The header greets the stored username's first word, capitalized, and falls back to a generic
 * header when there is no usable name. The title has the stored email put in place of "{0}" and is
 * rendered as HTML. Next returns RESULT_OK and closes the screen.
 */
package com.motorola.blur.provider.motorola.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.accounts.AccountHelper;

public class CongratsActivity extends MotorolaAccountActivity implements View.OnClickListener {
    /**
     * Orientation that init last built the layout for; onConfigurationChanged compares against it.
     */
    private int mOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);
    }

    /**
     * Also called again on rotation with a null bundle. Each call re-inflates the layout, starts
     * services again and refreshes mOrientation.
     */
    private void init(Bundle savedInstanceState) {
        mOrientation = getResources().getConfiguration().orientation;
        setContentView(R.layout.congrats);

        // Request the startup of our services
        BSUtils.startService(this, new Intent(
            "com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));

        String name;

        String header = String.format(getString(R.string.congrats_genericHeader));
        
        String userName = AccountHelper.getAccountData(getContentResolver(),
            "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME",
            "com.motorola.blur.service.bsutils.motorola");
        String email = AccountHelper.getAccountData(getContentResolver(),
            "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL",
            "com.motorola.blur.service.bsutils.motorola");
        // Names of one character or none keep the generic header. For example, "john smith"
        // becomes "John smith", then "John".
        if (userName != null && userName.length() > 1) {
            name = userName.substring(0, 1).toUpperCase() + userName.substring(1);
            String[] arr = name.split(" ");
            name = arr[0];
            header = String.format(getString(R.string.congrats_header), name);
        }

        TextView userLine = (TextView) findViewById(R.id.header_text);
        userLine.setText(header);

        TextView congratsTitleTV = (TextView) findViewById(R.id.CongratsTitle);
        // The title string's "{0}" placeholder is replaced with the account email before the HTML
        // is parsed.
        congratsTitleTV.setText(Html.fromHtml(getString(R.string.congrats_title).replace("{0}", email)));

        Log.d("MotorolaAccountSetup", "finish onCreate congrats");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is rebuilt only when the orientation actually differs; other configuration
        // changes leave the screen as it is.
        if (newConfig.orientation != mOrientation) {
            init(null);
        }
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.next_button) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on this screen.
    }
}
