/*
 * Builds a Smack Message from the text of an XMPP message stanza. The XML is cleaned by
 * XMLUtils.sanitizeXmlPayload, has stray "]]>" escaped, and is parsed into a DOM with a shared
 * factory configured once. The parser then reads the root attributes, the first body element and
 * any delay stamps, and nodeToString keeps the body's child markup as serialized XML text. Any
 * exception on this path makes parseXmlToMessage log the error and return null.
 */
package com.zentaria.f914.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmppMessageParser {

    private static final Logger logger = LoggerFactory.getLogger(XmppMessageParser.class);
    private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
    private static final TransformerFactory TRANSFORMER_FACTORY;
    static {
        DOCUMENT_BUILDER_FACTORY.setNamespaceAware(true);
        // 禁止解析外部实体和外部 DTD
        try {
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DOCUMENT_BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            logger.warn("XML parser does not support disabling external entities", e);
        }
        DOCUMENT_BUILDER_FACTORY.setXIncludeAware(false);
        DOCUMENT_BUILDER_FACTORY.setExpandEntityReferences(false);
        TRANSFORMER_FACTORY = TransformerFactory.newInstance();
    }

    public static Message parseXmlToMessage(String xml) {
        try {
            // A null xml passes through both sanitizing steps as null, and the StringReader
            // constructor then throws; the catch turns this into a null result logged with
            // xmlLength 0.
            xml = sanitizeMessageXml(xml);
            DocumentBuilder builder = DOCUMENT_BUILDER_FACTORY.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xml)));

            Element messageElement = doc.getDocumentElement();
            Message message = new Message();

            // 设置基本属性
            message.setFrom(JidCreate.entityFrom(messageElement.getAttribute("from")));
            message.setTo(JidCreate.entityFrom(messageElement.getAttribute("to")));
            // A missing or empty id gets a random UUID string, so every parsed message has a
            // stanza id; a missing type defaults to chat.
            if(StringUtils.isEmpty(messageElement.getAttribute("id"))){
                UUID uuid = UUID.randomUUID();

                message.setStanzaId(uuid+"");
            }else
                message.setStanzaId(messageElement.getAttribute("id"));
            if(StringUtils.isEmpty(messageElement.getAttribute("type"))){
                message.setType(Message.Type.fromString("chat"));
            }else
                message.setType(Message.Type.fromString(messageElement.getAttribute("type")));
            // 解析 body
            Node bodyNode = messageElement.getElementsByTagName("body").item(0);
            // getElementsByTagName searches all descendants, so the first body in document order
            // is used, not necessarily a direct child.
            if (bodyNode != null) {
                StringBuilder bodyContent = new StringBuilder();
                // Each child is serialized on its own and trimmed, so markup such as a content
                // element stays as XML text; for "a <b>x</b> c" the pieces join as "a<b>x</b>c".
                for (Node child = bodyNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                    bodyContent.append(nodeToString(child));
                }
                message.setBody(bodyContent.toString().trim());
            }

            // 解析 delay 信息（XEP-0203）
            NodeList delayList = messageElement.getElementsByTagNameNS("urn:xmpp:delay", "delay");
            if (delayList.getLength() > 0) {
                Element delayElement = (Element) delayList.item(0);
                String from = delayElement.getAttribute("from");
                String stamp = delayElement.getAttribute("stamp");

                // A missing stamp attribute yields an empty string, which fails to parse and makes
                // the whole message null.
                Instant instant = Instant.from(DateTimeFormatter.ISO_INSTANT.parse(stamp));
                DelayInformation delay = new DelayInformation(Timestamp.from(instant), from, "");
                message.addExtension(delay);
            }

            // 兼容旧版 delay 扩展
            NodeList delayJabber = messageElement.getElementsByTagNameNS("jabber:x:delay", "x");
            // The legacy element is read exactly like the modern one, and addExtension is called
            // once for each form that is present.
            if (delayJabber.getLength() > 0) {
                Element delayElementJabber = (Element) delayJabber.item(0);
                String from = delayElementJabber.getAttribute("from");
                String stamp = delayElementJabber.getAttribute("stamp");

                Instant instant = Instant.from(DateTimeFormatter.ISO_INSTANT.parse(stamp));
                DelayInformation delay = new DelayInformation(Timestamp.from(instant), from, "");
                message.addExtension(delay);
            }

            return message;
        } catch (Exception ex) {
            logger.error("XMPP message parse failed xmlLength={} errorType={}",
                    xml == null ? 0 : xml.length(), ex.getClass().getSimpleName());
            return null;
        }
    }

    private static String sanitizeMessageXml(String xml) {
        // Order matters: sanitizeXmlPayload turns "]]&gt;" back into "]]>", and only this later
        // pass escapes it again outside CDATA, so swapping the calls would undo the escaping.
        xml = escapeCdataEndOutsideCdata(XMLUtils.sanitizeXmlPayload(xml));
        return xml;
    }

    /**
     * Outside a CDATA section, "]]>" is not allowed in XML character data. It is rewritten to
     * "]]&gt;", while the "]]>" that closes a real CDATA section is kept as is. For example,
     * "a]]>b" becomes "a]]&gt;b".
     */
    private static String escapeCdataEndOutsideCdata(String xml) {
        if (xml == null || !xml.contains("]]>")) {
            return xml;
        }
        StringBuilder sanitized = new StringBuilder(xml.length());
        boolean inCdata = false;
        final String cdataStart = "<![CDATA[";
        final String cdataEnd = "]]>";
        for (int i = 0; i < xml.length();) {
            // A CDATA start is recognised only outside a section, and the whole marker is copied
            // at once; inside a section, everything up to the next "]]>" is copied one character
            // at a time.
            if (!inCdata && xml.startsWith(cdataStart, i)) {
                inCdata = true;
                sanitized.append(cdataStart);
                i += cdataStart.length();
            } else if (xml.startsWith(cdataEnd, i)) {
                if (inCdata) {
                    inCdata = false;
                    sanitized.append(cdataEnd);
                } else {
                    sanitized.append("]]&gt;");
                }
                i += cdataEnd.length();
            } else {
                sanitized.append(xml.charAt(i));
                i++;
            }
        }
        return sanitized.toString();
    }

    // 工具方法：将节点转为字符串（用于 body 中嵌套内容）
    private static String nodeToString(Node node) {
        try {
            // A new Transformer is made per call, since a Transformer may not be used by several
            // threads at once; the factory is shared.
            Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
            // Omitting the declaration keeps each fragment from starting with an XML header when
            // the pieces are joined into the body.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString().trim();
        } catch (Exception e) {
            // parseXmlToMessage catches this unchecked exception, so a serialization failure also
            // yields a null message.
            throw new RuntimeException("Failed to convert Node to String", e);
        }
    }
    // Main method for testing
    public static void main(String[] args) throws Exception {

        // The sample stanza has a CDATA section inside its body and both delay forms, so it
        // exercises the body, CDATA and delay branches.
        String xml = "<message id=\"SKjgF-21\" to=\"user001@chat.example/Smack\" type=\"groupchat\" from=\"test020_201004ff-1226-4cb3-9444-aa2e4e9c20ea@conference.chat.example/test020\">\n" +
                "<body><content><TYPE>normal</TYPE><LEVEL>0</LEVEL><MSGID>test020_84a5d614-8a8f-493e-b5e9-b8744ee21ede</MSGID>\n"+
                "<STRING><![CDATA[\\uFF0C\\uFF0C\\uFF0C\\uFF0C\\uFF0C]]></STRING></content></body><active xmlns=\"http://jabber.org/protocol/chatstates\"></active>\n"+
                "<delay xmlns=\"urn:xmpp:delay\" from=\"test020@chat.example/Smack\" stamp=\"2025-06-18T07:52:29.035Z\">\n"+
                "</delay><x xmlns=\"jabber:x:delay\" from=\"test020@chat.example/Smack\" stamp=\"2025-06-18T07:52:29.035Z\"></x></message>";
        Message message = parseXmlToMessage(xml);
        logger.info("From: " + message.getFrom());
        logger.info("To: " + message.getTo());
        logger.info("Type: " + message.getType());
        logger.info("Parsed XMPP message stanzaId={} bodyLength={}", message.getStanzaId(),
                message.getBody() == null ? 0 : message.getBody().length());
        logger.info("Delay: " + message.getExtension(DelayInformation.class));
    }

}
