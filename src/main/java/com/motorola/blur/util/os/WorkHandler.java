/*
 * Owns one named HandlerThread and a Handler bound to its looper. Callers post work through
 * getHandler, and close lets the queued work finish before the thread ends.
 */
package com.motorola.blur.util.os;

import android.os.Handler;
import android.os.HandlerThread;

/** A thread of its own with a handler that runs work on it, until closed. */
public class WorkHandler {
    private final HandlerThread mThread;
    private final Handler mHandler;

    public WorkHandler(String name, int priority) {
        mThread = new HandlerThread(name, priority);
        // The thread must be started first, because getLooper waits for the started thread's
        // looper.
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public Handler getHandler() {
        return mHandler;
    }

    /** Stops the thread once the work already posted is done. */
    public void close() {
        mThread.quitSafely();
    }
}
