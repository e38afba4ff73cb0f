/*
 * Builds the motodata session element from whatever the setters stored. toXML always writes the
 * namespace, then writes from, addr and id only when they are set, XML-escaping each one. It
 * closes with an empty child element named by the mode.
 */
package com.motorola.blur.service.blur.xmpp;

import org.jivesoftware.smack.packet.Addr;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Session request sent as motodata payload, e.g.
 * <session xmlns="urn:xmpp:motorola:motodata-session" from="jid/dev" addr="5-dev-1"><create/></session>;
 * a close carries the stream id the server gave: id="...".
 */
public class MotoSession {
    private String mFrom;
    private Addr mAddr;
    /**
     * Written unescaped and unchecked as the child element's name, so it must be set before toXML
     * is called.
     */
    private String mMode;
    private String mId;

    public void setFrom(String from) {
        mFrom = from;
    }

    public void setAddr(Addr addr) {
        mAddr = addr;
    }

    /**
     * "create" or "close".
     */
    public void setMode(String mode) {
        mMode = mode;
    }

    public void setId(String streamId) {
        mId = streamId;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<session xmlns=\"urn:xmpp:motorola:motodata-session\"");
        if (mFrom != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(mFrom)).append("\"");
        }
        if (mAddr != null) {
            // The attribute text comes from Addr's toString, as in the "5-dev-1" example above.
            buf.append(" addr=\"").append(StringUtils.escapeForXML(mAddr.toString())).append("\"");
        }
        // id is set only for a close, so a create request carries no id attribute.
        if (mId != null) {
            buf.append(" id=\"").append(StringUtils.escapeForXML(mId)).append("\"");
        }
        buf.append("><").append(mMode).append("/></session>");
        return buf.toString();
    }
}
