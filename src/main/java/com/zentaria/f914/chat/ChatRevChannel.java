/*
 * Turns incoming channel chat messages into rendered room entries and stored rows, and keeps
 * channel profile data current in the background. revChannel checks the message body in a fixed
 * order: selection updates, hazard diagnoses, legacy text, then one branch per content type, then
 * replies, maps and an unknown fallback. Each matching branch may feed the open ChatRoomController
 * and always hands the row to ChatPersist. Announcement and advertisement XML is parsed, its text
 * is repaired and rendered to HTML, notices are re-serialized to XML and markdown is
 * Base64-decoded. Channel info lookups go through an optional thread-local cache, a single async
 * refresh per key and a pending map, and writes are held in a deferred queue while offline sync
 * persistence is busy, drained by a single daemon retry thread.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.dao.ChannelnfoDAO;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.AiHazardMessageSupport;
import com.zentaria.f914.messages.AiHazardSelectionSupport;
import com.zentaria.f914.messages.ChatRoomController;
import com.zentaria.f914.models.ChannelAdvertisementContent;
import com.zentaria.f914.models.ChannelAnnouncementContent;
import com.zentaria.f914.models.ChannelAnnouncementMaster;
import com.zentaria.f914.models.ChannelAnnouncementSlave;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MsgAudioContent;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.models.NoticeRecord;
import com.zentaria.f914.models.ReplyPreview;
import com.zentaria.f914.models.RevUser;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChannelConversationRoutingPolicy;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.HtmlUtils;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.UnicodeUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLInputFactory;

import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so all channels in the process share the maps and the scheduler declared
 * below.
 */
