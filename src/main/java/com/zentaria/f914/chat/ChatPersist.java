/*
 * Stores chat messages in the local message table and keeps each room's chat-list entry
 * (ChatChannel) in step with them. Most persist methods insert one MessageBelieveModel row, turn
 * any exception into "exists", and on "new" pass a preview to one of three list updaters: group
 * chat, channel rooms (ids starting "public_"), or one-to-one chats built from a roster item. The
 * list updaters choose the title, head image, unread increment and ordering against the stored
 * entry. alignChannelWithLatestMessage then moves the entry's time and preview up to the newest
 * visible stored row. MUC notices also change stored membership and subjects, with shared maps
 * that drop duplicate notices and nickname notices from automatic rejoins. During an offline
 * batch, callers wrap the work in beginOfflineProcessingCache and clearOfflineProcessingCache on
 * one thread so per-thread caches avoid repeated lookups, refresh requests and warnings.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MUCBaseInforDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.ChatManagers;
import com.zentaria.f914.messages.AiHazardMessageSupport;
import com.zentaria.f914.messages.ChatRoomController;
import com.zentaria.f914.messages.MergeForwardMessageSupport;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MUCBaseInfor;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.models.MUCNotification;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.models.ReplyPreview;
import com.zentaria.f914.models.RevUser;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ChatHeadUtils;
import com.zentaria.f914.util.GroupTitleUtils;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.NotifyMessageLocalizer;
import com.zentaria.f914.util.TimestampConverter;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static. The per-thread caches below are active only between
 * beginOfflineProcessingCache and clearOfflineProcessingCache on the same thread. Outside that
 * window every lookup goes straight to the DAOs, and every refresh request or warning is issued
 * each time.
 */
public class ChatPersist {
   public static final Logger logger = LoggerFactory.getLogger(ChatPersist.class);
   // 同一次離線批次處理內，避免同一個 roomId 重複查 mucBaseInfor / members。
   private static final ThreadLocal<Map<String, MUCBaseInfor>> MUC_BASE_CACHE = new ThreadLocal<>();
   /**
    * Room id to member list, keyed by the exact id string the caller passes, with no
    * canonicalization. The same room written two ways is therefore looked up and cached twice.
    */
   private static final ThreadLocal<Map<String, List<MUCItemMember>>> MUC_MEMBERS_CACHE = new ThreadLocal<>();
   // 同一次離線批次處理內，避免每次持久化都重新組群組頭像。
   private static final ThreadLocal<Map<String, String>> GROUP_HEAD_CACHE = new ThreadLocal<>();
   // 同一次離線批次處理內，同一個 room 只觸發一次 MUC 資訊刷新。
   private static final ThreadLocal<Set<String>> MUC_INFO_REQUESTED_ROOMS = new ThreadLocal<>();
   // 同一次離線批次處理內，相同 room 的 warning 只打一次。
   private static final ThreadLocal<Set<String>> OFFLINE_MUC_WARNING_KEYS = new ThreadLocal<>();

   /**
    * Safe to call again on the same thread: each cache is created only when absent, so a repeated
    * begin keeps the entries already collected rather than resetting them.
    */
   public static void beginOfflineProcessingCache() {
      if (MUC_BASE_CACHE.get() == null) {
         MUC_BASE_CACHE.set(new HashMap<>());
      }
      if (MUC_MEMBERS_CACHE.get() == null) {
         MUC_MEMBERS_CACHE.set(new HashMap<>());
      }
      if (GROUP_HEAD_CACHE.get() == null) {
         GROUP_HEAD_CACHE.set(new HashMap<>());
      }
      if (MUC_INFO_REQUESTED_ROOMS.get() == null) {
         MUC_INFO_REQUESTED_ROOMS.set(new HashSet<>());
      }
      if (OFFLINE_MUC_WARNING_KEYS.get() == null) {
         OFFLINE_MUC_WARNING_KEYS.set(new HashSet<>());
      }
      // The user, channel-info and roster caches of the collaborating classes are started together
      // with these, so a whole batch shares one set of lookups.
      ChatRevUserInfor.beginOfflineRevUserCache();
      ChatRevChannel.beginOfflineChannelInfoCache();
      BelieveManager.getSessionManager().beginOfflineRosterCache();
   }

   /**
    * Must run on the thread that called begin. Otherwise the maps stay attached to that thread,
    * and later work on it would keep reading entries gathered for an earlier batch. After removal,
    * every lookup falls back to a direct DAO call.
    */
   public static void clearOfflineProcessingCache() {
      MUC_BASE_CACHE.remove();
      MUC_MEMBERS_CACHE.remove();
      GROUP_HEAD_CACHE.remove();
      MUC_INFO_REQUESTED_ROOMS.remove();
      OFFLINE_MUC_WARNING_KEYS.remove();
      ChatRevUserInfor.clearOfflineRevUserCache();
      ChatRevChannel.clearOfflineChannelInfoCache();
      BelieveManager.getSessionManager().clearOfflineRosterCache();
   }

   /**
    * The overloads differ only in how the room is named and whether a sender override or document
    * content is given. An empty fromJid keeps the stanza's sender. Each returns "new" when the row
    * was inserted, or "exists" when any step threw.
    */
   public static String persistChatRoomDB(ChatRoomController room, Message message, String strMsg, String msgType, String source) {
      return saveMessageBelieveModel(room.getRoomId(), message, strMsg, msgType, source, "", null);
   }

   public static String persistChatRoomDB(String roomId, Message message, String strMsg, String msgType, String source) {
      return saveMessageBelieveModel(roomId, message, strMsg, msgType, source, "", null);
   }

   public static String persistChatRoomDB(String roomId, Message message, String strMsg, String msgType, String source, String fromJid) {
      return saveMessageBelieveModel(roomId, message, strMsg, msgType, source, fromJid, null);
   }

   public static String persistChatRoomDB(BareJid jid, Message message, MsgDocContent msgDocContent, String strMsg, String msgType, String source, String fromJid) {
      // A BareJid room is stored by its unescaped string form, the same form the String overloads
      // expect.
      return saveMessageBelieveModel(jid.asUnescapedString(), message, strMsg, msgType, source, fromJid, msgDocContent);
   }

   public static String persistChatRoomDB(BareJid jid, Message message, MsgDocContent msgDocContent, String strMsg, String msgType, String source) {
      return saveMessageBelieveModel(jid.asUnescapedString(), message, strMsg, msgType, source, "", msgDocContent);
   }

   public static String persistChatRoomDB(String roomId, Message message, MsgDocContent msgDocContent, String strMsg, String msgType, String source, String fromJid) {
      return saveMessageBelieveModel(roomId, message, strMsg, msgType, source, fromJid, msgDocContent);
   }

   /**
    * Channel rooms are recognized only by the "public_" prefix. A null or blank id is never a
    * channel.
    */
   private static boolean isChannelRoomId(String roomId) {
      return StringUtils.isNotBlank(roomId) && roomId.startsWith("public_");
   }

   /**
    * Every stored room id goes through the same canonical form, because duplicate checks and
    * findById lookups compare ids exactly.
    */
   private static String normalizeStoredRoomId(String roomId) {
      return MessageOwnershipResolver.canonicalizeRoomId(roomId);
   }

   /**
    * Sender and recipient JIDs are canonicalized the same way, so ownership checks against stored
    * rows compare like with like.
    */
   private static String normalizeStoredParticipantJid(String jid) {
      return MessageOwnershipResolver.canonicalizeParticipantJid(jid);
   }

   /**
    * Types listed here keep their own stored type inside a channel room. Any other type, such as
    * "chat" or "groupchat", is rewritten to "channel" by saveMessageBelieveModel. Matching ignores
    * case, and a null type matches nothing, so it also becomes "channel".
    */
   private static boolean shouldPreserveChannelStoredMsgType(String msgType) {
      return "image".equalsIgnoreCase(msgType)
            || "gif".equalsIgnoreCase(msgType)
            || "video".equalsIgnoreCase(msgType)
            || "audio".equalsIgnoreCase(msgType)
            || "map".equalsIgnoreCase(msgType)
            || "sharelocation".equalsIgnoreCase(msgType)
            || "vcard".equalsIgnoreCase(msgType)
            || "reply".equalsIgnoreCase(msgType)
            || "advertisement".equalsIgnoreCase(msgType)
            || "theme".equalsIgnoreCase(msgType)
            || "channcel_notice".equalsIgnoreCase(msgType)
            || "markdown".equalsIgnoreCase(msgType)
            || "unknown".equalsIgnoreCase(msgType)
            || "doc".equalsIgnoreCase(msgType)
            || "sdoc".equalsIgnoreCase(msgType)
            || "notify".equalsIgnoreCase(msgType)
            || AiHazardMessageSupport.MSG_TYPE.equalsIgnoreCase(msgType);
   }

   /**
    * Channel entries carry no head and no roster item, because persistDBChatChannel fetches
    * channel info itself when the room is "public_" or the type is "channel".
    */
   private static ChatChannel persistChannelListEntry(String roomId, String previewText, RevUser revUser, boolean countUnread) {
      Timestamp timestamp = resolvePersistTimestamp(revUser);
      return persistDBChatChannel(roomId, "", "channel", previewText, null, timestamp, countUnread);
   }

   /**
    * Prefers the sender's stamp. A blank stamp, or one that TimestampConverter cannot parse (it
    * returns null), falls back to the current time, so this never returns null.
    */
   private static Timestamp resolvePersistTimestamp(RevUser revUser) {
      if (revUser != null && StringUtils.isNotBlank(revUser.getStamp())) {
         Timestamp parsed = TimestampConverter.convertToTimestamp(revUser.getStamp());
         if (parsed != null) {
            return parsed;
         }
      }
      return new Timestamp(System.currentTimeMillis());
   }

   /**
    * Save a call message to the local database and
    * create/update the channel list entry.
    */
   public static ChatChannel saveCallMessage(String roomId, String msgId, String msgfrom, String msgto,
                                             String callStatus, String duration, Timestamp timestamp,
                                             CivetRosterItem civetRosterItem) {
      // The room and both JIDs are canonicalized before the insert, so call rows match rows
      // written by the other savers.
      try {
         roomId = normalizeStoredRoomId(roomId);
         msgfrom = normalizeStoredParticipantJid(msgfrom);
         msgto = normalizeStoredParticipantJid(msgto);
         // All call messages are stored with msgType = "voicecall"
         MessageBelieveModel model = new MessageBelieveModel(msgId, roomId, msgto, msgfrom, roomId,
               "voicecall", callStatus, duration, timestamp, "sip_" + msgId, msgId);
         // Going by the constructor's field order (content, type, file name, file size), the room
         // id lands in content, the call status in the file-name slot and the duration in the
         // file-size slot. The source is "sip_" plus the id, and the id doubles as the key.
         MessageBelieveDAO.insert(model);

         // Build display text based on call status
         String displayText;
         // Only "completed" and "missed" have their own labels; any other status shows the
         // cancelled label. A null status throws in the switch after the row is already inserted,
         // and the catch then returns null.
         switch (callStatus) {
            case "completed":
               displayText = BelieveManager.getI18nUtil().get("sip.call.voice");
               // Example: status "completed" with duration "02:15" gives the voice-call label, a
               // space and "02:15". A null or empty duration leaves the label alone.
               if (duration != null && !duration.isEmpty()) {
                  displayText = displayText + " " + duration;
               }
               break;
            case "missed":
               displayText = BelieveManager.getI18nUtil().get("sip.call.missed");
               break;
            default:
               displayText = BelieveManager.getI18nUtil().get("sip.call.cancelled");
               break;
         }

         // A missing roster item gives an empty head.
         String head = (civetRosterItem != null) ? civetRosterItem.getHead() : "";
         // The entry uses the call's own timestamp. A call older than the stored entry leaves that
         // entry's preview and time unchanged.
         return persistDBChatChannel(roomId, head, "chat", displayText, civetRosterItem, timestamp);
      } catch (Exception e) {
         // Any failure, including a duplicate insert, yields null, so callers cannot tell a
         // duplicate from an error.
         logger.error("saveCallMessage failed: {}", e.getMessage(), e);
         return null;
      }
   }

   //save message to local database
   public static String saveMessageBelieveModel(String roomId, String msgId, String msgfrom, String msgto, String strMsg, String msgType, String source, String msgKey) {
      // The row is stamped with the current time, not any time carried by the message. Any
      // exception, not only a duplicate key, is reported as "exists".
      try {
         roomId = normalizeStoredRoomId(roomId);
         msgfrom = normalizeStoredParticipantJid(msgfrom);
         msgto = normalizeStoredParticipantJid(msgto);
         Timestamp timestamp = new Timestamp(System.currentTimeMillis());
         MessageBelieveModel messageBelieveModel = new MessageBelieveModel(msgId, roomId, msgto, msgfrom, strMsg, msgType, timestamp, source, msgKey);
         MessageBelieveDAO.insert(messageBelieveModel);
         return "new";
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         return "exists";
      }
   }

   /**
    * Delegates with the current time as the message time.
    */
   public static String saveReplyMessageBelieveModel(String roomId, String msgId, String msgfrom, String msgto,
                                                     String replyText, String quotedSender, String quotedText,
                                                     String source, String msgKey) {
      return saveReplyMessageBelieveModel(roomId, msgId, msgfrom, msgto, replyText, quotedSender, quotedText,
            new Timestamp(System.currentTimeMillis()), source, msgKey);
   }

   /**
    * Stores ids as given, without canonicalizing the room or the JIDs, so callers pass them
    * already in stored form. The quoted sender and quoted text fill this constructor's two extra
    * fields, and the type is always "reply".
    */
   public static String saveReplyMessageBelieveModel(String roomId, String msgId, String msgfrom, String msgto,
                                                     String replyText, String quotedSender, String quotedText,
                                                     Timestamp timestamp, String source, String msgKey) {
      try {
         MessageBelieveModel messageBelieveModel = new MessageBelieveModel(
               msgId, roomId, msgto, msgfrom, replyText, "reply",
               quotedSender, quotedText, timestamp, source, msgKey);
         MessageBelieveDAO.insert(messageBelieveModel);
         return "new";
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         return "exists";
      }
   }

   /**
    * save message to local database
    * @param
    * roomId
    * message
    * strMsg
    * msgType
    * source:roomSend sent message;roomRev received message
    * fromJid
    * msgDocContent
    **/
   private static String saveMessageBelieveModel(String roomId, Message message, String strMsg, String msgType, String source, String fromJid, MsgDocContent msgDocContent) {
      // Delegates with no resolved RevUser; the eight-argument form does not read that argument.
      return saveMessageBelieveModel(roomId, message, strMsg, msgType, source, fromJid, msgDocContent, null);
   }

