/*
 * Starts one background-priority HandlerThread on the first call and hands its looper to every
 * caller; the class lock keeps two racing first calls from starting two threads.
 */
package com.motorola.blur.util.os;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/** One shared background looper. */
public class MyLooper {
    private static HandlerThread sThread;

    public static synchronized Looper singleton() {
        if (null == sThread) {
            sThread = new HandlerThread("MyLooper", Process.THREAD_PRIORITY_BACKGROUND);
            sThread.start();
        }
        return sThread.getLooper();
    }
}
