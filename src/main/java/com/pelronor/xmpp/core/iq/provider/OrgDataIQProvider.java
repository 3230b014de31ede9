package com.pelronor.xmpp.core.iq.provider;

/**
 * 部门列表 &lt;groups xmlns="com.pelronor.iq.orgdata"&gt;
 */
public class OrgDataIQProvider extends ListIQProvider {
}
