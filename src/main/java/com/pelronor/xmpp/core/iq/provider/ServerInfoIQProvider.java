package com.pelronor.xmpp.core.iq.provider;

/**
 * 服务器信息 &lt;whatsyourname xmlns="urn:ietf:params:xml:ns:xmpp-session"&gt;
 */
public class ServerInfoIQProvider extends ElementIQProvider {
}
