/*
 * Stand-in for later Smack's XEP-0297 forwarded stanza (only Smack 4 has it, and that is not
 * served): <forwarded xmlns="urn:xmpp:forward:0"> with an optional delay and the message.
 */
package org.jivesoftware.smackx.forward;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The Provider reads up to the closing forwarded tag. It parses a delay child through
 * DelayInfoProvider and a message child through PacketParserUtils.parseMessage, and skips other
 * elements. A missing child stays null, and toXML leaves it out.
 */
public class Forwarded implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:forward:0";

    private final DelayInfo delay;
    private final Packet forwardedPacket;

    public Forwarded(DelayInfo delay, Packet forwardedPacket) {
        this.delay = delay;
        this.forwardedPacket = forwardedPacket;
    }

    public String getElementName() {
        return "forwarded";
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        return "<forwarded xmlns=\"" + NAMESPACE + "\">" + (delay == null ? "" : delay.toXML())
                + (forwardedPacket == null ? "" : forwardedPacket.toXML()) + "</forwarded>";
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            DelayInfo delay = null;
            Packet packet = null;
            while (!(parser.next() == XmlPullParser.END_TAG && "forwarded".equals(parser.getName()))) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("delay".equals(parser.getName())) {
                    delay = (DelayInfo) new DelayInfoProvider().parseExtension(parser);
                } else if ("message".equals(parser.getName())) {
                    packet = PacketParserUtils.parseMessage(parser);
                }
            }
            return new Forwarded(delay, packet);
        }
    }
}
