package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatOffline;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.chat.ChatRevGroup;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.GetDataFromTimeDAO;
import com.zentaria.f914.dao.OffMsgIdDAO;
import com.zentaria.f914.dao.RoomReadDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.services.ReplyContentService;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.DeveloperOptionsSettings;
import com.zentaria.f914.util.LoadingDialog;
import com.zentaria.f914.util.OfflineSyncCancellation;
import com.zentaria.f914.util.TimestampConverter;
import com.zentaria.f914.util.XmppMessageParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatOfflineAPI {
    private static final Logger logger = LoggerFactory.getLogger(ChatOfflineAPI.class);

    private static final String OFFLINE_SYNC_DATA_TYPE = "offline";
    private static final double OFFLINE_DIALOG_INIT_PROGRESS = 0.03;
    private static final double OFFLINE_DIALOG_FETCH_PROGRESS = 0.4;

    private static final int GROUP_MSG_PAGE_SIZE = 200;

    public static void loadHistoryMsg(LoadingDialog lightDialog, MainWindowsController controller, int iDay, boolean isReconnect) {
        loadHistoryMsg(lightDialog, controller, iDay, isReconnect, false);
    }

    public static void restoreHistoryMsg(LoadingDialog lightDialog, MainWindowsController controller, int iDay) {
        loadHistoryMsg(lightDialog, controller, iDay, false, true);
    }

    public static void loadHistoryMsg(LoadingDialog lightDialog, int iDay, boolean isReconnect) {
        loadHistoryMsg(lightDialog, null, iDay, isReconnect, false);
    }

    private static void loadHistoryMsg(LoadingDialog lightDialog, MainWindowsController controller, int iDay,
                                       boolean isReconnect, boolean forceRequestedRange) {
        OfflineSyncCancellation.SyncPermit syncPermit = OfflineSyncCancellation.tryAcquireSync(isReconnect);
        if (!syncPermit.isAcquired()) {
            logger.info("[OFFLINE_CONTROL] event=api_entry_skipped reconnect={} days={} reason={}",
                    isReconnect, iDay, syncPermit.getReason());
            return;
        }
        syncPermit.createTask(() -> {
            try {
                OfflineSyncCancellation.throwIfCurrentThreadCancelled();
                runOfflineSync(lightDialog, iDay, isReconnect, forceRequestedRange);
            } finally {
                OfflineSyncCancellation.runIfCurrentSync(() ->
                        BelieveManager.getSessionManager().setOfflineHistorySyncRunning(false));
            }
        }).start(forceRequestedRange ? "offline-history-api-restore" : "offline-history-api-sync");
    }

    private static void runOfflineSync(LoadingDialog lightDialog, int iDay, boolean isReconnect,
                                       boolean forceRequestedRange) {
        // The gate is claimed before any work starts. Without a forced range, a second caller
        // finds getOffline already false and only refreshes the UI.
        boolean shouldSync = claimOfflineSyncGate(forceRequestedRange);
        if (!shouldSync) {
            logger.info("[OFFLINE_API] skip sync because getOffline=false reconnect={} days={}",
                    isReconnect, iDay);
            refreshUiAfterSync(lightDialog);
            return;
        }

        OfflineSyncCancellation.throwIfCurrentThreadCancelled();
        BelieveManager.getSessionManager().setOfflineHistorySyncRunning(true);
        initLoadingDialog(lightDialog);
        boolean success = false;
        try {
            OfflineSyncCancellation.throwIfCurrentThreadCancelled();
            SyncTimestampResolution syncTimestamp = resolveSyncTimestamp(iDay, forceRequestedRange);
            Timestamp syncSince = syncTimestamp.timestamp();
            String rangeMode = forceRequestedRange
                    ? "requested_days"
                    : syncTimestamp.coldStart() ? "requested_days_cold_start" : "incremental_cursor";
            logger.info("[OFFLINE_API] stage=range_resolved reconnect={} requestedDays={} " +
                            "forceRequestedRange={} rangeMode={} since={} coldStart={}",
                    isReconnect,
                    iDay,
                    forceRequestedRange,
                    rangeMode,
                    syncSince,
                    syncTimestamp.coldStart());
            // The API route needs both the developer switch and a non-blank bare JID and SSO
            // token. If either is missing, control falls through to the legacy route.
            boolean apiContextReady = DeveloperOptionsSettings.isXmppApiMessageEnabled() && canUseApiSync();

            if (!DeveloperOptionsSettings.isXmppApiMessageEnabled()) {
                logger.info("[OFFLINE_API] route=skipped reason=developer_switch_disabled reconnect={} days={}", isReconnect, iDay);
            }

            if (apiContextReady) {
                success = getOfflineMsgDetail(lightDialog, syncSince, isReconnect);
                if (success) {
                    DeveloperOptionsSettings.clearXmppLegacyCursorReset(resolveCurrentUsername());
                    BelieveManager.getSessionManager().setLastGetOffTime(System.currentTimeMillis());
                    GetDataFromTimeDAO.updateDataTime(OFFLINE_SYNC_DATA_TYPE);
                    logger.info("[OFFLINE_API] route=api_success reconnect={} since={} forceRequestedRange={}",
                            isReconnect,
                            syncSince,
                            forceRequestedRange);
                } else {
                    logger.warn("[OFFLINE_API] route=legacy reason=api_failed reconnect={} days={} forceRequestedRange={}",
                            isReconnect, iDay, forceRequestedRange);
                }
            } else {
                logger.warn("[OFFLINE_API] route=legacy reason=api_context_unavailable reconnect={} days={} forceRequestedRange={}",
                        isReconnect,
                        iDay,
                        forceRequestedRange);
            }

            // An API success ends the run here. The finally block still refreshes the UI and
            // flushes deferred work.
            if (success) {
                return;
            }

            OfflineSyncCancellation.throwIfCurrentThreadCancelled();
            if (DeveloperOptionsSettings.isXmppLegacyOfflineEnabled()) {
                logger.warn("[OFFLINE_API] fallback to legacy offline sync reconnect={} days={} " +
                                "forceRequestedRange={}",
                        isReconnect,
                        iDay,
                        forceRequestedRange);
                // Sets getOffline back to true before the legacy path runs, since
                // claimOfflineSyncGate cleared it on entry.
                BelieveManager.getSessionManager().setGetOffline(true);
                success = forceRequestedRange
                        ? ChatOffline.getOfflineMsgDetail(lightDialog, iDay, isReconnect, syncSince)
                        : ChatOffline.getOfflineMsgDetail(lightDialog, iDay, isReconnect);
                if (success) {
                    DeveloperOptionsSettings.clearXmppLegacyCursorReset(resolveCurrentUsername());
                    BelieveManager.getSessionManager().setLastGetOffTime(System.currentTimeMillis());
                    GetDataFromTimeDAO.updateDataTime(OFFLINE_SYNC_DATA_TYPE);
                    logger.info("[OFFLINE_API] sync via legacy fallback success reconnect={} days={} " +
                                    "forceRequestedRange={}",
                            isReconnect,
                            iDay,
                            forceRequestedRange);
                } else {
                    logger.warn("[OFFLINE_API] legacy fallback failed reconnect={} days={} forceRequestedRange={}",
                            isReconnect,
                            iDay,
                            forceRequestedRange);
                }
            } else {
                logger.info("[OFFLINE_API] route=legacy_skipped reason=developer_switch_disabled reconnect={} days={}",
                        isReconnect,
                        iDay);
            }
        } catch (Exception ex) {
            logger.error("[OFFLINE_API] offline sync failed reconnect={} days={} forceRequestedRange={}",
                    isReconnect,
                    iDay,
                    forceRequestedRange,
                    ex);
        } finally {
            // A cancelled sync only closes the dialog. It skips the list refresh and the deferred
            // flushes below, which run only for a sync that was not cancelled.
            if (OfflineSyncCancellation.isCurrentThreadCancelled()) {
                closeDialogOnly(lightDialog);
            } else {
                refreshUiAfterSync(lightDialog);
            }
            // Clears the running flag only if this thread still owns the current sync, so a newer
            // sync's flag is left alone.
            OfflineSyncCancellation.runIfCurrentSync(() ->
                    BelieveManager.getSessionManager().setOfflineHistorySyncRunning(false));
            if (!OfflineSyncCancellation.isCurrentThreadCancelled()) {
                BelieveManager.getSessionManager().flushDeferredProfileWritesAsync();
                ChatRevChannel.flushDeferredChannelInfoRefreshesAsync();
                ChatRevGroup.retryPendingMucInfo();
            }
        }
    }

    /**
     * A forced restore always runs. Otherwise the getOffline flag is consumed atomically with
     * respect to the flag only, so a normal sync runs once per flag set.
     */
    private static boolean claimOfflineSyncGate(boolean forceRequestedRange) {
        if (forceRequestedRange) {
            return true;
        }
        if (!BelieveManager.getSessionManager().isGetOffline()) {
            return false;
        }
        BelieveManager.getSessionManager().setGetOffline(false);
        return true;
    }

    private static boolean canUseApiSync() {
        try {
            String myJid = BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString();
            String accessToken = BelieveManager.getSessionManager().getSsoAccessToken();
            return StringUtils.isNotBlank(myJid) && StringUtils.isNotBlank(accessToken);
        } catch (Exception ex) {
            logger.warn("[OFFLINE_API] api sync not ready", ex);
            return false;
        }
    }

    private static SyncTimestampResolution resolveSyncTimestamp(int iDay, boolean forceRequestedRange) {
        // Math.max makes the window at least one day. For example, iDay 0 or -3 both give now
        // minus 1 day, and iDay 7 gives now minus 7 days.
        Timestamp requestedStart = Timestamp.valueOf(LocalDateTime.now().minusDays(Math.max(iDay, 1)));
        // A forced range or a pending legacy cursor reset ignores the saved cursor. coldStart
        // stays false because a cursor may still exist.
        if (forceRequestedRange
                || DeveloperOptionsSettings.isXmppLegacyCursorResetFor(resolveCurrentUsername())) {
            return new SyncTimestampResolution(requestedStart, false);
        }
        Timestamp savedTimestamp = GetDataFromTimeDAO.selectDataTimeByDataType(OFFLINE_SYNC_DATA_TYPE);
        // With no saved cursor, the requested window is used and the run is marked a cold start
        // for logging.
        if (savedTimestamp == null) {
            return new SyncTimestampResolution(requestedStart, true);
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // A saved cursor later than the local clock is not trusted, and the requested window is
        // used instead.
        if (savedTimestamp.after(now)) {
            return new SyncTimestampResolution(requestedStart, false);
        }
        return new SyncTimestampResolution(savedTimestamp, false);
    }

    private record SyncTimestampResolution(Timestamp timestamp, boolean coldStart) {
    }

    private static String resolveCurrentUsername() {
        try {
            return BelieveManager.getSessionManager().getUsername();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Captures the token on the sync thread. The UI update is then skipped if this sync is
     * cancelled before the FX thread runs it.
     */
    private static void initLoadingDialog(LoadingDialog lightDialog) {
        long token = OfflineSyncCancellation.currentThreadToken();
        Platform.runLater(() -> {
            try {
                if (OfflineSyncCancellation.isCancelled(token)) {
                    return;
                }
                lightDialog.setMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history"));
                lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history.detail"));
                lightDialog.setProgress(OFFLINE_DIALOG_INIT_PROGRESS);
            } catch (Exception ex) {
                logger.warn("[OFFLINE_API] init loading dialog failed", ex);
            }
        });
    }

    private static void updateProcessProgress(LoadingDialog lightDialog, int completed, int total) {
        if (lightDialog == null || total <= 0) {
            return;
        }
        final long token = OfflineSyncCancellation.currentThreadToken();
        // The dialog runs from 0.4 to 1.0 across the steps. For example, with total 5 and
        // completed 2, 0.4 + 0.6 * 2 / 5 = 0.64.
        final double fetchProgress = OFFLINE_DIALOG_FETCH_PROGRESS
                + ((1d - OFFLINE_DIALOG_FETCH_PROGRESS) * completed / total);
        Platform.runLater(() -> {
            try {
                if (OfflineSyncCancellation.isCancelled(token)) {
                    return;
                }
                lightDialog.setProgress(fetchProgress);
            } catch (Exception ex) {
                logger.warn("[OFFLINE_API] update process progress failed", ex);
            }
        });
    }

    private static void refreshUiAfterSync(LoadingDialog lightDialog) {
        long token = OfflineSyncCancellation.currentThreadToken();
        Platform.runLater(() -> {
            try {
                if (OfflineSyncCancellation.isCancelled(token)) {
                    closeDialogOnly(lightDialog);
                    return;
                }
                ChatRoomListController chatRoomListController =
                        (ChatRoomListController) BelieveManager.getChatManager().getChatList();
                if (chatRoomListController != null) {
                    chatRoomListController.refreshListViews();
                }
                ChatChannelUtils.refreshIUnReadCount(true);
                if (lightDialog != null && lightDialog.isShow()) {
                    lightDialog.setProgress(1d);
                    lightDialog.close();
                }
            } catch (Exception ex) {
                logger.warn("[OFFLINE_API] refresh ui after sync failed", ex);
            }
        });
    }

    private static void closeDialogOnly(LoadingDialog lightDialog) {
        if (lightDialog != null && lightDialog.isShow()) {
            lightDialog.close();
        }
    }

    public static boolean getOfflineMsgDetail(LoadingDialog lightDialog, Timestamp timestamp, boolean isReconnect) {
        try {
            OfflineSyncCancellation.throwIfCurrentThreadCancelled();
            // The dialog must be non-null here. A null dialog only logs a warning on the FX
            // thread, and the fetch continues.
            Platform.runLater(() -> {
                try {
                    lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history.detail"));
                    lightDialog.setProgress(OFFLINE_DIALOG_FETCH_PROGRESS);
                } catch (Exception ex) {
                    logger.warn("[OFFLINE_API] update dialog progress failed", ex);
                }
            });
            return getOfflineMsg(lightDialog, timestamp, isReconnect);
        } catch (Exception ex) {
            logger.error("[OFFLINE_API] getOfflineMsgDetail failed timestamp={} reconnect={}", timestamp, isReconnect, ex);
            return false;
        }
    }

    public static boolean getOfflineMsg(LoadingDialog lightDialog, Timestamp lastDataTime, boolean isReconnect) {
        try {
            OfflineSyncCancellation.throwIfCurrentThreadCancelled();
            String myJid = BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString();
            // A null lastDataTime or blank JID fails before any request is made.
            if (StringUtils.isBlank(myJid) || lastDataTime == null) {
                logger.warn("[OFFLINE_API] invalid sync params myJid={} lastDataTime={}", myJid, lastDataTime);
                return false;
            }
            // Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, and that string is
            // sent as the range start.
            String updateTime = lastDataTime.toString();
            int chatListPage = 1;
            int chatListPageSize = 1000;
            logger.info("[OFFLINE_API] stage=api_request rangeStart={} reconnect={} chatListPage={} pageSize={}",
                    updateTime, isReconnect, chatListPage, chatListPageSize);
            OfflineSyncCancellation.throwIfCurrentThreadCancelled();
            JsonArray chatList = BelieveAPI.apiChatList(myJid, updateTime, chatListPage, chatListPageSize);
            OfflineSyncCancellation.throwIfCurrentThreadCancelled();
            if (Objects.isNull(chatList)) {
                logger.warn("[OFFLINE_API] api returned null  chatList={} updateTime={}",
                        Objects.isNull(chatList), updateTime);
                return false;
            }
            logger.info("[OFFLINE_API] stage=chat_list_received rangeStart={} chatRooms={}",
                    updateTime, chatList.size());
            // A LinkedHashMap keeps the chat list's room order when the unread counts are written.
            Map<String, Integer> unreadCounts = new LinkedHashMap<>();
            List<String> rooms = new ArrayList<>();
            for (JsonElement jsonElement : chatList) {
                OfflineSyncCancellation.throwIfCurrentThreadCancelled();
                if (Objects.nonNull(jsonElement) && jsonElement.isJsonObject()) {
                    JsonObject chatObject = jsonElement.getAsJsonObject();
                    // Room ids are lower-cased. For each id, the unread count and the rooms list
                    // keep one entry in step.
                    String chatRoom = getAsLowerCaseString(chatObject, "chatRoom");
                    logger.info("[OFFLINE_API] chatRoom={} updateTime={}", chatRoom, updateTime);
                    if (StringUtils.isBlank(chatRoom)) {
                        continue;
                    }
                    int unread = getUnReadCount(jsonElement);
                    unreadCounts.put(chatRoom, unread);
                    rooms.add(chatRoom);
                }
            }
            logger.info("[OFFLINE_API] groupRooms total={} needFetch={}", unreadCounts.size(), rooms.size());

            // The extra step keeps progress below 1.0 until refreshUiAfterSync sets it. For
            // example, 4 rooms gives 5 steps, and the last room reports 0.4 + 0.6 * 4 / 5 = 0.88.
            int totalSteps = 1 + rooms.size();
            AtomicInteger completedSteps = new AtomicInteger(0);
            // Room tasks add ids and remove nodes from several pool threads at once, so these
            // lists are synchronized.
            List<String> processedMsgIds = Collections.synchronizedList(new ArrayList<>());
            List<String> removeNodes = Collections.synchronizedList(new ArrayList<>());
            AtomicInteger deferredChannelIngress = new AtomicInteger(0);

            if (!rooms.isEmpty()) {
                int parallelism = OfflineSyncCancellation.resolveBatchParallelism(rooms.size());
                ExecutorService fetchExecutor = Executors.newFixedThreadPool(parallelism);
                long syncToken = OfflineSyncCancellation.currentThreadToken();
                AtomicInteger failedRooms = new AtomicInteger(0);
                try {
                    List<Future<?>> futures = new ArrayList<>();
                    for (String room : rooms) {
                        futures.add(fetchExecutor.submit(() -> {
                            // Worker threads take the caller's sync token so the cancellation
                            // checks inside the task apply to this sync.
                            OfflineSyncCancellation.registerCurrentThread(syncToken);
                            try {
                                OfflineSyncCancellation.throwIfCurrentThreadCancelled();
                                // Rooms whose id contains "@conference." use the group message
                                // endpoint. All others use the per-user direct endpoint.
                                if(room.contains("@conference.")){
                                    JsonArray roomMsgs = fetchGroupMsgWithPagination(room, updateTime);
                                    OfflineSyncCancellation.throwIfCurrentThreadCancelled();
                                    if (roomMsgs == null) {
                                        failedRooms.incrementAndGet();
                                        logger.warn("[OFFLINE_API] room fetch returned null roomId={} updateTime={}", room, updateTime);
                                        return;
                                    }
                                    // A non-null empty page list leaves nothing to save and does
                                    // not count as a failure.
                                    if (roomMsgs != null && !roomMsgs.isEmpty()) {
                                        List<String> ids = saveGroupMsgLst(lightDialog, room, roomMsgs, isReconnect,
                                                removeNodes, deferredChannelIngress);
                                        processedMsgIds.addAll(ids);
                                    }
                                }else {
                                    List<String> ids = getRoomMsg(lightDialog, isReconnect, room, updateTime, removeNodes,
                                            deferredChannelIngress);
                                    if(ids != null) {
                                        processedMsgIds.addAll(ids);
                                    }else {
                                        failedRooms.incrementAndGet();
                                        logger.warn("[OFFLINE_API] room fetch returned null roomId={} updateTime={}", room, updateTime);
                                    }
                                }
                            } catch (Exception ex) {
                                failedRooms.incrementAndGet();
                                logger.warn("[OFFLINE_API] fetch/process failed roomId={}", room, ex);
                            } finally {
                                // Runs on every outcome, including failure and cancellation, so
                                // progress always advances once per room.
                                updateProcessProgress(lightDialog, completedSteps.incrementAndGet(), totalSteps);
                                OfflineSyncCancellation.unregisterCurrentThread();
                            }
                        }));
                    }
                    for (Future<?> future : futures) {
                        // Waits for each room task in submission order, re-checking cancellation
                        // between waits. A task that runs past five minutes throws out of
                        // getOfflineMsg, which then returns false, and the finally block's
                        // shutdownNow interrupts the workers still running.
                        OfflineSyncCancellation.throwIfCurrentThreadCancelled();
                        future.get(5, TimeUnit.MINUTES);
                    }
                    logger.info("[OFFLINE_API] all room fetch tasks completed totalRooms={} failedRooms={}",
                            rooms.size(), failedRooms.get());
                } finally {
                    fetchExecutor.shutdownNow();
                }
                // A single failed room fails the whole API route, and no server copies are
                // removed. The caller may then fall back to the legacy sync.
                if (failedRooms.get() > 0) {
                    logger.warn("[OFFLINE_API] room fetch/process failures count={} totalRooms={}",
                            failedRooms.get(), rooms.size());
                    return false;
                }
            }

            // Any deferred message blocks the batch removal, the unread-count writes, the
            // message-id inserts and the cursor advance for the whole run. This holds even when
            // every room fetched without error.
            if (deferredChannelIngress.get() > 0) {
                // Keep the offline copies and the cursor so deferred messages are fetched again next time.
                ChatOffline.retainOfflineCursorForChannelIngressRetry();
                logger.warn("[CHANNEL_INGRESS] stage=offline_api_retained retryable={} action=fallback_without_cursor_advance",
                        deferredChannelIngress.get());
                return false;
            }

            // Removal runs only after every room succeeded and nothing was deferred. If it fails,
            // unread counts and ids are not written.
            if (!ChatOffline.removeOfflineMessages(removeNodes)) {
                logger.warn("[OFFLINE_API] route=failed reason=remove_failed removeCount={}",
                        removeNodes.size());
                return false;
            }
            logger.info("[OFFLINE_API] stage=remove_completed mode=batch removeCount={}",
                    removeNodes.size());

            // Unread counts come from the chat list, which includes rooms that returned no
            // messages.
            for (Map.Entry<String, Integer> entry : unreadCounts.entrySet()) {
                OfflineSyncCancellation.throwIfCurrentThreadCancelled();
                ChatChannelDAO.updateUnreadCount(entry.getKey(), entry.getValue());
            }

            if (!processedMsgIds.isEmpty()) {
                OffMsgIdDAO.insertBatch(new ArrayList<>(processedMsgIds));
            }

            if (isReconnect) {
                BelieveManager.getChatManager().registeredRoomLoadHistory();
            }
            return true;
        } catch (Exception ex) {
            logger.error("[OFFLINE_API] getOfflineMsg failed lastDataTime={} reconnect={}", lastDataTime, isReconnect, ex);
            return false;
        }
    }

    private static List<String> getRoomMsg(LoadingDialog lightDialog, boolean isReconnect, String roomId, String updateTime, List<String> removeNodes, AtomicInteger deferredChannelIngress) {
        JsonArray chatMsgList = fetchMsgWithPagination(roomId, updateTime);

        if (Objects.isNull(chatMsgList)) {
            logger.warn("[OFFLINE_API] api returned null chatMsgList={} updateTime={}",
                    Objects.isNull(chatMsgList), updateTime);
            return null;
        }

        return saveMsgLst(lightDialog, roomId, chatMsgList, isReconnect, removeNodes, deferredChannelIngress);
    }

    private static JsonArray fetchGroupMsgWithPagination(String roomId, String updateTime) {
        JsonArray all = new JsonArray();
        int pageNum = 1;
        // Keeps fetching pages of 200 until a page is empty or short. For example, pages of 200,
        // 200 and 37 mean three requests and 437 messages. A null page fails the whole room and
        // discards the pages already fetched.
        while (true) {
            OfflineSyncCancellation.throwIfCurrentThreadCancelled();
            JsonArray page = BelieveAPI.apiOfflineGroupMsg(roomId, updateTime, pageNum, GROUP_MSG_PAGE_SIZE);
            if (page == null) {
                logger.warn("[OFFLINE_API] group fetch returned null page roomId={} page={} updateTime={}",
                        roomId, pageNum, updateTime);
                return null;
            }
            if (page.isEmpty()) {
                break;
            }
            all.addAll(page);
            if(roomId.toLowerCase().startsWith("v")){
                logger.debug("[OFFLINE_API_err] fetched group page roomId={} page={} count={}",
                        roomId, pageNum, page.size());
            }
            logger.debug("[OFFLINE_API] fetched group page roomId={} page={} count={}",
                    roomId, pageNum, page.size());
            if (page.size() < GROUP_MSG_PAGE_SIZE) {
                break;
            }
            pageNum++;
        }
        // totalPages is the last page number requested. When the last full page is followed by an
        // empty one, that empty page is counted too.
        logger.info("[OFFLINE_API] group fetch done roomId={} totalPages={} totalMsgs={}",
                roomId, pageNum, all.size());
        return all;
    }

    private static JsonArray fetchMsgWithPagination(String roomId, String updateTime) {
        JsonArray all = new JsonArray();
        int pageNum = 1;
        while (true) {
            OfflineSyncCancellation.throwIfCurrentThreadCancelled();
            String myJid = BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString();
            JsonArray chatMsgList = BelieveAPI.apiOfflineMsg(myJid, roomId, updateTime, null, pageNum, GROUP_MSG_PAGE_SIZE);
            if (chatMsgList == null) {
                logger.warn("[OFFLINE_API] direct fetch returned null page roomId={} page={} updateTime={}",
                        roomId, pageNum, updateTime);
                return null;
            }
            if (chatMsgList.isEmpty()) {
                break;
            }
            all.addAll(chatMsgList);
            logger.debug("[OFFLINE_API] fetched group page roomId={} page={} count={}",
                    roomId, pageNum, chatMsgList.size());
            // A short page means there are no more pages, so the loop stops without asking for the
            // next one.
            if (chatMsgList.size() < GROUP_MSG_PAGE_SIZE) {
                break;
            }
            if(roomId.toLowerCase().startsWith("v")){
                logger.debug("[OFFLINE_API_err] fetched group page roomId={} page={} count={}",
                        roomId, pageNum, chatMsgList.size());
            }
            pageNum++;
        }
        logger.info("[OFFLINE_API] group fetch done roomId={} totalPages={} totalMsgs={}",
                roomId, pageNum, all.size());
        return all;
    }

    private static List<String> saveGroupMsgLst(LoadingDialog lightDialog, String chatRoom, JsonArray groupMsgLst,
                                                boolean isReconnect, List<String> removeNodes,
                                                AtomicInteger deferredChannelIngress) {
        try {
            List<String> processedMsgIds = new ArrayList<>();
            if (groupMsgLst == null) {
                return processedMsgIds;
            }
            for (JsonElement jsonElement : groupMsgLst) {
                OfflineSyncCancellation.throwIfCurrentThreadCancelled();
                if (Objects.isNull(jsonElement) || !jsonElement.isJsonObject()) {
                    continue;
                }
                JsonObject msgObject = jsonElement.getAsJsonObject();
                String msgContent = getAsString(msgObject, "stanza");
                if (StringUtils.isBlank(msgContent)) {
                    continue;
                }
                msgContent = normalizeStanza(msgContent);
                if (shouldSkipWebrtc(msgContent)) {
                    continue;
                }
                // Messages with no body, including ones that fail to parse, are skipped without
                // queuing a remove node or counting as deferred.
                Message message = XmppMessageParser.parseXmlToMessage(msgContent);
                if (message == null || StringUtils.isEmpty(message.getBody())) {
                    continue;
                }

                // A room id that cannot form a JID defers the message instead of dropping it,
                // which keeps the cursor in place.
                if (!applyApiMessageRoute(message, chatRoom)) {
                    deferredChannelIngress.incrementAndGet();
                    continue;
                }
                String messageID = getAsString(msgObject, "messageID");
                ChatOffline.ChannelIngressEvaluation ingress
                        = ChatOffline.evaluateChannelIngress(message, chatRoom);
                // An evaluation that is no longer current counts as deferred, so the message is
                // re-evaluated on a later run.
                if (!ChatOffline.isChannelIngressEvaluationCurrent(message, ingress)) {
                    deferredChannelIngress.incrementAndGet();
                    continue;
                }
                String removeNode = ChatOffline.extractOfflineRemoveNode(message);
                // RETRY_LATER is handled before removeNode is queued. As a result the server
                // offline copy of a deferred message is never scheduled for removal.
                if (ingress.decision() == ChatOffline.ChannelIngressDecision.RETRY_LATER) {
                    // Deferred: the server offline copy is not queued for removal.
                    deferredChannelIngress.incrementAndGet();
                    logger.info("[CHANNEL_INGRESS] stage=offline_api_deferred stanzaId={} roomId={}",
                            message.getStanzaId(), ingress.routeJid());
                    continue;
                }
                if (StringUtils.isNotBlank(removeNode)) {
                    removeNodes.add(removeNode);
                }
                // Denied messages still have their remove node queued and their id recorded. They
                // are treated as handled and are not fetched again.
                if (ingress.decision() == ChatOffline.ChannelIngressDecision.DENY_NO_ACCESS) {
                    if (StringUtils.isNotBlank(messageID)) {
                        processedMsgIds.add(messageID);
                    }
                    logger.info("[CHANNEL_INGRESS] stage=offline_api_rejected stanzaId={} roomId={}",
                            message.getStanzaId(), ingress.routeJid());
                    continue;
                }

                // Recall operations are handled directly, and their id is recorded without going
                // through duplicate checks or offline processing.
                if (msgContent.contains("<TYPE>operate</TYPE>")) {
                    ChatBelieve.handleRecallMessage(message);
                    if (StringUtils.isNotBlank(messageID)) {
                        processedMsgIds.add(messageID);
                    }
                    continue;
                }

                MessageCacheManager messageCache = BelieveManager.getMessageCacheManager();
                // Duplicates are skipped before their id is recorded. Their remove node, queued
                // above, still goes to the batch removal.
                if (messageCache.isDuplicate(message, ingress.routeJid())) {
                    continue;
                }

                logger.debug("begin offlineProcessing(msg,isHistory:true,isReconnect:{})", isReconnect);
                ChatOffline.OfflineProcessingResult processingResult
                        = ChatOffline.offlineProcessingWithOutcome(
                        message, true, isReconnect, ingress);
                if (!processingResult.removable()) {
                    // Not removable: release the duplicate reservation and keep the server copy.
                    messageCache.releaseDuplicateReservation(
                            message, ingress.routeJid());
                    // Undoes the add made a few lines above, so a message that was not stored
                    // keeps its server copy and is fetched again. An empty removeNode was never
                    // added, so removing it changes nothing.
                    removeNodes.remove(removeNode);
                    deferredChannelIngress.incrementAndGet();
                    continue;
                }
                // Read receipts are written only for messages that were stored, keyed by room,
                // message id and reader.
                Timestamp timestamp = TimestampConverter.convertTToTimestamp(getAsString(msgObject, "creationDate"));
                if (StringUtils.isNotBlank(messageID)) {
                    processedMsgIds.add(messageID);
                }
                JsonArray readUsers = msgObject.has("readUsers") && msgObject.get("readUsers").isJsonArray()
                        ? msgObject.getAsJsonArray("readUsers") : null;

                if (!StringUtils.isBlank(messageID) && Objects.nonNull(readUsers)) {
                    for (JsonElement readUser : readUsers) {
                        if (readUser == null || readUser.isJsonNull()) {
                            continue;
                        }
                        String currentReadUser = readUser.getAsString();
                        if (StringUtils.isBlank(currentReadUser)) {
                            continue;
                        }
                        RoomReadDAO.insert(chatRoom, messageID, currentReadUser, timestamp);
                    }
                }
            }
            return processedMsgIds;
        } catch (Exception ex) {
            // Any exception returns null below, and the caller counts that room as failed.
            ex.printStackTrace();
        }
        return null;
    }

    private static List<String> saveMsgLst(LoadingDialog lightDialog, String roomId, JsonArray chatMsgList,
                                           boolean isReconnect, List<String> removeNodes,
                                           AtomicInteger deferredChannelIngress) {
        List<String> processedMsgIds = new ArrayList<>();
        if (chatMsgList == null) {
            return processedMsgIds;
        }
        for (JsonElement jsonElement : chatMsgList) {
            OfflineSyncCancellation.throwIfCurrentThreadCancelled();
            if (Objects.isNull(jsonElement) || !jsonElement.isJsonObject()) {
                continue;
            }
            JsonObject msgObject = jsonElement.getAsJsonObject();
            Timestamp timestamp = TimestampConverter.convertTToTimestamp(getAsString(msgObject, "updateDate"));
            String messageID = getAsString(msgObject, "messageID");
            String from = getAsString(msgObject, "from");
            // A missing or JSON-null "read" counts as unread.
            boolean read = msgObject.has("read") && !msgObject.get("read").isJsonNull() && msgObject.get("read").getAsBoolean();

            String msgContent = getAsString(msgObject, "stanza");
            if (StringUtils.isBlank(msgContent)) {
                continue;
            }
            msgContent = normalizeStanza(msgContent);
            if (shouldSkipWebrtc(msgContent)) {
                continue;
            }
            Message message = XmppMessageParser.parseXmlToMessage(msgContent);
            if (message == null || StringUtils.isEmpty(message.getBody())) {
                continue;
            }
            if (!applyApiMessageRoute(message, roomId)) {
                deferredChannelIngress.incrementAndGet();
                continue;
            }
            ChatOffline.ChannelIngressEvaluation ingress =
                    ChatOffline.evaluateChannelIngress(message, roomId);
            if (!ChatOffline.isChannelIngressEvaluationCurrent(message, ingress)) {
                deferredChannelIngress.incrementAndGet();
                continue;
            }
            String removeNode = ChatOffline.extractOfflineRemoveNode(message);
            if (ingress.decision() == ChatOffline.ChannelIngressDecision.RETRY_LATER) {
                deferredChannelIngress.incrementAndGet();
                logger.info("[CHANNEL_INGRESS] stage=offline_api_deferred stanzaId={} roomId={}",
                        message.getStanzaId(), ingress.routeJid());
                continue;
            }
            if (StringUtils.isNotBlank(removeNode)) {
                removeNodes.add(removeNode);
            }
            if (ingress.decision() == ChatOffline.ChannelIngressDecision.DENY_NO_ACCESS) {
                if (StringUtils.isNotBlank(messageID)) {
                    processedMsgIds.add(messageID);
                }
                logger.info("[CHANNEL_INGRESS] stage=offline_api_rejected stanzaId={} roomId={}",
                        message.getStanzaId(), ingress.routeJid());
                continue;
            }
            if (msgContent.contains("<TYPE>operate</TYPE>")) {
                ChatBelieve.handleRecallMessage(message);
                if (StringUtils.isNotBlank(messageID)) {
                    processedMsgIds.add(messageID);
                }
                continue;
            }

            MessageCacheManager messageCache = BelieveManager.getMessageCacheManager();
            if (messageCache.isDuplicate(message, ingress.routeJid())) {
                continue;
            }

            logger.debug("begin offlineProcessing(msg,isHistory:true,isReconnect:{})", isReconnect);
            ChatOffline.OfflineProcessingResult processingResult
                    = ChatOffline.offlineProcessingWithOutcome(
                    message, true, isReconnect, ingress);
            if (!processingResult.removable()) {
                messageCache.releaseDuplicateReservation(
                        message, ingress.routeJid());
                removeNodes.remove(removeNode);
                deferredChannelIngress.incrementAndGet();
                continue;
            }

            if (StringUtils.isNotBlank(messageID)) {
                processedMsgIds.add(messageID);
            }
            // Direct messages record the sender as both room and reader when the server marks them
            // read.
            if (read && StringUtils.isNotBlank(from) && StringUtils.isNotBlank(messageID)) {
                ReplyContentService.setReaded(message);
                RoomReadDAO.insert(from, messageID, from, timestamp);
            }
        }
        return processedMsgIds;
    }

    private static boolean applyApiMessageRoute(Message message, String roomId) {
        try {
            // Messages are routed to the local user and appear to come from the room id, whatever
            // their stanza says.
            message.setTo(BelieveManager.getSessionManager().getJID());
            message.setFrom(JidCreate.entityFrom(roomId));
            return true;
        } catch (Exception ex) {
            logger.warn("[CHANNEL_INGRESS] stage=offline_api_deferred reason=invalid_route roomId={}",
                    roomId);
            return false;
        }
    }

    /**
     * Undoes the escaping of the stanza text. The last pattern is matched on its own, so it
     * becomes a curly quote rather than a plain apostrophe.
     */
    private static String normalizeStanza(String msgContent) {
        return msgContent
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&amp;apos;", "‘");
    }

    /**
     * Only webrtc messages carrying one of these sip type markers are dropped. Other webrtc
     * messages go through.
     */
    private static boolean shouldSkipWebrtc(String msgContent) {
        if (!msgContent.contains("<TYPE>webrtc</TYPE>")) {
            return false;
        }
        if (msgContent.contains("\"type\":\"sip_audioCall\"")
                || msgContent.contains("\"type\":\"sip_registe\"")
                || msgContent.contains("\"type\":\"sipRegister\"")
                || msgContent.contains("\"type\":\"sip_register\"")) {
            logger.info("contains_sip_audioCall");
            return true;
        }
        return false;
    }

    private static String getAsLowerCaseString(JsonObject jsonObject, String memberName) {
        return StringUtils.lowerCase(getAsString(jsonObject, memberName));
    }

    /**
     * Missing, null or non-primitive members all give an empty string, never null.
     */
    private static String getAsString(JsonObject jsonObject, String memberName) {
        if (jsonObject == null || StringUtils.isBlank(memberName) || !jsonObject.has(memberName) || jsonObject.get(memberName).isJsonNull()) {
            return "";
        }
        try {
            return jsonObject.get(memberName).getAsString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * A missing, null or non-numeric unReadCount gives 0.
     */
    public static int getUnReadCount(JsonElement jsonElement) {
        try {
            JsonElement element = jsonElement.getAsJsonObject().get("unReadCount");
            if (element == null || element.isJsonNull()) {
                return 0;
            }
            return element.getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }
}
