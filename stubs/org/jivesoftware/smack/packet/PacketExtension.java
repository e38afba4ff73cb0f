// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it.
package org.jivesoftware.smack.packet;

/**
 * A child element of a stanza.
 */
public interface PacketExtension {
    public String getElementName();
    public String getNamespace();
    public String toXML();
}
