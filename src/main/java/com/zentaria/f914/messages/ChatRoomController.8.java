package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.AttachmentDownloadHelper;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.MarkdownRenderer;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.ScrollBarUtils;
import com.zentaria.f914.util.VoiceCallActionSupport;
import java.util.Objects;
import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for one chat room's message list. It builds a custom cell for each MessageBubble,
 * handles paging history in when the list is scrolled to the top, and tracks whether the newest
 * message is on screen.
 */
public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);

    @FXML
    private BorderPane rootPane;

    @FXML
    private ListView<MessageBubble> messageList;

    private String highlightedMsgId;

    private boolean darkMode = false;

    private ScrollBar verticalScrollBar;
    private boolean lastMessageVisible = true;

    private String title;

    private String roomId;

    /**
     * Time of the last history load request, in epoch milliseconds. A new request needs more than
     * 1000 ms since this value.
     */
    private long lastTriggerTime = 0;
    private boolean hasMoreMessages = true; // false 時禁止 loadMore

    private boolean multiSelectMode = false;

    /**
     * Stays false until the user scrolls for real, so that reaching the top during the first
     * layout does not load history.
     */
    private boolean historyTopPaginationArmed = false;

    /**
     * Sets up scrolling, width tracking and the cell factory. The listeners it adds are never
     * removed, so it should run only once per list.
     */
    private void setMessageList() {
        // *** 自定義滾動條 ***
        ScrollBarUtils.applyCustomScrollBar(messageList);

        // An event filter sees every scroll before the list's skin handles it. Inertia events come
        // from momentum, not from the user, so they do not arm top-of-list paging.
        messageList.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (!event.isInertia()) { // 只接受真實手動滾動，屏蔽初始化慣性
                historyTopPaginationArmed = true;
            }
        });

        // Both the list width and the root width can change the bubble width limits, so either
        // change triggers a layout refresh.
        messageList.widthProperty().addListener((obs, oldVal, newVal) -> requestMessageLayoutRefresh());
        rootPane.widthProperty().addListener((obs, oldVal, newVal) -> requestMessageLayoutRefresh());

        // *** 訊息監聽滾動位置 ***
        messageList.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            // The scroll bars exist only once a skin is installed, so they are looked up here and
            // not at setup time. A new skin adds a new listener to its own bar.
            if (newSkin != null) {
                for (Node node : messageList.lookupAll(".scroll-bar")) {
                    if (node instanceof ScrollBar sb && sb.getOrientation() == Orientation.VERTICAL) {
                        verticalScrollBar = sb;
                        sb.valueProperty().addListener((o, oldVal, newVal) -> {
                            // Updated on every scroll value change so the jump-to-latest control
                            // follows the position.
                            lastMessageVisible = isLastMessageVisible();
                            updateJumpToLatestVisibility();
                            // The small tolerance treats values within 0.0001 of the minimum as
                            // the top, which allows for floating-point rounding in the scroll
                            // value.
                            if (newVal.doubleValue() <= sb.getMin() + 0.0001) {
                                // Top-of-list checks are skipped until a non-inertia scroll has
                                // been seen.
                                if (!historyTopPaginationArmed) return;
                                if (!hasMoreMessages) {
                                    showNoMoreHistoryHint(); // 已到最上層，顯示提示
                                    return;
                                }

                                long now = System.currentTimeMillis();
                                // A new load needs both more than one second since the last one
                                // and beginHistoryPaginationLoad() returning true. The timestamp
                                // moves only when a load actually starts, so a refused attempt
                                // does not push the next one back.
                                if (now - lastTriggerTime > 1000 && beginHistoryPaginationLoad()) {
                                    lastTriggerTime = now;

                                    logger.info("觸頂");
                                    // The async loader is given this controller so it can add the
                                    // older messages back here.
                                    ChatBelieve.loadMoreHisMsgAsync(this);
                                }
                            }
                        });
                    }
                }
            }
        });

        // Cells are reused for different items as the list scrolls. Every node below is built once
        // per cell, and updateItem must fully reset any state that could belong to the previous
        // item.
        messageList.setCellFactory(listView -> new ListCell<>() {
            private HBox row = new HBox();
            private StackPane selectorSlot = new StackPane();
            private HBox messageRow = new HBox(8);
            private ImageView avatar = new ImageView();
            private VBox pendingIndicatorBox = new VBox();
            private ProgressIndicator pendingIndicator = new ProgressIndicator();
            private StackPane selectionIndicator = new StackPane();
            private Circle selectionCircle = new Circle(12);
            private SVGPath selectionMark = new SVGPath();
            private VBox bubbleContent = new VBox();
            private VBox bubbleBox = new VBox(3);
            private Label metaLabel = new Label();
            private Label unreadLabel = new Label();
            private boolean isFirstUpdate = true;

            {
                // A preferred width of 0 and an unbounded max let the cell take the viewport width
                // without pushing the list wider. Long content then wraps instead of making the
                // list scroll sideways.
                setPrefWidth(0);
                setMinWidth(0);
                setMaxWidth(Double.MAX_VALUE);

                row.setAlignment(Pos.TOP_LEFT);
                row.setSpacing(0);
                // The row is held 12 px narrower than the cell, so a 500 px cell gives a 488 px
                // row. Its max is bound to the same value so it cannot grow past that.
                row.prefWidthProperty().bind(widthProperty().subtract(12));
                row.maxWidthProperty().bind(row.prefWidthProperty());
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                selectorSlot.setAlignment(Pos.TOP_LEFT);
                // The selector column has a fixed width of 56, so bubbles keep the same horizontal
                // position whenever the column is shown.
                selectorSlot.setMinWidth(56);
                selectorSlot.setPrefWidth(56);
                selectorSlot.setMaxWidth(56);

                messageRow.setAlignment(Pos.TOP_LEFT);
                messageRow.setMinWidth(0);
                messageRow.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(messageRow, Priority.ALWAYS);

                avatar.setFitWidth(43);
                avatar.setFitHeight(43);
                avatar.setSmooth(true);
                avatar.setCursor(Cursor.HAND);
                // The clip gives the 43×43 avatar rounded corners with an arc of 14.
                Rectangle clip = new Rectangle(43, 43);
                clip.setArcWidth(14);
                clip.setArcHeight(14);
                avatar.setClip(clip);
                avatar.setOnMouseClicked(event -> {
                    if (event.getButton() != MouseButton.PRIMARY) {
                        return;
                    }
                    // The item is read at click time because the cell may hold a different message
                    // than when this handler was attached.
                    openProfileFromMessageAvatar(getItem());
                    event.consume();
                });

                pendingIndicatorBox.setAlignment(Pos.BOTTOM_CENTER);
                pendingIndicatorBox.setVisible(false);
                pendingIndicatorBox.setManaged(false);
                pendingIndicatorBox.setMinWidth(22);
                pendingIndicatorBox.setPrefWidth(22);
                pendingIndicatorBox.setMaxWidth(22);

                // A progress of -1 makes the indicator indeterminate (spinning). It stays hidden
                // and unmanaged until a pending own message is shown.
                pendingIndicator.setProgress(-1);
                pendingIndicator.setMinSize(18, 18);
                pendingIndicator.setPrefSize(18, 18);
                pendingIndicator.setMaxSize(18, 18);
                pendingIndicator.getStyleClass().add("pending-delivery-indicator");
                pendingIndicatorBox.getChildren().setAll(pendingIndicator);

                selectionIndicator.setFocusTraversable(false);
                selectionIndicator.getStyleClass().add("message-select-indicator");
                selectionIndicator.setMinSize(24, 24);
                selectionIndicator.setPrefSize(24, 24);
                selectionIndicator.setMaxSize(24, 24);
                // Hidden and unmanaged by default, so the indicator takes no space outside
                // multi-select mode.
                selectionIndicator.setVisible(false);
                selectionIndicator.setManaged(false);
                selectionIndicator.setCursor(Cursor.HAND);

                selectionCircle.setFill(Color.TRANSPARENT);
                selectionCircle.setStroke(Color.web("#aeb6c2"));
                selectionCircle.setStrokeWidth(2);

                selectionMark.setContent("M2 7.5 L5.2 10.7 L12.6 3.3 L14 4.7 L5.2 13.5 L0.6 8.9 Z");
                selectionMark.setFill(Color.WHITE);
                selectionMark.setVisible(false);

                selectionIndicator.getChildren().setAll(selectionCircle, selectionMark);
                selectionIndicator.setOnMouseClicked(event -> {
                    MessageBubble currentItem = getItem();
                    // Clicks are ignored outside multi-select mode or on an empty cell.
                    if (!multiSelectMode || currentItem == null) {
                        return;
                    }
                    if (!isSelectableMessage(currentItem)) {
                        // Consumed even when the message cannot be selected, so the click does not
                        // reach the list.
                        showMultiSelectUnsupportedNotice();
                        event.consume();
                        return;
                    }
                    toggleMessageSelection(currentItem);
                    // Redrawn right away, without waiting for the list to refresh the cell.
                    syncSelectionIndicator(currentItem);
                    event.consume();
                });
                selectorSlot.getChildren().setAll(selectionIndicator);

                bubbleContent.setSpacing(4);
                bubbleBox.setAlignment(Pos.TOP_LEFT);
                // 已讀/數量文字不放在泡泡內，由泡泡下方的已讀標籤顯示。
                unreadLabel.setManaged(false);
                unreadLabel.setVisible(false);
                unreadLabel.setWrapText(false);

                row.getChildren().setAll(selectorSlot, messageRow);
                metaLabel.setStyle("-fx-text-fill: gray;");

                setBackground(Background.EMPTY);
                setStyle("-fx-background-color: transparent;");
                setFocusTraversable(false);
            }

            // Draws the check circle for one item. Messages that cannot be selected get a faded,
            // empty circle with a default cursor. Selectable ones are filled and checked only
            // while selected, with colours chosen by darkMode.
            private void syncSelectionIndicator(MessageBubble item) {
                boolean selectable = isSelectableMessage(item);
                selectionIndicator.setOpacity(selectable ? 1.0 : 0.45);
                selectionIndicator.setCursor(selectable ? Cursor.HAND : Cursor.DEFAULT);

                if (!selectable) {
                    selectionCircle.setFill(Color.TRANSPARENT);
                    selectionCircle.setStroke(darkMode ? Color.web("#737b88") : Color.web("#c0c8d4"));
                    selectionMark.setVisible(false);
                    return;
                }

                boolean selected = isMessageSelected(item);
                if (selected) {
                    selectionCircle.setFill(darkMode ? Color.web("#5e72ff") : Color.web("#5064ff"));
                    selectionCircle.setStroke(darkMode ? Color.web("#5e72ff") : Color.web("#5064ff"));
                } else {
                    selectionCircle.setFill(Color.TRANSPARENT);
                    selectionCircle.setStroke(darkMode ? Color.web("#b8bfcb") : Color.web("#aeb6c2"));
                }
                selectionMark.setVisible(selected);
            }

            @Override
            protected void updateItem(MessageBubble item, boolean empty) {
                boolean isNotify = false;
                Node highlightTarget = null;

                // The base updateItem must run first so that getItem() and isEmpty() reflect the
                // new item before anything below uses them.
                super.updateItem(item, empty);

                // Recall is offered only for the user's own messages that have an id; for all
                // others the action is null. The server call runs on a new thread so the UI does
                // not block. The result is handled back on the FX thread, and only code 200
                // updates local state.
                Runnable onRecall = item != null
                        && item.isSelf()
                        && item.getMsgId() != null
                        ? () -> {
                    String msgId = item.getMsgId();

                    new Thread(() -> {
                        int resultCode = BelieveAPI.sendRecallMsg(msgId, roomId);// 傳給伺服器

                        Platform.runLater(() -> {
                            if (resultCode == 200) {
                                ChatBelieve.handleRecallMessage(msgId, roomId);
                            } else {
                                PromptBox.showNotification(
                                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                                        BelieveManager.getI18nUtil().get("message.chatroom.recall.fail"),
                                        true, 350, 80);
                            }
                        });
                    }).start();
                } : null;

                // An empty cell clears its graphic and selection state so a reused cell shows
                // nothing from its last item. isFirstUpdate is reset for the next item.
                if (empty || item == null) {
                    selectionIndicator.getStyleClass().remove("selected");
                    selectionIndicator.setVisible(false);
                    selectionIndicator.setManaged(false);
                    selectionMark.setVisible(false);

                    // 清除行內容
                    setGraphic(null);
                    isFirstUpdate = true;
                    return;
                }

                boolean centeredThemeNotice = isCenteredThemeNoticeMessage(item);
                boolean showPendingIndicator = item.isSelf() && item.isPendingDelivery();

                // Notify messages and centered theme notices show only the time. All other
                // messages show the sender and then the time.
                if (("notify".equalsIgnoreCase(item.getMessageType()) || centeredThemeNotice)) {
                    metaLabel.setText(item.getTimestamp());
                } else {
                    String sender = resolveMetaSenderLabel(item);
                    metaLabel.setText(sender + "  " + item.getTimestamp());
                }
                // Comparison is by message id. Highlighting is off when no id is set.
                boolean isHighlighted = highlightedMsgId != null && Objects.equals(item.getMsgId(), highlightedMsgId);
                boolean centerChannelCard = isCenteredChannelCardMessage(item);
                // Centered cards and centered notices never show a selector, even in multi-select
                // mode.
                boolean shouldShowSelector = multiSelectMode && !centerChannelCard && !centeredThemeNotice;
                selectionIndicator.setVisible(shouldShowSelector);
                selectionIndicator.setManaged(shouldShowSelector);
                syncSelectionIndicator(item);
                bubbleContent.getChildren().clear();
                // Widths come from the cell's current width, so this layout uses the width at the
                // time of this update. Centered cards and notices get the centered width limit.
                double rowMaxWidth = computeCellContentWidth(getWidth());
                double bubbleMaxWidth = centerChannelCard || centeredThemeNotice
                        ? computeCenteredChannelCardWidth(rowMaxWidth)
                        : computeMessageBubbleWidth(rowMaxWidth);
                row.setMinWidth(0);
                bubbleBox.setMinWidth(0);
                bubbleBox.setMaxWidth(bubbleMaxWidth);
                bubbleContent.setMinWidth(0);
                bubbleContent.setMaxWidth(bubbleMaxWidth);
                metaLabel.setMinWidth(0);
                metaLabel.setMaxWidth(bubbleMaxWidth);

                try {
                    // A null message type makes toLowerCase throw, and the catch below then shows
                    // the fallback bubble. A type with no case here leaves the bubble empty.
                    switch (item.getMessageType().toLowerCase()) {
                        case "text":
                            TextFlow textFlow = buildMessageContent(item.getContent());
                            textFlow.setMaxWidth(computeMessageBubbleWidth());
                            textFlow.setStyle("");
                            textFlow.getStyleClass().add("message-bubble");
                            if (item.isSelf()) {
                                textFlow.getStyleClass().add("message-bubble-self");
                            }
                            // Consuming the press stops the list from changing its selection when
                            // a bubble is clicked.
                            textFlow.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                            // Every case below calls attachMessageContextMenu with the same
                            // recall, forward, favorite and multi-select actions. Image and file
                            // menus also get a download item.
                            attachMessageContextMenu(item, textFlow, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));
                            bubbleContent.getChildren().add(textFlow);
                            highlightTarget = textFlow;
                            break;
                        case "reply":
                            VBox replyBubble = ReplyBubbleSupport.buildReplyBubble(
                                    item,
                                    computeMessageBubbleWidth(),
                                    darkMode,
                                    ChatRoomController.this::resolveQuotedSenderDisplay,
                                    ChatRoomController.this::buildMessageContent,
                                    ChatRoomController.this::navigateToReplyTarget);
                            replyBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                            attachMessageContextMenu(item, replyBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));
                            bubbleContent.getChildren().add(replyBubble);
                            highlightTarget = replyBubble;
                            break;
                        case "mergeforward":
                            StackPane mergeBubble = MergeForwardMessageSupport.buildBubble(
                                    item,
                                    darkMode,
                                    computeMessageBubbleWidth(),
                                    () -> MergeForwardMessageSupport.openDetailWindow(
                                            messageList,
                                            rootPane != null && rootPane.getScene() != null ? rootPane.getScene().getWindow() : null,
                                            item,
                                            darkMode));
                            mergeBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                            attachMessageContextMenu(item, mergeBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));
                            bubbleContent.getChildren().add(mergeBubble);
                            highlightTarget = mergeBubble;
                            break;
                        case "gif":
                        case "image":
                            Node imageBubble = MediaMessageBubbleSupport.buildImageBubble(
                                    item,
                                    ChatRoomController.this::createImageView,
                                    ChatRoomController.this::refreshImageBubbleIfNeeded,
                                    ChatRoomController.this::openImagePreview,
                                    logger);
                            attachMessageContextMenu(item, imageBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), false, new MenuItem[]{createDownloadMenuItem(item.getContent(), null)});
                            bubbleContent.getChildren().add(imageBubble);
                            highlightTarget = imageBubble;
                            break;
                        case "doc":
                        case "sdoc":
                            String docWatermarkText = resolveDocumentPreviewWatermarkText();
                            HBox fileBubble = MediaMessageBubbleSupport.buildDocBubble(
                                    item,
                                    darkMode,
                                    () -> AttachmentDownloadHelper.openFromMediaServer(
                                            item.getContent(),
                                            item.getFileTitle(),
                                            buildAttachmentDownloadReportContext(),
                                            rootPane != null && rootPane.getScene() != null ? rootPane.getScene().getWindow() : null,
                                            docWatermarkText));
                            attachMessageContextMenu(item, fileBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[]{createDownloadMenuItem(item.getContent(), item.getFileTitle(), item.getFileWatermark(), "sdoc".equalsIgnoreCase(item.getMessageType()))});
                            bubbleContent.getChildren().add(fileBubble);
                            highlightTarget = fileBubble;
                            break;
                        case "html":
                            // darkMode is read again from the session here, and the new value
                            // stays in the field for later cells as well.
                            darkMode = "dark".equals(BelieveManager.getSessionManager().getStyleMode());
                            Node htmlNode = buildStoredChannelHtmlNode(item, centerChannelCard);
                            // buildStoredChannelHtmlNode returns null when native rendering fails.
                            // The HTML is then stripped to plain text so the content is still
                            // shown.
                            if (htmlNode == null) {
                                // 原生 HTML 渲染失敗時降級為純文字顯示，避免訊息內容遺失。
                                logger.info("[CHANNEL_NATIVE_FALLBACK] msgId={} fallback=plain_text", item.getMsgId());
                                TextFlow fallbackFlow = buildMessageContent(ChatChannelUtils.stripHtmlToPlain(item.getContent()));
                                fallbackFlow.setMaxWidth(centerChannelCard ? computeCenteredChannelCardWidth() : computeMessageBubbleWidth());
                                htmlNode = fallbackFlow;
                            }
                            // 包上 StackPane 套用泡泡樣式；只吞掉直接按在外框上的滑鼠事件。
                            StackPane htmlBubble = new StackPane(htmlNode);
                            htmlBubble.getStyleClass().add("message-bubble");
                            if (item.isSelf()) {
                                htmlBubble.getStyleClass().add("message-bubble-self");
                            }
                            // Only presses aimed at the wrapper itself are consumed. Presses on
                            // inner nodes still reach them, so links and controls inside keep
                            // working.
                            htmlBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                                if (e.getTarget() == htmlBubble) {
                                    e.consume();
                                }
                            });
                            attachMessageContextMenu(item, htmlBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));
                            bubbleContent.getChildren().add(htmlBubble);
                            highlightTarget = htmlBubble;
                            break;
                        case "markdown":
                            // darkMode 模式(dark、light)
                            darkMode = "dark".equals(BelieveManager.getSessionManager().getStyleMode());
                            // Measured once for the initial render. The bindings below keep the
                            // width in step afterwards.
                            double markdownBubbleWidth = computeMarkdownBubbleWidth();
                            // 使用自訂 Markdown 渲染器處理 markdown，結果為 VBox
                            Node markdownContentNode;
                            VBox markdownNode = null;
                            try {
                                markdownNode = MarkdownRenderer.render(
                                        item.getContent(),
                                        darkMode,
                                        markdownBubbleWidth - 32
                                );
                                markdownContentNode = markdownNode;
                            } catch (NoClassDefFoundError | Exception ex) {
                                // 降級為純文字，避免缺少 Markdown 套件時整個訊息渲染失敗
                                logger.warn("markdown render fallback msgId={} reason={}", item.getMsgId(), ex.toString(), ex);
                                TextFlow fallbackFlow = buildMessageContent(item.getContent());
                                fallbackFlow.setMaxWidth(markdownBubbleWidth - 32);
                                markdownContentNode = fallbackFlow;
                            }

                            // 用 StackPane 包住 markdown 結果，並加上泡泡樣式類別
                            StackPane markdownBubble = new StackPane(markdownContentNode);
                            // 先設初始寬度，之後再綁定到可用寬度，隨列表寬度變化。
                            markdownBubble.setMaxWidth(markdownBubbleWidth);
                            // Recomputes the markdown width whenever the list or the root pane
                            // changes width, so bubbles that are already built reflow on resize.
                            DoubleBinding availableMarkdownWidth = new DoubleBinding() {
                                {
                                    super.bind(messageList.widthProperty(), rootPane.widthProperty());
                                }

                                @Override
                                protected double computeValue() {
                                    return computeMarkdownBubbleWidth();
                                }
                            };
                            DoubleBinding markdownContentWidth = new DoubleBinding() {
                                {
                                    super.bind(availableMarkdownWidth);
                                }

                                @Override
                                protected double computeValue() {
                                    // The content is 32 px narrower than the bubble but never
                                    // below 220. For example, 600 gives 568, and 200 gives 220.
                                    return Math.max(220, availableMarkdownWidth.get() - 32);
                                }
                            };
                            markdownBubble.maxWidthProperty().bind(availableMarkdownWidth);
                            // markdownNode is null only when rendering failed, and then the
                            // fallback text flow gets the width binding.
                            if (markdownNode != null) {
                                markdownNode.maxWidthProperty().bind(markdownContentWidth);
                                markdownNode.prefWidthProperty().bind(markdownContentWidth);
                            } else if (markdownContentNode instanceof TextFlow fallbackFlow) {
                                fallbackFlow.maxWidthProperty().bind(markdownContentWidth);
                            }

                            markdownBubble.getStyleClass().add("message-bubble");
                            if (item.isSelf()) {
                                markdownBubble.getStyleClass().add("message-bubble-self");
                            }
                            markdownBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                                if (event.getTarget() == markdownBubble) {
                                    event.consume();
                                }
                            });
                            attachMessageContextMenu(item, markdownBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));

                            bubbleContent.getChildren().add(markdownBubble);
                            highlightTarget = markdownBubble;
                            break;
                        case "notice":
                            // Only a centered theme notice counts as an event line. It is then
                            // centered, shows no read state and gets no highlight.
                            if (centeredThemeNotice) {
                                isNotify = true;
                            }
                            double noticeBubbleWidth = centeredThemeNotice
                                    ? computeCenteredChannelCardWidth()
                                    : computeMessageBubbleWidth();
                            StackPane noticeBubble = MediaMessageBubbleSupport.buildNoticeBubble(item, darkMode, noticeBubbleWidth);
                            attachMessageContextMenu(item, noticeBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item));
                            bubbleContent.getChildren().add(noticeBubble);
                            highlightTarget = noticeBubble;
                            break;
                        case "advertisement":
                            StackPane advertisementBubble = MediaMessageBubbleSupport.buildNoticeBubble(item, darkMode, computeMessageBubbleWidth());
                            attachMessageContextMenu(item, advertisementBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(advertisementBubble);
                            highlightTarget = advertisementBubble;
                            break;
                        case "voicecall":
                            // 語音通話紀錄：圖標在氣泡內左側，文字在右側
                            String callStatus = item.getFileTitle() != null ? item.getFileTitle() : "missed";
                            String duration = item.getFileSize() != null ? item.getFileSize() : "";
                            boolean isCompleted = "completed".equals(callStatus);
                            boolean isMissed = "missed".equals(callStatus);

                            // 判斷主題模式
                            boolean isDarkMode = "dark".equals(BelieveManager.getSessionManager().getStyleMode());

                            // 圖標容器（內嵌在氣泡左側，依通話狀態著色）
                            Circle iconCircle = new Circle(20);
                            iconCircle.setFill(isCompleted ? Color.web("#4A5CB8") : Color.web("#D94C4C"));

                            // Throws if the icon resource is missing, and the catch below then
                            // shows the fallback bubble.
                            ImageView phoneIconImg = new ImageView(new Image(
                                    Objects.requireNonNull(getClass().getResourceAsStream("/images/sip/PhoneCall_white.png")),
                                    18, 18, true, true));
                            if (!isCompleted) {
                                // Turning the handset icon 135 degrees marks calls that did not
                                // complete.
                                phoneIconImg.setRotate(135);
                            }
                            StackPane callIconPane = new StackPane(iconCircle, phoneIconImg);
                            callIconPane.setPrefSize(44, 44);

                            // 文字內容（右側）
                            String titleText;
                            if (isCompleted) {
                                titleText = BelieveManager.getI18nUtil().get("sip.call.voice");
                            } else if (isMissed) {
                                titleText = BelieveManager.getI18nUtil().get("sip.call.missed");
                            } else {
                                titleText = BelieveManager.getI18nUtil().get("sip.call.cancelled");
                            }
                            String bubbleBackground = isCompleted ? "#5762C4" : (isDarkMode ? "#2A2A2A" : "#FFFFFF");
                            String bubbleBorder = isCompleted ? "transparent" : (isDarkMode ? "transparent" : "#E6EAF2");
                            String titleColor = isCompleted ? "#FFFFFF" : (isDarkMode ? "#FFFFFF" : "#1F2937");
                            String subtitleColor = isCompleted ? "rgba(255,255,255,0.75)" : (isDarkMode ? "rgba(255,255,255,0.75)" : "#7B8496");

                            Label callTitle = new Label(titleText);
                            callTitle.setStyle("-fx-text-fill: " + titleColor + "; -fx-font-size: 14px; -fx-font-weight: bold;");

                            // The duration is shown only for completed calls that have one. All
                            // others show the redial text.
                            String subtitleText = (isCompleted && !duration.isEmpty())
                                    ? duration
                                    : BelieveManager.getI18nUtil().get("sip.call.redial");
                            Label callSubtitle = new Label(subtitleText);
                            callSubtitle.setStyle("-fx-text-fill: " + subtitleColor + "; -fx-font-size: 11px;");

                            VBox callTextBox = new VBox(3, callTitle, callSubtitle);
                            callTextBox.setAlignment(Pos.CENTER_LEFT);

                            // 整個氣泡（圖標內嵌左側）- 扁平設計
                            HBox callBubble = new HBox(12, callIconPane, callTextBox);
                            callBubble.setAlignment(Pos.CENTER_LEFT);
                            callBubble.setPadding(new javafx.geometry.Insets(10, 16, 10, 10));
                            callBubble.setMinWidth(210);
                            callBubble.setStyle("-fx-background-color: " + bubbleBackground + "; -fx-background-radius: 12; -fx-border-color: " + bubbleBorder + "; -fx-border-radius: 12; -fx-border-width: 1;");

                            // 左鍵點擊：撥出語音通話
                            callBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                                // Every press except a right click is consumed. Right clicks pass
                                // through so that context menus still work.
                                if (e.getButton() != MouseButton.SECONDARY) {
                                    e.consume();
                                }
                            });
                            callBubble.setCursor(Cursor.HAND);
                            callBubble.setOnMouseClicked(e -> {
                                if (e.getButton() == MouseButton.PRIMARY) {
                                    // The callee is the first non-blank of the content, the sender
                                    // jid and the room id. The display name falls back from the
                                    // sender to the room title and then to that jid.
                                    String targetJid = StringUtils.firstNonBlank(item.getContent(), item.getJid(), roomId);
                                    String displayName = StringUtils.firstNonBlank(item.getSender(), title, targetJid);
                                    VoiceCallActionSupport.triggerVoiceCall(targetJid, displayName);
                                }
                            });

                            bubbleContent.getChildren().add(callBubble);
                            // No highlight target is set for call records, so the highlight step
                            // below gets null for them.
                            break;
                        case "notify":
                            isNotify = true;
                            // Notify entries get no context menu and are centered below, like
                            // other event lines.
                            StackPane notifyContainer = MediaMessageBubbleSupport.buildNotifyBubble(item, computeMessageBubbleWidth());

                            bubbleContent.getChildren().add(notifyContainer);
                            highlightTarget = notifyContainer;
                            break;
                        case "video":
                            // The video preview is always built at 400×300.
                            StackPane videoBubble = MediaMessageBubbleSupport.buildVideoBubble(item, 400, 300, ChatRoomController.this::createImageView);
                            attachMessageContextMenu(item, videoBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(videoBubble);
                            highlightTarget = videoBubble;
                            break;
                        case "unknown":
                            VBox unknownBubble = MiscBubbleSupport.buildUnknownBubble(item, darkMode, computeMessageBubbleWidth());
                            unknownBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                            attachMessageContextMenu(item, unknownBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(unknownBubble);
                            highlightTarget = unknownBubble;
                            break;
                        case "sharelocation":
                            VBox shareLocationBubble = MiscBubbleSupport.buildShareLocationBubble(
                                    item,
                                    darkMode,
                                    computeMessageBubbleWidth(),
                                    ChatRoomController.this::showShareLocationMobileOnlyHint);
                            bubbleContent.getChildren().add(shareLocationBubble);
                            highlightTarget = shareLocationBubble;
                            break;
                        case "map":
                            VBox mapBubble = MapMessageSupport.buildMapBubble(item, darkMode, computeMessageBubbleWidth(), roomId, logger);
                            mapBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                            attachMessageContextMenu(item, mapBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(mapBubble);
                            highlightTarget = mapBubble;
                            break;
                        case "vcard":
                            VBox vcardBubble = MiscBubbleSupport.buildVcardBubble(
                                    item,
                                    darkMode,
                                    () -> openVcardProfile(item.getFileSize()),
                                    () -> BelieveManager.getSessionManager().getDefaultAvatarImage());
                            // 吞掉 VCard 氣泡內的左鍵按下事件
                            vcardBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                                // Only left presses are consumed, so right clicks can still open
                                // the context menu.
                                if (e.getButton() == MouseButton.PRIMARY) {
                                    e.consume();
                                }
                            });
                            attachMessageContextMenu(item, vcardBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(vcardBubble);
                            highlightTarget = vcardBubble;
                            break;
                        case "audio":
                            HBox audioBubble = buildAudioBubble(item.getContent(), item.getFileSize(), item.isSelf());
                            audioBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                                if (e.getButton() == MouseButton.PRIMARY) {
                                    e.consume();
                                }
                            });
                            attachMessageContextMenu(item, audioBubble, onRecall, () -> MessageForwardSupport.showForwardDialog(ChatRoomController.this, item), () -> handleSingleFavorite(item), () -> handleMultiSelectAction(item), true, new MenuItem[0]);
                            bubbleContent.getChildren().add(audioBubble);
                            highlightTarget = audioBubble;
                            break;
                    }
                } catch (Exception ex) {
                    logger.error("[CHAT_BUBBLE_RENDER] failed msgId={} type={} roomId={}",
                            item.getMsgId(),
                            item.getMessageType(),
                            roomId,
                            ex);
                    VBox fallbackBubble = MiscBubbleSupport.buildUnknownBubble(item, darkMode, computeMessageBubbleWidth());
                    fallbackBubble.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> e.consume());
                    attachMessageContextMenu(item, fallbackBubble, onRecall, null, null, null, true);
                    bubbleContent.getChildren().add(fallbackBubble);
                    highlightTarget = fallbackBubble;
                }

                // Event lines are never highlighted. A null target reaches this call when the case
                // set none, as with call records.
                if (!isNotify) {
                    applyTargetHighlightVisual(highlightTarget, isHighlighted, item.isSelf());
                }

                // The bubble box is rebuilt for every item, so the read label is added again only
                // when it applies.
                bubbleBox.getChildren().clear();
                bubbleBox.setFillWidth(false);
                bubbleBox.getChildren().addAll(metaLabel, bubbleContent);

                // 只在自己發出的訊息下方顯示已讀狀態（公開頻道除外）。
                boolean shouldShowUnreadState = !isNotify
                        && !centerChannelCard
                        && item.isSelf()
                        && StringUtils.isNotBlank(roomId)
                        && !roomId.startsWith("public_")
                        && StringUtils.isNotBlank(item.getMsgId());
                if (shouldShowUnreadState) {
                    String effectiveUnreadKey = resolveUnreadMessageKey(item);
                    // The label's id and text are reset before UnreadSet.setUR takes the label,
                    // because the cell and its label are reused for other messages.
                    unreadLabel.setId(item.getMsgId());
                    unreadLabel.setManaged(true);
                    unreadLabel.setVisible(true);
                    unreadLabel.setText(""); // 初始為空，由 UnreadSet 更新
                    unreadLabel.setOnMouseClicked(null);
                    UnreadSet.setUR(roomId, item.getMsgId(), effectiveUnreadKey, unreadLabel);
                    // The check keeps the label from being added twice.
                    if (!bubbleBox.getChildren().contains(unreadLabel)) {
                        bubbleBox.getChildren().add(unreadLabel);
                    }
                } else {
                    unreadLabel.setManaged(false);
                    unreadLabel.setVisible(false);
                    unreadLabel.setText("");
                    unreadLabel.setOnMouseClicked(null);
                }

                // 事件訊息與中央卡片置中顯示；其餘訊息依發送者左右排列並顯示頭像
                if (isNotify) {
                    selectorSlot.setVisible(false);
                    selectorSlot.setManaged(false);
                    pendingIndicatorBox.setVisible(false);
                    pendingIndicatorBox.setManaged(false);
                    bubbleBox.setAlignment(Pos.TOP_CENTER);
                    messageRow.setAlignment(Pos.TOP_CENTER);
                    messageRow.setPadding(new Insets(2, 6, 2, 6));
                    messageRow.getChildren().setAll(bubbleBox);
                } else if (centerChannelCard) {
                    // 中央卡片保持無頭像 — 只將 bubbleBox 單獨置中
                    selectorSlot.setVisible(false);
                    selectorSlot.setManaged(false);
                    pendingIndicatorBox.setVisible(false);
                    pendingIndicatorBox.setManaged(false);
                    bubbleBox.setAlignment(Pos.TOP_CENTER);
                    messageRow.setAlignment(Pos.TOP_CENTER);
                    messageRow.setPadding(new Insets(2, 6, 2, 6));
                    messageRow.getChildren().setAll(bubbleBox);
                } else {
                    // The selector slot is padded slightly more at the top for own messages, 10
                    // against 9, to line up with the bubble.
                    selectorSlot.setPadding(new Insets(item.isSelf() ? 10 : 9, 0, 0, 10));
                    selectorSlot.setVisible(shouldShowSelector);
                    selectorSlot.setManaged(shouldShowSelector);
                    // Avatars are read from the cache without blocking, and the default avatar is
                    // used on a miss. A later refresh of the cell can show the real image.
                    Image avatarImg = BelieveManager.getSessionManager().getCacheImageIconNonBlocking(item.getJid());
                    avatar.setImage(avatarImg != null ? avatarImg : BelieveManager.getSessionManager().getDefaultAvatarImage());
                    if (item.isSelf()) {
                        pendingIndicatorBox.setVisible(showPendingIndicator);
                        pendingIndicatorBox.setManaged(showPendingIndicator);
                        // The spinner sits 18 px above the bottom when a read label is shown and 8
                        // px when not, so it stays level with the bubble.
                        pendingIndicatorBox.setPadding(new Insets(0, 4, shouldShowUnreadState ? 18 : 8, 0));
                        bubbleBox.setAlignment(Pos.TOP_RIGHT);
                        messageRow.setAlignment(Pos.TOP_RIGHT);
                        messageRow.setPadding(new Insets(2, 6, 2, 6));
                        if (showPendingIndicator) {
                            // For own messages the order is spinner, bubble, avatar, with the
                            // avatar on the right. Other senders get the avatar on the left.
                            messageRow.getChildren().setAll(pendingIndicatorBox, bubbleBox, avatar);
                        } else {
                            messageRow.getChildren().setAll(bubbleBox, avatar);
                        }
                    } else {
                        pendingIndicatorBox.setVisible(false);
                        pendingIndicatorBox.setManaged(false);
                        bubbleBox.setAlignment(Pos.TOP_LEFT);
                        messageRow.setAlignment(Pos.TOP_LEFT);
                        messageRow.setPadding(new Insets(2, 6, 2, 4));
                        messageRow.getChildren().setAll(avatar, bubbleBox);
                    }
                    // Called again after the layout is chosen, so the indicator matches the
                    // current selection.
                    syncSelectionIndicator(item);
                }

                setGraphic(row);

                if (isFirstUpdate) {
                    isFirstUpdate = false;
                }
            }
        });
    }

}
