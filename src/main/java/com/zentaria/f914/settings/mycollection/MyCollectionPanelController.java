/*
 * Drives the settings panel that lists saved favorites. It reads the local store on a background
 * thread and shows that cache at once when it has entries. It then fetches the server list, merges
 * it with the local rows, saves the merge and shows it again sorted by date. Two counters discard
 * stale work: callbacks must still match the current load generation, and queued batches of item
 * panels must still match the current render generation. Attaching the panel to a scene subscribes
 * to theme and language events and may reload, while detaching cancels loads and rendering.
 * Opening an item swaps in a detail panel, and going back builds a fresh list panel from FXML.
 */
package com.zentaria.f914.settings.mycollection;

import com.zentaria.f914.dao.FavoriteDAO;
import com.zentaria.f914.dao.FavoriteUtils;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.settings.SettingsPanelLifecycle;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LoadingDialog;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task success and failure handlers run on the JavaFX application thread, so the callbacks below
 * update the node fields and lists directly.
 */
public class MyCollectionPanelController implements Initializable, SettingsPanelLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(MyCollectionPanelController.class);
    /**
     * Number of item panels built per pass. With 20 favorites the passes cover indexes 0–7, 8–15
     * and 16–19, with two pauses between them.
     */
    private static final int FAVORITE_RENDER_BATCH_SIZE = 8;
    /**
     * Pause between passes, which hands control back to the FX thread between batches instead of
     * building a long list in one go.
     */
    private static final Duration FAVORITE_RENDER_BATCH_DELAY = Duration.millis(8);

    /** 最外層 BorderPane */
    @FXML private BorderPane rootPane;
    /** 切換按鈕（不顯示） */
    @FXML private ToggleButton toggleSwitch;
    /** 標題文字 */
    @FXML
    private Label titleLabel;
    /** 收藏列表捲軸 */
    @FXML private ScrollPane scrollPane;

    @FXML
    private ScrollPane favoritescrollPane;

    @FXML
    private javafx.scene.control.TextField searchField;

    @FXML private javafx.scene.image.ImageView searchIcon;
    @FXML private ImageView emptyStateImage;

    /** 收藏列表容器（由 FXML 注入） */
    @FXML private VBox favoriteListContainer;
    @FXML private javafx.scene.layout.HBox searchBox;
    @FXML private VBox emptyStateBox;

    @FXML
    private Label noDataLabel;

    @FXML
    private Label noDataContentLabel;
    /** 收藏列表 */
    private List<Favorite> favoriteList;
    /** 主資料列表 */
    private ObservableList<Favorite> masterList = FXCollections.observableArrayList();
    /** 過濾後顯示列表 */
    private ObservableList<Favorite> filteredList = FXCollections.observableArrayList();
    /**
     * Bumped by every new render and every cancel. A queued batch whose captured value no longer
     * matches stops adding panels.
     */
    private int favoriteRenderGeneration = 0;
    /**
     * Bumped by each refresh and by cancelling loads. DB and API callbacks that carry an older
     * value return without touching the UI.
     */
    private int favoriteLoadGeneration = 0;
    /**
     * Kept so a new refresh or a detach can cancel the in-flight task, and so activation can tell
     * whether a load is still pending.
     */
    private Task<List<Favorite>> activeDbTask;
    private Task<List<Favorite>> activeApiTask;
    /**
     * Set on detach and cleared on activation. It makes deactivation run once per detach, and it
     * makes load callbacks ignore results while the panel is detached.
     */
    private boolean panelDetached;
    /**
     * Cleared when the detail view replaces the list. While it is false, load callbacks are
     * ignored and activation neither subscribes nor reloads.
     */
    private boolean showingCollectionList = true;
    private boolean panelListenersRegistered;
    /**
     * Held as fields so the very same listener instances can later be passed to removeListener.
     */
    private final ThemeEventBus.ThemeListener themeListener = this::applyTheme;
    private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;
    LoadingDialog lightDialog;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        // 套用主題
        if (currentTheme == null) currentTheme = "light";
        applyTheme(currentTheme);

        // 設定 UI 的預設值
        toggleSwitch.setVisible(false);

        titleLabel.setText(BelieveManager.getI18nUtil().get("my.collection"));

        searchIcon.setImage(new javafx.scene.image.Image(
                getClass().getResourceAsStream("/images/Search.png")
        ));
        searchField.setPromptText(BelieveManager.getI18nUtil().get("search"));
        // Every text change re-filters, but only once a load has stored a non-empty favorite list.
        searchField.textProperty().addListener((obs, oldText, newText) -> onSearchChanged(newText));
        // The first load starts here rather than on activation. Activation reloads only if that
        // load left no list and no task is still running.
        installLifecycleHooks();

        // 載入收藏資料
        refreshMyIfavoriteData();

    }

    private void installLifecycleHooks() {
        // Removal from a scene counts as deactivation. Attachment to any new scene, including a
        // move between scenes, counts as activation and passes the current load generation.
        rootPane.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null && oldScene != null) {
                onSettingsPanelDeactivated();
                return;
            }
            if (newScene != null) {
                onSettingsPanelActivated(favoriteLoadGeneration);
            }
        });
    }

    private void registerPanelListeners() {
        if (panelListenersRegistered) {
            return;
        }
        // 訂閱事件
        ThemeEventBus.addListener(themeListener);
        LanguageSettingsEventBus.addListener(languageListener);
        panelListenersRegistered = true;
    }

    private void unregisterPanelListeners() {
        if (!panelListenersRegistered) {
            return;
        }
        // 取消事件訂閱
        ThemeEventBus.removeListener(themeListener);
        LanguageSettingsEventBus.removeListener(languageListener);
        panelListenersRegistered = false;
    }

    @Override
    public void onSettingsPanelActivated(long generation) {
        panelDetached = false;
        // Listeners are subscribed only while the list view is showing.
        if (showingCollectionList) {
            registerPanelListeners();
        }
        if (shouldReloadFavoritesOnActivation()) {
            refreshMyIfavoriteData();
        }
    }

    private boolean shouldReloadFavoritesOnActivation() {
        // Reloads only when no list has been stored yet and neither task is in flight. One such
        // case is a detach that cancelled the first load before any result arrived.
        return showingCollectionList
                && favoriteList == null
                && !isTaskRunning(activeDbTask)
                && !isTaskRunning(activeApiTask);
    }

    @Override
    public void onSettingsPanelDeactivated() {
        // Both the scene listener and outside callers of this public method can invoke it. The
        // flag turns any repeat call into a no-op until the next activation.
        if (panelDetached) {
            return;
        }
        panelDetached = true;
        logger.info("[MyCollection][lifecycle] detached cancelRender=true dbRunning={} apiRunning={}",
                isTaskRunning(activeDbTask), isTaskRunning(activeApiTask));
        // Pending render batches stop first. Cancelling the loads then bumps the load generation,
        // so handlers that are already queued are ignored.
        cancelFavoriteRendering();
        cancelActiveFavoriteLoads();
        unregisterPanelListeners();
    }

    /**
     * 建立 icon
     */
    private javafx.scene.image.ImageView createIcon(javafx.scene.image.Image icon) {
        javafx.scene.image.ImageView iv = new javafx.scene.image.ImageView(icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }

    /**
     * 收藏搜尋框事件
     */
    private void onSearchChanged(String keyword) {
        // Typing does nothing before a list is loaded or while it is empty. Later loads reset the
        // filtered list to the full list without re-applying the typed text.
        if (favoriteList == null || favoriteList.isEmpty()) {

            return;
        }

        filterList(keyword);
    }

    /**
     * 依關鍵字過濾 search
     */
    private void filterList(String keyword) {
        // Blank or whitespace-only text restores the full list.
        if (keyword == null || keyword.trim().isEmpty()) {
            filteredList.setAll(masterList);
        } else {
            // Only case is folded and the keyword is not trimmed, so "abc " matches only text
            // containing "abc" followed by a space.
            String key = keyword.toLowerCase();
            List<Favorite> matched = masterList.stream()
                    .filter(i -> {
                        // Null content counts as empty. The sender id, favorite id and date are
                        // also searched, each one skipped when it is null.
                        String content = i.getMycontent() == null ? "" : i.getMycontent();
                        return content.toLowerCase().contains(key)
                                || (i.getFromjid() != null && i.getFromjid().toLowerCase().contains(key))
                                || (i.getFavoriteId() != null && i.getFavoriteId().toLowerCase().contains(key))
                                || (i.getDate() != null && i.getDate().toLowerCase().contains(key));
                    })
                    .collect(Collectors.toList());
            filteredList.setAll(matched);
        }
        // The placeholder logic checks favoriteList, not the filtered list. A search with no
        // matches therefore keeps the list area and search box visible and renders no rows.
        updatePlaceholder();
    }

    public List<Favorite> loadFavorites() {
        List<Favorite> result = new ArrayList<>();
        JsonArray favoriteArray = BelieveAPI.getAllFavoritesByTime("");

        Gson gson = new Gson();
        // The anonymous TypeToken subclass captures List<Favorite>, so Gson builds Favorite
        // elements rather than generic maps.
        result = gson.fromJson(favoriteArray, new TypeToken<List<Favorite>>() {
        }.getType());

        return result;
    }

    /**
     * Loading 產生器
     */
    private StackPane addLoadingWrapper() {
        // Queued render batches are cancelled first so they cannot append item panels beside the
        // spinner after the container is cleared.
        cancelFavoriteRendering();
        javafx.scene.layout.VBox loadingPane =
                com.zentaria.f914.util.ProgressUtil.createLoadingIndicator();
        loadingPane.setAlignment(Pos.CENTER);

        StackPane wrapper = new StackPane(loadingPane);
        wrapper.setMinHeight(400);

        emptyStateBox.setVisible(false);

        favoriteListContainer.setVisible(true);
        favoriteListContainer.setManaged(true);

        // The spinner becomes the container's only child. The wrapper is returned so the API
        // callbacks can remove exactly this node.
        favoriteListContainer.getChildren().clear();
        favoriteListContainer.getChildren().add(wrapper);

        return wrapper;
    }

    /**
     * 背景啟動 API 更新資料
     */    
    private void startApiRefresh(StackPane loadingWrapper, int generation) {
        Task<List<Favorite>> apiTask = new Task<>() {
            @Override
            protected List<Favorite> call() throws Exception {
                // The remote list is fetched first. A cancel during that fetch returns an empty
                // list before the local store is read or written.
                List<Favorite> remoteFavorites = loadFavorites();
                if (isCancelled()) {
                    return Collections.emptyList();
                }
                List<Favorite> localFavorites = FavoriteDAO.getAll();
                List<Favorite> mergedFavorites = mergeFavorites(remoteFavorites, localFavorites);
                if (mergedFavorites != null) {
                    // The merge is written back to the local store, so the next refresh finds it
                    // as cache.
                    FavoriteDAO.saveAll(mergedFavorites);
                }
                return mergedFavorites;
            }
        };

        apiTask.setOnSucceeded(event -> {
            // A stale generation, a detached panel or the detail view makes this handler discard
            // the result. A null result becomes an empty list and shows the empty state.
            if (!isFavoriteListActive(generation)) {
                return;
            }
            List<Favorite> result = apiTask.getValue();
            if (result == null) {
                result = new ArrayList<>();
            }
            favoriteList = result;

            masterList.setAll(result);
            // Sorted newest first by date string; favorites with a null date go last.
            masterList.sort(Comparator.comparing(Favorite::getDate, Comparator.nullsFirst(Comparator.<String>naturalOrder())).reversed());
            filteredList.setAll(masterList);

            updatePlaceholder();

            if (loadingWrapper != null) {
                favoriteListContainer.getChildren().remove(loadingWrapper);
            }
        });

        // On failure nothing but the spinner changes, so a cached list that is already shown stays
        // on screen.
        apiTask.setOnFailed(event -> {
            if (apiTask.isCancelled() || !isFavoriteListActive(generation)) {
                return;
            }
            logger.error("API 載入我的收藏失敗", apiTask.getException());
            if (loadingWrapper != null) {
                favoriteListContainer.getChildren().remove(loadingWrapper);
            }
        });

        // Stored before the thread starts so that a later refresh or detach can cancel it.
        activeApiTask = apiTask;
        Thread thread = new Thread(apiTask, "API-MyFavorite");
        // A daemon thread, so an unfinished fetch does not keep the JVM running on exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Keys by favoriteId in a LinkedHashMap: local entries go in first and remote entries with the
     * same id replace them, keeping the first-seen position. Entries that are null, have no id, or
     * whose action is not 1 are dropped; a remote one whose action is not 1 drops its local copy.
     */
    private List<Favorite> mergeFavorites(List<Favorite> remoteFavorites, List<Favorite> localFavorites) {
        // Example: local A and B, then remote B2, C, and A with action 0. After the local pass the
        // map holds {A, B}. B2 replaces B in place, giving {A, B2}. C is appended, giving {A, B2,
        // C}. The remote A removes its entry, so the result is [B2, C].
        Map<String, Favorite> merged = new LinkedHashMap<>();
        if (localFavorites != null) {
            for (Favorite favorite : localFavorites) {
                if (favorite != null
                        && favorite.getAction() == 1
                        && favorite.getFavoriteId() != null) {
                    merged.put(favorite.getFavoriteId(), favorite);
                }
            }
        }
        if (remoteFavorites != null) {
            for (Favorite favorite : remoteFavorites) {
                if (favorite != null
                        && favorite.getAction() == 1
                        && favorite.getFavoriteId() != null) {
                    merged.put(favorite.getFavoriteId(), favorite);
                } else if (favorite != null && favorite.getFavoriteId() != null) {
                    merged.remove(favorite.getFavoriteId());
                }
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * 外部呼叫的資料更新入口
     */
    public void refreshMyIfavoriteData() {
        // Incrementing first makes the handlers of every earlier load stale, even for tasks that
        // already finished and queued a handler.
        final int generation = ++favoriteLoadGeneration;
        cancelTask(activeDbTask);
        cancelTask(activeApiTask);

        Task<List<Favorite>> dbTask = new Task<>() {
            @Override
            protected List<Favorite> call() throws Exception {
                return FavoriteDAO.getAll();
            }
        };

        dbTask.setOnSucceeded(event -> {
            if (!isFavoriteListActive(generation)) {
                return;
            }
            List<Favorite> dbResult = dbTask.getValue();

            // An empty cache is treated like no cache, so the spinner shows while the server is
            // asked.
            boolean hasCache = dbResult != null && !dbResult.isEmpty();

            if (hasCache) {
                // 有快取 → 直接顯示
                favoriteList = dbResult;
                masterList.setAll(dbResult);
                filteredList.setAll(masterList);
                updatePlaceholder();

                // 背景更新 API（不顯示 loading）
                startApiRefresh(null, generation);

            } else {
                // 沒快取 → 顯示 loading，背景打 API
                StackPane loadingWrapper = addLoadingWrapper();
                startApiRefresh(loadingWrapper, generation);
            }
        });

        dbTask.setOnFailed(event -> {
            // A failed local read still falls through to the server fetch, shown behind a spinner.
            if (dbTask.isCancelled() || !isFavoriteListActive(generation)) {
                return;
            }
            logger.error("DB 讀取我的收藏失敗", dbTask.getException());
            StackPane loadingWrapper = addLoadingWrapper();
            startApiRefresh(loadingWrapper, generation);
        });

        activeDbTask = dbTask;
        Thread thread = new Thread(dbTask, "DB-MyFavorite");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * All three must hold: the callback belongs to the latest load, the panel is attached, and the
     * list view is showing rather than the detail view.
     */
    private boolean isFavoriteListActive(int generation) {
        return generation == favoriteLoadGeneration
                && !panelDetached
                && showingCollectionList;
    }

    private void cancelActiveFavoriteLoads() {
        // Bumping the generation invalidates handlers that are already queued, which cancelling
        // alone cannot stop. Clearing the fields makes isTaskRunning report both loads as not
        // running.
        favoriteLoadGeneration++;
        cancelTask(activeDbTask);
        cancelTask(activeApiTask);
        activeDbTask = null;
        activeApiTask = null;
    }

    private void cancelTask(Task<?> task) {
        // Null and finished tasks are left alone.
        if (task != null && !task.isDone()) {
            task.cancel(true);
        }
    }

    private boolean isTaskRunning(Task<?> task) {
        return task != null && !task.isDone();
    }

    private void updatePlaceholder() {
        boolean isEmpty = (favoriteList == null || favoriteList.isEmpty());

        // 無 / 有資料切換顯示區塊
        emptyStateBox.setVisible(isEmpty);
        emptyStateBox.setManaged(isEmpty);

        favoriteListContainer.setVisible(!isEmpty);
        favoriteListContainer.setManaged(!isEmpty);

        // The empty branch also stops pending batches and removes the rows. It takes the search
        // box out of layout as well as hiding it, so no gap is left.
        if (isEmpty) {
            cancelFavoriteRendering();
            favoriteListContainer.getChildren().clear();
            noDataLabel.setText(BelieveManager.getI18nUtil().get("no.collection"));
            noDataContentLabel.setText(BelieveManager.getI18nUtil().get("no.collection.content"));

            // ★ 空資料時，整個搜尋區塊拿掉（不只 hide）
            searchBox.setVisible(false);
            searchBox.setManaged(false);

        } else {
            // ★ 有資料時，整個搜尋區塊出現
            searchBox.setVisible(true);
            searchBox.setManaged(true);

            // Renders filteredList, which is either the full list set by a load or the result of
            // the latest search.
            loadFavoriteListData(filteredList);
        }
    }

    /**
     * 收藏清單顯示
     */
    private void loadFavoriteListData(List<Favorite> list) {
        // A fresh generation makes batches from any earlier render stop at their next pass.
        int generation = nextFavoriteRenderGeneration();
        favoriteListContainer.getChildren().clear();

        // Batches read this copy, so later changes to filteredList do not change the items a
        // queued pass reads. A null list renders nothing.
        List<Favorite> snapshot = (list == null) ? List.of() : new ArrayList<>(list);
        logger.info("[MyCollection][render] start count={}", snapshot.size());
        renderFavoriteListBatch(snapshot, 0, generation);
    }

    private int nextFavoriteRenderGeneration() {
        return ++favoriteRenderGeneration;
    }

    private void cancelFavoriteRendering() {
        favoriteRenderGeneration++;
    }

    private void renderFavoriteListBatch(List<Favorite> items, int startIndex, int generation) {
        if (generation != favoriteRenderGeneration || favoriteListContainer == null) {
            return;
        }

        int index = startIndex;
        int processed = 0;
        long batchStart = System.nanoTime();
        // Items for which createFavoriteItemPanel returns null still count toward the batch of
        // eight.
        while (index < items.size() && processed < FAVORITE_RENDER_BATCH_SIZE) {
            Favorite item = items.get(index++);
            processed++;

            Node itemPanel = createFavoriteItemPanel(item);
            if (itemPanel != null) {
                favoriteListContainer.getChildren().add(itemPanel);
            }
        }

        // An empty list ends here on the first call and logs a count of zero.
        if (index >= items.size()) {
            long elapsedMs = (System.nanoTime() - batchStart) / 1_000_000L;
            logger.info("[MyCollection][render] done count={} lastBatchMs={}", items.size(), elapsedMs);
            return;
        }

        // Each pass schedules the next with the index it reached and the same generation, so a
        // superseded chain ends at its next pass.
        final int nextIndex = index;
        PauseTransition nextBatch = new PauseTransition(FAVORITE_RENDER_BATCH_DELAY);
        nextBatch.setOnFinished(event -> renderFavoriteListBatch(items, nextIndex, generation));
        nextBatch.play();
    }

    private Node createFavoriteItemPanel(Favorite item) {
        // Entries whose action is not 1 get no panel, the same rule the merge applies.
        if (item == null || item.getAction() != 1) {
            return null;
        }
        String originalMycontent = item.getMycontent();
        // The repaired content is written back into the Favorite. The objects held in masterList,
        // which filterList searches, carry the repaired text from then on.
        String healedMycontent = FavoriteUtils.repairLegacyContent(
                originalMycontent,
                item.getFtype(),
                item.getFavoriteId()
        );
        item.setMycontent(healedMycontent);

        String type = extractType(healedMycontent);
        // Content with no extractable type gets no panel; only an info line is logged.
        if (type == null) {
            logger.info("Unknown TYPE, favoriteId:{}", item.getFavoriteId());
            return null;
        }
        try {
            // Two of the callbacks reload the whole list. The third opens the detail view for this
            // item with its extracted type.
            return com.zentaria.f914.settings.mycollection.FileMessageAvatarPanelUtilController.createPanel(
                item,
                type,
                this::refreshMyIfavoriteData,
                t -> refreshMyIfavoriteData(),
                () -> showMyCollectionDetailPanel(item, type)
            );
        } catch (Exception e) {
            // A failure for one item skips only that item, and the rest of the batch continues.
            LogSanitizer.logException(e);
            logger.info("Type {} Exception: favoriteId:{}，errmsg:{}", type, item.getFavoriteId(), e.getMessage());
            return null;
        }
    }

    /**
     * 解析項目類型
     */
    private String extractType(String content) {
        return FavoriteUtils.extractType(content);
    }


    /**
     * 顯示單筆收藏詳情
     */
    public void showMyCollectionDetailPanel(Favorite fav, String type) {
        // Cleared first so that any load callback or activation arriving from here on is ignored.
        showingCollectionList = false;
        cancelFavoriteRendering();
        cancelActiveFavoriteLoads();
        unregisterPanelListeners();
        // The back callback is deferred with runLater and builds a new list panel instead of
        // reusing this controller.
        Node panel = MyCollectionDetailPanelController.createPanel(
                260, 820, fav, type,
                () -> Platform.runLater(() -> showMyCollectionPanel())
        );
        rootPane.getChildren().clear();
        rootPane.setCenter(panel);
    }

    public void showMyCollectionPanel() {
        // 生成新的MyCollectionPanel
        Node panel = createPanel(260, 820);

        // 將新的 panel 放入 rootPane
        rootPane.getChildren().clear();
        rootPane.setCenter(panel);
    }

    /**
     * 由外部注入收藏清單
     */
    public void setMyCollectionInfo(List<Favorite> list) {
        // Null input changes nothing. An empty list shows the empty state.
        if (list == null) return;

        // 注入資料
        this.favoriteList = list;

        masterList.setAll(list);
        // Sorts by date string, descending, with null dates last. For example, "b", null, "c"
        // becomes "c", "b", null; the strings are compared as text, not parsed.
        masterList.sort(Comparator.comparing(Favorite::getDate, Comparator.nullsFirst(Comparator.<String>naturalOrder())).reversed());

        filteredList.setAll(masterList);

        updatePlaceholder();
    }

    public void updateLocaleAndFont() {
        // Only the title and the search prompt are re-read. The empty-state texts are set each
        // time updatePlaceholder shows that state.
        titleLabel.setText(BelieveManager.getI18nUtil().get("my.collection"));
        searchField.setPromptText(BelieveManager.getI18nUtil().get("search"));
    }

    /**
     * 外部靜態建立 Panel 的入口
     */
    public static Node createPanel(double width, double height) {
        try {

            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    MyCollectionPanelController.class.getResource("/settings/mycollection/MyCollectionPanel.fxml")
            );
            BorderPane panel = loader.load();
            MyCollectionPanelController controller = loader.getController();

            return panel;

        } catch (IOException e) {
            LogSanitizer.logException(e);
            // When the FXML fails to load, a plain label with an error message is returned in
            // place of the panel, so callers still receive a Node.
            return new Label("載入 MyCollectionPanel 失敗");
        }
    }

    public void applyTheme(String newTheme) {
        // normalize
        final String theme = "dark".equalsIgnoreCase(newTheme) ? "dark" : "light";

        // Clearing first leaves exactly one stylesheet on the root after each switch.
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(
                getClass().getResource(
                        "/settings/mycollection/" + ("dark".equals(theme)
                                ? "MyCollectionPanel-dark.css"
                                : "MyCollectionPanel.css")
                ).toExternalForm()
        );
    }

    private void onLanguageChanged(String newLanguageCode) {
        // The language code is not used; the texts come from the shared i18n utility.
        updateLocaleAndFont();
    }

}
