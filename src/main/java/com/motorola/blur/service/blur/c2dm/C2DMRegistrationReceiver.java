/*
 * Handles C2DM registration results. On success it stores the registration id in the service
 * configuration, optionally opens an email carrying the id, and then broadcasts a session-expired
 * intent. A response with an error extra stops before anything is stored or sent.
 */
package com.motorola.blur.service.blur.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;

public class C2DMRegistrationReceiver extends BroadcastReceiver {
    private final static String LOG_TAG = "C2DMRegReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "Registration Receiver called");

        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            Log.i(LOG_TAG, "Received registration ID");
            final String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");

            Log.i(LOG_TAG, " registrationId = " + registrationId + ", error = " + error);
            // Any error extra aborts, even when a registration id is also present.
            if (error != null) {
                return;
            }
            // Passed on to sendRegistrationIdToServer, which does not put it into the message.
            String deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // send to server if configured.
            String sendemail = BlurServiceMother.getConfigValue(Configuration.C2DM_SEND_REG_EMAIL
                    .dbName());

            // parseBoolean is true only for "true" in any case, so a missing or null setting means
            // no email.
            if (Boolean.parseBoolean(sendemail)) {
                sendRegistrationIdToServer(context, deviceId, registrationId);
            }
            BlurServiceMother.setConfigValue(Configuration.C2DM_REG_ID.dbName(), registrationId,
                    false);
            // Sent after the id is stored, so anything reacting to this broadcast can already read
            // the new id from configuration.
            Intent loginintent = new Intent("com.motorola.blur.service.mmapi.session.expired");
            BSUtils.sendBroadcast(context, loginintent);
        }
    }

    private void saveRegistrationId(Context context, String registrationId) {
    }

    /**
     * Hands a plain-text ACTION_SEND intent to whatever app handles it. The new-task flag is
     * required because a receiver's context is not an activity.
     */
    public void sendRegistrationIdToServer(Context context, String deviceid, String registrationId) {
        // Sends the registration ID by e-mail.
        Log.d(LOG_TAG, "Emailing registration ID");

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
            "registration@example.com"
        });
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "New device registration");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "registration-id=" + registrationId);

        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(sendIntent);
    }
}
