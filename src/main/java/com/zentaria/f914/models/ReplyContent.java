/*
 * Models a reply's link data (type, message key, reply-to and room) as a JAXB-bindable "content"
 * element. It also builds the same shape by hand in toXml, so the XML can be produced without a
 * marshaller. JAXB maps the fields directly, while the hand-built writer skips any field that is
 * empty or whitespace.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "content")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReplyContent {
    @XmlElement(name = "TYPE")
    private String type;

    @XmlElement(name = "MSGKEY")
    private String msgKey;

    @XmlElement(name = "REPLYTO")
    private String replyTo;

    @XmlElement(name = "ROOM")
    private String room;

    /**
     * The no-argument constructor is needed by JAXB to instantiate the class while unmarshalling.
     */
    public ReplyContent() {}

    public ReplyContent(String type, String msgKey, String replyTo, String room) {
        this.type = type;
        this.msgKey = msgKey;
        this.replyTo = replyTo;
        this.room = room;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMsgKey() {
        return msgKey;
    }

    public void setMsgKey(String msgKey) {
        this.msgKey = msgKey;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    // Only non-blank fields are written; values are XML-escaped.
    public String toXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<content>");

        // Each element is emitted only when its value passes this check. For example, type "reply"
        // with all other fields null gives "<content><TYPE>reply</TYPE></content>", and all-blank
        // fields give "<content></content>".
        if (StringUtils.isNotBlank(type)) {
            xml.append("<TYPE>").append(StringEscapeUtils.escapeXml10(type)).append("</TYPE>");
        }
        if (StringUtils.isNotBlank(msgKey)) {
            xml.append("<MSGKEY>").append(StringEscapeUtils.escapeXml10(msgKey)).append("</MSGKEY>");
        }
        if (StringUtils.isNotBlank(replyTo)) {
            xml.append("<REPLYTO>").append(StringEscapeUtils.escapeXml10(replyTo)).append("</REPLYTO>");
        }
        if (StringUtils.isNotBlank(room)) {
            xml.append("<ROOM>").append(StringEscapeUtils.escapeXml10(room)).append("</ROOM>");
        }

        xml.append("</content>");
        return xml.toString();
    }

    /**
     * Unlike toXml, values are printed raw and unescaped, and null fields appear as the text null.
     */
    @Override
    public String toString() {
        return "ReplyContent{" +
                "type='" + type + '\'' +
                ", msgKey='" + msgKey + '\'' +
                ", replyTo='" + replyTo + '\'' +
                ", room='" + room + '\'' +
                '}';
    }
}
