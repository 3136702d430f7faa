package com.zentaria.f914.util;

import com.zentaria.f914.models.MUCNotification;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses a group notify body: {@code <content><TYPE>notify</TYPE><ACTION/><ROOM/><DESCRIPTION/>
 * <DOMAIN/><SUBJECT/><NICKNAME/><MEMBERS>..</MEMBERS><MEMBERS2>..</MEMBERS2></content>}, raw or
 * entity-escaped. Member fields are read from child elements or attributes, in any case.
 */
public final class MUCNotificationParser {

    private MUCNotificationParser() {
    }

    /** @throws Exception when the body is not a well-formed content element */
    public static MUCNotification parse(String body) throws Exception {
        String xml = XMLUtils.sanitizeXmlPayload(StringUtils.defaultString(body));
        // Unescapes only when no raw content tag exists, so a raw body whose text holds entities
        // is not decoded twice.
        if (!xml.contains("<content") && xml.contains("&lt;content")) {
            xml = StringEscapeUtils.unescapeXml(xml);
        }
        // Cuts from the first "<content" to the last "</content>" so text around the element never
        // reaches the parser; a missing or reversed pair throws.
        int start = xml.indexOf("<content");
        int end = xml.lastIndexOf("</content>");
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("Notify body has no content element");
        }
        Element root = newBuilder().parse(new InputSource(new StringReader(
                xml.substring(start, end + "</content>".length())))).getDocumentElement();

        MUCNotification notification = new MUCNotification();
        notification.setType(text(root, "TYPE"));
        notification.setAction(text(root, "ACTION"));
        notification.setRoom(text(root, "ROOM"));
        // Some bodies carry the text in STRING; DESCRIPTION wins whenever it is non-empty.
        notification.setDescription(StringUtils.defaultIfEmpty(text(root, "DESCRIPTION"), text(root, "STRING")));
        notification.setDOMAIN(text(root, "DOMAIN"));
        notification.setSUBJECT(text(root, "SUBJECT"));
        notification.setNICKNAME(text(root, "NICKNAME"));
        for (Element item : items(root, "MEMBERS")) {
            notification.getMembers().add(new MUCNotification.Member(
                    field(item, "jid"), field(item, "nickname"), field(item, "username")));
        }
        for (Element item : items(root, "MEMBERS2")) {
            notification.getMembers2().add(new MUCNotification.Member2(
                    field(item, "userId"), field(item, "nickname"), field(item, "avatarPath"), field(item, "jid")));
        }
        return notification;
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A body containing any DOCTYPE makes parse throw; external DTDs are not fetched and
        // entity references are not expanded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    /** Text of the first direct child with that name (any case), or null. */
    private static String text(Element parent, String name) {
        Element child = child(parent, name);
        // getTextContent joins the text of all descendants, not just the direct text.
        return child == null ? null : child.getTextContent().trim();
    }

    private static Element child(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only direct children are searched, names compared ignoring case; the first match
            // wins and later duplicates are ignored.
            if (node instanceof Element && node.getNodeName().equalsIgnoreCase(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    private static List<Element> items(Element root, String listName) {
        List<Element> result = new ArrayList<>();
        Element list = child(root, listName);
        if (list == null) {
            return result;
        }
        NodeList nodes = list.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Whitespace text between items is skipped; every element child counts as one member,
            // whatever its tag name.
            if (nodes.item(i) instanceof Element) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static String field(Element item, String name) {
        // An attribute wins over a child element of the same name; a field absent from both gives
        // "", never null.
        for (int i = 0; i < item.getAttributes().getLength(); i++) {
            Node attribute = item.getAttributes().item(i);
            if (attribute.getNodeName().equalsIgnoreCase(name)) {
                return attribute.getNodeValue().trim();
            }
        }
        String value = text(item, name);
        return value == null ? "" : value;
    }
}
