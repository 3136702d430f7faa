/*
 * Receives group-chat messages and keeps locally stored room data in step with the server.
 * revGroupMsg classifies an incoming body, adds it to the open room view when there is one, and
 * persists it through ChatPersist. Messages starting with "@All" also rewrite the stored room
 * description and request a room-info refresh. Room info is fetched with a custom IQ, and the
 * reply XML is parsed into member rows and a room row. These fetches run on one shared daemon
 * thread and are gated by per-room static state: duplicate suppression, a debounce window,
 * retries, a deferral set, a not-authorized negative cache and a failure backoff.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.IQ.GetMUCInfoIQ;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MUCBaseInforDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.ReconnectService;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.messages.ChatRoomController;
import com.zentaria.f914.messages.MergeForwardMessageSupport;
import com.zentaria.f914.models.ChannelAdvertisementContent;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.MUCBaseInfor;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.models.MUCNotification;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MsgAudioContent;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.models.ReplyPreview;
import com.zentaria.f914.models.RevUser;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.GroupTitleUtils;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.MUCNotificationParser;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.MucNicknameUtils;
import com.zentaria.f914.util.NotifyMessageLocalizer;
import com.zentaria.f914.util.UnicodeUtils;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.scene.image.Image;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All members are static, so the fetch-gating state below is shared by every room and connection
 * in the process.
 */
