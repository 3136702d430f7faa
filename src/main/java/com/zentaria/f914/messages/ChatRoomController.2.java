package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.PendingOutgoingMessage;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.TimestampConverter;
import com.zentaria.f914.util.audio.AudioPlayerService;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);

    private enum LatestSyncDecisionType {
        NONE, REPLACE_WITH_LATEST_WINDOW, FULL_RELOAD
    }

    private static final class LatestSyncDecision {
        private final LatestSyncDecisionType type;
        private final String dbLatestMsgId;
        private final List<MessageBelieveModel> latestWindowMessages;
        private final int totalCount;

        private LatestSyncDecision(LatestSyncDecisionType type, String dbLatestMsgId, List<MessageBelieveModel> latestWindowMessages, int totalCount) {
            this.type = type; this.dbLatestMsgId = dbLatestMsgId;
            this.latestWindowMessages = latestWindowMessages == null ? List.of() : latestWindowMessages; this.totalCount = totalCount;
        }

        private static LatestSyncDecision none() {
            return new LatestSyncDecision(LatestSyncDecisionType.NONE, null, List.of(), 0);
        }

        private static LatestSyncDecision replaceWindow(String dbLatestMsgId, List<MessageBelieveModel> latestWindowMessages, int totalCount) {
            return new LatestSyncDecision(LatestSyncDecisionType.REPLACE_WITH_LATEST_WINDOW, dbLatestMsgId, latestWindowMessages, totalCount);
        }

        private static LatestSyncDecision fullReload(String dbLatestMsgId) {
            return new LatestSyncDecision(LatestSyncDecisionType.FULL_RELOAD, dbLatestMsgId, List.of(), 0);
        }
    }

    @FXML private BorderPane rootPane;
    @FXML private ListView<MessageBubble> messageList;
    private final ObservableList<MessageBubble> messages = FXCollections.observableArrayList();
    private List<MessageBubble> batchBuffer = null;

    private ScrollBar verticalScrollBar;
    private boolean lastMessageVisible = true;
    private boolean suppressJumpToLatestBadge = true;
    private boolean historyLoadInFlight = false;
    private boolean restoringDbHistory = false;
    private final AtomicBoolean latestRoomSyncInFlight = new AtomicBoolean(false);

    private HistoryAnchorSnapshot pendingHistoryAnchor;

    private String jid;
    private String title;
    private String roomId;

    private long lastTriggerTime = 0;
    private long lastTimestamp;
    private boolean hasMoreMessages = true;

    private boolean multiSelectMode = false;
    private boolean historyTopPaginationArmed = false;

    private boolean shouldDecodeAudioOnWindows(String localPath) {
        if (!BelieveConfig.isWindows()) {
            return false;
        }
        if (StringUtils.isBlank(localPath)) {
            return false;
        }

        Path path = Path.of(localPath);
        if (!Files.exists(path) || Files.isDirectory(path)) {
            return false;
        }

        String normalized = localPath.toLowerCase();
        if (normalized.endsWith(".aac") || normalized.endsWith(".m4a")) {
            return true;
        }

        // The file extension did not match, so the first 12 bytes are read to recognise MP4/M4A
        // and raw ADTS AAC content. A file shorter than the header simply fails both checks.
        try (InputStream in = Files.newInputStream(path)) {
            byte[] header = in.readNBytes(12);

            // MP4 / M4A: bytes 4..7 = "ftyp"
            if (header.length >= 8
                    && header[4] == 'f'
                    && header[5] == 't'
                    && header[6] == 'y'
                    && header[7] == 'p') {
                return true;
            }

            // ADTS AAC frame sync:
            // 0xFF + top nibble 0xF + layer bits 00
            return header.length >= 2
                    && ((header[0] & 0xFF) == 0xFF)
                    && ((header[1] & 0xF0) == 0xF0)
                    && ((header[1] & 0x06) == 0x00);
        } catch (IOException ex) {
            // An unreadable file is reported as not needing decoding rather than failing playback
            // setup.
            logger.debug("Failed to inspect audio header path={}", localPath, ex);
            return false;
        }
    }

    private Path buildWindowsDecodedAudioPath(String localPath) {
        String sourceName = new File(localPath).getName();
        int dotIndex = sourceName.lastIndexOf('.');
        // A leading dot such as ".aac" is not treated as an extension separator, so the whole name
        // is kept as the base.
        String baseName = dotIndex > 0 ? sourceName.substring(0, dotIndex) : sourceName;
        // Any character outside letters, digits, underscore and hyphen becomes an underscore,
        // which keeps the cache file name portable.
        String safeBaseName = baseName.replaceAll("[^a-zA-Z0-9_\\-]", "_");
        // The hash of the full source path is added so that files with the same base name in
        // different folders map to different cache files.
        String cacheName = safeBaseName + "_" + Integer.toHexString(localPath.hashCode()) + ".wav";
        return AudioPlayerService.getInstance().getAudioCacheDir().resolve(cacheName);
    }

    /**
     * Buffered bubbles are flushed once. The buffer is cleared before the merge, so appends made
     * during the merge go straight to the list instead of back into the old buffer.
     */
    public void commitBatchLoad() {
        if (batchBuffer == null) return;
        List<MessageBubble> buf = batchBuffer;
        batchBuffer = null;
        if (!buf.isEmpty()) {
            // Deduplication: filter out messages that already exist
            Set<String> existingMsgIds = new HashSet<>();
            for (MessageBubble bubble : messages) {
                String msgId = bubble.getMsgId();
                if (msgId != null) {
                    existingMsgIds.add(msgId);
                }
            }

            List<MessageBubble> newMessages = new ArrayList<>();
            for (MessageBubble bubble : buf) {
                String msgId = bubble.getMsgId();
                if (msgId == null || !existingMsgIds.contains(msgId)) {
                    newMessages.add(bubble);
                } else {
                    logger.warn("[dedup] Skipping duplicate message - msgId: {}", msgId);
                }
            }

            if (!newMessages.isEmpty()) {
                messages.addAll(newMessages);
            }
            // After a merge, only the newest 120 bubbles stay rendered, and older ones are dropped
            // from the top.
            trimRenderedMessages(true, 120);
        }
        scrollToBottom();
    }

    private void appendMessage(MessageBubble bubble, boolean suppressScroll) {
        if (bubble == null) return;
        // Deduplication check for real-time message append
        String msgId = bubble.getMsgId();
        if (msgId != null) {
            boolean isDuplicate = messages.stream()
                    .anyMatch(msg -> msgId.equals(msg.getMsgId()));
            if (isDuplicate) {
                logger.warn("[dedup] Skipping duplicate message on append - msgId: {}", msgId);
                logger.info("[FORWARD_UI_TRACE][append.skip_duplicate] roomId={} msgId={} type={} self={} suppressScroll={} size={}",
                        roomId,
                        msgId,
                        bubble.getMessageType(),
                        bubble.isSelf(),
                        suppressScroll,
                        messages.size());
                return;
            }
        }
        if (batchBuffer != null) {
            logger.info("[FORWARD_UI_TRACE][append.batch_buffer] roomId={} msgId={} type={} self={} suppressScroll={} batchSizeBefore={}",
                    roomId,
                    bubble.getMsgId(),
                    bubble.getMessageType(),
                    bubble.isSelf(),
                    suppressScroll,
                    batchBuffer.size());
            batchBuffer.add(bubble);
        } else {
            // Visibility is sampled before the add, because adding the bubble moves the bottom of
            // the list.
            boolean wasLastVisible = isLastMessageVisible();
            int beforeSize = messages.size();
            messages.add(bubble);
            logger.info("[FORWARD_UI_TRACE][append.added] roomId={} msgId={} type={} self={} suppressScroll={} sizeBefore={} sizeAfter={} wasLastVisible={} fxThread={}",
                    roomId,
                    bubble.getMsgId(),
                    bubble.getMessageType(),
                    bubble.isSelf(),
                    suppressScroll,
                    beforeSize,
                    messages.size(),
                    wasLastVisible,
                    Platform.isFxApplicationThread());
            trimRenderedMessages(true, 120);
            if (suppressScroll) {
                return;
            }
            // An incoming message that arrives while the user is scrolled up shows the badge
            // instead of pulling the view down. The user's own messages and messages that arrive
            // while at the bottom always scroll.
            if (!bubble.isSelf() && !wasLastVisible) {
                showBadge();
            } else {
                scrollToBottom();
            }
        }
    }

    private void appendMessage(MessageBubble bubble) {
        appendMessage(bubble, false);
    }

    public void appendOutgoingBubble(MessageBubble bubble) {
        if (bubble == null) {
            return;
        }
        appendMessage(bubble);
    }

    public void appendPendingOutgoingBubbleIfMissing(PendingOutgoingMessage pending) {
        if (pending == null || StringUtils.isBlank(pending.getStanzaId())) {
            return;
        }
        MessageBubble existingBubble = findMessageBubble(pending.getStanzaId());
        if (existingBubble != null) {
            // An existing bubble is switched back to pending rather than duplicated, so a resend
            // keeps its single position in the list.
            if (!existingBubble.isPendingDelivery()) {
                existingBubble.setDeliveryState("pending");
                if (messageList != null) {
                    messageList.refresh();
                }
            }
            return;
        }

        String time = pending.getCreatedAt() == null
                ? TimestampConverter.formatToLocal(new Date())
                : TimestampConverter.formatToLocal(new Date(pending.getCreatedAt().getTime()));
        MessageBubble bubble;
        if (pending.isReplyMessage()) {
            bubble = new MessageBubble(
                    pending.getStanzaId(),
                    BelieveManager.getSessionManager().getStrUserBareJid(),
                    ContactsUtils.getMyContactItem().getName(),
                    StringUtils.defaultString(pending.getPlainText()),
                    time,
                    true,
                    StringUtils.defaultString(pending.getQuotedSender()),
                    StringUtils.defaultString(pending.getQuotedContent()),
                    StringUtils.defaultString(pending.getReplyTargetMsgId())
            );
        } else {
            bubble = new MessageBubble(
                    pending.getStanzaId(),
                    BelieveManager.getSessionManager().getStrUserBareJid(),
                    ContactsUtils.getMyContactItem().getName(),
                    StringUtils.defaultString(pending.getPlainText()),
                    time,
                    true
            );
        }
        bubble.setDeliveryState("pending");
        appendOutgoingBubble(bubble);
    }

    public void markOutgoingMessageDelivered(String msgId) {
        if (StringUtils.isBlank(msgId) || messages == null) {
            return;
        }
        boolean changed = false;
        for (MessageBubble bubble : messages) {
            if (bubble == null || !msgId.equals(bubble.getMsgId())) {
                continue;
            }
            if (bubble.isPendingDelivery()) {
                bubble.setDeliveryState("sent");
                changed = true;
            }
        }
        if (changed && messageList != null) {
            messageList.refresh();
        }
    }

    public void syncPendingOutgoingStates(Set<String> pendingMsgIds) {
        if (messages == null) {
            return;
        }
        // A null set is treated as empty, so every one of the user's own pending bubbles is marked
        // sent.
        Set<String> effectivePending = pendingMsgIds == null
                ? Collections.emptySet()
                : pendingMsgIds;
        boolean changed = false;
        for (MessageBubble bubble : messages) {
            // Only the user's own bubbles that have an id take part; incoming messages keep their
            // state.
            if (bubble == null || StringUtils.isBlank(bubble.getMsgId()) || !bubble.isSelf()) {
                continue;
            }
            boolean shouldBePending = effectivePending.contains(bubble.getMsgId());
            boolean isPending = bubble.isPendingDelivery();
            if (shouldBePending && !isPending) {
                bubble.setDeliveryState("pending");
                changed = true;
            } else if (!shouldBePending && isPending) {
                bubble.setDeliveryState("sent");
                changed = true;
            }
        }
        if (changed && messageList != null) {
            messageList.refresh();
        }
    }

    public boolean containsMessageBubble(String msgId) {
        return findMessageBubble(msgId) != null;
    }

    public void refreshReadIndicators() {
        logger.info("[READ_RECEIPT_TRACE] stage=controller_refresh roomId={} messageCount={} onFxThread={}",
                roomId,
                messages == null ? -1 : messages.size(),
                Platform.isFxApplicationThread());
        if (messageList == null) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            messageList.refresh();
            return;
        }
        Platform.runLater(() -> {
            if (messageList != null) {
                messageList.refresh();
            }
        });
    }

    private String resolveUnreadMessageKey(MessageBubble bubble) {
        if (bubble == null) {
            return "";
        }
        // A key stored on the bubble wins. Otherwise the database is asked, and the key found
        // there is cached on the bubble so later calls skip the lookup. Any failure falls back to
        // the message id.
        String bubbleMsgKey = StringUtils.trimToNull(bubble.getMsgKey());
        if (bubbleMsgKey != null) {
            return bubbleMsgKey;
        }
        String bubbleMsgId = StringUtils.trimToNull(bubble.getMsgId());
        if (bubbleMsgId == null || StringUtils.isBlank(roomId)) {
            return StringUtils.defaultString(bubbleMsgId);
        }
        try {
            MessageBelieveModel model =
                    MessageBelieveDAO.findByRoomIdAndMsgIdOrMsgKey(roomId, bubbleMsgId);
            String resolvedMsgKey = model == null ? null : StringUtils.trimToNull(model.getMsgKey());
            if (resolvedMsgKey == null) {
                return bubbleMsgId;
            }
            bubble.setMsgKey(resolvedMsgKey);
            return resolvedMsgKey;
        } catch (Exception ex) {
            logger.debug("[READ_RECEIPT_TRACE] stage=resolve_unread_key_failed roomId={} msgId={}",
                    roomId,
                    bubbleMsgId,
                    ex);
            return bubbleMsgId;
        }
    }

    private MessageBubble findMessageBubble(String msgId) {
        if (StringUtils.isBlank(msgId) || messages == null) {
            return null;
        }
        for (MessageBubble bubble : messages) {
            if (bubble != null && msgId.equals(bubble.getMsgId())) {
                return bubble;
            }
        }
        return null;
    }

    private void prependHistoryMessage(MessageBubble bubble) {
        if (bubble == null) {
            return;
        }
        messages.add(0, bubble);
    }

    /**
     * When keepNewest is true, bubbles are removed from the head of the list; when it is false,
     * they are removed from the tail. Every removed bubble has its image dropped.
     */
    private void trimRenderedMessages(boolean keepNewest, int maxCount) {
        if (maxCount <= 0) {
            return;
        }
        while (messages.size() > maxCount) {
            int removeIndex = keepNewest ? 0 : messages.size() - 1;
            MessageBubble removed = messages.remove(removeIndex);
            releaseBubbleResources(removed);
        }
    }

    private void releaseBubbleResources(MessageBubble bubble) {
        if (bubble == null) {
            return;
        }
        bubble.setImageContent(null);
    }

    public void scrollToBottom() {
        Runnable action = () -> {
            forceScrollToBottomWithRetries(4);
            hideBadge();
        };
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    /**
     * A single scrollTo can fall short while cell heights are still being measured, so the scroll
     * is repeated on later pulses. An attempt count of 4 means one immediate scroll plus three
     * deferred ones.
     */
    private void forceScrollToBottomWithRetries(int remainingAttempts) {
        forceScrollToBottomOnce();
        if (remainingAttempts <= 1) {
            return;
        }
        Platform.runLater(() -> forceScrollToBottomWithRetries(remainingAttempts - 1));
    }

    public void enterRoomAtLatestMessage() {
        suppressJumpToLatestBadge = true;
        hideBadge();
        scrollToBottom();
        logLoadedMessageWindow("enter_room_latest");
        // Three nested runLater calls push this step three pulses later, after the scroll retries
        // and layout have settled. Dropping the badge suppression sooner lets the badge flash
        // while the list is still scrolling.
        Platform.runLater(() ->
                Platform.runLater(() ->
                        Platform.runLater(() -> {
                            suppressJumpToLatestBadge = false;
                            hideBadge();
                            updateJumpToLatestVisibility();
                            logLoadedMessageWindow("enter_room_latest.after_ui_stable");
                        })
                )
        );
    }

    private void jumpToLatestMessageWithRecovery() {
        enterRoomAtLatestMessage();
        ensureLatestMessageRenderedAsync();
        logLoadedMessageWindow("jump_to_latest.recovery_check");
    }

    private void ensureLatestMessageRenderedAsync() {
        // While database history is being restored the list is mid-rebuild, so its tail is not
        // meaningful and no check is started.
        if (restoringDbHistory) {
            return;
        }
        String currentRoomId = StringUtils.trimToNull(roomId);
        if (currentRoomId == null) {
            return;
        }
        // Only one tail check runs at a time; a second call while one is in flight returns at
        // once. Both the success and failure handlers clear the flag, so a thrown exception cannot
        // leave it stuck.
        if (!latestRoomSyncInFlight.compareAndSet(false, true)) {
            return;
        }

        String loadedTailMsgId = null;
        if (messages != null && !messages.isEmpty()) {
            loadedTailMsgId = StringUtils.trimToNull(messages.get(messages.size() - 1).getMsgId());
        }
        // The tail id is captured on the calling thread before the background task starts, so the
        // task compares against the list as it was when the check began, not as it is later.
        String expectedTailMsgId = loadedTailMsgId;

        Task<LatestSyncDecision> latestMsgIdTask = new Task<>() {
            @Override
            protected LatestSyncDecision call() throws Exception {
                List<MessageBelieveModel> latest = MessageBelieveDAO.findByRoomId(currentRoomId, 1);
                if (latest == null || latest.isEmpty()) {
                    return LatestSyncDecision.none();
                }
                String dbLatestMsgId = StringUtils.trimToNull(latest.get(0).getMsgId());
                // A blank database id, or one equal to the rendered tail, means the screen is
                // already current and nothing is reloaded.
                if (StringUtils.isBlank(dbLatestMsgId) || Objects.equals(dbLatestMsgId, expectedTailMsgId)) {
                    return LatestSyncDecision.none();
                }
                List<MessageBelieveModel> latestWindow = MessageBelieveDAO.findByRoomId(currentRoomId, 20);
                // If the rendered tail is not among the newest 20 rows, the gap is wider than one
                // window, so the view is replaced by that window instead of running a full history
                // reload.
                boolean gapExceedsOneWindow = StringUtils.isBlank(expectedTailMsgId) || latestWindow.stream()
                        .noneMatch(model -> Objects.equals(StringUtils.trimToNull(model.getMsgId()), expectedTailMsgId));
                if (gapExceedsOneWindow) {
                    int totalCount = MessageBelieveDAO.countByRoomId(currentRoomId);
                    return LatestSyncDecision.replaceWindow(dbLatestMsgId, latestWindow, totalCount);
                }
                // The rendered tail is inside the newest window, so the gap is small and a full
                // history reload is used.
                return LatestSyncDecision.fullReload(dbLatestMsgId);
            }
        };

        latestMsgIdTask.setOnSucceeded(event -> {
            latestRoomSyncInFlight.set(false);
            LatestSyncDecision decision = latestMsgIdTask.getValue();
            if (decision == null || decision.type == LatestSyncDecisionType.NONE) {
                return;
            }
            if (decision.type == LatestSyncDecisionType.REPLACE_WITH_LATEST_WINDOW) {
                logger.warn("detected stale room tail, replace with latest window roomId={} loadedTailMsgId={} dbLatestMsgId={} windowSize={} total={}",
                        currentRoomId, expectedTailMsgId, decision.dbLatestMsgId, decision.latestWindowMessages.size(), decision.totalCount);
                replaceWithLatestWindowMessages(decision.latestWindowMessages, decision.totalCount);
                return;
            }
            logger.warn("detected stale room tail, full reload roomId={} loadedTailMsgId={} dbLatestMsgId={}",
                    currentRoomId, expectedTailMsgId, decision.dbLatestMsgId);
            ChatBelieve.loadDBHistory(this, this::scrollToBottom);
        });
        latestMsgIdTask.setOnFailed(event -> {
            latestRoomSyncInFlight.set(false);
            logger.warn("ensureLatestMessageRenderedAsync failed roomId={}", currentRoomId, latestMsgIdTask.getException());
        });
        Thread thread = new Thread(latestMsgIdTask, "chat-latest-tail-sync-" + currentRoomId);
        thread.setDaemon(true);
        thread.start();
    }

    private void replaceWithLatestWindowMessages(List<MessageBelieveModel> latestWindowMessages, int totalCount) {
        // All state is reset before the list is cleared, so a pending history anchor or in-flight
        // load cannot apply to the new window afterwards.
        Runnable replaceAction = () -> {
            hideHistoryPaginationLoading();
            pendingHistoryAnchor = null;
            historyLoadInFlight = false;
            restoringDbHistory = false;

            if (multiSelectMode) {
                exitMultiSelectMode();
            }
            clearPendingReply();

            // Resources are released before clear() because the bubbles can no longer be reached
            // once the list is empty.
            messages.forEach(this::releaseBubbleResources);
            messages.clear();
            hideBadge();

            List<MessageBelieveModel> safeWindow = latestWindowMessages == null ? List.of() : new ArrayList<>(latestWindowMessages);
            // The window is walked from its last element to its first, and each row is added at
            // the top, so the first element ends up at the bottom of the list. Reversing this loop
            // would reverse the on-screen order.
            for (int i = safeWindow.size() - 1; i >= 0; i--) {
                addDbMessageToTop(safeWindow.get(i));
            }

            // The timestamp of the first window element becomes the pagination cursor; with an
            // empty window or no date it falls back to 0.
            if (!safeWindow.isEmpty() && safeWindow.get(0).getDate() != null) {
                lastTimestamp = safeWindow.get(0).getDate().getTime();
            } else {
                lastTimestamp = 0;
            }
            // More history exists only if the room holds more rows than were loaded. For example,
            // 20 rows loaded of 57 total gives true; 20 of 20 gives false; an empty window always
            // gives false.
            hasMoreMessages = !safeWindow.isEmpty() && totalCount > safeWindow.size();
            lastTriggerTime = 0;
            lastMessageVisible = true;
            historyTopPaginationArmed = false;
            scrollToBottom();
            Platform.runLater(() -> Platform.runLater(() -> {
                suppressJumpToLatestBadge = false;
                hideBadge();
                updateJumpToLatestVisibility();
            }));
        };

        if (Platform.isFxApplicationThread()) {
            replaceAction.run();
            return;
        }
        Platform.runLater(replaceAction);
    }



    private boolean shouldPreserveBottomAfterLayoutChange() {
        // The bottom is kept after a layout change both when it is already visible and when
        // everything fits, because in the second case the scroll bar alone cannot tell whether the
        // view is at the bottom.
        return isLastMessageVisible() || isEntireConversationVisible();
    }

    private void preserveBottomAfterLayoutChange(boolean wasAtBottom) {
        if (!wasAtBottom) {
            return;
        }
        Platform.runLater(this::forceScrollToBottomOnce);
    }

    private void forceScrollToBottomOnce() {
        if (messageList == null || messageList.getItems() == null || messageList.getItems().isEmpty()) {
            return;
        }

        int lastIndex = messageList.getItems().size() - 1;
        messageList.scrollTo(lastIndex);
        if (verticalScrollBar != null) {
            // The scroll bar is also set to its maximum because scrollTo alone may leave the last
            // cell only partly visible.
            verticalScrollBar.setValue(verticalScrollBar.getMax());
        }
    }

    private boolean isLastMessageVisible() {
        if (verticalScrollBar == null) return true;

        double max = verticalScrollBar.getMax();
        double min = verticalScrollBar.getMin();
        double val = verticalScrollBar.getValue();

        // Empty list or content not overflowing -> treat as bottom
        if (max <= min) return true;

        // The bar counts as at the bottom only when the value has reached the maximum exactly.
        return val >= max;
    }

    /**
     * Whether the whole rendered conversation currently fits inside the visible message area.
     */
    private boolean isEntireConversationVisible() {
        if (messageList == null || messageList.getItems() == null || messageList.getItems().isEmpty()) {
            return true;
        }

        Bounds listBounds = messageList.localToScene(messageList.getBoundsInLocal());
        if (listBounds == null) {
            return false;
        }

        boolean hasRenderableCell = false;
        for (Node node : messageList.lookupAll(".list-cell")) {
            if (!(node instanceof ListCell<?> cell) || cell.isEmpty()) {
                continue;
            }
            hasRenderableCell = true;

            Bounds cellBounds = cell.localToScene(cell.getBoundsInLocal());
            if (cellBounds == null) {
                return false;
            }
            // A tolerance of one pixel on each side absorbs fractional layout rounding. Any cell
            // that sticks out further means the conversation does not fit.
            if (cellBounds.getMinY() < listBounds.getMinY() - 1 || cellBounds.getMaxY() > listBounds.getMaxY() + 1) {
                return false;
            }
        }

        // With no non-empty cells laid out yet, the result is false rather than true.
        return hasRenderableCell;
    }

    public String getJid() { return jid; }
    public void setJid(String jid) { this.jid = jid; }

    public Parent getRootNode() {
        return rootPane;
    }

    public String getTitle() { return title; }
}
