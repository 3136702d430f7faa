package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Data;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Model class for image messages
 */
@Data
@XmlRootElement(name = "content")
@XmlAccessorType(XmlAccessType.FIELD)
public class MsgImgContent {
    
    @XmlElement(name = "TYPE")
    private String type = "image";
    @XmlElement(name = "LEVEL")
    private int level = 0;
    @XmlElement(name = "BINVAL")
    private String binval;
    @XmlElement(name = "UUID")
    private String uuid;
    @XmlElement(name = "URL")
    private String url;  // URL for animated GIF files
    @XmlElement(name = "RES")
    private int res = 1;  // Sent only for GIF images
    @XmlElement(name = "MSGID")
    private String msgId;
    @XmlElement(name = "SENDID")
    private String sendId;

    @Override
    public String toString() {
        // The string skips url and res, and the BINVAL payload is masked.
        return "ImageContent{" +
                "type='" + type + '\'' +
                ", level=" + level +
                ", binval='" + (binval != null ? "[BASE64_DATA]" : "null") + '\'' +
                ", uuid='" + uuid + '\'' +
                ", msgId='" + msgId + '\'' +
                ", sendId='" + sendId + '\'' +
                '}';
    }

    public MsgImgContent() {
    }

    public MsgImgContent(String binval, String uuid, String msgId) {
        this.binval = binval;
        this.uuid = uuid;
        this.msgId = msgId;
        // The send id starts out equal to the message id, as in the audio model.
        this.sendId = msgId;
    }
    
    /**
     * Generate the XML content string with XML-escaped values.
     * 
     * <content>
     *     <TYPE>image</TYPE>
     *     <LEVEL>0</LEVEL>
     *     <BINVAL>...</BINVAL>
     *     <UUID>...</UUID>
     *     <URL>...</URL>  (Only for GIF file)
     *     <RES>...</RES>  (Only for GIF file)
     *     <MSGID>...</MSGID>
     *     <SENDID>...</SENDID>
     * </content>
     */
    public String toXML() {
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<content>")
                .append("<TYPE>").append(xml(type)).append("</TYPE>")
                .append("<LEVEL>").append(level).append("</LEVEL>")
                .append("<BINVAL>").append(xml(binval)).append("</BINVAL>")
                .append("<UUID>").append(xml(uuid)).append("</UUID>");
        
        // URL and RES are only required for GIF images
        if ("gif".equalsIgnoreCase(type)) {
            xmlBuilder.append("<URL>").append(xml(url)).append("</URL>")
                    .append("<RES>").append(res).append("</RES>");
        }
        
        // MSGID and SENDID come after the optional GIF elements, so the element order matches the
        // layout shown above.
        xmlBuilder.append("<MSGID>").append(xml(msgId)).append("</MSGID>")
                .append("<SENDID>").append(xml(sendId)).append("</SENDID>")
                .append("</content>");
        
        return xmlBuilder.toString();
    }

    private static String xml(String value) {
        // A null field is written as an empty element.
        return StringEscapeUtils.escapeXml11(value == null ? "" : value);
    }
}
