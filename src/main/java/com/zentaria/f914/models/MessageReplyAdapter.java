/*
 * Converts MessageContent to and from the plain string JAXB stores in messageContent. marshal
 * delegates to MessageContent.toXml, and unmarshal pulls each known tag's text out of the string
 * by index search rather than XML parsing.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class MessageReplyAdapter extends XmlAdapter<String, MessageReply.MessageContent> {

    @Override
    public MessageReply.MessageContent unmarshal(String cdata) throws Exception {
        MessageReply.MessageContent content = new MessageReply.MessageContent();

        content.setType(extractTagValue(cdata, "TYPE"));
        content.setMsgKey(extractTagValue(cdata, "MSGKEY"));
        content.setReplyTo(extractTagValue(cdata, "REPLYTO"));
        content.setRoom(extractTagValue(cdata, "ROOM"));

        return content;
    }

    @Override
    public String marshal(MessageReply.MessageContent content) throws Exception {
        return content.toXml();
    }

    private String extractTagValue(String xml, String tagName) {
        int start = xml.indexOf("<" + tagName + ">");
        if (start == -1) {
            return "";
        }
        // Moves start past the opening tag: for TYPE, 4 + 2 covers the name and both angle
        // brackets, so start lands on the value's first character.
        start += tagName.length() + 2;

        int end = xml.indexOf("</" + tagName + ">", start);
        // An empty element (end equal to start) or a missing closing tag yields the same empty
        // string as a missing opening tag; only the first occurrence of a tag is read.
        if (end > start) {
            return xml.substring(start, end);
        }
        return "";
    }
}
