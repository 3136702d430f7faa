package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.OutgoingMessageRetryService;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.PendingOutgoingMessage;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.EmojiRenderUtils;
import com.zentaria.f914.util.OverlayStage;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.TimestampConverter;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);
    @FXML private BorderPane rootPane;
    @FXML private ListView<MessageBubble> messageList;
    @FXML private TextArea inputArea;
    @FXML private Button emojiButton;

    /** ID of the message currently highlighted in the list */
    private String highlightedMsgId;

    /** Observable list of the messages shown in the list */
    private final ObservableList<MessageBubble> messages = FXCollections.observableArrayList();
    private ContextMenu emojiPickerMenu;
    private VBox emojiPickerRecentSection;
    private Label emojiPickerRecentLabel;
    private Label emojiPickerAllLabel;
    private FlowPane emojiPickerRecentPane;
    private FlowPane emojiPickerAllPane;
    private ScrollPane emojiPickerScrollPane;
    private final Map<String, Button> emojiPickerCategoryButtons = new LinkedHashMap<>();
    private String emojiPickerActiveCategory = "all";
    private boolean emojiRecentLoaded = false;
    private boolean textSendInFlight = false;

    /** Title of the room */
    private String title;
    private String roomId;
    private StackPane rightPane;

    /** Whether the current user has been removed from the group */
    private boolean removedFromGroup = false;

    private int pendingAutoRetryAttempt = 0;
    private MessageBubble pendingReplyTarget;

    /** List of pending sent attachments. */
    private final List<PendingAttachmentItem> pendingAttachments = new ArrayList<>();

    /** Whether multi-select mode is currently active */
    private boolean multiSelectMode = false;

    /**
     * Holds everything the optimistic send needs, including a snapshot of the reply target taken
     * before the pending reply is cleared.
     */
    private record OutgoingTextDraft(
            Message message,
            MessageBubble bubble,
            MessageBubble replyTargetSnapshot,
            PendingOutgoingMessage pendingRecord
    ) {
    }

    private void openSingleChatSetting() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/messages/ChatRoomSingleSetting.fxml"));
            Parent singleSettingRoot = loader.load();
            ChatRoomSingleSettingController controller = loader.getController();
            controller.setRightPane(rightPane);
            controller.loadData(roomId, title);

            // The overlay is only built when loading produced a root. Any failure is logged and
            // leaves the chat view unchanged.
            javafx.scene.Node centerContent = singleSettingRoot;
            if (centerContent != null) {
                OverlayStage overlay = new OverlayStage(
                        (Stage) rootPane.getScene().getWindow(),
                        centerContent,
                        400,
                        rootPane.getScene().getWindow().getHeight()
                );
                overlay.setBackAction(controller::navigateBack);
                overlay.show();
            }
        } catch (Exception ex) {
            logger.error("[BelieveTrace][ChatRoom][openSingleChatSetting] failed roomId={}", roomId, ex);
        }
    }

    public void clearCurrentRoomMessagesForSetting() {
        Runnable clearTask = () -> {
            messages.clear();
            clearPendingReply();
            // Multi-select is left before the refresh so that no selection points at a bubble that
            // was just cleared.
            if (multiSelectMode) {
                exitMultiSelectMode();
            }
            highlightedMsgId = null;
            if (messageList != null) {
                messageList.refresh();
            }
            hideBadge();
        };
        // This may be called from a non-UI thread. The observable list and the ListView must only
        // be changed on the FX application thread, so the work is posted there when needed.
        if (Platform.isFxApplicationThread()) {
            clearTask.run();
        } else {
            Platform.runLater(clearTask);
        }
    }

    @FXML
    private void handleSend() {
        // Get entered text and strip whitespace characters
        String text = inputArea.getText().trim();
        boolean hasPendingAttachments = !pendingAttachments.isEmpty();
        MessageBubble replyTarget = pendingReplyTarget;
        String sendFingerprint = buildTextSendFingerprint(text, replyTarget);
        logSendTrace(
                "handle_send.enter",
                "textLength={} replyPending={} textPreview={}",
                text.length(),
                pendingReplyTarget != null,
                summarizeSendText(text));

        // This guard is checked before any other so that a second click or Enter while a send is
        // running returns at once and cannot queue a copy of the same text.
        if (textSendInFlight) {
            logSendTrace("handle_send.blocked", "reason=text_send_in_flight");
            return;
        }
        // The fingerprint is built from the text and the reply target, so the same words sent as a
        // reply to a different message do not count as a duplicate. Attachment-only sends skip
        // this check.
        if (!text.isEmpty() && shouldBlockDuplicateTextSend(sendFingerprint)) {
            logSendTrace("handle_send.blocked", "reason=duplicate_send_guard textPreview={}", summarizeSendText(text));
            return;
        }
        if (hasUploadingPendingAttachments()) {
            // The window is looked up defensively here because the prompt is optional. The block
            // happens even when no stage is available.
            Stage stage = inputArea != null && inputArea.getScene() != null ? (Stage) inputArea.getScene().getWindow() : null;
            if (stage != null) {
                PromptBox.showNotification(stage,
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get("message.chatroom.attach.pending.wait", "附件仍在上傳中，請稍候"),
                        true,
                        360,
                        90);
            }
            logSendTrace("handle_send.blocked", "reason=pending_attachment_uploading");
            return;
        }

        if (!text.isEmpty() || hasPendingAttachments) {
            Stage stage = (Stage) inputArea.getScene().getWindow();
            // Only plain text with no attachments, in a room whose id does not start with
            // "public_", takes the optimistic path: the bubble is shown and the input cleared
            // before the network send, and a later failure leaves it as a pending record rather
            // than blocking the user.
            boolean optimisticTextOnly = !hasPendingAttachments && !text.isEmpty() && !getRoomId().startsWith("public_");
            if (optimisticTextOnly) {
                if (!ensureCanQueueTextToCurrentRoom(stage)) {
                    logSendTrace("handle_send.blocked", "reason=ensure_can_queue_failed removedFromGroup={}", removedFromGroup);
                    return;
                }
            } else if (!ensureCanSendToCurrentRoom(stage)) {
                logSendTrace("handle_send.blocked", "reason=ensure_can_send_failed connectionReady={} removedFromGroup={}",
                        ChatBelieve.isConnectionReady(), removedFromGroup);
                // An automatic retry is scheduled only while the connection is down. Being removed
                // from the group is final, so it is never retried.
                if (!removedFromGroup && !ChatBelieve.isConnectionReady()) {
                    scheduleAutoRetrySend(text);
                }
                return;
            }
            // A send that gets past the checks resets the retry counter, so the next outage starts
            // again from zero attempts.
            pendingAutoRetryAttempt = 0;
            // Attachments go out before the text. If any of them fails, the text is not sent
            // either, so a message never appears without the files it came with.
            if (!sendPendingAttachmentsSequentially()) {
                logSendTrace("handle_send.blocked", "reason=pending_attachment_send_failed");
                return;
            }

            if (!text.isEmpty()) {
                // The flag is reset in the finally block below, so an exception or the early
                // return for a null draft cannot leave the send button disabled for good.
                textSendInFlight = true;
                updateSendButtonDisabledState();
                String msgId;
                try {
                    if (optimisticTextOnly) {
                        OutgoingTextDraft draft = prepareOutgoingTextDraft(text, replyTarget, stage);
                        if (draft == null) {
                            // A null draft means the message could not be prepared. The input and
                            // the pending reply are kept so the user can try again.
                            return;
                        }

                        appendOutgoingBubble(draft.bubble());
                        inputArea.clear();
                        if (replyTarget != null) {
                            clearPendingReply();
                        }
                        // The attempt is recorded only after the bubble is on screen, so a send
                        // that fails before this point does not block an immediate resend of the
                        // same text.
                        markTextSendAttempt(sendFingerprint);
                        logSendTrace("handle_send.ui_done", "msgId={} messageCount={} pending=true",
                                draft.message().getStanzaId(),
                                messages == null ? -1 : messages.size());

                        boolean delivered;
                        try {
                            delivered = sendMessage(draft.message(), draft.replyTargetSnapshot());
                        } catch (XmppStringprepException ex) {
                            // A bad JID counts as not delivered rather than failing the whole
                            // send. The bubble is already shown and its pending record is left for
                            // the retry service.
                            delivered = false;
                            logger.error("[BelieveTrace][ChatRoom][handleSend] invalid JID while sending pending stanza roomId={} stanzaId={}",
                                    roomId, draft.message().getStanzaId(), ex);
                        }
                        if (delivered) {
                            // Delivery is confirmed only when the live send succeeded. Otherwise
                            // the pending record stays for the retry service to send later.
                            OutgoingMessageRetryService.getInstance().confirmDeliveredAsync(
                                    roomId,
                                    draft.message().getStanzaId(),
                                    "live_send");
                        }
                        msgId = draft.message().getStanzaId();
                        logSendTrace("handle_send.result", "msgId={} accepted=true delivered={}", msgId, delivered);
                    } else {
                        // Send a message. sendMessage returns the message id on success.
                        msgId = sendMessage(text);
                    }
                } finally {
                    textSendInFlight = false;
                    updateSendButtonDisabledState();
                }

                // On the non-optimistic path the bubble is added only after sendMessage returns an
                // id. A null id means the send failed, so nothing is shown and the input text is
                // kept.
                if (!optimisticTextOnly && msgId != null) {
                    logSendTrace("handle_send.result", "msgId={} success={}", msgId, true);
                    markTextSendAttempt(sendFingerprint);
                    String time = TimestampConverter.formatToLocal(new Date());
                    if (replyTarget != null) {
                        MessageBubble bubble = new MessageBubble(
                                msgId,
                                BelieveManager.getSessionManager().getStrUserBareJid(),
                                ContactsUtils.getMyContactItem().getName(),
                                text,
                                time,
                                true,
                                safeReplySender(replyTarget),
                                ReplyPreviewSupport.buildReplySummary(replyTarget),
                                resolveReplyTargetMessageKey(replyTarget)
                        );
                        appendMessage(bubble);
                        clearPendingReply();
                    } else {
                        MessageBubble bubble = new MessageBubble(
                                BelieveManager.getSessionManager().getStrUserBareJid(),
                                ContactsUtils.getMyContactItem().getName(),
                                text,
                                time,
                                true
                        );
                        bubble.setMsgId(msgId);
                        appendMessage(bubble);
                    }
                    inputArea.clear();
                    logSendTrace("handle_send.ui_done", "msgId={} messageCount={}", msgId, messages == null ? -1 : messages.size());
                }
            }
        } else {
            logSendTrace("handle_send.skip", "reason=empty_after_trim");
        }
    }

    /**
     * Retries the send every 2 seconds, up to 3 attempts, while the connection is down. For
     * example, attempts 1, 2 and 3 fire about 2, 4 and 6 seconds after the first failure. A fourth
     * call stops and resets the counter to 0.
     */
    private void scheduleAutoRetrySend(String pendingText) {
        if (pendingAutoRetryAttempt >= 3) {
            logSendTrace("auto_retry.stop", "reason=max_attempts textPreview={}", summarizeSendText(pendingText));
            pendingAutoRetryAttempt = 0;
            return;
        }
        pendingAutoRetryAttempt++;
        logSendTrace("auto_retry.schedule", "attempt={} textPreview={}", pendingAutoRetryAttempt, summarizeSendText(pendingText));

        PauseTransition retryDelay = new PauseTransition(Duration.seconds(2));
        retryDelay.setOnFinished(event -> {
            String currentText = inputArea.getText() == null ? "" : inputArea.getText().trim();
            // The retry fires only if the input still holds exactly the text that failed. Any
            // edit, or an empty text, cancels it so that changed content is never sent
            // automatically.
            if (!pendingText.equals(currentText) || pendingText.isEmpty()) {
                logSendTrace("auto_retry.cancel", "reason=text_changed attempt={}", pendingAutoRetryAttempt);
                pendingAutoRetryAttempt = 0;
                return;
            }
            if (removedFromGroup) {
                logSendTrace("auto_retry.cancel", "reason=removed_from_group attempt={}", pendingAutoRetryAttempt);
                pendingAutoRetryAttempt = 0;
                return;
            }
            if (ChatBelieve.isConnectionReady()) {
                logSendTrace("auto_retry.fire", "attempt={} reason=connection_ready", pendingAutoRetryAttempt);
                // This goes through handleSend again, so every guard (in flight, duplicate,
                // uploading, permission) is checked against the current state, not the state at
                // the time of scheduling.
                handleSend();
                return;
            }
            logSendTrace("auto_retry.reschedule", "attempt={} reason=connection_not_ready", pendingAutoRetryAttempt);
            scheduleAutoRetrySend(pendingText);
        });
        retryDelay.play();
    }

    @FXML
    private void handleAttach() {
        Stage stage = (Stage) inputArea.getScene().getWindow();
        if (!ensureCanSendToCurrentRoom(stage)) {
            return;
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(BelieveManager.getI18nUtil().get("message.chatroom.selAtt"));
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(BelieveManager.getI18nUtil().get("message.chatroom.selAtt"), "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp",
                        "*.mp4", "*.mov", "*.avi", "*.webm", "*.3gp", "*.m4v",
                        "*.doc", "*.docx", "*.pdf", "*.ppt", "*.pptx", "*.xls", "*.xlsx", "*.txt")
        );

        List<File> files = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());
        if (files == null || files.isEmpty()) {
            return;
        }

        queueFilesForPendingSend(stage, files);
    }

    @FXML
    private void handleEmojiToggle() {
        if (emojiButton == null) {
            return;
        }
        ContextMenu menu = ensureEmojiPickerMenu();
        if (menu.isShowing()) {
            menu.hide();
            return;
        }
        Bounds bounds = emojiButton.localToScreen(emojiButton.getBoundsInLocal());
        if (bounds == null) {
            menu.show(emojiButton, 0, 0);
            return;
        }
        menu.show(emojiButton, bounds.getMinX(), bounds.getMinY());
        // The menu is first shown at the anchor so that it gets a real size. It is then
        // repositioned on the next pulse, once its width and height are known.
        Platform.runLater(() -> positionEmojiPickerMenu(menu, bounds));
    }

    private void positionEmojiPickerMenu(ContextMenu menu, Bounds anchorBounds) {
        if (menu == null || anchorBounds == null || !menu.isShowing()) {
            return;
        }
        // Uses the screen that contains the button so that multi-monitor layouts clamp to the
        // right visual bounds. If no screen matches, the primary screen is used.
        Rectangle2D screenBounds = Screen.getScreensForRectangle(
                        anchorBounds.getMinX(),
                        anchorBounds.getMinY(),
                        anchorBounds.getWidth(),
                        anchorBounds.getHeight())
                .stream()
                .findFirst()
                .map(Screen::getVisualBounds)
                .orElse(Screen.getPrimary().getVisualBounds());

        // Before the first layout the size reads 0, so an estimate of 520 by 420 is used. That
        // matches roughly the 500 by 340 viewport plus the bars.
        double menuWidth = menu.getWidth() > 0 ? menu.getWidth() : 520;
        double menuHeight = menu.getHeight() > 0 ? menu.getHeight() : 420;
        double x = anchorBounds.getMinX();
        // Clamps x so the menu keeps an 8 px margin on both screen edges. For example, on a screen
        // 0 to 1920 wide with a 520 px menu, x is limited to the range 8 to 1392.
        x = Math.max(screenBounds.getMinX() + 8, Math.min(x, screenBounds.getMaxX() - menuWidth - 8));
        double spaceAbove = anchorBounds.getMinY() - screenBounds.getMinY();
        double requiredHeight = menuHeight + 10;
        // The menu goes above the button only if it fits with a 10 px gap. Otherwise it drops
        // below, and is pulled up so that it does not run past the bottom edge.
        boolean placeAbove = spaceAbove >= requiredHeight;
        double y;
        if (placeAbove) {
            y = anchorBounds.getMinY() - menuHeight - 10;
        } else {
            y = anchorBounds.getMaxY() + 10;
            y = Math.min(y, screenBounds.getMaxY() - menuHeight - 8);
        }
        menu.setX(x);
        menu.setY(y);
    }

    /**
     * Builds the picker only once and reuses it. Recent emoji are loaded from storage only before
     * the first build.
     */
    private ContextMenu ensureEmojiPickerMenu() {
        if (emojiPickerMenu != null) {
            return emojiPickerMenu;
        }
        if (!emojiRecentLoaded) {
            loadEmojiRecentItems();
            emojiRecentLoaded = true;
        }
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("emoji-picker-menu");

        VBox panelRoot = new VBox(12);
        panelRoot.getStyleClass().add("emoji-picker-root");

        emojiPickerRecentLabel = new Label(localized("emoji.section.recent", "Recent"));
        emojiPickerRecentLabel.getStyleClass().add("emoji-picker-section-title");
        emojiPickerRecentPane = buildEmojiPane(menu, new String[0]);
        emojiPickerRecentSection = new VBox(6, emojiPickerRecentLabel, emojiPickerRecentPane);
        emojiPickerRecentSection.getStyleClass().add("emoji-picker-recent-section");

        emojiPickerAllLabel = new Label(localized("emoji.section.all", "All Emoji"));
        emojiPickerAllLabel.getStyleClass().add("emoji-picker-section-title");
        emojiPickerAllPane = buildEmojiPane(menu, EMOJI_PANEL_ITEMS);
        VBox emojiContent = new VBox(8, emojiPickerAllLabel, emojiPickerAllPane);
        emojiContent.getStyleClass().add("emoji-picker-content");

        emojiPickerScrollPane = new ScrollPane(emojiContent);
        emojiPickerScrollPane.getStyleClass().add("emoji-picker-scroll");
        emojiPickerScrollPane.setFitToWidth(true);
        emojiPickerScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        emojiPickerScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        emojiPickerScrollPane.setPrefViewportWidth(500);
        emojiPickerScrollPane.setPrefViewportHeight(340);
        emojiPickerScrollPane.setMinViewportHeight(340);

        HBox categoryBar = new HBox(14);
        categoryBar.getStyleClass().add("emoji-picker-category-bar");
        categoryBar.getChildren().addAll(
                createEmojiCategoryButton(menu, "all", "☺", "emoji.category.all", "All"),
                createEmojiCategoryButton(menu, "heart", "♥", "emoji.category.heart", "Symbols"),
                createEmojiCategoryButton(menu, "cow", "🐮", "emoji.category.face", "Smile"),
                createEmojiCategoryButton(menu, "panda", "🐼", "emoji.category.mood", "Mood"),
                createEmojiCategoryButton(menu, "cat", "🐸", "emoji.category.misc", "Misc"),
                createEmojiCategoryButton(menu, "recent", "↺", "emoji.category.recent", "Recent")
        );

        panelRoot.getChildren().addAll(emojiPickerRecentSection, emojiPickerScrollPane, categoryBar);

        refreshEmojiRecentSection(menu);
        refreshEmojiPickerAllPane(menu);
        setActiveEmojiCategoryButton(emojiPickerActiveCategory);

        // The panel must not close on inner clicks, or choosing a category would dismiss the
        // picker. Only picking an emoji closes it.
        CustomMenuItem panel = new CustomMenuItem(panelRoot, false);
        panel.setHideOnClick(false);
        menu.getItems().add(panel);
        // The active category and the recent row are refreshed on hide, so the next opening shows
        // emoji picked during the last one.
        menu.setOnHidden(event -> {
            setActiveEmojiCategoryButton(emojiPickerActiveCategory);
            refreshEmojiRecentSection(menu);
        });
        emojiPickerMenu = menu;
        return menu;
    }

    private FlowPane buildEmojiPane(ContextMenu menu, String[] emojis) {
        FlowPane pane = new FlowPane();
        pane.getStyleClass().add("emoji-picker-grid");
        pane.setHgap(6);
        pane.setVgap(6);
        pane.setPrefWrapLength(460);
        // A null array gives an empty pane, which is how the recent row starts before it is
        // filled.
        if (emojis == null) {
            return pane;
        }
        for (String emoji : emojis) {
            pane.getChildren().add(createEmojiOptionButton(menu, emoji));
        }
        return pane;
    }

    private Button createEmojiCategoryButton(ContextMenu menu, String categoryId, String text, String tooltipKey, String tooltipFallback) {
        Button button = new Button(text);
        button.setFocusTraversable(false);
        button.getStyleClass().add("emoji-picker-category-button");
        button.setAlignment(Pos.CENTER);
        Tooltip tooltip = new Tooltip(localized(tooltipKey, tooltipFallback));
        tooltip.getStyleClass().add("emoji-picker-tooltip");
        button.setTooltip(tooltip);
        if (StringUtils.equals(categoryId, "all")) {
            button.getStyleClass().add("emoji-picker-category-button-active");
        }
        // Each button is stored by category id so that setActiveEmojiCategoryButton can move the
        // active style. A repeated id replaces the earlier entry.
        emojiPickerCategoryButtons.put(categoryId, button);
        button.setOnAction(event -> handleEmojiCategorySelection(categoryId, menu));
        return button;
    }

    private Button createEmojiOptionButton(ContextMenu menu, String emoji) {
        Button emojiOption = new Button(emoji);
        emojiOption.setFocusTraversable(false);
        emojiOption.getStyleClass().add("emoji-picker-button");
        emojiOption.setAlignment(Pos.CENTER);
        emojiOption.setGraphic(buildEmojiGraphic(emoji, 24));
        emojiOption.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        // The emoji is inserted before recording and hiding, so the caret position is still valid
        // when the text is inserted.
        emojiOption.setOnAction(event -> {
            insertEmojiAtCaret(emoji);
            recordRecentEmoji(emoji, menu);
            menu.hide();
        });
        return emojiOption;
    }

    /**
     * Falls back to a plain Text node when the emoji cannot be rendered as nodes. The wrapper is
     * fixed at size plus 10 (34 px for 24) so that all cells line up.
     */
    private StackPane buildEmojiGraphic(String emoji, double size) {
        TextFlow flow = new TextFlow();
        flow.setLineSpacing(0);
        flow.setTextAlignment(TextAlignment.CENTER);
        flow.getStyleClass().add("emoji-picker-graphic");
        List<Node> nodes = EmojiRenderUtils.toEmojiNodes(emoji, size, "");
        if (nodes == null || nodes.isEmpty()) {
            flow.getChildren().setAll(new Text(emoji));
        } else {
            flow.getChildren().setAll(nodes);
        }
        StackPane wrapper = new StackPane(flow);
        wrapper.setMinSize(size + 10, size + 10);
        wrapper.setPrefSize(size + 10, size + 10);
        wrapper.setMaxSize(size + 10, size + 10);
        wrapper.setAlignment(Pos.CENTER);
        wrapper.getStyleClass().add("emoji-picker-graphic-wrapper");
        return wrapper;
    }

    private void handleEmojiCategorySelection(String categoryId, ContextMenu menu) {
        emojiPickerActiveCategory = categoryId;
        refreshEmojiPickerAllPane(menu);
        setActiveEmojiCategoryButton(categoryId);
        if (StringUtils.equals(categoryId, "recent")) {
            scrollEmojiPickerTo(emojiPickerAllLabel);
        } else {
            scrollEmojiPickerTo(emojiPickerAllLabel);
        }
    }

    /**
     * The active style is cleared from every button first, so exactly one button is highlighted.
     * An unknown id leaves none highlighted.
     */
    private void setActiveEmojiCategoryButton(String categoryId) {
        for (Button button : emojiPickerCategoryButtons.values()) {
            button.getStyleClass().remove("emoji-picker-category-button-active");
        }
        Button activeButton = emojiPickerCategoryButtons.get(categoryId);
        if (activeButton != null && !activeButton.getStyleClass().contains("emoji-picker-category-button-active")) {
            activeButton.getStyleClass().add("emoji-picker-category-button-active");
        }
    }

}
