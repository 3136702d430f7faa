/*
 * Drives a JavaFX page that searches Life channels by keyword and lets the user follow or unfollow
 * results. On initialize it fills localized texts and icons, applies the stylesheet theme, and
 * subscribes to theme changes and to XMPP connection events that show or hide an offline banner. A
 * search calls BelieveAPI.searchPublicSrv off the FX thread, then on the FX thread swaps the
 * single child of contentPane between the loading, empty and result panels. Each result card loads
 * its avatar on a small daemon pool and has a follow button that updates at once and rolls back if
 * the API reports failure. Clicking a card opens the chat in externalRightPane when subscribed,
 * otherwise a setting overlay; destroy unregisters both listeners and runs when the back button is
 * clicked.
 */
package com.zentaria.f914.contacts;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.ChannelSettingOverlaySupport;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.TruncatedTextTooltipUtil;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Life 渠道搜索页控制器
 * <p>
 * 提供关键字搜索 Life 渠道功能，支持关注/取消关注操作。
 * <p>
 * 生命周期：
 * <ul>
 *   <li>initialize()：初始化组件、加载图标、注册主题和 XMPP 连接监听</li>
 *   <li>destroy()：用户返回时调用，解绑监听器</li>
 * </ul>
 *
 * @see com.zentaria.f914.util.BelieveAPI#searchPublicSrv Life 渠道搜索 API
 */
