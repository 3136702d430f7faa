/*
 * Holds a video message's payload fields, mapped by JAXB to a "content" element, and moves them to
 * and from text. toXML writes the fields with XML escaping. getVideoMsgContent reads them back
 * from a chat message body, unescaping &lt; and &gt; and then running a regex lookup per tag
 * through getValueFromXml. During parsing a bare UUID is turned into an absolute address on a
 * fixed media host, so parsed instances hold a full URL in uuid. toString masks the base64
 * payload.
 */
package com.zentaria.f914.models;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;

/**
 * <metaInfo>
 * <content>
 * <TYPE>video</TYPE >
 * <LEVEL>0</LEVEL>
 * <BINVAL>BASE64加密值</BINVAL>
 * <UUID>视频uuid</UUID>
 * <MSGID>消息id</MSGID>
 * <FILESIZE>视频大小</FILESIZE>
 * </content>
 * <metaInfo>
 */
@Data
@XmlRootElement(name = "content")
@XmlAccessorType(XmlAccessType.FIELD)
public class MsgVideoContent {
    @XmlElement(name = "TYPE")
    private String type = "video";
    @XmlElement(name = "LEVEL")
    private int level = 0;
    @XmlElement(name = "BINVAL")
    private String binval;
    @XmlElement(name = "UUID")
    private String uuid;
    @XmlElement(name = "MSGID")
    private String msgId;
    @XmlElement(name = "FILESIZE")
    private String fileSize;

    @Override
    public String toString() {
        // The base64 value is printed as a placeholder so log lines do not carry the payload
        // itself; a null binval still prints as "null".
        return "MsgVideoContent{" +
                "type='" + type + '\'' +
                ", level=" + level +
                ", binval='" + (binval != null ? "[BASE64_DATA]" : "null") + '\'' +
                ", uuid='" + uuid + '\'' +
                ", msgId='" + msgId + '\'' +
                ", fileSize='" + fileSize + '\'' +
                '}';
    }

    public MsgVideoContent(){}

    public MsgVideoContent(String binval,String uuid,String msgId ){
        this.binval = binval;
        this.uuid = uuid;
        this.msgId = msgId;
        this.fileSize = fileSize;
    }

    /**
     * Values are appended with XML special characters escaped and null fields print as empty
     * elements.
     */
    public String toXML() {
        // Elements are written in a fixed order, and level goes in as a plain number with no
        // escaping; type is "video" unless changed through its setter.
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<content>")
                .append("<TYPE>").append(escapeXml(type)).append("</TYPE>")
                .append("<LEVEL>").append(level).append("</LEVEL>")
                .append("<BINVAL>").append(escapeXml(binval)).append("</BINVAL>")
                .append("<UUID>").append(escapeXml(uuid)).append("</UUID>")
                .append("<MSGID>").append(escapeXml(msgId)).append("</MSGID>")
                .append("<FILESIZE>").append(escapeXml(fileSize)).append("</FILESIZE>")
                .append("</content>");
        return xmlBuilder.toString();
    }

    private static String escapeXml(String value) {
        // Null becomes "", so a missing field still produces an element, for example
        // <UUID></UUID>; XML markup characters in values are escaped, for example & becomes &amp;.
        return StringEscapeUtils.escapeXml11(value == null ? "" : value);
    }

    public static MsgVideoContent getVideoMsgContent(Message message) {

        // Only &lt; and &gt; are reverted here, so an entity such as &amp; written by toXML stays
        // escaped in the parsed values.
        String strBody = StringUtils.defaultString(message.getBody())
                .replaceAll("&lt;","<")
                .replaceAll("&gt;",">");

        if(StringUtils.isEmpty(strBody)){
            return null;
        }

        MsgVideoContent videoMsgContent = new MsgVideoContent();

        // As with every lookup here, an absent tag yields "", so binval is set to "" rather than
        // left null.
        String binval = getValueFromXml(strBody,"<BINVAL>(.*?)</BINVAL>");

        if(binval!= null){
            videoMsgContent.setBinval(binval.trim());
        }

        // trimToEmpty turns the lookup result into a non-null trimmed string. CDATA is then
        // unwrapped the same way, and a missing ]]> leaves uuid empty.
        String uuid = StringUtils.trimToEmpty(getValueFromXml(strBody,"<UUID>(.*?)</UUID>"));
        if(uuid.contains("<![CDATA[")){
            uuid = StringUtils.trimToEmpty(getValueFromXml(uuid,"<!\\[CDATA\\[(.*?)\\]\\]>"));
        }

        // a bare uuid is resolved against the media server
        if(StringUtils.isNotBlank(uuid)){
            if(!uuid.startsWith("http://") && !uuid.startsWith("https://")){
                videoMsgContent.setUuid("https://media.example/"+uuid);
            }else{
                videoMsgContent.setUuid(uuid);
            }
        }

        String msgId = getValueFromXml(strBody,"<MSGID>(.*?)</MSGID>");
        if(msgId!= null){
            videoMsgContent.setMsgId(msgId.trim());
        }

        // The size is stored as the raw trimmed text and is not parsed, so any content is
        // accepted.
        String fileSize = getValueFromXml(strBody,"<FILESIZE>(.*?)</FILESIZE>");
        if(fileSize!= null){
            videoMsgContent.setFileSize(fileSize.trim());
        }

        return videoMsgContent;
    }

    /**
     * Returns capture group 1 of the first match of the compiled key, or "" when nothing matches.
     * This is the same lookup MsgVcardContent uses, with the same single-line and first-match
     * behavior.
     */
    public static String getValueFromXml(String xml,String key) {
        // 创建 Pattern 对象
        Pattern pattern = Pattern.compile(key);
        // 现在创建 matcher 对象
        Matcher matcher = pattern.matcher(xml);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }


}
