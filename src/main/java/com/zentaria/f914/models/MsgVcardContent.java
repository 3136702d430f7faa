/*
 * Parses contact-card fields out of a chat message body whose XML tags may arrive entity-escaped,
 * and also maps the same fields to a JAXB "content" element. geVcardMsgContent first unescapes
 * &lt; and &gt; in the body. It then pulls each tag's text through regex lookups in
 * getValueFromXml, trims it and copies it onto a fresh instance, while TYPE and LEVEL keep their
 * defaults. Lombok @Data supplies the setters the parser calls.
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
import org.jivesoftware.smack.packet.Message;

@Data
@XmlRootElement(name = "content")
@XmlAccessorType(XmlAccessType.FIELD)
public class MsgVcardContent {
    public static final int USER = 0;
    public static final int PUBLIC = 1;
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "TYPE")
    private String type = "vcard";
    @XmlElement(name = "LEVEL")
    private int level = 0;
    @XmlElement(name = "MSGID")
    private String msgId;
    @XmlElement(name = "JID")
    private String jid;
    @XmlElement(name = "JID_domain")
    private String jid_domain;
    @XmlElement(name = "NICKNAME")
    private String nickName;
    @XmlElement(name = "CIVETID")
    private String civetId;
    @XmlElement(name = "HEADURL")
    private String headUrl;
    @XmlElement(name = "VCARDTYPE")
    private int vcardType = 0;

    public MsgVcardContent(){}

    public MsgVcardContent(String jid,String jid_domain,String msgId, String nickName, String civetId, String headUrl,int vcardType) {
        this.jid = jid;
        this.jid_domain = jid_domain;
        this.msgId = msgId;
        this.nickName = nickName;
        this.civetId = civetId;
        this.headUrl = headUrl;
        this.vcardType = vcardType;
    }

    public static MsgVcardContent geVcardMsgContent(Message message) {

        // Only &lt; and &gt; are turned back into brackets, so escaped tags become matchable while
        // other entities such as &amp; stay as they are; a null body becomes "" and takes the
        // early return below.
        String strBody = StringUtils.defaultString(message.getBody())
                .replaceAll("&lt;","<")
                .replaceAll("&gt;",">");

        if(StringUtils.isEmpty(strBody)){
            return null;
        }

        MsgVcardContent vcardMsgContent = new MsgVcardContent();

        // An absent tag makes getValueFromXml return "" rather than null, so the check below still
        // passes; for example, a body with no <JID> leaves jid set to "".
        String jid = getValueFromXml(strBody,"<JID>(.*?)</JID>");

        if(jid!= null){
            vcardMsgContent.setJid(jid.trim());
        }

        String jid_domain = getValueFromXml(strBody,"<JID_domain>(.*?)</JID_domain>");

        if(jid_domain!= null){
            vcardMsgContent.setJid_domain(jid_domain.trim());
        }

        String nickName = getValueFromXml(strBody,"<NICKNAME>(.*?)</NICKNAME>");

        if(nickName!= null){

            // A nickname wrapped in CDATA is replaced by its inner text; if the closing ]]> is
            // missing, the inner lookup returns "" and the nickname ends up empty.
            if(nickName.contains("<![CDATA[")){

                String cdata = getValueFromXml(nickName,"<!\\[CDATA\\[(.*?)\\]\\]>");

                if(cdata!=null){
                    nickName = cdata.trim();
                }
            }
            vcardMsgContent.setNickName(nickName.trim());
        }

        String civetId = getValueFromXml(strBody,"<CIVETID>(.*?)</CIVETID>");

        if(civetId!= null){
            vcardMsgContent.setCivetId(civetId.trim());
        }

        String headUrl = getValueFromXml(strBody,"<HEADURL>(.*?)</HEADURL>");

        if(headUrl != null){
            vcardMsgContent.setHeadUrl(headUrl.trim());
        }

        String vcardTypeStr = getValueFromXml(strBody,"<VCARDTYPE>(.*?)</VCARDTYPE>");
        // An absent tag gives "" and keeps the default 0, while non-numeric text such as "a" makes
        // Integer.parseInt throw NumberFormatException out of this method.
        if(vcardTypeStr != null && !vcardTypeStr.isEmpty()){
            vcardMsgContent.setVcardType(Integer.parseInt(vcardTypeStr.trim()));
        }

        return vcardMsgContent;
    }

    /**
     * Compiles the pattern on every call and returns capture group 1 of the first match, or ""
     * when nothing matches. The key must contain at least one group. The lazy (.*?) stops at the
     * first closing tag and, without DOTALL, cannot cross a line break, so a value spanning lines
     * is not found.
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
