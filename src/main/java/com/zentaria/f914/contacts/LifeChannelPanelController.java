/*
 * Builds a JavaFX panel with a row of category toggle buttons and a pageable, client-filterable
 * list of channel cards beside it. Categories come from the local DB cache when it is non-empty
 * and under 24 hours old by the in-memory sync time, otherwise from the remote API, with the cache
 * replaced on success and reused when the API returns nothing. Choosing a category resets paging
 * and fetches page one; scrolling near the bottom fetches further pages of 50. Each background
 * load captures the lifecycle guard generation, and channel loads also record the requested sort
 * id, so FX-thread callbacks drop results that no longer match; the isLoading flag keeps next-page
 * loads from overlapping. Cards carry their channel object as user data, which the search filter
 * and the follow toggle read back, and follow changes update the button at once and roll back on
 * failure. initialize must run before any load, and destroy detaches the search, theme and XMPP
 * listeners it registered.
 */
package com.zentaria.f914.contacts;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.dao.ChannelSortDAO;
import com.zentaria.f914.dao.ChannelnfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.ChannelSettingOverlaySupport;
import com.zentaria.f914.models.ChannelSort;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.LifecycleTokenGuard;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.TruncatedTextTooltipUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Life Channel panel controller.
 *
 * <p>Left sort list with DB cache, right channel list with paging and request-level preemption.</p>
 */
