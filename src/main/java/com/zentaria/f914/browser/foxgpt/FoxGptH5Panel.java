/*
 * Shows a web page in an undecorated Swing window hosting a JCEF browser, docked against the right
 * edge of the main JavaFX stage, and keeps one reference to the active window in ACTIVE_SESSION.
 * Opening checks the URL and gets a signed SSO entry URL from a preparer function. Then, on the
 * JavaFX thread, it starts closing any current panel and builds a SwingPanelSession, whose frame
 * and browser are created later on the Swing event thread. The session follows the owner stage's
 * moves, resizes and minimizing through listeners that are removed when it closes. Closing is a
 * staged handshake with the browser factory: request, then wait for a before-close callback or a
 * timeout, then continue, then tear everything down once.
 */
package com.zentaria.f914.browser.foxgpt;

import com.zentaria.f914.browser.jcef.factory.BrowserFactory;
import com.zentaria.f914.browser.jcef.factory.BrowserSession;
import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.AiFeatureGate;
import com.zentaria.f914.util.JcefBrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens FoxGPT as a dedicated JCEF side panel inside the same app lifecycle.
 */
public final class FoxGptH5Panel {

    private static final Logger logger = LoggerFactory.getLogger(FoxGptH5Panel.class);
    /**
     * Preferred panel width in pixels; resolvePanelWidth narrows it to the available width, and
     * applyFrameBounds never lets the frame go below MIN_SIDE_PANEL_WIDTH.
     */
    private static final double SIDE_PANEL_WIDTH = 440.0;
    private static final double MIN_SIDE_PANEL_WIDTH = 320.0;
    private static final int NATIVE_HEADER_HEIGHT = 32;
    private static final String NATIVE_CLOSE_BUTTON_NAME = "foxgpt-native-close-button";
    /**
     * Used for two separate waits in a close: before forcing the continuation phase, and again
     * before logging that the completion callback never came.
     */
    private static final long CLOSE_PHASE_TIMEOUT_MS = 1800L;
    /**
     * Holds the panel currently shown. open replaces it, and completeCloseOnEdt clears it only by
     * compareAndSet, so an older session that finishes closing late cannot clear a newer one.
     */
    private static final AtomicReference<PanelSession> ACTIVE_SESSION = new AtomicReference<>();
    /**
     * Acts only when the feature turns off while a panel is held. closeActivePanel then blocks the
     * notifying thread for up to 1500 ms while it waits for the JavaFX thread.
     */
    private static final AiFeatureGate.Listener AI_FEATURE_LISTENER = (enabled, source) -> {
        if (!enabled && ACTIVE_SESSION.get() != null) {
            closeActivePanel("ai_feature_disabled");
        }
    };

    static {
        // Registered once, when the class is first initialized, and never removed.
        AiFeatureGate.addListener(AI_FEATURE_LISTENER);
    }

    private FoxGptH5Panel() {
    }

    public static Map<String, Object> open(StackPane parent, String targetUrl, String source) {
        return open(parent, targetUrl, source, FoxGptH5Panel::prepareInitialBrowserUrl);
    }

    /**
     * The preparer turns the normalized URL into the URL the browser loads first. The result map
     * always carries targetUrl, source and panel, plus success, opened and, on failure, a reason
     * code.
     */
    static Map<String, Object> open(
            StackPane parent,
            String targetUrl,
            String source,
            Function<String, String> signedSsoEntryPreparer
    ) {
        Map<String, Object> out = baseResponse(targetUrl, source);
        if (!AiFeatureGate.isEnabled()) {
            out.put("success", false);
            out.put("opened", false);
            out.put("reason", "ai_feature_disabled");
            logger.info("[FOXGPT_H5_PANEL] open blocked source={} reason=ai_feature_disabled", safeSource(source));
            return out;
        }
        String normalizedUrl = normalizeUrl(targetUrl);
        if (StringUtils.isBlank(normalizedUrl)) {
            out.put("success", false);
            out.put("opened", false);
            out.put("reason", "invalid_url");
            return out;
        }

        out.put("targetUrl", normalizedUrl);
        final String initialBrowserUrl;
        // A preparer exception or blank result rejects the open before any JavaFX work runs, so a
        // failed signing leaves the current panel untouched.
        try {
            initialBrowserUrl = signedSsoEntryPreparer.apply(normalizedUrl);
            if (StringUtils.isBlank(initialBrowserUrl)) {
                throw new IllegalStateException("Signed SSO entry is blank");
            }
        } catch (RuntimeException ex) {
            // Only the exception's class name is logged, not its message.
            logger.warn(
                    "[FOXGPT_H5_PANEL] signed SSO preparation failed source={} target={} action=reject reason={}",
                    safeSource(source),
                    safeUrl(normalizedUrl),
                    ex.getClass().getSimpleName()
            );
            out.put("success", false);
            out.put("opened", false);
            out.put("reason", "sso_prepare_failed");
            return out;
        }
        // Set inside the JavaFX task and read after runOnFxAndWait returns; it stays false if the
        // task never reached its end.
        AtomicBoolean opened = new AtomicBoolean(false);

        // The order matters: the old panel's close is started first, then the new session is
        // built, then it is published. The old session finishes asynchronously, and its
        // compareAndSet on ACTIVE_SESSION then leaves the new one in place.
        boolean ran = runOnFxAndWait(() -> {
            closeActivePanelOnFx("replace:" + StringUtils.defaultString(source));
            PanelSession session = showInOwnedStage(normalizedUrl, initialBrowserUrl, source);
            ACTIVE_SESSION.set(session);
            opened.set(true);
        });

        // Both flags need the task to have run to completion within the wait; otherwise every
        // failure is reported as fx_unavailable.
        out.put("success", ran && opened.get());
        out.put("opened", ran && opened.get());
        if (!ran || !opened.get()) {
            out.put("reason", "fx_unavailable");
        }
        return out;
    }

