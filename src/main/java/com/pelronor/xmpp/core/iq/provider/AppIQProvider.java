package com.pelronor.xmpp.core.iq.provider;

/**
 * 应用列表 &lt;apps xmlns="com.pelronor.iq.mobileapp"&gt;
 */
public class AppIQProvider extends ListIQProvider {
}