public class LifeChannelPanelController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(LifeChannelPanelController.class);

    // ══════════════════════════════════════════
    // FXML UI 子组件
    // ══════════════════════════════════════════

    @FXML private BorderPane lcRoot;
    @FXML private Label titleLabel;
    /**
     * Shown and managed only while the XMPP connection is closed or not authenticated;
     * updateOfflineBanner is the only code here that toggles it.
     */
    @FXML private Label offlineBannerLabel;

    /** 左侧 sort 按钮容器（HBox） */
    @FXML private HBox sortListVBox;

    /** 右侧频道列表容器（ScrollPane 的 content） */
    @FXML private VBox channelListVBox;

    /** 右侧滚动面板（支持分页滚动加载） */
    @FXML
    private ScrollPane channelScrollPane;

    /** 右侧内容切换 Pane（loading / error / empty / scrollPane） */
    @FXML
    private StackPane rightContentPane;

    /**
     * These three panes and the channel scroll pane are switched together by the show*Pane
     * methods, so exactly one of the four is visible after each call.
     */
    @FXML private VBox loadingPane;
    @FXML private VBox errorPane;
    @FXML private VBox emptyPane;

    @FXML private Label loadingLabel;
    @FXML private Label errorLabel;
    @FXML private Label emptyLabel;

    @FXML private Button retryButton;

    /** 搜索入口按钮（搜索框 HBox 中放大镜图标） */
    @FXML private Button searchEntryButton;

    /** 搜索入口按钮内的放大镜图标 ImageView */
    @FXML private ImageView searchEntryIcon;

    /** 搜索框容器 HBox */
    @FXML private HBox searchBoxContainer;

    /** 搜索关键字输入框 */
    @FXML private TextField searchField;

    /** 放大镜图标 ImageView */
    @FXML private ImageView magnifierIcon;

    /** 清空搜索按钮 */
    @FXML private Button clearButton;
    /**
     * applyI18n sets its text only when this field is non-null.
     */
    @FXML private Tooltip clearTooltip;

    // ══════════════════════════════════════════
    // 内部状态
    // ══════════════════════════════════════════

    /** 当前选中的 sortId */
    private int currentSortId = -1;

    /** 当前分页页码 */
    private int currentPageNum = 1;

    /** 防止并发重复请求 */
    private final AtomicBoolean isLoading = new AtomicBoolean(false);

    /** 是否还有更多分页 */
    private boolean hasMorePages = true;

    /** 左侧 sort 分类按钮互斥组 */
    private ToggleGroup sortGroup;

    /** 搜索框当前关键字（trim 后），空字符串表示不过滤 */
    private String currentSearchQuery = "";

    /** 搜索框监听器引用（用于 destroy 时移除） */
    private javafx.beans.value.ChangeListener<String> searchTextListener;

    /**
     * Channels requested per page; a page with fewer items than this ends paging, and it also caps
     * the DB fallback read for page one.
     */
    private static final int PAGE_SIZE = 50;

    /** Sort 缓存有效期：24 小时 */
    private static final long SORT_CACHE_TTL_MS = 24L * 60 * 60 * 1000;

    /** 上次从 API 拉取 sort 列表的时间（ms），0 表示从未拉取 */
    private volatile long lastSortSyncTime = 0;

    /** 当前最新请求的 sortId（防旧请求回调污染 UI） */
    private final AtomicInteger currentRequestSortId = new AtomicInteger(-1);

    /** 页面生命周期令牌（用于暂停/恢复及丢弃过期的异步回调） */
    private final LifecycleTokenGuard lifecycleGuard = new LifecycleTokenGuard();

    /** 外部注入的右侧面板；为空时从 Scene 中 lookup */
    private StackPane externalRightPane;

    /** 主题监听器引用（仅用于 destroy 时移除） */
    private ThemeEventBus.ThemeListener themeListener;

    /** XMPP 连接监听器引用（仅用于 destroy 时移除） */
    private org.jivesoftware.smack.AbstractConnectionListener xmppConnectionListener;

    /** 头像图片加载线程池 */
    private static final java.util.concurrent.ExecutorService IMAGE_LOADER_EXECUTOR =
            java.util.concurrent.Executors.newFixedThreadPool(4, r -> {
                // Daemon threads do not keep the JVM alive at exit; because the pool is static,
                // every panel instance shares these four threads for avatar loading.
                Thread t = new Thread(r, "LifeChannel-ImageLoader");
                t.setDaemon(true);
                return t;
            });

    /**
     * Optional; when set, opened chat rooms render into this pane instead of the node found by
     * looking up #rightContentPane in the scene, and it is handed on to the search panel.
     */
    public void setExternalRightPane(StackPane pane) {
        this.externalRightPane = pane;
    }

    // ══════════════════════════════════════════
    // 初始化
    // ══════════════════════════════════════════

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        logger.info("[BelieveTrace][LifeChannelPanel][init] start");
        // loadPublicSrvSort and loadChannelList return early unless the guard reports active, so
        // activation has to happen before the first load below.
        lifecycleGuard.activate();
        // Runs inside initialize, after FXML injection, so the labels exist; searchField and
        // clearTooltip are still null-checked in applyI18n.
        applyI18n();

        // 初始化互斥组
        sortGroup = new ToggleGroup();

        // 注册主题监听（启动时立即加载当前主题）
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        // Applies the current style mode at once; applyTheme itself defers the stylesheet swap
        // through Platform.runLater.
        applyTheme(currentTheme);
        // Keeping the method reference in a field lets destroy remove the same listener object
        // from the bus, since a new this::applyTheme would be a different object.
        themeListener = this::applyTheme;
        ThemeEventBus.addListener(themeListener);

        // 监听 ScrollPane 滚动，滚动到 90% 位置时触发下一页
        channelScrollPane.vvalueProperty().addListener((obs, oldVal, newVal) -> {
            // Fires on every vvalue change; at 0.9 or more, for example 0.93 after scrolling, a
            // next page is requested unless a load is running or paging has ended. This isLoading
            // read is a quick check; loadChannelList re-checks it atomically.
            if (newVal.doubleValue() >= 0.9 && !isLoading.get() && hasMorePages) {
                logger.info("[BelieveTrace][LifeChannelPanel][scroll] trigger next page currentPage={}", currentPageNum);
                loadNextPage();
            }
        });

        // 初始化搜索框（放大镜图标、监听器、清空按钮）
        initSearchBox();

        // 加载 Sort 列表：
        //   1. DB 缓存有数据且未过期时直接使用
        //   2. 否则拉取 API，成功后更新缓存和 UI
        loadPublicSrvSort();

        // 注册 XMPP 连接监听，用于登录/掉线时更新 Banner 显示
        registerXmppConnectionListener();
    }

    /**
     * 注册 XMPP 连接状态监听，根据连接状态显示/隐藏离线 Banner
     */
    private void registerXmppConnectionListener() {
        // Without a connection no listener is registered, the banner keeps its FXML state, and
        // destroy skips the removal because the field stays null.
        org.jivesoftware.smack.AbstractXMPPConnection conn = BelieveManager.getConnection();
        if (conn == null) {
            logger.warn("[BelieveTrace][LifeChannelPanel][init] xmpp connection is null, skip listener register");
            return;
        }
        // Each callback only toggles the banner through updateOfflineBanner, which posts to the FX
        // thread, so these callbacks may arrive on any thread.
        xmppConnectionListener = new org.jivesoftware.smack.AbstractConnectionListener() {
            @Override
            public void connected(org.jivesoftware.smack.XMPPConnection connection) {
                logger.info("[BelieveTrace][LifeChannelPanel][xmpp] connected - hide offline banner");
                updateOfflineBanner(false);
            }

            // After a (re)login the sync time is reset to 0, which makes the age check in
            // loadPublicSrvSort exceed the 24-hour TTL, so the next sort load goes to the API;
            // this callback does not start a load itself.
            @Override
            public void authenticated(org.jivesoftware.smack.XMPPConnection connection, boolean resumed) {
                // 重新登录后重置 sort 同步时间，下次加载时重新拉取最新 sort 列表
                lastSortSyncTime = 0;
                logger.info("[BelieveTrace][LifeChannelPanel][xmpp] authenticated resumed={} reset sortSyncTime", resumed);
                updateOfflineBanner(false);
            }

            @Override
            public void connectionClosed() {
                logger.info("[BelieveTrace][LifeChannelPanel][xmpp] connectionClosed - show offline banner");
                updateOfflineBanner(true);
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                // e may be null here; the log then prints an empty message.
                logger.warn("[BelieveTrace][LifeChannelPanel][xmpp] connectionClosedOnError - show offline banner msg={}",
                        e == null ? "" : e.getMessage());
                updateOfflineBanner(true);
            }
        };
        conn.addConnectionListener(xmppConnectionListener);

        // 初始化时同步一次当前离线状态
        boolean isOnline = conn.isConnected() && conn.isAuthenticated();
        // Brings the banner in line with the state at registration time, since the listener only
        // reports later transitions; online means both connected and authenticated.
        updateOfflineBanner(!isOnline);
        logger.info("[BelieveTrace][LifeChannelPanel][init] xmpp listener registered isOnline={}", isOnline);
    }

    // ══════════════════════════════════════════
    // 初始化
    // ══════════════════════════════════════════

    /**
     * 初始化搜索框：设置放大镜图标、绑定监听器、绑定清空按钮。
     */
    private void initSearchBox() {
        // 0. 加载搜索入口按钮图标
        try {
            // A missing or failing icon only logs a warning, and the button still works without an
            // image.
            URL searchEntryIconUrl = getClass().getResource("/images/Search.png");
            if (searchEntryIconUrl != null) {
                searchEntryIcon.setImage(new Image(searchEntryIconUrl.toExternalForm()));
            } else {
                logger.warn("[BelieveTrace][LifeChannel][init] Search.png not found, search entry icon skipped");
            }
        } catch (Exception e) {
            logger.warn("[BelieveTrace][LifeChannel][init] Failed to load search entry icon: {}", e.getMessage());
        }

        // 1. 加载放大镜图标（防御性处理：图标缺失不影响功能）
        try {
            // Same resource as the entry button, loaded into a separate Image for the magnifier
            // inside the search box.
            URL iconUrl = getClass().getResource("/images/Search.png");
            if (iconUrl != null) {
                magnifierIcon.setImage(new Image(iconUrl.toExternalForm()));
            } else {
                logger.warn("[BelieveTrace][LifeChannelPanel][init] Search.png not found, magnifier icon skipped");
            }
        } catch (Exception e) {
            logger.warn("[BelieveTrace][LifeChannelPanel][init] Failed to load search icon: {}", e.getMessage());
        }

        // 2. 绑定搜索框监听器：输入变化时重新过滤频道卡片（客户端过滤，无网络请求）
        searchTextListener = (obs, oldVal, newVal) -> {
            // Null text is normalised to the empty string so currentSearchQuery is never null;
            // trimming means a query of only spaces counts as no query.
            currentSearchQuery = (newVal == null) ? "" : newVal.trim();
            boolean hasQuery = !currentSearchQuery.isEmpty();
            // 无关键字时隐藏清空按钮（不占位）
            clearButton.setVisible(hasQuery);
            // managed=false takes the clear button out of layout as well, so no blank gap is left
            // where it sat.
            clearButton.setManaged(hasQuery);
            logger.debug("[BelieveTrace][LifeChannelPanel][search] query={}", currentSearchQuery);
            // 应用客户端过滤：遍历 channelListVBox 子节点，根据关键字匹配频道名称或描述
            filterChannelCards(currentSearchQuery);
        };
        // Kept in searchTextListener so destroy can detach it; every searchField.clear()
        // elsewhere, from the clear button or a category switch, also passes through this listener
        // and re-runs the filter.
        searchField.textProperty().addListener(searchTextListener);
    }

    /**
     * 根据搜索关键字过滤频道卡片（客户端过滤，无网络请求）。
     * <p>
     * 匹配 Channelnfor 的 name 和 description 字段，大小写不敏感。
     * 关键字为空时显示全部卡片，不显示暂无搜索结果提示。
     * 有搜索关键字但无匹配结果时，在列表顶部显示"暂无搜索结果"提示文本。
     * 支持退格键实时清空后恢复全部频道、掉线后搜索不触发 API 请求。
     * </p>
     *
     * @param query 已去除首尾空格的搜索关键字
     */
    private void filterChannelCards(String query) {
        // Stays false for an empty list, so a non-empty query over no cards also shows the
        // no-result label.
        boolean hasVisibleCard = false;

        for (javafx.scene.Node node : channelListVBox.getChildren()) {
            // Only HBox children are cards; the no-result Label is skipped here and never hidden
            // by the filter.
            if (!(node instanceof HBox card)) {
                continue;
            }
            boolean matches = matchesSearchQuery(card, query);
            // Hidden cards are also made unmanaged so they leave no empty rows in the VBox.
            card.setVisible(matches);
            card.setManaged(matches);
            if (matches) {
                hasVisibleCard = true;
            }
        }

        // 更新"暂无搜索结果"提示
        updateNoResultLabel(!hasVisibleCard && !query.isEmpty());
    }

    /**
     * 判断频道卡片是否匹配搜索关键字。
     * <p>
     * 匹配 {@link Channelnfor} 的 name 和 description 字段，大小写不敏感。
     * 关键字为空时始终匹配。
     * </p>
     *
     * @param card  频道卡片 HBox
     * @param query 已去除首尾空格的搜索关键字
     * @return 匹配时返回 true
     */
    private boolean matchesSearchQuery(HBox card, String query) {
        // A null or empty query matches every card, which is how clearing the search brings all
        // cards back.
        if (query == null || query.isEmpty()) {
            return true; // 空搜索显示所有频道
        }
        // Both sides are lower-cased with the default locale, so a query of "News" matches a name
        // such as "World news".
        String lowerQuery = query.toLowerCase();
        Object userData = card.getUserData();
        // Cards whose user data is not a Channelnfor never match a non-empty query.
        if (userData instanceof Channelnfor channel) {
            String name = channel.getName();
            String desc = channel.getDesc();
            // Name is tried first, then description; a null field is simply skipped rather than
            // failing.
            if (name != null && name.toLowerCase().contains(lowerQuery)) {
                return true;
            }
            if (desc != null && desc.toLowerCase().contains(lowerQuery)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 更新"暂无搜索结果"提示文本的可见性（添加/移除 Label 节点，保留卡片节点可见性）。
     *
     * @param show true 显示提示，false 隐藏提示
     */
    private void updateNoResultLabel(boolean show) {
        // 在 channelListVBox 中查找已存在的"暂无搜索结果"Label
        javafx.scene.Node noResultNode = channelListVBox.getChildren().stream()
                .filter(n -> n.getStyleClass().contains("lc-no-result-label"))
                .findFirst()
                .orElse(null);

        // Adding is idempotent: the style-class lookup above finds an existing label, so repeated
        // keystrokes with no result keep a single label.
        if (show) {
            if (noResultNode == null) {
                // 创建提示文本 Label 并添加到列表顶部
                Label noResultLabel = new Label(BelieveManager.getI18nUtil().get("lifecycle.search.noResult"));
                noResultLabel.getStyleClass().add("lc-no-result-label");
                noResultLabel.setMaxWidth(Double.MAX_VALUE);
                noResultLabel.setAlignment(Pos.CENTER);
                // Placed at index 0 so it sits above the hidden cards; a first-page load clears it
                // together with the cards.
                channelListVBox.getChildren().add(0, noResultLabel);
            }
        } else {
            // 隐藏（移除）提示 Label
            if (noResultNode != null) {
                // Removing only the label leaves the cards' visible and managed flags as
                // filterChannelCards set them.
                channelListVBox.getChildren().remove(noResultNode);
            }
        }
    }

    /**
     * 清空搜索框按钮点击事件。
     */
    @FXML
    private void onClearSearchClicked(ActionEvent event) {
        // clear() fires searchTextListener, which resets the query to empty, hides this button and
        // shows every card again.
        searchField.clear();
    }

    // ══════════════════════════════════════════
    // 国际化与主题
    // ══════════════════════════════════════════

    private void applyI18n() {
        // Each key is looked up once, during initialize; later language changes are not picked up
        // by this method.
        titleLabel.setText(BelieveManager.getI18nUtil().get("lifecycle.title"));
        offlineBannerLabel.setText(BelieveManager.getI18nUtil().get("lifecycle.error.offline"));
        loadingLabel.setText(BelieveManager.getI18nUtil().get("lifecycle.loading"));
        errorLabel.setText(BelieveManager.getI18nUtil().get("lifecycle.error.loadFailed"));
        retryButton.setText(BelieveManager.getI18nUtil().get("lifecycle.button.retry"));
        emptyLabel.setText(BelieveManager.getI18nUtil().get("lifecycle.empty"));
        // 搜索框占位文本
        if (searchField != null) {
            searchField.setPromptText(BelieveManager.getI18nUtil().get("lifecycle.search.placeholder"));
        }
        // 清空按钮悬停提示
        if (clearTooltip != null) {
            clearTooltip.setText(BelieveManager.getI18nUtil().get("lifecycle.search.clearButton"));
        }
    }

    /**
     * 应用主题样式（监听 ThemeEventBus 后调用）。
     */
    public void applyTheme(String newTheme) {
        // Wrapped in runLater so callers on any thread end up changing the stylesheets on the FX
        // thread.
        Platform.runLater(() -> {
            // Only the exact string "dark" selects the dark sheet; any other value, including
            // null, gets the default sheet.
            String cssPath = "dark".equals(newTheme)
                    ? "/contacts/LifeChannelPanel-dark.css"
                    : "/contacts/LifeChannelPanel.css";
            logger.info("[BelieveTrace][LifeChannelPanel][applyTheme] theme={} css={}", newTheme, cssPath);
            if (lcRoot != null) {
                // Clearing first keeps a single panel stylesheet on lcRoot, so switching themes
                // replaces the sheet rather than stacking both.
                lcRoot.getStylesheets().clear();
                lcRoot.getStylesheets().add(getClass().getResource(cssPath).toExternalForm());
            }
        });
    }

    /**
     * 显示/隐藏离线 Banner
     *
     * @param visible true 显示离线提示
     */
    public void updateOfflineBanner(boolean visible) {
        // Posted to the FX thread because the XMPP callbacks that call this method are not tied to
        // it.
        Platform.runLater(() -> {
            offlineBannerLabel.setVisible(visible);
            offlineBannerLabel.setManaged(visible);
            logger.info("[BelieveTrace][LifeChannelPanel][offline] isOffline={}", visible);
        });
    }

    // ══════════════════════════════════════════
    // 左侧：Sort 列表加载
    // ══════════════════════════════════════════

    /**
     * 加载左侧 Sort 列表（cache-first + request-level preemption）。
     *
     * 流程：
     * <ol>
     *   <li>先读 DB 缓存</li>
     *   <li>同一个 CompletableFuture 内，如果缓存有数据且未过期则直接使用（跳过 API），
     *       如果缓存为空或过期则拉取 API</li>
     *   <li>API 成功后更新 DB 缓存和 lastSortSyncTime，然后更新 UI</li>
     *   <li>API 返回空时若缓存已有数据，使用旧缓存（即使已过期）</li>
     * </ol>
     */
    private void loadPublicSrvSort() {
        // Nothing is shown or fetched while the lifecycle guard is inactive; pause and dispose on
        // the guard are called elsewhere in this class.
        if (!isPanelUsable()) {
            return;
        }

        // Captured on the calling thread; both callbacks below only touch the UI if the guard
        // still reports this generation as active.
        final long generation = lifecycleGuard.generation();
        showLoadingPane();
        final String lang = BelieveManager.getSessionManager().getCurApiLanguage();
        // Read once before going async so the background age check uses one value; the background
        // task may overwrite the field after a successful fetch.
        final long capturedSyncTime = lastSortSyncTime; // 同步调用线程读取，后续闭包复用

        CompletableFuture.supplyAsync(() -> {
            long t = System.currentTimeMillis();

            // ── Step 1: 读缓存（快速路径，不阻塞主线程） ──
            List<ChannelSort> cached = getCachedSorts();
            // Example: with the field still 0, now minus 0 is far beyond 86,400,000 ms, so the
            // first load of a session goes to the API even when the DB already holds sorts.
            boolean cacheExpired = (t - capturedSyncTime) > SORT_CACHE_TTL_MS;

            // The cache is used only when both hold; an empty cache forces the API even if the
            // last sync was recent.
            if (!cached.isEmpty() && !cacheExpired) {
                // 缓存有效：直接使用，跳过 API 调用
                logger.info("[BelieveTrace][LifeChannelPanel][loadSorts] using DB cache size={} ageMs={}", cached.size(), t - capturedSyncTime);
                return cached;
            }

            // ── Step 2: 缓存过期或为空，拉取 API ──
            logger.info("[BelieveTrace][LifeChannelPanel][loadSorts] cache expired or empty, fetch API cacheExpired={} cachedSize={}", cacheExpired, cached.size());
            // The result is checked with isEmpty(), so this code expects a list back, never null.
            List<ChannelSort> sorts = BelieveAPI.fetchPublicSrvSort(lang);

            if (!sorts.isEmpty()) {
                // 全量替换缓存（先删除旧数据，再插入新数据）
                try {
                    // Full replace, delete then upsert, so sorts dropped by the server also leave
                    // the cache. A DB failure is only logged: the fresh list is still returned and
                    // shown, and the sync time still advances.
                    ChannelSortDAO.deleteAll();
                    ChannelSortDAO.batchUpsert(sorts);
                } catch (java.sql.SQLException e) {
                    logger.warn("[BelieveTrace][LifeChannelPanel][loadSorts] DB save failed", e);
                }
                // 记录同步时间（24h 未刷新后重新从 HTTP 拉取）
                lastSortSyncTime = System.currentTimeMillis();
                logger.info("[BelieveTrace][LifeChannelPanel][loadSorts] api done size={} elapsed={}ms",
                        sorts.size(), System.currentTimeMillis() - t);
                return sorts;
            }

            // ── Step 3: API 返回空，若旧缓存有数据则继续使用（即使已过期） ──
            if (!cached.isEmpty()) {
                // An empty API answer with a non-empty cache keeps showing the cached sorts
                // without advancing lastSortSyncTime, so the next load tries the API again.
                logger.warn("[BelieveTrace][LifeChannelPanel][loadSorts] API empty, fallback to stale cache size={}", cached.size());
                return cached;
            }

            // Empty from both sources leads to the error pane, not the empty pane, and the retry
            // button then reloads sorts.
            return sorts; // API 和缓存都为空，返回空列表，触发 error pane

        }).thenAcceptAsync(sorts -> {
            // Runs on the FX thread because Platform::runLater is passed as the executor.
            if (!isGenerationActive(generation)) {
                logger.debug("[BelieveTrace][LifeChannelPanel][loadSorts] skip stale callback generation={}", generation);
                return;
            }
            if (sorts.isEmpty()) {
                // API 和缓存均无数据，显示错误提示
                showErrorPane();
            } else {
                // buildSortButtons marks the first toggle selected, then onSortSelected loads that
                // sort's channels; order follows the list, which from the DB comes sorted by
                // index.
                buildSortButtons(sorts);
                if (!sorts.isEmpty()) {
                    onSortSelected(sorts.get(0).getSortId());
                }
            }
        }, Platform::runLater)
        .exceptionally(ex -> {
            // Reached when either the background task or the UI callback throws; the error pane
            // appears only if this generation is still active.
            logger.error("[BelieveTrace][LifeChannelPanel][loadSorts] error", ex);
            Platform.runLater(() -> {
                if (isGenerationActive(generation)) {
                    showErrorPane();
                }
            });
            return null;
        });
    }

    /**
     * 从本地 DB 读取缓存的 Sort 列表。
     */
    private List<ChannelSort> getCachedSorts() {
        // DB errors degrade to an empty list, which loadPublicSrvSort treats like an empty cache
        // and answers by calling the API.
        try {
            return ChannelSortDAO.findAllOrderByIndex();
        } catch (java.sql.SQLException e) {
            logger.warn("[BelieveTrace][LifeChannelPanel][getCachedSorts] DB error", e);
            return Collections.emptyList();
        }
    }

    /**
     * 根据 sort 列表动态构建左侧 ToggleButton 分类按钮，并默认选中第一个 sort。
     * 使用 ToggleGroup 确保只能选中一个 sort 按钮。
     */
    private void buildSortButtons(List<ChannelSort> sorts) {
        // Cleared first so a retry or repeated load rebuilds the buttons rather than appending
        // duplicates.
        sortListVBox.getChildren().clear();
        for (ChannelSort sort : sorts) {
            ToggleButton btn = new ToggleButton(sort.getName());
            btn.setToggleGroup(sortGroup);
            btn.getStyleClass().add("lc-sort-button");
            // The sortId is boxed into user data and unboxed with the (int) cast in the handler
            // below.
            btn.setUserData(sort.getSortId());
            btn.setWrapText(false);
            btn.setMaxWidth(-1);
            // Clicking the sort whose list is already filled is a no-op, because onSortSelected
            // returns early for it.
            btn.setOnAction(e -> {
                int sortId = (int) btn.getUserData();
                onSortSelected(sortId);
            });
            sortListVBox.getChildren().add(btn);
        }
        // setSelected does not fire onAction, which is why loadPublicSrvSort calls onSortSelected
        // for the first sort itself.
        if (!sortListVBox.getChildren().isEmpty()) {
            ((ToggleButton) sortListVBox.getChildren().get(0)).setSelected(true);
        }
    }

    /**
     * 用户切换 sort 分类时触发：升级请求 ID → 重置分页状态 → 清空右侧列表。
     */
    private void onSortSelected(int sortId) {
        // Skips only when the same sort already has content; an empty list, as after a failed or
        // empty load, lets the same sort reload.
        if (currentSortId == sortId && !channelListVBox.getChildren().isEmpty()) {
            return; // 同一 sort 已加载，跳过
        }
        // currentRequestSortId is raised right away, so a response for another sort that is still
        // in flight is discarded when it arrives.
        currentSortId = sortId;
        // 升级请求 ID：旧请求回调会因 sortId 不匹配而被丢弃
        currentRequestSortId.set(sortId);
        currentPageNum = 1;
        hasMorePages = true;

        // Deferred with runLater; searchField.clear() fires the search listener, so the query is
        // empty before the new cards arrive.
        Platform.runLater(() -> {
            // 切换分类时清空搜索框并隐藏清空按钮
            searchField.clear();
            channelListVBox.getChildren().clear();
            loadChannelList(sortId, 1, true);
        });
    }

    // ══════════════════════════════════════════
    // 右侧：频道列表加载（含分页）
    // ══════════════════════════════════════════

    /**
     * 加载指定 sort 下的直播频道列表。
     *
     * 请求 ID 校验机制：发起请求时记录当前 sortId，
     * 当异步返回时若 sortId != currentRequestSortId，丢弃该结果，
     * 防止切换 sort 后旧请求污染 UI。
     *
     * @param sortId 目标分类 ID
     * @param page   页码（从 1 开始）
     * @param isFirst 是否为第一页（第一页才展示 loading 占位）
     */
    private void loadChannelList(int sortId, int page, boolean isFirst) {
        if (!isPanelUsable()) {
            return;
        }

        // Only one next-page load runs at a time; a second call returns at once without queuing,
        // which also stops the scroll listener firing repeated next-page loads. A first-page load
        // (new sort or retry) always starts; a running load of another sort is then discarded as
        // stale when it answers. Every path below must reset the flag or loading stops for good.
        if (!isLoading.compareAndSet(false, true) && !isFirst) {
            logger.info("[BelieveTrace][LifeChannelPanel][loadChannel] skip - already loading");
            return;
        }

        final long generation = lifecycleGuard.generation();
        // Set here as well as in onSortSelected so retries and next pages also mark their sort as
        // the latest request.
        currentRequestSortId.set(sortId); // 更新当前最新请求 ID

        // Only first pages show the loading pane; later pages append below the visible list
        // without hiding it.
        if (isFirst) {
            showLoadingPane();
        }

        final String lang = BelieveManager.getSessionManager().getCurApiLanguage();
        // The explicit type argument lets Collections.emptyList() and the API list share the
        // return type List<Channelnfor>.
        CompletableFuture.<List<Channelnfor>>supplyAsync(() -> {
            long t = System.currentTimeMillis();
            List<Channelnfor> channels = BelieveAPI.fetchPublicSrvByCatalog(
                    sortId, "", page, PAGE_SIZE, lang);

            // API 失败时：第一页降级到 DB 缓存展示（保证离线可用）
            if (channels == null && isFirst) {
                // Fallback reads the first PAGE_SIZE rows, offset 0, stored for this sort; the DB
                // only has rows that earlier successful fetches upserted below.
                List<Channelnfor> cached = getCachedChannels(sortId, PAGE_SIZE, 0);
                if (!cached.isEmpty()) {
                    logger.info("[BelieveTrace][LifeChannelPanel][loadChannel] API failed, fallback to DB cache sortId={} size={}",
                            sortId, cached.size());
                    return cached;
                }
                // 缓存也没有，返回空列表触发 empty pane
                return Collections.emptyList();
            }
            // A null result on a later page is not a fallback case: it becomes an empty list here,
            // which ends paging in the callback.
            List<Channelnfor> safeChannels = channels == null ? Collections.emptyList() : channels;

            // 保存到本地 DB（不阻塞 UI，异常只记录日志）
            if (!safeChannels.isEmpty()) {
                try {
                    // Each fetched page is upserted so the offline fallback has data next time; a
                    // failure only logs and the page is still shown.
                    ChannelnfoDAO.batchUpsert(safeChannels);
                } catch (java.sql.SQLException e) {
                    logger.warn("[BelieveTrace][LifeChannelPanel][loadChannel] DB save failed", e);
                }
            }
            logger.info("[BelieveTrace][LifeChannelPanel][loadChannel] api done sortId={} page={} size={} elapsed={}ms",
                    sortId, page, safeChannels.size(), System.currentTimeMillis() - t);
            return safeChannels;

        }).thenAcceptAsync(channels -> {
            // Even when dropping the result, the flag is cleared so later loads are not blocked.
            if (!isGenerationActive(generation)) {
                isLoading.set(false);
                logger.debug("[BelieveTrace][LifeChannelPanel][loadChannel] stale callback ignored generation={}", generation);
                return;
            }

            // 请求 ID 校验：确保只有最新请求的结果才更新 UI
            // A stale response leaves the loading flag alone: the load that superseded it is still
            // running.
            if (sortId != currentRequestSortId.get()) {
                logger.info("[BelieveTrace][LifeChannelPanel][loadChannel] discard stale response sortId={} currentSortId={}",
                        sortId, currentRequestSortId.get());
                return;
            }

            isLoading.set(false);

            // Example: sortId 7 returns 0 items on page 1, so the empty pane shows and
            // hasMorePages becomes false, and scrolling requests nothing more.
            if (channels.isEmpty() && isFirst) {
                showEmptyPane();
                hasMorePages = false;
                return;
            }
            // An empty later page leaves the list as it is and only stops paging.
            if (channels.isEmpty()) {
                hasMorePages = false;
                logger.info("[BelieveTrace][LifeChannelPanel][loadChannel] no more pages sortId={}", sortId);
                return;
            }

            // A first page replaces whatever the list holds, including a no-result label, so its
            // cards never follow older ones.
            if (isFirst) {
                channelListVBox.getChildren().clear();
            }
            showChannelScrollPane();

            for (Channelnfor channel : channels) {
                // 优先读 DB 中当前频道的 subscribed 状态（保证与本地持久化一致）
                try {
                    // Per-card DB lookup on the FX thread: a stored subscribed flag overrides the
                    // fetched one, and a lookup error keeps the fetched value.
                    Channelnfor dbChannel = ChannelnfoDAO.findByCivetno(channel.getCivetNo());
                    if (dbChannel != null) {
                        channel.setSubscribed(dbChannel.isSubscribed());
                    }
                } catch (java.sql.SQLException e) {
                    logger.debug("[BelieveTrace][LifeChannelPanel][loadChannel] sync subscribed state failed civetNo={}",
                            channel.getCivetNo(), e);
                }
                HBox card = createChannelCard(channel);
                channelListVBox.getChildren().add(card);
            }

            // 若当前有搜索关键字，API回来后对新加载的卡片应用客户端过滤
            if (!currentSearchQuery.isEmpty()) {
                // New cards are added visible, so the filter is run again to hide those that do
                // not match the current query.
                filterChannelCards(currentSearchQuery);
            }

            // Example: 37 of 50 items ends paging; a full 50 keeps it on, and the following page
            // may then come back empty and end it there.
            if (channels.size() < PAGE_SIZE) {
                hasMorePages = false;
            }

        }, Platform::runLater)
        .exceptionally(ex -> {
            // Clears the flag on failure in either stage; only a first-page failure shows the
            // error pane, and later-page failures leave the loaded cards in place.
            isLoading.set(false);
            logger.error("[BelieveTrace][LifeChannelPanel][loadChannel] error sortId={} page={}", sortId, page, ex);
            if (isFirst) {
                Platform.runLater(() -> {
                    if (isGenerationActive(generation)) {
                        showErrorPane();
                    }
                });
            }
            return null;
        });
    }

    /** 加载下一页频道列表 */
    private void loadNextPage() {
        // Page numbers are 1-based: the first next-page call asks for page 2.
        currentPageNum++;
        loadChannelList(currentSortId, currentPageNum, false);
    }

    /**
     * 从本地 DB 读取分页频道列表（API 失败时的降级缓存）。
     */
    private List<Channelnfor> getCachedChannels(int sortId, int limit, int offset) {
        // DB errors degrade to an empty list, which on a first page leads to the empty pane.
        try {
            return ChannelnfoDAO.findBySortId(sortId, limit, offset);
        } catch (java.sql.SQLException e) {
            logger.warn("[BelieveTrace][LifeChannelPanel][getCachedChannels] DB error sortId={}", sortId, e);
            return Collections.emptyList();
        }
    }

    // ══════════════════════════════════════════
    // 右侧：频道卡片
    // ══════════════════════════════════════════

    /**
     * 创建单个频道卡片 HBox。
     *
     * 列顺序：左侧头像 + 中间频道信息 VBox + 右侧关注按钮。
     */
    private HBox createChannelCard(Channelnfor channel) {
        // Spacing of 12 between avatar, info column and button; the card height is held between 88
        // and 96.
        HBox card = new HBox(12);
        card.getStyleClass().add("lc-channel-card");
        card.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        card.setPadding(new Insets(12, 14, 12, 14));
        card.setMinHeight(88);
        card.setMaxHeight(96);
        // The channel object stored here is the same instance the follow button changes, and
        // filtering and follow removal read it back.
        card.setUserData(channel);

        // ── 左侧：频道头像占位 ──
        StackPane avatarStack = createAvatarStack(channel);

        // ── 中间：频道信息 ──
        VBox infoBox = new VBox(4);
        infoBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        // The info column takes all spare width, which pushes the follow button to the right edge.
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        Label nameLabel = new Label(channel.getName());
        nameLabel.getStyleClass().add("lc-channel-name");
        nameLabel.setMaxWidth(Double.MAX_VALUE);

        Label descLabel = new Label(channel.getDesc() != null ? channel.getDesc() : "");
        descLabel.getStyleClass().add("lc-channel-desc");
        descLabel.setMaxWidth(Double.MAX_VALUE);
        descLabel.setWrapText(false);
        descLabel.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        // The description stays on one line and is cut with an ellipsis, so the tooltip is the way
        // to read the rest.
        TruncatedTextTooltipUtil.install(descLabel); // 描述被省略时显示 Tooltip

        infoBox.getChildren().addAll(nameLabel, descLabel);

        // ── 右侧：关注按钮 ──
        Button followBtn = createFollowButton(channel);

        card.getChildren().addAll(avatarStack, infoBox, followBtn);

        // 点击卡片跳转（排除关注按钮点击）
        card.setOnMouseClicked(e -> {
            // 仅当点击区域不是关注按钮时才跳转
            if (!(e.getTarget() instanceof Button)) {
                // The target check keeps a click on the follow button from also opening the
                // channel.
                onChannelCardClicked(channel);
            }
        });

        return card;
    }

    /**
     * 创建频道头像 StackPane：默认显示首字母占位，有图时异步加载真实头像。
     */
    private StackPane createAvatarStack(Channelnfor channel) {
        // Fixed 48 by 48 box; placeholder and image are stacked, and the image stays hidden until
        // it loads.
        StackPane avatarStack = new StackPane();
        avatarStack.setMinWidth(48);
        avatarStack.setMinHeight(48);
        avatarStack.setMaxWidth(48);
        avatarStack.setMaxHeight(48);

        // 首字母兜底占位
        String firstChar = (channel.getName() != null && !channel.getName().isEmpty())
                ? String.valueOf(channel.getName().charAt(0)) : "?";
        // Shows the first character of the name, or ? when the name is null or empty; for example
        // "Alpha" gives "A".
        Label placeholder = new Label(firstChar);
        placeholder.getStyleClass().add("lc-avatar-placeholder");
        placeholder.setMinWidth(48);
        placeholder.setMinHeight(48);
        placeholder.setMaxWidth(48);
        placeholder.setMaxHeight(48);

        // 图片 ImageView（加载完成前隐藏）
        ImageView avatarView = new ImageView();
        avatarView.setFitWidth(48);
        avatarView.setFitHeight(48);
        avatarView.setPreserveRatio(false);
        // A circle centred at (24, 24) with radius 24 crops the 48 by 48 image to a round avatar.
        javafx.scene.shape.Circle clip = new javafx.scene.shape.Circle(24, 24, 24);
        avatarView.setClip(clip);
        avatarView.setVisible(false);

        avatarStack.getChildren().addAll(placeholder, avatarView);

        // 异步加载头像
        if (channel.getImg() != null && !channel.getImg().isEmpty()) {
            String imgUrl = channel.getImg();
            // civetNo is passed with the URL to getCacheImageIcon as the cache key.
            String cacheKey = channel.getCivetNo();
            // Runs on the shared four-thread image pool; exceptions are caught and turned into
            // null, so the callback sees either an image or null.
            CompletableFuture.supplyAsync(() -> {
                try {
                    long t = System.currentTimeMillis();
                    javafx.scene.image.Image img = BelieveManager.getSessionManager().getCacheImageIcon(cacheKey, imgUrl);
                    logger.debug("[BelieveTrace][LifeChannelPanel][avatar] loaded civetNo={} cost={}ms", cacheKey, System.currentTimeMillis() - t);
                    return img;
                } catch (Exception e) {
                    logger.warn("[BelieveTrace][LifeChannelPanel][avatar] load failed civetNo={} url={}", cacheKey, imgUrl, e);
                    return null;
                }
            }, IMAGE_LOADER_EXECUTOR).thenAcceptAsync(img -> {
                // The placeholder is swapped out only for a non-null image without a load error;
                // otherwise it stays.
                if (img != null && !img.isError()) {
                    avatarView.setImage(img);
                    avatarView.setVisible(true);
                    placeholder.setVisible(false);
                }
            }, Platform::runLater).exceptionally(e -> {
                logger.error("[BelieveTrace][LifeChannelPanel][avatar] unexpected exception civetNo={}", cacheKey, e);
                return null;
            });
        }

        return avatarStack;
    }

    /**
     * 创建关注按钮：根据当前 subscribed 状态显示"关注"或"取消关注"。
     */
    private Button createFollowButton(Channelnfor channel) {
        // A minimum width of 100 keeps the button from shrinking as the info column grows.
        Button btn = new Button();
        btn.setMinWidth(100);
        updateFollowButtonStyle(btn, channel.isSubscribed());

        btn.setOnAction(e -> {
            // consume 防止事件冒泡到 card
            e.consume();
            toggleFollowStatus(channel, btn);
        });

        return btn;
    }

    /** 根据 subscribed 状态更新关注按钮的样式和文案 */
    private void updateFollowButtonStyle(Button btn, boolean subscribed) {
        // Both classes are removed first so the button always ends with exactly one of them,
        // whatever state it came from.
        btn.getStyleClass().removeAll("lc-follow-button", "lc-unfollow-button");
        if (subscribed) {
            btn.setText(BelieveManager.getI18nUtil().get("lifecycle.button.unfollow"));
            btn.getStyleClass().add("lc-unfollow-button");
        } else {
            btn.setText(BelieveManager.getI18nUtil().get("lifecycle.button.follow"));
            btn.getStyleClass().add("lc-follow-button");
        }
    }

    /**
     * 频道卡片点击事件处理。
     *
     * <ul>
     *   <li>点击未关注卡片：弹出频道设置子页</li>
     *   <li>点击已关注卡片：直接进入聊天视图</li>
     * </ul>
     *
     * @param channel 被点击的频道对象
     */
    private void onChannelCardClicked(Channelnfor channel) {
        logger.info("[BelieveTrace][LifeChannelPanel][cardClick] civetNo={} subscribed={} dialogHomeUrl={}",
                channel.getCivetNo(), channel.isSubscribed(), channel.getDialogHomeUrl());
        try {
            // 未关注：弹出频道设置子页
            if (!channel.isSubscribed()) {
                // Unsubscribed channels open the settings overlay owned by this panel's stage,
                // which is null when no candidate node sits in a Stage window.
                ChannelSettingOverlaySupport.show(resolveOwnerStage(), channel, channel.getName());
                return;
            }

            // 已关注：直接进入聊天
            String channelId = "public_" + channel.getCivetNo().toLowerCase() + "@" + ChatBelieve.getOpenFireDomain();
            // Chat room id example: civetNo "ABC01" gives "public_abc01@" followed by the Openfire
            // domain. Without an injected pane, the scene is searched for #rightContentPane.
            StackPane rightPane = externalRightPane != null
                    ? externalRightPane
                    : (StackPane) channelScrollPane.getScene().lookup("#rightContentPane");
            ChatBelieve.openChatRoom(channelId, channel.getName(), false, rightPane);
        } catch (Exception e) {
            // Any failure here, such as a null civetNo or scene, is only logged and the click does
            // nothing.
            logger.error("[BelieveTrace][LifeChannelPanel][cardClick] error civetNo={}", channel.getCivetNo(), e);
        }
    }

    /**
     * Tries lcRoot, then the scroll pane, then the external right pane, and returns the first
     * Stage window found, or null when none is attached to a Stage.
     */
    private Stage resolveOwnerStage() {
        if (lcRoot != null && lcRoot.getScene() != null && lcRoot.getScene().getWindow() instanceof Stage lcStage) {
            return lcStage;
        }
        if (channelScrollPane != null && channelScrollPane.getScene() != null
                && channelScrollPane.getScene().getWindow() instanceof Stage scrollStage) {
            return scrollStage;
        }
        if (externalRightPane != null && externalRightPane.getScene() != null
                && externalRightPane.getScene().getWindow() instanceof Stage rightStage) {
            return rightStage;
        }
        return null;
    }

    // ══════════════════════════════════════════
    // 关注 / 取消关注
    // ══════════════════════════════════════════

    /**
     * 发起关注/取消关注：
     * 成功后同步更新 DB；
     * - 取消关注且 currentSortId 为 -1 时，从列表中移除对应卡片
     * <p>失败时回退状态并显示错误提示。</p>
     */
    private void toggleFollowStatus(Channelnfor channel, Button btn) {
        // The flag and button change before the request, and the button stays disabled until the
        // answer, so repeated clicks cannot send overlapping toggles.
        boolean newSubscribed = !channel.isSubscribed();
        final String lang = BelieveManager.getSessionManager().getCurApiLanguage();
        logger.info("[BelieveTrace][LifeChannelPanel][follow] civetNo={} newSubscribed={}", channel.getCivetNo(), newSubscribed);

        btn.setDisable(true);
        channel.setSubscribed(newSubscribed);
        updateFollowButtonStyle(btn, newSubscribed);

        // Runs on the common pool; the boolean result is unboxed in the FX-thread callback.
        CompletableFuture.supplyAsync(() ->
                BelieveAPI.setPublicSrvSubscribe(channel.getCivetNo(), newSubscribed, lang)
        ).thenAcceptAsync(success -> {
            btn.setDisable(false);
            if (success) {
                ChatBelieve.invalidateChannelMessageIngress(channel.getCivetNo());
                // 同步 DB
                try {
                    // A DB failure is only logged; the UI keeps the new state that the server
                    // accepted.
                    ChannelnfoDAO.updateSubscribed(channel.getCivetNo(), newSubscribed);
                    logger.info("[BelieveTrace][LifeChannelPanel][follow] DB updated civetNo={} subscribed={}",
                            channel.getCivetNo(), newSubscribed);
                } catch (java.sql.SQLException e) {
                    logger.warn("[BelieveTrace][LifeChannelPanel][follow] DB update failed civetNo={}", channel.getCivetNo(), e);
                }
                // 取消关注后，currentSortId 为 -1 时移除对应卡片
                if (!newSubscribed && currentSortId == -1) {
                    // Runs only for an unfollow while no sort is selected (currentSortId -1). The
                    // children are copied so removal does not disturb the loop, and only the first
                    // card with a matching civetNo is removed.
                    List<javafx.scene.Node> children = new ArrayList<>(channelListVBox.getChildren());
                    for (javafx.scene.Node node : children) {
                        if (node instanceof HBox card) {
                            Object ud = card.getUserData();
                            String cardCivetNo = (ud instanceof Channelnfor) ? ((Channelnfor) ud).getCivetNo() : null;
                            if (channel.getCivetNo().equals(cardCivetNo)) {
                                channelListVBox.getChildren().remove(card);
                                logger.info("[BelieveTrace][LifeChannelPanel][follow] card removed civetNo={}", channel.getCivetNo());
                                break;
                            }
                        }
                    }
                }
            } else {
                // API 失败回退
                channel.setSubscribed(!newSubscribed);
                // Rollback restores the previous flag and button text, so a failed follow shows
                // the follow button again.
                updateFollowButtonStyle(btn, !newSubscribed);
                showFollowError();
            }
        }, Platform::runLater)
        .exceptionally(ex -> {
            // Exceptions from either stage end here; the rollback mirrors the false branch and
            // re-enables the button on the FX thread.
            logger.error("[BelieveTrace][LifeChannelPanel][follow] error civetNo={}", channel.getCivetNo(), ex);
            Platform.runLater(() -> {
                btn.setDisable(false);
                channel.setSubscribed(!newSubscribed);
                updateFollowButtonStyle(btn, !newSubscribed);
                showFollowError();
            });
            return null;
        });
    }

    /** 关注操作失败时以提示对话框显示错误提示 */
    private void showFollowError() {
        // A dialog, not the errorPane: the channel list stays shown and the error label keeps the
        // load-failed text for load errors.
        DialogUtils.showWarningDialog(BelieveManager.getI18nUtil().get("lifecycle.error.followFailed"),
                "dark".equals(BelieveManager.getSessionManager().getStyleMode()), resolveOwnerStage());
    }

    // ══════════════════════════════════════════
    // 状态面板切换
    // ══════════════════════════════════════════

    /**
     * 重试按钮点击：根据当前发生错误的类型重新拉取数据。
     *
     * 逻辑：
     * - 若 Sort 列表为空（加载失败）：重新调用 loadPublicSrvSort()
     * - 若 Sort 列表已有内容但频道列表失败：重置分页，重新拉取当前 sortId
     */
    @FXML
    private void onRetryClicked() {
        logger.info("[BelieveTrace][LifeChannelPanel][retry] sortId={}", currentSortId);
        // An empty sort row means sorts never loaded, so the whole chain restarts; otherwise only
        // page one of the current sort is fetched again.
        if (sortListVBox.getChildren().isEmpty()) {
            // Sort 列表都没加载成功，重新拉取整体
            loadPublicSrvSort();
        } else {
            // 只有频道列表失败，重新拉取当前 sort
            currentPageNum = 1;
            hasMorePages = true;
            channelListVBox.getChildren().clear();
            // isFirst=true lets this start even while a next-page load is still flagged as
            // running.
            loadChannelList(currentSortId, 1, true);
        }
    }

    /**
     * The search box is hidden and unmanaged here, so it takes no space until the channel list is
     * shown.
     */
    private void showLoadingPane() {
        loadingPane.setVisible(true);
        errorPane.setVisible(false);
        emptyPane.setVisible(false);
        channelScrollPane.setVisible(false);
        // 加载中隐藏搜索框
        searchBoxContainer.setVisible(false);
        searchBoxContainer.setManaged(false);
    }

    /**
     * Like the loading and empty states, the error state hides the search box.
     */
    private void showErrorPane() {
        loadingPane.setVisible(false);
        errorPane.setVisible(true);
        emptyPane.setVisible(false);
        channelScrollPane.setVisible(false);
        // 错误状态隐藏搜索框
        searchBoxContainer.setVisible(false);
        searchBoxContainer.setManaged(false);
    }

    private void showEmptyPane() {
        loadingPane.setVisible(false);
        errorPane.setVisible(false);
        emptyPane.setVisible(true);
        channelScrollPane.setVisible(false);
        // 空态隐藏搜索框
        searchBoxContainer.setVisible(false);
        searchBoxContainer.setManaged(false);
    }

    /**
     * The only state in which the search box is shown.
     */
    private void showChannelScrollPane() {
        loadingPane.setVisible(false);
        errorPane.setVisible(false);
        emptyPane.setVisible(false);
        channelScrollPane.setVisible(true);
        // 用 visible+managed 直接控制搜索框显示
        searchBoxContainer.setVisible(true);
        searchBoxContainer.setManaged(true);
    }

    /**
     * Replaces this panel in its parent StackPane with a newly loaded search panel and pauses the
     * guard; the back callback restores lcRoot and activates the guard again. When lcRoot has no
     * parent, the search panel is loaded but never shown and the guard is not paused.
     */
    @FXML
    private void onSearchEntryClicked(javafx.event.ActionEvent event) {
        logger.info("[BelieveTrace][LifeChannel][searchEntry] clicked");
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    getClass().getResource("/contacts/LifeChannelSearchPanel.fxml"));
            BorderPane searchPanel = loader.load();

            LifeChannelSearchPanelController ctrl = loader.getController();
            // The callback also goes through runLater, so the search panel may call it from any
            // thread.
            ctrl.setOnBackCallback(() -> Platform.runLater(() -> {
                StackPane parent = (StackPane) lcRoot.getParent();
                if (parent != null) {
                    parent.getChildren().clear();
                    parent.getChildren().add(lcRoot);
                }
                // 返回主面板时重新激活生命周期令牌，恢复异步回调
                lifecycleGuard.activate();
            }));
            ctrl.setExternalRightPane(externalRightPane);

            StackPane parent = (StackPane) lcRoot.getParent();
            if (parent != null) {
                // Paused before the swap; only the back callback above activates the guard again.
                lifecycleGuard.pause();
                parent.getChildren().clear();
                parent.getChildren().add(searchPanel);
            }
        } catch (Exception e) {
            logger.error("[BelieveTrace][LifeChannel][searchEntry] failed to load search panel", e);
        }
    }

    // ══════════════════════════════════════════
    // 面板销毁
    // ══════════════════════════════════════════

    /**
     * 面板关闭时清理所有 listener，避免内存泄漏。
     * 清理项：搜索框 listener、XMPP listener、主题 listener。
     */
    public void destroy() {
        // The guard is disposed first, before any listener is removed; each removed listener field
        // is then nulled, so a second destroy skips those steps.
        lifecycleGuard.dispose();
        if (searchTextListener != null && searchField != null) {
            searchField.textProperty().removeListener(searchTextListener);
            searchTextListener = null;
            logger.debug("[BelieveTrace][LifeChannelPanel][destroy] search listener removed");
        }
        if (themeListener != null) {
            ThemeEventBus.removeListener(themeListener);
            themeListener = null;
        }
        if (xmppConnectionListener != null) {
            // Removal uses whatever connection BelieveManager returns now; when that is null the
            // reference is dropped without removal.
            org.jivesoftware.smack.AbstractXMPPConnection conn = BelieveManager.getConnection();
            if (conn != null) {
                conn.removeConnectionListener(xmppConnectionListener);
                logger.info("[BelieveTrace][LifeChannelPanel][destroy] xmpp listener removed");
            }
            xmppConnectionListener = null;
        }
        logger.info("[BelieveTrace][LifeChannelPanel][destroy] all listeners cleaned");
    }

    /**
     * loadPublicSrvSort and loadChannelList start nothing while this is false.
     */
    private boolean isPanelUsable() {
        return lifecycleGuard.isActive();
    }

    /**
     * Checks the generation captured when a request began against the guard; callbacks skip their
     * UI work when this returns false.
     */
    private boolean isGenerationActive(long generation) {
        return lifecycleGuard.isActiveToken(generation);
    }
}
