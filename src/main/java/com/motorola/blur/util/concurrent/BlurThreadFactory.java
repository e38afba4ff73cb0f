/*
 * Creates named threads for executors. Each thread takes the next number from a counter shared by
 * this factory, and once running it sets its own Android priority before running the task.
 */
package com.motorola.blur.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import android.os.Process;

/** Makes threads named "name-n" that run at the given Android thread priority. */
public class BlurThreadFactory implements ThreadFactory {
    private final String mName;
    private final int mPriority;
    /**
     * incrementAndGet makes the first thread "name-1", and stays unique when threads are created
     * from several threads at once.
     */
    private final AtomicInteger mCount = new AtomicInteger();

    public BlurThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    public Thread newThread(final Runnable r) {
        return new Thread(new Runnable() {
            public void run() {
                // The one-argument setThreadPriority changes the calling thread, which is why it
                // runs inside the new thread rather than in newThread.
                Process.setThreadPriority(mPriority);
                r.run();
            }
        }, mName + "-" + mCount.incrementAndGet());
    }
}
