// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it,
// with this app's own addition (getAppID).
package org.jivesoftware.smack.packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A stanza: id, to, from, the app id it is addressed to (0 when none), extensions and error.
 */
public abstract class Packet {
    /**
     * The prefix is at most four base-36 characters taken from the clock's low 20 bits, unlike
     * Smack, which picks five random characters; within one run the counter still keeps ids
     * distinct.
     */
    private static final String ID_PREFIX = Long.toString(System.nanoTime() & 0xfffff, 36) + "-";
    private static final AtomicLong sNextId = new AtomicLong();

    private String packetID;
    private String to;
    private String from;
    private int appID;
    private XMPPError error;
    private final List<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();

    public abstract String toXML();

    public String getPacketID() {
        if (packetID == null) {
            packetID = ID_PREFIX + sNextId.incrementAndGet();
        }
        return packetID;
    }

    public void setPacketID(String id) {
        packetID = id;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getAppID() {
        return appID;
    }

    public void setAppID(int appID) {
        this.appID = appID;
    }

    public XMPPError getError() {
        return error;
    }

    public void setError(XMPPError error) {
        this.error = error;
    }

    public void addExtension(PacketExtension extension) {
        extensions.add(extension);
    }

    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension ext : extensions) {
            if (elementName.equals(ext.getElementName()) && namespace.equals(ext.getNamespace())) {
                return ext;
            }
        }
        return null;
    }

    /**
     * The id, to and from attributes, each only when set.
     */
    protected String getAttributesXML() {
        StringBuilder buf = new StringBuilder(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append("\"");
        if (to != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append("\"");
        }
        if (from != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append("\"");
        }
        return buf.toString();
    }

    /**
     * The extensions, then the error.
     */
    protected String getExtensionsXML() {
        StringBuilder buf = new StringBuilder();
        for (PacketExtension ext : extensions) {
            buf.append(ext.toXML());
        }
        if (error != null) {
            buf.append(error.toXML());
        }
        return buf.toString();
    }
}
