/*
 * Stand-in for the legacy Facebook Android SDK class com.facebook.android.AsyncFacebookRunner:
 * runs a Graph request of the Facebook stand-in on its own thread; nothing reaches Facebook.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void request(final String graphPath, final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(mFacebook.request(graphPath), state);
                } catch (IOException e) {
                    // Only IOException is caught, so a FileNotFoundException or
                    // MalformedURLException also lands here; the SDK hands each to its own
                    // callback.
                    listener.onIOException(e, state);
                }
            }
        }.start();
    }
}
