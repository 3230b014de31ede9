/*
 * Keeps one shared XMPP connection for an embedded web view and bridges it to JavaScript: calls
 * from the page open the connection, log in, send chat and group messages and query presence, and
 * every result or incoming stanza comes back as a javascript: URI queued on the static
 * browserView. Login runs on a worker thread that authenticates, sends presence and then installs
 * the connection listener and the packet listener. The packet listener dispatches IQ, Message and
 * Presence stanzas to handlers that pick a uxeXmppCbk callback from packet ID prefixes, message
 * type or presence state. The connection, server host and domain and the logged-in ID are shared
 * state that login sets and the later calls read.
 */
package com.pelronor.xmpp.core;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.pelronor.xmpp.core.iq.GroupMessage;
import com.pelronor.xmpp.core.iq.provider.AppIQProvider;
import com.pelronor.xmpp.core.iq.provider.Attrs;
import com.pelronor.xmpp.core.iq.provider.OrgDataIQProvider;
import com.pelronor.xmpp.core.iq.provider.RoomIQProvider;
import com.pelronor.xmpp.core.iq.provider.ServerInfoIQProvider;
import com.pelronor.xmpp.core.iq.provider.TempRoomMemberIQProvider;
import com.pelronor.xmpp.core.iq.provider.TemproomIQProvider;
import com.pelronor.xmpp.core.iq.provider.UserDataIQProvider;
import com.pelronor.xmpp.core.iq.provider.UserInfoIQProvider;
import com.pelronor.xmpp.util.DateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.Nick;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.sytavik.wbpalmstar.engine.EBrowserView;

public class XmppConnection {

	public static final String XMPP_IDENTITY_NAME = "xx"; 
	public static final String XMPP_IDENTITY_TYPE = "phone";
	public static final String XMPP_RESOURCE = "AndroidClient";

	/**
	 * Target of every callback in this class; getInstance replaces it with the most recently
	 * passed view, so callbacks go to whichever view asked last.
	 */
	public static EBrowserView browserView;

	private static XmppConnection xmppConnection = new XmppConnection();

	/**
	 * Set only after a successful login; sendChatMessage uses it as the local part of the sender
	 * JID in group messages, so it is null before the first login.
	 */
	public static String MY_LOGINID;

	public static String SERVER_DOMAIN = "203.0.113.1";
	
	/**
	 * Packet ID prefixes for request IQs; handleIQ matches a reply by checking that its ID starts
	 * with one of these, so callers must build request IDs with the same prefix.
	 */
	public static String GET_DEPT_IQ_PREFIX = "GETDEPTDATA_";
	public static String GET_USER_IQ_PREFIX = "GETUSERDATA_";
	public static String GET_USERDETAILINFO_IQ_PREFIX = "GETUSERDETAILDATA_";
	public static String GET_ROOM_IQ_PREFIX = "GETROOM_";
	public static String GET_APP_IQ_PREFIX = "GETAPPDATA_";

	/**
	 * Prefixes for IQs of type set; their replies are passed to JavaScript as quoted strings,
	 * unlike the data replies above.
	 */
	public static String SET_CREATE_ROOM = "CREATEROOM_";
	public static String SET_ADD_ROOMMEMBER = "SET_ADD_ROOMMEMBER_";
	public static String SET_USERDETAILINFO = "SET_USERDETAILINFO_";