   /**
    * Shared path for every stanza-based saver. It derives id, key, type, parties and time from the
    * Message, then inserts one of three row shapes.
    */
   private static String saveMessageBelieveModel(String roomId, Message message, String strMsg, String msgType, String source, String fromJid, MsgDocContent msgDocContent, RevUser resolvedRevUser) {
      try {
         roomId = normalizeStoredRoomId(roomId);
         // A stanza without an id gets "self_" plus a random UUID, so two id-less stanzas never
         // share an id.
         String msgId = message.getStanzaId();
         if (StringUtils.isEmpty(msgId)) {
            msgId = "self_" + UUID.randomUUID();
         }
         // The key is read from the body by ChatBelieve.getMsgKey. When the body yields none, the
         // message id serves as the key.
         String msgKey = ChatBelieve.getMsgKey(message.getBody());
         if (StringUtils.isEmpty(msgKey)) {
            msgKey = msgId;
         }
         // Type precedence: a body carrying the notify TYPE tag, raw or XML-escaped, is stored as
         // "notify" whatever type was passed. Otherwise a channel room collapses non-preserved
         // types to "channel". Example: a "groupchat" text in "public_news" is stored as
         // "channel", while an "image" there stays "image".
         if (isNotifyPayload(message == null ? null : message.getBody())) {
            msgType = "notify";
         } else if (isChannelRoomId(roomId) && !shouldPreserveChannelStoredMsgType(msgType)) {
            msgType = "channel";
         }
         String msgto = normalizeStoredParticipantJid(message.getTo().asUnescapedString());
         // For received messages the time comes from the delay stamp when there is one, so
         // replayed offline messages keep their original time.
         Timestamp timestamp = extractTimestamp(message);
         String msgfrom = normalizeStoredParticipantJid(message.getFrom().asUnescapedString());
         // For messages this client sent, the sender is the session's own JID and the time is now,
         // whatever delay element the stanza carries.
         if (source.equals("roomSend")) {
            msgfrom = normalizeStoredParticipantJid(BelieveManager.getSessionManager().getJID().asUnescapedString());
            timestamp = new Timestamp(System.currentTimeMillis());
         }
         // For received messages a non-blank fromJid replaces the stanza sender. persistDBCurMSg
         // passes the occupant JID here for group chats and an empty string for one-to-one chats.
         if (!source.equals("roomSend") && StringUtils.isNotBlank(fromJid)) {
            msgfrom = normalizeStoredParticipantJid(fromJid);
         }
         String body = strMsg;
         MsgVideoContent storedVideoContent = null;
         // Video details are parsed only when no document content was given. A parse failure is
         // logged, and the message is then stored as a plain row.
         if (msgDocContent == null && "video".equalsIgnoreCase(msgType) && message != null) {
            try {
               storedVideoContent = MsgVideoContent.getVideoMsgContent(message);
            } catch (Exception ex) {
               logger.warn("Failed to parse video payload for persistence msgId={}", msgId, ex);
            }
         }
         // Three row shapes: plain; video, with the payload's binval and size in the extra fields;
         // or document, with its title and size.
         if(msgDocContent == null && storedVideoContent == null){
            MessageBelieveModel messageBelieveModel = new MessageBelieveModel(msgId, roomId, msgto, msgfrom, body, msgType, timestamp, source, msgKey);
            MessageBelieveDAO.insert(messageBelieveModel);
         }else if(msgDocContent == null){
            MessageBelieveModel messageBelieveModel = new MessageBelieveModel(msgId, roomId, msgto, msgfrom, body, msgType, storedVideoContent.getBinval(), storedVideoContent.getFileSize(), timestamp, source, msgKey);
            MessageBelieveDAO.insert(messageBelieveModel);
         } else {
            MessageBelieveModel messageBelieveModel = new MessageBelieveModel(msgId, roomId, msgto, msgfrom, body, msgType, msgDocContent.getTitle(), msgDocContent.getFileSize(), timestamp, source, msgKey);
            MessageBelieveDAO.insert(messageBelieveModel);
         }
         return "new";
      } catch (Exception ex) {
         // Any exception here is reported as "exists". Callers treat that as a duplicate and skip
         // list updates.
         LogSanitizer.logException(ex);
         return "exists";
      }
   }

