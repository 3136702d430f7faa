package com.zentaria.f914.home;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.dao.ChannelnfoDAO;
import com.zentaria.f914.dao.HomeOaCacheDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.HomeBanner;
import com.zentaria.f914.models.HomeFunction;
import com.zentaria.f914.models.HomeH5Info;
import com.zentaria.f914.models.HomeModule;
import com.zentaria.f914.util.AiFeatureGate;
import com.zentaria.f914.util.AppFunctionConfigUtil;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ChannelNavigationPolicy;
import com.zentaria.f914.util.ChatHeadUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.LifecycleTokenGuard;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.OATitle;
import com.zentaria.f914.util.OaTitleInfo;
import com.zentaria.f914.util.ProgressUtil;
import com.zentaria.f914.util.PublicWebViewBridge;
import com.zentaria.f914.util.SsoRedirectServer;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.TruncatedTextTooltipUtil;
import com.zentaria.f914.util.UIManager;
import com.zentaria.f914.util.UnsupportedFeatureDialog;
import com.zentaria.f914.util.VectorSvgLogo;
import com.zentaria.f914.util.WebViewBridgeInjector;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Home 窗口主界面控制器
 */
public class HomeController {

    /**
     * Immutable copy of one banner's two clicked flags and two counters. bannerReactionStateMap
     * keeps one per HomeBanner object, so when the slideshow rebuilds a pane for a banner it
     * already showed, the flags and counts from the user's clicks come back instead of the values
     * the banner was constructed with.
     */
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
    /**
     * Fixed height for each function tile and its wrapper cell; createSection sets preferred,
     * minimum and maximum to it, so a row keeps its height while labels or icon images arrive
     * late.
     */
    private static final double HOME_ICON_CELL_HEIGHT = 78;
    /**
     * Used both as the ImageView fit size and as the target size given to
     * createHighQualityRoundedImage, in createIcon and in the My apps editor tiles.
     */
    private static final int HOME_ICON_IMAGE_SIZE = 43;
    /**
     * Values of a function's "label" field. HomeFunctionBadge.fromLabel maps 1 to NEW, 2 to HOT
     * and any other value to NONE.
     */
    private static final int HOME_FUNCTION_LABEL_NEW = 1;
    private static final int HOME_FUNCTION_LABEL_HOT = 2;
    /**
     * Tried in this order by parseHomeFunctionBadgeExpiry, only after Instant and OffsetDateTime
     * parsing have both failed; a match is read as local time in the system default zone. A value
     * with date, hour and minute but no seconds fails the first pattern and matches the second.
     */
    private static final List<DateTimeFormatter> HOME_FUNCTION_BADGE_EXPIRY_FORMATS = List.of(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    /**
     * Multiplier applied by onHomeScroll to the wheel delta taken as a fraction of content height:
     * a delta of 40 on content 2000 pixels tall moves vvalue by 40 / 2000 * 5 = 0.1.
     */
    private static final double HOME_SCROLL_SPEED_FACTOR = 5;
    private static final String EVENT_TYPE_OA_BANNER = "OABanner";
    /**
     * Event type passed along with URLs opened from the embedded H5 views, the park header and the
     * location bar; it is also given to the SSO POST page built for each H5 load.
     */
    private static final String EVENT_TYPE_OA_INFO = "OAInfo";
    /**
     * Function id searched for in the session's app function list; a non-blank actionURI for it is
     * what makes the AI assistant button visible.
     */
    private static final String FOXGPT_PLUGIN_FUNCTION_ID = "FOXGPT_PLUGIN";
    /**
     * Module id whose section shows embedded web views from its h5 list instead of a title,
     * separator and icon grid; the module is dropped entirely when that list is empty.
     */
    private static final String TY_EVENTS_H5_MODULE_ID = "TYevents_H5";
    /**
     * Module id that gets an Edit button in its header. Edited My apps lists are cached in
     * HomeOaCacheDAO and stored in the session under this same key.
     */
    private static final String MY_APPS_MODULE_ID = "ChannelService";
    /**
     * Shared by all instances and never shut down. Daemon threads keep these four image loaders
     * from holding the JVM open at exit.
     * Daemon threads keep pending icon loads from holding the JVM open at exit; the pool is static
     * and shared by every controller instance.
     */
    private static final ExecutorService MY_APPS_IMAGES = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "my-apps-image");
        thread.setDaemon(true);
        return thread;
    });
    private static final String[] HOME_H5_URL_KEYS = {
            "url", "webUrl", "webURL", "link", "linkUrl", "linkURL", "actionUrl", "actionURL",
            "actionUri", "actionURI", "homepageurl", "homepageUrl", "homePageUrl", "pageUrl",
            "h5Url", "h5URL", "message"
    };
    /**
     * Window in which shouldOpenTyEventsH5RightPane refuses a second open of the same target. An
     * open at 0 ms followed by one at 900 ms is dropped, while one at 1300 ms goes through.
     */
    private static final long TY_EVENTS_H5_OPEN_WEBVIEW_DEBOUNCE_MS = 1200;
    /**
     * Height in pixels used when an H5 entry's height is blank or not a plain integer. The same
     * height goes to the placeholder, the web view and the container, so the section keeps its
     * size before the page loads.
     */
    private static final double TY_EVENTS_H5_DEFAULT_HEIGHT = 100;
    private static final String TY_EVENTS_H5_MOBILE_COMPAT_VERSION = "7.6.8";
    /**
     * Chosen by resolveLogoResource, which picks the dark file only when the session style mode
     * equals "dark" ignoring case.
     */
    private static final String LIGHT_LOGO_RESOURCE = "/images/zentaria-logo.svg";
    private static final String DARK_LOGO_RESOURCE = "/images/zentaria-logo-dark.svg";
    /**
     * Path data drawn by createAiAssistantIcon together with AI_STAR_SMALL_PATH;
     * updateAiAssistantIconColor fills both paths.
     */
    private static final String AI_STAR_MAIN_PATH =
            "M18.28,14.04L17.64,14.28C17.64,14.28 17.55,14.31 17.5,14.33C16.57,14.66 15.69,15.2 14.95,15.95C14.21,16.7 13.67,17.57 13.34,18.5C13.34,18.5 13.34,18.5 13.34,18.51C13.32,18.55 13.3,18.6 13.29,18.64L13.05,19.28C12.69,20.24 11.33,20.24 10.98,19.28L10.74,18.64C10.74,18.64 10.73,18.6 10.72,18.58C10.39,17.62 9.84,16.72 9.08,15.95C8.33,15.2 7.44,14.66 6.5,14.33C6.5,14.33 6.5,14.33 6.49,14.33C6.45,14.31 6.42,14.3 6.38,14.29L5.74,14.05C4.78,13.69 4.78,12.33 5.74,11.98L6.38,11.74C7.36,11.41 8.29,10.86 9.07,10.08C9.85,9.3 10.4,8.38 10.73,7.4C10.73,7.4 10.73,7.39 10.73,7.38L10.97,6.74C11.33,5.78 12.69,5.78 13.04,6.74L13.28,7.38C13.28,7.38 13.3,7.42 13.31,7.45C13.64,8.41 14.19,9.31 14.95,10.08C15.72,10.85 16.65,11.41 17.63,11.74C17.63,11.74 17.64,11.74 17.65,11.74L18.29,11.98C19.25,12.34 19.25,13.7 18.29,14.05L18.28,14.04Z";
    private static final String AI_STAR_SMALL_PATH =
            "M20.74,4.87L20.51,4.95C20.51,4.95 20.48,4.96 20.46,4.97C20.13,5.09 19.81,5.28 19.55,5.55C19.28,5.82 19.09,6.13 18.97,6.46C18.97,6.46 18.96,6.5 18.95,6.51L18.87,6.74C18.74,7.08 18.26,7.08 18.13,6.74L18.05,6.51C18.05,6.51 18.05,6.5 18.05,6.49C17.93,6.14 17.74,5.82 17.46,5.55C17.19,5.28 16.88,5.09 16.54,4.97C16.54,4.97 16.51,4.96 16.5,4.95L16.27,4.87C15.93,4.74 15.93,4.26 16.27,4.13L16.5,4.05C16.85,3.93 17.18,3.73 17.46,3.46C17.74,3.18 17.94,2.85 18.05,2.5L18.13,2.27C18.26,1.93 18.74,1.93 18.87,2.27L18.95,2.5V2.52C19.07,2.86 19.26,3.19 19.54,3.46C19.81,3.73 20.15,3.94 20.5,4.05L20.73,4.13C21.07,4.26 21.07,4.74 20.73,4.87H20.74Z";
    /**
     * Path data for the icon at the left of the park location bar, drawn there at 0.78 scale.
     */
    private static final String PARK_LOCATION_PATH =
            "M12,2C8.13,2 5,5.13 5,9C5,14.25 12,22 12,22C12,22 19,14.25 19,9C19,5.13 15.87,2 12,2ZM12,11.5C10.62,11.5 9.5,10.38 9.5,9C9.5,7.62 10.62,6.5 12,6.5C13.38,6.5 14.5,7.62 14.5,9C14.5,10.38 13.38,11.5 12,11.5Z";
    /**
     * Path data for the arrow at the right of the park header card, drawn there at 0.76 scale.
     */
    private static final String PARK_HEADER_ARROW_PATH =
            "M8.59,16.59L13.17,12L8.59,7.41L10,6L16,12L10,18L8.59,16.59Z";
    private final Function<String, HomeChannelAccessService.LookupResult> channelLookup;
    /**
     * Receives an i18n key rather than text. The public constructor turns it into a toast through
     * the translator, and the injection constructor lets a caller supply any other sink.
     */
    private final Consumer<String> i18nNotification;

    /**
     * Logo holder. initLogoArea fills it with the themed SVG and makes a click on it reload
     * banners and sections through loadData.
     */
    @FXML StackPane logoArea;
    @FXML private ScrollPane homeScrollPane;
    @FXML private VBox homeroot;
    /** 多媒体/Banner 容器（StackPane）：可放置轮播或单页 Banner */
    @FXML
    private StackPane headlineContainer; // 對應 FXML 中的 Top 大圖區域
    @FXML private Rectangle headlineClip;
    @FXML
    private VBox dynamicContent; // 對應 FXML 中放 ScrollPane 的容器
    @FXML private Text bannerTitle;
    @FXML private Label bannerName;
    @FXML private Text checkIn;
    @FXML private Text creditsEarned;
    @FXML private Text recentPurchases;
    @FXML
    private Text recentlInfo;//最近打卡
    @FXML
    private Text EarnedInfo;//你的积分
    @FXML
    private Text ConsumptionInfo;//消费
    @FXML
    private VBox cardlist;//HOME打卡VBOX
    @FXML
    private VBox EduTraining;//培训打卡VBOX
    @FXML
    private VBox consumption;//消费打固定VBOX
    @FXML private HBox thrArea;
    @FXML private StackPane aiAssistantButton;
    @FXML private StackPane helpCenterButton;
    /**
     * Written from more than one path. replaceBannerData builds the whole list before assigning
     * it, so a reader on another thread sees either the old list or the complete new one;
     * loadBanner assigns an empty list first and then fills it.
     */
    private volatile List<HomeBanner> homeBanners = new ArrayList<>();
    /**
     * Keyed by object identity, not equals, so two banners with equal fields keep separate
     * reaction state. Cleared on dispose.
     * Keyed by identity, not equals, so two banners with equal fields still keep separate reaction
     * state, and only the same HomeBanner object picks up its earlier clicks.
     */
    private final Map<HomeBanner, BannerReactionState> bannerReactionStateMap = new IdentityHashMap<>();

    /**
     * Index into homeBanners of the banner on screen. It changes only when a slide animation
     * finishes, so during the 600 ms transition it still points at the outgoing banner, and a
     * slide that is cut short leaves it unchanged.
     */
    private int currentIndex = 0;
    /**
     * Rendering order in dynamicContent follows this list's order. refreshRenderedModule relies on
     * that by using a module's index here as the child index of its section. replaceSectionData
     * swaps in a new list, while loadSectionsFromApi clears and refills the existing one.
     */
    volatile List<HomeModule> homeModuleList = new ArrayList<>(); // 存储从服务器获取的数据
    /**
     * API domains whose functions get the AI+ badge. buildHomeFunction reads it while building
     * each function, so loadSectionsFromApi, fetchSectionsData and loadCachedSectionsSnapshot each
     * load it before any function is built.
     */
    private JsonArray channelAiApiDomains = new JsonArray();

    /**
     * A 3 second repeating timeline that calls slideNextImage. It is paused while a slide plays
     * and on deactivation, and set to null on dispose, so the next startSlideshow builds a fresh
     * one.
     */
    private Timeline slideshowTimeline;
    private ParallelTransition activeSlideTransition; // 当前正在运行的滑动动画
    /**
     * Outgoing pane of the running slide, kept so settleActiveSlideTransition can put it back as
     * the only banner when the slide is stopped midway.
     */
    private StackPane activeSlideCurrentPane;
    private boolean isAnimating = false; // 防止連點造成動畫重疊
    /**
     * Hands out generation tokens. A callback holding a token from an earlier activation, or one
     * taken while paused, fails isActiveToken and returns without touching nodes.
     */
    private final LifecycleTokenGuard pageLifecycle = new LifecycleTokenGuard();
    /**
     * Concurrent set because each tracked thread removes itself, on its own thread, when it exits,
     * while cancelPageBackgroundWork copies and clears the set on another thread.
     */
    private final Set<Thread> pageBackgroundThreads = ConcurrentHashMap.newKeySet();
    /**
     * Called from whatever thread posts to HomeOaModuleRefreshBus. It captures the generation when
     * the event arrives and checks it again on the FX thread, so an event received just before a
     * pause is dropped instead of starting a refresh on a hidden page.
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
    /**
     * Only the most recent top-info task is kept. An earlier task that is still running is not
     * cancelled through this field, though cancelPageBackgroundWork still interrupts its thread
     * through pageBackgroundThreads.
     */
    private volatile Task<List<OaTitleInfo>> topInfoTask;
    // Banner 拖动状态
    private double dragStartX = 0; // 拖动起始 X
    private boolean dragging = false;  // 是否正在拖动
    private static final double HOME_CONTENT_HORIZONTAL_PADDING = 20;
    /**
     * Reference banner size. calculateHomeBannerHeight keeps this 148:394 ratio, so a banner 370
     * pixels wide is 370 * 148 / 394 ≈ 139.0 pixels tall.
     */
    private static final double IOS_HOME_BANNER_WIDTH = 394;
    private static final double IOS_HOME_BANNER_HEIGHT = 148;
    /**
     * 主內容區容器，頻道聊天室在此打開。
     */
    private StackPane rightPane;
    /**
     * The AI entry found by findAiAssistantFunction, or null when the feature gate is off or the
     * entry has no actionURI. Null hides the button, and a click then does nothing because
     * navigateToFunction returns on null.
     */
    private HomeFunction aiAssistantFunction;
    /**
     * Holds the two star paths of the current AI icon, so updateAiAssistantIconColor can recolour
     * them after a theme change without rebuilding the icon.
     */
    private final List<SVGPath> aiStarPaths = new ArrayList<>();
    /**
     * Module id recorded when a park location bar is clicked. handleOaModuleRefreshRequest uses it
     * when a refresh request carries no module id, and applyOaModuleRefresh clears it once a
     * refresh is applied.
     */
    private volatile String pendingParkRefreshModuleId = "";
    /**
     * Lets only one OA module refresh run at a time. It is cleared in the finally block of
     * applyOaModuleRefresh, after a failed fetch while the page is still active, and by
     * cancelPageBackgroundWork and dispose.
     */
    private volatile boolean oaModuleRefreshInFlight = false;

    /**
     * FXML 会直接反射创建首页控制器。
     * 此处只绑定默认渠道权限服务和最小通知出口；真实页面上下文仍由 setRightPane 后续注入。
     */
    public HomeController() {
        // Used when FXML creates the controller. The lookup is a method reference bound to the one
        // service instance created here, so all channel lookups from this controller reuse it.
        this(HomeChannelAccessService.createDefault()::lookup,
             key -> UIManager.toast(BelieveManager.getI18nUtil().get(key)));
    }

    /**
     * 无副作用注入构造器，不初始化默认渠道服务。
     */
    HomeController(Function<String, HomeChannelAccessService.LookupResult> channelLookup,
                   Consumer<String> i18nNotification) {
        // Only stores the two collaborators; this path creates no channel service and touches no
        // FXML fields.
        this.channelLookup = channelLookup;
        this.i18nNotification = i18nNotification;
    }

    public void setRightPane(StackPane rightPane) {
        // Pane passed to ChatBelieve.openChatRoom when a channel action opens a chat room. It
        // stays null until set and is reset to null on dispose.
        this.rightPane = rightPane;
    }

    /**
     * Runs after FXML injection. It builds the logo, help and AI buttons, sets translated labels
     * and theme colours, and registers the layout and scroll listeners. It starts no slideshow and
     * loads no data; that waits for onPageActivated and the data methods.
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
        // An event filter runs before the ScrollPane's own handling, so onHomeScroll can consume
        // the event and replace the default scroll step with its faster one.
        homeScrollPane.addEventFilter(ScrollEvent.SCROLL, this::onHomeScroll);
    }

    /**
     * 主页作为常驻 Tab，可能被重复激活。
     * 每代生命周期只允许初始化一次，离开时只进入 paused，不会销毁控制器。
     */
    public long onPageActivated() {
        // A disposed or already active page gets the current generation back with no side effects,
        // so repeated activations of the resident tab start no second slideshow or stat task.
        // Otherwise the new token is handed to createInformationPanel and returned, so callers can
        // test it later with isActiveLifecycleToken.
        if (pageLifecycle.isDisposed()) {
            logger.warn("[HOME_LIFECYCLE] event=activate_skip reason=disposed");
            return pageLifecycle.generation();
        }
        if (pageLifecycle.isActive()) {
            logger.info("[HOME_LIFECYCLE] event=activate_skip reason=already_active token={}", pageLifecycle.generation());
            return pageLifecycle.generation();
        }
        long token = pageLifecycle.activate();
        // Registered here and unregistered on pause and dispose, so refresh requests reach this
        // page only during an active generation.
        HomeOaModuleRefreshBus.setActiveListener(oaModuleRefreshListener);
        // startSlideshow plays the timer only while the lifecycle is active, so it has to come
        // after activate().
        startSlideshow();
        createInformationPanel(token);
        refreshAiAssistantFromAppFunctionCache();
        refreshResponsiveLayout();
        resetHomeScrollToTop("pageActivated");
        logger.info("[HOME_LIFECYCLE] event=activated token={} timelinePresent={} backgroundTasks={}",
                token, slideshowTimeline != null, pageBackgroundThreads.size());
        return token;
    }

    public void onPageDeactivated() {
        // Only an active page can be paused; calls on a paused or disposed page return at once.
        if (pageLifecycle.isDisposed() || !pageLifecycle.isActive()) {
            return;
        }
        long token = pageLifecycle.pause();
        // Once the listener is unregistered, requests posted after this point no longer reach
        // oaModuleRefreshListener, and any already queued fail its token check because pause()
        // changed the state.
        HomeOaModuleRefreshBus.setActiveListener(null);
        cancelPageBackgroundWork();
        pauseSlideshowAndSettleTransition();
        logger.info("[HOME_LIFECYCLE] event=deactivated token={} backgroundTasks={}", token, pageBackgroundThreads.size());
    }

    public void dispose() {
        // Idempotent: a second dispose returns without logging or clearing anything again.
        if (pageLifecycle.isDisposed()) {
            return;
        }
        long token = pageLifecycle.dispose();
        HomeOaModuleRefreshBus.setActiveListener(null);
        // 最终清理：释放首页长持引用。
        cancelPageBackgroundWork();
        // Unlike pause, stop also drops the timeline. The references below are cleared so the
        // controller no longer holds banners, modules, reaction state or the right pane.
        stopSlideshowAndSettleTransition();
        rightPane = null;
        pendingParkRefreshModuleId = "";
        oaModuleRefreshInFlight = false;
        bannerReactionStateMap.clear();
        homeBanners = new ArrayList<>();
        homeModuleList = new ArrayList<>();
        logger.info("[HOME_LIFECYCLE] event=disposed token={}", token);
    }

    /**
     * Lets a caller that kept the token from onPageActivated check whether that activation is
     * still the current, active one.
     */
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
        // Both properties are watched because the viewport width can still be zero before the
        // first layout while the pane's own width is already known; updateResponsiveLayout falls
        // back from one to the other.
        homeScrollPane.viewportBoundsProperty().addListener((obs, oldVal, newVal) -> updateResponsiveLayout());
        homeScrollPane.widthProperty().addListener((obs, oldVal, newVal) -> updateResponsiveLayout());
    }

    /**
     * 补一次确定性重排，仅在当前生命周期仍激活时执行。
     */
    public void refreshResponsiveLayout() {
        // The generation is captured now, and the layout runs on a later pulse only if the page is
        // still active then, so a layout requested just before a pause is skipped.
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
        // Scroll reset and relayout are both deferred to later pulses, and both check the
        // lifecycle token before acting.
        resetHomeScrollToTop("navigationReselected");
        refreshResponsiveLayout();
    }

    /**
     * Pins widths so the home content tracks the viewport. With a 400 pixel viewport the content
     * is 400, the banner 376 wide and 376 * 148 / 394 ≈ 141.2 tall, the stats strip 384 and each
     * card 128. With a 250 pixel viewport the floors apply: content 300, banner 280 (300 - 24 =
     * 276 is below 280), stats 300 and cards 100.
     */
    private void updateResponsiveLayout() {
        double viewportWidth = homeScrollPane.getViewportBounds().getWidth();
        if (viewportWidth <= 0) {
            viewportWidth = homeScrollPane.getWidth();
        }
        // Both widths are zero before the first layout pass. The method returns then and runs
        // again when a listener reports a real width.
        if (viewportWidth <= 0) {
            return;
        }
        double contentWidth = Math.max(300, viewportWidth);
        if (homeroot != null) {
            homeroot.setPrefWidth(contentWidth);
            homeroot.setMinWidth(contentWidth);
            homeroot.setMaxWidth(contentWidth);
        }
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
        if (headlineClip != null) {
            headlineClip.setWidth(bannerWidth);
            headlineClip.setHeight(bannerHeight);
        }
        double statsWidth = Math.max(300, contentWidth - 16.0);
        // The three cards share the strip equally; check-in, training and consumption cards all
        // get this same width.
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
     * Setting preferred, minimum and maximum to one value keeps the card at exactly that width,
     * whatever its text measures.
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
        // The logo is drawn first, so the tooltip and click handler attach to an area that already
        // holds its graphic.
        refreshLogo();

        Tooltip tip = new Tooltip(BelieveManager.getI18nUtil().get("home.reload"));
        tip.setStyle("""
            -fx-font-size: 14px;
            -fx-background-color: white;
            -fx-text-fill: black;
            -fx-background-radius: 6;
            -fx-padding: 6 10 6 10;
        """);

        // Besides the reload tooltip, a click on the logo reloads everything through loadData,
        // whose API calls run on the FX thread that delivers the click.
        Tooltip.install(logoArea, tip);

        // 点击刷新
        logoArea.setOnMouseClicked(e -> loadData());
    }

    private String resolveLogoResource() {
        // Any mode other than "dark" ignoring case, including a null one, gets the light logo.
        return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode())
                ? DARK_LOGO_RESOURCE
                : LIGHT_LOGO_RESOURCE;
    }

    private void refreshLogo() {
        if (logoArea != null) {
            // setAll replaces the previous logo, so refreshLogo can run on each theme switch
            // without stacking graphics.
            logoArea.getChildren().setAll(VectorSvgLogo.create(resolveLogoResource(), 120.0, 24.0));
        }
    }

    private void initHelpCenterButton() {
        // Returns quietly when the FXML has no such button.
        if (helpCenterButton == null) return;
        helpCenterButton.setCursor(Cursor.HAND);
        Tooltip.install(helpCenterButton, new Tooltip(
                BelieveManager.getI18nUtil().get("sysmenu.help.help_center")));
        helpCenterButton.setOnMouseClicked(e -> MainWindowsController.switchToHelpCenter());
    }

    private void initAiAssistantButton() {
        if (aiAssistantButton == null) {
            return;
        }
        // The button starts hidden: applying null clears aiAssistantFunction and makes the button
        // invisible and unmanaged until refreshAiAssistantFromAppFunctionCache finds an entry.
        applyAiAssistantFunction(null);
        aiAssistantButton.setCursor(Cursor.HAND);
        aiAssistantButton.getChildren().setAll(createAiAssistantIcon());
        // Reads the field at click time, so the entry opened is the latest one a refresh found.
        aiAssistantButton.setOnMouseClicked(e -> navigateToFunction(aiAssistantFunction, e));
    }

    private StackPane createAiAssistantIcon() {
        SVGPath main = new SVGPath();
        main.setContent(AI_STAR_MAIN_PATH);
        SVGPath small = new SVGPath();
        small.setContent(AI_STAR_SMALL_PATH);
        // Cleared first so repeated calls do not keep recolouring paths from an earlier icon.
        aiStarPaths.clear();
        aiStarPaths.add(main);
        aiStarPaths.add(small);
        updateAiAssistantIconColor();
        return new StackPane(main, small);
    }

    private void updateAiAssistantIconColor() {
        // A missing session counts as light mode. Only the exact mode "light" gets the dark
        // #17181A fill; any other mode gets white.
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

    public void refreshAiAssistantFromAppFunctionCache() {
        // Returns at once when the page is not active. Off the FX thread it reposts itself with
        // the same token and runs only if that token is still active, so the node updates below
        // happen on the FX thread.
        long lifecycleToken = pageLifecycle.generation();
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

    private HomeFunction findAiAssistantFunction() {
        JsonArray functions = currentAppFunctionList();

        // The feature gate is consulted before the null check, with the list as it is, possibly
        // null. When the gate says no, the button is hidden whatever the list holds.
        if (!AiFeatureGate.isEnabled(functions)) {
            logger.info("[AI_ASSISTANT] hidden reason=ai_feature_disabled");
            return null;
        }

        if (functions == null) {
            logger.info("[AI_ASSISTANT] appFunction list is empty or unavailable");
        } else {
            logger.info("[AI_ASSISTANT] appFunction count={}", functions.size());
        }

        // The function object supplies id, name and app type, while the actionURI comes from the
        // separate resolver. A blank actionURI hides the entry even when the object was found.
        JsonObject function = AppFunctionConfigUtil.findFunction(functions, FOXGPT_PLUGIN_FUNCTION_ID);
        String actionUri = AppFunctionConfigUtil.resolveActionUri(functions, FOXGPT_PLUGIN_FUNCTION_ID);
        if (StringUtils.isBlank(actionUri)) {
            logger.info("[AI_ASSISTANT] {} unavailable or actionURI is blank, hide entry", FOXGPT_PLUGIN_FUNCTION_ID);
            return null;
        }

        HomeFunction item = new HomeFunction();
        item.setId(getJsonString(function, "id"));
        // Name is fixed to the function id constant; the display name goes into defaultName from
        // functionName.
        item.setName("FOXGPT_PLUGIN");
        item.setDefaultName(getJsonString(function, "functionName"));
        item.setActionURI(actionUri);
        // App type is the first non-blank of APPType, appType, eventType and type, in that order.
        // resolveMenuEventType later passes it on as the event type when the button is clicked.
        item.setAPPType(firstNonBlank(
                getJsonString(function, "APPType"),
                getJsonString(function, "appType"),
                getJsonString(function, "eventType"),
                getJsonString(function, "type")));
        logger.info("[AI_ASSISTANT] authorized entry found id={} functionId={} actionUriPresent=true appTypePresent={}",
                item.getId(), FOXGPT_PLUGIN_FUNCTION_ID, StringUtils.isNotBlank(item.getAPPType()));
        return item;
    }

    private JsonArray currentAppFunctionList() {
        SessionManager sessionManager = BelieveManager.getSessionManager();
        return sessionManager == null ? null : sessionManager.getAppFunctionList();
    }

    private void applyAiAssistantFunction(HomeFunction function) {
        // The field is set before the null check, so clicks and later refreshes see the same entry
        // even when no button exists.
        aiAssistantFunction = function;
        if (aiAssistantButton == null) {
            return;
        }

        // Visible and managed change together, so a hidden button also gives up its layout space.
        boolean visible = function != null && StringUtils.isNotBlank(function.getActionURI());
        aiAssistantButton.setVisible(visible);
        aiAssistantButton.setManaged(visible);
        updateAiAssistantIconColor();
    }

    private String getJsonString(JsonObject object, String key) {
        // Returns "" for a null object, a blank key or a missing key; the next check covers an
        // explicit JSON null.
        if (object == null || StringUtils.isBlank(key) || !object.has(key)) {
            return "";
        }
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        // Strings are trimmed. A value that getAsString cannot read, such as an object, is logged
        // at debug and treated as "".
        try {
            return StringUtils.trimToEmpty(element.getAsString());
        } catch (RuntimeException ignored) {
            logger.debug("[AI_ASSISTANT] unable to read json field {}", key, ignored);
            return "";
        }
    }

    private String firstNonBlank(String... values) {
        // Returns the first non-blank value untrimmed, or "" when all are blank or the array is
        // null; firstNonBlank(" ", "a", "b") gives "a".
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    private void createInformationPanel(long lifecycleToken) {
        // Checks the token first so a stale call does nothing, and returns when any of the three
        // value nodes was not injected.
        if (!pageLifecycle.isActiveToken(lifecycleToken) || recentlInfo == null || EarnedInfo == null || ConsumptionInfo == null) {
            return;
        }
        String userNO = BelieveManager.getSessionManager().getUsername();
        logger.info("[HOME_OA_FLOW] stage=top_info.start userPresent={} thread={}",
                StringUtils.isNotBlank(userNO), Thread.currentThread().getName());

        // The placeholders stay until onTopInfoLoaded writes values or onTopInfoFailed writes
        // "--".
        recentlInfo.setText("...");
        EarnedInfo.setText("...");
        ConsumptionInfo.setText("...");
        applyTopStatsCardTheme();

        // The task only fetches and parses. It reads userNO, captured on the calling thread, and
        // touches no nodes, because call() runs on the background thread.
        Task<List<OaTitleInfo>> task = new Task<>() {
            @Override
            protected List<OaTitleInfo> call() throws Exception {
                logger.info("[HOME_OA_FLOW] stage=top_info.api.start thread={}", Thread.currentThread().getName());
                String strOaTitle = BelieveAPI.getOaTitleInfo(userNO);
                logger.info("[HOME_OA_FLOW] stage=top_info.api.done rawLength={} thread={}",
                        StringUtils.length(strOaTitle), Thread.currentThread().getName());
                return OATitle.parserOaTitleInfo(strOaTitle);
            }
        };
        // Stored before the thread starts, so cancelPageBackgroundWork can cancel the task as soon
        // as it exists.
        topInfoTask = task;

        // The succeeded and failed handlers run on the FX thread and receive the token, so they
        // can ignore results that arrive after a pause.
        task.setOnSucceeded(evt -> onTopInfoLoaded(task, lifecycleToken, evt));

        task.setOnFailed(evt -> onTopInfoFailed(task, lifecycleToken, evt));

        Thread thread = startPageBackgroundThread("OA-Info-Loader", task);
        logger.info("[HOME_OA_FLOW] stage=top_info.thread_started name={} daemon={}", thread.getName(), thread.isDaemon());
    }

    // Runs work on a tracked daemon thread so it can be interrupted when the page is left.
    private Thread startPageBackgroundThread(String name, Runnable work) {
        // Removal sits in finally, so a thread leaves the tracked set even when its work throws.
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } finally {
                pageBackgroundThreads.remove(Thread.currentThread());
            }
        }, name);
        // Daemon threads do not hold the JVM open at exit.
        thread.setDaemon(true);
        // Added before start, so cancelPageBackgroundWork sees the thread even when it is called
        // right after this method returns.
        pageBackgroundThreads.add(thread);
        thread.start();
        return thread;
    }

    private void cancelPageBackgroundWork() {
        // Read and cleared first, so a second cancel call finds nothing to cancel. cancel(true)
        // allows the task's running thread to be interrupted.
        Task<List<OaTitleInfo>> task = topInfoTask;
        topInfoTask = null;
        if (task != null) {
            task.cancel(true);
        }

        // Iterates over a copy because running threads remove themselves from the live set
        // concurrently. The calling thread is skipped, so a cancel issued from a tracked worker
        // does not interrupt itself. Threads are interrupted but not joined; one that ignores the
        // interrupt keeps running, and only the token checks in its callbacks stop its results.
        for (Thread thread : List.copyOf(pageBackgroundThreads)) {
            if (thread != null && thread != Thread.currentThread()) {
                thread.interrupt();
            }
        }
        // Cleared after interrupting; a thread that finishes later removes itself from the empty
        // set without effect.
        pageBackgroundThreads.clear();
        // Reset here because a refresh worker's own reset runs only while its token is active, and
        // that no longer holds after pause or dispose.
        oaModuleRefreshInFlight = false;
    }

    private void setLanguage() {
        // setLanguage is called only from initialize, so these three labels take their text from
        // the i18n table at that moment.
        checkIn.setText(BelieveManager.getI18nUtil().get("home.checkIn"));
        creditsEarned.setText(BelieveManager.getI18nUtil().get("home.creditsEarned"));
        recentPurchases.setText(BelieveManager.getI18nUtil().get("home.recentPurchases"));
        applyTopStatsCardTheme();
    }

    private void applyTopStatsCardTheme() {
        // Light mode gives each card its own gradient, while dark mode gives all three the same
        // flat colour. The radii round only the outer corners, so the cards read as one strip: the
        // left card gets "8 0 0 8", the middle none and the right "0 8 8 0".
        boolean isLight = "light".equals(BelieveManager.getSessionManager().getStyleMode());
        styleStatsCard(cardlist,
                isLight ? "linear-gradient(to right, #3847FF, #5C89FF)" : "#262629",
                true, false);
        styleStatsCard(EduTraining,
                isLight ? "linear-gradient(to right, #34CC99, #2FC5F2)" : "#262629",
                false, false);
        styleStatsCard(consumption,
                isLight ? "linear-gradient(to right, #FACD68, #FC76B3)" : "#262629",
                false, true);

        // Value and label text are white in both modes, on the gradients and on the dark grey
        // alike.
        Color valueColor = Color.WHITE;
        Color labelColor = Color.WHITE;
        applyStatsText(recentlInfo, valueColor, 20, FontWeight.BOLD);
        applyStatsText(EarnedInfo, valueColor, 20, FontWeight.BOLD);
        applyStatsText(ConsumptionInfo, valueColor, 20, FontWeight.BOLD);
        applyStatsText(checkIn, labelColor, 14, FontWeight.NORMAL);
        applyStatsText(creditsEarned, labelColor, 14, FontWeight.NORMAL);
        applyStatsText(recentPurchases, labelColor, 14, FontWeight.NORMAL);
    }

    private void installTopStatsCardVisualGuards() {
        // Each card re-applies the theme one pulse after a press, release, exit or focus change,
        // so the inline background and text styles from styleStatsCard are what the card shows
        // after those interactions.
        installTopStatsCardVisualGuard(cardlist);
        installTopStatsCardVisualGuard(EduTraining);
        installTopStatsCardVisualGuard(consumption);
    }

    private void installTopStatsCardVisualGuard(VBox card) {
        if (card == null) {
            return;
        }
        // Not focus-traversable, so tabbing through the page skips the cards.
        card.setFocusTraversable(false);
        card.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> applyTopStatsCardThemeLater());
        card.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> applyTopStatsCardThemeLater());
        card.addEventFilter(MouseEvent.MOUSE_EXITED, event -> applyTopStatsCardThemeLater());
        card.focusedProperty().addListener((obs, wasFocused, isFocused) ->
                applyTopStatsCardThemeLater());
    }

    private void applyTopStatsCardThemeLater() {
        // Deferred to the next pulse, so the theme is written after the card and its skin have
        // processed the event.
        Platform.runLater(this::applyTopStatsCardTheme);
    }

    private void styleStatsCard(VBox card, String background, boolean leftRound, boolean rightRound) {
        if (card == null) {
            return;
        }
        // Picks the CSS radius string: both flags give "8 8 8 8", left only "8 0 0 8", right only
        // "0 8 8 0", and neither gives "0".
        String radius = leftRound && rightRound ? "8 8 8 8"
                : leftRound ? "8 0 0 8" : rightRound ? "0 8 8 0" : "0";
        // The inline style replaces the card's whole style string, hand cursor included, each time
        // it is applied.
        card.setStyle("-fx-background-color: " + background + "; -fx-background-radius: " + radius + "; -fx-cursor: hand;");
    }

    private void applyStatsText(Text text, Color color, double size, FontWeight weight) {
        if (text == null) {
            return;
        }
        // lockFontOverride runs before the font is set. Font and fill are then written twice, as
        // properties and as inline CSS, and because inline CSS outranks stylesheet rules, the
        // size, weight and colour hold.
        FontManager.lockFontOverride(text);
        text.setFill(color);
        text.setFont(Font.font("Noto Sans TC", weight, size));
        text.setStyle("-fx-fill: " + toCssColor(color)
                + "; -fx-font-size: " + size + "px"
                + "; -fx-font-weight: " + toCssFontWeight(weight) + ";");
    }

    private String toCssColor(Color color) {
        if (color == null) {
            return "#FFFFFF";
        }
        // Channels are scaled from 0..1 to 0..255 and rounded: Color.WHITE gives "#FFFFFF", and
        // red at half opacity gives "rgba(255,0,0,0.500)". Locale.ROOT keeps the decimal separator
        // a dot in any default locale.
        int red = (int) Math.round(color.getRed() * 255.0);
        int green = (int) Math.round(color.getGreen() * 255.0);
        int blue = (int) Math.round(color.getBlue() * 255.0);
        double opacity = color.getOpacity();
        if (opacity >= 1.0) {
            return String.format(Locale.ROOT, "#%02X%02X%02X", red, green, blue);
        }
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)", red, green, blue, opacity);
    }

    private String toCssFontWeight(FontWeight weight) {
        // Only BOLD maps to "bold"; any other weight, SEMI_BOLD included, is written as "normal".
        return FontWeight.BOLD.equals(weight) ? "bold" : "normal";
    }

    private void applyBannerTitleTheme() {
        // The title text is near-black in light mode and white in dark mode; the name label uses a
        // blue tone in each mode.
        boolean isLight = "light".equals(BelieveManager.getSessionManager().getStyleMode());
        applyBannerText(bannerTitle, isLight ? Color.web("#17181A") : Color.WHITE);
        if (bannerName != null) {
            FontManager.lockFontOverride(bannerName);
            Color nameColor = isLight ? Color.web("#4D59E8") : Color.web("#C0C4F7");
            // A Label takes its colour from -fx-text-fill rather than a fill property. Padding 0
            // keeps the label aligned with the title text beside it.
            bannerName.setStyle("-fx-text-fill: " + toCssColor(nameColor) + "; -fx-font-size: 14px; -fx-padding: 0;");
        }
    }

    private void applyBannerText(Text text, Color color) {
        if (text == null) {
            return;
        }
        FontManager.lockFontOverride(text);
        text.setFill(color);
        text.setStyle("-fx-fill: " + toCssColor(color) + "; -fx-font-size: 14px;");
    }

    private void loadData() {
        // These calls run one after another on the calling thread, which is the FX thread when
        // reached from the logo click. The order is language family, banners, then sections, and
        // switchStyle then rebuilds every section once more with the current theme.
        BelieveAPI.getLanguageFamily();
        loadBanner();
        loadSectionsFromApi();
        switchStyle();
    }

    public void getLanguageFamily() {
        // Public entry that makes the same language family request loadData makes, without
        // reloading anything else.
        BelieveAPI.getLanguageFamily();
    }

    public void switchStyle() {
        // Rebuilds every section node from homeModuleList, which also reapplies theme-dependent
        // artwork inside tiles and cards.
        applyStyle(true);
    }

    public void applyStyleToRenderedSections() {
        // Lighter path that keeps the rendered sections and only swaps their light and dark style
        // classes.
        applyStyle(false);
    }

    private void applyStyle(boolean rebuildSections) {

        boolean iSLight = "light".equals(BelieveManager.getSessionManager().getStyleMode());
        // A rebuild creates new section nodes, so tile images are fetched again on new threads and
        // embedded H5 views are created and loaded anew.
        if (rebuildSections) {
            dynamicContent.getChildren().clear();
            for (HomeModule homeModule : homeModuleList) {
                dynamicContent.getChildren().add(createSection(homeModule));
            }
        } else {
            // Only direct VBox children are sections here; their inner tiles keep the artwork they
            // were built with.
            for (Node node : dynamicContent.getChildren()) {
                if (node instanceof VBox) {
                    node.getStyleClass().removeAll("home-section-light", "home-section-dark");
                    node.getStyleClass().add(!iSLight ? "home-section-dark" : "home-section-light");
                }
            }
        }

        // removeAll followed by add keeps exactly one of the two scroll pane classes after
        // repeated calls.
        homeScrollPane.getStyleClass().removeAll(
                "home-scrollpane-light",
                "home-scrollpane-dark"
        );
        homeScrollPane.getStyleClass().add(!iSLight
                ? "home-scrollpane-dark" : "home-scrollpane-light");
        // Stats cards, banner text, logo and AI icon are themed in code rather than by the style
        // classes above, so each is reapplied here.
        applyTopStatsCardTheme();
        applyBannerTitleTheme();
        refreshLogo();
        updateAiAssistantIconColor();
        logger.info("[HOME_OA_FLOW] stage=theme.apply rebuildSections={} sectionCount={}", rebuildSections, dynamicContent.getChildren().size());
    }

    public void loadBanner() {
        // Fetches banners for the current user on the calling thread, replaces homeBanners and
        // shows the first one. A null response leaves the previous banners and pane as they were.
        boolean isSmileClicked = false;
        boolean isClapClicked = false;

        int iSmile = 0;
        int iClap = 0;

        JsonArray bannerArray = BelieveAPI.getLstHomeBanner(BelieveManager.getSessionManager().getUsername());

        if (bannerArray == null) return;
        homeBanners = new ArrayList<>();

        for (JsonElement jsonElement : bannerArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            String id = JsonUtils.getString(jsonObject, "id");
            String imgURL = JsonUtils.getString(jsonObject, "imgURL");
            String actionURI = JsonUtils.getString(jsonObject, "actionURI");
            String title = JsonUtils.getString(jsonObject, "title");
            String name = JsonUtils.getString(jsonObject, "name");

            JsonArray jsonArrayIcons = jsonObject.getAsJsonArray("icons");

            // Each banner's icons array is scanned for "smile" and "handclap" entries; other types
            // are ignored.
            for (JsonElement iConsElement : jsonArrayIcons) {
                JsonObject iConsObject = iConsElement.getAsJsonObject();

                String type = JsonUtils.getString(iConsObject, "type");
                int totalCount = JsonUtils.getInt(iConsObject, "totalCount");
                boolean isClicked = JsonUtils.getBoolean(iConsObject, "isClicked");

                if ("smile".equals(type)) {
                    isSmileClicked = isClicked;
                    iSmile = totalCount;
                } else if ("handclap".equals(type)) {
                    isClapClicked = isClicked;
                    iClap = totalCount;
                }
            }

            // Saved reaction state is keyed by object identity, and each call creates new
            // HomeBanner objects, so clicks saved for the earlier objects are not applied to the
            // reloaded banners.
            HomeBanner homeBanner = new HomeBanner(id, imgURL, actionURI, title, name,
                    isSmileClicked, isClapClicked, iSmile, iClap);
            homeBanners.add(homeBanner);
        }
        if (!homeBanners.isEmpty()){
            // Only the first banner is shown here; setAll removes whatever panes, a mid-slide pair
            // included, were in the container.
            headlineContainer.getChildren().setAll(createHeadlinePane(homeBanners.get(0), 0));
        }
    }

    private void startSlideshow() {
        // Built lazily and kept across pauses; only stopSlideshowAndSettleTransition, reached from
        // dispose, discards it.
        if (slideshowTimeline == null) {
            slideshowTimeline = new Timeline(new KeyFrame(Duration.seconds(3), e -> slideNextImage()));
            slideshowTimeline.setCycleCount(Timeline.INDEFINITE);
        }
        // Plays only while the page is active and no drag or slide is running. The slide
        // completion handlers call this again to resume.
        if (pageLifecycle.isActive() && !dragging && !isAnimating) slideshowTimeline.play();
    }

    private void pauseSlideshowAndSettleTransition() {
        // Pause keeps the timeline's position, so a later play continues the current 3 second
        // interval rather than starting a new one.
        if (slideshowTimeline != null) {
            slideshowTimeline.pause();
        }
        settleActiveSlideTransition();
    }

    private void stopSlideshowAndSettleTransition() {
        if (slideshowTimeline != null) {
            // Set to null after stopping, so a later startSlideshow builds a new timeline.
            slideshowTimeline.stop();
            slideshowTimeline = null;
        }
        settleActiveSlideTransition();
    }

    // Stops a running slide and leaves the banner that was showing in place.
    private void settleActiveSlideTransition() {
        // Stopping the transition does not run its onFinished handler. currentIndex therefore
        // stays at the banner that was showing, and the setAll below drops the incoming pane.
        if (activeSlideTransition != null) {
            activeSlideTransition.stop();
            activeSlideTransition = null;
        }

        if (activeSlideCurrentPane != null) {
            activeSlideCurrentPane.setTranslateX(0);
            if (headlineContainer != null) {
                headlineContainer.getChildren().setAll(activeSlideCurrentPane);
            }
            activeSlideCurrentPane = null;
        }

        // Both flags are reset so startSlideshow can play again on the next activation.
        dragging = false;
        isAnimating = false;
    }

    private void slideNextImage() {
        // Timer ticks and drag releases both land here; a tick during a running slide, or with no
        // banners, does nothing.
        if (!pageLifecycle.isActive() || isAnimating || homeBanners.isEmpty()) return;
        isAnimating = true;
        // Paused so no tick starts another slide during the 600 ms animation; onSlideNextFinished
        // restarts it.
        if (slideshowTimeline != null) slideshowTimeline.pause();

        if (headlineContainer.getChildren().isEmpty()) {
            isAnimating = false;
            return;
        }

        // The last child is the topmost pane and is treated as the one on screen; the incoming
        // pane is inserted at index 0, below it.
        StackPane currentPane = (StackPane) headlineContainer.getChildren().get(headlineContainer.getChildren().size() - 1);

        // Falls back to 300 pixels before the container has been laid out.
        double width = headlineContainer.getWidth() > 0 ? headlineContainer.getWidth() : 300;

        // Starting from the current offset lets a drag release continue the motion. With width 300
        // and a pane dragged to -100, the current pane goes from -100 to -400 and the next one
        // from 200 to 0.
        double currentOffset = currentPane.getTranslateX();

        // Wraps to the first banner: with 3 banners and currentIndex 2, nextIndex is 0.
        int nextIndex = (currentIndex + 1) % homeBanners.size();

        HomeBanner nextItem = homeBanners.get(nextIndex);
        // Building the pane also sets the shared title and name labels to this banner, so the
        // header text changes when the slide starts rather than when it ends.
        StackPane nextPane = createHeadlinePane(nextItem, 1);

        nextPane.setTranslateX(currentOffset + width);

        headlineContainer.getChildren().add(0, nextPane);

        TranslateTransition currentSlide = new TranslateTransition(Duration.millis(600), currentPane);
        currentSlide.setFromX(currentOffset);
        currentSlide.setToX(currentOffset - width);

        TranslateTransition nextSlide = new TranslateTransition(Duration.millis(600), nextPane);
        nextSlide.setFromX(currentOffset + width);
        nextSlide.setToX(0);

        activeSlideCurrentPane = currentPane;
        activeSlideTransition = new ParallelTransition(currentSlide, nextSlide);
        // Index, flag and outgoing pane are updated only when the slide completes normally.
        activeSlideTransition.setOnFinished(e -> onSlideNextFinished(currentPane, nextIndex));

        activeSlideTransition.play();
    }

    /**
     * 建立頭條元件
     */
    private StackPane createHeadlinePane(HomeBanner item, int flag) {
        // 1. 決定預設寬度
        // 如果容器已經有寬度就用，沒有就給一個預設值 (328)，避免圖片變成一條線
        double bannerWidth = (headlineContainer != null && headlineContainer.getWidth() > 0) 
                             ? headlineContainer.getWidth() : 328; 
        
        // A. 圖片 (加上圓角)
        ImageView imgView = new ImageView();
        // Builds one banner pane: a rounded image that opens the banner's actionURI, a bottom bar
        // of smile and clap reactions, and drag handling. When there is no container, the
        // container's width, or 328 pixels before layout, sizes the image and the clip.
        configureHomeBannerImageView(imgView);
        // The image loads asynchronously; the token keeps an image that arrives late from being
        // set after the page has been paused or disposed.
        long lifecycleToken = pageLifecycle.generation();
        ChatHeadUtils.loadChatHeadAsync(false, item.getId(), item.getImgURL(), image -> {
            if (pageLifecycle.isActiveToken(lifecycleToken)) {
                imgView.setImage(image);
            }
        });
        if (headlineContainer != null) {
            // Bound to the container so the image follows responsive resizing without another
            // call.
            imgView.fitWidthProperty().bind(headlineContainer.widthProperty());
            imgView.fitHeightProperty().bind(headlineContainer.heightProperty());
        } else {
            imgView.setFitWidth(bannerWidth);
        }
        // The header labels are shared by all panes and overwritten by each pane built. Name and
        // title pass through getTitle, which turns ids into translated text.
        bannerTitle.setText(com.zentaria.f914.manager.BelieveManager.getSessionManager().getTitle(item.getName()) + " | ");
        bannerName.setText(com.zentaria.f914.manager.BelieveManager.getSessionManager().getTitle(item.getTitle()));
        // The tooltip shows the full translated title when the label is cut off.
        bannerName.setTooltip(new javafx.scene.control.Tooltip(bannerName.getText()));
        applyBannerTitleTheme();

        // B. 設定圓角
        Rectangle clip = new Rectangle();
        // The clip follows the container size when there is a container; otherwise it uses
        // bannerWidth and the matching banner height.
        configureHomeBannerImageClip(clip, headlineContainer, bannerWidth);
        clip.setArcWidth(14);
        clip.setArcHeight(14);
        imgView.setClip(clip);

        // Clicks on the image open the banner's actionURI in the center view; with no URI the
        // event is left unconsumed and continues to parent handlers.
        imgView.setOnMouseClicked(e -> {
                String url = item.getActionURI();
    
                // 有連結時才開啟頁面並阻斷冒泡
                if (StringUtils.isNotEmpty(url)) {
                    e.consume();
                    BelieveManager.getSessionManager().openCenter(url);
                }
            });

        // --- 互動按鈕區 ---
        HBox icons = new HBox(10);
        icons.setAlignment(Pos.CENTER);
        icons.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        icons.setPadding(new Insets(4, 9, 4, 9));
        // A semi-transparent dark backing keeps the white counts readable on any banner image.
        icons.setBackground(new Background(new BackgroundFill(Color.rgb(15, 23, 42, 0.55), new CornerRadii(14), Insets.EMPTY)));

        // A missing gif resource gives a 1 by 1 blank image rather than an exception.
        ImageView smileIcon = new ImageView(loadBannerReactionIcon("/images/home-smile.gif"));
        smileIcon.setFitWidth(20);
        smileIcon.setFitHeight(20);
        smileIcon.setCursor(Cursor.HAND);

        // 1. 定義 Label 變數，以便在點擊事件中更新
        Label smileCount = new Label(String.valueOf(item.getISmile()));
        smileCount.setTextFill(Color.WHITE); // 設定白色文字以便在深色背景下可見
        // Managed follows visible, so a hidden count takes no width and the icons close up.
        smileCount.managedProperty().bind(smileCount.visibleProperty()); // 這行確保 Label 隱藏時會自動收縮寬度

        ImageView clapIcon = new ImageView(loadBannerReactionIcon("/images/home-clap.gif"));
        clapIcon.setFitWidth(20);
        clapIcon.setFitHeight(20);
        clapIcon.setCursor(Cursor.HAND);

        Label clapCount = new Label(String.valueOf(item.getIClap()));
        clapCount.setTextFill(Color.WHITE);
        clapCount.managedProperty().bind(clapCount.visibleProperty());
        
        icons.getChildren().addAll(smileIcon, smileCount, clapIcon, clapCount);
        // Only the icons and counts themselves react to the mouse; clicks on the empty parts of
        // the bar reach the image below.
        icons.setPickOnBounds(false);
        // Order matters: hydrate first copies any saved state into the banner, and apply then
        // saves and shows it. In the other order the banner's construction values would overwrite
        // the clicks saved earlier.
        hydrateBannerReactionState(item);
        applyBannerReactionState(item, smileCount, clapCount);

        // 3. 設定點擊事件
        smileIcon.setOnMouseClicked(e -> {
            // Each click adds one to the count and marks the reaction as clicked;
            // applyBannerReactionState then stores the new state and shows both counts. The event
            // is consumed so parent panes do not also handle it.
            item.setSmileClicked(true);
            item.setISmile(item.getISmile() + 1);
            applyBannerReactionState(item, smileCount, clapCount);
            e.consume();
        });

        clapIcon.setOnMouseClicked(e -> {
            // Same steps as the smile handler, for the clap flag and count.
            item.setClapClicked(true);
            item.setIClap(item.getIClap() + 1);
            applyBannerReactionState(item, smileCount, clapCount);
            e.consume();
        });

        // Image first and bar second, so the bar is drawn on top of the image.
        StackPane pane = new StackPane(imgView, icons);
        StackPane.setAlignment(icons, Pos.BOTTOM_CENTER);
        StackPane.setMargin(icons, new Insets(0, 0, 10, 0));
        enableDrag(pane);
        return pane;
    }

    static double calculateHomeBannerHeight(double bannerWidth) {
        // Keeps the reference ratio: a banner 394 pixels wide is 148 tall, and one 280 pixels wide
        // is 280 * 148 / 394 ≈ 105.2 tall.
        return bannerWidth * IOS_HOME_BANNER_HEIGHT / IOS_HOME_BANNER_WIDTH;
    }

    static void configureHomeBannerImageView(ImageView imageView) {
        // Preserving the ratio inside the fitted bounds keeps banner images from stretching when
        // the container's shape differs from the image's.
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
    }

    static void configureHomeBannerImageClip(Rectangle clip, StackPane banner, double bannerWidth) {
        // Bound to the banner so the rounded clip stays the size of the container as it resizes.
        if (banner != null) {
            clip.widthProperty().bind(banner.widthProperty());
            clip.heightProperty().bind(banner.heightProperty());
        } else {
            clip.setWidth(bannerWidth);
            // Without a container the clip uses the reference ratio, for example 328 wide by 328 *
            // 148 / 394 ≈ 123.2 tall.
            clip.setHeight(calculateHomeBannerHeight(bannerWidth));
        }
    }

    static Image loadBannerReactionIcon(String resourcePath) {
        // Looked up through this class; a path starting with "/" resolves from the class path
        // root.
        URL resource = HomeController.class.getResource(resourcePath);
        if (resource == null) {
            logger.warn("[HOME_BANNER] reaction icon missing resource={}", resourcePath);
            // A 1 by 1 empty image keeps callers working with a non-null Image when the asset is
            // missing.
            return new WritableImage(1, 1);
        }
        return new Image(resource.toExternalForm());
    }

    private void applyBannerReactionState(HomeBanner item, Label smileCount, Label clapCount) {
        // Every render also saves the current state, so the map holds what was last shown for this
        // banner object.
        saveBannerReactionState(item);
        smileCount.setText(String.valueOf(item.getISmile()));
        clapCount.setText(String.valueOf(item.getIClap()));

        // Counts are shown only after either reaction has been clicked; until then only the two
        // icons are visible.
        boolean anyClicked = item.isSmileClicked() || item.isClapClicked();
        smileCount.setVisible(anyClicked);
        clapCount.setVisible(anyClicked);
        smileCount.setTextFill(Color.WHITE);
        clapCount.setTextFill(Color.WHITE);
    }

    private void hydrateBannerReactionState(HomeBanner item) {
        if (item == null) {
            return;
        }
        // Identity lookup: only the same HomeBanner object finds its state. The first time a
        // banner is seen, its current values are saved and left as they are.
        BannerReactionState state = bannerReactionStateMap.get(item);
        if (state == null) {
            saveBannerReactionState(item);
            return;
        }
        item.setSmileClicked(state.smileClicked);
        item.setClapClicked(state.clapClicked);
        item.setISmile(state.iSmile);
        item.setIClap(state.iClap);
    }

    private void saveBannerReactionState(HomeBanner item) {
        if (item == null) {
            return;
        }
        // A new immutable snapshot replaces any earlier one for this banner.
        bannerReactionStateMap.put(item, new BannerReactionState(
                item.isSmileClicked(),
                item.isClapClicked(),
                item.getISmile(),
                item.getIClap()));
    }

    // === 拖曳邏輯 ===
    private double mouseAnchorX;

    private void enableDrag(StackPane pane) {
        // Scene coordinates keep the anchor fixed while the pane itself moves under the pointer.
        pane.setOnMousePressed(e -> {
            mouseAnchorX = e.getSceneX();
        });

        pane.setOnMouseDragged(e -> {
            // The pane follows the pointer horizontally by the distance from the press point.
            double drag = e.getSceneX() - mouseAnchorX;
            pane.setTranslateX(drag);
        });

        pane.setOnMouseReleased(e -> {
            // Falls back to the container width when the pane has not been laid out.
            double width = pane.getWidth() > 0 ? pane.getWidth() : headlineContainer.getWidth();
            // Past half the width a release slides. With width 300, a drag to -160 moves to the
            // next banner and a drag to +160 to the previous one, while a drag to -120 springs
            // back to 0 over 200 ms.
            if (Math.abs(pane.getTranslateX()) > width / 2) {
                if (pane.getTranslateX() < 0) {
                    slideNextImage();
                } else {
                    slidePrevImage();
                }
            } else {
                // 彈回
                TranslateTransition back = new TranslateTransition(Duration.millis(200), pane);
                back.setToX(0);
                back.play();
            }
        });
    }

    private void slidePrevImage() {
        // A slide does not start on a paused or disposed page.
        if (!pageLifecycle.isActive()) {
            return;
        }
        if (isAnimating || homeBanners.isEmpty()) {
            return;
        }

        isAnimating = true;
        if (slideshowTimeline != null) {
            slideshowTimeline.pause();
        }

        // 1. 準備容器的新舊面板
        if (headlineContainer.getChildren().isEmpty()) {
            isAnimating = false;
            return;
        }
        // As in slideNextImage, the topmost child is the pane on screen.
        StackPane currentPane = (StackPane) headlineContainer.getChildren().get(headlineContainer.getChildren().size() - 1);

        double width = headlineContainer.getWidth() > 0 ? headlineContainer.getWidth() : 300;
        double currentOffset = currentPane.getTranslateX();

        // 計算前一張的索引
        int prevIndex = (currentIndex - 1 + homeBanners.size()) % homeBanners.size();
        // Adding the size before the modulo keeps the index non-negative: with 3 banners and
        // currentIndex 0, prevIndex is (0 - 1 + 3) % 3 = 2.
        HomeBanner prevItem = homeBanners.get(prevIndex);

        // 2. 動態加入前一張圖片
        StackPane prevPane = createHeadlinePane(prevItem, 1);
        // 放置在舊圖「左邊」
        prevPane.setTranslateX(currentOffset - width);
        // Inserted at index 0 so the outgoing pane stays on top while both move right.
        headlineContainer.getChildren().add(0, prevPane);

        // 3. 動畫：舊圖向右滑出，新圖並列滑入
        TranslateTransition t1 = new TranslateTransition(Duration.millis(600), currentPane);
        t1.setFromX(currentOffset);
        t1.setToX(currentOffset + width);

        TranslateTransition t2 = new TranslateTransition(Duration.millis(600), prevPane);
        t2.setFromX(currentOffset - width);
        t2.setToX(0);

        activeSlideCurrentPane = currentPane;
        activeSlideTransition = new ParallelTransition(t1, t2);
        // Mirrors onSlideNextFinished: the index is updated, the outgoing pane removed and the
        // timer restarted only when the slide completes.
        activeSlideTransition.setOnFinished(e -> {
            activeSlideTransition = null;
            activeSlideCurrentPane = null;
            currentIndex = prevIndex; // 更新 Index
            isAnimating = false;
            headlineContainer.getChildren().remove(currentPane); // 刪除滑出視窗的舊圖
            startSlideshow(); // 重啟計時器
        });
        activeSlideTransition.play();
    }

    private VBox createSection(HomeModule homeModule) {
        // A null module gives an empty title and no icons.
        String titleText = homeModule == null ? "" : homeModule.getDefaultTitle();
        List<HomeFunction> icons = homeModule == null ? List.of() : homeModule.getFunctionList();
        // An H5 module gets no title, separator or icon grid; its web views are added instead.
        boolean tyEventsH5Module = isTyEventsH5Module(homeModule);
        VBox section = new VBox(0);
        section.getStyleClass().add("home-module-block");
        if (tyEventsH5Module) {
            section.getStyleClass().add("home-h5-module-block");
        }
        
        // 根據主題加入對應的 Section 樣式類別
        String flagMode = "_light";
        // flagMode is appended to image cache keys and decides between light and dark artwork for
        // tiles, badges and the park header image.
        boolean isLight = "light".equals(com.zentaria.f914.manager.BelieveManager.getSessionManager().getStyleMode());
        if (isLight) {
            section.getStyleClass().add("home-section-light");
            flagMode = "_light";
        } else {
            section.getStyleClass().add("home-section-dark");
            flagMode = "_dark";
        }

        Label title = new Label(titleText);
        title.getStyleClass().add("home-section-title");
        Node sectionHeader = createSectionHeader(homeModule, title);

        Node locationBar = createParkLocationBar(homeModule);
        // The park header card is built only for non-H5 modules with at least one function;
        // createParkHomeHeaderCard also returns null when the module has no home URL.
        Node homeHeaderCard = !tyEventsH5Module && !icons.isEmpty()
                ? createParkHomeHeaderCard(homeModule, flagMode)
                : null;

        GridPane iconsGrid = new GridPane();
        iconsGrid.getStyleClass().add("home-icons-grid");
        iconsGrid.setHgap(8);
        iconsGrid.setVgap(8);
        iconsGrid.setMaxWidth(Double.MAX_VALUE);
        // The grid is bound to its section's width, so HomeIconGridLayout gets the section width
        // to work with.
        iconsGrid.prefWidthProperty().bind(section.widthProperty());

        List<StackPane> iconCells = new ArrayList<>();
        for (int i = 0; i < icons.size(); i++) {
            VBox iconNode = createIcon(icons.get(i), flagMode);
            // Extreme stability: Lock height
            iconNode.setPrefHeight(HOME_ICON_CELL_HEIGHT);
            // Tile and wrapper are pinned to the same height, so each row in the grid is 78 pixels
            // tall.
            iconNode.setMinHeight(HOME_ICON_CELL_HEIGHT);
            iconNode.setMaxHeight(HOME_ICON_CELL_HEIGHT);

            StackPane cellWrapper = new StackPane(iconNode);
            cellWrapper.getStyleClass().add("home-icon-cell");
            // 鎖定 StackPane 高度
            cellWrapper.setPrefHeight(HOME_ICON_CELL_HEIGHT);
            cellWrapper.setMinHeight(HOME_ICON_CELL_HEIGHT);
            cellWrapper.setMaxHeight(HOME_ICON_CELL_HEIGHT);
            cellWrapper.setMaxWidth(Double.MAX_VALUE);
            cellWrapper.setAlignment(Pos.CENTER);

            // Cells grow horizontally to share the grid's width.
            GridPane.setHgrow(cellWrapper, Priority.ALWAYS);
            // Captures the index; the click reads the function from the list this section was
            // built from.
            int finalI = i;
            cellWrapper.setOnMouseClicked(event -> {
                HomeFunction clickedFunction = icons.get(finalI);
                logger.info("[AI_PUSH_PARAM] [HOME_CLICK] clicked homeFunctionId={}, displayTitle={}, sourceFlag={}",
                        clickedFunction == null ? null : clickedFunction.getId(),
                        clickedFunction == null ? null : clickedFunction.getDisplayTitle(),
                        clickedFunction == null ? null : clickedFunction.getSourceFlag());
                // Logs, then routes the click through navigateToFunction, which shows the
                // unsupported dialog when no action could be handled.
                navigateToFunction(clickedFunction, event);
            });
            iconCells.add(cellWrapper);
        }
        // Placement of the cells into columns and rows is left to HomeIconGridLayout.
        HomeIconGridLayout.install(iconsGrid, iconCells);

        Region separator = new Region();
        separator.setPrefHeight(1);
        separator.setMaxWidth(Double.MAX_VALUE);
        separator.getStyleClass().add("home-section-separator");

        if (!tyEventsH5Module) {
            // For ordinary modules the header and separator come first.
            section.getChildren().addAll(sectionHeader, separator);
        }
        if (locationBar != null) {
            section.getChildren().add(locationBar);
        }
        // The header card sits in an 80 pixel holder, so the spacing around the 62 pixel card
        // stays fixed.
        if (homeHeaderCard != null) {
            StackPane headerWrapper = new StackPane(homeHeaderCard);
            headerWrapper.getStyleClass().add("home-park-home-card-wrapper");
            // 鎖定卡片容器高度
            headerWrapper.setPrefHeight(80);
            headerWrapper.setMinHeight(80);
            headerWrapper.setMaxHeight(80);
            headerWrapper.setMaxWidth(Double.MAX_VALUE);
            section.getChildren().add(headerWrapper);
        }
        if (tyEventsH5Module) {
            // H5 modules return before the grid is added, so their last child is an H5 container
            // rather than a grid.
            addTyEventsH5Views(section, homeModule);
            return section;
        }
        // The grid is the last child; refreshRenderedModule replaces only this last child when a
        // My apps edit is saved.
        section.getChildren().add(iconsGrid);

        return section;
    }

    private Node createSectionHeader(HomeModule homeModule, Label title) {
        // Only the My apps module, matched ignoring case, gets the edit header; other modules use
        // the bare title label.
        if (homeModule == null || !MY_APPS_MODULE_ID.equalsIgnoreCase(homeModule.getModuleId())) {
            return title;
        }
        HBox header = new HBox(8);
        header.getStyleClass().add("home-my-apps-header");
        header.setAlignment(Pos.CENTER_LEFT);
        title.setMaxWidth(Double.MAX_VALUE);
        // The title grows to fill the row, which pushes the edit button to the right edge.
        HBox.setHgrow(title, Priority.ALWAYS);

        Button editButton = new Button(localizedHomeText("oa.myApps.edit", "編輯"));
        // The accessible text is the i18n key itself, not its translation.
        editButton.setAccessibleText("oa.myApps.edit");
        editButton.getStyleClass().add("home-my-apps-edit-button");
        editButton.setOnAction(event -> showMyAppsEditor(homeModule));

        header.getChildren().addAll(title, editButton);
        return header;
    }

    private String localizedHomeText(String key, String fallback) {
        // Falls back to the built-in text when the key has no translation or translates to blank.
        String value = BelieveManager.getI18nUtil().get(key);
        return StringUtils.defaultIfBlank(value, fallback);
    }

    private void showMyAppsEditor(HomeModule module) {
        // Shown with show(), not showAndWait(), so the caller returns at once and the home page
        // stays usable while the dialog is open.
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(localizedHomeText("oa.myApps.title", "管理我的應用"));
        if (dynamicContent != null && dynamicContent.getScene() != null) {
            // Owned by the home window when the content is in a scene, so the dialog stays above
            // it.
            dialog.initOwner(dynamicContent.getScene().getWindow());
        }
        ButtonType saveType = new ButtonType(localizedHomeText("oa.myApps.save", "儲存"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);
        Button saveButton = (Button) dialog.getDialogPane().lookupButton(saveType);
        Button cancelButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        // Run after each tile click. MyAppsEditorFocus gets the two buttons, with true after an
        // edit and false when the dialog is first shown.
        Runnable onEdited = () -> MyAppsEditorFocus.select(saveButton, cancelButton, true);

        // Candidates keep the module's current apps first, in their order, followed by subscribed
        // channels not already listed.
        LinkedHashMap<String, Channelnfor> candidates = buildMyAppCandidates(module);
        Set<String> activeIds = new LinkedHashSet<>();
        // Active ids start as the module's current function ids, trimmed and lowercased to match
        // candidate keys. Edits change only this local set until Save, so Cancel leaves the module
        // as it was.
        for (HomeFunction function : module.getFunctionList()) {
            activeIds.add(normalizeMyAppId(function.getId()));
        }

        VBox rows = new VBox(8);
        rows.getStyleClass().add("home-my-apps-editor-list");
        renderMyAppsEditor(rows, candidates, activeIds, onEdited);

        ScrollPane scroller = new ScrollPane(rows);
        scroller.setFitToWidth(true);
        scroller.setPrefViewportWidth(460);
        scroller.setPrefViewportHeight(420);
        dialog.getDialogPane().setContent(scroller);
        dialog.getDialogPane().getStyleClass().add("my-apps-dialog");
        applyMyAppsTheme(dialog, com.zentaria.f914.manager.BelieveManager.getSessionManager().getStyleMode());
        // Restyles the open dialog when the theme changes. The listener is removed when the dialog
        // hides, so closed dialogs stop receiving theme events.
        ThemeEventBus.ThemeListener listener = theme -> Platform.runLater(() -> applyMyAppsTheme(dialog, theme));
        ThemeEventBus.addListener(listener);
        dialog.setOnHidden(event -> ThemeEventBus.removeListener(listener));
        dialog.setOnShown(event -> MyAppsEditorFocus.select(saveButton, cancelButton, false));

        // Consuming the action stops the dialog from closing on the button by default; the dialog
        // is closed explicitly once the module has been updated.
        saveButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            List<HomeFunction> selected = new ArrayList<>();
            int displayOrder = 0;
            // activeIds keeps insertion order, so the saved order (and the displayOrder numbers
            // 0, 1, 2...) follows the current apps first, then the order the user picked tiles.
            for (String id : activeIds) {
                Channelnfor channel = candidates.get(id);
                // Ids with no candidate are skipped, so only apps that were in the module or among
                // the subscribed channels can be saved.
                if (channel == null) {
                    continue;
                }
                HomeFunction function = new HomeFunction();
                function.setId(id);
                function.setName(channel.getName());
                function.setType(channel.getCivetNo());
                function.setImgSrc(channel.getImg());
                function.setTypeList(channel.getTypeList());
                function.setCommunicationType(channel.getTypeList() == null ? new ArrayList<>() : new ArrayList<>(channel.getTypeList()));
                function.setSourceFlag(channel.getSourceFlag());
                // Numbers run from 0 in the saved order.
                function.setDisplayOrder(displayOrder++);
                function.setActionURI("channel://" + id);
                selected.add(function);
            }
            // The sync starts before the local update but runs asynchronously, so the page shows
            // the edit at once whatever the server answers.
            keepMyAppEdit(candidates, selected);

            // 自訂應用運行期必須保持可用，不能在沒有選取後回退到 static 應用。
            module.setCustom(true);
            module.setFunctionList(selected);
            // Only the edited section is redrawn, and the scroll position is kept.
            refreshRenderedModule(module);
            dialog.close();
        });
        dialog.show();
    }

    private void applyMyAppsTheme(Dialog<?> dialog, String theme) {
        // setAll replaces the dialog's stylesheets, so repeated theme changes do not stack copies.
        dialog.getDialogPane().getStylesheets().setAll(
                getClass().getResource("/home/my-apps-editor.css").toExternalForm());
        dialog.getDialogPane().getStyleClass().removeAll("my-apps-dark", "my-apps-light");
        // Any theme other than exactly "light" gets the dark class.
        dialog.getDialogPane().getStyleClass().add("light".equals(theme) ? "my-apps-light" : "my-apps-dark");
    }

    private void renderMyAppsEditor(VBox rows, Map<String, Channelnfor> candidates, Set<String> activeIds, Runnable onEdited) {
        // The whole editor is rebuilt on each change: first the selected group, then the available
        // group, each with its tiles in candidate order.
        rows.getChildren().clear();
        // The two passes run in fixed order: true renders the apps in activeIds, false the rest.
        for (boolean added : new boolean[]{true, false}) {
            Label heading = new Label(localizedHomeText(added ? "oa.myApps.selected" : "oa.myApps.available", added ? "已加入" : "可新增"));
            heading.getStyleClass().add("my-apps-heading");
            TilePane grid = new TilePane(8, 12);
            grid.setPrefColumns(4);
            grid.setPrefTileWidth(96);
            grid.setPrefTileHeight(100);
            for (Map.Entry<String, Channelnfor> entry : candidates.entrySet()) {
                // A candidate goes into the group whose flag matches its membership in activeIds.
                if (activeIds.contains(entry.getKey()) != added) {
                    continue;
                }
                Channelnfor channel = entry.getValue();
                // A tile without a name shows the channel id.
                String name = StringUtils.defaultIfBlank(channel.getName(), channel.getCivetNo());
                ImageView icon = new ImageView();
                icon.setFitWidth(44);
                icon.setFitHeight(44);
                icon.setPreserveRatio(true);
                if (StringUtils.isNotBlank(channel.getImg())) {
                    // The icon is fetched on the shared four-thread pool and set on the FX thread;
                    // a null or failed image leaves the tile without artwork.
                    CompletableFuture
                            .supplyAsync(() -> BelieveManager.getSessionManager().getCacheImageIcon(
                                    channel.getCivetNo(),
                                    ContactsUtils.getComAvatarPath(channel.getImg())), MY_APPS_IMAGES)
                            .thenAcceptAsync(image -> {
                                if (image != null && !image.isError()) {
                                    icon.setImage(ImageFromUrl.createHighQualityRoundedImage(image, HOME_ICON_IMAGE_SIZE, 14));
                                }
                            }, Platform::runLater);
                }
                // The marker shows a minus on selected tiles and a plus on available ones.
                Label marker = new Label(added ? "−" : "+");
                marker.getStyleClass().add(added ? "my-apps-minus" : "my-apps-plus");
                StackPane artwork = new StackPane(icon, marker);
                artwork.setPrefSize(64, 48);
                StackPane.setAlignment(marker, Pos.TOP_RIGHT);
                Label caption = new Label(name);
                caption.setWrapText(true);
                caption.setMaxWidth(88);
                caption.setAlignment(Pos.CENTER);
                caption.setMinHeight(36);
                VBox content = new VBox(6, artwork, caption);
                content.setAlignment(Pos.TOP_CENTER);
                Button tile = new Button();
                tile.setGraphic(content);
                tile.setAccessibleText((added ? "移除 " : "新增 ") + name);
                tile.setTooltip(new Tooltip(name));
                tile.getStyleClass().add("my-apps-tile");
                // A click moves the candidate between the groups by changing activeIds, redraws
                // both groups and tells the focus helper that an edit happened.
                tile.setOnAction(action -> {
                    if (added) {
                        activeIds.remove(entry.getKey());
                    } else {
                        activeIds.add(entry.getKey());
                    }
                    renderMyAppsEditor(rows, candidates, activeIds, onEdited);
                    onEdited.run();
                });
                grid.getChildren().add(tile);
            }
            rows.getChildren().addAll(heading, grid);
            // An empty group still gets its heading, followed by the empty-state label.
            if (grid.getChildren().isEmpty()) {
                rows.getChildren().add(new Label(localizedHomeText("oa.myApps.empty", "目前沒有可加入的頻道")));
            }
        }
    }

    private LinkedHashMap<String, Channelnfor> buildMyAppCandidates(HomeModule module) {
        // Keys are normalised ids, so the module's own function and a subscribed channel whose ids
        // differ only in case share one entry.
        LinkedHashMap<String, Channelnfor> candidates = new LinkedHashMap<>();
        for (HomeFunction function : module.getFunctionList()) {
            Channelnfor entity = new Channelnfor();
            entity.setCivetNo(function.getId());
            entity.setName(function.getDefaultName());
            entity.setImg(ContactsUtils.getComAvatarPath(function.getImgURL()));
            // Featured entries come from the module's current functions: the function id becomes
            // the civetNo and its default name the name.
            candidates.put(normalizeMyAppId(entity.getCivetNo()), entity);
        }
        try {
            // Subscribed channels are added in DAO order. One whose key already exists replaces
            // the featured entry only when that entry's name is blank or equals its own id
            // ignoring case: a featured "abc" named "ABC" is replaced, while one named "Payroll"
            // is kept.
            for (Channelnfor channel : ChannelnfoDAO.findSubscribed()) {
                if (channel == null || StringUtils.isBlank(channel.getCivetNo())) {
                    continue;
                }
                // The image path is rewritten in place on the DAO's object before the object is
                // stored.
                channel.setImg(ContactsUtils.getComAvatarPath(channel.getImg()));
                String key = normalizeMyAppId(channel.getCivetNo());
                Channelnfor featured = candidates.get(key);
                if (featured == null || StringUtils.isBlank(featured.getName())
                        || StringUtils.equalsIgnoreCase(featured.getName(), featured.getCivetNo())) {
                    candidates.put(key, channel);
                }
            }
        } catch (Exception e) {
            // A DAO failure is logged and the dialog still opens with the featured apps.
            logger.warn("[OA_MY_APP] candidates=load_subscribed result=failed", e);
        }
        return candidates;
    }


    private String normalizeMyAppId(String value) {
        // Trims and lowercases with the root locale: " AbC " becomes "abc", and null becomes "".
        return StringUtils.trimToEmpty(value).toLowerCase(Locale.ROOT);
    }

    private void refreshRenderedModule(HomeModule module) {
        // The module's position in homeModuleList is taken as the index of its section. A module
        // no longer in the list, or an index past the rendered children, means nothing is redrawn.
        int moduleOrder = homeModuleList.indexOf(module);
        if (dynamicContent == null || moduleOrder < 0 || moduleOrder >= dynamicContent.getChildren().size()) {
            return;
        }
        // The scroll position is saved before the swap, because changing the grid's height can
        // move the viewport.
        double scrollValue = homeScrollPane == null ? 0D : homeScrollPane.getVvalue();
        Node oldNode = dynamicContent.getChildren().get(moduleOrder);
        VBox newSection = createSection(module);
        if (oldNode instanceof VBox oldSection) {
            // For an existing section only its last child, the icon grid, is swapped for the new
            // one, so the header, edit button and separator nodes stay in place.
            int oldGridIndex = oldSection.getChildren().size() - 1;
            Node newGrid = newSection.getChildren().get(newSection.getChildren().size() - 1);
            // The grid is detached from the new section first, because a node can have only one
            // parent.
            newSection.getChildren().remove(newGrid);
            oldSection.getChildren().set(oldGridIndex, newGrid);
        } else {
            dynamicContent.getChildren().set(moduleOrder, newSection);
        }
        if (homeScrollPane != null) {
            // Forcing CSS and layout now lets the saved value apply against the new content
            // height; setting it again on the next pulse covers layout that settles after that.
            homeScrollPane.applyCss();
            homeScrollPane.layout();
            homeScrollPane.setVvalue(scrollValue);
            Platform.runLater(() -> homeScrollPane.setVvalue(scrollValue));
        }
    }

    /**
     * Keeps the edited list as the channel settings' "Add to My apps" keeps one: its items synced to
     * the server, then saved locally only when the sync succeeded.
     */
    private void keepMyAppEdit(Map<String, Channelnfor> candidates, List<HomeFunction> selected) {
        // Items are built one selected app at a time with OaMyAppMenuPolicy.upsert, whose returned
        // array feeds the next step. The final array is what gets synced and, on success, saved.
        JsonArray items = new JsonArray();
        for (HomeFunction function : selected) {
            items = OaMyAppMenuPolicy.upsert(items, candidates.get(function.getId()), "");
        }
        // Copied into an effectively final local so the async lambda can capture it.
        JsonArray kept = items;
        // Runs on the default async executor, off the FX thread. A failed sync is only logged and
        // leaves the page unchanged.
        CompletableFuture.runAsync(() -> {
            if (BelieveAPI.syncOaMyAppMenu(kept)) {
                saveMyAppItems(kept);
            } else {
                logger.warn("[OA_MY_APP] action=save_edit count={} result=sync_failed", kept.size());
            }
        });
    }

    private void saveMyAppItems(com.google.gson.JsonArray items) {
        // Works on a deep copy, so later changes to the caller's array reach neither the cache nor
        // the session; null becomes an empty array.
        com.google.gson.JsonArray safeItems = items == null ? new com.google.gson.JsonArray() : items.deepCopy();
        try {
            HomeOaCacheDAO.replaceFunctions(MY_APPS_MODULE_ID, safeItems);
        } catch (Exception e) {
            // A cache write failure is logged, and the session is still updated below.
            logger.warn("[OA_MY_APP] cache=save result=failed", e);
        }
        BelieveManager.getSessionManager().setHomeFunction(MY_APPS_MODULE_ID, safeItems);
    }

    private boolean isTyEventsH5Module(HomeModule homeModule) {
        // True only for the H5 module id, and only when that module has at least one H5 entry.
        return homeModule != null
                && TY_EVENTS_H5_MODULE_ID.equals(homeModule.getModuleId())
                && homeModule.getH5List() != null
                && !homeModule.getH5List().isEmpty();
    }

    private void addTyEventsH5Views(VBox section, HomeModule homeModule) {
        // Entries with blank URLs are skipped, and each container keeps its list index for
        // logging.
        if (section == null || homeModule == null || homeModule.getH5List() == null) {
            return;
        }
        for (int i = 0; i < homeModule.getH5List().size(); i++) {
            HomeH5Info h5Info = homeModule.getH5List().get(i);
            String url = h5Info == null ? "" : StringUtils.trimToEmpty(h5Info.getUrl());
            if (StringUtils.isBlank(url)) {
                continue;
            }
            // Height comes from the entry's own value: "120" gives 120 pixels, and "120px" gives
            // the default 100.
            double height = parseHomeH5Height(h5Info.getHeight());
            StackPane h5Container = createTyEventsH5Container(url, height, i);
            section.getChildren().add(h5Container);
        }
    }

    private StackPane createTyEventsH5Container(String url, double height, int index) {
        // Builds one embedded H5 view in a stack of four layers. A placeholder holds the height,
        // and the WebView stays hidden until a load succeeds. An unmanaged snapshot image covers
        // the view after an open_webview navigation, and a hidden reload button appears on
        // failure. The set and map created below belong to this container and are shared by its
        // listeners.
        StackPane container = new StackPane();
        container.getStyleClass().add("home-h5-container");
        container.setFocusTraversable(false);
        container.setPrefHeight(height);
        container.setMinHeight(height);
        // Container, placeholder and web view all get the same fixed height, so the section does
        // not change size as the page loads or fails.
        container.setMaxHeight(height);

        Region placeholder = new Region();
        placeholder.getStyleClass().add("home-h5-placeholder");
        placeholder.setFocusTraversable(false);
        placeholder.setPrefHeight(height);
        placeholder.setMinHeight(height);
        placeholder.setMaxHeight(height);
        configureHomeH5EmbeddedWidth(container, placeholder);

        WebView webView = new WebView();
        webView.getStyleClass().add("home-h5-webview");
        webView.setContextMenuEnabled(false);
        webView.setFocusTraversable(false);
        // Hidden until the load worker succeeds, so the placeholder shows while the page
        // bootstraps.
        webView.setVisible(false);
        webView.setPrefHeight(height);
        webView.setMinHeight(height);
        webView.setMaxHeight(height);
        configureHomeH5EmbeddedWidth(container, webView);
        forwardTyEventsH5ScrollToHome(webView);
        ImageView snapshotView = new ImageView();
        // Unmanaged and bound to the container size, so the snapshot overlays the view without
        // affecting layout.
        snapshotView.setManaged(false);
        snapshotView.setVisible(false);
        snapshotView.setPreserveRatio(false);
        // The snapshot receives clicks, which reopen the page it was taken for.
        snapshotView.setMouseTransparent(false);
        snapshotView.setCursor(Cursor.HAND);
        snapshotView.fitWidthProperty().bind(container.widthProperty());
        snapshotView.fitHeightProperty().bind(container.heightProperty());

        WebEngine engine = webView.getEngine();
        engine.setJavaScriptEnabled(true);
        applyTyEventsH5UserAgent(engine);
        // Targets already reposted through SSO for this container; each is reposted at most once
        // until the reload button clears the set.
        Set<String> oauthRepostedTargets = new HashSet<>();
        // Last open time per target, used by the debounce in shouldOpenTyEventsH5RightPane.
        Map<String, Long> openedRightPaneTargets = new HashMap<>();
        snapshotView.setOnMouseClicked(event -> onTyEventsH5SnapshotClicked(
                snapshotView,
                openedRightPaneTargets,
                index,
                event
        ));
        // One bridge per engine; it is disposed when the web view leaves its scene.
        HomeEmbeddedOaBridge bridge = new HomeEmbeddedOaBridge(engine);
        // Removal from the scene, for example when switchStyle rebuilds the sections, disposes the
        // bridge and blanks the page.
        webView.sceneProperty().addListener((sceneObservable, oldScene, newScene) -> onTyEventsH5SceneChanged(
                bridge,
                engine,
                sceneObservable,
                oldScene,
                newScene
        ));
        Button reloadButton = new Button(resolveHomeH5ReloadText());
        reloadButton.getStyleClass().add("home-h5-reload-button");
        reloadButton.setVisible(false);
        reloadButton.setManaged(false);
        reloadButton.setOnAction(event -> onTyEventsH5ReloadClicked(
                oauthRepostedTargets,
                openedRightPaneTargets,
                reloadButton,
                snapshotView,
                webView,
                engine,
                url,
                index,
                event
        ));

        engine.locationProperty().addListener((observable, oldValue, newValue) -> onTyEventsH5LocationChanged(
                index,
                engine,
                webView,
                snapshotView,
                url,
                openedRightPaneTargets,
                oauthRepostedTargets,
                observable,
                oldValue,
                newValue
        ));

        engine.getLoadWorker().stateProperty().addListener((stateObservable, oldState, newState) -> onTyEventsH5WorkerStateChanged(
                engine,
                index,
                url,
                bridge,
                webView,
                reloadButton,
                snapshotView,
                stateObservable,
                oldState,
                newState
        ));

        // Added in this order so later children draw on top: the snapshot above the web view, and
        // the reload button above both.
        container.getChildren().addAll(placeholder, webView, snapshotView, reloadButton);
        // The first load starts as soon as the container is built, before it is attached to the
        // page.
        loadTyEventsH5(engine, url, index, "initial");
        logger.info("[HOME_H5] load start moduleId={} index={} height={} url={}",
                TY_EVENTS_H5_MODULE_ID, index, height, safeActionUriForLog(url));
        return container;
    }

    private void loadTyEventsH5(WebEngine engine, String url, int index, String reason) {
        // Wraps the target in a locally built HTML page that posts to the SSO gateway; if any step
        // throws, the URL is loaded directly instead.
        try {
            String target = BrowserUtils.normalizeWebViewTargetUrlForJcef(url);
            String gatewayUrl = BrowserUtils.buildSsoGatewayUrlForJcef(target);
            // The bootstrap page gets the theme background colour, the same one
            // applyTyEventsH5PageBackground later applies to the loaded page.
            String postHtml = applyTyEventsH5BootstrapBackground(SsoRedirectServer.buildPostHtml(gatewayUrl, EVENT_TYPE_OA_INFO));
            logger.info("[HOME_H5] sso bootstrap moduleId={} index={} reason={} target={} gateway={}",
                    TY_EVENTS_H5_MODULE_ID, index, StringUtils.defaultString(reason),
                    safeActionUriForLog(target), safeActionUriForLog(gatewayUrl));
            engine.loadContent(postHtml, "text/html");
        } catch (Exception e) {
            logger.warn("[HOME_H5] sso bootstrap failed moduleId={} index={} reason={} url={} fallback=direct",
                    TY_EVENTS_H5_MODULE_ID, index, StringUtils.defaultString(reason),
                    safeActionUriForLog(url), e);
            engine.load(url);
        }
    }

    private String applyTyEventsH5BootstrapBackground(String html) {
        // Inserts a style element before the first "</head>", found ignoring case; without a
        // closing head tag it goes at the very start. For "<html><head></head><body>" the style
        // lands inside head.
        String source = StringUtils.defaultString(html);
        String color = resolveTyEventsH5BackgroundColor();
        String style = "<style id='civet-home-h5-bootstrap-background'>"
                + "html,body{margin:0;background:" + color + " !important;background-color:" + color + " !important;}"
                + "</style>";
        int headEnd = StringUtils.indexOfIgnoreCase(source, "</head>");
        if (headEnd >= 0) {
            return source.substring(0, headEnd) + style + source.substring(headEnd);
        }
        return style + source;
    }

    private boolean handleTyEventsH5OpenWebviewNavigation(WebEngine engine, WebView webView, ImageView snapshotView, String location,
                                                          String homeUrl, int index, Map<String, Long> openedRightPaneTargets) {
        // Only trimmed locations starting with one of the four page prefixes count. Anything else
        // returns false and goes on to OAuth repost handling.
        if (engine == null || StringUtils.isBlank(location) || !isTyEventsH5OpenWebviewNavigation(location)) {
            return false;
        }
        String target = StringUtils.trimToEmpty(location);
        // The current page is pinned as an image first, so the section keeps showing it while the
        // engine reloads the home URL.
        showTyEventsH5Snapshot(webView, snapshotView, index, target);
        boolean shouldOpenRightPane = shouldOpenTyEventsH5RightPane(target, openedRightPaneTargets);
        if (shouldOpenRightPane) {
            logger.info("[HOME_H5] open_webview navigation intercepted moduleId={} index={} target={} action=right_pane",
                    TY_EVENTS_H5_MODULE_ID, index, safeActionUriForLog(target));
            // The target opens in the main pane through the embedded OA viewer, deferred to a
            // later pulse.
            Platform.runLater(() -> BrowserUtils.openBelieveOaUrlEmbeddedInMainPane(target, "Holly", EVENT_TYPE_OA_INFO));
        } else {
            logger.info("[HOME_H5] open_webview navigation debounce duplicate moduleId={} index={} target={}",
                    TY_EVENTS_H5_MODULE_ID, index, safeActionUriForLog(target));
        }
        // The home URL is loaded again on a later pulse, so after each intercepted navigation,
        // duplicate or not, the embedded view returns to its own page.
        Platform.runLater(() -> loadTyEventsH5(engine, homeUrl, index, "restoreAfterOpenWebview"));
        // True tells the location listener to skip OAuth handling for this location.
        return true;
    }

    // Debounces repeated opens of the same target; entries older than 4.8s are dropped.
    private boolean shouldOpenTyEventsH5RightPane(String target, Map<String, Long> openedRightPaneTargets) {
        // A blank target or a null map turns the debounce off. Old entries are purged first: with
        // the 1200 ms debounce, an entry 1000 ms old blocks the open, one 2000 ms old allows it
        // and is overwritten, and one 5000 ms old is removed before the lookup.
        if (StringUtils.isBlank(target) || openedRightPaneTargets == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        openedRightPaneTargets.entrySet().removeIf(entry -> entry == null
                || now - entry.getValue().longValue() > 4800L);
        Long lastOpenAt = openedRightPaneTargets.get(target);
        if (lastOpenAt != null && now - lastOpenAt.longValue() < TY_EVENTS_H5_OPEN_WEBVIEW_DEBOUNCE_MS) {
            return false;
        }
        // The time is recorded only when an open is allowed, so a burst of repeats is measured
        // from the last accepted open.
        openedRightPaneTargets.put(target, Long.valueOf(now));
        return true;
    }

    private void showTyEventsH5Snapshot(WebView webView, ImageView snapshotView, int index, String target) {
        if (snapshotView != null) {
            // The target is stored even when a snapshot is already up, so a later click on the
            // snapshot opens the most recent target.
            snapshotView.setUserData(StringUtils.trimToEmpty(target));
        }
        // Only one snapshot is taken while the image is visible; later navigations reuse it.
        if (webView == null || snapshotView == null || snapshotView.isVisible()) {
            return;
        }
        try {
            WritableImage snapshot = webView.snapshot(null, null);
            // A snapshot of 1 pixel or less in either direction means the view had no real
            // content, and nothing is pinned.
            if (snapshot == null || snapshot.getWidth() <= 1D || snapshot.getHeight() <= 1D) {
                return;
            }
            snapshotView.setImage(snapshot);
            snapshotView.setVisible(true);
            logger.info("[HOME_H5] snapshot pinned moduleId={} index={} target={} width={} height={}",
                    TY_EVENTS_H5_MODULE_ID, index, safeActionUriForLog(target),
                    snapshot.getWidth(), snapshot.getHeight());
        } catch (Exception e) {
            logger.debug("[HOME_H5] snapshot pin failed moduleId={} index={} target={}",
                    TY_EVENTS_H5_MODULE_ID, index, safeActionUriForLog(target), e);
        }
    }

    private void applyTyEventsH5PageBackground(WebEngine engine, int index, String url, String phase) {
        // The script runs on a later pulse. It creates a style element with a fixed id once per
        // document and replaces its text on repeat calls, so the RUNNING and SUCCEEDED states both
        // set the colour without duplicating the element.
        if (engine == null) {
            return;
        }
        final String color = resolveTyEventsH5BackgroundColor();
        Platform.runLater(() -> {
            try {
                String script = """
                        (function(){
                          var color='%s';
                          var style=document.getElementById('civet-home-h5-background-style');
                          if(!style){
                            style=document.createElement('style');
                            style.id='civet-home-h5-background-style';
                            (document.head||document.documentElement).appendChild(style);
                          }
                          style.textContent='html,body{background:'+color+' !important;background-color:'+color+' !important;}body{margin:0;}';
                          if(document.documentElement){document.documentElement.style.setProperty('background-color',color,'important');}
                          if(document.body){document.body.style.setProperty('background-color',color,'important');}
                        })();
                        """.formatted(color);
                // Script errors, such as those thrown while no document is ready, are logged at
                // debug and otherwise ignored.
                engine.executeScript(script);
                logger.info("[HOME_H5] background applied moduleId={} index={} phase={} color={} url={}",
                        TY_EVENTS_H5_MODULE_ID, index, phase, color, safeActionUriForLog(url));
            } catch (Exception e) {
                logger.debug("[HOME_H5] background apply failed moduleId={} index={} phase={} url={}",
                        TY_EVENTS_H5_MODULE_ID, index, phase, safeActionUriForLog(url), e);
            }
        });
    }

    private String resolveTyEventsH5BackgroundColor() {
        // Dark colour only for style mode "dark" ignoring case; any other mode gets the light
        // grey.
        return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode())
                ? "#17181A"
                : "#EFF1F3";
    }

    private boolean isTyEventsH5OpenWebviewNavigation(String location) {
        // Trimmed and lowercased, so case and surrounding spaces do not matter; the http and https
        // forms of both prefixes are accepted.
        String lower = StringUtils.trimToEmpty(location).toLowerCase(Locale.ROOT);
        return lower.startsWith("https://portal.example/pages/")
                || lower.startsWith("http://portal.example/pages/")
                || lower.startsWith("https://gateway.example/portal/pages/")
                || lower.startsWith("http://gateway.example/portal/pages/");
    }

    private void handleTyEventsH5OauthRepost(WebEngine engine, String location, int index, Set<String> repostedTargets) {
        // Locations that already look like an OAuth callback are left to load; only other
        // locations are considered for a repost.
        if (engine == null || StringUtils.isBlank(location) || BrowserUtils.isOauthCallbackLikeUrlForJcef(location)) {
            return;
        }
        String repostTarget = BrowserUtils.deriveOauthRepostTargetForJcef(location);
        // add() returns false for a target already reposted, so each target is reposted once per
        // container until the reload button clears the set.
        if (StringUtils.isBlank(repostTarget) || !repostedTargets.add(repostTarget)) {
            return;
        }
        try {
            String redirectUrl = BrowserUtils.buildSsoRedirectUrlForJcef(repostTarget, EVENT_TYPE_OA_INFO);
            logger.info("[HOME_H5] oauth repost moduleId={} index={} target={} redirect={}",
                    TY_EVENTS_H5_MODULE_ID, index, safeActionUriForLog(repostTarget), safeActionUriForLog(redirectUrl));
            // The engine is pointed at the SSO redirect URL for the derived target, replacing the
            // current load.
            engine.load(redirectUrl);
        } catch (Exception e) {
            logger.warn("[HOME_H5] oauth repost failed moduleId={} index={} target={}",
                    TY_EVENTS_H5_MODULE_ID, index, safeActionUriForLog(repostTarget), e);
        }
    }

    private void injectHomeH5Bridge(WebEngine engine, PublicWebViewBridge bridge, int index, String url, String phase) {
        // Deferred to a later pulse. It runs on RUNNING and again on SUCCEEDED, so the bridge is
        // present early and again once the document is complete; injection failures are logged as
        // warnings.
        Platform.runLater(() -> {
            try {
                WebViewBridgeInjector.injectBridgeJs(engine, bridge);
                logger.info("[HOME_H5] bridge injected moduleId={} index={} phase={} url={}",
                        TY_EVENTS_H5_MODULE_ID, index, phase, safeActionUriForLog(url));
            } catch (Exception e) {
                logger.warn("[HOME_H5] bridge inject failed moduleId={} index={} phase={} url={}",
                        TY_EVENTS_H5_MODULE_ID, index, phase, safeActionUriForLog(url), e);
            }
        });
    }

    private void forwardTyEventsH5ScrollToHome(WebView webView) {
        if (webView == null) {
            return;
        }
        // A filter on the web view catches wheel events before the page inside it sees them.
        webView.addEventFilter(ScrollEvent.SCROLL, this::onTyEventsH5ScrollForwarded);
    }

    private void applyTyEventsH5UserAgent(WebEngine engine) {
        if (engine == null) {
            return;
        }
        try {
            // The language falls back to the JVM default locale when the session has none, and the
            // mode is "Dark" or "Light".
            String lang = StringUtils.defaultIfBlank(BelieveManager.getSessionManager().getCurApiLanguage(), Locale.getDefault().toString());
            String mode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode()) ? "Dark" : "Light";
            String suffix = "/iCivet Android ver7.6.8JS ver1.0 Theme/" + mode + " Language/" + lang;
            String currentUa = StringUtils.defaultIfBlank(engine.getUserAgent(), "Mozilla/5.0");
            // The suffix is appended only when not already present, so a repeated call with the
            // same theme and language leaves the agent unchanged.
            if (!StringUtils.contains(currentUa, suffix)) {
                engine.setUserAgent(currentUa + suffix);
            }
        } catch (Exception e) {
            logger.debug("[HOME_H5] apply userAgent failed", e);
        }
    }

    private String resolveHomeH5ReloadText() {
        String text = BelieveManager.getI18nUtil().get("jcef.window.tooltip.reload");
        // Falls back to "Reload" when the key has no translation.
        return StringUtils.defaultIfBlank(text, "Reload");
    }

    private Node createParkLocationBar(HomeModule homeModule) {
        // No bar for modules without an area URL; the label falls back from the area title to the
        // module title.
        if (homeModule == null || StringUtils.isBlank(homeModule.getAreaURL())) {
            return null;
        }
        String areaTitle = StringUtils.defaultIfBlank(homeModule.getAreaTitle(), homeModule.getDefaultTitle());
        HBox bar = new HBox(6);
        bar.getStyleClass().add("home-park-location-bar");
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setCursor(Cursor.HAND);
        bar.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(bar, Priority.ALWAYS);
        SVGPath locationIcon = new SVGPath();
        locationIcon.setContent(PARK_LOCATION_PATH);
        locationIcon.getStyleClass().add("home-park-location-icon");
        locationIcon.setScaleX(0.78);
        locationIcon.setScaleY(0.78);
        Label label = new Label(areaTitle);
        label.getStyleClass().add("home-park-location-label");
        label.setMaxWidth(Double.MAX_VALUE);
        // Long area names end in an ellipsis, with the full text in a tooltip when cut.
        label.setTextOverrun(OverrunStyle.ELLIPSIS);
        HBox.setHgrow(label, Priority.ALWAYS);
        TruncatedTextTooltipUtil.install(label);
        bar.getChildren().addAll(locationIcon, label);
        // The click records this module as the pending refresh target before the area page opens.
        bar.setOnMouseClicked(event -> onParkLocationBarClicked(homeModule, areaTitle, event));
        return bar;
    }

    private void handleOaModuleRefreshRequest(HomeOaModuleRefreshBus.Request request) {
        // The current generation is captured here and carried into the worker, so its result is
        // applied only while the page stays active.
        long lifecycleToken = pageLifecycle.generation();
        if (!pageLifecycle.isActiveToken(lifecycleToken)) {
            return;
        }
        // The module id is the first non-blank of the request's id, the module last picked through
        // a location bar, and the first module with an area URL.
        String targetModuleId = StringUtils.firstNonBlank(
                request == null ? null : request.getModuleId(),
                pendingParkRefreshModuleId,
                findFirstParkModuleId()
        );
        if (StringUtils.isBlank(targetModuleId)) {
            logger.warn("[HOME_OA_REFRESH] skip reason=no_module_id requestPayload={}",
                    request == null ? "" : StringUtils.abbreviate(request.getRawPayload(), 180));
            return;
        }
        // A second request while one is running is dropped, not queued.
        if (oaModuleRefreshInFlight) {
            logger.info("[HOME_OA_REFRESH] skip reason=in_flight moduleId={}", targetModuleId);
            return;
        }
        oaModuleRefreshInFlight = true;
        String moduleId = targetModuleId;
        String factoryCode = request == null ? "" : request.getFactoryCode();
        logger.info("[HOME_OA_REFRESH] start moduleId={} factoryCode={}", moduleId, factoryCode);
        // Fetching runs on a tracked daemon thread, so a pause interrupts it and its result is
        // ignored.
        startPageBackgroundThread("home-oa-module-refresh", () -> {
            try {
                // The true argument distinguishes this call from the one-argument getfunction used
                // by loadSectionsFromApi.
                JsonArray refreshedFunctions = BelieveAPI.getfunction(moduleId, true);
                JsonObject refreshedMetadata = BelieveAPI.getHomeFunctionMetadata(moduleId);
                Platform.runLater(() -> {
                    if (pageLifecycle.isActiveToken(lifecycleToken)) {
                        applyOaModuleRefresh(moduleId, refreshedFunctions, refreshedMetadata);
                    } else {
                        logger.info("[HOME_LIFECYCLE] event=callback_skip source=oa_module_refresh_result token={} state={}",
                                lifecycleToken, pageLifecycle.state());
                    }
                });
            } catch (Exception ex) {
                logger.warn("[HOME_OA_REFRESH] failed moduleId={}", moduleId, ex);
                Platform.runLater(() -> {
                    // On failure the flag is cleared only while the page is still active; after a
                    // pause or dispose, cancelPageBackgroundWork has already cleared it.
                    if (pageLifecycle.isActiveToken(lifecycleToken)) {
                        oaModuleRefreshInFlight = false;
                    }
                });
            }
        });
    }

    private String findFirstParkModuleId() {
        // Returns the id of the first module in page order that has both an area URL and a
        // non-blank id, or "" when there is none.
        if (homeModuleList == null) {
            return "";
        }
        return homeModuleList.stream()
                .filter(module -> module != null && StringUtils.isNotBlank(module.getAreaURL()))
                .map(HomeModule::getModuleId)
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse("");
    }

    private void applyOaModuleRefresh(String moduleId, JsonArray refreshedFunctions, JsonObject refreshedMetadata) {
        try {
            HomeModule target = findHomeModule(moduleId);
            if (target == null) {
                logger.warn("[HOME_OA_REFRESH] apply skip reason=module_not_found moduleId={}", moduleId);
                return;
            }
            // Metadata merges field by field, replacing only values that are non-blank in the new
            // JSON.
            populateHomeModuleMetadata(target, refreshedMetadata);
            // A null function list keeps the module's current functions; a non-null one, even an
            // empty one, replaces them.
            if (refreshedFunctions != null) {
                target.getFunctionList().clear();
                for (JsonElement element : refreshedFunctions) {
                    if (element != null && element.isJsonObject()) {
                        target.addFunc(buildHomeFunction(element.getAsJsonObject()));
                    }
                }
            }
            pendingParkRefreshModuleId = "";
            // The whole page is rebuilt, not only the refreshed module, so every section gets new
            // nodes.
            switchStyle();
            logger.info("[HOME_OA_REFRESH] apply done moduleId={} areaTitle={} functionCount={}",
                    moduleId,
                    target.getAreaTitle(),
                    target.getFunctionList() == null ? 0 : target.getFunctionList().size());
        } finally {
            // Cleared in finally, so a missing module or an exception while applying does not
            // block later refreshes.
            oaModuleRefreshInFlight = false;
        }
    }

    private HomeModule findHomeModule(String moduleId) {
        if (StringUtils.isBlank(moduleId) || homeModuleList == null) {
            return null;
        }
        for (HomeModule module : homeModuleList) {
            // Exact, case-sensitive id match; the first match in page order wins.
            if (module != null && StringUtils.equals(moduleId, module.getModuleId())) {
                return module;
            }
        }
        return null;
    }

    private Node createParkHomeHeaderCard(HomeModule homeModule, String flagMode) {
        // No card without a home URL.
        if (homeModule == null || StringUtils.isBlank(homeModule.getHomeURL())) {
            return null;
        }
        // createSection passes "_light" or "_dark"; any value other than "_light" is treated as
        // dark here.
        boolean isLight = "_light".equals(flagMode);
        StackPane card = new StackPane();
        card.getStyleClass().add("home-park-home-card");
        card.setCursor(Cursor.HAND);
        card.setPrefHeight(62);
        card.setMinHeight(62);
        card.setMaxHeight(62);
        card.setMaxWidth(Double.MAX_VALUE);

        ImageView background = new ImageView();
        // Unmanaged and mouse-transparent, so the background image neither sizes the card nor
        // blocks clicks on it.
        background.setManaged(false);
        background.setMouseTransparent(true);
        background.setPreserveRatio(false);
        background.setSmooth(true);
        background.fitWidthProperty().bind(card.widthProperty());
        background.fitHeightProperty().bind(card.heightProperty());
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(card.widthProperty());
        clip.heightProperty().bind(card.heightProperty());
        clip.setArcWidth(16);
        clip.setArcHeight(16);
        background.setClip(clip);
        card.getChildren().add(background);

        HBox content = new HBox(4);
        content.setAlignment(Pos.CENTER_LEFT);

        // A module without a home title shows the built-in default title.
        Label title = new Label(StringUtils.defaultIfBlank(homeModule.getHomeTitle(), "智慧園區首頁"));
        title.getStyleClass().add("home-park-home-title");
        title.setTextOverrun(OverrunStyle.ELLIPSIS);
        title.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(title, Priority.ALWAYS);

        SVGPath arrow = new SVGPath();
        arrow.setContent(PARK_HEADER_ARROW_PATH);
        arrow.getStyleClass().add("home-park-home-arrow");
        arrow.setScaleX(0.76);
        arrow.setScaleY(0.76);

        content.getChildren().addAll(title, arrow);
        content.setMaxWidth(Double.MAX_VALUE);
        StackPane.setAlignment(content, Pos.CENTER_LEFT);
        card.getChildren().add(content);

        // Dark mode uses the dark background when one is set and otherwise falls back to the light
        // image.
        String backgroundUrl = isLight
                ? homeModule.getBackgroundImgURL()
                : StringUtils.defaultIfBlank(homeModule.getDarkBackgroundImgUrl(), homeModule.getBackgroundImgURL());
        if (StringUtils.isNotBlank(backgroundUrl)) {
            // The key keeps light and dark images apart: module "P1" in dark mode gives
            // "P1_home_header__dark", and a module without an id uses "park" in its place.
            String cacheKey = StringUtils.defaultIfBlank(homeModule.getModuleId(), "park") + "_home_header_" + flagMode;
            long lifecycleToken = pageLifecycle.generation();
            // Loading runs on a tracked thread, and the image is set only if the page generation
            // is still active when it arrives.
            startPageBackgroundThread("Home-Park-Header-Image", () -> {
                try {
                    Image image = BelieveManager.getSessionManager().getCacheImageIcon(cacheKey, backgroundUrl);
                    if (image != null) {
                        Platform.runLater(() -> {
                            if (pageLifecycle.isActiveToken(lifecycleToken)) {
                                background.setImage(image);
                            }
                        });
                    }
                } catch (Exception ex) {
                    logger.debug("[HomeParkHeader] background load failed moduleId={} url={}",
                            homeModule.getModuleId(), backgroundUrl, ex);
                }
            });
        }

        // Opens the module's home URL through handleActionUri; a failure shows the unsupported
        // dialog.
        card.setOnMouseClicked(mouseEvent -> onParkHomeHeaderClicked(homeModule, mouseEvent));

        return card;
    }

    // 從 HomeFunction 解析業務線統一用來決定點擊策略的 menuEventType。
    private String resolveMenuEventType(HomeFunction homeFunction) {
        // Trimmed, so a missing type gives "" rather than null.
        return StringUtils.trimToEmpty(homeFunction.getAPPType());
    }

    /**
     * 首頁 Action_uri 統一入口。
     *
     * <p>當前業務線支援兩類動作：
     * <ul>
     *   <li>HTTP/HTTPS：走 OA 嵌入頁</li>
     *   <li>channel://civetNo：走頻道權限判定，再進入聊天室或頻道首頁</li>
     *   <li>其他 scheme：不支援，返回 false</li>
     * </ul>
     */
    private boolean handleActionUri(String actionUri, String title, String fallbackTitle, String eventType, String source, String menuId) {
        // Returns true when the action was handled, a denied channel included, for which a toast
        // is shown instead; false sends the caller to the unsupported-feature dialog. Menu clicks
        // on the attendance punch item return false before anything else is checked.
        if ("MenuClick".equals(source) && isUnsupportedHomeAttendancePunch(menuId)) {
            return false;
        }
        if (StringUtils.isBlank(actionUri)) {
            logger.warn("[HOME][ACTION_TRACE] source={} menuId={} result=skip reason=blank_action_uri", source, menuId);
            return false;
        }
        try {
            // The scheme check ignores case, but the original actionUri is what gets opened.
            String lower = actionUri.toLowerCase(Locale.ROOT);
            logger.info("[HOME][ACTION_TRACE] source={} menuId={} eventType={} title={} action={} branch=pending",
                    StringUtils.defaultString(source), StringUtils.defaultString(menuId), StringUtils.defaultString(eventType), StringUtils.defaultString(title), safeActionUriForLog(actionUri));
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                logger.info("[HOME][ACTION_TRACE] source={} menuId={} branch=http_webview action={}",
                        StringUtils.defaultString(source), StringUtils.defaultString(menuId), safeActionUriForLog(actionUri));
                BrowserUtils.openBelieveOaUrl(actionUri, title, eventType);
                return true;
            }

            if (!lower.startsWith("channel://")) {
                logger.warn("[HOME][ACTION_TRACE] source={} menuId={} result=unsupported action={}",
                        StringUtils.defaultString(source), StringUtils.defaultString(menuId), safeActionUriForLog(actionUri));
                return false;
            }

            String civetNo = actionUri.substring("channel://".length()).toLowerCase(Locale.ROOT);
            logger.info("[HOME][ACTION_TRACE] source={} menuId={} branch=channel civetNo={}",
                    StringUtils.defaultString(source), StringUtils.defaultString(menuId), civetNo);
            HomeChannelAccessService.LookupResult accessResult = channelLookup.apply(civetNo);
            // Returning true here keeps the caller from showing the unsupported dialog on top of
            // the toast.
            if (accessResult == null || !accessResult.canOpen()) {
                showChannelPermissionUnavailableToast();
                logger.warn("[HOME][ACTION_TRACE] source={} menuId={} result=channel_unavailable civetNo={} accessStatus={}",
                        StringUtils.defaultString(source), StringUtils.defaultString(menuId), civetNo, accessResult == null ? "null" : accessResult.status());
                return true;
            }
            Channelnfor channel = accessResult.channel();
            String dialogHomeUrl = StringUtils.trimToEmpty(channel.getDialogHomeUrl());
            // When the channel's dialog home URL is not to be opened, the channel's chat room
            // opens in the right pane instead.
            if (!ChannelNavigationPolicy.shouldOpenDialogHomeUrl(dialogHomeUrl)) {
                // The room id is "public_" plus the channel id, then "@" and the chat domain:
                // "abc" gives "public_abc@" followed by the domain.
                String channelId = "public_" + civetNo + "@" + ChatBelieve.getOpenFireDomain();
                // Chat title preference: fallbackTitle, then title, then the channel's own name.
                String chatTitle = StringUtils.defaultIfBlank(fallbackTitle, StringUtils.defaultIfBlank(title, channel.getName()));
                ChatBelieve.openChatRoom(channelId, chatTitle, false, rightPane);
                return true;
            }

            logger.info("[HOME][ACTION_TRACE] source={} menuId={} branch=channel_dialog civetNo={} dialogHomeUrl={}",
                    StringUtils.defaultString(source), StringUtils.defaultString(menuId), civetNo, safeActionUriForLog(dialogHomeUrl));
            // Otherwise the dialog home URL is handed to BrowserUtils.openOaOrSso with the title
            // and event type.
            BrowserUtils.openOaOrSso(dialogHomeUrl, title, eventType);
            return true;
        } catch (Exception ex) {
            logger.warn("[HOME][ACTION_TRACE] source={} menuId={} result=exception action={} error={}",
                    StringUtils.defaultString(source), StringUtils.defaultString(menuId), safeActionUriForLog(actionUri), ex.toString(), ex);
            return false;
        } catch (LinkageError err) {
            logger.error("[HOME][ACTION_TRACE] source={} menuId={} result=linkage_error action={} error={}",
                    StringUtils.defaultString(source), StringUtils.defaultString(menuId), safeActionUriForLog(actionUri), err.toString(), err);
            return false;
        }
    }

    private static boolean isUnsupportedHomeAttendancePunch(String menuId) {
        // Trimmed, case-insensitive match on the menu id.
        return "attendance_punch".equalsIgnoreCase(StringUtils.trimToEmpty(menuId));
    }

    /**
     * H5 -> JS -> JCEF 路径的 HOLLY OA URL 解析。
     * 支持纯 URL JSON 与 {@code url/webUrl/...} 包裹 JSON。
     */
    private void openOaUrlFromBridgeData(Object data, String methodName) {
        // Called from the bridge methods the page's JavaScript invokes. A blank result is logged
        // with the first 160 characters of the data, and nothing opens.
        String url = resolveUrlFromBridgeData(data);
        if (StringUtils.isBlank(url)) {
            logger.warn("[HOME_H5_JS] method={} result=skip reason=blank_url data={}",
                    methodName, StringUtils.abbreviate(StringUtils.defaultString(String.valueOf(data)), 160));
            return;
        }
        // Deferred with Platform.runLater, so the open runs on the FX thread whichever thread the
        // bridge call arrives on.
        Platform.runLater(() -> BrowserUtils.openBelieveOaUrlEmbeddedInMainPane(url, "Holly", EVENT_TYPE_OA_INFO));
        logger.info("[HOME_H5_JS] method={} action=open_webview_embedded_jcef_right_pane url={}",
                methodName, safeActionUriForLog(url));
    }

    private String resolveUrlFromBridgeData(Object data) {
        // Accepts, in order: a bare http(s) string, a JSON string holding one, or a JSON object
        // whose url, webUrl, link or message field holds one. Blank input, the literals "null" and
        // "undefined", and anything unparseable give "".
        String raw = StringUtils.trimToEmpty(data == null ? "" : String.valueOf(data));
        if (StringUtils.isBlank(raw) || "null".equalsIgnoreCase(raw) || "undefined".equalsIgnoreCase(raw)) {
            return "";
        }
        if (isHttpUrl(raw)) {
            return raw;
        }
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            if (parsed == null || parsed.isJsonNull()) {
                return "";
            }
            // A JSON string primitive is unwrapped, so a quoted address is accepted.
            if (parsed.isJsonPrimitive()) {
                String value = parsed.getAsString();
                return isHttpUrl(value) ? value : "";
            }
            if (!parsed.isJsonObject()) {
                return "";
            }
            JsonObject object = parsed.getAsJsonObject();
            // Only the first non-blank of these four keys is checked; if it is not http(s), the
            // result is "" even when a later key holds a valid address.
            String value = firstJsonStringValue(object, "url", "webUrl", "link", "message");
            return isHttpUrl(value) ? value : "";
        } catch (RuntimeException ignore) {
            return "";
        }
    }

    private boolean isHttpUrl(String url) {
        return isHttpUrlValue(url);
    }

    private static boolean isHttpUrlValue(String url) {
        // A prefix check only, after trimming and lowercasing; the rest of the address is not
        // validated.
        String value = StringUtils.trimToEmpty(url).toLowerCase(Locale.ROOT);
        return value.startsWith("http://") || value.startsWith("https://");
    }

    private static String safeActionUriForLog(String rawValue) {
        // Logs scheme, host and path, with "?..." and "#..." standing for any query and fragment,
        // capped at 220 characters. When the value does not parse as a URI with both scheme and
        // host, everything from the first '?' is replaced by "?...".
        String value = StringUtils.trimToEmpty(rawValue);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        try {
            URI uri = URI.create(value);
            String scheme = StringUtils.defaultString(uri.getScheme());
            String host = StringUtils.defaultString(uri.getHost());
            String path = StringUtils.defaultString(uri.getRawPath());
            String queryMarker = StringUtils.isBlank(uri.getRawQuery()) ? "" : "?...";
            String fragmentMarker = StringUtils.isBlank(uri.getRawFragment()) ? "" : "#...";
            if (StringUtils.isNotBlank(scheme) && StringUtils.isNotBlank(host)) {
                return StringUtils.abbreviate(scheme + "://" + host + path + queryMarker + fragmentMarker, 220);
            }
        } catch (Exception ignore) {
            // fallback below
        }
        int queryIndex = value.indexOf('?');
        String sanitized = queryIndex >= 0 ? value.substring(0, queryIndex) + "?..." : value;
        return StringUtils.abbreviate(sanitized, 220);
    }

    private void showDesktopUnsupportedDialog() {
        // The dialog is styled dark only for style mode "dark" ignoring case.
        UnsupportedFeatureDialog.show("dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode()));
    }

    private void showChannelPermissionUnavailableToast() {
        // The key is translated by whichever sink was injected; the default one shows a toast.
        i18nNotification.accept("home.channelPermissionUnavailable");
    }

    // 功能ICON（帶圖片加載）
    private VBox createIcon(HomeFunction homeFunction, String flag) {
        // Builds a tile: a 55 by 43 icon holder with optional AI and NEW/HOT badges, above a
        // one-line label. The icon image is fetched on its own tracked thread and set only while
        // the page generation is active.
        VBox box = new VBox(3);
        box.setStyle("-fx-alignment: center; -fx-padding: 6 0 4 0;");
        // 視覺上本行內的 VBox 均等分配橫向空間
        box.setMaxWidth(Double.MAX_VALUE);
        box.setFillWidth(true);

        // 功能名稱
        Label label = new Label(homeFunction.getDefaultName());
        label.getStyleClass().add("home-icon-label");
        // 解除 Label 對容器寬度的約束以正常截斷顯示
        label.setPrefWidth(0);
        // Preferred width 0, with the maximum bound to the box width minus 4, keeps long names
        // from widening the grid; they end in an ellipsis with a tooltip instead.
        label.maxWidthProperty().bind(box.widthProperty().subtract(4));
        label.setAlignment(Pos.CENTER);
        // 超出彈性寬度時，結尾用省略號。
        label.setTextOverrun(OverrunStyle.ELLIPSIS);
        label.setWrapText(false);
        TruncatedTextTooltipUtil.install(label);

        // 圖標 -43*43
        ImageView iv = new ImageView();
        iv.setFitWidth(HOME_ICON_IMAGE_SIZE);
        iv.setFitHeight(HOME_ICON_IMAGE_SIZE);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);

        // 构建居中图标容器
        StackPane iconStack = new StackPane(iv);
        iconStack.getStyleClass().add("home-icon-image-stack");
        iconStack.setPrefSize(55,43);
        iconStack.setMinSize(55,43);
        iconStack.setMaxSize(55,43);
        iconStack.setAlignment(Pos.CENTER);

        // The AI badge appears when the function says so or when its API domain is in the loaded
        // domain list.
        if (isHomeFunctionAiSupported(homeFunction, channelAiApiDomains)) {
            iconStack.getChildren().add(createHomeAiBadge());
        }

        // The state badge is evaluated against the current time when the tile is built, and it
        // stays while the tile is on screen even after the expiry passes.
        HomeFunctionBadge stateBadge = resolveHomeFunctionBadge(homeFunction, Instant.now());
        if (stateBadge != HomeFunctionBadge.NONE) {
            Node stateBadgeNode = createHomeFunctionStateBadge(stateBadge, flag);
            // Negative top and right margins push the badge past the icon's upper-right corner.
            StackPane.setMargin(stateBadgeNode, new Insets(-6.0, -12.0, 0.0, 0.0));
            iconStack.getChildren().add(stateBadgeNode);
        }

        box.getChildren().addAll(iconStack, label);

        // 異步加載圖標
        long lifecycleToken = pageLifecycle.generation();
        startPageBackgroundThread("Home-Function-Icon", () -> {
            try {
                // 根據主題選擇對應的圖片 URL
                Image image;
                // Light mode, or a function without a dark image, uses the normal image URL. The
                // cache key includes the mode, so function "f1" gets separate entries "f1_light"
                // and "f1_dark".
                if ("_light".equals(flag) ||  StringUtils.isEmpty(homeFunction.getDarkImgUrl())) {
                    image = BelieveManager.getSessionManager().getCacheImageIcon(
                            homeFunction.getId() + flag,
                            homeFunction.getImgURL());
                } else {
                    image = BelieveManager.getSessionManager().getCacheImageIcon(
                            homeFunction.getId() + flag,
                            homeFunction.getDarkImgUrl());
                }

                if (image != null) {
                    Platform.runLater(() -> {
                        if (!pageLifecycle.isActiveToken(lifecycleToken)) {
                            return;
                        }
                        // 使用高质量圆角处理
                        WritableImage rounded = ImageFromUrl.createHighQualityRoundedImage(image, HOME_ICON_IMAGE_SIZE, 14);
                        iv.setImage(rounded);
                    });
                }
            } catch (Exception e) {
                // Load failures are logged, and the tile stays without an image.
                LogSanitizer.logException(e);
            }
        });

        return box;
    }

    /**
     * 首页功能图右下角 AI 角标。
     */
    private Node createHomeAiBadge() {
        // Mouse-transparent so clicks go through to the tile's wrapper.
        Label badge = new Label("AI+");
        badge.getStyleClass().add("home-ai-badge");
        StackPane.setAlignment(badge, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(badge, new Insets(0, 0, 0, 0));
        badge.setMouseTransparent(true);
        return badge;
    }

    private Node createHomeFunctionStateBadge(HomeFunctionBadge stateBadge, String flag) {
        // A missing asset for the chosen mode logs a warning and returns an empty pane, so the
        // tile still renders.
        URL resource = getClass().getResource(stateBadge.resourcePath(flag));
        if (resource == null) {
            logger.warn("[HOME_OA_BADGE] missing asset state={} mode={}", stateBadge, flag);
            return new Pane();
        }

        ImageView badge = new ImageView(new Image(resource.toExternalForm()));
        // The artwork is 10 pixels for NEW and 18 for HOT, centred in an 18 by 18 frame anchored
        // top right.
        double artworkSize = stateBadge.artworkSize();
        badge.setFitWidth(artworkSize);
        badge.setFitHeight(artworkSize);
        badge.setPreserveRatio(true);
        badge.setMouseTransparent(true);

        StackPane badgeFrame = new StackPane(badge);
        badgeFrame.setPrefSize(18.0, 18.0);
        badgeFrame.setMinSize(18.0, 18.0);
        badgeFrame.setMaxSize(18.0, 18.0);
        badgeFrame.setMouseTransparent(true);
        StackPane.setAlignment(badgeFrame, Pos.TOP_RIGHT);
        return badgeFrame;
    }

    static HomeFunctionBadge resolveHomeFunctionBadge(HomeFunction homeFunction, Instant now) {
        // A badge needs three things: a label of 1 or 2, an expiry that parses, and now before
        // that expiry. A HOT label expiring tomorrow gives HOT; the same label with a blank or
        // unreadable expiry, or one already passed, gives NONE.
        if (homeFunction == null || now == null) {
            return HomeFunctionBadge.NONE;
        }

        HomeFunctionBadge stateBadge = HomeFunctionBadge.fromLabel(homeFunction.getLabel());
        if (stateBadge == HomeFunctionBadge.NONE) {
            return HomeFunctionBadge.NONE;
        }

        Instant expiresAt = parseHomeFunctionBadgeExpiry(homeFunction.getExpireDate());
        return expiresAt != null && now.isBefore(expiresAt)
                ? stateBadge
                : HomeFunctionBadge.NONE;
    }

    /** 按 id 查找菜单通道信息 */
    @FunctionalInterface
    interface ChannelLookup {
        /**
         * Allowed to throw, so resolveHomeFunctionChannelApiDomain can catch a failure for one
         * candidate and move on to the next.
         */
        Channelnfor find(String civetNo) throws Exception;
    }

    private static Instant parseHomeFunctionBadgeExpiry(String value) {
        // Blank input gives null, which resolveHomeFunctionBadge treats as no badge.
        String normalized = StringUtils.trimToEmpty(value);
        if(normalized.isEmpty()) {
            return null;
        }

        try {
            // Tried first as an ISO instant, then as an ISO date-time with offset, then as local
            // time in each fixed pattern; the first success wins, and null means no format
            // matched.
            return Instant.parse(normalized);
        } catch (DateTimeParseException ignored) {
            // 继续尝试带偏移量或无偏移量的格式。
        }
        try {
            return OffsetDateTime.parse(normalized).toInstant();
        } catch (DateTimeParseException ignored) {
            // 继续尝试本地无时区格式。
        }
        for(DateTimeFormatter formatter : HOME_FUNCTION_BADGE_EXPIRY_FORMATS) {
            try {
                return LocalDateTime.parse(normalized, formatter)
                        .atZone(ZoneId.systemDefault())
                        .toInstant();
            } catch (DateTimeParseException ignored) {
                // 继续尝试下一个固定格式。
            }
        }
        return null;
    }

    public void loadSectionsFromApi() {
        // Clears the model and the rendered sections before the API call, so a null response
        // leaves the page empty rather than showing the previous modules. All calls in this method
        // run on the calling thread.
        homeModuleList.clear();
        dynamicContent.getChildren().clear();
        // 调用接口获取首页模块
        JsonArray jsonArray = BelieveAPI.getModules(BelieveManager.getSessionManager().getUsername());
        if(jsonArray == null) {
            return;
        }

        // Loaded before any function is built, because buildHomeFunction consults it.
        channelAiApiDomains = BelieveAPI.getChannelAiApiDomains();

        // 读取模块
        for(JsonElement jsonElement : jsonArray) {
            HomeModule homeModule = new HomeModule();
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            String moduleId = JsonUtils.getString(jsonObject, "moduleId");
            homeModule.setModuleId(moduleId);
            String titleId = JsonUtils.getString(jsonObject, "titleId");
            homeModule.setTitleId(titleId);
            // getTitle translates the title id; an empty translation falls back to the module's
            // default title from the JSON.
            String title = BelieveManager.getSessionManager().getTitle(titleId);
            if(!StringUtils.isEmpty(title)) {
                homeModule.setDefaultTitle(title);
            } else {
                homeModule.setDefaultTitle(JsonUtils.getString(jsonObject, "defaultTitle"));
            }
            homeModule.setRows(JsonUtils.getInt(jsonObject, "rows"));
            homeModule.setStatus(JsonUtils.getInt(jsonObject, "status"));
            // Metadata is merged twice: first from the module JSON, then from the separate
            // metadata call, whose non-blank values win.
            populateHomeModuleMetadata(homeModule, jsonObject);

            // 读取模块内的功能
            JsonArray jsonFunction  = BelieveAPI.getfunction(moduleId);
            populateHomeModuleMetadata(homeModule, BelieveAPI.getHomeFunctionMetadata(moduleId));
            boolean tyEventsH5Module = TY_EVENTS_H5_MODULE_ID.equals(moduleId);
            // The H5 module is dropped when neither source supplied H5 entries, and any other
            // module is dropped when it has no functions.
            if(tyEventsH5Module && homeModule.getH5List().isEmpty()) {
                continue;
            }
            if((jsonFunction == null || jsonFunction.isEmpty()) && !tyEventsH5Module) {
                continue;
            }

            if(!tyEventsH5Module && jsonFunction != null) {
                // 给模块填充功能
                for(JsonElement jsonFunElement : jsonFunction) {
                    // Non-object entries are skipped.
                    if(jsonFunElement == null || !jsonFunElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject jsonFunObject = jsonFunElement.getAsJsonObject();
                    HomeFunction homeFunction = buildHomeFunction(jsonFunObject);
                    homeModule.addFunc(homeFunction);
                }
            }
            homeModuleList.add(homeModule);
        }

        // 给容器添加content元素
        for(HomeModule homeModule : homeModuleList) {
            // Sections are added in homeModuleList order, which refreshRenderedModule depends on.
            Region section = createSection(homeModule);
            dynamicContent.getChildren().add(section);
        }
        resetHomeScrollToTop("sectionsLoaded");
    }

    private void populateHomeModuleMetadata(HomeModule homeModule, JsonObject jsonObject) {
        // Null arguments leave the module as it is.
        if(homeModule == null || jsonObject == null) {
            return;
        }
        // The label is written whenever the key is present, unlike the text fields below, which
        // are written only when non-blank.
        if(jsonObject.has("label")) {
            homeModule.setLabel(JsonUtils.getInt(jsonObject, "label"));
        }

        // Each field is the first non-blank of several spellings; homeURL, homepageurl and homeUrl
        // are tried in that order.
        String homeUrl = firstJsonString(jsonObject, "homeURL", "homepageurl", "homeUrl");
        if(StringUtils.isNotBlank(homeUrl)) {
            homeModule.setHomeURL(homeUrl);
        }
        String homeTitleId = firstJsonString(jsonObject, "hometitleId", "homeTitleId");
        if(StringUtils.isNotBlank(homeTitleId)) {
            homeModule.setHomeTitleId(homeTitleId);
        }
        // Home title: the id, new or already stored, is translated with getTitle. A blank
        // translation falls back to the raw title from the JSON, and nothing is written when both
        // are blank.
        String homeTitle = resolveLocalizedHomeText(StringUtils.defaultIfBlank(homeTitleId, homeModule.getHomeTitleId()),
                firstJsonString(jsonObject, "hometitle", "homeTitle"));
        if(StringUtils.isNotBlank(homeTitle)) {
            homeModule.setHomeTitle(homeTitle);
        }

        // "name" is the last alias tried for the area title id.
        String areaTitleId = firstJsonString(jsonObject, "areatitleId", "areaTitleId", "name");
        if(StringUtils.isNotBlank(areaTitleId)) {
            homeModule.setAreaTitleId(areaTitleId);
        }
        String areaTitle = resolveLocalizedHomeText(StringUtils.defaultIfBlank(areaTitleId, homeModule.getAreaTitleId()),
                firstJsonString(jsonObject, "areatitle", "areaTitle", "defaultName"));
        if(StringUtils.isNotBlank(areaTitle)) {
            homeModule.setAreaTitle(areaTitle);
        }
        String areaUrl = firstJsonString(jsonObject, "areaURL", "selectFactoryURL", "areaUrl");
        if(StringUtils.isNotBlank(areaUrl)) {
            homeModule.setAreaURL(areaUrl);
        }

        String imgUrl = firstJsonString(jsonObject, "imgURL", "imgUrl");
        if(StringUtils.isNotBlank(imgUrl)) {
            homeModule.setImgURL(imgUrl);
        }
        String darkImgUrl = firstJsonString(jsonObject, "darkImgUrl");
        if(StringUtils.isNotBlank(darkImgUrl)) {
            homeModule.setDarkImgUrl(darkImgUrl);
        }
        String backgroundImgUrl = firstJsonString(jsonObject, "backgroundImgURL", "backgroundImgUrl");
        if(StringUtils.isNotBlank(backgroundImgUrl)) {
            homeModule.setBackgroundImgURL(backgroundImgUrl);
        }
        String darkBackgroundImgUrl = firstJsonString(jsonObject, "darkBackgroundImgUrl");
        if(StringUtils.isNotBlank(darkBackgroundImgUrl)) {
            homeModule.setDarkBackgroundImgUrl(darkBackgroundImgUrl);
        }
        List<HomeH5Info> h5Infos = parseHomeH5Infos(jsonObject);
        if(!h5Infos.isEmpty()) {
            // The H5 list is replaced only when the new JSON has at least one valid entry; an
            // empty or missing h5 array keeps the current list.
            homeModule.getH5List().clear();
            homeModule.getH5List().addAll(h5Infos);
        }
    }

    private String resolveLocalizedHomeText(String titleId, String fallback) {
        // Translates the trimmed id; a blank translation falls back to the given text, or to ""
        // for null.
        String localized = BelieveManager.getSessionManager().getTitle(StringUtils.trimToEmpty(titleId));
        return StringUtils.defaultIfBlank(localized, StringUtils.defaultString(fallback));
    }

    private String firstJsonString(JsonObject jsonObject, String... keys) {
        // Returns the first non-blank value among the keys, in order, or "". Unlike
        // firstJsonStringValue it does not catch exceptions from getAsString, so a key holding an
        // object passes the exception to the caller.
        if(jsonObject == null || keys == null) {
            return "";
        }
        for(String key : keys) {
            if(StringUtils.isBlank(key)) {
                continue;
            }
            if(!jsonObject.has(key) || jsonObject.get(key).isJsonNull()) {
                continue;
            }
            String value = jsonObject.get(key).getAsString();
            if(StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    static boolean isHomeFunctionAiSupported(HomeFunction homeFunction, JsonArray supportedDomains) {
        if(homeFunction == null) {
            return false;
        }
        // A server flag decides alone; otherwise the function's API domain is matched against the
        // domain list.
        if(homeFunction.isSupportedAI()) {
            return true;
        }
        return isChannelAiDomainSupported(homeFunction.getApiDomain(), supportedDomains);
    }

    static boolean isChannelAiDomainSupported(String apiDomain, JsonArray supportedDomains) {
        // The match trims both sides and ignores case. A blank domain or a null list gives false,
        // and non-string entries are skipped.
        String normalizedApiDomain = StringUtils.trimToEmpty(apiDomain);
        if(StringUtils.isBlank(normalizedApiDomain) || supportedDomains == null) {
            return false;
        }
        for(JsonElement element : supportedDomains) {
            if(element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
                continue;
            }
            try {
                if(normalizedApiDomain.equalsIgnoreCase(StringUtils.trimToEmpty(element.getAsString()))) {
                    return true;
                }
            } catch(RuntimeException ignored) {
                // Skip entries that cannot be read as strings.
            }
        }
        return false;
    }

    static List<HomeH5Info> parseHomeH5Infos(JsonObject jsonObject) {
        // An absent, null or non-array "h5" value yields an empty list.
        List<HomeH5Info> infos = new ArrayList<>();
        JsonArray h5Array = jsonArrayValue(jsonObject, "h5");
        if(h5Array == null) {
            return infos;
        }
        for(JsonElement element : h5Array) {
            if(element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject h5Object = element.getAsJsonObject();
            String url = firstJsonStringValue(h5Object, HOME_H5_URL_KEYS);
            if(!isHttpUrlValue(url)) {
                continue;
            }
            HomeH5Info info = new HomeH5Info();
            info.setUrl(url);
            // Height is kept as a string and parsed later by parseHomeH5Height.
            info.setHeight(firstJsonStringValue(h5Object, "height"));
            infos.add(info);
        }
        return infos;
    }

    static double parseHomeH5Height(String height) {
        // Only plain integers are accepted: "120" gives 120.0, while "120.5", "120px" or a blank
        // value give the default 100.
        String normalized = StringUtils.trimToEmpty(height);
        if(StringUtils.isBlank(normalized)) {
            return TY_EVENTS_H5_DEFAULT_HEIGHT;
        }
        try {
            return Integer.parseInt(normalized);
        } catch(NumberFormatException ex) {
            return TY_EVENTS_H5_DEFAULT_HEIGHT;
        }
    }

    static void configureHomeH5EmbeddedWidth(Region container, Node embeddedView) {
        // Zero minimum and preferred widths with an unbounded maximum let the parent decide the
        // width, so the web content's own width cannot widen the section.
        if(container != null) {
            container.setMinWidth(0);
            container.setPrefWidth(0);
            container.setMaxWidth(Double.MAX_VALUE);
        }
        // WebView is not a Region, so it has its own branch. Width bindings are removed first in
        // both branches, because a bound property cannot be set.
        if(embeddedView instanceof Region region) {
            region.minWidthProperty().unbind();
            region.prefWidthProperty().unbind();
            region.maxWidthProperty().unbind();
            region.setMinWidth(0);
            region.setPrefWidth(0);
            region.setMaxWidth(Double.MAX_VALUE);
        } else if(embeddedView instanceof WebView webView) {
            webView.minWidthProperty().unbind();
            webView.prefWidthProperty().unbind();
            webView.maxWidthProperty().unbind();
            webView.setMinWidth(0);
            webView.setPrefWidth(0);
            webView.setMaxWidth(Double.MAX_VALUE);
        }
    }

    private static JsonArray jsonArrayValue(JsonObject jsonObject, String key) {
        // Returns null for a null object, a blank key, a missing or JSON-null value, and any value
        // that is not an array.
        if(jsonObject == null || StringUtils.isBlank(key)) {
            return null;
        }
        if(!jsonObject.has(key) || jsonObject.get(key).isJsonNull()) {
            return null;
        }
        JsonElement element = jsonObject.get(key);
        return element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String firstJsonStringValue(JsonObject jsonObject, String... keys) {
        // Static twin of firstJsonString that skips, rather than throws on, values getAsString
        // cannot read.
        if(jsonObject == null || keys == null) {
            return "";
        }
        for(String key : keys) {
            if(StringUtils.isBlank(key)) {
                continue;
            }
            if(!jsonObject.has(key) || jsonObject.get(key).isJsonNull()) {
                continue;
            }
            try {
                String value = jsonObject.get(key).getAsString();
                if(StringUtils.isNotBlank(value)) {
                    return value;
                }
            } catch(RuntimeException ignored) {
                // Values that cannot be read as strings are skipped; the next key is tried.
            }
        }
        return "";
    }

    private static boolean firstJsonBoolean(JsonObject jsonObject,
                                            String... keys) {
        // The first key holding a primitive decides the result. "1", "true" and "yes" give true,
        // and "0", "false" and "no" give false, with case ignored on the words. Any other
        // primitive goes through getAsBoolean, where a string counts as true only if it reads
        // "true". Missing, null and non-primitive keys move on to the next key, and false comes
        // back when no key decides.
        if(jsonObject == null || keys == null) {
            return false;
        }
        for(String key : keys) {
            if(StringUtils.isBlank(key) || !jsonObject.has(key)
                    || jsonObject.get(key).isJsonNull()) {
                continue;
            }
            try {
                JsonElement element = jsonObject.get(key);
                if(!element.isJsonPrimitive()) {
                    continue;
                }
                String raw = StringUtils.trimToEmpty(
                        element.getAsString());
                if("1".equals(raw)
                        || "true".equalsIgnoreCase(raw)
                        || "yes".equalsIgnoreCase(raw)) {
                    return true;
                }
                if("0".equals(raw)
                        || "false".equalsIgnoreCase(raw)
                        || "no".equalsIgnoreCase(raw)) {
                    return false;
                }
                return element.getAsBoolean();
            } catch(RuntimeException ignored) {
                // Try another compatibility key.
            }
        }
        return false;
    }

    private HomeFunction buildHomeFunction(JsonObject jsonFunObject) {
        // Default path, with remote channel lookup allowed.
        return buildHomeFunction(jsonFunObject, true);
    }

    private HomeFunction buildHomeFunction(JsonObject jsonFunObject,
                                           boolean allowRemoteLookup) {
        // Binds the lookups to the channel DAO for the local step and to BelieveAPI.isChannelChat
        // for the remote one.
        return buildHomeFunction(jsonFunObject, allowRemoteLookup,
                ChannelnfoDAO::findByCivetno,
                BelieveAPI::isChannelChat);
    }

    private HomeFunction buildHomeFunction(JsonObject jsonFunObject,
                                           boolean allowRemoteLookup,
                                           ChannelLookup localLookup,
                                           ChannelLookup remoteLookup) {
        HomeFunction homeFunction = new HomeFunction();
        // A null JSON object yields an empty function rather than null.
        if(jsonFunObject == null) {
            return homeFunction;
        }

        homeFunction.setId(JsonUtils.getString(jsonFunObject, "id"));
        // Display name preference: translation of the name id, then defaultName, then name, then
        // the id.
        String titleFunc = BelieveManager.getSessionManager().getTitle(JsonUtils.getString(jsonFunObject, "name"));
        homeFunction.setDefaultName(org.apache.commons.lang3.StringUtils.defaultIfBlank(titleFunc,
                org.apache.commons.lang3.StringUtils.firstNonBlank(JsonUtils.getString(jsonFunObject, "defaultName"), JsonUtils.getString(jsonFunObject, "name"), homeFunction.getId())));
        homeFunction.setImgURL(JsonUtils.getString(jsonFunObject, "imgURL"));
        homeFunction.setDarkImgUrl(JsonUtils.getString(jsonFunObject, "darkImgUrl"));
        homeFunction.setExpireDate(firstJsonString(jsonFunObject, "expireDate", "expire_date"));
        homeFunction.setActionURI(JsonUtils.getString(jsonFunObject, "actionURI"));
        homeFunction.setAPPType(JsonUtils.getString(jsonFunObject, "APPType"));
        // The API domain comes from the JSON under any of three spellings; only when all three are
        // blank is it looked up through the function's channel.
        String apiDomain = firstJsonString(jsonFunObject,
                "api_domain", "apiDomain", "api-domain");
        if(StringUtils.isBlank(apiDomain)) {
            apiDomain = resolveHomeFunctionChannelApiDomain(
                    homeFunction, allowRemoteLookup, localLookup,
                    remoteLookup);
        }
        homeFunction.setApiDomain(apiDomain);
        // AI support is the server flag under any of four keys, or the domain being in
        // channelAiApiDomains; isHomeFunctionAiSupported repeats the domain check later against
        // the same list.
        boolean serverSupportedAI = firstJsonBoolean(jsonFunObject,
                "isSupportedAI", "supportedAI", "isSupportAI",
                "supportAI");
        homeFunction.setSupportedAI(serverSupportedAI
                || isChannelAiDomainSupported(apiDomain,
                channelAiApiDomains));
        homeFunction.setLabel(JsonUtils.getInt(jsonFunObject, "label"));
        return homeFunction;
    }

    static String resolveHomeFunctionChannelApiDomain(HomeFunction homeFunction) {
        // Default lookups: the DAO locally, then BelieveAPI remotely.
        return resolveHomeFunctionChannelApiDomain(homeFunction, true,
                ChannelnfoDAO::findByCivetno,
                BelieveAPI::isChannelChat);
    }

    static String resolveHomeFunctionChannelApiDomain(HomeFunction homeFunction,
                                                      boolean allowRemoteLookup,
                                                      ChannelLookup localLookup,
                                                      ChannelLookup remoteLookup) {
        // Candidates are tried in order. For each one, a local hit with a domain wins, then a
        // remote hit when remote lookups are allowed. A remote hit has its civetNo lowercased and
        // is written to the DAO before its domain is returned. A failure on one candidate is
        // logged at debug and the next is tried, and "" means no candidate had a domain.
        for(String civetNo : resolveHomeFunctionChannelCandidates(homeFunction)) {
            try {
                Channelnfor channel = localLookup.find(civetNo);
                if(channel != null && StringUtils.isNotBlank(channel.getApiDomain())) {
                    return channel.getApiDomain();
                }
                if(!allowRemoteLookup) {
                    continue;
                }

                Channelnfor freshChannel = remoteLookup.find(civetNo);
                if(freshChannel != null && StringUtils.isNotBlank(freshChannel.getApiDomain())) {
                    if(StringUtils.isNotBlank(freshChannel.getCivetNo())) {
                        freshChannel.setCivetNo(freshChannel.getCivetNo().toLowerCase(Locale.ROOT));
                    }
                    ChannelnfoDAO.upsert(freshChannel);
                    return freshChannel.getApiDomain();
                }
            } catch(Exception ex) {
                logger.debug("[CHANNEL_AI] channel apiDomain lookup failed civetNo={} error={}",
                        civetNo, ex.getClass().getSimpleName());
            }
        }
        return "";
    }

    static List<String> resolveHomeFunctionChannelCandidates(HomeFunction homeFunction) {
        List<String> candidates = new ArrayList<>();
        if(homeFunction == null) {
            return candidates;
        }

        addChannelActionUriCandidate(candidates, homeFunction.getActionURI());
        addPublicFunctionIdCandidate(candidates, homeFunction.getId());
        return candidates;
    }

    private static void addChannelActionUriCandidate(List<String> candidates, String rawValue) {
        String value = StringUtils.trimToEmpty(rawValue);
        if(StringUtils.isBlank(value)) {
            return;
        }
        String lowerValue = value.toLowerCase(Locale.ROOT);
        if(!lowerValue.startsWith("channel://")) {
            return;
        }
        addNormalizedChannelCandidate(candidates, value.substring("channel://".length()));
    }

    private static void addPublicFunctionIdCandidate(List<String> candidates, String rawValue) {
        String value = StringUtils.trimToEmpty(rawValue);
        // Only ids starting with "public_", in any case, contribute.
        if(StringUtils.isBlank(value) || !value.toLowerCase(Locale.ROOT).startsWith("public_")) {
            return;
        }
        addNormalizedChannelCandidate(candidates, value);
    }

    private static void addNormalizedChannelCandidate(List<String> candidates, String rawValue) {
        String value = StringUtils.strip(StringUtils.trimToEmpty(rawValue), "/ ");
        value = StringUtils.substringBefore(value, "@");
        value = StringUtils.substringBefore(value, "?");
        value = StringUtils.substringBefore(value, "#");
        if(StringUtils.isBlank(value)) {
            return;
        }
        String lowerValue = value.toLowerCase(Locale.ROOT);
        if(lowerValue.startsWith("public_")) {
            addUniqueChannelCandidate(candidates, value.substring("public_".length()));
        }
        addUniqueChannelCandidate(candidates, value);
    }

    private static void addUniqueChannelCandidate(List<String> candidates, String value) {
        // Lowercased before the duplicate check, so "ABC" and "abc" count once.
        String candidate = StringUtils.trimToEmpty(value).toLowerCase(Locale.ROOT);
        if(StringUtils.isNotBlank(candidate) && !candidates.contains(candidate)) {
            candidates.add(candidate);
        }
    }

    public void fetchBannerData() {
        logger.info("[HOME_OA_FLOW] stage=banner.fetch.start existingCount={} thread={}",
                homeBanners.size(), Thread.currentThread().getName());
        // Without session, user, server environment and SSO token, nothing is fetched and the
        // current banners remain.
        if(!isHomeApiReady()) {
            logger.warn("[HOME_OA_FLOW] stage=banner.fetch.skip reason=api_not_ready existingCount={}",
                    homeBanners.size());
            return;
        }
        JsonArray bannerArray = BelieveAPI.getLstHomeBanner(BelieveManager.getSessionManager().getUsername());
        logger.info("[HOME_OA_FLOW] stage=banner.fetch.api_result count={} thread={}",
                jsonArraySize(bannerArray), Thread.currentThread().getName());
        if(bannerArray == null) {
            logger.warn("[HOME_OA_FLOW] stage=banner.fetch.stop reason=null_api_result");
            return;
        }
        // Only the model is replaced here; showBannerUI draws it.
        replaceBannerData(bannerArray, "api");
    }

	private void replaceBannerData(JsonArray bannerArray, String sourceTag) {
		List<HomeBanner> preparedBanners = new ArrayList<>();

		for (JsonElement jsonElement : bannerArray) {
			// Reaction values are reset for each banner, so one banner's counts do not carry into
			// the next.
			boolean isSmileClicked = false;
			boolean isClapClicked = false;
			int iSmile = 0;
			int iClap = 0;
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			String id = JsonUtils.getString(jsonObject, "id");
			String imgURL = JsonUtils.getString(jsonObject, "imgURL");
			String actionURI = JsonUtils.getString(jsonObject, "actionURI");
			String title = JsonUtils.getString(jsonObject, "title");
			String name = JsonUtils.getString(jsonObject, "name");
			JsonArray jsonArrayIcons = jsonObject.getAsJsonArray("icons");
			for (JsonElement iConsElement : jsonArrayIcons) {
				JsonObject iConsObject = iConsElement.getAsJsonObject();
				String type = JsonUtils.getString(iConsObject, "type");
				int totalCount = JsonUtils.getInt(iConsObject, "totalCount");
				boolean isClicked = JsonUtils.getBoolean(iConsObject, "isClicked");
				if ("smile".equals(type)) {
					isSmileClicked = isClicked;
					iSmile = totalCount;
				} else if ("handclap".equals(type)) {
					isClapClicked = isClicked;
					iClap = totalCount;
				}
			}
			preparedBanners.add(
					new HomeBanner(id, imgURL, actionURI, title, name, isSmileClicked, isClapClicked, iSmile, iClap));
			logger.info(
					"[HOME_OA_FLOW] stage=banner.fetch.item id={} imgPresent={} action={} iconsCount={} accumulated={}",
					StringUtils.defaultString(id), StringUtils.isNotBlank(imgURL), safeActionUriForLog(actionURI),
					jsonArraySize(jsonArrayIcons), preparedBanners.size());
		}

		// Assigned once, after the whole list is built, so a reader on another thread sees either
		// the old list or the complete new one. The objects are new, so reaction state saved for
		// the previous objects is not reused.
		homeBanners = preparedBanners;
		logger.info("[HOME_OA_FLOW] stage=banner.fetch.done finalCount={} thread={}", homeBanners.size(),
				Thread.currentThread().getName());
		logger.info("[HOME_OA_FLOW] stage=banner.prepare.done source={} count={}", StringUtils.defaultString(sourceTag),
				homeBanners.size());
	}

	public void showBannerUI() {
		logger.info(
				"[HOME_OA_FLOW] stage=banner.ui.start bannerCount={} headlinePresent={} headlineChildren={} thread={}",
				homeBanners.size(), headlineContainer != null,
				headlineContainer == null ? -1 : headlineContainer.getChildren().size(),
				Thread.currentThread().getName());
		// Touches nodes, so it has to run on the FX thread. It replaces whatever panes were
		// showing, a slide pair included, with the first banner.
		headlineContainer.getChildren().clear();
		if (!homeBanners.isEmpty()) {
			headlineContainer.getChildren().add(createHeadlinePane(homeBanners.get(0), 0));
			logger.info("[HOME_OA_FLOW] stage=banner.ui.added firstId={} headlineChildren={}",
					homeBanners.get(0).getId(),
					headlineContainer == null ? -1 : headlineContainer.getChildren().size());
		} else {
			logger.warn("[HOME_OA_FLOW] stage=banner.ui.empty result=no_banner");
		}
	}

	public void fetchSectionsData() {
		logger.info("[HOME_OA_FLOW] stage=sections.fetch.start existingModuleCount={} thread={}", homeModuleList.size(),
				Thread.currentThread().getName());
		if (!isHomeApiReady()) {
			logger.warn("[HOME_OA_FLOW] stage=sections.fetch.skip reason=api_not_ready existingModuleCount={}",
					homeModuleList.size());
			return;
		}

		// Passes the same readiness check as banners; a null module list leaves homeModuleList
		// unchanged.
		JsonArray jsonArray = BelieveAPI.getModules(BelieveManager.getSessionManager().getUsername());
		logger.info("[HOME_OA_FLOW] stage=sections.fetch.modules_result count={} thread={}", jsonArraySize(jsonArray),
				Thread.currentThread().getName());
		if (jsonArray == null) {
			logger.warn("[HOME_OA_FLOW] stage=sections.fetch.stop reason=null_modules");
			return;
		}
		// The AI domain list is loaded before functions are built, because buildHomeFunction reads
		// it; the true argument distinguishes this call from the no-argument call in
		// loadSectionsFromApi.
		channelAiApiDomains = BelieveAPI.getChannelAiApiDomains(true);
		// Remote metadata merging and remote channel lookups are both on for API data.
		replaceSectionData(jsonArray, BelieveAPI::getfunction, true, "api");
	}

	public void loadCachedBannerSnapshot(HomeOaCacheDAO.HomeOaSnapshot snapshot) {
		// A snapshot without banner data leaves everything as it is.
		if (snapshot == null || !snapshot.hasBannerData()) {
			return;
		}
		SessionManager session = BelieveManager.getSessionManager();
		if (session != null) {
			// The cached banners are also pushed into the session before the model is rebuilt.
			session.setHomeBanner(snapshot.banners());
		}
		replaceBannerData(snapshot.banners(), "db");
		logger.info("[HOME_OA_FLOW] stage=cached_banner.prepared banners={} thread={}", homeBanners.size(),
				Thread.currentThread().getName());
	}

	public void loadCachedSectionsSnapshot(HomeOaCacheDAO.HomeOaSnapshot snapshot) {
		if (snapshot == null || !snapshot.hasSectionData()) {
			return;
		}
		// Takes the cached domain list here and passes false below, so functions are built without
		// remote channel lookups or metadata calls.
		channelAiApiDomains = BelieveAPI.getCachedChannelAiApiDomains();
		SessionManager session = BelieveManager.getSessionManager();
		if (session != null) {
			// The language family map is replaced only when the snapshot has one.
			if (snapshot.languageFamilies() != null && !snapshot.languageFamilies().isEmpty()) {
				session.setLanguageFamilyMap(snapshot.languageFamilies());
			}
			session.setHomeModule(snapshot.modules());
			for (JsonElement element : snapshot.modules()) {
				if (element != null && element.isJsonObject()) {
					String moduleId = JsonUtils.getString(element.getAsJsonObject(), "moduleId");
					if (StringUtils.isNotBlank(moduleId)) {
						// Each module's cached functions are stored in the session under its id.
						session.setHomeFunction(moduleId, snapshot.functionsFor(moduleId));
					}
				}
			}
		}
		replaceSectionData(snapshot.modules(), snapshot::functionsFor, false, "db");
		logger.info("[HOME_OA_FLOW] stage=cached_sections.prepared modules={} thread={}", homeModuleList.size(),
				Thread.currentThread().getName());
	}

	private void replaceSectionData(JsonArray jsonArray, Function<String, JsonArray> functionLoader,
			boolean mergeRemoteMetadata, String sourceTag) {
		// Builds the new module list aside and assigns it at the end. functionLoader supplies each
		// module's functions, and mergeRemoteMetadata also decides whether buildHomeFunction may
		// make remote channel lookups.
		List<HomeModule> preparedModules = new ArrayList<>();
		for (JsonElement jsonElement : jsonArray) {
			HomeModule homeModule = new HomeModule();
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			String moduleId = JsonUtils.getString(jsonObject, "moduleId");
			homeModule.setModuleId(moduleId);
			String titleId = JsonUtils.getString(jsonObject, "titleId");
			homeModule.setTitleId(titleId);
			String title = BelieveManager.getSessionManager().getTitle(titleId);
			if (!StringUtils.isEmpty(title)) {
				homeModule.setDefaultTitle(title);
			} else {
				homeModule.setDefaultTitle(JsonUtils.getString(jsonObject, "defaultTitle"));
			}
			homeModule.setRows(JsonUtils.getInt(jsonObject, "rows"));
			homeModule.setStatus(JsonUtils.getInt(jsonObject, "status"));
			populateHomeModuleMetadata(homeModule, jsonObject);
			logger.info(
					"[HOME_OA_FLOW] stage=sections.fetch.module.start moduleId={} titleId={} rows={} status={} homeUrlPresent={} areaUrlPresent={}",
					StringUtils.defaultString(moduleId), StringUtils.defaultString(titleId), homeModule.getRows(),
					homeModule.getStatus(), StringUtils.isNotBlank(homeModule.getHomeURL()),
					StringUtils.isNotBlank(homeModule.getAreaURL()));
			JsonArray jsonFunction = functionLoader.apply(moduleId);
			if (mergeRemoteMetadata) {
				// With remote merging on, the separate metadata call is applied over the fields
				// from the module JSON.
				populateHomeModuleMetadata(homeModule, BelieveAPI.getHomeFunctionMetadata(moduleId));
			}
			logger.info(
					"[HOME_OA_FLOW] stage=sections.fetch.functions_result moduleId={} count={} homeUrlPresent={} areaUrlPresent={}",
					StringUtils.defaultString(moduleId), jsonArraySize(jsonFunction),
					StringUtils.isNotBlank(homeModule.getHomeURL()), StringUtils.isNotBlank(homeModule.getAreaURL()));
			boolean tyEventsH5Module = TY_EVENTS_H5_MODULE_ID.equals(moduleId);
			// The H5 module is skipped when it has no valid H5 entries.
			if (tyEventsH5Module && homeModule.getH5List().isEmpty()) {
				logger.info("[HOME_H5] skip moduleId={} reason=empty_h5", moduleId);
				continue;
			}
			// A module is kept when it has at least one function or is the H5 module; others are
			// logged and dropped.
			if ((jsonFunction != null && !jsonFunction.isEmpty()) || tyEventsH5Module) {
				if (!tyEventsH5Module && jsonFunction != null) {
					for (JsonElement jsonFunElement : jsonFunction) {
						if (jsonFunElement != null && jsonFunElement.isJsonObject()) {
							HomeFunction homeFunction = buildHomeFunction(jsonFunElement.getAsJsonObject(),
									mergeRemoteMetadata);
							homeModule.addFunc(homeFunction);
							logger.info(
									"[HOME_OA_FLOW] stage=sections.fetch.function moduleId={} id={} namePresent={} action={} appType={}",
									StringUtils.defaultString(moduleId),
									StringUtils.defaultString(homeFunction.getId()),
									StringUtils.isNotBlank(homeFunction.getDefaultName()),
									safeActionUriForLog(homeFunction.getActionURI()),
									StringUtils.defaultString(homeFunction.getAPPType()));
						}
					}
				}
				preparedModules.add(homeModule);
				logger.info(
						"[HOME_OA_FLOW] stage=sections.fetch.module.done moduleId={} functionCount={} h5Count={} accumulatedModules={}",
						StringUtils.defaultString(moduleId), homeModule.getFunctionList().size(),
						homeModule.getH5List().size(), preparedModules.size());
			} else {
				logger.warn(
						"[HOME_OA_FLOW] stage=sections.fetch.module_skip moduleId={} reason=missing_or_empty_functions",
						StringUtils.defaultString(moduleId));
			}
		}
		// Assigned once at the end, so readers see the old list or the complete new one.
		homeModuleList = preparedModules;
		logger.info("[HOME_OA_FLOW] stage=sections.fetch.done moduleCount={} thread={}", homeModuleList.size(),
				Thread.currentThread().getName());
		logger.info("[HOME_OA_FLOW] stage=sections.prepare.done source={} moduleCount={}",
				StringUtils.defaultString(sourceTag), homeModuleList.size());
	}

	private boolean isHomeApiReady() {
		// All four have to be present: session, user name, server environment and SSO access
		// token.
		boolean sessionPresent = BelieveManager.getSessionManager() != null;
		boolean userPresent = sessionPresent && StringUtils.isNotBlank(BelieveManager.getSessionManager().getUsername());
		boolean envPresent = sessionPresent && StringUtils.isNotBlank(BelieveManager.getSessionManager().getServerEnv());
		boolean tokenPresent = sessionPresent
				&& StringUtils.isNotBlank(BelieveManager.getSessionManager().getSsoAccessToken());
		boolean ok = sessionPresent && userPresent && envPresent && tokenPresent;
		logger.info(
				"[HOME_OA_FLOW] stage=home_api_ready ok={} sessionPresent={} userPresent={} envPresent={} tokenPresent={} thread={}",
				ok, sessionPresent, userPresent, envPresent, tokenPresent, Thread.currentThread().getName());
		return ok;
	}

	public void showSectionsUI() {
		logger.info("[HOME_OA_FLOW] stage=sections.ui.start moduleCount={} dynamicPresent={} dynamicChildren={} thread={}",
				homeModuleList.size(), dynamicContent != null,
				dynamicContent == null ? -1 : dynamicContent.getChildren().size(),
				Thread.currentThread().getName());
		// The loading indicator is removed before the sections are drawn.
		hideLoading();
		dynamicContent.getChildren().clear();
		for (HomeModule homeModule : homeModuleList) {
			dynamicContent.getChildren().add(createSection(homeModule));
			logger.info("[HOME_OA_FLOW] stage=sections.ui.added moduleId={} functionCount={} dynamicChildren={}",
					homeModule == null ? "" : StringUtils.defaultString(homeModule.getModuleId()),
					homeModule == null ? -1 : homeModule.getFunctionList().size(),
					dynamicContent == null ? -1 : dynamicContent.getChildren().size());
		}
		logger.info("[HOME_OA_FLOW] stage=sections.ui.done dynamicChildren={} thread={}",
				dynamicContent == null ? -1 : dynamicContent.getChildren().size(),
				Thread.currentThread().getName());
		resetHomeScrollToTop("sectionsLoaded");
	}

	private int jsonArraySize(JsonArray array) {
		// -1 marks a null array in logs, distinct from an empty array's 0.
		return array == null ? -1 : array.size();
	}

	private void resetHomeScrollToTop(String reason) {
		if (homeScrollPane == null) {
			return;
		}
		// Captured now and checked when the deferred reset runs, so a reset requested before a
		// pause does nothing.
		final long lifecycleToken = pageLifecycle.generation();
		Platform.runLater(() -> {
			if (homeScrollPane == null || !pageLifecycle.isActiveToken(lifecycleToken)) {
				return;
			}
			// Runs on a later pulse, after layout has sized the new content, and sets the scroll
			// to its minimum, the top.
			homeScrollPane.setVvalue(homeScrollPane.getVmin());
			logger.info("[HOME_SCROLL] reset_to_top reason={} vvalue={}",
					StringUtils.defaultString(reason), homeScrollPane.getVvalue());
		});
	}

	public void showLoading() {
		// Works only when the scroll pane sits directly in a StackPane; otherwise nothing is
		// shown.
		if (!(homeScrollPane.getParent() instanceof StackPane)) return;

		// No indicator is added when the parent already holds a node with any of the three known
		// loading ids.
		StackPane parent = (StackPane) homeScrollPane.getParent();
		// 2. 检查是否已经存在加载动画，防止重复添加（通过 ID 判断）
		if (parent.getChildren().stream().anyMatch(
				node -> "loading-pane".equals(node.getId()) || "home-loading-progress-pane".equals(node.getId()))) {
			return;
		}
		// 3. 防止重复添加（通过 ID 判断）
		if (parent.getChildren().stream().anyMatch(node -> "home-loading-pane".equals(node.getId()))) {
			return;
		}
		// The id lets hideLoading remove exactly this node later.
		VBox loading = ProgressUtil.createLoadingIndicator();
		loading.setId("home-loading-pane");

		// 4. 添加到父级并居中
		parent.getChildren().add(loading);
	}

	public void hideLoading() {
		// Only nodes with the id "home-loading-pane" are removed, so indicators added under the
		// other ids stay.
		if (!(homeScrollPane.getParent() instanceof StackPane)) return;
		StackPane parent = (StackPane) homeScrollPane.getParent();
		// 5. 安全移除：只删除带有指定 ID 的节点
		parent.getChildren().removeIf(node -> "home-loading-pane".equals(node.getId()));
	}

	// Wheel scrolling on the home page moves HOME_SCROLL_SPEED_FACTOR times faster than the default.
	private void onHomeScroll(ScrollEvent event) {
		// The wheel delta becomes a fraction of the content height, is scaled, and is clamped to
		// the scroll range. Tiny deltas and empty content are left to the default handling.
		double contentHeight = homeScrollPane.getContent() == null ? 0D : homeScrollPane.getContent().getBoundsInLocal().getHeight();
		if (contentHeight <= 0D || Math.abs(event.getDeltaY()) < 0.1D) {
			return;
		}
		double nextValue = homeScrollPane.getVvalue() - event.getDeltaY() / contentHeight * HOME_SCROLL_SPEED_FACTOR;
		homeScrollPane.setVvalue(Math.max(homeScrollPane.getVmin(), Math.min(homeScrollPane.getVmax(), nextValue)));
		// Consumed so the ScrollPane does not also apply its default step.
		event.consume();
	}

	// The three stat values follow the order of the OA TitleInfo list.
	private void onTopInfoLoaded(Task<List<OaTitleInfo>> task, long lifecycleToken, WorkerStateEvent event) {
		// Results from an earlier generation are dropped.
		if (!pageLifecycle.isActiveToken(lifecycleToken)) {
			return;
		}
		List<OaTitleInfo> infos = task.getValue() == null ? List.of() : task.getValue();
		Text[] values = {recentlInfo, EarnedInfo, ConsumptionInfo};
		for (int i = 0; i < values.length; i++) {
			// Each value node takes the item at the same index, and missing items or blank values
			// show "0": with only two items, the consumption value shows "0".
			values[i].setText(i < infos.size() ? StringUtils.defaultIfBlank(infos.get(i).getValue(), "0") : "0");
		}
		applyTopStatsCardTheme();
		logger.info("[HOME_OA_FLOW] stage=top_info.done count={}", infos.size());
	}

	private void onTopInfoFailed(Task<List<OaTitleInfo>> task, long lifecycleToken, WorkerStateEvent event) {
		// The failure is logged even when it belongs to an earlier generation; only the node
		// updates are skipped then.
		logger.warn("[HOME_OA_FLOW] stage=top_info.failed", task.getException());
		if (!pageLifecycle.isActiveToken(lifecycleToken)) {
			return;
		}
		// "--" marks a failed load, distinct from "0" for an empty value.
		recentlInfo.setText("--");
		EarnedInfo.setText("--");
		ConsumptionInfo.setText("--");
		applyTopStatsCardTheme();
	}

	private void onSlideNextFinished(StackPane currentPane, int nextIndex) {
		// Clears the slide state, then removes the outgoing pane so the incoming one is the only
		// child left, and restarts the timer.
		activeSlideTransition = null;
		activeSlideCurrentPane = null;
		currentIndex = nextIndex;
		isAnimating = false;
		headlineContainer.getChildren().remove(currentPane);
		startSlideshow();
	}

	private void navigateToFunction(HomeFunction function, MouseEvent event) {
		// A null function does nothing and leaves the event unconsumed.
		if (function == null) {
			return;
		}
		String title = function.getDisplayTitle();
		// The display title is passed as both title and fallback title. A false result, meaning
		// unsupported or failed, shows the desktop-unsupported dialog.
		if (!handleActionUri(StringUtils.trimToEmpty(function.getActionURI()), title, title,
				resolveMenuEventType(function), "MenuClick", function.getId())) {
			showDesktopUnsupportedDialog();
		}
		// Consumed so parent panes do not also handle the click.
		event.consume();
	}

	// A click on the pinned snapshot opens the page it stands for again, with the same debounce.
	private void onTyEventsH5SnapshotClicked(ImageView snapshotView, Map<String, Long> openedRightPaneTargets,
	                                         int index, MouseEvent event) {
		// userData holds the target stored by showTyEventsH5Snapshot; an empty one opens nothing.
		String target = snapshotView.getUserData() == null ? "" : snapshotView.getUserData().toString();
		if (StringUtils.isNotBlank(target) && shouldOpenTyEventsH5RightPane(target, openedRightPaneTargets)) {
			logger.info("[HOME_H5] snapshot clicked moduleId={} index={} target={} action=right_pane",
					TY_EVENTS_H5_MODULE_ID, index, safeActionUriForLog(target));
			BrowserUtils.openBelieveOaUrlEmbeddedInMainPane(target, "Holly", EVENT_TYPE_OA_INFO);
		}
		event.consume();
	}

	private void onParkHomeHeaderClicked(HomeModule homeModule, MouseEvent event) {
		// The opened page's title is the home title, or else the module's default title.
		String titleText = StringUtils.defaultIfBlank(homeModule.getHomeTitle(), homeModule.getDefaultTitle());
		String homeUrl = StringUtils.trimToEmpty(homeModule.getHomeURL());
		// A blank URL shows the unsupported dialog without calling handleActionUri.
		if (StringUtils.isBlank(homeUrl)
				|| !handleActionUri(homeUrl, titleText, titleText, EVENT_TYPE_OA_INFO,
				"ParkHomeClick", homeModule.getModuleId())) {
			showDesktopUnsupportedDialog();
		}
		event.consume();
	}

	private void onParkLocationBarClicked(HomeModule homeModule, String areaTitle, MouseEvent event) {
		String areaUrl = StringUtils.trimToEmpty(homeModule.getAreaURL());
		// Recorded before opening, so a later refresh request without a module id targets this
		// module.
		pendingParkRefreshModuleId = StringUtils.trimToEmpty(homeModule.getModuleId());
		if (StringUtils.isBlank(areaUrl)
				|| !handleActionUri(areaUrl, areaTitle, areaTitle, EVENT_TYPE_OA_INFO,
				"ParkLocationClick", homeModule.getModuleId())) {
			showDesktopUnsupportedDialog();
		}
		event.consume();
	}

	private void onTyEventsH5ScrollForwarded(ScrollEvent event) {
		// Same mapping as onHomeScroll with a fixed factor of 5, so scrolling over an H5 view
		// moves the home page rather than the page inside the view.
		if (homeScrollPane == null || homeScrollPane.getContent() == null) {
			return;
		}
		if (Math.abs(event.getDeltaY()) < 0.1D) {
			return;
		}
		double contentHeight = homeScrollPane.getContent().getBoundsInLocal().getHeight();
		if (contentHeight <= 0D) {
			return;
		}
		double delta = event.getDeltaY() / contentHeight * 5.0D;
		double nextValue = homeScrollPane.getVvalue() - delta;
		double min = homeScrollPane.getVmin();
		double max = homeScrollPane.getVmax();
		homeScrollPane.setVvalue(Math.max(min, Math.min(max, nextValue)));
		// Consumed so the web page itself does not scroll.
		event.consume();
	}

	private void onTyEventsH5WorkerStateChanged(WebEngine engine, int index, String url,
	                                          HomeEmbeddedOaBridge bridge, WebView webView, Button reloadButton,
	                                          ImageView snapshotView, ObservableValue<? extends Worker.State> obs,
	                                          Worker.State oldState, Worker.State newState) {
		// Background and bridge are applied when the load starts running and again when it
		// succeeds, so the document gets them early and once more when complete.
		if (newState == Worker.State.RUNNING) {
			applyTyEventsH5PageBackground(engine, index, url, "running");
			injectHomeH5Bridge(engine, bridge, index, url, "running");
		}
		if (newState == Worker.State.SUCCEEDED) {
			// Success reveals the web view and hides the reload button; a pinned snapshot stays
			// visible on top until the reload button clears it.
			webView.setVisible(true);
			reloadButton.setVisible(false);
			reloadButton.setManaged(false);
			applyTyEventsH5PageBackground(engine, index, url, "succeeded");
			injectHomeH5Bridge(engine, bridge, index, url, "succeeded");
			logger.info("[HOME_H5] load succeeded moduleId={} index={} url={}",
					TY_EVENTS_H5_MODULE_ID, index, safeActionUriForLog(url));
		} else if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
			// While a snapshot is pinned, a failed or cancelled load keeps the reload button
			// hidden and leaves the view as it is.
			if (snapshotView.isVisible()) {
				// 本地快照已展示时不再显示重新加载按钮
				reloadButton.setVisible(false);
				reloadButton.setManaged(false);
				return;
			}
			// Otherwise the view is hidden and the reload button shown, and the worker's exception
			// is logged.
			webView.setVisible(false);
			reloadButton.setVisible(true);
			reloadButton.setManaged(true);
			Throwable error = engine.getLoadWorker().getException();
			logger.warn("[HOME_H5] load failed moduleId={} index={} url={} state={} error={}",
					TY_EVENTS_H5_MODULE_ID, index, safeActionUriForLog(url), newState,
					error == null ? "" : error.toString());
		}
	}

	private void onTyEventsH5LocationChanged(int index, WebEngine engine, WebView webView,
	                                       ImageView snapshotView, String url, Map openedRightPaneTargets,
	                                       Set oauthRepostedTargets, ObservableValue<? extends String> obs,
	                                       String oldLocation, String newLocation) {
		// Blank locations are ignored.
		if (StringUtils.isBlank(newLocation)) {
			return;
		}
		logger.info("[HOME_H5] location moduleId={} index={} old={} new={}",
				TY_EVENTS_H5_MODULE_ID, index, safeActionUriForLog(oldLocation),
				safeActionUriForLog(newLocation));
		// An intercepted page navigation ends the handling; any other location is checked for an
		// SSO repost.
		if (handleTyEventsH5OpenWebviewNavigation(engine, webView, snapshotView, newLocation, url, index,
				openedRightPaneTargets)) {
			return;
		}
		handleTyEventsH5OauthRepost(engine, newLocation, index, oauthRepostedTargets);
	}

	private void onTyEventsH5ReloadClicked(Set oauthRepostedTargets, Map openedRightPaneTargets,
	                                     Button reloadButton, ImageView snapshotView, WebView webView,
	                                     WebEngine engine, String url, int index, ActionEvent event) {
		// Clearing both per-container collections lets OAuth reposts and right-pane opens happen
		// again after a manual reload.
		oauthRepostedTargets.clear();
		openedRightPaneTargets.clear();
		reloadButton.setVisible(false);
		reloadButton.setManaged(false);
		// Snapshot and view are hidden so the placeholder shows until the new load succeeds.
		snapshotView.setVisible(false);
		webView.setVisible(false);
		loadTyEventsH5(engine, url, index, "reload");
	}

	private static void onTyEventsH5SceneChanged(HomeEmbeddedOaBridge bridge, WebEngine engine,
	                                           ObservableValue<? extends Scene> obs, Scene oldScene,
	                                           Scene newScene) {
		// Acts only when the view leaves a scene, not when it joins one: the bridge is disposed,
		// the running load cancelled and the page replaced with about:blank, and errors from those
		// steps are ignored.
		if (oldScene != null && newScene == null) {
			bridge.dispose();
			try {
				engine.getLoadWorker().cancel();
				engine.load("about:blank");
			} catch (Exception ignored) {
			}
		}
	}

    /**
     * Badge kinds with their light and dark image paths and the artwork size used by
     * createHomeFunctionStateBadge; NONE has no paths, and createIcon skips it.
     */
    enum HomeFunctionBadge {
        NONE("", "", 0),
        NEW("/images/oa/oa_item_new.png", "/images/oa/dark/oa_item_new.png", 10),
        HOT("/images/oa/oa_item_hot.png", "/images/oa/dark/oa_item_hot.png", 18);

        private final String lightResourcePath;
        private final String darkResourcePath;
        private final double artworkSize;

        HomeFunctionBadge(String lightResourcePath, String darkResourcePath, double artworkSize) {
            this.lightResourcePath = lightResourcePath;
            this.darkResourcePath = darkResourcePath;
            this.artworkSize = artworkSize;
        }

        String resourcePath(String flag) {
            // Only "_dark" selects the dark image; any other flag, "_light" included, gets the
            // light one.
            return "_dark".equals(flag) ? darkResourcePath : lightResourcePath;
        }

        double artworkSize() {
            return artworkSize;
        }

        static HomeFunctionBadge fromLabel(int label) {
            // Uses the label constants as case labels, so the numbers are defined in one place.
            switch (label) {
                case HOME_FUNCTION_LABEL_NEW:
                    return NEW;
                case HOME_FUNCTION_LABEL_HOT:
                    return HOT;
                default:
                    return NONE;
            }
        }
    }

    /**
     * 首页内嵌 H5 的 JS 桥：关闭窗口/应用的请求被忽略，打开页面的请求交给首页处理。
     */
    private final class HomeEmbeddedOaBridge extends PublicWebViewBridge {
        /**
         * Each bridge wraps one engine; the page's JavaScript reaches these methods once
         * WebViewBridgeInjector has injected the bridge.
         */
        private HomeEmbeddedOaBridge(WebEngine engine) {
            super(engine);
        }

        /**
         * Close requests from the page are only logged, so the embedded page does not close the
         * home tab or the app.
         */
        @Override
        public void closeWindow() {
            logger.info("[HOME_H5_JS] closeWindow ignored moduleId={}", TY_EVENTS_H5_MODULE_ID);
        }

        @Override
        public void closeApp() {
            logger.info("[HOME_H5_JS] closeApp ignored moduleId={}", TY_EVENTS_H5_MODULE_ID);
        }

        /**
         * All six open-style methods take the same path: resolve an http(s) URL from the data and
         * open it in the main pane; the method name shows up only in the logs.
         */
        @Override
        public void open_webview(Object data) {
            openOaUrlFromBridgeData(data, "open_webview");
        }

        @Override
        public void open_webview2(Object data) {
            openOaUrlFromBridgeData(data, "open_webview2");
        }

        @Override
        public void open_webview_and_CloseCurrentWindow(Object data) {
            openOaUrlFromBridgeData(data, "open_webview_and_CloseCurrentWindow");
        }

        @Override
        public void open_web(Object data) {
            openOaUrlFromBridgeData(data, "open_web");
        }

        @Override
        public void activity_intent(Object data) {
            openOaUrlFromBridgeData(data, "activity_intent");
        }

        @Override
        public void activity_intent2(Object data) {
            openOaUrlFromBridgeData(data, "activity_intent2");
        }
    }

}