	static {
		try {
			// Loading this class runs its static initializer, which in Smack attaches automatic
			// reconnection to each new connection; the ConnectionListener callbacks for
			// reconnecting depend on it.
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String SERVER_HOST = "192.168.10.131";
	/**
	 * Null until openConnection succeeds and reset to null by closeConnection or a failed connect,
	 * which makes the next getConnection call reconnect.
	 */
	private XMPPConnection connection = null;

	private String SERVER_NAME = "192.168.10.131";

	/**
	 * Every caller gets the same instance; only the shared view reference changes.
	 */
	public static synchronized XmppConnection getInstance(EBrowserView bv) {
		if ((browserView == null) || (bv != browserView)) {
			browserView = bv;
		}

		return xmppConnection;
	}

	public void doNoThing() {

	}

	/**
	 * Opens lazily, so a null return means the connect attempt failed; callers such as
	 * sendChatMessage use the result without checking.
	 */
	public synchronized XMPPConnection getConnection() {
		if (connection == null) {
			openConnection();
		}
		return connection;
	}

	/**
	 * Returns true only when a new connection was created and connected; returns false both when
	 * an authenticated connection already exists and when connecting throws XMPPException.
	 */
	public synchronized boolean openConnection() {
		boolean return_flag = false;
		try {
			if ((connection != null) && connection.isAuthenticated()) {
				return_flag = false;
			}
			else
			{
				XMPPConnection.DEBUG_ENABLED = true;
				
				// Registers PLAIN with preference 0 among SASL mechanisms; the configuration below
				// also requires TLS, so the session is encrypted before authentication.
				SASLAuthentication.supportSASLMechanism("PLAIN", 0);
				ConnectionConfiguration config = new ConnectionConfiguration(this.SERVER_HOST, 5221);
				
				// Process-wide Smack setting: a synchronous reply not received within 5000 ms
				// counts as timed out.
				SmackConfiguration.setPacketReplyTimeout(5000);
				
				config.setReconnectionAllowed(true);
				// Automatic presence on login is off, so login sends the available presence itself
				// after authenticating.
				config.setSendPresence(false);
				config.setCompressionEnabled(false);
				
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

				config.setSASLAuthenticationEnabled(true);
				connection = new XMPPConnection(config);

				this.connection.connect();
				
				// ProviderManager is a global singleton, so these registrations apply to every
				// connection in the process; they must be in place before stanzas are parsed for
				// the handlers' extension casts to work.
				configureConnection(ProviderManager.getInstance());
				return_flag = true;
			}
		}  catch (XMPPException xe) {
			xe.printStackTrace();
			// Clearing the field lets the next getConnection try again from scratch.
			this.connection = null;
			return_flag = false;
		}
		return return_flag;
	}

	/**
	 * The field is nulled even when the socket was already down, so the next getConnection builds
	 * a fresh connection.
	 */
	public void closeConnection() {
		if (this.connection != null) {
			if (this.connection.isConnected()) {
				this.connection.disconnect();
			}
			this.connection = null;
		}
		
		Log.i("XmppConnection","关闭连接");
	}

	private Thread loginThread;

	/**
	 * Returns true as soon as the worker thread starts; the real outcome arrives later through
	 * uxeXmppCbk.onLogin, with code 0 and the credentials on success or an error code and message
	 * on failure.
	 */
	public boolean login(final String account, final String password,
			String domain) {
		try {
			// Host and domain change before the thread runs, but they only take effect when a new
			// connection is opened; an existing connection is reused as is.
			SERVER_HOST =domain;
			SERVER_NAME =domain;
			SERVER_DOMAIN = domain;
			
			loginThread = new Thread() {
				@Override
				public void run() {
					if (getConnection() == null) {
						openConnection();
					}
					try {
						// Already logged in: reports success without logging in again or adding
						// more listeners.
						if (getConnection().isConnected()
								&& getConnection().isAuthenticated()) {

							// 已登录
							browserView
									.addUriTask("javascript:uxeXmppCbk.onLogin(0,{loginId:"
											+ jsString(account)
											+ ",pwd:"
											+ jsString(password)
											+ "});");
							return;
						}

						getConnection().login(account, password,
								XmppConnection.XMPP_RESOURCE);
						
						// Needed because setSendPresence(false) stops Smack from announcing
						// availability at login.
						Presence presence = new Presence(Presence.Type.available);
						getConnection().sendPacket(presence);

						getConnection().addConnectionListener(
								new ConnectionListener() {
									//连接断开的情况
									@Override
									public void connectionClosed() {
										
										// Removes itself on a clean close, so the listener added
										// by the next login does not fire alongside this one.
										getConnection().removeConnectionListener(this);

										browserView
												.addUriTask("javascript:uxeXmppCbk.onCloseConnection(1);");

									}

									//连接出错断开连接导致的情况
									@Override
									public void connectionClosedOnError(
											Exception exception) {

										browserView
												.addUriTask("javascript:uxeXmppCbk.onCloseConnection(2);");
									}
									
									
									@Override
									public void reconnectingIn(int seconds) {

										// 重新连接的倒计时
										browserView
												.addUriTask("javascript:uxeXmppCbk.onReconnection(0,"
														+ seconds + ");");

									}

									// 重新连接失败
									@Override
									public void reconnectionFailed(
											Exception exception) {

										browserView
												.addUriTask("javascript:uxeXmppCbk.onReconnection(-1);");
									}

									@Override
									public void reconnectionSuccessful() {
										// 重新连接成功
										browserView
												.addUriTask("javascript:uxeXmppCbk.onReconnection(1);");
									}
								});

						// Called after authentication so the listener is bound to the live
						// connection; it replaces any listener left by an earlier login.
						registerPacketListener();

						MY_LOGINID = account;
						browserView
								.addUriTask("javascript:uxeXmppCbk.onLogin(0,{loginId:"
										+ jsString(account) + ",pwd:" + jsString(password)
										+ "});");

					} catch (Exception e) {
						// 未登录成功的连接不再使用, 下次登录重新连接
						if ((connection != null) && !connection.isAuthenticated()) {
							// A connection that did not authenticate is dropped so the next login
							// starts with a new connect.
							closeConnection();
						}

						// Pulls a three-character code from the first parenthesis of the message:
						// "failed (401) x" gives index 9 and code "401". A message with no "("
						// gives index 0, and fewer than three characters after it also give "-1".
						int index = 0;
						String s = e.getMessage();
						if (s != null) {
							index = s.indexOf("(") + 1;
						}

						if ((s == null) || (index == 0) || (s.length() < index + 3)) {
							s = "-1";
						} else {
							s = e.getMessage().substring(index, index + 3);
						}

						browserView.addUriTask("javascript:uxeXmppCbk.onLogin("
								+ jsString(s) + "," + jsString(e.getMessage()) + ");");

						e.printStackTrace();
					}
				}
			};
			loginThread.start();
			return true;
		} catch (Exception xe) {
			browserView
					.addUriTask("javascript:uxeXmppCbk.onLogin('-1',"
							+ jsString(xe.getMessage()) + ");");
			xe.printStackTrace();

			return false;
		} finally {
			// Clears the thread reference once login returns; the started thread keeps running
			// regardless.
			if (loginThread != null) {
				synchronized (loginThread) {
					loginThread = null;
				}
			}
		}

	}

	/**
	 * Reads the whole file with one read into a buffer sized by file.length(); a read that returns
	 * fewer bytes throws IOException instead of returning a partly filled array.
	 */
	private byte[] getFileBytes(File file) throws IOException {
		BufferedInputStream bis = null;
		byte[] buffer = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			int bytes = (int) file.length();
			buffer = new byte[bytes];

			int readBytes = bis.read(buffer);
			if (readBytes != buffer.length) {
				throw new IOException("Entire file not read");
			}
		} finally {
			if (bis != null)
				bis.close();
		}
		return buffer;
	}

	/**
	 * Uses Smack file transfer to the given full JID; failures are only logged, so the caller gets
	 * no result.
	 */
	public void sendFile(String user, String filePath) {
		if (getConnection() != null) {
			FileTransferManager manager = new FileTransferManager(getConnection());
			OutgoingFileTransfer transfer = manager.createOutgoingFileTransfer(user);
			try {
				transfer.sendFile(new File(filePath), "You won't believe this!");
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
	}

	public void configureConnection(ProviderManager pm) {
		// Drops the jabber:x:roster extension parser; the packet listener also filters out roster
		// stanzas.
		pm.removeExtensionProvider("x", "jabber:x:roster");

		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info",
				new DiscoverInfoProvider());
		
		// Delayed Delivery
		pm.addExtensionProvider("delay","urn:xmpp:delay", new DelayInfoProvider());
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInfoProvider());
		
		// Carbons
		pm.addExtensionProvider("forwarded", "urn:xmpp:forward:0", new Forwarded.Provider());
		pm.addExtensionProvider("sent", "urn:xmpp:carbons:2", new Carbon.Provider());
		pm.addExtensionProvider("received", "urn:xmpp:carbons:2", new Carbon.Provider());
		
		// MessageReceipt
		pm.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
		pm.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());
		
		//Attrs support
		pm.addExtensionProvider("attrs", "http://jabber.org/protocol/attrs", new Attrs.Provider());

		//Nick support
		pm.addExtensionProvider("nick", "http://jabber.org/protocol/nick", new Nick.Provider());
		
		pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());

