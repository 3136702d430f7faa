package com.zentaria.f914.IQ;

import java.io.IOException;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

/**
 * Parses offline replies: every item element, at any depth, gives one Item from its node, jid,
 * action and date attributes, and its content: the stored message stanza, either as escaped text
 * or as a child element.
 */
public class OfflineXmlIQProvider extends IQProvider<OfflineMessageRequestCustomer> {

    @Override
    public OfflineMessageRequestCustomer parse(XmlPullParser parser, int initialDepth, XmlEnvironment xmlEnvironment)
            throws XmlPullParserException, IOException {
        OfflineMessageRequestCustomer result = new OfflineMessageRequestCustomer();
        // Item elements are matched by name at any depth. The loop ends at the end tag at
        // initialDepth or at end of document, so a truncated stream still returns the items read
        // so far.
        while (true) {
            XmlPullParser.Event event = parser.next();
            if (event == XmlPullParser.Event.START_ELEMENT && "item".equals(parser.getName())) {
                String node = parser.getAttributeValue("", "node");
                String jid = parser.getAttributeValue("", "jid");
                String action = parser.getAttributeValue("", "action");
                String date = parser.getAttributeValue("", "date");
                // Attributes are read before parseItemContent moves the parser past the item. An
                // absent attribute gives null.
                result.addItem(new OfflineMessageRequestCustomer.Item(node, jid, action, date, parseItemContent(parser)));
            } else if (event == XmlPullParser.Event.END_ELEMENT && parser.getDepth() == initialDepth) {
                return result;
            } else if (event == XmlPullParser.Event.END_DOCUMENT) {
                return result;
            }
        }
    }

    /**
     * Text content is returned unescaped (the stored stanza as text); a child element is returned
     * as its XML.
     */
    private static String parseItemContent(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Depth of the item's own start tag. Its matching end tag is reported at this same depth.
        int itemDepth = parser.getDepth();
        StringBuilder content = new StringBuilder();
        while (true) {
            XmlPullParser.Event event = parser.next();
            if (event == XmlPullParser.Event.TEXT_CHARACTERS) {
                content.append(parser.getText());
            } else if (event == XmlPullParser.Event.START_ELEMENT) {
                // parseElement consumes the whole child up to its own end tag, so the child's
                // nested end tags never reach the depth check below.
                content.append(PacketParserUtils.parseElement(parser));
            } else if (event == XmlPullParser.Event.END_ELEMENT && parser.getDepth() == itemDepth) {
                return content.toString();
            } else if (event == XmlPullParser.Event.END_DOCUMENT) {
                return content.toString();
            }
        }
    }
}
