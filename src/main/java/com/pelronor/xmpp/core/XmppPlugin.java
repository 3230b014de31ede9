/*
 * Exposes XMPP actions to a browser view as plugin methods that take String[] arguments. Some
 * methods simply delegate to the XmppConnection instance bound to the parent view. The others
 * build an anonymous Packet whose toXML returns hand-written XML and send it through that
 * instance's sendPacket. Request parameters such as login id, room fields, members and user info
 * are kept in public static fields. Each toXML reads those statics when the packet is serialized,
 * not when it is built, and calls IQ.nextID at that moment too. User-supplied values pass through
 * xmlEscape before they are placed in attributes.
 */
package com.pelronor.xmpp.core;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;

/**
 * xmpp插件
 */
public class XmppPlugin extends EUExBase {
    //public static data
    public static String GETUSERINFO_LOGINID = "";
    //public static data
    public static String GETROOM_LOGINID = "";
    /**
     * Room operation sent by operateRoom; it stays "add" until a call passes a non-null third
     * argument.
     */
    public static String ROOM_OP = "add";
    public static String ROOM_NAME = "";
    public static String ROOM_ID = "";

    /**
     * Member login ids from the last addMemberToRoom call, read by its packet when serialized.
     */
    public static String[] ROOM_MEMBERS;
    public static String MEMBER_ID;
    public static Map<String, String> userDetailInfo = new HashMap<String, String>();

    private EBrowserView browserView;

    /**
     * Keeps the parent view so every call can fetch the XmppConnection instance bound to it.
     */
    public XmppPlugin(Context context, EBrowserView inParent) {
        super(context, inParent);
        browserView = inParent;
    }

    /**
     * Returns false and releases nothing; the static request fields keep their values.
     */
    @Override
    protected boolean clean() {
        return false;
    }

    /**
     * String.valueOf turns null into the text "null" before Smack escapes XML special characters,
     * so a value a"b ends up as a&quot;b inside the attribute.
     */
    private static String xmlEscape(Object value) {
        return StringUtils.escapeForXML(String.valueOf(value));
    }


    public void doNoThing(String[] args) {
        XmppConnection.getInstance(browserView).doNoThing();
    }

    /**
     * 用户登录
     *
     * @param args
     */
    public void login(String[] args) {
        // 登录名
        String loginId = args[0];
        // 密码
        String password = args[1];
        // 域名
        String domain = args[2];
        // args must hold at least three elements (login id, password, domain); fewer throws
        // ArrayIndexOutOfBoundsException.
        XmppConnection.getInstance(browserView).login(loginId, password, domain);
    }

    /**
     * 关闭连接
     *
     * @param args
     */
    public void closeConnection(String[] args) {
        XmppConnection.getInstance(browserView).closeConnection();
    }

    /**
     * 发送消息
     *
     * @param args
     */
    public void sendMessage(String[] args) {
        String message = args[0];
        XmppConnection.getInstance(browserView).sendChatMessage(message);
    }

