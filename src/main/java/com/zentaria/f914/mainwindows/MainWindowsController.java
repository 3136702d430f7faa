package com.zentaria.f914.mainwindows;

import com.zentaria.f914.calendar.CalendarController;
import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.contacts.ContactsController;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.HomeOaCacheDAO;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.dynamictoken.ui.DynamicTokenPanelController;
import com.zentaria.f914.guide.AppGuideEntranceManager;
import com.zentaria.f914.home.HomeController;
import com.zentaria.f914.login.MainWindowCloseHandler;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.MainXMPPListener;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.messages.ChatRoomListController;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.CustomNavItem;
import com.zentaria.f914.settings.SettingController;
import com.zentaria.f914.sip.SipController;
import com.zentaria.f914.util.AppMenuBar;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.JcefBrowserLauncher;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LanguageUtil;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.OverlayStage;
import com.zentaria.f914.util.SipFeatureEventBus;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.TitleBar;
import com.zentaria.f914.util.TrayManager;
import com.zentaria.f914.util.UnsupportedFeatureDialog;
import com.zentaria.f914.util.WindowsStageDragResizer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main window: navigation bar on the left, the section list in the center column and the shared
 * detail pane (rightPane) in the right column.
 */
public class MainWindowsController {

    private static final Logger logger = LoggerFactory.getLogger(MainWindowsController.class);

    private static final String HOME = "func://oa";
    private static final String CONTACTS = "func://addressbook";
    private static final String MESSAGES = "func://newchatrecord";
    private static final String CALENDAR = "func://calendar";
    private static final String SIP = "func://sipcallrecord";
    private static final String SETTINGS = "func://setting";
    private static final double NAV_ITEM_HEIGHT = 56;
    /** Room for the label inside an item: the item's 84 less the 2 px padding each side. */
    private static final double NAV_LABEL_WIDTH = 80;
    /** Drawn when a tab brings no icon of its own. */
    private static final Map<String, String> NAV_ICONS = Map.of(
            HOME, "M10 20v-6h4v6h5v-8h3L12 3 2 12h3v8z",
            CONTACTS, "M12 12a4 4 0 1 0 0-8 4 4 0 0 0 0 8zm0 2c-2.7 0-8 1.3-8 4v2h16v-2c0-2.7-5.3-4-8-4z",
            MESSAGES, "M20 2H4a2 2 0 0 0-2 2v18l4-4h14a2 2 0 0 0 2-2V4a2 2 0 0 0-2-2z",
            CALENDAR, "M19 4h-1V2h-2v2H8V2H6v2H5a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h14a2 2 0 0 0 2-2V6a2 2 0 0 0-2-2zm0 16H5V9h14z",
            SIP, "M6.6 10.8a15.2 15.2 0 0 0 6.6 6.6l2.2-2.2a1 1 0 0 1 1-.25 11.4 11.4 0 0 0 3.6.57 1 1 0 0 1 1 1V20a1 1 0 0 1-1 1A17 17 0 0 1 3 4a1 1 0 0 1 1-1h3.5a1 1 0 0 1 1 1c0 1.25.2 2.45.57 3.57a1 1 0 0 1-.25 1z",
            SETTINGS, "M19.4 13a7.5 7.5 0 0 0 0-2l2.1-1.6-2-3.5-2.5 1a7.3 7.3 0 0 0-1.7-1L15 3h-4l-.4 2.9a7.3 7.3 0 0 0-1.7 1l-2.5-1-2 3.5L6.6 11a7.5 7.5 0 0 0 0 2l-2.1 1.6 2 3.5 2.5-1a7.3 7.3 0 0 0 1.7 1L11 21h4l.4-2.9a7.3 7.3 0 0 0 1.7-1l2.5 1 2-3.5zM12 15.5a3.5 3.5 0 1 1 0-7 3.5 3.5 0 0 1 0 7z",
            "collection", "M12 17.3 18.2 21l-1.6-7L22 9.2l-7.2-.6L12 2 9.2 8.6 2 9.2 7.5 14l-1.7 7z",
            "token", "M18 8h-1V6A5 5 0 0 0 7 6v2H6a2 2 0 0 0-2 2v10a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V10a2 2 0 0 0-2-2zM9 6a3 3 0 0 1 6 0v2H9z",
            "more", "M6 10a2 2 0 1 0 0 4 2 2 0 0 0 0-4zm6 0a2 2 0 1 0 0 4 2 2 0 0 0 0-4zm6 0a2 2 0 1 0 0 4 2 2 0 0 0 0-4z");
    private static final double DEFAULT_CENTER_RATIO = 0.3;
    /** The guide of each section, shown when the section is opened. */
    private static final Map<String, String> GUIDE_VIEWS = Map.of(
            HOME, AppGuideEntranceManager.VIEW_OA,
            CONTACTS, AppGuideEntranceManager.VIEW_ADDRESS,
            MESSAGES, AppGuideEntranceManager.VIEW_CHAT_RECORD,
            SIP, AppGuideEntranceManager.VIEW_SIP_CALL,
            SETTINGS, AppGuideEntranceManager.VIEW_MY);