   /**
    * Prefers urn:xmpp:delay over the legacy jabber:x:delay extension. The stamp is converted to
    * local date-time text and then parsed back into a Timestamp. A missing delay, a null message,
    * or any exception during conversion yields the current time.
    */
   private static Timestamp extractTimestamp(Message message) {
      try {
         DelayInformation delayX = (DelayInformation) message.getExtension("jabber:x:delay");
         DelayInformation delayUrn = (DelayInformation) message.getExtension("urn:xmpp:delay");
         DelayInformation delay = delayUrn != null ? delayUrn : delayX;
         if (delay != null && delay.getStamp() != null) {
            String stamp = TimestampConverter.convertToLocalDateTime(delay.getStamp());
            return TimestampConverter.convertToTimestamp(stamp);
         }
      } catch (Exception e) {
         // fallback
      }
      return new Timestamp(System.currentTimeMillis());
   }
   /**
    * save message to local database
    * @param
    * roomId
    * message
    * msgType
    * strMsg
    * fromFullJid
    * doc message
    * revUser
    * civetRosterItem
    * **/
   public static ChatChannel persistDBCurMSg(String roomId, Message message, String msgType, String strMsg, String fromFullJid, MsgDocContent msgDocContent, RevUser revUser, CivetRosterItem civetRosterItem) {
      // strExists starts as "new". When msgType is neither "groupchat" nor "chat", nothing is
      // stored and null is returned.
      String strExists = "new";
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromFullJid);
      boolean isChannelRoom = isChannelRoomId(roomId);
      // The content type is read from the body, not from msgType. An image body that arrives as
      // plain chat is therefore still stored as "image".
      String contentType = message == null ? "" : ChatBelieve.resolveMessageContentType(message.getBody());
      boolean isImgMsg = "image".equals(contentType);
      boolean isGifMsg = "gif".equals(contentType);
      boolean isVideoMsg = "video".equals(contentType);
      boolean isMergeForwardMsg = message != null && MergeForwardMessageSupport.isMergeForwardBody(message.getBody());
      // Group chat path: store the row, swap the list preview for a localized label where one
      // applies, then update the group entry.
      if (msgType.equals(Message.Type.groupchat.name())) {
         if (msgDocContent != null) {
            String storedDocType = StringUtils.defaultIfBlank(msgDocContent.getType(), "doc");
            // Documents are stored under their own type, "doc" when that is blank. The source is
            // "roomRev_" plus the stanza id, and the list shows a fixed document label.
            strExists = saveMessageBelieveModel(roomId, message, strMsg, storedDocType, "roomRev_" + message.getStanzaId(), fromFullJid, msgDocContent, revUser);
            strMsg = BelieveManager.getI18nUtil().get("message.chatroomList.docMsg");
         } else {
            // Checked in the order image, gif, video, merge-forward; the first match wins,
            // otherwise the passed msgType is kept. Example: a gif body in a group chat is stored
            // as "gif", and the list shows the localized gif label.
            String storedMsgType = isImgMsg ? "image" : (isGifMsg ? "gif" : (isVideoMsg ? "video" : (isMergeForwardMsg ? "mergeforward" : msgType)));
            strExists = saveMessageBelieveModel(roomId, message, strMsg, storedMsgType, "roomRev_" + message.getStanzaId(), fromFullJid, null, revUser);
            if (isImgMsg) {
               strMsg = BelieveManager.getI18nUtil().get("message.chatroomList.imgMsg");
            } else if (isGifMsg) {
               strMsg = BelieveManager.getI18nUtil().get("message.chatroomList.gifMsg");
            } else if (isVideoMsg) {
               strMsg = BelieveManager.getI18nUtil().get("message.chatroomList.videoMsg");
            } else if (isMergeForwardMsg) {
               strMsg = MergeForwardMessageSupport.buildListPreview(message.getBody());
            }
         }
         // The group entry is updated even when the row already existed, so a replayed group
         // message can still refresh the list. The channel is returned to the caller only for a
         // new row.
         ChatChannel chatChannel = persistDBChatChannelByGroupChat(roomId, strMsg, revUser, !isMessageFromSelf);
         if (chatChannel != null && strExists.equals("new")) {
            return chatChannel;
         }
      } else if (msgType.equals(Message.Type.chat.name())) {
         if (msgDocContent != null) {
            String storedDocType = StringUtils.defaultIfBlank(msgDocContent.getType(), "doc");
            strExists = saveMessageBelieveModel(roomId, message, strMsg, storedDocType, "roomRev_" + message.getStanzaId(), fromFullJid, msgDocContent, revUser);
            strMsg = BelieveManager.getI18nUtil().get("message.chatroomList.docMsg");
         } else {
            String storedMsgType = isImgMsg ? "image" : (isGifMsg ? "gif" : (isVideoMsg ? "video" : (isMergeForwardMsg ? "mergeforward" : msgType)));
            // One-to-one rows pass an empty sender override, so the stanza's own from is stored.
            strExists = saveMessageBelieveModel(roomId, message, strMsg, storedMsgType, "roomRev_" + message.getStanzaId(), "", null, revUser);
            if (isImgMsg) {
               strMsg = BelieveManager.getI18nUtil().get("message.chatroomList.imgMsg");
            } else if (isGifMsg) {
               strMsg = BelieveManager.getI18nUtil().get("message.chatroomList.gifMsg");
            } else if (isVideoMsg) {
               strMsg = BelieveManager.getI18nUtil().get("message.chatroomList.videoMsg");
            } else if (isMergeForwardMsg) {
               strMsg = MergeForwardMessageSupport.buildListPreview(message.getBody());
            }
         }
         // Only a new row touches the list. Channel rooms get a channel entry; other rooms get the
         // contact's entry with the sender's stamp. On this path civetRosterItem and revUser must
         // be non-null.
         if (strExists.equals("new")) {
            if (isChannelRoom) {
               return persistChannelListEntry(roomId, strMsg, revUser, !isMessageFromSelf);
            }
            //save strMsg of chat channel
            return persistDBChatChannel(roomId, civetRosterItem.getHead(), message.getType().toString(), strMsg, civetRosterItem, TimestampConverter.convertToTimestamp(revUser.getStamp()), !isMessageFromSelf);
         }
      }
      // Reached for a duplicate or failed group update, a duplicate chat row, or any other message
      // type.
      return null;
   }

   public static ChatChannel persistReplyMessage(String roomId, Message message, ReplyPreview replyPreview, String fromFullJid, RevUser revUser, CivetRosterItem civetRosterItem) {
      // Without a preview there is nothing to store or show.
      if (replyPreview == null) {
         return null;
      }
      String strExists = "new";
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromFullJid);
      String source = "roomRev_" + message.getStanzaId();
      // A stanza without an id gets "reply_" plus a UUID. The key is the quoted target's id when
      // present, otherwise the reply's own id.
      String msgId = StringUtils.defaultIfBlank(message.getStanzaId(), "reply_" + UUID.randomUUID());
      String msgKey = StringUtils.defaultIfBlank(replyPreview.getTargetMsgId(), msgId);
      // A missing recipient defaults to the room id. A non-blank fromFullJid always wins over the
      // stanza sender, whatever the chat type.
      String msgto = message.getTo() == null ? roomId : message.getTo().asUnescapedString();
      String msgfrom = message.getFrom() == null ? fromFullJid : message.getFrom().asUnescapedString();
      if (!StringUtils.isBlank(fromFullJid)) {
         msgfrom = fromFullJid;
      }
      // An unparsable or blank stamp falls back to now, so the stored row always has a time.
      Timestamp timestamp = TimestampConverter.convertToTimestamp(revUser.getStamp());
      if (timestamp == null) {
         timestamp = new Timestamp(System.currentTimeMillis());
      }
      strExists = saveReplyMessageBelieveModel(roomId, msgId, msgfrom, msgto, replyPreview.getReplyText(),
            replyPreview.getQuotedSender(), replyPreview.getQuotedText(), timestamp, source, msgKey);
      // Group replies update the group entry whether or not the row was new, but the entry is
      // returned only for a new row. This is the same pattern as persistDBCurMSg.
      if (Message.Type.groupchat.name().equals(message.getType() == null ? "" : message.getType().toString())) {
         ChatChannel chatChannel = persistDBChatChannelByGroupChat(roomId, replyPreview.getReplyText(), revUser, !isMessageFromSelf);
         if (chatChannel != null && "new".equals(strExists)) {
            return chatChannel;
         }
         return null;
      }
      // Non-group replies change the list only for a new row, choosing the channel or contact
      // entry by room id.
      if ("new".equals(strExists)) {
         if (isChannelRoomId(roomId)) {
            return persistChannelListEntry(roomId, replyPreview.getReplyText(), revUser, !isMessageFromSelf);
         }
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               replyPreview.getReplyText(), civetRosterItem, TimestampConverter.convertToTimestamp(revUser.getStamp()),
               !isMessageFromSelf);
      }
      return null;
   }

   public static ChatChannel persistUnknownMessage(String roomId, Message message, String fromFullJid, RevUser revUser, CivetRosterItem civetRosterItem) {
      String rawBody = message == null ? "" : StringUtils.defaultString(message.getBody());
      // A body that NotifyMessageLocalizer recognizes as a legacy notice is stored as "notify"
      // with its localized text. Anything else is stored raw as "unknown", with the fixed "Unknown
      // Message" preview. The saver can still turn an "unknown" row into "notify" if the body
      // carries the notify tag.
      String legacyNotifyText = NotifyMessageLocalizer.localizeLegacyNotifyBody(rawBody);
      String previewText = StringUtils.defaultIfBlank(legacyNotifyText, "Unknown Message");
      String source = "roomRev_" + (message == null ? "" : message.getStanzaId());
      String storedMsgType = StringUtils.isNotBlank(legacyNotifyText) ? "notify" : "unknown";
      String storedBody = StringUtils.isNotBlank(legacyNotifyText) ? legacyNotifyText : rawBody;
      String strExists = saveMessageBelieveModel(roomId, message, storedBody, storedMsgType, source, fromFullJid, null, revUser);
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromFullJid);
      String messageType = message != null && message.getType() != null ? message.getType().toString() : "";
      if (Message.Type.groupchat.name().equals(messageType)) {
         // Localized notices never raise the unread count. Ordinary unknown messages do, unless
         // this user sent them.
         boolean countUnread = StringUtils.isBlank(legacyNotifyText) && !isMessageFromSelf;
         ChatChannel chatChannel = persistDBChatChannelByGroupChat(roomId, previewText, revUser, countUnread);
         if (chatChannel != null && "new".equals(strExists)) {
            return chatChannel;
         }
         return null;
      }
      // Outside group chats a duplicate changes nothing. A channel entry needs no roster item; a
      // contact entry does.
      if ("new".equals(strExists) && isChannelRoomId(roomId)) {
         return persistChannelListEntry(roomId, previewText, revUser, StringUtils.isBlank(legacyNotifyText) && !isMessageFromSelf);
      }
      if ("new".equals(strExists) && civetRosterItem != null) {
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               previewText, civetRosterItem, TimestampConverter.convertToTimestamp(revUser.getStamp()),
               StringUtils.isBlank(legacyNotifyText) && !isMessageFromSelf);
      }
      return null;
   }

   /** Stores a hazard diagnosis, merging in a selection that arrived before it. */
   public static ChatChannel persistAiHazardMessage(String roomId, Message message, String fromFullJid, RevUser revUser, CivetRosterItem civetRosterItem) {
      // A selection that arrived before this diagnosis is merged into the body first, so the
      // stored row and the list preview both reflect it.
      String body = AiHazardSelectionStateStore.applyPendingToBody(roomId, message.getStanzaId(), message.getBody());
      String strExists = saveMessageBelieveModel(roomId, message, body, AiHazardMessageSupport.MSG_TYPE,
            "roomRev_" + message.getStanzaId(), fromFullJid, null, revUser);
      // Unlike the group paths in persistDBCurMSg, a duplicate returns before any list update.
      if (!"new".equals(strExists)) {
         return null;
      }
      String previewText = AiHazardMessageSupport.buildListPreview(body);
      boolean countUnread = !isMessageFromSelf(revUser, fromFullJid);
      // The message must be non-null here, since its stanza id and body were already read.
      if (message.getType() == Message.Type.groupchat) {
         return persistDBChatChannelByGroupChat(roomId, previewText, revUser, countUnread);
      }
      if (isChannelRoomId(roomId)) {
         return persistChannelListEntry(roomId, previewText, revUser, countUnread);
      }
      if (civetRosterItem != null) {
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               previewText, civetRosterItem, resolvePersistTimestamp(revUser), countUnread);
      }
      return null;
   }

   public static ChatChannel persistShareLocationMessage(String roomId, Message message, String fromFullJid, RevUser revUser, CivetRosterItem civetRosterItem) {
      String source = "roomRev_" + (message == null ? "" : message.getStanzaId());
      String rawBody = message == null ? "" : StringUtils.defaultString(message.getBody());
      // The preview comes from i18n, trimmed. A blank lookup falls back to the built-in bracketed
      // label.
      String previewText = StringUtils.defaultString(BelieveManager.getI18nUtil().get("message.chatroomList.shareLocationMsg")).trim();
      if (StringUtils.isBlank(previewText)) {
         previewText = "[共享位置]";
      }
      // The raw body is stored under "sharelocation", and the preview is the fixed label.
      String strExists = saveMessageBelieveModel(roomId, message, rawBody, "sharelocation", source, fromFullJid, null, revUser);
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromFullJid);
      String messageType = message != null && message.getType() != null ? message.getType().toString() : "";
      // Group entries update whether or not the row was new; only a new row is returned.
      if (Message.Type.groupchat.name().equals(messageType)) {
         ChatChannel chatChannel = persistDBChatChannelByGroupChat(roomId, previewText, revUser, !isMessageFromSelf);
         if (chatChannel != null && "new".equals(strExists)) {
            return chatChannel;
         }
         return null;
      }
      if ("new".equals(strExists) && isChannelRoomId(roomId)) {
         return persistChannelListEntry(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if ("new".equals(strExists) && civetRosterItem != null) {
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               previewText, civetRosterItem, TimestampConverter.convertToTimestamp(revUser.getStamp()),
               !isMessageFromSelf);
      }
      return null;
   }

   public static ChatChannel persistVcardMessage(String roomId, Message message, VcardMsgContent vcard,
                                             RevUser revUser, CivetRosterItem civetRosterItem) {
      // A null card stores empty nickname, JID and head URL, but the row is still written.
      String nickname = (vcard != null) ? StringUtils.defaultString(vcard.getNickname()) : "";
      String jid = (vcard != null) ? StringUtils.defaultString(vcard.getJid()) : "";
      String headUrl = (vcard != null) ? StringUtils.defaultString(vcard.getHeadUrl()) : "";
      String msgTypeStr = message != null && message.getType() != null ? message.getType().toString() : "";
      // The sender override applies to group messages and to channel rooms.
      boolean isGroupOrChannelMessage = Message.Type.groupchat.name().equalsIgnoreCase(msgTypeStr)
            || isChannelRoomId(roomId);
      String persistedMsgFrom = (message == null) ? "" : message.getFrom().asUnescapedString();
      // When revUser's fromJid is non-blank it becomes the stored sender; otherwise the stanza
      // from is kept.
      if (isGroupOrChannelMessage && revUser != null && StringUtils.isNotBlank(revUser.getFromJid())) {
         persistedMsgFrom = revUser.getFromJid();
      }
      String source = "roomRev_" + ((message == null) ? "" : message.getStanzaId());
      String strExists;
      try {
         // The key is always the message id; the body is not consulted for one.
         String msgId = (message == null) ? "self_" + UUID.randomUUID() : StringUtils.defaultIfBlank(message.getStanzaId(), "self_" + UUID.randomUUID());
         String msgKey = msgId;
         String msgto = (message == null) ? roomId : message.getTo().asUnescapedString();
         Timestamp timestamp = extractTimestamp(message);
         // Going by the constructor's field order, content holds the head URL, the file-name slot
         // holds the nickname and the file-size slot holds the card's JID.
         MessageBelieveModel model = new MessageBelieveModel(msgId, roomId, msgto, persistedMsgFrom, headUrl, "vcard", nickname, jid, timestamp, source, msgKey);
         MessageBelieveDAO.insert(model);
         strExists = "new";
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         strExists = "exists";
      }
      String fromJidStr = persistedMsgFrom;
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromJidStr);
      // Preview fallback chain: the vcard list label, then the vcard title, then "Contact Card".
      String previewText = BelieveManager.getI18nUtil().get("message.chatroomList.vcardMsg");
      if (StringUtils.isBlank(previewText)) {
         previewText = BelieveManager.getI18nUtil().get("message.vcard.title");
      }
      if (StringUtils.isBlank(previewText)) {
         previewText = "Contact Card";
      }
      // Here a duplicate skips even the group update, unlike persistDBCurMSg and the
      // share-location path.
      if ("new".equals(strExists) && Message.Type.groupchat.name().equals(msgTypeStr)) {
         return persistDBChatChannelByGroupChat(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if ("new".equals(strExists) && isChannelRoomId(roomId)) {
         return persistChannelListEntry(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if ("new".equals(strExists) && civetRosterItem != null) {
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               previewText, civetRosterItem,
               TimestampConverter.convertToTimestamp(revUser.getStamp()),
               !isMessageFromSelf);
      }
      return null;
   }

   public static ChatChannel persistMapMessage(String roomId, Message message, MapContent mapContent, String fromFullJid, RevUser revUser, CivetRosterItem civetRosterItem) {
      String source = "roomRev_" + (message == null ? "" : message.getStanzaId());
      // The address is trimmed and stored in the file-name slot. A null map gives an empty
      // address.
      String address = (mapContent == null) ? "" : StringUtils.defaultString(mapContent.getAddress()).trim();
      String strExists;
      try {
         String msgId = (message == null) ? "self_" + UUID.randomUUID() : StringUtils.defaultIfBlank(message.getStanzaId(), "self_" + UUID.randomUUID());
         // The key comes from the body as in saveMessageBelieveModel, with the message id as the
         // fallback.
         String msgKey = (message == null) ? "" : ChatBelieve.getMsgKey(message.getBody());
         if (StringUtils.isBlank(msgKey)) {
            msgKey = msgId;
         }
         String msgto = (message == null) ? roomId : message.getTo().asUnescapedString();
         String msgfrom = (message == null) ? "" : message.getFrom().asUnescapedString();
         // Only group messages take fromFullJid as the sender; one-to-one rows keep the stanza
         // from.
         if (Message.Type.groupchat.name().equals((message == null) ? "" : message.getType().toString())
               && StringUtils.isNotBlank(fromFullJid)) {
            msgfrom = fromFullJid;
         }
         Timestamp timestamp = extractTimestamp(message);
         // The raw body is stored as content, and the file-size slot is left empty.
         MessageBelieveModel model = new MessageBelieveModel(msgId, roomId, msgto, msgfrom,
               (message == null) ? "" : StringUtils.defaultString(message.getBody()),
               "map", address, "", timestamp, source, msgKey);
         MessageBelieveDAO.insert(model);
         strExists = "new";
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         strExists = "exists";
      }
      // Example: when "map.title" resolves to "Map", the preview is "[Map]". A blank lookup also
      // ends as "[Map]".
      String mapPreview = BelieveManager.getI18nUtil().get("map.title");
      if (StringUtils.isBlank(mapPreview)) {
         mapPreview = "Map";
      }
      mapPreview = "[" + mapPreview + "]";
      // Ownership uses the stanza sender only when revUser has no fromJid, because
      // isMessageFromSelf prefers revUser.
      String fromJidStr = (message != null && message.getFrom() != null)
            ? message.getFrom().asUnescapedString()
            : "";
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromJidStr);
      // Duplicates stop here, before any list update, but after the preview was built.
      if (!"new".equals(strExists)) {
         return null;
      }
      String msgTypeStr = message != null && message.getType() != null ? message.getType().toString() : "";
      if (Message.Type.groupchat.name().equals(msgTypeStr)) {
         return persistDBChatChannelByGroupChat(roomId, mapPreview, revUser, !isMessageFromSelf);
      }
      if (isChannelRoomId(roomId)) {
         return persistChannelListEntry(roomId, mapPreview, revUser, !isMessageFromSelf);
      }
      if (civetRosterItem != null) {
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               mapPreview, civetRosterItem, TimestampConverter.convertToTimestamp(revUser.getStamp()),
               !isMessageFromSelf);
      }
      return null;
   }

   public static ChatChannel persistAudioMessage(String roomId, Message message, String localPath, String duration, String fromFullJid, RevUser revUser, CivetRosterItem civetRosterItem) {
      String source = "roomRev_" + (message == null ? "" : message.getStanzaId());
      String strExists;
      try {
         String msgId = (message == null) ? "self_" + UUID.randomUUID() : StringUtils.defaultIfBlank(message.getStanzaId(), "self_" + UUID.randomUUID());
         // Key from the body, falling back to the message id, as in the map path.
         String msgKey = (message == null) ? "" : ChatBelieve.getMsgKey(message.getBody());
         if (StringUtils.isBlank(msgKey)) {
            msgKey = msgId;
         }
         String msgto = (message == null) ? roomId : message.getTo().asUnescapedString();
         String msgfrom = (message == null) ? "" : message.getFrom().asUnescapedString();
         if (Message.Type.groupchat.name().equals((message == null) ? "" : message.getType().toString())
               && StringUtils.isNotBlank(fromFullJid)) {
            msgfrom = fromFullJid;
         }
         // The time comes from the delay stamp when present.
         Timestamp timestamp = extractTimestamp(message);
         // Store local audio file path in `content`, duration in `fileSize`, preview text in `fileName`
         MessageBelieveModel model = new MessageBelieveModel(msgId, roomId, msgto, msgfrom,
               localPath, "audio", "[Audio]", duration, timestamp, source, msgKey);
         MessageBelieveDAO.insert(model);
         strExists = "new";
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         strExists = "exists";
      }

      // A blank i18n label falls back to the built-in bracketed label.
      String audioPreview = BelieveManager.getI18nUtil().get("message.chatroomList.audioMsg");
      if (StringUtils.isBlank(audioPreview)) {
         audioPreview = "[語音]";
      }
      String fromJidStr = (message != null && message.getFrom() != null)
            ? message.getFrom().asUnescapedString()
            : "";
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromJidStr);
      if (!"new".equals(strExists)) {
         return null;
      }
      String msgTypeStr = message != null && message.getType() != null ? message.getType().toString() : "";
      if (Message.Type.groupchat.name().equals(msgTypeStr)) {
         return persistDBChatChannelByGroupChat(roomId, audioPreview, revUser, !isMessageFromSelf);
      }
      if (isChannelRoomId(roomId)) {
         return persistChannelListEntry(roomId, audioPreview, revUser, !isMessageFromSelf);
      }
      if (civetRosterItem != null) {
         // A null revUser uses now; otherwise the stamp is converted directly.
         Timestamp revMsgTimestamp = revUser != null
               ? TimestampConverter.convertToTimestamp(revUser.getStamp())
               : new Timestamp(System.currentTimeMillis());
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               audioPreview, civetRosterItem, revMsgTimestamp, !isMessageFromSelf);
      }
      return null;
   }

   public static ChatChannel persistMarkdownMessage(String roomId, Message message, String markdownBody,
                                                    String title, String fromFullJid, RevUser revUser,
                                                    CivetRosterItem civetRosterItem) {
      String normalizedBody = StringUtils.defaultString(markdownBody);
      // The title is trimmed. A blank title later makes the preview come from the body.
      String normalizedTitle = StringUtils.defaultString(title).trim();
      String source = "roomRev_" + (message == null ? "" : message.getStanzaId());
      String strExists;
      try {
         String msgId = (message == null)
               ? "self_" + UUID.randomUUID()
               : StringUtils.defaultIfBlank(message.getStanzaId(), "self_" + UUID.randomUUID());
         String msgKey = msgId;
         String msgto = (message != null && message.getTo() != null)
               ? message.getTo().asUnescapedString()
               : roomId;
         String msgfrom = (message != null && message.getFrom() != null)
               ? message.getFrom().asUnescapedString()
               : "";
         // Unlike the map and audio paths, a non-blank fromFullJid replaces the sender for every
         // chat type.
         if (StringUtils.isNotBlank(fromFullJid)) {
            msgfrom = fromFullJid;
         }
         Timestamp timestamp = extractTimestamp(message);
         // Content holds the markdown body, the file-name slot holds the trimmed title and the
         // file-size slot is empty. The key is the id.
         MessageBelieveModel model = new MessageBelieveModel(
               msgId,
               roomId,
               msgto,
               msgfrom,
               normalizedBody,
               "markdown",
               normalizedTitle,
               "",
               timestamp,
               source,
               msgKey
         );
         MessageBelieveDAO.insert(model);
         strExists = "new";
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         strExists = "exists";
      }
      if (!"new".equals(strExists)) {
         return null;
      }

      // The preview is the trimmed title, or an excerpt that ChatRevChannel.extractMarkdownPreview
      // derives from the body when the title is blank.
      String previewText = StringUtils.defaultIfBlank(normalizedTitle, ChatRevChannel.extractMarkdownPreview(normalizedBody));
      // When the stanza has no sender, fromFullJid is used for the ownership check.
      String fromJidStr = (message != null && message.getFrom() != null)
            ? message.getFrom().asUnescapedString()
            : fromFullJid;
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromJidStr);

      String msgTypeStr = message != null && message.getType() != null ? message.getType().toString() : "";
      // The type comparison ignores case here, unlike the vcard and map paths.
      if (Message.Type.groupchat.name().equalsIgnoreCase(msgTypeStr)) {
         return persistDBChatChannelByGroupChat(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if (isChannelRoomId(roomId)) {
         return persistChannelListEntry(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if (civetRosterItem != null) {
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               previewText, civetRosterItem, resolvePersistTimestamp(revUser), !isMessageFromSelf);
      }
      return null;
   }

   public static ChatChannel persistMergeForwardMessage(String roomId, Message message, String fromFullJid,
                                                        RevUser revUser, CivetRosterItem civetRosterItem) {
      String normalizedBody = StringUtils.defaultString(message == null ? null : message.getBody());
      String source = "roomRev_" + (message == null ? "" : message.getStanzaId());
      String strExists;
      try {
         String msgId = (message == null)
               ? "self_" + UUID.randomUUID()
               : StringUtils.defaultIfBlank(message.getStanzaId(), "self_" + UUID.randomUUID());
         // The key is the message id; merged records are not keyed from their body.
         String msgKey = msgId;
         String msgto = (message != null && message.getTo() != null)
               ? message.getTo().asUnescapedString()
               : roomId;
         String msgfrom = (message != null && message.getFrom() != null)
               ? message.getFrom().asUnescapedString()
               : "";
         if (StringUtils.isNotBlank(fromFullJid)) {
            msgfrom = fromFullJid;
         }
         Timestamp timestamp = extractTimestamp(message);
         MessageBelieveModel model = new MessageBelieveModel(
               msgId,
               roomId,
               msgto,
               msgfrom,
               normalizedBody,
               "mergeforward",
               timestamp,
               source,
               msgKey
         );
         MessageBelieveDAO.insert(model);
         strExists = "new";
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         strExists = "exists";
      }
      if (!"new".equals(strExists)) {
         return null;
      }

      // The preview is built from the merged body. A blank result becomes the bracketed record
      // label, with "Chat Record" as the default text, giving "[Chat Record]".
      String previewText = MergeForwardMessageSupport.buildListPreview(normalizedBody);
      if (StringUtils.isBlank(previewText)) {
         previewText = "[" + BelieveManager.getI18nUtil().get("message.mergeforward.record", "Chat Record") + "]";
      }
      // When the stanza has no sender, the ownership check falls back to fromFullJid.
      String fromJidStr = (message != null && message.getFrom() != null)
            ? message.getFrom().asUnescapedString()
            : fromFullJid;
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromJidStr);

      String msgTypeStr = message != null && message.getType() != null ? message.getType().toString() : "";
      if (Message.Type.groupchat.name().equalsIgnoreCase(msgTypeStr)) {
         return persistDBChatChannelByGroupChat(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if (isChannelRoomId(roomId)) {
         return persistChannelListEntry(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if (civetRosterItem != null) {
         Timestamp revMsgTimestamp = revUser != null
               ? TimestampConverter.convertToTimestamp(revUser.getStamp())
               : new Timestamp(System.currentTimeMillis());
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               previewText, civetRosterItem, revMsgTimestamp, !isMessageFromSelf);
      }
      return null;
   }

   public static ChatChannel persistChannelNoticeMessage(String roomId, Message message, Content content,
                                                         int viewHeight, String fromFullJid, RevUser revUser,
                                                         CivetRosterItem civetRosterItem) {
      String normalizedTitle = content == null ? "" : StringUtils.defaultString(content.getTITLE()).trim();
      String normalizedLink = content == null ? "" : StringUtils.defaultString(content.getLINK()).trim();
      String normalizedNoticeType = content == null ? "" : StringUtils.defaultString(content.getNOTICE_TYPE()).trim();
      // The stored payload is built by ChatRevChannel from the notice content and view height, so
      // the row can be redrawn later without the original stanza.
      String storedPayload = ChatRevChannel.buildStoredNoticePayload(content, viewHeight);
      String source = "roomRev_" + (message == null ? "" : message.getStanzaId());
      String strExists;
      try {
         String msgId = (message == null)
               ? "self_" + UUID.randomUUID()
               : StringUtils.defaultIfBlank(message.getStanzaId(), "self_" + UUID.randomUUID());
         String msgKey = msgId;
         String msgto = message != null && message.getTo() != null ? message.getTo().asUnescapedString() : roomId;
         String msgfrom = message != null && message.getFrom() != null ? message.getFrom().asUnescapedString() : "";
         if (StringUtils.isNotBlank(fromFullJid)) {
            msgfrom = fromFullJid;
         }
         Timestamp timestamp = extractTimestamp(message);
         // The file-name slot holds the trimmed title. The file-size slot packs the notice type
         // and view height as "type|height"; for example type "NEWS" and height 320 give
         // "NEWS|320". A null content gives "|320".
         MessageBelieveModel model = new MessageBelieveModel(
               msgId,
               roomId,
               msgto,
               msgfrom,
               storedPayload,
               "channcel_notice",
               normalizedTitle,
               normalizedNoticeType + "|" + viewHeight,
               timestamp,
               source,
               msgKey
         );
         MessageBelieveDAO.insert(model);
         strExists = "new";
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         strExists = "exists";
      }
      if (!"new".equals(strExists)) {
         return null;
      }

      // The preview is the title, or the link when the title is blank. Both are empty when content
      // was null.
      String previewText = StringUtils.defaultIfBlank(normalizedTitle, normalizedLink);
      String fromJidStr = (message != null && message.getFrom() != null)
            ? message.getFrom().asUnescapedString()
            : fromFullJid;
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromJidStr);

      String msgTypeStr = message != null && message.getType() != null ? message.getType().toString() : "";
      if (Message.Type.groupchat.name().equalsIgnoreCase(msgTypeStr)) {
         return persistDBChatChannelByGroupChat(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if (isChannelRoomId(roomId)) {
         return persistChannelListEntry(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if (civetRosterItem != null) {
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               previewText, civetRosterItem, resolvePersistTimestamp(revUser), !isMessageFromSelf);
      }
      return null;
   }

   public static ChatChannel persistAdvertisementMessage(String roomId, Message message, String payload,
                                                         String title, String link, String fromFullJid,
                                                         RevUser revUser, CivetRosterItem civetRosterItem) {
      // Payload, title and link are trimmed, and null becomes empty. Content holds the payload,
      // the file-name slot the title and the file-size slot the link.
      String normalizedPayload = StringUtils.defaultString(payload).trim();
      String normalizedTitle = StringUtils.defaultString(title).trim();
      String normalizedLink = StringUtils.defaultString(link).trim();
      String source = "roomRev_" + (message == null ? "" : message.getStanzaId());
      String strExists;
      try {
         String msgId = (message == null)
               ? "self_" + UUID.randomUUID()
               : StringUtils.defaultIfBlank(message.getStanzaId(), "self_" + UUID.randomUUID());
         String msgKey = msgId;
         String msgto = message != null && message.getTo() != null ? message.getTo().asUnescapedString() : roomId;
         String msgfrom = message != null && message.getFrom() != null ? message.getFrom().asUnescapedString() : "";
         if (StringUtils.isNotBlank(fromFullJid)) {
            msgfrom = fromFullJid;
         }
         Timestamp timestamp = extractTimestamp(message);
         MessageBelieveModel model = new MessageBelieveModel(
               msgId,
               roomId,
               msgto,
               msgfrom,
               normalizedPayload,
               "advertisement",
               normalizedTitle,
               normalizedLink,
               timestamp,
               source,
               msgKey
         );
         MessageBelieveDAO.insert(model);
         strExists = "new";
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         strExists = "exists";
      }
      if (!"new".equals(strExists)) {
         return null;
      }

      // The preview is the title, falling back to the link.
      String previewText = StringUtils.defaultIfBlank(normalizedTitle, normalizedLink);
      String fromJidStr = (message != null && message.getFrom() != null)
            ? message.getFrom().asUnescapedString()
            : fromFullJid;
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromJidStr);
      String msgTypeStr = message != null && message.getType() != null ? message.getType().toString() : "";
      if (Message.Type.groupchat.name().equalsIgnoreCase(msgTypeStr)) {
         return persistDBChatChannelByGroupChat(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if (isChannelRoomId(roomId)) {
         return persistChannelListEntry(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if (civetRosterItem != null) {
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               previewText, civetRosterItem, resolvePersistTimestamp(revUser), !isMessageFromSelf);
      }
      return null;
   }

   public static ChatChannel persistThemeMessage(String roomId, Message message, String payload, String title,
                                                 String link, String fromFullJid, RevUser revUser,
                                                 CivetRosterItem civetRosterItem) {
      // Same row shape as an advertisement: trimmed payload as content, title and link in the
      // extra slots, type "theme".
      String normalizedPayload = StringUtils.defaultString(payload).trim();
      String normalizedTitle = StringUtils.defaultString(title).trim();
      String normalizedLink = StringUtils.defaultString(link).trim();
      String source = "roomRev_" + (message == null ? "" : message.getStanzaId());
      String strExists;
      try {
         String msgId = (message == null)
               ? "self_" + UUID.randomUUID()
               : StringUtils.defaultIfBlank(message.getStanzaId(), "self_" + UUID.randomUUID());
         String msgKey = msgId;
         String msgto = message != null && message.getTo() != null ? message.getTo().asUnescapedString() : roomId;
         String msgfrom = message != null && message.getFrom() != null ? message.getFrom().asUnescapedString() : "";
         if (StringUtils.isNotBlank(fromFullJid)) {
            msgfrom = fromFullJid;
         }
         Timestamp timestamp = extractTimestamp(message);
         MessageBelieveModel model = new MessageBelieveModel(
               msgId,
               roomId,
               msgto,
               msgfrom,
               normalizedPayload,
               "theme",
               normalizedTitle,
               normalizedLink,
               timestamp,
               source,
               msgKey
         );
         MessageBelieveDAO.insert(model);
         strExists = "new";
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         strExists = "exists";
      }
      if (!"new".equals(strExists)) {
         return null;
      }

      // The preview is the title, falling back to the link, as in the advertisement path.
      String previewText = StringUtils.defaultIfBlank(normalizedTitle, normalizedLink);
      String fromJidStr = (message != null && message.getFrom() != null)
            ? message.getFrom().asUnescapedString()
            : fromFullJid;
      boolean isMessageFromSelf = isMessageFromSelf(revUser, fromJidStr);
      String msgTypeStr = message != null && message.getType() != null ? message.getType().toString() : "";
      if (Message.Type.groupchat.name().equalsIgnoreCase(msgTypeStr)) {
         return persistDBChatChannelByGroupChat(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if (isChannelRoomId(roomId)) {
         return persistChannelListEntry(roomId, previewText, revUser, !isMessageFromSelf);
      }
      if (civetRosterItem != null) {
         return persistDBChatChannel(roomId, civetRosterItem.getHead(), Message.Type.chat.name(),
               previewText, civetRosterItem, resolvePersistTimestamp(revUser), !isMessageFromSelf);
      }
      return null;
   }
   /**
    * save message to local database
    * @params
    * roomId
    * message
    * strMsg
    * strMsgTitle
    * revUser
    * **/
   public static ChatChannel persistDBCurMSg(String roomId, Message message, String strMsg, String strMsgTitle, RevUser revUser) {
      String strExists = "new";
      // Always stored through persistChatRoomDB as "channel" with no sender override. In a
      // "public_" room the type stays "channel" unless the body carries the notify tag.
      strExists = persistChatRoomDB(roomId, message, strMsg, "channel", "roomRev_" + message.getStanzaId());
      if (strExists.equals("new")) {
         // A throwaway channel object gives buildListPreview the context it needs to render the
         // HTML body as list text. When that renders blank, the message title is used.
         ChatChannel previewChannel = new ChatChannel(roomId, "channel", "", "", null, false, "", 0);
         String previewText = ChatChannelUtils.buildListPreview(previewChannel, strMsg, "html");
         if (StringUtils.isBlank(previewText)) {
            previewText = strMsgTitle;
         }
         // The six-argument overload always counts the message as unread, whoever sent it. A
         // duplicate row leaves the list alone and returns null.
         return persistDBChatChannel(roomId, "", "channel", previewText, null, TimestampConverter.convertToTimestamp(revUser.getStamp()));
      }
      return null;
   }

   /**
    * save message to local database
    * @params
    * roomId
    * message
    * mucNotification
    * revUser
    * **/
   public static ChatChannel persistDBCurMSg_notify(String roomId, Message message, MUCNotification mucNotification, RevUser revUser) throws SQLException, XmppStringprepException {
      try {
         // The notice is stored first, with its description as body and its own type. The result
         // is ignored, so a duplicate notice still goes on to the membership and list changes.
         persistChatRoomDB(roomId, message, mucNotification.getDescription(), mucNotification.getType(), "roomRev_" + message.getStanzaId());
         boolean hasStructuredTarget = hasStructuredNotifyTarget(mucNotification);
         // When the notice names a target and that target is this user, only this user's member
         // row is removed, and the existing entry is redrawn as removed with its title kept. With
         // no existing entry nothing is shown.
         if (hasStructuredTarget && isSelfLeaveOrKick(mucNotification)) {
            removeSelfMemberOnly(roomId, mucNotification);
            ChatChannel chatChannelExists = ChatChannelDAO.findById(roomId);
            if (chatChannelExists == null) {
               return null;
            }
            String subject = chatChannelExists.getTitle();
            // "__REMOVED_GROUP__" is a marker, not an image. shouldPreserveRemovedGroupDisplay and
            // the add-participant head merge look for it. The action is passed as the chat type so
            // later notices keep the removed state.
            String groupHead = "__REMOVED_GROUP__";
            return persistDBChatChannelByNotify(roomId, groupHead, mucNotification.getAction(), mucNotification.getDescription(), 0, subject, mucNotification.getAction(), revUser);
         }
         String subject = "";

         // The subject comes from stored MUC info. When there is none, a refresh is queued and a
         // title is built from the notice instead.
         MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
         if (mucBaseInfor == null) {
            logMucInfoWarnOnce("notify_mucNull_subject", roomId, "[MUC_INFO] fallback subject trigger=notify_mucNull roomId={}");
            ChatRevGroup.ensureMucInfoAsync(roomId, "notify_mucNull");
            subject = resolveNotifySubjectFallback(roomId, mucNotification);
         } else {
            subject = mucBaseInfor.getSubject();
         }
         logger.debug("[GROUP_TITLE_TRACE] stage=notify_subject_initial roomId={} action={} dbSubject={} resolvedSubject={}",
               roomId,
               mucNotification.getAction(),
               mucBaseInfor == null ? null : mucBaseInfor.getSubject(),
               subject);
         String groupHead = mucNotification.getGroupHead();
         // Leave or kick of someone else, with a named target. Without DOMAIN, the user segment of
         // the room path identifies the member; with DOMAIN, its bare JID does.
         if (hasStructuredTarget && (
               mucNotification.getAction().equals("muc_leaveRoom") ||
               mucNotification.getAction().equals("muc_kickParticipant"))) {
            String roomUser = extractNotificationRoomUser(mucNotification);
            if (mucNotification.getDOMAIN() == null || mucNotification.getDOMAIN().equals("")) {
               // A leave whose room-path user equals this session's username drops all members and
               // the room info locally. It then returns a marker entry whose type, title and
               // content are all "muc_leaveRoom".
               if (mucNotification.getAction().equals("muc_leaveRoom") && BelieveManager.getSessionManager().getUsername().equalsIgnoreCase(roomUser)) {
                  MUCItemMemberDAO.deleteByRoomJid(roomId);
                  MUCBaseInforDAO.deleteByRoomJid(roomId);
                  ChatPresence.refreshSavedGroupContacts();
                  return new ChatChannel(roomId, "muc_leaveRoom", "muc_leaveRoom", "muc_leaveRoom", null, true, "", 0);
               }
               if (StringUtils.isNotBlank(roomUser)) {
                  MUCItemMemberDAO.deleteByRoomAndUserNO(roomId, roomUser);
               }
            } else {
               if (mucNotification.getDOMAIN() == null) {
                  return null;
               }

               // DOMAIN is parsed as a JID and reduced to its bare form. A malformed value throws,
               // and the outer catch returns null.
               String strJid = JidCreate.bareFrom(mucNotification.getDOMAIN()).asUnescapedString();

               // If the bare JID is this account, the whole room is dropped locally, the saved
               // group contacts are refreshed and the same marker entry is returned.
               if (BelieveManager.getSessionManager().getStrUserBareJid().equalsIgnoreCase(strJid)) {
                  groupHead = ChatHeadUtils.getGroupHead(roomId);
                  MUCItemMemberDAO.deleteByRoomJid(roomId);
                  MUCBaseInforDAO.deleteByRoomJid(roomId);
                  ChatPresence.refreshSavedGroupContacts();
                  return new ChatChannel(roomId, "muc_leaveRoom", "muc_leaveRoom", "muc_leaveRoom", null, true, "", 0);
               }


               // The departed member is removed. A subject still in the default "NewGroup(" form
               // is replaced by the notice's room name and saved.
               MUCItemMemberDAO.deleteByRoomAndJid(roomId, strJid);
               if (subject.startsWith("NewGroup(")) {
                  subject = mucNotification.getMucName(roomId);
                  MUCBaseInforDAO.updateMucSubject(roomId, subject);
               }
               groupHead = ChatHeadUtils.getGroupHead(roomId);
            }
         }else if (mucNotification.getAction().equals("muc_changeSubject")) {
            // The new subject is stored, used as the list title and pushed to an open chat window
            // if one exists.
            subject = mucNotification.getSUBJECT();

            MUCBaseInforDAO.updateMucSubject(roomId, mucNotification.getSUBJECT());
            groupHead = ChatHeadUtils.getGroupHead(roomId);
            ChatRoomController chatRoomController = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomId);
            if (chatRoomController != null) {
               chatRoomController.updateTitle(mucNotification.getSUBJECT());
            }

         } else if (mucNotification.getAction().equals("muc_changeAnnouncement")) {
            // The announcement text is not in the notice, so a MUC info refresh is queued to fetch
            // it.
            logMucInfoWarnOnce("notify_changeAnnouncement_refresh", roomId, "[MUC_INFO] refresh requested trigger=notify_changeAnnouncement roomId={}");
            ChatRevGroup.ensureMucInfoAsync(roomId, "notify_changeAnnouncement");
            groupHead = ChatHeadUtils.getGroupHead(roomId);
         } else if (mucNotification.getAction().equals("muc_clear_notice")) {
            // The stored description is cleared only when MUC info exists. An SQL failure is
            // logged, and the notice is still shown.
            try {
               MUCBaseInfor existingMucInfo = MUCBaseInforDAO.findByRoomJid(roomId);
               if (existingMucInfo != null) {
                  MUCBaseInforDAO.updateDescription(roomId, "");
               }
            } catch (SQLException ex) {
               logger.warn("clear announcement notify persist failed roomId={}", roomId, ex);
            }
            groupHead = ChatHeadUtils.getGroupHead(roomId);
         } else if (mucNotification.getAction().equals("muc_addParticipant")) {
            // A refresh is queued so the member list picks up the new participants.
            logMucInfoWarnOnce("notify_addParticipant_refresh", roomId, "[MUC_INFO] refresh requested trigger=notify_addParticipant roomId={}");
            ChatRevGroup.ensureMucInfoAsync(roomId, "notify_addParticipant");
            // An invitation of this user: enter the room under the nickname the room gave.
            for (MUCNotification.Member member : mucNotification.getMembers()) {
               if (member != null && BelieveManager.getSessionManager().getStrUserBareJid()
                     .equalsIgnoreCase(MessageOwnershipResolver.normalizeBareJid(member.getJid()))) {
                  // The room is joined under the member's nickname, falling back to the username
                  // when the nickname is blank.
                  ChatGroup.joinRoom(roomId, StringUtils.defaultIfBlank(member.getNickname(), member.getUsername()));
               }
            }
            // A blank subject, whether from stored info or from the fallback, is rebuilt from the
            // notice.
            if (StringUtils.isBlank(subject)) {
               subject = resolveNotifySubjectFallback(roomId, mucNotification);
            }
            groupHead = ChatHeadUtils.getGroupHead(roomId);
         } else if (mucNotification.getAction().equals("muc_setmaxusers")) {
            logMucInfoWarnOnce("notify_setMaxUsers_refresh", roomId, "[MUC_INFO] refresh requested trigger=notify_setMaxUsers roomId={}");
            ChatRevGroup.ensureMucInfoAsync(roomId, "notify_setMaxUsers");
            groupHead = ChatHeadUtils.getGroupHead(roomId);
         } else if (mucNotification.getAction().equals("muc_changeAdmin")) {
            logMucInfoWarnOnce("notify_changeAdmin_refresh", roomId, "[MUC_INFO] refresh requested trigger=notify_changeAdmin roomId={}");
            ChatRevGroup.ensureMucInfoAsync(roomId, "notify_changeAdmin");
            groupHead = ChatHeadUtils.getGroupHead(roomId);
         }
         // Any action not handled above, such as a nickname change, reaches here with the initial
         // subject and the notice's own head.
         logger.info("action:{},groupHead:{},Subject:{},Domain:{}", mucNotification.getAction(), groupHead, subject, mucNotification.getDOMAIN());
         logger.debug("[GROUP_TITLE_TRACE] stage=notify_before_persist roomId={} action={} subject={} notificationSubject={} existingTitle={}",
               roomId,
               mucNotification.getAction(),
               subject,
               mucNotification.getSUBJECT(),
               ChatChannelDAO.findById(roomId) == null ? null : ChatChannelDAO.findById(roomId).getTitle());
         // Notices are passed an unread count of 0, so they never raise the badge. The list type
         // is the stanza type.
         return persistDBChatChannelByNotify(roomId, groupHead, message.getType().toString(), mucNotification.getDescription(), 0, subject, mucNotification.getAction(), revUser);
      } catch (Exception ex) {
         // Any failure, including a malformed DOMAIN or a DAO error, is logged and yields null.
         LogSanitizer.logException(ex);
         return null;
      }
   }

   /**
    * Two notices with the same room, action and description whose stamps are at most 10,000 ms
    * apart count as one.
    */
   private static final long NOTIFY_DEDUP_WINDOW_MS = 10_000L;
   /**
    * A nickname notice within 60,000 ms of a recorded automatic rejoin for the same room is
    * suppressed.
    */
   private static final long AUTO_REJOIN_NICK_WINDOW_MS = 60_000L;
   /**
    * Upper bound on the stored rows scanned by reconcileStoredMembershipRemovalNotifies.
    */
   private static final int MEMBERSHIP_NOTIFY_SCAN_LIMIT = 500;
   /**
    * Key: lower-cased room, action and trimmed description joined by newlines. Value: the last
    * stamp seen, in ms. Shared across threads, hence the concurrent map.
    */
   private static final Map<String, Long> RECENT_NOTIFIES = new java.util.concurrent.ConcurrentHashMap<>();
   /**
    * Key: lower-cased room and nickname joined by a newline. Value: the record time in ms. An
    * entry is removed when it suppresses a notice.
    */
   private static final Map<String, Long> PENDING_AUTO_REJOIN_NICKS = new java.util.concurrent.ConcurrentHashMap<>();

   /**
    * A null notice is never a removal.
    */
   public static boolean isMembershipRemovalNotify(MUCNotification mucNotification) {
      return mucNotification != null && ("muc_leaveRoom".equals(mucNotification.getAction())
            || "muc_kickParticipant".equals(mucNotification.getAction()));
   }

   /**
    * Only a leave counts here; a kick of this user does not.
    */
   public static boolean isSelfLeaveNotification(MUCNotification mucNotification) {
      return mucNotification != null && "muc_leaveRoom".equals(mucNotification.getAction())
            && isSelfLeaveOrKick(mucNotification);
   }

   /**
    * True when the stanza is already stored, or the same notice for the room is stamped within 10 s
    * of one seen before (the server may send one change twice under different ids).
    */
   public static boolean isRecentDuplicateNotify(String roomId, Message message, MUCNotification mucNotification) {
      try {
         // A lookup error is logged and treated as not found, so the time-window check still runs.
         if (MessageBelieveDAO.existsByMsgIdAndRoomId(message.getStanzaId(), normalizeStoredRoomId(roomId))) {
            return true;
         }
      } catch (SQLException ex) {
         logger.warn("[MUC_NOTIFY_DEDUP] lookup failed roomId={}", roomId, ex);
      }
      // Once the map holds more than 1,000 keys it is simply emptied, and the next notice for any
      // key starts fresh.
      if (RECENT_NOTIFIES.size() > 1_000) {
         RECENT_NOTIFIES.clear();
      }
      String key = StringUtils.lowerCase(normalizeStoredRoomId(roomId)) + "\n" + mucNotification.getAction()
            + "\n" + StringUtils.trimToEmpty(mucNotification.getDescription());
      // The delay stamp is used when present, so replayed offline notices are compared by their
      // original time rather than their arrival time.
      long stampedAt = extractTimestamp(message).getTime();
      // put records the new stamp even when the notice is judged a duplicate, so the window
      // slides. Example: stamps at 0 s, 8 s and 15 s. The second is a duplicate (8,000 ≤ 10,000
      // ms), and so is the third, because it is compared with 8 s (7,000 ms), not 0 s.
      Long previous = RECENT_NOTIFIES.put(key, stampedAt);
      return previous != null && Math.abs(stampedAt - previous) <= NOTIFY_DEDUP_WINDOW_MS;
   }

   /** Remembers the nickname of an automatic rejoin so the server's nickname notice for it is not shown. */
   public static void recordPendingAutoRejoinNickname(String roomId, String nick) {
      // Room and nickname are lower-cased and the nickname trimmed, so the later check matches
      // whatever case the server uses.
      PENDING_AUTO_REJOIN_NICKS.put(StringUtils.lowerCase(normalizeStoredRoomId(roomId)) + "\n"
            + StringUtils.lowerCase(StringUtils.trimToEmpty(nick)), System.currentTimeMillis());
   }

   public static boolean shouldSuppressMucChangeNickname(String roomId, MUCNotification mucNotification) {
      if (mucNotification == null || !"muc_changeNickname".equals(mucNotification.getAction())) {
         return false;
      }
      // The prefix ends in a newline, so room "a" never matches entries for room "ab".
      String prefix = StringUtils.lowerCase(normalizeStoredRoomId(roomId)) + "\n";
      String nick = StringUtils.lowerCase(StringUtils.trimToEmpty(mucNotification.getNICKNAME()));
      long now = System.currentTimeMillis();
      // removeIf both tests and consumes: every fresh matching entry is deleted, and the return
      // value says whether any was. A notice without a nickname matches any fresh entry for the
      // room. Expired entries do not match and stay in the map. Example: "Bob" recorded at t,
      // notice "bob" at t+30 s → suppressed and removed; at t+61 s → shown.
      return PENDING_AUTO_REJOIN_NICKS.entrySet().removeIf(entry -> entry.getKey().startsWith(prefix)
            && now - entry.getValue() <= AUTO_REJOIN_NICK_WINDOW_MS
            && (nick.isEmpty() || entry.getKey().equals(prefix + nick)));
   }

   /** A kick that names nobody, neither in its members nor in its text, cannot say who was removed. */
   public static boolean shouldSuppressAmbiguousRoomOnlyKickNotify(MUCNotification mucNotification) {
      return mucNotification != null && "muc_kickParticipant".equals(mucNotification.getAction())
            && !hasStructuredNotifyTarget(mucNotification)
            && StringUtils.isBlank(NotifyMessageLocalizer.extractRemovalTargetFromLocalizedNotification(mucNotification.getDescription()));
   }

   /**
    * A removal notice whose text names no member is described with the removed member's cached
    * display name, read before the member row is dropped.
    */
   public static void resolveMembershipRemovalNotifyDescription(String roomId, MUCNotification mucNotification) {
      // The notice is left as it is unless it is a leave or kick whose current description names
      // no removal target.
      if (!isMembershipRemovalNotify(mucNotification) || StringUtils.isNotBlank(
            NotifyMessageLocalizer.extractRemovalTargetFromLocalizedNotification(mucNotification.getDescription()))) {
         return;
      }
      try {
         String room = normalizeStoredRoomId(roomId);
         java.util.Optional<MUCItemMember> member = java.util.Optional.empty();
         // Lookup order: members2 user ids, then the bare JIDs in members, then DOMAIN. The first
         // member row found wins, and later candidates are skipped because member is no longer
         // empty.
         for (MUCNotification.Member2 target : mucNotification.getMembers2()) {
            if (member.isEmpty() && target != null && StringUtils.isNotBlank(target.getUserId())) {
               member = MUCItemMemberDAO.findByRoomAndUserNo(room, target.getUserId().trim());
            }
         }
         for (MUCNotification.Member target : mucNotification.getMembers()) {
            if (member.isEmpty() && target != null && StringUtils.isNotBlank(target.getJid())) {
               member = MUCItemMemberDAO.findByRoomAndJid(room, MessageOwnershipResolver.normalizeBareJid(target.getJid()));
            }
         }
         if (member.isEmpty() && StringUtils.isNotBlank(mucNotification.getDOMAIN())) {
            member = MUCItemMemberDAO.findByRoomAndJid(room, MessageOwnershipResolver.normalizeBareJid(mucNotification.getDOMAIN()));
         }
         // The display name prefers the nick over fn. With neither, the description stays as it
         // was.
         String name = member.map(m -> StringUtils.firstNonBlank(m.getNick(), m.getFn())).orElse(null);
         if (StringUtils.isBlank(name)) {
            return;
         }
         // A leave is rewritten with just the name. A kick also needs the actor from the current
         // text; without one, it stays unchanged.
         if ("muc_leaveRoom".equals(mucNotification.getAction())) {
            mucNotification.setDescription(BelieveManager.getI18nUtil().get("message.notify.leave", name));
            return;
         }
         String actor = NotifyMessageLocalizer.extractActorFromLocalizedNotification(mucNotification.getDescription());
         if (StringUtils.isNotBlank(actor)) {
            mucNotification.setDescription(BelieveManager.getI18nUtil().get("message.notify.kick", actor, name));
         }
      } catch (Exception ex) {
         // Lookup or formatting failures are logged, and the original description is kept.
         logger.warn("[MUC_NOTIFY] removal description lookup failed roomId={}", roomId, ex);
      }
   }

   /**
    * Drops cached members whose latest stored notice in the room removed them (no invite after it)
    * and whose member row is older than that notice.
    */
   public static void reconcileStoredMembershipRemovalNotifies(String roomId) throws SQLException {
      String room = normalizeStoredRoomId(roomId);
      Map<String, Timestamp> removedAt = new HashMap<>();
      // Rows are taken in the order the DAO returns them. A removal sets that person's time, and
      // an invite naming them deletes it, so each name ends with whatever the last relevant row in
      // that order says.
      for (MessageBelieveModel stored : MessageBelieveDAO.findByRoomId(room, MEMBERSHIP_NOTIFY_SCAN_LIMIT)) {
         if (!"notify".equalsIgnoreCase(stored.getMsgType()) || stored.getDate() == null) {
            continue;
         }
         String removed = NotifyMessageLocalizer.extractRemovalTargetFromLocalizedNotification(stored.getBody());
         if (StringUtils.isNotBlank(removed)) {
            // Names are lower-cased so the member matching below ignores case.
            removedAt.put(removed.toLowerCase(), stored.getDate());
         }
         for (String invited : NotifyMessageLocalizer.extractInviteTargetsFromLocalizedNotification(stored.getBody())) {
            removedAt.remove(StringUtils.lowerCase(invited));
         }
      }
      // With no outstanding removals, the member table is not read.
      if (removedAt.isEmpty()) {
         return;
      }
      for (MUCItemMember member : MUCItemMemberDAO.findByRoomJid(room)) {
         // A member matches by nick, raw nick or fn. It is deleted by JID when its row has no time
         // or the removal is later than it. Example: removal at 10:10 with member row at 09:00 →
         // deleted; row at 10:20 → kept.
         for (String name : Arrays.asList(member.getNick(), member.getRawNick(), member.getFn())) {
            Timestamp at = removedAt.get(StringUtils.lowerCase(StringUtils.trimToEmpty(name)));
            if (at != null && (member.getDatatime() == null || at.after(member.getDatatime()))) {
               MUCItemMemberDAO.deleteByRoomAndJid(room, member.getJid());
               // The break stops the other names of the same member from triggering a second
               // delete.
               break;
            }
         }
      }
   }

   public static boolean isSelfLeaveOrKick(MUCNotification mucNotification) {
      if (mucNotification == null) {
         return false;
      }
      String action = mucNotification.getAction();
      // Only leave and kick notices can remove this user.
      if (!"muc_leaveRoom".equals(action) && !"muc_kickParticipant".equals(action)) {
         return false;
      }

      try {
         String myBareJid = BelieveManager.getSessionManager().getStrUserBareJid();
         String myUsername = BelieveManager.getSessionManager().getUsername();
         // When both identity values are blank, as while switching accounts, nothing is treated as
         // self, so no local data is dropped.
         if (StringUtils.isBlank(myBareJid) && StringUtils.isBlank(myUsername)) {
            logger.info("isSelfLeaveOrKick skipped because session identity is empty during account switching");
            return false;
         }

         // Checks run in order: DOMAIN as a bare JID, then each member's JID or username, then
         // each members2 JID or user id, then the room-path user. The first match returns true.
         String domain = mucNotification.getDOMAIN();
         if (domain != null && !domain.isEmpty()) {
            String strJid = JidCreate.bareFrom(domain).asUnescapedString();
            if (StringUtils.equalsIgnoreCase(myBareJid, strJid)) {
               return true;
            }
         }

         if (mucNotification.getMembers() != null) {
            for (MUCNotification.Member member : mucNotification.getMembers()) {
               if (member == null) {
                  continue;
               }
               if (!StringUtils.isBlank(member.getJid())
                     && StringUtils.equalsIgnoreCase(myBareJid, MessageOwnershipResolver.normalizeBareJid(member.getJid()))) {
                  return true;
               }
               if (!StringUtils.isBlank(member.getUsername())
                     && StringUtils.equalsIgnoreCase(myUsername, member.getUsername().trim())) {
                  return true;
               }
            }
         }

         if (mucNotification.getMembers2() != null) {
            for (MUCNotification.Member2 member : mucNotification.getMembers2()) {
               if (member == null) {
                  continue;
               }
               if (!StringUtils.isBlank(member.getJid())
                     && StringUtils.equalsIgnoreCase(myBareJid, MessageOwnershipResolver.normalizeBareJid(member.getJid()))) {
                  return true;
               }
               if (!StringUtils.isBlank(member.getUserId())
                     && StringUtils.equalsIgnoreCase(myUsername, member.getUserId().trim())) {
                  return true;
               }
            }
         }

         // Without a room path there is nothing left to compare.
         if (mucNotification.getRoom() == null) {
            return false;
         }
         return StringUtils.equalsIgnoreCase(myUsername, extractNotificationRoomUser(mucNotification));
      } catch (Exception ex) {
         logger.warn("isSelfLeaveOrKick parse failed", ex);
      }
      return false;
   }

   /**
    * Follows the same order as isSelfLeaveOrKick and deletes only the first matching self row, by
    * JID or by user number. A room-path match is used only for leave notices. Exceptions reach
    * persistDBCurMSg_notify, whose catch returns null.
    */
   private static void removeSelfMemberOnly(String roomId, MUCNotification mucNotification) throws Exception {
      String myBareJid = BelieveManager.getSessionManager().getStrUserBareJid();
      String myUsername = BelieveManager.getSessionManager().getUsername();
      if (StringUtils.isBlank(myBareJid) && StringUtils.isBlank(myUsername)) {
         logger.info("removeSelfMemberOnly skipped because session identity is empty during account switching");
         return;
      }

      String domain = mucNotification.getDOMAIN();
      if (domain != null && !domain.isEmpty()) {
         BareJid jid = JidCreate.bareFrom(domain);
         String strJid = jid.asUnescapedString();
         if (StringUtils.equalsIgnoreCase(myBareJid, strJid)) {
            MUCItemMemberDAO.deleteByRoomAndJid(roomId, strJid);
            return;
         }
      }

      if (mucNotification.getMembers() != null) {
         for (MUCNotification.Member member : mucNotification.getMembers()) {
            if (member == null) {
               continue;
            }
            if (!StringUtils.isBlank(member.getJid())
                  && StringUtils.equalsIgnoreCase(myBareJid, MessageOwnershipResolver.normalizeBareJid(member.getJid()))) {
               MUCItemMemberDAO.deleteByRoomAndJid(roomId, MessageOwnershipResolver.normalizeBareJid(member.getJid()));
               return;
            }
            if (!StringUtils.isBlank(member.getUsername())
                  && StringUtils.equalsIgnoreCase(myUsername, member.getUsername().trim())) {
               MUCItemMemberDAO.deleteByRoomAndUserNO(roomId, member.getUsername().trim());
               return;
            }
         }
      }

      if (mucNotification.getMembers2() != null) {
         for (MUCNotification.Member2 member : mucNotification.getMembers2()) {
            if (member == null) {
               continue;
            }
            if (!StringUtils.isBlank(member.getJid())
                  && StringUtils.equalsIgnoreCase(myBareJid, MessageOwnershipResolver.normalizeBareJid(member.getJid()))) {
               MUCItemMemberDAO.deleteByRoomAndJid(roomId, MessageOwnershipResolver.normalizeBareJid(member.getJid()));
               return;
            }
            if (!StringUtils.isBlank(member.getUserId())
                  && StringUtils.equalsIgnoreCase(myUsername, member.getUserId().trim())) {
               MUCItemMemberDAO.deleteByRoomAndUserNO(roomId, member.getUserId().trim());
               return;
            }
         }
      }

      if ("muc_leaveRoom".equals(mucNotification.getAction()) && mucNotification.getRoom() != null) {
         String roomUser = extractNotificationRoomUser(mucNotification);
         if (myUsername.equalsIgnoreCase(roomUser)) {
            MUCItemMemberDAO.deleteByRoomAndUserNO(roomId, roomUser);
         }
      }
   }

   /**
    * A target counts as structured when DOMAIN is non-blank or either member list is non-empty.
    * Text-only notices fall through to the generic paths.
    */
   private static boolean hasStructuredNotifyTarget(MUCNotification mucNotification) {
      if (mucNotification == null) {
         return false;
      }
      return StringUtils.isNotBlank(mucNotification.getDOMAIN())
            || (mucNotification.getMembers() != null && !mucNotification.getMembers().isEmpty())
            || (mucNotification.getMembers2() != null && !mucNotification.getMembers2().isEmpty());
   }

   private static String extractNotificationRoomUser(MUCNotification mucNotification) {
      if (mucNotification == null || StringUtils.isBlank(mucNotification.getRoom())) {
         return "";
      }
      String[] roomParts = mucNotification.getRoom().split("/");
      for (int i = roomParts.length - 1; i >= 1; i--) {
         if (StringUtils.isNotBlank(roomParts[i])) {
            return roomParts[i].trim();
         }
      }
      return "";
   }

   private static boolean isNotifyPayload(String rawBody) {
      // A null body becomes empty and is never a notify payload. The escaped form catches bodies
      // whose XML was entity-encoded.
      String normalized = StringUtils.defaultString(rawBody).trim();
      return normalized.contains("<TYPE>notify</TYPE>")
            || normalized.contains("&lt;TYPE&gt;notify&lt;/TYPE&gt;");
   }

   private static boolean isMessageFromSelf(RevUser revUser, String fallbackJid) {
      // A blank session JID means nothing counts as from self, so messages are then counted as
      // unread.
      String myBareJid = MessageOwnershipResolver.normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
      if (StringUtils.isBlank(myBareJid)) {
         return false;
      }
      // revUser's fromJid decides whenever it is present; the fallback JID is used only otherwise.
      // Both sides are reduced to bare JIDs and compared ignoring case, so any resource of this
      // account counts as self.
      if (revUser != null && !StringUtils.isBlank(revUser.getFromJid())) {
         return myBareJid.equalsIgnoreCase(MessageOwnershipResolver.normalizeBareJid(revUser.getFromJid()));
      }
      return myBareJid.equalsIgnoreCase(MessageOwnershipResolver.normalizeBareJid(fallbackJid));
   }

   /**
    * Defaults to counting the message as unread.
    */
   public static ChatChannel persistDBChatChannel(String roomId, String groupHead, String strType, String strMsg, CivetRosterItem civetRosterItem, Timestamp revMsgtimestamp) {
      return persistDBChatChannel(roomId, groupHead, strType, strMsg, civetRosterItem, revMsgtimestamp, true);
   }

   public static ChatChannel persistDBChatChannel(String roomId, String groupHead, String strType, String strMsg, CivetRosterItem civetRosterItem, Timestamp revMsgtimestamp, boolean countUnread) {
      try {
         roomId = normalizeStoredRoomId(roomId);
         // A blank id after canonicalization is skipped with a warning rather than stored.
         if (StringUtils.isBlank(roomId)) {
            logger.warn("persistDBChatChannel skipped: blank roomId type={} msgPreview={}", strType, StringUtils.abbreviate(StringUtils.defaultString(strMsg), 64));
            return null;
         }
         // resolve title and head image for a group, a user or a channel
         String headImg = "";
         boolean isGroup = false;
         String strTitle = "";
         // Three display sources. groupchat uses the given head and the roster name. A
         // non-"public_" room of another type takes both from the roster item. A "public_" room or
         // a "channel" type uses channel info. The first two require a non-null civetRosterItem.
         if (strType.equals(Message.Type.groupchat.name())) {
            isGroup = true;
            headImg = groupHead;
            strTitle = civetRosterItem.getFn();
         } else if (!(roomId.startsWith("public_")) && !(strType.equals( "channel"))) {
               headImg = civetRosterItem.getHead();
               strTitle = civetRosterItem.getFn();
         } else { // check for channel
            logger.info("id:{},channel:{}", roomId, strType);
            // A non-blocking lookup that can return null while channel info is not yet available.
            Channelnfor channelnfor = ChatRevChannel.getChannelInforNonBlocking(roomId);
            if (channelnfor != null) {
               // relative image paths are prefixed with the base head url
               if (channelnfor.getImg().startsWith("http://") || channelnfor.getImg().startsWith("https://")) {
                  headImg = channelnfor.getImg();
               } else {
                  headImg = BelieveManager.getSessionManager().getBaseHeadUrl() + channelnfor.getImg();
               }

               strTitle = channelnfor.getName();
            } else { // channel info not available yet: reuse the stored entry or defaults and fetch it asynchronously
               ChatChannel existingChannel = ChatChannelDAO.findById(roomId);
               if (existingChannel != null) {
                  headImg = existingChannel.getImg();
                  strTitle = existingChannel.getTitle();
               }
               if (StringUtils.isBlank(headImg)) {
                  headImg = BelieveManager.getSessionManager().getDefaultHeadICon();
               }
               if (StringUtils.isBlank(strTitle)) {
                  // Example: "public_news" with no stored title is shown as "news".
                  strTitle = roomId.replace("public_", "");
               }
               // A fetch is queued so a later persist can use the real name and image.
               ChatRevChannel.ensureChannelInforAsync(roomId, "persistDBChatChannel");
            }
            logger.info("headImg:{}", headImg);
         }

         ChatChannel chatChannelExists = ChatChannelDAO.findById(roomId);
         ChatManagers chatManager = BelieveManager.getChatManager();
         ChatRoomController chatRoom = (ChatRoomController) chatManager.getChatRoom(roomId);
         int unreadCount = 0;
         // One unread is added only when counting is asked for and the room is not the chat
         // currently open.
         if (countUnread && (chatRoom == null || !chatRoom.isCurChat())) {
            unreadCount = 1;
         }
         // A message stamped at or before the stored last-read time never counts as unread.
         // Example: read up to 10:05, a replayed 10:04 message adds nothing.
         if (chatChannelExists != null
               && unreadCount > 0
               && chatChannelExists.getLastReadAt() != null
               && revMsgtimestamp != null
               && !revMsgtimestamp.after(chatChannelExists.getLastReadAt())) {
            unreadCount = 0;
         }
         ChatChannel chatChannel = new ChatChannel(roomId, strType, strTitle, strMsg, revMsgtimestamp, isGroup, headImg, unreadCount);
         // The last-read time and the pin and notification settings carry over onto the rebuilt
         // entry.
         if (chatChannelExists != null) {
            chatChannel.setLastReadAt(chatChannelExists.getLastReadAt());
            inheritPinnedState(chatChannel, chatChannelExists);
         }
         if (chatChannelExists == null) {
            ChatChannelDAO.insert(chatChannel);
         } else {
            // A message older than or equal to the stored entry keeps that entry's title, preview
            // and time, but its unread count can still rise.
            if (!revMsgtimestamp.after(chatChannelExists.getTime())) {
               chatChannel = chatChannelExists;
            }
            if (unreadCount > 0) {
               // Unread is cumulative: the stored count plus at most one per call.
               chatChannel.setUnreadCount(chatChannelExists.getUnreadCount() + unreadCount);
            }
            ChatChannelDAO.update(chatChannel);
         }
         // Runs after the write so the entry can move up to a newer stored row.
         alignChannelWithLatestMessage(chatChannel);
         return chatChannel;
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         return null;
      }
   }
   // Save group message to ChatChannel function
   public static ChatChannel persistDBChatChannelByGroupChat(String id, String strMsg, RevUser revUser) {
      // Defaults to counting the message as unread.
      return persistDBChatChannelByGroupChat(id, strMsg, revUser, true);
   }

   public static ChatChannel persistDBChatChannelByGroupChat(String id, String strMsg, RevUser revUser, boolean countUnread) {
      try {
         // Missing MUC info warns once and queues one refresh per room within a batch; a title is
         // still built from fallbacks.
         MUCBaseInfor mucBaseInfor = getCachedMucBaseInfor(id);
         String groupHead = "";
         if (mucBaseInfor == null) {
            logMucInfoWarnOnce("persist_groupchat_title", id, "[MUC_INFO] fallback title trigger=persistDBChatChannelByGroupChat roomId={}");
            requestMucInfoRefreshOnce(id, "persistDBChatChannelByGroupChat");
         }
         List<MUCItemMember> members = getCachedMucMembers(id);
         // Zero distinct members also queues a refresh, because the title and head rely on the
         // member list.
         int memberCount = GroupTitleUtils.countDistinctMembers(members);
         if (memberCount == 0) {
            logMucInfoWarnOnce("persist_groupchat_members_missing", id, "[MUC_INFO] fallback members trigger=persistDBChatChannelByGroupChat roomId={}");
            requestMucInfoRefreshOnce(id, "persistDBChatChannelByGroupChat_members_missing");
         }
         ChatChannel chatChannelExists = ChatChannelDAO.findById(id);

         // The default time is now, formatted to whole seconds and parsed back, so it has second
         // precision in local time.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         String stamp = sdf.format(new Date());
         Timestamp revMsgtimestamp = TimestampConverter.convertToTimestamp(stamp);
         if (revUser != null && !StringUtils.isEmpty(revUser.getStamp())) {
            revMsgtimestamp = TimestampConverter.convertToTimestamp(revUser.getStamp());
         }
         // An update with no RevUser that does not count as unread reuses the stored time, so it
         // does not move the entry in the list.
         if (revUser == null && !countUnread && chatChannelExists != null && chatChannelExists.getTime() != null) {
            revMsgtimestamp = chatChannelExists.getTime();
         }
         ChatManagers chatManager = BelieveManager.getChatManager();
         ChatRoomController chatRoom = (ChatRoomController) chatManager.getChatRoom(id);
         int unreadCount = 0;
         if (countUnread && (chatRoom == null || !chatRoom.isCurChat())) {
            unreadCount = 1;
         }
         if (chatChannelExists != null
               && unreadCount > 0
               && chatChannelExists.getLastReadAt() != null
               && revMsgtimestamp != null
               && !revMsgtimestamp.after(chatChannelExists.getLastReadAt())) {
            unreadCount = 0;
         }
         // The title is resolved before the head, from stored info, then members, then the
         // existing title.
         String subject = resolveGroupSubjectFallback(id, mucBaseInfor, chatChannelExists, memberCount);

         groupHead = getCachedGroupHead(id);
         logger.debug("[GROUP_TITLE_TRACE] stage=groupchat_persist roomId={} dbSubject={} existingTitle={} memberCount={} resolvedSubject={} msg={}",
               id,
               mucBaseInfor == null ? null : mucBaseInfor.getSubject(),
               chatChannelExists == null ? null : chatChannelExists.getTitle(),
               memberCount,
               subject,
               strMsg);
         ChatChannel chatChannel;
         if (chatChannelExists == null) {
            chatChannel = new ChatChannel(id, Message.Type.groupchat.name(),
                  subject, strMsg, revMsgtimestamp, true, groupHead, unreadCount);
            ChatChannelDAO.insert(chatChannel);
         } else {
            // Only a strictly newer message replaces title, preview and time. In both branches the
            // head is refreshed and the unread count can rise.
            if (revMsgtimestamp.after(chatChannelExists.getTime())) {
               logger.info("revMsgtimestamp:{},chatChannelExists.getTime:{},strMsg:{}", revMsgtimestamp, chatChannelExists.getTime(), strMsg);
               chatChannel = new ChatChannel(id, Message.Type.groupchat.name(),
                     subject, strMsg, revMsgtimestamp, true, groupHead, unreadCount);
               inheritPinnedState(chatChannel, chatChannelExists);
            } else {
               chatChannel = chatChannelExists;
            }
            chatChannel.setImg(groupHead);
            // The last-read time is copied in both branches. Pin state is inherited only on the
            // rebuilt entry, since the stored entry already holds its own.
            chatChannel.setLastReadAt(chatChannelExists.getLastReadAt());

            if (unreadCount > 0) {
               chatChannel.setUnreadCount(chatChannelExists.getUnreadCount() + unreadCount);
            }
            ChatChannelDAO.update(chatChannel);
         }
         alignChannelWithLatestMessage(chatChannel);
         return chatChannel;
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         return null;
      }
   }

   /**
    * Order: the notice subject with the member count, a title from members2 nicknames, one from
    * members' nickname or username, the stored title with the count, the notice's room name, and
    * finally the default with count 0. The count prefers the size of members2 over that of
    * members.
    */
   private static String resolveNotifySubjectFallback(String roomId, MUCNotification mucNotification) {
      try {
         int memberCount = 0;
         if (mucNotification != null) {
            if (mucNotification.getMembers2() != null && !mucNotification.getMembers2().isEmpty()) {
               memberCount = mucNotification.getMembers2().size();
            } else if (mucNotification.getMembers() != null && !mucNotification.getMembers().isEmpty()) {
               memberCount = mucNotification.getMembers().size();
            }
         }
         if (mucNotification != null && !StringUtils.isBlank(mucNotification.getSUBJECT())) {
            String finalTitle = GroupTitleUtils.appendMemberCount(mucNotification.getSUBJECT(), memberCount);
            logger.debug("[GROUP_TITLE_TRACE] stage=notify_fallback roomId={} source=notification_subject memberCount={} finalTitle={}", roomId, memberCount, finalTitle);
            return finalTitle;
         }
         if (mucNotification != null && mucNotification.getMembers2() != null && !mucNotification.getMembers2().isEmpty()) {
            List<String> names = mucNotification.getMembers2().stream()
                  .map(MUCNotification.Member2::getNickname)
                  .filter(StringUtils::isNotBlank)
                  .toList();
            String title = GroupTitleUtils.buildTitleFromNames(names, mucNotification.getMembers2().size());
            // A built title equal to the default group title is skipped so a better source can be
            // tried.
            if (!StringUtils.isBlank(title) && !GroupTitleUtils.isDefaultGroupTitle(title)) {
               logger.debug("[GROUP_TITLE_TRACE] stage=notify_fallback roomId={} source=members2 names={} finalTitle={}", roomId, names, title);
               return title;
            }
         }
         if (mucNotification != null && mucNotification.getMembers() != null && !mucNotification.getMembers().isEmpty()) {
            List<String> names = mucNotification.getMembers().stream()
                  .map(member -> StringUtils.isNotBlank(member.getNickname()) ? member.getNickname() : member.getUsername())
                  .filter(StringUtils::isNotBlank)
                  .toList();
            String title = GroupTitleUtils.buildTitleFromNames(names, mucNotification.getMembers().size());
            if (!StringUtils.isBlank(title) && !GroupTitleUtils.isDefaultGroupTitle(title)) {
               logger.debug("[GROUP_TITLE_TRACE] stage=notify_fallback roomId={} source=members names={} finalTitle={}", roomId, names, title);
               return title;
            }
         }
         ChatChannel existingChannel = ChatChannelDAO.findById(roomId);
         if (existingChannel != null && !StringUtils.isBlank(existingChannel.getTitle())) {
            String finalTitle = GroupTitleUtils.appendMemberCount(existingChannel.getTitle(), memberCount);
            logger.debug("[GROUP_TITLE_TRACE] stage=notify_fallback roomId={} source=existing_channel existingTitle={} memberCount={} finalTitle={}", roomId, existingChannel.getTitle(), memberCount, finalTitle);
            return finalTitle;
         }
         if (mucNotification != null) {
            String finalTitle = mucNotification.getMucName(roomId);
            logger.debug("[GROUP_TITLE_TRACE] stage=notify_fallback roomId={} source=notification_mucName finalTitle={}", roomId, finalTitle);
            return finalTitle;
         }
      } catch (Exception ex) {
         // Any failure falls through to the default title.
         logger.warn("resolveNotifySubjectFallback failed roomId={}", roomId, ex);
      }
      String finalTitle = GroupTitleUtils.appendMemberCount("", 0);
      logger.debug("[GROUP_TITLE_TRACE] stage=notify_fallback roomId={} source=default finalTitle={}", roomId, finalTitle);
      return finalTitle;
   }

   private static String resolveGroupSubjectFallback(String roomId, MUCBaseInfor mucBaseInfor,
                                                     ChatChannel existingChannel, int memberCount) {
      // Order: a non-default stored subject with the count, a title built from members, the
      // existing non-default title with the count, then the default with the count.
      if (mucBaseInfor != null
            && !StringUtils.isBlank(mucBaseInfor.getSubject())
            && !GroupTitleUtils.isDefaultGroupTitle(mucBaseInfor.getSubject())) {
         String finalTitle = GroupTitleUtils.appendMemberCount(mucBaseInfor.getSubject(), memberCount);
         logger.debug("[GROUP_TITLE_TRACE] stage=group_fallback roomId={} source=muc_base_subject dbSubject={} memberCount={} finalTitle={}",
               roomId,
               mucBaseInfor.getSubject(),
               memberCount,
               finalTitle);
         return finalTitle;
      }
      try {
         // The member-built title is returned as it is, without the count appended.
         String memberTitle = GroupTitleUtils.buildRoomTitle(roomId);
         if (!StringUtils.isBlank(memberTitle) && !GroupTitleUtils.isDefaultGroupTitle(memberTitle)) {
            logger.debug("[GROUP_TITLE_TRACE] stage=group_fallback roomId={} source=member_title memberCount={} finalTitle={}", roomId, memberCount, memberTitle);
            return memberTitle;
         }
         logger.debug("[GROUP_TITLE_TRACE] stage=group_fallback roomId={} source=member_title_nonfinal memberCount={} memberTitle={}", roomId, memberCount, memberTitle);
      } catch (Exception ex) {
         // A failure while building the member title is logged and the remaining fallbacks are
         // tried.
         logger.warn("resolveGroupSubjectFallback failed to build member title roomId={}", roomId, ex);
      }
      if (existingChannel != null
            && !StringUtils.isBlank(existingChannel.getTitle())
            && !GroupTitleUtils.isDefaultGroupTitle(existingChannel.getTitle())) {
         String finalTitle = GroupTitleUtils.appendMemberCount(existingChannel.getTitle(), memberCount);
         logger.debug("[GROUP_TITLE_TRACE] stage=group_fallback roomId={} source=existing_channel existingTitle={} memberCount={} finalTitle={}",
               roomId,
               existingChannel.getTitle(),
               memberCount,
               finalTitle);
         return finalTitle;
      }
      String finalTitle = GroupTitleUtils.appendMemberCount("", memberCount);
      logger.debug("[GROUP_TITLE_TRACE] stage=group_fallback roomId={} source=default memberCount={} finalTitle={} existingTitle={} dbSubject={}",
            roomId,
            memberCount,
            finalTitle,
            existingChannel == null ? null : existingChannel.getTitle(),
            mucBaseInfor == null ? null : mucBaseInfor.getSubject());
      return finalTitle;
   }

   /**
    * Without a batch cache the DAO is read on each call. With one, a null result is cached too
    * (containsKey), so a room missing info is not re-read within the batch even if a refresh fills
    * it meanwhile.
    */
   private static MUCBaseInfor getCachedMucBaseInfor(String roomId) throws SQLException {
      Map<String, MUCBaseInfor> cache = MUC_BASE_CACHE.get();
      if (cache == null) {
         return MUCBaseInforDAO.findByRoomJid(roomId);
      }
      if (!cache.containsKey(roomId)) {
         cache.put(roomId, MUCBaseInforDAO.findByRoomJid(roomId));
      }
      return cache.get(roomId);
   }

   /**
    * Same caching rule as for MUC info: one DAO read per room id per batch, null results included.
    */
   private static List<MUCItemMember> getCachedMucMembers(String roomId) throws Exception {
      Map<String, List<MUCItemMember>> cache = MUC_MEMBERS_CACHE.get();
      if (cache == null) {
         return MUCItemMemberDAO.findByRoomJid(roomId);
      }
      if (!cache.containsKey(roomId)) {
         cache.put(roomId, MUCItemMemberDAO.findByRoomJid(roomId));
      }
      return cache.get(roomId);
   }

   /**
    * A failure returns "" without caching, so the next call in the batch tries again.
    */
   private static String getCachedGroupHead(String roomId) {
      Map<String, String> cache = GROUP_HEAD_CACHE.get();
      try {
         if (cache == null) {
            return ChatHeadUtils.getGroupHead(roomId);
         }
         if (!cache.containsKey(roomId)) {
            cache.put(roomId, ChatHeadUtils.getGroupHead(roomId));
         }
         return cache.get(roomId);
      } catch (Exception ex) {
         logger.warn("getCachedGroupHead failed roomId={}", roomId, ex);
         return "";
      }
   }

   /**
    * Outside a batch every call queues a refresh. Inside one, a room is requested only once,
    * whatever the trigger.
    */
   private static void requestMucInfoRefreshOnce(String roomId, String trigger) {
      Set<String> requestedRooms = MUC_INFO_REQUESTED_ROOMS.get();
      if (requestedRooms == null) {
         ChatRevGroup.ensureMucInfoAsync(roomId, trigger);
         return;
      }
      if (requestedRooms.add(roomId)) {
         ChatRevGroup.ensureMucInfoAsync(roomId, trigger);
      }
   }

   /**
    * Inside a batch the first warning per category and room is logged at warn and repeats at
    * debug. Outside a batch every call warns.
    */
   private static void logMucInfoWarnOnce(String category, String roomId, String messagePattern) {
      Set<String> warningKeys = OFFLINE_MUC_WARNING_KEYS.get();
      if (warningKeys == null) {
         logger.warn(messagePattern, roomId);
         return;
      }
      String key = category + "|" + roomId;
      if (warningKeys.add(key)) {
         logger.warn(messagePattern, roomId);
      } else {
         logger.debug(messagePattern, roomId);
      }
   }
   // Save chat channel by xmpp notify message
   // Save system chat channel function
   public static ChatChannel persistDBChatChannelByNotify(String roomId, String groupHead, String strType, String strMsg, int unreadCount, String mucName, String action, RevUser revUser) {
      try {
         // The default time is now at second precision; the sender's stamp replaces it when
         // present.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         String stamp = sdf.format(new Date());
         Timestamp revMsgtimestamp = TimestampConverter.convertToTimestamp(stamp);
         if (revUser != null && !StringUtils.isEmpty(revUser.getStamp())) {
            revMsgtimestamp = TimestampConverter.convertToTimestamp(revUser.getStamp());
         }
         ChatChannel chatChannelExists = ChatChannelDAO.findById(roomId);
         // The stored subject is preferred over the incoming title so a notice cannot replace a
         // real name with a default.
         String stableTitle = resolveStableNotifyTitle(roomId, mucName, chatChannelExists);
         String effectiveChatType = strType;
         // A room already shown as removed keeps the marker head and a readable title. A leave or
         // kick chat type is kept too, so later notices do not revive the entry.
         boolean preserveRemovedDisplay = shouldPreserveRemovedGroupDisplay(chatChannelExists);
         if (preserveRemovedDisplay) {
            groupHead = "__REMOVED_GROUP__";
            stableTitle = resolveRemovedGroupTitle(chatChannelExists, stableTitle);
            if ("muc_leaveRoom".equals(chatChannelExists.getChatType())
                  || "muc_kickParticipant".equals(chatChannelExists.getChatType())) {
               effectiveChatType = chatChannelExists.getChatType();
            }
         }
         logger.debug("[GROUP_TITLE_TRACE] stage=notify_persist_final roomId={} action={} incomingTitle={} stableTitle={} existingTitle={} msg={}",
               roomId,
               action,
               mucName,
               stableTitle,
               chatChannelExists == null ? null : chatChannelExists.getTitle(),
               strMsg);
         // Notice entries are always group entries.
         ChatChannel chatChannel = new ChatChannel(roomId, effectiveChatType, stableTitle, strMsg, revMsgtimestamp, true, groupHead, unreadCount);
         if (chatChannelExists == null) {
            ChatChannelDAO.insert(chatChannel);
         } else {
            chatChannel.setLastReadAt(chatChannelExists.getLastReadAt());
            inheritPinnedState(chatChannel, chatChannelExists);
            // Unread starts from the stored count and rises only when unreadCount is positive.
            // Callers in this class pass 0.
            chatChannel.setUnreadCount(chatChannelExists.getUnreadCount());
            // An equal or newer stamp replaces the stored entry. An older notice leaves it
            // untouched and returns null.
            if (revMsgtimestamp.after(chatChannelExists.getTime()) || revMsgtimestamp.equals(chatChannelExists.getTime())) {
               chatChannel.setTime(revMsgtimestamp);
               if (unreadCount > 0) {
                  chatChannel.setUnreadCount(chatChannelExists.getUnreadCount() + unreadCount);
               }
               // Add-participant merges heads. Both marked stays marked; one side marked takes the
               // other side; otherwise both comma lists are joined, trimmed, blanks dropped and at
               // most four kept, separated by ", ". Example: existing "a,b,c" and incoming "d,e"
               // give "a, b, c, d".
               if (action.equals("muc_addParticipant")) {
                  String existingImg = StringUtils.trimToEmpty(chatChannelExists.getImg());
                  String incomingImg = StringUtils.trimToEmpty(groupHead);
                  boolean existingRemoved = "__REMOVED_GROUP__".equals(existingImg);
                  boolean incomingRemoved = "__REMOVED_GROUP__".equals(incomingImg);
                  if (existingRemoved && incomingRemoved) {
                     chatChannel.setImg("__REMOVED_GROUP__");
                     groupHead = "__REMOVED_GROUP__";
                  } else if (existingRemoved) {
                     chatChannel.setImg(incomingImg);
                     groupHead = incomingImg;
                  } else if (incomingRemoved) {
                     chatChannel.setImg(existingImg);
                     groupHead = existingImg;
                  } else {
                     String strImgs;
                     if (existingImg.equals("")) {
                        strImgs = incomingImg;
                     } else if (incomingImg.equals("")) {
                        strImgs = existingImg;
                     } else {
                        strImgs = existingImg + "," + incomingImg;
                     }
                     String strImg = Arrays.stream(strImgs.split(",")).map(String::trim).filter(StringUtils::isNotBlank).limit(4L).collect(Collectors.joining(", "));
                     chatChannel.setImg(strImg);
                     groupHead = strImgs;
                  }
               }
               ChatChannelDAO.update(chatChannel);
            } else {
               return null;
            }
         }
         // Runs after the write so the entry can move up to a newer stored message.
         alignChannelWithLatestMessage(chatChannel);
         return chatChannel;
      } catch (Exception ex) {
         LogSanitizer.logException(ex);
         return null;
      }
   }

   private static boolean shouldPreserveRemovedGroupDisplay(ChatChannel existingChannel) {
      // Only group entries can be shown as removed. Then the marker head, a leave or kick chat
      // type, or ChatChannelUtils' own rule is enough.
      if (existingChannel == null || !existingChannel.isGroup()) {
         return false;
      }
      if ("__REMOVED_GROUP__".equals(existingChannel.getImg())) {
         return true;
      }
      if ("muc_leaveRoom".equals(existingChannel.getChatType())
            || "muc_kickParticipant".equals(existingChannel.getChatType())) {
         return true;
      }
      return ChatChannelUtils.shouldMarkAsRemoved(existingChannel);
   }

   private static String resolveRemovedGroupTitle(ChatChannel existingChannel, String fallbackTitle) {
      // Order: the existing title, then the fallback, each only if non-blank, not the default and
      // not id-like. Then the localized removed-group title, then a built-in text.
      if (existingChannel != null
            && !StringUtils.isBlank(existingChannel.getTitle())
            && !GroupTitleUtils.isDefaultGroupTitle(existingChannel.getTitle())
            && !looksLikeSyntheticRemovedTitle(existingChannel.getTitle())) {
         return existingChannel.getTitle();
      }
      if (!StringUtils.isBlank(fallbackTitle)
            && !GroupTitleUtils.isDefaultGroupTitle(fallbackTitle)
            && !looksLikeSyntheticRemovedTitle(fallbackTitle)) {
         return fallbackTitle;
      }
      String removedTitle = BelieveManager.getI18nUtil().get("message.chatroomList.removedGroupTitle");
      if (StringUtils.isBlank(removedTitle)) {
         return "\u5df2\u88ab\u79fb\u51fa\u804a\u5929\u5ba4";
      }
      return removedTitle;
   }

   private static boolean looksLikeSyntheticRemovedTitle(String title) {
      String normalized = StringUtils.trimToEmpty(title);
      // Flags titles that look like ids rather than names: containing "@conference." or an
      // underscore, alphanumerics joined by hyphens or underscores, or six or more alphanumerics
      // before "@". Example: "ab12-cd34" matches, "Team Ops" does not.
      return normalized.contains("@conference.")
            || normalized.contains("_")
            || normalized.matches("(?i)^[a-z0-9]+(?:[-_][a-z0-9]+)+.*$")
            || normalized.matches("(?i)^[a-z0-9]{6,}@.+$");
   }

   private static String resolveStableNotifyTitle(String roomId, String incomingTitle, ChatChannel existingChannel) {
      try {
         String dbSubject = null;
         MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
         if (mucBaseInfor != null) {
            dbSubject = mucBaseInfor.getSubject();
         }
         // A non-default stored subject wins, with the current distinct member count appended.
         if (!StringUtils.isBlank(dbSubject) && !GroupTitleUtils.isDefaultGroupTitle(dbSubject)) {
            String finalTitle = GroupTitleUtils.appendMemberCount(
                  dbSubject,
                  GroupTitleUtils.countDistinctMembers(MUCItemMemberDAO.findByRoomJid(roomId))
            );
            logger.debug("[GROUP_TITLE_TRACE] stage=notify_title_guard roomId={} source=db_subject incomingTitle={} dbSubject={} finalTitle={}",
                  roomId,
                  incomingTitle,
                  dbSubject,
                  finalTitle);
            return finalTitle;
         }
         // With no usable existing title the incoming title is used as it is, even if blank.
         if (StringUtils.isBlank(existingChannel == null ? null : existingChannel.getTitle())
               || GroupTitleUtils.isDefaultGroupTitle(existingChannel.getTitle())) {
            return incomingTitle;
         }
         // A blank or default incoming title keeps the existing title; otherwise the incoming
         // title is used.
         if (StringUtils.isBlank(incomingTitle) || GroupTitleUtils.isDefaultGroupTitle(incomingTitle)) {
            logger.debug("[GROUP_TITLE_TRACE] stage=notify_title_guard roomId={} source=existing_title incomingTitle={} existingTitle={}",
                  roomId,
                  incomingTitle,
                  existingChannel.getTitle());
            return existingChannel.getTitle();
         }
      } catch (Exception ex) {
         // Any failure falls back to the incoming title.
         logger.debug("[GROUP_TITLE_TRACE] stage=notify_title_guard roomId={} source=error incomingTitle={}", roomId, incomingTitle, ex);
      }
      return incomingTitle;
   }

   private static void alignChannelWithLatestMessage(ChatChannel chatChannel) {
      if (chatChannel == null || StringUtils.isBlank(chatChannel.getId())) {
         return;
      }
      try {
         // Asks for the single newest visible row. With none stored, the entry is left as it is.
         List<MessageBelieveModel> latestMessages = MessageBelieveDAO.findVisibleByRoomId(chatChannel.getId(), 1);
         if (latestMessages == null || latestMessages.isEmpty()) {
            return;
         }
         MessageBelieveModel latestMessage = latestMessages.get(latestMessages.size() - 1);
         Timestamp latestTime = latestMessage.getDate();
         String latestPreview = ChatChannelUtils.buildListPreview(chatChannel, latestMessage);
         boolean changed = false;
         // A newer stored row moves the entry to its time, and since the times are then equal, its
         // preview too. Example: entry at 10:00 "hi", newest row at 10:02 → time 10:02, preview
         // built from that row. An entry newer than the row is left alone.
         if (latestTime != null && (chatChannel.getTime() == null || latestTime.after(chatChannel.getTime()))) {
            chatChannel.setTime(latestTime);
            changed = true;
         }
         if (latestTime != null
               && chatChannel.getTime() != null
               && latestTime.equals(chatChannel.getTime())
               && !StringUtils.equals(chatChannel.getContent(), latestPreview)) {
            chatChannel.setContent(latestPreview);
            changed = true;
         }
         // The entry is written back once, and only when something changed.
         if (changed) {
            ChatChannelDAO.update(chatChannel);
         }
      } catch (Exception ex) {
         // A failure is logged, and the entry is returned unchanged by the caller.
         logger.warn("alignChannelWithLatestMessage failed roomId={}", chatChannel.getId(), ex);
      }
   }

   private static void inheritPinnedState(ChatChannel target, ChatChannel existing) {
      // Copies the pin flag, the pin time and the notification setting, which a freshly built
      // entry would otherwise lose.
      if (target == null || existing == null) {
         return;
      }
      target.setPinned(existing.isPinned());
      target.setPinnedAt(existing.getPinnedAt());
      target.setNotificationEnabled(existing.getNotificationEnabled());
   }

}
