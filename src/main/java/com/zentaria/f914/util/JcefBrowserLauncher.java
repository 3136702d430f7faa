package com.zentaria.f914.util;
import com.zentaria.f914.browser.attendance.AttendanceLocationPayloadFactory;
import com.zentaria.f914.browser.attendance.AttendanceRedirectPolicy;
import com.zentaria.f914.browser.attendance.JcefAttendanceRedirectCoordinator;
import com.zentaria.f914.browser.attendance.location.DesktopLocationProvider;
import com.zentaria.f914.browser.attendance.location.DesktopLocationProviders;
import com.zentaria.f914.browser.attendance.location.DesktopLocationResult;
import com.zentaria.f914.browser.foxgpt.FoxGptH5FloatingButton;
import com.zentaria.f914.browser.jcef.bridge.BrowserBridgeManager;
import com.zentaria.f914.browser.jcef.bridge.O365CalendarBridgePolicy;
import com.zentaria.f914.browser.jcef.fx.JcefPageHost;
import com.zentaria.f914.browser.jcef.logging.JcefBrowserDebugState;
import com.zentaria.f914.browser.jcef.logging.JcefClientHandlerRegistrar;
import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.zentaria.f914.browser.jcef.logging.JcefLoadTraceLogger;
import com.zentaria.f914.browser.jcef.logging.JcefWindowLifecycleTrace;
import com.zentaria.f914.browser.jcef.runtime.JcefRenderingModePolicy;
import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;
import com.zentaria.f914.browser.jcef.runtime.JcefVideoRedirectPolicy;
import com.zentaria.f914.browser.jcef.window.BrowserWindowManager;
import com.zentaria.f914.browser.jcef.window.ManagedBrowserWindow;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Desktop launcher that prefers JCEF (if available) and falls back.
 * Hosts one reusable undecorated JFrame that is docked over the JavaFX main window's right pane.
 * Each open call swaps the frame's content and its tab context.
 * All JCEF objects are handled as Object and reached by reflection, and one client is shared per
 * process.
 * 使用 JCEF（Chromium 内核）打开应用内嵌浏览器窗口。
 * 使用 JCEF 在独立 Swing 窗口中承载远程页面。
 */
public final class JcefBrowserLauncher {
    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    private static final DesktopLocationProvider ATTENDANCE_LOCATION_PROVIDER = DesktopLocationProviders.sharedDefault();
    /**
     * Declaration order matters here. The coordinator must exist before the bridge manager,
     * because the method reference binds its receiver at this point and would throw on null.
     */
    private static final JcefAttendanceRedirectCoordinator ATTENDANCE_REDIRECT_COORDINATOR = createAttendanceRedirectCoordinator();
    private static final BrowserBridgeManager DESKTOP_BRIDGE_MANAGER =
            new BrowserBridgeManager(ATTENDANCE_REDIRECT_COORDINATOR::onBridgeResult);
    private static final JcefClientHandlerRegistrar CLIENT_HANDLER_REGISTRAR =
            new JcefClientHandlerRegistrar();
    /**
     * Keyed by the client's identity hash; the stored lists keep handler objects reachable while
     * their client is in use.
     */
    private static final ConcurrentHashMap<Integer, List<Object>> CLIENT_HANDLER_REFS = new ConcurrentHashMap<>();
    private static final String DEFAULT_JCEF_HOME_URL = "https://www.google.com";
    private static final Object CEF_INIT_LOCK = new Object();
    private static final String INTEGRATION_MODE_PROP = "believe.jcef.integration.mode";
    private static final String INTEGRATION_MODE_ENV = "BELIEVE_JCEF_INTEGRATION_MODE";
    private static final String MAC_EMBEDDED_FORCE_ENABLED_PROP = "believe.jcef.mac.embedded.force.enabled";
    private static final String SWING_WINDOW_STYLE_PROP = "believe.jcef.swing.window.style";
    private static final String SWING_WINDOW_STYLE_ENV = "BELIEVE_JCEF_SWING_WINDOW_STYLE";
    private static final String SSO_AUTO_CONTINUE_CLICK_PROP = "believe.sso.autoContinue.click";
    private static final String DEFAULT_OA_EVENT_TYPE = "1";
    private static final String SSO_TOKEN_REFRESHED_TRIGGER_MARKER = "after_sso_token_check";
    private static final String OA_PATH_TRACE_TAG = "[JCEF][OA_PATH_TRACE]";
    private static final String OA_REPOST_WATCHER_ENABLED_PROP = "believe.jcef.oa.repost.watcher.enabled";
    private static final String JCEF_MAVEN_BUILDER_ENABLED_PROP = "believe.jcef.maven.builder.enabled";
    private static final String JCEF_AUTO_INSTALL_ENABLED_PROP = "believe.jcef.auto.install.enabled";
    private static final String JCEF_DEV_AUTO_INSTALL_ENABLED_PROP = "believe.jcef.dev.auto.install.enabled";
    private static final String JCEF_REQUIRED_VERSION_PROP = "believe.jcef.required.version";
    private static final String JCEF_BUNDLE_VERSION_FILE = "believe-jcef.version";
    private static final String READINESS_GATE_ENABLED_PROP = "believe.jcef.readiness.gate.enabled";
    private static final String EMBEDDED_SETUP_TIMEOUT_SECONDS_PROP = "believe.jcef.embedded.setup.timeout.seconds";
    private static final String INIT_RETRY_ENABLED_PROP = "believe.jcef.init.retry.enabled";
    private static final String INIT_RETRY_COOLDOWN_MS_PROP = "believe.jcef.init.retry.cooldown.ms";
    private static final String INIT_RETRY_MAX_ATTEMPTS_PROP = "believe.jcef.init.retry.max";
    private static final long DEFAULT_EMBEDDED_SETUP_TIMEOUT_SECONDS = 45L;
    private static final long DEFAULT_INIT_RETRY_COOLDOWN_MS = 30_000L;
    private static final int DEFAULT_INIT_RETRY_MAX_ATTEMPTS = 1;

    /**
     * These fields are read and written from the FX, EDT and background threads, hence `volatile`.
     * Both fields are volatile so the fast path that reads them together sees writes from other
     * threads.
     * Volatile so that reads outside CEF_INIT_LOCK see the latest state; the resets shown here write
     * it only while holding the lock.
     */
    private static volatile CefInitState cefInitState = CefInitState.NOT_INITIALIZED;
    private static volatile Object cefAppSingleton;
    private static volatile Throwable cefInitFailure;
    private static volatile long cefInitLastFailureAtMs;
    private static volatile int cefInitRetryCount;
    private static volatile String cefInitStrategy = "unset";
    /**
     * The literal "none" means no recorded failure; callers compare it case-insensitively before
     * overwriting, so a more specific reason set deeper in the call chain survives. Even some
     * successful paths leave a non-"none" value, such as the video bypass.
     * Shared by every call on any thread and starts as "none". The last writer wins, so the value
     * describes only the most recent open attempt.
     */
    private static volatile String lastOpenFailureReason = "none";
    private static volatile boolean createClientCalledOnce = false;
    private static volatile CefAppBootstrapper testBootstrapper;
    private static volatile Boolean testJcefMavenPresent;

    private static final AtomicBoolean nativeLibraryLoaded = new AtomicBoolean(false);
    private static final AtomicBoolean prewarmInFlight = new AtomicBoolean(false);

    public interface RuntimeInstallProgressListener {
        void onProgress(RuntimeInstallProgress progress);
    }

    /**
     * Per-browser state shared by baseline, tab and popup hosts. The disposed flag guards against
     * closing the same browser twice.
     * Per-browser state kept until disposeTabContext. oaWatcher is null for non-OA opens and
     * popups.
     * A record cannot be changed in place, so replacing a watcher means building a new TabContext
     * with the other fields copied.
     */
    private record TabContext(Object browser, Object client, AtomicBoolean disposed,
            ScheduledExecutorService statusWatcher, ScheduledExecutorService oaWatcher,
            AtomicReference<String> externalFallbackUrl) {
    }

    private static final AtomicReference<Object> PROCESS_CLIENT = new AtomicReference<>();
    /**
     * One sequence is shared by all entry points, so the trace IDs in the logs are unique across
     * them. The first ID is 1.
     * Each open and each embedded attempt takes its own id, so one user action can log several
     * trace ids.
     */
    private static final AtomicLong OPEN_TRACE_SEQ = new AtomicLong(0L);
    private static final AtomicReference<RuntimeInstallProgressListener> RUNTIME_INSTALL_PROGRESS_LISTENER =
            new AtomicReference<>();
    private static final long OA_SWING_DUPLICATE_SUPPRESS_WINDOW_MS = 3000L;
    /**
     * Together with oaSwingLastOpenTargetKey, this records the last baseline open for the
     * duplicate suppression window.
     */
    private static final AtomicLong oaSwingLastOpenAtMs = new AtomicLong(0L);
    private static volatile String oaSwingLastOpenTargetKey = "";
    private static final AtomicLong POPUP_WINDOW_SEQ = new AtomicLong(0L);
    private static final Object TABBED_HOST_LOCK = new Object();
    /**
     * Guards baselineHostFrame, baselineHostRoot and baselineHostContext, which are always changed
     * together. BASELINE_DOCK_LOCK separately guards baselineDockBinding.
     * Writes to baselineHostContext happen under this lock; reads may happen without it because
     * the field is volatile.
     * 保护 baselineHostFrame/baselineHostContext 的复用锁，避免并发打开时竞态。
     */
    private static final Object BASELINE_HOST_LOCK = new Object();
    private static final AtomicLong TAB_SEQ = new AtomicLong(0L);
    private static final String TABBED_HOST_WINDOW_ID = "jcef-window-tabbed-host";
    private static final String BASELINE_HOST_WINDOW_ID = "jcef-window-baseline-host";
    private static final String POPUP_WINDOW_ID_PREFIX = "jcef-popup-";
    private static final BrowserWindowManager WINDOW_MANAGER = BrowserWindowManager.getInstance();
    private static final Object BASELINE_DOCK_LOCK = new Object();
    private static final int BASELINE_WINDOW_MIN_WIDTH = 320;
    private static final int BASELINE_WINDOW_MIN_HEIGHT = 220;
    private static final long BASELINE_INITIAL_RECT_TIMEOUT_MS = 1200L;
    private static final int BASELINE_INITIAL_RECT_RETRY_MS = 60;
    private static volatile JFrame tabbedHostFrame;
    private static volatile JTabbedPane tabbedHostTabs;
    /**
     * Read without a lock from several threads. Callers copy it to a local before checking it,
     * because it may change between reads.
     */
    private static volatile JFrame baselineHostFrame;
    private static volatile Component baselineHostRoot;
    private static volatile TabContext baselineHostContext;
    private static volatile BaselineDockBinding baselineDockBinding;
    private static final ConcurrentHashMap<JFrame, TabContext> popupContexts = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Component, TabContext> tabContexts = new ConcurrentHashMap<>();
    /**
     * new Color(int) takes only the low 24 bits as RGB and is always opaque, so the leading 00
     * byte does not make these colors transparent.
     */
    private static final Color CHROME_FRAME_BG = new Color(0x00ECECEF);
    private static final Color CHROME_BAR_BG = new Color(0x00F3F4F6);
    private static final Color CHROME_OMNIBOX_BG = new Color(0x00FFFFFF);
    private static final Color CHROME_TEXT = new Color(0x001F2328);
    private static final Color CHROME_MUTED_TEXT = new Color(0x0055606E);
    private static final Color CHROME_NAV_ENABLED = new Color(0x002F3742);
    private static final Color CHROME_NAV_DISABLED = new Color(0x00B5BBC4);
    private static final Color CHROME_ACCENT = new Color(0x002F6FEB);
    private static final Color CHROME_MEDIA_NOTICE = new Color(0x00F59E0B);
    private static final Color CHROME_MEDIA_NOTICE_BG = new Color(0x00FFF7E6);
    private static final Color CHROME_TAB_BG = new Color(0x00202124);
    private static final Font CHROME_FONT = new Font("SansSerif", Font.PLAIN, 13);
    private static final String MEDIA_NOTICE_MARKER = "[JCEF_MEDIA_NOTICE]";
    private static final int UNSUPPORTED_MEDIA_NOTICE_CACHE_MAX = 128;
    private static final ConcurrentHashMap<String, Long> UNSUPPORTED_MEDIA_NOTICE_URLS = new ConcurrentHashMap<>();

    private enum CefInitState {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        FAILED
    }

    @FunctionalInterface
    interface CefAppBootstrapper {
        /**
         * build may throw any Throwable, including errors, so callers must catch at that level.
         */
        Object build() throws Throwable;
    }

    private enum IntegrationMode {
        SWING_WINDOW,
        EMBEDDED,
        AUTO
    }

    private JcefBrowserLauncher() {
    }

    public static void setRuntimeInstallProgressListener(RuntimeInstallProgressListener listener) {
        RUNTIME_INSTALL_PROGRESS_LISTENER.set(listener);
    }

    public static void installRuntimeProgressUi(Supplier<Window> ownerSupplier) {
        RuntimeInstallProgressDialog.bind(ownerSupplier);
    }

    public static boolean isAvailable() {
        return isJcefAvailable();
    }

    public static boolean isRuntimeReady() {
        if (!isJcefAvailable()) {
            return false;
        }
        File installDir = resolveJcefInstallDir();
        boolean ready = isExistingJcefInstallationReady(installDir, "display_status");
        if (ready) {
            return true;
        }
        // A missing runtime still counts as ready when auto-install is enabled, because opening a
        // browser may install it on demand.
        return isJcefAutoInstallEnabled();
    }

    public static void prewarmRuntimeAsync(String source) {
        // Blank or whitespace-only sources are logged as "unknown".
        String safeSource = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(source), "unknown");
        if (!isJcefAvailable()) {
            logger.info("[JCEF][PREWARM] skip source={} reason=classes_unavailable", safeSource);
            return;
        }
        // The mode is resolved on the calling thread before any skip check and captured for the
        // queued task's logs.
        IntegrationMode mode = resolveIntegrationMode();
        if (cefInitState == CefInitState.INITIALIZED && cefAppSingleton != null && createClientCalledOnce) {
            logger.info("[JCEF][PREWARM] skip source={} reason=already_warmed", safeSource);
            return;
        }
        if (cefInitState == CefInitState.INITIALIZING) {
            logger.info("[JCEF][PREWARM] skip source={} reason=already_initializing", safeSource);
            return;
        }
        // Only one prewarm is queued at a time. The flag is cleared in the finally block,
        // including the early return for a runtime that is not ready.
        if (!prewarmInFlight.compareAndSet(false, true)) {
            logger.info("[JCEF][PREWARM] skip source={} reason=in_flight", safeSource);
            return;
        }
        // The prewarm work runs on the EDT, so createCefApp and prewarmClient execute there. This
        // method itself returns at once.
        SwingUtilities.invokeLater(() -> {
            long startAt = System.currentTimeMillis();
            try {
                File installDir = resolveJcefInstallDir();
                // Prewarm is skipped only when the runtime is missing and auto-install is off.
                // With auto-install on, createCefApp is expected to install it.
                if (!isExistingJcefInstallationReady(installDir, "prewarm." + safeSource) && !isJcefAutoInstallEnabled()) {
                    setLastOpenFailureReason("jcef_runtime_bundle_not_ready");
                    logger.warn("[JCEF][PREWARM] skip source={} reason=runtime_not_ready dir={}", safeSource,
                            installDir.getAbsolutePath());
                    return;
                }
                logger.info("[JCEF][PREWARM] start source={} mode={} state={} thread={}",
                        safeSource, mode, cefInitState, Thread.currentThread().getName());
                Object app = createCefApp();
                Object client = prewarmClient(app);
                logger.info("[JCEF][PREWARM] done source={} mode={} appReady={} clientReady={} state={} elapsed={}ms",
                        safeSource, mode, app != null, client != null,
                        cefInitState, System.currentTimeMillis() - startAt);
            } catch (Throwable ex) {
                logger.warn("[JCEF][PREWARM] failed source={} mode={} elapsed={}ms",
                        safeSource, mode, System.currentTimeMillis() - startAt, ex);
            } finally {
                prewarmInFlight.set(false);
            }
        });
    }

    public static boolean installRuntimeFromUserAction(String context) {
        if (!isJcefAvailable()) {
            setLastOpenFailureReason("jcef_classes_unavailable");
            return false;
        }
        String safeContext = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(context), "user_action");
        File installDir = resolveJcefInstallDir();
        if (isExistingJcefInstallationReady(installDir, safeContext + ".ready_before_install")) {
            return true;
        }
        // The auto-install property is process-wide. Other threads see "true" until the finally
        // block restores the earlier value.
        String oldAutoInstall = System.getProperty(JCEF_AUTO_INSTALL_ENABLED_PROP);
        try {
            // Any recorded init failure is reset first so createCefApp attempts initialization
            // again instead of reporting the old failure.
            resetFailedInitForUserInstall(safeContext);
            System.setProperty(JCEF_AUTO_INSTALL_ENABLED_PROP, "true");
            logger.warn("[JCEF][INSTALL_GUARD] context={} userAction=true autoInstall=true action=install_runtime dir={}",
                    safeContext, installDir.getAbsolutePath());
            Object app = createCefApp();
            // Success needs both a CEF app and a passing installation check afterwards. An app
            // alone is not enough.
            boolean ready = app != null
                    && isExistingJcefInstallationReady(installDir, safeContext + ".ready_after_install");
            if (!ready) {
                setLastOpenFailureReason("jcef_runtime_install_failed");
            }
            return ready;
        } finally {
            restoreSystemProperty(JCEF_AUTO_INSTALL_ENABLED_PROP, oldAutoInstall);
        }
    }

    public static void bindMainStageLifecycle(Stage mainStage) {
        WINDOW_MANAGER.attachMainStage(mainStage);
    }

    public static void recoverSwingHostForeground(String source) {
        // Unlike prewarm, the source is not trimmed. Only a blank value is replaced.
        String safeSource = StringUtils.defaultIfBlank(source, "unknown");
        SwingUtilities.invokeLater(() -> focusExistingSwingHostWindow("bridge_recover_" + safeSource));
    }

    public static void relayerSwingHostForeground(String source) {
        String safeSource = StringUtils.defaultIfBlank(source, "unknown");
        SwingUtilities.invokeLater(() -> relayerExistingSwingHostWindow("bridge_relayer_" + safeSource));
    }

    public static boolean hasForegroundManagedWindow() {
        return WINDOW_MANAGER.hasForegroundManagedWindow();
    }

    public static boolean hasManagedWindowNeedingNavigationClose() {
        return WINDOW_MANAGER.hasManagedWindowNeedingNavigationClose();
    }

    public static void disposeManagedExternalWindows(String reason) {
        String safeReason = StringUtils.defaultIfBlank(reason, "app_shutdown");
        // For macOS process shutdown the managed windows are left alone rather than disposed.
        if (isMacProcessShutdownReason(safeReason)) {
            logger.info("[JCEF_WINDOW][DISPOSE] skip managed Swing/JCEF window dispose on macOS shutdown reason={}",
                    safeReason);
            return;
        }
        WINDOW_MANAGER.disposeAll(safeReason);
    }

    public static void hideManagedExternalWindows(String reason) {
        String safeReason = StringUtils.defaultIfBlank(reason, "hide_external_windows");
        logger.info("[JCEF_WINDOW][HIDE] hide managed Swing/JCEF windows reason={}", safeReason);
        WINDOW_MANAGER.hideAll(safeReason);
    }

    public static void closeManagedExternalWindowsForNavigation(String reason) {
        String safeReason = StringUtils.defaultIfBlank(reason, "native_navigation");
        logger.info("[JCEF_WINDOW][NAV_CLOSE] close managed Swing/JCEF windows reason={}", safeReason);

        // On macOS managed windows are only hidden for navigation, while other platforms dispose
        // them.
        if (isMacOs()) {
            logger.info("[JCEF_WINDOW][NAV_CLOSE] hide managed Swing/JCEF windows on macOS reason={}",
                    safeReason);
            hideManagedExternalWindows(safeReason + "_hide");
        } else {
            logger.info("[JCEF_WINDOW][NAV_CLOSE] dispose managed Swing/JCEF windows reason={}", safeReason);
            disposeManagedExternalWindows(safeReason + "_dispose");
        }
    }

    public static Runnable prepareBrowserClose(Object browser) {
        if (browser == null) {
            return null;
        }
        AtomicReference<Runnable> result = new AtomicReference<>();
        // Host lookups run synchronously on the EDT. The returned Runnable then queues the actual
        // close on the EDT again, so callers never block on the close itself.
        runOnEdtSync(() -> {
            TabContext baseline = baselineHostContext;
            JFrame frame = baselineHostFrame;
            // The baseline host is checked first, then tabs, then popups. The browser is matched
            // by identity, and the first match wins.
            if (baseline != null && baseline.browser() == browser && frame != null && frame.isDisplayable()) {
                result.set(() -> SwingUtilities.invokeLater(() -> {
                    // By the time the deferred close runs, the baseline host may have been
                    // replaced. A stale runnable then does nothing.
                    if (baselineHostContext != baseline || baselineHostFrame != frame) return;
                    logger.info("[JCEF_BRIDGE_CLOSE] target=baseline browserId={}", JcefLoadTraceLogger.id(browser));
                    requestBridgeBrowserClose(baseline, () -> {
                        if (baselineHostContext == baseline && baselineHostFrame == frame) frame.dispose();
                    });
                }));
                return;
            }
            for (Map.Entry<Component, TabContext> entry : tabContexts.entrySet()) {
                Component root = entry.getKey();
                TabContext context = entry.getValue();
                if (context.browser() == browser) {
                    result.set(() -> SwingUtilities.invokeLater(() -> {
                        // The tab may have been closed or rebound between lookup and execution.
                        // The close applies only if the same context is still mapped.
                        if (tabContexts.get(root) != context) return;
                        logger.info("[JCEF_BRIDGE_CLOSE] target=tab browserId={}", JcefLoadTraceLogger.id(browser));
                        requestBridgeBrowserClose(context, () -> {
                            if (tabContexts.get(root) == context) closeTab(root);
                        });
                    }));
                    return;
                }
            }
            for (Map.Entry<JFrame, TabContext> entry : popupContexts.entrySet()) {
                JFrame popup = entry.getKey();
                TabContext context = entry.getValue();
                // Popups must still be displayable to match. Tabs are matched without a
                // displayability check.
                if (context.browser() == browser && popup.isDisplayable()) {
                    result.set(() -> SwingUtilities.invokeLater(() -> {
                        if (popupContexts.get(popup) != context) return;
                        logger.info("[JCEF_BRIDGE_CLOSE] target=popup browserId={}", JcefLoadTraceLogger.id(browser));
                        requestBridgeBrowserClose(context, () -> {
                            if (popupContexts.get(popup) == context) popup.dispose();
                        });
                    }));
                    return;
                }
            }
        });
        // This is null when no baseline, tab or popup holds this browser, and also when browser is
        // null.
        return result.get();
    }

    private static void requestBridgeBrowserClose(TabContext context, Runnable closeHost) {
        // Only the first close request per context gets past this point. The flag is cleared again
        // on every failure path so the browser can be closed later.
        if (!context.disposed().compareAndSet(false, true)) return;
        Object browser = context.browser();
        String browserId = JcefLoadTraceLogger.id(browser);
        AtomicBoolean completed = new AtomicBoolean();
        // The callback may arrive on any thread and more than once. It is moved to the EDT, and
        // the completed flag makes cleanup and closeHost run exactly once.
        Runnable beforeClose = () -> SwingUtilities.invokeLater(() -> {
            if (!completed.compareAndSet(false, true)) return;
            ATTENDANCE_REDIRECT_COORDINATOR.clearBrowser(browserId);
            JcefComponentRegistry.getInstance().markDetached(browserId);
            detachBrowserUiBeforeDispose(browser, "bridge_onBeforeClose");
            JcefComponentRegistry.getInstance().unregister(browserId);
            logger.info("[JCEF_BRIDGE_CLOSE] phase=onBeforeClose browserId={}", browserId);
            closeHost.run();
        });
        // The callback is registered before close is invoked so an early onBeforeClose cannot be
        // missed. If registration is refused, nothing has been touched yet, so only the disposed
        // flag is rolled back.
        if (!CLIENT_HANDLER_REGISTRAR.registerBeforeCloseCallback(browserId, beforeClose)) {
            context.disposed().set(false);
            logger.warn("[JCEF_BRIDGE_CLOSE] phase=registrationRejected browserId={}", browserId);
            return;
        }
        Component ui = null;
        List<HierarchyListener> removedListeners = new ArrayList<>();
        try {
            Object component = getBrowserUiComponent(browser);
            if (component instanceof Component browserUi) {
                ui = browserUi;
                // Retire JCEF's own hierarchy listeners; they are restored if the close request fails.
                for (HierarchyListener listener : ui.getHierarchyListeners()) {
                    // Only listeners whose class lives in the org.cef.browser package are removed.
                    // Application listeners stay attached.
                    if (listener.getClass().getName().startsWith("org.cef.browser.")) {
                        ui.removeHierarchyListener(listener);
                        removedListeners.add(listener);
                    }
                }
            }
            // setCloseAllowed is invoked before close(true). Both go through reflection on the
            // runtime class of the browser.
            Method allow = browser.getClass().getMethod("setCloseAllowed");
            allow.setAccessible(true);
            allow.invoke(browser);
            Method close = browser.getClass().getMethod("close", boolean.class);
            close.setAccessible(true);
            close.invoke(browser, true);
            // The watchers are stopped only after the close call returned without throwing. On
            // failure they keep running with the preserved host.
            closeWatcher(context.statusWatcher());
            closeWatcher(context.oaWatcher());
            logger.info("[JCEF_BRIDGE_CLOSE] phase=requested browserId={} retiredVisibilityListeners={}",
                    browserId, removedListeners.size());
            // This check only logs. If onBeforeClose never fires, the host window or tab stays
            // open rather than being disposed without the callback.
            CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS).execute(() -> {
                if (!completed.get()) {
                    logger.warn("[JCEF_BRIDGE_CLOSE] phase=callbackPending browserId={} action=preserveHost",
                            browserId);
                }
            });
        } catch (Exception ex) {
            // The rollback undoes each step taken: callback registration, the disposed flag, then
            // the retired listeners. Closing can then be requested again.
            CLIENT_HANDLER_REGISTRAR.unregisterBeforeCloseCallback(browserId, beforeClose);
            context.disposed().set(false);
            if (ui != null) for (HierarchyListener listener : removedListeners) ui.addHierarchyListener(listener);
            logger.warn("[JCEF_BRIDGE_CLOSE] phase=requestFailed browserId={} action=preserveHost", browserId, ex);
        }
    }

    /**
     * Duplicate-open suppression applies only to BASELINE_SINGLE.
     * SwingWindow style: tabbed chrome vs single browser baseline.
     */
    private enum SwingWindowStyle {
        CHROME_TABBED,
        BASELINE_SINGLE
    }

    /**
     * 校验可信 O365 行事历后关闭当前 baseline host。
     *
     * @param reason 关闭原因，仅用于诊断日志。
     * @return 满足可信页面条件时返回 true。
     */
    public static boolean closeTrustedO365Window(String reason) {
        String currentUrl = getBaselineHostCurrentUrl();
        JFrame frame = baselineHostFrame;
        // This first check runs on the caller's thread, so callers get an immediate false for an
        // untrusted page or a missing host.
        if (!O365CalendarBridgePolicy.isTrustedO365CalendarPage(currentUrl)
                || frame == null
                || !frame.isDisplayable()) {
            logger.warn("[JCEF][O365_CLOSE] skip reason={} currentUrl={} baselineReady={}",
                    StringUtils.defaultIfBlank(reason, "unknown"),
                    safeUrlForJcefLog(currentUrl),
                    frame != null && frame.isDisplayable());
            return false;
        }
        SwingUtilities.invokeLater(() -> {
            JFrame currentFrame = baselineHostFrame;
            String latestUrl = getBaselineHostCurrentUrl();
            // Re-check on the EDT, because the host can be replaced, disposed or navigated away
            // between the caller-thread check and this task running. The identity comparison stops
            // a newer host from being closed under an old request.
            if (currentFrame == null
                    || currentFrame != frame
                    || !currentFrame.isDisplayable()
                    || !O365CalendarBridgePolicy.isTrustedO365CalendarPage(latestUrl)) {
                logger.warn("[JCEF][O365_CLOSE] cancelled reason={} currentUrl={}",
                        StringUtils.defaultIfBlank(reason, "unknown"),
                        safeUrlForJcefLog(latestUrl));
                return;
            }
            logger.info("[JCEF][O365_CLOSE] dispose baseline host reason={} currentUrl={}",
                    StringUtils.defaultIfBlank(reason, "unknown"),
                    safeUrlForJcefLog(latestUrl));
            // Plain dispose is the fallback whenever the Mac-specific close reports that it did
            // not handle the frame.
            if (!closeBaselineHostOnMac(currentFrame)) {
                currentFrame.dispose();
            }
        });
        // True means the close was scheduled, not that it happened; the EDT task can still cancel
        // it.
        return true;
    }

    private static boolean isMacProcessShutdownReason(String reason) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Only macOS can report a process-shutdown reason; on any other OS this is false whatever
        // the reason says.
        if (!os.contains("mac")) {
            return false;
        }
        // A null reason becomes empty and matches nothing. Matching is a case-insensitive
        // substring test, so "MAC_APP_STOP_x" also counts.
        String normalized = StringUtils.defaultString(reason).toLowerCase(Locale.ROOT);
        return normalized.contains("app_stop")
                || normalized.contains("app_shutdown")
                || normalized.contains("process_shutdown");
    }

    public static boolean openManagedPopupWindow(String popupUrl) {
        String target = resolveNavigableInput(popupUrl);
        if (StringUtils.isBlank(target)) {
            return false;
        }
        SwingUtilities.invokeLater(() -> openPopupOnEdt(target, "Believe Popup"));
        // True only means the popup was queued on the EDT; failures inside it are not reported
        // here.
        return true;
    }

    public static Node createEmbeddedBrowserNode_v2(String url, double width, double height, String title) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        String target = resolveNavigableInput(url);
        logger.info("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=enter target={} title={} width={} height={}",
                traceId,
                safeUrlForJcefLog(target),
                StringUtils.defaultString(title),
                width,
                height);
        // Each early return yields null, and lastOpenFailureReason records why so the caller can
        // tell the cases apart.
        if (StringUtils.isBlank(target)) {
            setLastOpenFailureReason("blank_target_url");
            logger.warn("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=blankTarget", traceId);
            return null;
        }
        if (!isJcefAvailable()) {
            setLastOpenFailureReason("jcef_classes_unavailable");
            logger.warn("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=jcefUnavailable", traceId);
            return null;
        }
        if (!hasRequiredSwingNodeExports()) {
            setLastOpenFailureReason("missing_jvm_exports");
            logger.warn("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=missingExports", traceId);
            return null;
        }
        if (!ensureJcefRuntimeReadyForOpen("embedded.node_v2", traceId)) {
            logger.warn("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=runtimeNotReady target={}",
                    traceId, safeUrlForJcefLog(target));
            return null;
        }
        try {
            JcefPageHost pageHost = new JcefPageHost(false, false);
            StackPane container = new StackPane(pageHost);
            // A width or height of zero or less leaves that axis unconstrained. A positive value
            // pins min, pref and max to it on both nodes, so the layout cannot stretch or shrink
            // the browser.
            if (width > 0) {
                container.setMinWidth(width);
                container.setPrefWidth(width);
                container.setMaxWidth(width);
                pageHost.setMinWidth(width);
                pageHost.setPrefWidth(width);
                pageHost.setMaxWidth(width);
            }
            if (height > 0) {
                container.setMinHeight(height);
                container.setPrefHeight(height);
                container.setMaxHeight(height);
                pageHost.setMinHeight(height);
                pageHost.setPrefHeight(height);
                pageHost.setMaxHeight(height);
            }
            // These flags are created once per node and captured by the scene listener. Their
            // state therefore survives repeated scene changes, such as detaching and reattaching
            // the node.
            AtomicBoolean loadOnce = new AtomicBoolean(false);
            AtomicBoolean shutdownOnce = new AtomicBoolean(false);
            // The page is loaded lazily once the container is attached to a scene.
            container.sceneProperty().addListener((observable, oldScene, newScene) ->
                    onEmbeddedNodeAttached(loadOnce, traceId, target, container, pageHost, shutdownOnce, observable, oldScene, newScene));
            logger.info("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=created_deferred_load target={}",
                    traceId, safeUrlForJcefLog(target));
            return container;
        } catch (Exception ex) {
            setLastOpenFailureReason("embedded_node_v2_exception:" + ex.getClass().getSimpleName());
            logger.warn("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=exception target={}",
                    traceId, safeUrlForJcefLog(target), ex);
            return null;
        }
    }

    /**
     * 对外统一入口。
     */
    public static boolean openUrl(String url, String title) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        String resolvedTarget = resolveNavigableInput(url);
        // The video check runs before the blank check and before the JCEF availability check. A
        // video target opens externally and reports success while leaving a diagnostic reason
        // behind.
        if (shouldBypassVideoToExternal(resolvedTarget)) {
            logger.info("[JCEF][VIDEO_BYPASS] stage=openUrl.external_only target={} reason=video_target", resolvedTarget);
            BrowserUtils.openExternalLink(resolvedTarget);
            setLastOpenFailureReason("video_bypassed_to_external");
            return true;
        }
        String preparedTarget;
        if (shouldForceSignedSsoForGenericOpen(resolvedTarget)) {
            preparedTarget = prepareSignedSsoEntryUrlForOa(resolvedTarget, DEFAULT_OA_EVENT_TYPE);
            logger.info("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.forceSignedSso target={} prepared={}",
                    traceId, resolvedTarget, preparedTarget);
        } else {
            preparedTarget = prepareNavigableUrl(resolvedTarget);
        }
        IntegrationMode mode = resolveIntegrationMode();
        // This clears any reason left by an earlier open, so later failures in this call are not
        // masked.
        setLastOpenFailureReason("none");
        logger.info("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.enter target={} title={} integrationMode={}",
                traceId, preparedTarget, StringUtils.defaultString(title), mode);
        if (!isJcefAvailable()) {
            setLastOpenFailureReason("jcef_classes_unavailable");
            logger.warn("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.unavailable", traceId);
            return false;
        }
        if (mode == IntegrationMode.SWING_WINDOW) {
            if (!ensureJcefRuntimeReadyForOpen("openUrl.swingWindow", traceId)) {
                logger.warn("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.runtimeNotReady_returnFalse target={}",
                        traceId, preparedTarget);
                return false;
            }
            logger.info("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.route.swingWindow target={}",
                    traceId, preparedTarget);
            openStandaloneWindowAsync(preparedTarget, title);
            return true;
        }
        // EMBEDDED and AUTO both take this path; neither falls back to a standalone window if
        // embedding fails.
        boolean embeddedOpened = tryOpenEmbeddedInMainWindow(preparedTarget, title);
        if (embeddedOpened) {
            setLastOpenFailureReason("none");
            logger.info("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.embeddedOpened", traceId);
            return true;
        }
        // The generic reason is set only if the embedded attempt did not already record a more
        // specific one.
        if ("none".equalsIgnoreCase(lastOpenFailureReason)) {
            setLastOpenFailureReason("embedded_open_failed");
        }
        logger.warn("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.embeddedUnavailable_returnFalse", traceId);
        return false;
    }

    private static boolean shouldForceSignedSsoForGenericOpen(String targetUrl) {
        if (!isHttpUrl(targetUrl)) {
            return false;
        }
        try {
            URI uri = URI.create(StringUtils.trimToEmpty(targetUrl));
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
            // This exact host always gets a signed SSO entry. Other hosts ending in
            // ".corp.example" get one only when the query holds "silentsignin=", matched
            // case-insensitively. The bare domain "corp.example" never matches the suffix.
            if ("assistant.corp.example".equals(host)) {
                return true;
            }
            return host.endsWith(".corp.example")
                    && StringUtils.containsIgnoreCase(StringUtils.defaultString(uri.getRawQuery()), "silentsignin=");
        } catch (Exception ignored) {
            // For input that URI.create rejects, a looser substring test is used. Example:
            // "x.corp.example" anywhere in the text plus "silentSignIn=" still returns true.
            String lower = StringUtils.defaultString(targetUrl).toLowerCase(Locale.ROOT);
            return lower.contains("//assistant.corp.example")
                    || (lower.contains(".corp.example") && lower.contains("silentsignin="));
        }
    }

    /**
     * OA 跳转统一入口（URL + title + eventType）。
     */
    public static boolean openOaUrl(String url, String title, String eventType) {
        // This legacy entry passes the raw url as the display URL, so duplicate tracking keys on
        // it.
        return openOaUrl(url, title, eventType, url, "openOaUrl:legacy_entry");
    }

    public static boolean openOaUrl(String url, String title, String eventType, String displayUrl) {
        return openOaUrl(url, title, eventType, displayUrl, "openOaUrl:display_entry");
    }

    public static boolean openOaUrlEmbeddedInMainWindow(
            String url,
            String title,
            String eventType,
            String displayUrl,
            String triggerSource) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        String target = resolveNavigableInput(url);
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.enter target={} displayUrl={} title={} eventType={} triggerSource={} thread={}",
                traceId,
                safeUrlForJcefLog(target),
                safeUrlForJcefLog(displayUrl),
                StringUtils.defaultString(title),
                StringUtils.defaultString(eventType),
                StringUtils.defaultString(triggerSource),
                Thread.currentThread().getName());
        // Here the blank check comes before the video bypass, unlike in openUrl.
        if (StringUtils.isBlank(target)) {
            setLastOpenFailureReason("blank_target_url");
            return false;
        }
        if (shouldBypassVideoToExternal(target)) {
            logger.info("[JCEF][VIDEO_BYPASS] stage=openOaUrlEmbeddedInMainWindow.external_only target={} reason=video_target", target);
            BrowserUtils.openExternalLink(target);
            setLastOpenFailureReason("video_bypassed_to_external");
            return true;
        }
        if (!isJcefAvailable()) {
            setLastOpenFailureReason("jcef_classes_unavailable");
            logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.jcefUnavailable target={}",
                    traceId, safeUrlForJcefLog(target));
            return false;
        }
        String safeEventType = normalizeOaEventTypeForJcef(eventType);
        logOaEventTypeNormalization("openOaUrlEmbeddedInMainWindow", eventType, safeEventType);
        String normalizedTarget = BrowserUtils.normalizeWebViewTargetUrlForJcef(target);
        String preparedTarget = prepareSignedSsoEntryUrlForOa(normalizedTarget, safeEventType);
        // Duplicate tracking and the OAuth watcher use this display URL rather than the prepared
        // target. A blank displayUrl falls back to the normalized target.
        String shownUrl = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(displayUrl), normalizedTarget);

        if (isBaselineHostReady()) {
            String currentUrl = getBaselineHostCurrentUrl();
            // The watcher is replaced before the duplicate check, so it is updated even when the
            // open only focuses the existing window.
            replaceBaselineOauthWatcherForTarget(safeEventType, shownUrl, "embedded_main_pane_reuse_baseline");
            // A duplicate open either focuses the existing window or reloads it.
            if (shouldSuppressDuplicateSwingOaOpen(shownUrl)) {
                // A suppressed duplicate returns without loading only when the current page allows
                // focusing. Otherwise it falls through and reloads the existing baseline host.
                if (shouldFocusDuplicateSwingOaOpen(currentUrl)) {
                    logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.reuseBaselineDuplicate target={} currentUrl={} action=focus_existing_window",
                            traceId, safeUrlForJcefLog(shownUrl), safeUrlForJcefLog(currentUrl));
                    focusExistingSwingHostWindow("embedded_main_pane_duplicate_open_suppressed");
                    setLastOpenFailureReason("none");
                    return true;
                }
                logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.reloadDuplicate target={} currentUrl={} currentStage={} action=reload_existing_baseline",
                        traceId,
                        safeUrlForJcefLog(shownUrl),
                        safeUrlForJcefLog(currentUrl),
                        classifyOauthStage(currentUrl));
            }
            logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.reuseBaseline target={} currentUrl={} action=load_existing_baseline",
                    traceId, safeUrlForJcefLog(shownUrl), safeUrlForJcefLog(currentUrl));
            loadUrlOnExistingBaselineHost(preparedTarget);
            rememberSwingOaOpen(shownUrl);
            focusExistingSwingHostWindow("embedded_main_pane_reuse_baseline_reload");
            setLastOpenFailureReason("none");
            return true;
        }
        if (resolveIntegrationMode() == IntegrationMode.SWING_WINDOW
                && resolveSwingWindowStyle() == SwingWindowStyle.BASELINE_SINGLE) {
            if (!ensureJcefRuntimeReadyForOpen("openOaUrlEmbeddedInMainWindow.baselineSingle", traceId)) {
                logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.baselineRuntimeNotReady target={} eventType={} triggerSource={}",
                        traceId, safeUrlForJcefLog(preparedTarget), safeEventType, StringUtils.defaultString(triggerSource));
                return false;
            }
            logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.routeBaselineSingle target={} eventType={} triggerSource={}",
                    traceId, safeUrlForJcefLog(preparedTarget), safeEventType, StringUtils.defaultString(triggerSource));
            // The open is recorded before the window is created asynchronously, so the record
            // exists even before the window appears.
            rememberSwingOaOpen(shownUrl);
            openStandaloneWindowAsync(preparedTarget, title, safeEventType, shownUrl);
            setLastOpenFailureReason("none");
            return true;
        }
        boolean embeddedOpened = tryOpenEmbeddedInMainWindow(preparedTarget, title, safeEventType, shownUrl);
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.embeddedResult target={} opened={} lastReason={}",
                traceId, safeUrlForJcefLog(preparedTarget), embeddedOpened, getLastOpenFailureReason());
        if (embeddedOpened) {
            setLastOpenFailureReason("none");
            return true;
        }
        // A reason already set by the embedded attempt is kept; only "none" is replaced.
        if ("none".equalsIgnoreCase(lastOpenFailureReason)) {
            setLastOpenFailureReason("oa_embedded_open_failed");
        }
        return false;
    }

    /**
     * Checks run in this order: blank target, video bypass, JCEF availability, token deferral,
     * then routing. A true result also covers opens that were deferred, sent to the external
     * browser, or that only focused an existing window.
     */
    public static boolean openOaUrl(String url, String title, String eventType, String displayUrl, String triggerSource) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        String target = resolveNavigableInput(url);
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.enter target={} displayUrl={} title={} eventType={} triggerSource={} thread={}",
                traceId, safeUrlForJcefLog(target), safeUrlForJcefLog(displayUrl), StringUtils.defaultString(title),
                StringUtils.defaultString(eventType), StringUtils.defaultString(triggerSource), Thread.currentThread().getName());
        if (StringUtils.isBlank(target)) {
            setLastOpenFailureReason("blank_target_url");
            logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.blankTarget", traceId);
            return false;
        }
        // Reports success, but the recorded reason shows the page went to the external browser and
        // not to JCEF.
        if (shouldBypassVideoToExternal(target)) {
            logger.info("[JCEF][VIDEO_BYPASS] stage=openOaUrl.external_only target={} reason=video_target", target);
            BrowserUtils.openExternalLink(target);
            setLastOpenFailureReason("video_bypassed_to_external");
            return true;
        }
        if (!isJcefAvailable()) {
            setLastOpenFailureReason("jcef_classes_unavailable");
            logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.jcefUnavailable target={}", traceId, safeUrlForJcefLog(target));
            return false;
        }
        String safeEventType = normalizeOaEventTypeForJcef(eventType);
        logOaEventTypeNormalization("openOaUrl", eventType, safeEventType);
        String safeTriggerSource = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(triggerSource), "unknown");
        String normalizedTarget = BrowserUtils.normalizeWebViewTargetUrlForJcef(target);
        // Returns true before anything is shown. The real open comes later, from the token refresh
        // callback.
        if (deferOaOpenUntilSsoTokenReady(normalizedTarget, title, safeEventType, displayUrl, safeTriggerSource)) {
            setLastOpenFailureReason("none");
            return true;
        }
        String preparedTarget = prepareSignedSsoEntryUrlForOa(normalizedTarget, safeEventType);
        // Duplicate detection and fallback use the stable display URL. The prepared target can be
        // a fresh temp file URI on every call.
        String shownUrl = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(displayUrl), normalizedTarget);
        IntegrationMode mode = resolveIntegrationMode();
        logger.info("[JCEF][OA_TRACE] openOaUrl target={} preparedTarget={} displayUrl={} eventType={} integrationMode={} triggerSource={}",
                normalizedTarget,
                preparedTarget,
                shownUrl,
                safeEventType,
                mode,
                safeTriggerSource);
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.mode target={} prepared={} shown={} mode={} lastReason={}",
                traceId, safeUrlForJcefLog(normalizedTarget), safeUrlForJcefLog(preparedTarget), safeUrlForJcefLog(shownUrl), mode, getLastOpenFailureReason());
        if (mode == IntegrationMode.SWING_WINDOW) {
            if (!ensureJcefRuntimeReadyForOpen("openOaUrl.swingWindow", 0L)) {
                logger.warn("[JCEF][OA_TRACE] runtimeNotReady_returnFalse target={} eventType={} triggerSource={}",
                        preparedTarget, safeEventType, safeTriggerSource);
                return false;
            }
            // The baseline host is reused only when it is both the configured style and ready.
            // Otherwise a standalone window is opened asynchronously.
            if (resolveSwingWindowStyle() == SwingWindowStyle.BASELINE_SINGLE && isBaselineHostReady()) {
                String currentUrl = getBaselineHostCurrentUrl();
                // The OAuth watcher is replaced before the duplicate check, so it follows this
                // target even when the open is suppressed.
                replaceBaselineOauthWatcherForTarget(safeEventType, shownUrl, "oa_reuse_baseline");
                if (shouldSuppressDuplicateSwingOaOpen(shownUrl)) {
                    // A duplicate is only focused when the current page allows it. Otherwise it
                    // falls through and reloads the prepared target.
                    if (shouldFocusDuplicateSwingOaOpen(currentUrl)) {
                        logger.warn("[JCEF][OA_TRACE] suppressDuplicateSwingOpen displayUrl={} currentUrl={} eventType={} action=focus_existing_window triggerSource={}",
                                shownUrl, safeUrlForJcefLog(currentUrl), safeEventType, safeTriggerSource);
                        focusExistingSwingHostWindow("oa_duplicate_open_suppressed");
                        setLastOpenFailureReason("none");
                        return true;
                    }
                    logger.warn("[JCEF][OA_TRACE] duplicateSwingOpenReload displayUrl={} currentUrl={} currentStage={} eventType={} triggerSource={}",
                            shownUrl, safeUrlForJcefLog(currentUrl), classifyOauthStage(currentUrl), safeEventType, safeTriggerSource);
                } else {
                    logger.info("[JCEF][OA_TRACE] reuseBaselineSwingOpen displayUrl={} currentUrl={} currentStage={} eventType={} triggerSource={}",
                            shownUrl, safeUrlForJcefLog(currentUrl), classifyOauthStage(currentUrl), safeEventType, safeTriggerSource);
                }
                updateBaselineExternalFallbackUrl(shownUrl, "oa_reuse_baseline_reload");
                loadUrlOnExistingBaselineHost(preparedTarget);
                rememberSwingOaOpen(shownUrl);
                focusExistingSwingHostWindow("oa_reuse_baseline_reload");
                setLastOpenFailureReason("none");
                return true;
            }
            logger.info("[JCEF][OA_TRACE] route.swingWindow target={} eventType={} triggerSource={}",
                    preparedTarget, safeEventType, safeTriggerSource);
            logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.routeSwingWindow target={} reason=integrationModeSwingWindow",
                    traceId, safeUrlForJcefLog(preparedTarget));
            rememberSwingOaOpen(shownUrl);
            openStandaloneWindowAsync(preparedTarget, title, safeEventType, shownUrl);
            setLastOpenFailureReason("none");
            return true;
        }
        // Every mode other than SWING_WINDOW, AUTO included, takes the embedded route.
        boolean embeddedOpened = tryOpenEmbeddedInMainWindow(preparedTarget, title, safeEventType, shownUrl);
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.embeddedResult target={} opened={} lastReason={}",
                traceId, safeUrlForJcefLog(preparedTarget), embeddedOpened, getLastOpenFailureReason());
        if (embeddedOpened) {
            setLastOpenFailureReason("none");
            return true;
        }
        // Keeps a more specific reason recorded by the embedded attempt. Only the neutral "none"
        // is replaced.
        if ("none".equalsIgnoreCase(lastOpenFailureReason)) {
            setLastOpenFailureReason("oa_embedded_open_failed");
        }
        logger.warn("[JCEF][OPEN_TRACE] stage=openOaUrl.embeddedUnavailable_returnFalse target={}", preparedTarget);
        return false;
    }

    // Writes data:text/html URLs to a temporary HTML file and returns its file URI.
    private static String prepareNavigableUrl(String rawUrl) {
        // Null and whitespace-only input come back as an empty string.
        String url = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("data:text/html")) {
            return url;
        }
        try {
            int commaIndex = url.indexOf(',');
            // A comma at the end means an empty payload, so the raw URL is returned unchanged.
            if (commaIndex <= 0 || commaIndex >= url.length() - 1) {
                return url;
            }
            String meta = url.substring(0, commaIndex).toLowerCase(Locale.ROOT);
            String payload = url.substring(commaIndex + 1);
            String html;
            // The meta part was lowercased, so ";BASE64" is also treated as Base64.
            if (meta.contains(";base64")) {
                byte[] bytes = Base64.getDecoder().decode(payload);
                html = new String(bytes, StandardCharsets.UTF_8);
            } else {
                // URLDecoder also turns '+' into a space. For example, "data:text/html,%3Cb%3Ehi"
                // gives "<b>hi".
                html = URLDecoder.decode(payload, StandardCharsets.UTF_8);
            }
            // One temp file is created per call. Files remain until the JVM exits.
            Path tempHtml = Files.createTempFile("believe-jcef-sso-", ".html");
            Files.writeString(tempHtml, html, StandardCharsets.UTF_8);
            tempHtml.toFile().deleteOnExit();
            String resolved = tempHtml.toUri().toString();
            logger.info("[JCEF] data url converted to temp html: {}", resolved);
            return resolved;
        } catch (Exception ex) {
            logger.warn("[JCEF] failed to convert data url, fallback to raw data url", ex);
            return url;
        }
    }

    /**
     * The strict variant throws IllegalArgumentException for anything that is not HTTP(S) with a
     * host. Build failures are wrapped in IllegalStateException instead of falling back.
     */
    public static String prepareSignedSsoEntryUrl(String targetUrl, String eventType) {
        String normalizedTarget = StringUtils.trimToEmpty(targetUrl);
        if (!isHttpUrlWithHost(normalizedTarget)) {
            throw new IllegalArgumentException("targetUrl must be HTTP(S)");
        }
        try {
            return buildSignedSsoEntryUrl(normalizedTarget, eventType);
        } catch (Exception ex) {
            logger.warn("[JCEF][OA_TRACE] initialSignedPost failed target={} eventType={} action=reject reason={}",
                    safeUrlForJcefLog(normalizedTarget),
                    StringUtils.defaultString(eventType),
                    ex.getClass().getSimpleName());
            throw new IllegalStateException("Unable to prepare signed SSO entry", ex);
        }
    }

    /**
     * The lenient variant used by openOaUrl falls back to navigating the target directly, without
     * a signed entry.
     */
    private static String prepareSignedSsoEntryUrlForOa(String targetUrl, String eventType) {
        String normalizedTarget = StringUtils.trimToEmpty(targetUrl);
        if (!isHttpUrlWithHost(normalizedTarget)) {
            return prepareNavigableUrl(normalizedTarget);
        }
        try {
            return buildSignedSsoEntryUrl(normalizedTarget, eventType);
        } catch (Exception ex) {
            logger.warn("[JCEF][OA_TRACE] initialSignedPost failed target={} eventType={} fallback=direct reason={}",
                    safeUrlForJcefLog(normalizedTarget),
                    StringUtils.defaultString(eventType),
                    ex.getClass().getSimpleName());
            return prepareNavigableUrl(normalizedTarget);
        }
    }

    /**
     * Wraps the gateway POST page in a Base64 data URL, then turns it into a temp file URI. If
     * that conversion fails, the result stays a data URL.
     */
    private static String buildSignedSsoEntryUrl(String normalizedTarget, String eventType) throws Exception {
        String gatewayUrl = BrowserUtils.buildSsoGatewayUrlForJcef(normalizedTarget);
        String postHtml = SsoRedirectServer.buildPostHtml(gatewayUrl, eventType);
        String dataUrl = "data:text/html;base64," + Base64.getEncoder()
                .encodeToString(postHtml.getBytes(StandardCharsets.UTF_8));
        String prepared = prepareNavigableUrl(dataUrl);
        logger.info("[JCEF][OA_TRACE] initialSignedPost target={} gateway={} eventType={} entry={}",
                safeUrlForJcefLog(normalizedTarget),
                safeUrlForJcefLog(gatewayUrl),
                StringUtils.defaultString(eventType),
                safeUrlForJcefLog(prepared));
        return prepared;
    }

    private static boolean isHttpUrlWithHost(String targetUrl) {
        if (!isHttpUrl(targetUrl)) {
            return false;
        }
        try {
            // URI.create throws on illegal characters, and that case yields false here.
            URI uri = URI.create(StringUtils.trimToEmpty(targetUrl));
            return StringUtils.isNotBlank(uri.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Blank values and placeholder values become "1". Apart from the first literal, the
     * placeholders are compared case-insensitively.
     */
    private static String normalizeOaEventTypeForJcef(String eventType) {
        String normalized = StringUtils.trimToEmpty(eventType);
        if (StringUtils.isBlank(normalized)
                || "未知".equals(normalized)
                || "unknown".equalsIgnoreCase(normalized)
                || "undefined".equalsIgnoreCase(normalized)
                || "null".equalsIgnoreCase(normalized)) {
            return DEFAULT_OA_EVENT_TYPE;
        }
        return normalized;
    }

    private static boolean deferOaOpenUntilSsoTokenReady(String normalizedTarget, String title, String eventType,
            String displayUrl, String triggerSource) {
        boolean deferred = shouldDeferSsoTokenRefresh(triggerSource,
                OAuthTokenRefreshManager.isSessionTokenRefreshRecommendedForSso());
        if (!deferred) {
            return false;
        }
        String safeTriggerSource = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(triggerSource), "unknown");
        // The marker makes shouldDeferSsoTokenRefresh return false on the retry, so an open is
        // deferred at most once.
        String retryTriggerSource = safeTriggerSource + ":after_sso_token_check";
        logger.info("[JCEF][OA_TRACE] deferOpenForSsoTokenRefresh target={} eventType={} triggerSource={}",
                safeUrlForJcefLog(normalizedTarget),
                StringUtils.defaultString(eventType),
                safeTriggerSource);
        CompletableFuture
                .supplyAsync(() -> OAuthTokenRefreshManager.ensureFreshSessionTokenForSso("jcef_open"))
                .whenComplete((token, ex) -> {
                    // A failed refresh is only logged. The open is retried either way.
                    if (ex != null) {
                        logger.warn("[JCEF][OA_TRACE] ssoTokenRefreshBeforeOpen failed target={} triggerSource={} reason={}",
                                safeUrlForJcefLog(normalizedTarget),
                                safeTriggerSource,
                                ex.toString());
                    }
                    Runnable retryOpen = () -> openOaUrl(normalizedTarget, title, eventType, displayUrl, retryTriggerSource);
                    try {
                        Platform.runLater(retryOpen);
                    } catch (IllegalStateException platformEx) {
                        logger.warn("[JCEF][OA_TRACE] platformUnavailableForSsoRetry target={} triggerSource={} action=direct_retry",
                                safeUrlForJcefLog(normalizedTarget),
                                retryTriggerSource,
                                platformEx);
                        retryOpen.run();
                    }
                });
        return true;
    }

    private static boolean shouldDeferSsoTokenRefresh(String triggerSource, boolean refreshRecommended) {
        String source = StringUtils.defaultString(triggerSource);
        // The marker may appear anywhere in the source, in any case. A null source counts as
        // empty.
        return refreshRecommended && !StringUtils.containsIgnoreCase(source, SSO_TOKEN_REFRESHED_TRIGGER_MARKER);
    }

    static boolean shouldDeferSsoTokenRefreshForTest(String triggerSource, boolean refreshRecommended) {
        return shouldDeferSsoTokenRefresh(triggerSource, refreshRecommended);
    }

    private static void logOaEventTypeNormalization(String source, String rawEventType, String normalizedEventType) {
        String raw = StringUtils.trimToEmpty(rawEventType);
        String normalized = StringUtils.defaultString(normalizedEventType);
        // The trimmed raw value is compared, so trimming alone is not logged.
        if (StringUtils.equals(raw, normalized)) {
            return;
        }
        logger.info("[JCEF][OA_TRACE] eventTypeNormalized source={} raw={} normalized={}",
                StringUtils.defaultIfBlank(source, "unknown"),
                StringUtils.defaultString(rawEventType),
                normalized);
    }

    private static boolean isHttpUrl(String url) {
        String lower = StringUtils.defaultString(url).toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static boolean shouldBypassVideoToExternal(String targetUrl) {
        return JcefVideoRedirectPolicy.isVideoRedirectEnabled() && JcefVideoRedirectPolicy.isTopLevelVideoUrl(targetUrl);
    }

    /**
     * Runs the embedded open on the FX thread. Called from that thread, it runs directly, because
     * waiting there for a task queued to the same thread would always time out.
     */
    private static boolean tryOpenEmbeddedInMainWindow(String url, String title) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        logger.info("[JCEF][OPEN_TRACE] traceId={} stage=tryOpenEmbedded.enter url={}", traceId, url);
        try {
            MainWindowsController controller = BelieveManager.getSessionManager().getMainWindowsController();
            if (controller == null) {
                setLastOpenFailureReason("no_main_window_controller");
                logger.warn("[JCEF][OPEN_TRACE] traceId={} stage=tryOpenEmbedded.noController", traceId);
                return false;
            }
            if (Platform.isFxApplicationThread()) {
                boolean ok = openEmbeddedOnFx(controller, url, title);
                logger.info("[JCEF][OPEN_TRACE] traceId={} stage=tryOpenEmbedded.fxDirect result={}", traceId, ok);
                return ok;
            }
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    result.complete(openEmbeddedOnFx(controller, url, title));
                } catch (Exception ex) {
                    logger.warn("[JCEF] openEmbeddedOnFx failed url={}", url, ex);
                    result.complete(false);
                }
            });
            // On the 3 second timeout the caught TimeoutException yields false. The queued task
            // still runs later and may still attach the page.
            boolean ok = result.get(3, TimeUnit.SECONDS);
            logger.info("[JCEF][OPEN_TRACE] traceId={} stage=tryOpenEmbedded.fxAsync result={}", traceId, ok);
            return ok;
        } catch (Exception ex) {
            setLastOpenFailureReason("try_open_embedded_exception:" + ex.getClass().getSimpleName());
            logger.warn("[JCEF] tryOpenEmbeddedInMainWindow failed url={}", url, ex);
            logger.warn("[JCEF][OPEN_TRACE] traceId={} stage=tryOpenEmbedded.exception error={}", traceId, ex.toString());
            return false;
        }
    }

    /**
     * The display URL defaults to the target URL.
     */
    private static boolean tryOpenEmbeddedInMainWindow(String url, String title, String eventType) {
        return tryOpenEmbeddedInMainWindow(url, title, eventType, url);
    }

    /**
     * Same thread handling and 3 second limit as the two-argument variant. Failures record a
     * reason with an "oa" marker.
     */
    private static boolean tryOpenEmbeddedInMainWindow(String url, String title, String eventType, String displayUrl) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=tryOpenEmbeddedOA.enter url={} displayUrl={} title={} eventType={} fxThread={} thread={}",
                traceId, safeUrlForJcefLog(url), safeUrlForJcefLog(displayUrl), StringUtils.defaultString(title),
                StringUtils.defaultString(eventType), Platform.isFxApplicationThread(), Thread.currentThread().getName());
        try {
            MainWindowsController controller = BelieveManager.getSessionManager().getMainWindowsController();
            if (controller == null) {
                setLastOpenFailureReason("no_main_window_controller");
                logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=tryOpenEmbeddedOA.noController", traceId);
                return false;
            }
            if (Platform.isFxApplicationThread()) {
                boolean ok = openEmbeddedOnFx(controller, url, title, eventType, displayUrl);
                logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=tryOpenEmbeddedOA.fxDirect result={} lastReason={}",
                        traceId, ok, getLastOpenFailureReason());
                return ok;
            }
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    result.complete(openEmbeddedOnFx(controller, url, title, eventType, displayUrl));
                } catch (Exception ex) {
                    logger.warn("[JCEF] openEmbeddedOnFx(OA) failed url={}", url, ex);
                    result.complete(false);
                }
            });
            boolean ok = result.get(3, TimeUnit.SECONDS);
            logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=tryOpenEmbeddedOA.fxAsync result={} lastReason={}",
                    traceId, ok, getLastOpenFailureReason());
            return ok;
        } catch (Exception ex) {
            setLastOpenFailureReason("try_open_embedded_oa_exception:" + ex.getClass().getSimpleName());
            logger.warn("[JCEF] tryOpenEmbeddedInMainWindow(OA) failed url={}", url, ex);
            logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=tryOpenEmbeddedOA.exception url={} error={}",
                    traceId, safeUrlForJcefLog(url), ex.toString());
            return false;
        }
    }

    /**
     * Must run on the FX thread. The JVM export check comes before any host is created.
     */
    private static boolean openEmbeddedOnFx(MainWindowsController controller, String url, String title) {
        if (controller == null) {
            return false;
        }
        if (!hasRequiredSwingNodeExports()) {
            setLastOpenFailureReason("missing_jvm_exports");
            logger.warn("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFx.skip reason=missing_jvm_exports");
            return false;
        }
        try {
            String target = resolveNavigableInput(url);
            JcefPageHost pageHost = new JcefPageHost(false, false);
            logger.info("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFx.pageHostCreated target={}", target);
            Runnable cleanup = pageHost::shutdownHost;
            // The host is handed to the controller, with shutdownHost as its cleanup, before a
            // page is loaded into it.
            controller.showEmbeddedWebContent(pageHost, false, cleanup);
            pageHost.load(target);
            logger.info("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFx.pageHostLoaded target={}", target);
            logger.info("[JCEF] embedded route switched to JcefPageHost target={}", target);
            logger.info("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFx.attached target={}", target);
            return true;
        } catch (Exception ex) {
            setLastOpenFailureReason("open_embedded_fx_exception:" + ex.getClass().getSimpleName());
            logger.warn("[JCEF] openEmbeddedOnFx via JcefPageHost failed url={}", url, ex);
            logger.warn("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFx.failed url={} error={}", url, ex.toString());
            return false;
        }
    }

    /**
     * The display URL defaults to the target URL.
     */
    private static boolean openEmbeddedOnFx(MainWindowsController controller, String url, String title, String eventType) {
        return openEmbeddedOnFx(controller, url, title, eventType, url);
    }

    private static boolean openEmbeddedOnFx(MainWindowsController controller, String url, String title, String eventType, String displayUrl) {
        if (controller == null) {
            return false;
        }
        logger.info("[JCEF][ROUTE_TRACE] stage=openEmbeddedOnFxOA.enter url={} displayUrl={} title={} eventType={} controller={} fxThread={}",
                safeUrlForJcefLog(url),
                safeUrlForJcefLog(displayUrl),
                StringUtils.defaultString(title),
                StringUtils.defaultString(eventType),
                controller.getClass().getName(),
                Platform.isFxApplicationThread());
        // Without the JVM exports the SwingNode needs, nothing is shown. The caller gets false and
        // the reason is recorded.
        if (!hasRequiredSwingNodeExports()) {
            setLastOpenFailureReason("missing_jvm_exports");
            logger.warn("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFxOA.skip reason=missing_jvm_exports");
            return false;
        }
        SwingNode swingNode = new SwingNode();
        JPanel panel = new JPanel(new BorderLayout());
        AtomicReference<Object> browserRef = new AtomicReference<>();
        AtomicReference<Object> clientRef = new AtomicReference<>();
        AtomicReference<ScheduledExecutorService> oaWatcherRef = new AtomicReference<>();
        AtomicBoolean disposed = new AtomicBoolean(false);
        AtomicBoolean closeOnce = new AtomicBoolean(false);
        BorderPane container = new BorderPane();
        container.setCenter(swingNode);

        // The address field shows the trimmed `displayUrl` when it is not blank, and the raw `url`
        // otherwise.
        TextField addressField = new TextField(StringUtils.defaultIfBlank(StringUtils.trimToEmpty(displayUrl), url));
        Button backBtn = new Button("<");
        Button forwardBtn = new Button(">");
        Button reloadBtn = new Button("R");
        Button closeBtn = new Button("X");
        Label backendBadge = new Label("JCEF_OA_EMBEDDED");

        backendBadge.setStyle("-fx-font-size: 11px;-fx-font-weight: 700;-fx-text-fill: #0B5BD3;-fx-background-color: rgba(11,91,211,0.12);-fx-background-radius: 12;-fx-border-radius: 12;-fx-border-color: rgba(11,91,211,0.45);-fx-border-width: 1;-fx-padding: 2 10 2 10;");

        backBtn.setFocusTraversable(false);
        forwardBtn.setFocusTraversable(false);
        reloadBtn.setFocusTraversable(false);
        closeBtn.setFocusTraversable(false);

        // Until the attach completes `browserRef` is null, so these handlers may see no browser.
        backBtn.setOnAction(e -> onEmbeddedBackClicked(browserRef, e));
        forwardBtn.setOnAction(e -> onEmbeddedForwardClicked(browserRef, e));
        reloadBtn.setOnAction(e -> onEmbeddedReloadClicked(browserRef, e));
        // Tears down the browser and panel first, then asks the controller to remove the embedded
        // view.
        closeBtn.setOnAction(e -> {
            closeEmbeddedContextOnce("close_button", closeOnce, disposed, browserRef, clientRef, oaWatcherRef, panel, swingNode);
            controller.closeEmbeddedWebContent();
        });
        addressField.setOnAction(e -> {
            String next = resolveNavigableInput(addressField.getText());
            addressField.setText(next);
            loadUrl(browserRef.get(), prepareSignedSsoEntryUrlForOa(next, eventType));
        });

        HBox topBar = new HBox(6, backendBadge, backBtn, forwardBtn, reloadBtn, addressField, closeBtn);
        topBar.setPadding(new javafx.geometry.Insets(8, 10, 8, 10));
        HBox.setHgrow(addressField, Priority.ALWAYS);
        container.setTop(topBar);

        // The close button, the controller cleanup, rollback and timeout all share `closeOnce`, so
        // the teardown runs once whichever path triggers it.
        Runnable closeOnceAction = () -> closeEmbeddedContextOnce("embedded_cleanup_callback", closeOnce, disposed, browserRef, clientRef, oaWatcherRef, panel, swingNode);
        Runnable cleanup = closeOnceAction;

        // The container is shown before any browser exists. The cleanup callback lets the
        // controller release the browser when it closes this content.
        controller.showEmbeddedWebContent(container, false, cleanup);
        logger.info("[JCEF][ROUTE_TRACE] stage=openEmbeddedOnFxOA.showEmbeddedWebContent url={} container={} topBar=true fallbackConfigured=true",
                safeUrlForJcefLog(url),
                container.getClass().getName());

        // `afterSuccess` reads `browserRef`, which the EDT sets before it posts the attach task,
        // so the browser is already visible here. The fallback opens the same URL outside embedded
        // mode.
        Runnable startSetup = () -> startEmbeddedSetupAsync(
                controller,
                panel,
                swingNode,
                url,
                browserRef,
                clientRef,
                disposed,
                closeOnce,
                closeOnceAction,
                () -> {
                    // The watcher is stored in `oaWatcherRef` so that `closeEmbeddedContextOnce`
                    // shuts it down together with the browser.
                    oaWatcherRef.set(startOauthRepostWatcher(browserRef.get(), eventType, disposed, displayUrl, ""));
                    startFoxGptDomOverlayInstallBurst(browserRef.get(), displayUrl, title);
                },
                () -> openOnEdt(url, title, eventType, displayUrl));
        logger.info("[JCEF][ROUTE_TRACE] stage=openEmbeddedOnFxOA.startReadinessGate url={} closeOnce={} nodeSceneReady={}",
                safeUrlForJcefLog(url),
                closeOnce.get(),
                container.getScene() != null);
        startEmbeddedSetupWithReadinessGate(container, url, closeOnce, startSetup);
        return true;
    }

    /**
     * A blank value reads as "none".
     */
    public static String getLastOpenFailureReason() {
        return StringUtils.defaultIfBlank(lastOpenFailureReason, "none");
    }

    private static String safeUrlForJcefLog(String rawUrl) {
        String value = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("data:")) {
            return "data:...";
        }
        if (lower.startsWith("file:")) {
            return "file:...";
        }
        try {
            URI uri = new URI(value);
            String scheme = StringUtils.defaultString(uri.getScheme());
            String host = StringUtils.defaultString(uri.getHost());
            String path = StringUtils.defaultString(uri.getRawPath());
            String queryMarker = StringUtils.isBlank(uri.getRawQuery()) ? "" : "?...";
            String fragmentMarker = StringUtils.isBlank(uri.getRawFragment()) ? "" : "#...";
            if (StringUtils.isNotBlank(scheme) && StringUtils.isNotBlank(host)) {
                return StringUtils.abbreviate(scheme + "://" + host + path + queryMarker + fragmentMarker, 220);
            }
        } catch (Exception ignored) {
            // fallback to lightweight masking below
        }
        // Values that do not parse, or that lack a scheme or host, keep only the text before '?'.
        int queryIdx = value.indexOf('?');
        String sanitized = queryIdx >= 0 ? value.substring(0, queryIdx) + "?..." : value;
        return StringUtils.abbreviate(sanitized, 220);
    }

    private static void setLastOpenFailureReason(String reason) {
        // A blank reason is stored as "unknown".
        lastOpenFailureReason = StringUtils.defaultIfBlank(reason, "unknown");
    }

    private static void startEmbeddedSetupAsync(MainWindowsController controller,
                                                 JPanel panel,
                                                 SwingNode swingNode,
                                                 String url,
                                                 AtomicReference<Object> browserRef,
                                                 AtomicReference<Object> clientRef,
                                                 AtomicBoolean disposed,
                                                 AtomicBoolean closeOnce,
                                                 Runnable closeOnceAction,
                                                 Runnable afterSuccess,
                                                 Runnable onFailureFallback) {
        // If a precondition fails this returns silently: no watchdog is started, the view is not
        // closed and no fallback is opened.
        if (controller == null || panel == null || swingNode == null || StringUtils.isBlank(url)
                || disposed == null || closeOnce == null || closeOnceAction == null) {
            return;
        }
        AtomicBoolean resolved = new AtomicBoolean(false);
        final long startAt = System.currentTimeMillis();
        // The timeout counts from scheduling, so time spent waiting in the EDT queue also counts
        // toward it.
        final long timeoutSeconds = resolveEmbeddedSetupTimeoutSeconds();
        logger.info("[JCEF][ROUTE_TRACE] stage=embeddedSetup.schedule url={} fallbackConfigured={} readinessGate={} fxNodeReady={} closeOnce={}",
                safeUrlForJcefLog(url),
                onFailureFallback != null,
                isReadinessGateEnabled(),
                isFxNodeReady(swingNode),
                closeOnce.get());
        logger.info("[JCEF][ROUTE_TRACE] stage=embeddedSetup.watchdog url={} timeoutSeconds={} initState={}",
                safeUrlForJcefLog(url), timeoutSeconds, cefInitState);
        // CEF objects and the Swing panel are created and changed on the EDT. The SwingNode is
        // attached later on the FX thread.
        SwingUtilities.invokeLater(() -> {
            AtomicReference<Component> uiRef = new AtomicReference<>();
            AtomicReference<Object> browserLocalRef = new AtomicReference<>();
            AtomicReference<Object> clientLocalRef = new AtomicReference<>();
            try {
                logger.info("[JCEF] embedded setup start url={}", url);
                logger.info("[JCEF][ROUTE_TRACE] stage=embeddedSetup.edtStart url={} thread={} fallbackConfigured={}",
                        safeUrlForJcefLog(url),
                        Thread.currentThread().getName(),
                        onFailureFallback != null);
                Object cefApp = createCefApp();
                if (cefApp == null) {
                    logger.warn("[JCEF] CefApp unavailable for embedded mode");
                    logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.cefAppNull url={} action=rollback fallbackConfigured={}",
                            safeUrlForJcefLog(url), onFailureFallback != null);
                    handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                    return;
                }
                Object cefClient = acquireClient(cefApp);
                if (cefClient == null) {
                    logger.warn("[JCEF] createClient returned null for embedded mode");
                    logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.clientNull url={} action=rollback fallbackConfigured={}",
                            safeUrlForJcefLog(url), onFailureFallback != null);
                    handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                    return;
                }
                // `closeOnce` is checked after each slow step so that a close during setup
                // disposes whatever has been created so far. Marking the attempt resolved keeps
                // the watchdog from later closing the view and opening the fallback.
                if (disposeIfAlreadyClosed(closeOnce, disposed, null, cefClient, "after_createClient")) {
                    resolved.compareAndSet(false, true);
                    return;
                }
                DESKTOP_BRIDGE_MANAGER.install(cefClient);
                ensureClientHandlersRegistered(cefClient);
                Object cefBrowser = createBrowser(cefClient, url);
                if (cefBrowser == null) {
                    logger.warn("[JCEF] createBrowser failed in embedded mode url={}", url);
                    logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.browserNull url={} action=rollback fallbackConfigured={}",
                            safeUrlForJcefLog(url), onFailureFallback != null);
                    handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                    return;
                }
                if (disposeIfAlreadyClosed(closeOnce, disposed, cefBrowser, cefClient, "after_createBrowser")) {
                    resolved.compareAndSet(false, true);
                    return;
                }
                Object uiObject = getBrowserUiComponent(cefBrowser);
                if (!(uiObject instanceof Component uiComponent)) {
                    logger.warn("[JCEF] UI component type mismatch in embedded mode");
                    logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.uiComponentMismatch url={} uiClass={} action=rollback fallbackConfigured={}",
                            safeUrlForJcefLog(url),
                            uiObject == null ? "null" : uiObject.getClass().getName(),
                            onFailureFallback != null);
                    handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                    return;
                }
                if (disposeIfAlreadyClosed(closeOnce, disposed, cefBrowser, cefClient, "after_getUiComponent")) {
                    resolved.compareAndSet(false, true);
                    return;
                }
                uiRef.set(uiComponent);
                browserLocalRef.set(cefBrowser);
                clientLocalRef.set(cefClient);
            } catch (Throwable ex) {
                logger.warn("[JCEF] embedded setup failed", ex);
                logRootCauseChain("[JCEF][EMBEDDED_SETUP_FAILURE]", ex);
                handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                return;
            }
            // Setup proceeds only when a UI component was stored. Otherwise the attempt is rolled
            // back.
            Component uiComponent = uiRef.get();
            if (uiComponent == null) {
                handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                return;
            }
            panel.removeAll();
            panel.add(uiComponent, BorderLayout.CENTER);
            panel.revalidate();
            panel.repaint();
            // The browser and client are published to the shared refs only once the UI component
            // exists. Until then, cancellation disposes the local objects through
            // `disposeIfAlreadyClosed`.
            browserRef.set(browserLocalRef.get());
            clientRef.set(clientLocalRef.get());

            Platform.runLater(() -> {
                // Losing this race means the watchdog or a failure path already resolved the
                // attempt and ran its rollback, so the freshly built browser is never shown and is
                // disposed here instead. The shared `disposed` flag is passed to both calls.
                if (!resolved.compareAndSet(false, true)) {
                    closeEmbeddedContextOnce("setup_resolved_before_attach", closeOnce, disposed, browserRef, clientRef, null, panel, swingNode);
                    // Runs after `closeEmbeddedContextOnce` has set `closeOnce`, so this always
                    // disposes the local browser and client.
                    disposeIfAlreadyClosed(closeOnce, disposed, browserLocalRef.get(), clientLocalRef.get(), "resolved_before_attach");
                    return;
                }
                if (closeOnce.get()) {
                    closeEmbeddedContextOnce("setup_cancelled_before_attach", closeOnce, disposed, browserRef, clientRef, null, panel, swingNode);
                    disposeIfAlreadyClosed(closeOnce, disposed, browserLocalRef.get(), clientLocalRef.get(), "cancelled_before_attach");
                    return;
                }
                // The panel is attached to the SwingNode only after this attempt has won
                // `resolved` and the view is still open.
                swingNode.setContent(panel);
                if (afterSuccess != null) {
                    // A failing callback is logged but does not undo an attach that already
                    // succeeded.
                    try {
                        afterSuccess.run();
                    } catch (Exception callbackEx) {
                        logger.warn("[JCEF] afterSuccess callback failed url={}", url, callbackEx);
                    }
                }
                logger.info("[JCEF][ROUTE_TRACE] stage=embeddedSetup.attachSuccess url={} elapsed={}ms swingNodeScene={} panelChildren={}",
                        safeUrlForJcefLog(url),
                        System.currentTimeMillis() - startAt,
                        swingNode.getScene() != null,
                        panel.getComponentCount());
                logger.info("[JCEF] embedded setup success url={} elapsed={}ms", url, System.currentTimeMillis() - startAt);
            });
        });

        // This uses a daemon thread, so a pending timeout does not keep the JVM alive.
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jcef-embedded-watchdog");
            t.setDaemon(true);
            return t;
        });
        watchdog.schedule(() -> {
            // Only one of attach, failure and timeout may act. If setup already resolved, the
            // timeout does nothing.
            if (!resolved.compareAndSet(false, true)) {
                return;
            }
            logger.warn("[JCEF] embedded setup timeout url={} elapsed={}ms", url, System.currentTimeMillis() - startAt);
            logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.timeout url={} elapsed={}ms fallbackConfigured={} action=rollback{}",
                    safeUrlForJcefLog(url),
                    System.currentTimeMillis() - startAt,
                    onFailureFallback != null,
                    onFailureFallback == null ? "" : "+fallback");
            // The view is closed on the FX thread and the fallback is opened on the EDT, matching
            // the threads that own each toolkit.
            closeOnceAction.run();
            Platform.runLater(controller::closeEmbeddedWebContent);
            if (onFailureFallback != null) {
                SwingUtilities.invokeLater(onFailureFallback);
            }
        }, timeoutSeconds, TimeUnit.SECONDS);
    }

    private static void handleEmbeddedSetupFailure(MainWindowsController controller,
                                                   AtomicBoolean resolved,
                                                   String url,
                                                   Runnable closeOnceAction,
                                                   Runnable onFailureFallback) {
        // Failure and timeout both go through `resolved`, so the rollback and fallback run at most
        // once per attempt.
        if (!resolved.compareAndSet(false, true)) {
            return;
        }
        logger.warn("[JCEF] embedded setup rollback url={}", url);
        logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.rollback url={} fallbackConfigured={} action=closeEmbedded{}",
                safeUrlForJcefLog(url),
                onFailureFallback != null,
                onFailureFallback == null ? "" : "+fallback");
        if (closeOnceAction != null) {
            closeOnceAction.run();
        }
        Platform.runLater(() -> {
            try {
                controller.closeEmbeddedWebContent();
            } catch (Exception rollbackEx) {
                logger.warn("[JCEF] rollback closeEmbeddedWebContent failed", rollbackEx);
            }
        });
        if (onFailureFallback != null) {
            try {
                SwingUtilities.invokeLater(onFailureFallback);
            } catch (Exception ex) {
                logger.warn("[JCEF] fallback open failed url={}", url, ex);
            }
        }
    }

    private static boolean disposeIfAlreadyClosed(AtomicBoolean closeOnce, AtomicBoolean disposed, Object browser, Object client, String stage) {
        // Returns false while the view is open, so the setup continues.
        if (closeOnce == null || !closeOnce.get()) {
            return false;
        }
        logger.info("[JCEF][LIFECYCLE] setup cancelled stage={} hasBrowser={} hasClient={}", stage, browser != null, client != null);
        if (browser != null || client != null) {
            // A null `disposed` flag is replaced by a fresh one, so disposal is still attempted.
            disposeBrowser(browser, client, disposed == null ? new AtomicBoolean(false) : disposed);
        }
        return true;
    }

    private static void closeEmbeddedContextOnce(String reason,
                                                  AtomicBoolean closeOnce,
                                                  AtomicBoolean disposed,
                                                  AtomicReference<Object> browserRef,
                                                  AtomicReference<Object> clientRef,
                                                  AtomicReference<ScheduledExecutorService> watcherRef,
                                                  JPanel panel,
                                                  SwingNode swingNode) {
        if (closeOnce == null || disposed == null) {
            return;
        }
        if (!closeOnce.compareAndSet(false, true)) {
            logger.info("[JCEF][LIFECYCLE] closeOnce skip reason={} alreadyClosed=true", StringUtils.defaultString(reason));
            return;
        }
        // `getAndSet(null)` hands each object to exactly one closer. Later calls, or the setup
        // thread, then find empty refs.
        Object browser = browserRef == null ? null : browserRef.getAndSet(null);
        Object client = clientRef == null ? null : clientRef.getAndSet(null);
        ScheduledExecutorService watcher = watcherRef == null ? null : watcherRef.getAndSet(null);
        logger.info("[JCEF][LIFECYCLE] closeOnce enter reason={} hasBrowser={} hasClient={} hasWatcher={}",
                StringUtils.defaultString(reason),
                browser != null,
                client != null,
                watcher != null);
        if (watcher != null) {
            disposeBrowser(browser, client, disposed, watcher);
        } else {
            disposeBrowser(browser, client, disposed);
        }
        // Swing cleanup runs on the EDT and the SwingNode is cleared on the FX thread, each on the
        // toolkit thread that owns it.
        SwingUtilities.invokeLater(() -> {
            if (panel != null) {
                panel.removeAll();
                panel.revalidate();
                panel.repaint();
            }
        });
        if (swingNode != null) {
            Platform.runLater(() -> {
                try {
                    swingNode.setContent(null);
                } catch (Exception ignored) {
                }
            });
        }
        // After a close, every ref that was supplied should log "null".
        logger.info("[JCEF][LIFECYCLE] closeOnce done reason={} browserRefNow={} clientRefNow={} watcherRefNow={}",
                StringUtils.defaultString(reason),
                browserRef == null ? "n/a" : (browserRef.get() == null ? "null" : "set"),
                clientRef == null ? "n/a" : (clientRef.get() == null ? "null" : "set"),
                watcherRef == null ? "n/a" : (watcherRef.get() == null ? "null" : "set"));
    }

    private static void startEmbeddedSetupWithReadinessGate(Node readinessNode,
                                                             String url,
                                                             AtomicBoolean closeOnce,
                                                             Runnable startSetup) {
        if (startSetup == null || closeOnce == null) {
            return;
        }
        // With the gate off, or once the node is already in a scene, setup starts at once on the
        // caller's thread.
        if (!isReadinessGateEnabled() || isFxNodeReady(readinessNode)) {
            startSetup.run();
            return;
        }
        logger.info("[JCEF][READINESS] defer embedded setup until ready url={}", StringUtils.defaultString(url));
        // The wait runs on its own daemon thread so the FX thread is not blocked. It is bounded at
        // 3200 ms. If the node never becomes ready, setup is skipped entirely: no watchdog is
        // scheduled and no fallback opens.
        Thread gateThread = new Thread(() -> {
            boolean ready = waitForFxNodeReady(readinessNode, url, 3200L);
            if (!ready) {
                logger.warn("[JCEF][READINESS] skip embedded setup: node still not ready url={}", StringUtils.defaultString(url));
                return;
            }
            // Skips the FX hop when the view was closed during the wait.
            if (closeOnce.get()) {
                logger.info("[JCEF][READINESS] skip embedded setup: already closed url={}", StringUtils.defaultString(url));
                return;
            }
            Platform.runLater(() -> {
                // This is checked again on the FX thread because the view can be closed between
                // the gate thread's check and this task running.
                if (closeOnce.get()) {
                    logger.info("[JCEF][READINESS] skip embedded setup on FX: already closed url={}", StringUtils.defaultString(url));
                    return;
                }
                startSetup.run();
            });
        }, "jcef-embedded-readiness-gate");
        gateThread.setDaemon(true);
        gateThread.start();
    }

    // Polls the FX thread until the node is attached to a showing window with a usable size, or the timeout passes.
    private static boolean waitForFxNodeReady(Node node, String url, long timeoutMs) {
        if (!isReadinessGateEnabled()) {
            return true;
        }
        if (timeoutMs <= 0L) {
            return false;
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // Each round gets a fresh latch and flag, so a late answer from an earlier round can
            // never count as ready for this one.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicBoolean readyRef = new AtomicBoolean(false);
            Platform.runLater(() -> {
                readyRef.set(isFxNodeReady(node));
                latch.countDown();
            });
            try {
                // If the FX thread does not answer within 140 ms, the loop retries at once without
                // the 70 ms sleep. A busy FX thread can therefore collect several queued checks
                // before the deadline.
                if (!latch.await(140L, TimeUnit.MILLISECONDS)) {
                    continue;
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and reports not ready instead of continuing to poll.
                Thread.currentThread().interrupt();
                return false;
            }
            if (readyRef.get()) {
                logger.info("[JCEF][READINESS] node ready url={}",
                        StringUtils.defaultString(url));
                return true;
            }
            try {
                Thread.sleep(70L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Off the FX thread this posts itself to the FX thread and waits at most 120 ms. On a timeout
     * it returns false, because the flag starts false.
     */
    private static boolean isFxNodeReady(Node node) {
        if (node == null) {
            return false;
        }
        if (Platform.isFxApplicationThread()) {
            if (node.getScene() == null) {
                return false;
            }
            Window window = node.getScene().getWindow();
            if (window == null || !window.isShowing()) {
                return false;
            }
            // Takes the larger of layout and local bounds in each direction, so a node is ready if
            // either one reports a size.
            double width = Math.max(node.getLayoutBounds() == null ? 0.0 : node.getLayoutBounds().getWidth(),
                    node.getBoundsInLocal() == null ? 0.0 : node.getBoundsInLocal().getWidth());
            double height = Math.max(node.getLayoutBounds() == null ? 0.0 : node.getLayoutBounds().getHeight(),
                    node.getBoundsInLocal() == null ? 0.0 : node.getBoundsInLocal().getHeight());
            // Both sides must exceed 8 px. For example, 800 x 6 is still not ready, and 9 x 9 is.
            return width > 8.0 && height > 8.0;
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean readyRef = new AtomicBoolean(false);
        Platform.runLater(() -> {
            readyRef.set(isFxNodeReady(node));
            latch.countDown();
        });
        try {
            latch.await(120L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
        return readyRef.get();
    }

    private static boolean isJcefAvailable() {
        // Class.forName also runs static initializers, so a failed native load surfaces here as an
        // Error rather than an Exception. That is why Throwable is caught.
        try {
            Class.forName("org.cef.CefApp");
            Class.forName("org.cef.CefClient");
            Class.forName("org.cef.browser.CefBrowser");
            return true;
        } catch (Throwable ex) {
            logger.info("[JCEF][AVAILABILITY] unavailable reason={} message={}",
                    ex.getClass().getSimpleName(),
                    StringUtils.defaultString(ex.getMessage()));
            return false;
        }
    }

    /**
     * Runs on the EDT through invokeLater. Each stage that yields null or a non-AWT component logs
     * and returns early, and no window is shown.
     */
    private static void openOnEdt(String url, String title) {
        long startAt = System.currentTimeMillis();
        String safeUrl = safeUrlForJcefLog(url);
        try {
            Object cefApp = createCefApp();
            logger.info("[JCEF][OPEN_PERF] stage=openOnEdt.createCefApp url={} elapsed={}ms initialized={}",
                    safeUrl,
                    System.currentTimeMillis() - startAt,
                    cefApp != null);
            if (cefApp == null) {
                logger.warn("[JCEF] CefApp unavailable, skip opening URL {}", url);
                return;
            }
            Object cefClient = acquireClient(cefApp);
            logger.info("[JCEF][OPEN_PERF] stage=openOnEdt.createClient url={} elapsed={}ms client={}",
                    safeUrl,
                    System.currentTimeMillis() - startAt,
                    cefClient != null);
            if (cefClient == null) {
                logger.warn("[JCEF] createClient returned null");
                return;
            }
            // The bridge and client handlers are set up on the client before createBrowser is
            // called for the url.
            DESKTOP_BRIDGE_MANAGER.install(cefClient);
            ensureClientHandlersRegistered(cefClient);
            SwingWindowStyle windowStyle = resolveSwingWindowStyle();
            // Offscreen rendering applies only to the single baseline window and only when the
            // policy allows it. The tabbed style always creates a windowed browser.
            boolean baselineBrowserOffscreen = windowStyle == SwingWindowStyle.BASELINE_SINGLE
                    && JcefRenderingModePolicy.shouldCreateBaselineBrowserOffscreen();
            Object cefBrowser = createBrowser(cefClient, url, baselineBrowserOffscreen);
            logger.info("[JCEF][OPEN_PERF] stage=openOnEdt.createBrowser url={} elapsed={}ms browser={}",
                    safeUrl,
                    System.currentTimeMillis() - startAt,
                    cefBrowser != null);
            if (cefBrowser == null) {
                logger.warn("[JCEF] createBrowser failed url={}", url);
                return;
            }
            Object uiObject = getBrowserUiComponent(cefBrowser);
            logger.info("[JCEF][OPEN_PERF] stage=openOnEdt.getUiComponent url={} elapsed={}ms uiClass={}",
                    safeUrl,
                    System.currentTimeMillis() - startAt,
                    uiObject == null ? "null" : uiObject.getClass().getName());
            // The host panels are Swing, so only an AWT Component can be embedded. Any other UI
            // object ends the open here.
            if (!(uiObject instanceof Component uiComponent)) {
                logger.warn("[JCEF] browser UI component is not AWT Component");
                return;
            }
            // This one flag is shared by the TabContext, so every holder of the context sees the
            // same disposed state.
            AtomicBoolean disposed = new AtomicBoolean(false);
            // Both styles build the same UI bundle and context. They differ only in the host: the
            // baseline style opens or reuses its single frame, while the tabbed style adds a tab
            // to the shared window.
            if (windowStyle == SwingWindowStyle.BASELINE_SINGLE) {
                TabUiBundle uiBundle = createStandaloneTabUi(
                        StringUtils.defaultIfBlank(title, "Believe"),
                        url,
                        null,
                        cefBrowser,
                        uiComponent);
                TabContext context = new TabContext(
                        cefBrowser,
                        cefClient,
                        disposed,
                        uiBundle.statusWatcher(),
                        null,
                        uiBundle.externalFallbackUrl());
                openOrReuseBaselineFrame(
                        StringUtils.defaultIfBlank(title, "Believe"),
                        uiBundle.root(),
                        context);
                logger.info("[JCEF][OPEN_PERF] stage=openOnEdt.windowShown url={} style={} elapsed={}ms",
                        safeUrl,
                        windowStyle,
                        System.currentTimeMillis() - startAt);
                return;
            }
            TabUiBundle uiBundle = createStandaloneTabUi(
                    StringUtils.defaultIfBlank(title, "Believe"),
                    url,
                    null,
                    cefBrowser,
                    uiComponent);
            TabContext context = new TabContext(
                    cefBrowser,
                    cefClient,
                    disposed,
                    uiBundle.statusWatcher(),
                    null,
                    uiBundle.externalFallbackUrl());
            addTabToSharedWindow(
                    StringUtils.defaultIfBlank(title, "Believe"),
                    url,
                    uiBundle.root(),
                    context);
            logger.info("[JCEF][OPEN_PERF] stage=openOnEdt.windowShown url={} style={} elapsed={}ms",
                    safeUrl,
                    windowStyle,
                    System.currentTimeMillis() - startAt);
        } catch (Throwable ex) {
            logger.warn("[JCEF] failed to open browser on EDT", ex);
            logRootCauseChain("[JCEF][OPEN_EDT_FAILURE]", ex);
        }
    }

    /**
     * With no separate display URL, the loaded URL is also the one shown.
     */
    private static void openOnEdt(String url, String title, String eventType) {
        openOnEdt(url, title, eventType, url);
    }

    private static void openOnEdt(String url, String title, String eventType, String displayUrl) {
        long startAt = System.currentTimeMillis();
        String safeUrl = safeUrlForJcefLog(url);
        String safeDisplayUrl = safeUrlForJcefLog(displayUrl);
        try {
            // The normalized event type, not the raw one, goes to the tab UI and the watcher.
            String safeEventType = normalizeOaEventTypeForJcef(eventType);
            logOaEventTypeNormalization("openOnEdtOA", eventType, safeEventType);
            Object cefApp = createCefApp();
            logger.info("[JCEF][OPEN_PERF] stage=openOnEdtOA.createCefApp url={} displayUrl={} elapsed={}ms initialized={}",
                    safeUrl,
                    safeDisplayUrl,
                    System.currentTimeMillis() - startAt,
                    cefApp != null);
            if (cefApp == null) {
                logger.warn("[JCEF][OA] CefApp unavailable, skip opening URL {}", url);
                return;
            }
            Object cefClient = acquireClient(cefApp);
            logger.info("[JCEF][OPEN_PERF] stage=openOnEdtOA.createClient url={} displayUrl={} elapsed={}ms client={}",
                    safeUrl,
                    safeDisplayUrl,
                    System.currentTimeMillis() - startAt,
                    cefClient != null);
            if (cefClient == null) {
                logger.warn("[JCEF][OA] createClient returned null");
                return;
            }
            DESKTOP_BRIDGE_MANAGER.install(cefClient);
            ensureClientHandlersRegistered(cefClient);
            SwingWindowStyle windowStyle = resolveSwingWindowStyle();
            boolean baselineBrowserOffscreen = windowStyle == SwingWindowStyle.BASELINE_SINGLE
                    && JcefRenderingModePolicy.shouldCreateBaselineBrowserOffscreen();
            Object cefBrowser = createBrowser(cefClient, url, baselineBrowserOffscreen);
            logger.info("[JCEF][OPEN_PERF] stage=openOnEdtOA.createBrowser url={} displayUrl={} elapsed={}ms browser={}",
                    safeUrl,
                    safeDisplayUrl,
                    System.currentTimeMillis() - startAt,
                    cefBrowser != null);
            if (cefBrowser == null) {
                logger.warn("[JCEF][OA] createBrowser failed url={}", url);
                return;
            }
            Object uiObject = getBrowserUiComponent(cefBrowser);
            logger.info("[JCEF][OPEN_PERF] stage=openOnEdtOA.getUiComponent url={} displayUrl={} elapsed={}ms uiClass={}",
                    safeUrl,
                    safeDisplayUrl,
                    System.currentTimeMillis() - startAt,
                    uiObject == null ? "null" : uiObject.getClass().getName());
            if (!(uiObject instanceof Component uiComponent)) {
                logger.warn("[JCEF][OA] browser UI component is not AWT Component");
                return;
            }
            AtomicBoolean disposed = new AtomicBoolean(false);
            // The browser always loads url. The tab UI and watcher receive the trimmed displayUrl,
            // falling back to url when displayUrl is blank.
            String shown = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(displayUrl), url);
            if (windowStyle == SwingWindowStyle.BASELINE_SINGLE) {
                TabUiBundle uiBundle = createStandaloneTabUi(
                        StringUtils.defaultIfBlank(title, "Believe"),
                        shown,
                        safeEventType,
                        cefBrowser,
                        uiComponent);
                // This watcher shares the tab's disposed flag. It is stored in the context as
                // oaWatcher next to the status watcher.
                ScheduledExecutorService oaWatcher = startOauthRepostWatcher(
                        cefBrowser,
                        safeEventType,
                        disposed,
                        shown,
                        "");
                TabContext context = new TabContext(
                        cefBrowser,
                        cefClient,
                        disposed,
                        uiBundle.statusWatcher(),
                        oaWatcher,
                        uiBundle.externalFallbackUrl());
                openOrReuseBaselineFrame(
                        StringUtils.defaultIfBlank(title, "Believe"),
                        uiBundle.root(),
                        context);
                logger.info("[JCEF][OPEN_PERF] stage=openOnEdtOA.windowShown url={} displayUrl={} style={} elapsed={}ms",
                        safeUrl,
                        safeDisplayUrl,
                        windowStyle,
                        System.currentTimeMillis() - startAt);
                return;
            }
            TabUiBundle uiBundle = createStandaloneTabUi(
                    StringUtils.defaultIfBlank(title, "Believe"),
                    shown,
                    safeEventType,
                    cefBrowser,
                    uiComponent);
            ScheduledExecutorService oaWatcher = startOauthRepostWatcher(
                    cefBrowser,
                    safeEventType,
                    disposed,
                    shown,
                    "");
            TabContext context = new TabContext(
                    cefBrowser,
                    cefClient,
                    disposed,
                    uiBundle.statusWatcher(),
                    oaWatcher,
                    uiBundle.externalFallbackUrl());
            addTabToSharedWindow(
                    StringUtils.defaultIfBlank(title, "Believe"),
                    shown,
                    uiBundle.root(),
                    context);
            logger.info("[JCEF][OPEN_PERF] stage=openOnEdtOA.windowShown url={} displayUrl={} style={} elapsed={}ms",
                    safeUrl,
                    safeDisplayUrl,
                    windowStyle,
                    System.currentTimeMillis() - startAt);
        } catch (Throwable ex) {
            logger.warn("[JCEF][OA] failed to open browser on EDT", ex);
            logRootCauseChain("[JCEF][OA_OPEN_EDT_FAILURE]", ex);
        }
    }

    private static void openStandaloneWindowAsync(String url, String title) {
        SwingUtilities.invokeLater(() -> openOnEdt(url, title));
    }

    private static void openStandaloneWindowAsync(String url, String title, String eventType, String displayUrl) {
        SwingUtilities.invokeLater(() -> openOnEdt(url, title, eventType, displayUrl));
    }

    /**
     * Popups are always windowed, whatever the window style, and each one gets its own JFrame
     * instead of a tab.
     */
    private static void openPopupOnEdt(String url, String title) {
        try {
            // Only this path checks the Swing node exports, and only here is a failure reason
            // recorded before returning.
            if (!hasRequiredSwingNodeExports()) {
                setLastOpenFailureReason("missing_jvm_exports");
                logger.warn("[JCEF][POPUP] stage=openPopupOnEdt.skip reason=missing_jvm_exports");
                return;
            }
            Object cefApp = createCefApp();
            if (cefApp == null) {
                logger.warn("[JCEF][POPUP] CefApp unavailable, skip opening URL {}", url);
                return;
            }
            Object cefClient = acquireClient(cefApp);
            if (cefClient == null) {
                logger.warn("[JCEF][POPUP] createClient returned null");
                return;
            }
            DESKTOP_BRIDGE_MANAGER.install(cefClient);
            ensureClientHandlersRegistered(cefClient);
            Object cefBrowser = createBrowser(cefClient, url, false);
            if (cefBrowser == null) {
                logger.warn("[JCEF][POPUP] createBrowser failed url={}", url);
                return;
            }
            Object uiObject = getBrowserUiComponent(cefBrowser);
            if (!(uiObject instanceof Component uiComponent)) {
                logger.warn("[JCEF][POPUP] browser UI component is not AWT Component");
                return;
            }

            AtomicBoolean disposed = new AtomicBoolean(false);
            TabUiBundle uiBundle = createStandaloneTabUi(
                    StringUtils.defaultIfBlank(title, "Believe Popup"),
                    url,
                    null,
                    cefBrowser,
                    uiComponent);
            TabContext context = new TabContext(
                    cefBrowser,
                    cefClient,
                    disposed,
                    uiBundle.statusWatcher(),
                    null,
                    uiBundle.externalFallbackUrl());
            // Ids come from a process-wide counter and are never reused. The first popup is
            // "jcef-popup-1".
            String windowId = POPUP_WINDOW_ID_PREFIX + POPUP_WINDOW_SEQ.incrementAndGet();
            String parentWindowId = resolvePopupParentWindowId();
            JFrame frame = new JFrame(StringUtils.defaultIfBlank(title, "Believe Popup"));
            // DISPOSE_ON_CLOSE lets windowClosed fire, and that event drives all popup cleanup
            // below.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setLayout(new BorderLayout());
            frame.setSize(980, 700);
            frame.setMinimumSize(new Dimension(760, 520));
            // A null argument centers the frame on the screen.
            frame.setLocationRelativeTo(null);
            frame.getContentPane().setBackground(CHROME_FRAME_BG);
            frame.getContentPane().add(uiBundle.root(), BorderLayout.CENTER);
            // The close shortcuts call dispose, so they reach the same windowClosed cleanup as the
            // title-bar close.
            installWindowCloseShortcuts(frame, frame::dispose);
            installManagedWindowListeners(frame, windowId);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // Cleanup runs in this order: drop the map entry, unregister from the window
                    // manager, then dispose the browser context.
                    popupContexts.remove(frame);
                    WINDOW_MANAGER.unregisterWindow(windowId, "popup_window_closed");
                    disposeTabContext(context);
                }
            });
            // The context is tracked and the window is registered before setVisible, so the
            // manager already knows the id when the shown and focus calls run.
            popupContexts.put(frame, context);
            WINDOW_MANAGER.registerWindow(
                    ManagedBrowserWindow.forJFrame(windowId, parentWindowId, true, frame),
                    "popup_create");
            JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.before", windowId, "popup_show", frame);
            frame.setVisible(true);
            JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.after", windowId, "popup_show", frame);
            // onWindowShown and focusWindow run only after setVisible(true) has returned.
            WINDOW_MANAGER.onWindowShown(windowId, "popup_show");
            WINDOW_MANAGER.focusWindow(windowId, "popup_show");
        } catch (Throwable ex) {
            logger.warn("[JCEF][POPUP] failed to open popup on EDT url={}", url, ex);
            logRootCauseChain("[JCEF][POPUP_OPEN_FAILURE]", ex);
        }
    }

    /**
     * Prefers the tabbed host, then the baseline host. isDisplayable is false once a frame has
     * been disposed, so a closed host is skipped and the popup falls back to the FX main stage id.
     */
    private static String resolvePopupParentWindowId() {
        JFrame tabbed = tabbedHostFrame;
        if (tabbed != null && tabbed.isDisplayable()) {
            return TABBED_HOST_WINDOW_ID;
        }
        JFrame baseline = baselineHostFrame;
        if (baseline != null && baseline.isDisplayable()) {
            return BASELINE_HOST_WINDOW_ID;
        }
        return "fx-main-stage";
    }

    /**
     * Everything createStandaloneTabUi hands back: the panel to embed, its status watcher, and the
     * mutable external fallback URL.
     */
    private record TabUiBundle(JPanel root, ScheduledExecutorService statusWatcher, String title,
            AtomicReference<String> externalFallbackUrl) {}


    private static final class ScreenRect {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        private ScreenRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Treats rects as matching when each field is within 1 px. For example, x=100 and x=101
         * match, but x=100 and x=102 do not.
         * 1 px tolerance on each of the four values. For example, (100,50,800,600) is near
         * (101,49,800,601), but not near (102,50,800,600). A null rectangle is never near, so the
         * first capture always applies.
         */
        private boolean near(ScreenRect other) {
            if (other == null) {
                return false;
            }
            return Math.abs(x - other.x) <= 1
                    && Math.abs(y - other.y) <= 1
                    && Math.abs(width - other.width) <= 1
                    && Math.abs(height - other.height) <= 1;
        }

        private java.awt.Rectangle toRectangle() {
            return new java.awt.Rectangle(x, y, width, height);
        }
    }

    /**
     * Does nothing if either the component or the context is null. The 1200 ms wait for the
     * initial rect needs the FX thread to be free. If this runs on the FX thread, the queued
     * lookup cannot run until after the wait, so it returns null and the frame starts off screen.
     */
    private static void openOrReuseBaselineFrame(String title, Component uiComponent, TabContext context) {
        if (uiComponent == null || context == null) {
            return;
        }
        JFrame frame;
        // The replaced context is captured under the lock but disposed only at the end, outside
        // the lock, after the new content is shown.
        TabContext staleContext = null;
        Component previousRoot = null;
        synchronized (BASELINE_HOST_LOCK) {
            frame = baselineHostFrame;
            // A closed frame is no longer displayable, so it is recreated rather than reused.
            if (frame == null || !frame.isDisplayable()) {
                frame = new JFrame(StringUtils.defaultIfBlank(title, "Believe"));
                // The window type must be set before the frame becomes displayable, so this comes
                // before any pack or show.
                applyTaskbarHiddenWindowType(frame, "baseline_window_create");
                frame.setUndecorated(true);
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.setLayout(new BorderLayout());
                frame.setSize(980, 700);
                frame.setMinimumSize(new Dimension(BASELINE_WINDOW_MIN_WIDTH, BASELINE_WINDOW_MIN_HEIGHT));
                ScreenRect initialRect = resolveInitialBaselineRectOnFx(BASELINE_INITIAL_RECT_TIMEOUT_MS);
                if (initialRect != null) {
                    frame.setBounds(initialRect.x, initialRect.y, initialRect.width, initialRect.height);
                } else {
                    // Park the frame off screen until the dock binding can place it over the right pane.
                    frame.setBounds(-10000, -10000, BASELINE_WINDOW_MIN_WIDTH, BASELINE_WINDOW_MIN_HEIGHT);
                    logger.warn("[JCEF][BASELINE_DOCK] initial right pane rect unavailable, keep offscreen until dock sync");
                }
                logger.info("[JCEF][BASELINE_DOCK] create frame initialRect={} displayable={}",
                        describeScreenRect(initialRect), frame.isDisplayable());
                installWindowCloseShortcuts(frame, () -> closeManagedExternalWindowsForNavigation("baseline_window_shortcut_close"));
                installManagedWindowListeners(frame, BASELINE_HOST_WINDOW_ID);
                // On close, the shared fields are cleared under the lock so the next open builds a
                // new frame. The last context is disposed afterwards, outside the lock.
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        TabContext lastContext;
                        synchronized (BASELINE_HOST_LOCK) {
                            lastContext = baselineHostContext;
                            baselineHostContext = null;
                            baselineHostRoot = null;
                            baselineHostFrame = null;
                        }
                        MainWindowsController controller = BelieveManager.getSessionManager().getMainWindowsController();
                        if (controller != null) {
                            controller.markExternalJcefRightPaneInactive("baseline_window_closed");
                        }
                        disposeBaselineDockBinding("baseline_window_closed");
                        WINDOW_MANAGER.unregisterWindow(BASELINE_HOST_WINDOW_ID, "baseline_window_closed");
                        disposeTabContext(lastContext);
                    }
                });
                // The frame is published inside the lock, so a concurrent open reuses it instead
                // of creating a second one.
                baselineHostFrame = frame;
                WINDOW_MANAGER.registerWindow(
                        ManagedBrowserWindow.forJFrame(BASELINE_HOST_WINDOW_ID, "fx-main-stage", false, frame),
                        "baseline_window_create"
                );
            }
            previousRoot = baselineHostRoot;
            staleContext = baselineHostContext;
            baselineHostContext = context;
            baselineHostRoot = uiComponent;
        }

        // Removes the old component only if it is still attached to this frame's content pane.
        if (previousRoot != null && previousRoot.getParent() == frame.getContentPane()) {
            frame.getContentPane().remove(previousRoot);
        }
        frame.setTitle(StringUtils.defaultIfBlank(title, "Believe"));
        frame.getContentPane().add(uiComponent, BorderLayout.CENTER);
        frame.revalidate();
        frame.repaint();

        ManagedBrowserWindow.restoreMacOffscreenWindow(frame);
        if (!frame.isVisible()) {
            JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.before", BASELINE_HOST_WINDOW_ID, "baseline_window_show", frame);
            frame.setVisible(true);
            JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.after", BASELINE_HOST_WINDOW_ID, "baseline_window_show", frame);
        }
        logger.info("[JCEF][BASELINE_DOCK] show frame beforeDock x={} y={} w={} h={} visible={}",
                frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight(), frame.isVisible());
        // The dock placement runs after the frame is visible. Until then, the frame keeps its
        // initial or off-screen bounds.
        ensureBaselineDockAligned(frame, "baseline_window_show");
        MainWindowsController controller = BelieveManager.getSessionManager().getMainWindowsController();
        if (controller != null) {
            controller.markExternalJcefRightPaneActive("baseline_window_show");
        }
        scheduleBaselineOpenForegroundRecovery("baseline_window_show");
        WINDOW_MANAGER.onWindowShown(BASELINE_HOST_WINDOW_ID, "baseline_window_show");
        WINDOW_MANAGER.focusWindow(BASELINE_HOST_WINDOW_ID, "baseline_window_show");
        // Passing the same context again does not dispose it.
        if (staleContext != null && staleContext != context) {
            disposeTabContext(staleContext);
        }
    }

    /**
     * Returns null when the timeout is not positive, when the wait times out, or when the thread
     * is interrupted. On interrupt, the interrupt flag is restored. The deadline is shared with
     * the FX-side retries so that they stop at about the same time.
     */
    private static ScreenRect resolveInitialBaselineRectOnFx(long timeoutMs) {
        if (timeoutMs <= 0L) {
            return null;
        }
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        AtomicReference<ScreenRect> rectRef = new AtomicReference<>(null);
        // Ensures the latch is counted down only once and that retries arriving after completion
        // return immediately.
        java.util.concurrent.atomic.AtomicBoolean completed = new java.util.concurrent.atomic.AtomicBoolean(false);
        long deadline = System.currentTimeMillis() + timeoutMs;
        Platform.runLater(() -> resolveInitialBaselineRectOnFx(deadline, rectRef, latch, completed));
        try {
            if (!latch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                logger.warn("[JCEF][BASELINE_DOCK] initial rect wait timeout timeoutMs={}", timeoutMs);
                return null;
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
        return rectRef.get();
    }

    private static void applyTaskbarHiddenWindowType(JFrame frame, String source) {
        if (frame == null) {
            return;
        }
        try {
            // A UTILITY window is kept off the taskbar. Any failure here is only logged, and the
            // frame is still created.
            frame.setType(java.awt.Window.Type.UTILITY);
            logger.info("[JCEF][BASELINE_DOCK] apply taskbar hidden window type source={}",
                    StringUtils.defaultIfBlank(source, "unknown"));
        } catch (Throwable ex) {
            logger.warn("[JCEF][BASELINE_DOCK] apply taskbar hidden window type failed source={} error={}",
                    StringUtils.defaultIfBlank(source, "unknown"),
                    ex.toString());
        }
    }

    /**
     * Runs on the FX thread and retries every 60 ms until the right pane has screen bounds or the
     * deadline passes. A 1200 ms timeout allows about 20 attempts. An exception ends the wait with
     * a null rect.
     */
    private static void resolveInitialBaselineRectOnFx(
            long deadline,
            AtomicReference<ScreenRect> rectRef,
            java.util.concurrent.CountDownLatch latch,
            java.util.concurrent.atomic.AtomicBoolean completed) {
        if (completed.get()) {
            return;
        }
        try {
            MainWindowsController controller = BelieveManager.getSessionManager().getMainWindowsController();
            StackPane rightPane = controller == null ? null : controller.getRightPane();
            ScreenRect rect = captureRightPaneRect(rightPane);
            if (rect != null) {
                rectRef.set(rect);
                if (completed.compareAndSet(false, true)) {
                    latch.countDown();
                }
                return;
            }
            if (System.currentTimeMillis() >= deadline) {
                logger.warn("[JCEF][BASELINE_DOCK] initial rect unavailable after retries controller={} rightPane={} sceneReady={}",
                        controller != null,
                        rightPane != null,
                        rightPane != null && rightPane.getScene() != null);
                if (completed.compareAndSet(false, true)) {
                    latch.countDown();
                }
                return;
            }
            PauseTransition retry = new PauseTransition(Duration.millis(BASELINE_INITIAL_RECT_RETRY_MS));
            retry.setOnFinished(evt -> resolveInitialBaselineRectOnFx(deadline, rectRef, latch, completed));
            retry.play();
        } catch (Exception ex) {
            logger.warn("[JCEF][BASELINE_DOCK] resolve initial rect failed", ex);
            if (completed.compareAndSet(false, true)) {
                latch.countDown();
            }
        }
    }

    private static void ensureBaselineDockAligned(JFrame frame, String source) {
        if (frame == null || !frame.isDisplayable()) {
            return;
        }
        // Hops onto the FX thread because the binding reads JavaFX nodes and the stage.
        Platform.runLater(() -> installOrUpdateBaselineDockOnFx(frame, source));
    }

    private static void installOrUpdateBaselineDockOnFx(JFrame frame, String source) {
        if (frame == null || !frame.isDisplayable()) {
            return;
        }
        MainWindowsController mainController = BelieveManager.getSessionManager().getMainWindowsController();
        if (mainController == null) {
            return;
        }
        StackPane rightPane = mainController.getRightPane();
        if (rightPane == null) {
            return;
        }
        // Falls back to the window that owns the right pane's scene when no global stage is set.
        Stage stage = BelieveManager.getSessionManager().getStageGlobal();
        if (stage == null && rightPane.getScene() != null && rightPane.getScene().getWindow() instanceof Stage) {
            stage = (Stage) rightPane.getScene().getWindow();
        }
        if (stage == null) {
            return;
        }
        synchronized (BASELINE_DOCK_LOCK) {
            // Rebuilds the binding whenever the frame, stage or pane instance differs. The old
            // binding is disposed before the new one attaches, so only one set of listeners is
            // ever active.
            if (baselineDockBinding == null
                    || baselineDockBinding.frame != frame
                    || baselineDockBinding.mainStage != stage
                    || baselineDockBinding.rightPane != rightPane) {
                if (baselineDockBinding != null) {
                    baselineDockBinding.dispose();
                }
                baselineDockBinding = new BaselineDockBinding(frame, stage, rightPane);
                baselineDockBinding.attach();
            }
            // Syncs immediately, then schedules a later stabilizing sync to catch layout that
            // settles after this pass.
            baselineDockBinding.syncByCurrentMode(source, true);
            baselineDockBinding.scheduleStabilizedSync(source + "_stabilize");
        }
    }

    private static void disposeBaselineDockBinding(String reason) {
        // Clears the field under the lock, so a repeated call finds nothing and does nothing.
        synchronized (BASELINE_DOCK_LOCK) {
            BaselineDockBinding binding = baselineDockBinding;
            baselineDockBinding = null;
            if (binding != null) {
                binding.dispose();
                logger.info("[JCEF][BASELINE_DOCK] disposed reason={}", StringUtils.defaultIfBlank(reason, "unknown"));
            }
        }
    }

    /**
     * Both pauses start in the same FX pulse, so the passes fire about 120 ms and 300 ms after
     * this call, not 120 ms and 420 ms.
     */
    private static void scheduleBaselineOpenForegroundRecovery(String source) {
        Platform.runLater(() -> {
            PauseTransition p1 = new PauseTransition(Duration.millis(120));
            p1.setOnFinished(evt -> WINDOW_MANAGER.focusWindow(BASELINE_HOST_WINDOW_ID, source + "_recover_120ms"));
            p1.play();
            PauseTransition p2 = new PauseTransition(Duration.millis(300));
            p2.setOnFinished(evt -> WINDOW_MANAGER.focusWindow(BASELINE_HOST_WINDOW_ID, source + "_recover_300ms"));
            p2.play();
        });
    }

    /**
     * Returns null for a missing or hidden stage. Size is clamped to the frame's 320x220 minimum,
     * so a 300x200 stage yields 320x220.
     */
    private static ScreenRect captureMainStageRect(Stage stage) {
        if (stage == null || !stage.isShowing()) {
            return null;
        }
        int width = Math.max(BASELINE_WINDOW_MIN_WIDTH, (int)Math.round(stage.getWidth()));
        int height = Math.max(BASELINE_WINDOW_MIN_HEIGHT, (int)Math.round(stage.getHeight()));
        int x = (int)Math.round(stage.getX());
        int y = (int)Math.round(stage.getY());
        return new ScreenRect(x, y, width, height);
    }

    /**
     * Returns null when the pane has no scene, its window is not showing, or it has no screen
     * bounds. Coordinates are rounded to whole pixels; for example, a minX of 10.6 becomes 11.
     */
    private static ScreenRect captureRightPaneRect(StackPane rightPane) {
        if (rightPane == null || rightPane.getScene() == null) {
            return null;
        }
        Window fxWindow = rightPane.getScene().getWindow();
        if (fxWindow == null || !fxWindow.isShowing()) {
            return null;
        }
        Bounds screenBounds = rightPane.localToScreen(rightPane.getBoundsInLocal());
        if (screenBounds == null) {
            return null;
        }
        int width = Math.max(BASELINE_WINDOW_MIN_WIDTH, (int)Math.round(screenBounds.getWidth()));
        int height = Math.max(BASELINE_WINDOW_MIN_HEIGHT, (int)Math.round(screenBounds.getHeight()));
        if (width < BASELINE_WINDOW_MIN_WIDTH || height < BASELINE_WINDOW_MIN_HEIGHT) {
            return null;
        }
        int x = (int)Math.round(screenBounds.getMinX());
        int y = (int)Math.round(screenBounds.getMinY());
        return new ScreenRect(x, y, width, height);
    }

    /**
     * Ignores the call for a null rect or a frame that is not displayable.
     */
    private static void applyBounds(JFrame frame, ScreenRect rect, String source) {
        if (frame == null || rect == null || !frame.isDisplayable()) {
            return;
        }
        // While the frame is parked off screen on macOS, only the restore bounds and the size are
        // updated. Moving it now would bring it back on screen.
        if (ManagedBrowserWindow.isMacOffscreenHidden(frame)) {
            ManagedBrowserWindow.updateMacOffscreenRestoreBounds(frame, rect.toRectangle());
            if (Math.abs(frame.getWidth() - rect.width) > 1 || Math.abs(frame.getHeight() - rect.height) > 1) {
                JcefWindowLifecycleTrace.trace(logger, "window.setSize.before", BASELINE_HOST_WINDOW_ID, source, frame, "deferred=mac_offscreen");
                frame.setSize(rect.width, rect.height);
                JcefWindowLifecycleTrace.trace(logger, "window.setSize.after", BASELINE_HOST_WINDOW_ID, source, frame, "deferred=mac_offscreen");
            }
            logger.info("[JCEF][BASELINE_DOCK] sync source={} deferred=mac_offscreen x={} y={} w={} h={}",
                    StringUtils.defaultIfBlank(source, "unknown"),
                    rect.x,
                    rect.y,
                    rect.width,
                    rect.height);
            return;
        }
        int currentX = frame.getX();
        int currentY = frame.getY();
        int currentW = frame.getWidth();
        int currentH = frame.getHeight();

        // Differences of 1 px or less are ignored, so rounding jitter from the FX side does not
        // cause repeated moves.
        boolean locationChanged = Math.abs(currentX - rect.x) > 1 || Math.abs(currentY - rect.y) > 1;
        boolean sizeChanged = Math.abs(currentW - rect.width) > 1 || Math.abs(currentH - rect.height) > 1;
        if (!locationChanged && !sizeChanged) {
            return;
        }
        // The size is applied before the location.
        if (sizeChanged) {
            JcefWindowLifecycleTrace.trace(logger, "window.setSize.before", BASELINE_HOST_WINDOW_ID, source, frame,
                    "target=" + rect.x + "," + rect.y + "," + rect.width + "x" + rect.height);
            frame.setSize(rect.width, rect.height);
            JcefWindowLifecycleTrace.trace(logger, "window.setSize.after", BASELINE_HOST_WINDOW_ID, source, frame,
                    "target=" + rect.x + "," + rect.y + "," + rect.width + "x" + rect.height);
        }
        if (locationChanged) {
            JcefWindowLifecycleTrace.trace(logger, "window.setLocation.before", BASELINE_HOST_WINDOW_ID, source, frame,
                    "target=" + rect.x + "," + rect.y + "," + rect.width + "x" + rect.height);
            frame.setLocation(rect.x, rect.y);
            JcefWindowLifecycleTrace.trace(logger, "window.setLocation.after", BASELINE_HOST_WINDOW_ID, source, frame,
                    "target=" + rect.x + "," + rect.y + "," + rect.width + "x" + rect.height);
        }
        logger.info("[JCEF][BASELINE_DOCK] sync source={} x={} y={} w={} h={} locationChanged={} sizeChanged={}",
                StringUtils.defaultIfBlank(source, "unknown"),
                rect.x,
                rect.y,
                rect.width,
                rect.height,
                locationChanged,
                sizeChanged);
    }

    private static String describeScreenRect(ScreenRect rect) {
        if (rect == null) {
            return "null";
        }
        return "x=" + rect.x + ",y=" + rect.y + ",w=" + rect.width + ",h=" + rect.height;
    }

    private record ChromeThemePalette(Color frameBackground, Color toolbarBackground, Color omniboxBackground,
                                      Color omniboxBorder, Color text, Color mutedText, Color navEnabled,
                                      Color navDisabled, Color control) {
    }

    /**
     * Builds the tab chrome around uiComponent: a toolbar with navigation, omnibox and window
     * controls, plus a hidden media notice row under it. cefBrowser is passed through untyped to
     * the navigation helpers.
     */
    private static TabUiBundle createStandaloneTabUi(String title, String initialDisplayUrl, String eventType,
                                                     Object cefBrowser, Component uiComponent) {
        ChromeThemePalette palette = resolveChromeThemePalette();
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(palette.frameBackground());
        root.add(uiComponent, BorderLayout.CENTER);
        // Holds the trimmed initial URL and is shared with the status watcher and the
        // open-external action, which reads it as the fallback.
        AtomicReference<String> externalFallbackUrl =
                new AtomicReference<>(StringUtils.trimToEmpty(initialDisplayUrl));

        JTextField addressField = new JTextField(StringUtils.defaultString(initialDisplayUrl));
        installBrowserContentFocusBridge(uiComponent, addressField);
        JButton backBtn = createChromeNavButton("\u2190", 16f, palette.navEnabled());
        JButton forwardBtn = createChromeNavButton("\u2192", 16f, palette.navEnabled());
        JButton reloadBtn = createChromeNavButton("\u21BB", 18f, palette.navEnabled());

        setChromeButtonTooltips(backBtn,
                i18n("jcef.window.tooltip.back", "Back"),
                i18n("jcef.window.tooltip.back", "Back"));
        setChromeButtonTooltips(forwardBtn,
                i18n("jcef.window.tooltip.forward", "Forward"),
                i18n("jcef.window.tooltip.forward", "Forward"));
        setChromeButtonTooltips(reloadBtn,
                i18n("jcef.window.tooltip.reload", "Reload"),
                i18n("jcef.window.tooltip.reload", "Reload"));

        addressField.setFont(CHROME_FONT);
        addressField.setBorder(new EmptyBorder(5, 6, 5, 8));
        // The transparent, non-opaque field lets the omnibox wrapper's background and rounded
        // border show through.
        addressField.setBackground(new Color(0, 0, 0, 0));
        addressField.setOpaque(false);
        addressField.setForeground(palette.text());
        addressField.setCaretColor(palette.text());
        applyChromeNavButtonPalette(backBtn, palette);
        applyChromeNavButtonPalette(forwardBtn, palette);
        applyChromeNavButtonPalette(reloadBtn, palette);
        // A new tab has no history, so back and forward start in the false state.
        updateChromeNavButtonState(backBtn, false);
        updateChromeNavButtonState(forwardBtn, false);

        // Button state is refreshed right after navigating, rather than waiting for the watcher.
        backBtn.addActionListener(e -> {
            goBack(cefBrowser);
            refreshChromeNavigationButtons(cefBrowser, backBtn, forwardBtn);
        });
        forwardBtn.addActionListener(e -> {
            goForward(cefBrowser);
            refreshChromeNavigationButtons(cefBrowser, backBtn, forwardBtn);
        });
        reloadBtn.addActionListener(e -> reload(cefBrowser));
        // The normalized input is written back into the field before loading. The URL that is
        // actually loaded also passes through prepareSignedSsoEntryUrlForOa with this tab's
        // eventType.
        addressField.addActionListener(e -> {
            String next = resolveNavigableInput(addressField.getText());
            addressField.setText(next);
            loadUrl(cefBrowser, prepareSignedSsoEntryUrlForOa(next, eventType));
        });

        JButton openExternalBtn = createChromeWindowControlButton("\u2197", 15f, palette.control());
        JButton maximizeBtn = createChromeWindowControlButton("\u25A1", 14f, palette.control());
        JButton closeBtn = createChromeWindowControlButton("×", 13f, palette.control());
        setChromeButtonTooltips(openExternalBtn,
                i18n("jcef.window.tooltip.openExternal", "Open in external browser"),
                i18n("jcef.window.tooltip.openExternal", "Open in external browser"));
        setChromeButtonTooltips(closeBtn,
                i18n("jcef.window.tooltip.close", "Close"),
                i18n("jcef.window.tooltip.close", "Close"));
        JPanel mediaNoticeRow = createUnsupportedMediaNoticeRow(palette);

        JPanel navBar = new JPanel(new BorderLayout(8, 0));
        navBar.setBackground(palette.toolbarBackground());
        navBar.setBorder(new EmptyBorder(6, 10, 6, 10));
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        btns.setOpaque(false);
        btns.add(backBtn);
        btns.add(forwardBtn);
        btns.add(reloadBtn);
        navBar.add(btns, BorderLayout.WEST);

        JPanel omniboxWrapper = new JPanel(new BorderLayout());
        omniboxWrapper.setOpaque(true);
        omniboxWrapper.setBackground(palette.omniboxBackground());
        omniboxWrapper.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(palette.omniboxBorder(), 1, true),
                new EmptyBorder(0, 0, 0, 0)));
        JLabel lockIcon = new JLabel("\u2699");
        lockIcon.setFont(CHROME_FONT.deriveFont(Font.PLAIN, 13f));
        lockIcon.setForeground(palette.mutedText());
        lockIcon.setBorder(new EmptyBorder(0, 10, 0, 0));
        omniboxWrapper.add(lockIcon, BorderLayout.WEST);
        omniboxWrapper.add(addressField, BorderLayout.CENTER);
        navBar.add(omniboxWrapper, BorderLayout.CENTER);

        JPanel windowControls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        windowControls.setOpaque(false);
        windowControls.add(openExternalBtn);
        windowControls.add(maximizeBtn);
        windowControls.add(closeBtn);
        navBar.add(windowControls, BorderLayout.EAST);

        JPanel topContainer = new JPanel(new BorderLayout());
        topContainer.setBackground(palette.toolbarBackground());
        topContainer.add(navBar, BorderLayout.NORTH);
        topContainer.add(mediaNoticeRow, BorderLayout.SOUTH);
        root.add(topContainer, BorderLayout.NORTH);

        // The debug log snapshot is taken at click time, not when the tab is built.
        openExternalBtn.addActionListener(e -> openCurrentUrlExternally(addressField, externalFallbackUrl, eventType,
                JcefBrowserDebugState.getInstance().snapshot().recentLogs()));

        // This acts only when the owning frame is a JFrame. It toggles between EXPANDED and
        // NORMAL, and the button state follows the new mode.
        maximizeBtn.addActionListener(e -> {
            Frame frame = resolveOwningFrame(uiComponent);
            if (frame instanceof JFrame) {
                BaselineDockBinding.DockMode mode = getBaselineFrameMode((JFrame) frame);
                if (mode == BaselineDockBinding.DockMode.EXPANDED) {
                    setBaselineFrameMode((JFrame) frame, BaselineDockBinding.DockMode.NORMAL, "toolbar_restore");
                    updateWindowControlButtonState(maximizeBtn, false);
                } else {
                    setBaselineFrameMode((JFrame) frame, BaselineDockBinding.DockMode.EXPANDED, "toolbar_expand");
                    updateWindowControlButtonState(maximizeBtn, true);
                }
            }
        });

        closeBtn.addActionListener(e -> {
            Frame frame = resolveOwningFrame(uiComponent);
            if (frame != null) {
                // When this returns true the close is treated as handled and the frame is not
                // disposed here.
                if (closeBaselineHostOnMac(frame)) {
                    return;
                }
                frame.dispose();
            }
        });
        // The maximize button starts in the non-expanded state, whatever mode the frame is in.
        updateWindowControlButtonState(maximizeBtn, false);

        // The watcher executor is returned in the bundle, so the caller holds a reference to it.
        ScheduledExecutorService statusWatcher = startAddressFieldWatcher(cefBrowser, addressField, backBtn,
                forwardBtn, openExternalBtn, mediaNoticeRow, externalFallbackUrl, title);
        return new TabUiBundle(root, statusWatcher, title, externalFallbackUrl);
    }

    /**
     * Pressing inside the browser component pulls focus off the address field, so keys go to the
     * page instead of the omnibox. Does nothing when browserUi is null.
     */
    private static void installBrowserContentFocusBridge(Component browserUi, JTextField addressField) {
        if (browserUi == null) {
            return;
        }
        browserUi.setFocusable(true);
        browserUi.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (addressField != null && addressField.isFocusOwner()) {
                    addressField.transferFocus();
                }
                // Both requests are made; requestFocus can also move focus when the window is not
                // the focused one.
                browserUi.requestFocusInWindow();
                browserUi.requestFocus();
            }
        });
    }

    /**
     * The notice row wraps a single JTextArea. findUnsupportedMediaNoticeTextArea relies on this
     * to measure it.
     */
    private static JPanel createUnsupportedMediaNoticeRow(ChromeThemePalette palette) {
        JPanel row = new JPanel(new BorderLayout());
        row.setBackground(palette.toolbarBackground());
        // The left and right insets are subtracted from the width available to the text when its
        // height is computed.
        row.setBorder(new EmptyBorder(0, 174, 6, 96));
        JTextArea bubble = createUnsupportedMediaNoticeTextArea(i18n("jcef.window.media.unsupportedHint",
                "This content may require an external app, media player, or system browser. Open it in an external browser to continue."));
        row.add(bubble, BorderLayout.CENTER);
        row.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                // Hidden rows are skipped, because recomputing would give them a non-zero height.
                if (row.isVisible()) {
                    updateUnsupportedMediaNoticePreferredHeight(row, true);
                }
            }
        });
        // The row starts hidden with a 0x0 preferred size so it takes no layout space. The null
        // button means no highlight is applied yet.
        setUnsupportedMediaNoticeVisible(row, null, false);
        return row;
    }

    /**
     * Test hook that only delegates.
     */
    static JTextArea createUnsupportedMediaNoticeTextAreaForTest(String text) {
        return createUnsupportedMediaNoticeTextArea(text);
    }

    /**
     * The text area is read-only and not focusable, so the notice cannot take focus from the page
     * or the omnibox. It wraps on word boundaries and starts at one row. A null text becomes
     * empty.
     */
    private static JTextArea createUnsupportedMediaNoticeTextArea(String text) {
        JTextArea bubble = new JTextArea(StringUtils.defaultString(text));
        bubble.setFont(CHROME_FONT.deriveFont(Font.PLAIN, 13f));
        bubble.setForeground(new Color(0x7A4B00));
        bubble.setOpaque(true);
        bubble.setBackground(CHROME_MEDIA_NOTICE_BG);
        bubble.setEditable(false);
        bubble.setFocusable(false);
        bubble.setLineWrap(true);
        bubble.setWrapStyleWord(true);
        bubble.setRows(1);
        bubble.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(CHROME_MEDIA_NOTICE, 1, true),
                new EmptyBorder(6, 10, 6, 10)));
        return bubble;
    }

    /**
     * Test hook that only delegates.
     */
    static int resolveUnsupportedMediaNoticeTextHeightForTest(JTextArea textArea, int availableWidth) {
        return resolveUnsupportedMediaNoticeTextHeight(textArea, availableWidth);
    }

    /**
     * The row and the button highlight are switched together. Either argument may be null.
     */
    private static void setUnsupportedMediaNoticeVisible(JPanel row, JButton openExternalBtn, boolean visible) {
        if (row != null) {
            row.setVisible(visible);
            updateUnsupportedMediaNoticePreferredHeight(row, visible);
            row.revalidate();
            row.repaint();
        }
        applyUnsupportedMediaExternalHighlight(openExternalBtn, visible);
    }

    private static void updateUnsupportedMediaNoticePreferredHeight(JPanel row, boolean visible) {
        if (row == null || !visible) {
            if (row != null) {
                row.setPreferredSize(new Dimension(0, 0));
            }
            return;
        }
        JTextArea textArea = findUnsupportedMediaNoticeTextArea(row);
        if (textArea == null) {
            // Without a text area the row keeps the 38 px minimum height.
            row.setPreferredSize(new Dimension(0, 38));
            return;
        }
        java.awt.Insets insets = row.getInsets();
        // Before the first layout the row width is 0, so the result is floored at 0, and the text
        // height step widens it further.
        int availableWidth = Math.max(0, row.getWidth() - insets.left - insets.right);
        int textHeight = resolveUnsupportedMediaNoticeTextHeight(textArea, availableWidth);
        // Clamped to 38..58 px. For example, a text height of 20 with row insets of 0 top and 6
        // bottom gives 26, which is raised to 38. A height of 70 plus 6 gives 76, which is capped
        // at 58.
        int targetHeight = Math.max(38, Math.min(58, textHeight + insets.top + insets.bottom));
        Dimension current = row.getPreferredSize();
        // Sets the size only when the height changes, because the resize listener calls back into
        // this method and an unconditional revalidate could keep relaying out the row.
        if (current == null || current.height != targetHeight) {
            row.setPreferredSize(new Dimension(0, targetHeight));
            row.revalidate();
        }
    }

    private static JTextArea findUnsupportedMediaNoticeTextArea(JPanel row) {
        if (row == null) {
            return null;
        }
        for (Component child : row.getComponents()) {
            if (child instanceof JTextArea) {
                return (JTextArea) child;
            }
        }
        return null;
    }

    private static int resolveUnsupportedMediaNoticeTextHeight(JTextArea textArea, int availableWidth) {
        if (textArea == null) {
            // A fallback of 32 px is used when there is no text area.
            return 32;
        }
        // Measures at a width of at least 240, so an unlaid-out row does not wrap the hint one
        // word per line and report a huge height.
        int width = Math.max(240, availableWidth);
        Dimension oldSize = textArea.getSize();
        // The JTextArea computes its wrapped preferred height from its current width. The
        // temporary size makes that width apply, and the old size is restored right after.
        textArea.setSize(new Dimension(width, Short.MAX_VALUE));
        Dimension preferred = textArea.getPreferredSize();
        textArea.setSize(oldSize);
        return preferred == null ? 32 : preferred.height;
    }

    /**
     * The highlight adds an opaque amber fill and a 2 px border. Un-highlighting returns the
     * button to a transparent, borderless look with 2/6 px padding.
     */
    private static void applyUnsupportedMediaExternalHighlight(JButton button, boolean highlighted) {
        if (button == null) {
            return;
        }
        // Records the foreground only once, before the first highlight, so un-highlighting
        // restores the original colour rather than the highlight colour. The gray default applies
        // only if nothing was recorded.
        if (button.getClientProperty("jcef.window.control.foreground") == null) {
            button.putClientProperty("jcef.window.control.foreground", button.getForeground());
        }
        if (highlighted) {
            button.setForeground(new Color(0x8A5200));
            button.setBackground(CHROME_MEDIA_NOTICE_BG);
            button.setOpaque(true);
            button.setContentAreaFilled(true);
            button.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(CHROME_MEDIA_NOTICE, 2, true),
                    new EmptyBorder(0, 4, 0, 4)));
            button.setBorderPainted(true);
            return;
        }
        Object normal = button.getClientProperty("jcef.window.control.foreground");
        button.setForeground(normal instanceof Color color ? color : new Color(0x4B5563));
        button.setBackground(new Color(0, 0, 0, 0));
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorder(new EmptyBorder(2, 6, 2, 6));
        button.setBorderPainted(false);
    }

    /**
     * Test hook that only delegates.
     */
    static String buildUnsupportedMediaDetectionScriptForTest() {
        return buildUnsupportedMediaDetectionScript();
    }

    /**
     * Installs at most once per window, because the first line sets a flag and later runs return
     * early. Each page logs a single console warning that starts with the marker, contains "page="
     * plus the location, and names the first reason found. The marker and the "page=" format must
     * stay in step with the checks in hasUnsupportedMediaNoticeForCurrentPage.
     */
    public static String buildUnsupportedMediaDetectionScript() {
        // An initial scan runs at once, delayed scans run at 1800 ms and 4200 ms, and every DOM
        // mutation triggers another scan plus a delayed one 1800 ms later. Only the delayed phase
        // looks for visible players or videos with no decoded frame, so players get time to load
        // before being flagged.
        return "(function(){\n"
                + "  if(window.__believeMediaNoticeInstalled){return;}\n"
                + "  window.__believeMediaNoticeInstalled=true;\n"
                + "  var marker='[JCEF_MEDIA_NOTICE]';\n"
                + "  function canPlay(){\n"
                + "    try{\n"
                + "      var v=document.createElement('video');\n"
                + "      return {\n"
                + "        avc:v.canPlayType('video/mp4; codecs=\"avc1.42E01E\"'),\n"
                + "        aac:v.canPlayType('audio/mp4; codecs=\"mp4a.40.2\"')\n"
                + "      };\n"
                + "    }catch(e){return {avc:'',aac:''};}\n"
                + "  }\n"
                + "  function unsupported(){var c=canPlay();return c.avc===''||c.aac==='';}\n"
                + "  function page(){try{return String(location.href||'');}catch(e){return '';}}\n"
                + "  function report(reason, extra){\n"
                + "    if(window.__believeMediaNoticeReported){return;}\n"
                + "    window.__believeMediaNoticeReported=true;\n"
                + "    try{console.warn(marker+' '+reason+' page='+page()+' '+(extra||''));}catch(e){/* optional compatibility path; defaults remain unchanged */}\n"
                + "  }\n"
                + "  function mediaSource(el){\n"
                + "    try{\n"
                + "      if(el.currentSrc){return String(el.currentSrc);}\n"
                + "      if(el.src){return String(el.src);}\n"
                + "      var s=el.querySelector&&el.querySelector('source[src]');\n"
                + "      return s&&s.src?String(s.src):'';\n"
                + "      }catch(e){\n"
                + "        if(window.console&&typeof window.console.debug==='function'){window.console.debug(marker+' media_source_probe_failed');}\n"
                + "        return '';\n"
                + "      }\n"
                + "  }\n"
                + "  function visibleVideo(el){\n"
                + "    try{\n"
                + "      if(!el||String(el.tagName||'').toLowerCase()!=='video'){return false;}\n"
                + "      var r=el.getBoundingClientRect();\n"
                + "      return r&&r.width>=120&&r.height>=60;\n"
                + "    }catch(e){return false;}\n"
                + "  }\n"
                + "  function visibleRect(el){\n"
                + "    try{\n"
                + "      if(!el){return false;}\n"
                + "      var r=el.getBoundingClientRect();\n"
                + "      var s=window.getComputedStyle?window.getComputedStyle(el):null;\n"
                + "      return r&&r.width>=120&&r.height>=60\n"
                + "        &&(!s||s.display!=='none'&&s.visibility!=='hidden'&&s.opacity!=='0');\n"
                + "    }catch(e){return false;}\n"
                + "  }\n"
                + "  function playerNodes(){\n"
                + "    try{\n"
                + "      return Array.prototype.slice.call(document.querySelectorAll(\n"
                + "        'video,audio,.video-js,.vjs-tech,.vjs-control-bar,.vjs-error-display,.mejs-container,.plyr,.jwplayer,[class*=\"video\"],[id*=\"video\"]'));\n"
                + "    }catch(e){return [];}\n"
                + "  }\n"
                + "  function pageMediaErrorText(){\n"
                + "    try{\n"
                + "      var t=String((document.body&&document.body.innerText)||'').toLowerCase();\n"
                + "      return t.indexOf('the media could not be loaded')>=0\n"
                + "        || t.indexOf('format is not supported')>=0\n"
                + "        || t.indexOf('media could not be loaded')>=0;\n"
                + "    }catch(e){return false;}\n"
                + "  }\n"
                + "  function hasRenderedVideo(nodes){\n"
                + "    try{\n"
                + "      for(var i=0;i<nodes.length;i++){\n"
                + "        var el=nodes[i];\n"
                + "        if(String(el.tagName||'').toLowerCase()==='video'\n"
                + "          && (el.videoWidth||0)>0&&(el.videoHeight||0)>0){return true;}\n"
                + "      }\n"
                + "    }catch(e){/* optional compatibility path; defaults remain unchanged */}\n"
                + "    return false;\n"
                + "  }\n"
                + "  function visiblePlayerWithoutRenderedVideo(nodes, phase){\n"
                + "    if(phase!=='delayed'||hasRenderedVideo(nodes)){return false;}\n"
                + "    for(var i=0;i<nodes.length;i++){\n"
                + "      if(visibleRect(nodes[i])){return true;}\n"
                + "    }\n"
                + "    return false;\n"
                + "  }\n"
                + "  function mediaState(el){\n"
                + "    try{\n"
                + "      return 'readyState='+el.readyState+' networkState='+el.networkState\n"
                + "        +' paused='+el.paused+' currentTime='+el.currentTime\n"
                + "        +' videoSize='+(el.videoWidth||0)+'x'+(el.videoHeight||0)\n"
                + "        +' src='+mediaSource(el);\n"
                + "    }catch(e){return 'state_error='+(e&&e.message);}\n"
                + "  }\n"
                + "  function unrenderedVideoFrame(el, phase){\n"
                + "    if(phase!=='delayed'||!visibleVideo(el)||!mediaSource(el)){return false;}\n"
                + "    try{\n"
                + "      var noFrame=(el.videoWidth||0)===0||(el.videoHeight||0)===0;\n"
                + "      var attempted=el.readyState>0||el.networkState===2||el.networkState===3||el.currentTime>0||!el.paused;\n"
                + "      return noFrame&&attempted;\n"
                + "    }catch(e){return false;}\n"
                + "  }\n"
                + "  function mediaErrText(code){\n"
                + "    if(code===1)return 'MEDIA_ERR_ABORTED';\n"
                + "    if(code===2)return 'MEDIA_ERR_NETWORK';\n"
                + "    if(code===3)return 'MEDIA_ERR_DECODE';\n"
                + "    if(code===4)return 'MEDIA_ERR_SRC_NOT_SUPPORTED';\n"
                + "    return 'UNKNOWN';\n"
                + "  }\n"
                + "  function bind(el){\n"
                + "    if(!el||el.__believeMediaNoticeBound){return;}\n"
                + "    el.__believeMediaNoticeBound=true;\n"
                + "    el.addEventListener('error',function(){\n"
                + "      var err=el.error||null;var code=err&&err.code?err.code:0;\n"
                + "      if(code===3||code===4){report('unsupported_media_error','code='+code+'('+mediaErrText(code)+') src='+(el.currentSrc||el.src||''));}\n"
                + "    },true);\n"
                + "  }\n"
                + "  function scan(phase){\n"
                + "    var mediaNodes=[];\n"
                + "    try{mediaNodes=Array.prototype.slice.call(document.querySelectorAll('video,audio'));}catch(e){mediaNodes=[];}\n"
                + "    var players=playerNodes();\n"
                + "    for(var i=0;i<mediaNodes.length;i++){bind(mediaNodes[i]);}\n"
                + "    if(pageMediaErrorText()){report('page_media_error_text','phase='+phase);}\n"
                + "    if(mediaNodes.length>0&&unsupported()){report('detected_unsupported_media','count='+mediaNodes.length);}\n"
                + "    for(var j=0;j<mediaNodes.length;j++){\n"
                + "      if(unrenderedVideoFrame(mediaNodes[j],phase)){report('media_unrendered_frame',mediaState(mediaNodes[j]));}\n"
                + "    }\n"
                + "    if(visiblePlayerWithoutRenderedVideo(players,phase)){\n"
                + "      report('visible_player_without_rendered_video','players='+players.length);\n"
                + "    }\n"
                + "  }\n"
                + "  scan('initial');\n"
                + "  setTimeout(function(){scan('delayed');},1800);\n"
                + "  setTimeout(function(){scan('delayed');},4200);\n"
                + "  try{new MutationObserver(function(){scan('mutation');setTimeout(function(){scan('delayed');},1800);}).observe(document.documentElement||document.body,{childList:true,subtree:true});}catch(e){/* optional compatibility path; defaults remain unchanged */}\n"
                + "})();\n";
    }

    /**
     * Unlike shouldKeepUnsupportedMediaNoticeVisible, this ignores whether the notice is already
     * shown.
     */
    static boolean shouldShowUnsupportedMediaNotice(String currentUrl, List<String> recentLogs) {
        return hasUnsupportedMediaNoticeForCurrentPage(currentUrl, recentLogs);
    }

    static boolean shouldKeepUnsupportedMediaNoticeVisibleForTest(
            String currentUrl, List<String> recentLogs, boolean currentlyVisible) {
        return shouldKeepUnsupportedMediaNoticeVisible(currentUrl, recentLogs, currentlyVisible);
    }

    private static boolean shouldKeepUnsupportedMediaNoticeVisible(
            String currentUrl, List<String> recentLogs, boolean currentlyVisible) {
        // Once shown, the notice stays up regardless of the logs. Only the caller passing
        // currentlyVisible=false lets it hide.
        return currentlyVisible || hasUnsupportedMediaNoticeForCurrentPage(currentUrl, recentLogs);
    }

    /**
     * The current URL and the logged page are both normalized with normalizeNoticeUrlForCompare
     * before comparing.
     */
    private static boolean hasUnsupportedMediaNoticeForCurrentPage(String currentUrl, List<String> recentLogs) {
        String current = StringUtils.trimToEmpty(currentUrl);
        // A blank current URL never shows the notice, even when the logs contain notice lines.
        if (StringUtils.isBlank(current)) {
            return false;
        }
        String comparableCurrent = normalizeNoticeUrlForCompare(current);
        // The cache is checked before the logs, so the notice survives after the matching log line
        // has left recentLogs.
        if (hasCachedUnsupportedMediaNotice(comparableCurrent)) {
            return true;
        }
        if (recentLogs == null || recentLogs.isEmpty()) {
            return false;
        }
        // A notice line's page is cached even when it differs from the current page, so returning
        // to that page later still shows the notice.
        for (String line : recentLogs) {
            // Null log entries are treated as empty and skipped.
            String logLine = StringUtils.defaultString(line);
            if (!logLine.contains(MEDIA_NOTICE_MARKER)) {
                continue;
            }
            String noticePage = normalizeNoticeUrlForCompare(extractMediaNoticePageUrl(logLine));
            if (StringUtils.isNotBlank(noticePage)) {
                rememberUnsupportedMediaNoticeUrl(noticePage);
            }
            // Also accepts a raw "page=" substring match, covering lines whose extracted page
            // normalizes differently from the current URL.
            if (noticePageMatchesCurrentPage(noticePage, comparableCurrent)
                    || logLine.contains("page=" + comparableCurrent)) {
                rememberUnsupportedMediaNoticeUrl(comparableCurrent);
                return true;
            }
        }
        return false;
    }

    private static boolean noticePageMatchesCurrentPage(String noticePage, String comparableCurrent) {
        // An exact match, ignoring case, wins before any query stripping is tried.
        if (StringUtils.equalsIgnoreCase(noticePage, comparableCurrent)) {
            return true;
        }
        String normalizedNotice = StringUtils.trimToEmpty(noticePage);
        if (!normalizedNotice.contains("?...")) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(
                normalizedNotice.replace("?...", ""),
                stripQueryForNoticeCompare(comparableCurrent)
        );
    }

    /**
     * A blank URL, or one that is only a fragment, never counts as cached.
     */
    private static boolean hasCachedUnsupportedMediaNotice(String url) {
        String normalized = normalizeNoticeUrlForCompare(url);
        return StringUtils.isNotBlank(normalized)
                && UNSUPPORTED_MEDIA_NOTICE_URLS.containsKey(normalized);
    }

    private static void rememberUnsupportedMediaNoticeUrl(String url) {
        String normalized = normalizeNoticeUrlForCompare(url);
        if (StringUtils.isBlank(normalized)) {
            return;
        }
        // The value is the time the URL was stored, so trimming can find the oldest entries.
        UNSUPPORTED_MEDIA_NOTICE_URLS.put(normalized, System.currentTimeMillis());
        trimUnsupportedMediaNoticeCache();
    }

    // Evicts the oldest entries once the cache holds more than 128 URLs.
    private static void trimUnsupportedMediaNoticeCache() {
        int overflow = UNSUPPORTED_MEDIA_NOTICE_URLS.size() - UNSUPPORTED_MEDIA_NOTICE_CACHE_MAX;
        if (overflow <= 0) {
            return;
        }
        List<Map.Entry<String, Long>> entries = new ArrayList<>(UNSUPPORTED_MEDIA_NOTICE_URLS.entrySet());
        // Sorting by timestamp, ascending, puts the oldest entries first.
        entries.sort(Map.Entry.comparingByValue());
        // The size check covers a snapshot with fewer entries than the computed overflow, for
        // example after removals between size() and the copy. With 130 entries, overflow is 2 and
        // the two oldest are removed.
        for (int i = 0; i < overflow && i < entries.size(); i++) {
            // The two-argument remove only drops an entry whose timestamp is unchanged. A URL
            // stored again meanwhile with a newer time is kept.
            UNSUPPORTED_MEDIA_NOTICE_URLS.remove(entries.get(i).getKey(), entries.get(i).getValue());
        }
    }

    private static String extractMediaNoticePageUrl(String logLine) {
        String line = StringUtils.defaultString(logLine);
        int start = line.indexOf("page=");
        if (start < 0) {
            return "";
        }
        int valueStart = start + "page=".length();
        int valueEnd = line.length();
        for (int i = valueStart; i < line.length(); i++) {
            if (Character.isWhitespace(line.charAt(i))) {
                valueEnd = i;
                break;
            }
        }
        return line.substring(valueStart, valueEnd);
    }

    private static String normalizeNoticeUrlForCompare(String url) {
        String value = StringUtils.trimToEmpty(url);
        int hash = value.indexOf('#');
        if (hash >= 0) {
            value = value.substring(0, hash);
        }
        return value;
    }

    private static String stripQueryForNoticeCompare(String url) {
        String value = StringUtils.trimToEmpty(url);
        int query = value.indexOf('?');
        if (query >= 0) {
            value = value.substring(0, query);
        }
        return value;
    }

    private static ChromeThemePalette resolveChromeThemePalette() {
        return resolveChromeThemePalette(resolveCurrentStyleMode());
    }

    private static ChromeThemePalette resolveChromeThemePalette(String styleMode) {
        // Anything other than "dark", after trimming and ignoring case, gets the light palette.
        // That includes null and blank.
        boolean dark = "dark".equalsIgnoreCase(StringUtils.trimToEmpty(styleMode));
        if (!dark) {
            return new ChromeThemePalette(
                    CHROME_FRAME_BG,
                    CHROME_BAR_BG,
                    new Color(0xD9DBDF),
                    new Color(0xC4C7CC),
                    CHROME_TEXT,
                    new Color(0x5F6368),
                    CHROME_NAV_ENABLED,
                    CHROME_NAV_DISABLED,
                    new Color(0x5F6368)
            );
        }
        return new ChromeThemePalette(
                new Color(0x171A21),
                new Color(0x20242D),
                new Color(0x2C313B),
                new Color(0x3A4150),
                new Color(0xEEF2F8),
                new Color(0xAEB7C6),
                new Color(0xE7ECF5),
                new Color(0x697386),
                new Color(0xD7DEE9)
        );
    }

    private static String resolveCurrentStyleMode() {
        try {
            // A blank session style mode falls back to the theme bus. So does any exception from
            // the session lookup.
            return StringUtils.defaultIfBlank(
                    BelieveManager.getSessionManager().getStyleMode(),
                    ThemeEventBus.getCurrentTheme()
            );
        } catch (Exception ignored) {
            return ThemeEventBus.getCurrentTheme();
        }
    }

    private static void applyChromeNavButtonPalette(JButton button, ChromeThemePalette palette) {
        if (button == null || palette == null) {
            return;
        }
        // Nav colours are kept on the button so updateChromeNavButtonState can repaint with the
        // current theme. Buttons without them get the class defaults.
        button.putClientProperty("jcef.nav.enabledColor", palette.navEnabled());
        button.putClientProperty("jcef.nav.disabledColor", palette.navDisabled());
    }

    private static JButton createChromeNavButton(String text, float iconSize, Color iconColor) {
        JButton button = new JButton(text);
        button.setFont(CHROME_FONT.deriveFont(Font.PLAIN, iconSize));
        button.setForeground(iconColor == null ? CHROME_NAV_ENABLED : iconColor);
        // A fully transparent background, together with no opacity and no content fill, leaves
        // only the glyph painted over the toolbar.
        button.setBackground(new Color(0, 0, 0, 0));
        button.setOpaque(false);
        button.setBorder(new EmptyBorder(2, 8, 2, 8));
        button.setFocusable(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setPreferredSize(new Dimension(38, 30));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    static void updateChromeNavButtonState(JButton button, boolean enabled) {
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
        Color enabledColor = getClientColor(button, "jcef.nav.enabledColor", CHROME_NAV_ENABLED);
        Color disabledColor = getClientColor(button, "jcef.nav.disabledColor", CHROME_NAV_DISABLED);
        button.setForeground(enabled ? enabledColor : disabledColor);
        Object enabledTip = button.getClientProperty("jcef.tooltip.enabled");
        Object disabledTip = button.getClientProperty("jcef.tooltip.disabled");
        // A missing tooltip property becomes "", so the tooltip is cleared rather than kept from
        // the previous state.
        String tooltip = Objects.toString(enabled ? enabledTip : disabledTip, "");
        button.setToolTipText(StringUtils.defaultIfBlank(tooltip, ""));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private static void setChromeButtonTooltips(JButton button, String enabledText, String disabledText) {
        if (button == null) {
            return;
        }
        String safeEnabled = StringUtils.defaultString(enabledText);
        // A blank disabled text reuses the enabled text.
        String safeDisabled = StringUtils.defaultIfBlank(disabledText, safeEnabled);
        button.putClientProperty("jcef.tooltip.enabled", safeEnabled);
        button.putClientProperty("jcef.tooltip.disabled", safeDisabled);
        button.setToolTipText(button.isEnabled() ? safeEnabled : safeDisabled);
    }

    private static void refreshChromeNavigationButtons(Object cefBrowser, JButton backBtn, JButton forwardBtn) {
        // Nothing happens when there is no browser or both buttons are null. The browser is
        // queried on the calling thread and the buttons are updated on the EDT.
        if (cefBrowser == null || (backBtn == null && forwardBtn == null)) {
            return;
        }
        boolean canGoBack = invokeBrowserBoolean(cefBrowser, "canGoBack");
        boolean canGoForward = invokeBrowserBoolean(cefBrowser, "canGoForward");
        SwingUtilities.invokeLater(() -> {
            updateChromeNavButtonState(backBtn, canGoBack);
            updateChromeNavButtonState(forwardBtn, canGoForward);
        });
    }

    private static JButton createChromeWindowControlButton(String text, float iconSize, Color iconColor) {
        JButton button = new JButton(text);
        button.setFont(CHROME_FONT.deriveFont(Font.PLAIN, iconSize));
        button.setForeground(iconColor == null ? new Color(0x4B5563) : iconColor);
        button.setBackground(new Color(0, 0, 0, 0));
        button.setOpaque(false);
        button.setBorder(new EmptyBorder(2, 6, 2, 6));
        button.setFocusable(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setPreferredSize(new Dimension(32, 28));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    private static Color getClientColor(JButton button, String key, Color fallback) {
        if (button == null) {
            return fallback;
        }
        Object value = button.getClientProperty(key);
        return value instanceof Color color ? color : fallback;
    }

    private static void updateWindowControlButtonState(JButton maximizeBtn, boolean expanded) {
        if (maximizeBtn == null) {
            return;
        }
        // The glyph and tooltip name the action a click will take: restore when expanded, maximize
        // otherwise.
        maximizeBtn.setText(expanded ? "\u25A3" : "\u25A1");
        maximizeBtn.setToolTipText(expanded
                ? i18n("jcef.window.tooltip.restore", "Restore")
                : i18n("jcef.window.tooltip.maximize", "Maximize"));
    }

    private static void openCurrentUrlExternally(JTextField addressField,
                                                 AtomicReference<String> fallbackUrlRef,
                                                 String eventType,
                                                 List<String> recentLogs) {
        String target = addressField == null ? "" : StringUtils.trimToEmpty(addressField.getText());
        String fallbackUrl = fallbackUrlRef == null ? "" : StringUtils.trimToEmpty(fallbackUrlRef.get());
        boolean unsupportedMediaDetected = hasUnsupportedMediaNoticeForCurrentPage(target, recentLogs);
        // A blank target opens nothing. Signed SSO wrapping applies only when unsupported media
        // was detected and the host is in the corporate domain.
        target = resolveExternalOpenTarget(target, fallbackUrl, unsupportedMediaDetected);
        if (StringUtils.isNotBlank(target)) {
            if (shouldOpenExternalTargetWithSignedSso(target, unsupportedMediaDetected)) {
                target = prepareSignedExternalSsoEntryUrlForOa(target, eventType);
            }
            BrowserUtils.openExternalLink(target);
        }
    }

    /**
     * This overload treats unsupported media as not detected, so the current URL wins unless it is
     * blank.
     */
    static String resolveExternalOpenTargetForTest(String currentUrl, String fallbackUrl) {
        return resolveExternalOpenTarget(currentUrl, fallbackUrl, false);
    }

    static String resolveExternalOpenTargetForTest(String currentUrl,
                                                   String fallbackUrl,
                                                   List<String> recentLogs) {
        boolean unsupportedMediaDetected = hasUnsupportedMediaNoticeForCurrentPage(currentUrl, recentLogs);
        return resolveExternalOpenTarget(currentUrl, fallbackUrl, unsupportedMediaDetected);
    }

    static boolean shouldOpenExternalTargetWithSignedSsoForTest(String targetUrl,
                                                                boolean unsupportedMediaDetected) {
        return shouldOpenExternalTargetWithSignedSso(targetUrl, unsupportedMediaDetected);
    }

    static void updateExternalFallbackUrlForTest(AtomicReference<String> fallbackUrlRef, String fallbackUrl) {
        // Only the fallback reference matters here. The browser, client and watchers are null.
        TabContext context = new TabContext(null, null, new AtomicBoolean(false), null, null, fallbackUrlRef);
        updateExternalFallbackUrl(context, fallbackUrl, "test");
    }

    private static String resolveExternalOpenTarget(String currentUrl,
                                                    String fallbackUrl,
                                                    boolean unsupportedMediaDetected) {
        String current = StringUtils.trimToEmpty(currentUrl);
        String fallback = StringUtils.trimToEmpty(fallbackUrl);
        // The fallback is preferred only under four conditions: media was flagged, the fallback is
        // a reusable http URL, it is a signed SSO entry, and it differs from the current URL
        // ignoring the fragment. Otherwise the current URL is used, or the fallback when current
        // is blank.
        if (unsupportedMediaDetected
                && isReusableExternalEntryUrl(fallback)
                && isSignedSsoEntryUrl(fallback)
                && !StringUtils.equalsIgnoreCase(normalizeNoticeUrlForCompare(current), normalizeNoticeUrlForCompare(fallback))) {
            return fallback;
        }
        return StringUtils.defaultIfBlank(current, fallback);
    }

    private static boolean shouldOpenExternalTargetWithSignedSso(String targetUrl,
                                                                 boolean unsupportedMediaDetected) {
        String target = StringUtils.trimToEmpty(targetUrl);
        return unsupportedMediaDetected && isZentariaHttpUrl(target);
    }

    private static boolean isReusableExternalEntryUrl(String targetUrl) {
        String target = StringUtils.trimToEmpty(targetUrl);
        return isHttpUrl(target)
                && !isTransientLocalSsoEntryUrl(target)
                && !target.toLowerCase(Locale.ROOT).startsWith("data:");
    }

    private static boolean isSignedSsoEntryUrl(String targetUrl) {
        String target = StringUtils.trimToEmpty(targetUrl);
        if (!isHttpUrl(target)) {
            return false;
        }
        try {
            URI uri = URI.create(target);
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
            String path = StringUtils.defaultString(uri.getPath()).toLowerCase(Locale.ROOT);
            return "sso.corp.example".equals(host)
                    && (path.startsWith("/open/oauth") || path.startsWith("/open/scanpage"));
        } catch (Exception ignored) {
            String lower = target.toLowerCase(Locale.ROOT);
            return lower.contains("sso.corp.example")
                    && (lower.contains("/open/oauth") || lower.contains("/open/scanpage"));
        }
    }

    private static boolean isZentariaHttpUrl(String targetUrl) {
        String target = StringUtils.trimToEmpty(targetUrl);
        if (!isHttpUrl(target)) {
            return false;
        }
        try {
            URI uri = URI.create(target);
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
            return "corp.example".equals(host) || host.endsWith(".corp.example");
        } catch (Exception ignored) {
            return target.toLowerCase(Locale.ROOT).contains(".corp.example/");
        }
    }

    private static String prepareSignedExternalSsoEntryUrlForOa(String targetUrl, String eventType) {
        String normalizedTarget = BrowserUtils.normalizeWebViewTargetUrlForJcef(StringUtils.trimToEmpty(targetUrl));
        // A target that is not http after normalization is returned without SSO wrapping.
        if (!isHttpUrl(normalizedTarget)) {
            return normalizedTarget;
        }
        String safeEventType = normalizeOaEventTypeForJcef(eventType);
        try {
            String gatewayUrl = BrowserUtils.buildSsoGatewayUrlForJcef(normalizedTarget);
            String redirectUrl = BrowserUtils.buildSsoRedirectUrlForJcef(gatewayUrl, safeEventType);
            logger.info("[JCEF][OA_TRACE] externalSignedPost target={} gateway={} eventType={} entry={}",
                    safeUrlForJcefLog(normalizedTarget),
                    safeUrlForJcefLog(gatewayUrl),
                    safeEventType,
                    safeUrlForJcefLog(redirectUrl));
            return redirectUrl;
        } catch (Exception ex) {
            logger.warn("[JCEF][OA_TRACE] externalSignedPost failed target={} eventType={} fallback=direct reason={}",
                    safeUrlForJcefLog(normalizedTarget),
                    safeEventType,
                    ex.toString());
            return normalizedTarget;
        }
    }

    private static Frame resolveOwningFrame(Component component) {
        if (component == null) {
            return null;
        }
        java.awt.Window awtWindow = SwingUtilities.getWindowAncestor(component);
        if (awtWindow instanceof Frame frame) {
            return frame;
        }
        return null;
    }

    private static boolean closeBaselineHostOnMac(Frame frame) {
        // Only the baseline host frame on macOS is handled here. False tells the caller to close
        // the frame its usual way.
        if (!isMacOs() || frame == null || frame != baselineHostFrame) {
            return false;
        }
        TabContext context;
        // The context is read under the lock, but the close runs outside it so the callback never
        // runs while holding the lock.
        synchronized (BASELINE_HOST_LOCK) {
            context = baselineHostContext;
        }
        if (context != null && context.browser() != null) {
            logger.info("[JCEF][BASELINE_CLOSE] phase=request_native_close");
            requestBridgeBrowserClose(context, () -> {
                // The frame is disposed only if it is still the baseline host with the same
                // context. A host replaced during the async close is left alone.
                if (baselineHostContext == context && baselineHostFrame == frame) {
                    frame.dispose();
                }
            });
            return true;
        }
        // With no browser to close natively, the context and frame are disposed at once. The
        // return value is true in both branches.
        disposeTabContext(context);
        frame.dispose();
        return true;
    }

    private static boolean isBaselineFrameExpanded(JFrame frame) {
        if (frame == null) {
            return false;
        }
        // Frame identity is checked so an older frame never reports the current binding's mode.
        synchronized (BASELINE_DOCK_LOCK) {
            return baselineDockBinding != null
                    && baselineDockBinding.frame == frame
                    && baselineDockBinding.getMode() == BaselineDockBinding.DockMode.EXPANDED;
        }
    }

    private static BaselineDockBinding.DockMode getBaselineFrameMode(JFrame frame) {
        if (frame == null) {
            return BaselineDockBinding.DockMode.NORMAL;
        }
        synchronized (BASELINE_DOCK_LOCK) {
            // A frame that is not the bound baseline frame always reads as NORMAL.
            if (baselineDockBinding == null || baselineDockBinding.frame != frame) {
                return BaselineDockBinding.DockMode.NORMAL;
            }
            return baselineDockBinding.getMode();
        }
    }

    private static void setBaselineFrameMode(JFrame frame,
                                             BaselineDockBinding.DockMode mode,
                                             String source) {
        if (frame == null) {
            return;
        }
        // The mode change runs on the JavaFX thread. The binding is checked again at run time
        // because it may have been replaced since the call.
        Platform.runLater(() -> {
            synchronized (BASELINE_DOCK_LOCK) {
                if (baselineDockBinding == null || baselineDockBinding.frame != frame) {
                    return;
                }
                baselineDockBinding.setMode(mode, source);
            }
        });
    }

    private static ScheduledExecutorService startAddressFieldWatcher(Object cefBrowser,
                                                                     JTextField addressField,
                                                                     JButton backBtn,
                                                                     JButton forwardBtn,
                                                                     JButton openExternalBtn,
                                                                     JPanel mediaNoticeRow,
                                                                     AtomicReference<String> displayFallbackUrl,
                                                                     String title) {
        if (cefBrowser == null || addressField == null) {
            return null;
        }
        // Per-watcher state captured by the task. Starting at 0 makes the first tick run both the
        // probe and the install.
        AtomicLong lastFoxGptDomInstallAt = new AtomicLong(0L);
        AtomicLong lastMediaProbeAt = new AtomicLong(0L);
        AtomicReference<String> lastNoticeUrl = new AtomicReference<>("");
        AtomicBoolean noticeVisible = new AtomicBoolean(false);
        // A daemon thread does not keep the JVM alive. The caller owns the returned scheduler and
        // must shut it down.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jcef-window-status-watcher");
            t.setDaemon(true);
            return t;
        });
        // Every exception is swallowed inside the task. An exception escaping
        // scheduleWithFixedDelay would cancel all later runs.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                boolean canGoBack = invokeBrowserBoolean(cefBrowser, "canGoBack");
                boolean canGoForward = invokeBrowserBoolean(cefBrowser, "canGoForward");
                // Nav state is read on the watcher thread. It is applied on the EDT together with
                // the current URL.
                getCurrentUrlAsync(cefBrowser, currentPageUrl -> SwingUtilities.invokeLater(() -> {
                    updateChromeNavButtonState(backBtn, canGoBack);
                    updateChromeNavButtonState(forwardBtn, canGoForward);
                    String currentFallbackUrl = displayFallbackUrl == null
                            ? ""
                            : StringUtils.trimToEmpty(displayFallbackUrl.get());
                    // A transient local SSO entry URL is never shown. The fallback URL is
                    // displayed in its place.
                    String displayCurrent = isTransientLocalSsoEntryUrl(currentPageUrl)
                            ? currentFallbackUrl
                            : StringUtils.trimToEmpty(currentPageUrl);
                    // The address field is not overwritten while it has focus, so typing is not
                    // clobbered.
                    if (StringUtils.isNotBlank(displayCurrent)
                            && !StringUtils.equals(addressField.getText(), displayCurrent)
                            && !addressField.hasFocus()) {
                        addressField.setText(displayCurrent);
                    }
                    String noticeUrl = StringUtils.defaultIfBlank(displayCurrent, currentPageUrl);
                    // A new page hides the notice first, so a notice from the previous page never
                    // carries over.
                    if (!StringUtils.equals(lastNoticeUrl.get(), noticeUrl)) {
                        lastNoticeUrl.set(noticeUrl);
                        noticeVisible.set(false);
                        setUnsupportedMediaNoticeVisible(mediaNoticeRow, openExternalBtn, false);
                    }
                    boolean shouldShowNotice = shouldKeepUnsupportedMediaNoticeVisible(
                            noticeUrl,
                            JcefBrowserDebugState.getInstance().snapshot().recentLogs(),
                            noticeVisible.get()
                    );
                    // Swing is touched only when visibility actually flips.
                    if (shouldShowNotice != noticeVisible.get()) {
                        noticeVisible.set(shouldShowNotice);
                        setUnsupportedMediaNoticeVisible(mediaNoticeRow, openExternalBtn, shouldShowNotice);
                    }
                }));
                long now = System.currentTimeMillis();
                long lastProbeAt = lastMediaProbeAt.get();
                // The probe runs at most once per 1200 ms on a 350 ms tick. With ticks at 300,
                // 650, 1000, 1350 and 1700 ms, probes run at 300 and 1700.
                if (now - lastProbeAt >= 1200 && lastMediaProbeAt.compareAndSet(lastProbeAt, now)) {
                    String current = getCurrentUrl(cefBrowser);
                    executeJavaScript(cefBrowser, buildUnsupportedMediaDetectionScript(), current);
                }
                long lastInstallAt = lastFoxGptDomInstallAt.get();
                // The overlay reinstall is throttled on its own timestamp with the same 1200 ms
                // interval.
                if (now - lastInstallAt >= 1200 && lastFoxGptDomInstallAt.compareAndSet(lastInstallAt, now)) {
                    String currentFallback = displayFallbackUrl == null
                            ? ""
                            : StringUtils.trimToEmpty(displayFallbackUrl.get());
                    installFoxGptDomOverlay(cefBrowser, currentFallback, title);
                }
            } catch (Exception ignored) {
            }
        }, 300, 350, TimeUnit.MILLISECONDS);
        return scheduler;
    }

    private static void installFoxGptDomOverlay(Object cefBrowser, String entryUrl, String title) {
        if (cefBrowser == null) {
            return;
        }
        if (!FoxGptH5FloatingButton.shouldDisplayForEntryUrl(entryUrl)) {
            return;
        }
        // The live URL is preferred. The entry URL is the fallback, and the empty string is used
        // when both are blank.
        String current = StringUtils.defaultIfBlank(getCurrentUrl(cefBrowser), StringUtils.defaultString(entryUrl));
        String script = FoxGptH5FloatingButton.buildDomOverlayInstallScript(current, title);
        executeJavaScript(cefBrowser, script, current);
        logger.debug("[FOXGPT_H5_PLUGIN][JCEF_DOM] install requested entryUrl={} currentUrl={}",
            safeUrlForJcefLog(entryUrl), safeUrlForJcefLog(current));
    }

    /**
     * Returns null when there is no browser or the entry URL is not eligible. Callers must accept
     * a null scheduler.
     */
    private static ScheduledExecutorService startFoxGptDomOverlayInstallBurst(Object cefBrowser, String entryUrl,
                                                                             String title) {
        if (cefBrowser == null) {
            return null;
        }
        if (!FoxGptH5FloatingButton.shouldDisplayForEntryUrl(entryUrl)) {
            return null;
        }
        // A daemon thread, so a burst still running never keeps the JVM alive.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "jcef-foxgpt-dom-overlay");
            thread.setDaemon(true);
            return thread;
        });
        AtomicLong attempts = new AtomicLong(0L);
        // Re-run the install a few times while the page is still loading, then stop.
        scheduler.scheduleWithFixedDelay(() -> {
            long attempt = attempts.incrementAndGet();
            try {
                installFoxGptDomOverlay(cefBrowser, entryUrl, title);
            } finally {
                // The check sits in finally so the count still ends the burst when an install
                // throws. The first run is at 700 ms and later runs start 900 ms after the
                // previous one ends, giving seven runs over roughly six seconds.
                if (attempt >= 7L) {
                    scheduler.shutdown();
                }
            }
        }, 700L, 900L, TimeUnit.MILLISECONDS);
        return scheduler;
    }

    private static boolean isTransientLocalSsoEntryUrl(String url) {
        // The match ignores case and surrounding blanks. Only file URLs carrying the marker count,
        // and null counts as false.
        String normalized = StringUtils.trimToEmpty(url).toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("file://")) {
            return false;
        }
        return normalized.contains("believe-jcef-sso-");
    }

    private static void addTabToSharedWindow(String title, String displayUrl, Component tabRoot, TabContext context) {
        if (tabRoot == null || context == null) {
            return;
        }
        JTabbedPane tabs = ensureTabbedHostTabs();
        if (tabs == null) {
            // Without a host window there is nowhere to show the tab, so its browser and watchers
            // are released here.
            disposeTabContext(context);
            return;
        }

        // Each tab gets a unique suffix from a counter that is never reset, e.g. "Believe-3" for
        // the third tab created.
        String tabTitle = StringUtils.defaultIfBlank(title, "Believe") + "-" + TAB_SEQ.incrementAndGet();
        tabs.addTab(tabTitle, tabRoot);
        int idx = tabs.indexOfComponent(tabRoot);
        if (idx >= 0) {
            tabs.setTabComponentAt(idx, buildClosableTabHeader(tabTitle, tabRoot, StringUtils.defaultString(displayUrl)));
            tabs.setSelectedIndex(idx);
        }
        refreshTabHeaderStyles(tabs);

        // addTab and setSelectedIndex fire the selection listener before this put, so those events
        // find no context for the new tab.
        tabContexts.put(tabRoot, context);
        JFrame frame = tabbedHostFrame;
        if (frame != null) {
            JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.before", TABBED_HOST_WINDOW_ID, "tabbed_window_show", frame);
            frame.setVisible(true);
            JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.after", TABBED_HOST_WINDOW_ID, "tabbed_window_show", frame);
            WINDOW_MANAGER.onWindowShown(TABBED_HOST_WINDOW_ID, "tabbed_window_show");
            WINDOW_MANAGER.focusWindow(TABBED_HOST_WINDOW_ID, "tabbed_window_show");
        }
    }

    private static JTabbedPane ensureTabbedHostTabs() {
        synchronized (TABBED_HOST_LOCK) {
            // The shared window is created lazily once and reused while both fields are set.
            // windowClosed clears them so the next tab builds a fresh window.
            if (tabbedHostFrame != null && tabbedHostTabs != null) {
                return tabbedHostTabs;
            }

            JFrame frame = new JFrame("Believe Browser");
            frame.setLayout(new BorderLayout());
            JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
            tabs.setUI(new ChromeTabbedPaneUi());
            tabs.setFont(CHROME_FONT.deriveFont(Font.BOLD, 14f));
            tabs.setBackground(CHROME_TAB_BG);
            tabs.setForeground(Color.WHITE);
            tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
            tabs.setBorder(new EmptyBorder(0, 0, 0, 0));
            tabs.addChangeListener(e -> {
                refreshTabHeaderStyles(tabs);
                onTabbedSelectionChanged(tabs);
            });
            frame.add(tabs, BorderLayout.CENTER);
            frame.setSize(1280, 860);
            frame.setLocationRelativeTo(null);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().setBackground(CHROME_FRAME_BG);
            installWindowCloseShortcuts(frame, frame::dispose);
            installManagedWindowListeners(frame, TABBED_HOST_WINDOW_ID);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // All tab contexts are disposed before the fields are cleared, so no browser
                    // outlives the closed window.
                    disposeAllTabbedContexts();
                    synchronized (TABBED_HOST_LOCK) {
                        tabbedHostTabs = null;
                        tabbedHostFrame = null;
                    }
                    WINDOW_MANAGER.unregisterWindow(TABBED_HOST_WINDOW_ID, "tabbed_window_closed");
                }
            });

            // Both fields are assigned inside the lock before registration, so a concurrent caller
            // never sees a half-built host.
            tabbedHostFrame = frame;
            tabbedHostTabs = tabs;
            WINDOW_MANAGER.registerWindow(
                ManagedBrowserWindow.forJFrame(TABBED_HOST_WINDOW_ID, "fx-main-stage", false, frame),
                "tabbed_window_create"
            );
            return tabs;
        }
    }

    private static void installWindowCloseShortcuts(JFrame frame, Runnable closeAction) {
        if (frame == null || closeAction == null) {
            return;
        }
        KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // The dispatcher is global to the focus manager. It acts only while this frame is
        // displayable and active, so shortcuts in other windows pass through untouched.
        KeyEventDispatcher dispatcher = event -> {
            if (event == null || event.getID() != KeyEvent.KEY_PRESSED) {
                return false;
            }
            if (!frame.isDisplayable() || !frame.isActive()) {
                return false;
            }
            if (!isWindowCloseShortcut(event)) {
                return false;
            }
            // The close runs later on the event thread, after this key event has been consumed.
            SwingUtilities.invokeLater(closeAction);
            event.consume();
            return true;
        };
        focusManager.addKeyEventDispatcher(dispatcher);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Removing the dispatcher on close stops dispatchers piling up each time a new
                // host window is created.
                focusManager.removeKeyEventDispatcher(dispatcher);
            }
        });
    }

    private static void installManagedWindowListeners(JFrame frame, String windowId) {
        if (frame == null || StringUtils.isBlank(windowId)) {
            return;
        }
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                if (BASELINE_HOST_WINDOW_ID.equals(windowId)) {
                    ensureBaselineDockAligned(frame, "baseline_window_activated");
                }
                WINDOW_MANAGER.onWindowActivatedByUser(windowId, "swing_window_activated");
            }

            @Override
            public void windowIconified(WindowEvent e) {
                WINDOW_MANAGER.onWindowMinimized(windowId, "swing_window_iconified");
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
                WINDOW_MANAGER.onWindowRestored(windowId, "swing_window_deiconified");
            }
        });
    }

    private static boolean isWindowCloseShortcut(KeyEvent event) {
        if (event == null) {
            return false;
        }
        int keyCode = event.getKeyCode();
        // Alt+F4, or W with the platform menu shortcut modifier (Ctrl, or Command on macOS),
        // counts as a close request.
        if (keyCode == KeyEvent.VK_F4 && (event.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0) {
            return true;
        }
        if (keyCode != KeyEvent.VK_W) {
            return false;
        }
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        return (event.getModifiersEx() & shortcutMask) != 0;
    }

    private static JPanel buildClosableTabHeader(String tabTitle, Component tabRoot, String tooltipUrl) {
        return new TabHeaderPanel(tabTitle, tabRoot, tooltipUrl);
    }

    private static void refreshTabHeaderStyles(JTabbedPane tabs) {
        if (tabs == null) {
            return;
        }
        int selected = tabs.getSelectedIndex();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Component tabComponent = tabs.getTabComponentAt(i);
            // Only headers built as TabHeaderPanel track selection; any other tab component is
            // left as is.
            if (tabComponent instanceof TabHeaderPanel) {
                ((TabHeaderPanel) tabComponent).setSelected(i == selected);
            }
        }
    }

    private static void onTabbedSelectionChanged(JTabbedPane tabs) {
        if (tabs == null) {
            return;
        }
        int selected = tabs.getSelectedIndex();
        Component selectedComp = tabs.getSelectedComponent();
        TabContext context = tabContexts.get(selectedComp);
        if (context == null || context.browser() == null) {
            logger.info("[JCEF][TAB_TRACE] selectionChanged index={} hasContext=false", selected);
            return;
        }

        getCurrentUrlAsync(context.browser(), currentUrl ->
            logger.info("[JCEF][TAB_TRACE] selectionChanged index={} url={}",
                selected,
                StringUtils.defaultString(currentUrl)));
        // Each page hook is called only if the page defines it, and any error is swallowed, so
        // pages without the hooks are unaffected.
        String script = "(function(){try{"
            + "if(window.__believeApplyOaVars){window.__believeApplyOaVars();}"
            + "if(window.__believeApplyUaCompat){window.__believeApplyUaCompat();}"
            + "if(window.__bridge_diag__){window.__bridge_diag__();}"
            + "}catch(e){/* optional compatibility path; defaults remain unchanged */}})();";
        executeJavaScript(context.browser(), script, "");
    }

    private static void closeTab(Component tabRoot) {
        if (tabRoot == null) {
            return;
        }
        JTabbedPane tabs = tabbedHostTabs;
        if (tabs != null) {
            // The tab is removed from the pane before its browser is disposed.
            tabs.remove(tabRoot);
        }
        TabContext context = tabContexts.remove(tabRoot);
        disposeTabContext(context);
        // Closing the last tab disposes the frame. Its windowClosed handler then runs
        // disposeAllTabbedContexts, which no longer finds this context because it was already
        // removed from the map.
        if (tabs != null && tabs.getTabCount() == 0) {
            JFrame frame = tabbedHostFrame;
            if (frame != null && frame.isDisplayable()) {
                frame.dispose();
            }
        }
    }

    private static void disposeAllTabbedContexts() {
        // The contexts are copied and the map cleared first, so later lookups such as closeTab
        // find nothing and do not dispose a context a second time.
        List<TabContext> contexts = new ArrayList<>(tabContexts.values());
        tabContexts.clear();
        for (TabContext context : contexts) {
            disposeTabContext(context);
        }
    }

    private static void disposeTabContext(TabContext context) {
        if (context == null) {
            return;
        }
        // The status watcher is closed first. The oaWatcher overload is used only when that
        // watcher exists.
        closeWatcher(context.statusWatcher());
        if (context.oaWatcher() != null) {
            disposeBrowser(context.browser(), context.client(), context.disposed(), context.oaWatcher());
        } else {
            disposeBrowser(context.browser(), context.client(), context.disposed());
        }
    }

    private static Object createCefApp() {
        logInitSnapshot("before_create");
        // An app already held by the runtime manager takes priority. Adopting it clears any
        // earlier failure and wakes waiting threads.
        Object runtimeApp = JcefRuntimeManager.getInstance().getInitializedCefApp();
        if (runtimeApp != null) {
            synchronized (CEF_INIT_LOCK) {
                cefAppSingleton = runtimeApp;
                cefInitState = CefInitState.INITIALIZED;
                cefInitFailure = null;
                cefInitLastFailureAtMs = 0L;
                cefInitRetryCount = 0;
                cefInitStrategy = "runtime_manager_reuse";
                CEF_INIT_LOCK.notifyAll();
            }
            logInitSnapshot("reuse_runtime_manager");
            return runtimeApp;
        }
        synchronized (CEF_INIT_LOCK) {
            // Waits in 200 ms slices while another thread builds the app. On interrupt, the flag
            // is restored and null is returned instead of waiting on.
            while (cefInitState == CefInitState.INITIALIZING) {
                try {
                    CEF_INIT_LOCK.wait(200L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    logger.warn("[JCEF][INIT] interrupted while waiting initialization");
                    return null;
                }
            }
            if (cefInitState == CefInitState.INITIALIZED && cefAppSingleton != null) {
                logInitSnapshot("reuse_initialized");
                return cefAppSingleton;
            }
            if (cefInitState == CefInitState.FAILED) {
                if (!isInitRetryEnabled()) {
                    logInitSnapshot("reuse_failed_retry_disabled");
                    logRootCauseChain("[JCEF][INIT][FIRST_FAILURE_REUSE]", cefInitFailure);
                    return null;
                }
                long now = System.currentTimeMillis();
                long cooldownMs = resolveInitRetryCooldownMs();
                int maxAttempts = resolveInitRetryMaxAttempts();
                // With no recorded failure time, elapsed is treated as unlimited, so only the
                // attempt limit can block a retry.
                long elapsed = cefInitLastFailureAtMs <= 0L ? Long.MAX_VALUE : now - cefInitLastFailureAtMs;
                // A retry is refused once the retry count reaches the maximum, or while the
                // cooldown is still running. For example, with a 30000 ms cooldown and a failure
                // 10000 ms ago, elapsed is 10000, so the call returns null.
                if (cefInitRetryCount >= maxAttempts || elapsed < cooldownMs) {
                    logInitSnapshot("reuse_failed_cooldown");
                    logger.warn("[JCEF][INIT] retry blocked retryCount={} maxAttempts={} elapsed={}ms cooldown={}ms",
                        cefInitRetryCount, maxAttempts, elapsed, cooldownMs);
                    logRootCauseChain("[JCEF][INIT][FIRST_FAILURE_REUSE]", cefInitFailure);
                    return null;
                }
                cefInitRetryCount++;
                logger.info("[JCEF][INIT] retrying after cooldown retryCount={} maxAttempts={} elapsed={}ms cooldown={}ms",
                    cefInitRetryCount, maxAttempts, elapsed, cooldownMs);
                // The state is set to INITIALIZING before the lock is released, so any other
                // caller waits in the loop above instead of starting a second build.
                cefInitState = CefInitState.INITIALIZING;
            } else {
                cefInitState = CefInitState.INITIALIZING;
            }
        }
        Object app = null;
        Throwable failure = null;
        String strategy = "unknown";
        // The build runs outside the lock so waiting threads keep polling. Throwable is caught so
        // that even linkage errors end in the FAILED state rather than leaving INITIALIZING set.
        try {
            if (testBootstrapper != null) {
                strategy = "test_bootstrapper";
                app = testBootstrapper.build();
            } else {
                boolean preferMavenBuilder = isJcefMavenBuilderEnabled() && isJcefMavenPresent();
                if (preferMavenBuilder) {
                    strategy = "jcefmaven_build_only";
                    app = buildViaJcefMavenOnly();
                } else {
                    strategy = "cef_getInstance";
                    app = buildViaCefGetInstanceOnly();
                }
            }
        } catch (Throwable ex) {
            failure = unwrapInvocation(ex);
            logger.warn("[JCEF][INIT] initialize failed strategy={}", strategy, ex);
            logRootCauseChain("[JCEF][INIT][FIRST_FAILURE]", ex);
            if (failure != ex) {
                logRootCauseChain("[JCEF][INIT][UNWRAPPED_FAILURE]", failure);
            }
        }
        // Success resets all failure bookkeeping. Failure keeps the retry count, so the maximum
        // applies across consecutive failures. A build that returns null with no exception is
        // recorded as an IllegalStateException.
        synchronized (CEF_INIT_LOCK) {
            cefInitStrategy = strategy;
            if (app != null) {
                cefAppSingleton = app;
                cefInitState = CefInitState.INITIALIZED;
                cefInitFailure = null;
                cefInitLastFailureAtMs = 0L;
                cefInitRetryCount = 0;
            } else {
                cefInitState = CefInitState.FAILED;
                cefInitFailure = failure == null ? new IllegalStateException("CefApp initialization returned null") : failure;
                cefInitLastFailureAtMs = System.currentTimeMillis();
            }
            // Wakes every caller parked in the wait loop so they can pick up the INITIALIZED or
            // FAILED result.
            CEF_INIT_LOCK.notifyAll();
        }
        if (app != null) {
            // Adoption is attempted after the lock is released. A refusal is only logged, and the
            // app is still returned to the caller.
            boolean adopted = JcefRuntimeManager.getInstance().adoptInitializedCefApp(app, "JcefBrowserLauncher:" + strategy);
            if (!adopted) {
                logger.warn("[JCEF][INIT] runtime manager did not adopt initialized CefApp strategy={} appKey={}",
                    strategy, System.identityHashCode(app));
            }
        }
        logInitSnapshot("after_create");
        return app;
    }

    private static boolean isJcefMavenPresent() {
        // A test override, when set, replaces the classpath probe.
        if (testJcefMavenPresent != null) {
            return testJcefMavenPresent;
        }
        try {
            // A probe for the optional builder class. Any Throwable, including linkage errors,
            // means it is treated as absent.
            Class.forName("me.friwi.jcefmaven.CefAppBuilder");
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static boolean isJcefMavenBuilderEnabled() {
        String raw = StringUtils.trimToEmpty(System.getProperty(JCEF_MAVEN_BUILDER_ENABLED_PROP));
        // An unset or blank property enables the builder. Any value other than 1, true, yes or on,
        // for example "false" or "0", disables it.
        if (StringUtils.isBlank(raw)) {
            return true;
        }
        String normalized = raw.toLowerCase(Locale.ROOT);
        return "1".equals(normalized)
            || "true".equals(normalized)
            || "yes".equals(normalized)
            || "on".equals(normalized);
    }

    private static Object buildViaJcefMavenOnly() throws Throwable {
        Class<?> builderClass = Class.forName("me.friwi.jcefmaven.CefAppBuilder");
        Object builder = builderClass.getDeclaredConstructor().newInstance();

        File installDir = resolveJcefInstallDir();
        // Reflection is used so the builder class is needed only at run time.
        try {
            Method setInstallDirMethod = builderClass.getMethod("setInstallDir", File.class);
            setInstallDirMethod.setAccessible(true);
            setInstallDirMethod.invoke(builder, installDir);
        } catch (NoSuchMethodException ignore) {
            // Builder without setInstallDir keeps its own install location.
        }

        configureJcefMavenInstallMode(builderClass, builder, installDir, "createCefApp");

        configureJcefMavenProgress(builderClass, builder, installDir);

        Object settings = fetchJcefMavenSettings(builderClass, builder);
        // Settings are applied only if the builder exposes them, and each field only if it exists.
        // cache_path and root_cache_path both receive the same directory.
        if (settings != null) {
            setBooleanFieldIfPresent(settings, "windowless_rendering_enabled", JcefRenderingModePolicy.shouldEnableWindowlessRendering());
            setBooleanFieldIfPresent(settings, "persist_session_cookies", true);
            String rootCachePath = resolveRootCachePath();
            setStringFieldIfPresent(settings, "cache_path", rootCachePath);
            setStringFieldIfPresent(settings, "root_cache_path", rootCachePath);
            setStringFieldIfPresent(settings, "user_agent", buildCivetUserAgent());
            setStringFieldIfPresent(settings, "accept_language_list", buildAcceptLanguageList());
            configureNativePaths(settings);
        }
        logBuilderSettings(installDir, settings);

        long startAt = System.currentTimeMillis();
        logger.info("[JCEF][INSTALL] build start dir={} shutdownHook=false", installDir.getAbsolutePath());
        notifyRuntimeInstallProgress(installDir, "BUILD_START", -1d, false);
        try {
            Object app = initializeViaJcefMavenWithoutShutdownHook(builderClass, builder, installDir, settings);
            // The bundle version file is written only after initialization succeeds.
            ensureJcefBundleVersionFile(installDir);
            logger.info("[JCEF][INSTALL] build done dir={} elapsed={}ms", installDir.getAbsolutePath(), System.currentTimeMillis() - startAt);
            notifyRuntimeInstallProgress(installDir, "INITIALIZED", 1d, true);
            return app;
        } catch (Throwable ex) {
            // A failure is reported to progress listeners and rethrown, so createCefApp records it
            // as FAILED.
            notifyRuntimeInstallProgress(installDir, "FAILED", -1d, true);
            throw ex;
        }
    }

    /**
     * The phase defaults to "UNKNOWN" when it is blank. The percent is stored as given, with no
     * range check.
     */
    public static final class RuntimeInstallProgress {
        private final File installDir;
        private final String phase;
        /**
         * A fraction from 0 to 1 when reported through the progress handler, or -1 when the raw
         * value is missing or unparseable.
         */
        private final double percent;
        private final boolean terminal;

        private RuntimeInstallProgress(File installDir, String phase, double percent, boolean terminal) {
            this.installDir = installDir;
            // A blank phase is reported as "UNKNOWN".
            // A blank phase becomes "UNKNOWN", so getPhase never returns null.
            this.phase = StringUtils.defaultIfBlank(phase, "UNKNOWN");
            this.percent = percent;
            this.terminal = terminal;
        }

        public File getInstallDir() {
            return installDir;
        }

        public String getPhase() {
            return phase;
        }

        /**
         * 进度百分比：若小于 0 表示比例未知。
         */
        public double getPercent() {
            return percent;
        }

        public boolean isTerminal() {
            return terminal;
        }
    }

    /**
     * Runs the builder's install step and then calls CefInitializer directly, so the builder's own
     * build path is not used. Install runs first so installDir holds the bundle before initialize
     * loads it and reads the builder's JCEF arguments.
     */
    private static Object initializeViaJcefMavenWithoutShutdownHook(Class<?> builderClass,
                                                                    Object builder,
                                                                    File installDir,
                                                                    Object settings) throws Throwable {
        Method installMethod = builderClass.getMethod("install");
        installMethod.setAccessible(true);
        installMethod.invoke(builder);

        Method getJcefArgsMethod = builderClass.getMethod("getJcefArgs");
        getJcefArgsMethod.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<String> jcefArgs = (List<String>) getJcefArgsMethod.invoke(builder);

        Class<?> initializerClass = Class.forName("me.friwi.jcefmaven.impl.step.init.CefInitializer");
        Class<?> settingsClass = Class.forName("org.cef.CefSettings");
        Method initializeMethod = initializerClass.getMethod("initialize", File.class, List.class, settingsClass);
        initializeMethod.setAccessible(true);

        logger.info("[JCEF][INSTALL] initialize via CefInitializer without jcefmaven shutdown hook dir={}", installDir == null ? "" : installDir.getAbsolutePath());
        try {
            return initializeMethod.invoke(null, installDir, jcefArgs, settings);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            // Rethrows the real failure from CefInitializer instead of the reflection wrapper, so
            // callers see the native-init error itself.
            throw cause == null ? ex : cause;
        }
    }

    /**
     * Keeps believe-jcef.version in step with the required version. It writes only when the
     * content differs and never writes inside a macOS .app/Contents/app tree. Write failures are
     * only logged.
     */
    private static void ensureJcefBundleVersionFile(File installDir) {
        if (installDir == null) {
            return;
        }
        String required = resolveJcefBundleVersion(installDir);
        if (StringUtils.isBlank(required)) {
            return;
        }
        if (isInsideMacAppBundle(installDir.toPath())) {
            logger.info("[JCEF][INSTALL_GUARD] action=skip_version_file reason=embedded_app_bundle dir={}", installDir.toPath().toAbsolutePath().normalize());
            return;
        }
        Path versionFile = installDir.toPath().resolve(JCEF_BUNDLE_VERSION_FILE);
        try {
            // A missing file reads as "", so any non-blank required version causes a write.
            // Trimming drops the line separator appended when the file is written.
            String actual = Files.isRegularFile(versionFile) ? Files.readString(versionFile).trim() : "";
            if (required.equals(actual)) {
                return;
            }
            Files.createDirectories(installDir.toPath());
            Files.writeString(versionFile, required + System.lineSeparator());
            logger.info("[JCEF][INSTALL_GUARD] action=write_version_file file={} required={} previous={}", versionFile.toAbsolutePath().normalize(), required, actual);
        } catch (Exception ex) {
            logger.warn("[JCEF][INSTALL_GUARD] action=write_version_file_failed file={} required={}", versionFile.toAbsolutePath().normalize(), required, ex);
        }
    }

    private static boolean isInsideMacAppBundle(Path path) {
        if (!isMacOs() || path == null) {
            return false;
        }
        Path normalized = path.toAbsolutePath().normalize();
        for (int i = 0; i < normalized.getNameCount(); i++) {
            Path name = normalized.getName(i);
            if (name.toString().endsWith(".app")) {
                // Only the first path element ending in ".app" is examined. It counts as an
                // embedded bundle only when followed by Contents/app, so
                // /Applications/X.app/Contents/app/jcef is true and
                // /Applications/X.app/Contents/MacOS is false.
                return i + 2 < normalized.getNameCount()
                        && "Contents".equals(normalized.getName(i + 1).toString())
                        && "app".equals(normalized.getName(i + 2).toString());
            }
        }
        return false;
    }

    /**
     * The system property wins over build_meta.json. A missing or unreadable build_meta.json gives
     * "" rather than an exception.
     */
    private static String resolveJcefBundleVersion(File installDir) {
        String required = StringUtils.trimToEmpty(System.getProperty(JCEF_REQUIRED_VERSION_PROP));
        if (StringUtils.isNotBlank(required)) {
            return required;
        }
        Path buildMetaFile = installDir.toPath().resolve("build_meta.json");
        try {
            return extractJcefVersionFromBuildMeta(Files.readString(buildMetaFile));
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String extractJcefVersionFromBuildMeta(String buildMeta) {
        String normalized = StringUtils.defaultString(buildMeta);
        String marker = "cef-";
        // Takes the last "cef-" in the text, then reads only digits and dots. "cef-120.1.10+gabc"
        // yields "120.1.10". A run with no dot, such as "cef-120", yields "" and the caller skips
        // the version file.
        int start = normalized.lastIndexOf(marker);
        if (start < 0) {
            return "";
        }
        int versionStart = start + marker.length();
        int versionEnd = versionStart;
        while (versionEnd < normalized.length()) {
            char ch = normalized.charAt(versionEnd);
            if (Character.isDigit(ch) || ch == '.') {
                versionEnd++;
            } else {
                break;
            }
        }
        String version = normalized.substring(versionStart, versionEnd);
        return version.contains(".") ? version : "";
    }

    /**
     * Already-initialized CEF skips all checks. Otherwise, open is allowed when the bundle is
     * ready or auto-install may download it. A false result records the failure reason first.
     */
    private static boolean ensureJcefRuntimeReadyForOpen(String context, long traceId) {
        if (cefInitState == CefInitState.INITIALIZED && cefAppSingleton != null) {
            return true;
        }
        File installDir = resolveJcefInstallDir();
        boolean ready = isExistingJcefInstallationReady(installDir, context);
        boolean autoInstall = isJcefAutoInstallEnabled();
        if (ready) {
            logger.info("[JCEF][INSTALL_GUARD] context={} traceId={} action=skip_install dir={}", context, traceId, installDir.getAbsolutePath());
            return true;
        }
        if (autoInstall) {
            logger.warn("[JCEF][INSTALL_GUARD] context={} traceId={} autoInstall=true action=allow_download_or_update dir={}", context, traceId, installDir.getAbsolutePath());
            return true;
        }
        setLastOpenFailureReason("jcef_runtime_bundle_not_ready");
        logger.warn("[JCEF][INSTALL_GUARD] context={} traceId={} autoInstall=false action=block_open reason=runtime_bundle_not_ready dir={} enableProp={}",
            context, traceId, installDir.getAbsolutePath(), JCEF_AUTO_INSTALL_ENABLED_PROP);
        return false;
    }

    private static void configureJcefMavenInstallMode(Class<?> builderClass,
                                                      Object builder,
                                                      File installDir,
                                                      String context) throws Throwable {
        boolean ready = isExistingJcefInstallationReady(installDir, context);
        boolean autoInstall = isJcefAutoInstallEnabled();
        // A ready bundle must not be touched by jcefmaven. If the builder cannot be told to skip
        // installation, this fails rather than let it reinstall over the directory.
        if (ready) {
            try {
                Method setSkipInstallationMethod = builderClass.getMethod("setSkipInstallation", boolean.class);
                setSkipInstallationMethod.setAccessible(true);
                setSkipInstallationMethod.invoke(builder, true);
                logger.info("[JCEF][INSTALL_GUARD] context={} autoInstall={} action=skip_jcefmaven_install dir={}", context, autoInstall, installDir.getAbsolutePath());
                return;
            } catch (NoSuchMethodException ex) {
                throw new IllegalStateException("jcefmaven does not support setSkipInstallation; refusing to mutate " + installDir.getAbsolutePath(), ex);
            }
        }
        if (autoInstall) {
            logger.warn("[JCEF][INSTALL_GUARD] context={} autoInstall=true action=allow_jcefmaven_install_or_update dir={}", context, installDir.getAbsolutePath());
            return;
        }
        // Not ready and auto-install is off: refuse instead of leaving jcefmaven to modify the
        // directory.
        throw new IllegalStateException("JCEF runtime bundle is not ready or version mismatch and believe.jcef.auto.install.enabled is disabled: " + installDir.getAbsolutePath());
    }

    /**
     * Resolution order: the configured or default directory, with its platform subdirectory
     * preferred. Next, an existing bundle-root directory even if still empty. Next,
     * <project>/jcef-bundle when running from target/classes. Next, a relative configured path
     * against the application directory. Otherwise, the platform-resolved configured path.
     */
    private static File resolveJcefInstallDir() {
        String installDirProp = StringUtils.trimToEmpty(System.getProperty("believe.jcef.install.dir"));
        File installDir = StringUtils.isBlank(installDirProp) ? new File(defaultInstallDirPath()) : new File(installDirProp);
        Path configuredPath = installDir.toPath();
        Path resolved = resolvePlatformInstallDir(configuredPath);
        if (isUsableJcefInstallLayout(resolved)) {
            return resolved.toFile();
        }
        Path absoluteConfiguredPath = configuredPath.toAbsolutePath().normalize();
        // An existing directory that looks like a bundle root keeps its platform target even when
        // nothing is installed there yet, so install goes into that subdirectory.
        if (Files.exists(absoluteConfiguredPath) && shouldUsePlatformSpecificInstallTarget(absoluteConfiguredPath)) {
            return resolved.toFile();
        }
        try {
            URI codeSourceUri = JcefBrowserLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path codePath = Paths.get(codeSourceUri);
            // The code source is a directory when running from classes and a jar file otherwise;
            // for a jar its parent is used.
            Path appDir = Files.isDirectory(codePath) ? codePath : codePath.getParent();
            Path buildRoot = resolveBuildProjectRoot(appDir);
            if (buildRoot != null) {
                Path devBundle = resolvePlatformInstallDir(buildRoot.resolve("jcef-bundle").normalize());
                if (isUsableJcefInstallLayout(devBundle)) {
                    return devBundle.toFile();
                }
            }
            File appBundleInstallDir = resolveAppRelativeJcefInstallDir(configuredPath, appDir);
            if (appBundleInstallDir != null) {
                return appBundleInstallDir;
            }
        } catch (Exception ex) {
            logger.debug("[JCEF][INSTALL_GUARD] unable to resolve dev bundle fallback", ex);
        }
        return resolved.toFile();
    }

    private static File resolveAppRelativeJcefInstallDir(Path configuredPath, Path appDir) {
        if (configuredPath == null || configuredPath.isAbsolute() || appDir == null) {
            return null;
        }
        Path appBundlePath = resolvePlatformInstallDir(appDir.resolve(configuredPath).normalize());
        return isUsableJcefInstallLayout(appBundlePath) ? appBundlePath.toFile() : null;
    }

    /**
     * Prefers a usable platform subdirectory, then the directory itself. A bundle root without
     * either maps to the platform target, which may not exist yet.
     */
    private static Path resolvePlatformInstallDir(Path installDir) {
        Path absoluteInstallDir = installDir.toAbsolutePath().normalize();
        for (String platformDirName : resolveNativePlatformDirNames()) {
            Path platformInstallDir = absoluteInstallDir.resolve(platformDirName).normalize();
            if (isUsableJcefInstallLayout(platformInstallDir)) {
                return platformInstallDir;
            }
        }
        if (isUsableJcefInstallLayout(absoluteInstallDir)) {
            return absoluteInstallDir;
        }
        if (shouldUsePlatformSpecificInstallTarget(absoluteInstallDir)) {
            return absoluteInstallDir.resolve(resolveNativePlatformDirName()).normalize();
        }
        return absoluteInstallDir;
    }

    /**
     * True for directories named jcef-bundle or jcef, for a build_meta.json that does not fit this
     * platform, or when any platform subdirectory already exists.
     */
    private static boolean shouldUsePlatformSpecificInstallTarget(Path installDir) {
        if (installDir == null || installDir.getFileName() == null) {
            return false;
        }
        String dirName = installDir.getFileName().toString().toLowerCase(Locale.ROOT);
        if ("jcef-bundle".equals(dirName) || "jcef".equals(dirName)) {
            return true;
        }
        if (Files.isRegularFile(installDir.resolve("build_meta.json")) && !isJcefBundlePlatformCompatible(installDir)) {
            return true;
        }
        for (String platformDirName : resolveNativePlatformDirNames()) {
            if (Files.exists(installDir.resolve(platformDirName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A directory is usable only if it passes the platform check and holds the native files. macOS
     * needs all three entries, Windows either DLL, and other systems libjcef.so.
     */
    private static boolean isUsableJcefInstallLayout(Path installDir) {
        if (installDir == null || !Files.isDirectory(installDir)) {
            return false;
        }
        if (!isJcefBundlePlatformCompatible(installDir)) {
            return false;
        }
        if (isMacOs()) {
            return Files.isRegularFile(installDir.resolve("libjcef.dylib"))
                    && Files.isDirectory(installDir.resolve("jcef Helper.app"))
                    && Files.isDirectory(installDir.resolve("Chromium Embedded Framework.framework"));
        }
        if (isWindowsOs()) {
            return Files.isRegularFile(installDir.resolve("libcef.dll"))
                    || Files.isRegularFile(installDir.resolve("jcef.dll"));
        }
        return Files.isRegularFile(installDir.resolve("libjcef.so"));
    }

    /**
     * Maps <root>/target/classes or <root>/target/test-classes to <root>; for example,
     * /work/proj/target/classes gives /work/proj. Any other layout gives null.
     */
    private static Path resolveBuildProjectRoot(Path appDir) {
        if (appDir == null || appDir.getFileName() == null) {
            return null;
        }
        String dirName = appDir.getFileName().toString();
        if (!"classes".equals(dirName) && !"test-classes".equals(dirName)) {
            return null;
        }
        Path targetDir = appDir.getParent();
        if (targetDir == null || targetDir.getFileName() == null || !"target".equals(targetDir.getFileName().toString())) {
            return null;
        }
        return targetDir.getParent();
    }

    private static boolean isJcefAutoInstallEnabled() {
        // Auto-install defaults to on only on Windows. An explicit false on Windows stays false,
        // because the development override below excludes Windows.
        boolean enabled = resolveBooleanProperty(JCEF_AUTO_INSTALL_ENABLED_PROP, isWindowsOs());
        if (enabled) {
            return true;
        }
        // On other systems, running from a build output directory enables auto-install unless the
        // development property is set to false.
        if (!isWindowsOs()
                && isDevelopmentRuntime()
                && resolveBooleanProperty(JCEF_DEV_AUTO_INSTALL_ENABLED_PROP, true)) {
            logger.info("[JCEF][INSTALL_GUARD] autoInstall=true reason=development_runtime overrideProp={}",
                    JCEF_DEV_AUTO_INSTALL_ENABLED_PROP);
            return true;
        }
        return false;
    }

    private static boolean isDevelopmentRuntime() {
        try {
            URI codeSourceUri = JcefBrowserLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path codePath = Paths.get(codeSourceUri);
            Path appDir = Files.isDirectory(codePath) ? codePath : codePath.getParent();
            return resolveBuildProjectRoot(appDir) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Ready means jcefmaven's installation check passes and the version matches. Any throwable,
     * including a missing jcefmaven class, counts as not ready.
     */
    private static boolean isExistingJcefInstallationReady(File installDir, String context) {
        if (installDir == null) {
            return false;
        }
        try {
            Class<?> checkerClass = Class.forName("me.friwi.jcefmaven.impl.step.check.CefInstallationChecker");
            Method checkMethod = checkerClass.getMethod("checkInstallation", File.class);
            checkMethod.setAccessible(true);
            Object result = checkMethod.invoke(null, installDir);
            boolean ready = Boolean.TRUE.equals(result);
            logger.info("[JCEF][INSTALL_GUARD] context={} action=check_existing dir={} ready={}", context, installDir.getAbsolutePath(), ready);
            return ready && isJcefBundleVersionMatched(installDir, context);
        } catch (Throwable ex) {
            logger.warn("[JCEF][INSTALL_GUARD] context={} action=check_existing_failed dir={}", context, installDir.getAbsolutePath(), ex);
            return false;
        }
    }

    private static boolean isJcefBundleVersionMatched(File installDir, String context) {
        String required = StringUtils.trimToEmpty(System.getProperty(JCEF_REQUIRED_VERSION_PROP));
        // With no required-version property, any installed version is accepted. The version
        // derived from build_meta.json is not consulted here.
        if (StringUtils.isBlank(required)) {
            logger.info("[JCEF][INSTALL_GUARD] context={} ready=true reason=required_version_empty dir={}", context, installDir.getAbsolutePath());
            return true;
        }
        Path versionFile = installDir.toPath().resolve(JCEF_BUNDLE_VERSION_FILE);
        try {
            String actual = Files.readString(versionFile).trim();
            boolean matched = required.equals(actual);
            logger.info("[JCEF][INSTALL_GUARD] context={} action=version_check dir={} required={} actual={} matched={}",
                    context, installDir.getAbsolutePath(), required, actual, matched);
            if (!matched) {
                logger.warn("[JCEF][INSTALL_GUARD] context={} ready=false reason=version_mismatch dir={} required={} actual={}", context, installDir.getAbsolutePath(), required, actual);
            }
            return matched;
        } catch (Exception ex) {
            // A missing or unreadable version file falls back to matching against build_meta.json.
            if (isJcefBuildMetaVersionMatched(installDir, context, required)) {
                return true;
            }
            logger.warn("[JCEF][INSTALL_GUARD] context={} ready=false reason=version_file_missing_or_unreadable dir={} required={} file={}",
                    context, installDir.getAbsolutePath(), required, versionFile, ex);
            return false;
        }
    }

    private static boolean isJcefBuildMetaVersionMatched(File installDir, String context, String required) {
        Path buildMetaFile = installDir.toPath().resolve("build_meta.json");
        try {
            String buildMeta = Files.readString(buildMetaFile);
            // This is a substring test. With required "120.1", "cef-120.1.10" matches, and so does
            // any file that has a "jcef_version" key and contains "120.1" anywhere.
            boolean matched = buildMeta.contains("cef-" + required)
                    || (buildMeta.contains("\"jcef_version\"") && buildMeta.contains(required));
            logger.info("[JCEF][INSTALL_GUARD] context={} action=build_meta_version_check dir={} required={} matched={} file={}",
                    context, installDir.getAbsolutePath(), required, matched, buildMetaFile);
            if (!matched) {
                logger.warn("[JCEF][INSTALL_GUARD] context={} ready=false reason=build_meta_version_mismatch dir={} required={} file={}",
                        context, installDir.getAbsolutePath(), required, buildMetaFile);
            }
            return matched;
        } catch (Exception metaEx) {
            logger.warn("[JCEF][INSTALL_GUARD] context={} ready=false reason=build_meta_missing_or_unreadable dir={} required={} file={}",
                    context, installDir.getAbsolutePath(), required, buildMetaFile, metaEx);
            return false;
        }
    }

    /**
     * Returns null when the builder has no getCefSettings method.
     */
    private static Object fetchJcefMavenSettings(Class<?> builderClass, Object builder) throws Throwable {
        try {
            Method getSettingsMethod = builderClass.getMethod("getCefSettings");
            getSettingsMethod.setAccessible(true);
            return getSettingsMethod.invoke(builder);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static void configureJcefMavenProgress(Class<?> builderClass, Object builder, File installDir) {
        try {
            Class<?> progressInterface = Class.forName("me.friwi.jcefmaven.IProgressHandler");
            Object progressHandler = Proxy.newProxyInstance(
                    JcefBrowserLauncher.class.getClassLoader(),
                    new Class[]{progressInterface},
                    (proxy, method, args) -> {
                        // Only handleProgress calls with a phase and a percent argument are
                        // forwarded. Notifications sent from here are never terminal.
                        if ("handleProgress".equals(method.getName()) && args != null && args.length >= 2) {
                            double percent = parseJcefProgressPercent(args[1]);
                            logger.info("[JCEF][INSTALL] dir={} phase={} percent={}",
                                    installDir.getAbsolutePath(), String.valueOf(args[0]), String.valueOf(args[1]));
                            notifyRuntimeInstallProgress(installDir, String.valueOf(args[0]), percent, false);
                        }
                        return null;
                    }
            );
            Method setProgressHandlerMethod = builderClass.getMethod("setProgressHandler", progressInterface);
            setProgressHandlerMethod.setAccessible(true);
            setProgressHandlerMethod.invoke(builder, progressHandler);
        } catch (Throwable ex) {
            logger.debug("[JCEF] setProgressHandler unavailable", ex);
        }
    }

    private static double parseJcefProgressPercent(Object rawPercent) {
        if (rawPercent == null) {
            return -1D;
        }
        try {
            double value = rawPercent instanceof Number
                    ? ((Number) rawPercent).doubleValue()
                    : Double.parseDouble(String.valueOf(rawPercent));
            // Values above 1 are read as a 0–100 scale: 45 becomes 0.45, and 250 becomes 2.5,
            // which is clamped to 1. Values of 1 or less are kept as fractions, and negatives
            // clamp to 0.
            if (value > 1D) {
                value = value / 100D;
            }
            // NaN is not greater than 1, so it reaches this check unchanged and maps to -1 like an
            // unparseable input.
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return -1D;
            }
            return Math.max(0D, Math.min(1D, value));
        } catch (Exception ignored) {
            return -1D;
        }
    }

    /**
     * At most one listener is notified, the one current at call time. Its failures are swallowed
     * so they cannot interrupt installation.
     */
    private static void notifyRuntimeInstallProgress(File installDir, String phase, double percent, boolean terminal) {
        RuntimeInstallProgressListener listener = RUNTIME_INSTALL_PROGRESS_LISTENER.get();
        if (listener == null) {
            return;
        }
        try {
            listener.onProgress(new RuntimeInstallProgress(installDir, phase, percent, terminal));
        } catch (Throwable ex) {
            logger.debug("[JCEF][INSTALL] progress listener failed phase={}", phase, ex);
        }
    }

    /**
     * Falls back when the lookup throws or returns a blank value.
     */
    private static String i18n(String key, String fallback) {
        try {
            String value = BelieveManager.getI18nUtil().get(key);
            return StringUtils.defaultIfBlank(value, fallback);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Builds CefApp directly with settings filled here. cache_path and root_cache_path share one
     * directory.
     */
    private static Object buildViaCefGetInstanceOnly() throws Throwable {
        preloadNativeLibraryIfPresent();
        Class<?> cefAppClass = Class.forName("org.cef.CefApp");
        Class<?> cefSettingsClass = Class.forName("org.cef.CefSettings");
        Object settings = cefSettingsClass.getDeclaredConstructor().newInstance();
        setBooleanFieldIfPresent(settings, "windowless_rendering_enabled", JcefRenderingModePolicy.shouldEnableWindowlessRendering());
        setBooleanFieldIfPresent(settings, "persist_session_cookies", true);
        String rootCachePath = resolveRootCachePath();
        setStringFieldIfPresent(settings, "cache_path", rootCachePath);
        setStringFieldIfPresent(settings, "root_cache_path", rootCachePath);
        setStringFieldIfPresent(settings, "user_agent", buildCivetUserAgent());
        setStringFieldIfPresent(settings, "accept_language_list", buildAcceptLanguageList());
        configureNativePaths(settings);
        logBuilderSettings(null, settings);

        // startup runs before getInstance when CefApp provides it.
        try {
            Method startupMethod = cefAppClass.getMethod("startup", String[].class);
            startupMethod.setAccessible(true);
            startupMethod.invoke(null, (Object) new String[0]);
        } catch (NoSuchMethodException ignored) {
            // 没有 startup 时直接走 getInstance。
        }

        try {
            Method getInstanceWithSettings = cefAppClass.getMethod("getInstance", cefSettingsClass);
            getInstanceWithSettings.setAccessible(true);
            return getInstanceWithSettings.invoke(null, settings);
        } catch (NoSuchMethodException ignored) {
            Method getInstanceNoArg = cefAppClass.getMethod("getInstance");
            getInstanceNoArg.setAccessible(true);
            return getInstanceNoArg.invoke(null);
        }
    }

    private static void preloadNativeLibraryIfPresent() {
        if (nativeLibraryLoaded.get()) {
            return;
        }
        Path nativeDir = resolveNativeDir();
        if (nativeDir == null) {
            return;
        }
        Path dylib = nativeDir.resolve("libjcef.dylib");
        if (!Files.isRegularFile(dylib)) {
            return;
        }
        // The flag is claimed only after the file is known to exist, so only one thread calls
        // System.load. A missing directory or file leaves the flag false for a later attempt.
        if (!nativeLibraryLoaded.compareAndSet(false, true)) {
            return;
        }
        try {
            System.load(dylib.toAbsolutePath().toString());
            logger.info("[JCEF][INIT] native library loaded path={}", dylib.toAbsolutePath());
        } catch (Throwable ex) {
            // Clearing the flag lets a later call retry the load; the error is still rethrown to
            // this caller.
            nativeLibraryLoaded.set(false);
            logger.warn("[JCEF][INIT] native preload failed path={}", dylib.toAbsolutePath(), ex);
            throw ex;
        }
    }

    private static Object createClient(Object cefApp) {
        logger.info("[JCEF][THREAD] action=createClient thread={}", Thread.currentThread().getName());
        // A missing init is logged, but creation is still attempted.
        if (!JcefRuntimeManager.isInitialized()) {
            logger.warn("[JCEF][BLOCK] createClient before init");
        }
        if (cefApp == null) {
            return null;
        }
        try {
            // Any failure, including one thrown inside createClient, is logged with its cause
            // chain and gives null.
            Method createClientMethod = cefApp.getClass().getMethod("createClient");
            createClientMethod.setAccessible(true);
            Object client = createClientMethod.invoke(cefApp);
            // This flag only affects logging.
            if (client != null && !createClientCalledOnce) {
                createClientCalledOnce = true;
                logger.info("[JCEF][LIFECYCLE] createClient called first time");
            }
            return client;
        } catch (Throwable ex) {
            logger.warn("[JCEF] createClient failed", ex);
            logRootCauseChain("[JCEF][CLIENT_CREATE_FAILURE]", ex);
            return null;
        }
    }

    private static Object prewarmClient(Object cefApp) {
        if (cefApp == null) {
            return null;
        }
        // The lock makes concurrent first callers share one client. A null result is not cached,
        // so the next call tries createClient again.
        synchronized (CEF_INIT_LOCK) {
            Object existing = PROCESS_CLIENT.get();
            if (existing != null) {
                return existing;
            }
            Object created = createClient(cefApp);
            if (created != null) {
                PROCESS_CLIENT.set(created);
                logger.info("[JCEF][PREWARM] process client cached clientKey={}",
                        System.identityHashCode(created));
            }
            return created;
        }
    }

    private static Object acquireClient(Object cefApp) {
        Object client = prewarmClient(cefApp);
        if (client != null) {
            logger.debug("[JCEF][LIFECYCLE] process client acquired clientKey={}",
                    System.identityHashCode(client));
        }
        return client;
    }

    private static void ensureClientHandlersRegistered(Object client) {
        if (client == null) {
            return;
        }
        int key = System.identityHashCode(client);
        if (CLIENT_HANDLER_REFS.containsKey(key)) {
            return;
        }
        try {
            List<Object> handlers = CLIENT_HANDLER_REGISTRAR.registerAll(client);
            // A null handler list is stored as an empty list, so the key still counts as
            // registered and registration is not retried. A thrown exception stores nothing, so
            // the next call retries.
            CLIENT_HANDLER_REFS.put(key, handlers == null ? List.of() : handlers);
            logger.info("[JCEF][CLIENT_HANDLER] key={} registeredHandlers={}",
                    key,
                    handlers == null ? 0 : handlers.size());
        } catch (Throwable ex) {
            logger.warn("[JCEF][CLIENT_HANDLER] register failed key={}", key, ex);
        }
    }

    private static void releaseClientHandlers(Object client) {
        if (client == null) {
            return;
        }
        int key = System.identityHashCode(client);
        // Removing the entry lets a later ensureClientHandlersRegistered call register again.
        List<Object> removed = CLIENT_HANDLER_REFS.remove(key);
        if (removed != null) {
            logger.info("[JCEF][CLIENT_HANDLER] key={} releasedHandlers={}", key, removed.size());
        }
    }

    private static void configureNativePaths(Object settings) {
        Path nativeDir = resolveNativeDir();
        if (nativeDir == null) {
            return;
        }
        try {
            // The macOS layout expects Resources/, Resources/locales and Frameworks/Chromium
            // Embedded Framework.framework under nativeDir, which itself serves as the main bundle
            // path. The subprocess path is set only when a helper is found.
            if (isMacOs()) {
                Path resourcesDir = nativeDir.resolve("Resources");
                Path localesDir = resourcesDir.resolve("locales");
                Path frameworksDir = nativeDir.resolve("Frameworks");
                Path frameworkBundle = frameworksDir.resolve("Chromium Embedded Framework.framework");
                setStringFieldIfPresent(settings, "resources_dir_path", resourcesDir.toString());
                setStringFieldIfPresent(settings, "locales_dir_path", localesDir.toString());
                setStringFieldIfPresent(settings, "framework_dir_path", frameworkBundle.toString());
                setStringFieldIfPresent(settings, "main_bundle_path", nativeDir.toString());
                String helperPath = locateHelperExecutable(nativeDir);
                if (StringUtils.isNotBlank(helperPath)) {
                    setStringFieldIfPresent(settings, "browser_subprocess_path", helperPath);
                }
                return;
            }

            Path localesDir = nativeDir.resolve("locales");
            // Outside macOS the locales path is set only when the directory exists, and resources
            // live directly in nativeDir.
            if (Files.isDirectory(localesDir)) {
                setStringFieldIfPresent(settings, "locales_dir_path", localesDir.toString());
            }
            setStringFieldIfPresent(settings, "resources_dir_path", nativeDir.toString());
            String subprocessPath = locateWindowsSubprocessExecutable(nativeDir);
            if (StringUtils.isNotBlank(subprocessPath)) {
                setStringFieldIfPresent(settings, "browser_subprocess_path", subprocessPath);
            }
        } catch (Exception ex) {
            logger.warn("[JCEF] configureNativePaths failed nativeDir={}", nativeDir, ex);
        }
    }

    private static Path resolveNativeDir() {
        // The system property wins only when it names an existing directory; otherwise the search
        // falls through.
        String configured = StringUtils.trimToEmpty(System.getProperty("believe.jcef.native.dir"));
        if (StringUtils.isNotBlank(configured)) {
            Path configuredPath = Paths.get(configured);
            if (Files.isDirectory(configuredPath)) {
                return configuredPath;
            }
        }
        Path installDir = resolveJcefInstallDir().toPath();
        if (isUsableJcefInstallLayout(installDir)) {
            return installDir.toAbsolutePath().normalize();
        }
        // Fall back to searching next to the code source, the working dir and "libs".
        List<Path> candidates = new ArrayList<>();
        // Any failure resolving the code source is ignored, and the search goes on with the
        // working dir and "libs".
        try {
            URI codeSourceUri = JcefBrowserLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path codePath = Paths.get(codeSourceUri);
            // The code source is a jar file in packaged runs, so its parent is used; when it is a
            // classes directory, that directory is used.
            Path jarDir = Files.isDirectory(codePath) ? codePath : codePath.getParent();
            if (jarDir != null) {
                appendNativeDirCandidates(candidates, jarDir);
            }
        } catch (Exception ignored) {
        }
        appendNativeDirCandidates(candidates, Paths.get("."));
        appendNativeDirCandidates(candidates, Paths.get("libs"));
        // The first candidate that is an existing directory wins. Its contents are not checked, so
        // the order built by appendNativeDirCandidates decides the result.
        for (Path candidate : candidates) {
            try {
                if (candidate == null || !Files.isDirectory(candidate)) {
                    continue;
                }
                return candidate.toAbsolutePath().normalize();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static String locateHelperExecutable(Path nativeDir) {
        if (nativeDir == null) {
            return "";
        }
        // The helpers are checked in this order, and the first existing one is used.
        String[] helpers = {
                "jcef Helper.app/Contents/MacOS/jcef Helper",
                "jcef Helper (GPU).app/Contents/MacOS/jcef Helper (GPU)",
                "jcef Helper (Renderer).app/Contents/MacOS/jcef Helper (Renderer)"
        };
        for (String helper : helpers) {
            Path helperPath = nativeDir.resolve(helper);
            if (Files.exists(helperPath)) {
                return helperPath.toString();
            }
        }
        return "";
    }

    private static void appendNativeDirCandidates(List<Path> candidates, Path baseDir) {
        if (baseDir == null) {
            return;
        }
        // Platform-specific subdirectories come before the bare jcef and jcef-bundle dirs, and the
        // sibling "../" locations come last. On Windows x64 the first candidate is
        // baseDir/jcef/windows.
        for (String platformDir : resolveNativePlatformDirNames()) {
            candidates.add(baseDir.resolve("jcef").resolve(platformDir));
            candidates.add(baseDir.resolve("jcef-bundle").resolve(platformDir));
            candidates.add(baseDir.resolve("jcef-bundle").resolve("jcef").resolve(platformDir));
        }
        candidates.add(baseDir.resolve("jcef"));
        candidates.add(baseDir.resolve("jcef-bundle"));
        for (String platformDir : resolveNativePlatformDirNames()) {
            candidates.add(baseDir.resolve("../jcef").resolve(platformDir).normalize());
            candidates.add(baseDir.resolve("../jcef-bundle").resolve(platformDir).normalize());
            candidates.add(baseDir.resolve("../jcef-bundle").resolve("jcef").resolve(platformDir).normalize());
        }
        candidates.add(baseDir.resolve("../jcef").normalize());
        candidates.add(baseDir.resolve("../jcef-bundle").normalize());
    }

    private static String defaultInstallDirPath() {
        // With the first platform name, this gives for example "jcef-bundle/macos-arm64" on an
        // arm64 Mac.
        return "jcef-bundle/" + resolveNativePlatformDirNames().get(0);
    }

    private static String resolveNativePlatformDirName() {
        return resolveNativePlatformDirNames().get(0);
    }

    /**
     * "win" is checked before "mac", and any other OS is treated as Linux. The first entry is the
     * preferred name: plain "windows" on Windows, but an arch-specific name such as "macos-arm64"
     * or "linux-amd64" elsewhere.
     */
    private static List<String> resolveNativePlatformDirNames() {
        String os = StringUtils.defaultString(System.getProperty("os.name")).toLowerCase(Locale.ROOT);
        String arch = normalizeRuntimeArch(System.getProperty("os.arch"));
        if (os.contains("win")) {
            if ("arm64".equals(arch)) {
                return List.of("windows", "windows-arm64");
            }
            return List.of("windows", "windows-amd64", "windows-x86_64");
        }
        if (os.contains("mac")) {
            if ("arm64".equals(arch)) {
                return List.of("macos-arm64", "macos-aarch64", "macos");
            }
            return List.of("macos-amd64", "macos-x86_64", "macos");
        }
        if ("arm64".equals(arch)) {
            return List.of("linux-arm64", "linux-aarch64", "linux");
        }
        return List.of("linux-amd64", "linux-x86_64", "linux");
    }

    private static boolean isJcefBundlePlatformCompatible(Path installDir) {
        Path buildMetaFile = installDir.resolve("build_meta.json");
        // A missing build_meta.json, a blank platform or an unreadable file all count as
        // compatible. Only an explicit architecture mismatch rejects the install dir.
        if (!Files.isRegularFile(buildMetaFile)) {
            return true;
        }
        try {
            // The text is lowercased before extraction, so the key match ignores case and the
            // extracted platform is lowercase.
            String buildMeta = Files.readString(buildMetaFile).toLowerCase(Locale.ROOT);
            String platform = extractBuildMetaPlatform(buildMeta);
            if (StringUtils.isBlank(platform)) {
                return true;
            }
            String expectedArch = normalizeRuntimeArch(System.getProperty("os.arch"));
            boolean compatible = isPlatformCompatibleWithArch(platform, expectedArch);
            if (!compatible) {
                logger.warn("[JCEF][INSTALL_GUARD] ready=false reason=platform_arch_mismatch dir={} platform={} osArch={}",
                        installDir.toAbsolutePath().normalize(),
                        platform,
                        System.getProperty("os.arch"));
            }
            return compatible;
        } catch (Exception ex) {
            logger.warn("[JCEF][INSTALL_GUARD] unable to read build_meta for architecture check dir={}",
                    installDir.toAbsolutePath().normalize(),
                    ex);
            return true;
        }
    }

    private static String extractBuildMetaPlatform(String buildMeta) {
        // This is a plain text scan, not a JSON parse. It takes the first quoted value after the
        // first "platform" key, so {"platform": "macos-arm64"} yields macos-arm64. A missing key,
        // colon or quote yields "".
        String marker = "\"platform\"";
        int markerIndex = buildMeta.indexOf(marker);
        if (markerIndex < 0) {
            return "";
        }
        int colonIndex = buildMeta.indexOf(':', markerIndex + marker.length());
        if (colonIndex < 0) {
            return "";
        }
        int startQuote = buildMeta.indexOf('"', colonIndex + 1);
        int endQuote = startQuote < 0 ? -1 : buildMeta.indexOf('"', startQuote + 1);
        if (startQuote < 0 || endQuote < 0) {
            return "";
        }
        return buildMeta.substring(startQuote + 1, endQuote);
    }

    private static boolean isPlatformCompatibleWithArch(String platform, String expectedArch) {
        String normalized = StringUtils.defaultString(platform).toLowerCase(Locale.ROOT);
        // Arm is checked first. For example, "linux-arm64" needs os.arch arm64, "windows-x64"
        // needs x86_64, and a platform naming neither is accepted.
        if (normalized.contains("arm64") || normalized.contains("aarch64")) {
            return "arm64".equals(expectedArch);
        }
        if (normalized.contains("amd64") || normalized.contains("x86_64") || normalized.contains("x64")) {
            return "x86_64".equals(expectedArch);
        }
        return true;
    }

    /**
     * aarch64 and arm64 become arm64, and amd64, x86_64 and x64 become x86_64. Any other value
     * comes back lowercased as is, such as "x86", which then matches neither family above.
     */
    private static String normalizeRuntimeArch(String rawArch) {
        String arch = StringUtils.defaultString(rawArch).toLowerCase(Locale.ROOT);
        if (arch.equals("aarch64") || arch.equals("arm64")) {
            return "arm64";
        }
        if (arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x64")) {
            return "x86_64";
        }
        return arch;
    }

    private static boolean isMacOs() {
        return StringUtils.defaultString(System.getProperty("os.name"))
                .toLowerCase(Locale.ROOT)
                .contains("mac");
    }

    private static boolean isWindowsOs() {
        return StringUtils.defaultString(System.getProperty("os.name"))
                .toLowerCase(Locale.ROOT)
                .contains("win");
    }

    private static String locateWindowsSubprocessExecutable(Path nativeDir) {
        if (nativeDir == null) {
            return "";
        }
        String[] helpers = {
                "jcef Helper.exe",
                "jcef_helper.exe"
        };
        for (String helper : helpers) {
            Path helperPath = nativeDir.resolve(helper);
            if (Files.isRegularFile(helperPath)) {
                return helperPath.toString();
            }
        }
        return "";
    }

    /**
     * Defaults to windowed rendering.
     */
    private static Object createBrowser(Object cefClient, String url) {
        return createBrowser(cefClient, url, false);
    }

    private static Object createBrowser(Object cefClient, String url, boolean offscreen) {
        logger.info("[JCEF][THREAD] action=createBrowser thread={}", Thread.currentThread().getName());
        if (cefClient == null) {
            return null;
        }
        logger.info("[JCEF][RENDER_MODE] action=createBrowser renderMode={} offscreen={}",
                offscreen ? "OSR" : "WINDOWED",
                offscreen);
        // Supports both the 3-argument and 4-argument createBrowser signatures.
        Method[] methods = cefClient.getClass().getMethods();
        for (Method method : methods) {
            if (!"createBrowser".equals(method.getName())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            try {
                if (params.length == 3) {
                    method.setAccessible(true);
                    return method.invoke(cefClient, url, offscreen, false);
                }
                if (params.length == 4) {
                    method.setAccessible(true);
                    return method.invoke(cefClient, url, offscreen, false, null);
                }
            } catch (Exception ex) {
                logger.debug("[JCEF] createBrowser invoke failed for signature len={}", params.length, ex);
            }
        }
        return null;
    }

    private static void loadUrl(Object cefBrowser, String url) {
        if (cefBrowser == null) {
            return;
        }
        // A blank or null URL is ignored.
        String target = StringUtils.trimToEmpty(url);
        if (StringUtils.isBlank(target)) {
            return;
        }
        // When the browser already shows an equivalent URL, the load is skipped so the page is not
        // reloaded.
        String current = getCurrentUrl(cefBrowser);
        if (isEquivalentNavigationTarget(current, target)) {
            logger.info("{} action=loadUrl.skip_same current={} target={}",
                    OA_PATH_TRACE_TAG,
                    safeUrlForJcefLog(current),
                    safeUrlForJcefLog(target));
            return;
        }
        if (isNavigationTraceRelevant(url)) {
            logger.info("{} action=loadUrl target={} stage={}",
                    OA_PATH_TRACE_TAG,
                    safeUrlForJcefLog(target),
                    classifyOauthStage(target));
        }
        invokeBrowserVoid(cefBrowser, "loadURL", new Class[]{String.class}, new Object[]{target});
    }

    private static void reload(Object cefBrowser) {
        invokeBrowserVoid(cefBrowser, "reload", new Class[0], new Object[0]);
    }

    private static void goBack(Object cefBrowser) {
        // canGoBack also reads false after a reflection failure or an EDT timeout, and then no
        // navigation happens.
        if (!invokeBrowserBoolean(cefBrowser, "canGoBack")) {
            return;
        }
        invokeBrowserVoid(cefBrowser, "goBack", new Class[0], new Object[0]);
    }

    private static void goForward(Object cefBrowser) {
        if (!invokeBrowserBoolean(cefBrowser, "canGoForward")) {
            return;
        }
        invokeBrowserVoid(cefBrowser, "goForward", new Class[0], new Object[0]);
    }

    private static boolean invokeBrowserBoolean(Object cefBrowser, String methodName) {
        if (cefBrowser == null || StringUtils.isBlank(methodName)) {
            return false;
        }
        try {
            // The default false stays when the method is missing, throws, returns a non-Boolean or
            // times out.
            AtomicReference<Boolean> result = new AtomicReference<>(false);
            Runnable action = () -> {
                try {
                    Method method = cefBrowser.getClass().getMethod(methodName);
                    method.setAccessible(true);
                    Object value = method.invoke(cefBrowser);
                    result.set(value instanceof Boolean b && b);
                } catch (Exception ignored) {
                }
            };
            runOnEdtSync(action);
            return Boolean.TRUE.equals(result.get());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void invokeBrowserVoid(Object cefBrowser, String methodName, Class<?>[] types, Object[] args) {
        if (cefBrowser == null || StringUtils.isBlank(methodName)) {
            return;
        }
        Runnable action = () -> {
            try {
                Method method = cefBrowser.getClass().getMethod(methodName, types);
                method.setAccessible(true);
                method.invoke(cefBrowser, args);
            } catch (Exception ignored) {
            }
        };
        runOnEdtSync(action);
    }

    /**
     * On the EDT the action runs inline, because waiting for a queued task there would block the
     * very thread that must run it. Elsewhere the caller waits at most 1500 ms. A timed-out action
     * stays queued and may still run later, after the caller has moved on. Off the EDT, failures
     * are only logged; on the EDT path, exceptions from the action reach the caller.
     */
    private static void runOnEdtSync(Runnable action) {
        if (action == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        try {
            CompletableFuture<Void> done = new CompletableFuture<>();
            SwingUtilities.invokeLater(() -> {
                try {
                    action.run();
                    done.complete(null);
                } catch (Throwable ex) {
                    done.completeExceptionally(ex);
                }
            });
            done.get(1500, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            logger.warn("[JCEF][EDT] runOnEdtSync timeout/failure, action skipped");
        }
    }

    private static void disposeBrowser(Object cefBrowser, Object cefClient, AtomicBoolean disposed) {
        // The shared AtomicBoolean makes disposal happen once; later calls return at once.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        disposeBrowserOnEdt(cefBrowser, cefClient);
    }

    private static void disposeBrowser(Object cefBrowser, Object cefClient, AtomicBoolean disposed, ScheduledExecutorService watcher) {
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        // The watcher is stopped first, so no scheduled task starts against a browser that is
        // being closed.
        closeWatcher(watcher);
        disposeBrowserOnEdt(cefBrowser, cefClient);
    }

    private static void disposeBrowserOnEdt(Object cefBrowser, Object cefClient) {
        runOnEdtSync(() -> {
            // The UI is detached before close. Coordinator state and registry entries for this
            // browser id are cleared before the native close call.
            detachBrowserUiBeforeDispose(cefBrowser, "disposeBrowserOnEdt");
            String browserId = JcefLoadTraceLogger.id(cefBrowser);
            ATTENDANCE_REDIRECT_COORDINATOR.clearBrowser(browserId);
            JcefComponentRegistry.getInstance().unregister(browserId);
            if (cefBrowser != null) {
                try {
                    Method closeMethod = cefBrowser.getClass().getMethod("close", boolean.class);
                    closeMethod.setAccessible(true);
                    closeMethod.invoke(cefBrowser, true);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private static void detachBrowserUiBeforeDispose(Object cefBrowser, String reason) {
        if (cefBrowser == null) {
            return;
        }
        try {
            Object uiObject = getBrowserUiComponent(cefBrowser);
            // The method returns quietly when the UI is not an AWT Component or has no parent.
            if (!(uiObject instanceof Component uiComponent)) {
                return;
            }
            Container parent = uiComponent.getParent();
            if (parent == null) {
                return;
            }
            parent.remove(uiComponent);
            // The parent is revalidated and repainted so it lays out and redraws without the
            // removed component.
            parent.revalidate();
            parent.repaint();
            logger.debug("[JCEF][LIFECYCLE] detached browser UI before dispose reason={} uiClass={} parent={}",
                    StringUtils.defaultIfBlank(reason, "unknown"),
                    uiComponent.getClass().getName(),
                    parent.getClass().getName());
        } catch (Throwable ex) {
            logger.debug("[JCEF][LIFECYCLE] detach browser UI skipped reason={} err={}",
                    StringUtils.defaultIfBlank(reason, "unknown"),
                    ex.toString());
        }
    }

    private static void closeWatcher(ScheduledExecutorService watcher) {
        if (watcher == null) {
            return;
        }
        try {
            // shutdownNow also interrupts running tasks. Errors are ignored so disposal continues.
            watcher.shutdownNow();
        } catch (Exception ignored) {
        }
    }

    private static JcefAttendanceRedirectCoordinator createAttendanceRedirectCoordinator() {
        return new JcefAttendanceRedirectCoordinator(
                new AttendanceRedirectPolicy(),
                new AttendanceLocationPayloadFactory(),
                eventType -> SsoRedirectServer.currentAttendanceContext(eventType, Instant.now().getEpochSecond()),
                SsoRedirectServer::registerForm,
                ATTENDANCE_LOCATION_PROVIDER,
                new JcefAttendanceRedirectCoordinator.UiNotifier() {
                    @Override
                    public void showFaceUnsupported() {
                        showAttendanceWarning("webview.attendance.face.unsupported");
                    }

                    @Override
                    public void showLocationFailed(DesktopLocationResult.ErrorCode errorCode) {
                        showAttendanceWarning(locationFailureMessageKey(errorCode));
                    }
                }
        );
    }

    /**
     * Any other code, including null, maps to the generic failure key.
     */
    private static String locationFailureMessageKey(DesktopLocationResult.ErrorCode errorCode) {
        if (errorCode == DesktopLocationResult.ErrorCode.DENIED) {
            return "webview.attendance.location.denied";
        }
        if (errorCode == DesktopLocationResult.ErrorCode.DISABLED) {
            return "webview.attendance.location.disabled";
        }
        if (errorCode == DesktopLocationResult.ErrorCode.TIMEOUT) {
            return "webview.attendance.location.timeout";
        }
        return "webview.attendance.location.failed";
    }

    /**
     * The dialog is shown on the JavaFX thread, and the theme is read when it is shown, not when
     * the warning is requested.
     */
    private static void showAttendanceWarning(String i18nKey) {
        Platform.runLater(() -> {
            boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
            DialogUtils.showWarningDialog(
                    BelieveManager.getI18nUtil().get(i18nKey),
                    darkMode
            );
        });
    }

    private static boolean interceptAttendanceNavigationForJcef(Object cefBrowser, String location) {
        String browserId = JcefLoadTraceLogger.id(cefBrowser);
        boolean intercepted = ATTENDANCE_REDIRECT_COORDINATOR.onNavigation(browserId, location,
                attendanceBrowserActions(cefBrowser));
        if (intercepted) {
            logger.info("[JCEF][ATTENDANCE] navigation intercepted browserId={}", browserId);
        }
        return intercepted;
    }

    private static JcefAttendanceRedirectCoordinator.BrowserActions attendanceBrowserActions(Object cefBrowser) {
        return new JcefAttendanceRedirectCoordinator.BrowserActions() {
            @Override
            public void stopLoad() {
                invokeBrowserVoid(cefBrowser, "stopLoad", new Class[0], new Object[0]);
            }

            @Override
            public void executeJavaScript(String script, String pageUrl) {
                JcefBrowserLauncher.executeJavaScript(cefBrowser, script, pageUrl);
            }

            @Override
            public void loadUrl(String targetUrl) {
                JcefBrowserLauncher.loadUrl(cefBrowser, targetUrl);
            }

            @Override
            public void postForm(String targetUrl, Map<String, String> fields, String authorization) {
                JcefBrowserLauncher.postForm(cefBrowser, targetUrl, fields, authorization);
            }
        };
    }

    /**
     * Checks run in this order: browser and non-empty fields, then the target must be classed
     * REQUIRE_LOCATION, then the authorization header. Validation failures throw
     * IllegalArgumentException before any CEF object is created.
     */
    private static void postForm(Object cefBrowser, String targetUrl, Map<String, String> fields, String authorization) {
        if (cefBrowser == null || fields == null || fields.isEmpty()) {
            throw new IllegalArgumentException("Attendance POST requires a browser and form fields");
        }
        AttendanceRedirectPolicy.Decision targetDecision =
                new AttendanceRedirectPolicy().evaluate(targetUrl);
        if (targetDecision.action() != AttendanceRedirectPolicy.Action.REQUIRE_LOCATION) {
            throw new IllegalArgumentException("Attendance POST target is not trusted");
        }
        String normalizedAuthorization = StringUtils.trimToEmpty(authorization);
        // A single token after "Bearer" is required, case-insensitively, after trimming. "bearer
        // abc" passes, while "Bearer a b" and a blank value fail.
        if (!normalizedAuthorization.matches("(?i)^Bearer\\s+[^\\s]+$")) {
            throw new IllegalArgumentException("Attendance POST requires a valid bearer token");
        }
        // Pairs follow the map's iteration order. Null keys and values become empty strings, so
        // {"a":"x y"} encodes as "a=x+y".
        String body = fields.entrySet().stream()
                .map(entry -> formEncode(entry.getKey()) + "=" + formEncode(entry.getValue()))
                .collect(Collectors.joining("&"));
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        try {
            // The CEF request types are reached through reflection, so this class has no
            // compile-time dependency on JCEF network classes.
            Class<?> requestClass = Class.forName("org.cef.network.CefRequest");
            Class<?> postDataClass = Class.forName("org.cef.network.CefPostData");
            Class<?> postDataElementClass = Class.forName("org.cef.network.CefPostDataElement");
            Object request = requestClass.getMethod("create").invoke(null);
            Object postData = postDataClass.getMethod("create").invoke(null);
            Object element = postDataElementClass.getMethod("create").invoke(null);
            // The length passed is the UTF-8 byte count, not the character count; for example, "é"
            // counts as 2.
            postDataElementClass.getMethod("setToBytes", int.class, byte[].class)
                    .invoke(element, bodyBytes.length, bodyBytes);
            postDataClass.getMethod("addElement", postDataElementClass).invoke(postData, element);
            requestClass.getMethod("setURL", String.class).invoke(request, targetUrl);
            requestClass.getMethod("setMethod", String.class).invoke(request, "POST");
            requestClass.getMethod("setPostData", postDataClass).invoke(request, postData);
            // The last argument true overwrites any existing header with the same name.
            requestClass.getMethod("setHeaderByName", String.class, String.class, boolean.class)
                    .invoke(request, "Content-Type", "application/x-www-form-urlencoded", true);
            requestClass.getMethod("setHeaderByName", String.class, String.class, boolean.class)
                    .invoke(request, "Authorization", normalizedAuthorization, true);
            Method loadRequest = cefBrowser.getClass().getMethod("loadRequest", requestClass);
            // This allows the call when the browser's runtime class is not public, even though the
            // method itself is public.
            loadRequest.setAccessible(true);
            loadRequest.invoke(cefBrowser, request);
            // Only field names are logged, never field values or the token.
            logger.info("[JCEF][ATTENDANCE] native POST dispatched target={} authPresent=true fields={}",
                    safeUrlForJcefLog(targetUrl), fields.keySet());
        } catch (ReflectiveOperationException ex) {
            // Only reflection failures are wrapped here; the validation exceptions above reach the
            // caller unchanged.
            throw new IllegalStateException("Unable to dispatch attendance POST", ex);
        }
    }

    private static String formEncode(String value) {
        return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }

    /**
     * 对外复用的“签名 SSO 补偿闭环”入口。
     * <p>
     * 把 OA 重定向/状态监听机制安装到当前 Browser 实例上。
     * </p>
     *
     * @param cefBrowser JCEF Browser 实例（org.cef.browser.CefBrowser）
     * @param eventType 业务事件类型
     * @param originalTargetUrl OA 原始目标地址（http/https）
     * @return 可关闭句柄；调用 close() 可停止状态监听任务
     */
    public static AutoCloseable monitorSignedSsoNavigation(Object cefBrowser,
                                                           String eventType,
                                                           String originalTargetUrl) {
        String normalizedTarget = StringUtils.trimToEmpty(originalTargetUrl);
        if (!isHttpUrlWithHost(normalizedTarget)) {
            throw new IllegalArgumentException("originalTargetUrl must be HTTP(S)");
        }
        // This flag is shared by the returned handle and every tick of the watcher; setting it
        // stops any further loads from that watcher.
        AtomicBoolean disposed = new AtomicBoolean(false);
        ScheduledExecutorService watcher = startOauthRepostWatcher(
                cefBrowser,
                eventType,
                disposed,
                normalizedTarget,
                ""
        );
        java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean(false);
        // Closing is idempotent: only the first close() does the work. disposed is set before the
        // watcher is shut down, so a tick already in flight stops at its next disposed check
        // instead of loading a URL.
        return () -> {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            disposed.set(true);
            ATTENDANCE_REDIRECT_COORDINATOR.clearBrowser(JcefLoadTraceLogger.id(cefBrowser));
            closeWatcher(watcher);
        };
    }

    /**
     * 轮询当前页面地址，跟踪 OAuth 流程并在需要时重新发起 SSO 跳转。
     *
     * @return 轮询线程池；未启用或 browser 为空时返回 null
     */
    private static ScheduledExecutorService startOauthRepostWatcher(Object cefBrowser,
                                                                    String eventType,
                                                                    AtomicBoolean disposed,
                                                                    String originalTargetUrl,
                                                                    String initialLocation) {
        // Returns null when disabled or when the browser is null, so callers must accept a null
        // watcher.
        if (!isOauthRepostWatcherEnabled()) {
            logger.warn("{} event=startWatcher skipped reason=disabled_by_property prop={}", OA_PATH_TRACE_TAG,
                    OA_REPOST_WATCHER_ENABLED_PROP);
            return null;
        }
        if (cefBrowser == null) {
            return null;
        }
        String safeEventType = normalizeOaEventTypeForJcef(eventType);
        logOaEventTypeNormalization("repostWatcher", eventType, safeEventType);
        long repostCooldownMs = 1200L;
        long repostWindowMs = 20000L;
        long rateLimitLogIntervalMs = 2500L;
        int maxRepostAttemptsPerTarget = 2;
        long ssoAutoContinueRetryMs = 1200L;
        long intermediaryStuckWarnMs = 15000L;
        ConcurrentHashMap<String, OauthRepostState> repostStates = new ConcurrentHashMap<>();
        AtomicReference<String> lastLocation = new AtomicReference<>(StringUtils.defaultString(initialLocation));
        AtomicLong lastSsoAutoContinueAtMs = new AtomicLong(0L);
        AtomicLong intermediarySinceMs = new AtomicLong(0L);
        AtomicLong lastIntermediaryWarnMs = new AtomicLong(0L);
        AtomicBoolean oauthGatewayReached = new AtomicBoolean(false);
        AtomicBoolean oauthGatewayMissingReported = new AtomicBoolean(false);
        // Each watcher gets its own single daemon thread, so a watcher that is never closed does
        // not keep the JVM alive.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "jcef-oa-repost-watcher");
            thread.setDaemon(true);
            return thread;
        });
        logger.info("{} event=startWatcher eventType={}", OA_PATH_TRACE_TAG, safeEventType);
        // Ticks start 250 ms after creation and then run 350 ms after the previous one ends, so a
        // slow getCurrentUrl never makes ticks overlap.
        scheduler.scheduleWithFixedDelay(() -> {
            if (disposed != null && disposed.get()) {
                return;
            }
            try {
                String location = getCurrentUrl(cefBrowser);
                // Checked again because close() may run while getCurrentUrl is in progress.
                if (disposed != null && disposed.get()) {
                    return;
                }
                // lastLocation never holds null; a null location is stored as an empty string.
                String previous = lastLocation.getAndSet(StringUtils.defaultString(location));
                boolean navChanged = !StringUtils.equals(previous, location);
                long now = System.currentTimeMillis();
                // A navigation taken over by the attendance coordinator ends this tick, so no
                // OAuth tracing or repost happens for that URL.
                if (navChanged && interceptAttendanceNavigationForJcef(cefBrowser, location)) {
                    return;
                }
                // This runs on every tick, not only on a navigation change; the 1200 ms value
                // limits how often the click is retried.
                if (isSsoLoginLikeUrl(location) && isSsoAutoContinueClickEnabled()) {
                    maybeTriggerSsoAutoContinueClick(cefBrowser, location, safeEventType, now, 1200L,
                            lastSsoAutoContinueAtMs, disposed);
                }
                if (navChanged) {
                    logger.info("[JCEF][OA_TRACE] navChanged eventType={} from={} to={}",
                            safeEventType, safeUrlForJcefLog(previous), safeUrlForJcefLog(location));
                    logger.info("{} event=navChanged eventType={} stage={} from={} to={}",
                            OA_PATH_TRACE_TAG, safeEventType, classifyOauthStage(location),
                                    safeUrlForJcefLog(previous), safeUrlForJcefLog(location));
                    // Each log fires at most once per watcher. The missing-gateway warning fires
                    // only if an SSO login page is seen before any gateway relay URL.
                    if (isOauthGatewayRelayUrl(location) && oauthGatewayReached.compareAndSet(false, true)) {
                        logger.info("{} event=oauthGatewayReached value=true eventType={} location={}",
                                OA_PATH_TRACE_TAG, safeEventType, safeUrlForJcefLog(location));
                    } else if (isSsoLoginLikeUrl(location) && !oauthGatewayReached.get()
                            && oauthGatewayMissingReported.compareAndSet(false, true)) {
                        logger.warn("{} event=oauthGatewayReached value=false eventType={} reason=entered_sso_before_gateway location={}",
                                OA_PATH_TRACE_TAG, safeEventType, safeUrlForJcefLog(location));
                    }
                }
                // Reaching a callback clears the stuck timer and ends the tick, so a callback URL
                // is never reposted.
                if (BrowserUtils.isOauthCallbackLikeUrlForJcef(location)) {
                    if (navChanged) {
                        logger.info("{} event=callbackDetected eventType={} location={}",
                                OA_PATH_TRACE_TAG, safeEventType, safeUrlForJcefLog(location));
                    }
                    intermediarySinceMs.set(0L);
                    lastIntermediaryWarnMs.set(0L);
                    return;
                }
                // 停留在旧版 OAuth 中转页过久时，按间隔输出告警
                if (BrowserUtils.isLegacyCivetOauthIntermediaryForJcef(location)) {
                    long intermediaryNow = System.currentTimeMillis();
                    // The first tick on the intermediary page records the start time, and later
                    // ticks keep it. For example, if the page is first seen at t, the first
                    // warning comes at t+15000 ms or later, and further warnings come at most
                    // every 15000 ms.
                    long since = intermediarySinceMs.updateAndGet(prev -> prev <= 0L ? intermediaryNow : prev);
                    long stuckMs = intermediaryNow - since;
                    long lastWarn = lastIntermediaryWarnMs.get();
                    if (stuckMs >= 15000L && (lastWarn <= 0L || intermediaryNow - lastWarn >= 15000L)
                            && lastIntermediaryWarnMs.compareAndSet(lastWarn, intermediaryNow)) {
                        logger.warn("[JCEF][OA_TRACE] oauthIntermediaryStuck eventType={} location={} stuckMs={} hint=legacy_oauth_intermediary_without_callback",
                                safeEventType, safeUrlForJcefLog(location), stuckMs);
                        logger.warn("{} event=intermediaryStuck eventType={} stage={} stuckMs={} location={}",
                                OA_PATH_TRACE_TAG, safeEventType, classifyOauthStage(location),
                                        stuckMs, safeUrlForJcefLog(location));
                    }
                } else {
                    intermediarySinceMs.set(0L);
                    lastIntermediaryWarnMs.set(0L);
                }
                // This bypass is checked before the navChanged test, so it is logged on every tick
                // while the page stays on the bridge URL.
                if (isLocalhostNonceBridgeUrl(location)) {
                    logger.info("[JCEF][OA_TRACE] repostBypass reason=localhost_nonce_bridge eventType={} location={}",
                            safeEventType, safeUrlForJcefLog(location));
                    return;
                }
                // Reposts are considered only when the URL has just changed, never while a page
                // simply stays open.
                if (!navChanged) {
                    return;
                }
                String repostTarget = BrowserUtils.deriveOauthRepostTargetForJcef(location);
                if (StringUtils.isBlank(repostTarget)) {
                    if (isOauthRelatedLocation(location)) {
                        logger.info("[JCEF][OA_TRACE] repostNotNeeded eventType={} location={}", safeEventType,
                                safeUrlForJcefLog(location));
                    }
                    return;
                }
                if (!shouldRepostOauthTargetForFlow(originalTargetUrl, repostTarget)) {
                    logger.info("{} event=repostBypass reason=foxgpt_non_login_redirect eventType={} target={}",
                            OA_PATH_TRACE_TAG, safeEventType, safeUrlForJcefLog(repostTarget));
                    return;
                }
                // 每个目标按冷却时间与时间窗口内次数限流
                String repostStateKey = buildOauthRepostStateKey(repostTarget);
                OauthRepostState state = repostStates.computeIfAbsent(repostStateKey, key -> new OauthRepostState(now));
                // Per repost key, the arguments are a 1200 ms cooldown, a 20000 ms window and at
                // most 2 attempts. Skipped attempts are logged at most once every 2500 ms.
                if (!state.tryAcquire(now, 1200L, 20000L, 2)) {
                    if (state.shouldLogRateLimit(now, 2500L, 20000L)) {
                        logger.info("[JCEF][OA_TRACE] repostSkippedRateLimited eventType={} target={} key={} attemptsInWindow={} windowMs={} cooldownMs={}",
                                safeEventType, safeUrlForJcefLog(repostTarget),
                                        safeUrlForJcefLog(repostStateKey), state.getTriggerCount(),
                                        20000L, 1200L);
                    }
                    return;
                }
                String repostRedirectUrl = BrowserUtils.buildSsoRedirectUrlForJcef(repostTarget, safeEventType);
                logger.info("[JCEF][OA_TRACE] repostTriggered eventType={} target={} key={} redirect={}",
                        safeEventType, safeUrlForJcefLog(repostTarget), safeUrlForJcefLog(repostStateKey),
                                safeUrlForJcefLog(repostRedirectUrl));
                logger.info("{} event=repostTriggered eventType={} targetStage={} redirectStage={} target={} redirect={}",
                        OA_PATH_TRACE_TAG, safeEventType, classifyOauthStage(repostTarget),
                                classifyOauthStage(repostRedirectUrl), safeUrlForJcefLog(repostTarget),
                                safeUrlForJcefLog(repostRedirectUrl));
                // Checked again right before loading, because logging and building the redirect
                // URL happen after the earlier disposed checks.
                if (disposed != null && disposed.get()) {
                    return;
                }
                loadUrl(cefBrowser, repostRedirectUrl);
            } catch (Exception ex) {
                logger.debug("[JCEF][OA] repost watcher tick failed", ex);
            }
        }, 250L, 350L, TimeUnit.MILLISECONDS);
        return scheduler;
    }

    /**
     * The new watcher is started outside the lock and swapped in only if the baseline context is
     * still the one read at the start. If another thread replaced it first, the new watcher is
     * closed. The old watcher is always closed outside the lock.
     */
    private static void replaceBaselineOauthWatcherForTarget(String eventType, String originalTargetUrl, String reason) {
        TabContext current = baselineHostContext;
        if (current != null && current.browser() != null && !current.disposed().get()) {
            ScheduledExecutorService nextWatcher = startOauthRepostWatcher(current.browser(), eventType,
                    current.disposed(), originalTargetUrl, getCurrentUrl(current.browser()));
            ScheduledExecutorService previousWatcher = null;
            boolean replaced = false;
            synchronized (BASELINE_HOST_LOCK) {
                // 仅在基线上下文未被其他线程替换时才更新
                if (baselineHostContext == current) {
                    previousWatcher = current.oaWatcher();
                    baselineHostContext = new TabContext(current.browser(), current.client(), current.disposed(),
                            current.statusWatcher(), nextWatcher, current.externalFallbackUrl());
                    replaced = true;
                }
            }
            if (replaced) {
                if (previousWatcher != null && previousWatcher != nextWatcher) {
                    closeWatcher(previousWatcher);
                }
                logger.info("[JCEF][OA_TRACE] baselineWatcherReplaced reason={} eventType={} target={} oldPresent={} newPresent={}",
                        StringUtils.defaultIfBlank(reason, "unknown"),
                                normalizeOaEventTypeForJcef(eventType), safeUrlForJcefLog(originalTargetUrl),
                                previousWatcher != null, nextWatcher != null);
                return;
            }
            closeWatcher(nextWatcher);
            logger.info("[JCEF][OA_TRACE] baselineWatcherReplaceSkipped reason={} target={} state=baseline_changed",
                    StringUtils.defaultIfBlank(reason, "unknown"), safeUrlForJcefLog(originalTargetUrl));
            return;
        }
        logger.info("[JCEF][OA_TRACE] baselineWatcherReplaceSkipped reason={} target={} state=baseline_not_ready",
                StringUtils.defaultIfBlank(reason, "unknown"), safeUrlForJcefLog(originalTargetUrl));
    }

    /**
     * A blank value enables the watcher. Otherwise only 1, true, yes or on enable it, and any
     * other value, including a typo, disables it.
     */
    private static boolean isOauthRepostWatcherEnabled() {
        String raw = StringUtils.trimToEmpty(System.getProperty(OA_REPOST_WATCHER_ENABLED_PROP));
        if (StringUtils.isBlank(raw)) {
            return true;
        }
        return isTruthyBooleanValue(raw);
    }

    /**
     * Unlike the watcher switch, an unrecognized value falls back to defaultValue. For example,
     * "maybe" gives the default, "OFF" gives false and " Yes " gives true.
     */
    private static boolean resolveBooleanProperty(String key, boolean defaultValue) {
        String raw = StringUtils.trimToEmpty(System.getProperty(key));
        if (StringUtils.isBlank(raw)) {
            return defaultValue;
        }
        String normalized = raw.toLowerCase(Locale.ROOT);
        if (!"0".equals(normalized) && !"false".equals(normalized) && !"no".equals(normalized)
                && !"off".equals(normalized)) {
            if (!"1".equals(normalized) && !"true".equals(normalized) && !"yes".equals(normalized)
                    && !"on".equals(normalized)) {
                return defaultValue;
            }
            return true;
        }
        return false;
    }

    private static boolean isTruthyBooleanValue(String raw) {
        String normalized = StringUtils.trimToEmpty(raw).toLowerCase(Locale.ROOT);
        return "1".equals(normalized) || "true".equals(normalized) || "yes".equals(normalized)
                || "on".equals(normalized);
    }

    private static boolean isReadinessGateEnabled() {
        // Boolean.parseBoolean accepts only "true", ignoring case, so "1" or "yes" turns the gate
        // off.
        return Boolean.parseBoolean(System.getProperty(READINESS_GATE_ENABLED_PROP, "true"));
    }

    /**
     * A blank, non-numeric, zero or negative value gives 45 seconds; only invalid numbers are
     * logged.
     */
    private static long resolveEmbeddedSetupTimeoutSeconds() {
        String raw = StringUtils.trimToEmpty(System.getProperty(EMBEDDED_SETUP_TIMEOUT_SECONDS_PROP));
        if (StringUtils.isBlank(raw)) {
            return DEFAULT_EMBEDDED_SETUP_TIMEOUT_SECONDS;
        }
        try {
            long parsed = Long.parseLong(raw);
            return parsed <= 0L ? DEFAULT_EMBEDDED_SETUP_TIMEOUT_SECONDS : parsed;
        } catch (NumberFormatException ex) {
            logger.warn("[JCEF][EMBEDDED] invalid timeout {}={} fallback={}",
                    EMBEDDED_SETUP_TIMEOUT_SECONDS_PROP, raw, DEFAULT_EMBEDDED_SETUP_TIMEOUT_SECONDS);
            return DEFAULT_EMBEDDED_SETUP_TIMEOUT_SECONDS;
        }
    }

    private static boolean isInitRetryEnabled() {
        return Boolean.parseBoolean(System.getProperty(INIT_RETRY_ENABLED_PROP, "true"));
    }

    /**
     * A blank, non-numeric, zero or negative value gives 30000 ms.
     */
    private static long resolveInitRetryCooldownMs() {
        String raw = StringUtils.trimToEmpty(System.getProperty(INIT_RETRY_COOLDOWN_MS_PROP));
        if (StringUtils.isBlank(raw)) {
            return DEFAULT_INIT_RETRY_COOLDOWN_MS;
        }
        try {
            long parsed = Long.parseLong(raw);
            return parsed <= 0L ? DEFAULT_INIT_RETRY_COOLDOWN_MS : parsed;
        } catch (NumberFormatException ex) {
            logger.warn("[JCEF][INIT] invalid cooldown {}={} fallback={}",
                    INIT_RETRY_COOLDOWN_MS_PROP, raw, DEFAULT_INIT_RETRY_COOLDOWN_MS);
            return DEFAULT_INIT_RETRY_COOLDOWN_MS;
        }
    }

    /**
     * Blank, negative or non-numeric values give 1, and only a non-numeric value logs a warning.
     * Zero is passed through as 0. Example: "3" gives 3, "-2" gives 1, "abc" gives 1.
     */
    private static int resolveInitRetryMaxAttempts() {
        String raw = StringUtils.trimToEmpty(System.getProperty(INIT_RETRY_MAX_ATTEMPTS_PROP));
        if (StringUtils.isBlank(raw)) {
            return DEFAULT_INIT_RETRY_MAX_ATTEMPTS;
        }
        try {
            int parsed = Integer.parseInt(raw);
            return parsed < 0 ? DEFAULT_INIT_RETRY_MAX_ATTEMPTS : parsed;
        } catch (NumberFormatException ex) {
            logger.warn("[JCEF][INIT] invalid retry max {}={} fallback={}",
                    INIT_RETRY_MAX_ATTEMPTS_PROP,
                    raw,
                    DEFAULT_INIT_RETRY_MAX_ATTEMPTS);
            return DEFAULT_INIT_RETRY_MAX_ATTEMPTS;
        }
    }

    private static boolean isOauthRelatedLocation(String location) {
        String lower = StringUtils.defaultString(location).toLowerCase(Locale.ROOT);
        return lower.contains("gateway.corp.example")
                || lower.contains("login.corp.example")
                || lower.contains("oauth")
                || lower.contains("scanpage")
                || lower.contains("account/login");
    }

    private static boolean isNavigationTraceRelevant(String location) {
        String lower = StringUtils.defaultString(location).toLowerCase(Locale.ROOT);
        return lower.contains("corp.example")
                || lower.contains("localhost")
                || lower.contains("127.0.0.1")
                || lower.contains("oauth")
                || lower.contains("scanpage")
                || lower.contains("welfarebusclock")
                || lower.contains("benefitsbusclock");
    }

    /**
     * The first matching rule wins, so order matters: the gateway relay path must be tested before
     * the bare gateway host, and the catch-all "corp.example" test must stay last. Blank input
     * returns "blank" before the placeholder check runs.
     */
    private static String classifyOauthStage(String location) {
        String lower = StringUtils.defaultString(location).toLowerCase(Locale.ROOT);
        if (StringUtils.isBlank(lower)) {
            return "blank";
        }
        if (isBlankOrPlaceholderBrowserUrl(location)) {
            return "placeholder";
        }
        if (isOaAuthFailureUrl(location)) {
            return "oa_auth_failure";
        }
        if (isLocalhostNonceBridgeUrl(location)) {
            return "localhost_nonce_bridge";
        }
        if (BrowserUtils.isOauthCallbackLikeUrlForJcef(location)) {
            return "oauth_callback_like";
        }
        if (BrowserUtils.isLegacyCivetOauthIntermediaryForJcef(location)) {
            return "legacy_civet_oauth_intermediary";
        }
        if (lower.contains("gateway.corp.example/open/oauth/ad/")) {
            return "civet_oauth_gateway_relay";
        }
        if (lower.contains("gateway.corp.example")) {
            return "civetinterface";
        }
        if (lower.contains("login.corp.example")) {
            return "sso";
        }
        if (lower.contains("static.portal.corp.example") && (lower.contains("welfarebusclock") || lower.contains("singlepage/iportal"))) {
            return "welfare_target_cdn";
        }
        if (lower.contains("corp.example")) {
            return "zentaria_other";
        }
        return "other";
    }

    private static boolean isOauthGatewayRelayUrl(String location) {
        String lower = StringUtils.defaultString(location).toLowerCase(Locale.ROOT);
        return lower.contains("gateway.corp.example/open/oauth/ad/");
    }

    private static boolean isSsoLoginLikeUrl(String location) {
        String lower = StringUtils.defaultString(location).toLowerCase(Locale.ROOT);
        return lower.contains("login.corp.example/account/login");
    }

    /**
     * Only "true" in any letter case enables the click; absent or other values disable it.
     */
    private static boolean isSsoAutoContinueClickEnabled() {
        return Boolean.parseBoolean(System.getProperty(SSO_AUTO_CONTINUE_CLICK_PROP, "false"));
    }

    /**
     * Clicks the SSO "continue with this account" button at most once per retryIntervalMs across
     * threads. A lastAttemptAtMs value of 0 means no attempt has been made yet.
     */
    private static void maybeTriggerSsoAutoContinueClick(
            Object cefBrowser,
            String location,
            String eventType,
            long now,
            long retryIntervalMs,
            AtomicLong lastAttemptAtMs,
            AtomicBoolean disposed
    ) {
        if (cefBrowser == null || StringUtils.isBlank(location) || lastAttemptAtMs == null) {
            return;
        }
        if (disposed != null && disposed.get()) {
            return;
        }
        long last = lastAttemptAtMs.get();
        // Example: last=1000, now=1500, retryIntervalMs=2000 skips the attempt; now=3000 goes
        // ahead.
        if (last > 0L && now - last < retryIntervalMs) {
            return;
        }
        // Only the caller whose compareAndSet succeeds proceeds. The slot is claimed before the
        // script runs, so a failed click still uses up the interval.
        if (!lastAttemptAtMs.compareAndSet(last, now)) {
            return;
        }
        logger.info("[JCEF][OA_TRACE] ssoAutoContinueAttempt eventType={} location={}",
                eventType, safeUrlForJcefLog(location));
        // Disposal is checked again because the browser may have been disposed between the first
        // check and here.
        if (disposed != null && disposed.get()) {
            return;
        }
        // Prefers a button, submit input or link whose text matches a "continue" phrase. Otherwise
        // it uses the primary button, unless that button reads as "another account". Any page
        // error is swallowed inside the script.
        String script =
                "(function () {\n"
                        + "  try {\n"
                        + "    var normalize = function (s) {\n"
                        + "      return (s || '').replace(/\\s+/g, ' ').trim().toLowerCase();\n"
                        + "    };\n"
                        + "    var txt = function (el) {\n"
                        + "      return normalize((el && (el.innerText || el.textContent || el.value)) || '');\n"
                        + "    };\n"
                        + "    var isContinue = function (t) {\n"
                        + "      return t.indexOf('continue logging in with this account') >= 0\n"
                        + "          || t.indexOf('continue login with this account') >= 0\n"
                        + "          || t.indexOf('繼續使用此帳號登入') >= 0\n"
                        + "          || t.indexOf('继续使用此账号登录') >= 0;\n"
                        + "    };\n"
                        + "    var isAnother = function (t) {\n"
                        + "      return t.indexOf('another account') >= 0\n"
                        + "          || t.indexOf('其他帳號') >= 0\n"
                        + "          || t.indexOf('其他账号') >= 0;\n"
                        + "    };\n"
                        + "    var nodes = Array.prototype.slice.call(document.querySelectorAll('button,input[type=submit],a'));\n"
                        + "    var target = null;\n"
                        + "    for (var i = 0; i < nodes.length; i++) {\n"
                        + "      var t = txt(nodes[i]);\n"
                        + "      if (!t) continue;\n"
                        + "      if (isContinue(t)) { target = nodes[i]; break; }\n"
                        + "    }\n"
                        + "    if (!target) {\n"
                        + "      var primary = document.querySelector('button.btn-primary,input.btn-primary[type=submit],.btn.btn-primary');\n"
                        + "      if (primary && !isAnother(txt(primary))) {\n"
                        + "        target = primary;\n"
                        + "      }\n"
                        + "    }\n"
                        + "    if (!target) {\n"
                        + "      return;\n"
                        + "    }\n"
                        + "    if (typeof target.click === 'function') {\n"
                        + "      target.click();\n"
                        + "    } else {\n"
                        + "      var ev = document.createEvent('MouseEvents');\n"
                        + "      ev.initEvent('click', true, true);\n"
                        + "      target.dispatchEvent(ev);\n"
                        + "    }\n"
                        + "  } catch (e) {\n"
                        + "  }\n"
                        + "})();\n";
        executeJavaScript(cefBrowser, script, location);
    }

    /**
     * Runs through reflection with start line 0; a null url is passed as an empty string.
     */
    private static void executeJavaScript(Object cefBrowser, String script, String url) {
        if (cefBrowser == null || StringUtils.isBlank(script)) {
            return;
        }
        invokeBrowserVoid(cefBrowser, "executeJavaScript", new Class[]{String.class, String.class, int.class}, new Object[]{script, StringUtils.defaultString(url), 0});
    }

    private static boolean isLocalhostNonceBridgeUrl(String location) {
        if (StringUtils.isBlank(location)) {
            return false;
        }
        try {
            URI uri = URI.create(location);
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
            if (!("localhost".equals(host) || "127.0.0.1".equals(host))) {
                return false;
            }
            String query = StringUtils.defaultString(uri.getRawQuery()).toLowerCase(Locale.ROOT);
            return query.contains("nonce=");
        } catch (Exception ignored) {
            // Falls back to substring checks for strings that URI.create rejects.
            String lower = location.toLowerCase(Locale.ROOT);
            return (lower.contains("://localhost") || lower.contains("://127.0.0.1")) && lower.contains("nonce=");
        }
    }

    private static String buildOauthRepostStateKey(String targetUrl) {
        return normalizeOauthUrlForKey(targetUrl, true);
    }

    private static String normalizeOauthUrlForKey(String rawUrl, boolean includeNestedUrl) {
        String candidate = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(candidate)) {
            return "";
        }
        try {
            URI uri = URI.create(candidate);
            String scheme = StringUtils.defaultIfBlank(uri.getScheme(), "").toLowerCase(Locale.ROOT);
            String host = StringUtils.defaultIfBlank(uri.getHost(), "").toLowerCase(Locale.ROOT);
            String path = StringUtils.defaultString(uri.getPath());
            Map<String, String> query = parseRawQuery(uri.getRawQuery());
            Map<String, String> normalized = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, String> entry : query.entrySet()) {
                String key = StringUtils.defaultString(entry.getKey());
                if (StringUtils.isBlank(key)) {
                    continue;
                }
                String lowerKey = key.toLowerCase(Locale.ROOT);
                // These parameters are left out of the key, so two otherwise identical URLs that
                // differ only in them produce the same key.
                if ("civetsigdata".equals(lowerKey) || "civetsigndata".equals(lowerKey) || "nonce".equals(lowerKey)) {
                    continue;
                }
                String value = safeUrlDecode(entry.getValue());
                if (includeNestedUrl && "url".equals(lowerKey) && StringUtils.isNotBlank(value)) {
                    // includeNestedUrl is false on the recursive call, so only one level of nested
                    // url= is normalized.
                    value = normalizeOauthUrlForKey(value, false);
                }
                // The first occurrence of a key wins; the TreeMap then emits keys in sorted order,
                // so parameter order never affects the key.
                normalized.putIfAbsent(lowerKey, value);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(scheme).append("://").append(host).append(path);
            if (!normalized.isEmpty()) {
                sb.append('?');
                boolean first = true;
                for (Map.Entry<String, String> entry : normalized.entrySet()) {
                    if (!first) {
                        sb.append('&');
                    }
                    first = false;
                    sb.append(entry.getKey()).append('=').append(StringUtils.defaultString(entry.getValue()));
                }
            }
            return sb.toString();
        } catch (Exception ignored) {
            return candidate;
        }
    }

    /**
     * Splits on '&' and keeps values still encoded. Pairs with no '=' or an empty key ("flag",
     * "=v") are dropped, duplicates keep the first value, and "a=b=c" gives key "a" with value
     * "b=c".
     */
    private static Map<String, String> parseRawQuery(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isBlank(rawQuery)) {
            return map;
        }
        String[] pairs = rawQuery.split("&");
        for (String pair : pairs) {
            if (StringUtils.isBlank(pair)) {
                continue;
            }
            int idx = pair.indexOf('=');
            if (idx <= 0) {
                continue;
            }
            String key = pair.substring(0, idx);
            String value = pair.substring(idx + 1);
            map.putIfAbsent(key, value);
        }
        return map;
    }

    /**
     * Null becomes an empty string, '+' becomes a space, and a malformed percent escape returns
     * the raw value instead of throwing.
     */
    private static String safeUrlDecode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return value;
        }
    }

    private static boolean isEquivalentNavigationTarget(String a, String b) {
        return StringUtils.equals(normalizeNavigationTarget(a), normalizeNavigationTarget(b));
    }

    /**
     * Suppresses a repeat open only in BASELINE_SINGLE style, only for a non-blank key equal to
     * the last one, and only within 3000 ms inclusive while the baseline host is ready. Example:
     * last open at 10000 suppresses a repeat at 13000 but not at 13001.
     */
    private static boolean shouldSuppressDuplicateSwingOaOpen(String displayUrl) {
        if (resolveSwingWindowStyle() != SwingWindowStyle.BASELINE_SINGLE) {
            return false;
        }
        String incomingKey = normalizeNavigationTarget(displayUrl);
        if (StringUtils.isBlank(incomingKey)) {
            return false;
        }
        long now = System.currentTimeMillis();
        long lastAt = oaSwingLastOpenAtMs.get();
        String lastKey = oaSwingLastOpenTargetKey;
        return StringUtils.equals(incomingKey, lastKey)
                && lastAt > 0L
                && now - lastAt <= OA_SWING_DUPLICATE_SUPPRESS_WINDOW_MS
                && isBaselineHostReady();
    }

    /**
     * The key and the timestamp are written separately, not as one atomic pair.
     */
    private static void rememberSwingOaOpen(String displayUrl) {
        oaSwingLastOpenTargetKey = normalizeNavigationTarget(displayUrl);
        oaSwingLastOpenAtMs.set(System.currentTimeMillis());
    }

    /**
     * The volatile is copied to a local so the null check and the use see the same context.
     */
    private static String getBaselineHostCurrentUrl() {
        TabContext context = baselineHostContext;
        Object browser = context == null ? null : context.browser();
        return getCurrentUrl(browser);
    }

    private static void loadUrlOnExistingBaselineHost(String url) {
        TabContext context = baselineHostContext;
        Object browser = context == null ? null : context.browser();
        loadUrl(browser, url);
    }

    /**
     * Only the context read is guarded by the lock; the fallback update runs on the
     * AtomicReference outside it.
     */
    private static void updateBaselineExternalFallbackUrl(String fallbackUrl, String source) {
        TabContext context;
        synchronized (BASELINE_HOST_LOCK) {
            context = baselineHostContext;
        }
        updateExternalFallbackUrl(context, fallbackUrl, source);
    }

    /**
     * A blank fallback is ignored, so an existing fallback is never cleared by this method.
     */
    private static void updateExternalFallbackUrl(TabContext context, String fallbackUrl, String source) {
        if (context == null || context.externalFallbackUrl() == null) {
            return;
        }
        String normalized = StringUtils.trimToEmpty(fallbackUrl);
        if (StringUtils.isBlank(normalized)) {
            return;
        }
        context.externalFallbackUrl().set(normalized);
        logger.info("[JCEF][OA_TRACE] externalFallbackUpdated source={} fallback={}",
                StringUtils.defaultIfBlank(source, "unknown"), safeUrlForJcefLog(normalized));
    }

    private static boolean isOaNavigationStillInSsoBridge(String currentUrl) {
        String lower = StringUtils.defaultString(currentUrl).toLowerCase(Locale.ROOT);
        return isTransientLocalSsoEntryUrl(currentUrl)
                || isLocalhostNonceBridgeUrl(currentUrl)
                || lower.contains("gateway.corp.example/open/")
                || lower.contains("oauth")
                || lower.contains("scanpage");
    }

    /**
     * Reusable means a real, settled page: not blank or placeholder, not mid-SSO, not an
     * auth-failure page and not a Chromium error page.
     */
    private static boolean isBaselineCurrentOaUrlReusableForDuplicate(String currentUrl) {
        if (isBlankOrPlaceholderBrowserUrl(currentUrl)) {
            return false;
        }
        if (isOaNavigationStillInSsoBridge(currentUrl)) {
            return false;
        }
        if (isOaAuthFailureUrl(currentUrl)) {
            return false;
        }
        String lower = StringUtils.defaultString(currentUrl).toLowerCase(Locale.ROOT);
        return !lower.startsWith("chrome-error://");
    }

    /**
     * Returns false only for auth-failure or chrome-error URLs that are not still in the SSO
     * bridge. Blank, placeholder and bridge URLs all lead to focusing.
     */
    private static boolean shouldFocusDuplicateSwingOaOpen(String currentUrl) {
        return isBaselineCurrentOaUrlReusableForDuplicate(currentUrl)
                || isBlankOrPlaceholderBrowserUrl(currentUrl)
                || isOaNavigationStillInSsoBridge(currentUrl);
    }

    /**
     * Trimmed and case-insensitive, so " ABOUT:BLANK " counts as a placeholder.
     */
    private static boolean isBlankOrPlaceholderBrowserUrl(String currentUrl) {
        String lower = StringUtils.trimToEmpty(currentUrl).toLowerCase(Locale.ROOT);
        return StringUtils.isBlank(lower) || "about:blank".equals(lower);
    }

    private static boolean isFoxGptSsoTarget(String url) {
        String lower = StringUtils.defaultString(url).toLowerCase(Locale.ROOT);
        return lower.contains("assistant.corp.example");
    }

    private static boolean shouldRepostOauthTargetForFlow(String originalTargetUrl, String repostTarget) {
        if (!isFoxGptSsoTarget(originalTargetUrl)) {
            return true;
        }
        // FoxGPT 场景只继续网关 relay -> SSO 登录页，禁止绕过 SSO。
        return isFoxGptNestedSsoLoginRedirect(repostTarget);
    }

    /**
     * Strict match: https, exact gateway host, path "/Open/oauth/Ad/Redirect" compared
     * case-insensitively, and a nested url= that is https on the SSO host with path /account/login
     * or below it. Example: a nested path of "/account/loginx" is rejected. Any parse failure
     * returns false.
     */
    private static boolean isFoxGptNestedSsoLoginRedirect(String repostTarget) {
        try {
            URI relayUri = URI.create(StringUtils.trimToEmpty(repostTarget));
            if (!isHttpsScheme(relayUri.getScheme())
                    || !"gateway.corp.example".equalsIgnoreCase(relayUri.getHost())
                    || !"/Open/oauth/Ad/Redirect".equalsIgnoreCase(relayUri.getPath())) {
                return false;
            }
            String nestedUrl = "";
            for (Map.Entry<String, String> entry : parseRawQuery(relayUri.getRawQuery()).entrySet()) {
                // The first url parameter wins. Its key is decoded before comparison, so an
                // encoded key still matches.
                if ("url".equalsIgnoreCase(safeUrlDecode(entry.getKey()))) {
                    nestedUrl = safeUrlDecode(entry.getValue());
                    break;
                }
            }
            if (StringUtils.isBlank(nestedUrl)) {
                return false;
            }
            URI nestedUri = URI.create(nestedUrl);
            if (!isHttpsScheme(nestedUri.getScheme()) || !"login.corp.example".equalsIgnoreCase(nestedUri.getHost())) {
                return false;
            }
            String path = StringUtils.defaultString(nestedUri.getPath()).toLowerCase(Locale.ROOT);
            return "/account/login".equals(path) || path.startsWith("/account/login/");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isHttpsScheme(String scheme) {
        return "https".equalsIgnoreCase(scheme);
    }

    /**
     * Matches anywhere in the string, including inside a nested url parameter.
     */
    private static boolean isOaAuthFailureUrl(String currentUrl) {
        String lower = StringUtils.defaultString(currentUrl).toLowerCase(Locale.ROOT);
        return lower.contains("/next-auth/error")
                || lower.contains("error=configuration")
                || lower.contains("error=accessdenied")
                || lower.contains("error=callback");
    }

    /**
     * Package-private hooks for tests; each one delegates directly to its private method.
     */
    static boolean isBaselineCurrentOaUrlReusableForDuplicateForTest(String currentUrl) {
        return isBaselineCurrentOaUrlReusableForDuplicate(currentUrl);
    }

    static boolean shouldFocusDuplicateSwingOaOpenForTest(String currentUrl) {
        return shouldFocusDuplicateSwingOaOpen(currentUrl);
    }

    static boolean isFoxGptSsoTargetForTest(String url) {
        return isFoxGptSsoTarget(url);
    }

    static boolean shouldRepostOauthTargetForFlowForTest(String originalTargetUrl, String repostTarget) {
        return shouldRepostOauthTargetForFlow(originalTargetUrl, repostTarget);
    }

    /**
     * Each volatile is read once and the lock is not held, so frame and context may come from
     * different moments.
     */
    private static boolean isBaselineHostReady() {
        JFrame frame = baselineHostFrame;
        TabContext context = baselineHostContext;
        return frame != null
                && frame.isDisplayable()
                && context != null
                && context.browser() != null;
    }

    /**
     * Must run on the event dispatch thread. Calls from other threads are re-posted and return at
     * once. The baseline host takes precedence, so at most one window is brought forward.
     */
    private static void focusExistingSwingHostWindow(String source) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> focusExistingSwingHostWindow(source));
            return;
        }
        JFrame baseline = baselineHostFrame;
        if (baseline != null && baseline.isDisplayable()) {
            // Restored before the foreground check, so a window moved offscreen is brought back
            // even when it already counts as foreground.
            ManagedBrowserWindow.restoreMacOffscreenWindow(baseline);
            // Returning here also skips the window manager notifications below.
            if (isFrameAlreadyForeground(baseline)) {
                logger.debug("[JCEF_WINDOW][FOREGROUND] skip baseline already foreground source={}", source);
                return;
            }
            if (!baseline.isVisible()) {
                JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.before", BASELINE_HOST_WINDOW_ID, source, baseline);
                baseline.setVisible(true);
                JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.after", BASELINE_HOST_WINDOW_ID, source, baseline);
            }
            JcefWindowLifecycleTrace.trace(logger, "window.toFront.before", BASELINE_HOST_WINDOW_ID, source, baseline);
            baseline.toFront();
            baseline.requestFocus();
            JcefWindowLifecycleTrace.trace(logger, "window.toFront.after", BASELINE_HOST_WINDOW_ID, source, baseline);
            // Dock alignment, the nudge and foreground recovery apply only to the baseline host.
            ensureBaselineDockAligned(baseline, source);
            nudgeMacBaselineHostFrame(baseline, source);
            scheduleBaselineOpenForegroundRecovery(source);
            WINDOW_MANAGER.onWindowShown(BASELINE_HOST_WINDOW_ID, source);
            WINDOW_MANAGER.focusWindow(BASELINE_HOST_WINDOW_ID, source);
            return;
        }
        JFrame tabbed = tabbedHostFrame;
        if (tabbed != null && tabbed.isDisplayable()) {
            ManagedBrowserWindow.restoreMacOffscreenWindow(tabbed);
            if (isFrameAlreadyForeground(tabbed)) {
                logger.debug("[JCEF_WINDOW][FOREGROUND] skip tabbed already foreground source={}", source);
                return;
            }
            if (!tabbed.isVisible()) {
                JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.before", TABBED_HOST_WINDOW_ID, source, tabbed);
                tabbed.setVisible(true);
                JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.after", TABBED_HOST_WINDOW_ID, source, tabbed);
            }
            JcefWindowLifecycleTrace.trace(logger, "window.toFront.before", TABBED_HOST_WINDOW_ID, source, tabbed);
            tabbed.toFront();
            tabbed.requestFocus();
            JcefWindowLifecycleTrace.trace(logger, "window.toFront.after", TABBED_HOST_WINDOW_ID, source, tabbed);
            WINDOW_MANAGER.onWindowShown(TABBED_HOST_WINDOW_ID, source);
            WINDOW_MANAGER.focusWindow(TABBED_HOST_WINDOW_ID, source);
        }
    }

    /**
     * Uses the same baseline-first precedence as focusing, but does not switch to the event
     * dispatch thread itself.
     */
    private static void relayerExistingSwingHostWindow(String source) {
        JFrame baseline = baselineHostFrame;
        if (baseline != null && baseline.isDisplayable()) {
            WINDOW_MANAGER.relayerWindowWithoutFocus(BASELINE_HOST_WINDOW_ID, source);
            return;
        }
        JFrame tabbed = tabbedHostFrame;
        if (tabbed != null && tabbed.isDisplayable()) {
            WINDOW_MANAGER.relayerWindowWithoutFocus(TABBED_HOST_WINDOW_ID, source);
        }
    }
  private static void nudgeMacBaselineHostFrame(JFrame frame, String source) {
    // Runs only on macOS and only for a frame that is displayable; null or undisplayable frames
    // are skipped without logging.
    if (!isMacOs() || frame == null || !frame.isDisplayable()) {
      return;
    }
    int x = frame.getX();
    int y = frame.getY();
    JcefWindowLifecycleTrace.trace(
        logger, "window.macNudge.before", BASELINE_HOST_WINDOW_ID, source, frame);
    // Moving one pixel right and straight back leaves the frame where it started; keep the two
    // calls paired or the frame ends up shifted by a pixel.
    frame.setLocation(x + 1, y);
    frame.setLocation(x, y);
    JcefWindowLifecycleTrace.trace(
        logger, "window.macNudge.after", BASELINE_HOST_WINDOW_ID, source, frame);
    logger.info(
        "[JCEF_WINDOW][FOREGROUND] mac baseline geometry nudge source={} x={} y={}",
        StringUtils.defaultIfBlank(source, "unknown"),
        x,
        y);
  }

  /**
   * Every check must hold, so a frame that is visible and focused but parked offscreen on macOS
   * does not count as being in the foreground.
   */
  private static boolean isFrameAlreadyForeground(JFrame frame) {
    return frame != null
        && frame.isDisplayable()
        && frame.isVisible()
        && !ManagedBrowserWindow.isMacOffscreenHidden(frame)
        && frame.isActive()
        && frame.isFocused();
  }

  private static String normalizeNavigationTarget(String raw) {
    String value = StringUtils.trimToEmpty(raw);
    if (StringUtils.isBlank(value)) {
      return "";
    }
    try {
      java.net.URI uri = java.net.URI.create(value);
      String scheme = StringUtils.defaultIfBlank(uri.getScheme(), "").toLowerCase(Locale.ROOT);
      String host = StringUtils.defaultIfBlank(uri.getHost(), "").toLowerCase(Locale.ROOT);
      int port = uri.getPort();
      String path = StringUtils.defaultIfBlank(uri.getPath(), "/");
      if (path.length() > 1 && path.endsWith("/")) {
        path = path.substring(0, path.length() - 1);
      }
      String query = StringUtils.defaultString(uri.getRawQuery());
      return scheme + "://" + host + ":" + port + path + "?" + query;
    } catch (Exception ignored) {
      // Input that URI.create rejects is returned trimmed, not normalized.
      return value;
    }
  }

  /**
   * Returns "" for a null browser. It also returns "" when neither getter can be read.
   */
  private static String getCurrentUrl(Object cefBrowser) {
    if (cefBrowser == null) {
      return "";
    }
    AtomicReference<String> ref = new AtomicReference<>("");
    Runnable action =
        () -> {
          try {
            Method m = cefBrowser.getClass().getMethod("getURL");
            m.setAccessible(true);
            Object value = m.invoke(cefBrowser);
            ref.set(StringUtils.defaultString(value == null ? null : String.valueOf(value)));
          } catch (NoSuchMethodException ignored) {
            try {
              Method m2 = cefBrowser.getClass().getMethod("getUrl");
              m2.setAccessible(true);
              Object value2 = m2.invoke(cefBrowser);
              ref.set(StringUtils.defaultString(value2 == null ? null : String.valueOf(value2)));
            } catch (Exception ignored2) {
              // Ignore when no supported getter exists
            }
          } catch (Exception ignored) {
            // Ignore when the getter cannot be invoked
          }
        };
    runOnEdtSync(action);
    return ref.get();
  }

  /**
   * The consumer is called exactly once, with "" if no getter works. It is called on the calling
   * thread when that is the event dispatch thread, otherwise later on the EDT. With a null browser
   * or consumer, nothing is called.
   */
  private static void getCurrentUrlAsync(Object cefBrowser, Consumer<String> consumer) {
    if (cefBrowser == null || consumer == null) {
      return;
    }
    Runnable action =
        () -> {
          String current = "";
          try {
            Method m = cefBrowser.getClass().getMethod("getURL");
            m.setAccessible(true);
            Object value = m.invoke(cefBrowser);
            current = StringUtils.defaultString(value == null ? null : String.valueOf(value));
          } catch (NoSuchMethodException ignored) {
            try {
              Method m2 = cefBrowser.getClass().getMethod("getUrl");
              m2.setAccessible(true);
              Object value2 = m2.invoke(cefBrowser);
              current = StringUtils.defaultString(value2 == null ? null : String.valueOf(value2));
            } catch (Exception ignored2) {
              // Ignore when no supported getter exists
            }
          } catch (Exception ignored) {
            // Ignore when the getter cannot be invoked
          }
          consumer.accept(current);
        };
    if (SwingUtilities.isEventDispatchThread()) {
      action.run();
    } else {
      SwingUtilities.invokeLater(action);
    }
  }

  /**
   * Throws if the browser has no public getUIComponent. Registration happens only when the result
   * is an AWT Component; any other result is returned unregistered.
   */
  private static Object getBrowserUiComponent(Object cefBrowser) throws Exception {
    if (cefBrowser == null) {
      return null;
    }
    Method method = cefBrowser.getClass().getMethod("getUIComponent");
    method.setAccessible(true);
    Object uiObject = method.invoke(cefBrowser);
    if (uiObject instanceof java.awt.Component uiComponent) {
      // Register the browser UI component under the browser's trace id.
      JcefComponentRegistry.getInstance()
          .register(JcefLoadTraceLogger.id(cefBrowser), "unknown", uiComponent, "");
    }
    return uiObject;
  }

  private static String resolveNavigableInput(String rawInput) {
    String value = StringUtils.trimToEmpty(rawInput);
    if (StringUtils.isBlank(value)) {
      return DEFAULT_JCEF_HOME_URL;
    }
    String lower = value.toLowerCase(Locale.ROOT);
    if (lower.startsWith("http://")
        || lower.startsWith("https://")
        || lower.startsWith("file:/")
        || lower.startsWith("data:")) {
      return value;
    }
    return "https://" + value;
  }

  /**
   * Off macOS this always passes. On macOS all three packages must be exported to this class's
   * module, and any error during the check counts as failure.
   */
  private static boolean hasRequiredSwingNodeExports() {
    String os = StringUtils.defaultString(System.getProperty("os.name")).toLowerCase(Locale.ROOT);
    if (!os.contains("mac")) {
      return true;
    }
    try {
      Module desktop = Component.class.getModule();
      Module current = JcefBrowserLauncher.class.getModule();
      boolean awtOk = desktop.isExported("sun.awt", current);
      boolean lwawtOk = desktop.isExported("sun.lwawt", current);
      boolean macOk = desktop.isExported("sun.lwawt.macosx", current);
      if (!awtOk || !lwawtOk || !macOk) {
        logger.warn(
            "[JCEF][INIT] missing exports awt={} lwawt={} lwawt.macosx={}", awtOk, lwawtOk, macOk);
      }
      return awtOk && lwawtOk && macOk;
    } catch (Throwable ex) {
      logger.warn("[JCEF][INIT] export check failed {}", ex.toString(), ex);
      return false;
    }
  }

  /**
   * The system property takes precedence over the environment variable. The logged source is "env"
   * whenever the property is blank, even if the variable is blank too.
   */
  private static IntegrationMode resolveIntegrationMode() {
    String configured =
        StringUtils.trimToEmpty(
            System.getProperty(INTEGRATION_MODE_PROP));
    String source = StringUtils.isBlank(configured) ? "env" : "sysprop";
    if (StringUtils.isBlank(configured)) {
      configured = StringUtils.trimToEmpty(System.getenv(INTEGRATION_MODE_ENV));
    }
    IntegrationMode parsed = parseIntegrationMode(configured);
    // AUTO, which means an unrecognised value, is resolved here to SWING_WINDOW, so callers never
    // receive AUTO.
    if (parsed == IntegrationMode.AUTO) {
      logger.info(
          "[JCEF][ROUTE_TRACE] stage=resolveIntegrationMode source={} raw={} parsed={} effective={}",
          source,
          StringUtils.defaultString(configured),
          parsed,
          IntegrationMode.SWING_WINDOW);
      return IntegrationMode.SWING_WINDOW;
    }
    // On macOS, embedded mode falls back to a Swing window unless explicitly forced.
    if (parsed == IntegrationMode.EMBEDDED && isMacOs() && !isMacEmbeddedForceEnabled()) {
      logger.warn(
          "[JCEF][ROUTE_TRACE] stage=resolveIntegrationMode source={} raw={} parsed={} effective={} reason=mac_swingnode_surface_unstable overrideProp={}",
          source,
          StringUtils.defaultString(configured),
          parsed,
          IntegrationMode.SWING_WINDOW,
          MAC_EMBEDDED_FORCE_ENABLED_PROP);
      return IntegrationMode.SWING_WINDOW;
    }
    logger.info(
        "[JCEF][ROUTE_TRACE] stage=resolveIntegrationMode source={} raw={} parsed={} effective={}",
        source,
        StringUtils.defaultString(configured),
        parsed,
        parsed);
    return parsed;
  }

  private static boolean isMacEmbeddedForceEnabled() {
    return Boolean.parseBoolean(
        StringUtils.trimToEmpty(System.getProperty(MAC_EMBEDDED_FORCE_ENABLED_PROP)));
  }

  /**
   * A blank value gives SWING_WINDOW, while any unrecognised non-blank value gives AUTO.
   */
  private static IntegrationMode parseIntegrationMode(String raw) {
    String value = StringUtils.trimToEmpty(raw).toLowerCase(Locale.ROOT);
    if (StringUtils.isBlank(value)) {
      return IntegrationMode.SWING_WINDOW;
    }
    if ("embedded".equals(value) || "fx_embedded".equals(value) || "swingnode".equals(value)) {
      return IntegrationMode.EMBEDDED;
    }
    if ("window".equals(value) || "swing_window".equals(value) || "standalone".equals(value)) {
      return IntegrationMode.SWING_WINDOW;
    }
    return IntegrationMode.AUTO;
  }

  /**
   * Property first, then the environment variable. The property is read again below only to label
   * the source in the log.
   */
  private static SwingWindowStyle resolveSwingWindowStyle() {
    String configured = StringUtils.trimToEmpty(System.getProperty(SWING_WINDOW_STYLE_PROP));
    if (StringUtils.isBlank(configured)) {
      configured = StringUtils.trimToEmpty(System.getenv(SWING_WINDOW_STYLE_ENV));
    }
    SwingWindowStyle style = parseSwingWindowStyle(configured);
    if (style == SwingWindowStyle.BASELINE_SINGLE) {
      logger.info(
          "[JCEF][OPEN_TRACE] swingWindowStyle=BASELINE_SINGLE source={} value={}",
          StringUtils.isNotBlank(System.getProperty(SWING_WINDOW_STYLE_PROP))
              ? "sysprop"
              : "env",
          configured);
    }
    return style;
  }

  /**
   * A blank value defaults to BASELINE_SINGLE, but an unrecognised value falls through to
   * CHROME_TABBED.
   */
  private static SwingWindowStyle parseSwingWindowStyle(String raw) {
    String value = StringUtils.trimToEmpty(raw).toLowerCase(Locale.ROOT);
    if (StringUtils.isBlank(value)) {
      return SwingWindowStyle.BASELINE_SINGLE;
    }
    if ("baseline".equals(value)
        || "demo".equals(value)
        || "pure_swing".equals(value)
        || "minimal".equals(value)
        || "single".equals(value)) {
      return SwingWindowStyle.BASELINE_SINGLE;
    }
    if ("chrome".equals(value) || "tabbed".equals(value)) {
      return SwingWindowStyle.CHROME_TABBED;
    }
    return SwingWindowStyle.CHROME_TABBED;
  }

  /**
   * Only public fields are reached, because getField is used. A missing, final or mistyped field
   * is silently left unchanged.
   */
  private static void setBooleanFieldIfPresent(Object target, String fieldName, boolean value) {
    if (target == null || StringUtils.isBlank(fieldName)) {
      return;
    }
    try {
      Field field = target.getClass().getField(fieldName);
      field.setBoolean(target, value);
    } catch (Exception ignore) {
      // Field absent or not settable; ignore.
    }
  }

  /**
   * A null value is stored as "". Failures are ignored in the same way as for boolean fields.
   */
  private static void setStringFieldIfPresent(Object target, String fieldName, String value) {
    if (target == null || StringUtils.isBlank(fieldName)) {
      return;
    }
    try {
      Field field = target.getClass().getField(fieldName);
      field.set(target, StringUtils.defaultString(value));
    } catch (Exception ignore) {
      // Field absent or not settable; ignore.
    }
  }

  /**
   * Strips nested InvocationTargetException layers until it reaches one with no cause. Any other
   * throwable is returned unchanged.
   */
  private static Throwable unwrapInvocation(Throwable throwable) {
    Throwable current = throwable;
    while (current instanceof InvocationTargetException ite && ite.getCause() != null) {
      current = ite.getCause();
    }
    return current;
  }

  private static void logRootCauseChain(String tag, Throwable throwable) {
    int level = 0;
    Throwable current = throwable;
    // The 16-level cap bounds the loop if a cause chain loops back on itself.
    while (current != null && level < 16) {
      logger.error(
          "{} level={} type={} message={}",
          tag,
          level,
          current.getClass().getName(),
          current.getMessage(),
          current);
      current = current.getCause();
      level++;
    }
  }

  private static void logInitSnapshot(String stage) {
    logger.info(
        "[JCEF][INIT] stage={} thread={} java.version={} os.name={} os.arch={} state={} cefAppExists={} createClientCalled={} strategy={} retryCount={} lastFailureAt={}",
        stage,
        Thread.currentThread().getName(),
        System.getProperty("java.version"),
        System.getProperty("os.name"),
        System.getProperty("os.arch"),
        cefInitState,
        cefAppSingleton != null,
        createClientCalledOnce,
        cefInitStrategy,
        cefInitRetryCount,
        cefInitLastFailureAtMs);
  }

  private static void logBuilderSettings(File installDir, Object settings) {
    String cachePath = getStringFieldIfPresent(settings, "cache_path");
    String rootCachePath = getStringFieldIfPresent(settings, "root_cache_path");
    String userAgent = getStringFieldIfPresent(settings, "user_agent");
    String acceptLanguage = getStringFieldIfPresent(settings, "accept_language_list");
    String frameworkDir = getStringFieldIfPresent(settings, "framework_dir_path");
    String resourcesDir = getStringFieldIfPresent(settings, "resources_dir_path");
    String localesDir = getStringFieldIfPresent(settings, "locales_dir_path");
    String subprocess = getStringFieldIfPresent(settings, "browser_subprocess_path");
    String nativeDir = resolveNativeDir() == null ? "" : resolveNativeDir().toString();
    logger.info(
        "[JCEF][INIT][SETTINGS] installDir={} nativeDir={} cachePath={} rootCachePath={} userAgent={} acceptLanguage={} frameworkDir={} resourcesDir={} localesDir={} subprocessPath={}",
        installDir == null ? "" : installDir.getAbsolutePath(),
        nativeDir,
        cachePath,
        rootCachePath,
        StringUtils.abbreviate(userAgent, 180),
        acceptLanguage,
        frameworkDir,
        resourcesDir,
        localesDir,
        subprocess);
  }

  /**
   * The base agent comes from the property or the fixed default. If it already contains the
   * suffix, it is returned unchanged so the suffix is not doubled.
   */
  private static String buildCivetUserAgent() {
    String baseUa =
        StringUtils.defaultIfBlank(
            System.getProperty("believe.jcef.base.useragent"),
            "Mozilla/5.0 (Macintosh; PPC Mac OS X) AppleWebKit/620.1 (KHTML, like Gecko) JavaFX/21 Version/18.4 Safari/620.1");
    String mode = "Light";
    String lang = "en";
    // If the session lookups fail, theme and language fall back to Light and en.
    try {
      mode =
          "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode())
              ? "Dark"
              : "Light";
    } catch (Exception ignored) {
      // keep default fallback
    }
    try {
      lang = StringUtils.defaultIfBlank(BelieveManager.getSessionManager().getCurApiLanguage(), "en");
    } catch (Exception ignored) {
      // keep default fallback
    }
    String suffix =
        " iCivet Desktop iOS ver "
            + UserAgentUtils.getDesktopAppVersion()
            + " JS ver1.0 Theme/"
            + mode
            + " Language/"
            + lang;
    if (baseUa.contains(suffix)) {
      return baseUa;
    }
    return baseUa + suffix;
  }

  /**
   * Maps the session language to a header value. For example, "zh_TW" gives
   * "zh-TW,zh;q=0.9,en-US;q=0.8,en;q=0.7". Unknown or unreadable languages get "en-US,en;q=0.9".
   */
  private static String buildAcceptLanguageList() {
    String lang = "en";
    try {
      lang = StringUtils.defaultIfBlank(com.zentaria.f914.manager.BelieveManager.getSessionManager().getCurApiLanguage(), "en");
    } catch (Exception ignored) {
      // keep default fallback
    }
    String normalized = StringUtils.defaultString(lang).trim().toLowerCase(Locale.ROOT);
    if ("tw".equals(normalized) || "zh_tw".equals(normalized) || "zh-tw".equals(normalized)) {
      return "zh-TW,zh;q=0.9,en-US;q=0.8,en;q=0.7";
    }
    if ("cn".equals(normalized) || "zh_cn".equals(normalized) || "zh-cn".equals(normalized)) {
      return "zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7";
    }
    if ("en".equals(normalized) || "en_us".equals(normalized) || "en-us".equals(normalized)) {
      return "en-US,en;q=0.9";
    }
    return "en-US,en;q=0.9";
  }

  private static String resolveRootCachePath() {
    // Pending cache cleanup runs before the directory is created, so the directory it returns is
    // never the one being cleared.
    SettingsStorageCleaner.clearPendingJcefCacheBeforeUse("launcher_resolve_root_cache_path");
    Path cachePath = BelieveConfig.getBelieveLocalAppDataUserHome().resolve("jcef-cache");
    try {
      Files.createDirectories(cachePath);
    } catch (Exception ex) {
      logger.warn("[JCEF][INIT] create root cache directory failed path={}", cachePath, ex);
    }
    return cachePath.toAbsolutePath().normalize().toString();
  }

  /**
   * Reads public fields only. It returns "" for a null target, a blank name, a missing field or a
   * null value.
   */
  private static String getStringFieldIfPresent(Object target, String fieldName) {
    if (target == null || StringUtils.isBlank(fieldName)) {
      return "";
    }
    try {
      Field field = target.getClass().getField(fieldName);
      Object value = field.get(target);
      return value == null ? "" : String.valueOf(value);
    } catch (Exception ignore) {
      return "";
    }
  }

  static void setTestBootstrapper(CefAppBootstrapper bootstrapper) {
    testBootstrapper = bootstrapper;
  }

  static void setTestJcefMavenPresent(Boolean present) {
    testJcefMavenPresent = present;
  }

  /**
   * Resets everything under the init lock, including test overrides and the shared client.
   * notifyAll wakes any thread waiting on CEF_INIT_LOCK so it sees NOT_INITIALIZED.
   */
  static void resetInitStateForTest() {
    synchronized (CEF_INIT_LOCK) {
      cefInitState = CefInitState.NOT_INITIALIZED;
      cefAppSingleton = null;
      cefInitFailure = null;
      cefInitLastFailureAtMs = 0L;
      cefInitRetryCount = 0;
      cefInitStrategy = "unset";
      createClientCalledOnce = false;
      PROCESS_CLIENT.set(null);
      testBootstrapper = null;
      testJcefMavenPresent = null;
      UNSUPPORTED_MEDIA_NOTICE_URLS.clear();
      CEF_INIT_LOCK.notifyAll();
    }
  }

  /**
   * Acts only when the state is FAILED. Unlike the test reset, it keeps PROCESS_CLIENT and
   * createClientCalledOnce.
   */
  private static void resetFailedInitForUserInstall(String context) {
    synchronized (CEF_INIT_LOCK) {
      if (cefInitState != CefInitState.FAILED) {
        return;
      }
      logger.warn(
          "[JCEF][INIT] context={} action=reset_failed_state_for_user_install previousFailure={}",
          context,
          cefInitFailure == null ? "" : cefInitFailure.toString());
      cefInitState = CefInitState.NOT_INITIALIZED;
      cefAppSingleton = null;
      cefInitFailure = null;
      cefInitLastFailureAtMs = 0L;
      cefInitRetryCount = 0;
      cefInitStrategy = "unset";
      CEF_INIT_LOCK.notifyAll();
    }
  }

  /**
   * A null value clears the key, because System.setProperty rejects a null value.
   */
  private static void restoreSystemProperty(String key, String value) {
    if (value == null) {
      System.clearProperty(key);
      return;
    }
    System.setProperty(key, value);
  }

  static String getInitStateForTest() {
    return cefInitState.name();
  }

  static boolean isCreateClientCalledForTest() {
    return createClientCalledOnce;
  }

  static Object createCefAppForTest() {
    return createCefApp();
  }

  static Object createClientForTest(Object cefApp) {
    return createClient(cefApp);
  }

  static Object prewarmClientForTest(Object cefApp) {
    return prewarmClient(cefApp);
  }

  static Object acquireClientForTest(Object cefApp) {
    return acquireClient(cefApp);
  }

    /**
     * The browser context is closed before the controller removes the embedded content. The reason
     * string marks this close as user-initiated.
     */
    private static void onEmbeddedCloseClicked(
            AtomicBoolean closeOnce,
            AtomicBoolean disposed,
            AtomicReference<Object> browserRef,
            AtomicReference<Object> clientRef,
            AtomicReference<ScheduledExecutorService> oaWatcherRef,
            JPanel panel,
            SwingNode swingNode,
            MainWindowsController controller,
            javafx.event.ActionEvent event) {
        closeEmbeddedContextOnce("user_close_button", closeOnce, disposed, browserRef, clientRef, oaWatcherRef, panel, swingNode);
        controller.closeEmbeddedWebContent();
    }

    private static void onEmbeddedReloadClicked(
            AtomicReference<Object> browserRef,
            javafx.event.ActionEvent event) {
        reload(browserRef.get());
    }

    private static void onEmbeddedForwardClicked(
            AtomicReference<Object> browserRef,
            javafx.event.ActionEvent event) {
        goForward(browserRef.get());
    }

    private static void onEmbeddedBackClicked(
            AtomicReference<Object> browserRef,
            javafx.event.ActionEvent event) {
        goBack(browserRef.get());
    }

    /**
     * Scene listener for the embedded node. A non-null scene means the node was attached, and a
     * null scene means it was detached. Loading and shutdown each run at most once, through
     * separate flags. A node that is detached and then attached again is never reloaded, because
     * loadOnce stays true.
     */
    private static void onEmbeddedNodeAttached(
            AtomicBoolean loadOnce,
            long traceId,
            String target,
            StackPane container,
            JcefPageHost pageHost,
            AtomicBoolean shutdownOnce,
            javafx.beans.value.ObservableValue<? extends Scene> obs,
            Scene oldScene,
            Scene newScene) {
        if (newScene != null) {
            if (loadOnce.compareAndSet(false, true)) {
                // The page load waits 80 ms after attach, so the container has had a layout pass
                // by then; the logged bounds show the size the page actually loaded into.
                javafx.animation.PauseTransition deferredLoad =
                        new javafx.animation.PauseTransition(javafx.util.Duration.millis(80));
                deferredLoad.setOnFinished(event -> {
                    logger.info(
                            "[JCEF][EMBEDDED_NODE_V2] traceId={} stage=load_after_attach target={} bounds={}x{}",
                            traceId,
                            safeUrlForJcefLog(target),
                            container.getLayoutBounds().getWidth(),
                            container.getLayoutBounds().getHeight());
                    pageHost.load(target);
                    setLastOpenFailureReason("none");
                    logger.info("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=loaded target={}", traceId, safeUrlForJcefLog(target));
                });
                deferredLoad.play();
            }
            // An attach never reaches the shutdown path below, even when the load was already done
            // earlier.
            return;
        }
        if (!shutdownOnce.compareAndSet(false, true)) {
            return;
        }
        // A failed shutdown on detach is logged only at debug level and not rethrown, so a detach
        // never throws out of the scene listener.
        try {
            pageHost.shutdownHost();
        } catch (Exception ex) {
            logger.debug("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=shutdownOnDetachFailed", traceId, ex);
        }
    }

    /**
     * Every method is synchronized, so the window, the count and the log time are read and updated
     * together.
     */
    private static final class OauthRepostState {
        private long windowStartMs;
        private long lastTriggerMs;
        private int triggerCount;
        private long lastRateLimitLogMs;

        OauthRepostState(long nowMs) {
            this.windowStartMs = nowMs;
            this.lastTriggerMs = 0L;
            this.triggerCount = 0;
            this.lastRateLimitLogMs = 0L;
        }

        /**
         * Fixed-window limiter with a cooldown between triggers. Example with cooldownMs=2000,
         * windowMs=60000, maxAttempts=3 and the window starting at 0: calls at 1000, 3000 and 5000
         * pass. A call at 2500 fails the cooldown. A call at 7000 fails the cap. A call at 61001
         * opens a new window and passes.
         */
        synchronized boolean tryAcquire(long nowMs, long cooldownMs, long windowMs, int maxAttempts) {
            // Strict comparison: a call exactly windowMs after the window start still counts in
            // the old window. A reset also clears the log throttle, so the first rate-limit log of
            // a new window is allowed.
            if (nowMs - windowStartMs > windowMs) {
                windowStartMs = nowMs;
                triggerCount = 0;
                lastRateLimitLogMs = 0L;
            }
            // lastTriggerMs of 0 means nothing has been accepted yet, so the first call skips the
            // cooldown check.
            if (lastTriggerMs > 0L && nowMs - lastTriggerMs < cooldownMs) {
                return false;
            }
            if (triggerCount >= maxAttempts) {
                return false;
            }
            triggerCount++;
            lastTriggerMs = nowMs;
            return true;
        }

        /**
         * Throttles the rate-limit log to once per minIntervalMs. It never opens a new window
         * itself, and only tryAcquire does that. Once the window has expired it stays silent until
         * the next tryAcquire resets it.
         */
        synchronized boolean shouldLogRateLimit(long nowMs, long minIntervalMs, long windowMs) {
            if (nowMs - windowStartMs > windowMs) {
                return false;
            }
            if (nowMs - lastRateLimitLogMs < minIntervalMs) {
                return false;
            }
            lastRateLimitLogMs = nowMs;
            return true;
        }

        synchronized int getTriggerCount() {
            return triggerCount;
        }
    }

    // Keeps the baseline host frame aligned with the main stage's right pane, or with the whole stage when expanded.
    private static final class BaselineDockBinding {
        private final JFrame frame;
        private final Stage mainStage;
        private final StackPane rightPane;
        private volatile ScreenRect lastRect;
        private volatile DockMode mode;
        private volatile long lastManagedRefocusAtMs;
        private javafx.animation.PauseTransition moveSettleDebounce;
        private String moveSettleSource;
        private javafx.animation.PauseTransition resizeReapplyDebounce;
        private String resizeReapplySource;

        private javafx.beans.value.ChangeListener<Number> stageXListener;
        private javafx.beans.value.ChangeListener<Number> stageYListener;
        private javafx.beans.value.ChangeListener<Number> stageWidthListener;
        private javafx.beans.value.ChangeListener<Number> stageHeightListener;
        private javafx.beans.value.ChangeListener<Boolean> stageIconifiedListener;
        private javafx.beans.value.ChangeListener<Boolean> stageShowingListener;
        private javafx.beans.value.ChangeListener<Boolean> stageMaximizedListener;
        private javafx.beans.value.ChangeListener<javafx.geometry.Bounds> paneBoundsListener;

        private BaselineDockBinding(JFrame frame, Stage mainStage, StackPane rightPane) {
            this.frame = frame;
            this.mainStage = mainStage;
            this.rightPane = rightPane;
            this.lastRect = null;
            this.mode = DockMode.NORMAL;
            this.lastManagedRefocusAtMs = 0L;
            this.moveSettleDebounce = null;
            this.moveSettleSource = "fx_stage_move";
            this.resizeReapplyDebounce = null;
            this.resizeReapplySource = "fx_stage_resize";
        }

        /**
         * The X and Y listeners sync at once, skipping changes within 1 px, and start the
         * move-settle debounce only for moves over 1 px. Width and height changes do no immediate
         * sync. They only restart the 85 ms reapply debounce. Pane bounds changes sync at once.
         */
        private void attach() {
            stageXListener = (obs, oldVal, newVal) -> {
                syncByCurrentMode("fx_stage_move_x", false);
                if (oldVal != null && newVal != null && Math.abs(newVal.doubleValue() - oldVal.doubleValue()) > 1.0d) {
                    scheduleMoveSettle("fx_stage_move_x");
                }
            };
            stageYListener = (obs, oldVal, newVal) -> {
                syncByCurrentMode("fx_stage_move_y", false);
                if (oldVal != null && newVal != null && Math.abs(newVal.doubleValue() - oldVal.doubleValue()) > 1.0d) {
                    scheduleMoveSettle("fx_stage_move_y");
                }
            };
            stageWidthListener = (obs, oldVal, newVal) -> {
                if (oldVal != null && newVal != null && Math.abs(newVal.doubleValue() - oldVal.doubleValue()) > 1.0d) {
                    scheduleResizeReapply("fx_stage_resize_w");
                }
            };
            stageHeightListener = (obs, oldVal, newVal) -> {
                if (oldVal != null && newVal != null && Math.abs(newVal.doubleValue() - oldVal.doubleValue()) > 1.0d) {
                    scheduleResizeReapply("fx_stage_resize_h");
                }
            };
            stageIconifiedListener = (obs, oldVal, newVal) -> {
                if (Boolean.TRUE.equals(newVal)) {
                    hideBaselineHost("fx_stage_iconified");
                } else {
                    showBaselineHost("fx_stage_deiconified");
                    reapplyCurrentMode("fx_stage_deiconified");
                    requestManagedRefocusAfterResize("fx_stage_deiconified");
                }
            };
            stageShowingListener = (obs, oldVal, newVal) -> {
                if (Boolean.TRUE.equals(newVal)) {
                    showBaselineHost("fx_stage_showing_true");
                    reapplyCurrentMode("fx_stage_showing_true");
                    requestManagedRefocusAfterResize("fx_stage_showing_true");
                } else {
                    hideBaselineHost("fx_stage_showing_false");
                }
            };
            stageMaximizedListener = (obs, oldVal, newVal) -> {
                reapplyCurrentMode("fx_stage_maximized_toggle");
                requestManagedRefocusAfterResize("fx_stage_maximized_toggle");
            };
            paneBoundsListener = (obs, oldVal, newVal) -> {
                syncByCurrentMode("fx_right_pane_bounds", false);
            };
            mainStage.xProperty().addListener(stageXListener);
            mainStage.yProperty().addListener(stageYListener);
            mainStage.widthProperty().addListener(stageWidthListener);
            mainStage.heightProperty().addListener(stageHeightListener);
            mainStage.iconifiedProperty().addListener(stageIconifiedListener);
            mainStage.showingProperty().addListener(stageShowingListener);
            mainStage.maximizedProperty().addListener(stageMaximizedListener);
            rightPane.boundsInLocalProperty().addListener(paneBoundsListener);
        }

        /**
         * Each listener removal is null-guarded, so dispose is harmless before attach or when
         * called twice. Both debounces are stopped so that no reapply fires after dispose.
         */
        private void dispose() {
            if (stageXListener != null) {
                mainStage.xProperty().removeListener(stageXListener);
            }
            if (stageYListener != null) {
                mainStage.yProperty().removeListener(stageYListener);
            }
            if (stageWidthListener != null) {
                mainStage.widthProperty().removeListener(stageWidthListener);
            }
            if (stageHeightListener != null) {
                mainStage.heightProperty().removeListener(stageHeightListener);
            }
            if (stageIconifiedListener != null) {
                mainStage.iconifiedProperty().removeListener(stageIconifiedListener);
            }
            if (stageShowingListener != null) {
                mainStage.showingProperty().removeListener(stageShowingListener);
            }
            if (stageMaximizedListener != null) {
                mainStage.maximizedProperty().removeListener(stageMaximizedListener);
            }
            if (paneBoundsListener != null) {
                rightPane.boundsInLocalProperty().removeListener(paneBoundsListener);
            }
            if (moveSettleDebounce != null) {
                moveSettleDebounce.stop();
                moveSettleDebounce = null;
            }
            moveSettleSource = null;
            stageXListener = null;
            stageYListener = null;
            stageWidthListener = null;
            stageHeightListener = null;
            stageIconifiedListener = null;
            stageShowingListener = null;
            stageMaximizedListener = null;
            paneBoundsListener = null;
            if (resizeReapplyDebounce != null) {
                resizeReapplyDebounce.stop();
                resizeReapplyDebounce = null;
            }
            resizeReapplySource = null;
            lastRect = null;
        }

        /**
         * Bounds are captured on the FX thread and applied to the Swing frame on the EDT. lastRect
         * is updated before the Swing apply runs. If no rectangle can be captured, nothing is
         * applied and lastRect keeps its previous value.
         */
        private void syncToRightPane(String source, boolean force) {
            ScreenRect rect = captureRightPaneRect(rightPane);
            if (rect == null) {
                return;
            }
            ScreenRect previous = lastRect;
            if (!force && previous != null && previous.near(rect)) {
                return;
            }
            lastRect = rect;
            SwingUtilities.invokeLater(() -> applyBounds(frame, rect, source));
        }

        private void syncByCurrentMode(String source, boolean force) {
            if (mode == DockMode.EXPANDED) {
                syncToMainStage(source, force);
                return;
            }
            syncToRightPane(source, force);
        }

        private void syncToMainStage(String source, boolean force) {
            ScreenRect rect = captureMainStageRect(mainStage);
            if (rect == null) {
                return;
            }
            ScreenRect previous = lastRect;
            if (!force && previous != null && previous.near(rect)) {
                return;
            }
            lastRect = rect;
            SwingUtilities.invokeLater(() -> applyBounds(frame, rect, source));
        }

        /**
         * Clearing lastRect and forcing the sync makes the new mode apply even when the target
         * rectangle equals the last one applied. A null mode falls back to NORMAL.
         */
        private void setMode(DockMode mode, String source) {
            this.mode = mode == null ? DockMode.NORMAL : mode;
            lastRect = null;
            syncByCurrentMode(source, true);
            scheduleStabilizedSync(source + "_stabilize");
        }

        private DockMode getMode() {
            return mode;
        }

        /**
         * Runs the full setMode sequence again with the same mode: a forced sync plus the
         * stabilizing retries.
         */
        private void reapplyCurrentMode(String source) {
            setMode(mode, source + "_reapply");
        }

        /**
         * Repeats the forced sync on the next FX pulse and after 40, 120 and 260 ms. This picks up
         * stage or pane bounds that are still changing right after a mode switch, show or resize.
         */
        private void scheduleStabilizedSync(String source) {
            Platform.runLater(() -> syncByCurrentMode(source + "_r0", true));
            scheduleDelayedSync(source + "_r1", 40);
            scheduleDelayedSync(source + "_r2", 120);
            scheduleDelayedSync(source + "_r3", 260);
        }

        private void scheduleDelayedSync(String source, int delayMs) {
            javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(javafx.util.Duration.millis(Math.max(0, delayMs)));
            pause.setOnFinished(event -> syncByCurrentMode(source, true));
            pause.play();
        }

        /**
         * Throttled by wall clock to one request per 220 ms. For example, calls at t=0 and t=150
         * give one request, and a call at t=300 gives a second. Each accepted request focuses the
         * host twice, at 90 and 240 ms.
         */
        private void requestManagedRefocusAfterResize(String source) {
            long now = System.currentTimeMillis();
            if (now - lastManagedRefocusAtMs < 220L) {
                return;
            }
            lastManagedRefocusAtMs = now;
            scheduleManagedFocus(source + "_focus_r1", 90);
            scheduleManagedFocus(source + "_focus_r2", 240);
        }

        /**
         * Focus is skipped once the frame is no longer displayable, so delayed attempts after
         * disposal do nothing.
         */
        private void scheduleManagedFocus(String source, int delayMs) {
            javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(javafx.util.Duration.millis(Math.max(0, delayMs)));
            pause.setOnFinished(event -> {
                if (!frame.isDisplayable()) {
                    return;
                }
                WINDOW_MANAGER.focusWindow(BASELINE_HOST_WINDOW_ID, source);
            });
            pause.play();
        }

        /**
         * One shared debounce: each resize restarts the 85 ms timer, and the last source recorded
         * is the one logged. The reapply runs 85 ms after the final resize event. The transition
         * is created on first use and reused afterwards.
         */
        private void scheduleResizeReapply(String source) {
            resizeReapplySource = StringUtils.defaultIfBlank(source, "fx_stage_resize");
            if (resizeReapplyDebounce == null) {
                resizeReapplyDebounce = new javafx.animation.PauseTransition(javafx.util.Duration.millis(85));
                resizeReapplyDebounce.setOnFinished(event -> {
                    String applySource = StringUtils.defaultIfBlank(resizeReapplySource, "fx_stage_resize");
                    reapplyCurrentMode(applySource + "_debounced");
                    requestManagedRefocusAfterResize(applySource + "_debounced");
                });
            }
            resizeReapplyDebounce.stop();
            resizeReapplyDebounce.playFromStart();
        }

        /**
         * Same debounce scheme as resize, with 120 ms, for stage moves of more than 1 px.
         */
        private void scheduleMoveSettle(String source) {
            moveSettleSource = StringUtils.defaultIfBlank(source, "fx_stage_move");
            if (moveSettleDebounce == null) {
                moveSettleDebounce = new javafx.animation.PauseTransition(javafx.util.Duration.millis(120));
                moveSettleDebounce.setOnFinished(event -> {
                    String applySource = StringUtils.defaultIfBlank(moveSettleSource, "fx_stage_move");
                    reapplyCurrentMode(applySource + "_settled");
                    requestManagedRefocusAfterResize(applySource + "_settled");
                });
            }
            moveSettleDebounce.stop();
            moveSettleDebounce.playFromStart();
        }

        /**
         * Runs on the EDT and does nothing once the frame is no longer displayable. When the mac
         * offscreen hide handles the frame, setVisible(false) is skipped.
         */
        private void hideBaselineHost(String source) {
            SwingUtilities.invokeLater(() -> {
                if (frame == null || !frame.isDisplayable()) {
                    return;
                }
                JcefWindowLifecycleTrace.trace(logger,
                        "window.baselineHide.before",
                        BASELINE_HOST_WINDOW_ID,
                        source,
                        frame);
                if (ManagedBrowserWindow.hideMacWindowOffscreen(frame)) {
                    JcefWindowLifecycleTrace.trace(logger,
                            "window.baselineHide.after",
                            BASELINE_HOST_WINDOW_ID,
                            source,
                            frame,
                            "mode=mac_offscreen");
                    logger.info("[JCEF][BASELINE_DOCK] hide host source={} mode=mac_offscreen",
                            StringUtils.defaultIfBlank(source, "unknown"));
                    return;
                }
                JcefWindowLifecycleTrace.trace(logger,
                        "window.setVisibleFalse.before",
                        BASELINE_HOST_WINDOW_ID,
                        source,
                        frame);
                frame.setVisible(false);
                JcefWindowLifecycleTrace.trace(logger,
                        "window.setVisibleFalse.after",
                        BASELINE_HOST_WINDOW_ID,
                        source,
                        frame);
                logger.info("[JCEF][BASELINE_DOCK] hide host source={}", StringUtils.defaultIfBlank(source, "unknown"));
            });
        }

        /**
         * Restoring a mac offscreen window takes priority. Otherwise setVisible(true) is called
         * only when the frame is hidden, so repeated show events do not re-show it.
         */
        private void showBaselineHost(String source) {
            SwingUtilities.invokeLater(() -> {
                if (frame == null || !frame.isDisplayable()) {
                    return;
                }
                JcefWindowLifecycleTrace.trace(logger,
                        "window.baselineShow.before",
                        BASELINE_HOST_WINDOW_ID,
                        source,
                        frame);
                if (ManagedBrowserWindow.restoreMacOffscreenWindow(frame)) {
                    JcefWindowLifecycleTrace.trace(logger,
                            "window.baselineShow.after",
                            BASELINE_HOST_WINDOW_ID,
                            source,
                            frame,
                            "mode=mac_offscreen_restore");
                    logger.info("[JCEF][BASELINE_DOCK] show host source={} mode=mac_offscreen_restore",
                            StringUtils.defaultIfBlank(source, "unknown"));
                    return;
                }
                if (!frame.isVisible()) {
                    JcefWindowLifecycleTrace.trace(logger,
                            "window.setVisibleTrue.before",
                            BASELINE_HOST_WINDOW_ID,
                            source,
                            frame);
                    frame.setVisible(true);
                    JcefWindowLifecycleTrace.trace(logger,
                            "window.setVisibleTrue.after",
                            BASELINE_HOST_WINDOW_ID,
                            source,
                            frame);
                    logger.info("[JCEF][BASELINE_DOCK] show host source={}", StringUtils.defaultIfBlank(source, "unknown"));
                }
            });
        }

        private enum DockMode {
            NORMAL,
            EXPANDED
        }
    }

    /** 仿 Chrome 风格的页签外观：深色页签栏、圆角页签、无内容边框。 */
    private static final class ChromeTabbedPaneUi extends BasicTabbedPaneUI {
        @Override
        protected void installDefaults() {
            super.installDefaults();
            tabInsets = new java.awt.Insets(8, 10, 8, 10);
            selectedTabPadInsets = new java.awt.Insets(0, 0, 0, 0);
            tabAreaInsets = new java.awt.Insets(10, 10, 8, 10);
            contentBorderInsets = new java.awt.Insets(0, 0, 0, 0);
        }

        @Override
        protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(CHROME_TAB_BG);
            // The strip background is filled on a disposable copy before the tabs are painted, so
            // the tabs land on top and the colour does not leak into super.
            g2.fillRect(0, 0, tabPane.getWidth(), calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight));
            g2.dispose();
            super.paintTabArea(g, tabPlacement, selectedIndex);
        }

        @Override
        protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
                boolean isSelected) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(isSelected ? new Color(15987958) : new Color(3882821));
            g2.fillRoundRect(x + 1, y + 2, w - 2, h - 2, 14, 14);
            g2.dispose();
        }

        @Override
        protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex,
                String title, Rectangle textRect, boolean isSelected) {
            g.setFont(CHROME_FONT.deriveFont(Font.BOLD, 13.0F));
            g.setColor(isSelected ? CHROME_TEXT : new Color(14278371));
            g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
        }

        @Override
        protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
            // 不绘制内容边框
        }

        @Override
        protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
            // Tabs are at least 34 px tall. For example, a base height of 26 gives max(34, 30) =
            // 34.
            return Math.max(34, super.calculateTabHeight(tabPlacement, tabIndex, fontHeight) + 4);
        }
    }

    /** 页签头：标题标签 + 关闭按钮。 */
    private static final class TabHeaderPanel extends JPanel {
        private final JLabel label;
        private final JButton closeButton;

        private TabHeaderPanel(String tabTitle, Component tabRoot, String tooltipUrl) {
            super(new FlowLayout(FlowLayout.LEFT, 8, 0));
            setOpaque(false);
            setBorder(new EmptyBorder(6, 6, 6, 2));
            setPreferredSize(new Dimension(176, 26));
            // A blank title shows as "Tab". Longer titles are cut to 22 characters, the ellipsis
            // included.
            label = new JLabel(StringUtils.abbreviate(StringUtils.defaultIfBlank(tabTitle, "Tab"), 22));
            label.setFont(CHROME_FONT.deriveFont(Font.BOLD, 12.0F));
            // When no URL is given, the tooltip falls back to the raw title.
            label.setToolTipText(StringUtils.defaultIfBlank(tooltipUrl, tabTitle));
            closeButton = new JButton("x");
            // Not focusable, so clicking close does not pull focus from the tab content.
            closeButton.setFocusable(false);
            closeButton.setBorder(new EmptyBorder(1, 5, 1, 5));
            closeButton.setFont(CHROME_FONT.deriveFont(Font.BOLD, 11.0F));
            closeButton.setContentAreaFilled(false);
            closeButton.setForeground(CHROME_MUTED_TEXT);
            closeButton.addActionListener(e -> closeTab(tabRoot));
            closeButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    closeButton.setForeground(new Color(11805464));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    closeButton.setForeground(CHROME_MUTED_TEXT);
                }
            });
            add(label);
            add(closeButton);
            setSelected(false);
        }

        private void setSelected(boolean selected) {
            label.setForeground(selected ? CHROME_TEXT : new Color(14278371));
            closeButton.setForeground(selected ? CHROME_MUTED_TEXT : new Color(14278371));
        }
    }

    private static final class RuntimeInstallProgressDialog {
        private static final AtomicBoolean ACTIVE = new AtomicBoolean(false);
        private static volatile LoadingDialog dialog;

        static void bind(Supplier<Window> ownerSupplier) {
            // Progress callbacks are moved onto the JavaFX thread, so handle and the dialog fields
            // are only touched there.
            setRuntimeInstallProgressListener(p -> Platform.runLater(() -> handle(ownerSupplier, p)));
        }

        private static void handle(Supplier<Window> ownerSupplier, RuntimeInstallProgress p) {
            if (p == null) return;
            if (p.isTerminal()) {
                closeDialog(p.getPhase());
                return;
            }
            // Once a dialog has been opened, every later non-terminal event updates it. Before
            // that, only events with a known percent or a recognised phase open one, so a phase of
            // "UNKNOWN" with a negative percent stays silent.
            if (!ACTIVE.get() && !shouldShow(p)) return;
            ensureDialog(ownerSupplier);
            LoadingDialog d = dialog;
            // ensureDialog may return without creating anything when no owner window is found, so
            // the field is read again here.
            if (d == null) return;
            d.setMessage(i18n("jcef.runtime.update.loading", "Updating browser component..."));
            d.setDetailMessage(resolveRuntimeProgressDetail(p));
            // A negative percent means the ratio is unknown. The previous progress value is then
            // kept rather than overwritten.
            if (p.getPercent() >= 0) d.setProgress(p.getPercent());
        }

        private static boolean shouldShow(RuntimeInstallProgress p) {
            // Locale.ROOT keeps the keyword match independent of the default locale. Under a
            // Turkish locale, "INSTALL" would lowercase to a dotless i and never match.
            String phase = StringUtils.defaultString(p.getPhase()).toLowerCase(Locale.ROOT);
            return p.getPercent() >= 0
                    || phase.contains("download")
                    || phase.contains("extract")
                    || phase.contains("install")
                    || phase.contains("update");
        }

        private static void ensureDialog(Supplier<Window> ownerSupplier) {
            // An existing dialog is reused only while it is showing. One closed by other means is
            // replaced.
            if (dialog != null && dialog.isShow()) return;
            Window owner = null;
            try {
                // A failing or absent owner supplier falls back to the first showing window.
                owner = ownerSupplier == null ? null : ownerSupplier.get();
            } catch (Exception ignore) {}
            if (owner == null) {
                owner = Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null);
            }
            if (owner == null) {
                logger.info("[JCEF][INSTALL_UI] action=skip_show reason=no_owner_window");
                return;
            }
            // Only a style mode of "dark" (any case) selects the dark theme. Everything else,
            // including null, is light.
            LoadingDialog.Theme theme = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode())
                    ? LoadingDialog.Theme.DARK
                    : LoadingDialog.Theme.LIGHT;
            dialog = new LoadingDialog(
                    owner,
                    theme,
                    i18n("jcef.runtime.update.loading", "Updating browser component..."),
                    72.0,
                    false);
            ACTIVE.set(true);
            dialog.show();
            logger.info("[JCEF][INSTALL_UI] action=show");
        }

        private static void closeDialog(String phase) {
            LoadingDialog d = dialog;
            // The field is cleared and ACTIVE reset before closing, so the next progress event
            // starts a fresh dialog. A terminal event with no dialog only resets ACTIVE.
            dialog = null;
            ACTIVE.set(false);
            if (d != null) {
                d.close();
                logger.info("[JCEF][INSTALL_UI] action=close phase={}", StringUtils.defaultString(phase));
            }
        }

        private static String resolveRuntimeProgressDetail(RuntimeInstallProgress p) {
            // Checks run in this order, so a phase naming several steps gets the first match. Any
            // other phase reads as preparing.
            String phase = StringUtils.defaultString(p.getPhase()).toLowerCase(Locale.ROOT);
            if (phase.contains("download")) {
                return i18n("jcef.runtime.update.downloading", "Downloading runtime library...");
            }
            if (phase.contains("extract")) {
                return i18n("jcef.runtime.update.extracting", "Extracting runtime library...");
            }
            if (phase.contains("install") || phase.contains("update")) {
                return i18n("jcef.runtime.update.installing", "Installing runtime library...");
            }
            return i18n("jcef.runtime.update.preparing", "Preparing runtime library...");
        }
    }
}
