// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it.
package org.jivesoftware.smack;

/**
 * Settings shared by all connections.
 */
public class SmackConfiguration {
    private static volatile int keepAliveInterval = 30000;
    private static volatile int packetReplyTimeout = 5000;

    /**
     * Milliseconds of idle time after which a connection sends a whitespace keep-alive; 0 or
     * less sends none.
     */
    public static void setKeepAliveInterval(int interval) {
        keepAliveInterval = interval;
    }

    public static int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    /**
     * Milliseconds to wait for the server during connect and login.
     */
    public static void setPacketReplyTimeout(int timeout) {
        packetReplyTimeout = timeout;
    }

    public static int getPacketReplyTimeout() {
        return packetReplyTimeout;
    }
}
