/*
 * Drives the settings panel of a one-to-one chat. After FXML injection, initialize wires the
 * toggle listeners and defers theme setup, and loadData then derives the peer JID from the room
 * id, reads the stored channel into the toggles while their listeners are muted, and loads self
 * and peer contacts on a background thread before building the member grid on the FX thread.
 * Flipping the pin or notification toggle, or clearing history, writes the channel or messages
 * through the DAOs on a daemon thread and then posts a chat-list refresh to the FX thread. The
 * other handlers open overlays for files, collections and reports, or a modal add-member dialog
 * over the current window. Call setNotificationStateListener before loadData if the initial
 * indicator state should reach that listener.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.GroupMemberAdd;
import com.zentaria.f914.models.GroupMemberManager;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.util.AsyncResultApplier;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.OverlayStage;
import com.zentaria.f914.util.ThemeEventBus;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomSingleSettingController {

    /**
     * Background threads only log failures here; the user gets no dialog when a DB step fails.
     */
    private static final Logger logger = LoggerFactory.getLogger(ChatRoomSingleSettingController.class);

    /**
     * The member grid fills row by row, so index 5 wraps to column 0 of row 1.
     */
    private static final int MAX_COLUMNS = 5;
    /**
     * Used as the width of the add-member dialog and the report overlay, both sized to the owner
     * window's height.
     */
    private static final double OVERLAY_WIDTH = 400.0;

    @FXML
    private VBox rootBox;
    @FXML
    private Label titleLabel;
    @FXML
    private Button backButton;
    @FXML
    private SVGPath backIcon;
    @FXML
    private GridPane memberGrid;
    @FXML
    private Label muteLabel;
    @FXML
    private Label searchHistoryLabel;
    @FXML
    private Label collectionLabel;
    @FXML
    private ToggleButton muteToggle;
    @FXML
    private Label pinLabel;
    @FXML
    private ToggleButton pinToggle;
    @FXML
    private Label clearHistoryLabel;

    @FXML
    private Label reportLabel;

    private String roomId;
    private String roomTitle;
    /**
     * Null when the room id is blank, names a public or conference room, or is the signed-in
     * user's own JID; set only by loadData.
     */
    private String peerJid;
    private StackPane rightPane;
    /**
     * Both contacts are assigned on the FX thread by loadMembersAsync and stay null until it
     * finishes, or if their lookup fails.
     */
    private ContactItem selfContact;
    private ContactItem peerContact;

    // 程式化 setSelected 期間暫停 Toggle 監聽，
    // 否則會在使用者尚未操作時就呼叫 DB 更新。
    private boolean suppressToggleEvents;
    /**
     * When set, it receives notification state changes in place of the open chat room controller.
     */
    private Consumer<Boolean> notificationStateListener;

    /**
     * One guard for every member cell, handed to openVcardProfile on each click.
     */
    private final AtomicBoolean profileOpeningGuard = new AtomicBoolean(false);
    /**
     * Kept so the hidden-window handler can unregister it; it is nulled after removal, so later
     * hides do nothing.
     */
    private ThemeEventBus.ThemeListener themeListener;

    /**
     * Only forwarded to the add-member dialog's controller; it is null if never set.
     */
    public void setRightPane(StackPane rightPane) {
        this.rightPane = rightPane;
    }

    public void setNotificationStateListener(Consumer<Boolean> notificationStateListener) {
        this.notificationStateListener = notificationStateListener;
    }

    /**
     * Runs before loadData, so roomId is still null here. Any toggle change made while
     * suppressToggleEvents is set is ignored rather than written to the DB.
     */
    @FXML
    public void initialize() {
        setLanguage();
        // onLanguageChanged posts setLanguage to the FX thread, whatever thread the event bus
        // calls from.
        LanguageSettingsEventBus.addListener(this::onLanguageChanged);
        // A selected mute toggle means notifications are enabled, matching how loadData fills it;
        // a null newValue counts as false.
        muteToggle.selectedProperty().addListener((obs, oldValue, newValue) -> {
            if (suppressToggleEvents) {
                return;
            }
            applyNotificationSetting(Boolean.TRUE.equals(newValue));
        });
        pinToggle.selectedProperty().addListener((obs, oldValue, newValue) -> {
            if (suppressToggleEvents) {
                return;
            }
            applyPinSetting(Boolean.TRUE.equals(newValue));
        });
        // Deferred because the scene may not be attached while FXML is still initializing; if it
        // still is not, applyTheme returns early and no hidden handler is installed.
        Platform.runLater(() -> {
            applyTheme(BelieveManager.getSessionManager().getStyleMode());
            themeListener = this::applyTheme;
            ThemeEventBus.addListener(themeListener);
            if (rootBox != null && rootBox.getScene() != null) {
                // Unregisters the theme listener when the hosting window is hidden.
                EventHandler<WindowEvent> hiddenHandler = e -> {
                    if (themeListener != null) {
                        ThemeEventBus.removeListener(themeListener);
                        themeListener = null;
                    }
                };
                // The stage is usually showing already, so the current window gets the handler
                // now. It is added beside the window's own onHidden (the overlay stage cleans up
                // there) and taken off the window being left, so only the current stage owns
                // the listener removal.
                ChangeListener<Window> windowListener = (obs, oldWin, newWin) -> {
                    if (oldWin != null) {
                        oldWin.removeEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
                    }
                    if (newWin instanceof Stage stage) {
                        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
                    }
                };
                rootBox.getScene().windowProperty().addListener(windowListener);
                // A property listener fires only on later changes, so it is invoked once by hand
                // with the current window.
                windowListener.changed(rootBox.getScene().windowProperty(), null, rootBox.getScene().getWindow());
            }
        });
    }

    /**
     * Requires initialize to have run, because the toggles must be injected. For example, the room
     * id "bob@host/phone" gives peerJid "bob@host".
     */
    public void loadData(String roomId, String roomTitle) {
        this.roomId = roomId;
        this.roomTitle = roomTitle;
        this.peerJid = normalizeSinglePeerJid(roomId);

        // 載入當前聊天頻道設定値到 UI Toggle，suppressToggleEvents 確保不觸發 DB 寫入。
        boolean pinned;
        boolean notifyEnabled = true;
        // Set before setSelected so the toggle listeners don't write the loaded values back; the
        // finally block clears it even if a setter throws.
        suppressToggleEvents = true;
        try {
            ChatChannel channel = null;
            try {
                // A failed lookup is logged and treated like a missing channel, so the defaults
                // apply: notifications on and not pinned.
                channel = ChatChannelDAO.findById(roomId);
            } catch (Exception e) {
                logger.debug("loadData resolve pin state failed roomId={}", roomId, e);
            }
            notifyEnabled = channel == null || channel.isNotificationEnabledByDefaultOn();
            muteToggle.setSelected(notifyEnabled);
            pinned = channel != null && channel.isPinned();
            pinToggle.setSelected(pinned);
        } finally {
            suppressToggleEvents = false;
        }
        // Runs after suppression ends, pushing the loaded state to the indicator without a DB
        // write.
        refreshOpenChatNotificationIndicator(notifyEnabled);

        // setLanguage on the next line replaces this text with the localized title, or with its
        // fallback.
        titleLabel.setText("\u804a\u5929\u8a2d\u5b9a");
        setLanguage();
        // The grid stays empty until the background contact lookup posts its result.
        loadMembersAsync();
    }

    @FXML
    private void handleBack() {
        navigateBack();
    }


    /**
     * Closes the hosting Stage if there is one and returns true in every case, so it also works as
     * a back action; the asset panel's close callback calls it too.
     */
    public boolean navigateBack() {
        if (rootBox != null && rootBox.getScene() != null) {
            if (rootBox.getScene().getWindow() instanceof Stage stage) {
                stage.close();
            }
        }
        return true;
    }

    @FXML
    private void handleClearHistory() {
        // Nothing happens without a room.
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        // Only the string "dark", in any letter case, selects the dark dialog.
        boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        boolean ok = DialogUtils.showConfirmDialog(
                localized("message.chatroom.clearHistory.confirm.title", "清空聊天紀錄"),
                localized("message.chatroom.clearHistory.confirm.message", "確定要清空目前單聊的聊天紀錄嗎？"),
                null,
                darkMode);
        if (!ok) {
            return;
        }

        // Messages are deleted first, then the unread count is reset, then the channel is re-read
        // so its preview text and count are blanked and saved. The daemon flag keeps this thread
        // from holding the JVM open.
        Thread clearThread = new Thread(() -> {
            try {
                MessageBelieveDAO.deleteByRoomId(roomId);
                ChatChannelDAO.resetUnreadCount(roomId);
                ChatChannel channel = ChatChannelDAO.findById(roomId);
                if (channel != null) {
                    channel.setContent("");
                    channel.setUnreadCount(0);
                    ChatChannelDAO.update(channel);
                }
            } catch (Exception e) {
                logger.error("clear single chat history failed roomId={}", roomId, e);
            }
            // Posted outside the try, so the open room view is cleared and the list refreshed even
            // when a DB step failed.
            Platform.runLater(() -> {
                ChatRoomController openedRoom = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomId);
                if (openedRoom != null) {
                    openedRoom.clearCurrentRoomMessagesForSetting();
                }
                refreshChatListForRoom(roomId);
            });
        }, "single-setting-clear-history");
        clearThread.setDaemon(true);
        clearThread.start();
    }

    @FXML
    private void handleOpenReport() {
        // peerJid is null for group, public or self rooms, and openReportOverlay then does
        // nothing.
        openReportOverlay(peerJid);
    }

    @FXML
    private void handleSearchHistory() {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        if (rootBox == null || rootBox.getScene() == null) {
            return;
        }
        // A one-element array lets the close callback reach an overlay that is created only after
        // the panel that holds the callback.
        OverlayStage[] overlayHolder = new OverlayStage[1];
        // Closing from inside this panel closes both the overlay and the settings window, through
        // navigateBack.
        Node panel = ChatRoomAssetPanelController.createPanel(260, 820, roomId, () -> {
            if (overlayHolder[0] != null) {
                overlayHolder[0].closeWithAnimation();
            }
            navigateBack();
        });
        if (panel == null) {
            return;
        }
        OverlayStage overlay = new OverlayStage(
                (Stage) rootBox.getScene().getWindow(),
                panel,
                400,
                rootBox.getScene().getWindow().getHeight());
        overlayHolder[0] = overlay;
        // The back action closes only the overlay and leaves the settings window open.
        overlay.setBackAction(() -> {
            overlay.closeWithAnimation();
            return true;
        });
        overlay.show();
    }

    @FXML
    private void handleShowCollection() {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        if (rootBox == null || rootBox.getScene() == null) {
            return;
        }
        OverlayStage[] overlayHolder = new OverlayStage[1];
        // The title and the empty-state hint are fixed strings and do not go through localized.
        Node panel = ChatRoomCollectionPanelController.createPanel(
                400,
                820,
                roomId,
                "聊天收藏",
                "收藏這段聊天中的重要訊息後，會顯示在這裡。",
                () -> {
                    if (overlayHolder[0] != null) {
                        overlayHolder[0].closeWithAnimation();
                    }
                });
        if (panel == null) {
            return;
        }
        OverlayStage overlay = new OverlayStage(
                (Stage) rootBox.getScene().getWindow(),
                panel,
                400,
                rootBox.getScene().getWindow().getHeight());
        overlayHolder[0] = overlay;
        overlay.setBackAction(() -> {
            overlay.closeWithAnimation();
            return true;
        });
        overlay.show();
    }

    /**
     * Runs on a daemon thread against a freshly read channel. When pinning, an existing pinnedAt
     * is kept and only a missing one is stamped with the current time. When unpinning, pinnedAt is
     * cleared and the channel time becomes the latest message time.
     */
    private void applyPinSetting(boolean pinned) {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        Thread pinThread = new Thread(() -> {
            try {
                ChatChannel chatChannel = ChatChannelDAO.findById(roomId);
                if (chatChannel == null) {
                    // Returning here leaves the lambda before runLater, so a missing channel
                    // triggers no list refresh; a thrown exception still does.
                    return;
                }
                if (pinned) {
                    chatChannel.setPinned(true);
                    if (chatChannel.getPinnedAt() == null) {
                        chatChannel.setPinnedAt(new Timestamp(System.currentTimeMillis()));
                    }
                } else {
                    chatChannel.setPinned(false);
                    chatChannel.setPinnedAt(null);
                    chatChannel.setTime(resolveLatestMessageTime(chatChannel));
                }
                ChatChannelDAO.update(chatChannel);
            } catch (Exception ex) {
                logger.error("apply pin setting failed roomId={} pinned={}", roomId, pinned, ex);
            }
            Platform.runLater(() -> refreshChatListForRoom(roomId));
        }, "single-setting-pin");
        pinThread.setDaemon(true);
        pinThread.start();
    }

    /**
     * The indicator is updated on the FX thread before the write starts, whatever the write's
     * outcome.
     */
    private void applyNotificationSetting(boolean enabled) {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        refreshOpenChatNotificationIndicator(enabled);
        Thread notifyThread = new Thread(() -> {
            try {
                ChatChannel chatChannel = ChatChannelDAO.findById(roomId);
                if (chatChannel == null) {
                    return;
                }
                chatChannel.setNotificationEnabled(enabled);
                ChatChannelDAO.update(chatChannel);
            } catch (Exception ex) {
                logger.error("apply notification setting failed roomId={} enabled={}", roomId, enabled, ex);
            }
            Platform.runLater(() -> refreshChatListForRoom(roomId));
        }, "single-setting-notify");
        notifyThread.setDaemon(true);
        notifyThread.start();
    }

    /**
     * The injected listener takes priority; when it is set, the open room controller is not
     * touched. Exceptions are caught so that loadData and the toggle handler continue.
     */
    private void refreshOpenChatNotificationIndicator(boolean enabled) {
        try {
            if (notificationStateListener != null) {
                notificationStateListener.accept(enabled);
                return;
            }
            Object chatRoom = BelieveManager.getChatManager().getChatRoom(roomId);
            if (chatRoom instanceof ChatRoomController controller) {
                controller.updateNotificationEnabled(enabled);
            }
        } catch (Exception ex) {
            logger.warn("refresh open chat notification indicator failed roomId={}", roomId, ex);
        }
    }

    /**
     * Falls back in three steps: the date of the single row that findByRoomId returns with a limit
     * of 1, then the channel's existing time, then the current time. For example, an empty room
     * whose channel has no time gets the current time.
     */
    private Timestamp resolveLatestMessageTime(ChatChannel chatChannel) {
        try {
            List<MessageBelieveModel> latest = MessageBelieveDAO.findByRoomId(roomId, 1);
            if (latest != null && !latest.isEmpty() && latest.get(0).getDate() != null) {
                return latest.get(0).getDate();
            }
        } catch (Exception e) {
            logger.debug("resolveLatestMessageTime failed roomId={}", roomId, e);
        }
        if (chatChannel != null && chatChannel.getTime() != null) {
            return chatChannel.getTime();
        }
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Must run on the FX thread, and both callers post it with runLater. The parameter shadows the
     * field, so the given id is the one refreshed.
     */
    private void refreshChatListForRoom(String roomId) {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        try {
            // The changed channel is synced first, so that the cell repaint, the list repaint and
            // the unread badge that follow work from the updated channel.
            ChatChannelUtils.syncChangedChannels(Collections.singleton(roomId));
            ChatRoomListController listController = (ChatRoomListController) BelieveManager.getChatManager().getChatList();
            if (listController != null) {
                listController.refreshRoomCell(roomId);
                listController.refreshListViews();
                listController.setLocUnreadCount();
            }
        } catch (Exception ex) {
            logger.warn("refresh chat list failed roomId={}", roomId, ex);
        }
    }

    /**
     * Each lookup has its own try, so one failing leaves only that contact null. Results are
     * assigned on the FX thread just before the grid is rebuilt.
     */
    private void loadMembersAsync() {
        Thread loadThread = new Thread(() -> {
            ContactItem my = null;
            ContactItem peer = null;

            try {
                my = ContactsUtils.getMyContactItem();
            } catch (Exception ex) {
                logger.debug("resolve self profile failed", ex);
            }
            try {
                // Skipped when peerJid is blank, meaning a group, public, self or empty room.
                if (StringUtils.isNotBlank(peerJid)) {
                    peer = ContactsUtils.completionContactItem(peerJid, BelieveManager.getSessionManager().getUsername());
                }
            } catch (Exception ex) {
                logger.debug("resolve peer profile failed jid={}", peerJid, ex);
            }

            ContactItem finalMy = my;
            ContactItem finalPeer = peer;
            Platform.runLater(() -> {
                selfContact = finalMy;
                peerContact = finalPeer;
                refreshMemberGrid();
            });
        }, "single-setting-load-members");
        loadThread.setDaemon(true);
        loadThread.start();
    }

    /**
     * Rebuilds from scratch. With a peer, the peer cell goes to (0,0) and the add button to (1,0);
     * without one, the add button takes (0,0). Fonts are reapplied because the nodes are new.
     */
    private void refreshMemberGrid() {
        memberGrid.getChildren().clear();
        int index = 0;

        if (!isSelfJid(peerJid)) {
            StackPane peerNode = buildMemberNode(peerJid, resolvePeerDisplayName(), resolvePeerAvatarPath(), true);
            addMemberNode(peerNode, index++);
        }

        StackPane addNode = createAddButton();
        addMemberNode(addNode, index);
        applyChatRoomSingleSettingFontStackByLanguage();
    }

    /**
     * Row-major placement: index 7 maps to column 2, row 1.
     */
    private void addMemberNode(StackPane node, int index) {
        int col = index % MAX_COLUMNS;
        int row = index / MAX_COLUMNS;
        memberGrid.add(node, col, row);
        GridPane.setHalignment(node, HPos.CENTER);
    }

    /**
     * The default avatar shows at once and is swapped when the cached image arrives; the condition
     * () -> true means that result is always applied, on the FX thread. The 50×50 clip with arc 14
     * rounds the corners, and a blank name shows a placeholder.
     */
    private StackPane buildMemberNode(String jid, String displayName, String avatarPath, boolean profileClickable) {
        ImageView avatar = new ImageView(BelieveManager.getSessionManager().getDefaultAvatarImage());
        if (StringUtils.isNotBlank(jid)) {
            AsyncResultApplier.apply(
                    BelieveManager.getSessionManager().getCacheImageIconAsync(jid, avatarPath),
                    () -> true,
                    avatar::setImage,
                    Platform::runLater);
        }
        avatar.setFitWidth(50);
        avatar.setFitHeight(50);
        avatar.setPreserveRatio(true);
        avatar.setSmooth(true);
        Rectangle clip = new Rectangle(50, 50);
        clip.setArcWidth(14);
        clip.setArcHeight(14);
        avatar.setClip(clip);

        Label nameLabel = new Label(StringUtils.defaultIfBlank(displayName, "未知使用者"));
        nameLabel.getStyleClass().add("member-name");

        VBox box = new VBox(6, avatar, nameLabel);
        box.setAlignment(Pos.CENTER);

        StackPane stack = new StackPane(box);
        // Clicking opens a profile only for a clickable cell with a non-blank JID.
        if (profileClickable && StringUtils.isNotBlank(jid)) {
            stack.setCursor(Cursor.HAND);
            stack.setOnMouseClicked(e -> MiscBubbleSupport.openVcardProfile(
                    jid,
                    rootBox,
                    BelieveManager.getSessionManager().getStyleMode(),
                    getClass(),
                    profileOpeningGuard
            ));
        }
        return stack;
    }

    /**
     * The icon is read from the classpath on every grid rebuild, and the label is a fixed string.
     */
    private StackPane createAddButton() {
        ImageView addIcon = new ImageView(new Image(getClass().getResourceAsStream("/images/talkAdd.png")));
        addIcon.setFitWidth(50);
        addIcon.setFitHeight(50);
        Label addLabel = new Label("添加");
        addLabel.getStyleClass().add("member-name");
        VBox box = new VBox(6, addIcon, addLabel);
        box.setAlignment(Pos.CENTER);
        StackPane stack = new StackPane(box);
        stack.setCursor(Cursor.HAND);
        stack.setOnMouseClicked(e -> openAddMemberDialogForCreateGroup());
        return stack;
    }

    /**
     * Resets the static member list, preloads self and peer, then shows the add-member view in an
     * undecorated, application-modal stage owned by this window. showAndWait blocks here until it
     * closes, and any failure is logged.
     */
    private void openAddMemberDialogForCreateGroup() {
        try {
            // The list is static, so it is cleared first to keep out entries left over from an
            // earlier dialog.
            GroupMemberManager.members.clear();
            Set<String> added = new HashSet<>();
            addPreloadedMember(added, resolveSelfJid(), resolveSelfDisplayName());
            addPreloadedMember(added, peerJid, resolvePeerDisplayName());

            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    getClass().getResource("/messages/ChatRoomGroupAddMember.fxml"));
            Parent root = loader.load();
            ChatRoomGroupAddMemberController controller = loader.getController();
            controller.setRightPane(rightPane);
            controller.loadData("");

            Stage owner = (Stage) rootBox.getScene().getWindow();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initOwner(owner);
            stage.initModality(Modality.APPLICATION_MODAL);
            // Docks the dialog at the owner's right edge with the owner's full height. For
            // example, an owner at x=100 that is 1000 wide places the 400-wide dialog at x=700.
            stage.setOnShown(e -> {
                double parentX = owner.getX();
                double parentY = owner.getY();
                double parentWidth = owner.getWidth();
                double parentHeight = owner.getHeight();
                double dialogWidth = OVERLAY_WIDTH;
                stage.setWidth(dialogWidth);
                stage.setHeight(parentHeight);
                stage.setX(parentX + parentWidth - dialogWidth);
                stage.setY(parentY);
            });
            stage.showAndWait();
        } catch (Exception ex) {
            logger.error("open add member dialog from single setting failed roomId={}", roomId, ex);
        }
    }

    /**
     * JIDs are trimmed before the duplicate check, so a self and peer JID that match after
     * trimming yield one entry; a blank or null JID is skipped, and a blank name falls back to the
     * JID.
     */
    private void addPreloadedMember(Set<String> added, String jid, String name) {
        String normalizedJid = StringUtils.trimToNull(jid);
        if (normalizedJid == null || added.contains(normalizedJid)) {
            return;
        }
        added.add(normalizedJid);
        GroupMemberManager.members.add(new GroupMemberAdd(
                normalizedJid,
                StringUtils.defaultIfBlank(name, normalizedJid),
                false,
                new StackPane()));
    }

    /**
     * Empty when the session has no JID, which addPreloadedMember then skips.
     */
    private String resolveSelfJid() {
        return StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid());
    }

    /**
     * Falls back to a fresh contact lookup when the background load has not supplied a name.
     */
    private String resolveSelfDisplayName() {
        if (selfContact != null && StringUtils.isNotBlank(selfContact.getName())) {
            return selfContact.getName();
        }
        return ContactsUtils.getMyContactItem().getName();
    }

    private String resolveSelfAvatarPath() {
        return selfContact == null ? "" : StringUtils.defaultString(selfContact.getAvatarPath());
    }

    /**
     * Falls back in order: the loaded contact name, then the room title, then the peer JID, then
     * the placeholder text.
     */
    private String resolvePeerDisplayName() {
        if (peerContact != null && StringUtils.isNotBlank(peerContact.getName())) {
            return peerContact.getName();
        }
        if (StringUtils.isNotBlank(roomTitle)) {
            return roomTitle;
        }
        return StringUtils.defaultIfBlank(peerJid, "未知使用者");
    }

    private String resolvePeerAvatarPath() {
        return peerContact == null ? "" : StringUtils.defaultString(peerContact.getAvatarPath());
    }

    private String normalizeSinglePeerJid(String rawRoomId) {
        String jid = StringUtils.trimToEmpty(rawRoomId);
        if (jid.isEmpty()) {
            return null;
        }
        int slashIdx = jid.indexOf('/');
        if (slashIdx > 0) {
            jid = jid.substring(0, slashIdx);
        }
        if (StringUtils.startsWithIgnoreCase(jid, "public_") || StringUtils.containsIgnoreCase(jid, "@conference")) {
            return null;
        }
        if (isSelfJid(jid)) {
            return null;
        }
        return jid;
    }

    /**
     * Both JIDs are normalized the same way and compared ignoring case; a blank on either side
     * counts as not self.
     */
    private boolean isSelfJid(String jid) {
        String normalized = MessageOwnershipResolver.normalizeBareJid(jid);
        String myJid = MessageOwnershipResolver.normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        return StringUtils.isNotBlank(normalized) && StringUtils.isNotBlank(myJid) && normalized.equalsIgnoreCase(myJid);
    }

    /**
     * collectionLabel and reportLabel are null-checked, so the layout can omit them. Fonts are
     * reapplied after the text changes.
     */
    private void setLanguage() {
        titleLabel.setText(localized("message.chatroomGroup.setting", "聊天室設定"));
        searchHistoryLabel.setText(localized("message.chatroomGroup.searchHistory", "聊天室檔案"));
        if (collectionLabel != null) {
            collectionLabel.setText(localized("message.chatroomGroup.collection", "聊天收藏"));
        }
        muteLabel.setText(localized("message.chatroomGroup.notify", "新訊息通知"));
        pinLabel.setText(localized("message.chatroomGroup.pin", "置頂聊天"));
        clearHistoryLabel.setText(localized("message.chatroom.clearHistory", "清空聊天紀錄"));
        if (reportLabel != null) {
            reportLabel.setText(localized("message.chatroom.report.entry", "檢舉"));
        }
        applyChatRoomSingleSettingFontStackByLanguage();
    }

    /**
     * The report controller gets the overlay and also handles its back action.
     */
    private void openReportOverlay(String targetId) {
        if (StringUtils.isBlank(targetId)) {
            return;
        }
        if (rootBox == null || rootBox.getScene() == null) {
            return;
        }
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    getClass().getResource("/messages/ChatReportReason.fxml"));
            Parent reportRoot = loader.load();
            ChatReportReasonController controller = loader.getController();
            controller.loadData(targetId);
            OverlayStage overlay = new OverlayStage(
                    (Stage) rootBox.getScene().getWindow(),
                    reportRoot,
                    OVERLAY_WIDTH,
                    rootBox.getScene().getWindow().getHeight());
            controller.setOverlayStage(overlay);
            overlay.setBackAction(controller::navigateBack);
            overlay.show();
        } catch (Exception ex) {
            logger.error("open report overlay failed roomId={} target={}", roomId, targetId, ex);
        }
    }

    /**
     * A null or blank translation falls back to the given text.
     */
    private String localized(String key, String fallback) {
        return StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get(key), fallback);
    }

    private void applyTheme(String mode) {
        if (rootBox == null || rootBox.getScene() == null) {
            return;
        }
        Scene scene = rootBox.getScene();
        // Any earlier stylesheet from this panel is removed by substring match, so switching theme
        // leaves only one of them on the scene.
        scene.getStylesheets().removeIf(stylesheet -> stylesheet.contains("chatroomSingleSetting-"));
        // Only the exact string "dark" picks the dark sheet; every other value picks light.
        String css = "dark".equals(mode)
                ? "/messages/chatroomSingleSetting-dark.css"
                : "/messages/chatroomSingleSetting-light.css";
        scene.getStylesheets().add(getClass().getResource(css).toExternalForm());
        if (backIcon != null) {
            backIcon.setFill("dark".equals(mode) ? Color.web("#FFFFFF") : Color.web("#222222"));
        }
        applyChatRoomSingleSettingFontStackByLanguage();
    }

    private void onLanguageChanged(String newLanguageCode) {
        Platform.runLater(this::setLanguage);
    }

    /**
     * Null nodes are skipped by forceFontOnNode, and a failure is logged without stopping the
     * caller.
     */
    private void applyChatRoomSingleSettingFontStackByLanguage() {
        if (rootBox == null) {
            return;
        }
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            forceFontOnNode(rootBox, fontStack);
            forceFontOnNode(titleLabel, fontStack);
            forceFontOnNode(backButton, fontStack);
            forceFontOnNode(backIcon, fontStack);
            forceFontOnNode(memberGrid, fontStack);
            forceFontOnNode(muteLabel, fontStack);
            forceFontOnNode(searchHistoryLabel, fontStack);
            forceFontOnNode(collectionLabel, fontStack);
            forceFontOnNode(muteToggle, fontStack);
            forceFontOnNode(pinLabel, fontStack);
            forceFontOnNode(pinToggle, fontStack);
            forceFontOnNode(clearHistoryLabel, fontStack);
            forceFontOnNode(reportLabel, fontStack);
        } catch (Exception ex) {
            logger.warn("[ChatRoomSingleSettingFont] apply language font stack failed", ex);
        }
    }

    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }
        // The font is merged into the existing inline style rather than replacing it, and is then
        // pushed down to the text nodes inside.
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    /**
     * Trimmed and lowercased with the root locale, so " ZH-TW " becomes "zh-tw"; a null language
     * becomes "".
     */
    private String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) {
            return "";
        }
        return langCode.trim().toLowerCase(Locale.ROOT);
    }
}
