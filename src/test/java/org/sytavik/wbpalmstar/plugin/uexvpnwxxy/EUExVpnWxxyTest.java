/*
 * Tests EUExVpnWxxy against the VpnStateService that Page binds, using a ServerSocket on a local
 * port as the gateway. The tests check the exact order of toasts and javascript callbacks the page
 * receives. JUnit makes a new instance for each test, so each test has its own gateway socket,
 * which closeGateway closes.
 */
package org.sytavik.wbpalmstar.plugin.uexvpnwxxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.Page;

/** The uexVpnWxxy functions, through EUExVpnWxxy created as the engine creates it, on a local gateway. */
@RunWith(RobolectricTestRunner.class)
public class EUExVpnWxxyTest {

    private final ServerSocket gateway;
    private Page page;
    private EUExVpnWxxy vpn;

    public EUExVpnWxxyTest() throws Exception {
        // Port 0 lets the system pick a free port. Connecting to it succeeds through the listen
        // backlog even though accept is never called.
        gateway = new ServerSocket(0);
    }

    @Before
    public void openPage() {
        page = new Page();
        page.prepareVpn();
        vpn = new EUExVpnWxxy(page.activity, page.view);
        // The looper is run so the service bind completes, and the events from setup are then
        // cleared, so tests see only their own.
        page.run(0);
        page.events.clear();
    }

    @After
    public void closeGateway() throws Exception {
        gateway.close();
    }

    private String[] args(int port) {
        // The four arguments are gateway address, port, user name and password.
        return new String[] {"127.0.0.1", String.valueOf(port), "vpn_user", "secret"};
    }

    @Test
    public void connectAndDisconnect() {
        vpn.connect(args(gateway.getLocalPort()));
        page.run(1000);
        // A successful connect shows two toasts and then the connected callback, with nothing else
        // in between.
        assertEquals(Arrays.asList("toast 连接中", "toast 已连接", "javascript:if(uexVpnWxxy.connected){uexVpnWxxy.connected(0,'0')}"), page.events);
        page.events.clear();
        // A single empty-string argument is accepted by disConnect.
        vpn.disConnect(new String[] {""});
        page.run(200);
        // Disconnecting reports disconnected first, then disabled.
        assertEquals(Arrays.asList("toast 断开连接中", "javascript:if(uexVpnWxxy.disconnected){uexVpnWxxy.disconnected(0,'0')}",
                "javascript:if(uexVpnWxxy.disabled){uexVpnWxxy.disabled(0,'0')}"), page.events);
    }

    @Test
    public void closedGatewayShowsOnlyItsError() throws Exception {
        int port = gateway.getLocalPort();
        // With the port closed the connection is refused, so only the first toast and the error
        // toast appear, with no callback.
        gateway.close();
        vpn.connect(args(port));
        page.run(1000);
        assertEquals(Arrays.asList("toast 连接中", "toast 网关不可达"), page.events);
    }

    @Test
    public void badArguments() {
        vpn.connect(null);
        vpn.disConnect(new String[0]);
        vpn.connect(new String[] {"127.0.0.1", "443"});
        page.run(200);
        // The three bad calls together give exactly two error callbacks and no toasts.
        assertEquals(Arrays.asList("javascript:errorCallback(0,0,'error params!');", "javascript:errorCallback(0,0,'error params!');"), page.events);
    }

    @Test
    public void connectWithoutTheServiceDoesNothing() {
        // Disconnecting the first bound connection leaves the plugin without the service, after
        // which connect produces no events.
        shadowOf(page.activity.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        vpn.connect(args(gateway.getLocalPort()));
        page.run(200);
        assertTrue(page.events.toString(), page.events.isEmpty());
    }

    @Test
    public void stoppedActivityGetsNoState() {
        // While the activity is stopped, state changes reach the page as nothing.
        vpn.onActivityStop(page.activity);
        vpn.connect(args(gateway.getLocalPort()));
        page.run(1000);
        assertTrue(page.events.toString(), page.events.isEmpty());
        vpn.onActivityStart();
        page.run(0);
        // On start the current state, connected, is reported once.
        assertEquals(Arrays.asList("toast 已连接", "javascript:if(uexVpnWxxy.connected){uexVpnWxxy.connected(0,'0')}"), page.events);
        vpn.onActivityDestroy(page.activity);
        // Destroying the activity unbinds exactly one service connection.
        assertEquals(1, shadowOf(page.activity.getApplication()).getUnboundServiceConnections().size());
    }
}