		ServiceDiscoveryManager.setIdentityName(XMPP_IDENTITY_NAME);
		ServiceDiscoveryManager.setIdentityType(XMPP_IDENTITY_TYPE);
		
		// Custom IQ parsers keyed by element name and namespace; handleIQ passes their toXML
		// output straight into JavaScript calls.
		pm.addIQProvider("groups", "com.pelronor.iq.orgdata",new OrgDataIQProvider());
		pm.addIQProvider("users", "com.pelronor.iq.orgdata", new UserDataIQProvider());
		pm.addIQProvider("userinfo", "com.pelronor.iq.getdetailuserinfo",new UserInfoIQProvider());
		pm.addIQProvider("customgroups", "com.pelronor.iq.getcustomgroups",new RoomIQProvider());
		pm.addIQProvider("apps", "com.pelronor.iq.mobileapp", new AppIQProvider());
		pm.addIQProvider("temproom", "com.pelronor.iq.temproom",new TemproomIQProvider());
		pm.addIQProvider("AddSuccess", "com.pelronor.iq.roommember",new TempRoomMemberIQProvider());
		pm.addIQProvider("whatsyourname","urn:ietf:params:xml:ns:xmpp-session",new ServerInfoIQProvider());
	}

	/**
	 * Asks the server's presence HTTP endpoint and reads only its first line: 0 means error, no
	 * answer or an exception, 1 means online and 2 means unavailable.
	 */
	public int IsUserOnLine(String user) {
		String url = "http://" + this.SERVER_HOST + ":9099/plugins/presence/status?jid=" + user + "@" + this.SERVER_NAME + "&type=xml";
		int shOnLineState = 0;
		try {
			URL oUrl = new URL(url);
			URLConnection oConn = oUrl.openConnection();
			if (oConn != null) {
				BufferedReader oIn = new BufferedReader(new InputStreamReader(oConn .getInputStream()));
				if (null != oIn) {
					String strFlag = oIn.readLine();
					oIn.close();
					// Checks run in order and later ones win: a line with type="error" always
					// gives 0, and one with priority or id=" gives 1 even after matching
					// unavailable.
					if (strFlag.indexOf("type=\"unavailable\"") >= 0) {
						shOnLineState = 2;
					}
					
					if (strFlag.indexOf("type=\"error\"") >= 0)
						shOnLineState = 0;
					else if (strFlag.indexOf("priority") >= 0 || strFlag.indexOf("id=\"") >= 0) {
						shOnLineState = 1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return shOnLineState;
	}
   	/**
   	 * Takes a JSON object of strings with a Base64 messageBody; chatType null or "chat" sends a
   	 * one-to-one message, "groupchat" sends a broadcast message, and any other value sends
   	 * nothing.
   	 */
   	@SuppressLint({ "NewApi", "SimpleDateFormat" })
	public void sendChatMessage(String message) {

		@SuppressWarnings("unchecked")
		Map<String, String> messageObj = JSON.parseObject(message, Map.class);
		String chatType = messageObj.get("chatType");
		XMPPConnection con = getConnection();

		String body = new String(Base64.decode(messageObj.get("messageBody").getBytes(), Base64.DEFAULT));
		String sendName = messageObj.get("sendName");
		Date curDate = new Date();
		// Shifts the send time forward by 8 hours, 28,800,000 ms; handleMessage subtracts the same
		// offset from received stamps.
		Date msgDate = new Date(curDate.getTime() + (60 * 60 * 8) * 1000);

		// A one-to-one message asks for a delivery receipt and carries its delay stamp and sender
		// nick as extensions.
		if ((chatType == null) || (Message.Type.chat.toString().equals(chatType))) {
			String toJID = messageObj.get("toJID");
			Message newMessage = new Message(toJID + "@" + SERVER_DOMAIN,
					Message.Type.chat);
			
			newMessage.setBody(body);
			newMessage.addExtension(new DeliveryReceiptRequest());
			newMessage.addExtension(new DelayInformation(msgDate));
			newMessage.addExtension(new Nick(sendName));
			con.sendPacket(newMessage);
		}

		// The group message is written as raw XML through GroupMessage because it carries custom
		// attributes such as memberloginid, naturalName and join.
		if (Message.Type.groupchat.toString().equals(chatType)) {

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			String msgDateStr = dateFormat.format(timestamp);

			String groupId = messageObj.get("groupId");
			String membersId = messageObj.get("membersId");
			String membersName = messageObj.get("membersName");

			// fromJID 格式[loginid]@DOMAIN
			// roomJID 格式[groupId]@broadcast.DOMAIN

			String fromJID = MY_LOGINID + "@" + SERVER_DOMAIN;
			// Group messages go to the broadcast subdomain, for example groupId "g1" becomes
			// g1@broadcast. followed by the domain.
			String roomJID = groupId + "@broadcast." + SERVER_DOMAIN;
			String roomName = messageObj.get("roomName");
			String join = messageObj.get("join");
			System.out.println(message);
			String joinName = messageObj.get("joinName");

			GroupMessage groupMessage = new GroupMessage();

			// Every inserted value goes through escapeForXML, so quotes and angle brackets in
			// names or body cannot break the attributes or elements.
			StringBuffer sb = new StringBuffer();

			sb.append("<message type=\"groupchat\" ");
			sb.append("to=\"" + StringUtils.escapeForXML(roomJID) + "\" ");
			sb.append("from=\"" + StringUtils.escapeForXML(fromJID) + "\" ");

			if (join != null && !"".equals(join)) {
				sb.append("join=\"" + StringUtils.escapeForXML(join) + "\" ");
			}
			if (joinName != null && !"".equals(joinName)) {
				sb.append("joinName=\"" + StringUtils.escapeForXML(joinName) + "\" ");
			}

			// The packet ID holds the group ID; handleMessage reads it back in lower case as
			// groupId.
			sb.append("id=\"" + StringUtils.escapeForXML(groupId) + "\" ");

			if (roomName != null && !"".equals(roomName)) {
				sb.append("naturalName=\"" + StringUtils.escapeForXML(roomName) + "\" ");
			}
			sb.append("memberloginid=\"" + StringUtils.escapeForXML(membersId) + "\">");

			// This stamp is local time formatted as yyyyMMdd HH:mm:ss, unlike the shifted Date
			// used for one-to-one messages.
			sb.append("<x xmlns=\"jabber:x:delay\" stamp=\"" + msgDateStr
					+ "\"/>");

			sb.append("<body>" + StringUtils.escapeForXML(body) + "</body>");

			if (membersName != null && !"".equals(membersName)) {
				sb.append("<member>" + StringUtils.escapeForXML(membersName) + "</member>");
			}
			sb.append("<nick xmlns=\"http://jabber.org/protocol/nick\">" + StringUtils.escapeForXML(sendName) + "</nick>");
			sb.append("</message>");

			groupMessage.setXML(sb.toString());
			con.sendPacket(groupMessage);
		}
	}

	private PacketListener mPacketListener;

	/**
	 * At most one listener stays registered: a second login removes the earlier one first, so
	 * stanzas are not delivered twice.
	 */
	private void registerPacketListener() {
		if (mPacketListener != null) {
			getConnection().removePacketListener(mPacketListener);
		}
		mPacketListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// Exceptions from any handler are logged here so one bad stanza does not stop
				// delivery of later ones.
				try {
					if (packet instanceof IQ) {
						handleIQ(packet);
					}
					if (packet instanceof Message) {
						handleMessage(packet);
					}
					if (packet instanceof Presence) {
						handlePresence(packet);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// The filter serializes each packet and rejects any whose XML contains the roster
		// namespace.
		getConnection().addPacketListener(mPacketListener, new PacketFilter() {
			@Override
			public boolean accept(Packet p) {
				String xml = p.toXML();
				if (xml != null) {
					if (p.toXML().indexOf("jabber:iq:roster") != -1) {
						return false;
					}
				}
				return true;
			}
		});
	}

	//IQ消息
	private void handleIQ(Packet packet) {

		// Each ID is tested against every prefix with indexOf(...) == 0, meaning starts with; none
		// of the prefixes starts another, so at most one callback fires, and an unmatched ID fires
		// none.
		IQ iq = (IQ) packet;
		String id = packet.getPacketID();
		String xml = iq.toXML();
		if (id.indexOf(GET_DEPT_IQ_PREFIX) == 0) {
			browserView.addUriTask("javascript:uxeXmppCbk.onGetDeptData(" + xml
					+ ");");

		}
		if (id.indexOf(GET_USER_IQ_PREFIX) == 0) {
			browserView.addUriTask("javascript:uxeXmppCbk.onGetUSersData("
					+ xml + ");");
		}
		if (id.indexOf(GET_USERDETAILINFO_IQ_PREFIX) == 0) {
			browserView.addUriTask("javascript:uxeXmppCbk.onGetUserDetailInfo("
					+ xml + ");");
		}
		if (id.indexOf(GET_ROOM_IQ_PREFIX) == 0) {
			browserView
					.addUriTask("javascript:uxeXmppCbk.onGetRooms(" + xml + ");");
		}
		if (id.indexOf(GET_APP_IQ_PREFIX) == 0) {
			browserView.addUriTask("javascript:uxeXmppCbk.onGetAppListData("
					+ xml + ");");
		}
		// Set replies are wrapped by jsString and arrive in JavaScript as strings, while the data
		// replies above are spliced into the call unquoted.
		if (id.indexOf(SET_CREATE_ROOM) == 0) {
			browserView.addUriTask("javascript:uxeXmppCbk.onOperateRoom(" + jsString(xml)
					+ ");");
		}
		if (id.indexOf(SET_ADD_ROOMMEMBER) == 0) {
			browserView.addUriTask("javascript:uxeXmppCbk.onAddRoomMember("
					+ jsString(xml) + ");");
		}
		if (id.indexOf(SET_USERDETAILINFO) == 0) {
			// Only the IQ type decides the result: '-1' for an error reply and '0' for anything
			// else.
			if (iq.getType() == IQ.Type.ERROR) {
				browserView
						.addUriTask("javascript:uxeXmppCbk.onSetUserDetailInfo('-1');");
			} else {
				browserView
						.addUriTask("javascript:uxeXmppCbk.onSetUserDetailInfo('0');");
			}
		}
	}
	//聊天信息及推送信息
	private void handleMessage(Packet packet) {

		
		try {
			Message msg = (Message) packet;
			Map<String, String> chatMessageObj = new HashMap<String, String>();
			long ts;
			// urn:xmpp:delay is preferred, then jabber:x:delay; with neither the receive time is
			// used.
			DelayInfo timestamp = (DelayInfo) msg.getExtension("delay", "urn:xmpp:delay");
			if (timestamp == null) {
				timestamp = (DelayInfo) msg.getExtension("x", "jabber:x:delay");
			}
			
			if (timestamp != null) {
				ts = timestamp.getStamp().getTime();
			} else {
				ts = System.currentTimeMillis();
			}
			
			// Check message type
			if ((msg.getType() == Message.Type.chat) || (msg.getType() == Message.Type.groupchat)) {
				// Chat and group messages flagged as offline files are dropped without a callback.
				if (msg.isOfflinefile()) {
					return;
				}

				String chatMessage = msg.getBody();
				if (msg.getType() == Message.Type.error) {
					chatMessage = "<Error> " + chatMessage;
				}

				String nickName = "";
				
				Nick nick = (Nick) msg.getExtension("http://jabber.org/protocol/nick");
				if (nick!=null) {
					nickName = nick.getName();
				}
				String fromJID = msg.getFrom();
				String toJID = msg.getTo();
				Attrs attr = (Attrs) msg.getExtension("http://jabber.org/protocol/attrs");

				// Reverses the 8-hour shift applied when sending: a stamp of 18:00 is shown as
				// 10:00, formatted yyyy-MM-dd HH:mm:ss.
				chatMessageObj.put("time", DateUtil.datetimeToString(new Date(ts - (60 * 60 * 8) * 1000), "yyyy-MM-dd HH:mm:ss"));

				
				chatMessageObj.put("body", chatMessage);
			
				chatMessageObj.put("sendNickName", nickName);
				chatMessageObj.put("fromJID", fromJID);
				chatMessageObj.put("toJID", toJID);

				String type = "chat";
				if (msg.getType() == Message.Type.chat) {
					type = "chat";
				}
				// Group fields come from the custom attributes written by sendChatMessage; groupId
				// is the lower-cased packet ID.
				if (msg.getType() == Message.Type.groupchat) {
					type = "groupchat";
					chatMessageObj.put("groupId", msg.getPacketID().toLowerCase());
					chatMessageObj.put("member", msg.getMember());
					chatMessageObj.put("memberLoginId", msg.getMemberLoginId());
					chatMessageObj.put("roomName", msg.getRoomName());
				}
				if (msg.getType() == Message.Type.normal) {
					type = "normal";
				}

				if (msg.getType() == Message.Type.headline) {
					type = "headline";
				}

				chatMessageObj.put("type", type);
				if (attr != null) {
					chatMessageObj.put("attrs", JSON.toJSONString(attr.getAttr()));
				}
				
				if (msg.isImage()) {
					chatMessageObj.put("hasImage", "1");
				}
				if (msg.isVoice()) {
					chatMessageObj.put("hasVoice", "1");
				}

				// A non-empty join attribute makes the message a membership change, sent to
				// onRoomMemberChange instead of onMessage.
				String join = msg.getJoin();
				if (join != null && !"".equals(join)) {
					chatMessageObj.put("join", join);
					chatMessageObj.put("joinName", msg.getJoinName());
					browserView.addUriTask("javascript:uxeXmppCbk.onRoomMemberChange(" + JSON.toJSONString(chatMessageObj)+ ");");
				} else {
					browserView.addUriTask("javascript:uxeXmppCbk.onMessage(" + JSON.toJSONString(chatMessageObj) + ");");
				}
				
			}

			// Headline stanzas skip the chat block above and are reported separately as push
			// notifications with their own fields.
			if (msg.getType() == Message.Type.headline) {
				chatMessageObj.put("notifyType", msg.getNotifyType());
				chatMessageObj.put("pushType", msg.getPushType());
				chatMessageObj.put("pushurl", msg.getPushurl());
				chatMessageObj.put("imgurl", msg.getImgurl());
				chatMessageObj.put("title", msg.getTitle());
				chatMessageObj.put("body", msg.getBody());
				chatMessageObj.put("time", DateUtil.datetimeToString(new Date(ts - (60 * 60 * 8) * 1000), "yyyy-MM-dd HH:mm:ss"));

				browserView.addUriTask("javascript:uxeXmppCbk.onPush(" + JSON.toJSONString(chatMessageObj) + ");");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 监听用户在线状态
	private void handlePresence(Packet packet) {
		// Reports the sender's local part with a status code: the text of a single show element,
		// empty when there are none or several, and "unline" when the presence type is
		// unavailable.
		Presence presence = (Presence) packet;
		String fromJID = presence.getFrom();
		if (fromJID != null && !"".equals(fromJID)) {
			// Keeps only the part before "@", so "alice@host/res" becomes "alice".
			fromJID = fromJID.split("@")[0];
		}
		String code = "";
		Document doc = Jsoup.parse(presence.toXML());

		Elements els = doc.getElementsByTag("show");
		if (els.size() == 0) {
			code = "";
		}
		if (els.size() == 1) {
			code = els.get(0).text();
		}

		// The unavailable check comes last and overrides any show value.
		if ("unavailable".equals(doc.getElementsByTag("presence")
				.get(0).attr("type"))) {
			code = "unline";
		}
		browserView.addUriTask("javascript:uxeXmppCbk.onOnlineStatusChange("
				+ jsString(fromJID) + "," + jsString(code) + ");");

	}

	private static String jsString(String value) {
		return JSON.toJSONString(String.valueOf(value)).replace("%", "\\u0025");
	}

	/**
	 * Sends the same JSON as sendChatMessage; a groupchat payload with join set reaches receivers
	 * through the onRoomMemberChange branch of handleMessage.
	 */
	public void roomAddUser(String data) {
		sendChatMessage(data);
	}
	
	/**
	 * Goes through getConnection, so sending may first open a connection; if that fails the call
	 * throws NullPointerException.
	 */
	public void sendPacket(Packet packet){
		getConnection().sendPacket(packet);
	}
}
