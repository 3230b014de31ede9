package com.pelronor.xmpp.core.iq.provider;

/**
 * 用户列表 &lt;users xmlns="com.pelronor.iq.orgdata"&gt;
 */
public class UserDataIQProvider extends ListIQProvider {
}
