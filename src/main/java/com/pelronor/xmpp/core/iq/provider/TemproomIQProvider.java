package com.pelronor.xmpp.core.iq.provider;

/**
 * 创建或修改房间的回复 &lt;temproom xmlns="com.pelronor.iq.temproom"&gt;
 */
public class TemproomIQProvider extends ElementIQProvider {
}
