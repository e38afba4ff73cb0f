/*
 * Smack provider for the push data element: parseExtension collects the element's text, and
 * PushDataExtension carries that text and writes it back as XML.
 */
package com.motorola.blur.push;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads <data xmlns="com:motorola:blur:push:data:1">text</data> into a PushDataExtension.
 */
public class PushDataPacketExtensionProvider implements PacketExtensionProvider {
	public static final String ELEMENT = "data";
	public static final String NAMESPACE = "com:motorola:blur:push:data:1";

	public static class PushDataExtension implements PacketExtension {
		private final String data;

		public PushDataExtension(String data) {
			this.data = data;
		}

		public String getData() {
			return data;
		}

		@Override
		public String getElementName() {
			return ELEMENT;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}

		@Override
		public String toXML() {
			// The data is escaped so that text holding markup characters still gives well-formed
			// XML.
			return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">" + StringUtils.escapeForXML(data) + "</" + ELEMENT + ">";
		}
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		StringBuilder text = new StringBuilder();
		// The parser starts on the data start tag, and the element's own end tag reports the same
		// depth, which ends the loop there.
		int depth = parser.getDepth();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() != depth) {
			// Text of nested elements is kept too, so <data>a<b>c</b>d</data> yields "acd".
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return new PushDataExtension(text.toString());
	}
}
