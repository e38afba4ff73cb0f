/*
 * Screen that offers two follow-up steps, each shown as a bullet line with a tappable phrase. One
 * phrase opens GoogleAuthActivity and the other opens SignUpActivity, both with request code 1.
 * The screen finishes with RESULT_OK when either child returns OK, or when the next button is
 * clicked. The Google line is fully built but hidden.
 */
package com.motorola.blur.provider.motorola.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.blur.service.blur.R;

public class NextStepsActivity extends MotorolaAccountActivity implements View.OnClickListener {

    /**
     * Set in onCreate so the anonymous span handlers can build their intents from this activity.
     */
    private Context mContext = null;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.next_steps);
        mContext = this;

        Resources resources = getResources();
        MovementMethod method = LinkMovementMethod.getInstance();

        TextView tv = (TextView) findViewById(R.id.nextSteps_desc4);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Each line is built as bullet, space, link text, space, trailing text. The span range is
        // taken right after the link text is appended. Example: a one-character bullet gives "• "
        // (length 2), so a 10-character link spans 2..12. The trailing text is appended afterwards
        // and stays outside the span.
        sb.append(resources.getString(R.string.nextSteps_bullet)).append(' ');
        String linkText = resources.getString(R.string.nextSteps_desc4);
        sb.append(linkText);
        // Request code 1 is the only code onActivityResult acts on.
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent directIntent = new Intent(mContext,GoogleAuthActivity.class);
                startActivityForResult(directIntent, 1);
            }
        }, sb.length() - linkText.length(), sb.length(), 0);
        sb.append(' ').append(resources.getString(R.string.nextSteps_desc4_1));
        tv.setText(sb);
        tv.setMovementMethod(method);
        // The line keeps its text, span and movement method but takes no space on screen.
        tv.setVisibility(View.GONE);

        resources = getResources();
        tv = (TextView) findViewById(R.id.nextSteps_desc5);
        sb = new SpannableStringBuilder();
        sb.append(resources.getString(R.string.nextSteps_bullet)).append(' ');
        linkText = resources.getString(R.string.nextSteps_desc5);
        sb.append(linkText);
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent directIntent = new Intent(mContext,SignUpActivity.class);
                startActivityForResult(directIntent, 1);
            }
        }, sb.length() - linkText.length(), sb.length(), 0);
        sb.append(' ').append(resources.getString(R.string.nextSteps_desc5_1));
        tv.setText(sb);
        tv.setMovementMethod(method);
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public void onClick(View target) {
        // Clicks from any other view are ignored.
        if (target.getId() == R.id.next_button){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG,"EmailAddressInUse onActivityResult: "+requestCode+ " : "+resultCode);
        // A cancel, or any other result from the child, leaves this screen open so the user can
        // pick again.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Log.d(LOG_TAG,"EmailAddressInUse finish() in onActivityResult");
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

}
