/*
 * Carries the attributes of one attrs element as a map and writes them back as a single empty
 * element. The nested Provider builds it with read, which copies the current element's attributes,
 * and then skip, which moves the parser to that element's end tag. read and skip are package
 * helpers that the list and user-info providers also call.
 */
package com.pelronor.xmpp.core.iq.provider;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 消息的附加属性 &lt;attrs xmlns="http://jabber.org/protocol/attrs" .../&gt;
 */
public class Attrs implements PacketExtension {

	public static final String NAMESPACE = "http://jabber.org/protocol/attrs";

	/**
	 * The map is kept as passed, so later changes by the caller show up in toXML.
	 */
	private final Map<String, String> attr;

	public Attrs(Map<String, String> attr) {
		this.attr = attr;
	}

	public Map<String, String> getAttr() {
		return attr;
	}

	public String getElementName() {
		return "attrs";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder("<attrs xmlns=\"" + NAMESPACE + "\"");
		for (Map.Entry<String, String> entry : attr.entrySet()) {
			sb.append(' ').append(entry.getKey()).append("=\"")
					.append(StringUtils.escapeForXML(entry.getValue())).append('"');
		}
		return sb.append("/>").toString();
	}

	/** 当前元素的属性, 按文档顺序 */
	static Map<String, String> read(XmlPullParser parser) {
		// A LinkedHashMap keeps the attributes in document order, so the JSON built from it lists
		// them as the server sent them.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		return map;
	}

	/** 跳到当前元素的结束标签 */
	static void skip(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		// The loop stops only at an END_TAG with the start tag's depth. In <a><a/></a>, the inner
		// end tag is at depth 2 and is passed over. The parser must be on a START_TAG when this is
		// called.
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
		}
	}

	public static class Provider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			Attrs attrs = new Attrs(read(parser));
			// read must come before skip, because once skip returns the parser sits on the end tag
			// and the attributes are gone.
			skip(parser);
			return attrs;
		}
	}
}
