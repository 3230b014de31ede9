/*
 * Stand-in for later Smack's XEP-0280 message carbon (only Smack 4 has it, and that is not served):
 * <sent/> or <received xmlns="urn:xmpp:carbons:2"> around a forwarded message.
 */
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.forward.Forwarded;
import org.xmlpull.v1.XmlPullParser;

/**
 * The Provider takes the direction from the current element's name, so valueOf throws for any name
 * but received or sent. It reads to that element's end tag, and leaves forwarded null if no
 * forwarded child appears.
 */
public class Carbon implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:carbons:2";

    public enum Direction { received, sent }

    private final Direction direction;
    private final Forwarded forwarded;

    public Carbon(Direction direction, Forwarded forwarded) {
        this.direction = direction;
        this.forwarded = forwarded;
    }

    public String getElementName() {
        return direction.name();
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        return "<" + direction + " xmlns=\"" + NAMESPACE + "\">" + (forwarded == null ? "" : forwarded.toXML())
                + "</" + direction + ">";
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            Direction direction = Direction.valueOf(parser.getName());
            Forwarded forwarded = null;
            while (!(parser.next() == XmlPullParser.END_TAG && direction.name().equals(parser.getName()))) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "forwarded".equals(parser.getName())) {
                    forwarded = (Forwarded) new Forwarded.Provider().parseExtension(parser);
                }
            }
            return new Carbon(direction, forwarded);
        }
    }
}
