/*
 * Drives XmppPlugin the way the page engine does, against an XMPP server on localhost port 5221,
 * and checks the javascript: callbacks the page receives. Each test starts logged in as alice.
 * Page.await removes the callback it matches, so every await consumes exactly one callback. Where
 * a test logs in a second user with new XMPPService(), it then uses the static
 * XMPPService.xmppConnection as that user's connection. logOut closes both that connection and the
 * plugin's own.
 */
package com.pelronor.xmpp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelronor.xmpp.core.iq.provider.Attrs;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.Page;

/** The uexXmpp functions, through XmppPlugin as the engine calls it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XmppPluginTest {

    private Page page;
    private XmppPlugin plugin;

    @Before
    public void logIn() {
        SmackConfiguration.setLocalSocks5ProxyEnabled(false); // files go in-band, over loopback only
        page = new Page();
        plugin = new XmppPlugin(page.activity, page.view);
        // The connection is closed first, so this login starts from no connection whatever an
        // earlier test left behind.
        plugin.closeConnection(null);
        plugin.login(new String[] {"alice", "alice-pw", "localhost"});
        // Success is reported as code 0 together with the login id and password.
        assertEquals("javascript:uxeXmppCbk.onLogin(0,{loginId:\"alice\",pwd:\"alice-pw\"});",
                page.await("javascript:uxeXmppCbk.onLogin("));
    }

    @After
    public void logOut() {
        plugin.closeConnection(null);
        // Closes the static connection, which a test may have pointed at bob or admin.
        new XMPPService().disConnection();
    }

    @Test
    public void chatMessagesGoBothWays() {
        XMPPService bob = new XMPPService();
        // From here XMPPService.xmppConnection is bob's connection.
        assertTrue(bob.connectionAndLogin("localhost", 5221, "bob", "bob-pw"));
        // The collector is created before alice sends, because a Smack collector only gathers
        // packets that arrive after it exists.
        PacketCollector inbox = XMPPService.xmppConnection.createPacketCollector(new PacketTypeFilter(Message.class));

        // messageBody is Base64 of the text's bytes, and bob receiving the plain text shows that
        // the plugin decodes it.
        plugin.sendMessage(new String[] {"{\"toJID\":\"bob\",\"sendName\":\"Alice\",\"messageBody\":\""
                + Base64.encodeToString("你好 bob".getBytes(), Base64.NO_WRAP) + "\"}"});
        Message received = (Message) inbox.nextResult(5000);
        assertEquals("你好 bob", received.getBody());
        String xml = received.toXML();
        assertTrue(xml, xml.contains("<nick xmlns=\"http://jabber.org/protocol/nick\">Alice</nick>"));
        // The outgoing chat carries sendName as a nick extension, a delay element and a receipt
        // request.
        assertTrue(xml, xml.contains("<delay ") && xml.contains("<request xmlns=\"urn:xmpp:receipts\"/>"));

        Message reply = new Message("alice@localhost", Message.Type.chat);
        reply.setBody("hi alice");
        // The attrs extension reaches the page as a JSON string nested inside the message JSON,
        // hence the escaped quotes checked below.
        reply.addExtension(new Attrs(Collections.singletonMap("fileType", "image")));
        XMPPService.xmppConnection.sendPacket(reply);
        String onMessage = page.await("javascript:uxeXmppCbk.onMessage(");
        // fromJID is bob's full JID, including the AndroidClient resource.
        assertTrue(onMessage, onMessage.contains("\"body\":\"hi alice\"") && onMessage.contains("\"fromJID\":\"bob@localhost/AndroidClient\"")
                && onMessage.contains("\"attrs\":\"{\\\"fileType\\\":\\\"image\\\"}\""));
    }

    /** The argument of the next uxeXmppCbk.name(...) callback, parsed as JSON. */
    private Object callback(String name) {
        String js = page.await("javascript:uxeXmppCbk." + name + "(");
        // Cuts the callback prefix and the trailing ");", two characters:
        // "javascript:uxeXmppCbk.onGetRooms([...]);" leaves "[...]".
        return JSON.parse(js.substring(("javascript:uxeXmppCbk." + name + "(").length(), js.length() - 2));
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Logs bob in on the static connection and returns a collector of the given packet type for
     * his side.
     */
    private static PacketCollector bobLogsIn(Class<?> packetType) {
        assertTrue(new XMPPService().connectionAndLogin("localhost", 5221, "bob", "bob-pw"));
        return XMPPService.xmppConnection.createPacketCollector(new PacketTypeFilter(packetType));
    }

    @Test
    public void wrongPasswordAndClosing() {
        // A second login on a live connection answers with success and not an error.
        plugin.login(new String[] {"alice", "alice-pw", "localhost"}); // already logged in: success, once
        assertTrue(page.await("javascript:uxeXmppCbk.onLogin(").startsWith("javascript:uxeXmppCbk.onLogin(0,"));
        // Calling onLoginCbk directly with no login pending loads an empty URL and no further
        // onLogin.
        XmppCallBack.onLoginCbk(page.view);
        page.run(500);
        assertTrue(page.events.contains("") && !page.events.toString().contains("onLogin("));
        plugin.closeConnection(null);
        // An explicit close reports 1.
        assertEquals("javascript:uxeXmppCbk.onCloseConnection(1);", page.await("javascript:uxeXmppCbk.onCloseConnection("));
        plugin.login(new String[] {"alice", "wrong", "localhost"});
        String failed = page.await("javascript:uxeXmppCbk.onLogin(");
        // A wrong password reports "-1" as a quoted string, unlike the bare 0 of success.
        assertTrue(failed, failed.startsWith("javascript:uxeXmppCbk.onLogin(\"-1\","));
        plugin.login(new String[] {"alice", "alice-pw", "localhost"}); // the password typed again
        assertTrue(page.await("javascript:uxeXmppCbk.onLogin(").startsWith("javascript:uxeXmppCbk.onLogin(0,"));

        plugin.closeConnection(null);
        plugin.login(new String[] {"alice", "alice-pw", "127.0.0.1"}); // this address offers no TLS
        // Bob's failing login to the same address takes Smack's reply timeouts, which gives
        // alice's login time to end before her callback is awaited.
        assertFalse(new XMPPService().connectionAndLogin("127.0.0.1", 5221, "bob", "bob-pw")); // after Smack's reply timeouts
        failed = page.await("javascript:uxeXmppCbk.onLogin(");
        assertFalse(failed, failed.startsWith("javascript:uxeXmppCbk.onLogin(0,"));
    }

    @Test
    public void directory() {
        plugin.getDeptData(null);
        // Callback names are matched exactly as the plugin spells them, onGetUSersData included,
        // and items come in the server's document order.
        JSONArray departments = (JSONArray) callback("onGetDeptData");
        assertEquals(3, departments.size());
        assertEquals("研发部", departments.getJSONObject(1).getString("name"));
        plugin.getUsersData(null);
        JSONObject bob = ((JSONArray) callback("onGetUSersData")).getJSONObject(1);
        // JSONObject equality compares the maps, so attribute order does not matter here.
        assertEquals(JSON.parseObject("{\"deptid\":\"2\",\"loginid\":\"bob\",\"name\":\"Bob Li\"}"), bob);
        plugin.getUserDetailInfo(new String[] {"carol"});
        assertEquals("carol@example.com", ((JSONObject) callback("onGetUserDetailInfo")).getString("email"));
        plugin.getAppListData(null);
        assertEquals("Mail", ((JSONArray) callback("onGetAppListData")).getJSONObject(1).getString("name"));
    }

    @Test
    public void userDetailsAreStored() {
        // The title holds & and <, so it passing through unchanged shows that the stored value is
        // escaped and read back. Success is '0' in single quotes.
        plugin.setUserDetailInfo(new String[] {"{\"title\":\"组长 & <lead>\"}"});
        assertEquals("javascript:uxeXmppCbk.onSetUserDetailInfo('0');", page.await("javascript:uxeXmppCbk.onSetUserDetailInfo("));
        plugin.getUserDetailInfo(new String[] {"alice"});
        assertEquals("组长 & <lead>", ((JSONObject) callback("onGetUserDetailInfo")).getString("title"));
        plugin.setUserDetailInfo(new String[] {"{}"});
        // An empty object is refused with '-1'.
        assertEquals("javascript:uxeXmppCbk.onSetUserDetailInfo('-1');", page.await("javascript:uxeXmppCbk.onSetUserDetailInfo("));
    }

    @Test
    public void roomsAndGroupMessages() {
        plugin.operateRoom(new String[] {"Team", null, "add"});
        // The room reply reaches the page as a JSON string holding XML, and the regex takes the
        // roomid attribute from it.
        Matcher room = Pattern.compile("roomid=\"(\\d+)\"").matcher((String) callback("onOperateRoom"));
        assertTrue(room.find());
        String id = room.group(1);
        // Members are joined by "|", and the reply's count attribute gives how many were added.
        plugin.addMemberToRoom(new String[] {"bob|carol", id});
        assertTrue(((String) callback("onAddRoomMember")).contains("count=\"2\""));
        plugin.getRooms(null);
        JSONArray rooms = (JSONArray) callback("onGetRooms");
        JSONObject team = rooms.getJSONObject(rooms.size() - 1);
        // The new room is the last one listed, and its members are alice followed by the two
        // added.
        assertEquals("Team/alice|bob|carol", team.getString("name") + "/" + team.getString("members"));

        PacketCollector bobInbox = bobLogsIn(Message.class);
        plugin.sendMessage(new String[] {"{\"chatType\":\"groupchat\",\"groupId\":\"" + id + "\",\"membersId\":\"bob,carol\","
                + "\"roomName\":\"R&D\",\"sendName\":\"Alice & Co\",\"messageBody\":\"" + base64("大家好 ]]> <3") + "\"}"});
        plugin.roomAddUser(new String[] {"{\"chatType\":\"groupchat\",\"groupId\":\"" + id + "\",\"join\":\"dave\","
                + "\"joinName\":\"Dave\",\"sendName\":\"Alice\",\"messageBody\":\"" + base64("dave joined") + "\"}"});
        Message toBob = (Message) bobInbox.nextResult(5000);
        // Bob gets the group message as type groupchat, with the room id as its packet id.
        assertEquals(Message.Type.groupchat + " " + id + " 大家好 ]]> <3", toBob.getType() + " " + toBob.getPacketID() + " " + toBob.getBody());
        assertEquals("dave joined", ((Message) bobInbox.nextResult(5000)).getBody());

        Message fromBob = new Message(id + "@broadcast.localhost", Message.Type.groupchat);
        fromBob.setPacketID(id);
        fromBob.setBody("hello team");
        XMPPService.xmppConnection.sendPacket(fromBob);
        JSONObject onMessage = (JSONObject) callback("onMessage");
        assertEquals("groupchat " + id + " hello team", onMessage.get("type") + " " + onMessage.get("groupId") + " " + onMessage.get("body"));

        // Deleting a room id that does not exist gives an error reply containing bad-request.
        plugin.operateRoom(new String[] {"Team", "999", "del"});
        assertTrue(((String) callback("onOperateRoom")).contains("bad-request"));
    }

    @Test
    public void presenceAndOnlineStatus() {
        PacketCollector bobSees = bobLogsIn(Presence.class);
        XMPPService bob = new XMPPService();
        // Index i is the presence code bob sets, and the entry is the status the page shows; codes
        // 4 and 5 both show "unline".
        String[] shown = {"", "chat", "dnd", "away", "unline", "unline"};
        for (int code = 0; code < shown.length; code++) {
            bob.setPresence(code);
            // Callbacks for other statuses are consumed until the one for this code arrives.
            while (!page.await("javascript:uxeXmppCbk.onOnlineStatusChange(").equals(
                    "javascript:uxeXmppCbk.onOnlineStatusChange(\"bob\",\"" + shown[code] + "\");")) {
            }
        }
        XmppConnection connection = XmppConnection.getInstance(page.view);
        // IsUserOnLine gives 1 for alice, 2 for bob after the loop, and 0 for a user never seen.
        assertEquals("alice 1, bob 2, nobody 0", "alice " + connection.IsUserOnLine("alice")
                + ", bob " + connection.IsUserOnLine("bob") + ", nobody " + connection.IsUserOnLine("nobody"));

        plugin.setOnlineStatus(null);
        Presence presence;
        do {
            presence = (Presence) bobSees.nextResult(5000);
        } while (!presence.getFrom().startsWith("alice@localhost/"));
        assertTrue(presence.isAvailable());
    }

    @Test
    public void pushAndLostConnection() {
        assertTrue(new XMPPService().connectionAndLogin("localhost", 5221, "admin", "admin-pw"));
        // Sent from admin, a message to localhost/announce/online reaches alice's page as onPush.
        Message push = new Message("localhost/announce/online");
        push.setBody("今晚停电");
        XMPPService.xmppConnection.sendPacket(push);
        assertEquals("今晚停电", ((JSONObject) callback("onPush")).getString("body"));

        new XMPPService().disConnection();
        assertTrue(new XMPPService().connectionAndLogin("localhost", 5221, "alice", "alice-pw"));
        // Logging alice in on a second connection makes the plugin report 2, not the 1 of an
        // explicit close.
        assertEquals("javascript:uxeXmppCbk.onCloseConnection(2);", page.await("javascript:uxeXmppCbk.onCloseConnection("));
    }

    @Test
    public void fileToAnotherClient() throws Exception {
        // Bob must be online so the file can be sent to his full JID.
        bobLogsIn(Message.class);
        File sent = new File("target/file-to-bob.txt");
        File received = new File("target/file-from-alice.txt");
        Files.write(sent.toPath(), "report 2026".getBytes());
        // An earlier run's file is deleted, so the length check below waits for this transfer.
        received.delete();
        new FileTransferManager(XMPPService.xmppConnection).addFileTransferListener(request -> {
            try {
                request.accept().recieveFile(received);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        XmppConnection.getInstance(page.view).sendFile("bob@localhost/AndroidClient", sent.getPath());
        // Polls up to 100 times at 100 ms each, about 10 seconds, running the main looper until
        // the received file is as long as the sent one.
        for (int i = 0; i < 100 && received.length() < sent.length(); i++) {
            page.run(100);
        }
        assertEquals("report 2026", new String(Files.readAllBytes(received.toPath())));
    }
}
