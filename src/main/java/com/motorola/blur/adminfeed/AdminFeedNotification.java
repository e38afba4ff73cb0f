/*
 * Shows a pushed notification as an alert dialog and turns the user's button press into a launch
 * and a status report. onCreate passes the launching intent to createDialog. That method reads the
 * extras and renders the body as plain text, or as HTML through HtmlUtil and ImageUtil. It then
 * picks either up to three HTML-defined buttons or a fixed OK with an optional neutral button. The
 * chosen path leaves state in fields: mHtmlButton for HTML buttons, or mUri, mClassName,
 * mPackageName and mAction for the fixed ones. onClick reads those fields to decide what to start,
 * and reportStatus broadcasts each press or cancel once a notification id has been stored.
 */
package com.motorola.blur.adminfeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

/**
 * display notification content and process click event
 *
 */
public class AdminFeedNotification extends Activity implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
    private static final String TAG = "BlurAFN";

    /**
     * Target of the neutral button, set only from a non-blank "url" extra that parses; when
     * present it takes priority over mClassName and mAction in onClick.
     */
    private Uri mUri = null;

    private String action = null;

    /**
     * Explicit component that the neutral button starts, together with mPackageName, when no URI
     * was given; onClick also catches NullPointerException around this launch.
     */
    private String mClassName = null;

    private String mPackageName = null;

    private String mAction = null;

    private boolean isHtml = false;

    /**
     * Custom label for the action button, used only when neither a URI nor a class is set and the
     * action is non-blank.
     */
    private String buttonText = null;

    /**
     * Maps DialogInterface button constants to each HTML button's onclick value; it is non-null
     * only after showHtmlButton has run, and that switches onClick onto the HTML path.
     */
    private Map<Integer, String> mHtmlButton = null;

    /**
     * Prefixes that onClickHtmlButton recognises before the first colon of an onclick value,
     * matched case-insensitively.
     */
    static final String SCHEME_ACTIVITY = "activity";

    static final String SCHEME_BROADCAST = "broadcast";

    static final String SCHEME_SERVICE = "service";

    /**
     * Stays null unless the intent carried a notificationId other than -1; while it is null,
     * reportStatus sends nothing.
     */
    Long mNotifId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent it = getIntent();
        createDialog(it);
    }

    public void createDialog(Intent intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        String summary = intent.getStringExtra("summary");
        String body = intent.getStringExtra("body");
        isHtml = intent.getBooleanExtra("isHtml", false);

        // if body is empty, fill summary content into body
        if (TextUtils.isEmpty(body) && !TextUtils.isEmpty(summary)) {
            // Example: summary "Alert" with an empty body becomes body "Alert" and summary null,
            // so the title falls back to the error string.
            body = summary;
            summary = null;
        }

        Queue<HtmlUtil.Tag> tagButton = null;
        // HTML needs a TextView with link movement so anchors can be tapped, while plain text goes
        // straight into setMessage.
        if (body != null && isHtml) {
            View inflater = View.inflate(this,
                    R.layout.main_admin, null);

            View scrollView = (View)inflater.findViewById(R.id.scrollView);
            final TextView bodyText = (TextView) inflater.findViewById(R.id.message);
            bodyText.setMovementMethod(LinkMovementMethod.getInstance());
            // Only the scroll view is set on the dialog; the message TextView inside it is reached
            // through the inflated layout.
            builder.setView(scrollView);

            ImageUtil imgGetter = new ImageUtil(bodyText, this);
            HtmlUtil util = new HtmlUtil();
            bodyText.setText(util.fromHtml(body, imgGetter));

            // The tags and hr drawables are read from the same HtmlUtil instance after fromHtml
            // has run on the body.
            final Map<String,Queue<HtmlUtil.Tag>> tags = util.getTags();
            if (tags != null) {
                // Only the "button" tags matter; a non-null queue replaces the default OK and
                // neutral buttons.
                tagButton = tags.get("button");
            }

            final Queue<Drawable> hrs= util.getHrLines();
            if ( hrs != null ) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // One dip converted to pixels gives the thickness of the hr lines; for example, at
                // density 2.0 this rounds to 2 px.
                final int height = Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1f, metrics));
                final int textColor = bodyText.getTextColors().getDefaultColor();
                // The TextView has no width until it is laid out, so the hr drawables are sized
                // during the first global layout pass.
                bodyText.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed first so the bounds are set once, not on every
                        // later layout.
                        bodyText.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        Iterator<Drawable> it = hrs.iterator();
                        while (it.hasNext()) {
                            Drawable d = it.next();
                            d.setBounds(0, 0, bodyText.getWidth(), height);
                        }

                        bodyText.invalidate();

                    }
                });
            }
        } else {
            builder.setMessage(body);
        }

        //Title
        if (summary == null) {
            summary = getString(R.string.error);
        }

        builder.setTitle(summary);

        //Button
        if (tagButton != null) {
            // With HTML buttons the url, class, package, action and buttonText extras are never
            // read; they apply only on the default path.
            showHtmlButton(builder, tagButton);
        } else {
            builder.setPositiveButton(android.R.string.ok, this);

            String url = intent.getStringExtra("url");
            if( url != null ) {
                // Parse failures are swallowed, which leaves mUri null so no "more info" button
                // appears for the URL.
                try {
                    if( url.trim().isEmpty() == false ) {
                        Uri urlUri = Uri.parse(url);
                        if( urlUri != null ) {
                            mUri = urlUri;
                        }
                    }
                } catch (Exception e) {
                }
            }
            mClassName = intent.getStringExtra("class");
            mPackageName = intent.getStringExtra("package");
            mAction = intent.getStringExtra("action");
            buttonText = intent.getStringExtra("buttonText");

            // A URI or class gives a "more info" neutral button. Otherwise a non-blank action gets
            // a neutral button labelled with buttonText or the default text. With none of these,
            // only OK is shown.
            if( mUri != null || mClassName != null) {
                builder.setNeutralButton(getString(R.string.more_info), this);
            } else if ((mAction != null) && (!mAction.trim().isEmpty())) {
                String buttonText2show;
                if( buttonText != null && !buttonText.trim().isEmpty()) {
                    buttonText2show = buttonText;
                } else {
                    buttonText2show = getString(R.string.default_action_text_on_button);
                }
                builder.setNeutralButton(buttonText2show, this);
            }
        }

        // Back or an outside tap reports "FFA Clicked: cancel" and finishes the activity.
        builder.setOnCancelListener(this);
        builder.show();

        // -1 marks an absent id; any other value enables status reports, so the "FFA Launched"
        // report is the first one sent.
        long notifiId = intent.getLongExtra("notificationId", -1);
        if (notifiId != -1) {
            mNotifId = notifiId;
            reportStatus("FFA Launched");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With HTML buttons, every press goes to onClickHtmlButton and the activity finishes even
        // if no action runs.
        if (mHtmlButton != null) {
            onClickHtmlButton(which);
            finish();
            return;
        }

        String status = "FFA Clicked: ";
        switch (which) {
        case DialogInterface.BUTTON_NEUTRAL:
            status += "left";
            reportStatus(status);
            // Uses the same priority as when the button was built: URI, then explicit class, then
            // action.
            if( mUri != null )
            {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, mUri));
                } catch(ActivityNotFoundException e) {
                    Logger.e(TAG,"Couldn't launch - ", mUri != null ? mUri.toString() : " null uri!");
                }
            }
            else if ( mClassName != null )
            {
                try {
                    Intent intent = new Intent();
                    intent.setClassName(mPackageName, mClassName);
                    startActivity(intent);
                } catch (ActivityNotFoundException | NullPointerException e) {
                    Logger.e(TAG,"Couldn't launch - ", mClassName);
                }
            } else if ( mAction != null ) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(mAction);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.e(TAG, "Couldn't launch activity for intent: " + mAction);
                }
            }
            finish();
            break;

        case DialogInterface.BUTTON_POSITIVE:
            status += "right";
            reportStatus(status);
            finish();
            break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        String status = "FFA Clicked: cancel";
        reportStatus(status);
        finish();
    }

    /**
     * Assigns the first three button tags in queue order to negative (left), neutral (middle) and
     * positive (right). For example, tags A, B, C and D give A, B and C, and D is dropped.
     */
    private void showHtmlButton(AlertDialog.Builder builder, Queue<HtmlUtil.Tag> tagButton) {
        mHtmlButton = new HashMap<Integer, String>();

        Iterator<HtmlUtil.Tag> itTag = tagButton.iterator();
        int i=0;
        int which = 0;
        while (itTag.hasNext()) {
            HtmlUtil.Tag tag = itTag.next();
            switch(i) {
            case 0:
                builder.setNegativeButton(tag.mValue, this);
                which = DialogInterface.BUTTON_NEGATIVE;
                break;

            case 1:
                builder.setNeutralButton(tag.mValue, this);
                which = DialogInterface.BUTTON_NEUTRAL;
                break;

            case 2:
                builder.setPositiveButton(tag.mValue, this);
                which = DialogInterface.BUTTON_POSITIVE;
                break;
            }

            // A tag without attributes still gets a button but no map entry, so pressing it only
            // closes the dialog.
            if (tag.mAttrs != null) {
                mHtmlButton.put(which, tag.mAttrs.getValue("", "onclick"));
            }

            i++;
            if (i>2) { //button no more than 3
                break;
            }
        }
    }

    /**
     * Treats an onclick value as "scheme:intentUri" for the activity, broadcast or service
     * schemes, and otherwise as a URI to view.
     */
    public void onClickHtmlButton(int which) {
        String action = mHtmlButton.get(which);

        if (action == null) {
            return;
        }

        String status = "FFA Clicked: ";
        switch (which) {
        case DialogInterface.BUTTON_NEUTRAL:
            status += "middle";
            break;

        case DialogInterface.BUTTON_NEGATIVE:
            status += "left";
            break;

        case DialogInterface.BUTTON_POSITIVE:
            status += "right";
            break;
        }

        reportStatus(status);

        // index > 0 requires a non-empty scheme; a leading colon or no colon at all goes straight
        // to the view fallback.
        int index = action.indexOf(":");

        if (index > 0) {

            String scheme = action.substring(0, index);
            // Example: "broadcast:#Intent;action=X;end" splits into scheme "broadcast" and an
            // intent URI that Intent.parseUri turns into the intent to send.
            String strIntent = action.substring(index+1);

            // Any failure to parse or start is logged and ends handling, without trying the view
            // fallback.
            try {
                if (scheme.equalsIgnoreCase(SCHEME_ACTIVITY)) {
                    startActivity(Intent.parseUri(strIntent,0));

                    return;
                } else

                if(scheme.equalsIgnoreCase(SCHEME_BROADCAST)) {
                    sendBroadcast(Intent.parseUri(strIntent, 0));
                    return;
                } else

                if(scheme.equalsIgnoreCase(SCHEME_SERVICE)) {
                    startService(Intent.parseUri(strIntent, 0));
                    return;
                }
            } catch (Exception e) {
                Logger.e(TAG, e, "lunch intent(" + action + ") failed:");
                return;
            }
        }

        // Also reached for unrecognised schemes; for example, an "http:" or "tel:" value is opened
        // with ACTION_VIEW.
        Uri uri = Uri.parse(action);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "Couldn't launch - ", action);
        }

    }

    /**
     * Sends the status both as plain text and Base64-encoded, tagged with the handler's app id and
     * the notification id. Flag 0 is Base64.DEFAULT, which ends the encoded text with a line
     * break.
     */
    private void reportStatus(String status) {
        if (mNotifId != null) {
            Intent it = new Intent("com.motorola.notification.SEND_STATUS");
            it.putExtra("appid", AdminFeedNotifierService.FFAHandler.APPID);
            it.putExtra("notificationId", mNotifId);
            String value = Base64.encodeToString(status.getBytes(), 0);
            it.putExtra("statusText",  status);
            it.putExtra("status", value);
            BSUtils.sendBroadcast(this, it);
        }
    }
}
