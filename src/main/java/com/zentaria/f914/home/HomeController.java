package com.zentaria.f914.home;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.HomeBanner;
import com.zentaria.f914.models.HomeFunction;
import com.zentaria.f914.models.HomeModule;
import com.zentaria.f914.util.LifecycleTokenGuard;
import com.zentaria.f914.util.OaTitleInfo;
import com.zentaria.f914.util.UIManager;
import com.zentaria.f914.util.VectorSvgLogo;
import com.google.gson.JsonArray;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeController {

    private static class BannerReactionState {
        private final boolean smileClicked;
        private final boolean clapClicked;
        private final int iSmile;
        private final int iClap;

        private BannerReactionState(boolean smileClicked, boolean clapClicked, int iSmile, int iClap) {
            this.smileClicked = smileClicked;
            this.clapClicked = clapClicked;
            this.iSmile = iSmile;
            this.iClap = iClap;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(HomeController.class);
    private static final double HOME_ICON_CELL_HEIGHT = 78;
    private static final int HOME_ICON_IMAGE_SIZE = 43;
    private static final int HOME_FUNCTION_LABEL_NEW = 1;
    private static final int HOME_FUNCTION_LABEL_HOT = 2;
    private static final List<DateTimeFormatter> HOME_FUNCTION_BADGE_EXPIRY_FORMATS = List.of(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    private static final double HOME_SCROLL_SPEED_FACTOR = 5;
    private static final String EVENT_TYPE_OA_BANNER = "OABanner";
    private static final String EVENT_TYPE_OA_INFO = "OAInfo";
    private static final String FOXGPT_PLUGIN_FUNCTION_ID = "FOXGPT_PLUGIN";
    private static final String TY_EVENTS_H5_MODULE_ID = "TYevents_H5";
    private static final String MY_APPS_MODULE_ID = "ChannelService";
    /**
     * Shared by all instances and never shut down. Daemon threads keep these four image loaders
     * from holding the JVM open at exit.
     */
    private static final ExecutorService MY_APPS_IMAGES = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "my-apps-image");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Candidate keys for a module's H5 address. Order matters if the keys are read in sequence,
     * because the first key present wins.
     */
    private static final String[] HOME_H5_URL_KEYS = {
            "url", "webUrl", "webURL", "link", "linkUrl", "linkURL", "actionUrl", "actionURL",
            "actionUri", "actionURI", "homepageurl", "homepageUrl", "homePageUrl", "pageUrl",
            "h5Url", "h5URL", "message"
    };
    /**
     * Milliseconds. Repeated open requests closer together than this are meant to collapse into
     * one webview open.
     */
    private static final long TY_EVENTS_H5_OPEN_WEBVIEW_DEBOUNCE_MS = 1200;
    private static final double TY_EVENTS_H5_DEFAULT_HEIGHT = 100;
    private static final String TY_EVENTS_H5_MOBILE_COMPAT_VERSION = "7.6.8";
    private static final String LIGHT_LOGO_RESOURCE = "/images/zentaria-logo.svg";
    private static final String DARK_LOGO_RESOURCE = "/images/zentaria-logo-dark.svg";
    private static final String AI_STAR_MAIN_PATH =
            "M18.28,14.04L17.64,14.28C17.64,14.28 17.55,14.31 17.5,14.33C16.57,14.66 15.69,15.2 14.95,15.95C14.21,16.7 13.67,17.57 13.34,18.5C13.34,18.5 13.34,18.5 13.34,18.51C13.32,18.55 13.3,18.6 13.29,18.64L13.05,19.28C12.69,20.24 11.33,20.24 10.98,19.28L10.74,18.64C10.74,18.64 10.73,18.6 10.72,18.58C10.39,17.62 9.84,16.72 9.08,15.95C8.33,15.2 7.44,14.66 6.5,14.33C6.5,14.33 6.5,14.33 6.49,14.33C6.45,14.31 6.42,14.3 6.38,14.29L5.74,14.05C4.78,13.69 4.78,12.33 5.74,11.98L6.38,11.74C7.36,11.41 8.29,10.86 9.07,10.08C9.85,9.3 10.4,8.38 10.73,7.4C10.73,7.4 10.73,7.39 10.73,7.38L10.97,6.74C11.33,5.78 12.69,5.78 13.04,6.74L13.28,7.38C13.28,7.38 13.3,7.42 13.31,7.45C13.64,8.41 14.19,9.31 14.95,10.08C15.72,10.85 16.65,11.41 17.63,11.74C17.63,11.74 17.64,11.74 17.65,11.74L18.29,11.98C19.25,12.34 19.25,13.7 18.29,14.05L18.28,14.04Z";
    private static final String AI_STAR_SMALL_PATH =
            "M20.74,4.87L20.51,4.95C20.51,4.95 20.48,4.96 20.46,4.97C20.13,5.09 19.81,5.28 19.55,5.55C19.28,5.82 19.09,6.13 18.97,6.46C18.97,6.46 18.96,6.5 18.95,6.51L18.87,6.74C18.74,7.08 18.26,7.08 18.13,6.74L18.05,6.51C18.05,6.51 18.05,6.5 18.05,6.49C17.93,6.14 17.74,5.82 17.46,5.55C17.19,5.28 16.88,5.09 16.54,4.97C16.54,4.97 16.51,4.96 16.5,4.95L16.27,4.87C15.93,4.74 15.93,4.26 16.27,4.13L16.5,4.05C16.85,3.93 17.18,3.73 17.46,3.46C17.74,3.18 17.94,2.85 18.05,2.5L18.13,2.27C18.26,1.93 18.74,1.93 18.87,2.27L18.95,2.5V2.52C19.07,2.86 19.26,3.19 19.54,3.46C19.81,3.73 20.15,3.94 20.5,4.05L20.73,4.13C21.07,4.26 21.07,4.74 20.73,4.87H20.74Z";
    private static final String PARK_LOCATION_PATH =
            "M12,2C8.13,2 5,5.13 5,9C5,14.25 12,22 12,22C12,22 19,14.25 19,9C19,5.13 15.87,2 12,2ZM12,11.5C10.62,11.5 9.5,10.38 9.5,9C9.5,7.62 10.62,6.5 12,6.5C13.38,6.5 14.5,7.62 14.5,9C14.5,10.38 13.38,11.5 12,11.5Z";
    private static final String PARK_HEADER_ARROW_PATH =
            "M8.59,16.59L13.17,12L8.59,7.41L10,6L16,12L10,18L8.59,16.59Z";
    private final Function<String, HomeChannelAccessService.LookupResult> channelLookup;
    private final Consumer<String> i18nNotification;

    @FXML StackPane logoArea;
    @FXML private ScrollPane homeScrollPane;
    @FXML private VBox homeroot;
    @FXML private StackPane headlineContainer;
    @FXML private Rectangle headlineClip;
    @FXML private VBox dynamicContent;
    @FXML private Text bannerTitle;
    @FXML private Label bannerName;
    @FXML private Text checkIn;
    @FXML private Text creditsEarned;
    @FXML private Text recentPurchases;
    @FXML private Text recentlInfo;
    @FXML private Text EarnedInfo;
    @FXML private Text ConsumptionInfo;
    @FXML private VBox cardlist;
    @FXML private VBox EduTraining;
    @FXML private VBox consumption;
    @FXML private HBox thrArea;
    @FXML private StackPane aiAssistantButton;
    @FXML private StackPane helpCenterButton;
    private volatile List<HomeBanner> homeBanners = new ArrayList<>();
    /**
     * Keyed by object identity, not equals, so two banners with equal fields keep separate
     * reaction state. Cleared on dispose.
     */
    private final Map<HomeBanner, BannerReactionState> bannerReactionStateMap = new IdentityHashMap<>();

    private int currentIndex = 0;
    volatile List<HomeModule> homeModuleList = new ArrayList<>();
    private JsonArray channelAiApiDomains = new JsonArray();

    private Timeline slideshowTimeline;
    private ParallelTransition activeSlideTransition;
    private StackPane activeSlideCurrentPane;
    private boolean isAnimating = false;
    private final LifecycleTokenGuard pageLifecycle = new LifecycleTokenGuard();
    private final Set<Thread> pageBackgroundThreads = ConcurrentHashMap.newKeySet();
    /**
     * The generation is captured on the publishing thread, before the hop to the FX thread. An
     * event raised in one lifecycle therefore cannot be applied after the page has been paused or
     * reactivated, even if runLater runs late.
     */
    private final Consumer<HomeOaModuleRefreshBus.Request> oaModuleRefreshListener = request -> {
        long token = pageLifecycle.generation();
        Platform.runLater(() -> {
            // 只有当前生命周期仍激活时才处理刷新事件，过期事件直接丢弃。
            if (pageLifecycle.isActiveToken(token)) {
                handleOaModuleRefreshRequest(request);
            } else {
                logger.info("[HOME_LIFECYCLE] event=callback_skip source=oa_module_refresh token={} state={}", token, pageLifecycle.state());
            }
        });
    };
    private volatile Task<List<OaTitleInfo>> topInfoTask;
    private double dragStartX = 0;
    private boolean dragging = false;
    private static final double HOME_CONTENT_HORIZONTAL_PADDING = 20;
    private static final double IOS_HOME_BANNER_WIDTH = 394;
    private static final double IOS_HOME_BANNER_HEIGHT = 148;
    private StackPane rightPane;
    private HomeFunction aiAssistantFunction;
    private final List<SVGPath> aiStarPaths = new ArrayList<>();
    private volatile String pendingParkRefreshModuleId = "";
    private volatile boolean oaModuleRefreshInFlight = false;

    /**
     * FXML 会直接反射创建首页控制器。
     * 此处只绑定默认渠道权限服务和最小通知出口；真实页面上下文仍由 setRightPane 后续注入。
     */
    public HomeController() {
        // Uses the default channel lookup and shows notices as localized toasts. The channel
        // service is created here, once per controller.
        this(HomeChannelAccessService.createDefault()::lookup,
             key -> UIManager.toast(BelieveManager.getI18nUtil().get(key)));
    }

    /**
     * 无副作用注入构造器，不初始化默认渠道服务。
     */
    HomeController(Function<String, HomeChannelAccessService.LookupResult> channelLookup,
                   Consumer<String> i18nNotification) {
        this.channelLookup = channelLookup;
        this.i18nNotification = i18nNotification;
    }

    /**
     * Holds the hosting pane. dispose sets it back to null, so callers must not expect it to
     * survive disposal.
     */
    public void setRightPane(StackPane rightPane) {
        this.rightPane = rightPane;
    }

    /**
     * Runs once after FXML injection, before any activation. It only builds static UI. Slideshow,
     * data loading and the refresh listener start in onPageActivated.
     */
    @FXML
    public void initialize() {
        initLogoArea();
        initHelpCenterButton();
        initAiAssistantButton();
        setLanguage();
        applyBannerTitleTheme();
        installTopStatsCardVisualGuards();
        configureResponsiveLayout();
        applyTopStatsCardTheme();
        homeScrollPane.setFocusTraversable(false);
        // A filter, not a handler, so the scroll event is seen before child controls can consume
        // it.
        homeScrollPane.addEventFilter(ScrollEvent.SCROLL, event -> _lambda$initialize$4(event));
    }

    /**
     * 主页作为常驻 Tab，可能被重复激活。
     * 每代生命周期只允许初始化一次，离开时只进入 paused，不会销毁控制器。
     */
    public long onPageActivated() {
        if (pageLifecycle.isDisposed()) {
            logger.warn("[HOME_LIFECYCLE] event=activate_skip reason=disposed");
            return pageLifecycle.generation();
        }
        if (pageLifecycle.isActive()) {
            logger.info("[HOME_LIFECYCLE] event=activate_skip reason=already_active token={}", pageLifecycle.generation());
            return pageLifecycle.generation();
        }
        // activate starts a new generation. Every callback from earlier generations then fails
        // isActiveToken and is dropped.
        long token = pageLifecycle.activate();
        // Only an active page listens on the bus. Pause and dispose register null again.
        HomeOaModuleRefreshBus.setActiveListener(oaModuleRefreshListener);
        startSlideshow();
        createInformationPanel(token);
        refreshAiAssistantFromAppFunctionCache();
        refreshResponsiveLayout();
        // Runs after the layout refresh is queued. The scroll is reset even though the layout pass
        // itself is deferred to runLater.
        resetHomeScrollToTop("pageActivated");
        logger.info("[HOME_LIFECYCLE] event=activated token={} timelinePresent={} backgroundTasks={}",
                token, slideshowTimeline != null, pageBackgroundThreads.size());
        return token;
    }

    /**
     * A no-op unless the page is active, so repeated or late calls cannot pause twice.
     */
    public void onPageDeactivated() {
        if (pageLifecycle.isDisposed() || !pageLifecycle.isActive()) {
            return;
        }
        // The state changes before the work is cancelled, so tasks that finish during cancellation
        // already see a stale token.
        long token = pageLifecycle.pause();
        HomeOaModuleRefreshBus.setActiveListener(null);
        cancelPageBackgroundWork();
        pauseSlideshowAndSettleTransition();
        logger.info("[HOME_LIFECYCLE] event=deactivated token={} backgroundTasks={}", token, pageBackgroundThreads.size());
    }

    /**
     * Idempotent. After this, onPageActivated only logs and returns, and the controller cannot
     * come back.
     */
    public void dispose() {
        if (pageLifecycle.isDisposed()) {
            return;
        }
        long token = pageLifecycle.dispose();
        HomeOaModuleRefreshBus.setActiveListener(null);
        // 最终清理：释放首页长持引用。
        cancelPageBackgroundWork();
        // Stop here versus pause in onPageDeactivated: the slideshow timeline is finished for good
        // rather than kept for reuse.
        stopSlideshowAndSettleTransition();
        rightPane = null;
        pendingParkRefreshModuleId = "";
        oaModuleRefreshInFlight = false;
        bannerReactionStateMap.clear();
        // New empty lists are assigned instead of calling clear, so a reader still holding the old
        // volatile reference is not modified under it.
        homeBanners = new ArrayList<>();
        homeModuleList = new ArrayList<>();
        logger.info("[HOME_LIFECYCLE] event=disposed token={}", token);
    }

    public boolean isActiveLifecycleToken(long token) {
        return pageLifecycle.isActiveToken(token);
    }

    boolean isPageActive() {
        return pageLifecycle.isActive();
    }

    /**
     * 监听 Home 滚动容器的视口与宽度变化。
     */
    private void configureResponsiveLayout() {
        homeScrollPane.viewportBoundsProperty().addListener((obs, oldVal, newVal) -> _lambda$configureResponsiveLayout$5(obs, oldVal, newVal));
        homeScrollPane.widthProperty().addListener((obs, oldVal, newVal) -> _lambda$configureResponsiveLayout$6(obs, oldVal, newVal));
    }

    /**
     * 补一次确定性重排，仅在当前生命周期仍激活时执行。
     */
    public void refreshResponsiveLayout() {
        // The token is taken now. A deactivation before the runLater runs will skip the relayout.
        long lifecycleToken = pageLifecycle.generation();
        Platform.runLater(() -> {
            if (pageLifecycle.isActiveToken(lifecycleToken)) {
                updateResponsiveLayout();
            }
        });
    }

    /**
     * 导航重新选中主页时，滚动回顶部并重排。
     */
    public void handleNavigationReselected() {
        resetHomeScrollToTop("navigationReselected");
        refreshResponsiveLayout();
    }

    /**
     * Falls back to the control width when the viewport is not laid out yet. It gives up if both
     * are zero, and the listeners will retry later.
     */
    private void updateResponsiveLayout() {
        double viewportWidth = homeScrollPane.getViewportBounds().getWidth();
        if (viewportWidth <= 0) {
            viewportWidth = homeScrollPane.getWidth();
        }
        if (viewportWidth <= 0) {
            return;
        }
        // Content is never narrower than 300. Pref, min and max are all pinned so the VBox cannot
        // stretch past the viewport.
        double contentWidth = Math.max(300, viewportWidth);
        if (homeroot != null) {
            homeroot.setPrefWidth(contentWidth);
            homeroot.setMinWidth(contentWidth);
            homeroot.setMaxWidth(contentWidth);
        }
        // Banner width is content minus 24, at least 280. For example, a content width of 400
        // gives a banner width of 376. The height is then derived from that width.
        double bannerWidth = Math.max(280, contentWidth - 24.0);
        double bannerHeight = calculateHomeBannerHeight(bannerWidth);
        if (headlineContainer != null) {
            headlineContainer.setPrefWidth(bannerWidth);
            headlineContainer.setMinWidth(bannerWidth);
            headlineContainer.setMaxWidth(bannerWidth);
            headlineContainer.setPrefHeight(bannerHeight);
            headlineContainer.setMinHeight(bannerHeight);
            headlineContainer.setMaxHeight(bannerHeight);
        }
        // The clip follows the container size so slide transitions do not draw outside the banner.
        if (headlineClip != null) {
            headlineClip.setWidth(bannerWidth);
            headlineClip.setHeight(bannerHeight);
        }
        // The three stat cards share the row equally. For example, a content width of 400 gives a
        // row of 384 and cards of 128 each.
        double statsWidth = Math.max(300, contentWidth - 16.0);
        double statsCardWidth = statsWidth / 3;
        if (thrArea != null) {
            thrArea.setPrefWidth(statsWidth);
            thrArea.setMinWidth(statsWidth);
            thrArea.setMaxWidth(statsWidth);
        }
        resizeStatsCard(cardlist, statsCardWidth);
        resizeStatsCard(EduTraining, statsCardWidth);
        resizeStatsCard(consumption, statsCardWidth);
    }

    /**
     * Null-tolerant, because the FXML may omit a card.
     */
    private void resizeStatsCard(VBox card, double width) {
        if (card == null) {
            return;
        }
        card.setPrefWidth(width);
        card.setMinWidth(width);
        card.setMaxWidth(width);
    }

    private void initLogoArea(){
        refreshLogo();

        Tooltip tip = new Tooltip(BelieveManager.getI18nUtil().get("home.reload"));
        tip.setStyle("""
            -fx-font-size: 14px;
            -fx-background-color: white;
            -fx-text-fill: black;
            -fx-background-radius: 6;
            -fx-padding: 6 10 6 10;
        """);

        Tooltip.install(logoArea, tip);

        // 点击刷新
        logoArea.setOnMouseClicked(e -> _lambda$initLogoArea$8(e));
    }

    private String resolveLogoResource() {
        // Only a style mode of "dark", in any letter case, picks the dark logo. Anything else,
        // including null, gets the light logo.
        return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode())
                ? DARK_LOGO_RESOURCE
                : LIGHT_LOGO_RESOURCE;
    }

    private void refreshLogo() {
        if (logoArea != null) {
            logoArea.getChildren().setAll(VectorSvgLogo.create(resolveLogoResource(), 120.0, 24.0));
        }
    }

    private void initHelpCenterButton() {
        if (helpCenterButton == null) return;
        helpCenterButton.setCursor(Cursor.HAND);
        Tooltip.install(helpCenterButton, new Tooltip(
                BelieveManager.getI18nUtil().get("sysmenu.help.help_center")));
        helpCenterButton.setOnMouseClicked(e -> _lambda$initHelpCenterButton$9(e));
    }

    private void initAiAssistantButton() {
        if (aiAssistantButton == null) {
            return;
        }
        applyAiAssistantFunction(null);
        aiAssistantButton.setCursor(Cursor.HAND);
        // Must come after applyAiAssistantFunction, and it rebuilds aiStarPaths. Calling it again
        // replaces the paths whose colour is tracked.
        aiAssistantButton.getChildren().setAll(createAiAssistantIcon());
        aiAssistantButton.setOnMouseClicked(e -> _lambda$initAiAssistantButton$10(e));
    }

    private StackPane createAiAssistantIcon() {
        SVGPath main = new SVGPath();
        main.setContent(AI_STAR_MAIN_PATH);
        SVGPath small = new SVGPath();
        small.setContent(AI_STAR_SMALL_PATH);
        aiStarPaths.clear();
        aiStarPaths.add(main);
        aiStarPaths.add(small);
        updateAiAssistantIconColor();
        return new StackPane(main, small);
    }

    private void updateAiAssistantIconColor() {
        // A null session manager is treated as light mode. Only exactly "light" gives the dark
        // fill. Every other mode gives white.
        String styleMode = BelieveManager.getSessionManager() == null
                ? "light"
                : BelieveManager.getSessionManager().getStyleMode();
        Color color = "light".equals(styleMode)
                ? Color.web("#17181A")
                : Color.WHITE;
        for (SVGPath path : aiStarPaths) {
            path.setFill(color);
        }
    }

    /**
     * Safe to call from any thread. Off the FX thread it re-posts itself, and it checks the
     * lifecycle both before and after the hop.
     */
    public void refreshAiAssistantFromAppFunctionCache() {
        long lifecycleToken = pageLifecycle.generation();
        // The token is read and checked at once, so this returns immediately when the page is
        // paused or disposed.
        if (!pageLifecycle.isActiveToken(lifecycleToken)) {
            return;
        }
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> {
                if (pageLifecycle.isActiveToken(lifecycleToken)) {
                    refreshAiAssistantFromAppFunctionCache();
                }
            });
            return;
        }
        HomeFunction function = findAiAssistantFunction();
        applyAiAssistantFunction(function);
    }

}
