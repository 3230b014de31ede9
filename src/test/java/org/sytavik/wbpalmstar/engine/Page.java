package org.sytavik.wbpalmstar.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.Toast;

import com.vsg.vpn.logic.VpnStateService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The page as the engine shows it: EBrowserActivity with its EBrowserView, which records every
 * javascript: callback loaded into it, and every toast shown, in order.
 */
public class Page {

    /**
     * setup() takes the activity through create, start and resume.
     */
    public final EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
    /**
     * The list is copy-on-write because callbacks can arrive from other threads while await
     * iterates over it and removes from it.
     */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    public final EBrowserView view = new EBrowserView(activity) {
        @Override
        public void loadUrl(String url) {
            // Toasts are collected first, so a toast shown before a callback is listed before it.
            takeToasts();
            events.add(url);
        }
    };
    /**
     * This counts the shown toasts already copied into events.
     */
    private int toasts;

    public Page() {
        activity.setContentView(view);
    }

    /**
     * Does Android's part for the VPN plug-in: bindService hands over the binder of a running
     * VpnStateService, and VpnService.prepare answers that the user has granted the VPN.
     */
    public void prepareVpn() {
        // A null prepare result means no consent dialog is needed, as VpnService.prepare returns
        // null once the user has agreed.
        ShadowVpnService.setPrepareResult(null);
        VpnStateService service = Robolectric.buildService(VpnStateService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, VpnStateService.class), service.onBind(null));
    }

    /** Keeps the main looper running for the given time, collecting toasts. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do/while makes run(0) still idle the looper once.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            takeToasts();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void takeToasts() {
        List<Toast> shown = shadowOf(activity.getApplication()).getShownToasts();
        while (toasts < shown.size()) {
            events.add("toast " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts++)), "text"));
        }
    }

    /** Runs the main looper until an event that starts with prefix comes, and takes it. */
    public String await(String prefix) {
        // 500 passes of run(0), each sleeping 20 ms, allow roughly 10 s before failing.
        for (int i = 0; i < 500; i++) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    // Only the first match is removed; other events stay for later awaits.
                    events.remove(event);
                    return event;
                }
            }
            run(0);
        }
        throw new AssertionError("no " + prefix + " among " + events);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
