package com.zentaria.f914.util;
import com.zentaria.f914.browser.jcef.logging.JcefWindowLifecycleTrace;
import com.zentaria.f914.browser.jcef.window.BrowserWindowManager;
import com.zentaria.f914.browser.jcef.window.ManagedBrowserWindow;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import javax.swing.JFrame;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts one reusable undecorated JFrame that is docked over the JavaFX main window's right pane.
 * Each open call swaps the frame's content and its tab context.
 */
public final class JcefBrowserLauncher {
    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    /**
     * Guards baselineHostFrame, baselineHostRoot and baselineHostContext, which are always changed
     * together. BASELINE_DOCK_LOCK separately guards baselineDockBinding.
     */
    private static final Object BASELINE_HOST_LOCK = new Object();
    private static final BrowserWindowManager WINDOW_MANAGER = BrowserWindowManager.getInstance();
    private static final Object BASELINE_DOCK_LOCK = new Object();
    private static volatile JFrame baselineHostFrame;
    private static volatile Component baselineHostRoot;
    private static volatile TabContext baselineHostContext;
    private static volatile BaselineDockBinding baselineDockBinding;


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

    private record TabContext(
            Object browser,
            Object client,
            AtomicBoolean disposed,
            java.util.concurrent.ScheduledExecutorService statusWatcher,
            java.util.concurrent.ScheduledExecutorService oaWatcher,
            AtomicReference<String> externalFallbackUrl) {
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
                frame.setMinimumSize(new Dimension(320, 220));
                ScreenRect initialRect = resolveInitialBaselineRectOnFx(1200L);
                if (initialRect != null) {
                    frame.setBounds(initialRect.x, initialRect.y, initialRect.width, initialRect.height);
                } else {
                    // Park the frame off screen until the dock binding can place it over the right pane.
                    frame.setBounds(-10000, -10000, 320, 220);
                    logger.warn("[JCEF][BASELINE_DOCK] initial right pane rect unavailable, keep offscreen until dock sync");
                }
                logger.info("[JCEF][BASELINE_DOCK] create frame initialRect={} displayable={}",
                        describeScreenRect(initialRect), frame.isDisplayable());
                installWindowCloseShortcuts(frame, () -> closeManagedExternalWindowsForNavigation("baseline_window_shortcut_close"));
                installManagedWindowListeners(frame, "jcef-window-baseline-host");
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
                        WINDOW_MANAGER.unregisterWindow("jcef-window-baseline-host", "baseline_window_closed");
                        disposeTabContext(lastContext);
                    }
                });
                // The frame is published inside the lock, so a concurrent open reuses it instead
                // of creating a second one.
                baselineHostFrame = frame;
                WINDOW_MANAGER.registerWindow(
                        ManagedBrowserWindow.forJFrame("jcef-window-baseline-host", "fx-main-stage", false, frame),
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
            JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.before", "jcef-window-baseline-host", "baseline_window_show", frame);
            frame.setVisible(true);
            JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.after", "jcef-window-baseline-host", "baseline_window_show", frame);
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
        WINDOW_MANAGER.onWindowShown("jcef-window-baseline-host", "baseline_window_show");
        WINDOW_MANAGER.focusWindow("jcef-window-baseline-host", "baseline_window_show");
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
            PauseTransition retry = new PauseTransition(Duration.millis(60));
            retry.setOnFinished(evt -> _lambda$resolveInitialBaselineRectOnFx$49(deadline, rectRef, latch, completed, evt));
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
            p1.setOnFinished(evt -> _lambda$scheduleBaselineOpenForegroundRecovery$51(source, evt));
            p1.play();
            PauseTransition p2 = new PauseTransition(Duration.millis(300));
            p2.setOnFinished(evt -> _lambda$scheduleBaselineOpenForegroundRecovery$52(source, evt));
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
        int width = Math.max(320, (int)Math.round(stage.getWidth()));
        int height = Math.max(220, (int)Math.round(stage.getHeight()));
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
        int width = Math.max(320, (int)Math.round(screenBounds.getWidth()));
        int height = Math.max(220, (int)Math.round(screenBounds.getHeight()));
        if (width < 320 || height < 220) {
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
                JcefWindowLifecycleTrace.trace(logger, "window.setSize.before", "jcef-window-baseline-host", source, frame, "deferred=mac_offscreen");
                frame.setSize(rect.width, rect.height);
                JcefWindowLifecycleTrace.trace(logger, "window.setSize.after", "jcef-window-baseline-host", source, frame, "deferred=mac_offscreen");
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
            JcefWindowLifecycleTrace.trace(logger, "window.setSize.before", "jcef-window-baseline-host", source, frame,
                    "target=" + rect.x + "," + rect.y + "," + rect.width + "x" + rect.height);
            frame.setSize(rect.width, rect.height);
            JcefWindowLifecycleTrace.trace(logger, "window.setSize.after", "jcef-window-baseline-host", source, frame,
                    "target=" + rect.x + "," + rect.y + "," + rect.width + "x" + rect.height);
        }
        if (locationChanged) {
            JcefWindowLifecycleTrace.trace(logger, "window.setLocation.before", "jcef-window-baseline-host", source, frame,
                    "target=" + rect.x + "," + rect.y + "," + rect.width + "x" + rect.height);
            frame.setLocation(rect.x, rect.y);
            JcefWindowLifecycleTrace.trace(logger, "window.setLocation.after", "jcef-window-baseline-host", source, frame,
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

}
