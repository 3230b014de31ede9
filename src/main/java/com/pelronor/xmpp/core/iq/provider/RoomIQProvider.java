package com.pelronor.xmpp.core.iq.provider;

/**
 * 房间列表 &lt;customgroups xmlns="com.pelronor.iq.getcustomgroups"&gt;
 */
public class RoomIQProvider extends ListIQProvider {
}
