/*
 * Stand-in for later Smack's XEP-0184 receipt request (only Smack 4 has it, and that is not
 * served): <request xmlns="urn:xmpp:receipts"/>.
 */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptRequest implements PacketExtension {

    public String getElementName() {
        return "request";
    }

    public String getNamespace() {
        return DeliveryReceipt.NAMESPACE;
    }

    public String toXML() {
        return "<request xmlns=\"" + DeliveryReceipt.NAMESPACE + "\"/>";
    }

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            parser.next(); // the element is empty: on to its end tag
            return new DeliveryReceiptRequest();
        }
    }
}
