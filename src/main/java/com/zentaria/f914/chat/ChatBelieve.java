/*
 * Receives XMPP chat stanzas and routes them. distributeChat drops empty, WebRTC,
 * system-notification and duplicate stanzas, hands recall notices and read-receipt ("reply") sync
 * messages to background threads, and passes the rest to the open room handler or to offline
 * processing. The recall and read-state paths update the local message, channel and read-receipt
 * tables, then push the change to the JavaFX channel lists through Platform.runLater. The class
 * also parses the XML <content> payload, builds outgoing content, and pages stored history into a
 * ChatRoomController. Sending and reconnection are guarded by process-wide static state: a cached
 * ping result, cooldown timestamps and atomic in-flight flags.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.dao.RoomReadDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.ChatManagers;
import com.zentaria.f914.manager.ReconnectService;
import com.zentaria.f914.messages.ChatRoomController;
import com.zentaria.f914.messages.ChatRoomHandler;
import com.zentaria.f914.messages.ChatRoomListController;
import com.zentaria.f914.messages.MessageReaderListDialog;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.models.ReplyPreview;
import com.zentaria.f914.models.RevUser;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ChatHeadUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DeviceFingerprint;
import com.zentaria.f914.util.HtmlUtils;
import com.zentaria.f914.util.LoadingDialog;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.MessageSenderResolver;
import com.zentaria.f914.util.NotifyMessageLocalizer;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SafeValidateAccountPoller;
import com.zentaria.f914.util.TimestampConverter;
import com.zentaria.f914.util.UnicodeUtils;
import com.zentaria.f914.util.XMLUtils;
import com.zentaria.f914.util.XmppMessageParser;
import com.vdurmont.emoji.EmojiParser;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method of the outer class is static, so its fields are process-wide state shared by all
 * callers and threads. Callers on the XMPP listener thread, background threads and the FX thread
 * all reach the same timestamps and flags.
 */
public class ChatBelieve {
    private static final Logger logger = LoggerFactory.getLogger(ChatBelieve.class);
    /**
     * Separate named logger used by the two content-building methods, so the outgoing payload
     * trace can be routed apart from the class logger.
     */
    private static final Logger messageTraceLogger = LoggerFactory.getLogger("MESSAGE_PIPELINE");
    /**
     * The first history query fetches this many rows. Only the first
     * INITIAL_HISTORY_IMMEDIATE_RENDER_COUNT (8) are rendered at once; with 20 rows the remaining
     * 12 are rendered two FX pulses later.
     */
    private static final int INITIAL_HISTORY_PAGE_SIZE = 20;
    private static final int INITIAL_HISTORY_IMMEDIATE_RENDER_COUNT = 8;
    /**
     * Membership is tested after lower-casing the sender's bare JID or the room id, so entries
     * must stay lower case to match.
     */
    private static final Set<String> SYSTEM_NOTIFICATION_JIDS = Set.of(
            "systemadmin@ecomopenfire",
            "civet_systemnotification@ecomopenfire",
            "believe_systemnotification@ecomopenfire"
    );
    /**
     * A successful ping is reused for 3000 ms before another one is sent, and each ping waits at
     * most 2000 ms. Both results are cached in the two volatile fields below and shared by all
     * senders.
     */
    private static final long SEND_HEALTH_CHECK_WINDOW_MS = 3000L;
    private static final int SEND_HEALTH_CHECK_TIMEOUT_MS = 2000;
    /**
     * User activity counts as a wake-up, and triggers a foreground health check, only after at
     * least 60 000 ms without activity.
     */
    private static final long USER_ACTIVITY_WAKE_THRESHOLD_MS = 60000L;
    private static volatile long lastSendHealthCheckAt = 0L;
    private static volatile boolean lastSendHealthCheckOk = false;
    /**
     * Package-visible gate shared by the whole process. It is built with a function that fetches
     * channel information without storing it, and is cleared by the two methods below when the
     * account or a subscription changes.
     */
    static final ChannelMessageIngressGate CHANNEL_INGRESS_GATE =
            new ChannelMessageIngressGate(BelieveAPI::fetchChannelInforFreshNoPersist);

    /** Forgets every cached channel ingress decision, e.g. when the account changes. */
    public static void clearChannelMessageIngress() {
        CHANNEL_INGRESS_GATE.clear();
    }

    /** Forgets the ingress decision of one channel after its subscription changed. */
    public static void invalidateChannelMessageIngress(String civetNo) {
        CHANNEL_INGRESS_GATE.invalidateChannel(civetNo);
    }
    //分發收到的訊息
    public static void distributeChat(Message message)
    {
        // The raw body is logged before any filtering, so every stanza, including dropped ones,
        // appears in this trace.
        logger.info("[RCV_RAW] type={} stanzaId={} from={} to={} body={}",
                message.getType(), message.getStanzaId(), message.getFrom(), message.getTo(), message.getBody());
        
        // Skip messages with no content
        if(StringUtils.isEmpty(message.getBody()))
            return;
        // The filters run in a fixed order: WebRTC, placeholder, ignorable notification, then
        // duplicate. Because the duplicate cache is consulted last, stanzas dropped by the content
        // filters never reach it.
        if (isWebrtcMessage(message)) {
            logger.info("skip webrtc message stanzaId={} type={}", message.getStanzaId(), message.getType());
            return;
        }
        if (isSystemNotificationPlaceholder(message)) {
            logger.info("skip system notification placeholder stanzaId={} from={}",
                    message.getStanzaId(), message.getFrom() == null ? null : message.getFrom().asBareJid());
            return;
        }
        if (isIgnorableSystemNotificationMessage(message)) {
            logger.info("skip system notification message stanzaId={} from={}",
                    message == null ? null : message.getStanzaId(),
                    message != null && message.getFrom() != null ? message.getFrom().asBareJid() : null);
            return;
        }
        if (BelieveManager.getMessageCacheManager().isDuplicate(message)) {
            return;
        }
        
        String body = message.getBody();
        // The body is parsed once here and the result is reused by the recall and reply checks, so
        // the XML is not converted twice for the common path.
        Content msgContent = getMsgContent(body);
        
        // Recall messages
        if ((msgContent != null && "operate".equalsIgnoreCase(msgContent.getTYPE()) && "0".equals(msgContent.getOPTYPE()))
                || body.contains("<TYPE>operate</TYPE>")
                || body.contains("&lt;TYPE&gt;operate&lt;/TYPE&gt;")) {
            // Recall work queries and writes the database, so it runs on its own thread and the
            // listener returns at once. Recalls therefore have no ordering guarantee relative to
            // later stanzas.
            new Thread(() -> handleRecallMessage(message)).start();
            return;
        }

        // Passing true makes the read-state work run on a new thread. The boolean result only
        // tells this method to stop routing.
        if (handleReplySyncMessageIfNeeded(message, msgContent, true)) {
            return;
        }
        
        // Route message to appropriate chat room
        String fromJid = message.getFrom().asEntityBareJidIfPossible().toString();
        if (!StringUtils.isEmpty(body)) {
            ChatRoomHandler handler = ChatManagers.getInstance().getChatRoom(fromJid);
            if (handler != null) {
                logger.debug("[REPLY_TRACE] stage=distribute handler=hit roomId={} msgType={} stanzaId={}",
                        fromJid, message.getType(), message.getStanzaId());
                // An open room consumes the stanza directly. Otherwise offline processing stores
                // it on a new thread with both flags false.
                handler.onMessageReceived(message);
            } else {
                logger.debug("[REPLY_TRACE] stage=distribute handler=miss roomId={} msgType={} stanzaId={} route=offline",
                        fromJid, message.getType(), message.getStanzaId());
                new Thread(() -> ChatOffline.offlineProcessing(message, false, false)).start();
            }
        }
    }

    public static boolean shouldTreatAsGroupConversation(Message message) {
        if (message == null) return false;
        if (message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
            return true;
        }
        if (message.getFrom() == null) return false;
        try {
            String fromBareJid = message.getFrom().asBareJid().asUnescapedString();
            return isConferenceRoomId(fromBareJid);
        } catch (Exception e) {
            logger.debug("shouldTreatAsGroupConversation fallback failed stanzaId={}", message.getStanzaId(), e);
            return false;
        }
    }

    /**
     * Case-insensitive substring test; a null id is treated as empty and so gives false.
     */
    public static boolean isConferenceRoomId(String roomId) {
        return StringUtils.containsIgnoreCase(StringUtils.defaultString(roomId), "@conference.");
    }
    /**
     * Recall of the user's own message: it uses the self-recalled text, no fallback date and no
     * sender check, because the caller is the local user.
     */
    public static void handleRecallMessage(String messageId, String roomId) {
        String recalled = BelieveManager.getI18nUtil().get("message.chatroom.recalled.self");
        logger.info("[BelieveTrace][ChatBelieve][recall] self msgId={}, roomId={}", messageId, roomId);
        doRecall(messageId, roomId, recalled, null);
    }
    /**
     * Shared recall logic: marks the stored message as recalled (or inserts a recall notice when no row exists),
     * then updates the open chat room and the channel list.
     */
    private static void doRecall(String messageId, String roomId, String recalledText, Timestamp fallbackDate) {
        // The recall keeps the message's original timestamp when it is stored, so the placeholder
        // stays in the same place. When it is not stored, the stanza delay time is used; failing
        // both, the current time.
        try {
            MessageBelieveModel existing = MessageBelieveDAO.findByMsgId(messageId);
            Timestamp recalledAt = existing != null && existing.getDate() != null
                    ? existing.getDate()
                    : fallbackDate;
            if (recalledAt == null) {
                recalledAt = new Timestamp(System.currentTimeMillis());
            }

            // updateToRecalled reports affected rows. With zero rows and a known room, a notice
            // row is inserted instead, so the recall still shows after the history is reloaded.
            // With a blank room nothing is inserted.
            int updated = MessageBelieveDAO.updateToRecalled(messageId, recalledText);
            if (updated <= 0 && StringUtils.isNotBlank(roomId)) {
                MessageBelieveDAO.insert(buildRecallNoticeMessage(messageId, roomId, recalledText, recalledAt));
            }

            // UI work needs a room id. The open room replaces the bubble in place, and the channel
            // preview is recomputed from whatever message is now newest.
            if (!StringUtils.isEmpty(roomId)) {
                ChatRoomHandler handler = ChatManagers.getInstance().getChatRoom(roomId);
                if (handler != null) {
                    handler.recallMessageByMsgId(messageId, recalledText, recalledAt);
                }
                updateChannelAfterMessageRemoval(roomId);
            }
        } catch (Exception e) {
            logger.error("[BelieveTrace][ChatBelieve][recallFailed] msgId={}, roomId={}, err={}", messageId, roomId, e.getMessage(), e);
        }
    }

    /**
     * A recall notice counts only from the sender of the message it names, for the chat that
     * message is in. A message not stored yet may only be recalled by the user's own account, in
     * the chat with the sender, or in a group the sender is a member of.
     */
    private static boolean isRecallFromSender(String messageId, String roomId, String senderJid) throws SQLException {
        // Both sides are compared in canonical form. A blank sender, or one that is itself a
        // conference address, is rejected before any database lookup.
        String sender = MessageOwnershipResolver.canonicalizeParticipantJid(senderJid);
        // A notice from a group's own address names no member as its sender.
        if (StringUtils.isBlank(sender) || isConferenceRoomId(sender)) {
            return false;
        }
        MessageBelieveModel target = MessageBelieveDAO.findByMsgId(messageId);
        if (target == null) {
            return sender.equalsIgnoreCase(BelieveManager.getSessionManager().getStrUserBareJid())
                    || sender.equalsIgnoreCase(roomId) || isGroupMember(roomId, sender);
        }
        String owner = MessageOwnershipResolver.canonicalizeParticipantJid(target.getMsgfrom());
        // A group message whose member was not known when it was stored has the room as its sender.
        boolean fromSender = sender.equalsIgnoreCase(owner)
                || owner.equalsIgnoreCase(target.getRoomId()) && isGroupMember(owner, sender);
        // A notice without ROOMID is accepted for any room. Otherwise it must name the same room
        // as the stored row, ignoring case.
        return fromSender && (StringUtils.isBlank(roomId) || roomId.equalsIgnoreCase(target.getRoomId()));
    }

    /**
     * The conference test short-circuits, so non-group ids never query the member table.
     */
    private static boolean isGroupMember(String roomId, String jid) throws SQLException {
        return isConferenceRoomId(roomId) && MUCItemMemberDAO.findByRoomAndJid(roomId, jid).isPresent();
    }

    /**
     * Builds the row inserted when the recalled message was never stored. A blank message id is
     * replaced by "recall_" plus a random UUID, the own bare JID and the room id fill the
     * participant fields, the type is "notify", and a null text is stored as empty.
     */
    private static MessageBelieveModel buildRecallNoticeMessage(String messageId, String roomId, String recalledText, Timestamp recalledAt) {
        String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
        String recallMsgId = StringUtils.defaultIfBlank(messageId, "recall_" + UUID.randomUUID());
        return new MessageBelieveModel(
                recallMsgId,
                roomId,
                selfJid,
                roomId,
                StringUtils.defaultString(recalledText),
                "notify",
                recalledAt == null ? new Timestamp(System.currentTimeMillis()) : recalledAt,
                "recall_" + recallMsgId,
                recallMsgId
        );
    }

    /**
     * Same UI and channel-preview follow-up as a recall, but the row is deleted outright and no
     * placeholder is left.
     */
    public static void deleteLocalMessage(String messageId, String roomId) {
        try {
            MessageBelieveDAO.deleteByMsgId(messageId);
            if (!StringUtils.isEmpty(roomId)) {
                ChatRoomHandler handler = ChatManagers.getInstance().getChatRoom(roomId);
                if (handler != null) {
                    handler.removeMessageByMsgId(messageId);
                }
                updateChannelAfterMessageRemoval(roomId);
            }
        } catch (Exception e) {
            logger.error("deleteLocalMessage failed: msgId={}, roomId={}, err={}", messageId, roomId, e.getMessage(), e);
        }
    }

    /**
     * Uses the stanza's delay stamp as the fallback date and the bare sender JID for the ownership
     * check; a null message does nothing.
     */
    public static void handleRecallMessage(Message message) {
        if (message == null) {
            return;
        }
        handleRecallMessage(message.getBody(), extractMessageTimestamp(message),
                message.getFrom() == null ? null : message.getFrom().asBareJid().asUnescapedString());
    }

    /** Without the sender of the notice a recall cannot be checked, so it is not applied. */
    public static void handleRecallMessage(String msgBody) {
        handleRecallMessage(msgBody, null, null);
    }

