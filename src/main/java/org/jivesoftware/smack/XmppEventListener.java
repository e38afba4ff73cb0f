package org.jivesoftware.smack;

/**
 * This interface is used to send an event notification back to Xmpp
 *
 */
public interface XmppEventListener {
    /**
     * invoked to notify the listener
     */
    public abstract void onNotify();

}
