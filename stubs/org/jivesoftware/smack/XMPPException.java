// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

public class XMPPException extends Exception {
    /**
     * Only the stanza error is kept; a stream error reaches the caller only as message text,
     * unlike Smack's exception, which can also carry a StreamError.
     */
    private XMPPError error;
    private Throwable wrappedThrowable;

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(String message, Throwable wrappedThrowable) {
        super(message, wrappedThrowable);
        this.wrappedThrowable = wrappedThrowable;
    }

    public XMPPException(String message, XMPPError error) {
        super(message);
        this.error = error;
    }

    public XMPPError getXMPPError() {
        return error;
    }

    public Throwable getWrappedThrowable() {
        return wrappedThrowable;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());
        if (error != null) {
            buf.append(": ").append(error);
        }
        if (wrappedThrowable != null) {
            buf.append(" -- caused by: ").append(wrappedThrowable);
        }
        return buf.toString();
    }
}
