// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A stanza error: its type, condition (e.g. not-authorized) and optional text.
 */
public class XMPPError {
    public enum Type { WAIT, CANCEL, MODIFY, AUTH, CONTINUE }

    private final Type type;
    private final String condition;
    private final String message;

    public XMPPError(Type type, String condition, String message) {
        this.type = type;
        this.condition = condition;
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public String getCondition() {
        return condition;
    }

    public String getMessage() {
        return message;
    }

    /**
     * No numeric code attribute is kept or written, unlike Smack's XMPPError, which carries the
     * legacy error code and writes it on the error element.
     */
    public String toXML() {
        StringBuilder buf = new StringBuilder("<error");
        if (type != null) {
            buf.append(" type=\"").append(type.name().toLowerCase()).append("\"");
        }
        buf.append(">");
        if (condition != null) {
            buf.append("<").append(condition).append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>");
        }
        if (message != null) {
            buf.append("<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">")
                    .append(StringUtils.escapeForXML(message)).append("</text>");
        }
        return buf.append("</error>").toString();
    }

    @Override
    public String toString() {
        return condition + (type != null ? "(" + type + ")" : "") + (message != null ? " " + message : "");
    }
}