    /** senderJid is the bare JID the recall notice came from. */
    public static void handleRecallMessage(String msgBody, Timestamp fallbackDate, String senderJid) {
        // Unlike the detection in distributeChat, TYPE must equal "operate" exactly here, so a
        // differently cased TYPE is ignored at this stage.
        try {
            Content content = getMsgContent(msgBody);
            if (content == null || !"operate".equals(content.getTYPE()) || !"0".equals(content.getOPTYPE()))
                return;
            String messageId = content.getMESSAGEID();
            String roomId = content.getROOMID();
            if (StringUtils.isEmpty(messageId)) {
                logger.warn("[BelieveTrace][ChatBelieve][recallWarn] missing MESSAGEID in body");
                return;
            }
            if (!isRecallFromSender(messageId, roomId, senderJid)) {
                logger.warn("[BelieveTrace][ChatBelieve][recallWarn] not from the message's sender msgId={}, roomId={}, from={}",
                        messageId, roomId, senderJid);
                return;
            }
            String senderNickname = content.getNICKNAME();
            logger.info("[BelieveTrace][ChatBelieve][recallXmpp] msgId={}, roomId={}, by={}", messageId, roomId, senderNickname);
            String senderUsername = BelieveManager.getSessionManager().getUsername();
            String recalledText;
            // Chooses the wording of the placeholder. If the notice's nickname starts with the own
            // username, ignoring case, the self text is used. Otherwise the nickname is prefixed
            // to the "other" suffix, or the suffix alone when there is no nickname. For example,
            // username "amy" with nickname "Amy_pc" gives the self text, while nickname "Ben"
            // gives "Ben" plus the suffix.
            if (StringUtils.isEmpty(senderUsername) || StringUtils.isEmpty(senderNickname) ||
                    !senderNickname.toLowerCase().startsWith(senderUsername.toLowerCase())) {
                String defaultSuffix = BelieveManager.getI18nUtil().get("message.chatroom.recalled.other");
                recalledText = StringUtils.isEmpty(senderNickname) ? defaultSuffix : senderNickname + defaultSuffix;
            } else {
                recalledText = BelieveManager.getI18nUtil().get("message.chatroom.recalled.self");
            }
            doRecall(messageId, roomId, recalledText, fallbackDate);
        } catch (Exception e) {
            logger.error("[BelieveTrace][ChatBelieve][recallFailed] body parse error: {}", e.getMessage(), e);
        }
    }

    /**
     * Reads the XEP-0203 delay element first and the older jabber:x:delay element second, then
     * converts the stamp through a local date-time string. It returns null when neither is present
     * or on any failure, so callers fall back to another time.
     */
    public static Timestamp extractMessageTimestamp(Message message) {
        if (message == null) {
            return null;
        }
        try {
            DelayInformation delayInformation = (DelayInformation) message.getExtension("urn:xmpp:delay");
            if (delayInformation == null) {
                delayInformation = (DelayInformation) message.getExtension("jabber:x:delay");
            }
            if (delayInformation == null || delayInformation.getStamp() == null) {
                return null;
            }
            String formatted = TimestampConverter.convertToLocalDateTime(delayInformation.getStamp());
            return TimestampConverter.convertToTimestamp(formatted);
        } catch (Exception e) {
            logger.debug("[BelieveTrace][ChatBelieve][extractTimestampFailed] stanzaId={}", message.getStanzaId(), e);
            return null;
        }
    }

    /**
     * Package entry point that runs the reply sync on the calling thread and parses the body
     * itself.
     */
    static boolean handleReplySyncMessageIfNeeded(org.jivesoftware.smack.packet.Message message) {
        return handleReplySyncMessageIfNeeded(message, null, false);
    }

    /**
     * Returns true when the stanza is a reply sync, which tells distributeChat to stop routing it.
     * When the body cannot be parsed into Content, a tag-scanned fallback is used so the room and
     * key can still be read.
     */
    private static boolean handleReplySyncMessageIfNeeded(org.jivesoftware.smack.packet.Message message, Content msgContent, boolean asyncFollowUp) {
        if (message == null) {
            return false;
        }
        String body = message.getBody();
        if (StringUtils.isBlank(body)) {
            return false;
        }
        Content effectiveContent = msgContent != null ? msgContent : getMsgContent(body);
        boolean replySync = isReplySyncMessage(message, effectiveContent);
        if (!replySync) {
            return false;
        }
        logger.info("[READ_RECEIPT_TRACE] stage=detected stanzaId={} async={} from={} to={} msgKey={} body={}",
                message.getStanzaId(),
                asyncFollowUp,
                message.getFrom(),
                message.getTo(),
                extractReplyTargetMsgKey(message, null),
                StringUtils.abbreviate(body, 240));
        Content replyContent = effectiveContent != null ? effectiveContent : buildReplyContentFallback(body);
        if (asyncFollowUp) {
            new Thread(() -> handleReplySyncMessage(message, replyContent)).start();
        } else {
            handleReplySyncMessage(message, replyContent);
        }
        return true;
    }

    /**
     * Two outcomes depending on who sent the receipt. When another user read the messages, a
     * per-message read receipt is stored and the open room's read marks are refreshed. When the
     * own account sent it from another device, the channel's own read position moves forward and
     * its unread count is recomputed. All errors are logged and swallowed.
     */
    private static void handleReplySyncMessage(org.jivesoftware.smack.packet.Message message, Content msgContent) {
        try {
            RevUser revUser = ChatRevUserInfor.getRevUserInfor(message);
            String selfBareJid = BelieveManager.getSessionManager().getStrUserBareJid();
            if (revUser == null) {
                logger.info("[READ_RECEIPT_TRACE] stage=skip reason=rev_user_null stanzaId={}",
                        message == null ? null : message.getStanzaId());
                logger.debug("[REPLY_TRACE] stage=sync_skip reason=rev_user_null stanzaId={}",
                        message == null ? null : message.getStanzaId());
                return;
            }
            // The receipt time comes from the stanza's parsed stamp, or the current time when it
            // is missing.
            Timestamp replyAt = TimestampConverter.convertToTimestamp(revUser.getStamp());
            if (replyAt == null) {
                replyAt = new Timestamp(System.currentTimeMillis());
            }
            String replyRoomId = resolveReplyRoomId(msgContent);
            // For group traffic the room comes from the content's ROOM/REPLYTO; for one-to-one it
            // is the room id parsed from the stanza. A blank result then falls back to the
            // content-derived room.
            String receiptRoomId = shouldTreatAsGroupConversation(message)
                    ? extractReplyRoomId(message)
                    : StringUtils.trimToEmpty(revUser.getRoomId());
            if (StringUtils.isBlank(receiptRoomId)) {
                receiptRoomId = replyRoomId;
            }
            logger.info("[READ_RECEIPT_TRACE] stage=parsed stanzaId={} fromJid={} myJid={} replyRoomId={} peerRoomId={} targetMsgKey={} replyAt={} isPeerReceipt={}",
                    message.getStanzaId(),
                    revUser.getFromJid(),
                    selfBareJid,
                    replyRoomId,
                    receiptRoomId,
                    extractReplyTargetMsgKey(message, null),
                    replyAt,
                    !selfBareJid.equalsIgnoreCase(revUser.getFromJid()));
            // The own-device and peer cases are told apart by comparing the reader's JID with the
            // own bare JID, ignoring case.
            if (!selfBareJid.equalsIgnoreCase(revUser.getFromJid())) {
                if (StringUtils.isBlank(receiptRoomId)) {
                    logger.info("[READ_RECEIPT_TRACE] stage=skip reason=peer_room_unresolved stanzaId={} fromJid={} targetMsgKey={}",
                            message.getStanzaId(),
                            revUser.getFromJid(),
                            extractReplyTargetMsgKey(message, null));
                    logger.debug("[REPLY_TRACE] stage=sync_skip reason=peer_room_unresolved stanzaId={} body={}",
                            message.getStanzaId(),
                            message.getBody());
                    return;
                }
                String targetMsgKey = extractReplyTargetMsgKey(message, null);
                // A blank target key or reader makes persistPeerReadReceipt skip the insert and
                // return false. The read indicators are refreshed regardless.
                boolean receiptPersisted = persistPeerReadReceipt(receiptRoomId, targetMsgKey, revUser.getFromJid(), replyAt, "live_sync");
                logger.info("[READ_RECEIPT_TRACE] stage=peer_receipt stanzaId={} roomId={} readerJid={} targetMsgKey={} persisted={}",
                        message.getStanzaId(),
                        receiptRoomId,
                        revUser.getFromJid(),
                        targetMsgKey,
                        receiptPersisted);
                logger.debug("[REPLY_TRACE] stage=sync_peer_detected stanzaId={} roomId={} readerJid={} key={} persisted={}",
                        message.getStanzaId(),
                        receiptRoomId,
                        revUser.getFromJid(),
                        targetMsgKey,
                        receiptPersisted);
                refreshOpenedRoomReadIndicators(receiptRoomId);
                return;
            }
            if (StringUtils.isBlank(replyRoomId)) {
                logger.info("[READ_RECEIPT_TRACE] stage=skip reason=room_unresolved stanzaId={} fromJid={} body={}",
                        message.getStanzaId(),
                        revUser.getFromJid(),
                        StringUtils.abbreviate(message.getBody(), 240));
                logger.debug("[REPLY_TRACE] stage=sync_skip reason=room_unresolved stanzaId={} body={}",
                        message.getStanzaId(),
                        message.getBody());
                logger.warn("reply sync ignored: unable to resolve roomId body={}", message.getBody());
                return;
            }
            ChatChannel chatChannel = ChatChannelDAO.findById(replyRoomId);
            if (chatChannel == null) {
                logger.info("[READ_RECEIPT_TRACE] stage=skip reason=room_not_found stanzaId={} roomId={}",
                        message.getStanzaId(),
                        replyRoomId);
                logger.debug("[REPLY_TRACE] stage=sync_skip reason=room_not_found stanzaId={} roomId={}",
                        message.getStanzaId(),
                        replyRoomId);
                logger.info("reply sync ignored: room not found roomId={}", replyRoomId);
                return;
            }
            Timestamp effectiveReadAt = replyAt;
            // The read position only moves forward. For example, a stored lastReadAt of 10:05 and
            // a receipt of 10:00 keep 10:05. The channel is also re-read and the same rule applied
            // again inside applyReplyReadState.
            if (chatChannel.getLastReadAt() != null && chatChannel.getLastReadAt().after(effectiveReadAt)) {
                effectiveReadAt = chatChannel.getLastReadAt();
            }
            logger.info("[READ_RECEIPT_TRACE] stage=owner_apply stanzaId={} roomId={} replyAt={} effectiveReadAt={} prevLastReadAt={} prevUnread={}",
                    message.getStanzaId(),
                    replyRoomId,
                    replyAt,
                    effectiveReadAt,
                    chatChannel.getLastReadAt(),
                    chatChannel.getUnreadCount());
            logger.debug("[REPLY_TRACE] stage=sync_detected stanzaId={} roomId={} replyAt={} currentLastReadAt={} currentUnread={}",
                    message.getStanzaId(),
                    replyRoomId,
                    replyAt,
                    chatChannel.getLastReadAt(),
                    chatChannel.getUnreadCount());
            applyReplyReadState(replyRoomId, effectiveReadAt);
            refreshOpenedRoomReadIndicators(replyRoomId);
        } catch (Exception e) {
            logger.error("handleReplySyncMessage failed", e);
        }
    }

    /**
     * Matches TYPE "reply" in any case when parsed, or the exact raw tag in plain or escaped form.
     * A "replymsg" message does not match: the parsed comparison is exact and the raw text
     * "<TYPE>replymsg</TYPE>" does not contain "<TYPE>reply</TYPE>".
     */
    static boolean isReplySyncMessage(org.jivesoftware.smack.packet.Message message, Content msgContent) {
        if (message == null) {
            return false;
        }
        String body = message.getBody();
        if (StringUtils.isBlank(body)) {
            return false;
        }
        Content effectiveContent = msgContent != null ? msgContent : getMsgContent(body);
        return (effectiveContent != null && "reply".equalsIgnoreCase(effectiveContent.getTYPE()))
                || body.contains("<TYPE>reply</TYPE>")
                || body.contains("&lt;TYPE&gt;reply&lt;/TYPE&gt;");
    }

    /**
     * Returns the bare room address from ROOM or REPLYTO, or an empty string when the message,
     * body or both fields are missing.
     */
    static String extractReplyRoomId(org.jivesoftware.smack.packet.Message message) {
        if (message == null || StringUtils.isBlank(message.getBody())) {
            return "";
        }
        Content msgContent = getMsgContent(message.getBody());
        if (msgContent == null) {
            msgContent = buildReplyContentFallback(message.getBody());
        }
        return resolveReplyRoomId(msgContent);
    }

    /**
     * Any failure, including a missing receipt user or an unparseable stamp, gives the current
     * time rather than null.
     */
    static Timestamp extractReplyTimestamp(org.jivesoftware.smack.packet.Message message) {
        try {
            RevUser revUser = ChatRevUserInfor.getRevUserInfor(message);
            Timestamp ts = TimestampConverter.convertToTimestamp(revUser.getStamp());
            return ts != null ? ts : new Timestamp(System.currentTimeMillis());
        } catch (Exception e) {
            logger.warn("extractReplyTimestamp failed", e);
            return new Timestamp(System.currentTimeMillis());
        }
    }

    /**
     * Full-effect variant that discards the success flag and always refreshes the UI with verbose
     * tracing.
     */
    static void applyReplyReadState(String replyRoomId, Timestamp replyAt) {
        applyReplyReadState(replyRoomId, replyAt, true, true);
    }

    static void applyReplyReadState(String replyRoomId, Timestamp replyAt, boolean refreshUi, boolean verboseTrace) {
        applyReplyReadStateInternal(replyRoomId, replyAt, refreshUi, verboseTrace);
    }

    /**
     * Same work, but returns whether the state was applied. This lets a caller retry later, for
     * example when the channel row does not exist yet.
     */
    static boolean tryApplyReplyReadState(String replyRoomId, Timestamp replyAt, boolean refreshUi, boolean verboseTrace) {
        return applyReplyReadStateInternal(replyRoomId, replyAt, refreshUi, verboseTrace);
    }

