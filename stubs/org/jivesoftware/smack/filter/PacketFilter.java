// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {
    public boolean accept(Packet packet);
}
