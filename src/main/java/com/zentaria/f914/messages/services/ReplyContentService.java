/*
 * Recognises reply-receipt chat messages, pulls the referenced message key out of their XML body
 * and stores a read record for the room. setReaded checks the body for the reply TYPE marker,
 * getReplyContentKey unescapes the brackets and calls parseWithJAXB, and the key goes to
 * RoomReadDAO.insert with the sender, room and timestamp. A parse failure yields null, and then no
 * record is written.
 */
package com.zentaria.f914.messages.services;

import com.zentaria.f914.chat.ChatRevUserInfor;
import com.zentaria.f914.dao.RoomReadDAO;
import com.zentaria.f914.models.ReplyContent;
import com.zentaria.f914.models.RevUser;
import com.zentaria.f914.util.TimestampConverter;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyContentService {
    private static final Logger logger = LoggerFactory.getLogger(ReplyContentService.class);

    // JAXB 解析（适用于标准 XML 格式）
    public static ReplyContent parseWithJAXB(String xmlString) {
        if (xmlString == null || xmlString.isEmpty()) {
            return null;
        }
        try {
            // A new JAXBContext is created on every call.
            JAXBContext context = JAXBContext.newInstance(ReplyContent.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            StringReader reader = new StringReader(xmlString);
            // 禁用 DTD 与外部实体
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // The unmarshaller reads through this configured StAX reader, so the two factory
            // settings above govern the parse.
            XMLStreamReader streamReader = inputFactory.createXMLStreamReader(reader);
            // If the root element maps to some other type, the cast throws and the catch below
            // returns null.
            return (ReplyContent) unmarshaller.unmarshal(streamReader);
        } catch (Exception e) {
            // Only the length and the exception type are logged, never the XML itself.
            logger.error("JAXB 解析 ReplyContent 失敗 xmlLength={} errorType={}",
                xmlString == null ? 0 : xmlString.length(), e.getClass().getSimpleName());
            return null;
        }
    }

    public static String getReplyContentKey(String content){
        // The body may arrive with escaped angle brackets; only &lt; and &gt; are unescaped here.
        final String xmlString = content.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        ReplyContent replyContent = parseWithJAXB(xmlString);
        // parseWithJAXB returns null on failure, in which case no key is returned.
        return replyContent == null ? null : replyContent.getMsgKey();
    }

    public static void setReaded(Message message){
        // Both the raw and the escaped marker are accepted, matching the two body forms that
        // getReplyContentKey can handle. Other messages are ignored.
        if(message.getBody().contains("<TYPE>reply</TYPE>") || message.getBody().contains("&lt;TYPE&gt;reply&lt;/TYPE&gt;")){
            RevUser revUser = ChatRevUserInfor.getRevUserInfor(message, false);
            String msgId = ReplyContentService.getReplyContentKey(message.getBody());
            if (msgId == null) {
                return;
            }
            // The return value of insert is ignored.
            RoomReadDAO.insert(
                revUser.getRoomId(),
                msgId,
                revUser.getFromJid(),
                TimestampConverter.convertToTimestamp(revUser.getStamp()));
        }
    }
}
