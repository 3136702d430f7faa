package com.zentaria.f914.messages;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.AttachmentDownloadHelper;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SVGIconUtils;
import com.zentaria.f914.util.TextFlowUtils;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);
    @FXML
    private BorderPane rootPane;
    @FXML
    private ListView<MessageBubble> messageList;
    @FXML
    private TextArea inputArea;
    @FXML
    private HBox replyPreviewBar;
    @FXML
    private HBox multiSelectActionBar;
    @FXML
    private HBox forwardModeActionBar;
    @FXML
    private Label replyPreviewTitle;
    @FXML
    private Label replyPreviewContent;
    @FXML
    private Button replyCancelButton;
    @FXML
    private Button multiSelectForwardButton;
    @FXML
    private Button forwardModeIndividualButton;
    @FXML
    private Button forwardModeMergeButton;
    @FXML
    private Button multiSelectDeleteButton;

    private final ObservableList<MessageBubble> messages = FXCollections.observableArrayList();
    private static final Duration MESSAGE_LAYOUT_REFRESH_DEBOUNCE = Duration.millis(80);
    private boolean messageLayoutRefreshPending = false;
    private int lastMessageLayoutFingerprint = Integer.MIN_VALUE;
    private int pendingMessageLayoutFingerprint = Integer.MIN_VALUE;
    private final PauseTransition messageLayoutRefreshPause = createMessageLayoutRefreshPause();
    private String roomId;
    private MessageBubble pendingReplyTarget;

    // 多選相關狀態
    private boolean multiSelectMode = false;
    private final Set<String> selectedMsgIds = new LinkedHashSet<>(); // 以 msgId 追蹤選中的訊息
    private long lastUnsupportedMultiSelectNoticeAt = 0L;
    private volatile boolean isProcessingMultiSelect = false; // 多選專用防抖標誌

    /**
     * Debounced entry point. It skips work when the fingerprint equals the last one applied or the
     * one already waiting, so repeated size events inside the 80 ms window restart the pause only
     * once per distinct layout.
     */
    private void requestMessageLayoutRefresh() {
        if (messageList == null) {
            return;
        }
        int currentFingerprint = computeMessageLayoutFingerprint();
        if (currentFingerprint == Integer.MIN_VALUE) {
            return;
        }
        if (currentFingerprint == lastMessageLayoutFingerprint || currentFingerprint == pendingMessageLayoutFingerprint) {
            return;
        }
        pendingMessageLayoutFingerprint = currentFingerprint;
        // playFromStart restarts the 80 ms timer, so a burst of changes flushes once, 80 ms after
        // the last distinct one.
        messageLayoutRefreshPause.playFromStart();
    }

    private PauseTransition createMessageLayoutRefreshPause() {
        PauseTransition pause = new PauseTransition(MESSAGE_LAYOUT_REFRESH_DEBOUNCE);
        pause.setOnFinished(event -> flushMessageLayoutRefresh());
        return pause;
    }

    /**
     * Runs when the pause finishes. The pending flag ensures at most one runLater is queued; later
     * flushes return early until that runnable clears the flag.
     */
    private void flushMessageLayoutRefresh() {
        if (messageList == null || pendingMessageLayoutFingerprint == Integer.MIN_VALUE) {
            return;
        }
        if (messageLayoutRefreshPending) {
            return;
        }
        messageLayoutRefreshPending = true;
        // Captured before the deferred refresh, because refresh() can move the scroll position and
        // the check would then read the changed state.
        boolean wasAtBottom = shouldPreserveBottomAfterLayoutChange();
        Platform.runLater(() -> {
            messageLayoutRefreshPending = false;
            // A list detached from its scene drops the pending fingerprint, so the next request
            // starts fresh rather than matching a stale pending value.
            if (messageList == null || messageList.getScene() == null) {
                pendingMessageLayoutFingerprint = Integer.MIN_VALUE;
                return;
            }
            int currentFingerprint = computeMessageLayoutFingerprint();
            // Re-measured inside runLater because widths may have changed since the pause fired.
            // If layout returned to the last applied state, no refresh is needed.
            if (currentFingerprint == Integer.MIN_VALUE || currentFingerprint == lastMessageLayoutFingerprint) {
                pendingMessageLayoutFingerprint = Integer.MIN_VALUE;
                return;
            }
            // Recorded before refresh() so that any size event raised during the refresh sees this
            // fingerprint as already applied.
            lastMessageLayoutFingerprint = currentFingerprint;
            pendingMessageLayoutFingerprint = Integer.MIN_VALUE;
            messageList.refresh();
            preserveBottomAfterLayoutChange(wasAtBottom);
        });
    }

    /**
     * Returns Integer.MIN_VALUE as a "cannot measure" sentinel only when both messageList and
     * rootPane are null. Callers use the same value to mean "nothing pending", so a real hash that
     * happens to equal Integer.MIN_VALUE is treated as unmeasurable and skipped.
     */
    private int computeMessageLayoutFingerprint() {
        if (messageList == null && rootPane == null) {
            return Integer.MIN_VALUE;
        }
        int availableCellWidth = (int) Math.round(computeAvailableCellWidth());
        int bubbleWidth = (int) Math.round(computeMessageBubbleWidth(availableCellWidth));
        int markdownWidth = (int) Math.round(computeMarkdownBubbleWidth());
        int centeredCardWidth = (int) Math.round(computeCenteredChannelCardWidth(availableCellWidth));
        // The fingerprint folds every width that affects bubble layout, plus the channel flag,
        // into one hash. A resize that changes none of the rounded widths produces the same hash
        // and triggers no refresh.
        return Objects.hash(availableCellWidth, bubbleWidth, markdownWidth, centeredCardWidth, isChannelRoom());
    }

    // ===== 訊息右鍵功能（TextFlowUtils.enableCopy）使用的回呼 =====

    // 文件類：右鍵「下載」
    private MenuItem createDownloadMenuItem(String fileUrl, String preferredName) {
        return createDownloadMenuItem(fileUrl, preferredName, 0);
    }

    private MenuItem createDownloadMenuItem(String fileUrl, String preferredName, int fileWatermark) {
        return createDownloadMenuItem(fileUrl, preferredName, fileWatermark, false);
    }

    private MenuItem createDownloadMenuItem(String fileUrl, String preferredName, int fileWatermark, boolean forceWatermark) {
        MenuItem downloadItem =
                new MenuItem(BelieveManager.getI18nUtil().get("download.action"),
                        SVGIconUtils.createDownloadIcon());
        // Watermarking applies when forced or when the message flag equals exactly 1. The text is
        // resolved at click time, not when the menu is built.
        boolean shouldWatermark = forceWatermark || fileWatermark == 1;
        downloadItem.setOnAction(event -> {
            String resolvedWatermarkText = resolveAttachmentWatermarkText(shouldWatermark);
            AttachmentDownloadHelper.downloadToDefaultDirectory(
                    fileUrl, preferredName, buildAttachmentDownloadReportContext(),
                    messageList != null && messageList.getScene() != null ? messageList.getScene().getWindow() : null,
                    resolvedWatermarkText);
        });
        return downloadItem;
    }

    // 記錄回覆目標並顯示回覆預覽列
    private void beginReply(MessageBubble item) {
        // Notify messages cannot be replied to. The call returns without changing any existing
        // reply target.
        if (item == null || "notify".equalsIgnoreCase(item.getMessageType())) {
            return;
        }
        pendingReplyTarget = item;
        if (replyPreviewTitle != null) {
            replyPreviewTitle.setText(BelieveManager.getI18nUtil().get("reply.preview.title") + " " + safeReplySender(item));
        }
        if (replyPreviewContent != null) {
            replyPreviewContent.setText(ReplyPreviewSupport.buildReplySummary(item));
        }
        if (replyCancelButton != null) {
            String cancelTooltipText = BelieveManager.getI18nUtil().get("reply.cancel.tooltip");
            replyCancelButton.setAccessibleText(cancelTooltipText);
            Tooltip.install(replyCancelButton, new Tooltip(cancelTooltipText));
        }
        if (replyPreviewBar != null) {
            replyPreviewBar.setVisible(true);
            replyPreviewBar.setManaged(true);
        }
        // Focus is requested later so it lands after the preview bar's layout change.
        Platform.runLater(() -> inputArea.requestFocus());
    }

    @FXML
    private void handleCancelReply() {
        clearPendingReply();
    }

    private void clearPendingReply() {
        pendingReplyTarget = null;
        if (replyPreviewBar != null) {
            replyPreviewBar.setVisible(false);
            replyPreviewBar.setManaged(false);
        }
        if (replyPreviewTitle != null) {
            replyPreviewTitle.setText(BelieveManager.getI18nUtil().get("reply.preview.title"));
        }
        if (replyPreviewContent != null) {
            replyPreviewContent.setText("");
        }
    }

    private void handleMultiSelectEscape(KeyEvent event) {
        if (event.getCode() == KeyCode.ESCAPE && multiSelectMode) {
            exitMultiSelectMode();
            event.consume();
        }
    }

    // ===== 多選功能 =====
    // 通知與語音訊息不可進入多選。

    private boolean isSelectableMessage(MessageBubble item) {
        if (item == null) {
            return false;
        }
        String messageType = StringUtils.defaultString(item.getMessageType()).trim();
        return !"notify".equalsIgnoreCase(messageType)
                && !"audio".equalsIgnoreCase(messageType);
    }

    private void showMultiSelectUnsupportedNotice() {
        long now = System.currentTimeMillis();
        // Throttles the notice to at most one per 900 ms. For example, clicks at 1000 and 1500
        // show one notice, and a click at 1900 shows a second.
        if (now - lastUnsupportedMultiSelectNoticeAt < 900) {
            return;
        }
        lastUnsupportedMultiSelectNoticeAt = now;
        PromptBox.showNotification(
                localized("message.multiSelectItem", "多選"),
                "該訊息格式不支援多選",
                true,
                360,
                90
        );
    }

    /**
     * Selection key is the trimmed msgId. A bubble without one gets "temp-" plus its identity
     * hash. That key changes once a msgId arrives, so such a bubble then reads as unselected, and
     * two different bubbles can share a temp key if their identity hashes collide.
     */
    private String resolveSelectionKey(MessageBubble item) {
        if (item == null) {
            return null;
        }
        String id = item.getMsgId();
        if (StringUtils.isBlank(id)) {
            // 若訊息尚未取得 msgId，以物件 identity hash 產生臨時 key。
            return "temp-" + System.identityHashCode(item);
        }
        return id.trim();
    }

    private boolean isMessageSelected(MessageBubble item) {
        String selectionKey = resolveSelectionKey(item);
        return selectionKey != null && selectedMsgIds.contains(selectionKey);
    }

    private void enterMultiSelectMode(MessageBubble seedItem) {
        if (!multiSelectMode) {
            multiSelectMode = true;
            // Entering the mode clears any pending reply, so a reply target and a selection never
            // coexist.
            clearPendingReply();
        }
        if (seedItem != null) {
            String selectionKey = resolveSelectionKey(seedItem);
            if (selectionKey != null) {
                selectedMsgIds.add(selectionKey);
                // 計算目前有多少訊息具有相同的 msgId
                long duplicateCount = messages.stream()
                        .filter(msg -> selectionKey.equals(resolveSelectionKey(msg)))
                        .count();
                if (duplicateCount > 1) {
                    logger.warn("[multi-select] WARNING: Found {} messages with same msgId '{}'", duplicateCount, selectionKey);
                }
            }
        }
        refreshMultiSelectUi();
    }

    private void exitMultiSelectMode() {
        multiSelectMode = false;
        selectedMsgIds.clear();
        // 確保對應的轉發模式工具列也一併隱藏
        setForwardModeBarVisible(false);
        refreshMultiSelectUi();
    }

    /**
     * 非多選模式即進入；已在多選模式則立即退出（無需按 Esc）。
     */
    private void handleMultiSelectAction(MessageBubble item) {
        // 防抖：避免重複觸發
        if (isProcessingMultiSelect) {
            logger.warn("[multi-select] duplicate trigger detected, ignoring");
            return;
        }

        // The flag is reset in finally so an exception thrown while entering or exiting cannot
        // leave multi-select permanently blocked.
        try {
            isProcessingMultiSelect = true;

            // A second multi-select request while already in the mode exits it, whatever item it
            // came from.
            if (multiSelectMode) {
                logger.info("[multi-select] exiting multi-select mode");
                exitMultiSelectMode();
            } else if (item != null && isSelectableMessage(item)) {
                String msgId = item.getMsgId();
                String content = item.getContent();
                logger.info("[multi-select] entering multi-select mode - msgId: '{}', content preview: '{}'",
                    msgId, content != null && content.length() > 50 ? content.substring(0, 50) + "..." : content);

                // 再次確認 msgId 是否在 selectedMsgIds 中（這應該不會發生）
                if (selectedMsgIds.contains(msgId)) {
                    logger.warn("[multi-select] msgId '{}' already selected", msgId);
                }

                enterMultiSelectMode(item);
                logger.info("[multi-select] current selection state - total selected: {}, selected ids: {}",
                    selectedMsgIds.size(), selectedMsgIds);
            }
        } finally {
            isProcessingMultiSelect = false;
        }
    }

    /**
     * 切換訊息的選取狀態；返回是否已勾選。
     */
    private boolean toggleMessageSelection(MessageBubble item) {
        String selectionKey = resolveSelectionKey(item);
        if (selectionKey == null) {
            return false;
        }

        if (selectedMsgIds.contains(selectionKey)) {
            selectedMsgIds.remove(selectionKey);
            refreshMultiSelectUi();
            return false;
        } else {
            selectedMsgIds.add(selectionKey);
            refreshMultiSelectUi();
            return true;
        }
    }

    // 只有進入多選模式後才顯示操作列；
    // setVisible + setManaged 一起 toggle，隱藏時才會從 layout 拿掉、不佔版面。
    private void refreshMultiSelectUi() {
        // 確保在 JavaFX Application Thread 執行 UI 更新
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::refreshMultiSelectUi);
            return;
        }

        boolean hasSelection = !selectedMsgIds.isEmpty();
        // Exactly one of the two bars shows while in multi-select. Which one depends on whether
        // the forward bar is currently managed.
        boolean showMultiSelectBar = multiSelectMode && !isForwardModeBarVisible();
        boolean showForwardModeBar = multiSelectMode && isForwardModeBarVisible();

        if (multiSelectActionBar != null) {
            multiSelectActionBar.setVisible(showMultiSelectBar);
            multiSelectActionBar.setManaged(showMultiSelectBar);
        }
        if (forwardModeActionBar != null) {
            forwardModeActionBar.setVisible(showForwardModeBar);
            forwardModeActionBar.setManaged(showForwardModeBar);
        }

        if (multiSelectForwardButton != null) {
            // Action buttons are disabled while nothing is selected, so the handlers below
            // normally see a non-empty list. The handlers still check for empty lists.
            multiSelectForwardButton.setDisable(!hasSelection);
        }
        if (forwardModeIndividualButton != null) {
            forwardModeIndividualButton.setDisable(!hasSelection);
        }
        if (forwardModeMergeButton != null) {
            forwardModeMergeButton.setDisable(!hasSelection);
        }
        if (multiSelectDeleteButton != null) {
            multiSelectDeleteButton.setDisable(!hasSelection);
        }

        if (messageList != null) {
            // Forces cells to redraw their check state, since selection lives in selectedMsgIds
            // and not in the bubbles themselves.
            messageList.refresh();
        }
    }

    /**
     * Order comes from the messages list, not from the LinkedHashSet's insertion order, so
     * forwarding keeps chat order regardless of click order.
     */
    private List<MessageBubble> getSelectedMessagesInDisplayOrder() {
        List<MessageBubble> selectedMessages = new ArrayList<>();

        // 強制按照在 messages 中的實際順序選取訊息
        for (MessageBubble bubble : messages) {
            if (isMessageSelected(bubble)) {
                selectedMessages.add(bubble);
                logger.debug("[multi-select] selected message - msgId: '{}', content: '{}'",
                    bubble.getMsgId(), bubble.getContent() != null && bubble.getContent().length() > 50 ? bubble.getContent().substring(0, 50) + "..." : bubble.getContent());
            }
        }

        logger.info("[multi-select] total selected messages: {}", selectedMessages.size());
        return selectedMessages;
    }

    @FXML
    private void handleMultiSelectForward() {
        List<MessageBubble> selectedMessages = getSelectedMessagesInDisplayOrder();
        int count = selectedMessages.size();
        logger.info("[multi-select] forward clicked count={} roomId={}", count, roomId);
        if (selectedMessages.isEmpty()) {
            return;
        }

        setForwardModeBarVisible(true);
    }

    private void performMultiSelectForward(List<MessageBubble> selectedMessages) {
        if (isProcessingMultiSelect) {
            logger.warn("[multi-select-forward] already processing, ignoring");
            return;
        }

        int count = selectedMessages == null ? 0 : selectedMessages.size();
        if (count == 0) {
            return;
        }

        isProcessingMultiSelect = true;
        try {
            // The progress dialog is hidden on both the success and error paths.
            // exitMultiSelectMode runs only on success, so a failed forward keeps the selection.
            showProgressDialogImmediately(BelieveManager.getI18nUtil().get("message.forwardItem"), count);
            MessageForwardSupport.showForwardDialog(this, selectedMessages);
            hideProgressDialog();
            exitMultiSelectMode();
        } catch (Exception ex) {
            logger.error("[multi-select] forward error count={} roomId={}", count, roomId, ex);
            hideProgressDialog();
            PromptBox.showNotification(
                    localized("message.forwardItem", "轉傳"),
                    localized("message.forward.all.fail", "轉傳失敗"),
                    false,
                    300, 90);
            return;
        } finally {
            isProcessingMultiSelect = false;
        }
    }

    private boolean isForwardModeBarVisible() {
        // Visibility is judged by isManaged, which setForwardModeBarVisible always keeps in step
        // with isVisible.
        return forwardModeActionBar != null && forwardModeActionBar.isManaged();
    }

    private void setForwardModeBarVisible(boolean visible) {
        if (forwardModeActionBar != null) {
            forwardModeActionBar.setVisible(visible);
            forwardModeActionBar.setManaged(visible);
        }
        refreshMultiSelectUi();
    }

    private void attachMessageContextMenu(MessageBubble item, Node node,
                                          Runnable onRecall, Runnable onForward, Runnable onFavorite, Runnable onMultiSelect) {
        attachMessageContextMenu(item, node, onRecall, onForward, onFavorite, onMultiSelect, false);
    }

    private void attachMessageContextMenu(MessageBubble item, Node node,
                                          Runnable onRecall, Runnable onForward, Runnable onFavorite, Runnable onMultiSelect,
                                          boolean disableCopy, MenuItem... extraItems) {
        // 語音訊息禁止複製、轉發與多選；廣告訊息禁止複製。
        boolean isAudioMessage = isAudioMessageBubble(item);
        // Audio bubbles lose copy, forward and multi-select. Advertisement bubbles lose only copy.
        boolean disableCopyFinal = disableCopy || isAdvertisementMessageBubble(item) || isAudioMessage;
        Runnable onForwardFinal = isAudioMessage ? null : onForward;
        Runnable onMultiSelectFinal = isAudioMessage ? null : onMultiSelect;

        // Channel rooms get a reduced menu and return early. Only text messages get copy and
        // forward there; everything else gets delete only, and reply, recall, favorite and
        // multi-select are never offered.
        if (isChannelRoom()) {
            if (item != null && "text".equalsIgnoreCase(item.getMessageType())) {
                TextFlowUtils.enableCopyForwardDeleteOnly(
                        node,
                        () -> deleteMessageLocally(item),
                        onForwardFinal,
                        disableCopyFinal);
            } else {
                TextFlowUtils.enableDeleteOnly(node, () -> deleteMessageLocally(item));
            }
            return;
        }
        // Dereferences item, so outside channel rooms the item must be non-null.
        TextFlowUtils.enableCopy(
                item.isSelf(),
                node,
                () -> deleteMessageLocally(item),
                () -> beginReply(item),
                onRecall,
                onForwardFinal,
                onFavorite,
                onMultiSelectFinal,
                disableCopyFinal,
                extraItems);
    }

    private boolean isAdvertisementMessageBubble(MessageBubble item) {
        if (item == null) {
            return false;
        }
        String messageType = StringUtils.defaultString(item.getMessageType()).trim();
        if ("advertisement".equalsIgnoreCase(messageType)) {
            return true;
        }
        // Only "notice" messages carry a subtype. It is read from the fileSize field, and the
        // payload from fileUrl.
        if (!"notice".equalsIgnoreCase(messageType)) {
            return false;
        }
        String noticeType = StringUtils.defaultString(item.getFileSize()).trim();
        if ("advertisement".equalsIgnoreCase(noticeType)) {
            return true;
        }
        String payload = StringUtils.defaultString(item.getFileUrl()).trim();
        return ChatRevChannel.isAdvertisementPayload(payload);
    }

    private boolean isCenteredThemeNoticeMessage(MessageBubble item) {
        if (item == null) {
            return false;
        }
        String messageType = StringUtils.defaultString(item.getMessageType()).trim();
        if (!"notice".equalsIgnoreCase(messageType)) {
            return false;
        }
        String payload = StringUtils.defaultString(item.getFileUrl()).trim();
        return ChatRevChannel.isThemePayload(payload);
    }

    private boolean isAudioMessageBubble(MessageBubble item) {
        if (item == null) {
            return false;
        }
        return "audio".equalsIgnoreCase(StringUtils.defaultString(item.getMessageType()).trim());
    }

    private String localized(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key, fallback);
        // A blank translation falls back to the supplied default as well as a missing one.
        return StringUtils.defaultIfBlank(value, fallback);
    }

    // ===== 轉發模式 =====

    @FXML
    private void handleForwardModeIndividual() {
        List<MessageBubble> selectedMessages = getSelectedMessagesInDisplayOrder();
        if (selectedMessages.isEmpty()) {
            setForwardModeBarVisible(false);
            return;
        }
        // 先隱藏轉發模式工具列
        setForwardModeBarVisible(false);
        performMultiSelectForward(selectedMessages);
    }

    @FXML
    private void handleForwardModeMerge() {
        List<MessageBubble> selectedMessages = getSelectedMessagesInDisplayOrder();
        if (selectedMessages.isEmpty()) {
            setForwardModeBarVisible(false);
            return;
        }

        // 先隱藏轉發模式工具列
        setForwardModeBarVisible(false);
        // 執行合併轉發
        performMultiSelectMergeForward(selectedMessages);
    }

    @FXML
    private void handleForwardModeCancel() {
        // 只關閉轉發模式；保留目前的多選狀態。
        setForwardModeBarVisible(false);
    }

    @FXML
    private void handleMultiSelectCancel() {
        exitMultiSelectMode();
    }

    @FXML
    private void handleMultiSelectFavorite() {
        // 防抖：避免重複觸發
        if (isProcessingMultiSelect) {
            logger.warn("[multi-select-favorite] already processing, ignoring");
            return;
        }

        List<MessageBubble> selectedMessages = getSelectedMessagesInDisplayOrder();
        int count = selectedMessages.size();
        logger.info("[multi-select] favorite clicked count={} roomId={}", count, roomId);
        if (selectedMessages.isEmpty()) {
            return;
        }

        // Set here and cleared only in the task callbacks, so the flag blocks other multi-select
        // actions for the whole background run, not just this method.
        isProcessingMultiSelect = true;

        // 顯示進度對話框
        showProgressDialogImmediately(BelieveManager.getI18nUtil().get("message.favoriteItem"), count);

        // 在背景執行緒中執行收藏操作
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                // Runs on a worker thread. The succeeded and failed handlers run on the FX thread,
                // which is why they can touch the UI directly.
                return addMessagesToFavorite(selectedMessages);
            }
        };

        task.setOnSucceeded(event -> {
            hideProgressDialog();
            exitMultiSelectMode();
            isProcessingMultiSelect = false;

            int successCount = task.getValue();
            logger.info("[multi-select] favorite added successfully count={} roomId={}", successCount, roomId);

            // 顯示統一的通知框
            String favTitle = BelieveManager.getI18nUtil().get("message.favoriteItem");
            String favTemplate = BelieveManager.getI18nUtil().get("message.favorite.added");
            // Falls back when the lookup returns empty. For example, a count of 3 formats "已新增 {0}
            // 個收藏" into "已新增 3 個收藏".
            if (favTemplate.isEmpty()) {
                favTemplate = "已新增 {0} 個收藏";
            }
            String favMessage = MessageFormat.format(favTemplate, successCount);
            logger.debug("[multi-select] favorite notification - title: '{}', message: '{}', count: {}",
                favTitle, favMessage, successCount);
            PromptBox.showNotification(
                favTitle,
                favMessage,
                true,
                300, 90
            );
        });

        task.setOnFailed(event -> {
            hideProgressDialog();
            exitMultiSelectMode();
            isProcessingMultiSelect = false;

            logger.error("[multi-select] favorite failed count={} roomId={}", count, roomId, task.getException());

            // 顯示統一的通知框
            String favTitle = BelieveManager.getI18nUtil().get("message.favoriteItem");
            String favMessage = BelieveManager.getI18nUtil().get("message.favorite.failed");
            if (favMessage.isEmpty()) {
                favMessage = "新增收藏失敗";
            }
            PromptBox.showNotification(
                favTitle,
                favMessage,
                false,
                300, 90
            );
        });

        new Thread(task, "MultiSelectFavoriteTask").start();
    }

    /**
     * 將單則訊息加入收藏。
     *
     * @param bubble 要收藏的訊息
     */
    private void handleSingleFavorite(MessageBubble bubble) {
        // A message without a msgId is skipped, and nothing is shown to the user.
        if (bubble == null || bubble.getMsgId() == null) {
            return;
        }

        // 背景執行緒執行，避免阻塞 UI
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                addMessageToFavorite(bubble);
                return null;
            }
        };

        task.setOnSucceeded(event -> {
            showFavoriteNotification(true, 1);
        });

        task.setOnFailed(event -> {
            logger.error("[favorite] single add failed msgId={} roomId={}", bubble.getMsgId(), roomId, task.getException());
            showFavoriteNotification(false, 1);
        });

        // Daemon thread, so a pending favorite does not keep the JVM running at exit.
        Thread t = new Thread(task, "SingleFavoriteTask");
        t.setDaemon(true);
        t.start();
    }

}
