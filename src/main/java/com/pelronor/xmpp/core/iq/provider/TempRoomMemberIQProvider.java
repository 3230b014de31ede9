package com.pelronor.xmpp.core.iq.provider;

/**
 * 添加房间成员的回复 &lt;AddSuccess xmlns="com.pelronor.iq.roommember"&gt;
 */
public class TempRoomMemberIQProvider extends ElementIQProvider {
}