public class LifeChannelSearchPanelController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(LifeChannelSearchPanelController.class);

    // ==================== FXML 注入 ====================

    /** 页面根节点 */
    @FXML private BorderPane searchRoot;

    /** 返回按钮 */
    @FXML private Button backButton;
    /**
     * Holds the back arrow image; loadIcons fills it, and if that throws, the button falls back to
     * a text arrow.
     */
    @FXML private javafx.scene.image.ImageView backIcon;

    /** 搜索输入框 */
    @FXML private TextField searchField;

    /** 搜索按钮 */
    @FXML private Button searchButton;
    /**
     * Holds the magnifier image set by loadIcons; left empty if the resource is absent.
     */
    @FXML private javafx.scene.image.ImageView searchIcon;

    /** 网络离线提示 Banner */
    @FXML private Label offlineBannerLabel;

    /** 中央内容区容器（动态切换状态面板） */
    @FXML private StackPane contentPane;

    /** 初始空占位状态面板 */
    @FXML private VBox hintPane;
    /**
     * Text comes from the i18n key lifecycle.search.hint in applyI18n; the same pattern applies to
     * the loading and empty labels below.
     */
    @FXML private Label hintLabel;

    /** 加载中状态面板 */
    @FXML private VBox loadingPane;
    @FXML private Label loadingLabel;

    /** 无结果状态面板 */
    @FXML private VBox emptyPane;
    @FXML private Label emptyLabel;

    /** 结果列表容器（滚动面板） */
    @FXML private ScrollPane resultScrollPane;

    /** 结果列表内容容器 */
    @FXML private VBox resultListVBox;

    // ==================== 动态持有 ====================

    /** 返回回调 */
    private Runnable onBackCallback;

    /** 外部右侧内容容器（卡片点击进入聊天时在其中打开） */
    private StackPane externalRightPane;

    /** 当前是否正在搜索（防重复触发） */
    private boolean isSearching = false;

    /** 主题事件监听 */
    private ThemeEventBus.ThemeListener themeListener;

    /** XMPP 连接状态监听（用于联动 offline banner） */
    private AbstractConnectionListener xmppConnectionListener;

    // ==================== 图片加载线程池 ====================

    private static final ExecutorService IMAGE_LOADER_EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        // The pool is static, so all controller instances share these four threads, and every
        // thread gets the same name.
        Thread t = new Thread(r, "LCSearch-ImageLoader");
        // Daemon threads let the JVM exit while avatar downloads are still pending.
        t.setDaemon(true);
        return t;
    });

    // ==================== 公开方法 ====================

    /**
     * 设置返回回调
     *
     * @param callback 返回回调
     */
    public void setOnBackCallback(Runnable callback) {
        // Run by onBackClicked just before destroy, so the callback still sees the listeners
        // registered.
        this.onBackCallback = callback;
    }

    /**
     * 设置外部右侧内容承载容器
     * <p>
     * 卡片点击进入聊天时，在该容器内打开聊天页。
     *
     * @param pane 二级页面右侧内容容器
     */
    public void setExternalRightPane(StackPane pane) {
        // Passed to ChatBelieve.openChatRoom when a subscribed card is clicked, and used as the
        // last fallback when looking up the owner stage; may be null if never set.
        this.externalRightPane = pane;
    }

    // ==================== 初始化 ====================

    /**
     * 初始化搜索页面
     * <p>
     * 初始化 UI 组件、加载图标、应用主题、注册监听。
     *
     * @param location  FXML 相对路径（Initializable 接口要求）
     * @param resources 语言资源文件（Initializable 接口要求）
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Order matters: the labels and the banner text must be set before
        // registerXmppConnectionListener may make the banner visible.
        logger.info("[BelieveTrace][LifeChannelSearch][init] start");

        // 1. 应用国际化文本
        applyI18n();

        // 2. 加载图标
        loadIcons();

        // 3. 应用主题（applyTheme 内部通过 Platform.runLater 延迟应用样式）
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        // Only queues the work; if searchRoot is still not in a Scene when the queued task runs,
        // no stylesheet is applied until the next theme event.
        applyTheme(currentTheme);

        // 4. 注册主题监听
        themeListener = this::applyTheme;
        // The listener is kept in a field because a method reference creates a new object each
        // time, and destroy must remove this exact instance.
        ThemeEventBus.addListener(themeListener);

        // 5. 注册 XMPP 连接状态监听（联动 offline banner）
        registerXmppConnectionListener();

        // 6. 搜索框获取焦点
        Platform.runLater(() -> searchField.requestFocus());

        logger.info("[BelieveTrace][LifeChannelSearch][init] done");
    }

    /**
     * 应用国际化文本
     */
    private void applyI18n() {
        // Each key is looked up anew through BelieveManager.getI18nUtil(); the offline text is set
        // even if the banner is never shown.
        hintLabel.setText(BelieveManager.getI18nUtil().get("lifecycle.search.hint"));
        loadingLabel.setText(BelieveManager.getI18nUtil().get("lifecycle.loading"));
        emptyLabel.setText(BelieveManager.getI18nUtil().get("lifecycle.search.noResult"));
        offlineBannerLabel.setText(BelieveManager.getI18nUtil().get("lifecycle.error.offline"));
        searchField.setPromptText(BelieveManager.getI18nUtil().get("lifecycle.search.placeholder"));
    }

    /**
     * 加载图标（搜索按钮、返回按钮）
     */
    private void loadIcons() {
        // 搜索按钮图标
        try {
            // A missing resource gives a null URL and the icon just stays empty; only exceptions
            // while building the Image reach the catch.
            java.net.URL iconUrl = getClass().getResource("/images/Search.png");
            if (iconUrl != null) {
                javafx.scene.image.Image img = new javafx.scene.image.Image(iconUrl.toExternalForm());
                searchIcon.setImage(img);
            }
        } catch (Exception e) {
            logger.warn("[BelieveTrace][LifeChannelSearch][init] Failed to load search icon: {}", e.getMessage());
        }
        // 返回按钮图标（如果存在）
        try {
            java.net.URL backUrl = getClass().getResource("/images/Back.png");
            if (backUrl != null) {
                // If Back.png is absent, getResource returns null and no text fallback is set; the
                // arrow text is used only when loading throws.
                backIcon.setImage(new javafx.scene.image.Image(backUrl.toExternalForm()));
            }
        } catch (Exception e) {
            logger.debug("[BelieveTrace][LifeChannelSearch][init] Back.png not found, using text fallback");
            backButton.setText("←");
        }
    }

    // ==================== 主题管理 ====================

    /**
     * 应用主题到当前搜索页面
     * <p>
     * 切换 searchRoot 的样式表，实现深色/浅色模式切换。
     * 在 FX 线程延迟执行；searchRoot 尚未加入 Scene 时不做处理。
     *
     * @param theme 主题模式（"dark" 或 "light"）
     */
    private void applyTheme(String theme) {
        // Deferred to the FX thread, so theme events from any thread change stylesheets only on
        // the FX thread.
        Platform.runLater(() -> {
            if (searchRoot == null || searchRoot.getScene() == null) {
                return;
            }

            // 清空所有已有样式，再添加当前主题基础样式
            searchRoot.getStylesheets().clear();
            String baseCss = "/contacts/LifeChannelPanel.css";
            searchRoot.getStylesheets().add(getClass().getResource(baseCss).toExternalForm());

            // Case-insensitive match; any other value, including null, leaves only the base
            // stylesheet.
            if ("dark".equalsIgnoreCase(theme)) {
                String darkCss = "/contacts/LifeChannelPanel-dark.css";
                searchRoot.getStylesheets().add(getClass().getResource(darkCss).toExternalForm());
            }
        });
    }

    // ==================== XMPP 连接状态监听 ====================

    /**
     * 注册 XMPP 连接状态监听
     * <p>
     * 监听连接断开/恢复事件，联动显示/隐藏 offline banner。
     */
    private void registerXmppConnectionListener() {
        // Without a connection no listener is registered, and the banner keeps the visibility set
        // in FXML.
        AbstractXMPPConnection conn = BelieveManager.getConnection();
        if (conn == null) return;

        // Connected and authenticated events hide the banner; a normal close or a close on error
        // shows it.
        xmppConnectionListener = new AbstractConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {
                updateOfflineBanner(false);
            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                updateOfflineBanner(false);
            }

            @Override
            public void connectionClosed() {
                updateOfflineBanner(true);
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                updateOfflineBanner(true);
            }
        };
        // After registration the initial state is computed: the banner is shown unless the
        // connection is both connected and authenticated.
        conn.addConnectionListener(xmppConnectionListener);

        // 初始状态
        updateOfflineBanner(!conn.isConnected() || !conn.isAuthenticated());
    }

    /**
     * 更新 offline banner 可见性（线程安全）
     */
    private void updateOfflineBanner(boolean show) {
        // Smack calls these listeners on its own threads, so the change is moved to the FX thread;
        // setManaged is set along with visibility so a hidden banner takes no layout space.
        Platform.runLater(() -> {
            offlineBannerLabel.setVisible(show);
            offlineBannerLabel.setManaged(show);
        });
    }

    // ==================== 事件处理 ====================

    /**
     * 返回按钮点击事件
     * <p>
     * 执行返回回调并释放资源。
     */
    @FXML
    private void onBackClicked(ActionEvent event) {
        logger.info("[BelieveTrace][LifeChannelSearch][back] clicked");
        if (onBackCallback != null) {
            onBackCallback.run();
        }
        // Called even when no callback is set, so listeners are always released on back.
        destroy();
    }

    /**
     * 搜索按钮点击事件
     * <p>
     * 触发搜索操作。空关键字无操作。
     */
    @FXML
    private void onSearchAction(ActionEvent event) {
        String keyword = searchField.getText();
        // Null, empty or whitespace-only input is ignored; otherwise the trimmed text is searched,
        // for example "  news " becomes "news".
        if (keyword == null || keyword.trim().isEmpty()) {
            logger.debug("[BelieveTrace][LifeChannelSearch][search] empty keyword, ignored");
            return;
        }
        performSearch(keyword.trim());
    }

    // ==================== 搜索逻辑 ====================

    /**
     * 执行搜索
     * <p>
     * 展示 loading → 调用 API → 展示结果或无结果。
     * 在后台线程调用 API，UI 更新通过 Platform.runLater。
     *
     * @param keyword 搜索关键字
     */
    private void performSearch(String keyword) {
        // This flag is set here on the FX thread and cleared on both the success and the error
        // path; until then any new search is dropped.
        if (isSearching) {
            logger.debug("[BelieveTrace][LifeChannelSearch][search] already searching, ignored");
            return;
        }
        isSearching = true;

        // 显示 loading
        showLoadingPane();

        logger.info("[BelieveTrace][LifeChannelSearch][search] keyword={}", keyword);

        // 在后台线程中执行搜索，避免阻塞 UI
        String lang = BelieveManager.getSessionManager().getCurApiLanguage();
        // Requests page 1 with 20 items and null as the second argument, on the default async
        // pool; the result handler runs on the FX thread via Platform::runLater as its executor.
        // The loading task was queued with runLater before this, so the FIFO FX queue shows
        // loading before any result.
        CompletableFuture.supplyAsync(() -> BelieveAPI.searchPublicSrv(keyword, null, 1, 20, lang))
                .thenAcceptAsync(channels -> {
                    isSearching = false;
                    // A null or empty list is treated the same as no results.
                    if (channels != null && !channels.isEmpty()) {
                        showResults(channels);
                    } else {
                        showEmptyPane();
                    }
                }, Platform::runLater)
                .exceptionally(e -> {
                    // Reached when either the API call or the FX handler throws; this callback may
                    // run off the FX thread, so the empty panel is shown through runLater.
                    isSearching = false;
                    logger.error("[BelieveTrace][LifeChannelSearch][search] unexpected error keyword={}", keyword, e);
                    Platform.runLater(this::showEmptyPane);
                    return null;
                });
    }

    // ==================== 状态面板管理 ====================

    /**
     * 显示结果列表
     */
    private void showResults(List<Channelnfor> channels) {
        // Old cards are removed so results do not pile up across searches.
        resultListVBox.getChildren().clear();

        for (Channelnfor channel : channels) {
            HBox card = createChannelCard(channel);
            resultListVBox.getChildren().add(card);
        }

        // contentPane holds one state panel at a time; clearing it detaches the hint, loading or
        // empty panel before the results are added.
        contentPane.getChildren().clear();
        contentPane.getChildren().add(resultScrollPane);
        resultScrollPane.setVisible(true);

        logger.info("[BelieveTrace][LifeChannelSearch][result] count={}", channels.size());
    }

    /**
     * 显示 loading 面板
     */
    private void showLoadingPane() {
        // Wrapped in runLater, unlike showResults and showEmptyPane, whose callers already run on
        // the FX thread.
        Platform.runLater(() -> {
            contentPane.getChildren().clear();
            contentPane.getChildren().add(loadingPane);
            loadingPane.setVisible(true);
        });
    }

    /**
     * 显示无结果面板
     */
    private void showEmptyPane() {
        // Must run on the FX thread; both callers ensure this.
        contentPane.getChildren().clear();
        contentPane.getChildren().add(emptyPane);
        emptyPane.setVisible(true);
    }

    // ==================== 渠道卡片 ====================

    private HBox createChannelCard(Channelnfor channel) {
        HBox card = new HBox(12);
        card.getStyleClass().add("lc-channel-card");
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(12, 14, 12, 14));
        card.setMinHeight(88);
        card.setMaxHeight(96);
        // The channel object is attached to the card as user data.
        card.setUserData(channel);

        // 头像（图片叠加首字母占位）
        StackPane avatarStack = createAvatarStack(channel);

        // 中间信息区
        VBox infoBox = new VBox(4);
        infoBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        Label nameLabel = new Label(channel.getName());
        nameLabel.getStyleClass().add("lc-channel-name");
        nameLabel.setMaxWidth(Double.MAX_VALUE);

        // A null description becomes an empty label rather than the text null.
        Label descLabel = new Label(channel.getDesc() != null ? channel.getDesc() : "");
        descLabel.getStyleClass().add("lc-channel-desc");
        descLabel.setMaxWidth(Double.MAX_VALUE);
        descLabel.setWrapText(false);
        // Single line; overlong text ends with an ellipsis instead of wrapping.
        descLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        TruncatedTextTooltipUtil.install(descLabel);

        infoBox.getChildren().addAll(nameLabel, descLabel);

        // 关注按钮
        Button followBtn = createFollowButton(channel);

        card.getChildren().addAll(avatarStack, infoBox, followBtn);

        // 卡片点击事件（点击目标为 Button 时不触发）
        card.setOnMouseClicked(e -> {
            // Clicks whose target is the follow button are left to the button's own action, so
            // they do not also open the channel.
            if (!(e.getTarget() instanceof Button)) {
                onChannelCardClicked(channel);
            }
        });

        return card;
    }

    private StackPane createAvatarStack(Channelnfor channel) {
        StackPane avatarStack = new StackPane();
        avatarStack.setMinWidth(48);
        avatarStack.setMinHeight(48);
        avatarStack.setMaxWidth(48);
        avatarStack.setMaxHeight(48);

        // The placeholder shows the first char of the name, for example "Alpha" gives "A"; a null
        // or empty name gives "?".
        String firstChar = (channel.getName() != null && !channel.getName().isEmpty())
                ? String.valueOf(channel.getName().charAt(0)) : "?";
        Label placeholder = new Label(firstChar);
        placeholder.getStyleClass().add("lc-avatar-placeholder");
        placeholder.setMinWidth(48);
        placeholder.setMinHeight(48);
        placeholder.setMaxWidth(48);
        placeholder.setMaxHeight(48);

        ImageView avatarView = new ImageView();
        avatarView.setFitWidth(48);
        avatarView.setFitHeight(48);
        avatarView.setPreserveRatio(false);

        // A circle centred at (24, 24) with radius 24 exactly covers the 48 by 48 view, so the
        // avatar is drawn round.
        Circle clip = new Circle(24, 24, 24);
        avatarView.setClip(clip);
        // The image stays hidden until it loads; the letter placeholder shows in the meantime.
        avatarView.setVisible(false);

        avatarStack.getChildren().addAll(placeholder, avatarView);

        // 异步加载头像
        if (channel.getImg() != null && !channel.getImg().isEmpty()) {
            final String imgUrl = channel.getImg();
            // The channel's civetNo is the cache key for getCacheImageIcon.
            final String cacheKey = channel.getCivetNo();
            // Runs on the shared four-thread pool; any exception from the cache is logged and
            // turned into null.
            CompletableFuture.supplyAsync(() -> {
                try {
                    return BelieveManager.getSessionManager()
                            .getCacheImageIcon(cacheKey, imgUrl);
                } catch (Exception e) {
                    logger.warn("[BelieveTrace][LifeChannelSearch][avatar] load failed civetNo={}", cacheKey, e);
                    return null;
                }
            }, IMAGE_LOADER_EXECUTOR)
            .thenAcceptAsync(img -> {
                // On the FX thread, only a non-null image without a load error replaces the
                // placeholder; otherwise the letter stays.
                if (img != null && !img.isError()) {
                    avatarView.setImage(img);
                    avatarView.setVisible(true);
                    placeholder.setVisible(false);
                }
            }, Platform::runLater)
            .exceptionally(e -> null);
        }
        return avatarStack;
    }

    private Button createFollowButton(Channelnfor channel) {
        Button btn = new Button();
        btn.setMinWidth(100);
        // The label and style come from the channel's current subscribed flag.
        updateFollowButtonStyle(btn, channel.isSubscribed());
        btn.setOnAction(e -> {
            // Consumes only the action event; the card's mouse handler filters the button click by
            // its target.
            e.consume();
            toggleFollowStatus(channel, btn);
        });
        return btn;
    }

    private void updateFollowButtonStyle(Button btn, boolean subscribed) {
        // Removing both classes first keeps exactly one of them on the button whatever its prior
        // state.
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
     * 切换关注状态（乐观更新 + 后台 API 调用 + 回滚）
     */
    private void toggleFollowStatus(Channelnfor channel, Button btn) {
        // Optimistic update: the model flag and the button change at once on the FX thread, before
        // the API answers.
        boolean newSubscribed = !channel.isSubscribed();
        channel.setSubscribed(newSubscribed);
        updateFollowButtonStyle(btn, newSubscribed);

        String lang = BelieveManager.getSessionManager().getCurApiLanguage();
        // newSubscribed is captured, so a rollback restores its opposite even if the user clicks
        // again meanwhile.
        CompletableFuture.supplyAsync(() ->
                BelieveAPI.setPublicSrvSubscribe(channel.getCivetNo(), newSubscribed, lang))
                .thenAcceptAsync(success -> {
                    if (!success) {
                        // A false result undoes both the model flag and the button; for example, a
                        // failed follow returns the button to Follow.
                        channel.setSubscribed(!newSubscribed);
                        updateFollowButtonStyle(btn, !newSubscribed);
                        logger.warn("[BelieveTrace][LifeChannelSearch][follow] API failed, rollback civetNo={}",
                                channel.getCivetNo());
                    } else {
                        // On success the channel's message ingress is invalidated by civetNo.
                        ChatBelieve.invalidateChannelMessageIngress(channel.getCivetNo());
                    }
                }, Platform::runLater)
                .exceptionally(e -> null);
    }

    // ==================== 卡片点击 ====================

    /**
     * 卡片点击事件 — 两种不同行为
     * <p>
     * 1. 已关注 → 直接进入该渠道聊天页
     * 2. 未关注 → 显示 Channel Setting Overlay
     */
    private void onChannelCardClicked(Channelnfor channel) {
        logger.info("[BelieveTrace][LifeChannelSearch][cardClick] civetNo={} subscribed={}",
                channel.getCivetNo(), channel.isSubscribed());

        try {
            // 未关注 → 显示 Channel Setting Overlay
            if (!channel.isSubscribed()) {
                // The owner stage may be null when no suitable window is found.
                ChannelSettingOverlaySupport.show(resolveOwnerStage(),
                        channel, channel.getName());
                return;
            }

            // 已关注 → 进入聊天页
            String channelId = "public_" + channel.getCivetNo().toLowerCase()
                    + "@" + ChatBelieve.getOpenFireDomain();
            ChatBelieve.openChatRoom(channelId, channel.getName(), false, externalRightPane);

        } catch (Exception e) {
            // Any failure while opening the overlay or the chat is logged and not rethrown.
            logger.error("[BelieveTrace][LifeChannelSearch][cardClick] failed civetNo={}",
                    channel.getCivetNo(), e);
        }
    }

    /**
     * Tries searchRoot, then resultScrollPane, then externalRightPane, and returns the first
     * window that is a Stage, or null if none is.
     */
    private Stage resolveOwnerStage() {
        if (searchRoot != null && searchRoot.getScene() != null
                && searchRoot.getScene().getWindow() instanceof Stage searchStage) {
            return searchStage;
        }
        if (resultScrollPane != null && resultScrollPane.getScene() != null
                && resultScrollPane.getScene().getWindow() instanceof Stage resultStage) {
            return resultStage;
        }
        if (externalRightPane != null && externalRightPane.getScene() != null
                && externalRightPane.getScene().getWindow() instanceof Stage paneStage) {
            return paneStage;
        }
        return null;
    }

    // ==================== 资源释放 ====================

    /**
     * 释放资源（用户返回时调用）
     * <p>
     * 解绑 XMPP 监听器和主题监听器。
     */
    public void destroy() {
        // Each listener is removed once and its field nulled, so a second destroy call does
        // nothing.
        if (themeListener != null) {
            ThemeEventBus.removeListener(themeListener);
            themeListener = null;
        }
        if (xmppConnectionListener != null) {
            // Removal uses the connection returned at destroy time.
            AbstractXMPPConnection conn = BelieveManager.getConnection();
            if (conn != null) conn.removeConnectionListener(xmppConnectionListener);
            xmppConnectionListener = null;
        }

        logger.debug("[BelieveTrace][LifeChannelSearch][destroy] done");
    }
}
