package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.PendingOutgoingMessage;
import com.zentaria.f914.models.UploadFileInfor;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.PromptBox;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class ChatRoomController implements ChatRoomHandler{
	public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);
    @FXML private BorderPane rootPane;
    @FXML
    private ListView<MessageBubble> messageList;
    @FXML
    private TextArea inputArea;
    @FXML
    private Button menuButton;
    @FXML
    private ImageView callPhone;
    private boolean darkMode = false;

    private final ObservableList<MessageBubble> messages = FXCollections.observableArrayList();
    private HBox newMsgBadge;
    private boolean windowsSpriteComposerEnabled = false;
    private boolean windowsSpriteComposerLastMaskState = false;
    private boolean historyLoadInFlight = false;
    private HistoryAnchorSnapshot pendingHistoryAnchor;
    /** 正在输入的用户 */
    private final Map<String, Long> typingUsers = new LinkedHashMap<>();
    /** 正在输入用户的显示名 */
    private final Map<String, String> typingUserDisplayNames = new LinkedHashMap<>();
    /** 延迟刷新 typing 指示器文字的计时器 */
    private final PauseTransition typingIndicatorRefreshTimer = new PauseTransition(Duration.millis(250));
    private static final class HistoryAnchorSnapshot {
        private final int topVisibleIndex;

        private HistoryAnchorSnapshot(int topVisibleIndex) {
            this.topVisibleIndex = topVisibleIndex;
        }
    }

    /**
     * Setting the title refreshes the displayed header at once.
     */
    public void setTitle(String title) {
        this.title = title;
        refreshDisplayedTitle();
    }
    public void switchStyle() {
        boolean isLight= "light".equals(BelieveManager.getSessionManager().getStyleMode()) ;
        callPhone.setImage(createHeaderCallIcon(isLight));
        callPhone.setFitWidth(18);
        callPhone.setFitHeight(18);
        callPhone.setCursor(Cursor.HAND);
        refreshChannelHomeIconGraphic(!isLight);
    }

    /**
     * The icon is rendered to an image on a transparent fill, scaled to 78%, grey in the light
     * theme and white otherwise.
     */
    private Image createHeaderCallIcon(boolean isLightTheme) {
        SVGPath icon = new SVGPath();
        icon.setContent("M4.075,7.118C3.956,7.91 3.981,8.717 4.148,9.5C4.178,9.657 4.216,9.814 4.258,9.97C4.485,10.8 4.814,11.599 5.236,12.349C5.987,13.675 6.921,14.889 8.011,15.955L8.026,15.971L8.042,15.986C9.108,17.076 10.322,18.01 11.648,18.761C12.398,19.183 13.197,19.512 14.027,19.739C14.182,19.781 14.34,19.818 14.497,19.849C15.281,20.016 16.088,20.041 16.881,19.922C17.808,19.815 18.659,19.361 19.264,18.651C19.657,18.084 19.91,17.432 20,16.748C20.006,16.518 19.978,15.948 19.613,15.742C18.963,15.384 16.482,13.902 16.462,13.892C15.589,13.485 14.971,14.3 14.472,14.958C14.367,15.104 14.253,15.243 14.13,15.375C14.026,15.491 13.899,15.584 13.757,15.649C13.714,15.666 13.667,15.674 13.621,15.672C13.575,15.669 13.529,15.657 13.488,15.635C12.413,15.057 11.42,14.339 10.533,13.5L10.517,13.485L10.5,13.467C9.662,12.581 8.944,11.587 8.366,10.513C8.344,10.472 8.332,10.427 8.329,10.38C8.327,10.334 8.335,10.287 8.352,10.244C8.417,10.102 8.51,9.975 8.626,9.871C8.758,9.748 8.897,9.634 9.043,9.529C9.701,9.029 10.516,8.411 10.109,7.539C10.099,7.519 8.616,5.039 8.259,4.388C8.057,4.022 7.482,4 7.252,4C6.567,4.09 5.914,4.342 5.346,4.735C4.636,5.34 4.182,6.191 4.075,7.118Z");
        icon.setFill(isLightTheme ? Color.web("#6B7280") : Color.web("#FFFFFF"));
        icon.setScaleX(0.78);
        icon.setScaleY(0.78);
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        return icon.snapshot(params, null);
    }

    private void applyChatTheme(String newTheme) {
        // Theme changes may arrive from any thread, but the stylesheet, style and icon updates
        // touch live nodes, so they run on the FX application thread, directly when already on it.
        Runnable applyTask = () -> {
            // 未传主题时默认采用浅色主题
            String resolvedTheme = (newTheme == null || newTheme.isBlank()) ? "light" : newTheme;
            // Any value other than "dark", in any letter case, gives the light styling.
            darkMode = "dark".equalsIgnoreCase(resolvedTheme);
            applyChatRoomStylesheet(darkMode);
            applyComposerThemeStyle(darkMode);
            // switchStyle reads the theme from the session manager rather than from newTheme, so
            // the header icons follow the session setting.
            switchStyle();
            refreshComposerSendIcon();
            refreshGroupAnnouncementExpandIcon();
            refreshBadgeTheme(darkMode);
            // 刷新 ListView 以应用 CSS 样式变化
            if (messageList != null) {
                messageList.refresh();
            }
        };
        if (Platform.isFxApplicationThread()) {
            applyTask.run();
        } else {
            Platform.runLater(applyTask);
        }
    }

    private void applyComposerThemeStyle(boolean useDarkTheme) {
        applyComposerInputAreaStyle(useDarkTheme);
        requestWindowsSpriteComposerOverlayRefresh();

        // 给 inputArea 的直接父容器设置样式，用于边框和圆角
        if (inputArea != null && inputArea.getParent() instanceof Region shell) {
            if (useDarkTheme) {
                // 暗色主题下给父容器设置背景、圆角和边框
                shell.setStyle("-fx-background-color: #2a2f36;" +
                               "-fx-background-radius: 10;" +
                               "-fx-border-color: rgba(255,255,255,0.12);" +
                               "-fx-border-width: 1;" +
                               "-fx-border-radius: 10;");
            } else {
                shell.setStyle("");
            }
            // 强制更新 CSS 应用
            shell.applyCss();
            shell.layout();
        }
    }

    /**
     * Makes the typed text and its selection highlight transparent while keeping the caret visible
     * and coloured for the theme. Any base style is kept and these rules are appended after it, so
     * they override its text fill.
     */
    private String applyWindowsSpriteMaskStyle(String baseStyle) {
        if (!shouldMaskNativeInputText()) {
            return baseStyle;
        }
        String caretStyle = darkMode
                ? "-fx-caret-color: rgba(255,255,255,0.95);"
                : "-fx-caret-color: #1f2937;";
        return StringUtils.defaultString(baseStyle)
                + "-fx-text-fill: transparent;"
                + "-fx-highlight-text-fill: transparent;"
                + "-fx-display-caret: true;"
                + caretStyle;
    }

    private String buildComposerInputAreaBaseStyle(boolean useDarkTheme) {
        if (!useDarkTheme) {
            return "";
        }
        return "-fx-control-inner-background: #2a2f36;"
                + "-fx-background-color: #2a2f36;"
                + "-fx-text-fill: rgba(255,255,255,0.9);"
                + "-fx-prompt-text-fill: rgba(255,255,255,0.42);"
                + "-fx-highlight-fill: rgba(118,173,255,0.35);"
                + "-fx-highlight-text-fill: white;"
                + "-fx-background-insets: 0;"
                + "-fx-background-radius: 10;"
                + "-fx-border-color: transparent;"
                + "-fx-focus-color: transparent;"
                + "-fx-faint-focus-color: transparent;";
    }

    private void applyComposerInputAreaStyle(boolean useDarkTheme) {
        if (inputArea == null) {
            return;
        }
        String baseStyle = buildComposerInputAreaBaseStyle(useDarkTheme);
        inputArea.setStyle(applyWindowsSpriteMaskStyle(baseStyle));
        inputArea.applyCss();
        inputArea.layout();
        // Remembers whether the masked style was applied, so a later refresh can tell whether the
        // mask state has changed since.
        windowsSpriteComposerLastMaskState = shouldMaskNativeInputText();
    }

    /**
     * The native text is hidden only on Windows with the sprite composer enabled and only while
     * the input holds text; an empty or null text keeps the prompt visible.
     */
    private boolean shouldMaskNativeInputText() {
        return windowsSpriteComposerEnabled
                && BelieveConfig.isWindows()
                && inputArea != null
                && StringUtils.isNotEmpty(inputArea.getText());
    }

    private void applyChatRoomStylesheet(boolean useDarkTheme) {
        if (rootPane == null) {
            return;
        }
        // Both theme sheets are removed before one is added, so switching repeatedly never leaves
        // the light and dark sheets stacked.
        rootPane.getStylesheets().removeIf(css -> css != null
                && (css.contains("/messages/light-theme.css") || css.contains("/messages/dark-theme.css")));
        // A missing theme resource fails at once with a NullPointerException instead of silently
        // adding no stylesheet.
        String cssPath = Objects.requireNonNull(getClass().getResource(
                useDarkTheme ? "/messages/dark-theme.css" : "/messages/light-theme.css"
        )).toExternalForm();
        if (!rootPane.getStylesheets().contains(cssPath)) {
            rootPane.getStylesheets().add(cssPath);
        }
    }

    /** 根据当前主题重新应用 badge 的蓝色样式（通过事件处理器实现 hover 效果） */
    private void refreshBadgeTheme(boolean isDark) {
        // Does nothing until the badge has been created. The mouse handlers are replaced on every
        // call, so hover always swaps between the current theme's two styles.
        if (newMsgBadge == null) return;
        Label arrowLabel = null;
        // Only a Label in the first child slot is treated as the arrow; any other layout leaves
        // the arrow unstyled.
        if (!newMsgBadge.getChildren().isEmpty() && newMsgBadge.getChildren().get(0) instanceof Label) {
            arrowLabel = (Label) newMsgBadge.getChildren().get(0);
        }
        String normalStyle = isDark
            ? "-fx-background-color: #2c3380; -fx-background-radius: 18; -fx-background-insets: 0;" +
              "-fx-border-color: rgba(255,255,255,0.18); -fx-border-width: 1; -fx-border-radius: 18;" +
              "-fx-padding: 8; -fx-cursor: hand;" +
              "-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.65), 16, 0.3, 0, 3);"
            : "-fx-background-color: #4752E3; -fx-background-radius: 18; -fx-background-insets: 0;" +
              "-fx-padding: 8; -fx-cursor: hand;" +
              "-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.40), 10, 0, 0, 3);";
        String hoverStyle = isDark
            ? "-fx-background-color: #3b44c0; -fx-background-radius: 18; -fx-background-insets: 0;" +
              "-fx-border-color: rgba(255,255,255,0.30); -fx-border-width: 1; -fx-border-radius: 18;" +
              "-fx-padding: 8; -fx-cursor: hand;" +
              "-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.88), 22, 0.4, 0, 4);"
            : "-fx-background-color: #3b42c8; -fx-background-radius: 18; -fx-background-insets: 0;" +
              "-fx-padding: 8; -fx-cursor: hand;" +
              "-fx-effect: dropshadow(gaussian, rgba(59,66,200,0.55), 16, 0.2, 0, 4);";
        newMsgBadge.setStyle(normalStyle);
        newMsgBadge.setOnMouseEntered(e -> newMsgBadge.setStyle(hoverStyle));
        newMsgBadge.setOnMouseExited(e -> newMsgBadge.setStyle(normalStyle));
        if (arrowLabel != null) {
            arrowLabel.setStyle(isDark
                ? "-fx-text-fill: #ffffff; -fx-font-size: 18px; -fx-font-weight: bold;"
                : "-fx-text-fill: #ffffff; -fx-font-size: 18px; -fx-font-weight: bold;");
        }
    }

    public boolean isGroup() {
        return isGroup;
    }

    /**
     * Changing the group flag re-derives the removed state and button visibility, since both
     * depend on it.
     */
    public void setGroup(boolean group) {
        isGroup = group;
        refreshRoomPermissionState();
        updateRoomPermissionUI();
        refreshDisplayedTitle();
    }

    public boolean isCurChat() {
        return isCurChat;
    }

    /**
     * Leaving the chat clears every typing entry and stops the pending refresh, so the indicator
     * shows no stale names when the chat is reopened.
     */
    public void setCurChat(boolean curChat) {
        isCurChat = curChat;
        if (!curChat) {
            // 切走聊天窗口后，清空正在输入指示器
            typingUsers.clear();
            typingUserDisplayNames.clear();
            typingIndicatorRefreshTimer.stop();
            updateTypingIndicator();
        }
    }
    private String title;
    private boolean isGroup;
    private boolean isCurChat;
    private String roomId;
    private long lastTriggerTime = 0;
    private long lastTimestamp;
    private StackPane rightPane;
    /** 是否还有更旧的历史消息可加载 */
    private boolean hasMoreMessages = true;
    /** 当前用户是否已被移出群组；为 true 时隐藏群设置按钮。 */
    private boolean removedFromGroup = false;

    private int pendingAutoRetryAttempt = 0;

    private MessageBubble pendingReplyTarget;
    private final List<PendingAttachmentItem> pendingAttachments = new ArrayList<>();
    private int pendingUploadInFlight = 0;
    private boolean multiSelectMode = false;
    private final Set<String> selectedMsgIds = new LinkedHashSet<>();
    private long lastUnsupportedMultiSelectNoticeAt = 0L;

    private static final class PendingAttachmentItem {
        private UploadFileInfor uploadFileInfor;
        private final String attachmentType;
        private final String displayName;
        private final String displaySize;
        private final File sourceFile;
        private String previewBase64;
        private Image previewImage;
        private boolean pdfWatermarkEnabled;
        private boolean uploading;
        private int uploadBatchIndex = -1;
        private ChatImgAtt.UploadBatchHandle uploadBatchHandle;

        private PendingAttachmentItem(UploadFileInfor uploadFileInfor,
                                      String attachmentType,
                                      String displayName,
                                      String displaySize,
                                      File sourceFile,
                                      String previewBase64,
                                      Image previewImage,
                                      boolean pdfWatermarkEnabled,
                                      boolean uploading) {
            this.uploadFileInfor = uploadFileInfor;
            this.attachmentType = attachmentType;
            this.displayName = displayName;
            this.displaySize = displaySize;
            this.sourceFile = sourceFile;
            this.previewBase64 = previewBase64;
            this.previewImage = previewImage;
            this.pdfWatermarkEnabled = pdfWatermarkEnabled;
            this.uploading = uploading;
        }
    }

    /**
     * At most nine pending attachments, which matches the three columns by three rows of the
     * preview grid.
     */
    private static final int MAX_PENDING_ATTACHMENTS = 9;

    private static final int PENDING_ATTACHMENT_COLUMNS = 3;

    private static final int PENDING_ATTACHMENT_MAX_ROWS = 3;

    private static final double PENDING_ATTACHMENT_CARD_HEIGHT = 64;

    private static final long NO_MORE_HISTORY_HINT_DEBOUNCE_MS = 1200L;

    /**
     * The no-more-history hint stays visible for the same 1200 ms that debounces repeated hints.
     */
    private static final Duration HISTORY_NO_MORE_HINT_DURATION = Duration.millis(NO_MORE_HISTORY_HINT_DEBOUNCE_MS);

    private long lastNoMoreHistoryHintAt = 0L;

    private PauseTransition historyNoMoreHintHideTimer;

    private boolean historyTopPaginationArmed = false;

    private FriendsListDialog friendsDialog;
    private AtMentionHandler atMentionHandler;
    public void setHasMoreMessages(boolean hasMoreMessages) {
        this.hasMoreMessages = hasMoreMessages;
    }

    public int getMessageCount() {
        return messages.size();
    }

    /**
     * Starts a history page load only when none is in flight and more history is known to exist. A
     * true result obliges the caller to end the load with completeHistoryPaginationLoad or
     * failHistoryPaginationLoad, or every later load is refused.
     */
    public boolean beginHistoryPaginationLoad() {
        if (historyLoadInFlight || !hasMoreMessages) {
            return false;
        }
        historyLoadInFlight = true;
        pendingHistoryAnchor = captureHistoryAnchorSnapshot();
        return true;
    }

    /**
     * The anchor is only restored when rows were actually prepended. The finally block clears the
     * in-flight flag even if the restore or the logging throws, so pagination is never left
     * locked.
     */
    public void completeHistoryPaginationLoad(int prependedCount) {
        try {
            if (prependedCount > 0 && pendingHistoryAnchor != null) {
                restoreHistoryAnchorSnapshot(pendingHistoryAnchor, prependedCount);
            }
            logLoadedMessageWindow("history_pagination.complete.prepended=" + prependedCount);
        } finally {
            pendingHistoryAnchor = null;
            historyLoadInFlight = false;
        }
    }

    /**
     * Drops the saved anchor without scrolling so the next top-of-list trigger can start a new
     * load.
     */
    public void failHistoryPaginationLoad() {
        pendingHistoryAnchor = null;
        historyLoadInFlight = false;
    }

    /**
     * Records the index of the topmost visible row before older history is prepended, so the same
     * message can be kept on screen once the rows above it grow. Returns null when the list is
     * missing or empty, and then no restore is attempted.
     */
    private HistoryAnchorSnapshot captureHistoryAnchorSnapshot() {
        if (messageList == null || messageList.getItems() == null || messageList.getItems().isEmpty()) {
            return null;
        }
        Bounds listLocalBounds = messageList.localToScene(messageList.getBoundsInLocal());
        if (listLocalBounds == null) {
            return null;
        }
        int topVisibleIndex = -1;
        double nearestTop = Double.MAX_VALUE;
        // 找出列表可见区域内最靠上的非空单元格
        for (Node node : messageList.lookupAll(".list-cell")) {
            if (!(node instanceof ListCell<?>)) continue;
            ListCell<?> cell = (ListCell<?>) node;
            if (cell.isEmpty()) continue;
            Bounds cellBounds = cell.localToScene(cell.getBoundsInLocal());
            if (cellBounds == null) continue;
            // Cells that end above the list's top edge are scrolled out of view and are skipped,
            // so the anchor is the first row the user can actually see.
            if (cellBounds.getMaxY() <= listLocalBounds.getMinY()) {
                continue;
            }
            if (cellBounds.getMinY() < nearestTop) {
                nearestTop = cellBounds.getMinY();
                topVisibleIndex = cell.getIndex();
            }
        }
        // If no laid-out cell qualified, the last item is used as the anchor; the list is known to
        // be non-empty here, and the Math.max guard keeps the index at 0 or more.
        if (topVisibleIndex < 0) {
            topVisibleIndex = Math.max(0, messageList.getItems().size() - 1);
        }
        return new HistoryAnchorSnapshot(topVisibleIndex);
    }

    private void restoreHistoryAnchorSnapshot(HistoryAnchorSnapshot snapshot, int prependedCount) {
        if (snapshot == null || messageList == null || messageList.getItems() == null || messageList.getItems().isEmpty()) {
            return;
        }
        // The target is clamped to the current list: with a snapshot index of 4 and 20 prepended
        // rows it scrolls to 24, but never past the last item or below 0.
        int targetIndex = Math.min(Math.max(snapshot.topVisibleIndex + prependedCount, 0), messageList.getItems().size() - 1);
        // The scroll is repeated on three successive pulses because a single scrollTo right after
        // a prepend can land before the new cells are laid out and sized.
        Runnable scrollTask = new Runnable() {
            private int remaining = 3;

            @Override
            public void run() {
                messageList.scrollTo(targetIndex);
                remaining--;
                if (remaining > 0) {
                    Platform.runLater(this);
                }
            }
        };
        Platform.runLater(scrollTask);
    }

    public void setRightPane(StackPane rightPane){
        this.rightPane = rightPane;
    }

    public void markRemovedFromGroup() {
        setRemovedFromGroup(true);
    }

    /**
     * The flag is set at once, but the buttons are updated on a later FX pulse, so this may be
     * called from any thread.
     */
    private void setRemovedFromGroup(boolean removedFromGroup) {
        this.removedFromGroup = removedFromGroup;
        Platform.runLater(this::updateRoomPermissionUI);
    }

    /**
     * The menu is shown for rooms whose ids do not start with "public_", or for channel rooms, and
     * is hidden for a group the user was removed from. Calling is offered only for one-to-one,
     * non-public rooms when the SIP feature is enabled.
     */
    private void updateRoomPermissionUI() {
        boolean hasConversation = roomId != null;
        boolean isPublicRoom = hasConversation && roomId.startsWith("public_");
        boolean allowChannelEntry = hasConversation && (isChannelRoom() || !isPublicRoom);
        boolean canOpenGroupInfo = hasConversation && allowChannelEntry && (!isGroup || !removedFromGroup);
        if (menuButton != null) {
            menuButton.setVisible(canOpenGroupInfo);
            menuButton.setManaged(canOpenGroupInfo);
        }
        if (callPhone != null) {
            boolean canCall = hasConversation
                    && !isPublicRoom
                    && !isGroup
                    && BelieveManager.isSipFeatureEnabled();
            callPhone.setVisible(canCall);
            callPhone.setManaged(canCall);
        }
    }

    private void refreshRoomPermissionState() {
        boolean currentRemoved = false;
        try {
            if (isGroup && roomId != null && roomId.contains("@conference")) {
                ChatChannel channel = ChatChannelDAO.findById(roomId);
                if (channel != null) {
                    currentRemoved = ChatChannelUtils.shouldMarkAsRemoved(channel);
                } else {
                    currentRemoved = MUCItemMemberDAO.findByRoomAndJid(
                            roomId,
                            BelieveManager.getSessionManager().getStrUserBareJid()
                    ).isEmpty();
                }
            }
        } catch (Exception ex) {
            logger.warn("refreshRoomPermissionState failed roomId={}", roomId, ex);
        }
        setRemovedFromGroup(currentRemoved);
    }

    /**
     * Permission is re-read before every send, so a removal that happened after the room was
     * opened still blocks the send. Only then does the generic ChatBelieve check run.
     */
    private boolean ensureCanSendToCurrentRoom(Stage currentStage) {
        refreshRoomPermissionState();
        if (removedFromGroup) {
            logSendTrace("permission.blocked", "reason=removed_from_group");
            PromptBox.showNotification(
                    currentStage,
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgRemovedFromGroup"),
                    true,
                    360,
                    80
            );
            return false;
        }
        boolean allowed = ChatBelieve.allowSendMsg(currentStage, roomId);
        logSendTrace("permission.checked", "allowed={} isGroup={} removedFromGroup={}",
                allowed, isGroup(), removedFromGroup);
        return allowed;
    }

    /**
     * Same removal check as for sending. A contact whose org-friends entry is "-1" is also
     * refused. roomId must be non-null here, since it is lower-cased for the lookup.
     */
    private boolean ensureCanQueueTextToCurrentRoom(Stage currentStage) {
        refreshRoomPermissionState();
        if (removedFromGroup) {
            logSendTrace("permission.blocked", "reason=removed_from_group");
            PromptBox.showNotification(
                    currentStage,
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgRemovedFromGroup"),
                    true,
                    360,
                    80
            );
            return false;
        }
        if (BelieveManager.getSessionManager().getOrgFriends().get(roomId.toLowerCase()) != null
                && BelieveManager.getSessionManager().getOrgFriends().get(roomId.toLowerCase()).equals("-1")) {
            PromptBox.showNotification(
                    currentStage,
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgLev"),
                    true,
                    330,
                    80
            );
            return false;
        }
        return true;
    }

    private record OutgoingTextDraft(
            Message message,
            MessageBubble bubble,
            MessageBubble replyTargetSnapshot,
            PendingOutgoingMessage pendingRecord
    ) {
    }

    /**
     * One-to-one rooms always pass. For groups, membership is re-read first so a stale flag
     * neither hides nor wrongly allows the settings.
     */
    private boolean ensureCanOpenGroupSetting(Stage currentStage) {
        if (!isGroup) {
            return true;
        }
        refreshRoomPermissionState();
        if (!removedFromGroup) {
            return true;
        }
        PromptBox.showNotification(
                currentStage,
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgRemovedFromGroup"),
                true,
                360,
                80
        );
        return false;
    }


}
