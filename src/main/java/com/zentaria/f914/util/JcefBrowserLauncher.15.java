package com.zentaria.f914.util;
import com.zentaria.f914.browser.jcef.fx.JcefPageHost;
import com.zentaria.f914.browser.jcef.logging.JcefWindowLifecycleTrace;
import com.zentaria.f914.browser.jcef.window.BrowserWindowManager;
import com.zentaria.f914.browser.jcef.window.ManagedBrowserWindow;
import com.zentaria.f914.mainwindows.MainWindowsController;
import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefBrowserLauncher {
    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    private static final BrowserWindowManager WINDOW_MANAGER = BrowserWindowManager.getInstance();

    /**
     * The browser context is closed before the controller removes the embedded content. The reason
     * string marks this close as user-initiated.
     */
    private static void onEmbeddedCloseClicked(
            AtomicBoolean closeOnce,
            AtomicBoolean disposed,
            AtomicReference<Object> browserRef,
            AtomicReference<Object> clientRef,
            AtomicReference<Object> oaWatcherRef,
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
    private enum CefInitState {
        NOT_INITIALIZED, INITIALIZING, INITIALIZED, FAILED
    }

    private enum IntegrationMode {
        SWING_WINDOW,
        EMBEDDED,
        AUTO
    }

    private enum SwingWindowStyle {
        CHROME_TABBED,
        BASELINE_SINGLE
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


    @FunctionalInterface
    interface CefAppBootstrapper {
        /**
         * build may throw any Throwable, including errors, so callers must catch at that level.
         */
        Object build() throws Throwable;
    }

    public interface RuntimeInstallProgressListener {
        void onProgress(RuntimeInstallProgress progress);
    }

    /**
     * The phase defaults to "UNKNOWN" when it is blank. The percent is stored as given, with no
     * range check.
     */
    public static final class RuntimeInstallProgress {
        private final File installDir;
        private final String phase;
        private final double percent;
        private final boolean terminal;

        private RuntimeInstallProgress(File installDir, String phase, double percent, boolean terminal) {
            this.installDir = installDir;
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

        public double getPercent() {
            return percent;
        }

        public boolean isTerminal() {
            return terminal;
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
                WINDOW_MANAGER.focusWindow("jcef-window-baseline-host", source);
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
                        "jcef-window-baseline-host",
                        source,
                        frame);
                if (ManagedBrowserWindow.hideMacWindowOffscreen(frame)) {
                    JcefWindowLifecycleTrace.trace(logger,
                            "window.baselineHide.after",
                            "jcef-window-baseline-host",
                            source,
                            frame,
                            "mode=mac_offscreen");
                    logger.info("[JCEF][BASELINE_DOCK] hide host source={} mode=mac_offscreen",
                            StringUtils.defaultIfBlank(source, "unknown"));
                    return;
                }
                JcefWindowLifecycleTrace.trace(logger,
                        "window.setVisibleFalse.before",
                        "jcef-window-baseline-host",
                        source,
                        frame);
                frame.setVisible(false);
                JcefWindowLifecycleTrace.trace(logger,
                        "window.setVisibleFalse.after",
                        "jcef-window-baseline-host",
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
                        "jcef-window-baseline-host",
                        source,
                        frame);
                if (ManagedBrowserWindow.restoreMacOffscreenWindow(frame)) {
                    JcefWindowLifecycleTrace.trace(logger,
                            "window.baselineShow.after",
                            "jcef-window-baseline-host",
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
                            "jcef-window-baseline-host",
                            source,
                            frame);
                    frame.setVisible(true);
                    JcefWindowLifecycleTrace.trace(logger,
                            "window.setVisibleTrue.after",
                            "jcef-window-baseline-host",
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

        private Rectangle toRectangle() {
            return new Rectangle(x, y, width, height);
        }
    }

    private record TabUiBundle(
            JPanel root,
            ScheduledExecutorService statusWatcher,
            String title,
            AtomicReference<String> externalFallbackUrl
    ) {
    }

    private record TabContext(
            Object browser,
            Object client,
            AtomicBoolean disposed,
            ScheduledExecutorService statusWatcher,
            ScheduledExecutorService oaWatcher,
            AtomicReference<String> externalFallbackUrl
    ) {
    }

    private record ChromeThemePalette(
            Color frameBackground,
            Color toolbarBackground,
            Color omniboxBackground,
            Color omniboxBorder,
            Color text,
            Color mutedText,
            Color navEnabled,
            Color navDisabled,
            Color control
    ) {
    }

}
