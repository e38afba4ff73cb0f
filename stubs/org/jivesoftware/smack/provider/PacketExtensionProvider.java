// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it.
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses one extension element; called at its start tag, it returns at its end tag.
 */
public interface PacketExtensionProvider {
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
