/*
 * Stand-in for the legacy Facebook Android SDK class com.facebook.android.FacebookError: an error
 * the Facebook stand-in answers with.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    /**
     * Only a message is kept; the SDK's class also carries an error type and code.
     */
    public FacebookError(String message) {
        super(message);
    }
}
