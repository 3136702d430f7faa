package com.zentaria.f914.util;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.dao.ChannelnfoDAO;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MUCBaseInforDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.ChatRoomController;
import com.zentaria.f914.messages.ChatRoomListController;
import com.zentaria.f914.messages.MergeForwardMessageSupport;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.MUCBaseInfor;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.VCardInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatChannelUtils {

    private static final Pattern CHANNEL_PREVIEW_H1_PATTERN =
            Pattern.compile("(?is)<h1\\b[^>]*>(.*?)</h1>");
    public static final Logger logger = LoggerFactory.getLogger (ChatChannelUtils.class);
    private static final ScheduledExecutorService CHANGED_CHANNELS_PATCH_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "changed-channels-patch");
                thread.setDaemon(true);
                return thread;
            });
    private static final Set<String> PENDING_COALESCED_ROOM_IDS = ConcurrentHashMap.newKeySet();
    private static final AtomicBoolean CHANGED_CHANNELS_PATCH_SCHEDULED = new AtomicBoolean(false);
    private static final long MUC_INFO_PATCH_DELAY_MS = 500L;
    private static final AtomicLong MUC_INFO_PATCH_ENQUEUED = new AtomicLong();
    private static final AtomicLong MUC_INFO_PATCH_APPLIED = new AtomicLong();
    private static final AtomicLong MUC_INFO_PATCH_MERGED = new AtomicLong();
    private static final Set<String> IMAGE_PREVIEW_LABELS = new HashSet<>(Arrays.asList(
            "[image]",
            "[圖片]",
            "[图档]",
            "[圖檔]",
            "[imagen]",
            "[hình ảnh]",
            "[画像]",
            "[ಚಿತ್ರ]",
            "[படம்]"
    ));
    private static final Set<String> DOCUMENT_PREVIEW_LABELS = new HashSet<>(Arrays.asList(
            "[document]",
            "[文檔]",
            "[文档]",
            "[documento]",
            "[tài liệu]",
            "[ドキュメント]",
            "[ದಾಖಲೆ]",
            "[ஆவணம்]"
    ));
    private static final Set<String> AUDIO_PREVIEW_LABELS = new HashSet<>(Arrays.asList(
            "[voice]",
            "[語音]",
            "[语音]",
            "[voz]",
            "[giọng nói]",
            "[音声]",
            "[ಧ್ವನಿ]",
            "[குரல்]"
    ));
    private static final Set<String> UNKNOWN_PREVIEW_LABELS = new HashSet<>(Arrays.asList(
            "unknown message",
            "[unknown message]",
            "unsupported content",
            "[unsupported content]",
            "[未知消息]",
            "未知消息"
    ));

    public static final class ChangedChannelsSnapshot {
        private final Set<String> requestedRoomIds;
        private final List<ChatChannel> channels;
        private final Set<String> missingRoomIds;

        private ChangedChannelsSnapshot(
                Set<String> requestedRoomIds,
                List<ChatChannel> channels,
                Set<String> missingRoomIds) {
            this.requestedRoomIds = requestedRoomIds;
            this.channels = channels;
            this.missingRoomIds = missingRoomIds;
        }
    }

    private static final Comparator<ChatChannel> CHANNEL_ORDER_COMPARATOR = (a, b) -> {
        boolean aPinned = a != null && a.isPinned();
        boolean bPinned = b != null && b.isPinned();
        if (aPinned != bPinned) {
            return aPinned ? -1 : 1;
        }
        if (aPinned) {
            Timestamp aPinnedAt = a == null ? null : a.getPinnedAt();
            Timestamp bPinnedAt = b == null ? null : b.getPinnedAt();
            Timestamp safeAPinnedAt = aPinnedAt == null ? new Timestamp(Long.MAX_VALUE) : aPinnedAt;
            Timestamp safeBPinnedAt = bPinnedAt == null ? new Timestamp(Long.MAX_VALUE) : bPinnedAt;
            int pinnedAtCompare = safeAPinnedAt.compareTo(safeBPinnedAt);
            if (pinnedAtCompare != 0) {
                return pinnedAtCompare;
            }
        }
        Timestamp aTime = (a == null || a.getTime() == null) ? new Timestamp(0L) : a.getTime();
        Timestamp bTime = (b == null || b.getTime() == null) ? new Timestamp(0L) : b.getTime();
        int timeCompare = bTime.compareTo(aTime);
        if (timeCompare != 0) {
            return timeCompare;
        }
        String aId = a == null ? "" : StringUtils.defaultString(a.getId());
        String bId = b == null ? "" : StringUtils.defaultString(b.getId());
        return String.CASE_INSENSITIVE_ORDER.compare(aId, bId);
    };

    private static boolean isNewGroupTitle(String title) {
        return GroupTitleUtils.isDefaultGroupTitle(title);
    }

    public static boolean isChannel(ChatChannel chatChannel) {
        if (chatChannel == null) {
            return false;
        }
        return isChannel(chatChannel.getId(), chatChannel.getChatType());
    }

    public static boolean isChannel(String roomId, String chatType) {
        if ("channel".equalsIgnoreCase(StringUtils.defaultString(chatType))) {
            return true;
        }
        return StringUtils.defaultString(roomId).startsWith("public_");
    }

    private static String getRemovedGroupTitle() {
        String text = BelieveManager.getI18nUtil().get("message.chatroomList.removedGroupTitle");
        if (StringUtils.isBlank(text)) {
            return "已被移出聊天室";
        }
        return text;
    }

    private static boolean shouldTreatAsRemovedGroupWithoutMucData(ChatChannel chatChannel, MUCBaseInfor mucBaseInfor, boolean hasMembers) {
        if (chatChannel == null) {
            return false;
        }
        return ("muc_kickParticipant".equals(chatChannel.getChatType()) || "muc_leaveRoom".equals(chatChannel.getChatType()))
                && mucBaseInfor == null
                && !hasMembers;
    }

    private static boolean shouldReplaceRemovedGroupTitle(String title) {
        if (StringUtils.isBlank(title)) {
            return true;
        }
        String normalized = title.trim();
        if (isNewGroupTitle(normalized)) {
            return true;
        }
        return normalized.contains("@conference.")
                || normalized.contains("_")
                || normalized.matches("(?i)^[a-z0-9]+(?:[-_][a-z0-9]+)+.*$")
                || normalized.matches("(?i)^[a-z0-9]{6,}@.+$");
    }

    private static boolean isSelfMessage(MessageBelieveModel message) {
        if (message == null) {
            return false;
        }
        String selfBareJid = StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid()).toLowerCase();
        String username = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).toLowerCase();
        String msgFrom = StringUtils.defaultString(message.getMsgfrom()).toLowerCase();
        return (!selfBareJid.isEmpty() && msgFrom.startsWith(selfBareJid))
                || (!username.isEmpty() && msgFrom.startsWith(username));
    }

    private static boolean isRemovalSignalMessage(MessageBelieveModel message) {
        if (message == null) {
            return false;
        }
        String body = StringUtils.defaultString(message.getBody());
        String msgType = StringUtils.defaultString(message.getMsgType());
        if (StringUtils.isBlank(body)) {
            return false;
        }
        if ("notify".equalsIgnoreCase(msgType)) {
            return hasRemovalSignalText(body);
        }
        return false;
    }

    private static boolean hasRemovalSignalText(String text) {
        String normalized = StringUtils.defaultString(text).trim();
        if (normalized.isEmpty()) {
            return false;
        }
        String lower = normalized.toLowerCase();
        return normalized.contains("离开聊天室")
                || normalized.contains("離開聊天室")
                || normalized.contains("移除聊天室")
                || normalized.contains("移出聊天室")
                || lower.contains("no longer in group")
                || lower.contains("left the chatroom")
                || lower.matches(".*removed\\s+.+\\s+from the chatroom.*");
    }

    private static boolean hasRemovedSignalInHistory(String roomId) {
        if (StringUtils.isBlank(roomId)) {
            return false;
        }
        try {
            List<MessageBelieveModel> latestMessages = MessageBelieveDAO.findByRoomId(roomId, 20);
            for (int i = latestMessages.size() - 1; i >= 0; i--) {
                MessageBelieveModel message = latestMessages.get(i);
                if (!isSelfMessage(message) && isRemovalSignalMessage(message)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.warn("hasRemovedSignalInHistory failed roomId={}", roomId, ex);
        }
        return false;
    }

    private static boolean hasRemovedSignalInPreview(ChatChannel chatChannel) {
        if (chatChannel == null) {
            return false;
        }
        return hasRemovalSignalText(chatChannel.getContent());
    }

    public static boolean shouldMarkAsRemoved(ChatChannel chatChannel) {
        if (chatChannel == null || !chatChannel.isGroup()) {
            return false;
        }
        try {
            String roomId = chatChannel.getId();
            MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
            List<MUCItemMember> members = MUCItemMemberDAO.findByRoomJid(roomId);
            boolean hasMembers = members != null && !members.isEmpty();
            boolean selfStillInGroup = false;
            if (hasMembers) {
                selfStillInGroup = MUCItemMemberDAO.findByRoomAndJid(roomId, BelieveManager.getSessionManager().getStrUserBareJid()).isPresent();
            }
            return (hasMembers && !selfStillInGroup)
                    || shouldTreatAsRemovedGroupWithoutMucData(chatChannel, mucBaseInfor, hasMembers)
                    || (!hasMembers && mucBaseInfor == null && hasRemovedSignalInHistory(roomId))
                    || "__REMOVED_GROUP__".equals(chatChannel.getImg());
        } catch (Exception ex) {
            logger.warn("shouldMarkAsRemoved failed roomId={}", chatChannel.getId(), ex);
            return "__REMOVED_GROUP__".equals(chatChannel.getImg());
        }
    }

    public static void normalizeChannelDisplay(ChatChannel chatChannel) throws Exception {
        normalizeGroupDisplay(chatChannel);
    }

    public static void prepareChannelForList(ChatChannel chatChannel) throws Exception {
        prepareChannelForListInternal(chatChannel, true);
    }

    public static void prepareChannelForListInitial(ChatChannel chatChannel) throws Exception {
        prepareChannelForListInternal(chatChannel, false);
    }

    private static void prepareChannelForListInternal(ChatChannel chatChannel, boolean reconcileState) throws Exception {
        if (chatChannel == null) {
            return;
        }
        if (reconcileState) {
            reconcileChannelState(chatChannel);
        }
        normalizeChannelRoomDisplay(chatChannel);
        normalizeGroupDisplay(chatChannel);
        hydrateDirectChatIdentityFromLocalCache(chatChannel);
        chatChannel.setStrTime(TimestampConverter.convert(chatChannel.getTime()));
        if ("channel".equalsIgnoreCase(chatChannel.getChatType())) {
            chatChannel.setContent(rebuildLocalizedListPreview(chatChannel));
        } else {
            chatChannel.setContent(normalizeListPreviewText(chatChannel.getChatType(), UnicodeUtils.decodeIfUnicode(chatChannel.getContent(), 1)));
        }
    }

    private static void normalizeChannelRoomDisplay(ChatChannel chatChannel) throws Exception {
        if (chatChannel == null || !"channel".equalsIgnoreCase(chatChannel.getChatType())) {
            return;
        }

        String roomId = StringUtils.defaultString(chatChannel.getId()).trim();
        if (roomId.isEmpty()) {
            return;
        }

        int atIndex = roomId.indexOf("@");
        String channelKey = atIndex >= 0 ? roomId.substring(0, atIndex) : roomId;
        channelKey = StringUtils.removeStartIgnoreCase(channelKey, "public_");
        if (channelKey.isEmpty()) {
            return;
        }

        Channelnfor channelnfor = ChannelnfoDAO.findByCivetno(channelKey.toLowerCase());
        Channelnfor pendingChannelInfo = null;
        if (channelnfor == null) {
            pendingChannelInfo = ChatRevChannel.peekPendingChannelInfo(roomId);
        }
        if (channelnfor == null && pendingChannelInfo != null) {
            logger.info("[CHANNEL_LIST_REFRESH] stage=pending_hit roomId={} channelKey={} pendingName={} pendingImg={} currentTitle={} currentImg={}",
                    roomId, channelKey, pendingChannelInfo.getName(), pendingChannelInfo.getImg(), chatChannel.getTitle(), chatChannel.getImg());
            channelnfor = pendingChannelInfo;
        }
        if (channelnfor == null) {
            logger.info("[CHANNEL_LIST_REFRESH] stage=local_miss roomId={} channelKey={} title={} img={}",
                    roomId, channelKey, chatChannel.getTitle(), chatChannel.getImg());
            ChatRevChannel.ensureChannelInforAsync(roomId, "prepareChannelForList");
            return;
        }
        boolean needsAsyncRefresh = !ChatRevChannel.hasRenderableChannelInfo(channelnfor)
                || isChannelDisplayPlaceholder(chatChannel, roomId);
        logger.info("[CHANNEL_LIST_REFRESH] stage=local_hit roomId={} channelKey={} dbName={} dbImg={} currentTitle={} currentImg={} needsAsyncRefresh={}",
                roomId, channelKey, channelnfor.getName(), channelnfor.getImg(), chatChannel.getTitle(), chatChannel.getImg(), needsAsyncRefresh);
        if (needsAsyncRefresh) {
            ChatRevChannel.ensureChannelInforAsync(roomId, "prepareChannelForList_incomplete");
        }

        boolean changed = false;
        if (StringUtils.isNotBlank(channelnfor.getName())
                && !StringUtils.equals(chatChannel.getTitle(), channelnfor.getName())) {
            chatChannel.setTitle(channelnfor.getName());
            changed = true;
        }

        // verify if local DB img needs to be used or keep existing chatChannel img
        String normalizedImg = ContactsUtils.getComAvatarPath(channelnfor.getImg());
        if (StringUtils.isNotBlank(normalizedImg)
                && !StringUtils.equals(chatChannel.getImg(), normalizedImg)) {
            BelieveManager.getSessionManager().removeCacheImgIconOnly(roomId);
            chatChannel.setImg(normalizedImg);
            changed = true;
        }
        if (changed) {
            logger.info("[CHANNEL_LIST_REFRESH] stage=apply_local roomId={} channelKey={} title={} img={}",
                    roomId, channelKey, chatChannel.getTitle(), chatChannel.getImg());
            ChatChannelDAO.updateCoalesced(chatChannel);
        }
    }

    private static boolean isChannelDisplayPlaceholder(ChatChannel chatChannel, String roomId) {
        if (chatChannel == null) {
            return false;
        }
        String normalizedTitle = StringUtils.trimToEmpty(chatChannel.getTitle());
        String normalizedRoomId = StringUtils.trimToEmpty(roomId);
        String bareRoom = jidRemoveSuffix(normalizedRoomId);
        String currentImg = StringUtils.trimToEmpty(chatChannel.getImg());
        String defaultAvatar = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getDefaultHeadICon());
        return StringUtils.isBlank(normalizedTitle)
                || normalizedTitle.equalsIgnoreCase(normalizedRoomId)
                || normalizedTitle.equalsIgnoreCase(bareRoom)
                || StringUtils.isBlank(currentImg)
                || currentImg.equalsIgnoreCase(defaultAvatar);
    }

    private static String jidRemoveSuffix(String jid) {
        if (jid == null) return null;
        String trimmed = jid.trim();
        if (trimmed.isEmpty()) return "";
        int atIndex = trimmed.indexOf('@');
        if (atIndex < 0) return trimmed;
        if (atIndex == 0) return "";
        return trimmed.substring(0, atIndex);
    }

    private static void hydrateDirectChatIdentityFromLocalCache(ChatChannel chatChannel) {
        if (chatChannel == null || chatChannel.isGroup()) {
            return;
        }
        String jid = chatChannel.getId();
        if (StringUtils.isBlank(jid) || jid.startsWith("public_") || jid.contains("@conference.")) {
            return;
        }
        boolean changed = false;
        String resolvedTitle = resolveDirectChatDisplayName(jid);
        if (shouldReplaceDirectChatTitle(chatChannel.getTitle(), jid, resolvedTitle)) {
            chatChannel.setTitle(resolvedTitle);
            changed = true;
        }
        String avatarPath = null;
        var cached = BelieveManager.getSessionManager().getBelieveInfo(jid);
        if (cached != null) {
            avatarPath = ContactsUtils.getComAvatarPath(JsonUtils.getString(cached, "HEAD"));
        }
        if (StringUtils.isBlank(avatarPath)) {
            try {
                com.zentaria.f914.models.VCardInfo vCardInfo = com.zentaria.f914.dao.VCardInfoDAO.findByJid(jid);
                if (vCardInfo != null) {
                    avatarPath = ContactsUtils.getComAvatarPath(vCardInfo.getHeadUrl());
                }
            } catch (Exception ex) {
                logger.debug("hydrateDirectChatAvatarFromLocalCache failed jid={}", jid, ex);
            }
        }
        if (StringUtils.isNotBlank(avatarPath) && !StringUtils.equals(chatChannel.getImg(), avatarPath)) {
            chatChannel.setImg(avatarPath);
            changed = true;
        }
        if (changed) {
            ChatChannelDAO.updateCoalesced(chatChannel);
        }
    }

    static boolean shouldReplaceDirectChatTitle(String currentTitle, String jid, String resolvedTitle) {
        if (StringUtils.isBlank(resolvedTitle)) {
            return false;
        }
        if (StringUtils.equals(currentTitle, resolvedTitle)) {
            return false;
        }
        if (StringUtils.isBlank(currentTitle)) {
            return true;
        }
        String normalizedCurrent = StringUtils.trimToEmpty(currentTitle);
        String normalizedJid = StringUtils.trimToEmpty(jid);
        String bareUser = StringCUtils.jidRemoveSuffix(normalizedJid);
        return normalizedCurrent.equalsIgnoreCase(normalizedJid)
                || normalizedCurrent.equalsIgnoreCase(MessageSenderResolver.extractDisplayFallback(normalizedJid))
                || normalizedCurrent.equalsIgnoreCase(bareUser);
    }

    static String resolveDirectChatDisplayName(String jid) {
        if (StringUtils.isBlank(jid)) {
            return "";
        }
        return ContactsUtils.resolvePreferredDisplayName(jid, MessageSenderResolver.extractDisplayFallback(jid));
    }

    private static String resolveDisplayNameFromJson(com.google.gson.JsonObject myInfo) {
        if (myInfo == null) {
            return "";
        }
        String nickname = com.zentaria.f914.util.JsonUtils.getString(myInfo, "NICKNAME");
        if (StringUtils.isNotBlank(nickname)) {
            return nickname.trim();
        }
        String fn = com.zentaria.f914.util.JsonUtils.getString(myInfo, "FN");
        if (StringUtils.isNotBlank(fn)) {
            return fn.trim();
        }
        return "";
    }

    private static String resolveDisplayNameFromRoster(com.zentaria.f914.models.CivetRosterItem rosterItem) {
        if (rosterItem == null) {
            return "";
        }
        if (StringUtils.isNotBlank(rosterItem.getFn())) {
            return rosterItem.getFn().trim();
        }
        if (StringUtils.isNotBlank(rosterItem.getRosternick())) {
            return rosterItem.getRosternick().trim();
        }
        if (StringUtils.isNotBlank(rosterItem.getVcardnick())) {
            return rosterItem.getVcardnick().trim();
        }
        if (StringUtils.isNotBlank(rosterItem.getCivetno())) {
            return rosterItem.getCivetno().trim();
        }
        return "";
    }

    private static String resolveDisplayNameFromVCard(com.zentaria.f914.models.VCardInfo vCardInfo) {
        if (vCardInfo == null) {
            return "";
        }
        if (StringUtils.isNotBlank(vCardInfo.getNickname())) {
            return vCardInfo.getNickname().trim();
        }
        if (StringUtils.isNotBlank(vCardInfo.getFirstname())) {
            return vCardInfo.getFirstname().trim();
        }
        return "";
    }

    public static String buildListPreview(ChatChannel chatChannel, MessageBelieveModel latestMessage) {
        if (latestMessage == null) {
            return "";
        }
        String msgType = StringUtils.defaultString(latestMessage.getMsgType()).trim().toLowerCase();
        if ("advertisement".equals(msgType)) {
            String preview = buildAdvertisementPreview(latestMessage.getFileTitle(), latestMessage.getBody());
            return prefixGroupSenderPreview(chatChannel, msgType, preview, latestMessage.getMsgfrom());
        }
        if ("theme".equals(msgType)) {
            String preview = buildAdvertisementPreview(latestMessage.getFileTitle(), latestMessage.getBody());
            return prefixGroupSenderPreview(chatChannel, msgType, preview, latestMessage.getMsgfrom());
        }
        if ("markdown".equals(msgType) || "channcel_notice".equals(msgType)) {
            String titledPreview = StringUtils.defaultString(latestMessage.getFileTitle()).trim();
            if (StringUtils.isNotBlank(titledPreview)) {
                return titledPreview;
            }
        }
        if ("voicecall".equals(msgType)) {
            String callLabel = BelieveManager.getI18nUtil().get("message.chatroomList.voiceCallMsg");
            if (StringUtils.isBlank(callLabel)) {
                callLabel = "[語音聊天]";
            }
            return prefixGroupSenderPreview(chatChannel, msgType, callLabel, latestMessage.getMsgfrom());
        }
        if (StringUtils.isNotBlank(latestMessage.getFileTitle())
                && !"[Audio]".equals(latestMessage.getFileTitle())
                && !isNotifyLikeChatType(msgType)
                && !Arrays.asList("image", "gif", "video", "audio", "map", "vcard", "chat", "groupchat", "channel", "reply", "html", "advertisement", "theme", "markdown", "channcel_notice", "voicecall").contains(msgType)
                && !isGifPreview(latestMessage.getFileTitle(), "")
                && !isImagePreview(latestMessage.getFileTitle(), "")
                && !isVideoPreview(latestMessage.getFileTitle(), "")) {
            String docLabel = BelieveManager.getI18nUtil().get("message.chatroomList.docMsg");
            if (StringUtils.isBlank(docLabel)) {
                docLabel = "[文檔]";
            }
            return prefixGroupSenderPreview(chatChannel, msgType, docLabel, latestMessage.getMsgfrom());
        }
        return buildListPreviewInternal(chatChannel, latestMessage.getBody(), latestMessage.getMsgType(), latestMessage.getFileTitle(), latestMessage.getMsgfrom());
    }

    public static String buildListPreview(ChatChannel chatChannel, String rawBody, String rawMsgType) {
        return buildListPreviewInternal(chatChannel, rawBody, rawMsgType, "", "");
    }

    public static String buildListPreview(ChatChannel chatChannel, String rawBody, String rawMsgType, String senderHint) {
        return buildListPreviewInternal(chatChannel, rawBody, rawMsgType, "", senderHint);
    }

    private static String buildListPreviewInternal(ChatChannel chatChannel, String rawBody, String rawMsgType, String fileTitle, String senderHint) {
        String body = UnicodeUtils.decodeIfUnicode(StringUtils.defaultString(rawBody), 1);
        String msgType = UnicodeUtils.decodeIfUnicode(StringUtils.defaultString(rawMsgType), 1).toLowerCase();
        boolean isChannel = chatChannel != null && "channel".equalsIgnoreCase(chatChannel.getChatType());
        if ("notify".equals(msgType) || isNotifyLikeChatType(msgType)) {
            return NotifyMessageLocalizer.localizeStoredNotifyContent(
                    isChannel ? "channel" : (chatChannel == null ? "" : chatChannel.getChatType()),
                    body,
                    senderHint
            );
        }
        String legacyNotifyText = NotifyMessageLocalizer.localizeLegacyNotifyBody(body, senderHint);
        if (legacyNotifyText != null) {
            return legacyNotifyText;
        }
        if (isChannel && ChatRevChannel.isMarkdownPayload(body)) {
            String titlePreview = ChatRevChannel.extractMarkdownTitle(body);
            if (StringUtils.isNotBlank(titlePreview)) {
                return titlePreview;
            }
            String markdownPreview = ChatRevChannel.extractMarkdownPreview(ChatRevChannel.decodeMarkdownBody(body));
            if (StringUtils.isNotBlank(markdownPreview)) {
                return markdownPreview;
            }
        }
        if (isChannel && ChatRevChannel.isChannelNoticePayload(body)) {
            com.zentaria.f914.models.Content content = ChatBelieve.getMsgContent(body);
            String titlePreview = content == null ? "" : StringUtils.defaultString(content.getTITLE()).trim();
            if (StringUtils.isNotBlank(titlePreview)) {
                return titlePreview;
            }
        }
        if ("advertisement".equals(msgType)
                || "theme".equals(msgType)
                || ChatRevChannel.isAdvertisementPayload(body)
                || ChatRevChannel.isThemePayload(body)) {
            String advertisementPreview = buildAdvertisementPreview(fileTitle, body);
            return prefixGroupSenderPreview(chatChannel, msgType, advertisementPreview, senderHint);
        }
        if (isVcardPreview(body, msgType)) {
            return prefixGroupSenderPreview(chatChannel, msgType, getVcardPreviewLabel(), senderHint);
        }
        if (MergeForwardMessageSupport.isMergeForwardBody(body) || "mergeforward".equalsIgnoreCase(msgType)) {
            return prefixGroupSenderPreview(
                    chatChannel,
                    msgType,
                    "[" + BelieveManager.getI18nUtil().get("message.mergeforward.record", "Chat Record") + "]",
                    senderHint
            );
        }
        String specialLabel = null;
        if (isGifPreview(body, msgType) || isGifPreview(fileTitle, "")) {
            specialLabel = BelieveManager.getI18nUtil().get("message.chatroomList.gifMsg");
            if (StringUtils.isBlank(specialLabel)) {
                specialLabel = "[GIF]";
            }
        } else if (isImagePreview(body, msgType) || isImagePreview(fileTitle, "")) {
            specialLabel = BelieveManager.getI18nUtil().get("message.chatroomList.imgMsg");
            if (StringUtils.isBlank(specialLabel)) {
                specialLabel = "[圖片]";
            }
        } else if (isVideoPreview(body, msgType) || isVideoPreview(fileTitle, "")) {
            specialLabel = BelieveManager.getI18nUtil().get("message.chatroomList.videoMsg");
            if (StringUtils.isBlank(specialLabel)) {
                specialLabel = "[影片]";
            }
        } else if (isAudioPreview(body, msgType) || isAudioPreview(fileTitle, "")) {
            specialLabel = BelieveManager.getI18nUtil().get("message.chatroomList.audioMsg");
            if (StringUtils.isBlank(specialLabel)) {
                specialLabel = "[語音]";
            }
        } else if ("voicecall".equals(msgType)) {
            specialLabel = BelieveManager.getI18nUtil().get("message.chatroomList.voiceCallMsg");
            if (StringUtils.isBlank(specialLabel)) {
                specialLabel = "[語音聊天]";
            }
        } else if (isMapPreview(body, msgType)) {
            String mapTitle = BelieveManager.getI18nUtil().get("map.title");
            if (StringUtils.isBlank(mapTitle)) {
                mapTitle = "Map";
            }
            specialLabel = "[" + mapTitle + "]";
        } else if (isShareLocationPreview(body, msgType)) {
            specialLabel = StringUtils.defaultString(
                    BelieveManager.getI18nUtil().get("message.chatroomList.shareLocationMsg")
            ).trim();
            if (StringUtils.isBlank(specialLabel)) {
                specialLabel = "[共享位置]";
            }
        } else if ("doc".equals(msgType) || "file".equals(msgType) || isDocumentPreview(body, msgType)) {
            specialLabel = BelieveManager.getI18nUtil().get("message.chatroomList.docMsg");
            if (StringUtils.isBlank(specialLabel)) {
                specialLabel = "[文檔]";
            }
        } else if (isVcardPreview(body, msgType)) {
            specialLabel = getVcardPreviewLabel();
        }
        if (specialLabel != null) {
            return prefixGroupSenderPreview(chatChannel, msgType, specialLabel, senderHint);
        }
        if (StringUtils.isNotBlank(fileTitle)
                && !"[Audio]".equals(fileTitle)
                && !Arrays.asList("chat", "groupchat", "channel", "reply", "html", "map", "voicecall").contains(msgType)) {
            String docLabel = BelieveManager.getI18nUtil().get("message.chatroomList.docMsg");
            if (StringUtils.isBlank(docLabel)) {
                docLabel = "[文檔]";
            }
            return prefixGroupSenderPreview(chatChannel, msgType, docLabel, senderHint);
        }
        if (isChannel && shouldUseChannelTitlePreview(body, msgType)) {
            String titlePreview = extractChannelTitlePreview(body);
            if (StringUtils.isNotBlank(titlePreview)) {
                return titlePreview;
            }
        }
        String preview = body
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)<cem>(.*?)</cem>", "[$1]");
        if (HtmlUtils.containsHtmlTags(preview)) {
            preview = stripHtmlToText(preview);
        }
        preview = StringEscapeUtils.unescapeHtml4(preview);
        preview = preview.replace('\u00A0', ' ');
        preview = preview.replaceAll("[ \\t\\x0B\\f\\r]+", " ");
        preview = preview.replaceAll("\\n{3,}", "\n\n").trim();
        if (StringUtils.isBlank(preview) && isTextLikePreviewMsgType(msgType)) {
            return prefixGroupSenderPreview(chatChannel, msgType, "", senderHint);
        }
        if (StringUtils.isBlank(preview) || isUnknownPreview(preview, msgType)) {
            return prefixGroupSenderPreview(chatChannel, msgType, getUnknownPreviewLabel(), senderHint);
        }
        return prefixGroupSenderPreview(chatChannel, msgType, normalizeListPreviewText(msgType, preview), senderHint);
    }

    private static String buildAdvertisementPreview(String fileTitle, String body) {
        String linkLabel = StringUtils.defaultString(BelieveManager.getI18nUtil().get("message.chatroomList.linkMsg")).trim();
        if (StringUtils.isBlank(linkLabel) || "message.chatroomList.linkMsg".equals(linkLabel)) {
            linkLabel = "[鏈接]";
        }
        String title = UnicodeUtils.decodeIfUnicode(StringUtils.defaultString(fileTitle).trim(), 1);
        if (StringUtils.isBlank(title)) {
            try {
                com.zentaria.f914.models.ChannelAdvertisementContent content =
                        com.zentaria.f914.chat.ChatRevChannel.ChannelAdvertisementContentParse(body);
                com.zentaria.f914.chat.ChatRevChannel.normalizeAdvertisementContent(content);
                title = content == null ? "" : StringUtils.defaultString(content.getTitle()).trim();
            } catch (Exception ex) {
                logger.debug("buildAdvertisementPreview parse failed", ex);
            }
        }
        if (StringUtils.isBlank(title)) {
            com.zentaria.f914.models.Content content = ChatBelieve.getMsgContent(body);
            title = content == null ? "" : StringUtils.defaultString(content.getTITLE()).trim();
        }
        title = UnicodeUtils.decodeIfUnicode(StringUtils.defaultString(title).trim(), 1);
        if (StringUtils.isBlank(title)) {
            return linkLabel;
        }
        return linkLabel + UnicodeUtils.truncateSafe(title, 42, "...");
    }

    public static String stripInlineMarkup(String content) {
        if (content == null) {
            return "";
        }
        return content
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)<cem>(.*?)</cem>", "[$1]");
    }

    public static String normalizeListPreviewText(String preview) {
        return normalizeListPreviewText("", preview);
    }

    public static String normalizeListPreviewText(String chatType, String preview) {
        String normalized = StringUtils.defaultString(preview).trim();
        if (isNotifyLikeChatType(chatType)) {
            return NotifyMessageLocalizer.localizeStoredNotifyContent(chatType, normalized);
        }
        String localizedNotifyPreview = NotifyMessageLocalizer.localizeStoredNotifyContent("", normalized);
        if (!StringUtils.equals(localizedNotifyPreview, normalized)) {
            return localizedNotifyPreview;
        }
        String legacyNotifyPreview = NotifyMessageLocalizer.localizeLegacyNotifyBody(normalized);
        if (StringUtils.isNotBlank(legacyNotifyPreview)) {
            return legacyNotifyPreview;
        }
        if (isVcardPreview(normalized, chatType)) {
            return getVcardPreviewLabel();
        }
        String localizedVcardTitle = StringUtils.defaultString(
                BelieveManager.getI18nUtil().get("message.vcard.title")
        ).trim();
        if (StringUtils.isNotBlank(localizedVcardTitle) && localizedVcardTitle.equalsIgnoreCase(normalized)) {
            return getVcardPreviewLabel();
        }
        if (StringUtils.equalsAnyIgnoreCase(
                normalized,
                "Contact Card",
                "聯絡人名片",
                "联系人名片"
        )) {
            return getVcardPreviewLabel();
        }
        if (isLocalizedVcardPreviewLabel(normalized)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.vcardMsg");
        }
        if (isLocalizedDocumentPreviewLabel(normalized)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.docMsg");
        }
        if (isLocalizedAudioPreviewLabel(normalized)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.audioMsg");
        }
        if (isLocalizedGifPreviewLabel(normalized)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.gifMsg");
        }
        if (isLocalizedImagePreviewLabel(normalized)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.imgMsg");
        }
        if (isVcardPreview(normalized, chatType)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.vcardMsg");
        }
        if (isGifPreview(normalized, chatType)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.gifMsg");
        }
        if (isImagePreview(normalized, "")) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.imgMsg");
        }
        if (isVideoPreview(normalized, "")) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.videoMsg");
        }
        if (isDocumentPreview(normalized, chatType)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.docMsg");
        }
        if (isAudioPreview(normalized, chatType)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.audioMsg");
        }
        if (isUnknownPreview(normalized, chatType)) {
            return getUnknownPreviewLabel();
        }
        return normalized;
    }

    private static boolean isVideoPreview(String body, String msgType) {
        String normalizedType = StringUtils.defaultString(msgType).trim();
        String normalizedBody = StringUtils.defaultString(body).trim();
        if ("video".equalsIgnoreCase(normalizedType)) {
            return true;
        }
        if (StringUtils.equalsAnyIgnoreCase(
                normalizedBody,
                BelieveManager.getI18nUtil().get("message.chatroomList.videoMsg"),
                "[Video]",
                "[影片]",
                "[视频]",
                "[動画]"
        )) {
            return true;
        }
        return normalizedBody.matches("(?i)^https?://.+\\.(mp4|webm|avi|mov|3gp|m4v)(\\?.*)?$")
                || normalizedBody.matches("(?i)^.+\\.(mp4|webm|avi|mov|3gp|m4v)$");
    }

    public static String formatGroupPreviewWithSender(String senderName, String previewText) {
        String normalizedSender = StringUtils.defaultString(senderName).trim();
        String normalizedPreview = StringUtils.defaultString(previewText).trim();
        if (normalizedPreview.isEmpty() || normalizedSender.isEmpty()) {
            return normalizedPreview;
        }
        if (normalizedPreview.startsWith(normalizedSender + ":")) {
            return normalizedPreview;
        }
        return normalizedSender + ":" + normalizedPreview;
    }

    private static String prefixGroupSenderPreview(ChatChannel chatChannel, String msgType, String previewText, String senderHint) {
        String normalizedPreview = StringUtils.defaultString(previewText).trim();
        if (chatChannel == null || !chatChannel.isGroup() || normalizedPreview.isEmpty()) {
            return normalizedPreview;
        }
        String normalizedMsgType = StringUtils.defaultString(msgType).trim().toLowerCase();
        if ("notify".equals(normalizedMsgType)
                || isNotifyLikeChatType(chatChannel.getChatType())
                || "muc_leaveRoom".equalsIgnoreCase(chatChannel.getChatType())
                || "muc_kickParticipant".equalsIgnoreCase(chatChannel.getChatType())) {
            return normalizedPreview;
        }
        String senderName = resolveGroupPreviewSenderName(chatChannel.getId(), senderHint);
        return formatGroupPreviewWithSender(senderName, normalizedPreview);
    }

    private static String resolveGroupPreviewSenderName(String roomId, String senderHint) {
        String normalizedSender = StringUtils.defaultString(senderHint).trim();
        if (normalizedSender.isEmpty()) {
            return "";
        }
        String selfBareJid = StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid()).trim();
        if (!selfBareJid.isEmpty()
                && (normalizedSender.equalsIgnoreCase(selfBareJid)
                || normalizedSender.startsWith(selfBareJid + "/"))) {
            String selfLabel = StringUtils.defaultString(
                    BelieveManager.getI18nUtil().get("font.more.myself")
            ).trim();
            if (StringUtils.isBlank(selfLabel)) {
                selfLabel = StringUtils.defaultString(
                        BelieveManager.getI18nUtil().get("message.self")
                ).trim();
            }
            return StringUtils.defaultIfBlank(selfLabel, "Me");
        }
        String bareSender = substringBeforeLastSlash(normalizedSender);
        if (StringUtils.isNotBlank(roomId) && StringUtils.isNotBlank(bareSender)) {
            try {
                MUCItemMember member = MUCItemMemberDAO.findByRoomAndJid(roomId, bareSender).orElse(null);
                String memberName = GroupTitleUtils.resolveDisplayName(member);
                if (StringUtils.isNotBlank(memberName)) {
                    return memberName;
                }
            } catch (Exception ex) {
                logger.debug("resolveGroupPreviewSenderName member lookup failed roomId={} sender={}", roomId, senderHint, ex);
            }
        }
        if (StringUtils.isNotBlank(bareSender)) {
            try {
                com.zentaria.f914.models.CivetRosterItem rosterItem =
                        BelieveManager.getSessionManager().getCivetRosterItem(JidCreate.bareFrom(bareSender));
                if (rosterItem != null && StringUtils.isNotBlank(rosterItem.getFn())) {
                    return rosterItem.getFn();
                }
            } catch (Exception ex) {
                logger.debug("resolveGroupPreviewSenderName roster lookup failed sender={}", senderHint, ex);
            }
            try {
                VCardInfo vCardInfo = VCardInfoDAO.findByJid(bareSender);
                if (vCardInfo != null && StringUtils.isNotBlank(vCardInfo.getFirstname())) {
                    return vCardInfo.getFirstname();
                }
            } catch (Exception ex) {
                logger.debug("resolveGroupPreviewSenderName vcard lookup failed sender={}", senderHint, ex);
            }
        }
        return MessageSenderResolver.extractDisplayFallback(normalizedSender);
    }

    private static String substringBeforeLastSlash(String value) {
        String normalized = StringUtils.defaultString(value).trim();
        int slash = normalized.lastIndexOf('/');
        if (slash <= 0) {
            return normalized;
        }
        return normalized.substring(0, slash);
    }

    private static boolean isNotifyLikeChatType(String chatType) {
        String normalized = StringUtils.defaultString(chatType).trim().toLowerCase();
        return "notify".equals(normalized)
                || "muc_addparticipant".equals(normalized)
                || "muc_leaveroom".equals(normalized)
                || "muc_kickparticipant".equals(normalized)
                || "muc_changesubject".equals(normalized)
                || "muc_changenickname".equals(normalized);
    }

    private static boolean isImagePreview(String body, String msgType) {
        String normalizedBody = StringUtils.defaultString(body).trim();
        String normalizedMsgType = StringUtils.defaultString(msgType).trim().toLowerCase();
        String contentType = ChatBelieve.resolveMessageContentType(body);
        if ("image".equals(normalizedMsgType) || "image".equals(contentType)) {
            return true;
        }
        return normalizedBody.matches("(?i)^https?://[^\\s]+\\.(png|jpg|jpeg|bmp|webp)(\\?.*)?$")
                || normalizedBody.matches("(?i)^.+\\.(png|jpg|jpeg|bmp|webp)$");
    }

    private static boolean isGifPreview(String body, String msgType) {
        String normalizedBody = StringUtils.defaultString(body).trim();
        String normalizedMsgType = StringUtils.defaultString(msgType).trim().toLowerCase();
        String contentType = ChatBelieve.resolveMessageContentType(body);
        if ("gif".equals(normalizedMsgType) || "gif".equals(contentType)) {
            return true;
        }
        return normalizedBody.matches("(?i)^https?://[^\\s]+\\.gif(\\?.*)?$")
                || normalizedBody.matches("(?i)^.+\\.gif$")
                || isLocalizedGifPreviewLabel(normalizedBody);
    }

    private static boolean isLocalizedGifPreviewLabel(String value) {
        String normalized = StringUtils.defaultString(value).trim();
        return StringUtils.equalsAnyIgnoreCase(
                normalized,
                BelieveManager.getI18nUtil().get("message.chatroomList.gifMsg"),
                "[GIF]",
                "[GIF贴图]",
                "[GIF貼圖]",
                "[動畫贴图]",
                "[動畫貼圖]"
        );
    }

    private static boolean isVcardPreview(String body, String msgType) {
        String normalizedBody = StringUtils.defaultString(body).trim();
        String normalizedMsgType = StringUtils.defaultString(msgType).trim().toLowerCase();
        String contentType = ChatBelieve.resolveMessageContentType(body);
        if ("vcard".equals(normalizedMsgType) || "vcard".equals(contentType)) {
            return true;
        }
        String localizedVcard = StringUtils.defaultString(getVcardPreviewLabel()).trim();
        String localizedVcardTitle = StringUtils.defaultString(BelieveManager.getI18nUtil().get("message.vcard.title")).trim();
        return isLocalizedVcardPreviewLabel(normalizedBody)
                || StringUtils.equalsIgnoreCase(normalizedBody, localizedVcard)
                || StringUtils.equalsIgnoreCase(normalizedBody, localizedVcardTitle);
    }

    private static boolean isLocalizedVcardPreviewLabel(String value) {
        String normalized = StringUtils.defaultString(value).trim();
        return StringUtils.equalsAnyIgnoreCase(
                normalized,
                BelieveManager.getI18nUtil().get("message.chatroomList.vcardMsg"),
                "[Contact Card]",
                "[聯絡人]",
                "[联系人]",
                "[聯絡人名片]",
                "[联系人名片]"
        );
    }

    private static boolean isDocumentPreview(String body) {
        return isDocumentPreview(body, "");
    }

    private static boolean isDocumentPreview(String body, String msgType) {
        String normalizedBody = StringUtils.defaultString(body).trim();
        String normalizedMsgType = StringUtils.defaultString(msgType).trim().toLowerCase();
        String contentType = ChatBelieve.resolveMessageContentType(body);
        if ("doc".equals(normalizedMsgType)
                || "sdoc".equals(normalizedMsgType)
                || "file".equals(normalizedMsgType)
                || "doc".equals(contentType)
                || "sdoc".equals(contentType)) {
            return true;
        }
        return normalizedBody.matches("(?i)^https?://[^\\s]+\\.(txt|doc|docx|pdf|ppt|pptx|xls|xlsx|txte|doce|docxe|pdfe|pptxe|ppte|xlse|xlsxe|zip|rar|7z|gz|tar|apk|exe|ipa)(\\?.*)?$")
                || (normalizedBody.startsWith("http") && normalizedBody.contains("/M00/"));
    }

    private static boolean isAudioPreview(String body, String msgType) {
        String normalizedMsgType = StringUtils.defaultString(msgType).trim().toLowerCase();
        String contentType = ChatBelieve.resolveMessageContentType(body);
        if ("audio".equals(normalizedMsgType) || "audio".equals(contentType)) {
            return true;
        }
        String normalizedBody = StringUtils.defaultString(body).trim();
        return normalizedBody.matches("(?i)^.+\\.(m4a|amr|mp3|wav)$")
                || (normalizedBody.startsWith("http") && normalizedBody.matches("(?i)^https?://.+\\.(m4a|amr|mp3|wav)(\\?.*)?$"));
    }

    private static boolean isMapPreview(String body, String msgType) {
        String normalizedMsgType = StringUtils.defaultString(msgType).trim().toLowerCase();
        if ("map".equals(normalizedMsgType)) {
            return true;
        }
        return MapContent.isMapLikePayload(body);
    }

    private static boolean isShareLocationPreview(String body, String msgType) {
        String normalizedMsgType = StringUtils.defaultString(msgType).trim().toLowerCase();
        if ("sharelocation".equals(normalizedMsgType)) {
            return true;
        }
        return ChatBelieve.hasMessageTypeTag(body, "sharelocation");
    }

    public static boolean isLikelyAudioLikeBody(String body) {
        return isAudioPreview(body, "");
    }

    private static boolean isLocalizedAudioPreviewLabel(String body) {
        return AUDIO_PREVIEW_LABELS.contains(StringUtils.defaultString(body).trim().toLowerCase());
    }

    private static boolean isLocalizedImagePreviewLabel(String body) {
        return IMAGE_PREVIEW_LABELS.contains(StringUtils.defaultString(body).trim().toLowerCase());
    }

    private static boolean isLocalizedDocumentPreviewLabel(String body) {
        return DOCUMENT_PREVIEW_LABELS.contains(StringUtils.defaultString(body).trim().toLowerCase());
    }

    private static boolean isUnknownPreview(String body, String msgType) {
        String normalizedMsgType = StringUtils.defaultString(msgType).trim().toLowerCase();
        if ("unknown".equals(normalizedMsgType)) {
            return true;
        }
        String normalizedBody = StringUtils.defaultString(body).trim().toLowerCase();
        if (normalizedBody.startsWith("public_icivet_")) {
            return true;
        }
        return UNKNOWN_PREVIEW_LABELS.contains(normalizedBody);
    }

    private static boolean isTextLikePreviewMsgType(String msgType) {
        String normalizedMsgType = StringUtils.defaultString(msgType).trim().toLowerCase();
        return Arrays.asList("chat", "groupchat", "channel", "html", "reply").contains(normalizedMsgType);
    }

    private static String getUnknownPreviewLabel() {
        return "[Unknown Message]";
    }

    private static String getVcardPreviewLabel() {
        String label = BelieveManager.getI18nUtil().get("message.chatroomList.vcardMsg");
        if (StringUtils.isBlank(label)) {
            label = BelieveManager.getI18nUtil().get("message.vcard.title");
        }
        if (StringUtils.isBlank(label)) {
            label = "Contact Card";
        }
        return label;
    }

    private static boolean shouldUseChannelTitlePreview(String body, String msgType) {
        if (StringUtils.isBlank(msgType) || isProtocolMsgType(msgType)) {
            return false;
        }
        return body.contains("<TYPE>announcement</TYPE>")
                || body.contains("&lt;TYPE&gt;announcement&lt;/TYPE&gt;")
                || body.contains("<TYPE>advertisement</TYPE>")
                || body.contains("&lt;TYPE&gt;advertisement&lt;/TYPE&gt;")
                || body.contains("<TYPE>theme</TYPE>")
                || body.contains("&lt;TYPE&gt;theme&lt;/TYPE&gt;")
                || HtmlUtils.containsHtmlTags(body);
    }

    private static String extractChannelTitlePreview(String body) {
        String normalizedBody = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(body));
        Matcher matcher = CHANNEL_PREVIEW_H1_PATTERN.matcher(normalizedBody);
        if (matcher.find()) {
            String title = stripHtmlToText(matcher.group(1));
            title = StringEscapeUtils.unescapeHtml4(title);
            title = UnicodeUtils.decodeIfUnicode(title, 1);
            return normalizeListPreviewText(title);
        }
        String plain = stripHtmlToText(normalizedBody);
        if (StringUtils.isBlank(plain)) {
            return "";
        }
        String[] lines = plain.split("\\R+");
        for (String line : lines) {
            String normalizedLine = normalizeListPreviewText(line);
            if (StringUtils.isNotBlank(normalizedLine)) {
                return normalizedLine;
            }
        }
        return "";
    }

    private static boolean isProtocolMsgType(String msgType) {
        String normalized = msgType.trim().toLowerCase();
        return "chat".equals(normalized)
                || "groupchat".equals(normalized)
                || "channel".equals(normalized)
                || "notify".equals(normalized);
    }

    public static boolean isStoredChannelHtmlMessage(String msgType, String body) {
        if (!"channel".equalsIgnoreCase(StringUtils.defaultString(msgType).trim())) {
            return false;
        }
        String normalizedBody = StringUtils.defaultString(body).trim();
        return normalizedBody.startsWith("<h1 style='font-size:")
                || normalizedBody.startsWith("<div style='font-family:");
    }

    public static boolean shouldRenderStoredChannelHtmlViaWebView(String body) {
        String normalizedBody = StringUtils.defaultString(body).trim().toLowerCase();
        if (normalizedBody.isEmpty()) {
            return false;
        }
        return normalizedBody.contains("<table")
                || normalizedBody.contains("</table>")
                || normalizedBody.contains("<img")
                || normalizedBody.contains("<a ");
    }

    public static String stripHtmlToPlain(String html) {
        return stripHtmlToText(html);
    }

    private static String stripHtmlToText(String html) {
        if (StringUtils.isBlank(html)) {
            return "";
        }
        return html
                .replaceAll("(?is)<script[^>]*>.*?</script>", "")
                .replaceAll("(?is)<style[^>]*>.*?</style>", "")
                .replaceAll("(?i)</p\\s*>", "\n")
                .replaceAll("(?i)</div\\s*>", "\n")
                .replaceAll("(?i)<li\\b[^>]*>", "- ")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?s)<[^>]+>", "")
                .trim();
    }

    private static void normalizeGroupDisplay(ChatChannel chatChannel) throws Exception {
        if (chatChannel == null || !chatChannel.isGroup()) {
            return;
        }
        String roomId = chatChannel.getId();
        MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
        List<MUCItemMember> members = MUCItemMemberDAO.findByRoomJid(roomId);
        boolean hasMembers = members != null && !members.isEmpty();
        boolean selfStillInGroup = false;
        if (hasMembers) {
            selfStillInGroup = MUCItemMemberDAO.findByRoomAndJid(roomId, BelieveManager.getSessionManager().getStrUserBareJid()).isPresent();
        }
        String originalTitle = chatChannel.getTitle();
        String normalizedTitle = originalTitle;
        String normalizedImg = chatChannel.getImg();
        if (mucBaseInfor != null && !StringUtils.isBlank(mucBaseInfor.getSubject()) && !isNewGroupTitle(mucBaseInfor.getSubject())) {
            normalizedTitle = GroupTitleUtils.appendMemberCount(
                    mucBaseInfor.getSubject(),
                    GroupTitleUtils.countDistinctMembers(members)
            );
        } else if (hasMembers) {
            String memberTitle = GroupTitleUtils.buildTitleFromMembers(members);
            if (!StringUtils.isBlank(memberTitle) && !isNewGroupTitle(memberTitle)) {
                normalizedTitle = memberTitle;
            }
        }
        boolean removedWithoutMucData = shouldTreatAsRemovedGroupWithoutMucData(chatChannel, mucBaseInfor, hasMembers);
        boolean removedByHistorySignal = !hasMembers && mucBaseInfor == null && hasRemovedSignalInHistory(roomId);
        boolean removedByPreviewSignal = !hasMembers && mucBaseInfor == null && hasRemovedSignalInPreview(chatChannel);
        if (hasMembers && !selfStillInGroup) {
            normalizedImg = "__REMOVED_GROUP__";
            if (shouldReplaceRemovedGroupTitle(normalizedTitle)) {
                normalizedTitle = getRemovedGroupTitle();
            }
        } else if (removedWithoutMucData || removedByHistorySignal || removedByPreviewSignal) {
            normalizedImg = "__REMOVED_GROUP__";
            if (shouldReplaceRemovedGroupTitle(normalizedTitle)) {
                normalizedTitle = getRemovedGroupTitle();
            }
        }
        boolean changed = !StringUtils.equals(originalTitle, normalizedTitle)
                || !StringUtils.equals(chatChannel.getImg(), normalizedImg);
        if (changed) {
            logger.warn("[GROUP_RENDER_TRACE] stage=normalize_group roomId={} oldTitle={} newTitle={} oldImg={} newImg={} hasMembers={} selfStillInGroup={} hasMucBase={} chatType={} removedByKickWithoutMucData={}",
                    roomId,
                    originalTitle,
                    normalizedTitle,
                    chatChannel.getImg(),
                    normalizedImg,
                    hasMembers,
                    selfStillInGroup,
                    mucBaseInfor != null,
                    chatChannel.getChatType(),
                    (removedWithoutMucData || removedByHistorySignal || removedByPreviewSignal));
            chatChannel.setTitle(normalizedTitle);
            chatChannel.setImg(normalizedImg);
            ChatChannelDAO.update(chatChannel);
        }
    }

    private static ObservableList<ChatChannel> modelChat = FXCollections.observableArrayList();
    private static ObservableList<ChatChannel> modelChannel = FXCollections.observableArrayList();
    public static ObservableList<ChatChannel> getModelChat() {
        return modelChat;
    }
    public static ObservableList<ChatChannel> peekModelChat() {
        return modelChat;
    }
    public static ObservableList<ChatChannel> getModelChannel() {
        return modelChannel;
    }
    public static ObservableList<ChatChannel> peekModelChannel() {
        return modelChannel;
    }

    public static void refreshCurrentModelsFromMessageDb() {
        try {
            Set<String> roomIds = new LinkedHashSet<>();

            for (ChatChannel channel : modelChat) {
                if (channel != null && StringUtils.isNotBlank(channel.getId())) {
                    roomIds.add(channel.getId());
                }
            }

            for (ChatChannel channel : modelChannel) {
                if (channel != null && StringUtils.isNotBlank(channel.getId())) {
                    roomIds.add(channel.getId());
                }
            }

            if (roomIds.isEmpty()) {
                return;
            }

            Set<String> changedRoomIds = new LinkedHashSet<>();
            for (String roomId : roomIds) {
                try {
                    ChatChannel chatChannel = ChatChannelDAO.findById(roomId);
                    if (chatChannel == null) {
                        continue;
                    }
                    if (reconcileChannelState(chatChannel)) {
                        changedRoomIds.add(roomId);
                    }
                } catch (Exception ex) {
                    logger.warn("refreshCurrentModelsFromMessageDb failed roomId={}", roomId, ex);
                }
            }

            if (!changedRoomIds.isEmpty()) {
                syncChangedChannels(changedRoomIds);
            }
        } catch (Exception ex) {
            logger.warn("refreshCurrentModelsFromMessageDb failed", ex);
        }
    }

    public static void setModelItems(List<ChatChannel> chatItems, List<ChatChannel> channelItems) {
        if (chatItems != null) {
            chatItems.sort(CHANNEL_ORDER_COMPARATOR);
        }
        if (channelItems != null) {
            channelItems.sort(CHANNEL_ORDER_COMPARATOR);
        }
        modelChat.setAll(chatItems);
        modelChannel.setAll(channelItems);
    }

    public static void mergeModelItems(List<ChatChannel> chatItems, List<ChatChannel> channelItems) {
        if (chatItems != null) {
            for (ChatChannel item : chatItems) {
                if (item == null) {
                    continue;
                }
                removeChannel(modelChannel, item.getId());
                upsertChannel(modelChat, item);
            }
        }
        if (channelItems != null) {
            for (ChatChannel item : channelItems) {
                if (item == null) {
                    continue;
                }
                removeChannel(modelChat, item.getId());
                upsertChannel(modelChannel, item);
            }
        }
    }

    public static void relocalizeCurrentListModels() {
        relocalizeChannelList(modelChat);
        relocalizeChannelList(modelChannel);
    }

    public static void refreshChannelInfoForLanguageChange() {
        Set<String> channelRoomIds = new LinkedHashSet<>();
        collectChannelRoomIds(modelChannel, channelRoomIds);
        collectChannelRoomIds(modelChat, channelRoomIds);

        for (String roomId : channelRoomIds) {
            ChatRevChannel.ensureChannelInforAsync(roomId, "language_change");
        }
    }

    private static void collectChannelRoomIds(List<ChatChannel> channels, Set<String> collector) {
        if (channels == null || collector == null) {
            return;
        }
        for (ChatChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            String roomId = StringUtils.defaultString(channel.getId()).trim();
            if (roomId.isEmpty()) {
                continue;
            }
            if (!isChannel(channel) && !roomId.toLowerCase(Locale.ROOT).startsWith("public_")) {
                continue;
            }
            collector.add(roomId);
        }
    }

    private static void relocalizeChannelList(List<ChatChannel> channels) {
        if (channels == null) {
            return;
        }
        for (int i = 0; i < channels.size(); i++) {
            ChatChannel channel = channels.get(i);
            if (channel == null) {
                continue;
            }
            channel.setContent(rebuildLocalizedListPreview(channel));
            channels.set(i, channel);
        }
    }

    private static String rebuildLocalizedListPreview(ChatChannel channel) {
        if (channel == null || StringUtils.isBlank(channel.getId())) {
            return "";
        }
        try {
            List<MessageBelieveModel> latestMessages = MessageBelieveDAO.findVisibleByRoomId(channel.getId(), 1);
            if (latestMessages != null && !latestMessages.isEmpty()) {
                MessageBelieveModel latestMessage = latestMessages.get(latestMessages.size() - 1);
                return ChatChannelUtils.buildListPreview(channel, latestMessage);
            }
        } catch (Exception ex) {
            logger.warn("rebuildLocalizedListPreview failed roomId={}", channel.getId(), ex);
        }
        return normalizeListPreviewText(channel.getChatType(), channel.getContent());
    }

    public static void clearChatList() {
        if (modelChat != null) {
            modelChat.clear();
        }
        if (modelChannel != null) {
            modelChannel.clear();
        }
    }

    private static boolean reconcileChannelState(ChatChannel chatChannel) {
        if (chatChannel == null || StringUtils.isBlank(chatChannel.getId())) {
            return false;
        }
        try {
            boolean changed = false;
            List<MessageBelieveModel> latestMessages = MessageBelieveDAO.findVisibleByRoomId(chatChannel.getId(), 1);
            if (latestMessages != null && !latestMessages.isEmpty()) {
                MessageBelieveModel latestMessage = latestMessages.get(latestMessages.size() - 1);
                Timestamp latestTime = latestMessage.getDate();
                String latestPreview = buildListPreview(chatChannel, latestMessage);
                if (latestTime != null && !latestTime.equals(chatChannel.getTime())) {
                    chatChannel.setTime(latestTime);
                    changed = true;
                }
                if (!StringUtils.equals(chatChannel.getContent(), latestPreview)) {
                    chatChannel.setContent(latestPreview);
                    changed = true;
                }
            }
            int actualUnreadCount = MessageBelieveDAO.countUnreadAfter(chatChannel.getId(), chatChannel.getLastReadAt());
            if (chatChannel.getUnreadCount() != actualUnreadCount) {
                chatChannel.setUnreadCount(actualUnreadCount);
                changed = true;
            }
            if (changed) {
                ChatChannelDAO.updateCoalesced(chatChannel);
            }
            return changed;
        } catch (Exception ex) {
            logger.warn("reconcileChannelState failed roomId={}", chatChannel.getId(), ex);
            return false;
        }
    }

    public static void syncRoomOrderFromMessageDb(String roomId) {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        try {
            ChatChannel chatChannel = ChatChannelDAO.findById(roomId);
            if (chatChannel == null) {
                return;
            }
            boolean changed = reconcileChannelState(chatChannel);
            if (changed || containsRoom(modelChat, roomId) || containsRoom(modelChannel, roomId)) {
                syncChangedChannels(Collections.singleton(roomId));
            }
        } catch (Exception ex) {
            logger.warn("syncRoomOrderFromMessageDb failed roomId={}", roomId, ex);
        }
    }

    private static boolean containsRoom(ObservableList<ChatChannel> targetList, String roomId) {
        if (targetList == null || StringUtils.isBlank(roomId)) {
            return false;
        }
        for (ChatChannel item : targetList) {
            if (item != null && roomId.equalsIgnoreCase(item.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the avatar and title shown in the chat list (and the open
     * conversation title) for a single contact.
     *
     * @param jid   the contact's JID
     * @param fresh the contact info, read for "HEAD", "NICKNAME" and "FN"
     */
    public static void refreshAvatarForJid(String jid, com.google.gson.JsonObject fresh) {
        try {
            String avatarPath = com.zentaria.f914.util.ContactsUtils.getComAvatarPath(
                    com.zentaria.f914.util.JsonUtils.getString(fresh, "HEAD"));
            javafx.scene.image.Image newImage = BelieveManager.getSessionManager()
                    .getCacheImageIcon(jid, avatarPath);
            String resolvedTitle = resolveDisplayNameFromJson(fresh);
            if (newImage == null && StringUtils.isBlank(resolvedTitle)) {
                return; // nothing to update
            }
            // Update matching entries in the chat list model
            for (int i = 0; i < modelChat.size(); i++) {
                ChatChannel ch = modelChat.get(i);
                if (!ch.isGroup() && jid.equalsIgnoreCase(ch.getId())) {
                    boolean changed = false;
                    if (newImage != null) {
                        ch.setImgAvatar(newImage);
                        ch.setImg(avatarPath);
                        changed = true;
                    }
                    if (shouldReplaceDirectChatTitle(ch.getTitle(), jid, resolvedTitle)) {
                        ch.setTitle(resolvedTitle);
                        changed = true;
                    }
                    if (changed) {
                        modelChat.set(i, ch); // trigger ListCell update
                    }
                    break;
                }
            }
            // Update the conversation title label if this chat is currently open
            com.zentaria.f914.messages.ChatRoomController openedRoom =
                    (com.zentaria.f914.messages.ChatRoomController)
                            BelieveManager.getChatManager().getChatRoom(jid);
            if (openedRoom != null && StringUtils.isNotBlank(resolvedTitle)) {
                openedRoom.updateTitle(resolvedTitle);
            }
            BelieveManager.getChatManager().getChatRooms().values()
                    .forEach(handler -> handler.refreshMessageAvatars());
        } catch (Exception ex) {
            LogSanitizer.logException (ex);
        }
    }

    /** Shows a contact's new name on its direct chat entry and its open room. */
    public static void refreshDisplayNameForJid(String jid, String name) {
        if (StringUtils.isAnyBlank(jid, name)) {
            return;
        }
        Platform.runLater(() -> {
            for (int i = 0; i < modelChat.size(); i++) {
                ChatChannel ch = modelChat.get(i);
                if (!ch.isGroup() && jid.equalsIgnoreCase(ch.getId()) && shouldReplaceDirectChatTitle(ch.getTitle(), jid, name)) {
                    ch.setTitle(name);
                    ChatChannelDAO.updateCoalesced(ch);
                    modelChat.set(i, ch);
                }
            }
            ChatRoomController openedRoom = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(jid);
            if (openedRoom != null) {
                openedRoom.updateTitle(name);
            }
        });
    }

    /**
     * Clears the removed-group mark of a room whose cached MUC info still lists this account and
     * rebuilds its title; true when the row changed.
     */
    public static boolean reconcileMucInfoGroupDisplay(String roomId, String trigger) {
        try {
            ChatChannel channel = ChatChannelDAO.findById(roomId);
            if (channel == null || !ChatHeadUtils.REMOVED_GROUP_IMAGE.equals(channel.getImg())
                    || MUCBaseInforDAO.findByRoomJid(roomId) == null
                    || MUCItemMemberDAO.findByRoomAndJid(roomId, BelieveManager.getSessionManager().getStrUserBareJid()).isEmpty()) {
                return false;
            }
            channel.setImg(ChatHeadUtils.getGroupHead(roomId));
            ChatChannelDAO.update(channel);
            normalizeGroupDisplay(channel);
            logger.info("[GROUP_RENDER_TRACE] stage=removed_mark_cleared roomId={} trigger={}", roomId, trigger);
            return true;
        } catch (Exception ex) {
            logger.warn("reconcileMucInfoGroupDisplay failed roomId={} trigger={}", roomId, trigger, ex);
            return false;
        }
    }

    public static void refreshCurrentUserAvatarViews() {
        try {
            String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
            if (StringUtils.isBlank(selfJid)) {
                return;
            }
            ContactItem myContactItem = com.zentaria.f914.util.ContactsUtils.getMyContactItem();
            String avatarPath = myContactItem == null ? null : myContactItem.getAvatarPath();
            Image selfImage = StringUtils.isBlank(avatarPath)
                    ? null
                    : BelieveManager.getSessionManager().getCacheImageIcon(selfJid, avatarPath);

            refreshDirectConversationAvatar(modelChat, selfJid, avatarPath, selfImage);
            refreshDirectConversationAvatar(modelChannel, selfJid, avatarPath, selfImage);
            refreshGroupConversationAvatars(modelChat);
            refreshGroupConversationAvatars(modelChannel);

            ChatRoomListController chatRoomListController =
                    (ChatRoomListController) BelieveManager.getChatManager().getChatList();
            if (chatRoomListController != null) {
                chatRoomListController.refreshListViews();
            }
            BelieveManager.getChatManager().getChatRooms().values()
                    .forEach(handler -> handler.refreshMessageAvatars());
        } catch (Exception ex) {
            logger.warn("refreshCurrentUserAvatarViews failed", ex);
        }
    }

    private static void refreshDirectConversationAvatar(ObservableList<ChatChannel> channels,
                                                        String selfJid,
                                                        String avatarPath,
                                                        Image selfImage) {
        if (channels == null || StringUtils.isBlank(selfJid)) {
            return;
        }
        for (int i = 0; i < channels.size(); i++) {
            ChatChannel channel = channels.get(i);
            if (channel == null || channel.isGroup() || !selfJid.equalsIgnoreCase(channel.getId())) {
                continue;
            }
            if (StringUtils.isNotBlank(avatarPath)) {
                channel.setImg(avatarPath);
            }
            if (selfImage != null) {
                channel.setImgAvatar(selfImage);
            }
            channels.set(i, channel);
        }
    }

    private static void refreshGroupConversationAvatars(ObservableList<ChatChannel> channels) {
        if (channels == null) {
            return;
        }
        for (int i = 0; i < channels.size(); i++) {
            ChatChannel channel = channels.get(i);
            if (channel == null || !channel.isGroup()) {
                continue;
            }
            AvatarDiskCacheManager.getInstance().invalidateCompositeGroupAvatar(channel.getId());
            Image refreshedAvatar = ChatHeadUtils.getChatHead(true, channel.getId(), channel.getImg());
            if (refreshedAvatar != null) {
                channel.setImgAvatar(refreshedAvatar);
                channels.set(i, channel);
            }
        }
    }

    public static void refreshIUnReadCount(boolean isHistory){
        int iChatUnreadMsgCount, iChannelUnreadMsgCount, iTotalUnreadMsgCount;
        try {
            iChatUnreadMsgCount = ChatChannelDAO.sumUnreadCountByType(false);
            iChannelUnreadMsgCount = ChatChannelDAO.sumUnreadCountByType(true);
            iTotalUnreadMsgCount = iChatUnreadMsgCount + iChannelUnreadMsgCount;
        } catch (Exception ex) {
            logger.warn("refreshIUnReadCount fallback to model counts", ex);
            iChatUnreadMsgCount = calcModelUnReadCount(modelChat);
            iChannelUnreadMsgCount = calcModelUnReadCount(modelChannel);
            iTotalUnreadMsgCount = iChatUnreadMsgCount + iChannelUnreadMsgCount;
        }
        BelieveManager.getSessionManager().setIChatUnreadMsgCount(iChatUnreadMsgCount);
        BelieveManager.getSessionManager().setIChannelUnreadMsgCount(iChannelUnreadMsgCount);
        BelieveManager.getSessionManager().setIUnreadMsgCount(iTotalUnreadMsgCount);
        BelieveManager.getSessionManager().setModelChat(modelChat);
        BelieveManager.getSessionManager().setModelChannel(modelChannel);
        MainWindowsController.setBadgeNum(BelieveManager.getSessionManager().getIUnreadMsgCount());
    }
    /**
     * Reloads the given rooms from the database and refreshes the corresponding chat-list items in place.
     * The refresh is applied on the JavaFX application thread.
     */
    public static void syncChangedChannels(Set<String> roomIds) {
        if (roomIds == null || roomIds.isEmpty()) {
            return;
        }
        try {
            ChangedChannelsSnapshot snapshot = prepareChangedChannelsSnapshot(roomIds);
            if (Platform.isFxApplicationThread()) {
                applyChangedChannelsSnapshot(snapshot);
            } else {
                Platform.runLater(() -> applyChangedChannelsSnapshot(snapshot));
            }
        } catch (Exception ex) {
            logger.error("syncChangedChannels failed", ex);
        }
    }

    public static void syncChangedChannelsCoalesced(Set<String> roomIds, String trigger) {
        if (roomIds == null || roomIds.isEmpty()) {
            return;
        }
        for (String roomId : roomIds) {
            if (StringUtils.isNotBlank(roomId)) {
                PENDING_COALESCED_ROOM_IDS.add(roomId);
            }
        }
        MUC_INFO_PATCH_ENQUEUED.addAndGet(roomIds.size());
        if (!CHANGED_CHANNELS_PATCH_SCHEDULED.compareAndSet(false, true)) {
            MUC_INFO_PATCH_MERGED.incrementAndGet();
            logger.debug("[MUC_INFO_PATCH] merge trigger={} pending={}", trigger, PENDING_COALESCED_ROOM_IDS.size());
            logMucInfoPatchStats("merge", trigger, roomIds.size(), PENDING_COALESCED_ROOM_IDS.size());
            return;
        }
        logger.info("[MUC_INFO_PATCH] scheduled trigger={} delayMs={} pending={}",
                trigger,
                MUC_INFO_PATCH_DELAY_MS,
                PENDING_COALESCED_ROOM_IDS.size());
        logMucInfoPatchStats("scheduled", trigger, roomIds.size(), PENDING_COALESCED_ROOM_IDS.size());
        CHANGED_CHANNELS_PATCH_EXECUTOR.schedule(
                ChatChannelUtils::flushCoalescedChangedChannels,
                MUC_INFO_PATCH_DELAY_MS,
                TimeUnit.MILLISECONDS
        );
    }

    private static void flushCoalescedChangedChannels() {
        Set<String> roomIds = new LinkedHashSet<>(PENDING_COALESCED_ROOM_IDS);
        PENDING_COALESCED_ROOM_IDS.removeAll(roomIds);
        CHANGED_CHANNELS_PATCH_SCHEDULED.set(false);
        if (roomIds.isEmpty()) {
            return;
        }
        try {
            ChangedChannelsSnapshot snapshot = prepareChangedChannelsSnapshot(roomIds);
            Platform.runLater(() -> {
                try {
                    MUC_INFO_PATCH_APPLIED.incrementAndGet();
                    logger.info("[MUC_INFO_PATCH] apply requested={} channels={} missing={}",
                            snapshot.requestedRoomIds.size(),
                            snapshot.channels.size(),
                            snapshot.missingRoomIds.size());
                    logMucInfoPatchStats("apply", "coalesced", snapshot.requestedRoomIds.size(), PENDING_COALESCED_ROOM_IDS.size());
                    applyChangedChannelsSnapshot(snapshot);
                } catch (Exception ex) {
                    logger.error("[MUC_INFO_PATCH] apply failed", ex);
                } finally {
                    if (!PENDING_COALESCED_ROOM_IDS.isEmpty()) {
                        syncChangedChannelsCoalesced(new LinkedHashSet<>(PENDING_COALESCED_ROOM_IDS), "coalesced_followup");
                    }
                }
            });
        } catch (Exception ex) {
            logger.error("[MUC_INFO_PATCH] prepare failed roomCount={}", roomIds.size(), ex);
            if (!PENDING_COALESCED_ROOM_IDS.isEmpty()) {
                syncChangedChannelsCoalesced(new LinkedHashSet<>(PENDING_COALESCED_ROOM_IDS), "coalesced_retry");
            }
        }
    }

    private static void logMucInfoPatchStats(String stage, String trigger, long batchRoomCount, long pendingRoomCount) {
        logger.info("[MUC_INFO_PATCH_STATS] stage={} trigger={} batchRoomCount={} pendingRoomCount={} enqueued={} applied={} merged={}",
                stage,
                trigger,
                batchRoomCount,
                pendingRoomCount,
                MUC_INFO_PATCH_ENQUEUED.get(),
                MUC_INFO_PATCH_APPLIED.get(),
                MUC_INFO_PATCH_MERGED.get());
    }

    public static ChangedChannelsSnapshot prepareChangedChannelsSnapshot(Set<String> roomIds) {
        Set<String> uniqueRoomIds = roomIds == null
                ? Collections.<String>emptySet()
                : new LinkedHashSet<>(roomIds);
        List<ChatChannel> preparedChannels = new ArrayList<>();
        Set<String> missingRoomIds = new LinkedHashSet<>();

        for (String roomId : uniqueRoomIds) {
            try {
                ChatChannel latest = ChatChannelDAO.findById(roomId);
                if (latest == null) {
                    missingRoomIds.add(roomId);
                    continue;
                }
                prepareChannelForList(latest);
                latest.setImgAvatar(ChatHeadUtils.getChatHead(latest.isGroup(), latest.getId(), latest.getImg()));
                if (latest.isGroup()) {
                    logger.warn("[GROUP_RENDER_TRACE] stage=sync_changed_channel roomId={} title={} img={} time={} unread={} content={}",
                            latest.getId(),
                            latest.getTitle(),
                            latest.getImg(),
                            latest.getTime(),
                            latest.getUnreadCount(),
                            latest.getContent());
                    if (isNewGroupTitle(latest.getTitle())) {
                        logger.warn("[GROUP_RENDER_NEWGROUP] stage=sync_changed_channel roomId={} title={} content={}",
                                latest.getId(),
                                latest.getTitle(),
                                latest.getContent());
                    }
                }
                preparedChannels.add(latest);
            } catch (Exception ex) {
                logger.error("prepareChangedChannelsSnapshot failed roomId={}", roomId, ex);
            }
        }

        return new ChangedChannelsSnapshot(uniqueRoomIds, preparedChannels, missingRoomIds);
    }

    public static void applyChangedChannelsSnapshot(ChangedChannelsSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        long start = System.currentTimeMillis();
        logger.info("[OFFLINE_UI_TRACE] stage=applyChangedChannelsSnapshot.start thread={} requested={} channels={} missing={} modelChatSize={} modelChannelSize={}",
                Thread.currentThread().getName(),
                snapshot.requestedRoomIds.size(),
                snapshot.channels.size(),
                snapshot.missingRoomIds.size(),
                modelChat == null ? -1 : modelChat.size(),
                modelChannel == null ? -1 : modelChannel.size());

        for (String roomId : snapshot.missingRoomIds) {
            removeChannel(modelChat, roomId);
            removeChannel(modelChannel, roomId);
        }

        for (ChatChannel latest : snapshot.channels) {
            ObservableList<ChatChannel> targetList = "channel".equals(latest.getChatType()) ? modelChannel : modelChat;
            ObservableList<ChatChannel> otherList = targetList == modelChat ? modelChannel : modelChat;
            removeChannel(otherList, latest.getId());
            upsertChannel(targetList, latest);

            ChatRoomController openedRoom = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(latest.getId());
            if (openedRoom != null && StringUtils.isNotBlank(latest.getTitle())) {
                openedRoom.updateTitle(latest.getTitle());
            }
        }

        for (String roomId : snapshot.requestedRoomIds) {
            boolean stillExists = false;
            for (ChatChannel latest : snapshot.channels) {
                if (roomId.equalsIgnoreCase(latest.getId())) {
                    stillExists = true;
                    break;
                }
            }
            if (!stillExists && !snapshot.missingRoomIds.contains(roomId)) {
                removeChannel(modelChat, roomId);
                removeChannel(modelChannel, roomId);
            }
        }

        refreshIUnReadCount(true);
        ChatRoomListController chatRoomListController =
                (ChatRoomListController) BelieveManager.getChatManager().getChatList();
        if (chatRoomListController != null) {
            chatRoomListController.setLocUnreadCount();
        }
        logger.info("[OFFLINE_UI_TRACE] stage=applyChangedChannelsSnapshot.done thread={} elapsed={}ms modelChatSize={} modelChannelSize={}",
                Thread.currentThread().getName(),
                System.currentTimeMillis() - start,
                modelChat == null ? -1 : modelChat.size(),
                modelChannel == null ? -1 : modelChannel.size());
    }

    private static void upsertChannel(ObservableList<ChatChannel> targetList, ChatChannel latest) {
        ChatChannel existing = null;
        int existingIndex = -1;
        for (int i = 0; i < targetList.size(); i++) {
            ChatChannel item = targetList.get(i);
            if (latest.getId().equalsIgnoreCase(item.getId())) {
                existing = item;
                existingIndex = i;
                break;
            }
        }

        if (latest.getImgAvatar() == null && existing != null && existing.getImgAvatar() != null) {
            latest.setImgAvatar(existing.getImgAvatar());
        }

        int insertIndex = findInsertIndex(targetList, latest, existingIndex);
        if (existingIndex >= 0) {
            if (shouldSkipChannelListRefresh(existing, latest) && existingIndex == insertIndex) {
                logger.info("[CHANNEL_LIST_REFRESH] stage=skip_noop roomId={} index={} title={} time={}",
                        latest.getId(),
                        existingIndex,
                        latest.getTitle(),
                        latest.getTime());
                return;
            }
            if (existingIndex == insertIndex) {
                targetList.set(existingIndex, latest);
                logger.info("[CHANNEL_LIST_REFRESH] stage=replace_in_place roomId={} index={} title={} time={}",
                        latest.getId(),
                        existingIndex,
                        latest.getTitle(),
                        latest.getTime());
                return;
            }
            targetList.remove(existingIndex);
        }
        insertIndex = findInsertIndex(targetList, latest);
        targetList.add(insertIndex, latest);
        logger.info("[CHANNEL_LIST_REFRESH] stage=move_or_insert roomId={} index={} title={} time={}",
                latest.getId(),
                insertIndex,
                latest.getTitle(),
                latest.getTime());
    }

    private static int findInsertIndex(ObservableList<ChatChannel> targetList, ChatChannel candidate) {
        return findInsertIndex(targetList, candidate, -1);
    }

    private static int findInsertIndex(ObservableList<ChatChannel> targetList, ChatChannel candidate, int skipIndex) {
        if (targetList.isEmpty()) {
            return 0;
        }

        if (candidate == null) {
            candidate = new ChatChannel("", "", "", "", new Timestamp(0L), false, "", 0, null);
        } else if (candidate.getTime() == null) {
            candidate = new ChatChannel(
                    StringUtils.defaultString(candidate.getId()),
                    StringUtils.defaultString(candidate.getChatType()),
                    StringUtils.defaultString(candidate.getTitle()),
                    StringUtils.defaultString(candidate.getContent()),
                    new Timestamp(0L),
                    candidate.isGroup(),
                    StringUtils.defaultString(candidate.getImg()),
                    candidate.getUnreadCount(),
                    candidate.getLastReadAt()
            );
        }

        for (int i = 0; i < targetList.size(); i++) {
            if (i == skipIndex) {
                continue;
            }
            ChatChannel current = targetList.get(i);
            if (compareChannelOrder(candidate, current) < 0) {
                return skipIndex >= 0 && i > skipIndex ? i - 1 : i;
            }
        }
        return skipIndex >= 0 ? targetList.size() - 1 : targetList.size();
    }

    private static int compareChannelOrder(ChatChannel left, ChatChannel right) {
        return CHANNEL_ORDER_COMPARATOR.compare(left, right);
    }

    static boolean shouldSkipChannelListRefresh(ChatChannel existing, ChatChannel latest) {
        if (existing == null || latest == null) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(existing.getId(), latest.getId())
                && StringUtils.equals(existing.getChatType(), latest.getChatType())
                && StringUtils.equals(existing.getTitle(), latest.getTitle())
                && StringUtils.equals(
                normalizeListPreviewText(existing.getChatType(), existing.getContent()),
                normalizeListPreviewText(latest.getChatType(), latest.getContent())
        )
                && java.util.Objects.equals(existing.getTime(), latest.getTime())
                && existing.getUnreadCount() == latest.getUnreadCount()
                && existing.isGroup() == latest.isGroup()
                && StringUtils.equals(existing.getImg(), latest.getImg())
                && existing.isPinned() == latest.isPinned()
                && java.util.Objects.equals(existing.getPinnedAt(), latest.getPinnedAt())
                && java.util.Objects.equals(existing.getNotificationEnabled(), latest.getNotificationEnabled());
    }

    private static void removeChannel(ObservableList<ChatChannel> targetList, String roomId) {
        for (int i = 0; i < targetList.size(); i++) {
            if (roomId.equalsIgnoreCase(targetList.get(i).getId())) {
                targetList.remove(i);
                return;
            }
        }
    }

    private static int calcModelUnReadCount(ObservableList<ChatChannel> modelCalc) {
        int iTotal = 0;
        if (modelCalc != null) {
            for (int i =0 ; i < modelCalc.size(); i ++){
                ChatChannel item = modelCalc.get(i);
                iTotal += item.getUnreadCount();
            }
        }
        return iTotal;
    }
}