    /**
     * Opens the panel without a parent StackPane.
     */
    public static Map<String, Object> open(String targetUrl, String source) {
        return open(null, targetUrl, source);
    }

    /**
     * Returns a hook only when the given object is the very browser instance of the active Swing
     * panel; in every other case it returns null.
     */
    public static Runnable prepareBrowserClose(Object browser) {
        PanelSession active = ACTIVE_SESSION.get();
        if (browser == null || !(active instanceof SwingPanelSession)) {
            return null;
        }
        SwingPanelSession panel = (SwingPanelSession) active;
        BrowserSession session = panel.browserSession;
        if (session == null || session.getBrowser() != browser) {
            return null;
        }
        // The hook posts to the JavaFX thread and checks again there that this panel is still
        // active and still holds the same browser session, so a hook kept past a replacement does
        // nothing.
        return () -> Platform.runLater(() -> {
            if (ACTIVE_SESSION.get() == panel && panel.browserSession == session) {
                panel.close("window.close");
            }
        });
    }

    /**
     * success is always true. closed is true when a session was held and its close was started,
     * even if that session's close was already running.
     */
    public static Map<String, Object> closeActivePanel(String source) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("source", StringUtils.defaultString(source));

        AtomicBoolean closed = new AtomicBoolean(false);
        boolean ran = runOnFxAndWait(() -> closed.set(closeActivePanelOnFx(source)));
        out.put("closed", ran && closed.get());
        if (!ran) {
            out.put("reason", "fx_unavailable");
        } else if (!closed.get()) {
            out.put("reason", "no_active_panel");
        }
        return out;
    }

    /**
     * Reports whether a session is held, read straight from the atomic reference without touching
     * the JavaFX thread.
     */
    static boolean hasActivePanelForTest() {
        return ACTIVE_SESSION.get() != null;
    }

    static JPanel createNativeHeader(Runnable closeAction) {
        JPanel header = new JPanel(new BorderLayout());
        // A width of 1 is enough because BorderLayout.NORTH stretches the header to the frame
        // width; only the 32 px height takes effect.
        Dimension headerSize = new Dimension(1, NATIVE_HEADER_HEIGHT);
        header.setPreferredSize(headerSize);
        header.setMinimumSize(headerSize);
        header.setBackground(Color.WHITE);
        header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xE5E7EB)));

        JButton closeButton = new JButton("");
        closeButton.setIcon(new ImageIcon(FoxGptH5Panel.class.getResource("/images/ic-24-close.png")));
        // Gives the button a fixed component name so it can be found by name in the component
        // tree.
        closeButton.setName(NATIVE_CLOSE_BUTTON_NAME);
        closeButton.setPreferredSize(new Dimension(40, NATIVE_HEADER_HEIGHT));
        closeButton.setMargin(new Insets(0, 0, 0, 0));
        closeButton.setBorderPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setFocusPainted(false);
        closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Uses the look-and-feel's close-button accessible name when it is non-blank, and
        // otherwise the literal text.
        String accessibleName = StringUtils.defaultIfBlank(
                UIManager.getString("InternalFrameTitlePane.closeButtonAccessibleName"),
                "Close FoxGPT"
        );
        closeButton.getAccessibleContext().setAccessibleName(accessibleName);
        // With a null action the button is shown but does nothing.
        closeButton.addActionListener(event -> {
            if (closeAction != null) {
                closeAction.run();
            }
        });
        header.add(closeButton, BorderLayout.EAST);
        return header;
    }

    static String prepareInitialBrowserUrl(String targetUrl) {
        return JcefBrowserLauncher.prepareSignedSsoEntryUrl(targetUrl, "1");
    }

    /**
     * Runs on the JavaFX thread because it reads stage and screen geometry. session.open only
     * queues frame creation on the Swing thread, so this returns before the frame exists.
     */
    private static PanelSession showInOwnedStage(String targetUrl, String initialBrowserUrl, String source) {
        Stage owner = resolveOwnerStage();
        SwingPanelSession session = new SwingPanelSession(
                targetUrl,
                initialBrowserUrl,
                source,
                resolveSwingPanelBounds(owner)
        );
        // Tracking goes in before open, so owner moves that happen while the frame is still being
        // built update the bounds field that open reads.
        installSwingOwnerTracking(session, owner);
        session.open();
        logger.info("[FOXGPT_H5_PANEL] opened mode=swing source={} target={}", source, safeUrl(targetUrl));
        return session;
    }

    /**
     * Returns true whenever a session is held, without checking whether that session's close was
     * already in flight.
     */
    private static boolean closeActivePanelOnFx(String source) {
        PanelSession session = ACTIVE_SESSION.get();
        if (session == null) {
            return false;
        }
        session.close(source);
        return true;
    }

    private static String normalizeUrl(String rawUrl) {
        String value = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        try {
            URI uri = URI.create(value);
            String scheme = StringUtils.defaultString(uri.getScheme()).toLowerCase();
            if (!("https".equals(scheme) || "http".equals(scheme))) {
                return "";
            }
            if (StringUtils.isBlank(uri.getHost())) {
                return "";
            }
            return value;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * LinkedHashMap keeps keys in insertion order, so callers see targetUrl, source and panel
     * first.
     */
    private static Map<String, Object> baseResponse(String targetUrl, String source) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("targetUrl", StringUtils.defaultString(targetUrl));
        out.put("source", StringUtils.defaultString(source));
        out.put("panel", "foxgpt");
        return out;
    }

    /**
     * Tries three sources in order: the application's global stage if it is showing, then the
     * first showing non-transparent stage, then any showing stage. Null means the panel is placed
     * against the primary screen instead. Exceptions from the first lookup are ignored so the
     * fallbacks still run.
     */
    private static Stage resolveOwnerStage() {
        try {
            Stage stage = BelieveManager.getSessionManager().getStageGlobal();
            if (stage != null && stage.isShowing()) {
                return stage;
            }
        } catch (Exception ignored) {
        }

        for (Window window : Window.getWindows()) {
            if (window instanceof Stage stage && stage.isShowing()
                    && !stage.getStyle().equals(StageStyle.TRANSPARENT)) {
                return stage;
            }
        }
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage stage && stage.isShowing()) {
                return stage;
            }
        }
        return null;
    }

    /**
     * Docks the panel to the right edge and top of the owner. Example: owner x=100, width 1200
     * gives width 440 and x = 100 + (1200 - 440) = 860. If the owner is narrower than the panel,
     * max(0, ...) keeps x at the owner's left edge. Without an owner, the right edge of the
     * primary screen's visual bounds is used.
     */
    private static Rectangle resolveSwingPanelBounds(Window owner) {
        double width = resolvePanelWidth(owner);
        double height = resolvePanelHeight(owner);
        if (owner != null) {
            return new Rectangle(
                    safeRound(owner.getX() + Math.max(0, owner.getWidth() - width), 0),
                    safeRound(owner.getY(), 0),
                    safeRound(width, (int) SIDE_PANEL_WIDTH),
                    safeRound(height, 720)
            );
        }

        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        return new Rectangle(
                safeRound(bounds.getMaxX() - width, 0),
                safeRound(bounds.getMinY(), 0),
                safeRound(width, (int) SIDE_PANEL_WIDTH),
                safeRound(height, 720)
        );
    }

    /**
     * NaN or infinite values take the fallback; any other value is rounded to the nearest int.
     */
    private static int safeRound(double value, int fallback) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return (int) Math.round(value);
    }

    /**
     * Examples: available 1200 gives min(440, 1200) = 440, and max(320, 440) = 440. Available 380
     * gives 380. Available 200 gives max(200, 200) = 200, below the minimum, and applyFrameBounds
     * then widens the frame to 320. A non-positive width falls back to 440.
     */
    private static double resolvePanelWidth(Window owner) {
        double available = owner == null ? Screen.getPrimary().getVisualBounds().getWidth() : owner.getWidth();
        if (available <= 0) {
            return SIDE_PANEL_WIDTH;
        }
        double capped = Math.min(SIDE_PANEL_WIDTH, available);
        return Math.max(Math.min(MIN_SIDE_PANEL_WIDTH, available), capped);
    }

    /**
     * Never below 360. A non-positive owner height falls back to the primary screen's visual
     * height.
     */
    private static double resolvePanelHeight(Window owner) {
        double available = owner == null ? Screen.getPrimary().getVisualBounds().getHeight() : owner.getHeight();
        return Math.max(360D, available <= 0 ? Screen.getPrimary().getVisualBounds().getHeight() : available);
    }

    /**
     * Any change to the owner's x, y, width or height recomputes the whole panel rectangle.
     * Minimizing the owner hides the frame, and restoring it shows the frame again. The cleanup
     * removes these exact listener instances, and completeCloseOnEdt runs it on the JavaFX thread.
     */
    private static void installSwingOwnerTracking(SwingPanelSession session, Stage owner) {
        if (session == null || owner == null) {
            return;
        }
        ChangeListener<Number> boundsListener = (observable, oldValue, newValue) ->
                session.updateBounds(resolveSwingPanelBounds(owner));
        ChangeListener<Boolean> iconifiedListener = (observable, oldValue, iconified) ->
                session.setVisible(!Boolean.TRUE.equals(iconified));
        // JavaFX fires these on its own thread; updateBounds and setVisible hand the frame work
        // over to the Swing thread.
        owner.xProperty().addListener(boundsListener);
        owner.yProperty().addListener(boundsListener);
        owner.widthProperty().addListener(boundsListener);
        owner.heightProperty().addListener(boundsListener);
        owner.iconifiedProperty().addListener(iconifiedListener);
        session.setOwnerCleanup(() -> {
            owner.xProperty().removeListener(boundsListener);
            owner.yProperty().removeListener(boundsListener);
            owner.widthProperty().removeListener(boundsListener);
            owner.heightProperty().removeListener(boundsListener);
            owner.iconifiedProperty().removeListener(iconifiedListener);
        });
    }

    /**
     * On the JavaFX thread the task runs inline. Off it, the task is posted and the caller waits
     * up to 1500 ms, and the result is whether the task had completed by then. An
     * IllegalStateException, whether from Platform or from the task run inline, gives false, as
     * does an interrupt, which is re-flagged on the thread.
     */
    private static boolean runOnFxAndWait(Runnable task) {
        try {
            if (Platform.isFxApplicationThread()) {
                task.run();
                return true;
            }
        } catch (IllegalStateException ex) {
            return false;
        }

        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean ran = new AtomicBoolean(false);
        try {
            // The finally releases the latch even when the task throws, so the caller does not
            // wait the full timeout; ran stays false in that case.
            Platform.runLater(() -> {
                try {
                    task.run();
                    ran.set(true);
                } finally {
                    latch.countDown();
                }
            });
            latch.await(1500, TimeUnit.MILLISECONDS);
        } catch (IllegalStateException ex) {
            return false;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
        return ran.get();
    }

    /**
     * Fire-and-forget. If Platform rejects the post with IllegalStateException, the task runs on
     * the caller's thread instead.
     */
    private static void runOnFx(Runnable task) {
        if (task == null) {
            return;
        }
        try {
            if (Platform.isFxApplicationThread()) {
                task.run();
            } else {
                Platform.runLater(task);
            }
        } catch (IllegalStateException ex) {
            task.run();
        }
    }

    /**
     * Runs inline when already on the event thread, so nested calls keep their order; otherwise it
     * queues the task.
     */
    private static void runOnEdt(Runnable task) {
        if (task == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Removes the browser component from its Swing parent and relayouts that parent; failures are
     * only logged at debug level.
     */
    private static void detachBrowserUi(BrowserSession session) {
        if (session == null || session.getUiComponent() == null) {
            return;
        }
        try {
            Component browserUi = session.getUiComponent();
            Container parent = browserUi.getParent();
            if (parent != null) {
                parent.remove(browserUi);
                parent.revalidate();
                parent.repaint();
            }
        } catch (Exception ex) {
            logger.debug("[FOXGPT_H5_PANEL] detach browser UI skipped browserId={} error={}",
                    session.getBrowserId(), ex.toString());
        }
    }

    /**
     * Looks up a public method by name that takes one String and calls it by reflection. A missing
     * method or any error thrown by the call is swallowed and logged at debug level.
     */
    private static void invokeBrowserVoid(Object browser, String methodName, String argument) {
        if (browser == null || StringUtils.isBlank(methodName)) {
            return;
        }
        try {
            Method method = browser.getClass().getMethod(methodName, String.class);
            method.setAccessible(true);
            method.invoke(browser, argument);
        } catch (Throwable ex) {
            logger.debug("[FOXGPT_H5_PANEL] browser method skipped method={} error={}", methodName, ex.toString());
        }
    }

    private static String safeUrl(String rawUrl) {
        String value = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        try {
            URI uri = URI.create(value);
            String scheme = StringUtils.defaultString(uri.getScheme());
            String host = StringUtils.defaultString(uri.getHost());
            String path = StringUtils.defaultString(uri.getRawPath());
            String queryMarker = StringUtils.isBlank(uri.getRawQuery()) ? "" : "?...";
            if (StringUtils.isNotBlank(scheme) && StringUtils.isNotBlank(host)) {
                return StringUtils.abbreviate(scheme + "://" + host + path + queryMarker, 180);
            }
        } catch (Exception ignored) {
        }
        return StringUtils.abbreviate(value, 180);
    }

    /**
     * Blank input becomes "unknown", every character outside letters, digits and ._:- becomes an
     * underscore, and the result is capped at 80 characters. Example: "menu bar" becomes
     * "menu_bar".
     */
    private static String safeSource(String rawSource) {
        String value = StringUtils.defaultIfBlank(rawSource, "unknown");
        return StringUtils.abbreviate(value.replaceAll("[^A-Za-z0-9._:-]", "_"), 80);
    }

    private interface PanelSession {
        void close(String source);
    }

    /**
     * Owns one panel's frame and browser. closeInFlight marks an active close attempt, and
     * closeCompleted is terminal once set. closeRequestIssued and closeContinuationIssued let each
     * phase fire only once per attempt. closeAttempt numbers the attempts, so delayed tasks left
     * over from an earlier attempt do nothing.
     */
    private static final class SwingPanelSession implements PanelSession {
        private final String targetUrl;
        private final String initialBrowserUrl;
        private final String source;
        private final String hostId;
        private final BrowserFactory browserFactory = BrowserFactory.createDefault();
        private final AtomicBoolean closeInFlight = new AtomicBoolean(false);
        private final AtomicBoolean closeCompleted = new AtomicBoolean(false);
        private final AtomicBoolean closeRequestIssued = new AtomicBoolean(false);
        private final AtomicBoolean closeContinuationIssued = new AtomicBoolean(false);
        private final AtomicLong closeAttempt = new AtomicLong(0L);
        private final AtomicReference<String> closeSource = new AtomicReference<>("unknown");
        private final AtomicReference<Runnable> ownerCleanup = new AtomicReference<>();
        private final AtomicReference<AutoCloseable> ssoNavigationMonitor = new AtomicReference<>();
        /**
         * These are volatile because they are written on the Swing or JavaFX thread and read from
         * the other and from timer threads.
         */
        private volatile Rectangle bounds;
        private volatile JFrame frame;
        private volatile BrowserSession browserSession;

        /**
         * hostId is made unique per session from System.nanoTime and passed to createBrowser. A
         * null bounds rectangle falls back to 440x720 at the origin.
         */
        private SwingPanelSession(String targetUrl, String initialBrowserUrl, String source, Rectangle bounds) {
            this.targetUrl = targetUrl;
            this.initialBrowserUrl = StringUtils.trimToEmpty(initialBrowserUrl);
            if (StringUtils.isBlank(this.initialBrowserUrl)) {
                throw new IllegalArgumentException("initialBrowserUrl must not be blank");
            }
            this.source = StringUtils.defaultString(source);
            this.hostId = "foxgpt-h5-panel-" + System.nanoTime();
            this.bounds = bounds == null ? new Rectangle(0, 0, (int) SIDE_PANEL_WIDTH, 720) : bounds;
        }

        /**
         * All construction runs on the Swing thread. On any failure, the browser and frame created
         * so far are disposed and both fields are cleared.
         */
        private void open() {
            runOnEdt(() -> {
                JFrame nextFrame = null;
                BrowserSession nextSession = null;
                try {
                    // A close that completed or started before this queued task ran means nothing
                    // is built at all.
                    if (closeInFlight.get() || closeCompleted.get()) {
                        return;
                    }
                    nextFrame = new JFrame("FoxGPT");
                    try {
                        // setType can throw if the window type is not supported or the frame is
                        // already displayable; the frame then keeps its default type.
                        nextFrame.setType(java.awt.Window.Type.UTILITY);
                    } catch (Throwable ex) {
                        logger.debug("[FOXGPT_H5_PANEL] set utility window type skipped error={}", ex.toString());
                    }
                    nextFrame.setUndecorated(true);
                    // The system close does not dispose the frame directly; windowClosing sends it
                    // through the close handshake instead.
                    nextFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                    nextFrame.setLayout(new BorderLayout());
                    nextFrame.getContentPane().setBackground(Color.WHITE);
                    nextFrame.setMinimumSize(new Dimension((int) MIN_SIDE_PANEL_WIDTH, 360));
                    applyFrameBounds(nextFrame, bounds);
                    nextFrame.getContentPane().add(
                            createNativeHeader(() -> close("native-close-button")),
                            BorderLayout.NORTH
                    );
                    nextFrame.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent event) {
                            handleWindowClosing();
                        }

                        // Covers the frame being disposed some other way, so the browser and
                        // listeners are still torn down.
                        @Override
                        public void windowClosed(WindowEvent event) {
                            if (!closeCompleted.get()) {
                                close("window-closed");
                            }
                        }
                    });
                    // The frame is published before the browser is created, so a close arriving
                    // during creation can still find and dispose it.
                    frame = nextFrame;

                    nextSession = browserFactory.createBrowser(initialBrowserUrl, hostId);
                    browserSession = nextSession;
                    ssoNavigationMonitor.set(JcefBrowserLauncher.monitorSignedSsoNavigation(
                            nextSession.getBrowser(),
                            "1",
                            targetUrl
                    ));
                    // A close that began while the browser was being created runs the handshake
                    // now, instead of attaching the UI. The close's own queued request later finds
                    // closeRequestIssued already set and returns.
                    if (closeInFlight.get()) {
                        requestCloseOnEdt(closeAttempt.get());
                        return;
                    }
                    Component browserUi = nextSession.getUiComponent();
                    // Keeps the browser size at least 1x1 even if the stored bounds are empty.
                    Dimension size = new Dimension(Math.max(1, bounds.width), Math.max(1, bounds.height));
                    browserUi.setPreferredSize(size);
                    browserUi.setMinimumSize(new Dimension((int) MIN_SIDE_PANEL_WIDTH, 360));
                    browserUi.setSize(size);
                    nextFrame.getContentPane().add(browserUi, BorderLayout.CENTER);
                    nextFrame.revalidate();
                    nextFrame.repaint();
                    // Both the session and the registry are marked attached here;
                    // completeCloseOnEdt and disposeSession mark them detached again.
                    nextSession.markAttached();
                    JcefComponentRegistry.getInstance().markAttached(nextSession.getBrowserId());
                    nextFrame.setVisible(true);
                    nextFrame.toFront();
                    browserUi.requestFocus();
                    // Issues loadURL with the same entry URL by reflection once the component is
                    // shown; if the browser has no such method, this is skipped.
                    invokeBrowserVoid(nextSession.getBrowser(), "loadURL", initialBrowserUrl);
                    logger.info("[FOXGPT_H5_PANEL] swing browser attached source={} target={} bounds={} browserId={}",
                            source, safeUrl(targetUrl), bounds, nextSession.getBrowserId());
                } catch (Throwable ex) {
                    logger.warn("[FOXGPT_H5_PANEL] swing browser open failed source={} target={} error={}",
                            source, safeUrl(targetUrl), ex.toString(), ex);
                    closeSsoNavigationMonitor();
                    if (nextSession != null) {
                        disposeSession(nextSession);
                    }
                    if (nextFrame != null) {
                        nextFrame.dispose();
                    }
                    frame = null;
                    browserSession = null;
                }
            });
        }

        private void setOwnerCleanup(Runnable cleanup) {
            ownerCleanup.set(cleanup);
        }

        /**
         * The new bounds are stored even when there is no frame yet, so a pending open uses the
         * latest geometry. Frame updates are skipped once a close has started.
         */
        private void updateBounds(Rectangle nextBounds) {
            if (nextBounds == null) {
                return;
            }
            bounds = nextBounds;
            runOnEdt(() -> {
                JFrame current = frame;
                if (current != null && !closeInFlight.get() && !closeCompleted.get()) {
                    applyFrameBounds(current, nextBounds);
                    current.revalidate();
                    current.repaint();
                }
            });
        }

        /**
         * Ignored once a close has started, so minimizing the owner cannot re-show a frame that is
         * being torn down.
         */
        private void setVisible(boolean visible) {
            runOnEdt(() -> {
                JFrame current = frame;
                if (current != null && !closeInFlight.get() && !closeCompleted.get()) {
                    current.setVisible(visible);
                }
            });
        }

        /**
         * Callable from any thread. Only the first caller starts an attempt; further calls return
         * until that attempt fails or completes. It resets the phase flags, numbers the attempt
         * and queues the first phase on the Swing thread.
         */
        @Override
        public void close(String source) {
            if (closeCompleted.get()) {
                return;
            }
            if (!closeInFlight.compareAndSet(false, true)) {
                return;
            }
            closeRequestIssued.set(false);
            closeContinuationIssued.set(false);
            closeSource.set(safeSource(source));
            long attempt = closeAttempt.incrementAndGet();
            BrowserSession session = browserSession;
            logger.info("[FOXGPT_H5_PANEL] close requested source={} browserId={} attempt={}",
                    closeSource.get(), session == null ? "pending" : session.getBrowserId(), attempt);
            runOnEdt(() -> requestCloseOnEdt(attempt));
        }

        /**
         * A system close with no close running starts one. During a close it skips the 1800 ms
         * wait and moves straight to the continuation phase.
         */
        private void handleWindowClosing() {
            if (closeCompleted.get()) {
                return;
            }
            if (!closeInFlight.get()) {
                close("window-closing");
                return;
            }
            continueCloseOnEdt(closeAttempt.get(), "window-closing");
        }

        /**
         * Phase one. With no browser yet, teardown happens at once. Otherwise the factory is asked
         * to close the browser and given onBrowserBeforeClose as its callback. A false result or
         * an exception ends the attempt through failCloseAttempt, leaving the frame open for a
         * later retry.
         */
        private void requestCloseOnEdt(long attempt) {
            if (!isPendingAttempt(attempt)) {
                return;
            }
            BrowserSession session = browserSession;
            if (session == null) {
                completeCloseOnEdt();
                return;
            }
            if (!closeRequestIssued.compareAndSet(false, true)) {
                return;
            }
            try {
                boolean requested = browserFactory.requestBrowserClose(session, this::onBrowserBeforeClose);
                if (!requested) {
                    failCloseAttempt(attempt, "request-rejected", null);
                    return;
                }
                scheduleCloseContinuation(attempt);
            } catch (Exception ex) {
                failCloseAttempt(attempt, "request-failed", ex);
            }
        }

        /**
         * May be called off the Swing thread; invokeLater always queues, so completion runs on the
         * event thread after this returns. Completion is not tied to an attempt number.
         */
        private void onBrowserBeforeClose() {
            BrowserSession session = browserSession;
            logger.info("[FOXGPT_H5_PANEL] onBeforeClose received source={} browserId={}",
                    closeSource.get(), session == null ? "unknown" : session.getBrowserId());
            SwingUtilities.invokeLater(this::completeCloseOnEdt);
        }

        /**
         * Phase-two timer: after 1800 ms on the common pool, it hops to the Swing thread and
         * forces the continuation if the attempt is still pending and nothing has continued it
         * yet.
         */
        private void scheduleCloseContinuation(long attempt) {
            CompletableFuture.delayedExecutor(CLOSE_PHASE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .execute(() -> runOnEdt(() -> {
                        if (!isPendingAttempt(attempt) || closeContinuationIssued.get()) {
                            return;
                        }
                        logger.warn("[FOXGPT_H5_PANEL] close callback pending source={} browserId={} attempt={} action=continue-close",
                                closeSource.get(), currentBrowserId(), attempt);
                        continueCloseOnEdt(attempt, "callback-timeout");
                    }));
        }

        /**
         * Runs once per attempt, whether the timer or the window-closing event triggers it.
         * Success and failure both arm the completion guard.
         */
        private void continueCloseOnEdt(long attempt, String reason) {
            if (!isPendingAttempt(attempt) || !closeContinuationIssued.compareAndSet(false, true)) {
                return;
            }
            BrowserSession session = browserSession;
            if (session == null) {
                completeCloseOnEdt();
                return;
            }
            try {
                browserFactory.continueBrowserClose(session);
                logger.info("[FOXGPT_H5_PANEL] close continued source={} reason={} browserId={} attempt={}",
                        closeSource.get(), safeSource(reason), session.getBrowserId(), attempt);
                scheduleCloseCompletionGuard(attempt);
            } catch (Exception ex) {
                logger.warn("[FOXGPT_H5_PANEL] close continuation failed source={} browserId={} attempt={} error={}",
                        closeSource.get(), session.getBrowserId(), attempt, ex.toString());
                scheduleCloseCompletionGuard(attempt);
            }
        }

        /**
         * After another 1800 ms, a still-pending attempt only produces a warning log; the frame
         * and browser are left in place.
         */
        private void scheduleCloseCompletionGuard(long attempt) {
            CompletableFuture.delayedExecutor(CLOSE_PHASE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .execute(() -> {
                        if (!isPendingAttempt(attempt)) {
                            return;
                        }
                        logger.warn("[FOXGPT_H5_PANEL] close callback missing source={} browserId={} attempt={} action=preserve-host",
                                closeSource.get(), currentBrowserId(), attempt);
                    });
        }

        /**
         * Ignored for a superseded attempt or after completion. It clears the in-flight and phase
         * flags, so the next close call starts attempt n+1.
         */
        private void failCloseAttempt(long attempt, String reason, Exception error) {
            if (closeAttempt.get() != attempt || closeCompleted.get()) {
                return;
            }
            closeInFlight.set(false);
            closeRequestIssued.set(false);
            closeContinuationIssued.set(false);
            if (error == null) {
                logger.warn("[FOXGPT_H5_PANEL] close request rejected source={} browserId={} attempt={} reason={}",
                        closeSource.get(), currentBrowserId(), attempt, reason);
                return;
            }
            logger.warn("[FOXGPT_H5_PANEL] close request failed source={} browserId={} attempt={} reason={} error={}",
                    closeSource.get(), currentBrowserId(), attempt, reason, error.toString());
        }

        /**
         * Gate for every delayed or queued close step: it is true only while this exact attempt is
         * in flight and not yet complete.
         */
        private boolean isPendingAttempt(long attempt) {
            return closeInFlight.get()
                    && !closeCompleted.get()
                    && closeAttempt.get() == attempt;
        }

        private String currentBrowserId() {
            BrowserSession session = browserSession;
            return session == null ? "unknown" : session.getBrowserId();
        }

        /**
         * Runs at most once, guarded by compareAndSet. Order: remove the owner listeners on the
         * JavaFX thread, clear browserSession so other paths see no browser, close the monitor,
         * mark the registry detached, remove the UI from the frame before the factory completes
         * the close, then dispose the frame and release ACTIVE_SESSION.
         */
        private void completeCloseOnEdt() {
            if (!closeCompleted.compareAndSet(false, true)) {
                return;
            }
            closeInFlight.set(false);
            Runnable cleanup = ownerCleanup.getAndSet(null);
            if (cleanup != null) {
                FoxGptH5Panel.runOnFx(cleanup);
            }
            BrowserSession session = browserSession;
            browserSession = null;
            closeSsoNavigationMonitor();
            if (session != null) {
                try {
                    JcefComponentRegistry.getInstance().markDetached(session.getBrowserId());
                } catch (Exception ignored) {
                }
                detachBrowserUi(session);
                browserFactory.completeBrowserClose(session);
            }
            JFrame current = frame;
            frame = null;
            // The isDisplayable check skips a frame that has already been disposed, as in the
            // windowClosed path.
            if (current != null && current.isDisplayable()) {
                current.dispose();
            }
            // Clears the global reference only if it still points at this session, so a panel
            // opened as a replacement stays registered.
            ACTIVE_SESSION.compareAndSet(this, null);
            logger.info("[FOXGPT_H5_PANEL] close completed source={} browserId={}",
                    closeSource.get(), session == null ? "unknown" : session.getBrowserId());
        }

        /**
         * Keeps the requested position but enforces at least 320x360. Example: a computed 200x300
         * becomes 320x360.
         */
        private void applyFrameBounds(JFrame targetFrame, Rectangle nextBounds) {
            if (targetFrame == null || nextBounds == null) {
                return;
            }
            int width = Math.max((int) MIN_SIDE_PANEL_WIDTH, nextBounds.width);
            int height = Math.max(360, nextBounds.height);
            targetFrame.setBounds(nextBounds.x, nextBounds.y, width, height);
        }

        /**
         * Used only when open fails: it disposes the browser outright instead of running the close
         * handshake. Each step's errors are caught so the remaining steps still run.
         */
        private void disposeSession(BrowserSession session) {
            if (session == null) {
                return;
            }
            closeSsoNavigationMonitor();
            try {
                session.markDisposing();
                JcefComponentRegistry.getInstance().markDetached(session.getBrowserId());
            } catch (Exception ignored) {
            }
            detachBrowserUi(session);
            try {
                browserFactory.disposeBrowser(session);
            } catch (Exception ex) {
                logger.debug("[FOXGPT_H5_PANEL] dispose browser skipped browserId={} error={}",
                        session.getBrowserId(), ex.toString());
            }
        }

        private void closeSsoNavigationMonitor() {
            // getAndSet(null) means the monitor is closed at most once, even when both the
            // open-failure and completion paths call this method.
            AutoCloseable monitor = ssoNavigationMonitor.getAndSet(null);
            if (monitor == null) {
                return;
            }
            try {
                monitor.close();
            } catch (Exception ex) {
                logger.debug("[FOXGPT_H5_PANEL] close SSO navigation monitor skipped error={}",
                        ex.toString());
            }
        }
    }

}