    /**
     * 自动更改在线状态
     */
    public void setOnlineStatus(String[] args) {
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                // A presence with no type attribute means available in XMPP; the full JID is built
                // from the login id, server domain and resource stored as statics on
                // XmppConnection.
                return "<presence id='" + IQ.nextID() + "' from='" + XmppConnection.MY_LOGINID + "@" + XmppConnection.SERVER_DOMAIN + "/" + XmppConnection.XMPP_RESOURCE + "'/>";
            }
        };
        XmppConnection.getInstance(browserView).sendPacket(packet);
    }

    /**
     * 获得所有用户数据
     *
     * @param args
     */
    public void getUsersData(String[] args) {
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                // IQ.nextID runs inside toXML, so every serialization yields a fresh id after the
                // GET_USER_IQ_PREFIX prefix.
                return "<iq id='" + XmppConnection.GET_USER_IQ_PREFIX + IQ.nextID() + "' type='get' dowhat='getUser'><query xmlns='com.pelronor.iq.orgdata'/></iq>";
            }
        };
        XmppConnection.getInstance(browserView).sendPacket(packet);
    }

    /**
     * 获得所有部门数据
     *
     * @param args
     */
    public void getDeptData(String[] args) {
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                return "<iq id='" + XmppConnection.GET_DEPT_IQ_PREFIX + IQ.nextID() + "' type='get' dowhat='getDept'><query xmlns='com.pelronor.iq.orgdata'/></iq>";
            }
        };
        XmppConnection.getInstance(browserView).sendPacket(packet);
    }

    /**
     * 根据登录名获得用户的详细信息
     *
     * @param args
     */
    public void getUserDetailInfo(String[] args) {
        String loginId = args[0];
        // Stored in a static rather than captured, so toXML uses whatever login id is current when
        // the packet is serialized.
        GETUSERINFO_LOGINID = loginId;
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                return "<iq id='" + XmppConnection.GET_USERDETAILINFO_IQ_PREFIX + IQ.nextID()
                        + "' type='get'><loginId loginid=\"" + xmlEscape(GETUSERINFO_LOGINID)
                        + "\"/><query xmlns='com.pelronor.iq.getdetailuserinfo'/></iq>";
            }
        };
        XmppConnection.getInstance(browserView).sendPacket(packet);
    }

    /**
     * 房间添加用户
     *
     * @param args
     */
    public void roomAddUser(String[] args) {
        String data = args[0];
        XmppConnection.getInstance(browserView).roomAddUser(data);
    }

    /**
     * 获得所有的房间
     *
     * @param args
     */
    public void getRooms(String[] args) {
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                return "<iq xmlns=\"jabber:client\" id=\"" + XmppConnection.GET_ROOM_IQ_PREFIX + IQ.nextID() + "\" type=\"get\">"
                        + "<query xmlns=\"com.pelronor.iq.getcustomgroups\" />"
                        + "</iq>";
            }
        };
        XmppConnection.getInstance(browserView).sendPacket(packet);
    }

    /**
     * 获得APP列表数据
     *
     * @param args
     */
    public void getAppListData(String[] args) {
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                return "<iq xmlns=\"jabber:client\" id=\"" + XmppConnection.GET_APP_IQ_PREFIX + IQ.nextID() + "\" type=\"get\">"
                        + "<query xmlns=\"com.pelronor.iq.mobileapp\" />"
                        + "</iq>";
            }
        };
        XmppConnection.getInstance(browserView).sendPacket(packet);
    }

    /**
     * 创建房间
     *
     * @param args
     */
    public void operateRoom(String[] args) {
        ROOM_NAME = args[0];
        // A null room id or operation falls back to an empty id and "add"; args still needs three
        // elements, and a null args[0] is escaped to the text "null".
        ROOM_ID = args[1] == null ? "" : args[1];
        ROOM_OP = args[2] == null ? "add" : args[2];
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                // The request is sent with type "get" even when the operation changes a room.
                return "<iq xmlns=\"jabber:client\" roomName=\"" + xmlEscape(ROOM_NAME) + "\" id=\"" + XmppConnection.SET_CREATE_ROOM + IQ.nextID() + "\" type=\"get\" dowhat='" + xmlEscape(ROOM_OP) + "' roomId='" + xmlEscape(ROOM_ID) + "'>"
                        + "<query xmlns=\"com.pelronor.iq.temproom\" />"
                        + "</iq>";
            }
        };
        XmppConnection.getInstance(browserView).sendPacket(packet);
    }

    /**
     * 添加房间成员
     */
    public void addMemberToRoom(String[] args) {
        // split takes a regex, so the pipe is escaped; "alice|bob" gives two user elements,
        // alice@DOMAIN and bob@DOMAIN, and trailing empty parts are dropped, so "alice|" gives
        // one.
        ROOM_MEMBERS = args[0].split("\\|");
        MEMBER_ID = args[1];
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                String xml = "";
                xml += "<iq xmlns=\"jabber:client\" id=\"" + XmppConnection.SET_ADD_ROOMMEMBER + IQ.nextID() + "\" type=\"set\">";
                xml += "<query xmlns=\"com.pelronor.iq.roommember\" /> ";
                // The room JID is the second argument placed under the conference subdomain of
                // SERVER_DOMAIN.
                xml += "\t<roomJID roomjid=\"" + xmlEscape(MEMBER_ID) + "@conference." + XmppConnection.SERVER_DOMAIN + "\" />  ";
                for (int i = 0; i < ROOM_MEMBERS.length; i++) {
                    xml += "<user jid=\"" + xmlEscape(ROOM_MEMBERS[i]) + "@" + XmppConnection.SERVER_DOMAIN + "\" affiliation=\"member\" />";
                }
                xml += "</iq>";
                return xml;
            }
        };
        XmppConnection.getInstance(browserView).sendPacket(packet);
    }

    /**
     * 设置用户详细信息
     */
    public void setUserDetailInfo(String[] args) {
        String json = args[0];
        // Replaces the whole static map; each JSON key becomes an attribute name, so {"name":"Li"}
        // yields <userinfo name="Li" />.
        userDetailInfo = JSON.parseObject(json, Map.class);
        Packet packet = new Packet() {
            @Override
            public String toXML() {
                String attrStr = "<userinfo ";
                for (Map.Entry<String, String> entry : userDetailInfo.entrySet()) {
                    attrStr += xmlEscape(entry.getKey()) + "=" + "\"" + xmlEscape(entry.getValue()) + "\" ";
                }
                attrStr += "/>";
                String xml = "<iq xmlns=\"jabber:client\" id=\"" + XmppConnection.SET_USERDETAILINFO + IQ.nextID() + "\" type=\"set\">";
                // Reuses the temproom query namespace that operateRoom also sends, with the user
                // attributes in a sibling element.
                xml += "<query xmlns=\"com.pelronor.iq.temproom\" />";
                xml += attrStr;
                xml += "</iq>";
                return xml;
            }
        };
        XmppConnection.getInstance(browserView).sendPacket(packet);
    }

}