    /**
     * Static entry points read this from any thread, copy it to a local once and skip the call
     * when it is null.
     */
    private static volatile MainWindowsController instance;
    /**
     * Set when the theme changes while Home is hidden. The new style is applied the next time Home
     * opens.
     */
    private boolean homeStyleStale;
    private static volatile boolean chatListActive;
    private static volatile boolean contactsActive;
    /**
     * Stored even when no controller exists yet; initialize() shows it through applyBadge().
     */
    private static volatile int badgeNum;

    @FXML private BorderPane rootPane;
    @FXML private TitleBar titleBar;
    @FXML private GridPane mainGrid;
    @FXML private VBox navItemsBox;
    @FXML private VBox navFixedBox;
    @FXML private StackPane centerPane;
    @FXML private StackPane rightPane;

    private record NavEntry(String action, String title, VBox node, Runnable open) {
    }

    private final CustomNavigationService navService = new CustomNavigationService();
    private final List<NavEntry> navEntries = new ArrayList<>();
    private final Label messageBadge = new Label();
    /**
     * Makes disposal run once and stops the daily scheduler from starting after disposal.
     */
    private final AtomicBoolean disposed = new AtomicBoolean();
    private final AtomicBoolean initDone = new AtomicBoolean();
    /**
     * With initDone this lets the init callback run exactly once, whichever comes last:
     * setInitLoad or the end of the startup load.
     */
    private final AtomicBoolean initLoadRun = new AtomicBoolean();
    private final ThemeEventBus.ThemeListener themeListener = this::onThemeChanged;
    private final LanguageSettingsEventBus.LanguageListener languageListener = code -> runOnFx(this::onLanguageChanged);
    private final SipFeatureEventBus.SipFeatureListener sipFeatureListener = enabled -> runOnFx(this::onSipFeatureChanged);

    private List<CustomNavItem> navTabs = List.of();
    /**
     * -1 never equals a real count, so the first non-forced layout always fills the bar.
     */
    private int navVisibleCount = -1;
    private String currentSection;
    private volatile Runnable initLoad;
    private ScheduledExecutorService homeOaScheduler;
    private TrayManager trayManager;

    private ChatRoomListController chatList;
    private ContactsController contacts;
    private Node contactsView;
    private volatile HomeController home;
    private Node homeView;
    private CalendarController calendar;
    private Node calendarView;
    private SettingController settings;
    private Node settingsView;
    private SipController sip;
    private Node sipView;

    private Node embeddedContent;
    private Runnable embeddedCleanup;
    private List<Node> embeddedPrevious = List.of();

    @FXML
    private void initialize() {
        // The most recently initialized controller serves the static API until it is disposed.
        instance = this;
        titleBar.setMode(TitleBar.TitleBarMode.MAINWINDOW);
        titleBar.setWindowTitle(i18n("app.name"));
        titleBar.setCloseAction(this::handleWindowClose);
        AppMenuBar.install(rootPane);
        applyMainCss(BelieveManager.getSessionManager().getStyleMode());
        applyLanguageFont();

        messageBadge.getStyleClass().add("nav-badge");
        messageBadge.setMouseTransparent(true);
        StackPane.setAlignment(messageBadge, Pos.TOP_RIGHT);
        // Shows a count that was set before this controller existed.
        applyBadge();

        // The chat list exists from the start: rooms open from contacts, home or SIP before
        // the Messages page is ever shown.
        chatList = new ChatRoomListController();
        BelieveManager.getChatManager().setChatList(chatList);
        loadContacts();
        loadHome();

        navItemsBox.setMinHeight(0);
        // Not forced: the bar is rebuilt only when the number of entries that fit changes.
        navItemsBox.heightProperty().addListener((obs, oldH, newH) -> layoutNavOverflow(false));
        mainGrid.widthProperty().addListener((obs, oldW, newW) -> onContentResized());
        // The Stage does not exist while FXML initializes, so the hooks wait until the scene is
        // attached to a window.
        rootPane.sceneProperty().addListener((obs, oldScene, scene) -> {
            if (scene != null) {
                scene.windowProperty().addListener((o, oldWindow, window) -> {
                    if (window instanceof Stage stage) {
                        installStageHooks(stage);
                    }
                });
            }
        });

        ThemeEventBus.addListener(themeListener);
        LanguageSettingsEventBus.addListener(languageListener);
        SipFeatureEventBus.addListener(sipFeatureListener);

        // Cached tabs draw the bar at once; startInitialLoads replaces them with the fetched list.
        navTabs = navService.loadCachedVisibleTabs();
        rebuildNav();

        // Runs after the login flow has registered this controller in the session and wired
        // the connection and the init callback.
        Platform.runLater(this::startInitialLoads);
    }

