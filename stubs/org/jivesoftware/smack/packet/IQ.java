// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it.
package org.jivesoftware.smack.packet;

/**
 * An info/query stanza; subclasses give its child element.
 */
public abstract class IQ extends Packet {
    private Type type = Type.GET;

    public static class Type {
        public static final Type GET = new Type("get");
        public static final Type SET = new Type("set");
        public static final Type RESULT = new Type("result");
        public static final Type ERROR = new Type("error");

        private final String value;

        private Type(String value) {
            this.value = value;
        }

        /**
         * The type named in the stanza; null when unknown.
         */
        public static Type fromString(String type) {
            for (Type t : new Type[] { GET, SET, RESULT, ERROR }) {
                if (t.value.equalsIgnoreCase(type)) {
                    return t;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = (type == null) ? Type.GET : type;
    }

    public abstract String getChildElementXML();

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<iq").append(getAttributesXML());
        buf.append(" type=\"").append(type).append("\">");
        String child = getChildElementXML();
        if (child != null) {
            buf.append(child);
        }
        buf.append(getExtensionsXML()).append("</iq>");
        return buf.toString();
    }
}
