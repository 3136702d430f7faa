package com.zentaria.f914.util;
import com.zentaria.f914.browser.jcef.bridge.BrowserBridgeManager;
import com.zentaria.f914.browser.jcef.logging.JcefWindowLifecycleTrace;
import com.zentaria.f914.browser.jcef.runtime.JcefRenderingModePolicy;
import com.zentaria.f914.browser.jcef.window.BrowserWindowManager;
import com.zentaria.f914.browser.jcef.window.ManagedBrowserWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Window;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefBrowserLauncher {
    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    private static final BrowserBridgeManager DESKTOP_BRIDGE_MANAGER =
            new BrowserBridgeManager(JcefBrowserLauncher.ATTENDANCE_REDIRECT_COORDINATOR::onBridgeResult);
    private static final AtomicLong POPUP_WINDOW_SEQ = new AtomicLong(0);
    private static final BrowserWindowManager WINDOW_MANAGER = BrowserWindowManager.getInstance();
    private static volatile JFrame tabbedHostFrame;
    private static volatile JFrame baselineHostFrame;
    private static final ConcurrentHashMap<JFrame, TabContext> popupContexts = new ConcurrentHashMap<>();

    private enum SwingWindowStyle {
        CHROME_TABBED,
        BASELINE_SINGLE
    }

    private static final Color CHROME_FRAME_BG = new Color(0xECECEF);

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
            String windowId = "jcef-popup-" + POPUP_WINDOW_SEQ.incrementAndGet();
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
            return "jcef-window-tabbed-host";
        }
        JFrame baseline = baselineHostFrame;
        if (baseline != null && baseline.isDisplayable()) {
            return "jcef-window-baseline-host";
        }
        return "fx-main-stage";
    }

    /**
     * Everything createStandaloneTabUi hands back: the panel to embed, its status watcher, and the
     * mutable external fallback URL.
     */
    private record TabUiBundle(JPanel root, ScheduledExecutorService statusWatcher, String title,
            AtomicReference<String> externalFallbackUrl) {}

    /**
     * Per-browser state kept until disposeTabContext. oaWatcher is null for non-OA opens and
     * popups.
     */
    private record TabContext(Object browser, Object client, AtomicBoolean disposed,
            ScheduledExecutorService statusWatcher, ScheduledExecutorService oaWatcher,
            AtomicReference<String> externalFallbackUrl) {}
}
