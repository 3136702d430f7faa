/*
 * Builds a chat-room favorites panel from FXML. createPanel shows a loading indicator, then
 * loadData reads the room's favorites from the local DAO on a background thread. Cached rows are
 * shown at once while a remote fetch, merge and save runs behind them; with no rows the spinner
 * stays until that refresh ends. Loaded data is sorted into masterList, the search field narrows
 * it into filteredList, and updatePlaceholder picks between empty state, no-match state and the
 * list. The list is drawn in small timed batches, and a generation counter lets any newer render,
 * spinner or detail view stop older batches.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.dao.FavoriteDAO;
import com.zentaria.f914.dao.FavoriteUtils;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.settings.mycollection.FileMessageAvatarPanelUtilController;
import com.zentaria.f914.settings.mycollection.MyCollectionDetailPanelController;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.ProgressUtil;
import com.zentaria.f914.util.ThemeEventBus;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomCollectionPanelController {

    private static final Logger logger =
            LoggerFactory.getLogger(ChatRoomCollectionPanelController.class);

    /**
     * Item panels built per pass; with 10 favorites the passes cover indices 0-3, 4-7 and 8-9, so
     * three passes with two pauses between them.
     */
    private static final int FAVORITE_RENDER_BATCH_SIZE = 4;
    /**
     * Pause between batches, about one frame at 60 fps, so the FX thread can lay out and paint
     * between batches instead of building every panel in one pulse.
     */
    private static final Duration FAVORITE_RENDER_BATCH_DELAY = Duration.millis(16);

    @FXML
    private BorderPane rootPane; // 使用 BorderPane，才能動態換掉 center
    @FXML
    private Button navigateBackButton;
    @FXML
    private Label titleLabel;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private ScrollPane favoriteScrollPane;
    @FXML
    private TextField searchField;
    @FXML
    private ImageView searchIcon;
    @FXML
    private VBox favoriteListContainer;
    @FXML
    private HBox searchBox;
    @FXML
    private VBox emptyStateBox;
    @FXML
    private ImageView emptyStateImage;
    @FXML
    private Label noDataLabel;
    @FXML
    private Label noDataContentLabel;

    /**
     * Read by both background tasks; set by prepareLoadingState and again by loadData before any
     * task starts.
     */
    private String roomId;
    private Runnable onBack;
    /**
     * Defaults kept unless setDisplayTexts receives a non-blank value.
     */
    private String panelTitle = "聊天室收藏";
    private String emptyDescription = "收藏聊天室內的重要訊息後，會顯示在這裡。";
    // 收藏列表數據
    private List<Favorite> favoriteList = new ArrayList<>();
    /**
     * masterList holds every loaded favorite and filteredList the subset matching the search text;
     * only filteredList is rendered.
     */
    private final ObservableList<Favorite> masterList = FXCollections.observableArrayList();
    private final ObservableList<Favorite> filteredList = FXCollections.observableArrayList();
    // 每次重新渲染遞增，用於中止過期的分批渲染
    private int favoriteRenderGeneration = 0;
    /**
     * Zero until loadData runs; used only to log elapsed time for the DB read.
     */
    private long dataLoadStartedAt = 0;

    @FXML
    public void initialize() {
        // ========== 初始化主題 ==========
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        // Missing style mode falls back to the light stylesheet.
        if (currentTheme == null) {
            currentTheme = "light";
        }
        applyTheme(currentTheme);
        // ========== 初始化 UI ==========
        titleLabel.setText(panelTitle);
        // 設置搜索圖標
        searchIcon.setImage(new Image(getClass().getResourceAsStream("/images/Search.png")));
        // 設置搜索提示文字
        searchField.setPromptText(BelieveManager.getI18nUtil().get("search"));
        // ========== 設置事件監聽器 ==========
        // 返回按鈕
        navigateBackButton.setOnAction(e -> {
            if (onBack != null) {
                onBack.run();
            }
        });
        // 搜索框
        searchField.textProperty().addListener((obs, oldText, newText) -> onSearchChanged(newText));
        // ========== 監聽主題變化 ==========
        ThemeEventBus.addListener(this::applyTheme);
        // ========== 監聽語言變化 ==========
        LanguageSettingsEventBus.addListener(this::onLanguageChanged);
    }

    public void setOnBack(Runnable onBack) {
        this.onBack = onBack;
    }

    /**
     * 建立聊天室收藏面板
     */
    public static Node createPanel(double width, double height, String roomId, Runnable onBack) {
        return createPanel(width, height, roomId, "聊天室收藏", "收藏聊天室內的重要訊息後，會顯示在這裡。", onBack);
    }

    /**
     * The FXML is loaded first so the controller's injected fields exist before texts and the
     * loading state are set. loadData is deferred with runLater so the panel is returned and can
     * be attached before the DB task starts. On IOException a plain Label is returned, so callers
     * always receive a Node.
     */
    public static Node createPanel(double width, double height, String roomId,
            String panelTitle, String emptyDescription, Runnable onBack) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    ChatRoomCollectionPanelController.class.getResource("/messages/ChatRoomCollectionPanel.fxml")
            );

            BorderPane panel = loader.load();

            panel.setPrefWidth(width);
            panel.setPrefHeight(height);

            ChatRoomCollectionPanelController controller = loader.getController();
            controller.setDisplayTexts(panelTitle, emptyDescription);
            controller.setOnBack(onBack);
            // Puts the spinner in place before the panel is returned, so it never appears blank
            // while waiting for runLater.
            controller.prepareLoadingState(roomId);

            Platform.runLater(() -> {
                controller.loadData(roomId);
            });

            return panel;

        } catch (IOException e) {
            logger.error("載入聊天室收藏面板失敗 roomId={}", roomId, e);

            return new Label("載入聊天室收藏失敗");
        }
    }

    /**
     * Null or blank arguments keep the current texts. The placeholder is refreshed only while no
     * data is loaded, so a new empty-state description shows immediately without disturbing a
     * rendered list.
     */
    public void setDisplayTexts(String panelTitle, String emptyDescription) {
        if (panelTitle != null && !panelTitle.isBlank()) {
            this.panelTitle = panelTitle;
        }
        if (emptyDescription != null && !emptyDescription.isBlank()) {
            this.emptyDescription = emptyDescription;
        }
        if (titleLabel != null) {
            titleLabel.setText(this.panelTitle);
        }
        if (favoriteList == null || favoriteList.isEmpty()) {
            updatePlaceholder();
        }
    }

    public void loadData(String roomId) {
        this.roomId = roomId;
        dataLoadStartedAt = System.currentTimeMillis();
        refreshRoomFavoriteData();
    }

    private void prepareLoadingState(String roomId) {
        this.roomId = roomId;
        addLoadingWrapper();
    }

    /**
     * Also passed to item panels as their refresh callback, so a change to one item rereads the
     * room from the DB. Task success and failure handlers run on the FX Application Thread, which
     * is why they can touch nodes directly. Rows found: show them and refresh without a spinner.
     * Null, empty or failed read: show a spinner and wait for the API.
     */
    private void refreshRoomFavoriteData() {
        Task<List<Favorite>> dbTask = new Task<>() {
            @Override
            protected List<Favorite> call() throws Exception {
                return FavoriteDAO.getByRoomId(roomId);
            }
        };

        dbTask.setOnSucceeded(e -> {
            List<Favorite> dbResult = dbTask.getValue();
            boolean hasCache = dbResult != null && !dbResult.isEmpty();
            logger.info("[ChatRoomCollection][load] db done roomId={} count={} elapsed={}ms",
                    roomId, dbResult == null ? 0 : dbResult.size(),
                    dataLoadStartedAt == 0 ? 0 : System.currentTimeMillis() - dataLoadStartedAt);
            if (hasCache) {
                setFavoriteData(dbResult);
                startApiRefresh(null);
                return;
            }
            startApiRefresh(addLoadingWrapper());
        });

        dbTask.setOnFailed(e -> {
            logger.error("聊天室收藏 DB 讀取失敗 roomId={}", roomId, dbTask.getException());
            startApiRefresh(addLoadingWrapper());
        });

        Thread t = new Thread(dbTask, "DB-ChatRoomFavorite");
        // Daemon thread, so a slow read does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Cancels in-flight batches first, otherwise a pending batch could append items next to the
     * spinner. The wrapper is returned so the API handler can remove exactly this node later.
     */
    private StackPane addLoadingWrapper() {
        cancelFavoriteRendering();
        VBox loadingPane = ProgressUtil.createLoadingIndicator();
        loadingPane.setAlignment(Pos.CENTER);

        StackPane wrapper = new StackPane(loadingPane);
        wrapper.setMinHeight(400);
        emptyStateBox.setVisible(false);
        emptyStateBox.setManaged(false);
        favoriteListContainer.setVisible(true);
        favoriteListContainer.setManaged(true);
        favoriteListContainer.getChildren().clear();
        favoriteListContainer.getChildren().add(wrapper);
        return wrapper;
    }

    /**
     * A null loadingWrapper means cached rows are already on screen. The task fetches all remote
     * favorites, merges them with all local ones, saves the result, and then rereads only this
     * room from the DAO. The displayed list therefore always comes from the local store, not
     * straight from the API.
     */
    private void startApiRefresh(StackPane loadingWrapper) {
        long apiStartedAt = System.currentTimeMillis();
        Task<List<Favorite>> apiTask = new Task<>() {
            @Override
            protected List<Favorite> call() throws Exception {
                List<Favorite> remoteFavorites = loadFavorites();
                List<Favorite> localFavorites = FavoriteDAO.getAll();
                List<Favorite> mergedFavorites = mergeFavorites(remoteFavorites, localFavorites);
                if (mergedFavorites != null) {
                    FavoriteDAO.saveAll(mergedFavorites);
                }
                return FavoriteDAO.getByRoomId(roomId);
            }
        };

        apiTask.setOnSucceeded(e -> {
            List<Favorite> result = apiTask.getValue();
            logger.info("[ChatRoomCollection][load] api done roomId={} count={} elapsed={}ms",
                    roomId, result == null ? 0 : result.size(), System.currentTimeMillis() - apiStartedAt);
            setFavoriteData(result == null ? new ArrayList<>() : result);
            // Removal is by reference, so it only affects this task's spinner even if the
            // container was refilled meanwhile.
            if (loadingWrapper != null) {
                favoriteListContainer.getChildren().remove(loadingWrapper);
            }
        });

        // On failure no data is set; cached rows already on screen remain, and only this task's
        // spinner is removed.
        apiTask.setOnFailed(e -> {
            logger.error("聊天室收藏 API 載入失敗 roomId={}", roomId, apiTask.getException());
            if (loadingWrapper != null) {
                favoriteListContainer.getChildren().remove(loadingWrapper);
            }
        });

        Thread t = new Thread(apiTask, "API-ChatRoomFavorite");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Gson parses the API's JSON array into Favorite objects, and a null parse becomes an empty
     * list.
     */
    private List<Favorite> loadFavorites() {
        JsonArray favoriteArray = BelieveAPI.getAllFavoritesByTime("");
        Gson gson = new Gson();
        List<Favorite> result = gson.fromJson(favoriteArray, new TypeToken<List<Favorite>>() {
        }.getType());
        return result == null ? new ArrayList<>() : result;
    }

    /**
     * Only entries with action 1 and a non-null favoriteId are kept, except that a remote entry with
     * another action still replaces its local copy. Remote entries are inserted
     * last, so on a duplicate favoriteId the remote copy wins. LinkedHashMap keeps local order
     * first, with new remote ids appended.
     */
    private List<Favorite> mergeFavorites(List<Favorite> remoteFavorites, List<Favorite> localFavorites) {
        Map<String, Favorite> merged = new LinkedHashMap<>();
        if (localFavorites != null) {
            for (Favorite favorite : localFavorites) {
                if (favorite == null || favorite.getAction() != 1 || favorite.getFavoriteId() == null) {
                    continue;
                }
                merged.put(favorite.getFavoriteId(), favorite);
            }
        }
        if (remoteFavorites != null) {
            for (Favorite favorite : remoteFavorites) {
                if (favorite == null || favorite.getFavoriteId() == null) {
                    continue;
                }
                // Example: local {A action 1, B action 0}, remote {A action 0, C action 1, D
                // action 0}. B is dropped on the local pass, remote A replaces local A, C is
                // appended and D is skipped, giving [A(remote), C].
                if (favorite.getAction() != 1 && !merged.containsKey(favorite.getFavoriteId())) {
                    continue;
                }
                merged.put(favorite.getFavoriteId(), favorite);
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * Copies the input, so later changes to the caller's list do not reach masterList. Dates
     * compare as plain strings, so order is lexicographic. Because reversed() wraps nullsLast,
     * entries with null dates end up first.
     */
    private void setFavoriteData(List<Favorite> favorites) {
        favoriteList = favorites == null ? new ArrayList<>() : new ArrayList<>(favorites);
        favoriteList.sort(Comparator.comparing(Favorite::getDate, Comparator.nullsLast(String::compareTo)).reversed());
        masterList.setAll(favoriteList);
        filteredList.setAll(masterList);
        updatePlaceholder();
    }

    /**
     * A blank or whitespace-only keyword restores every item. Otherwise the untrimmed keyword is
     * lowercased and matched as a substring of content, fromjid, favoriteId or date, so "Img"
     * matches content containing "IMG". Null fields never match.
     */
    private void onSearchChanged(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            filteredList.setAll(masterList);
        } else {
            String key = keyword.toLowerCase();
            List<Favorite> matched = masterList.stream()
                    .filter(i -> {
                        String content = i.getMycontent() == null ? "" : i.getMycontent();
                        return content.toLowerCase().contains(key)
                                || (i.getFromjid() != null && i.getFromjid().toLowerCase().contains(key))
                                || (i.getFavoriteId() != null && i.getFavoriteId().toLowerCase().contains(key))
                                || (i.getDate() != null && i.getDate().toLowerCase().contains(key));
                    })
                    .collect(Collectors.toList());
            filteredList.setAll(matched);
        }
        updatePlaceholder();
    }

    /**
     * Chooses exactly one of three states: nothing loaded, loaded but no search match, or the
     * list. Both empty states cancel rendering and clear the container so stale batches cannot
     * refill it.
     */
    private void updatePlaceholder() {
        boolean hasFavorites = favoriteList != null && !favoriteList.isEmpty();
        boolean hasFiltered = filteredList != null && !filteredList.isEmpty();

        searchBox.setVisible(hasFavorites);
        searchBox.setManaged(hasFavorites);

        if (!hasFavorites) {
            cancelFavoriteRendering();
            noDataLabel.setText(BelieveManager.getI18nUtil().get("no.collection"));
            noDataContentLabel.setText(emptyDescription);
            noDataContentLabel.setVisible(true);
            noDataContentLabel.setManaged(true);
            emptyStateBox.setVisible(true);
            emptyStateBox.setManaged(true);
            favoriteListContainer.setVisible(false);
            favoriteListContainer.setManaged(false);
            favoriteListContainer.getChildren().clear();
            return;
        }

        // Here the search box stays visible, since hasFavorites is true, so the user can change
        // the keyword.
        if (!hasFiltered) {
            cancelFavoriteRendering();
            noDataLabel.setText(BelieveManager.getI18nUtil().get("contact.Search.noRecord"));
            noDataContentLabel.setText("");
            noDataContentLabel.setVisible(false);
            noDataContentLabel.setManaged(false);
            emptyStateBox.setVisible(true);
            emptyStateBox.setManaged(true);
            favoriteListContainer.setVisible(false);
            favoriteListContainer.setManaged(false);
            favoriteListContainer.getChildren().clear();
            return;
        }

        emptyStateBox.setVisible(false);
        emptyStateBox.setManaged(false);
        favoriteListContainer.setVisible(true);
        favoriteListContainer.setManaged(true);
        loadFavoriteListData(filteredList);
    }

    /**
     * A fresh generation is taken before clearing, so any earlier batch stops at its next check.
     * The snapshot keeps in-flight batches stable if filteredList changes later.
     */
    private void loadFavoriteListData(List<Favorite> list) {
        int generation = nextFavoriteRenderGeneration();
        favoriteListContainer.getChildren().clear();
        List<Favorite> snapshot = list == null ? List.of() : new ArrayList<>(list);
        logger.info("[ChatRoomCollection][render] start roomId={} count={}", roomId, snapshot.size());
        renderFavoriteListBatch(snapshot, 0, generation);
    }

    private int nextFavoriteRenderGeneration() {
        return ++favoriteRenderGeneration;
    }

    /**
     * Invalidates pending batches without starting a new render.
     */
    private void cancelFavoriteRendering() {
        favoriteRenderGeneration++;
    }

    /**
     * Every item counts toward the batch size even when it yields no panel, so skipped items still
     * use a slot. The null check on the container stops batches that run after the view has gone.
     */
    private void renderFavoriteListBatch(List<Favorite> items, int startIndex, int generation) {
        if (generation != favoriteRenderGeneration || favoriteListContainer == null) {
            return;
        }

        int index = startIndex;
        int processed = 0;
        while (index < items.size() && processed < FAVORITE_RENDER_BATCH_SIZE) {
            Favorite item = items.get(index++);
            processed++;

            Node itemPanel = createFavoriteItemPanel(item);
            if (itemPanel != null) {
                favoriteListContainer.getChildren().add(itemPanel);
            }
        }

        if (index >= items.size()) {
            logger.info("[ChatRoomCollection][render] done roomId={} count={}", roomId, items.size());
            return;
        }

        // Effectively final copy of index, required for capture by the lambda.
        int nextIndex = index;
        PauseTransition nextBatch = new PauseTransition(FAVORITE_RENDER_BATCH_DELAY);
        nextBatch.setOnFinished(e -> renderFavoriteListBatch(items, nextIndex, generation));
        nextBatch.play();
    }

    /**
     * Only action 1 is rendered. The content is repaired and then written back into the Favorite,
     * which is the same object held in masterList, so later searches see the repaired text. A null
     * type means the content could not be classified, and the item is skipped.
     */
    private Node createFavoriteItemPanel(Favorite item) {
        if (item == null || item.getAction() != 1) {
            return null;
        }

        String repairedContent = FavoriteUtils.repairLegacyContent(
                item.getMycontent(),
                item.getFtype(),
                item.getFavoriteId()
        );
        item.setMycontent(repairedContent);
        String type = FavoriteUtils.extractType(repairedContent);
        if (type == null) {
            logger.info("Unknown favorite type favoriteId={}", item.getFavoriteId());
            return null;
        }

        // A failure while building one item is logged and the item skipped, so the rest of the
        // batch still renders.
        try {
            return FileMessageAvatarPanelUtilController.createPanel(
                    item,
                    type,
                    this::refreshRoomFavoriteData,
                    t -> refreshRoomFavoriteData(),
                    () -> showCollectionDetailPanel(item, type)
            );
        } catch (Exception ex) {
            logger.error("render chatroom favorite failed favoriteId={} type={}", item.getFavoriteId(), type, ex);
            return null;
        }
    }

    /**
     * Pending batches are cancelled because the list leaves the scene. Every child of rootPane is
     * cleared, not just the center, before the 260x820 detail panel is set. Its back action goes
     * through runLater to showCollectionPanel.
     */
    private void showCollectionDetailPanel(Favorite favorite, String type) {
        cancelFavoriteRendering();
        Node panel = MyCollectionDetailPanelController.createPanel(
                260, 820,
                favorite,
                type,
                () -> Platform.runLater(this::showCollectionPanel)
        );

        rootPane.getChildren().clear();
        rootPane.setCenter(panel);

        // Re-fires the current theme so listeners, including any new panels, apply their
        // stylesheets.
        Platform.runLater(() -> {
            String currentTheme = BelieveManager.getSessionManager().getStyleMode();
            if (currentTheme == null) {
                currentTheme = "light";
            }
            ThemeEventBus.fireThemeChanged(currentTheme);
        });
    }

    /**
     * Builds a completely new panel with its own controller and reload, and nests it as this
     * rootPane's center. It reuses roomId and onBack but takes the default title and description,
     * not any custom texts.
     */
    private void showCollectionPanel() {
        Node panel = createPanel(400, 820, roomId, onBack);

        rootPane.getChildren().clear();
        rootPane.setCenter(panel);

        Platform.runLater(() -> {
            String currentTheme = BelieveManager.getSessionManager().getStyleMode();
            if (currentTheme == null) {
                currentTheme = "light";
            }
            ThemeEventBus.fireThemeChanged(currentTheme);
        });
    }

    /**
     * ✅ 語言變更時更新 UI
     *
     * @param languageCode 語言代碼
     */
    private void onLanguageChanged(String languageCode) {
        titleLabel.setText(panelTitle);
        searchField.setPromptText(BelieveManager.getI18nUtil().get("search"));
        updatePlaceholder();
    }

    /**
     * ✅ 應用主題
     *
     * @param newTheme 新主題（"light" 或 "dark"）
     */
    public void applyTheme(String newTheme) {
        // 清空並重新載入樣式表
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(getClass().getResource(
                "/settings/mycollection/" + ("dark".equals(newTheme) ? "MyCollectionPanel-dark.css" : "MyCollectionPanel.css")).toExternalForm());
    }
}
