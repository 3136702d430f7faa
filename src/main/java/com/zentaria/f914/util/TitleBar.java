/*
 * Provides a custom window title bar, loaded from FXML with itself as root and controller. It
 * shows either a macOS-style or a Windows-style button group and drives minimize,
 * maximize/restore, close and drag on the stage that hosts it. Maximize is emulated by sizing the
 * stage to the screen's visual bounds while remembering the earlier bounds, and the state is
 * mirrored into the stage's properties map so the static checks can read it. The stage is found
 * lazily from the scene or bound by attach, which registers full-screen listeners once and, on
 * Windows only, debounced geometry listeners that re-derive the maximized flag from real bounds.
 * Changes made here are bracketed by a transitioning flag so those listeners skip them.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.login.MainWindowCloseHandler;
import com.zentaria.f914.manager.BelieveManager;

import java.io.IOException;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public class TitleBar extends BorderPane {

    /**
     * Keys in Stage.getProperties() that hold the shared state; the static isCustomMaximized and
     * isTransitioning read them back.
     */
    private static final String WINDOW_MAXIMIZED_KEY = "believe.window.maximized";
    private static final String WINDOW_TRANSITIONING_KEY = "believe.window.transitioning";
    /**
     * Slack in pixels when comparing stage geometry with visual bounds; a stage at x=0.8 against
     * minX=0 still counts as aligned, since 0.8 <= 1.5.
     */
    private static final double BOUNDS_TOLERANCE = 1.5;

    @FXML private HBox macControls;
    @FXML private HBox winControls;

    @FXML private Node macCloseButton;
    @FXML private Node macMinimizeButton;
    @FXML private Node macMaximizeButton;
    @FXML private Node winMinimizeButton;
    @FXML private Node winMaximizeButton;
    @FXML private Node winCloseButton;

    @FXML private Region titleDragRegion;
    @FXML private Label titleLabel;
    @FXML private SVGPath winMaximizeIcon;
    @FXML private SVGPath macMaximizeIcon;

    /**
     * Set by attach, or lazily by getStage; stays null until the bar sits in a scene whose window
     * is a Stage.
     */
    private Stage stage;
    /**
     * When set, it replaces all of the mode-based logic in handleClose.
     */
    private Runnable closeAction;
    private final boolean isMac = BelieveConfig.isMac();
    private boolean maximizable = true;
    /**
     * Tracks the emulated maximize or full screen, not Stage.isMaximized; written through
     * setMaximizedState and runWindowTransition.
     */
    private boolean maximized = false;
    /**
     * Press position inside the scene, subtracted from screen coordinates while dragging so the
     * window keeps the same grab point.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * Last non-maximized geometry, used by restoreWindow and by the macOS full-screen exit; a
     * width or height of 0 means none has been captured.
     */
    private double restoreX;
    private double restoreY;
    private double restoreWidth;
    private double restoreHeight;
    private TitleBarMode mode = TitleBarMode.NORMAL;
    /**
     * Guards bindStageListeners so that repeated attach calls do not stack duplicate listeners.
     */
    private boolean stageListenersBound = false;
    private TrayManager trayManager;
    private String cssPath;
    private Node maximizeNode;
    private Node restoreNode;
    /**
     * Restarted by every geometry change on Windows, so syncWindowState runs once, 140 ms after
     * the last change in a burst.
     */
    private final PauseTransition windowsStateDebounce = new PauseTransition(Duration.millis(140));
    /**
     * Path data that updateMaximizeIcon swaps into the icons according to the maximized flag.
     */
    private static final String WIN_ICON_MAXIMIZE = "M5 5h14v14H5V5zm2 2v10h10V7H7z";
    private static final String WIN_ICON_RESTORE = "M14 11V8H24V18H21 M10 14H20V24H10";
    private static final String MAC_ICON_MAXIMIZE = "M5.2 2.5h1.6v2.7h2.7v1.6H6.8v2.7H5.2V6.8H2.5V5.2h2.7z";
    private static final String MAC_ICON_RESTORE = "M2.5 5.2h7v1.6h-7z";


    public TitleBar() {
        // Using this instance as both root and controller fills the @FXML fields, and initialize
        // runs during load().
        LocalizedFxmlLoader loader = new LocalizedFxmlLoader(this.getClass().getResource("/util/TitleBar.fxml"));
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            // A load failure is rethrown unchecked, so construction fails instead of producing an
            // empty bar.
            throw new IllegalStateException("Failed to load /util/TitleBar.fxml", e);
        }

    }

    /**
     * Runs inside loader.load() after injection; the stage is unknown here, so only layout,
     * handlers, icon and theme are set up.
     */
    @FXML
    private void initialize() {
        cssPath = this.getClass().getResource("/util/TitleBar.css").toExternalForm();
        getStylesheets().add(cssPath);

        applyPlatformLayout();

        bindButtons();
        bindDragRegion();

        updateMaximizeIcon();

        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        applyTheme(currentTheme); //init
        ThemeEventBus.addListener(this::applyTheme);

        // Deferred to a later FX pulse, when the bar may already be placed in a scene with a
        // window.
        Platform.runLater(this::autoAttachStage);
    }

    public void setTrayManager(TrayManager trayManager) {
        this.trayManager = trayManager;
    }

    /**
     * Restore bounds are captured only when not maximized, so a maximized geometry never
     * overwrites the remembered size; syncWindowState then reconciles the flag with real geometry.
     */
    public void attach(Stage stage) {
        this.stage = stage;
        if (!maximized) {
            captureRestoreBounds(stage);
        }
        bindStageListeners(stage);
        syncWindowState();
    }

    public void setWindowTitle(String title) {
        if (titleLabel != null) {
            titleLabel.setText(title);
        }
    }

    public void setCloseAction(Runnable closeAction) {
        this.closeAction = closeAction;
    }

    /**
     * When false, the active platform's maximize button is hidden and both handleMaximize and
     * double-click do nothing.
     */
    public void setMaximizable(boolean maximizable) {
        this.maximizable = maximizable;
        updateMaximizeButtons();
    }

    @FXML
    public void handleMinimize() {
        Stage s = getStage();
        if (s != null) {
            s.setIconified(true);
        }
    }

    /**
     * Toggles between emulated maximize and restore; from full screen the first press only leaves
     * full screen, and the full-screen listener then updates the state.
     */
    @FXML
    public void handleMaximize() {
        if (!maximizable) {
            return;
        }
        Stage s = getStage();
        if (s == null) {
            return;
        }

        if (s.isFullScreen()) { 
            s.setFullScreen(false);
            return;
        }

        if (maximized) {
            restoreWindow(s);
        } else {
            maximizeWindow(s);
        }
    }

    /**
     * A custom closeAction wins; otherwise LOGIN ends the process, MAINWINDOW hands off to
     * MainWindowCloseHandler, and NORMAL just closes the stage.
     */
    @FXML
    public void handleClose() {
        if (closeAction != null) {
            closeAction.run();
            return;
        }
        Stage s = getStage();
        if (s == null) {
            return;
        }
        switch (mode) {
            case LOGIN:
                Platform.exit();
                System.exit(0);
                break;
            case MAINWINDOW:
                // The callbacks close managed external browser windows, send the window to the
                // tray (or only hide it when no TrayManager was set), and exit the JVM; the
                // handler decides which of them run.
                handleMainWindowClose(isMac,
                        () -> JcefBrowserLauncher.closeManagedExternalWindowsForNavigation("main_window_titlebar_close"),
                        () -> {
                            if (trayManager != null) {
                                trayManager.minimizeToTray();
                            } else {
                                s.hide();
                            }
                        },
                        () -> System.exit(0)
                );
                break;
            default:
                s.close();
                break;
        }
    }

    /**
     * Package-private and static, so it needs no instance or stage and can be called with any
     * callbacks from the same package.
     */
    static void handleMainWindowClose(boolean isMac, Runnable closeExternalWindows,
                                      Runnable minimizeToTray, Runnable exitApplication) {
        MainWindowCloseHandler.handle(isMac, closeExternalWindows, minimizeToTray, exitApplication);
    }

    /**
     * Both platform sets are wired; the hidden set never receives clicks.
     */
    private void bindButtons() {
        // macOS buttons
        bindClick(macCloseButton, this::handleClose);
        bindClick(macMinimizeButton, this::handleMinimize);
        bindClick(macMaximizeButton, this::handleMaximize);

        // Windows buttons
        bindClick(winCloseButton, this::handleClose);
        bindClick(winMinimizeButton, this::handleMinimize);
        bindClick(winMaximizeButton, this::handleMaximize);

        updateMaximizeButtons();
    }

    private void bindDragRegion() {
        if (titleDragRegion == null) {
            return;
        }
        titleDragRegion.setOnMousePressed(event -> onMousePressed(event));
        titleDragRegion.setOnMouseDragged(event -> onMouseDragged(event));
        titleDragRegion.setOnMouseClicked(event -> onMouseClicked(event));
    }

    /**
     * Only the primary button starts a drag; the scene offset is stored and, when not maximized,
     * the current geometry is saved as restore bounds.
     */
    private void onMousePressed(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        Stage s = getStage();
        if (s == null) {
            return;
        }
        dragOffsetX = event.getSceneX();
        dragOffsetY = event.getSceneY();

        if (!maximized) {
            captureRestoreBounds(s);
        }
    }

    private void onMouseDragged(MouseEvent event) {
        if (!event.isPrimaryButtonDown()) {
            return;
        }

        Stage s = getStage();
        if (s == null) {
            return;
        }

        // Dragging a maximized window restores it first and re-anchors the grab point in
        // proportion. Pressing at sceneX 960 on a 1920-wide stage gives a ratio of 0.5, and with
        // restoreWidth 1000 dragOffsetX becomes 500. The ratio is held to 0.1..0.9 and the
        // vertical offset to 8..24 px.
        if (maximized && maximizable) {
            double ratio = s.getWidth() <= 0 ? 0.5 : event.getSceneX() / s.getWidth();
            ratio = clamp(ratio, 0.1, 0.9);
            double targetWidth = restoreWidth > 0 ? restoreWidth : s.getWidth();

            restoreWindow(s);

            dragOffsetX = targetWidth * ratio;
            dragOffsetY = Math.min(24, Math.max(8, event.getSceneY()));
        }

        // Screen position minus the grab offset keeps the same point of the window under the
        // cursor.
        s.setX(event.getScreenX() - dragOffsetX);
        s.setY(event.getScreenY() - dragOffsetY);
    }

    /**
     * A primary double-click on the drag region toggles maximize, like the button.
     */
    private void onMouseClicked(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && maximizable) {
            handleMaximize();
        }
    }

    /**
     * Saves the current bounds first, then fills the visual bounds of the screen the stage is on.
     */
    private void maximizeWindow(Stage s) {
        captureRestoreBounds(s);
        Rectangle2D bounds = getVisualBounds(s);
        runWindowTransition(s, true, () -> {
            s.setX(bounds.getMinX());
            s.setY(bounds.getMinY());
            s.setWidth(bounds.getWidth());
            s.setHeight(bounds.getHeight());
        });
    }

    private void restoreWindow(Stage s) {
        // The saved geometry is fitted to the current screen. Size is at least the sizing-policy
        // minimum and at most the visual bounds, and the position keeps the whole window inside.
        // With restoreWidth 600 and minWidth 800 on a 1920-wide screen, the width becomes 800, and
        // a restoreX of 1500 clamps to 1920-800=1120.
        if (restoreWidth > 0 && restoreHeight > 0) {
            Rectangle2D bounds = getVisualBounds(s);
            WindowSizingPolicy.WindowMetrics metrics = WindowSizingPolicy.forScreen(getScreenForStage(s));
            double finalWidth = Math.min(Math.max(restoreWidth, metrics.minWidth()), bounds.getWidth());
            double finalHeight = Math.min(Math.max(restoreHeight, metrics.minHeight()), bounds.getHeight());
            double finalX = clamp(restoreX, bounds.getMinX(), bounds.getMaxX() - finalWidth);
            double finalY = clamp(restoreY, bounds.getMinY(), bounds.getMaxY() - finalHeight);
            runWindowTransition(s, false, () -> {
                s.setX(finalX);
                s.setY(finalY);
                s.setWidth(finalWidth);
                s.setHeight(finalHeight);
            });
            return;
        }
        // With no captured size there is nothing to restore to, so only the flag and icon are
        // reset.
        setMaximizedState(s, false);
        updateMaximizeIcon();
    }

    private void updateMaximizeIcon() {
        if (winMaximizeIcon != null) {
            winMaximizeIcon.setContent(maximized ? WIN_ICON_RESTORE : WIN_ICON_MAXIMIZE);
        }
        if (macMaximizeIcon != null) {
            macMaximizeIcon.setContent(maximized ? MAC_ICON_RESTORE : MAC_ICON_MAXIMIZE);
        }
    }

    private void captureRestoreBounds(Stage s) {
        restoreX = s.getX();
        restoreY = s.getY();
        restoreWidth = s.getWidth();
        restoreHeight = s.getHeight();
    }

    private Rectangle2D getVisualBounds(Stage s) {
        return getScreenForStage(s).getVisualBounds();
    }

    /**
     * Picks the first screen the stage overlaps, with the primary screen as fallback; a width and
     * height of at least 1 keep the query valid before the stage has a size.
     */
    private javafx.stage.Screen getScreenForStage(Stage s) {
        List<javafx.stage.Screen> screens = javafx.stage.Screen.getScreensForRectangle(
                s.getX(), s.getY(), Math.max(1, s.getWidth()), Math.max(1, s.getHeight()));
        return screens.isEmpty() ? javafx.stage.Screen.getPrimary() : screens.get(0);
    }

    private void bindStageListeners(Stage s) {
        if (s == null || stageListenersBound) {
            return;
        }
        // Entering full screen saves restore bounds if the window was still normal; the flag
        // becomes true in full screen or when the geometry already matches the visual bounds.
        s.fullScreenProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal && !maximized && s.getWidth() > 0 && s.getHeight() > 0) {
                captureRestoreBounds(s);
            }
            maximized = newVal || isStageAtVisualBounds(s);
            setMaximizedState(s, maximized);
            updateMaximizeIcon();
            queueWindowStateSync();

            // On macOS the geometry is then set explicitly on the next pulse: to the full screen
            // bounds on entry, and to the saved bounds on exit.
            if (BelieveConfig.isMac()) {
                Platform.runLater(() -> {
                    if (newVal) {
                        Rectangle2D bounds = getScreenForStage(s).getBounds();
                        s.setX(bounds.getMinX());
                        s.setY(bounds.getMinY());
                        s.setWidth(bounds.getWidth());
                        s.setHeight(bounds.getHeight());
                    } else if (restoreWidth > 0 && restoreHeight > 0) {
                        runWindowTransition(s, false, () -> {
                            s.setX(restoreX);
                            s.setY(restoreY);
                            s.setWidth(restoreWidth);
                            s.setHeight(restoreHeight);
                        });
                    }
                });
            }
        });

        // Only Windows gets geometry listeners; on other platforms the full-screen listener is all
        // that is bound.
        if (!BelieveConfig.isWindows()) {
            stageListenersBound = true;
            return;
        }
        // Each move, resize or de-iconify restarts the debounce, so changes not started by this
        // class still reach the flag and the restore bounds.
        windowsStateDebounce.setOnFinished(event -> syncWindowState());

        s.xProperty().addListener((obs, oldVal, newVal) -> queueWindowStateSync());
        s.yProperty().addListener((obs, oldVal, newVal) -> queueWindowStateSync());
        s.widthProperty().addListener((obs, oldVal, newVal) -> queueWindowStateSync());
        s.heightProperty().addListener((obs, oldVal, newVal) -> queueWindowStateSync());
        s.iconifiedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) {
                queueWindowStateSync();
            }
        });
        stageListenersBound = true;
    }

    /**
     * Skipped off Windows, before a stage is known, and while runWindowTransition applies its own
     * changes.
     */
    private void queueWindowStateSync() {
        if (!BelieveConfig.isWindows() || stage == null || isTransitioning(stage)) {
            return;
        }
        windowsStateDebounce.playFromStart();
    }

    /**
     * Off Windows only the icon is refreshed; on Windows the flag is recomputed from real geometry
     * and, when not maximized, the current geometry becomes the new restore bounds.
     */
    public void syncWindowState() {
        Stage s = getStage();
        if (s == null) {
            return;
        }

        if (!BelieveConfig.isWindows()) {
            updateMaximizeIcon();
            return;
        }

        boolean actualMaximized = s.isFullScreen() || isStageAtVisualBounds(s);
        maximized = actualMaximized;
        setMaximizedState(s, actualMaximized);
        if (!actualMaximized && s.getWidth() > 0 && s.getHeight() > 0 && !s.isFullScreen()) {
            captureRestoreBounds(s);
        }
        updateMaximizeIcon();
    }

    /**
     * Marks the stage as transitioning, applies the geometry and sets the flag. The mark is
     * cleared on the next pulse before one sync is queued, so listener events fired during the
     * mutation are ignored.
     */
    private void runWindowTransition(Stage s, boolean targetMaximized, Runnable mutation) {
        if (s == null) {
            return;
        }
        setTransitioning(s, true);
        mutation.run();
        maximized = targetMaximized;
        setMaximizedState(s, targetMaximized);
        updateMaximizeIcon();
        Platform.runLater(() -> {
            setTransitioning(s, false);
            queueWindowStateSync();
        });
    }

    private boolean isStageAtVisualBounds(Stage s) {
        Rectangle2D bounds = getVisualBounds(s);
        return almostEqual(s.getX(), bounds.getMinX())
                && almostEqual(s.getY(), bounds.getMinY())
                && almostEqual(s.getWidth(), bounds.getWidth())
                && almostEqual(s.getHeight(), bounds.getHeight());
    }

    private boolean almostEqual(double a, double b) {
        return Math.abs(a - b) <= BOUNDS_TOLERANCE;
    }

    /**
     * Keeps the stage property and the field in step.
     */
    private void setMaximizedState(Stage s, boolean value) {
        if (s != null) {
            s.getProperties().put(WINDOW_MAXIMIZED_KEY, value);
        }
        this.maximized = value;
    }

    private void setTransitioning(Stage s, boolean value) {
        if (s != null) {
            s.getProperties().put(WINDOW_TRANSITIONING_KEY, value);
        }
    }

    /**
     * Static, so code that holds only a Stage can query it; a missing or non-Boolean value reads
     * as false.
     */
    public static boolean isCustomMaximized(Stage stage) {
        if (stage == null) {
            return false;
        }
        Object value = stage.getProperties().get(WINDOW_MAXIMIZED_KEY);
        return value instanceof Boolean && (Boolean) value;
    }

    public static boolean isTransitioning(Stage stage) {
        if (stage == null) {
            return false;
        }
        Object value = stage.getProperties().get(WINDOW_TRANSITIONING_KEY);
        return value instanceof Boolean && (Boolean) value;
    }

    private void applyPlatformLayout() {
        setShown(macControls, isMac);
        setShown(winControls, !isMac);
    }

    /**
     * Shows only the active platform's maximize button, and only while maximizable.
     */
    private void updateMaximizeButtons() {
        setShown(macMaximizeButton, isMac && maximizable);
        setShown(winMaximizeButton, !isMac && maximizable);
    }

    /**
     * Only primary clicks act; a node absent from the FXML is skipped.
     */
    private void bindClick(Node node, Runnable action) {
        if (node == null) {
            return;
        }
        node.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                action.run();
            }
        });
    }

    /**
     * Does nothing if attach was already called.
     */
    private void autoAttachStage() {
        if (stage != null) {
            return;
        }
        Window window = getScene() == null ? null : getScene().getWindow();
        if (window instanceof Stage) {
            attach((Stage) window);
        }
    }

    /**
     * Caches the window without binding listeners or capturing bounds, unlike attach.
     */
    private Stage getStage() {
        if (stage != null) {
            return stage;
        }
        Window window = getScene() == null ? null : getScene().getWindow();
        if (window instanceof Stage) {
            stage = (Stage) window;
        }
        return stage;
    }

    /**
     * Managed is toggled along with visibility so hidden nodes take no layout space.
     */
    private void setShown(Node node, boolean shown) {
        if (node != null) {
            node.setVisible(shown);
            node.setManaged(shown);
        }
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Null falls back to NORMAL.
     */
    public void setMode(TitleBarMode mode) {
        this.mode = mode == null ? TitleBarMode.NORMAL : mode;
        refreshControls();
    }

    /**
     * LOGIN mode hides the maximize buttons on both platforms; close and minimize stay shown for
     * the active platform.
     */
    private void refreshControls() {
        boolean loginMode = mode == TitleBarMode.LOGIN;

        // Ensure the proper container for the platform is visible
        setShown(macControls, isMac);
        setShown(winControls, !isMac);

        setShown(macCloseButton, isMac);
        setShown(macMinimizeButton, isMac);
        setShown(macMaximizeButton, isMac && !loginMode && maximizable);

        setShown(winMinimizeButton, !isMac);
        setShown(winMaximizeButton, !isMac && !loginMode && maximizable);
        setShown(winCloseButton, !isMac);
    }

    public enum TitleBarMode {
        LOGIN, NORMAL, MAINWINDOW
    }

    /**
     * Runs at once on the FX thread, or is posted to it from any other thread. The dark-mode class
     * is removed first, so repeated calls never add it twice.
     */
    public void applyTheme(String newTheme) {
        Runnable task = () -> {
            getStyleClass().remove("dark-mode");
            if ("dark".equalsIgnoreCase(newTheme)) {
                getStyleClass().add("dark-mode");
            }
            updateMaximizeIcon();
            applyCss();
            layout();
            // Re-applying CSS and layout on the scene root lets the whole window pick up the
            // changed class at once.
            if (getScene() != null && getScene().getRoot() != null) {
                getScene().getRoot().applyCss();
                getScene().getRoot().layout();
            }
        };

        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }
}
