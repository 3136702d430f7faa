/*
 * Puts a Swing JFrame that hosts a browser window behind one interface for showing, hiding,
 * focusing, raising, minimizing, restoring and disposing it. The Swing implementation runs each
 * operation on the event dispatch thread and returns early for a null frame. On macOS, hiding
 * moves the frame to a far-off location instead of making it invisible. The hidden flag and the
 * bounds to restore are stored as client properties on the root pane, and each show, focus, raise
 * and restore path first calls restoreMacOffscreenWindow to put the frame back. Steps are
 * bracketed by trace calls to the lifecycle logger.
 */
package com.zentaria.f914.browser.jcef.window;

import com.zentaria.f914.browser.jcef.logging.JcefWindowLifecycleTrace;

import java.awt.Rectangle;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ManagedBrowserWindow {
    Logger WINDOW_TRACE_LOG = LoggerFactory.getLogger(ManagedBrowserWindow.class);
    /**
     * Root-pane client-property keys: the first holds Boolean.TRUE while the frame is parked
     * offscreen, and the second holds the Rectangle to put back on restore.
     */
    String MAC_OFFSCREEN_HIDDEN_KEY = "believe.jcef.macOffscreenHidden";
    String MAC_OFFSCREEN_RESTORE_BOUNDS_KEY = "believe.jcef.macOffscreenRestoreBounds";
    /**
     * Location the frame is moved to when it is hidden offscreen on macOS.
     */
    int MAC_OFFSCREEN_HIDDEN_X = -100000;
    int MAC_OFFSCREEN_HIDDEN_Y = -100000;

    String windowId();

    String parentWindowId();

    boolean popupWindow();

    boolean isDisplayable();

    boolean isForegroundWindow();

    void showWindow();

    void hideWindow();

    /**
     * By default, hiding along with the main stage is the same as hideWindow.
     */
    default void hideWithMainStageWindow() {
        hideWindow();
    }

    void focusWindow();

    void bringToFrontWithoutFocus();

    /**
     * The default ignores source and falls back to bringToFrontWithoutFocus; the Swing
     * implementation uses source only as a trace label.
     */
    default void relayerToFrontWithoutFocus(String source) {
        bringToFrontWithoutFocus();
    }

    /**
     * Does nothing by default.
     */
    default void refreshVisibleSurface(String source) {
    }

    void minimizeWindow();

    void restoreWindow();

    void disposeWindow();

    /**
     * The frame may be null, in which case every frame operation returns early or reports false.
     */
    static ManagedBrowserWindow forJFrame(String windowId, String parentWindowId, boolean popupWindow, JFrame frame) {
        return new SwingManagedBrowserWindow(windowId, parentWindowId, popupWindow, frame);
    }

    final class SwingManagedBrowserWindow implements ManagedBrowserWindow {
        private final String windowId;
        private final String parentWindowId;
        private final boolean popupWindow;
        private final JFrame frame;

        private SwingManagedBrowserWindow(String windowId, String parentWindowId, boolean popupWindow, JFrame frame) {
            // Blank ids are replaced with "unknown" and "fx-main-stage", so the id getters never
            // return null or blank.
            this.windowId = StringUtils.defaultIfBlank(windowId, "unknown");
            this.parentWindowId = StringUtils.defaultIfBlank(parentWindowId, "fx-main-stage");
            this.popupWindow = popupWindow;
            this.frame = frame;
        }

        @Override
        public String windowId() {
            return windowId;
        }

        @Override
        public String parentWindowId() {
            return parentWindowId;
        }

        @Override
        public boolean popupWindow() {
            return popupWindow;
        }

        @Override
        public boolean isDisplayable() {
            return frame != null && frame.isDisplayable();
        }

        /**
         * A frame parked offscreen is still visible to AWT, so the hidden flag has to be checked
         * explicitly; without it, a hidden macOS window could report as foreground.
         */
        @Override
        public boolean isForegroundWindow() {
            return frame != null
                    && frame.isDisplayable()
                    && frame.isVisible()
                    && !isMacOffscreenHidden(frame)
                    && (frame.isActive() || frame.isFocused());
        }

        @Override
        public void showWindow() {
            // Unlike the other operations, this one goes ahead even when the frame is not
            // displayable.
            runOnEdt(() -> {
                if (frame == null) {
                    return;
                }
                trace("window.show.before", "showWindow");
                // The restore runs before the visibility check because an offscreen-hidden frame
                // is still visible, so setVisible alone would leave it parked at the hidden
                // location.
                restoreMacOffscreenWindow(frame);
                if (!frame.isVisible()) {
                    trace("window.setVisibleTrue.before", "showWindow");
                    frame.setVisible(true);
                    trace("window.setVisibleTrue.after", "showWindow");
                }
                trace("window.show.after", "showWindow");
            });
        }

        @Override
        public void hideWindow() {
            runOnEdt(() -> {
                if (frame == null || !frame.isDisplayable()) {
                    return;
                }
                trace("window.hide.before", "hideWindow");
                // On macOS the frame is moved offscreen and stays visible, so setVisible(false) is
                // skipped. On other systems hideMacWindowOffscreen returns false and the frame is
                // made invisible.
                if (hideMacWindowOffscreen(frame)) {
                    trace("window.hide.after", "hideWindow macOffscreen");
                    return;
                }
                trace("window.setVisibleFalse.before", "hideWindow");
                frame.setVisible(false);
                trace("window.setVisibleFalse.after", "hideWindow");
            });
        }

        @Override
        public void hideWithMainStageWindow() {
            hideWindow();
        }

        @Override
        public void focusWindow() {
            runOnEdt(() -> {
                if (frame == null || !frame.isDisplayable()) {
                    return;
                }
                // Visibility is sampled before the restore and setVisible calls, so
                // shouldSkipMacVisibleToFront can tell a window that was already showing from one
                // just brought back.
                boolean macOs = isMacOs();
                boolean visibleBeforeFocus = frame.isVisible();
                // A minimized frame is de-iconified first so it can be shown and raised.
                if ((frame.getExtendedState() & JFrame.ICONIFIED) != 0) {
                    trace("window.setExtendedStateNormal.before", "focusWindow");
                    frame.setExtendedState(JFrame.NORMAL);
                    trace("window.setExtendedStateNormal.after", "focusWindow");
                }
                trace("window.focus.before", "focusWindow");
                boolean restoredFromOffscreen = restoreMacOffscreenWindow(frame);
                if (!frame.isVisible()) {
                    trace("window.setVisibleTrue.before", "focusWindow");
                    frame.setVisible(true);
                    trace("window.setVisibleTrue.after", "focusWindow");
                }
                // On Windows the frame is made always-on-top and then cleared at once, which lifts
                // it above other windows without leaving it pinned.
                if (isWindows()) {
                    frame.setAlwaysOnTop(true);
                    frame.setAlwaysOnTop(false);
                }
                // Example: on macOS, with the frame visible beforehand and not restored from
                // offscreen, the skip rule is true, so neither toFront nor any focus request is
                // made and the after-trace is not written. In every other case the frame is raised
                // and asked for focus.
                if (!shouldSkipMacVisibleToFront(macOs, visibleBeforeFocus, restoredFromOffscreen)) {
                    trace("window.toFront.before", "focusWindow");
                    frame.toFront();
                    frame.requestFocus();
                    frame.requestFocusInWindow();
                } else {
                    trace("window.focus.skipToFront", "focusWindow macVisible");
                    return;
                }
                trace("window.focus.after", "focusWindow");
            });
        }

        @Override
        public void bringToFrontWithoutFocus() {
            runOnEdt(() -> {
                if (frame == null || !frame.isDisplayable()) {
                    return;
                }
                boolean macOs = isMacOs();
                // Follows the same order as focusWindow, but the frame is only raised and never
                // asked for focus, and there is no Windows always-on-top toggle.
                boolean visibleBeforeFront = frame.isVisible();
                if ((frame.getExtendedState() & JFrame.ICONIFIED) != 0) {
                    trace("window.setExtendedStateNormal.before", "bringToFrontWithoutFocus");
                    frame.setExtendedState(JFrame.NORMAL);
                    trace("window.setExtendedStateNormal.after", "bringToFrontWithoutFocus");
                }
                trace("window.bringToFront.before", "bringToFrontWithoutFocus");
                boolean restoredFromOffscreen = restoreMacOffscreenWindow(frame);
                if (!frame.isVisible()) {
                    trace("window.setVisibleTrue.before", "bringToFrontWithoutFocus");
                    frame.setVisible(true);
                    trace("window.setVisibleTrue.after", "bringToFrontWithoutFocus");
                }
                if (!shouldSkipMacVisibleToFront(macOs, visibleBeforeFront, restoredFromOffscreen)) {
                    frame.toFront();
                } else {
                    trace("window.bringToFront.skipToFront", "bringToFrontWithoutFocus macVisible");
                    return;
                }
                trace("window.bringToFront.after", "bringToFrontWithoutFocus");
            });
        }

        @Override
        public void relayerToFrontWithoutFocus(String source) {
            runOnEdt(() -> {
                if (frame == null || !frame.isDisplayable()) {
                    return;
                }
                String safeSource = StringUtils.defaultIfBlank(source, "relayerToFrontWithoutFocus");
                if ((frame.getExtendedState() & JFrame.ICONIFIED) != 0) {
                    trace("window.setExtendedStateNormal.before", safeSource);
                    frame.setExtendedState(JFrame.NORMAL);
                    trace("window.setExtendedStateNormal.after", safeSource);
                }
                trace("window.relayer.before", safeSource);
                restoreMacOffscreenWindow(frame);
                if (!frame.isVisible()) {
                    trace("window.setVisibleTrue.before", safeSource);
                    frame.setVisible(true);
                    trace("window.setVisibleTrue.after", safeSource);
                }
                // On macOS, a focusable frame that is neither active nor focused is made
                // unfocusable only for the toFront call, so raising it does not take focus. The
                // finally block turns focusability back on even if toFront throws, and only when
                // this code turned it off.
                boolean restoreFocusable = false;
                boolean focusableBefore = frame.getFocusableWindowState();
                try {
                    if (isMacOs() && focusableBefore && !frame.isActive() && !frame.isFocused()) {
                        frame.setFocusableWindowState(false);
                        restoreFocusable = true;
                    }
                    frame.toFront();
                } finally {
                    if (restoreFocusable) {
                        frame.setFocusableWindowState(true);
                    }
                }
                frame.revalidate();
                frame.repaint();
                trace("window.relayer.after", safeSource);
            });
        }

        @Override
        public void refreshVisibleSurface(String source) {
            runOnEdt(() -> {
                // Nothing is refreshed for a frame that is invisible or parked offscreen.
                if (frame == null || !frame.isDisplayable() || !frame.isVisible() || isMacOffscreenHidden(frame)) {
                    return;
                }
                String safeSource = StringUtils.defaultIfBlank(source, "refreshVisibleSurface");
                trace("window.surfaceRefresh.before", safeSource);
                frame.revalidate();
                frame.repaint();
                // On macOS the frame is moved one pixel right and straight back, which issues two
                // location changes but leaves the final position as it was.
                if (isMacOs()) {
                    int x = frame.getX();
                    int y = frame.getY();
                    frame.setLocation(x + 1, y);
                    frame.setLocation(x, y);
                }
                trace("window.surfaceRefresh.after", safeSource);
            });
        }

        @Override
        public void minimizeWindow() {
            runOnEdt(() -> {
                if (frame == null || !frame.isDisplayable()) {
                    return;
                }
                trace("window.iconify.before", "minimizeWindow");
                frame.setState(JFrame.ICONIFIED);
                trace("window.iconify.after", "minimizeWindow");
            });
        }

        @Override
        public void restoreWindow() {
            runOnEdt(() -> {
                if (frame == null || !frame.isDisplayable()) {
                    return;
                }
                trace("window.restore.before", "restoreWindow");
                // NORMAL clears both the iconified and the maximized bits, so a maximized frame
                // comes back at normal size. Unlike focusWindow, this is done unconditionally, and
                // toFront always follows.
                frame.setExtendedState(JFrame.NORMAL);
                restoreMacOffscreenWindow(frame);
                if (!frame.isVisible()) {
                    trace("window.setVisibleTrue.before", "restoreWindow");
                    frame.setVisible(true);
                    trace("window.setVisibleTrue.after", "restoreWindow");
                }
                frame.toFront();
                trace("window.restore.after", "restoreWindow");
            });
        }

        @Override
        public void disposeWindow() {
            runOnEdt(() -> {
                // A frame that is no longer displayable, such as one disposed earlier, is skipped,
                // so a second call does nothing.
                if (frame == null || !frame.isDisplayable()) {
                    return;
                }
                trace("window.dispose.before", "disposeWindow");
                frame.dispose();
                trace("window.dispose.after", "disposeWindow");
            });
        }

        /**
         * Each trace carries this window's id and the frame. The static offscreen helpers below
         * log "unknown" instead, since they receive only the frame.
         */
        private void trace(String phase, String source) {
            JcefWindowLifecycleTrace.trace(WINDOW_TRACE_LOG, phase, windowId, source, frame);
        }

        /**
         * Runs inline when already on the event dispatch thread, so the work is done before the
         * call returns. From any other thread it is queued with invokeLater and the call returns
         * at once, so the frame may not have changed yet. A null action is ignored.
         */
        private void runOnEdt(Runnable action) {
            if (action == null) {
                return;
            }
            if (SwingUtilities.isEventDispatchThread()) {
                action.run();
                return;
            }
            SwingUtilities.invokeLater(action);
        }

        private static boolean isWindows() {
            // Substring match on the lowercased os.name; the empty default means a missing
            // property counts as not Windows.
            return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        }

        private static boolean isMacOs() {
            return ManagedBrowserWindow.isMacOs();
        }
    }

    /**
     * A null frame or root pane counts as not hidden, and only a stored Boolean.TRUE counts as
     * hidden.
     */
    static boolean isMacOffscreenHidden(JFrame frame) {
        return frame != null
                && frame.getRootPane() != null
                && Boolean.TRUE.equals(frame.getRootPane().getClientProperty(MAC_OFFSCREEN_HIDDEN_KEY));
    }

    /**
     * Does nothing and returns false on non-macOS systems or for a null or undisplayable frame,
     * which lets hideWindow fall back to setVisible(false).
     */
    static boolean hideMacWindowOffscreen(JFrame frame) {
        if (!isMacOs() || frame == null || !frame.isDisplayable()) {
            return false;
        }
        JcefWindowLifecycleTrace.trace(WINDOW_TRACE_LOG, "window.macOffscreenHide.before", "unknown", "hideMacWindowOffscreen", frame);
        // Bounds are saved only on the first hide, so a repeated hide does not overwrite them with
        // the offscreen location.
        if (!isMacOffscreenHidden(frame)) {
            frame.getRootPane().putClientProperty(MAC_OFFSCREEN_RESTORE_BOUNDS_KEY, frame.getBounds());
        }
        frame.getRootPane().putClientProperty(MAC_OFFSCREEN_HIDDEN_KEY, Boolean.TRUE);
        frame.setLocation(MAC_OFFSCREEN_HIDDEN_X, MAC_OFFSCREEN_HIDDEN_Y);
        JcefWindowLifecycleTrace.trace(WINDOW_TRACE_LOG, "window.macOffscreenHide.after", "unknown", "hideMacWindowOffscreen", frame);
        return true;
    }

    /**
     * Returns true only when the frame was flagged hidden, and callers pass that on as
     * restoredFromOffscreen. A null frame returns false.
     */
    static boolean restoreMacOffscreenWindow(JFrame frame) {
        if (!isMacOffscreenHidden(frame)) {
            return false;
        }
        JcefWindowLifecycleTrace.trace(WINDOW_TRACE_LOG, "window.macOffscreenRestore.before", "unknown", "restoreMacOffscreenWindow", frame);
        Object bounds = frame.getRootPane().getClientProperty(MAC_OFFSCREEN_RESTORE_BOUNDS_KEY);
        // Both properties are cleared before the frame is moved, and bounds are applied only when
        // a Rectangle was stored.
        frame.getRootPane().putClientProperty(MAC_OFFSCREEN_HIDDEN_KEY, null);
        frame.getRootPane().putClientProperty(MAC_OFFSCREEN_RESTORE_BOUNDS_KEY, null);
        if (bounds instanceof java.awt.Rectangle rectangle) {
            frame.setBounds(rectangle);
        }
        JcefWindowLifecycleTrace.trace(WINDOW_TRACE_LOG, "window.macOffscreenRestore.after", "unknown", "restoreMacOffscreenWindow", frame);
        return true;
    }

    /**
     * Lets a caller change where a parked frame will reappear. The rectangle is copied, so later
     * changes to the caller's object have no effect.
     */
    static void updateMacOffscreenRestoreBounds(JFrame frame, java.awt.Rectangle bounds) {
        if (frame == null || bounds == null || !isMacOffscreenHidden(frame)) {
            return;
        }
        // 仅在屏幕外隐藏状态下更新恢复显示时使用的边界
        frame.getRootPane().putClientProperty(MAC_OFFSCREEN_RESTORE_BOUNDS_KEY, new java.awt.Rectangle(bounds));
    }

    /**
     * For example, macOs=true, visibleBeforeAction=true and restoredFromOffscreen=true gives
     * false, so a frame just brought back from offscreen is still raised.
     */
    static boolean shouldSkipMacVisibleToFront(boolean macOs, boolean visibleBeforeAction, boolean restoredFromOffscreen) {
        // macOS 上已可见且并非从屏幕外恢复的窗口不再额外 toFront
        return macOs && visibleBeforeAction && !restoredFromOffscreen;
    }

    /**
     * The nested class's isMacOs delegates here. The empty default means a missing os.name counts
     * as not macOS.
     */
    private static boolean isMacOs() {
        return System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT)
                .contains("mac");
    }
}
