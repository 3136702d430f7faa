package com.zentaria.f914.util;
import com.zentaria.f914.browser.attendance.JcefAttendanceRedirectCoordinator;
import com.zentaria.f914.browser.attendance.location.DesktopLocationProvider;
import com.zentaria.f914.browser.attendance.location.DesktopLocationProviders;
import com.zentaria.f914.browser.jcef.bridge.BrowserBridgeManager;
import com.zentaria.f914.browser.jcef.logging.JcefClientHandlerRegistrar;
import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.zentaria.f914.browser.jcef.logging.JcefLoadTraceLogger;
import com.zentaria.f914.browser.jcef.window.BrowserWindowManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import javafx.stage.Stage;
import javafx.stage.Window;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

    private static volatile CefInitState cefInitState = CefInitState.NOT_INITIALIZED;
    private static volatile Object cefAppSingleton;
    private static volatile Throwable cefInitFailure;
    private static volatile long cefInitLastFailureAtMs;
    private static volatile int cefInitRetryCount;
    private static volatile String cefInitStrategy = "unset";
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
     */
    private record TabContext(Object browser, Object client, AtomicBoolean disposed,
            ScheduledExecutorService statusWatcher, ScheduledExecutorService oaWatcher,
            AtomicReference<String> externalFallbackUrl) {
    }

    private static final AtomicReference<Object> PROCESS_CLIENT = new AtomicReference<>();
    private static final AtomicLong OPEN_TRACE_SEQ = new AtomicLong(0L);
    private static final AtomicReference<RuntimeInstallProgressListener> RUNTIME_INSTALL_PROGRESS_LISTENER =
            new AtomicReference<>();
    private static final long OA_SWING_DUPLICATE_SUPPRESS_WINDOW_MS = 3000L;
    private static final AtomicLong oaSwingLastOpenAtMs = new AtomicLong(0L);
    private static volatile String oaSwingLastOpenTargetKey = "";
    private static final AtomicLong POPUP_WINDOW_SEQ = new AtomicLong(0L);
    private static final Object TABBED_HOST_LOCK = new Object();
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
}
