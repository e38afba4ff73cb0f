/*
 * Stand-in for the legacy Facebook Android SDK class com.facebook.android.Util: parses a Graph
 * answer of the Facebook stand-in.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    /** Returns the answer as JSON; an answer that carries an error throws it as FacebookError. */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        // Only an "error" object counts here; the SDK also recognises error_code and error_msg
        // fields.
        if (json.has("error")) {
            JSONObject error = json.getJSONObject("error");
            throw new FacebookError(error.getString("type") + ": " + error.getString("message"));
        }
        return json;
    }
}
