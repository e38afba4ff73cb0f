/*
 * Packet whose XML output is exactly the raw string given at construction; the no-argument
 * constructor leaves that output null.
 */
package org.jivesoftware.smack.packet;

public class AppPacket extends Packet {
    private String xmppdata = null;
    
    public AppPacket() {
    }
    
    public AppPacket(String data) {
        this.xmppdata = data;
    }
    
    @Override
    public String toXML() {

        return xmppdata;

    }

}
