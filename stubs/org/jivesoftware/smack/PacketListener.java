// Stand-in for the Smack XMPP client library (org.jivesoftware.smack), as this app calls it.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {
    public void processPacket(Packet packet);
}