    /**
     * Returns false for a blank room, a null time, a missing channel row or any exception. On
     * success the forward-only read time and the freshly counted unread messages after it are
     * written to the channel row and mirrored into the in-memory object before the optional UI
     * push.
     */
    private static boolean applyReplyReadStateInternal(String replyRoomId, Timestamp replyAt, boolean refreshUi, boolean verboseTrace) {
        if (StringUtils.isBlank(replyRoomId) || replyAt == null) {
            return false;
        }
        long startedAt = System.currentTimeMillis();
        try {
            ChatChannel chatChannel = ChatChannelDAO.findById(replyRoomId);
            if (chatChannel == null) {
                if (verboseTrace) {
                    logger.debug("[REPLY_TRACE] stage=apply_skip reason=room_not_found roomId={} replyAt={}",
                            replyRoomId,
                            replyAt);
                }
                logger.info("reply sync deferred: room not found roomId={}", replyRoomId);
                return false;
            }
            Timestamp effectiveReadAt = replyAt;
            if (chatChannel.getLastReadAt() != null && chatChannel.getLastReadAt().after(effectiveReadAt)) {
                effectiveReadAt = chatChannel.getLastReadAt();
            }
            if (verboseTrace) {
                logger.debug("[REPLY_TRACE] stage=apply_before roomId={} replyAt={} effectiveReadAt={} prevLastReadAt={} prevUnread={}",
                        replyRoomId,
                        replyAt,
                        effectiveReadAt,
                        chatChannel.getLastReadAt(),
                        chatChannel.getUnreadCount());
            }
            // Unread is recounted from the message table instead of being decremented, so repeated
            // or out-of-order receipts converge on the same number.
            int unreadCount = MessageBelieveDAO.countUnreadAfter(replyRoomId, effectiveReadAt);
            ChatChannelDAO.updateReadState(replyRoomId, effectiveReadAt, unreadCount);
            chatChannel.setLastReadAt(effectiveReadAt);
            chatChannel.setUnreadCount(unreadCount);
            logger.info("[READ_RECEIPT_TRACE] stage=apply_done roomId={} replyAt={} effectiveReadAt={} unread={} syncUi={} elapsed={}ms",
                    replyRoomId,
                    replyAt,
                    effectiveReadAt,
                    unreadCount,
                    refreshUi,
                    System.currentTimeMillis() - startedAt);
            if (verboseTrace) {
                logger.debug("[REPLY_TRACE] stage=apply_after roomId={} newLastReadAt={} newUnread={}",
                        replyRoomId,
                        chatChannel.getLastReadAt(),
                        chatChannel.getUnreadCount());
            }
            if (refreshUi) {
                syncReplyUnreadState(chatChannel);
            }
            logger.info("[REPLY_APPLY] roomId={} unread={} syncUi={} traceDetail={} elapsed={}ms",
                    replyRoomId,
                    unreadCount,
                    refreshUi,
                    verboseTrace,
                    System.currentTimeMillis() - startedAt);
            return true;
        } catch (Exception e) {
            logger.error("applyReplyReadState failed roomId={}", replyRoomId, e);
            return false;
        }
    }

    private static String resolveReplyRoomId(Content msgContent) {
        if (msgContent == null) {
            return "";
        }
        if (!StringUtils.isBlank(msgContent.getROOM())) {
            String room = msgContent.getROOM().trim();
            int slashIndex = room.indexOf('/');
            return slashIndex >= 0 ? room.substring(0, slashIndex) : room;
        }
        if (!StringUtils.isBlank(msgContent.getREPLYTO())) {
            try {
                return JidCreate.bareFrom(msgContent.getREPLYTO().trim()).asUnescapedString();
            } catch (Exception replyToEx) {
                logger.warn("resolveReplyRoomId failed for replyTo={}", msgContent.getREPLYTO(), replyToEx);
            }
        }
        return "";
    }

    /**
     * Used when the XML conversion fails. Escaped angle brackets are restored, then only TYPE,
     * MSGKEY, REPLYTO and ROOM are pulled out by plain text search; all other fields keep their
     * defaults.
     */
    private static Content buildReplyContentFallback(String body) {
        if (StringUtils.isBlank(body)) {
            return null;
        }
        String normalized = body.replace("&lt;", "<").replace("&gt;", ">");
        Content content = new Content();
        content.setTYPE(extractTagValue(normalized, "TYPE"));
        content.setMSGKEY(extractTagValue(normalized, "MSGKEY"));
        content.setREPLYTO(extractTagValue(normalized, "REPLYTO"));
        content.setROOM(extractTagValue(normalized, "ROOM"));
        return content;
    }

    /**
     * Finds only the first occurrence of an attribute-free tag. A missing tag, a missing closing
     * tag or an empty value gives an empty string, because end must be past start. For example,
     * "<ROOM>a@b</ROOM>" gives "a@b" and "<ROOM></ROOM>" gives "".
     */
    private static String extractTagValue(String body, String tagName) {
        if (StringUtils.isBlank(body) || StringUtils.isBlank(tagName)) {
            return "";
        }
        String startTag = "<" + tagName + ">";
        String endTag = "</" + tagName + ">";
        int start = body.indexOf(startTag);
        if (start < 0) {
            return "";
        }
        start += startTag.length();
        int end = body.indexOf(endTag, start);
        if (end <= start) {
            return "";
        }
        return body.substring(start, end);
    }

    /**
     * Session totals are recomputed from the database on the calling thread. The list and badge
     * changes are then done on the FX thread, picking the channel list when chatType is "channel"
     * and the chat list otherwise.
     */
    private static void syncReplyUnreadState(ChatChannel refreshed) {
        refreshUnreadCountersFromDb();
        Platform.runLater(() -> {
            ObservableList<ChatChannel> targetList = "channel".equals(refreshed.getChatType()) ? ChatChannelUtils.getModelChannel() : ChatChannelUtils.getModelChat();
            for (int i = 0; i < targetList.size(); i++) {
                ChatChannel item = targetList.get(i);
                if (refreshed.getId().equalsIgnoreCase(item.getId())) {
                    item.setUnreadCount(refreshed.getUnreadCount());
                    item.setLastReadAt(refreshed.getLastReadAt());
                    // Setting the same object back fires a replace change on the ObservableList,
                    // so list cells re-render the mutated unread count and read time.
                    targetList.set(i, item);
                    break;
                }
            }
            ChatRoomListController chatRoomListController = (ChatRoomListController) BelieveManager.getChatManager().getChatList();
            if (chatRoomListController != null) {
                // With the list controller present, its views and local unread label are
                // refreshed; otherwise only the window badge is updated from the totals computed
                // above.
                ChatChannelUtils.syncChangedChannels(java.util.Collections.singleton(refreshed.getId()));
                chatRoomListController.refreshListViews();
                chatRoomListController.setLocUnreadCount();
            } else {
                MainWindowsController.setBadgeNum(BelieveManager.getSessionManager().getIUnreadMsgCount());
            }
        });
    }

    /**
     * All four inputs are required. A non-negative insert code counts as stored; a negative code
     * or an exception gives false. The source label only appears in the logs.
     */
    private static boolean persistPeerReadReceipt(String roomId, String msgKey, String readerJid, Timestamp lastReadAt, String source) {
        if (StringUtils.isBlank(roomId) || StringUtils.isBlank(msgKey) || StringUtils.isBlank(readerJid) || lastReadAt == null) {
            logger.info("[READ_RECEIPT_TRACE] stage=receipt_persist_skip roomId={} targetMsgKey={} readerJid={} source={}",
                    roomId, msgKey, readerJid, source);
            logger.debug("[REPLY_TRACE] stage=receipt_persist_skip roomId={} key={} readerJid={} source={}",
                    roomId, msgKey, readerJid, source);
            return false;
        }
        try {
            int insertCode = RoomReadDAO.insert(roomId, msgKey, readerJid, lastReadAt);
            logger.info("[READ_RECEIPT_TRACE] stage=receipt_persist_done roomId={} targetMsgKey={} readerJid={} result={} source={}",
                    roomId, msgKey, readerJid, insertCode, source);
            logger.debug("[REPLY_TRACE] stage=receipt_persist_done roomId={} key={} readerJid={} result={} source={}",
                    roomId, msgKey, readerJid, insertCode, source);
            return insertCode >= 0;
        } catch (Exception ex) {
            logger.info("[READ_RECEIPT_TRACE] stage=receipt_persist_fail roomId={} targetMsgKey={} readerJid={} source={} error={}",
                    roomId, msgKey, readerJid, source, ex.toString());
            logger.warn("[REPLY_TRACE] stage=receipt_persist_fail roomId={} key={} readerJid={} source={}", roomId, msgKey, readerJid, source, ex);
            return false;
        }
    }

    /**
     * Runs on the FX thread. Only ChatRoomController handlers redraw their read marks, and any
     * open reader-list dialogs for the same room are refreshed as well.
     */
    private static void refreshOpenedRoomReadIndicators(String roomId) {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        Platform.runLater(() -> {
            com.zentaria.f914.messages.ChatRoomHandler handler = ChatManagers.getInstance().getChatRoom(roomId);
            logger.info("[READ_RECEIPT_TRACE] stage=refresh_opened_room roomId={} handler={} onFxThread={}",
                    roomId,
                    handler == null ? null : handler.getClass().getSimpleName(),
                    javafx.application.Platform.isFxApplicationThread());
            if (handler instanceof ChatRoomController) {
                ((ChatRoomController) handler).refreshReadIndicators();
            }
            MessageReaderListDialog.refreshOpenDialogsForRoom(roomId);
        });
    }

    /**
     * The sums for argument false and true are stored as the chat and channel counts, and their
     * total as the overall unread count. A query failure leaves all three unchanged.
     */
    private static void refreshUnreadCountersFromDb() {
        try {
            int iChatUnreadMsgCount = ChatChannelDAO.sumUnreadCountByType(false);
            int iChannelUnreadMsgCount = ChatChannelDAO.sumUnreadCountByType(true);
            BelieveManager.getSessionManager().setIChatUnreadMsgCount(iChatUnreadMsgCount);
            BelieveManager.getSessionManager().setIChannelUnreadMsgCount(iChannelUnreadMsgCount);
            BelieveManager.getSessionManager().setIUnreadMsgCount(iChatUnreadMsgCount + iChannelUnreadMsgCount);
        } catch (SQLException e) {
            logger.error("refreshUnreadCountersFromDb failed", e);
        }
    }

