/*
 * Wraps one static Smack XMPPConnection that every XMPPService instance shares. connectionServer
 * opens that connection with SASL enabled and required security mode. connectionAndLogin connects
 * only when no live connection exists, then logs in with the resource name held on XmppConnection.
 * disConnection closes the connection, and setPresence turns small integer codes into presence
 * stanzas. Because all four methods read or replace the same static field, a new connectionServer
 * call changes the connection every other caller sees. Failures are printed and reported as a
 * false return instead of being thrown.
 */
package com.pelronor.xmpp.core;

import android.util.Log;

import java.util.Collection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class XMPPService {

	/**
	 * Static, so it is shared by all instances; it stays null until connectionServer first runs.
	 */
	public static XMPPConnection xmppConnection = null;

	public boolean connectionServer(String server, int port) {
		boolean flag = false;
		ConnectionConfiguration configuration = new ConnectionConfiguration(
				server, port);
		// 设置安全认证方式,是否经过SASL
		configuration.setSASLAuthenticationEnabled(true);
		configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		try {
			// 连接到XMPP服务器
			xmppConnection = new XMPPConnection(configuration);
			// The field is assigned before connect, so after an XMPPException it holds the new but
			// unconnected object and flag stays false.
			xmppConnection.connect();
			flag = true;
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return flag;
	}

	public void disConnection() {
		if (xmppConnection != null && xmppConnection.isConnected()) {
			xmppConnection.disconnect();
		}
	}

	public boolean connectionAndLogin(String server, int port,
			String loginName, String pwd) {
		boolean flag = false;
		// Reconnects only when there is no connection or it has dropped; a live connection is
		// reused as is.
		if (xmppConnection == null || !xmppConnection.isConnected()) {
			connectionServer(server, port);
		}
		// Any exception thrown while logging in is printed and the method returns false.
		try {
			xmppConnection.login(loginName, pwd, XmppConnection.XMPP_RESOURCE);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	public void setPresence(int code) {
		if (xmppConnection != null) {
			Presence presence;
			// Codes 0 to 3 send available presence with no mode, chat, dnd or away; 5 sends
			// unavailable; any other code sends nothing.
			switch (code) {
			case 0:
				presence = new Presence(Presence.Type.available);
				xmppConnection.sendPacket(presence);
				Log.v("state", "设置在线");
				break;
			case 1:
				presence = new Presence(Presence.Type.available);
				presence.setMode(Presence.Mode.chat);
				xmppConnection.sendPacket(presence);
				Log.v("state", "设置Q我吧");
				System.out.println(presence.toXML());
				break;
			case 2:
				presence = new Presence(Presence.Type.available);
				presence.setMode(Presence.Mode.dnd);
				xmppConnection.sendPacket(presence);
				Log.v("state", "设置忙碌");
				System.out.println(presence.toXML());
				break;
			case 3:
				presence = new Presence(Presence.Type.available);
				presence.setMode(Presence.Mode.away);
				xmppConnection.sendPacket(presence);
				Log.v("state", "设置离开");
				System.out.println(presence.toXML());
				break;
			case 4:
				// 设置隐身
				Roster roster = xmppConnection.getRoster();
				Collection<RosterEntry> entries = roster.getEntries();
				// Invisibility is produced by sending an unavailable presence to each roster
				// contact and then to the user's own bare JID, while the connection itself stays
				// open.
				for (RosterEntry entry : entries) {
					presence = new Presence(Presence.Type.unavailable);
					presence.setPacketID(Packet.ID_NOT_AVAILABLE);
					presence.setFrom(xmppConnection.getUser());
					presence.setTo(entry.getUser());
					xmppConnection.sendPacket(presence);
					System.out.println(presence.toXML());
				}
				presence = new Presence(Presence.Type.unavailable);
				presence.setPacketID(Packet.ID_NOT_AVAILABLE);
				presence.setFrom(xmppConnection.getUser());
				presence.setTo(StringUtils.parseBareAddress(xmppConnection
						.getUser()));
				xmppConnection.sendPacket(presence);
				Log.v("state", "设置隐身");
				break;
			case 5:
				presence = new Presence(Presence.Type.unavailable);
				xmppConnection.sendPacket(presence);
				Log.v("state", "设置离线");
				break;
			}
		}
	}
}
