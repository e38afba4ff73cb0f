package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Moto notification packet.<br>
 * 
 * MotoData can be used to define moto notification information. The information is sent 
 * along with the xmpp packet. 
 */
public class MotoData extends IQ {

    /**
     * IQ of type SET whose payload is a single motodata element in this namespace.
     */
    private final String namespace = "urn:xmpp:motorola:motodata";
    
    /**
     * constructor
     */
    public MotoData(){
        super();
        this.setType(IQ.Type.SET);
    }
    
    /**
     * constructor
     * @param fromAddr address of source
     * @param toAddr address of destination
     * @param deviceType type of address of destination
     * @param JID jid of device
     * @param xmppdata xmpp data
     */    
    public MotoData(Addr fromAddr, Addr toAddr, int deviceType, String JID, String xmppdata) {
        // Unlike the setters, this constructor does not reject null arguments.
        super();
        this.setType(IQ.Type.SET);
        this.FromAddr = fromAddr;
        this.ToAddr = toAddr;
        this.deviceType = deviceType;
        this.JID = JID;
        this.xmppdata = xmppdata;
    }

    /**
     * set source of the motodata packet
     * @param fromAddr source of motodata packet
     */
    public void setFromAddr(Addr fromAddr){
        if(fromAddr == null){
            throw new IllegalArgumentException("Null argument is not allowed"); 
        }
        this.FromAddr = fromAddr;
    }

    /**
     * set destination of the notification
     * @param toAddr destination of the notification
     */
    public void setToAddr(Addr toAddr){
        if(toAddr == null){
            throw new IllegalArgumentException("Null argument is not allowed"); 
        }
        this.ToAddr = toAddr;
    }
    
    /**
     * set device type of destination
     * @param type type of device type
     */
    public void setDeviceType(int type){
        this.deviceType = type;
    }
    
    /**
     * set JID of device registering to notification service 
     * @param jid jid of device
     */
    public void setJID(String jid){
        if(jid == null){
            throw new IllegalArgumentException("Null argument is not allowed"); 
        }
        this.JID = jid;
    }
    
    /**
     * get JID of device registering to notification service
     * @return jid of device
     */
    public String getJID(){
        return this.JID;
    }
    
    public Addr getFromAddr() {
        return this.FromAddr;
    }
    
    public Addr getToAddr() {
        return this.ToAddr;
    }
    
    /**
     * from, to and sourceJID are written only when set, and type is always written. xmppdata is
     * appended without escaping, so it must already be well-formed XML. A null value is written as
     * the text "null". Example: <motodata xmlns="urn:xmpp:motorola:motodata" from="1-d-2"
     * type="0">...</motodata>.
     */
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<motodata ");
        buf.append("xmlns=\"").append(StringUtils.escapeForXML(namespace))
                .append("\" ");

        if (getFromAddr() != null) {
            buf.append("from=\"").append(StringUtils.escapeForXML(getFromAddr().toString())).append("\" ");
        }

        if (getToAddr() != null) {
            buf.append("to=\"").append(StringUtils.escapeForXML(getToAddr().toString())).append("\" ");
        }

        if (getJID() != null) {
            buf.append("sourceJID=\"").append(StringUtils.escapeForXML(getJID())).append("\" ");
        }

        buf.append("type=\"" + deviceType + "\">"); //default device type = client
        buf.append(this.xmppdata);

        // Add the error sub-packet, if there is one.
        XMPPError error = getError();
        if (error != null) {
            buf.append(error.toXML());
        }

        buf.append("</motodata>");
        return buf.toString();
    }

    /**
     * toXML builds the whole element itself, so no child element XML is supplied here.
     */
    @Override
    public String getChildElementXML() {
        return null;
    }
    
    private Addr FromAddr = null;
    private Addr ToAddr = null;
    private String xmppdata = null;
    private int deviceType;
    private String JID = null;

}
