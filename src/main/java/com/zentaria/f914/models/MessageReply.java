/*
 * Holds a reply message and turns it into XML in two ways: JAXB maps the fields of MessageReply to
 * the messageInfo element and passes content through MessageReplyAdapter, while toXml builds the
 * same layout by hand. The nested MessageContent carries the reply's key, its target and an
 * optional room. It renders itself as a content fragment that both paths embed inside
 * messageContent. isGroupChat reads the room to tell a group reply from a direct one.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

@XmlRootElement(name = "messageInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageReply {

    /**
     * The adapter converts content to and from a flat string, so this element's text is the
     * fragment that MessageContent.toXml produces.
     */
    @XmlElement(name = "messageContent")
    @XmlJavaTypeAdapter(MessageReplyAdapter.class)
    private MessageContent content;

    @XmlElement(name = "userName")
    private String userName;

    @XmlElement(name = "messageTo")
    private String to;

    @XmlElement(name = "messageFrom")
    private String from;

    /**
     * True only when a room is set and not empty; a reply read by the adapter without a ROOM tag
     * gets an empty room and so counts as direct.
     */
    public boolean isGroupChat() {
        return content != null && content.getRoom() != null && !content.getRoom().isEmpty();
    }

    /**
     * content must be set before this is called, as content.toXml() runs without a null check; the
     * three string fields are escaped for XML 1.1.
     */
    public String toXml() {
        StringBuilder xml = new StringBuilder();
        // The content string is appended unescaped, so one holding "]]>" changes the document's
        // structure; a null field prints as "null".
        xml.append("<messageInfo>")
           .append("<messageContent><![CDATA[")
           .append(content.toXml())
           .append("]]></messageContent>")
           .append("<userName>").append(StringEscapeUtils.escapeXml11(userName)).append("</userName>")
           .append("<messageTo>").append(StringEscapeUtils.escapeXml11(to)).append("</messageTo>")
           .append("<messageFrom>").append(StringEscapeUtils.escapeXml11(from)).append("</messageFrom>")
           .append("</messageInfo>");
        return xml.toString();
    }

    public static class MessageContent {
        private String type;
        private String msgKey;
        private String replyTo;
        private String room;

        public String toXml() {
            StringBuilder xml = new StringBuilder();
            // TYPE is written as the literal reply rather than taken from the type field, while
            // MSGKEY and REPLYTO go in raw, e.g. msgKey a1 and replyTo b2 give
            // <content><TYPE>reply</TYPE><MSGKEY>a1</MSGKEY><REPLYTO>b2</REPLYTO></content>.
            xml.append("<content>")
               .append("<TYPE>reply</TYPE>")
               .append("<MSGKEY>").append(msgKey).append("</MSGKEY>")
               .append("<REPLYTO>").append(replyTo).append("</REPLYTO>");

            // A null, empty or whitespace-only room leaves the ROOM element out entirely.
            if (StringUtils.isNotBlank(room)) {
                xml.append("<ROOM>").append(room).append("</ROOM>");
            }

            xml.append("</content>");
            return xml.toString();
        }

        @XmlElement(name = "TYPE")
        public String getType() {
            return type;
        }

        // The type of a reply is always "reply", whatever value is passed in.
        public void setType(String type) {
            this.type = "reply";
        }

        @XmlElement(name = "MSGKEY")
        public String getMsgKey() {
            return msgKey;
        }

        public void setMsgKey(String msgKey) {
            this.msgKey = msgKey;
        }

        @XmlElement(name = "REPLYTO")
        public String getReplyTo() {
            return replyTo;
        }

        public void setReplyTo(String replyTo) {
            this.replyTo = replyTo;
        }

        @XmlElement(name = "ROOM")
        public String getRoom() {
            return room;
        }

        public void setRoom(String room) {
            this.room = room;
        }
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
