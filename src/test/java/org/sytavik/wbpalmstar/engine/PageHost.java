package org.sytavik.wbpalmstar.engine;

import com.alibaba.fastjson.JSON;
import com.pelronor.xmpp.core.XmppPlugin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexvpnwxxy.EUExVpnWxxy;

/**
 * Does the engine's part for a page: starts EBrowserActivity with its EBrowserView, creates the
 * plug-ins as the engine does, and makes the page's calls from the file that -Dpage names, one a
 * line ("uexXmpp.login ["alice","alice-pw","localhost"]", "wait 2", "# a comment"), as the
 * engine's JavaScript bridge does. Prints, in order, every callback that reaches the page and
 * every toast shown. Not part of the test run: started by -Dtest=PageHost (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class PageHost {

    @Test
    public void run() throws Exception {
        Page page = new Page();
        page.prepareVpn();
        Map<String, EUExBase> plugins = new HashMap<String, EUExBase>();
        plugins.put("uexXmpp", new XmppPlugin(page.activity, page.view));
        plugins.put("uexVpnWxxy", new EUExVpnWxxy(page.activity, page.view));
        // This lets the VPN service binding and any startup callbacks arrive and be printed before
        // the script's first line.
        page.run(0);
        print(page);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            // The line splits into at most two parts: the call name and its JSON argument array.
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].equals("wait")) {
                // Seconds may be fractional: "wait 0.5" runs the looper for 500 ms.
                page.run((long) (Double.parseDouble(call[1]) * 1000));
            } else if (!call[0].isEmpty() && !call[0].startsWith("#")) {
                System.out.println("page calls " + line.trim());
                String[] name = call[0].split("\\.");
                // A call written without an argument list passes null.
                String[] args = call.length < 2 ? null : JSON.parseArray(call[1], String.class).toArray(new String[0]);
                // Only uexXmpp and uexVpnWxxy are registered.
                EUExBase plugin = plugins.get(name[0]);
                // The cast to Object passes args as the single String[] parameter instead of
                // spreading it as varargs.
                plugin.getClass().getMethod(name[1], String[].class).invoke(plugin, (Object) args);
                // Running the looper once lets callbacks posted by the call show up in the print
                // below.
                page.run(0);
            }
            print(page);
        }
    }

    private static void print(Page page) {
        while (!page.events.isEmpty()) {
            System.out.println("page gets  " + page.events.remove(0));
        }
    }
}
