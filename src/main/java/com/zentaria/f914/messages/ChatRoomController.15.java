package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatRevUserInfor;
import com.zentaria.f914.dao.MUCBaseInforDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.ReconnectService;
import com.zentaria.f914.models.MUCBaseInfor;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.RevUser;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.EmojiRenderUtils;
import com.zentaria.f914.util.GroupTitleUtils;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.MessageSenderResolver;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.UnicodeUtils;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {
    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);

    @FXML
    private Label chatTitle;

    @FXML
    private Label chatSubtitle;
    @FXML
    private HBox groupAnnouncementBanner;
    @FXML
    private Label groupAnnouncementTag;
    @FXML
    private Label groupAnnouncementLabel;

    @FXML
    private ListView<MessageBubble> messageList;
    @FXML
    private HBox historyLoadingContainer;
    @FXML
    private VBox typingIndicatorContainer;

    private final ObservableList<MessageBubble> messages =
            FXCollections.observableArrayList();
    private ScrollBar verticalScrollBar;
    private static final Insets DEFAULT_MESSAGE_LIST_PADDING = new Insets(8, 0, 8, 0);
    private static final Insets TYPING_VISIBLE_MESSAGE_LIST_PADDING = new Insets(8, 0, 64, 0);

    private long lastComposingSentAt = 0L;
    private final Map<String, Long> typingUsers = new LinkedHashMap<>();
    private final Map<String, String> typingUserDisplayNames = new LinkedHashMap<>();
    private final PauseTransition typingIndicatorRefreshTimer =
            new PauseTransition(Duration.millis(250));
    private HBox typingAvatarStack;
    private StackPane typingAnimationCard;
    private Timeline typingDotsTimeline;
    private boolean isGroup;
    private String roomId;
    private long lastTimestamp;
    private boolean hasMoreMessages = true;

    private double resolveGroupAnnouncementWrappingWidth() {
        double labelWidth = groupAnnouncementLabel.getWidth();
        if (labelWidth > 0) {
            return labelWidth;
        }
        double bannerWidth = groupAnnouncementBanner.getWidth();
        double tagWidth = groupAnnouncementTag == null ? 0 : groupAnnouncementTag.getWidth();
        if (bannerWidth <= 0) {
            return 0;
        }
        // Used only before the label has a width. The tag width and fixed 28 + 56 of spacing are
        // subtracted, never going below 80. For example, banner 400 and tag 60 give 256.
        return Math.max(80d, bannerWidth - tagWidth - 28d - 56d);
    }

    private double computeLabelLineHeight(Label label) {
        Text helper = new Text("Ag");
        helper.setFont(label.getFont());
        return Math.ceil(helper.getLayoutBounds().getHeight());
    }

    private int computeWrappedLineCount(Label label, double wrappingWidth, double lineHeight) {
        // Blank text is measured as a single space so the count stays at one line.
        Text helper = new Text(StringUtils.defaultIfBlank(label.getText(), " "));
        helper.setFont(label.getFont());
        helper.setWrappingWidth(wrappingWidth);
        double totalHeight = helper.getLayoutBounds().getHeight();
        // Rounds the text height up to whole lines, with at least one line. Lines are never
        // divided by less than 1, so a zero line height cannot divide by zero. For example, a
        // height of 61 with a 20 line height gives 4.
        return Math.max(1, (int) Math.ceil(totalHeight / Math.max(1, lineHeight)));
    }

    private void sendComposingStateIfNeeded() {
        // Rooms whose id starts with "public_" and blank room ids never send typing state.
        if (StringUtils.isBlank(roomId) || roomId.startsWith("public_")) {
            return;
        }
        long now = System.currentTimeMillis();
        // Composing is sent at most once per 5000 ms per controller. The timestamp advances only
        // after a send succeeds, so a skipped or failed send is retried on the next keystroke
        // instead of waiting out the window.
        if (now - lastComposingSentAt < 5000L) {
            return;
        }
        if (sendChatStateMessage(ChatState.composing)) {
            lastComposingSentAt = now;
        }
    }

    private boolean sendChatStateMessage(ChatState chatState) {
        Message message = new Message();
        message.setStanzaId(UUID.randomUUID().toString());
        message.addExtension(new ChatStateExtension(chatState));
        if (isGroup()) {
            message.setType(Message.Type.groupchat);
        } else {
            message.setType(Message.Type.chat);
        }
        try {
            message.setTo(JidCreate.entityBareFrom(roomId));
            ReconnectService reconnectService = ReconnectService.getInstance();
            String skipReason = null;
            // Checks run in a fixed order, and only the first matching reason is logged. Any of
            // them makes the method return false without touching the connection.
            if (reconnectService.isReconnectInProgress()) {
                skipReason = "reconnect_in_progress";
            } else if (reconnectService.hasRecentPingFailure()) {
                skipReason = "recent_ping_failure";
            } else if (!ChatBelieve.isConnectionReady()) {
                skipReason = "connection_not_ready";
            }
            if (skipReason != null) {
                logger.debug("[typing] skip send roomId={} state={} reason={}", roomId, chatState, skipReason);
                return false;
            }
            BelieveManager.getConnection().sendStanza(message);
            logger.debug("[typing] sent roomId={} state={} stanzaId={}", roomId, chatState, message.getStanzaId());
            return true;
        } catch (Exception ex) {
            logger.debug("[typing] send failed roomId={} state={}", roomId, chatState, ex);
            return false;
        }
    }

    private boolean handleIncomingTypingState(Message message) {
        ExtensionElement extensionElement = message.getExtension("composing", "http://jabber.org/protocol/chatstates");
        // Returns true whenever the stanza carried a composing state, even when it is ignored for
        // a blank sender or for the current user. This tells the caller the stanza was a typing
        // notice, not a chat message.
        if (extensionElement instanceof ChatStateExtension chatStateExtension
                && chatStateExtension.getChatState() == ChatState.composing) {
            String senderId = resolveTypingSenderId(message);
            if (StringUtils.isBlank(senderId)) {
                return true;
            }
            // The user's own composing echo is dropped, compared case-insensitively on the bare
            // JID, so the indicator never shows the local user.
            if (senderId.equalsIgnoreCase(BelieveManager.getSessionManager().getStrUserBareJid())) {
                return true;
            }
            // The typing timestamp is refreshed on every notice. Entries older than 5000 ms are
            // removed by pruneExpiredTypingUsers.
            typingUsers.put(senderId, System.currentTimeMillis());
            typingUserDisplayNames.put(senderId, resolveTypingSenderDisplayName(message, senderId));
            updateTypingIndicator();
            // Restarting the 250 ms timer on each notice keeps the refresh pending while notices
            // keep arriving.
            typingIndicatorRefreshTimer.playFromStart();
            return true;
        }
        return false;
    }

    private void clearTypingStateForMessage(Message message) {
        String senderId = resolveTypingSenderId(message);
        if (StringUtils.isBlank(senderId)) {
            return;
        }
        // Display names are removed only when the sender was actually typing. This keeps the two
        // maps in step and avoids a UI refresh for senders who were not shown.
        if (typingUsers.remove(senderId) != null) {
            typingUserDisplayNames.remove(senderId);
            updateTypingIndicator();
        }
    }

    private String resolveTypingSenderId(Message message) {
        if (message == null || message.getFrom() == null) {
            return "";
        }
        try {
            RevUser revUser = ChatRevUserInfor.getRevUserInfor(message, true);
            if (revUser != null && StringUtils.isNotBlank(revUser.getFromJid())) {
                return revUser.getFromJid();
            }
        } catch (Exception ex) {
            logger.debug("[typing] resolve sender id failed roomId={} stanzaId={}", roomId, message.getStanzaId(), ex);
        }
        // Falls back to the stanza's bare JID when the user lookup fails or returns a blank JID.
        // The result is never blank once the sender is non-null.
        return message.getFrom().asBareJid().asUnescapedString();
    }

    private String resolveTypingSenderDisplayName(Message message, String senderId) {
        if (message != null && message.getFrom() != null) {
            // In group chat the resource part is used as the nickname first. The directory lookup
            // and the JID-derived fallback are tried only after it.
            Resourcepart resource = message.getFrom().getResourceOrNull();
            if (resource != null && StringUtils.isNotBlank(resource.toString())) {
                return resource.toString();
            }
        }
        String displayName = resolveDisplayName(senderId);
        if (StringUtils.isNotBlank(displayName)) {
            return displayName;
        }
        return MessageSenderResolver.extractDisplayFallback(senderId);
    }

    private void pruneExpiredTypingUsers() {
        long now = System.currentTimeMillis();
        typingUsers.entrySet().removeIf(entry -> (now - entry.getValue()) > 5000L);
        // Names are trimmed to the remaining keys so the two maps always hold the same senders.
        typingUserDisplayNames.keySet().retainAll(typingUsers.keySet());
        updateTypingIndicator();
    }

    private void updateTypingIndicator() {
        // Everything touching nodes runs on the FX thread. Off-thread callers are deferred with
        // runLater, so the maps may change again before the task runs.
        Runnable updateTask = () -> {
            if (chatSubtitle != null) {
                chatSubtitle.setText("");
                chatSubtitle.setVisible(false);
                chatSubtitle.setManaged(false);
            }
            if (typingIndicatorContainer == null) {
                return;
            }
            boolean hasTypingUsers = !typingUsers.isEmpty();
            typingIndicatorContainer.setVisible(hasTypingUsers);
            typingIndicatorContainer.setManaged(hasTypingUsers);
            refreshMessageListPadding();
            if (!hasTypingUsers) {
                if (typingDotsTimeline != null) {
                    typingDotsTimeline.stop();
                    // Resets the dots to their first frame so the next show does not start
                    // mid-animation.
                    animateTypingDots(0);
                }
                if (typingAnimationCard != null) {
                    typingAnimationCard.setVisible(false);
                    typingAnimationCard.setManaged(false);
                }
                if (typingAvatarStack != null) {
                    typingAvatarStack.getChildren().clear();
                }
                return;
            }
            refreshTypingAvatarStack();
            if (typingAnimationCard != null) {
                typingAnimationCard.setVisible(true);
                typingAnimationCard.setManaged(true);
            }
            if (typingDotsTimeline != null && typingDotsTimeline.getStatus() != Animation.Status.RUNNING) {
                typingDotsTimeline.playFromStart();
            }
        };
        if (Platform.isFxApplicationThread()) {
            updateTask.run();
        } else {
            Platform.runLater(updateTask);
        }
    }

    private void refreshMessageListPadding() {
        if (messageList == null) {
            return;
        }
        boolean hasTypingUsers = typingIndicatorContainer != null
                && typingIndicatorContainer.isVisible()
                && typingIndicatorContainer.isManaged();
        boolean historyOverlayVisible = historyLoadingContainer != null
                && historyLoadingContainer.isVisible()
                && historyLoadingContainer.isManaged();
        double topPadding = DEFAULT_MESSAGE_LIST_PADDING.getTop();
        // While the history overlay shows, top padding is at least 40 and the list is pushed down
        // by the overlay's height, so the first rows are not hidden under it.
        if (historyOverlayVisible) {
            topPadding = Math.max(topPadding, 40d);
        }
        // The bottom padding grows from 8 to 64 while someone types, so the last message stays
        // above the indicator.
        double bottomPadding = hasTypingUsers
                ? TYPING_VISIBLE_MESSAGE_LIST_PADDING.getBottom()
                : DEFAULT_MESSAGE_LIST_PADDING.getBottom();
        double listTopOffset = historyOverlayVisible ? resolveHistoryOverlayListOffset() : 0d;
        StackPane.setMargin(messageList, new Insets(listTopOffset, 0, 0, 0));
        messageList.setPadding(new Insets(
                topPadding,
                DEFAULT_MESSAGE_LIST_PADDING.getRight(),
                bottomPadding,
                DEFAULT_MESSAGE_LIST_PADDING.getLeft()));
    }

    private double resolveHistoryOverlayListOffset() {
        if (historyLoadingContainer == null) {
            return 36d;
        }
        // CSS and layout are forced first so prefHeight reflects the overlay's current content on
        // first display.
        historyLoadingContainer.applyCss();
        historyLoadingContainer.layout();
        double overlayHeight = historyLoadingContainer.prefHeight(-1);
        if (overlayHeight <= 0d || Double.isNaN(overlayHeight)) {
            overlayHeight = historyLoadingContainer.getBoundsInParent().getHeight();
        }
        if (overlayHeight <= 0d || Double.isNaN(overlayHeight)) {
            overlayHeight = 36d;
        }
        Insets overlayMargin = StackPane.getMargin(historyLoadingContainer);
        double marginTop = overlayMargin == null ? 0d : overlayMargin.getTop();
        double marginBottom = overlayMargin == null ? 0d : overlayMargin.getBottom();
        // Returns at least 36. For example, a 28-high overlay with margins 4 and 4 gives max(36,
        // 36) = 36, while a 40-high one gives 48.
        return Math.max(36d, overlayHeight + marginTop + marginBottom);
    }

    private void logLoadedMessageWindow(String stage) {
        try {
            int count = messages == null ? 0 : messages.size();
            MessageBubble first = count > 0 ? messages.get(0) : null;
            MessageBubble last = count > 0 ? messages.get(count - 1) : null;
            String firstTs = first == null ? "" : StringUtils.defaultString(first.getTimestamp());
            String lastTs = last == null ? "" : StringUtils.defaultString(last.getTimestamp());
            String firstMsgId = first == null ? "" : StringUtils.defaultString(first.getMsgId());
            String lastMsgId = last == null ? "" : StringUtils.defaultString(last.getMsgId());
            double scrollValue = verticalScrollBar == null ? -1d : verticalScrollBar.getValue();
            double scrollMax = verticalScrollBar == null ? -1d : verticalScrollBar.getMax();
            logger.info("[CHAT_WINDOW_RANGE] stage={} roomId={} loadedCount={} firstTs={} lastTs={} firstMsgId={} lastMsgId={} hasMoreMessages={} lastTimestamp={} scroll={}/{}",
                    stage, roomId, count, firstTs, lastTs, firstMsgId, lastMsgId,
                    hasMoreMessages, lastTimestamp, scrollValue, scrollMax);
        } catch (Exception ex) {
            logger.debug("logLoadedMessageWindow failed stage={} roomId={}", stage, roomId, ex);
        }
    }

    private String resolveVisibleChatTitle(String rawTitle) {
        // Direct chats keep the given title. For groups, a non-default subject gets the member
        // count appended. Otherwise only the count is shown. Any lookup error falls back to the
        // given title.
        if (!isGroup || StringUtils.isBlank(roomId)) {
            return rawTitle;
        }
        try {
            MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
            int memberCount = GroupTitleUtils.countDistinctMembers(
                    MUCItemMemberDAO.findByRoomJid(roomId));
            String subject = mucBaseInfor == null ? null : mucBaseInfor.getSubject();
            if (StringUtils.isNotBlank(subject) && !GroupTitleUtils.isDefaultGroupTitle(subject)) {
                return GroupTitleUtils.appendMemberCount(subject, memberCount);
            }
            return GroupTitleUtils.appendMemberCount("", memberCount);
        } catch (Exception ex) {
            logger.debug("resolveVisibleChatTitle failed roomId={} rawTitle={}", roomId, rawTitle, ex);
            return rawTitle;
        }
    }

    private void enableDragAndDrop(TextArea inputArea, ObservableList<MessageBubble> messages, ListView<MessageBubble> messageList) {
        inputArea.setOnDragOver(event -> {
            // Drags that start in the same text area are not accepted, and only file drags are
            // offered COPY.
            if (event.getGestureSource() != inputArea && event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });

        inputArea.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;

            if (db.hasFiles() || db.hasImage()) {
                Stage stage = (Stage) chatTitle.getScene().getWindow();
                // When sending is not allowed, the handler returns before setDropCompleted and
                // consume, so the drop is left unfinished.
                if (!ensureCanSendToCurrentRoom(stage)) {
                    return;
                }
                List<File> droppedFiles = resolveDroppedFilesForUpload(db);
                // Only a non-empty upload list counts as a completed drop. Otherwise a failure
                // notice is shown and the drop reports false.
                if (!droppedFiles.isEmpty()) {
                    success = true;
                    queueFilesForPendingSend(stage, droppedFiles);
                } else {
                    PromptBox.showNotification(stage,
                            BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                            BelieveManager.getI18nUtil().get("message.chatroom.attach.upload.failed", "拖拽圖片失敗，請稍後再試"),
                            true, 360, 90);
                }
            }

            event.setDropCompleted(success);
            event.consume();
        });
    }

    private TextFlow buildMessageContent(String content) {
        return buildMessageContent(content, null);
    }

    private TextFlow buildMessageContent(String content, String keyword) {
        TextFlow flow = new TextFlow();
        flow.setLineSpacing(2);
        // The order matters: decode, then strip markup, then normalize anchors. Anchor detection
        // and the URL scan below see the final text, which is also stored as user data.
        content = UnicodeUtils.decodeIfUnicode(content, 1);
        content = ChatChannelUtils.stripInlineMarkup(content);
        content = normalizeAnchorMarkup(content);
        flow.setUserData(content);
        if (containsHtmlAnchor(content)) {
            try {
                if (parseHtmlLinks(flow, content, keyword)) {
                    return flow;
                }
            } catch (Exception ex) {
                logger.warn("parseHtmlLinks failed, fallback to plain text", ex);
                // A partial anchor render is cleared before the plain-text path rebuilds the flow,
                // so no nodes are duplicated.
                flow.getChildren().clear();
            }
        }

        Pattern urlPattern = Pattern.compile("(https?://[^\\s\\[\\]]+)|(\\[(https?://[^\\s\\[\\]]+)\\])");
        Matcher matcher = urlPattern.matcher(content);
        int lastEnd = 0;
        while (matcher.find()) {
            if (matcher.start() > lastEnd) {
                String textBefore = content.substring(lastEnd, matcher.start());
                appendHighlightedText(flow, textBefore, keyword, "text");
            }

            String fullMatch = matcher.group(0);
            boolean inBrackets = false;
            String url;
            if (fullMatch.startsWith("[") && fullMatch.endsWith("]")) {
                url = matcher.group(3);
                inBrackets = true;
            } else {
                url = matcher.group(1);
            }
            if (url == null) {
                url = fullMatch;
            }

            String wrappedUrl = addSoftBreaks(url);

            // Only bracketed URLs ending in a common image extension, with an optional query, are
            // previewed inline. If loading fails or errors, the URL falls through to a clickable
            // link.
            if (inBrackets && url.matches("(?i)^https?://[^\\s]+\\.(png|jpg|jpeg|gif|bmp)(\\?.*)?$")) {
                try {
                    Image img = ImageFromUrl.getImageFromUrl(url);
                    if (img != null && !img.isError()) {
                        ImageView imageView = createImageView(img);
                        imageView.setOnMouseClicked(e -> {
                            showImageInNewWindow(imageView.getImage(), fullMatch);
                            e.consume();
                        });
                        imageView.setStyle("-fx-cursor: hand;");
                        StackPane imgBubble = new StackPane();
                        imgBubble.getStyleClass().add("message-image-bubble");
                        imgBubble.getChildren().add(imageView);
                        flow.getChildren().add(imgBubble);

                        lastEnd = matcher.end();
                        continue;
                    }
                } catch (Exception e) {
                    logger.debug("Failed to load image preview for URL: {}", url);
                }
            }

            Text linkNode = new Text(wrappedUrl);
            linkNode.getStyleClass().add("link-text");
            String finalUrl = url;
            linkNode.setOnMouseClicked(e -> {
                BrowserUtils.openLink(finalUrl);
                e.consume();
            });
            flow.getChildren().add(linkNode);
            lastEnd = matcher.end();
        }
        if (lastEnd < content.length()) {
            appendHighlightedText(flow, content.substring(lastEnd), keyword, "text");
        }
        return flow;
    }

    private void applyTargetHighlightVisual(Node node, boolean highlighted, boolean isSelf) {
        if (node == null) {
            return;
        }
        final String styleKey = "replyTargetOriginalStyle";
        Object originalStyle = node.getProperties().get(styleKey);
        // The node's first style is saved once in its properties, so repeated highlight toggles
        // always go back to the original and never stack borders.
        if (originalStyle == null) {
            node.getProperties().put(styleKey, node.getStyle());
            originalStyle = node.getStyle();
        }

        String baseStyle = originalStyle == null ? "" : originalStyle.toString();
        if (!highlighted) {
            node.setStyle(baseStyle);
            return;
        }

        String highlightStyle = baseStyle == null ? "" : baseStyle;
        if (baseStyle != null
                && !baseStyle.isBlank()
                && !baseStyle.trim().endsWith(";")) {
            highlightStyle += ";";
        }
        highlightStyle += "-fx-border-color: #ffe66d;"
                + "-fx-border-width: 2.5;"
                + "-fx-border-radius: 18;"
                + "-fx-background-insets: 0;"
                + "-fx-effect: dropshadow(gaussian, rgba(255,230,109,0.75), 18, 0.28, 0, 0);";
        // Other people's bubbles also get a tinted background. The user's own bubbles get only the
        // border and glow.
        if (!isSelf) {
            highlightStyle += "-fx-background-color: rgba(255, 230, 109, 0.12);-fx-background-radius: 18;";
        }
        node.setStyle(highlightStyle);
    }

    /**
     * 将文本（含表情符号）追加到TextFlow中，并高亮其中与关键字匹配的部分。
     *
     * @param flow        目标 {@link TextFlow} 容器
     * @param text        待追加的纯文本内容，可为 {@code null} 或空字符串
     * @param keyword     需要高亮的关键字，匹配时不区分大小写
     * @param messageType 消息类型，用于决定默认字体样式（如 {@code notify} 使用灰色）
     */
    private void appendHighlightedText(TextFlow flow, String text, String keyword, String messageType) {
        if (text == null || text.isEmpty()) {
            return; // 空字符串直接返回
        }
        if (keyword == null || keyword.trim().isEmpty()) {
            String style = messageType.equals("notify")
                    ? "-fx-fill: gray; -fx-font-size: 14px;"
                    : "-fx-font-size: 14px;";
            flow.getChildren().addAll(
                    EmojiRenderUtils.toEmojiNodes(
                            addSoftBreaks(text), 14, style));
            return;
        }
        String lowerText = text.toLowerCase();
        String lowerKeyword = keyword.toLowerCase().trim();
        int fromIndex = 0;
        String style = messageType.equals("notify")
                ? "-fx-fill: gray; -fx-font-size: 14px;"
                : "-fx-font-size: 14px;";

        int matchIndex;
        // Search runs on lower-cased copies but slices the original text, so highlighted parts
        // keep their casing. Indices line up only while lower-casing keeps the length; for
        // example, "Hello" with keyword "LL" gives a match at 2, sliced as "ll" from the original.
        // The keyword is trimmed, so " ll " matches the same way.
        while ((matchIndex = lowerText.indexOf(lowerKeyword, fromIndex)) >= 0) {
            if (matchIndex > fromIndex) {
                flow.getChildren().addAll(
                        EmojiRenderUtils.toEmojiNodes(
                                addSoftBreaks(text.substring(fromIndex, matchIndex)), 14, style));
            }
            Label hitText = new Label(text.substring(matchIndex, matchIndex + lowerKeyword.length()));
            hitText.setStyle("-fx-background-color: #ffe66d;" +
                    "    -fx-background-radius: 10;" +
                    "    -fx-padding: 6 10 6 10;");
            flow.getChildren().add(hitText);
            // Moving past the whole hit makes matches non-overlapping: "aaa" with keyword "aa"
            // highlights only the first two characters, and the trailing "a" is added as plain
            // text.
            fromIndex = matchIndex + lowerKeyword.length();
        }
        if (fromIndex < text.length()) {
            flow.getChildren().addAll(
                    EmojiRenderUtils.toEmojiNodes(
                            addSoftBreaks(text.substring(fromIndex)), 14, style));
        }
    }
}
