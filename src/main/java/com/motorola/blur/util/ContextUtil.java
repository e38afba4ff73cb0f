/*
 * Gets the running application's context from ActivityThread, for code that has no Context to
 * hand.
 */
package com.motorola.blur.util;

import android.app.ActivityThread;
import android.content.Context;

/** The context of the application this process runs, for code that is handed none. */
public class ContextUtil {
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
