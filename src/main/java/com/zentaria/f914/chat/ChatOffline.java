package com.zentaria.f914.chat;

import com.zentaria.f914.IQ.OfflineMessageRequestCustomer;
import com.zentaria.f914.IQ.OfflineMessagesByDayRequest;
import com.zentaria.f914.IQ.OfflineMessagesByDayTimeRequest;
import com.zentaria.f914.IQ.OfflineMessagesByMsgIdRequest;
import com.zentaria.f914.IQ.OfflineXmlIQProvider;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.dao.OffMsgIdDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.ChatRoomListController;
import com.zentaria.f914.messages.services.ReplyContentService;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MySettingInfo;
import com.zentaria.f914.models.RevUser;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BelieveFeatureFlags;
import com.zentaria.f914.util.ChannelConversationRoutingPolicy;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.DeveloperOptionsSettings;
import com.zentaria.f914.util.LoadingDialog;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.NotificationSoundManager;
import com.zentaria.f914.util.NotificationThrottleManager;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SQLiteHelper;
import com.zentaria.f914.util.TimestampConverter;
import com.zentaria.f914.util.UnicodeUtils;
import com.zentaria.f914.util.XmppMessageParser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jxmpp.jid.BareJid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatOffline {
    private static final Logger logger = LoggerFactory.getLogger(ChatOffline.class);
    private static final long FIRST_WAVE_BUDGET_MS = 4_000L;
    private static final int OFFLINE_BATCH_SIZE = 50;
    private static final int OFFLINE_FIRST_WAVE_SMALL_BATCH_SIZE = 25;
    private static final int OFFLINE_FIRST_WAVE_SMALL_BATCH_COUNT = 2;
    private static final int FIRST_WAVE_PRIORITY_CHAT_LIMIT = 20;
    private static final int FIRST_WAVE_PRIORITY_CHANNEL_LIMIT = 20;
    private static final double OFFLINE_DIALOG_INIT_PROGRESS = 0.03;
    private static final double OFFLINE_DIALOG_BOOTSTRAP_PROGRESS = 0.08;
    private static final Pattern ROOM_ATTR_PATTERN = Pattern.compile(
            "(?:from|to)\\s*=\\s*['\\\"]([^'\\\"]+)['\\\"]",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ROOM_JID_PATTERN = Pattern.compile(
            "([a-z0-9_\\-.]+@(?:conference\\.)?ecomopenfire)",
            Pattern.CASE_INSENSITIVE);
    private static String msgTo = "to=\"" + BelieveManager.getSessionManager().getStrUserBareJid() + "/Desktop\"";
    private static String msgTo1 = "to=\"" + BelieveManager.getSessionManager().getStrUserBareJid() + "\"";
    private static String msgFrom = "from=\"" + BelieveManager.getSessionManager().getStrUserBareJid();
    public enum ChannelIngressDecision { ALLOW, DENY_NO_ACCESS, RETRY_LATER }

    /** generation is the ingress gate's generation when the decision was taken. */
    public record ChannelIngressEvaluation(ChannelIngressDecision decision, String routeJid, long generation) {
    }

    /** removable: the message was handled, so its server offline copy may be removed. */
    public record OfflineProcessingResult(ChatChannel chatChannel, boolean removable) {
    }

    /** Asks the channel ingress gate whether a message routed to roomId (or to its own route) may be stored. */
    public static ChannelIngressEvaluation evaluateChannelIngress(Message message, String roomId) {
        String routeJid = StringUtils.isNotBlank(roomId) ? roomId
                : ChannelConversationRoutingPolicy.resolveConversationJid(String.valueOf(message.getFrom()),
                        String.valueOf(message.getTo()), message.getBody());
        long generation = ChatBelieve.CHANNEL_INGRESS_GATE.generation();
        ChannelIngressDecision decision;
        try {
            decision = ChannelIngressDecision.valueOf(ChatBelieve.CHANNEL_INGRESS_GATE
                    .evaluate(BelieveManager.getSessionManager().getStrUserBareJid(), routeJid)
                    .get(30, java.util.concurrent.TimeUnit.SECONDS).name());
        } catch (Exception ex) {
            logger.warn("[CHANNEL_INGRESS] stage=evaluate_failed stanzaId={} roomId={}",
                    message.getStanzaId(), routeJid, ex);
            decision = ChannelIngressDecision.RETRY_LATER;
        }
        return new ChannelIngressEvaluation(decision, routeJid, generation);
    }

    /** For channel routes, false once a channel was invalidated or the gate cleared after the evaluation. */
    public static boolean isChannelIngressEvaluationCurrent(Message message, ChannelIngressEvaluation ingress) {
        return message != null && ingress != null
                && (!ChannelConversationRoutingPolicy.isPublicChannelJid(ingress.routeJid())
                || ingress.generation() == ChatBelieve.CHANNEL_INGRESS_GATE.generation());
    }

    /** The node of the message's server offline copy: the stored message id. */
    public static String extractOfflineRemoveNode(Message message) {
        return message == null ? null : StringUtils.trimToNull(message.getStanzaId());
    }

    public static boolean removeOfflineMessages(List<String> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return true;
        }
        try {
            OfflineMessageManager.getInstanceFor(BelieveManager.getConnection()).deleteMessages(new ArrayList<>(nodes));
            return true;
        } catch (Exception ex) {
            logger.warn("[OFFLINE_API] offline remove failed count={} error={}", nodes.size(), ex.getMessage());
            return false;
        }
    }

    /** Makes the next sync ignore the saved cursor, so messages deferred by channel ingress are fetched again. */
    public static void retainOfflineCursorForChannelIngressRetry() {
        DeveloperOptionsSettings.markXmppLegacyCursorReset(BelieveManager.getSessionManager().getUsername());
    }

    private static final class OfflineBatchResult {
        int totalItems;
        int loadedMessages;
        int duplicateMessages;
        int emptyBodyMessages;
        int recallMessages;
        int skippedWebrtcMessages;
        long changedChannelsUiElapsedMs;
        final Set<String> changedRoomIds = new LinkedHashSet<>();
        final Map<String, Timestamp> pendingReplyReadStates = new HashMap<>();
        final List<PendingPeerReceipt> pendingPeerReceipts = new ArrayList<>();
        final Set<String> failedMsgIds = new HashSet<>();
    }

    private static final class PendingPeerReceipt {
        private final String roomId;
        private final String readerJid;
        private final String targetMsgKey;
        private final Timestamp replyAt;
        private final String traceSource;

        private PendingPeerReceipt(String roomId, String readerJid, String targetMsgKey, Timestamp replyAt, String traceSource) {
            this.roomId = roomId;
            this.readerJid = readerJid;
            this.targetMsgKey = targetMsgKey;
            this.replyAt = replyAt;
            this.traceSource = traceSource;
        }
    }

    private static final class PendingRecall {
        private final String messageId;
        private final String roomId;
        private final String body;
        private final Timestamp recallAt;
        private final String traceSource;
        private final String senderJid;

        private PendingRecall(String messageId, String roomId, String body, Timestamp recallAt, String traceSource, String senderJid) {
            this.messageId = messageId;
            this.roomId = roomId;
            this.body = body;
            this.recallAt = recallAt;
            this.traceSource = traceSource;
            this.senderJid = senderJid;
        }
    }

    private static final class OfflineSafeParseResult {
        int totalItems;
        int duplicateMessages;
        int emptyBodyMessages;
        int recallMessages;
        int skippedWebrtcMessages;
        final List<OfflineSafeMessageEnvelope> readyMessages = new ArrayList<>();
        final List<PendingPeerReceipt> pendingPeerReceipts = new ArrayList<>();
        final List<PendingRecall> pendingRecalls = new ArrayList<>();
    }

    private static final class OfflineSyncRunState {
        private final Set<String> seenStableKeys = ConcurrentHashMap.newKeySet();
        private final OfflinePatchCoordinator patchCoordinator = new OfflinePatchCoordinator();
        private final Map<String, Timestamp> pendingReplyReadStates = new ConcurrentHashMap<>();
        private final Set<String> pendingChangedRoomIds = ConcurrentHashMap.newKeySet();
        private final Map<String, PendingRecall> pendingRecalls = new ConcurrentHashMap<>();

        boolean markSeen(String stableKey) {
            return StringUtils.isBlank(stableKey) || seenStableKeys.add(stableKey);
        }

        void mergePendingReplyReadStates(Map<String, Timestamp> roomReplyStates) {
            if (roomReplyStates == null || roomReplyStates.isEmpty()) {
                return;
            }
            for (Map.Entry<String, Timestamp> entry : roomReplyStates.entrySet()) {
                Timestamp candidate = entry.getValue();
                if (StringUtils.isBlank(entry.getKey()) || candidate == null) {
                    continue;
                }
                pendingReplyReadStates.merge(entry.getKey(), candidate,
                        (existing, incoming) -> existing.after(incoming) ? existing : incoming);
            }
        }

        Map<String, Timestamp> snapshotPendingReplyReadStates() {
            return new HashMap<>(pendingReplyReadStates);
        }

        void removePendingReplyReadStates(Set<String> roomIds) {
            if (roomIds == null || roomIds.isEmpty()) {
                return;
            }
            roomIds.forEach(pendingReplyReadStates::remove);
        }

        void mergeChangedRoomIds(Set<String> roomIds) {
            if (roomIds == null || roomIds.isEmpty()) {
                return;
            }
            pendingChangedRoomIds.addAll(roomIds);
        }

        void addPendingRecall(PendingRecall pendingRecall) {
            if (pendingRecall == null || StringUtils.isBlank(pendingRecall.messageId)) {
                return;
            }
            pendingRecalls.put(pendingRecall.messageId, pendingRecall);
        }

        List<PendingRecall> snapshotPendingRecalls() {
            return new ArrayList<>(pendingRecalls.values());
        }

        void removePendingRecall(String messageId) {
            if (StringUtils.isBlank(messageId)) {
                return;
            }
            pendingRecalls.remove(messageId);
        }

        Set<String> snapshotPendingChangedRoomIds() {
            return new LinkedHashSet<>(pendingChangedRoomIds);
        }
    }

    private static final class OfflinePatchCoordinator {
        private final Set<String> dirtyRoomIds = ConcurrentHashMap.newKeySet();
        private final AtomicBoolean scheduled = new AtomicBoolean(false);

        void requestPatch(Set<String> roomIds) {
            if (roomIds != null && !roomIds.isEmpty()) {
                dirtyRoomIds.addAll(roomIds);
            }
            schedule();
        }

        private void schedule() {
            if (!scheduled.compareAndSet(false, true)) {
                return;
            }
            Platform.runLater(() -> {
                try {
                    flush();
                } finally {
                    scheduled.set(false);
                    if (!dirtyRoomIds.isEmpty()) {
                        schedule();
                    }
                }
            });
        }

        private void flush() {
            Set<String> roomIds = new LinkedHashSet<>(dirtyRoomIds);
            dirtyRoomIds.removeAll(roomIds);
            if (roomIds.isEmpty()) {
                return;
            }
            try {
                ChatChannelUtils.syncChangedChannelsCoalesced(roomIds, "offline_patch");
                if (!BelieveManager.getChatManager().getChatRooms().isEmpty()) {
                    BelieveManager.getChatManager().reloadOpenRoomsHistory(roomIds);
                }
            } catch (Exception ex) {
                logger.error("offline patch flush failed rooms={}", roomIds.size(), ex);
            }
        }
    }
    /**
     * 從xml構建message,分發到chatModel,channelModel,groupModel
     * @param message 離線訊息
     * @param isHistory 是否為離線歷史模式
     * @return 離線處理後生成的本地訊息本體
     */
    public static ChatChannel offlineProcessing(Message message, boolean isHistory, boolean isReconnect) {
        return offlineProcessingWithOutcome(message, isHistory, isReconnect, null).chatChannel();
    }

    /** Like offlineProcessing; not removable when storing failed or the ingress evaluation went stale. */
    public static OfflineProcessingResult offlineProcessingWithOutcome(Message message, boolean isHistory,
                                                                       boolean isReconnect, ChannelIngressEvaluation ingress) {
        if (ingress != null && !isChannelIngressEvaluationCurrent(message, ingress)) {
            return new OfflineProcessingResult(null, false);
        }
        try {
            return new OfflineProcessingResult(processOfflineMessage(message, isHistory, isReconnect), true);
        } catch (Exception ex) {
            return new OfflineProcessingResult(null, false);
        }
    }

    private static ChatChannel processOfflineMessage(Message message, boolean isHistory, boolean isReconnect) throws Exception {
        try {
            long tOP = System.currentTimeMillis();
            if (ChatBelieve.isWebrtcMessage(message)) {
                logger.info("skip webrtc offline message stanzaId={} history={} reconnect={}",
                        message == null ? null : message.getStanzaId(), isHistory, isReconnect);
                return null;
            }
            if (ChatBelieve.isIgnorableSystemNotificationMessage(message)) {
                logger.info("skip system notification offline message stanzaId={} history={} reconnect={}",
                        message == null ? null : message.getStanzaId(), isHistory, isReconnect);
                return null;
            }
            if (isHistory && ChatBelieve.isReplySyncMessage(message, null)) {
                logger.debug("[REPLY_TRACE] stage=offline_history.defer_only stanzaId={} type={}",
                        message == null ? null : message.getStanzaId(),
                        message == null ? null : message.getType());
                return null;
            }
            if (ChatBelieve.handleReplySyncMessageIfNeeded(message)) {
                return null;
            }
            boolean isSentByMe = false;
            ChatChannel chatChannel = null;
            long tRevUser = System.currentTimeMillis();
            RevUser revUser = ChatRevUserInfor.getRevUserInfor(message, isHistory);
            long revUserElapsed = System.currentTimeMillis() - tRevUser;
            if (revUserElapsed > 50) logger.warn("[OFFLINE_PERF] op_getRevUser elapsed={}ms", revUserElapsed);
            BareJid bareJID = message.getFrom().asBareJid();
            if (ChatBelieve.shouldTreatAsGroupConversation(message)) {
                // 是否是我發的訊息
                isSentByMe = MessageOwnershipResolver.isSelfMessage(message, revUser,
                        BelieveManager.getSessionManager().getStrUserBareJid());
                long tRev = System.currentTimeMillis();
                // 處理群聊或房間聊天記錄,無論訊息是誰發的,這裡都接收處理
                chatChannel = ChatRevGroup.revGroupMsg(null, message, revUser, false);
                long revElapsed = System.currentTimeMillis() - tRev;
                if (revElapsed > 50) logger.warn("[OFFLINE_PERF] op_revGroup elapsed={}ms", revElapsed);
            } else if (Message.Type.chat == message.getType() || Message.Type.normal == message.getType()) {
                //單聊點對點聊天
                isSentByMe = MessageOwnershipResolver.isSelfMessage(message, revUser,
                        BelieveManager.getSessionManager().getStrUserBareJid());
                if (!isHistory) {
                    ChatRevUserInfor.transFromToMsg(message, revUser);
                }
                long tRev = System.currentTimeMillis();
                if (bareJID.asUnescapedString().startsWith("public_")) {
                    //前綴為public為公共訊息
                    chatChannel = ChatRevChannel.revChannel(null, message, revUser, false);
                    long revElapsed = System.currentTimeMillis() - tRev;
                    if (revElapsed > 50) logger.warn("[OFFLINE_PERF] op_revChannel elapsed={}ms", revElapsed);
                } else {
                    //一般的單聊
                    chatChannel = ChatRevChat.revMsg(null, message, revUser, isSentByMe, false, true);
                    long revElapsed = System.currentTimeMillis() - tRev;
                    if (revElapsed > 50) logger.warn("[OFFLINE_PERF] op_revChat elapsed={}ms", revElapsed);
                }
            }
            if (!isHistory || isReconnect) {
                ChatBelieve.updateChannelUI(chatChannel, isSentByMe, false);
                boolean suppressPopup = isHistory || isReconnect
                        || BelieveManager.getSessionManager().isOfflineHistorySyncRunning()
                        || BelieveManager.getSessionManager().isOfflinePatchSyncRunning();
                if (!suppressPopup) {
                    newMsgWinAlter(chatChannel, revUser, isSentByMe);
                } else if ((isHistory || isReconnect) && chatChannel != null && !isSentByMe) {
                    if (alterMsg(chatChannel)) {
                        NotificationThrottleManager.recordSyncMessage(chatChannel.getId());
                    }
                }
            }
            long totalOP = System.currentTimeMillis() - tOP;
            if (totalOP > 100) logger.warn("[OFFLINE_PERF] op_total elapsed={}ms type={} jid={}", totalOP, message.getType(), bareJID.asUnescapedString());
            return chatChannel;
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            throw ex;
        }
    }

    /**
     * 消息通知框
     * @param chatChannel 本地訊息本體
     * @param revUser 對方的User資訊
     * @param isSentByMe 是否為我發的訊息
     */
    public static void newMsgWinAlter(ChatChannel chatChannel,RevUser revUser,boolean isSentByMe) {
        if(chatChannel!=null && !isSentByMe){
            String strMsg = chatChannel.getContent();
            String strFrom = "";
            strFrom = chatChannel.getTitle();
            if(chatChannel.isGroup()){
                //群組添加昵稱
                strFrom+="."+revUser.getNickName();
            }
            //60為充滿2行后出現省略號的最長
            if (strMsg.codePointCount(0, strMsg.length()) > 60) {
                strMsg = UnicodeUtils.truncateSafe(strMsg, 59, "...");
            }
            // 解碼 Unicode（如 \uD83D\uDE00 或 \U0001F600）為實際 emoji
            String finalStrMsg = UnicodeUtils.decodeIfUnicode(strMsg, 1).replaceAll("<br/>","\n").replaceAll("<cem>(.*?)</cem>", "[$1]");
            String finalStrFrom = strFrom;
            String roomId = chatChannel.getId();
            String throttledMessage = NotificationThrottleManager.resolveLiveNotificationMessage(
                    roomId,
                    finalStrFrom,
                    finalStrMsg
            );
            if (StringUtils.isBlank(throttledMessage)) {
                return;
            }
            Platform.runLater(() -> {
                if (alterMsg(chatChannel)) {
                    NotificationSoundManager.playForChatChannel(chatChannel);
                    PromptBox.showNotification(finalStrFrom, throttledMessage, true, 300, 80, () -> {
                        //通知onclick事件
                        MainWindowsController.switchToMessages(roomId);
                    });
                }
            });
        }
    }

    private static void notifySyncDigestIfNeeded() {
        NotificationThrottleManager.SyncDigestSnapshot snapshot = NotificationThrottleManager.drainSyncDigestSnapshot();
        if (snapshot.isEmpty()) {
            return;
        }
        String title = BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle");
        String message = BelieveManager.getI18nUtil().get(
                "notification.sync.digest",
                snapshot.getMessageCount(),
                snapshot.getRoomCount()
        );
        if (StringUtils.isBlank(message)) {
            message = "Synced " + snapshot.getMessageCount() + " messages from " + snapshot.getRoomCount() + " chats";
        }
        PromptBox.showNotification(title, message, true, 320, 90);
    }

    public static boolean alterMsg(ChatChannel chatChannel) {
        if (chatChannel != null && !chatChannel.isNotificationEnabledByDefaultOn()) {
            return false;
        }
        MySettingInfo mySettingInfo = BelieveAPI.getMySettingCache();
        if(mySettingInfo==null){
            return true;
        }
        if(!Integer.valueOf(1).equals(mySettingInfo.getIsacceptmsg())){
            return false;
        }
        switch (chatChannel.getChatType()){
            case "chat":
                if(Integer.valueOf(1).equals(mySettingInfo.getIsAcceptChatNoti())){
                    return true;
                }else{
                    return false;
                }
            case "groupchat":
                if(Integer.valueOf(1).equals(mySettingInfo.getIsAcceptGroupNoti())){
                    return true;
                }else{
                    return false;
                }
            case "channel":
                if(Integer.valueOf(1).equals(mySettingInfo.getIsAcceptPublicNoti())){
                    return true;
                }else{
                    return false;
                }
        }
        return false;
    }

    /**
     * 離線處理總流程
     */

    public static void loadHistoryMsg(LoadingDialog lightDialog, MainWindowsController controller, int iDay, boolean isReconnect) {
        Thread t = new Thread(() -> {
            long totalStart = System.currentTimeMillis();
            String syncProfile = isReconnect ? "reconnect" : "startup";
            logger.info("[xmpp]離線消息同步執行緒啟動 profile={} days={} reconnect={} thread={}",
                    syncProfile,
                    iDay,
                    isReconnect,
                    Thread.currentThread().getName());
            logger.info("[OFFLINE_TOTAL] stage=start profile={} days={} reconnect={}", syncProfile, iDay, isReconnect);
            BelieveManager.getSessionManager().setOfflineHistorySyncRunning(true);
            runFxStage("offline.dialog.init", () -> {
                lightDialog.setMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history"));
                lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history.detail"));
                lightDialog.setProgress(OFFLINE_DIALOG_INIT_PROGRESS);
            });
            try {
                long syncStart = System.currentTimeMillis();
                if(getOfflineMsgDetail(lightDialog, iDay, isReconnect)) BelieveManager.getSessionManager().setLastGetOffTime(System.currentTimeMillis());
               long syncElapsed = System.currentTimeMillis() - syncStart;
               boolean keepDialogForBackgroundPatch = BelieveManager.getSessionManager().isOfflinePatchSyncRunning()
                       || BelieveManager.getSessionManager().getOfflinePatchPendingBatches() > 0;
               long finalUiElapsed = runFxStage("offline.final.uiRefresh", () -> {
                   ChatRoomListController chatRoomListController = (ChatRoomListController) BelieveManager.getChatManager().getChatList();
                   if (chatRoomListController != null) {
                       chatRoomListController.refreshListViews();
                   }
                   ChatChannelUtils.refreshIUnReadCount(true);
                   if (!keepDialogForBackgroundPatch && lightDialog.isShow()) {
                       lightDialog.setProgress(1);
                       lightDialog.close();
                   }
                });
                long totalElapsed = System.currentTimeMillis() - totalStart;
                recordSyncProfile(syncProfile, totalElapsed);
                logger.info("[xmpp]離線消息處理結束 profile={} elapsed={}ms thread={}",
                        syncProfile,
                        totalElapsed,
                        Thread.currentThread().getName());
                logger.info("[OFFLINE_TOTAL] stage=done profile={} days={} reconnect={} syncElapsed={}ms finalUiElapsed={}ms totalElapsed={}ms",
                        syncProfile,
                        iDay,
                        isReconnect,
                        syncElapsed,
                        finalUiElapsed,
                        totalElapsed);
                notifySyncDigestIfNeeded();
            }finally {
                BelieveManager.getSessionManager().setOfflineHistorySyncRunning(false);
                BelieveManager.getSessionManager().flushDeferredProfileWritesAsync();
                ChatRevChannel.flushDeferredChannelInfoRefreshesAsync();
                ChatRevGroup.retryPendingMucInfo();
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void recordSyncProfile(String syncProfile, long totalElapsed) {
        try {
            if ("startup".equals(syncProfile)) {
                if (BelieveManager.getSessionManager().getInitialOfflineSyncTotalMs() <= 0L) {
                    BelieveManager.getSessionManager().setInitialOfflineSyncTotalMs(totalElapsed);
                }
                logger.info("[OFFLINE_BASELINE] profile=startup totalElapsed={}ms", totalElapsed);
                return;
            }
            BelieveManager.getSessionManager().setLastReconnectOfflineSyncTotalMs(totalElapsed);
            long baseline = BelieveManager.getSessionManager().getInitialOfflineSyncTotalMs();
            if (baseline > 0L) {
                double ratio = (double) totalElapsed / baseline;
                logger.info("[OFFLINE_COMPARE] profile=reconnect reconnectElapsed={}ms startupBaseline={}ms ratio={}",
                        totalElapsed,
                        baseline,
                        String.format("%.2f", ratio));
            } else {
                logger.info("[OFFLINE_COMPARE] profile=reconnect reconnectElapsed={}ms startupBaseline=missing", totalElapsed);
            }
        } catch (Exception ex) {
            logger.warn("[OFFLINE_COMPARE] failed to record sync profile {}", syncProfile, ex);
        }
    }

    public static boolean getOfflineMsgDetail(LoadingDialog lightDialog, int iDay, boolean isReconnect) {
        return getOfflineMsgDetail(lightDialog, iDay, isReconnect, null);
    }

    /** since, when set, asks only for messages stored after it. */
    public static boolean getOfflineMsgDetail(LoadingDialog lightDialog, int iDay, boolean isReconnect, Timestamp since) {
        try {
            long overallStart = System.currentTimeMillis();
            logger.info("[OFFLINE_STAGE] stage=detail.start days={} reconnect={}", iDay, isReconnect);
            if(!BelieveManager.getSessionManager().isGetOffline()) {
                logger.info("[OFFLINE_STAGE] stage=detail.skip reason=getOfflineFalse elapsed={}ms", (System.currentTimeMillis() - overallStart));
                return true;
            }
            BelieveManager.getSessionManager().setGetOffline(false);
            // 並行查詢 msgId 列表 + 已處理 msgId
            long initStart = System.currentTimeMillis();
            java.util.concurrent.ExecutorService initExec = java.util.concurrent.Executors.newFixedThreadPool(2);
            java.util.concurrent.Future<IQ> msgIdFuture = initExec.submit(() -> since == null ? getOfflineMsgId(iDay) : getOfflineMsgId(iDay, since));
            java.util.concurrent.Future<java.util.Set<String>> recentFuture = initExec.submit(() -> {
                try { return OffMsgIdDAO.findMsgIdsWithinDays(iDay); }
                catch (Exception e1) { logger.error("findMsgIdsWithinDays failed: {}", e1.getMessage()); return new java.util.LinkedHashSet<>(); }
            });
            initExec.shutdown();
            IQ msgIdInfor = msgIdFuture.get(30, java.util.concurrent.TimeUnit.SECONDS);
            java.util.Set<String> recentMsgIds = recentFuture.get(5, java.util.concurrent.TimeUnit.SECONDS);
            long initElapsed = System.currentTimeMillis() - initStart;
            runFxStage("offline.detail.bootstrapProgress", () -> {
                lightDialog.setMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history"));
                lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history.detail"));
                lightDialog.setProgress(OFFLINE_DIALOG_BOOTSTRAP_PROGRESS);
            });
            if(msgIdInfor == null) {
                logger.info("[OFFLINE_STAGE] stage=detail.msgIds.empty initElapsed={}ms totalElapsed={}ms",
                        initElapsed,
                        (System.currentTimeMillis() - overallStart));
                return true;
            }
            OfflineMessageRequestCustomer offlineMessageRequestCustomer = (OfflineMessageRequestCustomer) msgIdInfor;
            List<OfflineMessageRequestCustomer.Item> items = offlineMessageRequestCustomer.getItems();
            if(items == null || items.isEmpty()) {
                logger.info("[OFFLINE_STAGE] stage=detail.msgIds.none totalOffline=0 initElapsed={}ms totalElapsed={}ms",
                        initElapsed,
                        (System.currentTimeMillis() - overallStart));
                return true;
            }

            // 註冊 IQ Provider
            ProviderManager.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineXmlIQProvider());

            // 過濾已處理的 msgId
            List<String> toFetch = new ArrayList<>();
            for (int i = items.size() - 1; i >= 0; i--) {
                String strMsgID = items.get(i).getMsgID();
                if (recentMsgIds != null && recentMsgIds.contains(strMsgID)) continue;
                toFetch.add(strMsgID);
            }
            logger.info("[OFFLINE_STAGE] stage=detail.bootstrap totalOffline={} alreadyProcessed={} toFetch={} initElapsed={}ms",
                    items.size(), recentMsgIds == null ? 0 : recentMsgIds.size(), toFetch.size(), initElapsed);
            if (toFetch.isEmpty()) {
                logger.info("[OFFLINE_TOTAL] stage=noop totalOffline={} alreadyProcessed={} toFetch=0 totalElapsed={}ms",
                        items.size(),
                        recentMsgIds == null ? 0 : recentMsgIds.size(),
                        (System.currentTimeMillis() - overallStart));
                return true;
            }

            List<List<String>> batches = buildOfflineBatches(toFetch);

            // 並行拉取離線批次（限制並行度）
            int parallelism = Math.min(6, batches.size());
            logger.info("[OFFLINE_STAGE] stage=detail.dispatch totalOffline={} needFetch={} batches={} parallelism={}",
                    items.size(), toFetch.size(), batches.size(), parallelism);
            java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newFixedThreadPool(parallelism);
            List<java.util.concurrent.Future<IQ>> fetchFutures = new ArrayList<>(batches.size());

            for (List<String> batch : batches) {
                fetchFutures.add(executor.submit(() -> {
                    OfflineMessagesByMsgIdRequest req = new OfflineMessagesByMsgIdRequest();
                    req.setStanzaId(UUID.randomUUID().toString());
                    req.addQueryDates(batch);
                    return BelieveManager.getConnection().sendIqRequestAndWaitForResponse(req);
                }));
            }
            executor.shutdown();

            OfflineSyncRunState runState = new OfflineSyncRunState();

            if (BelieveFeatureFlags.isOfflineSafePatchSyncEnabled()) {
                return processOfflineBatchesProgressive(lightDialog, isReconnect, items.size(), toFetch.size(),
                        fetchFutures, batches, initElapsed, overallStart);
            }

            // 順序處理每批結果
            int total = fetchFutures.size();
            List<String> processedIds = new ArrayList<>(toFetch.size());
            boolean incrementalUiRefresh = isReconnect || MainWindowsController.isChatListActive();
            int totalLoadedMessages = 0;
            int totalDuplicateMessages = 0;
            int totalEmptyBodyMessages = 0;
            int totalRecallMessages = 0;
            int totalSkippedWebrtcMessages = 0;
            long totalBatchFetchElapsed = 0L;
            long totalBatchProcessElapsed = 0L;
            long totalBatchUiElapsed = 0L;
            Set<String> changedRoomIds = new LinkedHashSet<>();
            // 整段離線處理期間啟用處理快取
            ChatPersist.beginOfflineProcessingCache();
            try {
                for (int fi = 0; fi < total; fi++) {
                    try {
                long batchFetchStart = System.currentTimeMillis();
                IQ msgInfor = fetchFutures.get(fi).get(30, java.util.concurrent.TimeUnit.SECONDS);
                long batchFetchElapsed = System.currentTimeMillis() - batchFetchStart;
                OfflineMessageRequestCustomer offlineMsg = (OfflineMessageRequestCustomer) msgInfor;
                long batchProcessStart = System.currentTimeMillis();
                // 每批一個交易：批內發生例外就 rollback，連同 offline msgId 記錄一起撤回，下次可重拉這批
                SQLiteHelper.beginBatch();
                ChatChannelDAO.beginBatchCache();
                MessageBelieveDAO.beginUnreadCountBatchCache();
                OfflineBatchResult batchResult;
                try {
                    batchResult = finishOffline(offlineMsg, isReconnect, incrementalUiRefresh, runState);
                    // A message that failed to store keeps its id unrecorded, so a later sync fetches it again.
                    OffMsgIdDAO.insertBatch(batches.get(fi).stream().filter(id -> !batchResult.failedMsgIds.contains(id)).toList());
                    SQLiteHelper.commitBatch();
                } catch (Exception batchEx) {
                    SQLiteHelper.rollbackBatch();
                    throw batchEx;
                } finally {
                    ChatChannelDAO.clearBatchCache();
                    MessageBelieveDAO.clearUnreadCountBatchCache();
                }
                long batchProcessElapsed = System.currentTimeMillis() - batchProcessStart;
                totalBatchFetchElapsed += batchFetchElapsed;
                totalBatchProcessElapsed += batchProcessElapsed;
                runState.mergePendingReplyReadStates(batchResult.pendingReplyReadStates);
                processedIds.addAll(batches.get(fi));
                changedRoomIds.addAll(batchResult.changedRoomIds);
                totalLoadedMessages += batchResult.loadedMessages;
                totalDuplicateMessages += batchResult.duplicateMessages;
                totalEmptyBodyMessages += batchResult.emptyBodyMessages;
                totalRecallMessages += batchResult.recallMessages;
                totalSkippedWebrtcMessages += batchResult.skippedWebrtcMessages;
                logger.info("[OFFLINE_BATCH] index={}/{} requestedIds={} xmlItems={} loaded={} duplicate={} emptyBody={} recall={} skippedWebrtc={} changedRooms={} fetchElapsed={}ms processElapsed={}ms changedChannelsUiElapsed={}ms",
                        fi + 1,
                        total,
                        batches.get(fi).size(),
                        batchResult.totalItems,
                        batchResult.loadedMessages,
                        batchResult.duplicateMessages,
                        batchResult.emptyBodyMessages,
                        batchResult.recallMessages,
                        batchResult.skippedWebrtcMessages,
                        batchResult.changedRoomIds.size(),
                        batchFetchElapsed,
                        batchProcessElapsed,
                batchResult.changedChannelsUiElapsedMs);
                    } catch (Exception e) {
                        logger.error("fetch offline msg failed at batch {}: {}", fi, e.getMessage(), e);
                    }
                    // 更新進度
                    double p = mapOfflineBatchProgress(fi + 1, total);
                    int doneBatches = fi + 1;
                    int totalBatches = total;
                    long batchUiElapsed = runFxStage("offline.batch.uiRefresh#" + doneBatches, () -> {
                        lightDialog.setMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history"));
                        lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history.progress", doneBatches, totalBatches));
                        lightDialog.setProgress(p);
                        if (incrementalUiRefresh) {
                            ChatChannelUtils.refreshIUnReadCount(true);
                        }
                    });
                    totalBatchUiElapsed += batchUiElapsed;
                }
            } finally {
                ChatPersist.clearOfflineProcessingCache();
            }
            applyPendingRecalls(runState, changedRoomIds, "detail.done", true);
            Set<String> replySyncedRoomIds = applyDeferredReplyReadStates(runState, changedRoomIds, "detail.done");
            if (!replySyncedRoomIds.isEmpty()) {
                runState.patchCoordinator.requestPatch(replySyncedRoomIds);
            }
            logger.info("[OFFLINE_TOTAL] stage=detail.done totalOffline={} needFetch={} loaded={} duplicate={} emptyBody={} recall={} skippedWebrtc={} processedIds={} initElapsed={}ms batchFetchElapsed={}ms batchProcessElapsed={}ms batchUiElapsed={}ms totalElapsed={}ms",
                    items.size(),
                    toFetch.size(),
                    totalLoadedMessages,
                    totalDuplicateMessages,
                    totalEmptyBodyMessages,
                    totalRecallMessages,
                    totalSkippedWebrtcMessages,
                    processedIds.size(),
                    initElapsed,
                    totalBatchFetchElapsed,
                    totalBatchProcessElapsed,
                    totalBatchUiElapsed,
                    (System.currentTimeMillis() - overallStart));

            // 批次結束後重新載入已開啟且有異動房間的歷史
            if (!changedRoomIds.isEmpty() && !BelieveManager.getChatManager().getChatRooms().isEmpty()) {
                BelieveManager.getChatManager().reloadOpenRoomsHistory(changedRoomIds);
            }
            return true;
        } catch (Exception e) {
            LogSanitizer.logException(e);
            return false;
        }
    }

    private static List<List<String>> buildOfflineBatches(List<String> toFetch) {
        List<List<String>> batches = new ArrayList<>();
        if (toFetch == null || toFetch.isEmpty()) {
            return batches;
        }
        int index = 0;
        int firstWaveSmallCount = 0;
        while (index < toFetch.size()) {
            int batchSize = OFFLINE_BATCH_SIZE;
            if (firstWaveSmallCount < OFFLINE_FIRST_WAVE_SMALL_BATCH_COUNT) {
                batchSize = Math.min(OFFLINE_FIRST_WAVE_SMALL_BATCH_SIZE, OFFLINE_BATCH_SIZE);
                firstWaveSmallCount++;
            }
            int nextIndex = Math.min(index + batchSize, toFetch.size());
            batches.add(new ArrayList<>(toFetch.subList(index, nextIndex)));
            index = nextIndex;
        }
        logger.info("[OFFLINE_STAGE] stage=detail.batchProfile firstWaveSmallBatchSize={} firstWaveSmallBatchCount={} normalBatchSize={} builtBatches={}",
                OFFLINE_FIRST_WAVE_SMALL_BATCH_SIZE,
                OFFLINE_FIRST_WAVE_SMALL_BATCH_COUNT,
                OFFLINE_BATCH_SIZE,
                batches.size());
        return batches;
    }

    //向伺服器請求最近N天的離線訊息msgId
    public static IQ getOfflineMsgId(int iDay) {
        try {
            UUID uuid = UUID.randomUUID();
            OfflineMessagesByDayRequest offlineMessagesIQ = new OfflineMessagesByDayRequest();
            offlineMessagesIQ.setStanzaId(""+uuid);
            List<String> dates =  TimestampConverter.getLastNDays(iDay);
            offlineMessagesIQ.addQueryDates(dates);
            logger.info("offlineMessagesIQ:{}",offlineMessagesIQ.toXML());
            //註冊消息自定義解析方法
            ProviderManager.addIQProvider("offline","http://jabber.org/protocol/offline",new OfflineXmlIQProvider());
            return BelieveManager.getConnection().sendIqRequestAndWaitForResponse(offlineMessagesIQ);
        }catch(Exception ex){
            logger.warn("[OFFLINE_PERF] getOfflineMsgId failed: {}", ex.getMessage());
            return null;
        }
    }

    public static IQ getOfflineMsgId(int iDay, Timestamp since) {
        try {
            OfflineMessagesByDayTimeRequest request = new OfflineMessagesByDayTimeRequest();
            request.setStanzaId(UUID.randomUUID().toString());
            for (String date : TimestampConverter.getLastNDays(iDay)) {
                request.addQueryDate(date, since.getTime());
            }
            ProviderManager.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineXmlIQProvider());
            return BelieveManager.getConnection().sendIqRequestAndWaitForResponse(request);
        } catch (Exception ex) {
            logger.warn("[OFFLINE_PERF] getOfflineMsgId since={} failed: {}", since, ex.getMessage());
            return null;
        }
    }

    private static boolean processOfflineBatchesProgressive(LoadingDialog lightDialog,
                                                            boolean isReconnect,
                                                            int totalOffline,
                                                            int needFetch,
                                                            List<java.util.concurrent.Future<IQ>> fetchFutures,
                                                            List<List<String>> batches,
                                                            long initElapsed,
                                                            long overallStart) {
        OfflineSyncRunState runState = new OfflineSyncRunState();
        long deadline = System.currentTimeMillis() + FIRST_WAVE_BUDGET_MS;
        long firstWaveLockMarker = SQLiteHelper.captureWriteLockWaitMarker();
        int totalBatches = fetchFutures.size();
        int processedBatches = 0;
        boolean[] batchConsumed = new boolean[totalBatches];
        Set<String> firstWavePriorityRoomAliases = loadFirstWavePriorityRoomAliases();
        Map<Integer, Boolean> batchPriorityCache = new HashMap<>();
        int prioritizedBatches = 0;
        int outOfOrderPicks = 0;
        BelieveManager.getSessionManager().setOfflinePatchSyncRunning(false);
        BelieveManager.getSessionManager().setOfflinePatchPendingBatches(0);

        ChatPersist.beginOfflineProcessingCache();
        try {
            while (processedBatches < totalBatches) {
                long remainingBudgetMs = deadline - System.currentTimeMillis();
                if (remainingBudgetMs <= 0L) {
                    break;
                }
                int batchIndex = -1;
                try {
                    int expectedNextIndex = firstUnconsumedBatchIndex(batchConsumed);
                    batchIndex = selectNextFirstWaveBatchIndex(fetchFutures, batchConsumed, batchPriorityCache, firstWavePriorityRoomAliases);
                    if (batchIndex < 0) {
                        break;
                    }
                    if (expectedNextIndex >= 0 && batchIndex != expectedNextIndex) {
                        outOfOrderPicks++;
                    }
                    OfflineBatchResult batchResult = consumeOfflineBatch(
                            fetchFutures.get(batchIndex),
                            batches.get(batchIndex),
                            isReconnect,
                            false,
                            runState,
                            remainingBudgetMs
                    );
                    batchConsumed[batchIndex] = true;
                    processedBatches++;
                    queueDialogProgressUpdate(lightDialog, processedBatches, totalBatches);
                    if (Boolean.TRUE.equals(batchPriorityCache.get(batchIndex))) {
                        prioritizedBatches++;
                    }
                    logger.info("[OFFLINE_FIRST_WAVE] batch={}/{} loaded={} duplicate={} emptyBody={} recall={} skippedWebrtc={} changedRooms={}",
                            processedBatches,
                            totalBatches,
                            batchResult.loadedMessages,
                            batchResult.duplicateMessages,
                            batchResult.emptyBodyMessages,
                            batchResult.recallMessages,
                            batchResult.skippedWebrtcMessages,
                            batchResult.changedRoomIds.size());
                    runState.mergePendingReplyReadStates(batchResult.pendingReplyReadStates);
                    runState.mergeChangedRoomIds(batchResult.changedRoomIds);
                } catch (java.util.concurrent.TimeoutException timeoutException) {
                    logger.info("[OFFLINE_FIRST_WAVE] budget reached processedBatches={} totalBatches={} elapsed={}ms",
                            processedBatches,
                            totalBatches,
                            (System.currentTimeMillis() - overallStart));
                    break;
                } catch (Exception e) {
                    int fallbackBatchIndex = batchIndex >= 0 ? batchIndex : firstUnconsumedBatchIndex(batchConsumed);
                    if (fallbackBatchIndex >= 0) {
                        batchConsumed[fallbackBatchIndex] = true;
                    }
                    logger.error("fetch offline msg failed at batch {} in first wave: {}",
                            fallbackBatchIndex,
                            e.getMessage(),
                            e);
                    processedBatches++;
                    queueDialogProgressUpdate(lightDialog, processedBatches, totalBatches);
                }
            }
        } finally {
            ChatPersist.clearOfflineProcessingCache();
        }

        Set<String> firstWaveChangedRoomIds = runState.snapshotPendingChangedRoomIds();
        if (!firstWaveChangedRoomIds.isEmpty()) {
            long patchStart = System.currentTimeMillis();
            logger.info("[OFFLINE_FIRST_WAVE_PATCH] stage=start rooms={}", firstWaveChangedRoomIds.size());
            runState.patchCoordinator.requestPatch(firstWaveChangedRoomIds);
            logger.info("[OFFLINE_FIRST_WAVE_PATCH] stage=done rooms={} elapsed={}ms",
                    firstWaveChangedRoomIds.size(),
                    (System.currentTimeMillis() - patchStart));
        }

        boolean hasBackgroundPending = processedBatches < totalBatches;
        if (!hasBackgroundPending) {
            applyPendingRecalls(runState, firstWaveChangedRoomIds, "first_wave.done", true);
            Set<String> firstWaveReplySyncedRoomIds = applyDeferredReplyReadStates(runState, null, "first_wave");
            if (!firstWaveReplySyncedRoomIds.isEmpty()) {
                runState.patchCoordinator.requestPatch(firstWaveReplySyncedRoomIds);
            }
        } else {
            int deferredRooms = runState.snapshotPendingReplyReadStates().size();
            logger.info("[OFFLINE_REPLY_SYNC] stage=deferred phase=first_wave reason=background_pending pendingRooms={}",
                    deferredRooms);
            logger.info("[OFFLINE_FIRST_WAVE_REPLY] stage=deferred pendingRooms={} reason=background_pending", deferredRooms);
        }
        SQLiteHelper.WriteLockWaitStats firstWaveLockStats =
                SQLiteHelper.snapshotWriteLockWaitStatsSince(firstWaveLockMarker);
        logger.info("[OFFLINE_FIRST_WAVE_LOCK] stage=summary lockCount={} avgWait={}ms p95Wait={}ms maxWait={}ms",
                firstWaveLockStats.sampleCount(),
                String.format("%.1f", firstWaveLockStats.avgWaitMs()),
                firstWaveLockStats.p95WaitMs(),
                firstWaveLockStats.maxWaitMs());

        logger.info("[OFFLINE_FIRST_WAVE_PICK] stage=summary processedBatches={} prioritizedBatches={} outOfOrderPicks={} priorityAliases={}",
                processedBatches,
                prioritizedBatches,
                outOfOrderPicks,
                firstWavePriorityRoomAliases.size());

        if (hasBackgroundPending) {
            List<Integer> pendingBatchIndexes = collectPendingBatchIndexes(batchConsumed);
            int pendingBatches = pendingBatchIndexes.size();
            BelieveManager.getSessionManager().setOfflinePatchSyncRunning(true);
            BelieveManager.getSessionManager().setOfflinePatchPendingBatches(pendingBatches);
            startBackgroundOfflineContinuation(lightDialog, fetchFutures, batches, pendingBatchIndexes, processedBatches, isReconnect, runState);
        }

        logger.info("[OFFLINE_TOTAL] stage=detail.firstWave totalOffline={} needFetch={} firstWaveBatches={}/{} initElapsed={}ms totalElapsed={}ms backgroundPendingBatches={}",
                totalOffline,
                needFetch,
                processedBatches,
                totalBatches,
                initElapsed,
                (System.currentTimeMillis() - overallStart),
                Math.max(0, totalBatches - processedBatches));
        return true;
    }

    private static void startBackgroundOfflineContinuation(LoadingDialog lightDialog,
                                                          List<java.util.concurrent.Future<IQ>> fetchFutures,
                                                          List<List<String>> batches,
                                                          List<Integer> pendingBatchIndexes,
                                                          int doneBatches,
                                                          boolean isReconnect,
                                                          OfflineSyncRunState runState) {
        Thread continuationThread = new Thread(() -> {
            long start = System.currentTimeMillis();
            int processed = 0;
            int completedBatches = doneBatches;
            Set<String> foregroundPatchRoomIds = captureForegroundPatchRoomIds();
            ChatPersist.beginOfflineProcessingCache();
            try {
                for (Integer integer : pendingBatchIndexes) {
                    int batchIndex= integer;
                    try {
                        OfflineBatchResult batchResult = consumeOfflineBatch(
                                fetchFutures.get(batchIndex),
                                batches.get(batchIndex),
                                isReconnect,
                                false,
                                runState,
                                30_000L
                        );
                        processed++;
                        completedBatches++;
                        BelieveManager.getSessionManager().setOfflinePatchPendingBatches(
                                Math.max(0, pendingBatchIndexes.size() - processed));
                        queueDialogProgressUpdate(lightDialog, completedBatches, fetchFutures.size());
                        logger.info("[OFFLINE_BACKGROUND_PATCH] batch={}/{} loaded={} duplicate={} emptyBody={} recall={} skippedWebrtc={} changedRooms={}",
                                batchIndex + 1,
                                fetchFutures.size(),
                                batchResult.loadedMessages,
                                batchResult.duplicateMessages,
                                batchResult.emptyBodyMessages,
                                batchResult.recallMessages,
                                batchResult.skippedWebrtcMessages,
                                batchResult.changedRoomIds.size());
                        runState.mergePendingReplyReadStates(batchResult.pendingReplyReadStates);
                        foregroundPatchRoomIds = captureForegroundPatchRoomIds();
                        Set<String> foregroundChangedRoomIds = filterForegroundPatchRoomIds(batchResult.changedRoomIds, foregroundPatchRoomIds);
                        if (!foregroundChangedRoomIds.isEmpty()) {
                            runState.patchCoordinator.requestPatch(foregroundChangedRoomIds);
                        }
                    } catch (Exception batchEx) {
                        completedBatches++;
                        logger.error("fetch offline msg failed at batch {} in background patch: {}", batchIndex, batchEx.getMessage(), batchEx);
                        queueDialogProgressUpdate(lightDialog, completedBatches, fetchFutures.size());
                    }
                }
            } finally {
                Set<String> backgroundChangedRoomIds = runState.snapshotPendingChangedRoomIds();
                applyPendingRecalls(runState, backgroundChangedRoomIds, "background.done", true);
                runState.mergeChangedRoomIds(backgroundChangedRoomIds);
                ChatPersist.clearOfflineProcessingCache();
                Set<String> backgroundReplySyncedRoomIds = applyDeferredReplyReadStates(runState, null, "background.done");
                foregroundPatchRoomIds = captureForegroundPatchRoomIds();
                Set<String> foregroundReplyRoomIds = filterForegroundPatchRoomIds(backgroundReplySyncedRoomIds, foregroundPatchRoomIds);
                if (!foregroundReplyRoomIds.isEmpty()) {
                    runState.patchCoordinator.requestPatch(foregroundReplyRoomIds);
                }
                BelieveManager.getSessionManager().setOfflinePatchPendingBatches(0);
                BelieveManager.getSessionManager().setOfflinePatchSyncRunning(false);
                BelieveManager.getSessionManager().flushDeferredProfileWritesAsync();
                ChatRevChannel.flushDeferredChannelInfoRefreshesAsync();
                runState.patchCoordinator.requestPatch(java.util.Collections.emptySet());
                runFxStage("offline.background.dialog.close", () -> {
                    if (lightDialog != null && lightDialog.isShow()) {
                        lightDialog.setMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history"));
                        lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history.progress", fetchFutures.size(), fetchFutures.size()));
                        lightDialog.setProgress(1);
                        lightDialog.close();
                    }
                });
                logger.info("[OFFLINE_BACKGROUND_PATCH] done processedBatches={} elapsed={}ms",
                        processed,
                        (System.currentTimeMillis() - start));
            }
        }, "offline-background-patch");
        continuationThread.setDaemon(true);
        continuationThread.start();
    }

    private static Set<String> captureForegroundPatchRoomIds() {
        Set<String> roomIds = new LinkedHashSet<>();
        CountDownLatch latch = new CountDownLatch(1);
        Runnable collectTask = () -> {
            try {
                appendRoomIds(roomIds, ChatChannelUtils.peekModelChat());
                appendRoomIds(roomIds, ChatChannelUtils.peekModelChannel());
                String currentRoomId = BelieveManager.getChatManager().getCurrentRoomId();
                if (StringUtils.isNotBlank(currentRoomId)) {
                    roomIds.add(currentRoomId);
                }
            } finally {
                latch.countDown();
            }
        };
        if (Platform.isFxApplicationThread()) {
            collectTask.run();
        } else {
            Platform.runLater(collectTask);
            try {
                latch.await(1, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return roomIds;
    }

    private static void appendRoomIds(Set<String> roomIds, List<ChatChannel> channels) {
        if (roomIds == null || channels == null || channels.isEmpty()) {
            return;
        }
        for (ChatChannel channel : channels) {
            if (channel != null && StringUtils.isNotBlank(channel.getId())) {
                roomIds.add(channel.getId());
            }
        }
    }

    private static Set<String> filterForegroundPatchRoomIds(Set<String> candidates, Set<String> foregroundRoomIds) {
        Set<String> filtered = new LinkedHashSet<>();
        if (candidates == null || candidates.isEmpty() || foregroundRoomIds == null || foregroundRoomIds.isEmpty()) {
            return filtered;
        }
        for (String roomId : candidates) {
            if (StringUtils.isNotBlank(roomId) && foregroundRoomIds.contains(roomId)) {
                filtered.add(roomId);
            }
        }
        return filtered;
    }

    private static int selectNextFirstWaveBatchIndex(List<java.util.concurrent.Future<IQ>> fetchFutures,
                                                     boolean[] batchConsumed,
                                                     Map<Integer, Boolean> batchPriorityCache,
                                                     Set<String> priorityRoomAliases) {
        int firstReadyIndex = -1;
        int firstPendingIndex = -1;
        for (int i = 0; i < fetchFutures.size(); i++) {
            if (batchConsumed[i]) {
                continue;
            }
            if (firstPendingIndex < 0) {
                firstPendingIndex = i;
            }
            java.util.concurrent.Future<IQ> future = fetchFutures.get(i);
            if (!future.isDone()) {
                continue;
            }
            if (firstReadyIndex < 0) {
                firstReadyIndex = i;
            }
            Boolean cached = batchPriorityCache.get(i);
            if (cached == null) {
                cached = inferBatchPriorityHit(future, priorityRoomAliases);
                batchPriorityCache.put(i, cached);
            }
            if (cached) {
                return i;
            }
        }
        if (firstReadyIndex >= 0) {
            return firstReadyIndex;
        }
        return firstPendingIndex;
    }

    private static boolean inferBatchPriorityHit(java.util.concurrent.Future<IQ> future,
                                                 Set<String> priorityRoomAliases) {
        if (future == null || priorityRoomAliases == null || priorityRoomAliases.isEmpty() || !future.isDone()) {
            return false;
        }
        try {
            IQ iq = future.get(1, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (!(iq instanceof OfflineMessageRequestCustomer)) {
                return false;
            }
            return hasPriorityRoomInOfflineBatch((OfflineMessageRequestCustomer) iq, priorityRoomAliases);
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean hasPriorityRoomInOfflineBatch(OfflineMessageRequestCustomer offlineMsg,
                                                         Set<String> priorityRoomAliases) {
        if (offlineMsg == null || priorityRoomAliases == null || priorityRoomAliases.isEmpty()) {
            return false;
        }
        List<OfflineMessageRequestCustomer.Item> items = offlineMsg.getItems();
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (OfflineMessageRequestCustomer.Item item : items) {
            if (item == null) {
                continue;
            }
            if (containsPriorityRoomAlias(item.getJid(), priorityRoomAliases)) {
                return true;
            }
            if (containsPriorityRoomAlias(item.getMsgContent(), priorityRoomAliases)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsPriorityRoomAlias(String source, Set<String> priorityRoomAliases) {
        if (StringUtils.isBlank(source) || priorityRoomAliases == null || priorityRoomAliases.isEmpty()) {
            return false;
        }
        Set<String> aliases = extractRoomAliases(source);
        for (String alias : aliases) {
            if (priorityRoomAliases.contains(alias)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> extractRoomAliases(String source) {
        Set<String> aliases = new HashSet<>();
        if (StringUtils.isBlank(source)) {
            return aliases;
        }
        Matcher attrMatcher = ROOM_ATTR_PATTERN.matcher(source);
        while (attrMatcher.find()) {
            addRoomAliases(aliases, attrMatcher.group(1));
        }
        Matcher jidMatcher = ROOM_JID_PATTERN.matcher(source);
        while (jidMatcher.find()) {
            addRoomAliases(aliases, jidMatcher.group(1));
        }
        if (aliases.isEmpty()) {
            addRoomAliases(aliases, source);
        }
        return aliases;
    }

    private static Set<String> loadFirstWavePriorityRoomAliases() {
        Set<String> aliases = new LinkedHashSet<>();
        int chatRoomCount = 0;
        int channelRoomCount = 0;
        try {
            List<ChatChannel> topChatRooms = ChatChannelDAO.findChatPageOrderByTimeDesc(FIRST_WAVE_PRIORITY_CHAT_LIMIT, 0);
            chatRoomCount = topChatRooms == null ? 0 : topChatRooms.size();
            if (topChatRooms != null) {
                for (ChatChannel room : topChatRooms) {
                    addRoomAliases(aliases, room == null ? null : room.getId());
                }
            }
        } catch (Exception ex) {
            logger.warn("[OFFLINE_FIRST_WAVE_PRIORITY] failed to load chat rooms", ex);
        }
        try {
            List<ChatChannel> topChannelRooms = ChatChannelDAO.findChannelPageOrderByTimeDesc(FIRST_WAVE_PRIORITY_CHANNEL_LIMIT, 0);
            channelRoomCount = topChannelRooms == null ? 0 : topChannelRooms.size();
            if (topChannelRooms != null) {
                for (ChatChannel room : topChannelRooms) {
                    addRoomAliases(aliases, room == null ? null : room.getId());
                }
            }
        } catch (Exception ex) {
            logger.warn("[OFFLINE_FIRST_WAVE_PRIORITY] failed to load channel rooms", ex);
        }
        logger.info("[OFFLINE_FIRST_WAVE_PRIORITY] stage=prepared chatRooms={} channelRooms={} aliases={}",
                chatRoomCount,
                channelRoomCount,
                aliases.size());
        return aliases;
    }

    private static void addRoomAliases(Set<String> aliases, String roomId) {
        if (aliases == null || StringUtils.isBlank(roomId)) {
            return;
        }
        String normalized = roomId.trim();
        if (StringUtils.isBlank(normalized)) {
            return;
        }
        int slashIdx = normalized.indexOf('/');
        if (slashIdx > 0) {
            normalized = normalized.substring(0, slashIdx);
        }
        normalized = normalized.toLowerCase(Locale.ROOT);
        aliases.add(normalized);
        int atIdx = normalized.indexOf('@');
        if (atIdx > 0) {
            aliases.add(normalized.substring(0, atIdx));
        } else {
            aliases.add(normalized + "@" + ChatBelieve.getOpenFireDomain());
        }
    }

    private static int firstUnconsumedBatchIndex(boolean[] batchConsumed) {
        if (batchConsumed == null) {
            return -1;
        }
        for (int i = 0; i < batchConsumed.length; i++) {
            if (!batchConsumed[i]) {
                return i;
            }
        }
        return -1;
    }

    private static List<Integer> collectPendingBatchIndexes(boolean[] batchConsumed) {
        List<Integer> pending = new ArrayList<>();
        if (batchConsumed == null) {
            return pending;
        }
        for (int i = 0; i < batchConsumed.length; i++) {
            if (!batchConsumed[i]) {
                pending.add(i);
            }
        }
        return pending;
    }

    private static OfflineBatchResult consumeOfflineBatch(java.util.concurrent.Future<IQ> future,
                                                          List<String> batchIds,
                                                          boolean isReconnect,
                                                          boolean schedulePatchUpdate,
                                                          OfflineSyncRunState runState,
                                                          long waitTimeoutMs) throws Exception {
        long batchFetchStart = System.currentTimeMillis();
        IQ msgInfor = future.get(Math.max(1L, waitTimeoutMs), java.util.concurrent.TimeUnit.MILLISECONDS);
        long batchFetchElapsed = System.currentTimeMillis() - batchFetchStart;
        OfflineMessageRequestCustomer offlineMsg = (OfflineMessageRequestCustomer) msgInfor;
        long batchProcessStart = System.currentTimeMillis();
        SQLiteHelper.beginBatch();
        ChatChannelDAO.beginBatchCache();
        MessageBelieveDAO.beginUnreadCountBatchCache();
        OfflineBatchResult batchResult;
        try {
            batchResult = finishOfflineSafe(offlineMsg, isReconnect, runState, schedulePatchUpdate);
            // A message that failed to store keeps its id unrecorded, so a later sync fetches it again.
            OffMsgIdDAO.insertBatch(batchIds.stream().filter(id -> !batchResult.failedMsgIds.contains(id)).toList());
            SQLiteHelper.commitBatch();
        } catch (Exception batchEx) {
            SQLiteHelper.rollbackBatch();
            throw batchEx;
        } finally {
            ChatChannelDAO.clearBatchCache();
            MessageBelieveDAO.clearUnreadCountBatchCache();
        }
        long batchProcessElapsed = System.currentTimeMillis() - batchProcessStart;
        logger.info("[OFFLINE_BATCH_SAFE] requestedIds={} xmlItems={} loaded={} duplicate={} emptyBody={} recall={} skippedWebrtc={} changedRooms={} fetchElapsed={}ms processElapsed={}ms",
                batchIds == null ? 0 : batchIds.size(),
                batchResult.totalItems,
                batchResult.loadedMessages,
                batchResult.duplicateMessages,
                batchResult.emptyBodyMessages,
                batchResult.recallMessages,
                batchResult.skippedWebrtcMessages,
                batchResult.changedRoomIds.size(),
                batchFetchElapsed,
                batchProcessElapsed);
        return batchResult;
    }

    private static void queueDialogProgressUpdate(LoadingDialog lightDialog, int doneBatches, int totalBatches) {
        if (lightDialog == null || totalBatches <= 0) {
            return;
        }
        double progress = mapOfflineBatchProgress(doneBatches, totalBatches);
        Platform.runLater(() -> {
            try {
                if (!lightDialog.isShow()) {
                    return;
                }
                lightDialog.setMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history"));
                lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history.progress", doneBatches, totalBatches));
                lightDialog.setProgress(progress);
            } catch (Exception ex) {
                logger.warn("queueDialogProgressUpdate failed batches={}/{}", doneBatches, totalBatches, ex);
            }
        });
    }

    private static double mapOfflineBatchProgress(int doneBatches, int totalBatches) {
        if (totalBatches <= 0) {
            return OFFLINE_DIALOG_BOOTSTRAP_PROGRESS;
        }
        double normalized = Math.max(0d, Math.min(1d, (double) doneBatches / totalBatches));
        return OFFLINE_DIALOG_BOOTSTRAP_PROGRESS + ((1d - OFFLINE_DIALOG_BOOTSTRAP_PROGRESS) * normalized);
    }

    private static OfflineSafeParseResult safeParseOfflineBatch(OfflineMessageRequestCustomer offlineMsg,
                                                                OfflineSyncRunState runState) {
        OfflineSafeParseResult parseResult = new OfflineSafeParseResult();
        List<OfflineMessageRequestCustomer.Item> items = offlineMsg == null ? null : offlineMsg.getItems();
        parseResult.totalItems = items == null ? 0 : items.size();
        if (items == null) {
            return parseResult;
        }
        for (OfflineMessageRequestCustomer.Item item : items) {
            try {
                String msgContent = item.getMsgContent();
                if (StringUtils.isBlank(msgContent)) {
                    parseResult.emptyBodyMessages++;
                    continue;
                }
                msgContent = msgContent
                        .replace("&lt;", "<")
                        .replace("&gt;", ">")
                        .replace("&amp;lt;", "<")
                        .replace("&amp;gt;", ">")
                        .replace("&amp;apos;", "\u2018")
                        .replace("&amp;quot;", "\"");
                Message message = XmppMessageParser.parseXmlToMessage(msgContent);
                if (message == null || StringUtils.isBlank(message.getBody())) {
                    parseResult.emptyBodyMessages++;
                    continue;
                }
                String msgId = StringUtils.defaultIfBlank(message.getStanzaId(), item.getMsgID());
                if (StringUtils.isBlank(message.getStanzaId()) && StringUtils.isNotBlank(msgId)) {
                    message.setStanzaId(msgId);
                }
                if (ChatBelieve.isWebrtcMessage(message)) {
                    parseResult.skippedWebrtcMessages++;
                    continue;
                }
                if (message.getBody().contains("<TYPE>operate</TYPE>") || message.getBody().contains("&lt;TYPE&gt;operate&lt;/TYPE&gt;")) {
                    PendingRecall pendingRecall = buildPendingRecall(message, "safe_parse:" + msgId);
                    if (pendingRecall != null) {
                        parseResult.pendingRecalls.add(pendingRecall);
                    }
                    parseResult.recallMessages++;
                    continue;
                }
                String stableKey = resolveStableKey(message, msgId);
                if (!runState.markSeen(stableKey) || BelieveManager.getMessageCacheManager().isDuplicate(message)) {
                    parseResult.duplicateMessages++;
                    continue;
                }
                String replyRoomId = "";
                Timestamp replyAt = null;
                if (ChatBelieve.isReplySyncMessage(message, null)) {
                    ReplyContentService.setReaded(message);
                    RevUser replyRevUser = ChatRevUserInfor.getRevUserInfor(message, false);
                    String myBareJid = BelieveManager.getSessionManager().getStrUserBareJid();
                    boolean peerReceipt = replyRevUser != null && !StringUtils.equalsIgnoreCase(myBareJid, replyRevUser.getFromJid());
                    if (peerReceipt) {
                        String peerRoomId = ChatBelieve.shouldTreatAsGroupConversation(message)
                                ? ChatBelieve.extractReplyRoomId(message)
                                : StringUtils.trimToEmpty(replyRevUser.getRoomId());
                        if (StringUtils.isBlank(peerRoomId)) {
                            peerRoomId = StringUtils.trimToEmpty(replyRevUser.getRoomId());
                        }
                        logger.info("[REPLY_TRACE] stage=offline_peer_receipt_detected path=safe_parse stanzaId={} peerRoomId={} replyRoomId={} readerJid={} revRoomId={}",
                                message.getStanzaId(),
                                peerRoomId,
                                ChatBelieve.extractReplyRoomId(message),
                                replyRevUser.getFromJid(),
                                replyRevUser.getRoomId());
                        parseResult.pendingPeerReceipts.add(new PendingPeerReceipt(
                                peerRoomId,
                                replyRevUser.getFromJid(),
                                ChatBelieve.extractReplyTargetMsgKey(message, null),
                                TimestampConverter.convertToTimestamp(replyRevUser.getStamp()),
                                "safe_parse:" + message.getStanzaId()
                        ));
                    } else {
                        // Only the user's own read notice (from another device) moves their read state.
                        replyRoomId = ChatBelieve.extractReplyRoomId(message);
                        replyAt = ChatBelieve.extractReplyTimestamp(message);
                    }
                }
                parseResult.readyMessages.add(new OfflineSafeMessageEnvelope(
                        stableKey,
                        item.getMsgID(),
                        message,
                        null,
                        replyRoomId,
                        replyAt
                ));
            } catch (Exception itemEx) {
                logger.error("[OFFLINE_SAFE_PARSE] failed msgId={} action={} date={} error={}",
                        item.getMsgID(), item.getAction(), item.getDate(), itemEx.getMessage());
            }
        }
        return parseResult;
    }

    private static PendingRecall buildPendingRecall(Message message, String traceSource) {
        if (message == null || StringUtils.isBlank(message.getBody())) {
            return null;
        }
        Content content = ChatBelieve.getMsgContent(message.getBody());
        if (content == null || !"operate".equalsIgnoreCase(content.getTYPE()) || !"0".equals(content.getOPTYPE())) {
            return null;
        }
        String messageId = StringUtils.trimToNull(content.getMESSAGEID());
        if (messageId == null) {
            return null;
        }
        return new PendingRecall(
                messageId,
                StringUtils.trimToEmpty(content.getROOMID()),
                message.getBody(),
                ChatBelieve.extractMessageTimestamp(message),
                traceSource,
                message.getFrom() == null ? null : message.getFrom().asBareJid().asUnescapedString()
        );
    }

    private static void applyPendingRecalls(OfflineSyncRunState runState,
                                            Set<String> changedRoomIds,
                                            String phase,
                                            boolean flushMissingTargets) {
        if (runState == null) {
            return;
        }
        for (PendingRecall pendingRecall : runState.snapshotPendingRecalls()) {
            try {
                boolean targetExists = MessageBelieveDAO.findByMsgId(pendingRecall.messageId) != null;
                if (!targetExists && !flushMissingTargets) {
                    continue;
                }
                ChatBelieve.handleRecallMessage(pendingRecall.body, pendingRecall.recallAt, pendingRecall.senderJid);
                runState.removePendingRecall(pendingRecall.messageId);
                if (StringUtils.isNotBlank(pendingRecall.roomId)) {
                    changedRoomIds.add(pendingRecall.roomId);
                }
                logger.info("[OFFLINE_RECALL] stage=applied phase={} msgId={} roomId={} traceSource={} targetExists={} flushMissing={}",
                        phase,
                        pendingRecall.messageId,
                        pendingRecall.roomId,
                        pendingRecall.traceSource,
                        targetExists,
                        flushMissingTargets);
            } catch (Exception ex) {
                logger.error("[OFFLINE_RECALL] stage=failed phase={} msgId={} roomId={} traceSource={}",
                        phase,
                        pendingRecall.messageId,
                        pendingRecall.roomId,
                        pendingRecall.traceSource,
                        ex);
            }
        }
    }

    private static String resolveStableKey(Message message, String fallbackMsgId) {
        if (message == null) {
            return StringUtils.defaultString(fallbackMsgId);
        }
        if (StringUtils.isNotBlank(message.getStanzaId())) {
            return message.getStanzaId();
        }
        String msgKey = ChatBelieve.getMsgKey(message.getBody());
        if (StringUtils.isNotBlank(msgKey)) {
            return msgKey;
        }
        return StringUtils.defaultString(fallbackMsgId);
    }

    private static OfflineBatchResult finishOfflineSafe(OfflineMessageRequestCustomer offlineMsg,
                                                        boolean isReconnect,
                                                        OfflineSyncRunState runState,
                                                        boolean schedulePatchUpdate) {
        OfflineBatchResult result = new OfflineBatchResult();
        OfflineSafeParseResult parseResult = safeParseOfflineBatch(offlineMsg, runState);
        result.totalItems = parseResult.totalItems;
        result.duplicateMessages = parseResult.duplicateMessages;
        result.emptyBodyMessages = parseResult.emptyBodyMessages;
        result.recallMessages = parseResult.recallMessages;
        result.skippedWebrtcMessages = parseResult.skippedWebrtcMessages;
        result.pendingPeerReceipts.addAll(parseResult.pendingPeerReceipts);
        for (PendingRecall pendingRecall : parseResult.pendingRecalls) {
            runState.addPendingRecall(pendingRecall);
        }
        for (OfflineSafeMessageEnvelope envelope : parseResult.readyMessages) {
            try {
                if (StringUtils.isNotBlank(envelope.getReplyRoomId()) && envelope.getReplyAt() != null) {
                    result.pendingReplyReadStates.merge(
                            envelope.getReplyRoomId(),
                            envelope.getReplyAt(),
                            (existing, candidate) -> existing.after(candidate) ? existing : candidate
                    );
                }
                OfflineProcessingResult processing = offlineProcessingWithOutcome(envelope.getMessage(), true, isReconnect, null);
                if (!processing.removable()) {
                    BelieveManager.getMessageCacheManager().releaseDuplicateReservation(envelope.getMessage(), null);
                    result.failedMsgIds.add(envelope.getMsgId());
                    continue;
                }
                ChatChannel chatChannel = processing.chatChannel();
                result.loadedMessages++;
                if (chatChannel != null && StringUtils.isNotBlank(chatChannel.getId())) {
                    result.changedRoomIds.add(chatChannel.getId());
                }
            } catch (Exception envelopeEx) {
                logger.error("[OFFLINE_SAFE_APPLY] failed stableKey={} msgId={} error={}",
                        envelope.getStableKey(),
                        envelope.getMsgId(),
                        envelopeEx.getMessage(),
                        envelopeEx);
            }
        }
        applyPendingRecalls(runState, result.changedRoomIds, "finishOfflineSafe.batch", false);
        applyPendingPeerReceipts(result.pendingPeerReceipts, result.changedRoomIds, "finishOfflineSafe");
        if (schedulePatchUpdate && !result.changedRoomIds.isEmpty()) {
            runState.patchCoordinator.requestPatch(result.changedRoomIds);
        }
        return result;
    }
    //將offline xml反解後交給offlineProcessing()去解析與保存
    public static OfflineBatchResult finishOffline(OfflineMessageRequestCustomer offlineMsg,boolean isReconnect,boolean incrementalUiRefresh,OfflineSyncRunState runState) {
        try {
            List<OfflineMessageRequestCustomer.Item> lstItem = offlineMsg.getItems();//獲取返回的item
            OfflineBatchResult result = new OfflineBatchResult();
            result.totalItems = lstItem == null ? 0 : lstItem.size();
            for (OfflineMessageRequestCustomer.Item item : lstItem) {
                try{
                    //解析含離線消息前的xml部分
                    String msgContent =item.getMsgContent();
                if(StringUtils.isEmpty(msgContent)){
                    result.emptyBodyMessages++;
                    continue;
                }
                msgContent = msgContent
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&amp;lt;", "<")
                    .replace("&amp;gt;", ">")
                    .replace("&amp;apos;", "\u2018")
                    .replace("&amp;quot;", "\"");
                if (msgContent.contains("aaaaa1")){
                    String s = "";
                }
                Message message = XmppMessageParser.parseXmlToMessage(msgContent);
                if(message!=null && !StringUtils.isEmpty(message.getBody())){
                    if (ChatBelieve.isWebrtcMessage(message)) {
                        result.skippedWebrtcMessages++;
                        continue;
                    }
                    if (message.getBody().contains("<TYPE>operate</TYPE>") || message.getBody().contains("&lt;TYPE&gt;operate&lt;/TYPE&gt;")) {
                        PendingRecall pendingRecall = buildPendingRecall(message, "finish_offline:" + item.getMsgID());
                        if (pendingRecall != null) {
                            runState.addPendingRecall(pendingRecall);
                        }
                        result.recallMessages++;
                        continue;
                    }
                    if (BelieveManager.getMessageCacheManager().isDuplicate(message)) {
                        result.duplicateMessages++;
                        continue;
                    }
                    if (ChatBelieve.isReplySyncMessage(message, null)) {
                        ReplyContentService.setReaded(message);
                        RevUser replyRevUser = ChatRevUserInfor.getRevUserInfor(message, false);
                        String myBareJid = BelieveManager.getSessionManager().getStrUserBareJid();
                        boolean peerReceipt = replyRevUser != null && !StringUtils.equalsIgnoreCase(myBareJid, replyRevUser.getFromJid());
                        if (peerReceipt) {
                            String peerRoomId = ChatBelieve.shouldTreatAsGroupConversation(message)
                                    ? ChatBelieve.extractReplyRoomId(message)
                                    : StringUtils.trimToEmpty(replyRevUser.getRoomId());
                            if (StringUtils.isBlank(peerRoomId)) {
                                peerRoomId = StringUtils.trimToEmpty(replyRevUser.getRoomId());
                            }
                            logger.info("[REPLY_TRACE] stage=offline_peer_receipt_detected path=finish_offline stanzaId={} peerRoomId={} replyRoomId={} readerJid={} revRoomId={}",
                                    message.getStanzaId(),
                                    peerRoomId,
                                    ChatBelieve.extractReplyRoomId(message),
                                    replyRevUser.getFromJid(),
                                    replyRevUser.getRoomId());
                            result.pendingPeerReceipts.add(new PendingPeerReceipt(
                                    peerRoomId,
                                    replyRevUser.getFromJid(),
                                    ChatBelieve.extractReplyTargetMsgKey(message, null),
                                    TimestampConverter.convertToTimestamp(replyRevUser.getStamp()),
                                    "finish_offline:" + message.getStanzaId()
                            ));
                        }
                        String replyRoomId = ChatBelieve.extractReplyRoomId(message);
                        Timestamp replyAt = ChatBelieve.extractReplyTimestamp(message);
                        // A peer's read notice says what the peer read, not the user.
                        if (!peerReceipt && !StringUtils.isEmpty(replyRoomId) && replyAt != null) {
                            logger.debug("[REPLY_TRACE] stage=offline_deferred_capture stanzaId={} roomId={} replyAt={} msgType={}",
                                    message.getStanzaId(),
                                    replyRoomId,
                                    replyAt,
                                    message.getType());
                            result.pendingReplyReadStates.merge(
                                    replyRoomId,
                                    replyAt,
                                    (existing, candidate) -> existing.after(candidate) ? existing : candidate
                            );
                        } else {
                            logger.debug("[REPLY_TRACE] stage=offline_deferred_skip stanzaId={} roomId={} replyAt={}",
                                    message.getStanzaId(),
                                    replyRoomId,
                                    replyAt);
                        }
                    }
                    logger.debug("begin offlineProcessing(msg,isHistory:true,isReconnect:{})",isReconnect);
                    OfflineProcessingResult processing = offlineProcessingWithOutcome(message, true, isReconnect, null);
                    if (!processing.removable()) {
                        BelieveManager.getMessageCacheManager().releaseDuplicateReservation(message, null);
                        result.failedMsgIds.add(item.getMsgID());
                        continue;
                    }
                    ChatChannel chatChannel = processing.chatChannel();
                    result.loadedMessages++;
                    if (chatChannel != null && !StringUtils.isEmpty(chatChannel.getId())) {
                        result.changedRoomIds.add(chatChannel.getId());
                    }
                } else {
                    result.emptyBodyMessages++;
                }
                }catch (Exception itemEx) {
                    logger.error("[OFFLINE_ITEM] parse/process failed msgId={} action={} date={} error={}",
                            item.getMsgID(), item.getAction(), item.getDate(), itemEx.getMessage());
                }
            }
            applyPendingRecalls(runState, result.changedRoomIds, "finishOffline.batch", false);
            applyPendingPeerReceipts(result.pendingPeerReceipts, result.changedRoomIds, "finishOffline");
            if (incrementalUiRefresh && !result.changedRoomIds.isEmpty()) {
                Set<String> uiChangedRoomIds = new LinkedHashSet<>(result.changedRoomIds);
                ChatChannelUtils.ChangedChannelsSnapshot snapshot = ChatChannelUtils.prepareChangedChannelsSnapshot(uiChangedRoomIds);
                result.changedChannelsUiElapsedMs = runFxStage("offline.changedChannels.sync", () ->
                        ChatChannelUtils.applyChangedChannelsSnapshot(snapshot));
            }
            return result;
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            throw new IllegalStateException(ex);
        }
    }

    private static void applyPendingPeerReceipts(List<PendingPeerReceipt> pendingPeerReceipts,
                                                 Set<String> changedRoomIds,
                                                 String stage) {
        if (pendingPeerReceipts == null || pendingPeerReceipts.isEmpty()) {
            return;
        }
        for (PendingPeerReceipt pendingPeerReceipt : pendingPeerReceipts) {
            if (pendingPeerReceipt == null) {
                continue;
            }
            int ackCount = ChatBelieve.backfillPeerReadReceipt(
                    pendingPeerReceipt.roomId,
                    pendingPeerReceipt.readerJid,
                    pendingPeerReceipt.targetMsgKey,
                    pendingPeerReceipt.replyAt,
                    stage + ":" + pendingPeerReceipt.traceSource
            );
            if (ackCount > 0 && StringUtils.isNotBlank(pendingPeerReceipt.roomId)) {
                changedRoomIds.add(pendingPeerReceipt.roomId);
            }
        }
    }

    private static long runFxStage(String stageName, Runnable action) {
        long start = System.currentTimeMillis();
        if (Platform.isFxApplicationThread()) {
            try {
                logger.info("[OFFLINE_UI_TRACE] stage={} mode=direct thread={} queuedFor=0ms",
                        stageName,
                        Thread.currentThread().getName());
                action.run();
            } finally {
                long elapsed = System.currentTimeMillis() - start;
                logger.info("[OFFLINE_UI_TRACE] stage={} mode=direct_done thread={} actionElapsed={}ms",
                        stageName,
                        Thread.currentThread().getName(),
                        elapsed);
                logger.info("[OFFLINE_UI] stage={} elapsed={}ms", stageName, elapsed);
            }
            return System.currentTimeMillis() - start;
        }
        CountDownLatch latch = new CountDownLatch(1);
        logger.info("[OFFLINE_UI_TRACE] stage={} mode=queue thread={} queuedAt={}",
                stageName,
                Thread.currentThread().getName(),
                start);
        Platform.runLater(() -> {
            long fxStart = System.currentTimeMillis();
            try {
                logger.info("[OFFLINE_UI_TRACE] stage={} mode=fx_start thread={} queuedFor={}ms",
                        stageName,
                        Thread.currentThread().getName(),
                        fxStart - start);
                action.run();
            } finally {
                logger.info("[OFFLINE_UI_TRACE] stage={} mode=fx_done thread={} actionElapsed={}ms totalElapsed={}ms",
                        stageName,
                        Thread.currentThread().getName(),
                        System.currentTimeMillis() - fxStart,
                        System.currentTimeMillis() - start);
                latch.countDown();
            }
        });
        boolean completed = false;
        try {
            completed = latch.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("[OFFLINE_UI] stage={} interrupted while waiting", stageName);
        }
        long elapsed = System.currentTimeMillis() - start;
        if (completed) {
            logger.info("[OFFLINE_UI] stage={} elapsed={}ms", stageName, elapsed);
        } else {
            logger.warn("[OFFLINE_UI] stage={} timeout elapsed={}ms", stageName, elapsed);
        }
        return elapsed;
    }

    private static Set<String> applyDeferredReplyReadStates(OfflineSyncRunState runState,
                                                            Set<String> changedRoomIds,
                                                            String stage) {
        Set<String> appliedChangedRoomIds = new LinkedHashSet<>();
        if (runState == null) {
            return appliedChangedRoomIds;
        }
        Map<String, Timestamp> pendingReplyReadStates = runState.snapshotPendingReplyReadStates();
        if (pendingReplyReadStates.isEmpty()) {
            return appliedChangedRoomIds;
        }
        long start = System.currentTimeMillis();
        int appliedRooms = 0;
        int changedRoomAdds = 0;
        int deferredRooms = 0;
        Set<String> unresolvedRooms = new LinkedHashSet<>();
        logger.info("[OFFLINE_REPLY_SYNC] stage=start phase={} rooms={}", stage, pendingReplyReadStates.size());
        for (Map.Entry<String, Timestamp> entry : pendingReplyReadStates.entrySet()) {
            boolean applied = ChatBelieve.tryApplyReplyReadState(entry.getKey(), entry.getValue(), false, false);
            if (applied) {
                appliedRooms++;
                appliedChangedRoomIds.add(entry.getKey());
                if (changedRoomIds != null && changedRoomIds.add(entry.getKey())) {
                    changedRoomAdds++;
                }
            } else {
                deferredRooms++;
                unresolvedRooms.add(entry.getKey());
            }
        }
        if (appliedRooms > 0) {
            runState.removePendingReplyReadStates(new LinkedHashSet<>(pendingReplyReadStates.keySet()));
            if (!unresolvedRooms.isEmpty()) {
                runState.mergePendingReplyReadStates(filterReplyReadStates(pendingReplyReadStates, unresolvedRooms));
            }
        }
        logger.info("[OFFLINE_REPLY_SYNC] stage=done phase={} appliedRooms={} deferredRooms={} changedRoomAdds={} elapsed={}ms",
                stage,
                appliedRooms,
                deferredRooms,
                changedRoomAdds,
                (System.currentTimeMillis() - start));
        if (!unresolvedRooms.isEmpty()) {
            logger.info("[OFFLINE_REPLY_SYNC] stage=deferred phase={} unresolvedRooms={}", stage, unresolvedRooms);
        }
        Set<String> candidateRepairRooms = new LinkedHashSet<>(appliedChangedRoomIds);
        if (changedRoomIds != null) {
            candidateRepairRooms.addAll(changedRoomIds);
        }
        if (!candidateRepairRooms.isEmpty()) {
            Set<String> repairedRooms = repairReplyQuotedPreviews(candidateRepairRooms, stage);
            if (!repairedRooms.isEmpty()) {
                appliedChangedRoomIds.addAll(repairedRooms);
                if (changedRoomIds != null) {
                    changedRoomIds.addAll(repairedRooms);
                }
            }
        }
        return appliedChangedRoomIds;
    }

    private static Map<String, Timestamp> filterReplyReadStates(Map<String, Timestamp> source, Set<String> roomIds) {
        Map<String, Timestamp> filtered = new HashMap<>();
        if (source == null || source.isEmpty() || roomIds == null || roomIds.isEmpty()) {
            return filtered;
        }
        for (String roomId : roomIds) {
            Timestamp timestamp = source.get(roomId);
            if (timestamp != null) {
                filtered.put(roomId, timestamp);
            }
        }
        return filtered;
    }

    private static Set<String> repairReplyQuotedPreviews(Set<String> roomIds, String stage) {
        Set<String> repairedRooms = new LinkedHashSet<>();
        if (roomIds == null || roomIds.isEmpty()) {
            return repairedRooms;
        }
        int scannedReplies = 0;
        int repairedReplies = 0;
        long start = System.currentTimeMillis();
        for (String roomId : roomIds) {
            if (StringUtils.isBlank(roomId)) {
                continue;
            }
            try {
                List<MessageBelieveModel> replies = MessageBelieveDAO.findReplyByRoomId(roomId);
                for (MessageBelieveModel reply : replies) {
                    scannedReplies++;
                    if (!ChatBelieve.isOriginalUnavailableQuotedText(reply.getFileSize())) {
                        continue;
                    }
                    if (ChatBelieve.repairStoredReplyPreview(reply)) {
                        repairedReplies++;
                        repairedRooms.add(roomId);
                    }
                }
            } catch (Exception ex) {
                logger.warn("[OFFLINE_REPLY_REPAIR] phase={} roomId={} failed", stage, roomId, ex);
            }
        }
        logger.info("[OFFLINE_REPLY_REPAIR] phase={} rooms={} scannedReplies={} repairedReplies={} repairedRooms={} elapsed={}ms",
                stage,
                roomIds.size(),
                scannedReplies,
                repairedReplies,
                repairedRooms.size(),
                (System.currentTimeMillis() - start));
        return repairedRooms;
    }
}
