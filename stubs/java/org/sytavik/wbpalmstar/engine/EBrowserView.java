/*
 * Stand-in for the wbpalmstar engine's page view (the engine itself is not part of this project):
 * a WebView into which the plug-ins load their javascript: callbacks.
 */
package org.sytavik.wbpalmstar.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public class EBrowserView extends WebView {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public EBrowserView(Context context) {
        super(context);
    }

    /** Loads the uri (a javascript: callback) into the page, on the main thread. */
    public void addUriTask(final String uri) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadUrl(uri);
            }
        });
    }
}
