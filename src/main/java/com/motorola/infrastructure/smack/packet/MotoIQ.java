package com.motorola.infrastructure.smack.packet;

import com.motorola.infrastructure.xmpp.common.Addr;
import com.motorola.infrastructure.xmpp.common.DeviceType;
import com.motorola.infrastructure.xmpp.common.MotoData;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class MotoIQ extends IQ {
	private Packet _packet = null;
	private Addr _src = null;
	private Addr _dest = null;
	
	public MotoIQ() {
	}
	
	public MotoIQ(Packet packet, Addr src, Addr dest) {
		_packet = packet;
		_src = src;
		_dest = dest;
	}
	
	@Override
	public String getChildElementXML() {
		String innerText = MotoData.createMotoDataString(_src, _dest, DeviceType.client, _packet.toXML());
		System.out.println("MotoIQ:getChildElementXML:Payload message within iq is generated as:" + innerText);
		return innerText;
	}
	
}
