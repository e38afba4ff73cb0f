/*
 * Stand-in for the legacy Facebook Android SDK class com.facebook.android.DialogError: the
 * Facebook stand-in's sign-in could not be completed.
 */
package com.facebook.android;

public class DialogError extends Exception {
    /**
     * Takes only a message; the SDK's class also takes an error code and a failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
