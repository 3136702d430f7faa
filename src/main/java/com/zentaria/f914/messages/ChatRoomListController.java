package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ChatHeadUtils;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.ThemeEventBus;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat list of the Messages page: one list for chats and groups, one for channels, both bound
 * to the shared models in ChatChannelUtils. Selecting a row opens the room in the right pane.
 */
public class ChatRoomListController implements ChatList {

    private static final Logger logger = LoggerFactory.getLogger(ChatRoomListController.class);

    /**
     * Both views show the shared models directly, so a change to those lists appears here with no
     * copying.
     */
    private final ListView<ChatChannel> chatListView = new ListView<>(ChatChannelUtils.getModelChat());
    private final ListView<ChatChannel> channelListView = new ListView<>(ChatChannelUtils.getModelChannel());
    private final ToggleButton chatTab = new ToggleButton();
    private final ToggleButton channelTab = new ToggleButton();
    private final Label chatBadge = new Label();
    private final Label channelBadge = new Label();
    private final VBox root;
    private boolean syncingSelection;
    private String pendingSelectionId;
    /**
     * A remembered selection is retried after each model change. It is deferred so that it runs
     * after the change has finished.
     */
    private final ListChangeListener<ChatChannel> modelListener = change -> {
        if (pendingSelectionId != null) {
            Platform.runLater(this::applyPendingSelection);
        }
    };
    /**
     * Both bus callbacks touch controls, so they are moved to the FX thread.
     */
    private final ThemeEventBus.ThemeListener themeListener = theme -> Platform.runLater(this::refreshListViews);
    private final LanguageSettingsEventBus.LanguageListener languageListener = code -> Platform.runLater(this::onLanguageChanged);