    /**
     * Rebuilds the list preview after a message disappears, from the single row findByRoomId
     * returns with a limit of one. A room with no rows gets empty content and time zero, which
     * sorts it after every channel that has a time.
     */
    private static void updateChannelAfterMessageRemoval(String roomId) {
        try {
            List<MessageBelieveModel> remaining = MessageBelieveDAO.findByRoomId(roomId, 1);
            String newContent = "";
            Timestamp newTime = new Timestamp(0L);
            if (remaining != null && !remaining.isEmpty()) {
                ChatChannel existingChannel = ChatChannelDAO.findById(roomId);
                newContent = ChatChannelUtils.buildListPreview(existingChannel, remaining.get(0));
                newTime = remaining.get(0).getDate() == null ? new Timestamp(0L) : remaining.get(0).getDate();
                // Length is counted in code points so emoji are not split. For example, a
                // 75-code-point preview becomes 59 code points followed by "...".
                if (newContent != null && newContent.codePointCount(0, newContent.length()) > 60) {
                    newContent = UnicodeUtils.truncateSafe(newContent, 59, "...");
                }
            }
            ChatChannel chatChannel = ChatChannelDAO.findById(roomId);
            if (chatChannel != null) {
                chatChannel.setContent(newContent != null ? newContent : "");
                chatChannel.setTime(newTime);
                ChatChannelDAO.update(chatChannel);
            }
            java.util.Set<String> changed = new java.util.LinkedHashSet<>();
            changed.add(roomId);
            // The change is broadcast even when no channel row exists, so the list can drop or
            // refresh the entry.
            ChatChannelUtils.syncChangedChannels(changed);
        } catch (Exception e) {
            logger.error("updateChannelAfterMessageRemoval failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Merges an updated channel into the matching FX list on the FX thread. Leave and kick updates
     * are applied in place; other updates either keep their position or are moved by the pin/time
     * order; unknown channels are inserted at their sorted position. Session unread totals and the
     * badge are recomputed from the database at the end.
     */
    public static void updateChannelUI(ChatChannel chatChannels, boolean isMyMsg, boolean isCurChat) {
        Platform.runLater(() -> {
            if (chatChannels == null) {
                return;
            }
            ObservableList<ChatChannel> channels;
            if (ChatChannelUtils.isChannel(chatChannels)) {
                channels = ChatChannelUtils.getModelChannel();
            } else {
                channels = ChatChannelUtils.getModelChat();
            }
            // Without a list model only the counters and badge are refreshed.
            if (channels == null) {
                refreshUnreadCountersFromDb();
                MainWindowsController.setBadgeNum(BelieveManager.getSessionManager().getIUnreadMsgCount());
                return;
            }

            boolean having = false;
            boolean isLeaveRoom = false;
            if ("muc_leaveRoom".equals(chatChannels.getChatType()) || "muc_kickParticipant".equals(chatChannels.getChatType()))
                isLeaveRoom = true;

            if (isLeaveRoom) {
                ChatRoomController openedRoom = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(chatChannels.getId());
                boolean existsInList = false;
                for (ChatChannel item : channels) {
                    if (item.getId().equalsIgnoreCase(chatChannels.getId())) {
                        existsInList = true;
                        break;
                    }
                }
                // A leave or kick event for a room that is neither listed nor open is ignored, so
                // removed rooms are not re-added to the list.
                if (!existsInList && openedRoom == null) {
                    return;
                }
            }

            // The incoming object is normalised first, because it is the object inserted into the
            // list when no match exists.
            chatChannels.setStrTime(TimestampConverter.convert(chatChannels.getTime()));
            chatChannels.setContent(ChatChannelUtils.normalizeListPreviewText(chatChannels.getChatType(), chatChannels.getContent()));

            for (int i = 0; i < channels.size(); i++) {
                ChatChannel chatChannel = channels.get(i);
                if (!chatChannel.getId().equalsIgnoreCase(chatChannels.getId())) {
                    continue;
                }

                // Leaving or being kicked marks the open room as removed and updates the entry
                // without moving it, then refreshes the chat list directly.
                if (isLeaveRoom) {
                    ChatRoomController openedRoom = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(chatChannel.getId());
                    if (openedRoom != null) {
                        openedRoom.markRemovedFromGroup();
                    }
                    chatChannel.setContent(ChatChannelUtils.normalizeListPreviewText(chatChannels.getChatType(), chatChannels.getContent()));
                    chatChannel.setTime(chatChannels.getTime());
                    chatChannel.setUnreadCount(chatChannels.getUnreadCount());
                    if (!StringUtils.isEmpty(chatChannels.getTitle())) {
                        chatChannel.setTitle(chatChannels.getTitle());
                    }
                    if (!StringUtils.isEmpty(chatChannels.getImg())) {
                        chatChannel.setImg(chatChannels.getImg());
                        chatChannel.setImgAvatar(ChatHeadUtils.getChatHead(chatChannel.isGroup(), chatChannel.getId(), chatChannel.getImg()));
                    }
                    channels.set(i, chatChannel);
                    refreshListOff(0);
                    return;
                }

                String previousContent = chatChannel.getContent();
                Timestamp previousTime = chatChannel.getTime();
                String previousStrTime = chatChannel.getStrTime();

                chatChannel.setUnreadCount(chatChannels.getUnreadCount());
                if (!StringUtils.isEmpty(chatChannels.getTitle())) {
                    chatChannel.setTitle(chatChannels.getTitle());
                }
                if (!StringUtils.isEmpty(chatChannels.getImg())) {
                    chatChannel.setImg(chatChannels.getImg());
                    chatChannel.setImgAvatar(ChatHeadUtils.getChatHead(chatChannel.isGroup(), chatChannel.getId(), chatChannel.getImg()));
                }
                boolean isActiveRoom = BelieveManager.getChatManager() != null
                        && StringUtils.equalsIgnoreCase(chatChannel.getId(), BelieveManager.getChatManager().getCurrentRoomId());
                String previousNormalizedContent = ChatChannelUtils.normalizeListPreviewText(chatChannel.getChatType(), previousContent);
                String nextNormalizedContent = ChatChannelUtils.normalizeListPreviewText(chatChannels.getChatType(), chatChannels.getContent());
                boolean contentUnchanged = StringUtils.equals(previousNormalizedContent, nextNormalizedContent);
                // Reordering is suppressed only for the room currently shown, when the update
                // carries no unread messages and the preview text is unchanged. For example, a
                // read-sync update for the open room restores the previous content, time and
                // display time, so the entry does not jump to the top.
                boolean shouldSuppressReorder = isActiveRoom
                        && chatChannels.getUnreadCount() <= 0
                        && contentUnchanged;

                if (shouldSuppressReorder) {
                    chatChannel.setContent(previousContent);
                    chatChannel.setTime(previousTime);
                    chatChannel.setStrTime(previousStrTime);
                    channels.set(i, chatChannel);
                    logger.debug("[PAGINATION_TRACE] channel_reorder suppressed roomId={} reason=open_room_unread_zero_preview_unchanged index={}",
                            chatChannel.getId(), i);
                } else {
                    chatChannel.setContent(chatChannels.getContent());
                    chatChannel.setTime(chatChannels.getTime());
                    chatChannel.setStrTime(TimestampConverter.convert(chatChannel.getTime()));
                    // Any other update takes the new content and time, then moves the entry to
                    // where the ordering puts it.
                    repositionChannelByOrder(channels, i, chatChannel);
                }
                having = true;
                break;
            }

            if (!having) {
                chatChannels.setImgAvatar(ChatHeadUtils.getChatHead(chatChannels.isGroup(), chatChannels.getId(), chatChannels.getImg()));
                // New entries get an avatar and are inserted at their sorted position, not
                // appended.
                channels.add(findChannelInsertIndex(channels, chatChannels), chatChannels);
            }

            // Totals come from the database rather than from the list, so hidden or filtered
            // channels still count toward the badge.
            refreshUnreadCountersFromDb();
            MainWindowsController.setBadgeNum(BelieveManager.getSessionManager().getIUnreadMsgCount());
            if (ChatChannelUtils.isChannel(chatChannels)) {
                refreshListOff(1);
            } else {
                refreshListOff(0);
            }
        });
    }

    /**
     * Removes the entry first so the insert index is computed against the list without it. An
     * index out of range does nothing.
     */
    private static void repositionChannelByOrder(ObservableList<ChatChannel> channels, int sourceIndex, ChatChannel chatChannel) {
        if (channels == null || chatChannel == null || sourceIndex < 0 || sourceIndex >= channels.size()) {
            return;
        }
        channels.remove(sourceIndex);
        channels.add(findChannelInsertIndex(channels, chatChannel), chatChannel);
    }

    /**
     * Linear scan that returns the first index whose entry the candidate sorts strictly before.
     * This assumes the list is already in this order. Equal entries stay ahead of the candidate,
     * and when nothing sorts after it the candidate goes to the end.
     */
    private static int findChannelInsertIndex(List<ChatChannel> channels, ChatChannel candidate) {
        if (channels == null || channels.isEmpty() || candidate == null) {
            return 0;
        }
        for (int i = 0; i < channels.size(); i++) {
            ChatChannel current = channels.get(i);
            if (compareChannelOrder(candidate, current) < 0) {
                return i;
            }
        }
        return channels.size();
    }

    /**
     * Pinned channels come first. Among pinned ones the earlier pinnedAt wins, and a missing
     * pinnedAt counts as Long.MAX_VALUE so it sorts last. Then the newer time wins, with a missing
     * time counting as zero; the arguments are swapped to get descending order. The id ignoring
     * case breaks ties. For example, two unpinned channels at 10:00 and 11:00 order the 11:00 one
     * first.
     */
    private static int compareChannelOrder(ChatChannel left, ChatChannel right) {
        boolean leftPinned = left != null && left.isPinned();
        boolean rightPinned = right != null && right.isPinned();
        if (leftPinned != rightPinned) {
            return leftPinned ? -1 : 1;
        }
        if (leftPinned) {
            Timestamp leftPinnedAt = left == null ? null : left.getPinnedAt();
            Timestamp rightPinnedAt = right == null ? null : right.getPinnedAt();
            Timestamp safeLeftPinnedAt = leftPinnedAt == null ? new Timestamp(Long.MAX_VALUE) : leftPinnedAt;
            Timestamp safeRightPinnedAt = rightPinnedAt == null ? new Timestamp(Long.MAX_VALUE) : rightPinnedAt;
            int pinnedCompare = safeLeftPinnedAt.compareTo(safeRightPinnedAt);
            if (pinnedCompare != 0) {
                return pinnedCompare;
            }
        }
        Timestamp leftTime = left == null || left.getTime() == null ? new Timestamp(0L) : left.getTime();
        Timestamp rightTime = right == null || right.getTime() == null ? new Timestamp(0L) : right.getTime();
        int timeCompare = rightTime.compareTo(leftTime);
        if (timeCompare != 0) {
            return timeCompare;
        }
        String leftId = left == null ? "" : StringUtils.defaultString(left.getId());
        String rightId = right == null ? "" : StringUtils.defaultString(right.getId());
        return String.CASE_INSENSITIVE_ORDER.compare(leftId, rightId);
    }

    /**
     * The integer selects the list passed to setListViewFirst: 1 for the channel list, 0 for the
     * chat list. Without a controller only the badge is updated.
     */
    private static void refreshListOff(int isChannel) {
        ChatRoomListController chatRoomListController = (ChatRoomListController) BelieveManager.getChatManager().getChatList();
        if (chatRoomListController != null) {
            chatRoomListController.setLocUnreadCount();
            chatRoomListController.setListViewFirst(isChannel);
        } else {
            refreshUnreadCountersFromDb();
            MainWindowsController.setBadgeNum(BelieveManager.getSessionManager().getIUnreadMsgCount());
        }
    }
    //取得收到訊息裡的內容
    public static Content getMsgContent(String msgBody)
    {
        if (StringUtils.isEmpty(msgBody))
        {
            return null;
        }
        String normalizedBody = normalizeContentPayload(msgBody);
        if (StringUtils.isBlank(normalizedBody) || !normalizedBody.contains("<content"))
        {
            return null;
        }

        return XMLUtils.convertXmlToObject(normalizedBody, Content.class);
    }

    /**
     * Removes a byte-order mark, trims, and collapses double-escaped entities to single ones. A
     * whole <message> stanza is unwrapped to its body. Finally &lt; and &gt; become real brackets,
     * so "&amp;lt;content&amp;gt;" ends as "<content>". Other entities such as &quot; and &apos;
     * stay escaped.
     */
    private static String normalizeContentPayload(String msgBody) {
        if (StringUtils.isBlank(msgBody)) {
            return null;
        }
        String normalized = msgBody.replace("\uFEFF", "").trim()
                .replace("&amp;lt;", "&lt;")
                .replace("&amp;gt;", "&gt;")
                .replace("&amp;quot;", "&quot;")
                .replace("&amp;apos;", "&apos;");
        if (normalized.startsWith("<message")) {
            Message wrappedMessage = XmppMessageParser.parseXmlToMessage(normalized);
            if (wrappedMessage == null || StringUtils.isBlank(wrappedMessage.getBody())) {
                return null;
            }
            normalized = wrappedMessage.getBody().trim();
        }
        return normalized
                .replace("&lt;", "<")
                .replace("&gt;", ">");
    }
    //充送端要呈現的是XML中的STING的文字
    //訊息若是normal,但是其內容STRING內部又是XML型態,則改以內層XML的內容判斷
    public static String filterShowMessage(String msgBody)
    {
        if (StringUtils.isEmpty(msgBody))
        {
            return "";
        }
        // The effective content is used, so text nested inside a normal wrapper is shown. Only
        // normal, replymsg and reply give text; every other type shows nothing.
        Content messageContent = resolveEffectiveContent(msgBody);
        if (messageContent == null)
        {
            return "";
        }
        String contentType = normalizeType(messageContent.getTYPE());
        if ("normal".equals(contentType)
                || "replymsg".equals(contentType)
                || "reply".equals(contentType)) {
            return decodeMessageText(messageContent);
        }
        return "";
    }

    /**
     * Only a normal message is unwrapped. When its STRING holds a nested <content> with a
     * non-blank TYPE, the nested content is returned, so a normal message whose STRING carries an
     * image payload resolves to the image content. Otherwise the outer content is kept.
     */
    public static Content resolveEffectiveContent(String msgBody) {
        Content outer = getMsgContent(msgBody);
        if (outer == null) {
            return null;
        }
        String outerType = normalizeType(outer.getTYPE());
        if (!"normal".equals(outerType)) {
            return outer;
        }
        Content embedded = parseEmbeddedContentFromNormal(outer);
        return embedded == null ? outer : embedded;
    }

    public static String resolveMessageContentType(String msgBody) {
        Content content = resolveEffectiveContent(msgBody);
        if (content == null) {
            return "";
        }
        return normalizeType(content.getTYPE());
    }

    /**
     * A blank expected type never matches, even a message whose type is also blank.
     */
    public static boolean isMessageType(String msgBody, String expectedType) {
        String normalizedExpected = normalizeType(expectedType);
        if (StringUtils.isBlank(normalizedExpected)) {
            return false;
        }
        return normalizedExpected.equals(resolveMessageContentType(msgBody));
    }

    /**
     * Falls back to a raw tag search so a body the XML parser rejects can still be classified.
     */
    public static boolean hasMessageTypeTag(String msgBody, String expectedType) {
        if (isMessageType(msgBody, expectedType)) {
            return true;
        }
        String normalizedExpected = normalizeType(expectedType);
        return containsTypeTag(msgBody, normalizedExpected);
    }

    /**
     * Returns the nested payload only for a normal outer message whose STRING looks like content
     * with a TYPE tag; otherwise null.
     */
    public static String extractEmbeddedContentPayload(String msgBody) {
        Content content = getMsgContent(msgBody);
        if (content == null || !"normal".equals(normalizeType(content.getTYPE()))) {
            return null;
        }
        return extractEmbeddedContentPayloadFromString(content.getSTRING());
    }

    /**
     * The body is lower-cased and unescaped, and the tag must appear exactly as
     * "<type>value</type>", so whitespace inside the tag does not match.
     */
    private static boolean containsTypeTag(String msgBody, String normalizedType) {
        if (StringUtils.isBlank(msgBody) || StringUtils.isBlank(normalizedType)) {
            return false;
        }
        String normalizedBody = msgBody
                .toLowerCase(Locale.ENGLISH)
                .replace("&lt;", "<")
                .replace("&gt;", ">");
        return normalizedBody.contains("<type>" + normalizedType + "</type>");
    }
    //訊息是否是WEBRTC視訊訊息
    public static boolean isWebrtcMessage(Message message) {
        return message != null && isWebrtcMessage(message.getBody());
    }

    /**
     * Uses the effective type, so a WebRTC payload nested inside a normal message is also
     * recognised.
     */
    public static boolean isWebrtcMessage(String msgBody) {
        if (StringUtils.isBlank(msgBody)) {
            return false;
        }
        if ("webrtc".equals(resolveMessageContentType(msgBody))) {
            return true;
        }
        return false;
    }

    public static boolean isIgnorableSystemNotificationMessage(Message message) {
        if (message == null || message.getFrom() == null || StringUtils.isBlank(message.getBody())) {
            return false;
        }
        // Client module refresh notices are ignored from any sender; other notify messages are
        // ignored only when they come from one of the listed system JIDs.
        if (isClientFunctionNotifyMessage(message)) {
            return true;
        }
        String fromBare = message.getFrom().asBareJid().asUnescapedString();
        if (!SYSTEM_NOTIFICATION_JIDS.contains(StringUtils.lowerCase(fromBare))) {
            return false;
        }
        return "notify".equals(resolveMessageContentType(message.getBody()));
    }

    /**
     * A stanza from a listed system JID whose body, trimmed, is exactly "FCM" in any case is
     * dropped before any XML parsing.
     */
    public static boolean isSystemNotificationPlaceholder(Message message) {
        if (message == null || message.getFrom() == null) {
            return false;
        }
        String fromBare = message.getFrom().asBareJid().asUnescapedString();
        return SYSTEM_NOTIFICATION_JIDS.contains(StringUtils.lowerCase(fromBare))
                && "FCM".equalsIgnoreCase(StringUtils.trimToEmpty(message.getBody()));
    }

    private static boolean isClientFunctionNotifyMessage(Message message) {
        return isClientFunctionNotifyBody(message.getBody());
    }

    /**
     * Both conditions are required: the effective TYPE is notify, and the normalised body contains
     * the ACTION tag with exactly this value, compared case-sensitively.
     */
    public static boolean isClientFunctionNotifyBody(String body) {
        if (StringUtils.isBlank(body)) {
            return false;
        }
        Content notifyContent = resolveEffectiveContent(body);
        boolean isNotifyType = notifyContent != null && "notify".equalsIgnoreCase(notifyContent.getTYPE());
        String normalizedBody = StringUtils.defaultString(normalizeContentPayload(body));
        boolean isClientAction = normalizedBody.contains("<ACTION>refresh_client_module</ACTION>");
        return isNotifyType && isClientAction;
    }

    /**
     * A null room id is treated as empty and never matches.
     */
    public static boolean isIgnorableSystemNotificationRoom(String roomId) {
        return SYSTEM_NOTIFICATION_JIDS.contains(StringUtils.lowerCase(StringUtils.defaultString(roomId)));
    }

    /**
     * A blank STRING gives an empty result. The decoder runs with mode 1, a null result becomes
     * empty, and &apos; is turned into an apostrophe because payload normalisation leaves that
     * entity escaped.
     */
    public static String decodeMessageText(Content messageContent) {
        if (messageContent == null || messageContent.getSTRING() == null || messageContent.getSTRING().trim().isEmpty()) {
            return "";
        }
        String decoded = UnicodeUtils.decodeIfUnicode(messageContent.getSTRING(), 1);
        if (decoded == null) {
            decoded = "";
        }
        return decoded.replace("&apos;", "'");
    }

    /**
     * A nested payload without a usable TYPE gives null, so the caller keeps the outer message.
     */
    private static Content parseEmbeddedContentFromNormal(Content outerContent) {
        if (outerContent == null) {
            return null;
        }
        String normalizedPayload = extractEmbeddedContentPayloadFromString(outerContent.getSTRING());
        if (StringUtils.isBlank(normalizedPayload)) {
            return null;
        }
        Content embedded = getMsgContent(normalizedPayload);
        return embedded == null || StringUtils.isBlank(normalizeType(embedded.getTYPE())) ? null : embedded;
    }

    /**
     * The markers are tested on a lower-cased copy, but the original-case payload is returned for
     * parsing.
     */
    private static String extractEmbeddedContentPayloadFromString(String stringBody) {
        String normalizedPayload = normalizeContentPayload(StringUtils.defaultString(stringBody));
        if (StringUtils.isBlank(normalizedPayload)) {
            return null;
        }
        String lowerCasePayload = normalizedPayload.toLowerCase(Locale.ENGLISH);
        if (!lowerCasePayload.contains("<content") || !lowerCasePayload.contains("<type>")) {
            return null;
        }
        return normalizedPayload;
    }

    /**
     * Null becomes empty, then trimmed and lower-cased with an English locale, so results do not
     * depend on the machine's language settings.
     */
    private static String normalizeType(String rawType) {
        return StringUtils.defaultString(rawType).trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Looks only at the outer content: replymsg counts, and so does normal with ISREPLY "1" after
     * trimming.
     */
    public static boolean isVisibleReplyMessage(Message message) {
        if (message == null || StringUtils.isBlank(message.getBody())) {
            return false;
        }
        Content msgContent = getMsgContent(message.getBody());
        if (msgContent == null) {
            return false;
        }
        if ("replymsg".equalsIgnoreCase(msgContent.getTYPE())) {
            return true;
        }
        return "normal".equalsIgnoreCase(msgContent.getTYPE())
                && "1".equals(StringUtils.trimToEmpty(msgContent.getISREPLY()));
    }

    /**
     * Returns null for a missing message, a blank room, an unparseable body or blank reply text.
     * The target id is REPLYMSGID, or MSGKEY when that is blank. A database error is logged and
     * treated as not found, which leaves the sender name empty and the quoted text set to the
     * localized "original unavailable" string.
     */
    public static ReplyPreview buildReplyPreview(Message message, String roomId) {
        if (message == null || StringUtils.isBlank(roomId)) {
            return null;
        }
        Content msgContent = getMsgContent(message.getBody());
        if (msgContent == null) {
            return null;
        }
        String replyText = decodeMessageText(msgContent);
        if (StringUtils.isBlank(replyText)) {
            return null;
        }
        String targetMsgId = StringUtils.trimToNull(msgContent.getREPLYMSGID());
        if (StringUtils.isBlank(targetMsgId)) {
            targetMsgId = StringUtils.trimToNull(msgContent.getMSGKEY());
        }
        MessageBelieveModel original = null;
        if (StringUtils.isNotBlank(targetMsgId)) {
            try {
                original = MessageBelieveDAO.findByRoomIdAndMsgIdOrMsgKey(roomId, targetMsgId);
            } catch (SQLException e) {
                logger.warn("Failed to resolve reply target roomId={} targetMsgId={}", roomId, targetMsgId, e);
            }
        }
        String replyToSenderName = "";
        String replyToText = "";
        if (original != null) {
            replyToSenderName = resolveStoredSenderName(roomId, original.getMsgfrom());
            replyToText = summarizeReplyTarget(original);
        }
        if (StringUtils.isBlank(replyToText)) {
            replyToText = BelieveManager.getI18nUtil().get("message.reply.originalUnavailable");
        }
        return new ReplyPreview(replyText, replyToSenderName, replyToText, targetMsgId);
    }

    private static String summarizeReplyTarget(MessageBelieveModel original) {
        if (original == null) {
            return "";
        }
        String msgType = StringUtils.defaultString(original.getMsgType()).trim();
        if ("vcard".equalsIgnoreCase(msgType)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.vcardMsg");
        }
        if ("doc".equalsIgnoreCase(original.getMsgType())) {
            return StringUtils.defaultIfBlank(original.getFileTitle(), BelieveManager.getI18nUtil().get("message.chatroomList.docMsg"));
        }
        if ("video".equalsIgnoreCase(msgType)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.videoMsg");
        }
        if ("audio".equalsIgnoreCase(msgType)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.audioMsg");
        }
        if ("gif".equalsIgnoreCase(msgType)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.gifMsg");
        }
        if ("image".equalsIgnoreCase(msgType)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.imgMsg");
        }
        String body = StringUtils.defaultString(original.getBody()).trim();
        if (body.matches("(?i)https?://.+\\.(png|jpg|jpeg|gif|bmp)$")) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.imgMsg");
        }
        if (body.matches("(?i)^https?://.+\\.(mp4|webm|avi|mov)(\\?.*)?$")) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.videoMsg");
        }
        if (StringUtils.isBlank(body)) {
            return "";
        }
        return body.replace("<br/>", "\n").replace("<br>", "\n");
    }

    /**
     * An empty room id is passed, so a conference sender resolves to the occupant nickname without
     * any member lookup. The own JID gives the own contact name, then the roster full name is
     * tried, and the last resort is the resolver's display fallback.
     */
    private static String resolveReplySenderName(String msgfrom) {
        if (StringUtils.isBlank(msgfrom)) {
            return "";
        }
        String conferenceSender = resolveConferenceSenderName("", msgfrom);
        if (StringUtils.isNotBlank(conferenceSender)) {
            return conferenceSender;
        }
        String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
        String bareFrom = substringUntilLastSlash(msgfrom);
        if (bareFrom.equalsIgnoreCase(selfJid) || msgfrom.startsWith(selfJid)) {
            return com.zentaria.f914.util.ContactsUtils.getMyContactItem().getName();
        }
        try {
            CivetRosterItem roster = BelieveManager.getSessionManager().getCivetRosterItem(org.jxmpp.jid.impl.JidCreate.bareFrom(bareFrom));
            if (roster != null && StringUtils.isNotBlank(roster.getFn())) {
                return roster.getFn();
            }
        } catch (Exception e) {
            logger.debug("resolveReplySenderName fallback msgfrom={}", msgfrom, e);
        }
        return MessageSenderResolver.extractDisplayFallback(msgfrom);
    }

    /**
     * With a room id, conference senders resolve through the stored member list before the general
     * rules apply.
     */
    public static String resolveStoredSenderName(String roomId, String msgfrom) {
        if (StringUtils.isBlank(msgfrom)) {
            return "";
        }
        String conferenceSender = resolveConferenceSenderName(roomId, msgfrom);
        if (StringUtils.isNotBlank(conferenceSender)) {
            return conferenceSender;
        }
        return resolveReplySenderName(msgfrom);
    }

    public static String resolveStoredSenderJid(String roomId, String msgfrom) {
        if (StringUtils.isBlank(msgfrom)) {
            return "";
        }
        String conferenceSenderJid = resolveConferenceSenderJid(roomId, msgfrom);
        if (StringUtils.isNotBlank(conferenceSenderJid)) {
            return conferenceSenderJid;
        }
        return substringUntilLastSlash(msgfrom);
    }

    /**
     * Prefers the member's full name, then their nickname, then the raw occupant nickname from the
     * address.
     */
    private static String resolveConferenceSenderName(String roomId, String msgfrom) {
        String occupantNick = extractConferenceOccupantNick(msgfrom);
        if (StringUtils.isBlank(occupantNick)) {
            return "";
        }
        MUCItemMember member = findConferenceMember(roomId, occupantNick);
        if (member != null) {
            if (StringUtils.isNotBlank(member.getFn())) {
                return member.getFn();
            }
            if (StringUtils.isNotBlank(member.getNick())) {
                return member.getNick();
            }
        }
        return occupantNick;
    }

    private static String resolveConferenceSenderJid(String roomId, String msgfrom) {
        String occupantNick = extractConferenceOccupantNick(msgfrom);
        if (StringUtils.isBlank(occupantNick)) {
            return "";
        }
        MUCItemMember member = findConferenceMember(roomId, occupantNick);
        if (member != null && StringUtils.isNotBlank(member.getJid())) {
            return member.getJid();
        }
        return "";
    }

    /**
     * Needs a conference address with a slash and takes the text after the last slash; a trailing
     * slash gives an empty string.
     */
    private static String extractConferenceOccupantNick(String msgfrom) {
        if (StringUtils.isBlank(msgfrom) || !msgfrom.contains("@conference.") || !msgfrom.contains("/")) {
            return "";
        }
        int slashIndex = msgfrom.lastIndexOf('/');
        if (slashIndex < 0 || slashIndex >= msgfrom.length() - 1) {
            return "";
        }
        return msgfrom.substring(slashIndex + 1);
    }

    /**
     * Loads every member of the room on each call and returns the first whose nickname, full name
     * or JID equals the occupant nickname, ignoring case. Errors are logged at debug level and
     * give null.
     */
    private static MUCItemMember findConferenceMember(String roomId, String occupantNick) {
        if (StringUtils.isBlank(roomId) || StringUtils.isBlank(occupantNick)) {
            return null;
        }
        try {
            for (MUCItemMember member : MUCItemMemberDAO.findByRoomJid(roomId)) {
                if (member == null) {
                    continue;
                }
                if (occupantNick.equalsIgnoreCase(StringUtils.defaultString(member.getNick()))
                        || occupantNick.equalsIgnoreCase(StringUtils.defaultString(member.getFn()))
                        || occupantNick.equalsIgnoreCase(StringUtils.defaultString(member.getJid()))) {
                    return member;
                }
            }
        } catch (Exception e) {
            logger.debug("findConferenceMember failed roomId={} occupantNick={}", roomId, occupantNick, e);
        }
        return null;
    }
    //從訊息內容取得訊息內容的KEY值
    public static String getMsgKey(String msgBody)
    {
        //判斷是否有內容
        if (StringUtils.isEmpty(msgBody))
        {
            return "";
        }
        String msgKey;
        // Returns the MSGID of the parsed content, or an empty string when the body is empty,
        // unparseable or has no MSGID.
        Content content=getMsgContent(msgBody);
        if(content != null && content.getMSGID()!=null && content.getMSGID().trim()!="")
        {
            msgKey=content.getMSGID();
        }
        else
        {
            return "";
        }

        if (StringUtils.isEmpty(msgKey))
        {
            return "";
        }
        return msgKey;
    }
    
    //請求發送者寫出訊息是否符合要求
    public static boolean allowSendMsg(Stage stage,String to)
    {
        // An unready connection starts a reconnect with its own cooldown and refuses the send at
        // once, without waiting for the reconnect.
        if(!isConnectionReady())
        {
            reconnectAuth(stage);
            return false;
        }
        //發送訊息至目前群組或個人
        String strFrom="";
        if(to.contains("@conference."))//發送到群組
        {
            strFrom=BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString();
        }
        else
        {
            strFrom=BelieveManager.getSessionManager().getUsername();
        }

        //判斷是否為禁言
        if(BelieveManager.getSessionManager().getOrgFriends().get(to.toLowerCase())!=null && BelieveManager.getSessionManager().getOrgFriends().get(to.toLowerCase()).equals("-1"))
        {
            PromptBox.showNotification(stage,BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgLev"),true,330,80);
            return false;
        }
        return true;
    }

    /**
     * Checks only local connection flags and makes no network round trip, so a dead socket not yet
     * noticed still reports ready.
     */
    public static boolean isConnectionReady()
    {
        return BelieveManager.getConnection() != null
                && BelieveManager.getConnection().isConnected()
                && BelieveManager.getConnection().isAuthenticated();
    }

    /**
     * Unlike isConnectionReady, this proves the link with a server ping, using double-checked
     * caching. For example, a ping that succeeds at t=0 lets sends at t=2500 ms skip pinging,
     * while a send at t=3100 ms pings again. Failures are never reused: the next call after a
     * failed ping pings again.
     */
    public static boolean verifyActiveConnectionForSend()
    {
        AbstractXMPPConnection connection = BelieveManager.getConnection();
        if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
            lastSendHealthCheckAt = System.currentTimeMillis();
            lastSendHealthCheckOk = false;
            return false;
        }

        long now = System.currentTimeMillis();
        if (lastSendHealthCheckOk && now - lastSendHealthCheckAt < SEND_HEALTH_CHECK_WINDOW_MS) {
            return true;
        }

        // The lock makes concurrent senders wait for one ping instead of each sending their own.
        // The state is re-read inside the lock because another thread may have refreshed it while
        // this one waited.
        synchronized (ChatBelieve.class) {
            connection = BelieveManager.getConnection();
            if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
                lastSendHealthCheckAt = System.currentTimeMillis();
                lastSendHealthCheckOk = false;
                return false;
            }

            now = System.currentTimeMillis();
            if (lastSendHealthCheckOk && now - lastSendHealthCheckAt < SEND_HEALTH_CHECK_WINDOW_MS) {
                return true;
            }

            try {
                PingManager pingManager = PingManager.getInstanceFor(connection);
                boolean ok = pingManager.pingMyServer(true, SEND_HEALTH_CHECK_TIMEOUT_MS);
                // The window is counted from when the ping started, not when it returned, so a
                // 1500 ms ping leaves about 1500 ms of reuse.
                lastSendHealthCheckAt = now;
                lastSendHealthCheckOk = ok;
                if (!ok) {
                    logger.warn("[SEND_GUARD] ping check failed connected={} authenticated={}",
                            connection.isConnected(), connection.isAuthenticated());
                }
                return ok;
            } catch (Exception ex) {
                lastSendHealthCheckAt = now;
                lastSendHealthCheckOk = false;
                logger.warn("[SEND_GUARD] ping check error before send", ex);
                return false;
            }
        }
    }

    /**
     * Runs on the FX thread. Without a global stage nothing is shown and no reconnect starts.
     */
    public static void notifyConnectionLostAndReconnect() {
        Platform.runLater(() -> {
            Stage stage = BelieveManager.getSessionManager().getStageGlobal();
            if (stage == null) {
                return;
            }
            PromptBox.showNotification(
                    stage,
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    "Connection lost. Reconnecting, please resend after recovery.",
                    true,
                    420,
                    80
            );
            reconnectAuth(stage);
        });
    }
    /**
     * Guarantees at most one reconnect task at a time; it is cleared by the task's success,
     * failure or setup-error handlers.
     */
    private static final AtomicBoolean reconnecting= new AtomicBoolean(false);
    private static final AtomicBoolean foregroundChecking = new AtomicBoolean(false);
    /**
     * Cooldown timestamps are read before the atomic flags, so rapid repeat triggers return early
     * without touching them.
     */
    private static volatile long lastReconnectTime = 0L;
    private static volatile long lastForegroundCheckTime = 0L;
    private static volatile long lastUserActivityTime = System.currentTimeMillis();
    /**
     * Reconnect attempts start at most once per 9000 ms, foreground checks at most once per 5000
     * ms, and each foreground check waits 300 ms before inspecting the connection.
     */
    private static final long RECONNECT_COOLDOWN = 9000L;
    private static final long FOREGROUND_CHECK_COOLDOWN = 5000L;
    private static final long FOREGROUND_CHECK_DELAY_MS = 300L;
    /**
     * Single daemon thread: foreground checks run one after another, and the pending task does not
     * keep the JVM alive at exit.
     */
    private static final java.util.concurrent.ScheduledExecutorService foregroundScheduler =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Foreground-HealthCheck-Scheduler");
                t.setDaemon(true);
                return t;
            });
    /**
     * Holds the most recently scheduled check so it can be cancelled before it runs.
     */
    private static final java.util.concurrent.atomic.AtomicReference<java.util.concurrent.ScheduledFuture<?>> pendingForegroundFuture =
            new java.util.concurrent.atomic.AtomicReference<>(null);

    /**
     * Immutable result of one health probe; the connection counts as healthy only when all three
     * flags are true.
     */
    public static final class ForegroundHealthSnapshot {
        public final boolean connected;
        public final boolean authenticated;
        public final boolean online;

        public ForegroundHealthSnapshot(boolean connected, boolean authenticated, boolean online) {
            this.connected = connected;
            this.authenticated = authenticated;
            this.online = online;
        }
    }

    /**
     * Replaceable hooks. When a hook is null the default applies: eligibility means a non-null
     * stage, the snapshot comes from the live connection and BelieveAPI.online(), UI work goes
     * through Platform.runLater, and the reconnect action is reconnectAuth.
     */
    private static volatile java.util.function.Supplier<Boolean> foregroundEligibilityOverride = null;
    private static volatile java.util.function.Supplier<ForegroundHealthSnapshot> foregroundHealthSnapshotProvider = null;
    private static volatile java.util.function.Consumer<Runnable> foregroundUiExecutor = null;
    private static volatile java.util.function.BiConsumer<Stage, String> reconnectAction = null;

    public static void setForegroundEligibilityOverrideForTest(java.util.function.Supplier<Boolean> override) {
        foregroundEligibilityOverride = override;
    }

    public static void setForegroundHealthSnapshotProviderForTest(java.util.function.Supplier<ForegroundHealthSnapshot> provider) {
        foregroundHealthSnapshotProvider = provider;
    }

    public static void setForegroundUiExecutorForTest(java.util.function.Consumer<Runnable> executor) {
        foregroundUiExecutor = executor;
    }

    public static void setReconnectActionForTest(java.util.function.BiConsumer<Stage, String> action) {
        reconnectAction = action;
    }

    /**
     * Also clears the in-flight flag and cancels any pending check without interrupting it, so the
     * next check can start. lastForegroundCheckTime is left as is, so the 5000 ms cooldown can
     * still block it.
     */
    public static void resetForegroundTestHooks() {
        foregroundEligibilityOverride = null;
        foregroundHealthSnapshotProvider = null;
        foregroundUiExecutor = null;
        reconnectAction = null;
        foregroundChecking.set(false);
        java.util.concurrent.ScheduledFuture<?> pending = pendingForegroundFuture.getAndSet(null);
        if (pending != null) {
            pending.cancel(false);
        }
    }

    public static void triggerForegroundHealthCheck(Stage stage, String reason) {
        boolean eligible = foregroundEligibilityOverride != null
                ? Boolean.TRUE.equals(foregroundEligibilityOverride.get())
                : (stage != null);
        if (!eligible) {
            logger.debug("[FOREGROUND_CHECK] skip source={} reason=not_eligible", reason);
            return;
        }
        logger.info("[FOREGROUND_CHECK] trigger source={}", reason);
        handleAppForeground(stage);
    }

    /**
     * Every call records the activity time, but only a gap of at least 60 000 ms triggers a check.
     * For example, a previous activity at 10:00:00 and a new one at 10:01:30 is 90 000 ms idle, so
     * a check runs with the source suffixed by ".afterIdle". The first call measures from class
     * initialisation.
     */
    public static void onUserActivityAfterIdle(Stage stage, String source) {
        long now = System.currentTimeMillis();
        long idleDuration = now - lastUserActivityTime;
        lastUserActivityTime = now;

        if (idleDuration < USER_ACTIVITY_WAKE_THRESHOLD_MS) {
            return;
        }

        logger.info("[FOREGROUND_CHECK] idle activity source={} idleMs={} thresholdMs={}",
                source, idleDuration, USER_ACTIVITY_WAKE_THRESHOLD_MS);
        triggerForegroundHealthCheck(stage, source + ".afterIdle");
    }

    /**
     * The cooldown is tested before the flag, and the time is recorded only after winning the
     * flag, so a rejected call does not push the cooldown forward. The probe runs 300 ms later on
     * the scheduler. If the scheduled task is cancelled before it runs, its finally block never
     * executes, which is why cancelForegroundHealthCheck clears the flag itself.
     */
    public static void handleAppForeground(Stage stage) {
        long now = System.currentTimeMillis();
        if (now - lastForegroundCheckTime < FOREGROUND_CHECK_COOLDOWN) return;
        if (!foregroundChecking.compareAndSet(false, true)) return;

        lastForegroundCheckTime = now;
        final Stage mainStage = stage;

        Runnable delayedCheck = () -> {
            try {
                ForegroundHealthSnapshot snapshot;
                if (foregroundHealthSnapshotProvider != null) {
                    snapshot = foregroundHealthSnapshotProvider.get();
                } else {
                    AbstractXMPPConnection connection = BelieveManager.getConnection();

                    boolean connected = connection != null && connection.isConnected();
                    boolean authenticated = connection != null && connection.isAuthenticated();
                    boolean online = BelieveAPI.online();
                    snapshot = new ForegroundHealthSnapshot(connected, authenticated, online);
                }

                logger.info("[FOREGROUND_CHECK] connected={} authenticated={} online={} lostFocus={}",
                        snapshot.connected,
                        snapshot.authenticated,
                        snapshot.online,
                        BelieveManager.getSessionManager().isLostFocus());

                // 任一狀態異常即觸發完整重連
                if (!(snapshot.connected && snapshot.authenticated && snapshot.online)) {
                    logger.warn("[FOREGROUND_CHECK] unhealthy connection detected, trigger full reconnect");
                    // The reconnect is handed to the UI executor because reconnectAuth creates and
                    // shows a dialog. The label string reaches only a replacement hook; the
                    // default action ignores it.
                    java.util.function.Consumer<Runnable> uiExec = (foregroundUiExecutor != null) ? foregroundUiExecutor : Platform::runLater;
                    uiExec.accept(() -> {
                        java.util.function.BiConsumer<Stage, String> action =
                                (reconnectAction != null) ? reconnectAction : (s, m) -> reconnectAuth(s);
                        action.accept(mainStage, "foreground.health.check");
                    });
                }
            } catch (Exception e) {
                // A failure while probing, such as an exception from the online check, is treated
                // as unhealthy and also triggers a reconnect, with a different label.
                logger.warn("[FOREGROUND_CHECK] failed, fallback to full reconnect", e);
                java.util.function.Consumer<Runnable> uiExec = (foregroundUiExecutor != null) ? foregroundUiExecutor : Platform::runLater;
                uiExec.accept(() -> {
                    java.util.function.BiConsumer<Stage, String> action =
                            (reconnectAction != null) ? reconnectAction : (s, m) -> reconnectAuth(s);
                    action.accept(mainStage, "foreground.health.check.error");
                });
            } finally {
                foregroundChecking.set(false);
                pendingForegroundFuture.set(null);
            }
        };

        java.util.concurrent.ScheduledFuture<?> future =
                foregroundScheduler.schedule(delayedCheck, FOREGROUND_CHECK_DELAY_MS, TimeUnit.MILLISECONDS);
        pendingForegroundFuture.set(future);
    }

    //重連
    public static void reconnectAuth(Stage stage) {
        long now = System.currentTimeMillis();

        if (now - lastReconnectTime < RECONNECT_COOLDOWN) return;
        if (!reconnecting.compareAndSet(false, true)) return;

        lastReconnectTime = now;
        
        try {
            LoadingDialog lightDialog;
            
            // 根據主題模式選擇對應的主題建立 LoadingDialog
            if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
                lightDialog = new LoadingDialog(stage, LoadingDialog.Theme.LIGHT, BelieveManager.getI18nUtil().get("status.reCon"));
            } else {
                // 預設或 "dark" 模式
                lightDialog = new LoadingDialog(stage, LoadingDialog.Theme.DARK, BelieveManager.getI18nUtil().get("status.reCon"));
            }
            lightDialog.show();
            ReconnectService reconnectService=ReconnectService.getInstance();
            Task<Boolean> reconnectTask = new Task<Boolean>() {
                @Override
                protected Boolean call() throws Exception {
                    boolean bol=false;
                        // Server reachability is measured before the account check and reused in
                        // the connection test below.
                        bol= BelieveAPI.online();
                            // 檢查帳號狀態
                            String strUUID= DeviceFingerprint.getDeviceId();
                            Map<String, Object> rlt = new HashMap<>();
                            logger.info("視窗獲取焦點");
                            // The account is checked with the device id; a code of 404 ends the
                            // task with false, which shows the failure prompt.
                            int bolCode= SafeValidateAccountPoller.checkValidate(rlt,strUUID,1);
                            if(bolCode ==404){
                                return false;
                            }
                            // 檢查連線狀態
                            if (BelieveManager.getConnection().isConnected() &&
                                    BelieveManager.getConnection().isAuthenticated()&&
                                    bol) {
                                logger.info("已經連線...");
                                return true;
                            }
                            else{
                                    return reconnectService.ensureConnected(lightDialog ,6000);
                            }
                }
            };

            // Both handlers clear the flag before closing the dialog, so a new reconnect can start
            // even if closing throws.
            reconnectTask.setOnSucceeded(event -> {
                reconnecting.set(false);
                lightDialog.close();

                boolean result = reconnectTask.getValue();
                if (result) {
                    logger.info( "重連成功");
                } else {
                    logger.info( "重連失敗");
                    PromptBox.showNotification(stage, "Tip","The connection is disconnected and the recovery attempt failed.  ", true, 430, 80);
                }
            });

            reconnectTask.setOnFailed(event -> {
                reconnecting.set(false);
                lightDialog.close();
                logger.error("reconnectAuth error", reconnectTask.getException());
                PromptBox.showNotification(stage, "Tip","The connection is disconnected and the recovery attempt failed.", true, 430, 80);
            });

            Thread thread = new Thread(reconnectTask);
            thread.setDaemon(true);
            thread.start();

        } catch (Exception e) {
            // Setup failures, for example while building the dialog, also clear the flag so a
            // later reconnect is not blocked forever.
            reconnecting.set(false);
            logger.error( "reconnectAuth exception", e);
            PromptBox.showNotification(stage, "Tip","Hello, the connection is disconnected and the recovery attempt failed. We recommend logging in again. Thank you.", true, 430, 80);
        }
    }
    /**
     * 在 FX 執行緒上顯示 LoadingDialog，已顯示時不重複顯示。
     */
    public static void showDialog(LoadingDialog dlg) {
        // Safe to call from any thread: a null dialog is ignored and the show happens on the FX
        // thread.
        if (dlg == null) return;
        Platform.runLater(() -> {
            try {
                // 已顯示則不重複顯示
                if (!dlg.isShow()) {
                    dlg.show();
                }
            } catch (Exception e) {
                // 捕獲其他潛在的 UI 異常
                logger.debug("showDialog error: {}", e.getMessage());
            }
        });
    }
    //簽名訊息內容
    public static String signContentg(String username,String strText)
    {
        // Builds a plain outgoing text payload. The id is the username joined to a random UUID and
        // is used for both MSGID and SENDID. Emoji aliases are converted to Unicode first. A "]]>"
        // in the text is split across two CDATA sections so it cannot close the section early,
        // with the bracket written as &gt;, so "a]]>b" becomes "a]]]]><![CDATA[&gt;b". The full
        // text is written to the trace logger.
        UUID uuid = UUID.randomUUID();
        String uuidStr=username+"_"+uuid;
        String strContent="";
        messageTraceLogger.info("stage=sign_content input username={} text={}", username, strText);
        String strConver=EmojiParser.parseToUnicode(strText);
        strConver = strConver.replace("]]>", "]]]]><![CDATA[&gt;");
        messageTraceLogger.info("stage=sign_content normalizedText={}", strConver);

        strContent="<content>" +
                "<TYPE>normal</TYPE>" +
                "<LEVEL>0</LEVEL>" +
                "<STRING><![CDATA[" + strConver + "]]></STRING>" +
                "<MSGID>" + uuidStr + "</MSGID>" +
                "<SENDID>" + uuidStr + "</SENDID>" +
                "</content>";
        messageTraceLogger.info("stage=sign_content output messageId={} content={}", uuidStr, strContent);
        return strContent;
    }

    /**
     * Same layout as signContentg but typed replymsg, with the target id in REPLYMSGID; a null
     * target id gives an empty element.
     */
    public static String signReplyContent(String username, String strText, String replyMsgId) {
        UUID uuid = UUID.randomUUID();
        String uuidStr = username + "_" + uuid;
        String strConver = EmojiParser.parseToUnicode(strText);
        strConver = strConver.replace("]]>", "]]]]><![CDATA[&gt;");
        String normalizedReplyMsgId = StringUtils.defaultString(replyMsgId);
        String strContent = "<content>" +
                "<TYPE>replymsg</TYPE>" +
                "<LEVEL>0</LEVEL>" +
                "<STRING><![CDATA[" + strConver + "]]></STRING>" +
                "<REPLYMSGID>" + normalizedReplyMsgId + "</REPLYMSGID>" +
                "<MSGID>" + uuidStr + "</MSGID>" +
                "<SENDID>" + uuidStr + "</SENDID>" +
                "</content>";
        messageTraceLogger.info("stage=sign_reply_content output messageId={} replyMsgId={} content={}",
                uuidStr,
                normalizedReplyMsgId,
                strContent);
        return strContent;
    }

    //從本地資料庫載入聊天室最近的歷史訊息
    public static void loadDBHistory(ChatRoomController chatRoom) {
        loadDBHistory(chatRoom, (Runnable) null);
    }

    /**
     * Resets the room's history state and marks it as restoring before the background query.
     * postInitialLoad clears that mark, runs the caller's callback and scrolls to the bottom. It
     * runs exactly once on success, after the deferred rows if there are any; on failure it does
     * not run at all.
     */
    public static void loadDBHistory(ChatRoomController chatRoom, Runnable afterInitialLoad) {
        chatRoom.resetHistoryState();
        chatRoom.setRestoringDbHistory(true);
        Runnable postInitialLoad = () -> {
            chatRoom.setRestoringDbHistory(false);
            if (afterInitialLoad != null) {
                afterInitialLoad.run();
            }
            chatRoom.scrollToBottom();
        };
        var task = new Task<List<MessageBelieveModel>>() {
            long cntstartNanos;
            long cntdbNanos;
            int totalCount;
            @Override
            protected void scheduled() {logger.info("MSG_LOAD_TEST start roomId={}", chatRoom.getRoomId());}
            @Override
            protected List<MessageBelieveModel> call() throws Exception {
                cntstartNanos = System.nanoTime();
                // The total count is taken alongside the first page so the success handler can
                // tell whether older pages exist.
                totalCount = MessageBelieveDAO.countByRoomId(chatRoom.getRoomId());
                List<MessageBelieveModel> list = MessageBelieveDAO.findByRoomId(chatRoom.getRoomId(), INITIAL_HISTORY_PAGE_SIZE);
                cntdbNanos = System.nanoTime();
                return list;
            }
            
        };
        task.setOnSucceeded(e -> {
            List<MessageBelieveModel> msgs = task.getValue();
            long msgstartNanos = System.nanoTime();
            if (msgs != null && !msgs.isEmpty()) {
                // The first row's date becomes the cursor that loadMoreHisMsgAsync pages back
                // from.
                chatRoom.setLastTimestamp(msgs.get(0).getDate().getTime());
                // For example, 20 rows render 8 inside the batch and defer 12; 5 rows render all 5
                // and defer nothing.
                int initialRenderCount = Math.min(INITIAL_HISTORY_IMMEDIATE_RENDER_COUNT, msgs.size());
                List<MessageBelieveModel> firstBatch = msgs.subList(0, initialRenderCount);
                List<MessageBelieveModel> secondBatch = msgs.subList(initialRenderCount, msgs.size());
                chatRoom.beginBatchLoad();
                loadDBHistory(chatRoom, firstBatch, false);
                // There are more rows when the total exceeds what was fetched; a total of 35 with
                // 20 fetched gives true.
                chatRoom.setHasMoreMessages(task.totalCount > msgs.size());
                ChatChannelUtils.syncRoomOrderFromMessageDb(chatRoom.getRoomId());
                chatRoom.commitBatchLoad();
                if (!secondBatch.isEmpty()) {
                    List<MessageBelieveModel> deferredMessages = List.copyOf(secondBatch);
                    // The nested runLater waits two FX pulses, so the first batch is laid out and
                    // visible before the rest is rendered. Scrolling waits until all rows are in
                    // place.
                    Platform.runLater(() -> Platform.runLater(() -> {
                        loadDBHistory(chatRoom, deferredMessages, false);
                        ChatChannelUtils.syncRoomOrderFromMessageDb(chatRoom.getRoomId());
                        postInitialLoad.run();
                    }));
                } else {
                    postInitialLoad.run();
                }
            } else {
                chatRoom.setHasMoreMessages(false);
                postInitialLoad.run();
            }
            long msgendNanos = System.nanoTime();
            // queryMs covers the background query. renderMs covers only the synchronous render,
            // not the deferred batch.
            long dbMs = (task.cntdbNanos - task.cntstartNanos) / 1_000_000L;
            long renderMs = (msgendNanos - msgstartNanos) / 1_000_000L;
            long totalMs = (msgendNanos - task.cntstartNanos) / 1_000_000L;
            int loadedCount = msgs == null ? 0 : msgs.size();
            logger.info("MSG_LOAD_TEST done roomId={} count={} loaded={} queryMs={} renderMs={} totalMs={}",
                    chatRoom.getRoomId(), task.totalCount, loadedCount, dbMs, renderMs, totalMs);
        });
        
        task.setOnFailed(e -> {
            // Failure clears the restoring mark but skips the callback and the scroll.
            chatRoom.setRestoringDbHistory(false);
            logger.error("loadDBHistory failed for room: {}", chatRoom.getRoomId(), task.getException());
        });
        
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Nothing is shown for a system-notification room, and client module refresh notices are
     * skipped per row. The first load suppresses per-row scrolling, while pagination does not;
     * rendering itself is done by the room.
     */
    private static void loadDBHistory(ChatRoomController chatRoom, List<MessageBelieveModel> messageBelieveModels, boolean isMore) {
        if (isIgnorableSystemNotificationRoom(chatRoom.getRoomId())) {
            return;
        }
        boolean suppressScroll = !isMore;
        messageBelieveModels.forEach(msg -> {
            if (isClientFunctionNotifyBody(msg.getBody())) {
                return;
            }
            logger.info("[FORWARD_UI_TRACE][load_db_history] roomId={} msgId={} msgType={} source={} isMore={} suppressScroll={} bodyPreview={}",
                    chatRoom.getRoomId(),
                    msg == null ? null : msg.getMsgId(),
                    msg == null ? null : msg.getMsgType(),
                    msg == null ? null : msg.getSource(),
                    isMore,
                    suppressScroll,
                    StringUtils.abbreviate(msg == null ? null : StringUtils.defaultString(msg.getBody()), 80));
            chatRoom.renderStoredDbMessage(msg, isMore, suppressScroll);
        });
    }

    /**
     * Recognises a stored message as a shared location by its TYPE tag, or as a map by parsing it
     * into MapContent; the map parse is skipped when the tag is present. It renders the matching
     * bubble and rewrites the stored type so later loads need no detection. Returns false for
     * anything else.
     */
    private static boolean tryRecoverStoredLocationLikeMessage(ChatRoomController chatRoom,
                                                               MessageBelieveModel msg,
                                                               String myJid,
                                                               boolean isMore,
                                                               boolean suppressScroll) {
        if (chatRoom == null || msg == null) {
            return false;
        }
        String body = StringUtils.defaultString(msg.getBody());
        if (StringUtils.isBlank(body)) {
            return false;
        }
        boolean sharelocationHint = hasMessageTypeTag(body, "sharelocation");
        MapContent mapContent = sharelocationHint ? null : MapContent.geMapContent(body);
        if (!sharelocationHint && mapContent == null) {
            return false;
        }

        boolean selfMessage = MessageOwnershipResolver.isSelfMessage(msg, myJid);
        // Own messages use the own bare JID and contact name; others resolve through the room's
        // member list.
        String senderJid = selfMessage
                ? BelieveManager.getSessionManager().getStrUserBareJid()
                : resolveStoredSenderJid(chatRoom.getRoomId(), msg.getMsgfrom());
        String senderName = selfMessage
                ? ContactsUtils.getMyContactItem().getName()
                : resolveStoredSenderName(chatRoom.getRoomId(), msg.getMsgfrom());
        String revTime = TimestampConverter.convert(msg.getDate());

        if (sharelocationHint) {
            chatRoom.addIncomingShareLocationMessage(
                    msg.getMsgId(), senderJid, senderName, revTime, selfMessage, isMore, suppressScroll);
            normalizeStoredMessageTypeIfNeeded(msg, "sharelocation", "", "");
            return true;
        }

        chatRoom.addIncomingMapMessage(
                msg.getMsgId(), senderJid, senderName, body, revTime, selfMessage, isMore, suppressScroll);
        normalizeStoredMessageTypeIfNeeded(
                msg, "map",
                StringUtils.defaultString(mapContent.getAddress()),
                StringUtils.defaultString(msg.getFileSize()));
        return true;
    }

    /**
     * Writes only when the type differs ignoring case, or the trimmed title or size differs. The
     * in-memory row is updated only after the database write succeeds.
     */
    private static void normalizeStoredMessageTypeIfNeeded(MessageBelieveModel msg,
                                                           String normalizedType,
                                                           String normalizedTitle,
                                                           String normalizedSize) {
        if (msg == null || StringUtils.isBlank(msg.getMsgId())) {
            return;
        }
        String currentType = StringUtils.defaultString(msg.getMsgType()).trim();
        String newType = StringUtils.defaultString(normalizedType).trim();
        String newTitle = StringUtils.defaultString(normalizedTitle).trim();
        String newSize = StringUtils.defaultString(normalizedSize).trim();
        boolean dirty = !StringUtils.equalsIgnoreCase(currentType, newType)
                || !StringUtils.equals(StringUtils.defaultString(msg.getFileTitle()).trim(), newTitle)
                || !StringUtils.equals(StringUtils.defaultString(msg.getFileSize()).trim(), newSize);
        if (!dirty) {
            return;
        }
        try {
            MessageBelieveDAO.updateNormalizedMessage(
                    msg.getMsgId(),
                    StringUtils.defaultString(msg.getBody()),
                    newType,
                    newTitle,
                    newSize);
            msg.setMsgType(newType);
            msg.setFileTitle(newTitle);
            msg.setFileSize(newSize);
        } catch (Exception ex) {
            logger.warn("[loadDBHistory] normalize location-like message failed msgId={} type={}", msg.getMsgId(), newType, ex);
        }
    }

    /**
     * Prefers the preview stored in the file title, cutting a data-URI prefix up to the first
     * comma before base64 decoding. If that fails or is blank, a body tagged as video is wrapped
     * in a temporary Message so the video parser can extract its embedded image. Returns null
     * otherwise.
     */
    private static javafx.scene.image.Image decodeStoredVideoPreview(MessageBelieveModel msg) {
        if (msg == null) {
            return null;
        }
        String stored = StringUtils.defaultString(msg.getFileTitle()).trim();
        if (StringUtils.isNotBlank(stored)) {
            try {
                if (stored.startsWith("data:image")) {
                    int comma = stored.indexOf(',');
                    stored = comma >= 0 ? stored.substring(comma + 1) : stored;
                }
                return com.zentaria.f914.util.ImageFromUrl.base64ToFxImage(stored);
            } catch (Exception ex) {
                logger.warn("decodeStoredVideoPreview failed msgId={}", msg.getMsgId(), ex);
            }
        }

        String body = StringUtils.defaultString(msg.getBody());
        if (!(body.contains("<TYPE>video</TYPE>") || body.contains("&lt;TYPE&gt;video&lt;/TYPE&gt;"))) {
            return null;
        }
        try {
            org.jivesoftware.smack.packet.Message temp = new org.jivesoftware.smack.packet.Message();
            temp.setBody(body);
            MsgVideoContent videoContent = MsgVideoContent.getVideoMsgContent(temp);
            if (videoContent == null || !StringUtils.isNotBlank(videoContent.getBinval())) {
                return null;
            }
            return com.zentaria.f914.util.ImageFromUrl.base64ToFxImage(videoContent.getBinval());
        } catch (Exception ex) {
            logger.warn("decodeStoredVideoPreview fallback failed msgId={}", msg.getMsgId(), ex);
            return null;
        }
    }

    /**
     * Only notify or unknown rows in group rooms are handled. The actor hint comes from other rows
     * with the same timestamp. Legacy plain text is localised first; failing that, stored text is
     * normalised, and an unchanged result returns null so the caller keeps the body. Repaired text
     * is written back.
     */
    public static String resolveLegacyGroupNotifyText(MessageBelieveModel msg) {
        if (msg == null) {
            return null;
        }
        if (!isConferenceRoomId(msg.getRoomId())) {
            return null;
        }
        if (!"unknown".equalsIgnoreCase(msg.getMsgType())
                && !"notify".equalsIgnoreCase(msg.getMsgType())) {
            return null;
        }
        String actorHint = resolveLegacyNotifyActorHint(msg);
        String senderJid = StringUtils.defaultIfBlank(actorHint, msg.getMsgfrom());
        String plainLegacy = NotifyMessageLocalizer.localizeLegacyNotifyBody(msg.getBody(), senderJid);
        if (plainLegacy != null) {
            persistNormalizedGroupNotifyIfNeeded(msg, plainLegacy, "notify");
            return plainLegacy;
        }
        String normalizedStored = NotifyMessageLocalizer.normalizeStoredNotificationText(msg.getBody(), actorHint);
        if (StringUtils.equals(normalizedStored, StringUtils.defaultString(msg.getBody()).trim())) {
            return null;
        }
        persistNormalizedGroupNotifyIfNeeded(msg, normalizedStored, "notify");
        return normalizedStored;
    }

    /**
     * The in-memory row is changed before the database write, so the caller shows the repaired
     * text even when the write fails. The type defaults to notify.
     */
    private static void persistNormalizedGroupNotifyIfNeeded(MessageBelieveModel msg, String normalizedBody, String normalizedType) {
        if (msg == null || StringUtils.isBlank(msg.getMsgId()) || StringUtils.isBlank(normalizedBody)) {
            return;
        }
        String safeBody = StringUtils.defaultString(normalizedBody).trim();
        String safeType = StringUtils.defaultIfBlank(StringUtils.trimToNull(normalizedType), "notify");
        boolean bodyChanged = !StringUtils.equals(StringUtils.defaultString(msg.getBody()).trim(), safeBody);
        boolean typeChanged = !StringUtils.equalsIgnoreCase(StringUtils.defaultString(msg.getMsgType()).trim(), safeType);
        if (!bodyChanged && !typeChanged) {
            return;
        }
        msg.setBody(safeBody);
        msg.setMsgType(safeType);
        try {
            MessageBelieveDAO.updateNormalizedNotify(msg.getMsgId(), safeBody, safeType);
            logger.info("[NOTIFY_REPAIR] msgId={} roomId={} bodyChanged={} typeChanged={}",
                    msg.getMsgId(), msg.getRoomId(),
                    bodyChanged,
                    typeChanged);
        } catch (SQLException ex) {
            logger.warn("persistNormalizedGroupNotifyIfNeeded failed msgId={} roomId={}", msg.getMsgId(), msg.getRoomId(), ex);
        }
    }

    /**
     * Scans rows in the same room with exactly the same timestamp, skips the target itself, and
     * returns the first actor found in a localised notification. Errors give an empty string.
     */
    private static String resolveLegacyNotifyActorHint(MessageBelieveModel target) {
        if (target == null || StringUtils.isBlank(target.getRoomId()) || target.getDate() == null) {
            return "";
        }
        try {
            List<MessageBelieveModel> sameTimeMessages = MessageBelieveDAO.findByRoomIdAndDate(target.getRoomId(), target.getDate());
            for (MessageBelieveModel sibling : sameTimeMessages) {
                if (sibling == null || StringUtils.equals(sibling.getMsgId(), target.getMsgId())) {
                    continue;
                }
                String actor = NotifyMessageLocalizer.extractActorFromLocalizedNotification(sibling.getBody());
                if (StringUtils.isNotBlank(actor)) {
                    return actor;
                }
            }
        } catch (Exception ex) {
            logger.debug("resolveLegacyNotifyActorHint fallback msgId={}", target.getMsgId(), ex);
        }
        return "";
    }
    //取得html的高
    public static int getIWViewHeight(String pText) {
        int iWViewHeight = 310;
        if(pText.startsWith("<h1 style='font-size:"))
        {
            iWViewHeight=310+0;
        }
        else if(pText.startsWith("<div style='font-family:"))
        {
            int iCountH3 = HtmlUtils.countOccurrences(pText, "</h3>");
            iWViewHeight=310+iCountH3 * 57;
            // The paragraph span is measured from 60 characters after the "</h1><p" marker. When
            // the marker is missing indexOf gives -1, so the search starts at 59. For example, two
            // h3 blocks and a span of 120 give 310 + 114 + 60 = 484.
            int iSIndex = pText.indexOf("</h1><p")+60;
            int iEIndex = pText.indexOf("</p>",iSIndex);
            if(iSIndex > 0 && iEIndex >iSIndex)
            {
                int iDiff = iEIndex -iSIndex;
                if(iDiff>50 && iDiff <100 )
                {
                    iWViewHeight+=40;
                }
                else if(iDiff>=100 && iDiff <150 )
                {
                    iWViewHeight+=60;
                }
                else if(iDiff>=150 )
                {
                    iWViewHeight+=80;
                }
            }
        }
        else
        {
            int iCountBr = HtmlUtils.countOccurrences(pText, "<br>");
            // For example, an 800-pixel single line gives (800 / 400) * 9 = 18, and three <br> add
            // 69, for 87.
            double width = measureTextWidth(pText,14); // 單行原始寬度
            int ileng = (int) ((width / 400) * 9);
            iWViewHeight=ileng+iCountBr*23;
        }
        return iWViewHeight;
    }

        /**
         * Measures an unattached Text node in the default font family at the given size; with no
         * wrapping width set, the result is the single-line width.
         */
        public static double measureTextWidth(String text, double fontSize) {
        Text txt = new Text(text);
        txt.setFont(Font.font(Font.getDefault().getFamily(), fontSize));
        return txt.getLayoutBounds().getWidth();
    }
    //取出最後出現的"/"左邊字串
    public static String substringUntilLastSlash(String input) {
        int lastSlash = input.lastIndexOf("/");
        if (lastSlash == -1) {
            // 找不到斜線，回傳原字串
            return input;
        } else {
            // 擷取從開頭到最後 "/" 前的字串
            return input.substring(0, lastSlash);
        }
    }
    //非同步從本地資料庫載入更多歷史訊息
    public static void loadMoreHisMsgAsync(ChatRoomController chatRoom, LoadingDialog lightDialog) {
        // A dialog that is already showing marks a load in flight, so repeated scroll triggers do
        // nothing until it closes.
        if (lightDialog.isShow()) return;
        lightDialog.show();

        Task<List<MessageBelieveModel>> task = new Task<List<MessageBelieveModel>>() {
            @Override
            protected List<MessageBelieveModel> call() throws Exception {
                // Fetches 15 rows older than the cursor and moves the cursor to the last row's
                // date on the background thread, before rendering. The page after that continues
                // from there.
                List<MessageBelieveModel> list = MessageBelieveDAO.findByRoomIdLastTimestamp(chatRoom.getRoomId(), chatRoom.getLastTimestamp(), 15);
                if (list != null && !list.isEmpty()) {
                    chatRoom.setLastTimestamp(list.get(list.size() - 1).getDate().getTime());
                }
                return list;

            }
        };
        task.setOnSucceeded(e -> {
            List<MessageBelieveModel> messageBelieveModels = task.getValue();
            if (messageBelieveModels != null && !messageBelieveModels.isEmpty()) {
                int beforeCount = chatRoom.getMessageCount();
                loadDBHistory(chatRoom, messageBelieveModels, true);
                // The number of prepended rows is measured from the room's message count, since
                // skipped notices may render fewer rows than were fetched.
                int prependedCount = Math.max(0, chatRoom.getMessageCount() - beforeCount);
                chatRoom.completeHistoryPaginationLoad(prependedCount);
            } else {
                // An empty page marks the end of history and still completes the pagination state
                // with zero rows.
                chatRoom.setHasMoreMessages(false);
                chatRoom.completeHistoryPaginationLoad(0);
            }
            lightDialog.close();
        });

        task.setOnFailed(e -> {
            Throwable ex = task.getException();
            LogSanitizer.logException(ex);
            chatRoom.failHistoryPaginationLoad();
            lightDialog.close();
        });
        // 執行 Task
        new Thread(task).start();
    }

    /**
     * Same paging as the dialog variant, but with no in-flight guard, and failures are not logged
     * here.
     */
    public static void loadMoreHisMsgAsync(ChatRoomController chatRoom) {
        Task<List<MessageBelieveModel>> task = new Task<List<MessageBelieveModel>>() {
            @Override
            protected List<MessageBelieveModel> call() throws Exception {
                List<MessageBelieveModel> list = MessageBelieveDAO.findByRoomIdLastTimestamp(chatRoom.getRoomId(), chatRoom.getLastTimestamp(), 15);
                if (list != null && !list.isEmpty()) {
                    chatRoom.setLastTimestamp(list.get(list.size() - 1).getDate().getTime());
                }
                return list;
            }
        };

        task.setOnSucceeded(e -> {
            List<MessageBelieveModel> messageBelieveModels = task.getValue();
            if (messageBelieveModels != null && !messageBelieveModels.isEmpty()) {
                int beforeCount = chatRoom.getMessageCount();
                loadDBHistory(chatRoom, messageBelieveModels, true);
                int prependedCount = Math.max(0, chatRoom.getMessageCount() - beforeCount);
                chatRoom.completeHistoryPaginationLoad(prependedCount);
            } else {
                chatRoom.setHasMoreMessages(false);
                chatRoom.completeHistoryPaginationLoad(0);
            }
        });

        task.setOnFailed(e -> {
            chatRoom.failHistoryPaginationLoad();
        });
        new Thread(task).start();
    }

    /**
     * Uses the live connection's service domain. A null or non-TCP connection falls back to the
     * part after '@' in the own bare JID, and to an empty string when that fails too.
     */
    public static String getOpenFireDomain() {
        try {
            org.jivesoftware.smack.tcp.XMPPTCPConnection conn =
                    (org.jivesoftware.smack.tcp.XMPPTCPConnection) BelieveManager.getConnection();
            if (conn != null) {
                return conn.getXMPPServiceDomain().toString();
            }
        } catch (Exception ignore) {}
        // fallback：從 JID 解析 domain
        try {
            String fullJid = BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString();
            int at = fullJid.indexOf('@');
            if (at > 0) return fullJid.substring(at + 1);
        } catch (Exception ignore) {}
        return "";
    }

    public static void cancelForegroundHealthCheck(Stage stage, String source) {
        // 把任何 pending 的延遲任務取消
        java.util.concurrent.ScheduledFuture<?> pending = pendingForegroundFuture.getAndSet(null);
        if (pending != null) {
            pending.cancel(false);
        }
        // 重置狀態，讓新的 handleAppForeground 能夠通過 CAS 和 cooldown 檢查
        foregroundChecking.set(false);
        // Resetting the time removes the 5000 ms cooldown, so the next foreground event is checked
        // at once.
        lastForegroundCheckTime = 0L;
        logger.debug("[FOREGROUND_CHECK] cancel source={}", source);
    }

    /**
     * force selects the pinging check; otherwise only the local connection flags are consulted.
     */
    public static boolean verifyActiveConnectionForSend(boolean force) {
        return force ? verifyActiveConnectionForSend() : isConnectionReady();
    }

    /**
     * Key priority is MSGKEY, then REPLYMSGID, then MSGID, then the given fallback; a null
     * fallback gives an empty string.
     */
    public static String extractReplyTargetMsgKey(org.jivesoftware.smack.packet.Message message, String fallback) {
        if (message == null || StringUtils.isBlank(message.getBody())) {
            return StringUtils.defaultString(fallback);
        }
        Content msgContent = getMsgContent(message.getBody());
        if (msgContent == null) {
            msgContent = buildReplyContentFallback(message.getBody());
        }
        if (msgContent == null) {
            return StringUtils.defaultString(fallback);
        }
        String key = StringUtils.trimToNull(msgContent.getMSGKEY());
        if (key == null) {
            key = StringUtils.trimToNull(msgContent.getREPLYMSGID());
        }
        if (key == null) {
            key = StringUtils.trimToNull(msgContent.getMSGID());
        }
        return StringUtils.defaultString(key, StringUtils.defaultString(fallback));
    }

    /**
     * Returns 1 when a receipt was stored and 0 otherwise. A blank room or null time returns 0
     * without refreshing; otherwise the open room's read marks are refreshed even if nothing was
     * stored.
     */
    public static int backfillPeerReadReceipt(String roomId, String fromJid, String targetMsgKey,
                                              Timestamp replyAt, String source) {
        if (StringUtils.isBlank(roomId) || replyAt == null) {
            return 0;
        }
        try {
            boolean persisted = persistPeerReadReceipt(roomId, targetMsgKey, fromJid, replyAt, source);
            refreshOpenedRoomReadIndicators(roomId);
            logger.debug("[BACKFILL_RECEIPT] roomId={} readerJid={} key={} replyAt={} source={} persisted={}",
                    roomId, fromJid, targetMsgKey, replyAt, source, persisted);
            return persisted ? 1 : 0;
        } catch (Exception ex) {
            logger.warn("[BACKFILL_RECEIPT] failed roomId={} source={}", roomId, source, ex);
            return 0;
        }
    }

    public static void normalizeLegacyStoredMarkdownIfNeeded(MessageBelieveModel msg) {
        // no-op
    }

    public static void normalizeLegacyStoredChannelNoticeIfNeeded(MessageBelieveModel msg) {
        // no-op
    }

    public static void normalizeLegacyStoredAdvertisementIfNeeded(MessageBelieveModel msg) {
        // no-op
    }

    /**
     * Compares against the placeholder for the currently loaded locale only; any failure reading
     * it gives false.
     */
    public static boolean isOriginalUnavailableQuotedText(String quotedText) {
        if (StringUtils.isBlank(quotedText)) {
            return false;
        }
        try {
            String expected = BelieveManager.getI18nUtil().get("message.reply.originalUnavailable");
            return StringUtils.equals(quotedText.trim(), expected);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the row's message key as the reply target and stores the regenerated summary in its
     * file size field. It returns true only when a different, non-blank summary was written. The
     * in-memory value is set before the write, so a failed write leaves the object changed but
     * returns false.
     */
    public static boolean repairStoredReplyPreview(MessageBelieveModel msg) {
        if (msg == null || StringUtils.isBlank(msg.getMsgId())) {
            return false;
        }
        try {
            String targetMsgKey = StringUtils.trimToNull(msg.getMsgKey());
            if (StringUtils.isBlank(targetMsgKey)) {
                return false;
            }
            MessageBelieveModel original = MessageBelieveDAO.findByRoomIdAndMsgIdOrMsgKey(msg.getRoomId(), targetMsgKey);
            if (original == null) {
                return false;
            }
            String repairedPreview = summarizeReplyTarget(original);
            if (StringUtils.isBlank(repairedPreview)) {
                return false;
            }
            if (StringUtils.equals(repairedPreview, msg.getFileSize())) {
                return false;
            }
            msg.setFileSize(repairedPreview);
            MessageBelieveDAO.updateNormalizedMessage(
                    msg.getMsgId(),
                    msg.getBody(),
                    msg.getMsgType(),
                    msg.getFileTitle(),
                    repairedPreview
            );
            logger.info("[REPLY_REPAIR] msgId={} roomId={} repaired", msg.getMsgId(), msg.getRoomId());
            return true;
        } catch (Exception e) {
            logger.warn("[REPLY_REPAIR] failed msgId={}", msg.getMsgId(), e);
            return false;
        }
    }
    public static void openChatRoom(String roomId, String title, boolean isGroup, StackPane rightPane)
    {
        try {
            ChatManagers chatManager = BelieveManager.getChatManager();
            // setCurRoomFalse runs before the target room is marked current.
            chatManager.setCurRoomFalse();
            ChatRoomController controller = (ChatRoomController) chatManager.getChatRoom(roomId);
            javafx.scene.Parent chatRoomRoot;

            // A cached controller and root are reused; otherwise the room view is loaded from
            // FXML, configured and registered, so later opens skip the load.
            if (controller == null) {
                FXMLLoader loader =
                        new FXMLLoader(ChatBelieve.class.getResource("/messages/ChatRoom.fxml"));
                chatRoomRoot = loader.load();
                controller = loader.getController();
                controller.setRoomId(roomId);
                controller.setGroup(isGroup);
                controller.setCurChat(true);
                controller.setRightPane(rightPane);

                // 註冊到 ChatManager
                chatManager.registerChatRoom(roomId, controller, chatRoomRoot);
            } else {
                chatRoomRoot = chatManager.getChatRoomRoot(roomId);
                controller.setGroup(isGroup);
                controller.setCurChat(true);
                controller.setRightPane(rightPane);
            }

            controller.updateTitle(title);

            // 切換畫面
            rightPane.getChildren().setAll(chatRoomRoot);

            // 載入歷史訊息
            loadDBHistory(controller);

            ChatRoomListController chatRoomListController =
                    (ChatRoomListController) BelieveManager.getChatManager().getChatList();
            if (chatRoomListController != null) {
                chatRoomListController.syncSelectionByRoomId(roomId);
            }

            resetUnreadAndSendReplyAsync(roomId, title, isGroup);

        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
    }

    /**
     * The channel is read before the reset so the previous read time and unread count can go out
     * with the read reply. A missing channel sends a null time with count 1. The thread name
     * carries the room id's absolute hash code.
     */
    private static void resetUnreadAndSendReplyAsync(String roomId, String title, boolean isGroup) {
        Thread bgThread = new Thread(() -> {
            try {
                com.zentaria.f914.models.ChatChannel existingChannel = ChatChannelDAO.findById(roomId);
                logger.debug("[REPLY_TRACE] stage=open_chat_room_click roomId={} title={} isGroup={} dbUnread={} dbLastReadAt={} willSendReply={}",
                        roomId,
                        title,
                        isGroup,
                        existingChannel == null ? null : existingChannel.getUnreadCount(),
                        existingChannel == null ? null : existingChannel.getLastReadAt(),
                        existingChannel != null && existingChannel.getUnreadCount() > 0);
                logger.debug("[REPLY_TRACE] stage=open_chat_room_reset_before roomId={} unreadBeforeReset={}",
                        roomId,
                        existingChannel == null ? null : existingChannel.getUnreadCount());
                ChatChannelDAO.resetUnreadCount(roomId);
                com.zentaria.f914.models.ChatChannel resetChannel = ChatChannelDAO.findById(roomId);
                logger.debug("[REPLY_TRACE] stage=open_chat_room_reset_after roomId={} unreadAfterReset={} lastReadAtAfterReset={}",
                        roomId,
                        resetChannel == null ? null : resetChannel.getUnreadCount(),
                        resetChannel == null ? null : resetChannel.getLastReadAt());
                logger.debug("[REPLY_TRACE] stage=open_chat_room_send_reply roomId={} trigger=direct_open unreadAtClick={}",
                        roomId,
                        existingChannel == null ? null : existingChannel.getUnreadCount());
                BelieveAPI.sendReply(roomId,
                        existingChannel == null ? null : existingChannel.getLastReadAt(),
                        existingChannel == null ? 1 : existingChannel.getUnreadCount());
                // Refreshes the channel list view (argument 1) on the FX thread after the reset.
                Platform.runLater(() -> refreshListOff(1));
            } catch (Exception ex) {
                logger.warn("reset unread and send reply failed roomId={}", roomId, ex);
            }
        }, "open-chat-room-read-sync-" + Math.abs(StringUtils.defaultString(roomId).hashCode()));
        bgThread.setDaemon(true);
        bgThread.start();
    }
    //重连
    public static void reConnect(LoadingDialog lightDialog, MainWindowsController mainWindowsController) {
        // no-op
    }
    //重連後載入訊息
    public static void loadHistoryMsg_reconnect(LoadingDialog lightDialog, MainWindowsController mainWindowsController) {
        // Offline days are rounded down and then increased by one. For example, 30 hours offline
        // is 1.25 days, giving 2, and 2 hours gives 1.
        long diff = System.currentTimeMillis() - BelieveManager.getSessionManager().getLastGetOffTime();//離線毫秒數
        diff = diff / 1000;
        double douDiff = (double) diff / 3600;
        douDiff = douDiff / 24;
        int iDay = (int) douDiff + 1;
        logger.info("reconnect_iDay:{}", iDay);
        ChatOffline.loadHistoryMsg(lightDialog, mainWindowsController, iDay, true);
    }
}