public class ChatRevGroup {
    public static final Logger logger = LoggerFactory.getLogger(ChatRevGroup.class);
    /**
     * One daemon thread runs every room-info fetch, retry and debounce timer, so these tasks
     * execute one at a time, and the thread does not keep the JVM from exiting.
     */
    private static final ScheduledExecutorService MUC_INFO_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "muc-info-fetch");
        t.setDaemon(true);
        return t;
    });
    /**
     * Rooms whose fetch task is executing right now; the task adds the room at its start and
     * removes it in its finally block.
     */
    private static final Set<String> MUC_INFO_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * Rooms with a fetch task queued or running. The add in scheduleMucInfoFetch is the duplicate
     * check, so a second request for the same room is dropped until the task's finally block
     * removes it.
     */
    private static final Set<String> MUC_INFO_SCHEDULED = ConcurrentHashMap.newKeySet();
    /**
     * Rooms whose fetch was deferred, either because offline history sync was running or because
     * the connection was not ready or dropped. retryPendingMucInfo drains this set, and
     * isMucInfoPersistenceBusy reports it.
     */
    private static final Set<String> MUC_INFO_PENDING_REFRESH = ConcurrentHashMap.newKeySet();
    /**
     * Latest trigger for each deferred room; a later request overwrites the earlier one, so
     * retryPendingMucInfo replays only the newest trigger.
     */
    private static final Map<String, String> MUC_INFO_PENDING_REFRESH_TRIGGER = new ConcurrentHashMap<String, String>();
    /**
     * Consecutive retry attempts per room. The count is reset on a successful fetch, on a
     * negative-cache hit and when retries run out.
     */
    private static final Map<String, Integer> MUC_INFO_RETRY_COUNT = new ConcurrentHashMap<String, Integer>();
    /**
     * Epoch-ms time until which a room that answered not-authorized is not fetched again; expired
     * entries are removed lazily on lookup or by pruning.
     */
    private static final Map<String, Long> MUC_INFO_NOT_AUTHORIZED_UNTIL = new ConcurrentHashMap<String, Long>();
    /**
     * Epoch-ms end of the 30-second pause set after a fetch error that is neither not-authorized
     * nor a lost connection.
     */
    private static final Map<String, Long> MUC_INFO_FAILURE_BACKOFF_UNTIL = new ConcurrentHashMap<String, Long>();
    /**
     * Epoch-ms end of the debounce window per room, set when a fetch with a debounced trigger
     * finishes; debounced requests that arrive earlier are delayed until this time.
     */
    private static final Map<String, Long> MUC_INFO_DEBOUNCE_UNTIL = new ConcurrentHashMap<String, Long>();
    /**
     * Trigger to use when a room's debounced fetch fires; requests arriving within the window
     * replace it.
     */
    private static final Map<String, String> MUC_INFO_DEBOUNCE_PENDING_TRIGGER = new ConcurrentHashMap<String, String>();
    /**
     * Rooms that already have a debounce timer queued, so further requests merge into it instead
     * of adding timers.
     */
    private static final Set<String> MUC_INFO_DEBOUNCE_SCHEDULED = ConcurrentHashMap.newKeySet();
    /**
     * Process-wide counters read only by logMucInfoStats. "Requested" counts calls to
     * ensureMucInfoAsync; "started" counts fetch tasks that passed the in-flight check.
     */
    private static final AtomicLong MUC_INFO_FETCH_REQUESTED = new AtomicLong();
    private static final AtomicLong MUC_INFO_FETCH_STARTED = new AtomicLong();
    private static final AtomicLong MUC_INFO_FETCH_SKIPPED_DUPLICATE = new AtomicLong();
    private static final AtomicLong MUC_INFO_DEBOUNCE_MERGED = new AtomicLong();
    private static final AtomicLong MUC_INFO_DEBOUNCE_FIRED = new AtomicLong();
    private static final int MUC_INFO_MAX_RETRY = 3;
    private static final long MUC_INFO_RETRY_DELAY_MS = 2000L;
    private static final long MUC_INFO_NOT_AUTHORIZED_TTL_MS = TimeUnit.HOURS.toMillis(6);
    private static final long MUC_INFO_FAILURE_BACKOFF_MS = TimeUnit.SECONDS.toMillis(30);
    private static final long MUC_INFO_DEBOUNCE_WINDOW_MS = 1500L;
    private static final long MUC_ENTER_ANNOUNCEMENT_REFRESH_TTL_MS = TimeUnit.HOURS.toMillis(1);
    /**
     * Size cap used when trimming the gating sets and maps. Once a collection passes it, entries
     * are dropped in iterator order.
     */
    private static final int MUC_INFO_CACHE_MAX_ENTRIES = 5000;
    /**
     * Time each room last started a room-enter announcement refresh, used for the one-hour
     * throttle in ensureAnnouncementClearedOnEnterAsync.
     */
    private static final Map<String, Long> MUC_ENTER_ANNOUNCEMENT_REFRESH_AT = new ConcurrentHashMap<String, Long>();

    /**
     * Substitutes a stored nick (useNick true) or stored full name for the signed-in user when the
     * incoming value is blank, so a reply lacking those attributes does not wipe the user's own
     * names. Other members, a blank room, a missing row or a lookup error all yield incomingValue
     * unchanged. Example: incoming "" for self with stored nick "n1" gives "n1", while incoming
     * "x" gives "x".
     */
    private static String resolvePreservedSelfField(String roomJid, String memberJid, String incomingValue, boolean useNick) {
        if (StringUtils.isNotBlank(incomingValue)) {
            return incomingValue;
        }
        String normalizedMemberJid = MessageOwnershipResolver.normalizeBareJid(memberJid);
        String selfJid = MessageOwnershipResolver.normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        if (StringUtils.isBlank(roomJid)
                || StringUtils.isBlank(normalizedMemberJid)
                || StringUtils.isBlank(selfJid)
                || !selfJid.equalsIgnoreCase(normalizedMemberJid)) {
            return incomingValue;
        }
        try {
            MUCItemMember existing = MUCItemMemberDAO.findByRoomAndJid(roomJid, normalizedMemberJid).orElse(null);
            if (existing == null) {
                return incomingValue;
            }
            String preserved = useNick ? existing.getNick() : existing.getFn();
            return StringUtils.isNotBlank(preserved) ? preserved : incomingValue;
        } catch (Exception ex) {
            logger.debug("resolvePreservedSelfField failed roomId={} memberJid={}", roomJid, normalizedMemberJid, ex);
            return incomingValue;
        }
    }

    /**
     * Unlike resolvePreservedSelfField, a non-blank incoming raw nick is converted with
     * toStoredRawNick for any member, not only the signed-in user. When the incoming value is
     * blank, the signed-in user gets the stored raw nick converted the same way. Other members, a
     * missing row or an error return the blank value as given.
     */
    private static String resolvePreservedSelfRawNick(String roomJid, String memberJid, String incomingRawNick) {
        String normalizedMemberJid = MessageOwnershipResolver.normalizeBareJid(memberJid);
        if (StringUtils.isNotBlank(incomingRawNick)) {
            return MucNicknameUtils.toStoredRawNick(incomingRawNick, normalizedMemberJid);
        }
        String selfJid = MessageOwnershipResolver.normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        if (StringUtils.isBlank(roomJid)
                || StringUtils.isBlank(normalizedMemberJid)
                || StringUtils.isBlank(selfJid)
                || !selfJid.equalsIgnoreCase(normalizedMemberJid)) {
            return incomingRawNick;
        }
        try {
            MUCItemMember existing = MUCItemMemberDAO.findByRoomAndJid(roomJid, normalizedMemberJid).orElse(null);
            if (existing == null) {
                return incomingRawNick;
            }
            return MucNicknameUtils.toStoredRawNick(existing.getRawNick(), normalizedMemberJid);
        } catch (Exception ex) {
            logger.debug("resolvePreservedSelfRawNick failed roomId={} memberJid={}", roomJid, normalizedMemberJid, ex);
            return incomingRawNick;
        }
    }

    /**
     * Routes one group message by body kind and adds it to chatRoom only when isOpen is true and
     * chatRoom is non-null. The message is persisted in all cases except webrtc messages and
     * skipped duplicate notifies. The method returns the ChatChannel from the persist call, the
     * current stored channel for a skipped duplicate, or null for webrtc. roomId comes from the
     * open room when one is given, otherwise from the sender's bare JID.
     */
    public static ChatChannel revGroupMsg(ChatRoomController chatRoom, Message message, RevUser revUser, boolean isOpen) throws Exception {
        String strMsg = "";
        String replyTime;
        // Webrtc signalling messages are dropped before any lookups, so they reach neither the
        // view nor storage.
        if (ChatBelieve.isWebrtcMessage(message)) {
            logger.info("skip webrtc group message stanzaId={}", message == null ? null : message.getStanzaId());
            return null;
        }
        // Runs before anything reads revUser, because the UI and persist calls below dereference
        // it and need a sender JID and a timestamp.
        revUser = ensureRevUser(message, revUser);
        replyTime = revUser.getStamp();
        BareJid bareJID = message.getFrom().asBareJid();
        String roomId = "";
        if (chatRoom == null) {
            roomId = bareJID.asUnescapedString();
        } else {
            roomId = chatRoom.getRoomId();
        }
        // Stays null in this method and is passed unchanged to every persist call.
        CivetRosterItem civetRosterItem = null;
        String contentType = ChatBelieve.resolveMessageContentType(message.getBody());
        // Composite bodies are tested before contentType, so they take this branch whatever
        // contentType reports. Storage receives the short preview text, while the view gets the
        // full body.
        if (CompositeMessageSupport.isCompositeBody(message.getBody())) {
            String preview = CompositeMessageSupport.preview(CompositeMessageSupport.parse(message.getBody()), "附件");
            String displayNickName = resolveDisplayNickName(message, revUser);
            boolean isSelf = MessageOwnershipResolver.isSelfMessage(
                    message,
                    revUser,
                    BelieveManager.getSessionManager().getStrUserBareJid()
            );
            if (isOpen && chatRoom != null) {
                chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, message.getBody(), replyTime, isSelf, "composite", false, false);
            }
            return ChatPersist.persistDBCurMSg(roomId, message, "groupchat", preview, revUser.getFromJid(), null, revUser, civetRosterItem);
        } else if ("notify".equals(contentType)) {
            // Description priority for notifies: a localized legacy-body text wins, then the
            // parsed description, then a generic text localized from the action alone.
            MUCNotification notification = MUCNotificationParser.parse(message.getBody());
            String structuredSenderHint = message.getFrom() == null ? "" : message.getFrom().asUnescapedString();
            if (StringUtils.isBlank(structuredSenderHint) && revUser != null) {
                structuredSenderHint = revUser.getFromJid();
            }
            String structuredNotifyText = NotifyMessageLocalizer.localizeLegacyNotifyBody(message.getBody(), structuredSenderHint);
            if (StringUtils.isNotBlank(structuredNotifyText)) {
                notification.setDescription(structuredNotifyText);
            }
            if (StringUtils.isBlank(notification.getDescription())) {
                notification.setDescription(NotifyMessageLocalizer.localize(notification.getAction(), ""));
            }
            // Runs before rawNotifyDescription is read, so any change it makes to the
            // notification's description is the one localized and stored below.
            ChatPersist.resolveMembershipRemovalNotifyDescription(roomId, notification);
            String rawNotifyDescription = notification.getDescription();
            strMsg = NotifyMessageLocalizer.localize(notification.getAction(), rawNotifyDescription);
            // Duplicates are skipped and the current channel is returned. Membership-removal
            // notifies are the exception: they still reach persistDBCurMSg_notify, and their
            // bubble is held back by the duplicate check in the condition further down.
            boolean duplicateNotify = ChatPersist.isRecentDuplicateNotify(roomId, message, notification);
            boolean membershipRemovalNotify = ChatPersist.isMembershipRemovalNotify(notification);
            boolean selfLeaveNotification = ChatPersist.isSelfLeaveNotification(notification);
            if (duplicateNotify && !membershipRemovalNotify) {
                logger.info("[MUC_NOTIFY_DEDUP] stage=rev_skip roomId={} action={} stanzaId={} descriptionLength={}",
                        roomId,
                        notification.getAction(),
                        message.getStanzaId(),
                        StringUtils.length(rawNotifyDescription));
                return ChatChannelDAO.findById(roomId);
            }
            boolean selfLeaveOrKick = ChatPersist.isSelfLeaveOrKick(notification);
            boolean suppressNotifyBubble = ChatPersist.shouldSuppressMucChangeNickname(roomId, notification)
                    || ChatPersist.shouldSuppressAmbiguousRoomOnlyKickNotify(notification);
            // A leave or kick marks the open room as removed unless isSelfLeaveNotification
            // matches the notify.
            if (selfLeaveOrKick && !selfLeaveNotification && chatRoom != null) {
                chatRoom.markRemovedFromGroup();
            }
            // A bubble is shown only for a notify that is not a leave or kick, is not suppressed
            // (nickname change or ambiguous room-only kick), is not a duplicate, and arrives while
            // the room is open.
            if (!selfLeaveOrKick && !suppressNotifyBubble && !duplicateNotify && isOpen && chatRoom != null) {
                chatRoom.addMessageNotify(revUser.getFromJid(), strMsg, replyTime, false);
            }
            ChatChannel chatChannel = ChatPersist.persistDBCurMSg_notify(roomId, message, notification, revUser);
            // The persisted channel may carry a changed title, so the open room's title is
            // refreshed from it.
            if (chatChannel != null && chatRoom != null) {
                chatRoom.setTitle(chatChannel.getTitle());
            }
            return chatChannel;
        } else {
            String displayNickName = resolveDisplayNickName(message, revUser);
            boolean isSelf = MessageOwnershipResolver.isSelfMessage(
                    message,
                    revUser,
                    BelieveManager.getSessionManager().getStrUserBareJid()
            );
            // Plain text is filtered for display, checked for an "@All" announcement, and then
            // shown and stored as the same filtered text.
            if ("normal".equals(contentType)) {
                strMsg = ChatBelieve.filterShowMessage(message.getBody());
                tryRefreshAnnouncementFromMessage(roomId, strMsg, revUser);
                if (isOpen && chatRoom != null) {
                    chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, strMsg, replyTime, isSelf, false, false);
                }
                return ChatPersist.persistDBCurMSg(roomId, message, "groupchat", strMsg, revUser.getFromJid(), null, revUser, civetRosterItem);
            } else if ("audio".equals(contentType)) {
                MsgAudioContent audioContent = MsgAudioContent.getAudioMsgContent(message);
                String localPath = MsgAudioContent.saveAudioToLocalFile(audioContent);
                // A missing audio content or duration is shown and stored as "0".
                String duration = audioContent == null || audioContent.getDuration() == null ? "0" : audioContent.getDuration();
                if (isOpen && chatRoom != null) {
                    chatRoom.addIncomingAudioMessage(
                            message.getStanzaId(),
                            revUser.getFromJid(),
                            displayNickName,
                            localPath,
                            replyTime,
                            duration,
                            isSelf,
                            audioContent == null ? null : audioContent.getMsgId(),
                            false,
                            false
                    );
                }
                return ChatPersist.persistAudioMessage(roomId, message, localPath, duration, revUser.getFromJid(), revUser, civetRosterItem);
            } else if ("doc".equals(contentType) || "sdoc".equals(contentType)) {
                // For documents, the file UUID is the stored and displayed text, and the parsed
                // content goes to both the view and storage.
                MsgDocContent msgDocContent = ChatImgAtt.getMsgDocContent(message);
                strMsg = msgDocContent.getUuid();
                if (isOpen && chatRoom != null) {
                    chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, strMsg, replyTime, msgDocContent, isSelf, false);
                }
                return ChatPersist.persistDBCurMSg(roomId, message, "groupchat", strMsg, revUser.getFromJid(), msgDocContent, revUser, civetRosterItem);
            } else if ("image".equals(contentType) || "gif".equals(contentType)) {
                // The stored text is the value extracted from the image stanza; the preview image
                // goes only to the view.
                strMsg = ChatImgAtt.getValFromRevImagMsg(message);
                Image previewImage = ChatImgAtt.getPreviewImageFromRevImagMsg(message);
                if (isOpen && chatRoom != null) {
                    chatRoom.addIncomingImageMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, strMsg, replyTime, isSelf, previewImage, false, false);
                }
                return ChatPersist.persistDBCurMSg(roomId, message, "groupchat", strMsg, revUser.getFromJid(), null, revUser, civetRosterItem);
            } else if ("video".equals(contentType)) {
                MsgVideoContent videoContent = MsgVideoContent.getVideoMsgContent(message);
                // A missing video content gives an empty UUID. The thumbnail is decoded from the
                // base64 binval at 400 by 300, and a decode error only loses the preview.
                strMsg = videoContent == null ? "" : StringUtils.defaultString(videoContent.getUuid());
                Image previewImage = null;
                if (videoContent != null && StringUtils.isNotBlank(videoContent.getBinval())) {
                    try {
                        previewImage = ImageFromUrl.base64ToFxImage(videoContent.getBinval(), 400.0, 300.0);
                    } catch (Exception ex) {
                        logger.warn("[BelieveTrace][ChatRevGroup][video] failed to decode thumbnail stanzaId={}", message.getStanzaId(), ex);
                    }
                }
                if (isOpen && chatRoom != null) {
                    chatRoom.addIncomingVideoMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, strMsg, replyTime, isSelf, previewImage,
                            videoContent == null ? null : videoContent.getMsgId(), false, false);
                }
                return ChatPersist.persistDBCurMSg(roomId, message, "groupchat", strMsg, revUser.getFromJid(), null, revUser, civetRosterItem);
            } else if ("vcard".equals(contentType)) {
                VcardMsgContent vcard = ChatImgAtt.getVcardMsgContent(message);
                logger.info("FORWARD_VCARD recv-group roomId={} stanzaId={} from={} parsedJid={} parsedNickname={} parsedHeadUrl={}",
                        roomId,
                        message.getStanzaId(),
                        revUser.getFromJid(),
                        vcard == null ? null : vcard.getJid(),
                        vcard == null ? null : vcard.getNickname(),
                        vcard == null ? null : vcard.getHeadUrl());
                if (isOpen && chatRoom != null) {
                    chatRoom.addIncomingVcardMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, replyTime, vcard, isSelf, false);
                }
                return ChatPersist.persistVcardMessage(roomId, message, vcard, revUser, civetRosterItem);
            } else {
                // The remaining kinds are tried in a fixed order: visible reply, advertisement,
                // theme, map, merge-forward, share-location, any non-blank filtered text, and
                // finally an unknown placeholder. The first match returns.
                if (ChatBelieve.isVisibleReplyMessage(message)) {
                    ReplyPreview replyPreview = ChatBelieve.buildReplyPreview(message, roomId);
                    // A reply whose preview cannot be built falls through to the checks below.
                    if (replyPreview != null) {
                        if (isOpen && chatRoom != null) {
                            chatRoom.addIncomingReplyMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, replyPreview.getReplyText(), replyTime, isSelf,
                                    replyPreview.getQuotedSender(), replyPreview.getQuotedText(), replyPreview.getTargetMsgId(), false);
                        }
                        return ChatPersist.persistReplyMessage(roomId, message, replyPreview, revUser.getFromJid(), revUser, civetRosterItem);
                    }
                }
                // A parse error here is logged by body length and type only, and the message falls
                // through to the theme check and later checks instead of failing.
                if (ChatRevChannel.isAdvertisementPayload(message.getBody())) {
                    try {
                        ChannelAdvertisementContent advertisementContent = ChatRevChannel.ChannelAdvertisementContentParse(message.getBody());
                        ChatRevChannel.normalizeAdvertisementContent(advertisementContent);
                        String title = advertisementContent == null ? "" : StringUtils.defaultString(advertisementContent.getTitle()).trim();
                        String link = advertisementContent == null ? "" : StringUtils.defaultString(advertisementContent.getLink()).trim();
                        // The trimmed raw body is passed as payload to both the view and storage,
                        // together with the extracted title and link; those two are empty when
                        // parsing produced no content.
                        String payload = StringUtils.defaultString(message.getBody()).trim();
                        if (isOpen && chatRoom != null) {
                            chatRoom.addIncomingNoticeMessage(
                                    message.getStanzaId(),
                                    revUser.getFromJid(),
                                    displayNickName,
                                    title,
                                    replyTime,
                                    isSelf,
                                    payload,
                                    "advertisement",
                                    330,
                                    false,
                                    false
                            );
                        }
                        return ChatPersist.persistAdvertisementMessage(roomId, message, payload, title, link, revUser.getFromJid(), revUser, civetRosterItem);
                    } catch (Exception ex) {
                        logger.warn("[GROUP_ADVERTISEMENT] parse failed stanzaId={} roomId={} fromJid={} bodyLength={} errorType={}",
                                message.getStanzaId(),
                                roomId,
                                revUser.getFromJid(),
                                StringUtils.length(message.getBody()),
                                ex.getClass().getSimpleName());
                    }
                }
                // Theme payloads use the same parser and the same notice arguments as
                // advertisements; only the persist call differs.
                if (ChatRevChannel.isThemePayload(message.getBody())) {
                    try {
                        ChannelAdvertisementContent themeContent = ChatRevChannel.ChannelAdvertisementContentParse(message.getBody());
                        ChatRevChannel.normalizeAdvertisementContent(themeContent);
                        String title = themeContent == null ? "" : StringUtils.defaultString(themeContent.getTitle()).trim();
                        String link = themeContent == null ? "" : StringUtils.defaultString(themeContent.getLink()).trim();
                        String payload = StringUtils.defaultString(message.getBody()).trim();
                        if (isOpen && chatRoom != null) {
                            chatRoom.addIncomingNoticeMessage(
                                    message.getStanzaId(),
                                    revUser.getFromJid(),
                                    displayNickName,
                                    title,
                                    replyTime,
                                    isSelf,
                                    payload,
                                    "advertisement",
                                    330,
                                    false,
                                    false
                            );
                        }
                        return ChatPersist.persistThemeMessage(roomId, message, payload, title, link, revUser.getFromJid(), revUser, civetRosterItem);
                    } catch (Exception ex) {
                        logger.warn("[GROUP_THEME] parse failed stanzaId={} roomId={} fromJid={} bodyLength={} errorType={}",
                                message.getStanzaId(),
                                roomId,
                                revUser.getFromJid(),
                                StringUtils.length(message.getBody()),
                                ex.getClass().getSimpleName());
                    }
                }
                // A body that parses as map content becomes a map message, and the view receives
                // the raw body.
                MapContent mapContent = MapContent.geMapContent(message);
                if (mapContent != null) {
                    if (isOpen && chatRoom != null) {
                        chatRoom.addIncomingMapMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, message.getBody(), replyTime, isSelf, false, false);
                    }
                    return ChatPersist.persistMapMessage(roomId, message, mapContent, revUser.getFromJid(), revUser, civetRosterItem);
                }
                if (MergeForwardMessageSupport.isMergeForwardBody(message.getBody())) {
                    if (isOpen && chatRoom != null) {
                        chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, message.getBody(), replyTime, isSelf, "mergeforward", false, false);
                    }
                    return ChatPersist.persistMergeForwardMessage(roomId, message, revUser.getFromJid(), revUser, civetRosterItem);
                }
                // The view text comes from the i18n bundle, with a built-in string used when the
                // key resolves blank. The persist call does not receive this text.
                if ("sharelocation".equals(contentType)) {
                    String shareLocationText = StringUtils.defaultString(BelieveManager.getI18nUtil().get("message.chatroom.shareLocation.started")).trim();
                    if (StringUtils.isBlank(shareLocationText)) {
                        shareLocationText = "\u6211\u767c\u8d77\u4e86\u5171\u4eab\u4f4d\u7f6e";
                    }
                    if (isOpen && chatRoom != null) {
                        chatRoom.addIncomingShareLocationMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, shareLocationText, replyTime, isSelf, false, false);
                    }
                    return ChatPersist.persistShareLocationMessage(roomId, message, revUser.getFromJid(), revUser, civetRosterItem);
                }
                // Any other body that still has displayable text is handled like a normal message,
                // including the "@All" announcement check.
                strMsg = ChatBelieve.filterShowMessage(message.getBody());
                if (StringUtils.isNotBlank(strMsg)) {
                    tryRefreshAnnouncementFromMessage(roomId, strMsg, revUser);
                    if (isOpen && chatRoom != null) {
                        chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, strMsg, replyTime, isSelf, false, false);
                    }
                    return ChatPersist.persistDBCurMSg(roomId, message, "groupchat", strMsg, revUser.getFromJid(), null, revUser, civetRosterItem);
                }
                // Only bodies with no displayable text reach this point. They are logged by length
                // rather than content and stored as unknown.
                logger.warn("[GROUP_MSG_FALLBACK] unsupported stanzaId={} roomId={} fromJid={} bodyLength={}",
                        message.getStanzaId(),
                        roomId,
                        revUser.getFromJid(),
                        StringUtils.length(message.getBody()));
                if (isOpen && chatRoom != null) {
                    chatRoom.addIncomingUnknownMessage(message.getStanzaId(), revUser.getFromJid(), displayNickName, replyTime, isSelf, false);
                }
                return ChatPersist.persistUnknownMessage(roomId, message, revUser.getFromJid(), revUser, civetRosterItem);
            }
        }
    }

    /**
     * Fills a missing sender JID (the bare JID of the stanza's from) and a missing timestamp on
     * the given RevUser in place, or builds a new RevUser when it is null. The timestamp is the
     * current local time as "yyyy-MM-dd HH:mm:ss", so a message without a stamp is dated at
     * receipt.
     */
    private static RevUser ensureRevUser(Message message, RevUser revUser) {
        if (revUser != null) {
            if (StringUtils.isBlank(revUser.getFromJid()) && message != null && message.getFrom() != null) {
                revUser.setFromJid(message.getFrom().asBareJid().asUnescapedString());
            }
            if (StringUtils.isBlank(revUser.getStamp())) {
                revUser.setStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            }
            return revUser;
        }
        RevUser fallback = new RevUser();
        if (message != null && message.getFrom() != null) {
            fallback.setFromJid(message.getFrom().asBareJid().asUnescapedString());
        }
        fallback.setStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return fallback;
    }

    private static String resolveDisplayNickName(Message message, RevUser revUser) {
        if (message != null && message.getFrom() != null) {
            String resolved = ChatBelieve.resolveStoredSenderName(
                    message.getFrom().asBareJid().asUnescapedString(),
                    message.getFrom().asUnescapedString()
            );
            if (StringUtils.isNotBlank(resolved)) {
                return resolved;
            }
        }
        if (revUser != null && StringUtils.isNotBlank(revUser.getNickName())) {
            return revUser.getNickName();
        }
        if (message != null && message.getFrom() != null) {
            String fullFrom = message.getFrom().asUnescapedString();
            int slash = fullFrom.lastIndexOf('/');
            if (slash >= 0 && slash < fullFrom.length() - 1) {
                return fullFrom.substring(slash + 1).trim();
            }
        }
        if (revUser != null && StringUtils.isNotBlank(revUser.getFromJid())) {
            return revUser.getFromJid();
        }
        return "";
    }

    /**
     * Collapses each whitespace run to one space and trims, then truncates to 200 characters with
     * "..." through truncateSafe; a blank or null body gives "".
     */
    private static String safeBodySnippet(String body) {
        if (StringUtils.isBlank(body)) {
            return "";
        }
        String normalized = body.replaceAll("\\s+", " ").trim();
        return UnicodeUtils.truncateSafe(normalized, 200, "...");
    }

    /**
     * Fetches and saves room info synchronously. It returns the saved subject, or null when the
     * request was not sent (negative cache, backoff, connection not ready) or the connection
     * dropped, or "NewGroup" for not-authorized and any other error. scheduleMucInfoFetch reads
     * null as "retry later". Once a reply arrives, the negative cache and backoff are cleared even
     * if saving fails, because saveMucInfo catches its own errors and returns "NewGroup".
     */
    public static String sendGetMucInfo(String roomJid) {
        try {
            long t0 = System.currentTimeMillis();
            logger.warn("[OFFLINE_PERF] sendGetMucInfo start roomJid={}", roomJid);
            String strIQ = requestMucInfoXml(roomJid);
            if (strIQ == null) {
                return null;
            }
            logger.debug("getMucInfo.strIQ:{}",strIQ);
            String result = saveMucInfo(strIQ);
            clearNegativeCache(roomJid);
            clearFailureBackoff(roomJid);
            logger.warn("[OFFLINE_PERF] sendGetMucInfo done roomJid={} elapsed={}ms", roomJid, System.currentTimeMillis() - t0);
            return result;
        } catch (SmackException.NotConnectedException ex) {
            logger.warn("[MUC_INFO] fetch aborted roomId={} reason=not_connected", roomJid, ex);
            MUC_INFO_PENDING_REFRESH.add(roomJid);
            ReconnectService.getInstance().requestReconnect();
            return null;
        } catch (XMPPException.XMPPErrorException ex) {
            // Not-authorized starts the six-hour block; any other stanza error or exception starts
            // the 30-second backoff.
            if (isNotAuthorized(ex)) {
                recordNegativeCache(roomJid);
                logger.warn("[MUC_INFO] fetch denied roomId={} reason=not_authorized ttlMs={}", roomJid, MUC_INFO_NOT_AUTHORIZED_TTL_MS, ex);
                return "NewGroup";
            }
            recordFailureBackoff(roomJid);
            logger.error("getMucInfo:{} err",roomJid,ex);
        } catch (Exception ex) {
            recordFailureBackoff(roomJid);
            logger.error("getMucInfo:{} err",roomJid,ex);
        }
        return "NewGroup";
    }

    /**
     * Sends the room-info IQ and blocks until the reply arrives, returning its raw XML. It returns
     * null without sending when the room is negative-cached, in backoff, or the connection is not
     * both connected and authenticated; that last case also queues the room and requests a
     * reconnect. Request errors propagate to the caller.
     */
    private static String requestMucInfoXml(String roomJid) throws Exception {
        if (isNegativeCached(roomJid)) {
            logger.info("[MUC_INFO] skip fetch roomId={} reason=negative_cache_not_authorized", roomJid);
            return null;
        }
        if (isFailureBackoffActive(roomJid)) {
            logger.info("[MUC_INFO] skip fetch roomId={} reason=failure_backoff_active", roomJid);
            return null;
        }
        AbstractXMPPConnection connection = BelieveManager.getConnection();
        if (!isConnectionReady(connection)) {
            logger.warn("[MUC_INFO] skip fetch roomId={} reason=connection_not_ready connected={} authenticated={}",
                    roomJid,
                    connection != null && connection.isConnected(),
                    connection != null && connection.isAuthenticated());
            MUC_INFO_PENDING_REFRESH.add(roomJid);
            ReconnectService.getInstance().requestReconnect();
            return null;
        }
        UUID uuid = UUID.randomUUID();
        GetMUCInfoIQ iq = new GetMUCInfoIQ(roomJid, BelieveManager.getSessionManager().getJID().asBareJid().toString());
        iq.setStanzaId(uuid.toString());
        int index = roomJid.lastIndexOf("@conference");
        if (index > 0) {
            String strTo = roomJid.substring(index).replaceAll("@conference.", "");
            iq.setTo(JidCreate.bareFrom(strTo));
        }
        logger.info("sendGetMucInfo stanzaId={} roomId={}", iq.getStanzaId(), roomJid);
        IQ packet = connection.sendIqRequestAndWaitForResponse(iq);
        // The reply is expected to be an UnparsedIQ; any other IQ type throws ClassCastException,
        // which callers handle like any other error.
        return ((UnparsedIQ)packet).getContent().toString();
    }

    /**
     * Entry point for background room-info refreshes. While offline history sync runs, a request
     * is only recorded in the pending set with its latest trigger. Otherwise, a debounced trigger
     * inside its window is delayed, and everything else is scheduled immediately. Each call first
     * prunes the caches and increments the requested counter, deferred calls included.
     */
    public static void ensureMucInfoAsync(String roomJid, String trigger) {
        pruneMucInfoCaches();
        MUC_INFO_FETCH_REQUESTED.incrementAndGet();
        if (BelieveManager.getSessionManager().isOfflineHistorySyncRunning()) {
            if (!StringUtils.isNotBlank(roomJid)) {
                return;
            }
            // put returns the previous trigger, which separates a first deferral (logged at info)
            // from a merged one (logged at debug).
            String previousTrigger = MUC_INFO_PENDING_REFRESH_TRIGGER.put(roomJid, trigger);
            MUC_INFO_PENDING_REFRESH.add(roomJid);
            if (previousTrigger == null) {
                logger.info("[MUC_INFO] deferred roomId={} trigger={} reason=offline_history_sync pendingRooms={}",
                        roomJid,
                        trigger,
                        MUC_INFO_PENDING_REFRESH.size());
            } else {
                logger.debug("[MUC_INFO] deferred merged roomId={} previousTrigger={} latestTrigger={} pendingRooms={}",
                        roomJid,
                        previousTrigger,
                        trigger,
                        MUC_INFO_PENDING_REFRESH.size());
            }
            return;
        } else {
            long debounceDelayMs = getDebounceDelayMs(roomJid, trigger);
            if (debounceDelayMs > 0) {
                scheduleDebouncedFetch(roomJid, trigger, debounceDelayMs);
            } else {
                scheduleMucInfoFetch(roomJid, trigger, 0L);
            }
        }
    }

    /**
     * When a conference room is entered, fetches room info at most once per hour per room. The
     * callback syncs only the description and rewrites no members or other room fields. The time
     * is stored before the fetch runs, so a skipped or failed fetch still starts the hour.
     */
    public static void ensureAnnouncementClearedOnEnterAsync(String roomJid) {
        if (StringUtils.isBlank(roomJid) || !ChatBelieve.isConferenceRoomId(roomJid)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long lastRefreshAt = MUC_ENTER_ANNOUNCEMENT_REFRESH_AT.get(roomJid);
        // Example: a refresh at 10:00 blocks further room-enter refreshes until 11:00, and
        // entering at 10:20 logs 2,400,000 ms remaining.
        if (lastRefreshAt != null && now - lastRefreshAt < MUC_ENTER_ANNOUNCEMENT_REFRESH_TTL_MS) {
            logger.debug("[MUC_INFO] skip room-enter announcement refresh roomId={} ttlRemainingMs={}",
                    roomJid,
                    MUC_ENTER_ANNOUNCEMENT_REFRESH_TTL_MS - (now - lastRefreshAt));
            return;
        }
        MUC_ENTER_ANNOUNCEMENT_REFRESH_AT.put(roomJid, now);
        trimBoundedMap(MUC_ENTER_ANNOUNCEMENT_REFRESH_AT, MUC_INFO_CACHE_MAX_ENTRIES, "enter_announcement_refresh_at");
        scheduleMucInfoFetch(roomJid, "room_enter_announcement", 0L, query -> applyAnnouncementSyncFromMucInfo(roomJid, query));
    }

    /**
     * True while any room-info fetch is queued, running or deferred.
     */
    public static boolean isMucInfoPersistenceBusy() {
        return !MUC_INFO_IN_FLIGHT.isEmpty()
                || !MUC_INFO_SCHEDULED.isEmpty()
                || !MUC_INFO_PENDING_REFRESH.isEmpty();
    }

    private static void scheduleMucInfoFetch(String roomJid, String trigger, long delayMs) {
        scheduleMucInfoFetch(roomJid, trigger, delayMs, null);
    }

    /**
     * Queues one fetch task for the room after delayMs, unless the room is blank, negative-cached,
     * in backoff, or already queued. Without a callback, the task runs sendGetMucInfo, which saves
     * members and room info. With a callback, it only fetches, parses and passes the query element
     * to the callback, so errors on that path skip the negative cache and backoff and go straight
     * to the retry path.
     */
    private static void scheduleMucInfoFetch(String roomJid, String trigger, long delayMs, Consumer<Element> callback) {
        if (StringUtils.isBlank(roomJid)) {
            return;
        }
        if (isNegativeCached(roomJid)) {
            logger.info("[MUC_INFO] skip schedule roomId={} trigger={} reason=negative_cache_not_authorized", roomJid, trigger);
            return;
        }
        if (isFailureBackoffActive(roomJid)) {
            logger.info("[MUC_INFO] skip schedule roomId={} trigger={} reason=failure_backoff_active", roomJid, trigger);
            return;
        }
        // The finally block in the task below removes this mark, letting later requests schedule
        // again.
        if (!MUC_INFO_SCHEDULED.add(roomJid)) {
            MUC_INFO_FETCH_SKIPPED_DUPLICATE.incrementAndGet();
            logger.info("[MUC_INFO] skip duplicate roomId={} trigger={}", roomJid, trigger);
            logMucInfoStats("duplicate_skip", roomJid, trigger);
            return;
        }
        MUC_INFO_EXECUTOR.schedule(() -> {
            // If a fetch for the room is already executing, this task drops itself and clears the
            // scheduled mark instead of running alongside it.
            if (!MUC_INFO_IN_FLIGHT.add(roomJid)) {
                MUC_INFO_SCHEDULED.remove(roomJid);
                MUC_INFO_FETCH_SKIPPED_DUPLICATE.incrementAndGet();
                logger.info("[MUC_INFO] skip duplicate roomId={} trigger={} reason=retry_inflight", roomJid, trigger);
                logMucInfoStats("retry_inflight_skip", roomJid, trigger);
                return;
            }
            long start = System.currentTimeMillis();
            // The fetch is registered with ReconnectService for its whole duration through this
            // try-with-resources handle.
            try (AutoCloseable ignored = ReconnectService.getInstance().beginXmppOperation("muc-info-fetch")) {
                MUC_INFO_FETCH_STARTED.incrementAndGet();
                logger.info("[MUC_INFO] async start roomId={} trigger={}", roomJid, trigger);
                logMucInfoStats("fetch_start", roomJid, trigger);
                String subject;
                if (callback == null) {
                    subject = sendGetMucInfo(roomJid);
                } else {
                    String xml = requestMucInfoXml(roomJid);
                    if (xml == null) {
                        subject = null;
                    } else {
                        Element query = parseMucInfoQuery(xml);
                        callback.accept(query);
                        subject = getTextContent(query, "subject");
                    }
                }
                // Set before the outcome checks, so a debounced-trigger fetch that returned null
                // still opens a new debounce window.
                markDebounceWindow(roomJid, trigger);
                // Null covers both a skipped send and a dropped connection, and both are retried
                // under the reason "connection_not_ready".
                if (subject == null) {
                    scheduleMucInfoRetry(roomJid, trigger, "connection_not_ready");
                    return;
                }
                // sendGetMucInfo returns "NewGroup" after recording a not-authorized denial, so
                // this check separates that case from a real success; both cases clear the pending
                // and retry state.
                if (isNegativeCached(roomJid)) {
                    MUC_INFO_PENDING_REFRESH.remove(roomJid);
                    MUC_INFO_RETRY_COUNT.remove(roomJid);
                    logger.info("[MUC_INFO] async done roomId={} trigger={} subject={} reason=negative_cache", roomJid, trigger, subject);
                    return;
                }
                MUC_INFO_PENDING_REFRESH.remove(roomJid);
                MUC_INFO_RETRY_COUNT.remove(roomJid);
                logger.info("[MUC_INFO] async done roomId={} trigger={} subject={} elapsed={}ms",
                        roomJid,
                        trigger,
                        subject,
                        System.currentTimeMillis() - start);
            } catch (Exception ex) {
                // Any exception, including parse errors and callback failures, counts as one retry
                // attempt.
                scheduleMucInfoRetry(roomJid, trigger, ex.getClass().getSimpleName());
                logger.warn("[MUC_INFO] async failed roomId={} trigger={} elapsed={}ms", roomJid, trigger, System.currentTimeMillis() - start, ex);
            } finally {
                MUC_INFO_IN_FLIGHT.remove(roomJid);
                MUC_INFO_SCHEDULED.remove(roomJid);
                BelieveManager.getSessionManager().flushDeferredProfileWritesAsync();
                ChatRevChannel.flushDeferredChannelInfoRefreshesAsync();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Counts attempts per room and re-queues the fetch with a 2-second delay and a trigger
     * suffixed "#retryN". Example: three failures schedule retries 1, 2 and 3; a fourth failure
     * reaches attempt 4, which exceeds MUC_INFO_MAX_RETRY, so it logs attempts=3 and resets the
     * count. A negative-cached room gets no retry, and its pending and retry state is cleared.
     */
    private static void scheduleMucInfoRetry(String roomJid, String trigger, String reason) {
        if (isNegativeCached(roomJid)) {
            logger.info("[MUC_INFO] retry skipped roomId={} trigger={} reason=negative_cache_not_authorized", roomJid, trigger);
            MUC_INFO_PENDING_REFRESH.remove(roomJid);
            MUC_INFO_RETRY_COUNT.remove(roomJid);
            return;
        }
        int attempt = MUC_INFO_RETRY_COUNT.merge(roomJid, 1, Integer::sum);
        trimBoundedMap(MUC_INFO_RETRY_COUNT, MUC_INFO_CACHE_MAX_ENTRIES, "retry_count");
        if (attempt > MUC_INFO_MAX_RETRY) {
            logger.warn("[MUC_INFO] retry exhausted roomId={} trigger={} reason={} attempts={}", roomJid, trigger, reason, attempt - 1);
            MUC_INFO_RETRY_COUNT.remove(roomJid);
            return;
        }
        logger.info("[MUC_INFO] retry scheduled roomId={} trigger={} reason={} attempt={} delay={}ms",
                roomJid,
                trigger,
                reason,
                attempt,
                MUC_INFO_RETRY_DELAY_MS);
        // Submitted through execute rather than called directly. On the single executor thread, it
        // runs only after the current fetch task's finally block has removed the room from
        // MUC_INFO_SCHEDULED; before that, the duplicate check would reject it.
        MUC_INFO_EXECUTOR.execute(() -> scheduleMucInfoFetch(roomJid, trigger + "#retry" + attempt, MUC_INFO_RETRY_DELAY_MS));
    }

    /**
     * Callback for room-enter refreshes. It copies the server's trimmed description into the
     * stored room row when that differs from the trimmed local one. Nothing is written when the
     * room has no local row, so this method creates no room records, and SQL errors are logged and
     * dropped.
     */
    private static void applyAnnouncementSyncFromMucInfo(String roomJid, Element query) {
        if (query == null || StringUtils.isBlank(roomJid)) {
            return;
        }
        String remoteDescription = StringUtils.defaultString(getTextContent(query, "description")).trim();
        try {
            MUCBaseInfor existing = MUCBaseInforDAO.findByRoomJid(roomJid);
            if (existing == null) {
                logger.debug("[MUC_INFO] room-enter announcement callback skip roomId={} reason=local_missing", roomJid);
                return;
            }
            String localDescription = StringUtils.defaultString(existing.getDescription()).trim();
            if (StringUtils.equals(localDescription, remoteDescription)) {
                logger.debug("[MUC_INFO] room-enter announcement callback skip roomId={} reason=no_change", roomJid);
                return;
            }
            MUCBaseInforDAO.updateDescription(roomJid, remoteDescription);
            logger.info("[MUC_INFO] room-enter announcement callback synced roomId={} localLen={} remoteLen={}",
                    roomJid,
                    localDescription.length(),
                    remoteDescription.length());
        } catch (SQLException ex) {
            logger.warn("[MUC_INFO] room-enter announcement sync callback failed roomId={}", roomJid, ex);
        }
    }

    /**
     * Replays each deferred room through ensureMucInfoAsync, using its saved trigger or
     * "xmpp_authenticated" when none was kept. The set is copied first, and each room is removed
     * before it is re-requested, so a room deferred again during the loop stays queued for the
     * next replay.
     */
    public static void retryPendingMucInfo() {
        if (MUC_INFO_PENDING_REFRESH.isEmpty()) {
            return;
        }
        List<String> pendingRooms = List.copyOf(MUC_INFO_PENDING_REFRESH);
        logger.info("[MUC_INFO] retry pending summary rooms={}", pendingRooms.size());
        for (String roomJid : pendingRooms) {
            String trigger = MUC_INFO_PENDING_REFRESH_TRIGGER.remove(roomJid);
            MUC_INFO_PENDING_REFRESH.remove(roomJid);
            String effectiveTrigger = StringUtils.defaultIfBlank(trigger, "xmpp_authenticated");
            logger.info("[MUC_INFO] retry pending roomId={} trigger={}", roomJid, effectiveTrigger);
            ensureMucInfoAsync(roomJid, effectiveTrigger);
        }
    }

    /**
     * Only triggers starting with these two prefixes are debounced; suffixed forms such as
     * "#debounced" or "#retry1" still match.
     */
    private static boolean isDebouncedTrigger(String trigger) {
        String normalized = StringUtils.defaultString(trigger);
        return normalized.startsWith("notify_addParticipant")
                || normalized.startsWith("persistDBChatChannelByGroupChat");
    }

    /**
     * Returns how long a debounced trigger must still wait for the room's window, or 0 when the
     * trigger is not debounced, no window exists, or the window has passed. Example: a debounced
     * fetch finishing at t=10,000 ms sets the window end to 11,500, so a request at 10,400 gets
     * 1,100 ms.
     */
    private static long getDebounceDelayMs(String roomJid, String trigger) {
        if (StringUtils.isBlank(roomJid) || !isDebouncedTrigger(trigger)) {
            return 0L;
        }
        Long debounceUntil = MUC_INFO_DEBOUNCE_UNTIL.get(roomJid);
        if (debounceUntil == null) {
            return 0L;
        }
        long remaining = debounceUntil - System.currentTimeMillis();
        return Math.max(remaining, 0L);
    }

    /**
     * Opens a 1.5-second window only for debounced triggers, pruning expired windows and capping
     * the map as it goes.
     */
    private static void markDebounceWindow(String roomJid, String trigger) {
        if (StringUtils.isBlank(roomJid) || !isDebouncedTrigger(trigger)) {
            return;
        }
        MUC_INFO_DEBOUNCE_UNTIL.put(roomJid, System.currentTimeMillis() + MUC_INFO_DEBOUNCE_WINDOW_MS);
        trimExpiryMap(MUC_INFO_DEBOUNCE_UNTIL, System.currentTimeMillis());
        trimBoundedMap(MUC_INFO_DEBOUNCE_UNTIL, MUC_INFO_CACHE_MAX_ENTRIES, "debounce_until");
    }

    /**
     * Keeps one timer per room. The first request schedules it, and later ones only replace the
     * pending trigger and count as merged. When the timer fires, the latest trigger goes to
     * scheduleMucInfoFetch with a "#debounced" suffix, and the negative-cache, backoff and
     * duplicate checks still apply there. Continuing the example, requests at 10,400 and 10,600 ms
     * produce one fetch at about 11,500 carrying the second trigger.
     */
    private static void scheduleDebouncedFetch(String roomJid, String trigger, long delayMs) {
        if (StringUtils.isBlank(roomJid)) {
            return;
        }
        MUC_INFO_DEBOUNCE_PENDING_TRIGGER.put(roomJid, trigger);
        trimBoundedMap(MUC_INFO_DEBOUNCE_PENDING_TRIGGER, MUC_INFO_CACHE_MAX_ENTRIES, "debounce_pending_trigger");
        if (!MUC_INFO_DEBOUNCE_SCHEDULED.add(roomJid)) {
            MUC_INFO_DEBOUNCE_MERGED.incrementAndGet();
            logger.info("[MUC_INFO] debounce merged roomId={} trigger={} delay={}ms", roomJid, trigger, delayMs);
            logMucInfoStats("debounce_merged", roomJid, trigger);
            return;
        }
        trimBoundedSet(MUC_INFO_DEBOUNCE_SCHEDULED, MUC_INFO_CACHE_MAX_ENTRIES, "debounce_scheduled");
        logger.info("[MUC_INFO] debounce scheduled roomId={} trigger={} delay={}ms", roomJid, trigger, delayMs);
        MUC_INFO_EXECUTOR.schedule(() -> {
            String pendingTrigger = MUC_INFO_DEBOUNCE_PENDING_TRIGGER.remove(roomJid);
            MUC_INFO_DEBOUNCE_SCHEDULED.remove(roomJid);
            // A blank trigger means the pending entry was removed in the meantime, by
            // recordNegativeCache, clearMucInfoCaches or size trimming, so the fetch is dropped.
            if (StringUtils.isBlank(pendingTrigger)) {
                return;
            }
            MUC_INFO_DEBOUNCE_FIRED.incrementAndGet();
            logger.info("[MUC_INFO] debounce fire roomId={} trigger={}", roomJid, pendingTrigger);
            logMucInfoStats("debounce_fire", roomJid, pendingTrigger);
            scheduleMucInfoFetch(roomJid, pendingTrigger + "#debounced", 0L);
        }, Math.max(delayMs, 1L), TimeUnit.MILLISECONDS);
    }

    /**
     * savedFetches is requested minus started, floored at 0; for example, 50 requests with 20
     * started fetches log 30 saved.
     */
    private static void logMucInfoStats(String stage, String roomJid, String trigger) {
        long requested = MUC_INFO_FETCH_REQUESTED.get();
        long started = MUC_INFO_FETCH_STARTED.get();
        long duplicateSkipped = MUC_INFO_FETCH_SKIPPED_DUPLICATE.get();
        long debounceMerged = MUC_INFO_DEBOUNCE_MERGED.get();
        long debounceFired = MUC_INFO_DEBOUNCE_FIRED.get();
        long savedFetches = Math.max(0L, requested - started);
        logger.info("[MUC_INFO_STATS] stage={} roomId={} trigger={} requested={} started={} duplicateSkipped={} debounceMerged={} debounceFired={} savedFetches={}",
                stage, roomJid, trigger, requested, started, duplicateSkipped, debounceMerged, debounceFired, savedFetches);
    }

    /**
     * Both connected and authenticated are required, so a connected but unauthenticated session
     * counts as not ready and leads requestMucInfoXml to request a reconnect.
     */
    private static boolean isConnectionReady(AbstractXMPPConnection connection) {
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    private static boolean isNotAuthorized(XMPPException.XMPPErrorException ex) {
        // condition names may use '-' (wire form) or '_' (enum form)
        return ex != null
                && ex.getStanzaError() != null
                && ex.getStanzaError().getCondition() != null
                && "not_authorized".equalsIgnoreCase(ex.getStanzaError().getCondition().toString().replace('-', '_'));
    }

    /**
     * True while the not-authorized block is in force. An expired entry is removed during this
     * check, so the next request goes ahead.
     */
    private static boolean isNegativeCached(String roomJid) {
        if (StringUtils.isBlank(roomJid)) {
            return false;
        }
        Long blockedUntil = MUC_INFO_NOT_AUTHORIZED_UNTIL.get(roomJid);
        if (blockedUntil == null) {
            return false;
        }
        if (blockedUntil <= System.currentTimeMillis()) {
            MUC_INFO_NOT_AUTHORIZED_UNTIL.remove(roomJid);
            return false;
        }
        return true;
    }

    /**
     * Besides blocking the room for six hours, this drops its pending replay, retry count and any
     * queued debounce trigger, so follow-up paths find nothing to fetch for it.
     */
    private static void recordNegativeCache(String roomJid) {
        if (StringUtils.isBlank(roomJid)) {
            return;
        }
        MUC_INFO_NOT_AUTHORIZED_UNTIL.put(roomJid, System.currentTimeMillis() + MUC_INFO_NOT_AUTHORIZED_TTL_MS);
        trimExpiryMap(MUC_INFO_NOT_AUTHORIZED_UNTIL, System.currentTimeMillis());
        trimBoundedMap(MUC_INFO_NOT_AUTHORIZED_UNTIL, MUC_INFO_CACHE_MAX_ENTRIES, "not_authorized_until");
        MUC_INFO_PENDING_REFRESH.remove(roomJid);
        MUC_INFO_RETRY_COUNT.remove(roomJid);
        MUC_INFO_DEBOUNCE_PENDING_TRIGGER.remove(roomJid);
        MUC_INFO_DEBOUNCE_SCHEDULED.remove(roomJid);
    }

    private static void clearNegativeCache(String roomJid) {
        if (StringUtils.isBlank(roomJid)) {
            return;
        }
        MUC_INFO_NOT_AUTHORIZED_UNTIL.remove(roomJid);
    }

    /**
     * Same lazy-expiry check as isNegativeCached, applied to the 30-second failure backoff.
     */
    private static boolean isFailureBackoffActive(String roomJid) {
        if (StringUtils.isBlank(roomJid)) {
            return false;
        }
        Long blockedUntil = MUC_INFO_FAILURE_BACKOFF_UNTIL.get(roomJid);
        if (blockedUntil == null) {
            return false;
        }
        if (blockedUntil <= System.currentTimeMillis()) {
            MUC_INFO_FAILURE_BACKOFF_UNTIL.remove(roomJid);
            return false;
        }
        return true;
    }

    private static void recordFailureBackoff(String roomJid) {
        if (StringUtils.isBlank(roomJid)) {
            return;
        }
        MUC_INFO_FAILURE_BACKOFF_UNTIL.put(roomJid, System.currentTimeMillis() + MUC_INFO_FAILURE_BACKOFF_MS);
        trimExpiryMap(MUC_INFO_FAILURE_BACKOFF_UNTIL, System.currentTimeMillis());
        trimBoundedMap(MUC_INFO_FAILURE_BACKOFF_UNTIL, MUC_INFO_CACHE_MAX_ENTRIES, "failure_backoff_until");
    }

    private static void clearFailureBackoff(String roomJid) {
        if (StringUtils.isBlank(roomJid)) {
            return;
        }
        MUC_INFO_FAILURE_BACKOFF_UNTIL.remove(roomJid);
    }

    /**
     * Resets all per-room gating state, but tasks already on the executor are not cancelled. The
     * counters and the room-enter refresh times are left as they are.
     */
    public static void clearMucInfoCaches() {
        MUC_INFO_IN_FLIGHT.clear();
        MUC_INFO_SCHEDULED.clear();
        MUC_INFO_PENDING_REFRESH.clear();
        MUC_INFO_PENDING_REFRESH_TRIGGER.clear();
        MUC_INFO_RETRY_COUNT.clear();
        MUC_INFO_NOT_AUTHORIZED_UNTIL.clear();
        MUC_INFO_FAILURE_BACKOFF_UNTIL.clear();
        MUC_INFO_DEBOUNCE_UNTIL.clear();
        MUC_INFO_DEBOUNCE_PENDING_TRIGGER.clear();
        MUC_INFO_DEBOUNCE_SCHEDULED.clear();
    }

    /**
     * Drops expired entries from the three expiry maps, then caps the gating sets and maps at
     * MUC_INFO_CACHE_MAX_ENTRIES.
     */
    private static void pruneMucInfoCaches() {
        long now = System.currentTimeMillis();
        trimExpiryMap(MUC_INFO_NOT_AUTHORIZED_UNTIL, now);
        trimExpiryMap(MUC_INFO_FAILURE_BACKOFF_UNTIL, now);
        trimExpiryMap(MUC_INFO_DEBOUNCE_UNTIL, now);
        trimBoundedSet(MUC_INFO_IN_FLIGHT, MUC_INFO_CACHE_MAX_ENTRIES, "in_flight");
        trimBoundedSet(MUC_INFO_SCHEDULED, MUC_INFO_CACHE_MAX_ENTRIES, "scheduled");
        trimBoundedSet(MUC_INFO_PENDING_REFRESH, MUC_INFO_CACHE_MAX_ENTRIES, "pending_refresh");
        trimBoundedSet(MUC_INFO_DEBOUNCE_SCHEDULED, MUC_INFO_CACHE_MAX_ENTRIES, "debounce_scheduled");
        trimBoundedMap(MUC_INFO_PENDING_REFRESH_TRIGGER, MUC_INFO_CACHE_MAX_ENTRIES, "pending_refresh_trigger");
        trimBoundedMap(MUC_INFO_RETRY_COUNT, MUC_INFO_CACHE_MAX_ENTRIES, "retry_count");
        trimBoundedMap(MUC_INFO_NOT_AUTHORIZED_UNTIL, MUC_INFO_CACHE_MAX_ENTRIES, "not_authorized_until");
        trimBoundedMap(MUC_INFO_FAILURE_BACKOFF_UNTIL, MUC_INFO_CACHE_MAX_ENTRIES, "failure_backoff_until");
        trimBoundedMap(MUC_INFO_DEBOUNCE_UNTIL, MUC_INFO_CACHE_MAX_ENTRIES, "debounce_until");
        trimBoundedMap(MUC_INFO_DEBOUNCE_PENDING_TRIGGER, MUC_INFO_CACHE_MAX_ENTRIES, "debounce_pending_trigger");
    }

    /**
     * Removes entries one at a time from the front of the iterator until the size is within
     * maxEntries. For these concurrent hash-based sets, the front is not the oldest entry, so
     * which rooms are dropped is arbitrary. A non-positive limit disables trimming.
     */
    private static <T> void trimBoundedSet(Set<T> set, int maxEntries, String name) {
        if (set == null || maxEntries <= 0) {
            return;
        }
        int removed = 0;
        while (set.size() > maxEntries) {
            Iterator<T> iterator = set.iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
            removed++;
        }
        if (removed > 0) {
            logger.info("[MUC_INFO_PRUNE] target={} removed={} remaining={}", name, removed, set.size());
        }
    }

    /**
     * Same trimming as trimBoundedSet, removing keys through the map's key set.
     */
    private static <K, V> void trimBoundedMap(Map<K, V> map, int maxEntries, String name) {
        if (map == null || maxEntries <= 0) {
            return;
        }
        int removed = 0;
        while (map.size() > maxEntries) {
            Iterator<K> iterator = map.keySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
            removed++;
        }
        if (removed > 0) {
            logger.info("[MUC_INFO_PRUNE] target={} removed={} remaining={}", name, removed, map.size());
        }
    }

    /**
     * Removes each entry whose expiry time is at or before now; entries with null values are kept.
     */
    private static void trimExpiryMap(Map<String, Long> map, long now) {
        if (map == null || map.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            Long expiresAt = entry.getValue();
            if (expiresAt != null && expiresAt <= now) {
                iterator.remove();
            }
        }
    }

    /**
     * Parses the reply, upserts its members and then the room row, and returns the room subject.
     * Any failure returns "NewGroup", and member rows written before the failure stay in place,
     * since each is upserted separately.
     */
    public static String saveMucInfo(String xmlData) {
        try {
            Element query = parseMucInfoQuery(xmlData);
            String mucNameItem = saveRoomItems(query);
            return saveRoomInfo(query, mucNameItem);
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            return "NewGroup";
        }
    }

    /**
     * The string is converted to UTF-8 bytes for the parser, and the document's root element is
     * returned as the room-info query.
     */
    private static Element parseMucInfoQuery(String xmlData) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // reject DOCTYPE declarations to block external entity resolution
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new ByteArrayInputStream(xmlData.getBytes("UTF-8")));
        return doc.getDocumentElement();
    }

    /**
     * Upserts one member row per item element and returns a title built from all members now
     * stored for the room, including ones absent from this reply. A missing head, nick or full
     * name is filled from the roster, then from the JID and the default head icon. A complete item
     * instead gets a relative head path prefixed with the base head URL. The signed-in user's
     * stored raw nick, nick and full name are kept when the reply leaves them blank.
     */
    private static String saveRoomItems(Element query) throws Exception {
        // getElementsByTagName searches all descendants, so roomJid is the text of the first such
        // element anywhere in the query, or "" when absent.
        String roomJid = getTextContent(query, "roomJid");
        NodeList items = query.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            int orderBy = 0;
            Element item = (Element) items.item(i);
            String strHead = item.getAttribute("head").trim();
            // The JID is lowercased and cut at the first '/', so "User@Host/res" is stored as
            // "user@host".
            String strJid = item.getAttribute("jid").toLowerCase(Locale.ROOT).trim();
            int slashIdx = strJid.indexOf('/');
            if (slashIdx > 0) {
                strJid = strJid.substring(0, slashIdx);
            }
            String affiliation = item.getAttribute("affiliation");
            String role = item.getAttribute("role");
            String incomingRawNick = item.getAttribute("nick");
            String rawNick = incomingRawNick;
            String strNick = MucNicknameUtils.toDisplayName(rawNick, strJid);
            String strFn = item.getAttribute("fn");
            // Sort rank: an owner who is not a moderator, such as affiliation "owner" with role
            // "participant", gets the default 3, the same as ordinary members.
            if (affiliation.equals("owner") && role.equals("moderator")) {
                orderBy = 0; // 群主排第一
            } else if (!affiliation.equals("owner") && role.equals("moderator")){
                orderBy = 1; // 指定管理員排第二
            }else{
                orderBy = 3;
            }

            // The roster is consulted only when at least one of head, nick or full name is
            // missing, and a lookup error leaves the fallbacks below to fill them.
            if (StringUtils.isEmpty(strHead) || StringUtils.isEmpty(strNick) || StringUtils.isEmpty(strFn)) {
                CivetRosterItem civetRosterItem = null;
                try {
                    BareJid memberJid = JidCreate.bareFrom(strJid);
                    RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
                    civetRosterItem = rosterBelieve.getEntry(memberJid);
                } catch (Exception e) {
                    logger.warn("saveRoomItems 查找 Roster 快取失敗: {}", strJid);
                }

                if (civetRosterItem != null) {
                    if (StringUtils.isEmpty(strHead)) {
                        strHead = civetRosterItem.getHead();
                    }
                    if (StringUtils.isEmpty(strFn)) {
                        strFn = civetRosterItem.getFn();
                    }
                    if (StringUtils.isEmpty(strNick)) {
                        strNick = MucNicknameUtils.toDisplayName(civetRosterItem.getRosternick(), strJid);
                    }
                }

                if (StringUtils.isEmpty(strFn)) {
                    strFn = strJid;
                }
                if (StringUtils.isEmpty(strNick)) {
                    strNick = strJid;
                }
                if (StringUtils.isEmpty(strHead)) {
                    strHead = BelieveManager.getSessionManager().getDefaultHeadICon();
                }
            } else {
                // Only heads not containing "http" get the base URL prepended; heads taken from
                // the roster or the default icon above are used as they are.
                if (!strHead.contains("http")) {
                    strHead = BelieveManager.getSessionManager().getBaseHeadUrl() + strHead;
                }
            }
            // Self preservation runs after the fallbacks. The display nick is then rebuilt from
            // the raw nick when there is one, otherwise from the nick chosen so far.
            rawNick = resolvePreservedSelfRawNick(roomJid, strJid, rawNick);
            strNick = MucNicknameUtils.toDisplayName(StringUtils.defaultIfBlank(rawNick, strNick), strJid);
            strNick = resolvePreservedSelfField(roomJid, strJid, strNick, true);
            strFn = resolvePreservedSelfField(roomJid, strJid, strFn, false);
            String selfJid = MessageOwnershipResolver.normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
            if (StringUtils.equalsIgnoreCase(selfJid, strJid)) {
                logger.debug("[MUC_NICK_TRACE] saveRoomItems.self source=ChatRevGroup roomId={} memberJid={} incomingRawNick={} storedRawNick={} displayNick={} fn={}",
                        roomJid,
                        strJid,
                        incomingRawNick,
                        rawNick,
                        strNick,
                        strFn);
            }
            MUCItemMember mucItemMember = new MUCItemMember(
                    roomJid,
                    strJid,
                    item.getAttribute("affiliation"),
                    item.getAttribute("role"),
                    rawNick,
                    strNick,
                    strFn,
                    strHead,
                    item.getAttribute("jobStatus"),
                    new Timestamp(System.currentTimeMillis()),
                    orderBy
            );
            MUCItemMemberDAO.upsert(mucItemMember);
        }
        // Read back after all upserts, so the title reflects the whole stored member list.
        List<MUCItemMember> lstMucItem = MUCItemMemberDAO.findByRoomJid(roomJid);
        return GroupTitleUtils.buildTitleFromMembers(lstMucItem);
    }

    /**
     * Builds a fresh room row from the query and upserts it, keeping only saveToContacts from any
     * existing row (1 for a new room). The returned name comes from the subject element alone: an
     * absent or empty subject gives "", whatever member-derived title was passed in.
     */
    private static String saveRoomInfo(Element query, String mucName) throws SQLException {
        String roomJid = getTextContent(query, "roomJid");
        MUCBaseInfor existing = MUCBaseInforDAO.findByRoomJid(roomJid);
        MUCBaseInfor mucBaseInfor = new MUCBaseInfor();
        mucBaseInfor.setRoomJid(roomJid);
        String subject = getTextContent(query, "subject");
        if (subject == null || subject.isEmpty()) {
            mucName = "";
        } else {
            mucName = subject;
        }
        mucBaseInfor.setSubject(mucName);
        // The description is stored as the server sent it, replacing any text written locally by
        // tryRefreshAnnouncementFromMessage.
        mucBaseInfor.setDescription(getTextContent(query, "description"));
        mucBaseInfor.setMaxusers(getMucIntField(query, "maxusers"));
        mucBaseInfor.setStickie(getMucIntField(query, "stickie"));
        mucBaseInfor.setNotice(getMucIntField(query, "notice"));
        mucBaseInfor.setShownick(getMucIntField(query, "shownick"));
        mucBaseInfor.setHike(getMucIntField(query, "hike"));
        mucBaseInfor.setNeedAuth(getMucIntField(query, "needAuth"));
        mucBaseInfor.setSaveToContacts(existing == null ? 1 : existing.getSaveToContacts());
        mucBaseInfor.setDatatime(new Timestamp(System.currentTimeMillis()));
        logger.info("mucNameLength:{} ChatBelieve.saveRoomInfo.subjectLength:{}", StringUtils.length(mucName), StringUtils.length(mucBaseInfor.getSubject()));
        logger.debug("[GROUP_TITLE_TRACE] stage=save_muc_info roomId={} xmlSubjectLength={} derivedNameLength={} finalSubjectLength={} descriptionLength={}",
                mucBaseInfor.getRoomJid(),
                StringUtils.length(subject),
                StringUtils.length(mucName),
                StringUtils.length(mucBaseInfor.getSubject()),
                StringUtils.length(mucBaseInfor.getDescription()));
        MUCBaseInforDAO.upsert(mucBaseInfor);
        return mucName;
    }

    /**
     * Returns the text of the first descendant with that tag, or "" when there is none. Callers
     * such as scheduleMucInfoFetch therefore get a non-null subject whenever a reply was parsed.
     */
    private static String getTextContent(Element parent, String tagName) {
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            return nodes.item(0).getTextContent();
        }
        return "";
    }

    /**
     * Parses the element text as an int, giving 0 for a missing element, blank text, surrounding
     * spaces or a non-numeric value; for example "200" gives 200 and "" gives 0.
     */
    private static int getMucIntField(Element query, String field) {
        int iValue = 0;
        try {
            iValue = Integer.parseInt(getTextContent(query, field));
        } catch (Exception ex) {
            iValue = 0;
        }
        return iValue;
    }

    private static void tryRefreshAnnouncementFromMessage(String roomId, String rawBody, RevUser revUser) {
        if (StringUtils.isBlank(rawBody) || !rawBody.startsWith("@All")) {
            return;
        }
        // A body of exactly "@All" passes this check but has no line break, so it returns below
        // without content.
        if (rawBody.length() > 4) {
            char c = rawBody.charAt(4);
            if (!Character.isWhitespace(c) && c != '\u2005' && c != '\u00A0') {
                return;
            }
        }

        // Break tags, including HTML-escaped ones, are unified to "<br/>" so that one search and
        // one replacement cover all of them.
        String normalizedBody = StringUtils.defaultString(rawBody)
                .replace("<br />", "<br/>")
                .replace("<BR/>", "<br/>")
                .replace("<BR />", "<br/>")
                .replace("&lt;br/&gt;", "<br/>")
                .replace("&lt;br /&gt;", "<br/>");

        String content = null;
        // The split point is the first real newline, then a literal backslash-n, then the first
        // "<br/>"; everything before it, the "@All" line, is dropped.
        int nlIdx = normalizedBody.indexOf('\n');
        if (nlIdx >= 0) {
            content = normalizedBody.substring(nlIdx + 1);
        } else {
            int literalNlIdx = normalizedBody.indexOf("\\n");
            if (literalNlIdx >= 0) {
                content = normalizedBody.substring(literalNlIdx + 2);
            } else {
                int brIdx = StringUtils.indexOfIgnoreCase(normalizedBody, "<br/>");
                if (brIdx >= 0) {
                    content = normalizedBody.substring(brIdx + 5);
                }
            }
        }

        if (content == null) {
            return;
        }
        // Remaining break tags become newlines, and content that is only whitespace is not stored.
        content = content.replace("<br/>", "\n").trim();
        if (content.isEmpty()) {
            return;
        }

        try {
            String username = revUser == null ? "" : StringUtils.defaultString(revUser.getFromJid());
            // Falls back to the current local time in the same format ensureRevUser uses.
            String time = (revUser == null || StringUtils.isBlank(revUser.getStamp()))
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                    : revUser.getStamp();

            JsonObject json = new JsonObject();
            json.addProperty("username", username);
            json.addProperty("time", time);
            json.addProperty("content", content);

            MUCBaseInforDAO.updateDescription(roomId, json.toString());
            logger.info("[ANNOUNCE] updated from at_all_message roomId={} from={} contentLength={}", roomId, username, content.length());
            logger.info("[MUC_INFO] refresh requested trigger=at_all_message roomId={} from={}", roomId, username);
            // The "at_all_message" trigger is not debounced, so the fetch is scheduled at once
            // unless offline sync defers it; if the fetch succeeds, saveRoomInfo replaces this
            // description with the server's.
            ensureMucInfoAsync(roomId, "at_all_message");
        } catch (Exception e) {
            logger.warn("[ANNOUNCE] update from at_all_message failed roomId={}", roomId, e);
        }
    }
}