    public ChatRoomListController() {
        ToggleGroup tabs = new ToggleGroup();
        chatTab.setToggleGroup(tabs);
        channelTab.setToggleGroup(tabs);
        chatTab.setSelected(true);
        tabs.selectedToggleProperty().addListener((obs, old, selected) -> {
            if (selected == null) {
                // Clicking the active tab would otherwise leave no tab selected, so the previous
                // tab is selected again.
                old.setSelected(true);
            } else {
                showList(selected == channelTab);
            }
        });
        for (Label badge : List.of(chatBadge, channelBadge)) {
            badge.getStyleClass().add("nav-badge");
            badge.setVisible(false);
        }
        HBox tabBar = new HBox(chatTab, chatBadge, channelTab, channelBadge);
        tabBar.setAlignment(Pos.CENTER_LEFT);
        tabBar.getStyleClass().add("chat-list-tabs");
        StackPane lists = new StackPane(chatListView, channelListView);
        VBox.setVgrow(lists, Priority.ALWAYS);
        root = new VBox(tabBar, lists);
        for (ListView<ChatChannel> list : List.of(chatListView, channelListView)) {
            list.getStyleClass().add("chat-list-view");
            list.setCellFactory(view -> new ChatCell());
            // A click opens the selected row. openSelected ignores the room that is already open,
            // so clicking the current row again does nothing.
            list.setOnMouseClicked(e -> openSelected(list));
            list.setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.ENTER) {
                    openSelected(list);
                }
            });
            list.getItems().addListener(modelListener);
        }
        showList(false);
        setTabTexts();
        ThemeEventBus.addListener(themeListener);
        LanguageSettingsEventBus.addListener(languageListener);
    }

    public Parent getView() {
        return root;
    }

    /**
     * Loads every conversation from the database; call it off the FX thread. The models are set
     * on FX, then onDone runs there.
     */
    public void reloadFromDb(Runnable onDone) {
        // A row that fails to prepare is logged and still listed. If the query fails, whatever was
        // read so far is published, possibly nothing.
        List<ChatChannel> chats = new ArrayList<>();
        List<ChatChannel> channels = new ArrayList<>();
        try {
            for (ChatChannel channel : ChatChannelDAO.findAllOrderByTimeDesc()) {
                try {
                    ChatChannelUtils.prepareChannelForListInitial(channel);
                    channel.setImgAvatar(ChatHeadUtils.getChatHead(channel.isGroup(), channel.getId(), channel.getImg()));
                } catch (Exception ex) {
                    logger.warn("[ChatList] prepare row failed roomId={}", channel.getId(), ex);
                }
                (ChatChannelUtils.isChannel(channel) ? channels : chats).add(channel);
            }
        } catch (Exception ex) {
            logger.error("[ChatList] load from db failed", ex);
        }
        Platform.runLater(() -> {
            ChatChannelUtils.setModelItems(chats, channels);
            ChatChannelUtils.refreshIUnReadCount(false);
            // Badges are recomputed from the database rather than from the rows just loaded.
            setLocUnreadCount();
            logger.info("[ChatList] loaded chats={} channels={}", chats.size(), channels.size());
            if (onDone != null) {
                onDone.run();
            }
        });
    }

    public void refreshListViews() {
        chatListView.refresh();
        channelListView.refresh();
    }

    /**
     * Reads database totals. If the query fails, the badges show the counts already in the
     * session.
     */
    public void setLocUnreadCount() {
        SessionManager session = BelieveManager.getSessionManager();
        try {
            int chats = ChatChannelDAO.sumUnreadCountByType(false);
            int channels = ChatChannelDAO.sumUnreadCountByType(true);
            session.setIChatUnreadMsgCount(chats);
            session.setIChannelUnreadMsgCount(channels);
            session.setIUnreadMsgCount(chats + channels);
        } catch (Exception ex) {
            logger.warn("[ChatList] unread count query failed", ex);
        }
        setBadge(chatBadge, session.getIChatUnreadMsgCount());
        setBadge(channelBadge, session.getIChannelUnreadMsgCount());
        MainWindowsController.setBadgeNum(session.getIUnreadMsgCount());
    }

    /**
     * 0 = chat list, 1 = channel list: scrolls it to the top after a reorder and keeps the
     * current room selected without reopening it.
     */
    public void setListViewFirst(int list) {
        Platform.runLater(() -> {
            (list == 1 ? channelListView : chatListView).scrollTo(0);
            String current = BelieveManager.getChatManager().getCurrentRoomId();
            if (current != null) {
                // The tab is not switched, so the list the user is looking at stays in view.
                selectQuietly(current, false);
            }
        });
    }

    /**
     * Called at the end of every openChatRoom: marks the room current and selects its row, or
     * remembers the id until the row appears.
     */
    public void syncSelectionByRoomId(String roomId) {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        // The room becomes current first, so openSelected treats its row as already open.
        BelieveManager.getChatManager().setCurrentRoom(roomId);
        ChatChannel row = findRow(roomId);
        if (row != null && row.getUnreadCount() > 0) {
            // The open path resets the count only in the database.
            row.setUnreadCount(0);
            refreshRoomCell(roomId);
        }
        // If the row is not loaded yet, the id is kept and the model listener retries once rows
        // arrive.
        pendingSelectionId = selectQuietly(roomId, true) ? null : roomId;
    }

    public void refreshRoomCell(String roomId) {
        for (ObservableList<ChatChannel> model : List.of(chatListView.getItems(), channelListView.getItems())) {
            for (int i = 0; i < model.size(); i++) {
                if (StringUtils.equalsIgnoreCase(model.get(i).getId(), roomId)) {
                    // Setting the same element fires a replace change, which redraws just this
                    // cell. It also triggers the model listener.
                    model.set(i, model.get(i));
                    return;
                }
            }
        }
    }

    public ChatChannel findRow(String roomId) {
        for (ListView<ChatChannel> list : List.of(chatListView, channelListView)) {
            for (ChatChannel channel : list.getItems()) {
                if (channel != null && StringUtils.equalsIgnoreCase(channel.getId(), roomId)) {
                    return channel;
                }
            }
        }
        return null;
    }

    public void clearSelection() {
        pendingSelectionId = null;
        chatListView.getSelectionModel().clearSelection();
        channelListView.getSelectionModel().clearSelection();
    }

    public void dispose() {
        ThemeEventBus.removeListener(themeListener);
        LanguageSettingsEventBus.removeListener(languageListener);
        chatListView.getItems().removeListener(modelListener);
        channelListView.getItems().removeListener(modelListener);
        // Detaches the views from the shared models, which outlive this window.
        chatListView.setItems(null);
        channelListView.setItems(null);
    }

    private void openSelected(ListView<ChatChannel> list) {
        ChatChannel channel = list.getSelectionModel().getSelectedItem();
        MainWindowsController main = MainWindowsController.getInstance();
        // Nothing opens during a programmatic selection, with nothing selected, without a main
        // window, or for the room that is already current.
        if (syncingSelection || channel == null || main == null
                || StringUtils.equalsIgnoreCase(channel.getId(), BelieveManager.getChatManager().getCurrentRoomId())) {
            return;
        }
        main.closeBrowserContentForNativeNavigation("chat_list_open");
        ChatBelieve.openChatRoom(channel.getId(), channel.getTitle(), channel.isGroup(), main.getRightPane());
    }

    private boolean selectQuietly(String roomId, boolean switchTab) {
        ChatChannel row = findRow(roomId);
        if (row == null) {
            return false;
        }
        // The row's list decides which tab to show and which list to select it in.
        boolean channel = channelListView.getItems().contains(row);
        syncingSelection = true;
        try {
            if (switchTab) {
                (channel ? channelTab : chatTab).setSelected(true);
            }
            (channel ? chatListView : channelListView).getSelectionModel().clearSelection();
            (channel ? channelListView : chatListView).getSelectionModel().select(row);
        } finally {
            syncingSelection = false;
        }
        return true;
    }

    private void applyPendingSelection() {
        if (pendingSelectionId != null && selectQuietly(pendingSelectionId, true)) {
            pendingSelectionId = null;
        }
    }

    private void showList(boolean channels) {
        channelListView.setVisible(channels);
        chatListView.setVisible(!channels);
        chatTab.getStyleClass().remove("selected");
        channelTab.getStyleClass().remove("selected");
        (channels ? channelTab : chatTab).getStyleClass().add("selected");
    }

    private void setTabTexts() {
        chatTab.setText(BelieveManager.getI18nUtil().get("chatlist.tab.chats"));
        channelTab.setText(BelieveManager.getI18nUtil().get("chatlist.tab.channels"));
        chatTab.getStyleClass().add("chat-list-tab");
        channelTab.getStyleClass().add("chat-list-tab");
    }

    private void onLanguageChanged() {
        setTabTexts();
        ChatChannelUtils.relocalizeCurrentListModels();
        ChatChannelUtils.refreshChannelInfoForLanguageChange();
        refreshListViews();
    }

    private static void setBadge(Label badge, int count) {
        // Counts over 99 show as "99+", and a zero hides the badge.
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisible(count > 0);
    }

    private static final class ChatCell extends ListCell<ChatChannel> {
        private final ImageView avatar = new ImageView();
        private final Label title = new Label();
        private final Label time = new Label();
        private final Label preview = new Label();
        private final Label unread = new Label();
        private final SVGPath muted = new SVGPath();
        private final HBox box;

        ChatCell() {
            avatar.setFitWidth(40);
            avatar.setFitHeight(40);
            title.getStyleClass().add("chat-cell-title");
            time.getStyleClass().add("chat-cell-time");
            preview.getStyleClass().add("chat-cell-preview");
            unread.getStyleClass().add("nav-badge");
            muted.setContent("M8 2a4 4 0 0 0-4 4v3l-2 2v1h12v-1l-2-2V6a4 4 0 0 0-4-4zM6.5 13a1.5 1.5 0 0 0 3 0z");
            muted.getStyleClass().add("chat-cell-muted");
            Region gap = new Region();
            HBox.setHgrow(gap, Priority.ALWAYS);
            Region gap2 = new Region();
            HBox.setHgrow(gap2, Priority.ALWAYS);
            VBox text = new VBox(2, new HBox(4, title, gap, time), new HBox(4, preview, gap2, muted, unread));
            HBox.setHgrow(text, Priority.ALWAYS);
            box = new HBox(avatar, text);
            box.getStyleClass().add("chat-cell");
            box.setAlignment(Pos.CENTER_LEFT);
        }

        @Override
        protected void updateItem(ChatChannel item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell must drop the graphic of the row it last showed.
            if (empty || item == null) {
                setGraphic(null);
                return;
            }
            title.setText(item.getTitle());
            time.setText(StringUtils.defaultString(item.getStrTime()));
            boolean channel = ChatChannelUtils.isChannel(item);
            preview.setText(channel ? ChatListPreviewPolicy.forChannel(item.getContent()) : ChatListPreviewPolicy.forChat(item.getContent()));
            unread.setText(item.getUnreadCount() > 99 ? "99+" : String.valueOf(item.getUnreadCount()));
            unread.setVisible(item.getUnreadCount() > 0);
            muted.setVisible(!item.isNotificationEnabledByDefaultOn());
            // The pinned class is removed before it may be added, so a reused cell neither keeps
            // it wrongly nor collects duplicates.
            box.getStyleClass().remove("chat-cell-pinned");
            if (item.isPinned()) {
                box.getStyleClass().add("chat-cell-pinned");
            }
            avatar.setImage(item.getImgAvatar());
            // Avatars are cached on the item, so each row loads its image only once while the
            // cached image stays set.
            if (item.getImgAvatar() == null) {
                if (ChatHeadUtils.REMOVED_GROUP_IMAGE.equals(item.getImg())) {
                    item.setImgAvatar(ChatHeadUtils.getRemovedGroupAvatarImage());
                    avatar.setImage(item.getImgAvatar());
                } else {
                    ChatHeadUtils.loadChatHeadAsync(item.isGroup(), item.getId(), item.getImg(), image -> {
                        item.setImgAvatar(image);
                        // The cell may show another row by the time the image arrives. The image
                        // is always cached on its item, but only drawn if this cell still holds
                        // that item.
                        if (getItem() == item) {
                            avatar.setImage(image);
                        }
                    });
                }
            }
            setGraphic(box);
        }
    }
}
