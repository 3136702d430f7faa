/*
 * Drives a JavaFX panel that shows one chat channel's name, follow status, ID, description and
 * avatar. The panel also lets the user pin the channel, switch its notifications, add it to or
 * remove it from the "ChannelService" home-menu list, and open its message history in a browser.
 * initialize() sets fixed labels and the toggle listeners, and defers theme setup until the scene
 * exists. loadData() stores the channel, derives a canonical room id, then fills the view, the
 * menu-membership state and the toggles, in that order. Toggle changes are written to
 * ChatChannelDAO on daemon threads, and menu membership changes run through a CompletableFuture.
 * Both hand their UI follow-up back to the FX thread through Platform.runLater.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.HomeOaCacheDAO;
import com.zentaria.f914.home.HomeOaModuleRefreshBus;
import com.zentaria.f914.home.OaMyAppMenuPolicy;
import com.zentaria.f914.home.OaMyAppService;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.util.AsyncResultApplier;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.zentaria.f914.util.tools.MD5Tool;
import com.google.gson.JsonArray;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomChannelSettingController {

    private static final Logger logger = LoggerFactory.getLogger(ChatRoomChannelSettingController.class);

    @FXML
    private VBox rootBox;
    @FXML
    private Button backButton;
    @FXML
    private SVGPath backIcon;
    @FXML
    private Label titleLabel;
    @FXML
    private ImageView avatarImageView;
    @FXML
    private Label nameLabel;
    @FXML
    private SVGPath muteIndicatorIcon;
    @FXML
    private Label statusLabel;
    @FXML
    private Button oaMyAppButton;
    @FXML
    private Label oaMyAppFeedbackLabel;
    @FXML
    private Label civetNoTitleLabel;
    @FXML
    private Label civetNoLabel;
    @FXML
    private Label descTitleLabel;
    @FXML
    private Label descriptionLabel;
    @FXML
    private VBox toggleOptionBox;
    @FXML
    private Label pinLabel;
    @FXML
    private ToggleButton pinToggle;
    @FXML
    private Label notifyLabel;
    @FXML
    private ToggleButton notifyToggle;
    @FXML
    private Label historyTitleLabel;
    @FXML
    private Label historyValueLabel;

    /**
     * Stays null until loadData runs; refreshView, the menu action and the history URL all do
     * nothing while it is null.
     */
    private Channelnfor channelInfo;
    private String roomTitle;
    /**
     * Holds the canonical room id, or an empty string when none can be derived; a blank id turns
     * pin and notification writes into no-ops and hides the toggles.
     */
    private String roomId;
    /**
     * Stays true only while initToggleStates seeds the toggles, so its programmatic setSelected
     * calls are not written back to the database as user changes.
     */
    private boolean suppressToggleEvents;
    private ThemeEventBus.ThemeListener themeListener;
    /**
     * Holds menu membership as last read from the cache or confirmed by a successful call; a
     * failed request leaves it unchanged.
     */
    private boolean oaMyAppAdded;

    @FXML
    public void initialize() {
        // Calls refreshOaMyAppButton here, before any loadData, so the button first shows the
        // "add" text because oaMyAppAdded is still false.
        setLanguage();

        if (pinToggle != null) {
            pinToggle.selectedProperty().addListener((obs, oldValue, newValue) -> {
                if (suppressToggleEvents) {
                    return;
                }
                applyPinSetting(newValue);
            });
        }
        if (notifyToggle != null) {
            notifyToggle.selectedProperty().addListener((obs, oldValue, newValue) -> {
                if (suppressToggleEvents) {
                    return;
                }
                applyNotificationSetting(newValue);
            });
        }

        // Deferred because the root node is usually not attached to a scene yet while FXML
        // injection runs, and applyTheme needs the scene to swap stylesheets.
        Platform.runLater(() -> {
            applyTheme(BelieveManager.getSessionManager().getStyleMode());
            themeListener = this::applyTheme;
            ThemeEventBus.addListener(themeListener);

            if (rootBox == null || rootBox.getScene() == null) {
                return;
            }

            // The hide hook that unregisters the theme listener follows the window the scene lives
            // in. It is added beside the window's own onHidden (the overlay stage cleans up
            // there), and taken off a previous stage so that one does not remove the listener
            // when it closes.
            EventHandler<WindowEvent> hiddenHandler = event -> {
                if (themeListener != null) {
                    ThemeEventBus.removeListener(themeListener);
                    themeListener = null;
                }
            };
            // Moves the hide handler whenever the scene is moved to another window, so only the
            // current window can unregister the theme listener.
            ChangeListener<Window> windowListener = (obs, oldValue, newValue) -> {
                if (oldValue != null) {
                    oldValue.removeEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
                }
                if (newValue instanceof Stage stage) {
                    stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
                }
            };
            rootBox.getScene().windowProperty().addListener(windowListener);
            // Called once by hand because the property listener fires only on later changes, not
            // for the window the scene already has.
            windowListener.changed(rootBox.getScene().windowProperty(), null, rootBox.getScene().getWindow());
        });
    }

    public void loadData(Channelnfor channelInfo, String roomTitle) {
        loadData(channelInfo, roomTitle, null);
    }

    /**
     * Keeps this order: roomId must be resolved before initToggleStates reads the channel row, and
     * refreshView uses the just-stored channelInfo and roomTitle.
     */
    public void loadData(Channelnfor channelInfo, String roomTitle, String roomId) {
        this.channelInfo = channelInfo;
        this.roomTitle = roomTitle;
        this.roomId = resolveRoomId(roomId, channelInfo);
        refreshView();
        initOaMyAppState();
        initToggleStates();
    }

    @FXML
    private void handleOaMyAppAction() {
        if (channelInfo == null || oaMyAppButton == null || oaMyAppButton.isDisabled()) {
            return;
        }
        // Captured before the async call so that the success branch records the state that was
        // actually requested.
        boolean targetAdded = !oaMyAppAdded;
        // Disabling the button also makes the guard above ignore repeated clicks until the request
        // settles.
        oaMyAppButton.setDisable(true);
        showOaMyAppFeedback(localized("oa.myApp.updating", "正在更新…"));
        OaMyAppService service = createOaMyAppService();
        // Runs the membership call on the common fork-join pool; thenAcceptAsync with
        // Platform::runLater as its executor applies the outcome on the FX thread.
        CompletableFuture.supplyAsync(() -> service.setMembership(channelInfo, targetAdded))
                .thenAcceptAsync(success -> {
                    oaMyAppButton.setDisable(false);
                    // A null or false result is reported as a failure and leaves oaMyAppAdded
                    // unchanged.
                    if (Boolean.TRUE.equals(success)) {
                        oaMyAppAdded = targetAdded;
                        refreshOaMyAppButton();
                        showOaMyAppFeedback(localized(
                                targetAdded ? "oa.myApp.added" : "oa.myApp.removed",
                                targetAdded ? "已加入我的應用" : "已從我的應用移除"));
                        HomeOaModuleRefreshBus.publish(new HomeOaModuleRefreshBus.Request(
                                "ChannelService", "", channelInfo.getName(), ""));
                    } else {
                        showOaMyAppFeedback(localized("oa.myApp.failed", "操作失敗，請稍後再試"));
                    }
                }, Platform::runLater)
                .exceptionally(ex -> {
                    logger.error("[OA_MY_APP] action={} channelId={} result=failed",
                            targetAdded ? "add" : "remove", channelInfo.getCivetNo(), ex);
                    Platform.runLater(() -> {
                        oaMyAppButton.setDisable(false);
                        showOaMyAppFeedback(localized("oa.myApp.failed", "操作失敗，請稍後再試"));
                    });
                    return null;
                });
    }

    private void initOaMyAppState() {
        // A missing channel is looked up as an empty civetNo.
        oaMyAppAdded = OaMyAppMenuPolicy.contains(loadOaMyAppItems(), channelInfo == null ? "" : channelInfo.getCivetNo());
        refreshOaMyAppButton();
        if (oaMyAppFeedbackLabel != null) {
            oaMyAppFeedbackLabel.setVisible(false);
            oaMyAppFeedbackLabel.setManaged(false);
        }
    }

    private void refreshOaMyAppButton() {
        if (oaMyAppButton == null) {
            return;
        }
        oaMyAppButton.setText(localized(
                oaMyAppAdded ? "oa.myApp.remove" : "oa.myApp.add",
                oaMyAppAdded ? "從我的應用移除" : "加入我的應用"));
    }

    private void showOaMyAppFeedback(String message) {
        if (oaMyAppFeedbackLabel == null) {
            return;
        }
        oaMyAppFeedbackLabel.setText(message);
        oaMyAppFeedbackLabel.setVisible(true);
        oaMyAppFeedbackLabel.setManaged(true);
    }

    private OaMyAppService createOaMyAppService() {
        // Adapts the three remote BelieveAPI calls to the service's Gateway, and passes this
        // controller's cache loader and saver so the service reads and writes the same
        // "ChannelService" list.
        return new OaMyAppService(new OaMyAppService.Gateway() {
            @Override
            public boolean add(Channelnfor channel) {
                return BelieveAPI.addOaMyApp(channel);
            }

            @Override
            public boolean remove(Channelnfor channel) {
                return BelieveAPI.removeOaMyApp(channel);
            }

            @Override
            public boolean sync(JsonArray items) {
                return BelieveAPI.syncOaMyAppMenu(items);
            }
        }, this::loadOaMyAppItems, this::saveOaMyAppItems, "");
    }

    /**
     * Reads the cached list first and treats an empty or unreadable cache as missing. It then
     * falls back to a deep copy of the session's list, so callers can edit the result without
     * touching session state.
     */
    private JsonArray loadOaMyAppItems() {
        try {
            JsonArray stored = HomeOaCacheDAO.loadFunctions("ChannelService");
            if (stored != null && !stored.isEmpty()) {
                return stored;
            }
        } catch (Exception ex) {
            logger.warn("[OA_MY_APP] cache=load result=failed", ex);
        }
        JsonArray sessionItems = BelieveManager.getSessionManager().getHomeFunction("ChannelService");
        return sessionItems == null ? new JsonArray() : sessionItems.deepCopy();
    }

    /**
     * Copies the input once and stores the same copy in both places; the session is updated even
     * when the cache write fails.
     */
    private void saveOaMyAppItems(JsonArray items) {
        JsonArray safeItems = items == null ? new JsonArray() : items.deepCopy();
        try {
            HomeOaCacheDAO.replaceFunctions("ChannelService", safeItems);
        } catch (Exception ex) {
            logger.warn("[OA_MY_APP] cache=save result=failed", ex);
        }
        BelieveManager.getSessionManager().setHomeFunction("ChannelService", safeItems);
    }

    @FXML
    private void handleBack() {
        navigateBack();
    }

    /**
     * Always returns true, whether or not a stage was found to close.
     */
    public boolean navigateBack() {
        if (rootBox != null
                && rootBox.getScene() != null
                && rootBox.getScene().getWindow() instanceof Stage stage) {
            stage.close();
        }
        return true;
    }

    @FXML
    private void handleViewHistoryMessage() {
        String historyUrl = buildChannelHistoryUrl();
        // An empty URL means no channel, no civetNo or a failure while encoding, so nothing opens
        // and the panel stays open.
        if (StringUtils.isBlank(historyUrl)) {
            return;
        }
        BrowserUtils.openLink(historyUrl);
        navigateBack();
    }

    private void refreshView() {
        if (channelInfo == null) {
            return;
        }

        // Captured so the avatar result is applied only while channelInfo still refers to this
        // same object; a later loadData replaces it, and the stale image is dropped.
        Channelnfor expectedChannel = channelInfo;
        // Falls back from the channel name to the room title and then to a fixed default when both
        // are blank.
        nameLabel.setText(StringUtils.defaultIfBlank(expectedChannel.getName(), StringUtils.defaultIfBlank(roomTitle, "頻道")));
        statusLabel.setText(expectedChannel.isSubscribed() ? "已關注" : "未關注");
        civetNoLabel.setText(StringUtils.defaultIfBlank(expectedChannel.getCivetNo(), "-"));
        descriptionLabel.setText(StringUtils.defaultIfBlank(expectedChannel.getDesc(), "目前沒有頻道說明"));

        Image defaultAvatar = BelieveManager.getSessionManager().getDefaultAvatarImage();
        // Shows the default avatar at once; the async load replaces it only when the channel has
        // an image path.
        avatarImageView.setImage(defaultAvatar);
        if (StringUtils.isNotBlank(expectedChannel.getImg())) {
            AsyncResultApplier.apply(
                    BelieveManager.getSessionManager().getCacheImageIconAsync(expectedChannel.getCivetNo(), expectedChannel.getImg()),
                    () -> channelInfo == expectedChannel,
                    avatarImageView::setImage,
                    Platform::runLater
            );
        }
    }

    /**
     * Seeds both toggles from the stored row. With no row, the toggles are hidden, pin is shown
     * off and notifications are shown on.
     */
    private void initToggleStates() {
        suppressToggleEvents = true;
        try {
            ChatChannel channel = findCurrentChannel();
            setToggleOptionsVisible(channel != null);
            if (pinToggle != null) {
                pinToggle.setSelected(channel != null && channel.isPinned());
            }
            if (notifyToggle != null) {
                notifyToggle.setSelected(channel == null || channel.isNotificationEnabledByDefaultOn());
            }
            // Uses the same rule as the notify toggle, so the mute icon appears only for a found
            // row with notifications off.
            refreshMuteIndicator(channel == null || channel.isNotificationEnabledByDefaultOn());
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][ChannelSetting][initToggleStates] failed roomId={}", roomId, ex);
            setToggleOptionsVisible(false);
        } finally {
            // Cleared in finally so that a failed lookup cannot leave later user toggles ignored.
            suppressToggleEvents = false;
        }
    }

    private void setToggleOptionsVisible(boolean visible) {
        if (toggleOptionBox == null) {
            return;
        }
        toggleOptionBox.setVisible(visible);
        toggleOptionBox.setManaged(visible);
    }

    /**
     * Reads the row fresh on a daemon thread and updates only the pin fields. A missing row
     * returns before the list refresh, while a thrown exception still reaches it.
     */
    private void applyPinSetting(boolean pinned) {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        Thread pinThread = new Thread(() -> {
            try {
                ChatChannel chatChannel = ChatChannelDAO.findById(roomId);
                if (chatChannel == null) {
                    logger.warn("[BelieveTrace][ChannelSetting][applyPinSetting] channel not found roomId={}", roomId);
                    return;
                }
                chatChannel.setPinned(pinned);
                // Re-pinning keeps an existing pinnedAt instead of resetting the time; unpinning
                // clears it.
                chatChannel.setPinnedAt(pinned ? resolvePinnedAt(chatChannel) : null);
                ChatChannelDAO.update(chatChannel);
            } catch (Exception ex) {
                logger.error("[BelieveTrace][ChannelSetting][applyPinSetting] failed roomId={} pinned={}", roomId, pinned, ex);
            }
            Platform.runLater(() -> refreshChatListForRoom(roomId));
        }, "channel-setting-pin");
        pinThread.setDaemon(true);
        pinThread.start();
    }

    private void applyNotificationSetting(boolean enabled) {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        // Updates the open chat view and the mute icon before the database write, so the UI
        // changes even when the write later fails or finds no row.
        refreshOpenChatNotificationIndicator(roomId, enabled);
        refreshMuteIndicator(enabled);
        Thread notifyThread = new Thread(() -> {
            try {
                ChatChannel chatChannel = ChatChannelDAO.findById(roomId);
                if (chatChannel == null) {
                    logger.warn("[BelieveTrace][ChannelSetting][applyNotificationSetting] channel not found roomId={}", roomId);
                    return;
                }
                chatChannel.setNotificationEnabled(enabled);
                ChatChannelDAO.update(chatChannel);
            } catch (Exception ex) {
                logger.error("[BelieveTrace][ChannelSetting][applyNotificationSetting] failed roomId={} enabled={}",
                        roomId, enabled, ex);
            }
            Platform.runLater(() -> refreshChatListForRoom(roomId));
        }, "channel-setting-notify");
        notifyThread.setDaemon(true);
        notifyThread.start();
    }

    /**
     * Returns null for a blank roomId or any lookup error; initToggleStates treats both like a
     * missing row.
     */
    private ChatChannel findCurrentChannel() {
        if (StringUtils.isBlank(roomId)) {
            return null;
        }
        try {
            return ChatChannelDAO.findById(roomId);
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][ChannelSetting][findCurrentChannel] failed roomId={}", roomId, ex);
            return null;
        }
    }

    /**
     * Keeps the existing pin time when there is one, otherwise uses the current time.
     */
    private java.sql.Timestamp resolvePinnedAt(ChatChannel chatChannel) {
        if (chatChannel != null && chatChannel.getPinnedAt() != null) {
            return chatChannel.getPinnedAt();
        }
        return new java.sql.Timestamp(System.currentTimeMillis());
    }

    private void refreshChatListForRoom(String roomId) {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        try {
            // Syncs the changed channel before redrawing, so the list cell, views and unread count
            // read updated data.
            ChatChannelUtils.syncChangedChannels(java.util.Collections.singleton(roomId));
            // The list controller is cast directly, so a different type throws ClassCastException,
            // which the catch below logs.
            ChatRoomListController listController = (ChatRoomListController) BelieveManager.getChatManager().getChatList();
            if (listController != null) {
                listController.refreshRoomCell(roomId);
                listController.refreshListViews();
                listController.setLocUnreadCount();
            }
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][ChannelSetting][refreshChatListForRoom] failed roomId={}", roomId, ex);
        }
    }

    private void refreshOpenChatNotificationIndicator(String roomId, boolean enabled) {
        try {
            Object roomController = BelieveManager.getChatManager().getChatRoom(roomId);
            // Applies only when that room is open as a ChatRoomController; any other value or null
            // is ignored.
            if (roomController instanceof ChatRoomController controller) {
                controller.updateNotificationEnabled(enabled);
            }
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][ChannelSetting][refreshOpenChatNotificationIndicator] failed roomId={}",
                    roomId, ex);
        }
    }

    private void refreshMuteIndicator(boolean enabled) {
        if (muteIndicatorIcon == null) {
            return;
        }
        // The icon shows the muted state, so it is visible only when notifications are off, and
        // its accessible text is cleared when hidden.
        boolean showMutedIndicator = !enabled;
        muteIndicatorIcon.setVisible(showMutedIndicator);
        muteIndicatorIcon.setManaged(showMutedIndicator);
        muteIndicatorIcon.setAccessibleText(showMutedIndicator
                ? localized("message.chatroom.notification.off", "New message notifications off")
                : "");
    }

    private String resolveRoomId(String explicitRoomId, Channelnfor info) {
        // An explicit id wins once it is non-blank after canonicalizing.
        String normalizedExplicit = MessageOwnershipResolver.canonicalizeRoomId(explicitRoomId);
        if (StringUtils.isNotBlank(normalizedExplicit)) {
            return normalizedExplicit;
        }
        if (info == null || StringUtils.isBlank(info.getCivetNo())) {
            return "";
        }
        String civetNo = StringUtils.trimToEmpty(info.getCivetNo());
        String local = civetNo;
        String domain = ChatBelieve.getOpenFireDomain();
        // Example: civetNo "News@host" splits into local "News" and domain "host", becomes
        // "public_News", then "public_news@host" before canonicalizing. Without '@', the domain
        // comes from ChatBelieve.getOpenFireDomain().
        int atIndex = civetNo.indexOf('@');
        if (atIndex >= 0) {
            local = civetNo.substring(0, atIndex);
            domain = civetNo.substring(atIndex + 1);
        }
        // The prefix check ignores case, so "PUBLIC_x" is kept and only lowercased; only the local
        // part is lowercased, the domain keeps its case.
        if (!StringUtils.startsWithIgnoreCase(local, "public_")) {
            local = "public_" + local;
        }
        // A blank domain yields an id without the "@" part.
        if (StringUtils.isBlank(domain)) {
            return MessageOwnershipResolver.canonicalizeRoomId(local.toLowerCase(Locale.ROOT));
        }
        return MessageOwnershipResolver.canonicalizeRoomId(local.toLowerCase(Locale.ROOT) + "@" + domain);
    }

    private void setLanguage() {
        // The title, ID, description and history labels use fixed text; only the pin, notify and
        // menu labels go through localized lookup.
        titleLabel.setText("頻道詳情");
        civetNoTitleLabel.setText("ID");
        descTitleLabel.setText("功能介紹");
        if (pinLabel != null) {
            pinLabel.setText(localized("message.chatroomGroup.pin", "置頂聊天"));
        }
        if (notifyLabel != null) {
            notifyLabel.setText(localized("message.chatroomGroup.notify", "新訊息通知"));
        }
        historyTitleLabel.setText("查看歷史訊息");
        refreshOaMyAppButton();
    }

    private String localized(String key, String fallback) {
        // A missing or blank translation falls back to the given text.
        String value = BelieveManager.getI18nUtil().get(key);
        return StringUtils.isBlank(value) ? fallback : value;
    }

    private String buildChannelHistoryUrl() {
        if (channelInfo == null || StringUtils.isBlank(channelInfo.getCivetNo())) {
            return "";
        }
        try {
            // The civetNo is passed through MD5Tool.encryption with the configured key, then
            // URL-encoded so it is safe as a query value. Language defaults to "tw" when the
            // session has none.
            String encryptedCode = MD5Tool.encryption(StringUtils.defaultString(channelInfo.getCivetNo()), ConfigSetJni.getKEY());
            String encodedCode = URLEncoder.encode(encryptedCode, StandardCharsets.UTF_8);
            String lang = StringUtils.defaultIfBlank(BelieveManager.getSessionManager().getCurApiLanguage(), "tw");
            return ConfigSetJni.getChannelHistoryBaseUrl() + "?code=" + encodedCode + "&lang=" + lang;
        } catch (Exception ex) {
            return "";
        }
    }

    private void applyTheme(String mode) {
        if (rootBox == null || rootBox.getScene() == null) {
            return;
        }
        Scene scene = rootBox.getScene();
        // Removes any earlier sheet of this panel before adding the new one, so repeated theme
        // changes do not stack light and dark rules.
        scene.getStylesheets().removeIf(sheet -> sheet.contains("chatroomChannelSetting-"));
        // Any mode other than exactly "dark", null included, selects the light sheet.
        String css = "dark".equals(mode) ? "/messages/chatroomChannelSetting-dark.css" : "/messages/chatroomChannelSetting-light.css";
        scene.getStylesheets().add(getClass().getResource(css).toExternalForm());
        // The back icon's fill is set in code as well, so it contrasts with the chosen theme.
        if (backIcon != null) {
            backIcon.setFill("dark".equals(mode) ? Color.web("#FFFFFF") : Color.web("#222222"));
        }
    }
}