    private void startInitialLoads() {
        AppGuideEntranceManager.fetchAndSaveAsync(false);
        // The first navigation entry opens first; with no entries the Messages page opens.
        openSection(navEntries.isEmpty() ? MESSAGES : navEntries.get(0).action());
        reloadNavTabsAsync();
        loadHomeOa(true);
        if (contacts != null) {
            contacts.loadDataContact();
        }
        // Roster and database work stays off the FX thread. The chat list calls markInitDone when
        // its reload finishes.
        startThread("main-startup-load", () -> {
            loadContactsData();
            chatList.reloadFromDb(this::markInitDone);
        });
        // The session's app-function list drives the AI, share and FoxGPT entries.
        startThread("app-function-load", () -> {
            BelieveAPI.getAppFunctionList();
            Platform.runLater(() -> {
                if (home != null) {
                    home.refreshAiAssistantFromAppFunctionCache();
                }
                if (settings != null) {
                    settings.refreshFoxGptPrivacyConsentItemFromAppFunctionCache();
                }
            });
        });
    }

    private void markInitDone() {
        initDone.set(true);
        runInitLoadOnce();
    }

    private void runInitLoadOnce() {
        // The volatile field is read once, so the check and the call use the same callback.
        Runnable callback = initLoad;
        // compareAndSet keeps the callback to a single run when setInitLoad and markInitDone race.
        if (callback != null && initDone.get() && initLoadRun.compareAndSet(false, true)) {
            callback.run();
        }
    }

