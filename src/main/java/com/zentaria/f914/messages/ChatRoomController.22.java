package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatOffline;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.chat.ChatRevChat;
import com.zentaria.f914.chat.ChatRevGroup;
import com.zentaria.f914.chat.ChatRevUserInfor;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.RevUser;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.MessageOwnershipResolver;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler{
    public final static Logger logger = LoggerFactory.getLogger(ChatRoomController.class);
    @FXML private BorderPane rootPane;
    @FXML private ListView<MessageBubble> messageList;
    @FXML private TextArea inputArea;
    @FXML private Button inputModeMenuToggleButton;
    @FXML private ImageView searchIcon;
    @FXML private VBox channelTabMenuContainer;
    @FXML private VBox inputAreaContainer;
    @FXML private Button menuModeButton;
    @FXML private Button keyboardModeButton;
    @FXML private HBox bottomModeBar;
    private boolean channelInputMode = false;
    private boolean channelMenuAvailable = false;
    private ChannelTabMenuSupport tabMenuSupport;
    private Node chatRoomTopView;
    private Node chatRoomView;
    private Node chatRoomBottomView;
    private String highlightedMsgId;
    private String highlightedKeyWord;
    private final com.zentaria.f914.util.ThemeEventBus.ThemeListener chatThemeListener = this::applyChatTheme;
    private final LanguageSettingsEventBus.LanguageListener languageChangeListener = this::onLanguageChanged;
    private final ObservableList<MessageBubble> messages = FXCollections.observableArrayList();
    private List<MessageBubble> batchBuffer = null;
    private javafx.scene.control.ContextMenu emojiPickerMenu;
    private javafx.scene.layout.VBox emojiPickerRecentSection;
    private javafx.scene.control.Label emojiPickerRecentLabel;
    private javafx.scene.control.Label emojiPickerAllLabel;
    private javafx.scene.layout.FlowPane emojiPickerRecentPane;
    private javafx.scene.layout.FlowPane emojiPickerAllPane;
    private javafx.scene.control.ScrollPane emojiPickerScrollPane;
    private final java.util.Map<String, javafx.scene.control.Button> emojiPickerCategoryButtons = new java.util.LinkedHashMap<String, javafx.scene.control.Button>();
    private String emojiPickerActiveCategory = "all";
    private final java.util.List<String> emojiRecentItems = new java.util.ArrayList<String>();
    private boolean emojiRecentLoaded = false;
    private boolean windowsSpriteComposerEnabled = false;
    private final javafx.event.EventHandler<javafx.scene.input.KeyEvent> multiSelectEscapeHandler = this::handleMultiSelectEscape;
    private boolean historyLoadInFlight = false;
    private boolean restoringDbHistory = false;
    private HistoryAnchorSnapshot pendingHistoryAnchor;
    private boolean messageLayoutRefreshPending = false;
    private int pendingMessageLayoutFingerprint = Integer.MIN_VALUE;
    private final javafx.animation.PauseTransition messageLayoutRefreshPause = createMessageLayoutRefreshPause();
    private java.lang.Runnable activeAudioStopAction;
    private String activeAudioPlaybackKey;
    private final Map<String, Long> typingUsers = new LinkedHashMap<String, Long>();
    private final Map<String, String> typingUserDisplayNames = new LinkedHashMap<String, String>();
    private final javafx.animation.PauseTransition typingIndicatorRefreshTimer = new javafx.animation.PauseTransition(
            javafx.util.Duration.millis(250));

    private boolean isGroup;
    private boolean isCurChat;
    private String roomId;
    private long lastTimestamp;
    private final List<PendingAttachmentItem> pendingAttachments = new ArrayList<PendingAttachmentItem>();
    private boolean multiSelectMode = false;
    private final Set<String> selectedMsgIds = new LinkedHashSet<String>();
    private AtMentionHandler atMentionHandler;
    private long safeParseLong(String value) {
        String digits = StringUtils.defaultString(value).replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    private String extractFileName(String pathOrUrl) {
        String normalized = StringUtils.defaultString(pathOrUrl).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 && slash + 1 < normalized.length() ? normalized.substring(slash + 1) : normalized;
    }

    @Override
    public void onMessageReceived(Message packet) {
        // Runs on the JavaFX thread because the handlers below touch UI state and the message
        // list; the caller may be a network thread. Any exception inside is caught below, so a bad
        // packet never escapes to the FX thread.
        Platform.runLater(() -> {
            try {
                // A typing-state packet is consumed here and stops processing, so it never reaches
                // the channel routing or unread handling.
                if (handleIncomingTypingState(packet)) {
                    return;
                }
                RevUser revUser = ChatRevUserInfor.getRevUserInfor(packet);
                boolean isSentByMe = false;

                BareJid bareJID = packet.getFrom().asBareJid();
                logger.debug("[REPLY_TRACE] stage=room_received roomId={} incomingBareJid={} msgType={} stanzaId={} isCurChat={}",
                        roomId, bareJID.asUnescapedString(), packet.getType(), packet.getStanzaId(), isCurChat);

                ChatChannel chatChannel = null;

                // Group detection comes first because a group packet may also carry type chat or
                // normal; checking type first would send group traffic down the one-to-one path.
                // Packets matching neither branch leave chatChannel null, and refreshList then
                // only logs.
                if (ChatBelieve.shouldTreatAsGroupConversation(packet)){
                    isSentByMe = MessageOwnershipResolver.isSelfMessage(
                            packet,
                            revUser,
                            BelieveManager.getSessionManager().getStrUserBareJid()
                    );
                    chatChannel = ChatRevGroup.revGroupMsg(this, packet, revUser, true);
                    isGroup = true;
                }else if(Message.Type.chat==packet.getType()||Message.Type.normal==packet.getType()){
                    isSentByMe = MessageOwnershipResolver.isSelfMessage(
                            packet,
                            revUser,
                            BelieveManager.getSessionManager().getStrUserBareJid()
                    );
                    // The sender fields are rewritten before routing, so the public_ prefix check
                    // and the receivers below see the adjusted packet.
                    ChatRevUserInfor.transFromToMsg(packet,revUser);
                    // Bare JIDs starting with public_ are channel senders; the same prefix rule is
                    // used by setRoomId to decide channel mode.
                    if (bareJID.asUnescapedString().startsWith("public_")){
                        // public channel message
                        chatChannel = ChatRevChannel.revChannel(this,packet,revUser,true);
                    }else{
                        chatChannel = ChatRevChat.revMsg(this,packet,revUser,isSentByMe,true);
                    }
                    isGroup = false;
                }
                // Typing state is cleared even when no channel was resolved, so a sender's
                // indicator does not linger after their message arrives.
                clearTypingStateForMessage(packet);

                refreshList(chatChannel, packet, revUser, isSentByMe);
            }catch (Exception e){
                logger.error("[ROOM_RECEIVE_FAILOVER] roomId={} stanzaId={} type={} from={} cause={}",
                        roomId,
                        packet == null ? null : packet.getStanzaId(),
                        packet == null ? null : packet.getType(),
                        packet == null ? null : packet.getFrom(),
                        e.getMessage(),
                        e);
                // Hand the message over to offline processing instead of rethrowing
                Message fallbackPacket = packet;
                new Thread(() -> ChatOffline.offlineProcessing(fallbackPacket, false, false), "room-recv-fallback").start();
            }
        });
    }

    /**
     * A null chatChannel means the packet was not routed to a conversation; nothing is updated or
     * alerted in that case.
     */
    private void refreshList(ChatChannel chatChannel, Message packet, RevUser revUser, boolean isSentByMe) {
        if (chatChannel == null) {
            logger.debug("[REPLY_TRACE] stage=refresh_list chatChannel=null roomId={} msgType={} stanzaId={} isCurChat={}",
                    roomId, packet.getType(), packet.getStanzaId(), isCurChat);
            return;
        }
        logger.debug("[REPLY_TRACE] stage=refresh_list chatChannel=ok roomId={} chatType={} unread={} stanzaId={} isCurChat={} isSentByMe={}",
                chatChannel.getId(), chatChannel.getChatType(), chatChannel.getUnreadCount(),
                packet.getStanzaId(), isCurChat, isSentByMe);

        ChatBelieve.updateChannelUI(chatChannel, isSentByMe,isCurChat);

        // Only the open conversation sends a reply and reorders the list; other conversations just
        // raise the new-message alert.
        if (isCurChat) {
            ChatRoomListController chatRoomListController = (ChatRoomListController) BelieveManager.getChatManager().getChatList();
            // Channels are pinned at list position 1 and other chats at position 0.
            if (chatChannel.getChatType().equals("channel")) {
                chatRoomListController.setListViewFirst(1);
            } else {
                chatRoomListController.setListViewFirst(0);
            }

            // Even for the open chat, an alert is raised when the window has lost focus, since the
            // user cannot see the message.
            if (BelieveManager.getSessionManager().isLostFocus()) {
                ChatOffline.newMsgWinAlter(chatChannel, revUser, isSentByMe);
            }
            // Replies are sent only for messages from others; answering our own echoed message is
            // skipped.
            if (!isSentByMe) {
                logger.debug("[REPLY_TRACE] stage=refresh_list action=send_reply roomId={} chatType={} stanzaId={} mode=room_lookup",
                        chatChannel.getId(), chatChannel.getChatType(), packet.getStanzaId());
                // The id is captured before the thread starts so the background call does not read
                // chatChannel from another thread.
                final String currentRoomId = chatChannel.getId();

                // Send the reply on a background daemon thread
                Thread replyThread = new Thread(() -> {
                    BelieveAPI.sendReply(currentRoomId);
                }, "chatroom-send-reply-" + currentRoomId.hashCode());
                replyThread.setDaemon(true);
                replyThread.start();
            } else {
                logger.debug("[REPLY_TRACE] stage=refresh_list action=skip_reply_self_message roomId={} chatType={} stanzaId={}",
                        chatChannel.getId(), chatChannel.getChatType(), packet.getStanzaId());
            }
        } else {
            logger.debug("[REPLY_TRACE] stage=refresh_list action=no_reply_not_cur roomId={} chatType={} stanzaId={}",
                    chatChannel.getId(), chatChannel.getChatType(), packet.getStanzaId());
            ChatOffline.newMsgWinAlter(chatChannel, revUser, isSentByMe);
        }

    }
    /**
     * The mention handler is rebuilt for each room because it is bound to the room id. Permission
     * state is refreshed before its UI, and channel detection follows, since later visibility
     * depends on both.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
        atMentionHandler = new AtMentionHandler(inputArea, roomId);
        atMentionHandler.initialize();
        refreshRoomPermissionState();
        updateRoomPermissionUI();

        logger.info("[BelieveTrace][ChannelTabMenu][setRoomId] DIAGNOSTIC - roomId={}, startsWithPublic={}, tabMenuSupport={}",
                roomId, roomId != null ? roomId.startsWith("public_") : "roomId-null", tabMenuSupport != null);

        boolean isChannel = isChannelRoom();

        // Hide search icon for channel rooms
        if (searchIcon != null) {
            searchIcon.setVisible(!isChannel);
            searchIcon.setManaged(!isChannel);
        }

        // Channel rooms start with the menu unavailable and keyboard mode off; the mode bar stays
        // hidden until a menu is known to exist.
        if (isChannel) {
            if (channelTabMenuContainer != null) {
                channelTabMenuContainer.setVisible(true);
                channelTabMenuContainer.setManaged(true);
            }
            channelMenuAvailable = false;
            channelInputMode = false;
            applyChannelModeVisibility();
            if (bottomModeBar != null) {
                bottomModeBar.setVisible(false);
                bottomModeBar.setManaged(false);
            }
        } else {
            // Non-channel rooms always show the plain input area and hide every channel-only
            // control.
            channelMenuAvailable = false;
            if (channelTabMenuContainer != null) {
                channelTabMenuContainer.setVisible(false);
                channelTabMenuContainer.setManaged(false);
            }
            if (inputAreaContainer != null) {
                inputAreaContainer.setVisible(true);
                inputAreaContainer.setManaged(true);
            }
            if (bottomModeBar != null) {
                bottomModeBar.setVisible(false);
                bottomModeBar.setManaged(false);
            }
            if (inputModeMenuToggleButton != null) {
                inputModeMenuToggleButton.setVisible(false);
                inputModeMenuToggleButton.setManaged(false);
            }
        }

        // Handle tab menu - only load for channel rooms, clear for others
        if (tabMenuSupport != null) {
            if (isChannel) {
                String civetNo = extractCivetNoFromRoomId(roomId);
                logger.info("[BelieveTrace][ChannelTabMenu][setRoomId] isChannel=true civetNo={} roomId={}", civetNo, roomId);
                tabMenuSupport.loadTabMenu(civetNo);
            } else {
                logger.info("[BelieveTrace][ChannelTabMenu][setRoomId] isChannel=false clearing menu roomId={}", roomId);
                tabMenuSupport.clearTabMenu(roomId);
            }
        } else {
            logger.warn("[BelieveTrace][ChannelTabMenu][setRoomId] tabMenuSupport is null, cannot load menu");
        }
        refreshDisplayedTitle();
        refreshGroupAnnouncementBanner();
    }
    public String getRoomId() {
        return roomId;
    }
    /**
     * Returns null when roomId is not a valid JID, including when it is null, so callers must
     * check for null.
     */
    public EntityJid getEntityRoomId(){
        try {
            return JidCreate.entityFrom(roomId);
        }catch (Exception e){
            LogSanitizer.logException(e);
            return null;
        }
    }
    public EntityBareJid getBareJid(){
        try {
            return JidCreate.entityBareFrom(roomId);
        }catch (Exception e){
            LogSanitizer.logException(e);
            return null;
        }
    }
    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    private void onLanguageChanged(String newLanguageCode) {
        // Every language-dependent label is rebuilt here; new localized texts need a call added.
        setInputArea();
        configureMultiSelectActionBar();
        refreshPendingAttachmentPanel();
        // Update mode button text when language changes
        updateModeButtonTexts();
    }

    /**
     * Update mode button texts from I18n
     */
    private void updateModeButtonTexts() {
        try {
            String menuText = BelieveManager.getI18nUtil().get("channel.mode.menu");
            String keyboardText = BelieveManager.getI18nUtil().get("channel.mode.keyboard");
            if (menuModeButton != null) {
                // When a translation key is missing, a built-in fallback text is used so the
                // button is never blank.
                menuModeButton.setText(menuText != null ? menuText : "\u529f\u80fd\u9078\u55ae");
            }
            if (keyboardModeButton != null) {
                keyboardModeButton.setText(keyboardText != null ? keyboardText : "\u9375\u76e4");
            }
            // Refresh button styles after text update
            updateModeButtonStyle(!channelInputMode);
        } catch (Exception e) {
            logger.warn("[BelieveTrace][ChatRoom] failed to update mode button texts", e);
        }
    }
    private void bindmyMessageSearch(){
        searchIcon.setOnMouseClicked(mouseEvent -> {
            logger.info("bindmyMessageSearch clicked");
            javafx.scene.Node panel = com.zentaria.f914.messages.ChatRoomHistoryPanelController.createPanel(260, 820,
                    roomId,
                    () -> Platform.runLater(() -> showChatRoom()));

            // The room views are not lost: showChatRoom restores them from the cached top, center
            // and bottom nodes.
            rootPane.getChildren().clear();
            rootPane.setCenter(panel);

            // Re-apply the current theme once the panel is attached
            Platform.runLater(() -> {
                String currentTheme = BelieveManager.getSessionManager().getStyleMode();
                if (currentTheme == null) currentTheme = "light";
                com.zentaria.f914.util.ThemeEventBus.fireThemeChanged(currentTheme);
            });
        });
    }

    // Restores the chat room views after the history panel is closed
    public void showChatRoom() {
        rootPane.getChildren().clear();
        rootPane.setTop(chatRoomTopView);
        rootPane.setCenter(chatRoomView);
        rootPane.setBottom(chatRoomBottomView);
        // On returning from history, the view jumps to the newest message instead of keeping the
        // old scroll position.
        enterRoomAtLatestMessage();

        Platform.runLater(() -> {
            String currentTheme = BelieveManager.getSessionManager().getStyleMode();
            if (currentTheme == null) currentTheme = "light";
            com.zentaria.f914.util.ThemeEventBus.fireThemeChanged(currentTheme);
        });
    }
    public int getLoadedMessageCount() {
        return messages == null ? 0 : messages.size();
    }
    /**
     * Releases listeners, timers, audio playback and cached UI state of this room.
     * Call this method when closing the chat room.
     */
    public void dispose() {
        // The picker fields are reset only when the menu was created, since they are all built
        // together with it.
        if (emojiPickerMenu != null) {
            emojiPickerMenu.hide();
            emojiPickerMenu = null;
            emojiPickerRecentSection = null;
            emojiPickerRecentLabel = null;
            emojiPickerAllLabel = null;
            emojiPickerRecentPane = null;
            emojiPickerAllPane = null;
            emojiPickerScrollPane = null;
            emojiPickerCategoryButtons.clear();
            emojiPickerActiveCategory = "all";
            emojiRecentItems.clear();
            emojiRecentLoaded = false;
        }
        if (tabMenuSupport != null) {
            tabMenuSupport.dispose();
            tabMenuSupport = null;
        }
        LanguageSettingsEventBus.removeListener(languageChangeListener);
        com.zentaria.f914.util.ThemeEventBus.removeListener(chatThemeListener);
        if (rootPane != null && rootPane.getScene() != null) {
            rootPane.getScene().removeEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, multiSelectEscapeHandler);
        }
        teardownWindowsSpriteComposerEditor();
        windowsSpriteComposerEnabled = false;
        messageLayoutRefreshPause.stop();
        typingIndicatorRefreshTimer.stop();
        messageLayoutRefreshPending = false;
        pendingMessageLayoutFingerprint = Integer.MIN_VALUE;
        multiSelectMode = false;
        selectedMsgIds.clear();
        typingUsers.clear();
        typingUserDisplayNames.clear();
        updateTypingIndicator();
        pendingAttachments.clear();
        // The stop action is cleared before it runs, so a call that re-enters dispose finds
        // nothing to stop; a failure is logged and does not stop the rest of cleanup.
        java.lang.Runnable stopAction = activeAudioStopAction;
        activeAudioStopAction = null;
        activeAudioPlaybackKey = null;
        if (stopAction != null) {
            try {
                stopAction.run();
            } catch (Exception ignored) {
                logger.debug("dispose active audio failed roomId={}", roomId, ignored);
            }
        }
        if (batchBuffer != null) {
            batchBuffer.clear();
            batchBuffer = null;
        }
        pendingHistoryAnchor = null;
        historyLoadInFlight = false;
        restoringDbHistory = false;
        // Image content is dropped before the list is cleared so that bubbles still referenced
        // elsewhere do not keep images in memory.
        for (MessageBubble bubble : messages) {
            bubble.setImageContent(null);
        }
        messages.clear();
        MediaMessageBubbleSupport.clearExternalNoticeCache();
        if (messageList != null) {
            // An empty list is set instead of null so the ListView stays valid if it is rendered
            // again before it is detached.
            messageList.setItems(FXCollections.emptyObservableList());
        }
        chatRoomTopView = null;
        chatRoomView = null;
        chatRoomBottomView = null;
    }
    // Scrolls to the message and highlights it for a short while
    public void scrollToMessageByMsgId(String targetMsgId, String keyword) {
        // The id and keyword are stored before the search runs so that cells rebuilt during
        // scrolling already draw the highlight.
        if (targetMsgId == null || targetMsgId.isBlank()) return;

        this.highlightedMsgId = targetMsgId;
        this.highlightedKeyWord = keyword;

        Platform.runLater(() -> {
            int index = -1;
            // Only messages already loaded into the list can be found; a miss is logged and
            // nothing scrolls.
            for (int i = 0; i < messageList.getItems().size(); i++) {
                MessageBubble bubble = messageList.getItems().get(i);
                if (targetMsgId.equals(bubble.getMsgId())) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                logger.info("scrollToMessageByMsgId found index={}, msgId={}", index, targetMsgId);
                performScrollToIndex(index);
                // The highlight lasts 2.5 s; refresh redraws cells so it disappears.
                javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(2.5));
                pause.setOnFinished(e -> {
                    highlightedMsgId = null;
                    messageList.refresh();
                });
                pause.play();
            } else {
                logger.info("scrollToMessageByMsgId not found, msgId={}", targetMsgId);
            }
        });
    }
    public void locateMessageFromSearch(MessageBelieveModel targetMessage, String keyword) {
        if (targetMessage == null) {
            return;
        }
        String targetMsgId = targetMessage.getMsgId();
        if (targetMsgId == null || targetMsgId.isBlank()) {
            return;
        }
        Runnable locateAction = () -> {
            // The database message is loaded before searching so that the target can be present in
            // the list when the scroll lookup runs.
            ensureDbMessageLoaded(targetMessage);
            scrollToMessageByMsgId(targetMsgId, keyword);
        };
        // Runs at once on the FX thread, otherwise it is queued there.
        if (Platform.isFxApplicationThread()) {
            locateAction.run();
        } else {
            Platform.runLater(locateAction);
        }
    }
    private void performScrollToIndex(int index) {
        if (index < 0) return;

        // Scroll slightly above the target first
        int anchorIndex = Math.max(index - 2, 0);

        messageList.layout();
        messageList.scrollTo(anchorIndex);

        // Then settle on the target, and retry once after layout has caught up
        javafx.animation.PauseTransition settleScroll = new javafx.animation.PauseTransition(javafx.util.Duration.millis(120));
        settleScroll.setOnFinished(event -> {
            messageList.layout();
            messageList.scrollTo(index);
            messageList.getSelectionModel().clearAndSelect(index);
            messageList.refresh();

            javafx.animation.PauseTransition retryScroll = new javafx.animation.PauseTransition(javafx.util.Duration.millis(180));
            retryScroll.setOnFinished(retryEvent -> {
                messageList.layout();
                messageList.scrollTo(index);
                messageList.refresh();
            });
            retryScroll.play();
        });
        settleScroll.play();
    }

}
