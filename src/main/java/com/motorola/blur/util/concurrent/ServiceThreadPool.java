/*
 * Holds one cached thread pool for the whole process, created when the class loads. Its threads
 * are named "ServiceThreadPool-n" and run at background priority.
 */
package com.motorola.blur.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Process;

/** The services' shared pool for work that must not run on the main thread. */
public class ServiceThreadPool {
    /**
     * A cached pool starts new threads on demand with no upper bound and reuses idle ones, which
     * end after 60 seconds without work.
     */
    private static final ExecutorService sExecutors =
            Executors.newCachedThreadPool(new BlurThreadFactory("ServiceThreadPool", Process.THREAD_PRIORITY_BACKGROUND));

    public static ExecutorService getExecutors() {
        return sExecutors;
    }
}