    private void installStageHooks(Stage stage) {
        stage.focusedProperty().addListener((obs, was, focused) -> {
            BelieveManager.getSessionManager().setLostFocus(!focused);
            if (focused) {
                ChatBelieve.triggerForegroundHealthCheck(stage, "main_window_focus");
            }
        });
        rootPane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> ChatBelieve.onUserActivityAfterIdle(stage, "mouse"));
        rootPane.addEventFilter(KeyEvent.KEY_PRESSED, e -> ChatBelieve.onUserActivityAfterIdle(stage, "key"));
        WindowsStageDragResizer.makeResizable(stage, rootPane, 6, 0, this::onContentResized);
        JcefBrowserLauncher.installRuntimeProgressUi(() -> stage);
    }

    // ---------------------------------------------------------------- static API

    public static MainWindowsController getInstance() {
        return instance;
    }

    public static void switchToMessages() {
        MainWindowsController controller = instance;
        if (controller != null) {
            controller.openSection(MESSAGES);
        }
    }

    public static void switchToMessages(String roomId) {
        MainWindowsController controller = instance;
        // A blank room id does nothing, not even raising the window.
        if (controller == null || StringUtils.isBlank(roomId)) {
            return;
        }
        TrayManager tray = BelieveManager.getSessionManager().getTrayManager();
        if (tray != null) {
            tray.showStage();
        }
        controller.openSection(MESSAGES);
        // The chat list's row comes first; the database is the fallback, and a lookup failure
        // still opens the room.
        ChatChannel row = controller.chatList.findRow(roomId);
        if (row == null) {
            try {
                row = ChatChannelDAO.findById(roomId);
            } catch (Exception ex) {
                logger.warn("[MainWindow] room lookup failed roomId={}", roomId, ex);
            }
        }
        // Without a title the part of the JID before "@" is used: "alice@host" gives "alice".
        String title = row != null && StringUtils.isNotBlank(row.getTitle()) ? row.getTitle() : StringUtils.substringBefore(roomId, "@");
        ChatBelieve.openChatRoom(roomId, title, row != null && row.isGroup(), controller.rightPane);
    }

    public static void switchToSettings() {
        MainWindowsController controller = instance;
        if (controller != null) {
            controller.openSection(SETTINGS);
        }
    }

    public static void switchToHelpCenter() {
        MainWindowsController controller = instance;
        if (controller != null) {
            controller.openSettingsPanel("HelpAndReplyInfoPanel");
        }
    }

    public static void refreshClientModulesFromMenu() {
        MainWindowsController controller = instance;
        if (controller != null) {
            controller.reloadNavTabsAsync();
            controller.startThread("home-oa-menu-refresh", controller::syncHomeOaRemote);
        }
    }

    public static void setBadgeNum(int count) {
        badgeNum = count;
        MainWindowsController controller = instance;
        if (controller != null) {
            runOnFx(controller::applyBadge);
        }
    }

    public static boolean isChatListActive() {
        return chatListActive;
    }

    public static boolean isContactsActive() {
        return contactsActive;
    }

    /**
     * The caller has already cleared the caches and the chat list models.
     */
    public static void refreshAfterServerEnvironmentChange() {
        MainWindowsController controller = instance;
        if (controller == null) {
            return;
        }
        // Runs with a null callback, so the one-time init callback does not run again.
        runOnFx(() -> {
            controller.reloadNavTabsAsync();
            controller.loadHomeOa(true);
            if (controller.contacts != null) {
                controller.contacts.loadDataContact();
            }
            controller.startThread("env-change-reload", () -> {
                controller.loadContactsData();
                controller.chatList.reloadFromDb(null);
            });
        });
    }

    // ---------------------------------------------------------------- instance API

    /**
     * Called only when the window is finished (logout, tray exit, close), so it tears the whole
     * window down, the home page first.
     */
    public void disposeCachedHomePage(String reason) {
        // Later calls return at once; only the first reason is logged.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        logger.info("[MainWindow] dispose reason={}", reason);
        if (homeOaScheduler != null) {
            homeOaScheduler.shutdownNow();
        }
        HomeController h = home;
        // Cleared before dispose, so queued FX tasks that compare home against their captured
        // controller skip the disposed one.
        home = null;
        if (h != null) {
            h.dispose();
        }
        ThemeEventBus.removeListener(themeListener);
        LanguageSettingsEventBus.removeListener(languageListener);
        SipFeatureEventBus.removeListener(sipFeatureListener);
        // A newer controller that already replaced instance keeps it.
        if (instance == this) {
            instance = null;
        }
        chatListActive = false;
        contactsActive = false;
        // The page controllers are disposed on the FX thread; the listeners above are removed on
        // the calling thread.
        runOnFx(() -> {
            if (calendar != null) {
                calendar.dispose();
            }
            if (sip != null) {
                sip.dispose();
            }
            if (settings != null) {
                settings.dispose();
            }
            chatList.dispose();
        });
    }

    public void startDailyHomeOaRefreshScheduler() {
        // Never schedules twice and never after disposal.
        if (homeOaScheduler != null || disposed.get()) {
            return;
        }
        homeOaScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "home-oa-daily-refresh");
            t.setDaemon(true);
            return t;
        });
        // The first run comes one day after scheduling; the startup sync is done by loadHomeOa.
        homeOaScheduler.scheduleAtFixedRate(this::syncHomeOaRemote, 1, 1, TimeUnit.DAYS);
    }

    public void setTrayManager(TrayManager trayManager) {
        this.trayManager = trayManager;
        titleBar.setTrayManager(trayManager);
    }

    public MainXMPPListener setConnection(AbstractXMPPConnection connection) {
        MainXMPPListener listener = MainXMPPListener.getInstance(connection);
        listener.init();
        return listener;
    }

    /**
     * Runs the callback once, as soon as the startup contacts and chat list load is done.
     */
    public void setInitLoad(Runnable initLoad) {
        this.initLoad = initLoad;
        // If the startup load already finished, the callback runs right here on the caller's
        // thread.
        runInitLoadOnce();
    }

    public StackPane getRightPane() {
        return rightPane;
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    public void showEmbeddedWebContent(Node content, boolean unusedFlag, Runnable cleanup) {
        runOnFx(() -> {
            // Earlier embedded content closes first, so its cleanup runs and its saved children
            // are restored before new ones are saved.
            closeEmbeddedNow();
            // The pane's current children are saved so closing the web content can restore them.
            embeddedPrevious = new ArrayList<>(rightPane.getChildren());
            embeddedContent = content;
            embeddedCleanup = cleanup;
            rightPane.setVisible(true);
            rightPane.setManaged(true);
            applyDefaultColumns();
            rightPane.getChildren().setAll(content);
        });
    }

    public void closeEmbeddedWebContent() {
        runOnFx(this::closeEmbeddedNow);
    }

    private void closeEmbeddedNow() {
        Node content = embeddedContent;
        if (content == null) {
            return;
        }
        Runnable cleanup = embeddedCleanup;
        // Cleared before cleanup runs, so a close triggered from inside the cleanup returns at
        // once.
        embeddedContent = null;
        embeddedCleanup = null;
        if (cleanup != null) {
            try {
                cleanup.run();
            } catch (Exception ex) {
                logger.warn("[MainWindow] embedded content cleanup failed", ex);
            }
        }
        // Content that replaced the web page in the meantime stays.
        if (rightPane.getChildren().contains(content)) {
            rightPane.getChildren().setAll(embeddedPrevious);
        }
        embeddedPrevious = List.of();
        restoreContentColumnLayoutForNativePane();
    }

    public void markExternalJcefRightPaneActive(String reason) {
        logger.info("[MainWindow] external JCEF over right pane active reason={}", reason);
    }

    public void markExternalJcefRightPaneInactive(String reason) {
        logger.info("[MainWindow] external JCEF over right pane inactive reason={}", reason);
    }

    public void closeBrowserContentForNativeNavigation(String reason) {
        closeEmbeddedWebContent();
        JcefBrowserLauncher.closeManagedExternalWindowsForNavigation(reason);
    }

    public void restoreContentColumnLayoutForNativePane() {
        runOnFx(() -> {
            rightPane.setVisible(true);
            rightPane.setManaged(true);
            applyDefaultColumns();
        });
    }

    public void applyThemePreference(String theme) {
        SessionManager session = BelieveManager.getSessionManager();
        session.setStyleMode(theme);
        session.setStyleModeFollowSystem(false);
        BelieveConfig.put("styleMode", theme);
        BelieveConfig.put("isStyleModeFollowSystem", false);
        ThemeEventBus.fireThemeChanged(theme);
    }

    // ---------------------------------------------------------------- sections

    private void openSection(String section) {
        if (!Platform.isFxApplicationThread()) {
            // Re-posted to the FX thread, so callers on any thread can open a section.
            Platform.runLater(() -> openSection(section));
            return;
        }
        // Reselecting the open section rebuilds nothing; only Home is told about the reselect.
        if (section.equals(currentSection)) {
            if (HOME.equals(section) && home != null) {
                home.handleNavigationReselected();
            }
            return;
        }
        // Embedded and external browser content closes before the old section is left.
        closeBrowserContentForNativeNavigation("nav_" + section);
        leaveCurrentSection();
        currentSection = section;
        // Read from other threads through isChatListActive and isContactsActive.
        chatListActive = MESSAGES.equals(section);
        contactsActive = CONTACTS.equals(section);
        restoreContentColumnLayoutForNativePane();
        Node view = sectionView(section);
        if (view == null) {
            centerPane.getChildren().clear();
        } else {
            centerPane.getChildren().setAll(view);
        }
        if (HOME.equals(section) && home != null) {
            home.onPageActivated();
            // Applies a theme change that arrived while Home was hidden.
            if (homeStyleStale) {
                homeStyleStale = false;
                home.switchStyle();
            }
        } else if (SIP.equals(section) && sip != null) {
            sip.setRightPane(rightPane);
            sip.onPageActivated();
        }
        updateNavSelection();
        if (GUIDE_VIEWS.containsKey(section)) {
            AppGuideEntranceManager.showGuideForOrFetch(GUIDE_VIEWS.get(section),
                    rootPane.getScene() != null && rootPane.getScene().getWindow() instanceof Stage stage ? stage : null);
        }
    }

    private void leaveCurrentSection() {
        if (currentSection == null) {
            return;
        }
        switch (currentSection) {
            case HOME -> {
                if (home != null) {
                    home.onPageDeactivated();
                }
            }
            case CONTACTS -> {
                if (contacts != null) {
                    contacts.resetSelectionForNavigation();
                }
            }
            case CALENDAR -> {
                if (calendar != null) {
                    calendar.dispose();
                }
                // The calendar is thrown away on leave; sectionView loads a new one on each visit.
                calendar = null;
                calendarView = null;
            }
            case SIP -> {
                if (sip != null) {
                    sip.onPageDeactivated();
                }
            }
            case MESSAGES -> chatList.clearSelection();
            default -> {
            }
        }
        // The detail pane is emptied, so no hidden room stays "current" (auto-read).
        BelieveManager.getChatManager().setCurRoomFalse();
        // Every section change starts with an empty detail pane.
        rightPane.getChildren().clear();
    }

    private Node sectionView(String section) {
        try {
            switch (section) {
                case MESSAGES:
                    return chatList.getView();
                case CONTACTS:
                    return contactsView;
                case HOME:
                    return homeView;
                case CALENDAR: {
                    LocalizedFxmlLoader loader = load("/calendar/Calendar.fxml");
                    calendar = loader.getController();
                    calendar.setRightPane(rightPane);
                    calendarView = loader.getRoot();
                    return calendarView;
                }
                case SIP:
                    // SIP and Settings load on first use and are kept until the window is
                    // disposed.
                    if (sip == null) {
                        LocalizedFxmlLoader loader = load("/sip/Sip.fxml");
                        sip = loader.getController();
                        sipView = loader.getRoot();
                    }
                    return sipView;
                case SETTINGS:
                    if (settings == null) {
                        LocalizedFxmlLoader loader = load("/settings/Setting.fxml");
                        settings = loader.getController();
                        settingsView = loader.getRoot();
                    }
                    // Set before the view joins the scene, which activates the page.
                    settings.setRightPane(rightPane);
                    return settingsView;
                default:
                    return null;
            }
        } catch (Exception ex) {
            // A failed load returns null and the center pane is left empty.
            logger.error("[MainWindow] section load failed section={}", section, ex);
            return null;
        }
    }

    private LocalizedFxmlLoader load(String path) throws Exception {
        LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource(path));
        loader.load();
        return loader;
    }

    private void loadContacts() {
        try {
            LocalizedFxmlLoader loader = load("/contacts/Contacts.fxml");
            contacts = loader.getController();
            contactsView = loader.getRoot();
            contacts.setRightPane(rightPane);
            BelieveManager.getChatManager().setContactsList(contacts);
        } catch (Exception ex) {
            // On failure contacts stays null; every later use checks for null first.
            logger.error("[MainWindow] contacts load failed", ex);
        }
    }

    private void loadContactsData() {
        ContactsController c = contacts;
        if (c == null) {
            return;
        }
        try {
            storeRosterProfiles();
            c.personaDataLoad();
            c.teamDataLoad();
        } catch (Exception ex) {
            logger.warn("[MainWindow] contacts data load failed", ex);
        }
    }

    /**
     * The contact list, kept for the session, is built from stored profiles: contacts with none
     * stored yet (a first login) get the roster's fields first.
     */
    private static void storeRosterProfiles() throws SQLException {
        List<CivetRosterItem> missing = new ArrayList<>();
        for (CivetRosterItem item : RosterBelieve.getInstanceFor(BelieveManager.getConnection()).getEntries()) {
            // One lookup per roster entry; contacts that already have a stored profile are not
            // overwritten.
            if (VCardInfoDAO.findByJid(item.getJid()) == null) {
                missing.add(item);
            }
        }
        VCardInfoDAO.batchUpsertFromRoster(missing);
    }

    private void loadHome() {
        try {
            LocalizedFxmlLoader loader = load("/home/Home.fxml");
            home = loader.getController();
            homeView = loader.getRoot();
            home.setRightPane(rightPane);
        } catch (Exception ex) {
            logger.error("[MainWindow] home load failed", ex);
        }
    }

    private void openSettingsPanel(String panelCode) {
        runOnFx(() -> {
            openSection(SETTINGS);
            if (settings != null) {
                settings.navigateTo(panelCode);
            }
        });
    }

    private void openDynamicToken() {
        // Does nothing unless the window is a Stage.
        if (!(rootPane.getScene().getWindow() instanceof Stage stage)) {
            return;
        }
        Node panel = DynamicTokenPanelController.createPanel(stage);
        OverlayStage overlay = new OverlayStage(stage, panel, 480, 640);
        // The panel can supply its own back handler through this node property.
        if (panel.getProperties().get(OverlayStage.OVERLAY_BACK_HANDLER_PROPERTY) instanceof BooleanSupplier back) {
            overlay.setBackAction(back);
        }
        overlay.fillOwnerHeight();
        overlay.show();
    }

    // ---------------------------------------------------------------- home OA

    private void loadHomeOa(boolean startupSync) {
        // The controller captured here is compared on the FX thread, so a replaced or disposed
        // Home is not touched.
        HomeController h = home;
        if (h == null) {
            return;
        }
        startThread("home-oa-load", () -> {
            HomeOaCacheDAO.HomeOaSnapshot banner = null;
            HomeOaCacheDAO.HomeOaSnapshot sections = null;
            try {
                banner = HomeOaCacheDAO.loadBannerSnapshot();
                sections = HomeOaCacheDAO.loadSectionsSnapshot();
            } catch (Exception ex) {
                logger.warn("[MainWindow] home OA cache load failed", ex);
            }
            // Data in either snapshot counts as cached.
            boolean cached = (banner != null && banner.hasBannerData()) || (sections != null && sections.hasSectionData());
            HomeOaLoadPlan plan = HomeOaLoadPlan.decide(cached, startupSync);
            HomeOaCacheDAO.HomeOaSnapshot bannerSnapshot = banner;
            HomeOaCacheDAO.HomeOaSnapshot sectionsSnapshot = sections;
            Platform.runLater(() -> {
                if (home != h) {
                    return;
                }
                if (plan.renderCachedSnapshot()) {
                    h.loadCachedBannerSnapshot(bannerSnapshot);
                    h.showBannerUI();
                    h.loadCachedSectionsSnapshot(sectionsSnapshot);
                    h.showSectionsUI();
                }
                if (plan.showFullLoading()) {
                    h.showLoading();
                }
            });
            // The remote sync runs on this same background thread after the render is queued.
            if (plan.runRemoteSync()) {
                syncHomeOaRemote();
            }
        });
    }

    /**
     * Off the FX thread: fetches the remote home data, then renders it on FX.
     */
    private void syncHomeOaRemote() {
        HomeController h = home;
        if (h == null) {
            return;
        }
        try {
            h.getLanguageFamily();
            h.fetchBannerData();
            h.fetchSectionsData();
        } catch (Exception ex) {
            logger.warn("[MainWindow] home OA remote sync failed", ex);
        }
        // Runs after a failed fetch as well, so the loading state is always hidden.
        Platform.runLater(() -> {
            if (home == h) {
                h.showBannerUI();
                h.showSectionsUI();
                h.hideLoading();
            }
        });
    }

    // ---------------------------------------------------------------- navigation bar

    private void reloadNavTabsAsync() {
        startThread("nav-tabs-load", () -> {
            List<CustomNavItem> tabs = navService.loadVisibleTabs();
            Platform.runLater(() -> {
                // The list is swapped on the FX thread, where rebuildNav reads it.
                navTabs = tabs;
                rebuildNav();
            });
        });
    }

    private void rebuildNav() {
        // Every entry node is recreated. The shared badge moves into the new Messages node,
        // because a JavaFX node has only one parent.
        navEntries.clear();
        boolean dark = isDark();
        for (CustomNavItem item : navTabs) {
            String section = sectionOf(item.getActionURI());
            // SIP is left out of the bar while the feature is off.
            if (SIP.equals(section) && !BelieveManager.isSipFeatureEnabled()) {
                continue;
            }
            VBox node = navButton(item.resolveTitle(), item.resolveIconCandidates(false, dark), section);
            NavEntry entry = new NavEntry(section, item.resolveTitle(), node, () -> onNavItem(item));
            node.setOnMouseClicked(e -> {
                if (e.getButton() == MouseButton.PRIMARY) {
                    entry.open().run();
                }
            });
            if (MESSAGES.equals(section)) {
                ((StackPane) node.getChildren().get(0)).getChildren().add(messageBadge);
            }
            navEntries.add(entry);
        }
        // Collection and token sit outside navEntries: they never move into the "more" menu and
        // never show as selected.
        VBox collection = navButton(i18n("my.collection"), List.of(), "collection");
        collection.setOnMouseClicked(e -> openSettingsPanel("MyCollectionPanel"));
        VBox token = navButton(i18n("oa.personnalinfo.safecode"), List.of(), "token");
        token.setOnMouseClicked(e -> openDynamicToken());
        navFixedBox.getChildren().setAll(collection, token);
        layoutNavOverflow(true);
        updateNavSelection();
    }

    private VBox navButton(String title, List<String> icons, String iconKey) {
        Node icon = null;
        if (!icons.isEmpty()) {
            try {
                // Only an IllegalArgumentException, such as an invalid URL, falls back to the
                // built-in icon.
                icon = new ImageView(new Image(icons.get(0), 24, 24, true, true, true));
            } catch (IllegalArgumentException ex) {
                logger.debug("[MainWindow] nav icon skipped url={}", icons.get(0));
            }
        }
        if (icon == null) {
            SVGPath path = new SVGPath();
            // An unknown key draws the "more" icon.
            path.setContent(NAV_ICONS.getOrDefault(iconKey, NAV_ICONS.get("more")));
            path.setFillRule(FillRule.EVEN_ODD);
            path.getStyleClass().add("nav-icon");
            icon = path;
        }
        StackPane iconBox = new StackPane(icon);
        iconBox.setMinSize(32, 28);
        Label label = new Label(title);
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.CENTER);
        // JavaFX draws a wrapped line of complex script (Tamil) with the rest of the text after it,
        // so a title too wide for one line is broken at its spaces instead of wrapped.
        label.fontProperty().addListener((obs, oldFont, font) -> {
            Text probe = new Text(title);
            probe.setFont(font);
            // A title such as "Check In" that is wider than 80 at the new font becomes
            // "Check\nIn"; a title that fits stays unchanged.
            label.setText(probe.getLayoutBounds().getWidth() > NAV_LABEL_WIDTH ? title.replace(' ', '\n') : title);
        });
        VBox box = new VBox(2, iconBox, label);
        box.setAlignment(Pos.CENTER);
        // 84 is the item width that NAV_LABEL_WIDTH is derived from.
        box.setMaxWidth(84);
        box.getStyleClass().add("nav-item");
        return box;
    }

    private void onNavItem(CustomNavItem item) {
        String section = sectionOf(item.getActionURI());
        if (navService.isUnsupportedOnDesktop(item)) {
            UnsupportedFeatureDialog.show(isDark());
        } else if (List.of(HOME, CONTACTS, MESSAGES, CALENDAR, SIP, SETTINGS).contains(section)) {
            openSection(section);
        } else if (section.startsWith("http")) {
            String url = item.getActionURI().trim();
            JcefBrowserLauncher.openOaUrlEmbeddedInMainWindow(url, item.resolveTitle(), "custom_nav", url, "main_nav");
        } else {
            UnsupportedFeatureDialog.show(isDark());
        }
    }

    /**
     * Shows as many entries as fit in the bar; the rest go into the "more" menu.
     */
    private void layoutNavOverflow(boolean force) {
        // Before the first layout the height is 0, and every entry is shown.
        int visible = navItemsBox.getHeight() <= 0
                ? navEntries.size()
                : MainNavOverflowLayout.calculateVisibleCount(navEntries.size(), navItemsBox.getHeight(),
                NAV_ITEM_HEIGHT, navItemsBox.getSpacing(), NAV_ITEM_HEIGHT);
        // A forced call always relays out, because rebuildNav created new nodes even when the
        // count is unchanged.
        if (!force && visible == navVisibleCount) {
            return;
        }
        navVisibleCount = visible;
        navItemsBox.getChildren().clear();
        navEntries.subList(0, visible).forEach(entry -> navItemsBox.getChildren().add(entry.node()));
        if (visible < navEntries.size()) {
            // The "more" button and its menu are rebuilt with each layout from the entries that
            // did not fit.
            VBox more = navButton(i18n("menu.more"), List.of(), "more");
            ContextMenu menu = new ContextMenu();
            for (NavEntry entry : navEntries.subList(visible, navEntries.size())) {
                MenuItem menuItem = new MenuItem(entry.title());
                menuItem.setOnAction(e -> entry.open().run());
                menu.getItems().add(menuItem);
            }
            more.setOnMouseClicked(e -> menu.show(more, Side.RIGHT, 0, 0));
            navItemsBox.getChildren().add(more);
        }
    }

    private void updateNavSelection() {
        for (NavEntry entry : navEntries) {
            entry.node().getStyleClass().remove("selected");
            if (entry.action().equals(currentSection)) {
                entry.node().getStyleClass().add("selected");
            }
        }
    }

    private void applyBadge() {
        int count = badgeNum;
        // 150 shows "99+". The badge is hidden at 0 and below.
        messageBadge.setText(count > 99 ? "99+" : String.valueOf(count));
        messageBadge.setVisible(count > 0);
    }

    // ---------------------------------------------------------------- layout, theme, language

    private void onContentResized() {
        // The calendar sizes its own panes; the other sections get the default columns only while
        // the detail pane takes part in layout.
        if (CALENDAR.equals(currentSection) && calendar != null) {
            calendar.refreshHostPaneLayout();
        } else if (rightPane.isManaged()) {
            applyDefaultColumns();
        }
        if (HOME.equals(currentSection) && home != null) {
            home.refreshResponsiveLayout();
        }
    }

    /**
     * Center gets 30% of the width beside the navigation bar; both minimums drop below 740.
     */
    private void applyDefaultColumns() {
        List<ColumnConstraints> columns = mainGrid.getColumnConstraints();
        // Column 0 is the navigation bar. At a width of 1000 and a bar preferring 84, available is
        // 916, the layout is not compact and the center prefers round(274.8) = 275.
        double available = Math.max(0, mainGrid.getWidth() - columns.get(0).getPrefWidth());
        // Below 740 the minimums drop to 0, so both panes can shrink with the window.
        boolean compact = available < 740;
        double minCenter = compact ? 0 : 320;
        double minRight = compact ? 0 : 420;
        ContentPaneWidths widths = ContentPaneWidths.compute(available, Math.round(available * DEFAULT_CENTER_RATIO), minCenter, minRight);
        setColumn(columns.get(1), minCenter, widths.center());
        setColumn(columns.get(2), minRight, widths.right());
    }

    private static void setColumn(ColumnConstraints column, double min, double pref) {
        column.setMinWidth(min);
        column.setPrefWidth(pref);
        column.setMaxWidth(Double.MAX_VALUE);
        column.setHgrow(Priority.ALWAYS);
    }

    private void applyMainCss(String theme) {
        String css = getClass().getResource("dark".equalsIgnoreCase(theme)
                ? "/mainwindows/MainWindows-dark.css" : "/mainwindows/MainWindows.css").toExternalForm();
        // The previous main sheet is removed first so that the light and dark sheets never apply
        // together.
        rootPane.getStylesheets().removeIf(s -> s.contains("/mainwindows/MainWindows"));
        rootPane.getStylesheets().add(css);
    }

    private void onThemeChanged(String theme) {
        runOnFx(() -> {
            applyMainCss(theme);
            if (home != null) {
                // Home loads its icons only while it is shown: a hidden Home is restyled when opened.
                if (HOME.equals(currentSection)) {
                    home.switchStyle();
                } else {
                    homeStyleStale = true;
                }
            }
            if (contacts != null) {
                contacts.updatePopupTheme("dark".equalsIgnoreCase(theme) ? "/contacts/SearchPopup-dark.css" : "/contacts/SearchPopup.css");
            }
            // Rebuilt so that tab icons are resolved for the new dark or light mode.
            rebuildNav();
        });
    }

    private void onLanguageChanged() {
        // Cached tabs are reloaded for their titles in the new language; no fetch is made.
        navTabs = navService.loadCachedVisibleTabs();
        rebuildNav();
        AppMenuBar.refresh(rootPane);
        titleBar.setWindowTitle(i18n("app.name"));
        applyLanguageFont();
    }

    /** The language's font stack, inherited by the navigation and the sections that set none. */
    private void applyLanguageFont() {
        rootPane.setStyle(FontManager.mergeFontStyle(rootPane.getStyle(), LanguageUtil.getCurrentFontStack()));
    }

    private void onSipFeatureChanged() {
        rebuildNav();
        if (SIP.equals(currentSection) && !BelieveManager.isSipFeatureEnabled()) {
            // When SIP is disabled while it is showing, the first remaining entry opens, or
            // Messages when none remain.
            openSection(navEntries.isEmpty() ? MESSAGES : navEntries.get(0).action());
        }
    }

    private void handleWindowClose() {
        Stage stage = (Stage) rootPane.getScene().getWindow();
        MainWindowCloseHandler.handle(BelieveConfig.isMac(),
                () -> JcefBrowserLauncher.closeManagedExternalWindowsForNavigation("main_window_titlebar_close"),
                () -> {
                    if (trayManager != null) {
                        trayManager.minimizeToTray();
                    } else {
                        // Without a tray manager the window is only hidden.
                        stage.hide();
                    }
                },
                () -> {
                    // The window is torn down before the JVM exits.
                    disposeCachedHomePage("main_window_close");
                    System.exit(0);
                });
    }

    // ---------------------------------------------------------------- helpers

    private static String sectionOf(String action) {
        String normalized = StringUtils.trimToEmpty(action).toLowerCase(Locale.ROOT);
        // A null action gives "". The person info center action opens Settings.
        return "func://personinfocenter".equals(normalized) ? SETTINGS : normalized;
    }

    private static boolean isDark() {
        return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
    }

    private static String i18n(String key) {
        return BelieveManager.getI18nUtil().get(key);
    }

    private static void runOnFx(Runnable task) {
        // Runs inline on the FX thread, so callers there see the effect at once.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    private void startThread(String name, Runnable task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ex) {
                logger.error("[MainWindow] {} failed", name, ex);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
