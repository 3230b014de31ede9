/*
 * A Smack packet whose XML is whatever string setXML last stored, sent as is.
 */
package com.pelronor.xmpp.core.iq;

import org.jivesoftware.smack.packet.Packet;

/**
 * 群消息: 整条消息的XML由调用者拼好, 原样发送
 */
public class GroupMessage extends Packet {

	private String xml;

	public void setXML(String xml) {
		this.xml = xml;
	}

	@Override
	public String toXML() {
		return xml;
	}
}
