package org.jivesoftware.smack.packet;

/**
 * This class defines the String packet which is to be used to send
 * the packet data to the Xmpp server
 *
 */
public class StringPacket extends Packet {
    private String str = null;
    
    /**
     * intializes this packet
     * @param s : The string which is to be sent to Xmpp server
     */
    public StringPacket(String s)
    {       
        // A null string becomes a single space, so toXML never returns null. The text is sent as
        // is, without escaping.
        this.str = (s == null)?" ":s;
    
    }

    /**
     * gets the xml string which is to be sent to Xmpp server
     * @return the packet string
     */
    @Override
    public String toXML() {

        return str;

    }

}