public class ChatRevChannel {
    private static final Logger logger = LoggerFactory.getLogger(ChatRevChannel.class);
    private static final String IMAGE_URL_REGEX = "(?i)^https?://[^\\s]+\\.(png|jpg|jpeg|gif|bmp)(\\?.*)?$";
    /**
     * One daemon thread runs only the delayed flush retries, so a pending retry never keeps the
     * JVM alive and retries never run in parallel with each other.
     */
    private static final ScheduledExecutorService DEFERRED_CHANNEL_INFO_FLUSH_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "channel-info-deferred-flush");
        thread.setDaemon(true);
        return thread;
    });
    private static final long DEFERRED_CHANNEL_INFO_FLUSH_RETRY_MS = 500L;
    /**
     * Size at which CHANNEL_CACHE_KEYS is emptied completely before the next new key is stored;
     * there is no per-entry eviction.
     */
    private static final int CHANNEL_CACHE_KEY_CACHE_LIMIT = 4096;
    /**
     * Null on a thread until beginOfflineChannelInfoCache is called there; lookups only read and
     * fill it when it exists, and they cache only non-null results.
     */
    private static final ThreadLocal<Map<String, Channelnfor>> OFFLINE_CHANNEL_INFO_CACHE = new ThreadLocal<>();
    /**
     * Memo from a raw channel id to its normalized cache key, shared by all threads.
     */
    private static final Map<String, String> CHANNEL_CACHE_KEYS = new ConcurrentHashMap<>();
    /**
     * Normalized keys whose remote fetch is running; adding a key is the atomic claim that lets
     * only one fetch per key run at a time.
     */
    private static final Set<String> CHANNEL_INFO_REFRESH_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * Fetched info that has not yet been written, keyed by normalized key; while an entry is here,
     * new async refreshes for that key are skipped, and persistChannelInfo removes it when the
     * write ends.
     */
    private static final Map<String, Channelnfor> CHANNEL_INFO_PENDING_PERSIST = new ConcurrentHashMap<>();
    /**
     * Writes held back while offline sync persistence is deferred, keyed by the raw room id; a
     * later write for the same id replaces the earlier one.
     */
    private static final Map<String, Channelnfor> DEFERRED_CHANNEL_INFO_WRITES = new ConcurrentHashMap<>();
    /**
     * Room ids that already have a flush worker running, so one id is never written by two flush
     * workers at once.
     */
    private static final Set<String> DEFERRED_CHANNEL_INFO_FLUSH_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * True while a retry is scheduled, so at most one retry is waiting on the executor at a time.
     */
    private static final AtomicBoolean DEFERRED_CHANNEL_INFO_FLUSH_SCHEDULED = new AtomicBoolean(false);

    /**
     * Starts a per-thread channel-info cache that lives until {@link #clearOfflineChannelInfoCache()}.
     */
    public static void beginOfflineChannelInfoCache() {
        // Nested begin calls keep the existing map, and the first clear ends the cache for every
        // nesting level.
        if (OFFLINE_CHANNEL_INFO_CACHE.get() == null) {
            OFFLINE_CHANNEL_INFO_CACHE.set(new HashMap<>());
        }
    }

    /**
     * Must run on the same thread that began the cache; on a pooled thread a map that is never
     * removed stays attached to that thread.
     */
    public static void clearOfflineChannelInfoCache() {
        OFFLINE_CHANNEL_INFO_CACHE.remove();
    }

    /**
     * Derives the room from the bare sender JID, the full recipient JID ("" when there is none)
     * and the body, then delegates to the overload below.
     */
    public static ChatChannel revChannel(ChatRoomController chatRoom, Message message, RevUser revUser, boolean open) throws Exception {
        String xidMapped = message.getFrom().asBareJid().asUnescapedString();
        String xidMappedTo = message.getTo() == null ? "" : message.getTo().asUnescapedString();
        String resolvedRoomId = ChannelConversationRoutingPolicy.resolveConversationJid(xidMapped, xidMappedTo, message.getBody());
        return revChannel(chatRoom, message, revUser, open, resolvedRoomId);
    }

    /**
     * Returns the row stored by ChatPersist, or null for WebRTC messages and selection updates,
     * which are never stored here. The live room view is fed only when open is true and chatRoom
     * is non-null; persistence happens either way.
     */
    public static ChatChannel revChannel(ChatRoomController chatRoom, Message message, RevUser revUser, boolean open, String resolvedRoomId) throws Exception {
        // 视频通话消息过滤掉, 不展示
        if (ChatBelieve.isWebrtcMessage(message)) {
            return null;
        }

        String strMsg = "";
        String strMsgTitle = "";
        String replyTime = revUser.getStamp();
        // The branches below compare this type exactly, except the legacy "civetaisimple" check,
        // which ignores case.
        String contentType = ChatBelieve.resolveMessageContentType(message.getBody());
        // A message sent from the user's own account, for example on another device, is marked as
        // self by comparing the normalized bare JIDs case-insensitively.
        boolean self = revUser != null
                && StringUtils.equalsIgnoreCase(
                MessageOwnershipResolver.normalizeBareJid(revUser.getFromJid()),
                BelieveManager.getSessionManager().getStrUserBareJid());
        // When the resolved room id is blank the sender's bare JID is used, so rows are still
        // filed under a room.
        String roomId = StringUtils.defaultIfBlank(
                resolvedRoomId,
                message.getFrom().asBareJid().asUnescapedString());

        // Selection payloads are checked before the content type, so a body that parses as a
        // selection never reaches the type branches.
        AiHazardSelectionSupport.SelectionPayload selectionPayload = AiHazardSelectionSupport.parseSelectionBody(message.getBody());
        if (selectionPayload != null) {
            // With an open room, merging and the view update run on the common pool off the
            // receiving thread; otherwise the merge runs inline so the state is stored for when
            // the room opens. Both paths log whether applyOrDefer returned a non-blank merged
            // body.
            if (open && chatRoom != null) {
                final String targetRoomId = roomId;
                CompletableFuture.runAsync(() -> {
                    String mergedBody = AiHazardSelectionStateStore.applyOrDefer(targetRoomId, selectionPayload);
                    chatRoom.applyAiHazardSelection(selectionPayload, mergedBody);
                    logAiHazardSelection(targetRoomId, selectionPayload, message, mergedBody);
                });
            } else {
                String mergedBody = AiHazardSelectionStateStore.applyOrDefer(roomId, selectionPayload);
                logAiHazardSelection(roomId, selectionPayload, message, mergedBody);
            }
            return null;
        }

        // Hazard diagnoses are also checked before the content type and are shown with the
        // "aihazard" kind.
        if (AiHazardMessageSupport.isHazardDiagnosisBody(message.getBody())) {
            if (open && chatRoom != null) {
                chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), "", message.getBody(),
                        replyTime, self, "aihazard", false, false);
            }
            return ChatPersist.persistAiHazardMessage(roomId, message, "", revUser, null);
        }

        // If the legacy fallback text is blank, control falls through to the chain below, where
        // only the reply check, the map check or the unknown fallback can still match this type.
        if ("civetaisimple".equalsIgnoreCase(contentType)) {
            String legacyText = AiHazardMessageSupport.resolveLegacyFallbackText(message.getBody());
            if (StringUtils.isNotBlank(legacyText)) {
                if (open && chatRoom != null) {
                    chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), "", legacyText,
                            replyTime, self, false, false);
                }
                return ChatPersist.persistDBCurMSg(roomId, message, legacyText, legacyText, revUser);
            }
        }

        if ("announcement".equals(contentType)) {//公告
            // A null result means a blank body; malformed XML makes the parser throw, and the
            // exception leaves revChannel.
            ChannelAnnouncementContent channelAnnouncementContent = channelAnnouncementContentParse(message.getBody());
            if (channelAnnouncementContent == null) {
                logger.warn("[CHANNEL_ANNOUNCEMENT] parse failed stanzaId={} roomId={} bodyLength={}",
                        message.getStanzaId(), roomId, StringUtils.length(message.getBody()));
                if (open && chatRoom != null) {
                    chatRoom.addIncomingUnknownMessage(message.getStanzaId(), revUser.getFromJid(), "", replyTime, self, false);
                }
                return ChatPersist.persistUnknownMessage(roomId, message, "", revUser, null);
            }
            // View height is 300 plus 57 per slave, for example 3 slaves gives 300 + 171 = 471,
            // stored on revUser as "471". With no slaves revUser is left unchanged and the view
            // still gets 300.
            int iWViewHeight = 300;
            int iSlavesCount = 0;
            if (channelAnnouncementContent.getSlaves() != null) {
                iSlavesCount = channelAnnouncementContent.getSlaves().size();
            }
            if (iSlavesCount > 0) {
                iWViewHeight = iWViewHeight + iSlavesCount * 57;
                revUser.setIWViewHeight(iWViewHeight + "");
            }

            // The parser has already promoted the first renderable slave, so a null master here
            // means the announcement has neither a master nor any slave with content.
            ChannelAnnouncementMaster master = channelAnnouncementContent.getMaster();
            if (master == null) {
                logger.warn("[CHANNEL_ANNOUNCEMENT] missing master stanzaId={} roomId={} bodyLength={}",
                        message.getStanzaId(), roomId, StringUtils.length(message.getBody()));
                // This path stores an unknown row and does not call the room view.
                return ChatPersist.persistUnknownMessage(roomId, message, "", revUser, null);
            }
            strMsgTitle = master.getTitle();
            // The rendered HTML becomes the message body and the master title becomes the stored
            // title.
            strMsg = getChannelAnnounceMsg(channelAnnouncementContent);
            if (open && chatRoom != null) {
                chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), "", strMsg, replyTime, self,
                        iWViewHeight, false);
            }
            return ChatPersist.persistDBCurMSg(roomId, message, strMsg, strMsgTitle, revUser);
        } else if ("advertisement".equals(contentType)) {

            // Unlike the announcement parser, the advertisement parser does not normalize fields,
            // so the title, document, link and image URL are repaired here before rendering.
            ChannelAdvertisementContent channelAdvertisementContentParse = ChannelAdvertisementContentParse(message.getBody());
            if (channelAdvertisementContentParse == null) {
                logger.warn("[CHANNEL_ADVERTISEMENT] parse failed stanzaId={} roomId={} bodyLength={}",
                        message.getStanzaId(), roomId, StringUtils.length(message.getBody()));
                if (open && chatRoom != null) {
                    chatRoom.addIncomingUnknownMessage(message.getStanzaId(), revUser.getFromJid(), "", replyTime, self, false);
                }
                return ChatPersist.persistUnknownMessage(roomId, message, "", revUser, null);
            }
            channelAdvertisementContentParse.setTitle(normalizeAnnouncementText(channelAdvertisementContentParse.getTitle()));
            channelAdvertisementContentParse.setDocument(normalizeAnnouncementText(channelAdvertisementContentParse.getDocument()));
            channelAdvertisementContentParse.setLink(normalizeAnnouncementLink(channelAdvertisementContentParse.getLink()));
            channelAdvertisementContentParse.setImgUrl(normalizeAnnouncementLink(channelAdvertisementContentParse.getImgUrl()));

            strMsgTitle = channelAdvertisementContentParse.getTitle();
            strMsg = getChannelAdvertisementMsg(channelAdvertisementContentParse);
            // Advertisements use fixed heights: 310 is stored on revUser and 330 is passed to the
            // live view.
            revUser.setIWViewHeight("310");
            if (open && chatRoom != null) {
                chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), "", strMsg, replyTime, self,
                        330, false);
            }
            return ChatPersist.persistDBCurMSg(roomId, message, strMsg, strMsgTitle, revUser);
        } else if ("normal".equals(contentType)) {  //文字
            // A text body that is only an image URL, per IMAGE_URL_REGEX, is shown as an image and
            // stored with the "chat" overload that carries the URL as content.
            strMsg = ChatBelieve.filterShowMessage(message.getBody());
            if (isChannelImageUrl(strMsg)) {
                if (open && chatRoom != null) {
                    chatRoom.addIncomingImageMessage(message.getStanzaId(), revUser.getFromJid(), "", strMsg, replyTime, self,
                            null, false, false);
                }
                return ChatPersist.persistDBCurMSg(roomId, message, "chat", strMsg, "", null, revUser, null);
            }
            if (open && chatRoom != null) {
                chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), "", strMsg, replyTime, self,
                        false, false);
            }
            return ChatPersist.persistDBCurMSg(roomId, message, strMsg, strMsg, revUser);
        } else if ("image".equals(contentType) || "gif".equals(contentType)) { //image
            // Image and gif bodies share one path: the value and preview image are taken from the
            // stanza and both are stored with the same call.
            strMsg = ChatImgAtt.getValFromRevImagMsg(message);
            Image previewImage = ChatImgAtt.getPreviewImageFromRevImagMsg(message);
            String storedType = "gif".equals(contentType) ? "gif" : "image";
            if (open && chatRoom != null) {
                chatRoom.addIncomingImageMessage(message.getStanzaId(), revUser.getFromJid(), "", strMsg, replyTime, self,
                        previewImage, false, false);
            }
            return ChatPersist.persistDBCurMSg(roomId, message, "chat", strMsg, "", null, revUser, null);
        } else if ("audio".equals(contentType)) { //audio消息
            // The audio is written to a local file first so the view and the stored row both point
            // to the local path; the duration falls back to "0" when the content or its duration
            // is missing.
            MsgAudioContent audioContent = MsgAudioContent.getAudioMsgContent(message);
            String localAudioPath = MsgAudioContent.saveAudioToLocalFile(audioContent);
            String duration = audioContent == null || audioContent.getDuration() == null ? "0" : audioContent.getDuration();
            if (open && chatRoom != null) {
                chatRoom.addIncomingAudioMessage(message.getStanzaId(), revUser.getFromJid(), "", localAudioPath, replyTime,
                        duration, self, audioContent == null ? null : audioContent.getMsgId(), false, false);
            }
            return ChatPersist.persistAudioMessage(roomId, message, localAudioPath, duration,
                    "", revUser, null);
        } else if ("doc".equals(contentType) || "sdoc".equals(contentType)) {
            // Documents are identified by their uuid; with no parsed content the text is "".
            MsgDocContent msgDocContent = ChatImgAtt.getMsgDocContent(message);
            strMsg = msgDocContent == null ? "" : StringUtils.defaultString(msgDocContent.getUuid());
            if (open && chatRoom != null) {
                chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), "", strMsg, replyTime,
                        msgDocContent, self, false);
            }
            return ChatPersist.persistDBCurMSg(roomId, message, "chat", strMsg, "", msgDocContent, revUser, null);
        } else if ("video".equals(contentType)) {
            MsgVideoContent videoContent = MsgVideoContent.getVideoMsgContent(message);
            strMsg = videoContent == null ? "" : StringUtils.defaultString(videoContent.getUuid());
            Image previewImage = null;
            // The thumbnail is a Base64 payload decoded to a 400 by 300 image; a decoding failure
            // is only logged, and the video is still shown without a preview.
            if (videoContent != null && StringUtils.isNotBlank(videoContent.getBinval())) {
                try {
                    previewImage = ImageFromUrl.base64ToFxImage(videoContent.getBinval(), 400D, 300D);
                } catch (Exception ex) {
                    logger.warn("[BelieveTrace][ChatRevChannel][video] failed to decode thumbnail stanzaId={}", message.getStanzaId(), ex);
                }
            }
            if (open && chatRoom != null) {
                chatRoom.addIncomingVideoMessage(message.getStanzaId(), revUser.getFromJid(), "", strMsg, replyTime,
                        self, previewImage, videoContent == null ? null : videoContent.getMsgId(), false, false);
            }
            return ChatPersist.persistDBCurMSg(roomId, message, "chat", strMsg, "", null, revUser, null);
        } else if ("vcard".equals(contentType)) { // vcard
            // The vcard content may be null; the log and the view both accept that, and it is
            // passed on to persistence unchanged.
            VcardMsgContent vcardMsgContent = ChatImgAtt.getVcardMsgContent(message);
            logger.info("FORWARD_VCARD recv-channel roomId={} stanzaId={} from={} parsedJid={} parsedNickname={} parsedHeadUrl={}",
                    roomId,
                    message.getStanzaId(),
                    revUser.getFromJid(),
                    vcardMsgContent == null ? null : vcardMsgContent.getJid(),
                    vcardMsgContent == null ? null : vcardMsgContent.getNickname(),
                    vcardMsgContent == null ? null : vcardMsgContent.getHeadUrl());
            if (open && chatRoom != null) {
                chatRoom.addIncomingVcardMessage(message.getStanzaId(), revUser.getFromJid(), "", replyTime,
                        vcardMsgContent, self, false);
            }
            return ChatPersist.persistVcardMessage(roomId, message, vcardMsgContent, revUser, null);
        } else if (ChatBelieve.isVisibleReplyMessage(message)) {
            ReplyPreview replyPreview = ChatBelieve.buildReplyPreview(message, roomId);
            if (replyPreview != null) {
                if (open && chatRoom != null) {
                    chatRoom.addIncomingReplyMessage(message.getStanzaId(), revUser.getFromJid(), "",
                            replyPreview.getReplyText(), replyTime, self, replyPreview.getQuotedSender(),
                            replyPreview.getQuotedText(), replyPreview.getTargetMsgId(), false);
                }
                return ChatPersist.persistReplyMessage(roomId, message, replyPreview, "", revUser, null);
            }
        } else if ("channcel_notice".equals(contentType)) {
            // Content may be null; every field then defaults to "" and the height to 320.
            Content content = ChatBelieve.getMsgContent(message.getBody());
            String title = content == null ? "" : StringUtils.defaultString(content.getTITLE()).trim();
            String link = resolveNoticeLink(content);
            String document = content == null ? "" : StringUtils.defaultString(content.getDOCUMENT()).trim();
            String noticeType = content == null ? "" : StringUtils.defaultString(content.getNOTICE_TYPE()).trim();
            int viewHeight = parseNoticeViewHeight(content == null ? null : content.getVIEW_HEIGHT());
            // The live view gets the notice re-serialized by buildStoredNoticePayload, with the
            // parsed height written into it.
            String storedPayload = buildStoredNoticePayload(content, viewHeight);

            if (open && chatRoom != null) {
                chatRoom.addIncomingNoticeMessage(message.getStanzaId(), revUser.getFromJid(), "", title,
                        replyTime, self, storedPayload, noticeType, viewHeight, false, false);
            }
            return ChatPersist.persistChannelNoticeMessage(roomId, message, content, viewHeight, "", revUser, null);
        } else if ("markdown".equals(contentType)) {
            Content content = ChatBelieve.getMsgContent(message.getBody());
            // The markdown text comes from the Base64 STRING field, and the preview title is the
            // TITLE field or else the first readable line.
            String markdown = decodeMarkdownBody(content);
            String previewTitle = extractMarkdownTitle(content, markdown);
            if (open && chatRoom != null) {
                chatRoom.addIncomingMessage(message.getStanzaId(), revUser.getFromJid(), "", markdown, replyTime,
                        self, "markdown", false, false);
            }
            return ChatPersist.persistMarkdownMessage(roomId, message, markdown, previewTitle, "", revUser, null);
        }
        // Map detection is the last typed check, so any type not handled above, including an
        // unmatched reply, ends here or in the unknown fallback.
        MapContent mapContent = MapContent.geMapContent(message);
        if (mapContent != null) {
            if (open && chatRoom != null) {
                chatRoom.addIncomingMapMessage(message.getStanzaId(), revUser.getFromJid(), "", message.getBody(), replyTime,
                        self, false, false);
            }
            return ChatPersist.persistMapMessage(roomId, message, mapContent, "", revUser, null);
        }
        // Only the body length is logged, not the body.
        logger.warn("[CHANNEL_MSG_FALLBACK] unsupported stanzaId={} roomId={} fromJid={} bodyLength={}",
                message.getStanzaId(), roomId, revUser.getFromJid(), StringUtils.length(message.getBody()));
        if (open && chatRoom != null) {
            chatRoom.addIncomingUnknownMessage(message.getStanzaId(), revUser.getFromJid(), "", replyTime, self, false);
        }
        return ChatPersist.persistUnknownMessage(roomId, message, "", revUser, null);

    }

    private static void logAiHazardSelection(String roomId, AiHazardSelectionSupport.SelectionPayload selectionPayload,
                                             Message message, String mergedBody) {
        logger.info("[AI_HAZARD_SELECTION] received roomId={} sourceMsgId={} stanzaId={} applied={}",
                roomId,
                selectionPayload.getSourceMsgId(),
                message.getStanzaId(),
                StringUtils.isNotBlank(mergedBody));
    }

    /**
     * Collapses every run of whitespace to one space, then cuts the text to 200 characters with
     * "..." appended through UnicodeUtils; a blank body yields "".
     */
    private static String safeBodySnippet(String body) {
        if (StringUtils.isBlank(body)) {
            return "";
        }
        String normalized = body.replaceAll("\\s+", " ").trim();
        return UnicodeUtils.truncateSafe(normalized, 200, "...");
    }

    private static boolean isChannelImageUrl(String body) {
        // A null body becomes "" and never matches.
        return StringUtils.defaultString(body).trim().matches(IMAGE_URL_REGEX);
    }

    /**
     * These predicates run the same content-type resolution as revChannel and compare exactly, so
     * their answers agree with its branches.
     */
    public static boolean isMarkdownPayload(String body) {
        return "markdown".equals(ChatBelieve.resolveMessageContentType(body));
    }

    public static boolean isChannelNoticePayload(String body) {
        return "channcel_notice".equals(ChatBelieve.resolveMessageContentType(body));
    }

    public static boolean isAdvertisementPayload(String body) {
        return "advertisement".equals(ChatBelieve.resolveMessageContentType(body));
    }

    public static boolean isThemePayload(String body) {
        return "theme".equals(ChatBelieve.resolveMessageContentType(body));
    }

    /**
     * The STRING field is Base64 of UTF-8 text; for example "IyBIaQ==" decodes to "# Hi". CRLF
     * becomes LF and the result is trimmed. Invalid Base64 is logged and the trimmed raw value is
     * returned, so plain markdown sent without encoding still shows.
     */
    static String decodeMarkdownBody(Content content) {
        if (content == null) {
            return "";
        }
        String rawValue = StringUtils.defaultString(content.getSTRING()).trim();
        if (rawValue.isEmpty()) {
            return "";
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(rawValue);
            return new String(decoded, StandardCharsets.UTF_8).replace("\r\n", "\n").trim();
        } catch (IllegalArgumentException ex) {
            logger.warn("[CHANNEL_MARKDOWN] invalid base64 content msgId={}", content.getMSGID(), ex);
            return rawValue;
        }
    }

    /**
     * Blank gives the default 320, any parsed number is raised to at least 120 and unparsable text
     * gives 320. For example "80" gives 120, "-5" gives 120, "500" gives 500 and "abc" gives 320.
     */
    public static int parseNoticeViewHeight(String rawHeight) {
        int defaultHeight = 320;
        if (StringUtils.isBlank(rawHeight)) {
            return defaultHeight;
        }
        try {
            return Math.max(120, Integer.parseInt(rawHeight.trim()));
        } catch (NumberFormatException ex) {
            logger.warn("[CHANNEL_NOTICE] invalid VIEW_HEIGHT={}", rawHeight);
            return defaultHeight;
        }
    }

    /**
     * LINK and URL both receive the same link, so resolveNoticeLink finds it in either field.
     */
    public static String buildStoredNoticePayload(String title, String link, String document, String noticeType, int viewHeight) {
        Content content = new Content();
        content.setTYPE("channcel_notice");
        content.setTITLE(title);
        content.setDOCUMENT(document);
        content.setLINK(link);
        content.setURL(link);
        content.setNOTICE_TYPE(noticeType);
        return buildStoredNoticePayload(content, viewHeight);
    }

    /**
     * Elements are written in a fixed order with XML 1.1 escaping. TYPE defaults to
     * "channcel_notice", the resolved link fills both LINK and URL, and VIEW_HEIGHT holds the
     * given height. MONEY and RECORDS appear only when they are present.
     */
    public static String buildStoredNoticePayload(Content content, int viewHeight) {
        StringBuilder xml = new StringBuilder();
        xml.append("<content>");
        appendXmlElement(xml, "TYPE", content == null ? "channcel_notice" : StringUtils.defaultIfBlank(content.getTYPE(), "channcel_notice"));
        appendXmlElement(xml, "TITLE", content == null ? "" : content.getTITLE());
        appendXmlElement(xml, "DOCUMENT", content == null ? "" : content.getDOCUMENT());
        String noticeLink = resolveNoticeLink(content);
        appendXmlElement(xml, "LINK", noticeLink);
        appendXmlElement(xml, "URL", noticeLink);
        appendXmlElement(xml, "NOTICE_TYPE", content == null ? "" : content.getNOTICE_TYPE());
        appendXmlElement(xml, "VIEW_HEIGHT", String.valueOf(viewHeight));
        appendMoneyElement(xml, content);
        appendRecordsElement(xml, content);
        xml.append("</content>");
        return xml.toString();
    }

    /**
     * LINK wins over URL after trimming; when both are blank, firstNonBlank returns null rather
     * than "", and appendXmlElement writes that as an empty element.
     */
    public static String resolveNoticeLink(Content content) {
        if (content == null) {
            return "";
        }
        return StringUtils.firstNonBlank(
                StringUtils.trimToEmpty(content.getLINK()),
                StringUtils.trimToEmpty(content.getURL()));
    }

    /**
     * A null value becomes an empty element, and the value is escaped so markup characters in user
     * text cannot break the payload.
     */
    private static void appendXmlElement(StringBuilder builder, String name, String value) {
        builder.append('<').append(name).append('>')
                .append(StringEscapeUtils.escapeXml11(StringUtils.defaultString(value)))
                .append("</").append(name).append('>');
    }

    /**
     * The MONEY wrapper is written only when the content has a money part; a null amount or unit
     * gives an empty child element.
     */
    private static void appendMoneyElement(StringBuilder builder, Content content) {
        if (content == null || content.getMONEY() == null) {
            return;
        }
        builder.append("<MONEY>");
        appendXmlElement(builder, "AMOUNT", content.getMONEY().getAMOUNT());
        appendXmlElement(builder, "UNIT", content.getMONEY().getUNIT());
        builder.append("</MONEY>");
    }

    /**
     * A null or empty record list produces no RECORDS element, and null records are skipped, so an
     * all-null list gives an empty RECORDS wrapper.
     */
    private static void appendRecordsElement(StringBuilder builder, Content content) {
        if (content == null || content.getRECORDS() == null || content.getRECORDS().getRECORD() == null
                || content.getRECORDS().getRECORD().isEmpty()) {
            return;
        }
        builder.append("<RECORDS>");
        for (NoticeRecord record : content.getRECORDS().getRECORD()) {
            if (record == null) {
                continue;
            }
            builder.append("<RECORD>");
            appendXmlElement(builder, "KEY", record.getKEY());
            appendXmlElement(builder, "VALUE", record.getVALUE());
            builder.append("</RECORD>");
        }
        builder.append("</RECORDS>");
    }

    /**
     * Parses the raw body into a Content first, so callers outside this class can decode a stored
     * markdown body.
     */
    public static String decodeMarkdownBody(String rawBody) {
        return decodeMarkdownBody(ChatBelieve.getMsgContent(rawBody));
    }

    /**
     * A non-blank TITLE wins; otherwise the first readable markdown line is used.
     */
    static String extractMarkdownTitle(Content content, String markdown) {
        String title = content == null ? "" : StringUtils.defaultString(content.getTITLE()).trim();
        if (StringUtils.isNotBlank(title)) {
            return title;
        }
        return extractMarkdownPreview(markdown);
    }

    /**
     * Decodes the same parsed content that supplies the title, so the body is parsed only once.
     */
    public static String extractMarkdownTitle(String rawBody) {
        Content content = ChatBelieve.getMsgContent(rawBody);
        return extractMarkdownTitle(content, decodeMarkdownBody(content));
    }

    public static String extractMarkdownPreview(String markdown) {
        String normalized = StringUtils.defaultString(markdown)
                .replace("\r\n", "\n")
                .replace('\r', '\n');
        if (normalized.isBlank()) {
            return "";
        }
        // Splitting on runs of newlines drops empty lines, and lines holding only whitespace are
        // skipped after the trim.
        for (String rawLine : normalized.split("\n+")) {
            String line = StringUtils.defaultString(rawLine).trim();
            if (line.isEmpty()) {
                continue;
            }
            line = line.replaceFirst("^#{1,6}\\s*", "");
            line = line.replaceFirst("^>\\s*", "");
            line = line.replaceFirst("^[-*+]\\s+", "");
            line = line.replaceFirst("^\\d+\\.\\s+", "");
            // Images are replaced before links, so "![alt](u)" becomes "u" instead of being caught
            // by the link pattern and leaving "!alt".
            line = line.replaceAll("!\\[[^\\]]*\\]\\(([^)]+)\\)", "$1");
            line = line.replaceAll("\\[([^\\]]+)\\]\\(([^)]+)\\)", "$1");
            line = line.replace("`", "");
            line = line.replace("**", "");
            line = line.replace("__", "");
            line = line.trim();
            if (StringUtils.isNotBlank(line)) {
                return UnicodeUtils.truncateSafe(line, 80, "...");
            }
        }
        return "";
    }

    /**
     * Returns null for a blank body and throws when the XML is malformed. A new JAXBContext is
     * built on every call, and the stream reader is created with DTDs and external entities
     * disabled before unmarshalling. The result is normalized and then has its first renderable
     * slave promoted when there is no master.
     */
    public static ChannelAnnouncementContent channelAnnouncementContentParse(String xml) throws Exception {
        if (StringUtils.isBlank(xml)) {
            return null;
        }
        // When the body carries escaped markup markers, the whole body is HTML-unescaped once so
        // the unmarshaller sees real tags.
        if (xml.contains("&lt;content") || xml.contains("&lt;TYPE&gt;")) {
            xml = StringEscapeUtils.unescapeHtml4(xml);
        }
        JAXBContext jaxbContext;
        Unmarshaller unmarshaller;
        // 创建JAXBContext对象
        jaxbContext = JAXBContext.newInstance(ChannelAnnouncementContent.class);
        // 创建Unmarshaller对象
        unmarshaller = jaxbContext.createUnmarshaller();
        // 禁用 DTD 与外部实体
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // 解析XML字符串并转换为Java对象
        ChannelAnnouncementContent content = (ChannelAnnouncementContent) unmarshaller.unmarshal(
                inputFactory.createXMLStreamReader(new StringReader(xml)));
        normalizeAnnouncementContent(content);
        promoteFirstSlaveAsMasterIfNeeded(content);
        return content;
    }

    /**
     * Same parsing steps as the announcement parser, but the fields are returned without any
     * normalization.
     */
    public static ChannelAdvertisementContent ChannelAdvertisementContentParse(String xml) throws Exception {
        if (StringUtils.isBlank(xml)) {
            return null;
        }
        if (xml.contains("&lt;content") || xml.contains("&lt;TYPE&gt;")) {
            xml = StringEscapeUtils.unescapeHtml4(xml);
        }
        JAXBContext jaxbContext;
        Unmarshaller unmarshaller;
        // 创建JAXBContext对象
        jaxbContext = JAXBContext.newInstance(ChannelAdvertisementContent.class);
        // 创建Unmarshaller对象
        unmarshaller = jaxbContext.createUnmarshaller();
        // 禁用 DTD 与外部实体
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // 解析XML字符串并转换为Java对象
        return (ChannelAdvertisementContent) unmarshaller.unmarshal(
                inputFactory.createXMLStreamReader(new StringReader(xml)));
    }

    /**
     * Repairs every text and link field, including the publish time, in place; null content is
     * ignored.
     */
    public static void normalizeAdvertisementContent(ChannelAdvertisementContent content) {
        if (content == null) {
            return;
        }
        content.setTitle(normalizeAnnouncementText(content.getTitle()));
        content.setDocument(normalizeAnnouncementText(content.getDocument()));
        content.setLink(normalizeAnnouncementLink(content.getLink()));
        content.setImgUrl(normalizeAnnouncementLink(content.getImgUrl()));
        content.setPublishTime(normalizeAnnouncementText(content.getPublishTime()));
    }

    /**
     * Promotion runs again here so callers that skip the parser still get a master; when a master
     * already exists it changes nothing. Returns "" when there is no master. The font stack
     * follows the session's API language, and the master fields are HTML-escaped.
     */
    public static String getChannelAnnounceMsg(ChannelAnnouncementContent content) {
        promoteFirstSlaveAsMasterIfNeeded(content);
        if (content == null || content.getMaster() == null) {
            return "";
        }
        ChannelAnnouncementMaster master = content.getMaster();
        List<ChannelAnnouncementSlave> slaves = content.getSlaves();

        StringBuilder htmlBuilder = new StringBuilder();
        String fontFamily = FontManager.getWebFontStackForLanguage(BelieveManager.getSessionManager().getCurApiLanguage());
        htmlBuilder.append("<div style='font-family:" + fontFamily + ";max-width:600px;margin:0 auto;'>");
        // The master block is rendered as a title heading, the document, a grey publish time and a
        // 600-pixel image wrapped in the master's link.
        htmlBuilder.append(String.format(
                "<div style='margin-bottom:20px;'>" +
                        "<h1 style='font-size:16px;margin-bottom:0;'>%s</h1>" +
                        "<p style='font-size:13px;margin-top:0;margin-bottom:0;'>%s</p>" +
                        "<p style='font-size:13px;margin-top:0;color:gray;'>%s</p>" +
                        "<a href='%s'><img src='%s' width='600' style='border:none;'/></a>" +
                        "</div>",
                HtmlUtils.escapeHtml(master.getTitle()),
                HtmlUtils.escapeHtml(master.getDocument()),
                HtmlUtils.escapeHtml(master.getPublishTime()),
                HtmlUtils.escapeHtml(master.getLink()),
                HtmlUtils.escapeHtml(master.getImgUrl())
        ));

        //当 slaves 不为空时，遍历 slaves 列表，将每个从公告的信息拼接到 htmlBuilder 中。
        if (slaves != null && !slaves.isEmpty()) {
            // Each slave becomes a linked table row with its title, broken by HtmlUtils at 20, and
            // a 60 by 60 image.
            htmlBuilder.append("<div style='border:none;'>");
            for (ChannelAnnouncementSlave slave : slaves) {
                htmlBuilder.append(String.format(
                        "<table width=\"100%%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" " +
                                "style=\"margin-bottom:5px;padding-bottom:5px;border-bottom:1px solid #f5f5f5;\">" +
                                "  <tr>" +
                                "    <td colspan=\"2\" style=\"padding:0;\">" +
                                "      <a href=\"%s\" style=\"color:inherit;text-decoration:none;display:block;width:100%%;\">" +
                                "        <table width=\"100%%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" +
                                "          <tr>" +
                                "            <td valign=\"middle\" align=\"left\" style=\"padding-right:10px;\">" +
                                "              <h3 style=\"font-size:14px;margin:0;\">%s</h3>" +
                                "            </td>" +
                                "            <td width=\"40\" align=\"right\">" + // 预留40px宽度给图片
                                "              <img src=\"%s\" width=\"60\" height=\"60\" border=\"0\" />" +
                                "            </td>" +
                                "          </tr>" +
                                "        </table>" +
                                "      </a>" +
                                "    </td>" +
                                "  </tr>" +
                                "</table>",
                        HtmlUtils.escapeHtml(slave.getLink()),
                        HtmlUtils.processPlainTextWithBreaks(slave.getTitle(), 20),
                        HtmlUtils.escapeHtml(slave.getImgUrl())
                ));
            }
            htmlBuilder.append("</div>");

        }
        htmlBuilder.append("</div>");
        return htmlBuilder.toString();
    }

    /**
     * The advertisement must be non-null. It renders without a wrapping div or font stack, and the
     * document goes through the same line-break helper that slave titles use.
     */
    public static String getChannelAdvertisementMsg(ChannelAdvertisementContent master) {

        return String.format(
                "<h1 style='font-size:16px;margin-bottom:0;'>%s</h1>" +
                        "<p style='font-size:14px;margin-top:0;margin-bottom:0;'>%s</p>" +
                        "<p style='font-size:12px;margin-top:0; color: gray;'>%s</p>" +
                        "<a href='%s'><img src='%s' width='600' style='border:none;'/></a>",
                HtmlUtils.escapeHtml(master.getTitle()),
                HtmlUtils.processPlainTextWithBreaks(master.getDocument(), 20),
                HtmlUtils.escapeHtml(master.getPublishTime()),
                HtmlUtils.escapeHtml(master.getLink()),
                HtmlUtils.escapeHtml(master.getImgUrl())
        );
    }

    /**
     * Fixes the master's title, document, link and image, and the same fields of each non-null
     * slave, in place; publish times are not touched here.
     */
    private static void normalizeAnnouncementContent(ChannelAnnouncementContent content) {
        if (content == null) {
            return;
        }
        if (content.getMaster() != null) {
            content.getMaster().setTitle(normalizeAnnouncementText(content.getMaster().getTitle()));
            content.getMaster().setDocument(normalizeAnnouncementText(content.getMaster().getDocument()));
            content.getMaster().setLink(normalizeAnnouncementLink(content.getMaster().getLink()));
            content.getMaster().setImgUrl(normalizeAnnouncementLink(content.getMaster().getImgUrl()));
        }
        if (content.getSlaves() == null) {
            return;
        }
        for (ChannelAnnouncementSlave slave : content.getSlaves()) {
            if (slave == null) {
                continue;
            }
            slave.setTitle(normalizeAnnouncementText(slave.getTitle()));
            slave.setDocument(normalizeAnnouncementText(slave.getDocument()));
            slave.setLink(normalizeAnnouncementLink(slave.getLink()));
            slave.setImgUrl(normalizeAnnouncementLink(slave.getImgUrl()));
        }
    }

    /**
     * Runs only when the master is missing and there are slaves. The first slave with any
     * non-blank title, document, image URL or link becomes the master, and null slaves are dropped
     * from the rest. For example [null, blank, A, B] gives master A and slaves [blank, B]. If no
     * slave qualifies, the content is left as it was, nulls included.
     */
    static void promoteFirstSlaveAsMasterIfNeeded(ChannelAnnouncementContent content) {
        if (content == null
                || content.getMaster() != null
                || content.getSlaves() == null
                || content.getSlaves().isEmpty()) {
            return;
        }
        List<ChannelAnnouncementSlave> normalizedSlaves = new java.util.ArrayList<>();
        ChannelAnnouncementSlave promoted = null;
        for (ChannelAnnouncementSlave slave : content.getSlaves()) {
            if (slave == null) {
                continue;
            }
            if (promoted == null && hasRenderableAnnouncementPayload(slave)) {
                promoted = slave;
                continue;
            }
            normalizedSlaves.add(slave);
        }
        if (promoted == null) {
            return;
        }
        // Every shown field is copied into a new master, so the promoted slave no longer appears
        // in the slave list.
        ChannelAnnouncementMaster master = new ChannelAnnouncementMaster();
        master.setMsgId(promoted.getMsgId());
        master.setTitle(promoted.getTitle());
        master.setImgUrl(promoted.getImgUrl());
        master.setDocument(promoted.getDocument());
        master.setLink(promoted.getLink());
        master.setCompany(promoted.getCompany());
        master.setPublishTime(promoted.getPublishTime());
        master.setOpenStartTime(promoted.getOpenStartTime());
        master.setOpenHours(promoted.getOpenHours());
        content.setMaster(master);
        content.setSlaves(normalizedSlaves);
    }

    private static boolean hasRenderableAnnouncementPayload(ChannelAnnouncementSlave slave) {
        return slave != null && (
                StringUtils.isNotBlank(slave.getTitle())
                || StringUtils.isNotBlank(slave.getDocument())
                || StringUtils.isNotBlank(slave.getImgUrl())
                || StringUtils.isNotBlank(slave.getLink()));
    }

    /**
     * Steps for text: null becomes "", HTML entities are unescaped, Unicode escapes are decoded,
     * mis-decoded UTF-8 is repaired and the result is trimmed.
     */
    private static String normalizeAnnouncementText(String value) {
        String normalized = StringUtils.defaultString(value);
        normalized = StringEscapeUtils.unescapeHtml4(normalized);
        normalized = UnicodeUtils.decodeIfUnicode(normalized, 1);
        normalized = repairUtf8MojibakeIfNeeded(normalized);
        return normalized.trim();
    }

    /**
     * Links go through the same steps as text except Unicode-escape decoding, so an escape
     * sequence inside a URL is kept as written.
     */
    private static String normalizeAnnouncementLink(String value) {
        String normalized = StringUtils.defaultString(value);
        normalized = StringEscapeUtils.unescapeHtml4(normalized);
        normalized = repairUtf8MojibakeIfNeeded(normalized);
        return normalized.trim();
    }

    /**
     * Treats each char as one ISO-8859-1 byte and decodes those bytes as UTF-8. Chars above U+00FF
     * are written as '?' by getBytes, which the comparison below weighs against. The repaired text
     * is used only when shouldPreferRepairedText accepts it.
     */
    private static String repairUtf8MojibakeIfNeeded(String value) {
        if (StringUtils.isBlank(value) || !looksLikeUtf8Mojibake(value)) {
            return value;
        }
        String repaired = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        return shouldPreferRepairedText(value, repaired) ? repaired : value;
    }

    /**
     * A cheap pre-check for marker characters and the U+FFFD replacement char; text without any of
     * them is never reinterpreted.
     */
    private static boolean looksLikeUtf8Mojibake(String value) {
        return value.contains("Ã") || value.contains("Â") || value.contains("ä")
                || value.contains("å") || value.contains("æ") || value.contains("ç")
                || value.contains("è") || value.contains("é") || value.contains("ê")
                || value.contains("Ë") || value.contains("Ì") || value.contains("ï")
                || value.contains("ð") || value.contains("Ñ") || value.contains("\uFFFD");
    }

    /**
     * The repair is accepted when it yields more CJK characters, or when it has some CJK and fewer
     * marker characters. With no CJK in the repaired text the original is always kept.
     */
    private static boolean shouldPreferRepairedText(String original, String repaired) {
        int originalCjk = countCjk(original);
        int repairedCjk = countCjk(repaired);
        if (repairedCjk > originalCjk) {
            return true;
        }
        return repairedCjk > 0 && countSuspiciousChars(repaired) < countSuspiciousChars(original);
    }

    /**
     * Counts chars in the CJK Unified Ideographs, Extension A and Compatibility Ideographs blocks;
     * characters outside the BMP, stored as surrogate pairs, are not counted.
     */
    private static int countCjk(String value) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch >= '\u4E00' && ch <= '\u9FFF')
                    || (ch >= '\u3400' && ch <= '\u4DBF')
                    || (ch >= '\uF900' && ch <= '\uFAFF')) {
                count++;
            }
        }
        return count;
    }

    /**
     * Uses the same marker set as looksLikeUtf8Mojibake, so both checks judge the text alike.
     */
    private static int countSuspiciousChars(String value) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ("ÃÂäåæçèéêËÌïðÑ\uFFFD".indexOf(ch) >= 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * A blocking lookup: thread-local cache, then the local DAO, then a remote call followed by a
     * second DAO read, so only what that call stored is returned. Any exception is logged and
     * gives null.
     */
    public static Channelnfor getChannelInfor(String channelId) {
        try {
            String cacheKey = normalizeChannelCacheKey(channelId);
            Map<String, Channelnfor> cache = OFFLINE_CHANNEL_INFO_CACHE.get();
            // Only non-null results are cached, so a hit always returns a value.
            if (cache != null && cache.containsKey(cacheKey)) {
                return cache.get(cacheKey);
            }
            // Every "public_" inside the normalized key is removed, so "public_abc" is looked up
            // as "abc".
            channelId = cacheKey.replace("public_", "");
            Channelnfor channelnfor = ChannelnfoDAO.findByCivetno(channelId);
            if (channelnfor == null) {
                BelieveAPI.getChannelInfor(channelId);
                channelnfor = ChannelnfoDAO.findByCivetno(channelId);
            }
            if (cache != null && channelnfor != null) {
                cache.put(cacheKey, channelnfor);
            }
            return channelnfor;
        } catch (Exception exception) {
            LogSanitizer.logException(exception);
        }
        return null;
    }

    /**
     * Never waits for the network: a local row is returned at once, with a background refresh when
     * its name or image is blank, and a miss returns null after starting a refresh.
     */
    public static Channelnfor getChannelInforNonBlocking(String channelId) {
        try {
            String cacheKey = normalizeChannelCacheKey(channelId);
            Map<String, Channelnfor> cache = OFFLINE_CHANNEL_INFO_CACHE.get();
            if (cache != null && cache.containsKey(cacheKey)) {
                return cache.get(cacheKey);
            }
            String normalizedChannelId = cacheKey.replace("public_", "");
            Channelnfor local = ChannelnfoDAO.findByCivetno(normalizedChannelId);
            if (local != null) {
                if (cache != null) {
                    cache.put(cacheKey, local);
                }
                if (!hasRenderableChannelInfo(local)) {
                    // The raw id is passed on, and it becomes the room id used later for the
                    // deferred queue and the row patch.
                    ensureChannelInforAsync(channelId, "non_blocking_incomplete_local");
                }
                return local;
            }
            ensureChannelInforAsync(channelId, "non_blocking_lookup");
        } catch (Exception exception) {
            LogSanitizer.logException(exception);
        }
        return null;
    }

    /**
     * Skips a blank key, a key whose fetched info is still waiting to be written, and a key
     * already being fetched, in that order. The fetch runs on the common pool without a DAO write;
     * the result is marked pending and then written, directly or through the deferred queue.
     */
    public static void ensureChannelInforAsync(String channelId, String trigger) {
        String cacheKey = normalizeChannelCacheKey(channelId);
        if (StringUtils.isBlank(cacheKey)) {
            logger.info("[CHANNEL_INFO_ASYNC] stage=skip roomId={} cacheKey={} trigger={} reason={}",
                    channelId, cacheKey, trigger, "blank_key");
            return;
        }
        if (CHANNEL_INFO_PENDING_PERSIST.containsKey(cacheKey)) {
            logger.info("[CHANNEL_INFO_ASYNC] stage=skip roomId={} cacheKey={} trigger={} reason={}",
                    channelId, cacheKey, trigger, "pending_persist");
            return;
        }
        // add returns false when another caller already claimed the key, so only one fetch per key
        // is running.
        if (!CHANNEL_INFO_REFRESH_IN_FLIGHT.add(cacheKey)) {
            logger.info("[CHANNEL_INFO_ASYNC] stage=skip roomId={} cacheKey={} trigger={} reason={}",
                    channelId, cacheKey, trigger, "in_flight");
            return;
        }
        logger.info("[CHANNEL_INFO_ASYNC] stage=start roomId={} cacheKey={} trigger={}",
                channelId, cacheKey, trigger);
        CompletableFuture.runAsync(() -> {
            try {
                String normalizedChannelId = cacheKey.replace("public_", "");
                Channelnfor refreshed = BelieveAPI.fetchChannelInforFreshNoPersist(normalizedChannelId);
                logger.info("[CHANNEL_INFO_ASYNC] stage=fetched roomId={} cacheKey={} trigger={} found={} civetNo={} name={} img={}",
                        channelId,
                        cacheKey,
                        trigger,
                        refreshed != null,
                        refreshed == null ? "" : refreshed.getCivetNo(),
                        refreshed == null ? "" : refreshed.getName(),
                        refreshed == null ? "" : refreshed.getImg());
                if (refreshed != null) {
                    Map<String, Channelnfor> cache = OFFLINE_CHANNEL_INFO_CACHE.get();
                    if (cache != null) {
                        cache.put(cacheKey, refreshed);
                    }
                    cachePendingChannelInfo(channelId, refreshed);
                    queueChannelInfoPersist(channelId, refreshed, trigger);
                }
            } catch (Exception ex) {
                logger.warn("[CHANNEL_INFO_ASYNC] stage=error roomId={} cacheKey={} trigger={}",
                        channelId, cacheKey, trigger, ex);
                LogSanitizer.logException(ex);
            } finally {
                // The claim is released even after a failure or an empty result, so a later call
                // can try again.
                CHANNEL_INFO_REFRESH_IN_FLIGHT.remove(cacheKey);
                logger.info("[CHANNEL_INFO_ASYNC] stage=done roomId={} cacheKey={} trigger={}",
                        channelId, cacheKey, trigger);
            }
        });
    }

    private static String normalizeChannelCacheKey(String channelId) {
        if (channelId == null) {
            return "";
        }
        String cached = CHANNEL_CACHE_KEYS.get(channelId);
        if (cached != null) {
            return cached;
        }
        int index = channelId.indexOf("@");
        String normalized = index > -1 ? channelId.substring(0, index) : channelId;
        normalized = normalized.toLowerCase(Locale.ROOT);
        // Once the memo holds 4096 ids it is emptied completely, and keys are recomputed on later
        // calls.
        if (CHANNEL_CACHE_KEYS.size() >= CHANNEL_CACHE_KEY_CACHE_LIMIT) {
            CHANNEL_CACHE_KEYS.clear();
        }
        String existing = CHANNEL_CACHE_KEYS.putIfAbsent(channelId, normalized);
        return existing == null ? normalized : existing;
    }

    /**
     * Info counts as renderable only when both name and image are non-blank; anything less
     * triggers a background refresh in the non-blocking lookup.
     */
    public static boolean hasRenderableChannelInfo(Channelnfor channelInfo) {
        return channelInfo != null
                && StringUtils.isNotBlank(channelInfo.getName())
                && StringUtils.isNotBlank(channelInfo.getImg());
    }

    /**
     * Lets other code read fetched info that has not been written yet, by normalized key.
     */
    public static Channelnfor peekPendingChannelInfo(String channelId) {
        return CHANNEL_INFO_PENDING_PERSIST.get(normalizeChannelCacheKey(channelId));
    }

    /**
     * Ignored for a blank key or null info; the value replaces any earlier pending value for the
     * key.
     */
    static void cachePendingChannelInfo(String channelId, Channelnfor channelInfo) {
        String cacheKey = normalizeChannelCacheKey(channelId);
        if (StringUtils.isBlank(cacheKey) || channelInfo == null) {
            return;
        }
        CHANNEL_INFO_PENDING_PERSIST.put(cacheKey, channelInfo);
    }

    /**
     * Uses the same normalization as cachePendingChannelInfo, so a raw room id clears the entry
     * that was stored under its channel id.
     */
    static void clearPendingChannelInfo(String channelId) {
        String cacheKey = normalizeChannelCacheKey(channelId);
        if (StringUtils.isBlank(cacheKey)) {
            return;
        }
        CHANNEL_INFO_PENDING_PERSIST.remove(cacheKey);
    }

    /**
     * Copies a non-blank name into the title and a non-blank avatar path into the image of every
     * matching row. The cached icon is dropped before the image changes so the old picture is not
     * shown, and only changed rows are updated and then synced together under the trigger's name.
     */
    private static void patchChannelAfterRefresh(String roomId, Channelnfor channelnfor, String trigger) {
        try {
            Set<String> changedRoomIds = new LinkedHashSet<>();
            List<ChatChannel> matchedRows = findChannelRowsForRefresh(roomId);
            logger.info("[CHANNEL_INFO_PATCH] stage=matched roomId={} trigger={} rows={} name={} img={}",
                    roomId,
                    trigger,
                    matchedRows.size(),
                    channelnfor == null ? "" : channelnfor.getName(),
                    channelnfor == null ? "" : channelnfor.getImg());
            for (ChatChannel chatChannel : matchedRows) {
                boolean changed = false;
                if (!StringUtils.isBlank(channelnfor.getName())
                        && !StringUtils.equals(chatChannel.getTitle(), channelnfor.getName())) {
                    chatChannel.setTitle(channelnfor.getName());
                    changed = true;
                }
                String channelImg = ContactsUtils.getComAvatarPath(channelnfor.getImg());
                if (!StringUtils.isBlank(channelImg)
                        && !StringUtils.equals(chatChannel.getImg(), channelImg)) {
                    BelieveManager.getSessionManager().removeCacheImgIconOnly(chatChannel.getId());
                    chatChannel.setImg(channelImg);
                    changed = true;
                }
                if (changed) {
                    logger.info("[CHANNEL_INFO_PATCH] stage=apply roomId={} trigger={} rowId={} title={} img={}",
                            roomId,
                            trigger,
                            chatChannel.getId(),
                            chatChannel.getTitle(),
                            chatChannel.getImg());
                    ChatChannelDAO.update(chatChannel);
                    changedRoomIds.add(chatChannel.getId());
                }
            }
            if (!changedRoomIds.isEmpty()) {
                ChatChannelUtils.syncChangedChannelsCoalesced(changedRoomIds, "channel_info_async_" + trigger);
            }
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    /**
     * Collects the row with the exact id, then every "channel" row whose normalized id equals the
     * normalized key ignoring case, skipping ids already collected. Each call scans all stored
     * rows.
     */
    private static List<ChatChannel> findChannelRowsForRefresh(String roomIdOrKey) throws Exception {
        List<ChatChannel> matches = new ArrayList<>();
        if (StringUtils.isBlank(roomIdOrKey)) {
            return matches;
        }
        ChatChannel exact = ChatChannelDAO.findById(roomIdOrKey);
        if (exact != null) {
            matches.add(exact);
        }
        String normalizedKey = normalizeChannelCacheKey(roomIdOrKey);
        if (StringUtils.isBlank(normalizedKey)) {
            return matches;
        }
        for (ChatChannel channel : ChatChannelDAO.findAll()) {
            if (channel == null || !"channel".equalsIgnoreCase(channel.getChatType())) {
                continue;
            }
            if (!normalizeChannelCacheKey(channel.getId()).equalsIgnoreCase(normalizedKey)) {
                continue;
            }
            if (matches.stream().noneMatch(existing -> existing.getId().equalsIgnoreCase(channel.getId()))) {
                matches.add(channel);
            }
        }
        return matches;
    }

    /**
     * While offline sync persistence is deferred, the write is queued by room id, replacing any
     * older one, and a retry is scheduled; otherwise it is written at once on the calling thread.
     */
    private static void queueChannelInfoPersist(String roomId, Channelnfor channelnfor, String trigger) {
        if (StringUtils.isBlank(roomId) || channelnfor == null) {
            return;
        }
        if (BelieveManager.getSessionManager().isOfflineSyncPersistenceDeferred()) {
            DEFERRED_CHANNEL_INFO_WRITES.put(roomId, channelnfor);
            logger.info("[CHANNEL_INFO_DEFERRED] stage=queued roomId={} trigger={} queueSize={}",
                    roomId,
                    trigger,
                    DEFERRED_CHANNEL_INFO_WRITES.size());
            scheduleDeferredChannelInfoFlushRetry("queued_" + trigger);
            return;
        }
        persistChannelInfo(roomId, channelnfor, trigger);
    }

    /**
     * Works on a snapshot, so entries added during the loop wait for the next flush. Each room is
     * claimed before its worker starts, and a worker that finds persistence busy again reschedules
     * and leaves its entry queued.
     */
    public static void flushDeferredChannelInfoRefreshesAsync() {
        if (DEFERRED_CHANNEL_INFO_WRITES.isEmpty()) {
            return;
        }
        if (BelieveManager.getSessionManager().isOfflineSyncPersistenceDeferred()) {
            logger.info("[CHANNEL_INFO_DEFERRED] stage=flush_skipped reason=busy queueSize={}",
                    DEFERRED_CHANNEL_INFO_WRITES.size());
            scheduleDeferredChannelInfoFlushRetry("busy");
            return;
        }
        Map<String, Channelnfor> pending = new java.util.HashMap<>(DEFERRED_CHANNEL_INFO_WRITES);
        logger.info("[CHANNEL_INFO_DEFERRED] stage=flush_start queueSize={}", pending.size());
        for (Map.Entry<String, Channelnfor> entry : pending.entrySet()) {
            String roomId = entry.getKey();
            Channelnfor channelnfor = entry.getValue();
            // Null values are dropped here so they are not retried forever.
            if (StringUtils.isBlank(roomId) || channelnfor == null) {
                DEFERRED_CHANNEL_INFO_WRITES.remove(roomId);
                continue;
            }
            if (!DEFERRED_CHANNEL_INFO_FLUSH_IN_FLIGHT.add(roomId)) {
                continue;
            }
            CompletableFuture.runAsync(() -> {
                try {
                    if (BelieveManager.getSessionManager().isOfflineSyncPersistenceDeferred()) {
                        scheduleDeferredChannelInfoFlushRetry("worker_busy");
                        return;
                    }
                    persistChannelInfo(roomId, channelnfor, "deferred_flush");
                    // The two-argument remove deletes the entry only if it still holds this info,
                    // so a newer write queued during the flush stays for the next round.
                    DEFERRED_CHANNEL_INFO_WRITES.remove(roomId, channelnfor);
                } catch (Exception ex) {
                    LogSanitizer.logException(ex);
                } finally {
                    DEFERRED_CHANNEL_INFO_FLUSH_IN_FLIGHT.remove(roomId);
                }
            });
        }
    }

    /**
     * Does nothing when the queue is empty or a retry is already waiting. The flag is cleared when
     * the task starts, so the flush it runs may schedule the next retry.
     */
    private static void scheduleDeferredChannelInfoFlushRetry(String reason) {
        if (DEFERRED_CHANNEL_INFO_WRITES.isEmpty()) {
            return;
        }
        if (!DEFERRED_CHANNEL_INFO_FLUSH_SCHEDULED.compareAndSet(false, true)) {
            return;
        }
        logger.info("[CHANNEL_INFO_DEFERRED] stage=retry_scheduled reason={} queueSize={} delayMs={}",
                reason,
                DEFERRED_CHANNEL_INFO_WRITES.size(),
                DEFERRED_CHANNEL_INFO_FLUSH_RETRY_MS);
        DEFERRED_CHANNEL_INFO_FLUSH_EXECUTOR.schedule(() -> {
            DEFERRED_CHANNEL_INFO_FLUSH_SCHEDULED.set(false);
            flushDeferredChannelInfoRefreshesAsync();
        }, DEFERRED_CHANNEL_INFO_FLUSH_RETRY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Upserts the info, then patches the matching rows. Failures are logged, not thrown, and the
     * pending entry is always cleared so later refreshes for the key are no longer skipped.
     */
    private static void persistChannelInfo(String roomId, Channelnfor channelnfor, String trigger) {
        try {
            logger.info("[CHANNEL_INFO_PERSIST] stage=upsert roomId={} trigger={} civetNo={} name={} img={}",
                    roomId,
                    trigger,
                    channelnfor == null ? "" : channelnfor.getCivetNo(),
                    channelnfor == null ? "" : channelnfor.getName(),
                    channelnfor == null ? "" : channelnfor.getImg());
            ChannelnfoDAO.upsert(channelnfor);
            patchChannelAfterRefresh(roomId, channelnfor, trigger);
        } catch (Exception ex) {
            logger.warn("[CHANNEL_INFO_PERSIST] stage=error roomId={} trigger={}",
                    roomId,
                    trigger,
                    ex);
            LogSanitizer.logException(ex);
        } finally {
            clearPendingChannelInfo(roomId);
        }
    }
}
