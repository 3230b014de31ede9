/*
 * Login callback that queues a URI task on the given browser view.
 */
package com.pelronor.xmpp.core;

import org.sytavik.wbpalmstar.engine.EBrowserView;

public class XmppCallBack {

    public static void onLoginCbk(EBrowserView bv) {
        bv.addUriTask("");
    }

}
