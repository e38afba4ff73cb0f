/*
 * Dispatches the debug client's broadcasts to the commands that a subclass builds for each
 * broadcast received.
 */
package com.motorola.blur.debug.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver (declared in the manifest for the wakeup action and its commands' actions) through
 * which the debug client reaches an app: the wakeup action makes each command announce itself,
 * and a command's action runs that command.
 */
public abstract class DebugSessionManager extends BroadcastReceiver {

    public abstract DebugCommand[] constructDebugCommandList(Context context);

    public abstract String getWakeupAction();

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean wakeup = getWakeupAction().equals(intent.getAction());
        // The list is built anew on every broadcast, from the application context, which stays
        // valid after onReceive returns while commands run on their own threads.
        for (DebugCommand command : constructDebugCommandList(context.getApplicationContext())) {
            if (wakeup) {
                command.announce();
            } else if (command.isInvokedBy(intent)) {
                command.execute(intent.getStringExtra(DebugCommand.EXTRA_PARAMS));
                // Only the first matching command runs; later commands with the same action and
                // display are never reached.
                return;
            }
        }
    }
}
