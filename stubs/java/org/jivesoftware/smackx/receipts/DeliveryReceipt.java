/*
 * Stand-in for later Smack's XEP-0184 delivery receipt (only Smack 4 has it, and that is not
 * served): <received xmlns="urn:xmpp:receipts" id="..."/>.
 */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceipt implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:receipts";

    private final String id;

    public DeliveryReceipt(String id) {
        this.id = id;
    }

    public String getElementName() {
        return "received";
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        return "<received xmlns=\"" + NAMESPACE + "\" id=\"" + StringUtils.escapeForXML(id) + "\"/>";
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            DeliveryReceipt receipt = new DeliveryReceipt(parser.getAttributeValue("", "id"));
            parser.next(); // the element is empty: on to its end tag
            return receipt;
        }
    }
}
