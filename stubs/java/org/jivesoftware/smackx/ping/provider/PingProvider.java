/*
 * Stand-in for later Smack's XEP-0199 ping provider (only Smack 4 has it, and that is not served):
 * parses <ping xmlns="urn:xmpp:ping"/> into a ping IQ.
 */
package org.jivesoftware.smackx.ping.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        parser.next(); // the element is empty: on to its end tag
        return new IQ() {
            @Override
            public String getChildElementXML() {
                return "<ping xmlns=\"urn:xmpp:ping\"/>";
            }
        };
    }
}
