/*
 * Wraps another packet inside an IQ as a MotoData payload that carries source and destination
 * addresses, so the wrapped packet's XML becomes the IQ's child element.
 */
package com.motorola.infrastructure.smack.packet;

import org.jivesoftware.smack.packet.Addr;
import org.jivesoftware.smack.packet.DeviceType;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.MotoData;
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
		// Each call re-serializes the wrapped packet with the client device type and a null fourth
		// argument; `_packet` must be set first, because the no-argument constructor leaves it
		// null.
		String innerText = new MotoData(_src, _dest, DeviceType.client.getType(), null, _packet.toXML()).toXML();
		System.out.println("MotoIQ:getChildElementXML:Payload message within iq is generated as:" + innerText);
		return innerText;
	}
	
}
