/*
 * Reads the attributes of the element the parser sits on into an ordered map, moves to its end
 * tag, and returns them as one JSON object through ListIQProvider.json; child elements are
 * ignored.
 */
package com.pelronor.xmpp.core.iq.provider;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 用户详细信息 &lt;userinfo xmlns="com.pelronor.iq.getdetailuserinfo" .../&gt;: 属性作为一个JSON对象
 */
public class UserInfoIQProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		Map<String, String> info = Attrs.read(parser);
		Attrs.skip(parser);
		return ListIQProvider.json(info);
	}
}
