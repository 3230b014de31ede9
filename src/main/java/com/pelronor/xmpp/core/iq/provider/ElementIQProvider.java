/*
 * Rebuilds the IQ's child element into an XML string by recursing from the start tag the parser is
 * on, and returns an IQ that gives that string as its child element. Attribute values and text are
 * escaped, and other parser events such as comments are dropped.
 */
package com.pelronor.xmpp.core.iq.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 保留XML的回复: 子元素原样重建, IQ 的 toXML() 仍是XML
 */
public class ElementIQProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// jabber:client is the namespace taken as the parent's, so a child in that namespace gets
		// no xmlns attribute.
		final String xml = element(parser, "jabber:client");
		return new IQ() {
			@Override
			public String getChildElementXML() {
				return xml;
			}
		};
	}

	private static String element(XmlPullParser parser, String parentNamespace) throws Exception {
		String name = parser.getName();
		String namespace = parser.getNamespace();
		StringBuilder sb = new StringBuilder("<").append(name);
		// xmlns is written only where it differs from the parent's. <a xmlns="x"><b/></a> becomes
		// <a xmlns="x"><b></b></a>, and an empty element comes out with an explicit end tag.
		if (!namespace.equals(parentNamespace)) {
			sb.append(" xmlns=\"").append(namespace).append('"');
		}
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			sb.append(' ').append(parser.getAttributeName(i)).append("=\"")
					.append(StringUtils.escapeForXML(parser.getAttributeValue(i))).append('"');
		}
		sb.append('>');
		// Each nested START_TAG is consumed whole by the recursive call, so the first END_TAG seen
		// here is this element's own.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				sb.append(element(parser, namespace));
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				sb.append(StringUtils.escapeForXML(parser.getText()));
			}
		}
		return sb.append("</").append(name).append('>').toString();
	}
}
