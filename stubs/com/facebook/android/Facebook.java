/*
 * Stand-in for the legacy Facebook Android SDK class com.facebook.android.Facebook, as
 * FacebookAuthActivity calls it: a plain sign-in that never reaches Facebook. The signed-in user
 * comes from this stand-in's own settings (shared preferences "facebook_standin": id, name, email,
 * locale, verified); authorize hands out an access token for that user, and the Graph path "/me"
 * answers with the user's profile.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public class Facebook {
    public static final String SETTINGS = "facebook_standin";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mAppId;
    private SharedPreferences mSettings;
    private List<String> mPermissions;
    private String mAccessToken;

    public Facebook(String appId) {
        mAppId = appId;
    }

    /** Signs the user of the settings in, and reports to the listener on the main thread. */
    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        mSettings = activity.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        mPermissions = Arrays.asList(permissions);
        // Answers on a later main-thread turn instead of showing a sign-in; the SDK opens the
        // Facebook app or a web dialog for it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mSettings.getString("id", null) == null) {
                    listener.onError(new DialogError("no Facebook user is signed in on this device"));
                    return;
                }
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                StringBuilder token = new StringBuilder(mAppId).append('|');
                for (byte b : bytes) {
                    token.append(String.format("%02x", b));
                }
                mAccessToken = token.toString();
                Bundle values = new Bundle();
                values.putString("access_token", mAccessToken);
                listener.onComplete(values);
            }
        });
    }

    /** authorize opens no activity here, so no result comes back to finish the sign-in with. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void logout(Context context) throws MalformedURLException, IOException {
        // Only the token is dropped; the SDK also clears web cookies, asks the server to expire
        // the session and returns its answer.
        mAccessToken = null;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /** Answers a Graph GET with a JSON text, as AsyncFacebookRunner passes it on. */
    String request(String graphPath) throws IOException {
        JSONObject json = new JSONObject();
        try {
            if (mAccessToken == null) {
                json.put("error", new JSONObject().put("type", "OAuthException")
                        .put("message", "An active access token must be used to query information about the current user."));
            } else if ("/me".equals(graphPath) || "me".equals(graphPath)) {
                for (String field : new String[] { "id", "name", "locale" }) {
                    json.put(field, mSettings.getString(field, null));
                }
                json.put("verified", mSettings.getBoolean("verified", false));
                if (mPermissions.contains("email")) {
                    json.put("email", mSettings.getString("email", null));
                }
            } else {
                json.put("error", new JSONObject().put("type", "GraphMethodException")
                        .put("message", "Unsupported get request."));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return json.toString();
    }
}
