/*
 * Turns a list reply into an IQ whose toXML is a JSON array, with one object per direct child
 * element, each holding that child's attributes. json is also used by UserInfoIQProvider.
 */
package com.pelronor.xmpp.core.iq.provider;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 列表类回复(部门、用户、房间、应用): 每个子元素的属性作为一个对象, 按文档顺序.
 * 页面回调直接使用 toXML(), 所以它给出的是JSON.
 */
public class ListIQProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		int depth = parser.getDepth();
		// Attrs.skip consumes each child fully, so only direct children become items.
		// <groups><group id="1"/></groups> gives [{"id":"1"}], and a reply with no children gives
		// [].
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				items.add(Attrs.read(parser));
				Attrs.skip(parser);
			}
		}
		return json(items);
	}

	static IQ json(final Object value) {
		return new IQ() {
			@Override
			public String getChildElementXML() {
				// toXML is overridden below and does not call this method.
				return null;
			}

			@Override
			public String toXML() {
				// 放进 javascript: 地址, % 不能原样出现
				return JSON.toJSONString(value).replace("%", "\\u0025");
			}
		};
	}
}
