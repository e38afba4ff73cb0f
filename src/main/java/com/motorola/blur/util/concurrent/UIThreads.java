/*
 * A process-wide cached pool of "UIThreads-n" threads at background priority, exposed as an
 * Executor, which accepts tasks but has no shutdown method.
 */
package com.motorola.blur.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import android.os.Process;

/** Background threads for the screens' work that must not block the UI thread. */
public class UIThreads {
    public static final Executor executors =
            Executors.newCachedThreadPool(new BlurThreadFactory("UIThreads", Process.THREAD_PRIORITY_BACKGROUND));
}
