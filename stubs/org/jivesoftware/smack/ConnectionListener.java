// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it.
package org.jivesoftware.smack;

/**
 * Told when the connection closes.
 */
public interface ConnectionListener {
    public void connectionClosed();
    public void connectionClosedOnError(Exception e);
    public void reconnectingIn(int seconds);
    public void reconnectionSuccessful();
    public void reconnectionFailed(Exception e);
}
