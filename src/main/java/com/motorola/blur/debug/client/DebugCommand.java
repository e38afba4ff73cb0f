/*
 * Base for a command an app exposes to the debug client. announce broadcasts its description, and
 * isInvokedBy matches an incoming intent against it. execute runs the subclass's __execute on a
 * new thread, and sendDebugMessage reports output tagged with app, action and display name.
 */
package com.motorola.blur.debug.client;

import android.content.Context;
import android.content.Intent;

/**
 * One command an app offers to the debug client. The client sends the command's action (extras
 * "display" and "params"); the command runs on its own thread and its output goes back as
 * ACTION_MESSAGE broadcasts. The time to live (seconds) tells the client how long to wait for it.
 */
public abstract class DebugCommand {
    /**
     * The action under which commands announce themselves; the EXTRA_ names below are the keys
     * that both kinds of broadcast use.
     */
    public static final String ACTION_COMMAND = "com.motorola.blur.debug.client.COMMAND";
    public static final String ACTION_MESSAGE = "com.motorola.blur.debug.client.MESSAGE";
    public static final String EXTRA_APP = "app";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_DISPLAY = "display";
    public static final String EXTRA_TTL = "ttl";
    public static final String EXTRA_HELP = "help";
    public static final String EXTRA_PARAMS = "params";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Used for every broadcast this command sends, including those sent from its worker thread.
     */
    protected Context context;
    private final String mApp;
    private final String mAction;
    private final String mDisplay;
    private final int mTtl;
    private final String mHelp;

    protected DebugCommand(String app, String action, String display, int ttlSec, String help, Context context) {
        mApp = app;
        mAction = action;
        mDisplay = display;
        mTtl = ttlSec;
        mHelp = help;
        this.context = context;
    }

    /**
     * Runs on the thread started by execute; params is the "params" extra of the invoking intent
     * and is null when that extra is missing.
     */
    protected abstract void __execute(String params);

    /**
     * True for the intent that invokes this command; a missing display name matches any.
     */
    boolean isInvokedBy(Intent intent) {
        String display = intent.getStringExtra(EXTRA_DISPLAY);
        // The action must match first; a display extra that is present must then equal this
        // command's display name exactly.
        return mAction.equals(intent.getAction()) && (display == null || mDisplay.equals(display));
    }

    /**
     * Tells the debug client that this command exists.
     */
    void announce() {
        Intent intent = new Intent(ACTION_COMMAND);
        intent.putExtra(EXTRA_APP, mApp);
        intent.putExtra(EXTRA_ACTION, mAction);
        intent.putExtra(EXTRA_DISPLAY, mDisplay);
        intent.putExtra(EXTRA_TTL, mTtl);
        intent.putExtra(EXTRA_HELP, mHelp);
        context.sendBroadcast(intent);
    }

    void execute(final String params) {
        // A thread named after the action keeps a slow command from holding up the receiver that
        // called execute.
        new Thread(new Runnable() {
            public void run() {
                __execute(params);
            }
        }, mAction).start();
    }

    protected void sendDebugMessage(String message) {
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.putExtra(EXTRA_APP, mApp);
        intent.putExtra(EXTRA_ACTION, mAction);
        intent.putExtra(EXTRA_DISPLAY, mDisplay);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
