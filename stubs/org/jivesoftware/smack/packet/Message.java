// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it.
package org.jivesoftware.smack.packet;

/**
 * A message stanza; its children are its extensions.
 */
public class Message extends Packet {
    /**
     * Body, subject and thread have no fields here: a received body is kept only as a raw
     * extension, unlike Smack's Message, which reads and writes them itself.
     */
    private Type type = Type.normal;

    public enum Type {
        normal, chat, groupchat, headline, error;

        /**
         * A missing or unknown type reads as normal.
         */
        public static Type fromString(String name) {
            try {
                return name == null ? normal : Type.valueOf(name);
            } catch (IllegalArgumentException e) {
                return normal;
            }
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<message").append(getAttributesXML());
        if (type != Type.normal) {
            buf.append(" type=\"").append(type).append("\"");
        }
        buf.append(">").append(getExtensionsXML()).append("</message>");
        return buf.toString();
    }
}
