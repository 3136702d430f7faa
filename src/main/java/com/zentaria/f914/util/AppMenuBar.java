/*
 * Builds the application's menu bar, keeps it in step with the root layout and, on Windows, keeps
 * the main window inside the screen work area. install and refresh each build a fresh MenuBar from
 * the menu builders and style it for the platform. They place it in a marked VBox at the top of
 * the BorderPane, under the existing top node; refresh reuses that VBox and swaps only the
 * MenuBar. Menu actions find the stage lazily through the root pane's scene, and several defer
 * their work with Platform.runLater. On Windows, a shared counter tracks open menus, and one set
 * of listeners per stage re-clamps the window bounds after each move or resize.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-level MenuBar manager.
 * <p>
 * Builds and installs a MenuBar below the existing top node (TitleBar).
 * Five menus: File, Function, View, Window, Help.
 * <ul>
 *   <li>macOS: top-level menus via {@link MenuBar#setUseSystemMenuBar(boolean)}</li>
 *   <li>Windows: in-Scene MenuBar placed inside the top wrapper</li>
 * </ul>
 * Strings are sourced from I18nUtil using sysmenu.* prefixed keys.
 */
public class AppMenuBar {

    private static final Logger logger = LoggerFactory.getLogger(AppMenuBar.class);

    /** Wrapper node key; set to TRUE on the VBox wrapper so refresh can recognise and reuse it. */
    private static final String WRAPPER_MARKER_KEY = "believe.appMenuBar.wrapper";
    /**
     * Stage property key marking that the bounds listeners are already attached, so repeated
     * install or refresh calls do not attach them twice to the same stage.
     */
    private static final String WINDOWS_BOUNDS_GUARD_KEY = "believe.appMenuBar.windows.boundsGuardInstalled";
    private static final String TOP_WRAPPER_STYLE_CLASS = "app-top-wrapper";
    private static final String MENU_BAR_STYLE_CLASS = "app-menu-bar";
    private static final String MENU_BAR_MAC_STYLE_CLASS = "app-menu-bar-mac";
    private static final String MENU_BAR_WINDOW_STYLE_CLASS = "app-menu-bar-window";
    /**
     * Differences in size or position of half a pixel or less are ignored; setting the stage
     * anyway would fire the bounds listeners and schedule another constrain pass with no visible
     * change.
     */
    private static final double STAGE_ADJUST_EPSILON = 0.5;

    /**
     * Number of app menus currently open, shared by every menu built on Windows; it rises when a
     * menu's deferred showing task runs and falls on its hidden event, never below zero.
     */
    private static final AtomicInteger ACTIVE_MENU_COUNT = new AtomicInteger(0);

    /**
     * Install the application MenuBar into the given BorderPane.
     * Wraps the existing top node in a VBox so MenuBar sits below TitleBar.
     *
     * @param rootPane the application root BorderPane
     */
    public static void install(BorderPane rootPane) {
        // A null root is logged and ignored rather than thrown, so callers need no guard of their
        // own.
        if (rootPane == null) {
            logger.warn("[BelieveTrace][AppMenuBar][install] rootPane is null, skipping");
            return;
        }

        try {
            MenuBar menuBar = buildMenuBar(rootPane);
            boolean isMac = BelieveConfig.isMac();
            // On macOS the menus move to the system menu bar; the MenuBar node is still added to
            // the wrapper below, and on Windows it stays visible in the scene.
            menuBar.setUseSystemMenuBar(isMac);
            configureMenuBar(menuBar, isMac);

            // May be null if the root has no top yet; populateTopWrapper then adds only the
            // MenuBar.
            Node existingTop = rootPane.getTop();

            VBox topWrapper = new VBox();
            configureTopWrapper(topWrapper);
            populateTopWrapper(topWrapper, existingTop, menuBar, isMac);
            topWrapper.setFillWidth(true);
            // pickOnBounds=false: VBox does not consume mouse events in its own
            // bounds; child nodes (TitleBar buttons) remain fully interactive.
            topWrapper.setPickOnBounds(false);
            // The marker lets refresh tell this wrapper apart from any other VBox at the top, and
            // reuse it instead of nesting a second wrapper.
            topWrapper.getProperties().put(WRAPPER_MARKER_KEY, Boolean.TRUE);

            rootPane.setTop(topWrapper);
            // Called on every install; it attaches listeners at most once per stage, or waits for
            // a scene if no stage is reachable yet.
            installWindowsBoundsGuard(rootPane);
            // Deferred so the scene and window are attached by the time it runs; a null stage
            // simply makes it return. The initial-size policy is on, so a first window larger than
            // the work area shrinks to the policy size.
            Platform.runLater(() -> constrainStageToVisualBounds(getStage(rootPane), true));

            logger.info("[BelieveTrace][AppMenuBar][install] MenuBar installed, isMac={}", isMac);

        } catch (Exception e) {
            // Any failure is logged and swallowed, so the window opens without the menu bar
            // instead of aborting; steps done before the failure stay in place.
            logger.error("[BelieveTrace][AppMenuBar][install] Failed to install MenuBar", e);
        }
    }

    /**
     * Rebuild the menus, e.g. after a language switch.
     * <p>
     * This swaps only the app-owned MenuBar inside the wrapper and does not reinstall
     * the TitleBar.
     *
     * @param rootPane the application root BorderPane
     */
    public static void refresh(BorderPane rootPane) {
        if (rootPane == null) {
            logger.warn("[BelieveTrace][AppMenuBar][refresh] rootPane is null, skipping");
            return;
        }

        try {
            // A brand-new MenuBar is built each time, so every label is re-read through i18n and
            // the font stack is recomputed for the current language.
            MenuBar menuBar = buildMenuBar(rootPane);
            boolean isMac = BelieveConfig.isMac();
            menuBar.setUseSystemMenuBar(isMac);
            configureMenuBar(menuBar, isMac);

            Node currentTop = rootPane.getTop();
            // Reuse path: the top is the wrapper installed earlier, recognised by its marker.
            if (currentTop instanceof VBox vboxTop
                    && Boolean.TRUE.equals(vboxTop.getProperties().get(WRAPPER_MARKER_KEY))) {
                configureTopWrapper(vboxTop);
                // Only the old MenuBar is dropped; the title bar node and any other children keep
                // their place, and passing null as the existing top below adds no second copy of
                // it.
                vboxTop.getChildren().removeIf(node -> node instanceof MenuBar);
                populateTopWrapper(vboxTop, null, menuBar, isMac);
                vboxTop.setFillWidth(true);
            } else {
                // No marked wrapper sits at the top, for example because install failed or the top
                // was replaced, so a new wrapper is built around whatever is there.
                VBox topWrapper = new VBox();
                configureTopWrapper(topWrapper);
                // With no top node, an empty Region takes the first slot so the MenuBar still
                // comes second.
                Node titleBarNode = currentTop != null ? currentTop : new Region();
                populateTopWrapper(topWrapper, titleBarNode, menuBar, isMac);
                topWrapper.setFillWidth(true);
                topWrapper.getProperties().put(WRAPPER_MARKER_KEY, Boolean.TRUE);
                rootPane.setTop(topWrapper);
            }
            // Called again on each refresh; the stage marker keeps listeners from stacking.
            installWindowsBoundsGuard(rootPane);
            Platform.runLater(() -> constrainStageToVisualBounds(getStage(rootPane), true));

            logger.info("[BelieveTrace][AppMenuBar][refresh] MenuBar refreshed, isMac={}", isMac);

        } catch (Exception e) {
            logger.error("[BelieveTrace][AppMenuBar][refresh] Failed to refresh MenuBar", e);
        }
    }

    // ================================================================
    // MenuBar builder
    // ================================================================

    private static MenuBar buildMenuBar(BorderPane rootPane) {
        MenuBar menuBar = new MenuBar();
        Menu fileMenu = buildFileMenu(rootPane);
        Menu functionMenu = buildFunctionMenu(rootPane);
        Menu viewMenu = buildViewMenu(rootPane);
        Menu windowMenu = buildWindowMenu(rootPane);
        Menu helpMenu = buildHelpMenu(rootPane);
        // Recovery handlers are attached after each builder returns and use addEventHandler, so
        // they add to any showing handler a builder set itself, such as the View menu's label
        // update, rather than replace it.
        installMenuForegroundRecovery(fileMenu, "file_menu_hidden");
        installMenuForegroundRecovery(functionMenu, "function_menu_hidden");
        installMenuForegroundRecovery(viewMenu, "view_menu_hidden");
        installMenuForegroundRecovery(windowMenu, "window_menu_hidden");
        installMenuForegroundRecovery(helpMenu, "help_menu_hidden");

        // Menus appear in the bar in this order.
        menuBar.getMenus().addAll(
                fileMenu,
                functionMenu,
                viewMenu,
                windowMenu,
                helpMenu
        );

        applyFontStyle(menuBar);

        return menuBar;
    }

    private static void configureTopWrapper(VBox topWrapper) {
        if (topWrapper == null) {
            return;
        }
        // The class is added only if absent, so running this again on a reused wrapper during
        // refresh leaves a single copy.
        if (!topWrapper.getStyleClass().contains(TOP_WRAPPER_STYLE_CLASS)) {
            topWrapper.getStyleClass().add(TOP_WRAPPER_STYLE_CLASS);
        }
    }

    private static void populateTopWrapper(VBox topWrapper, Node existingTop, MenuBar menuBar, boolean isMac) {
        if (topWrapper == null) {
            return;
        }
        // The contains check keeps a node already in the wrapper from being added twice.
        if (existingTop != null && !topWrapper.getChildren().contains(existingTop)) {
            topWrapper.getChildren().add(existingTop);
        }
        if (menuBar == null) {
            return;
        }
        if (isMac) {
            topWrapper.getChildren().add(menuBar);
        } else {
            topWrapper.getChildren().add(menuBar);
        }
    }

    private static void configureMenuBar(MenuBar menuBar, boolean isMac) {
        if (menuBar == null) {
            return;
        }
        if (!menuBar.getStyleClass().contains(MENU_BAR_STYLE_CLASS)) {
            menuBar.getStyleClass().add(MENU_BAR_STYLE_CLASS);
        }
        // Removing the other platform's class first means the bar never carries both; on Windows
        // it ends with app-menu-bar and app-menu-bar-window only.
        menuBar.getStyleClass().remove(isMac ? MENU_BAR_WINDOW_STYLE_CLASS : MENU_BAR_MAC_STYLE_CLASS);
        String platformStyleClass = isMac ? MENU_BAR_MAC_STYLE_CLASS : MENU_BAR_WINDOW_STYLE_CLASS;
        if (!menuBar.getStyleClass().contains(platformStyleClass)) {
            menuBar.getStyleClass().add(platformStyleClass);
        }
    }

    /**
     * Return whether any app menu is currently open (tracked on Windows only).
     *
     * @return true while any menu is open
     */
    public static boolean isMenuInteractionActive() {
        // True while the counter is above zero; opening File makes it 1, and once that menu hides
        // it returns to 0.
        return ACTIVE_MENU_COUNT.get() > 0;
    }

    /**
     * Windows 下 JFX 弹窗可能被 JCEF 原生视图压住。
     * 菜单展开时先关闭受管的 JCEF 内容，保证菜单在最上层。
     */
    private static void installMenuForegroundRecovery(Menu menu, String source) {
        // The source tag gets _showing appended to form the reason passed to the browser-closing
        // call, e.g. file_menu_hidden_showing.
        if (menu == null || !BelieveConfig.isWindows()) {
            return;
        }
        // addEventHandler keeps any handler set through setOnShowing, such as the View menu's. The
        // increment and the browser close run in a later FX pulse, after the showing event has
        // been dispatched.
        menu.addEventHandler(Menu.ON_SHOWING, event -> Platform.runLater(() -> {
            ACTIVE_MENU_COUNT.incrementAndGet();
            closeManagedBrowserForNativeNavigation(source + "_showing");
        }));
        // setOnHidden replaces any earlier hidden handler on the menu; the decrement clamps at
        // zero, so an extra hidden event cannot drive the count negative.
        menu.setOnHidden(event -> ACTIVE_MENU_COUNT.updateAndGet(current -> Math.max(0, current - 1)));
    }

    private static void closeManagedBrowserForNativeNavigation(String reason) {
        // With no controller instance, managed external windows are closed through the launcher
        // directly; otherwise the controller closes its own browser content.
        MainWindowsController controller = MainWindowsController.getInstance();
        if (controller == null) {
            JcefBrowserLauncher.closeManagedExternalWindowsForNavigation(reason);
            return;
        }
        controller.closeBrowserContentForNativeNavigation(reason);
    }

    /**
     * 菜单动作统一延后到下一轮 FX 事件执行。
     */
    private static void runMenuAction(String reason, boolean closesManagedBrowser, Runnable action) {
        // Deferral lets the menu's action event finish first. Managed browser content is then
        // closed before the action runs, so a view switch does not happen underneath native
        // browser content.
        Platform.runLater(() -> {
            if (closesManagedBrowser) {
                closeManagedBrowserForNativeNavigation(reason);
            }
            // A null action is allowed; only the browser close then takes place.
            if (action != null) {
                action.run();
            }
        });
    }

    private static void applyFontStyle(MenuBar menuBar) {
        try {
            // The font stack follows the session's current API language and is set as an inline
            // style, which in JavaFX takes precedence over stylesheet font families for this bar.
            String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            menuBar.setStyle("-fx-font-family: " + fontStack + ";");
        } catch (Exception e) {
            // Any failure, such as a missing session manager, leaves the bar with its stylesheet
            // font.
            logger.warn("[AppMenuBar] applyFontStyle failed, using default", e);
        }
    }

    private static void installWindowsBoundsGuard(BorderPane rootPane) {
        if (!BelieveConfig.isWindows()) {
            return;
        }
        // Before the root is in a shown window, getStage is null; the guard then waits for a scene
        // to be set and retries in a later pulse.
        Stage stage = getStage(rootPane);
        if (stage == null) {
            rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (newScene != null) {
                    Platform.runLater(() -> installWindowsBoundsGuard(rootPane));
                }
            });
            return;
        }
        // One set of listeners per stage, keyed in the stage's own properties so the marker
        // outlives replaced wrappers and menu bars.
        if (Boolean.TRUE.equals(stage.getProperties().get(WINDOWS_BOUNDS_GUARD_KEY))) {
            return;
        }
        stage.getProperties().put(WINDOWS_BOUNDS_GUARD_KEY, Boolean.TRUE);

        // Each move or resize reruns the constrain pass without the initial-size policy, so a
        // window dragged or stretched past the work area is clipped to it rather than reset to the
        // default size.
        ChangeListener<Number> boundsListener = (obs, oldVal, newVal) ->
                Platform.runLater(() -> constrainStageToVisualBounds(stage, false));
        stage.xProperty().addListener(boundsListener);
        stage.yProperty().addListener(boundsListener);
        stage.widthProperty().addListener(boundsListener);
        stage.heightProperty().addListener(boundsListener);
        // Each time the stage becomes visible, an oversized window is brought back to the policy's
        // initial size.
        stage.showingProperty().addListener((obs, wasShowing, isShowing) -> {
            if (isShowing) {
                Platform.runLater(() -> constrainStageToVisualBounds(stage, true));
            }
        });
    }

    /**
     * Keep Windows首屏 and resized windows inside the current screen work area.
     */
    private static void constrainStageToVisualBounds(Stage stage, boolean applyInitPolicyWhenOversized) {
        // Full-screen windows are left alone, as are stages the title bar reports as maximized or
        // mid-transition, so this pass does not fight those states.
        if (stage == null || !BelieveConfig.isWindows() || stage.isFullScreen()) {
            return;
        }
        if (TitleBar.isCustomMaximized(stage) || TitleBar.isTransitioning(stage)) {
            return;
        }

        // The work area used is that of the monitor containing the window's centre.
        Screen screen = getScreenForStage(stage);
        Rectangle2D bounds = screen.getVisualBounds();
        WindowSizingPolicy.WindowMetrics metrics = WindowSizingPolicy.forScreen(screen);

        // A width or height of zero or less, as before the first layout, falls back to the
        // policy's initial size.
        double targetWidth = stage.getWidth() > 0 ? stage.getWidth() : metrics.initialWidth();
        double targetHeight = stage.getHeight() > 0 ? stage.getHeight() : metrics.initialHeight();
        // Example with a 1920x1040 work area and, say, a 1280x800 initial size: a 2000x900 stage
        // on first show becomes 1280x800, while the same stage after a resize only has its width
        // clipped, giving 1920x900.
        if (applyInitPolicyWhenOversized
                && (targetWidth > bounds.getWidth() || targetHeight > bounds.getHeight())) {
            targetWidth = Math.min(metrics.initialWidth(), bounds.getWidth());
            targetHeight = Math.min(metrics.initialHeight(), bounds.getHeight());
        } else {
            targetWidth = Math.min(targetWidth, bounds.getWidth());
            targetHeight = Math.min(targetHeight, bounds.getHeight());
        }

        // The policy minimum is itself capped by the work area, so on a screen smaller than that
        // minimum the window fills the work area instead of overflowing it.
        double minWidth = Math.min(metrics.minWidth(), bounds.getWidth());
        double minHeight = Math.min(metrics.minHeight(), bounds.getHeight());
        targetWidth = Math.max(targetWidth, minWidth);
        targetHeight = Math.max(targetHeight, minHeight);

        // Valid positions keep the whole window inside the work area: x runs from minX to maxX
        // minus the width. Continuing the example, x=1000 with width 1280 gives maxX 640, so x
        // becomes 640.
        double minX = bounds.getMinX();
        double maxX = bounds.getMaxX() - targetWidth;
        double minY = bounds.getMinY();
        double maxY = bounds.getMaxY() - targetHeight;
        double targetX = clamp(stage.getX(), minX, maxX);
        double targetY = clamp(stage.getY(), minY, maxY);

        // Size is set before position because the position was computed for the final size. Each
        // real change fires the bounds listener and schedules another pass; the epsilon checks
        // stop that pass from setting values that already match.
        if (Math.abs(stage.getWidth() - targetWidth) > STAGE_ADJUST_EPSILON) {
            stage.setWidth(targetWidth);
        }
        if (Math.abs(stage.getHeight() - targetHeight) > STAGE_ADJUST_EPSILON) {
            stage.setHeight(targetHeight);
        }
        if (Math.abs(stage.getX() - targetX) > STAGE_ADJUST_EPSILON) {
            stage.setX(targetX);
        }
        if (Math.abs(stage.getY() - targetY) > STAGE_ADJUST_EPSILON) {
            stage.setY(targetY);
        }

    }

    private static Screen getScreenForStage(Stage stage) {
        if (stage == null) {
            return Screen.getPrimary();
        }

        // Size is floored at 1, so an unsized stage is located by its top-left corner plus half a
        // pixel.
        double width = stage.getWidth() > 1 ? stage.getWidth() : 1;
        double height = stage.getHeight() > 1 ? stage.getHeight() : 1;
        double centerX = stage.getX() + width / 2.0;
        double centerY = stage.getY() + height / 2.0;

        // The first screen whose visual bounds contain the centre wins; a centre outside every
        // work area, e.g. over a taskbar or off-screen, falls back to the primary screen.
        for (Screen screen : Screen.getScreens()) {
            Rectangle2D bounds = screen.getVisualBounds();
            if (bounds.contains(centerX, centerY)) {
                return screen;
            }
        }

        return Screen.getPrimary();
    }

    private static double clamp(double value, double min, double max) {
        // When the range is empty, min wins and pins the window to the left or top edge; clamp(5,
        // 10, 3) returns 10, and clamp(700, 0, 640) returns 640.
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    // ================================================================
    // Menu builders
    // ================================================================

    private static Menu buildFileMenu(BorderPane rootPane) {
        Menu menu = new Menu(i18n("sysmenu.file"));

        MenuItem newMessage = new MenuItem(i18n("sysmenu.file.new_message"));
        // SHORTCUT_DOWN is Command on macOS and Ctrl elsewhere, so this is Cmd+N or Ctrl+N.
        newMessage.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN));
        // Deferred through runMenuAction, with managed browser content closed before switching to
        // messages.
        newMessage.setOnAction(e -> runMenuAction("app_menu_bar_new_message", true,
                MainWindowsController::switchToMessages));

        MenuItem closeWindow = new MenuItem(i18n("sysmenu.file.close_window"));
        closeWindow.setAccelerator(new KeyCodeCombination(KeyCode.W, KeyCombination.SHORTCUT_DOWN));
        // Unlike the deferred items, this closes the browser synchronously inside the handler. The
        // window then goes to the tray if a tray manager exists; otherwise it is hidden.
        closeWindow.setOnAction(e -> {
            closeManagedBrowserForNativeNavigation("sysmenu_file_close_window");
            TrayManager trayManager = BelieveManager.getSessionManager().getTrayManager();
            if (trayManager != null) {
                trayManager.minimizeToTray();
            } else {
                Stage stage = getStage(rootPane);
                if (stage != null) {
                    stage.hide();
                }
            }
        });

        menu.getItems().addAll(
                newMessage,
                new SeparatorMenuItem(),
                closeWindow
        );

        return menu;
    }

    private static Menu buildFunctionMenu(BorderPane rootPane) {
        Menu menu = new Menu(i18n("sysmenu.function"));

        MenuItem refreshData = new MenuItem(i18n("sysmenu.function.refresh_data"));
        // Cmd/Ctrl+Shift+R; unlike New Message, this action leaves managed browser content open.
        refreshData.setAccelerator(new KeyCodeCombination(KeyCode.R,
                KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN));
        refreshData.setOnAction(e -> runMenuAction("app_menu_bar_refresh_client_modules", false,
                MainWindowsController::refreshClientModulesFromMenu));

        menu.getItems().addAll(
                refreshData
        );

        return menu;
    }

    private static Menu buildEditMenu(BorderPane rootPane) {
        Menu menu = new Menu(i18n("sysmenu.edit"));

        MenuItem undo = new MenuItem(i18n("sysmenu.edit.undo"));
        undo.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN));
        // Each edit item acts only on the focused text control; with focus anywhere else its
        // shortcut does nothing.
        undo.setOnAction(e -> dispatchToFocused(rootPane, TextInputControl::undo));

        MenuItem redo = new MenuItem(i18n("sysmenu.edit.redo"));
        redo.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN));
        redo.setOnAction(e -> dispatchToFocused(rootPane, TextInputControl::redo));

        MenuItem cut = new MenuItem(i18n("sysmenu.edit.cut"));
        cut.setAccelerator(new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN));
        cut.setOnAction(e -> dispatchToFocused(rootPane, TextInputControl::cut));

        MenuItem copy = new MenuItem(i18n("sysmenu.edit.copy"));
        copy.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN));
        copy.setOnAction(e -> dispatchToFocused(rootPane, TextInputControl::copy));

        MenuItem paste = new MenuItem(i18n("sysmenu.edit.paste"));
        paste.setOnAction(e -> dispatchToFocused(rootPane, TextInputControl::paste));

        MenuItem selectAll = new MenuItem(i18n("sysmenu.edit.select_all"));
        selectAll.setAccelerator(new KeyCodeCombination(KeyCode.A, KeyCombination.SHORTCUT_DOWN));
        selectAll.setOnAction(e -> dispatchToFocused(rootPane, TextInputControl::selectAll));

        menu.getItems().addAll(
                undo,
                redo,
                new SeparatorMenuItem(),
                cut,
                copy,
                paste,
                new SeparatorMenuItem(),
                selectAll
        );

        return menu;
    }

    private static Menu buildViewMenu(BorderPane rootPane) {
        Menu menu = new Menu(i18n("sysmenu.view"));

        // Both items start without text; updateViewMenuDynamicText fills it in below and again
        // each time the menu shows, from the current theme and full-screen state.
        MenuItem themeToggle = new MenuItem();

        MenuItem fullscreen = new MenuItem();
        fullscreen.setAccelerator(new KeyCodeCombination(KeyCode.F,
                KeyCombination.SHORTCUT_DOWN, KeyCombination.CONTROL_DOWN));

        // The session's style mode decides the switch: dark becomes light, and anything else,
        // including null, becomes dark. With no controller instance nothing changes and the label
        // is not updated.
        themeToggle.setOnAction(e -> {
            MainWindowsController ctrl = MainWindowsController.getInstance();
            if (ctrl == null) {
                return;
            }
            String currentMode = BelieveManager.getSessionManager().getStyleMode();
            if ("dark".equalsIgnoreCase(currentMode)) {
                ctrl.applyThemePreference("light");
            } else {
                ctrl.applyThemePreference("dark");
            }
            // Labels update at once and again in the next pulse, so they also reflect a theme or
            // full-screen change that is applied only after this handler returns.
            updateViewMenuDynamicText(themeToggle, fullscreen, rootPane);
            Platform.runLater(() -> updateViewMenuDynamicText(themeToggle, fullscreen, rootPane));
        });
        fullscreen.setOnAction(e -> {
            toggleFullScreen(rootPane);
            updateViewMenuDynamicText(themeToggle, fullscreen, rootPane);
            Platform.runLater(() -> updateViewMenuDynamicText(themeToggle, fullscreen, rootPane));
        });
        // Reopening the menu re-reads the state, which catches changes made elsewhere, such as
        // leaving full screen with Esc.
        menu.setOnShowing(e -> updateViewMenuDynamicText(themeToggle, fullscreen, rootPane));

        updateViewMenuDynamicText(themeToggle, fullscreen, rootPane);

        menu.getItems().addAll(
                themeToggle,
                new SeparatorMenuItem(),
                fullscreen
        );

        return menu;
    }

    private static void updateViewMenuDynamicText(MenuItem themeToggle, MenuItem fullscreen,
                                                  BorderPane rootPane) {
        updateThemeToggleText(themeToggle);
        updateFullscreenText(fullscreen, rootPane);
    }

    private static void updateThemeToggleText(MenuItem themeToggle) {
        if (themeToggle == null) {
            return;
        }
        // A null session manager or a blank mode counts as light. The label names the mode the
        // toggle would switch to: dark shows the light-mode text, anything else the dark-mode
        // text.
        String currentMode = BelieveManager.getSessionManager() == null
                ? "light" : BelieveManager.getSessionManager().getStyleMode();
        if (currentMode == null || currentMode.isBlank()) {
            currentMode = "light";
        }
        themeToggle.setText("dark".equalsIgnoreCase(currentMode)
                ? i18n("sysmenu.view.light_mode")
                : i18n("sysmenu.view.dark_mode"));
    }

    private static void updateFullscreenText(MenuItem fullscreen, BorderPane rootPane) {
        if (fullscreen == null) {
            return;
        }
        Stage stage = getStage(rootPane);
        // With no stage yet, the label offers to enter full screen.
        fullscreen.setText(stage != null && stage.isFullScreen()
                ? i18n("sysmenu.view.fullscreen.exit")
                : i18n("sysmenu.view.fullscreen.enter"));
    }

    private static Menu buildWindowMenu(BorderPane rootPane) {
        Menu menu = new Menu(i18n("sysmenu.window"));

        MenuItem minimize = new MenuItem(i18n("sysmenu.window.minimize"));
        minimize.setAccelerator(new KeyCodeCombination(KeyCode.M, KeyCombination.SHORTCUT_DOWN));
        // Minimize only iconifies the stage, unlike Close Window, which may send it to the tray.
        minimize.setOnAction(e -> {
            Stage stage = getStage(rootPane);
            if (stage != null) stage.setIconified(true);
        });

        MenuItem zoom = new MenuItem(i18n("sysmenu.window.zoom"));
        zoom.setOnAction(e -> toggleZoomMaximize(rootPane));

        MenuItem bringToFront = new MenuItem(i18n("sysmenu.window.bring_to_front"));
        bringToFront.setOnAction(e -> {
            Stage stage = getStage(rootPane);
            if (stage != null) {
                // show comes before toFront so that a hidden window, e.g. one hidden by Close
                // Window, is shown again before it is raised and focused.
                stage.show();
                stage.toFront();
                stage.requestFocus();
            }
        });

        menu.getItems().addAll(
                minimize,
                zoom,
                new SeparatorMenuItem(),
                bringToFront
        );
        return menu;
    }

    private static Menu buildHelpMenu(BorderPane rootPane) {
        Menu menu = new Menu(i18n("sysmenu.help"));

        MenuItem checkUpdate = new MenuItem(i18n("sysmenu.help.check_update"));
        // The update check starts directly in the handler, without the deferral and browser close
        // used for Help Center.
        checkUpdate.setOnAction(e -> UpdateCheckAction.trigger(rootPane));

        MenuItem helpCenter = new MenuItem(i18n("sysmenu.help.help_center"));
        helpCenter.setOnAction(e -> runMenuAction("app_menu_bar_help_center", true,
                MainWindowsController::switchToHelpCenter));

        menu.getItems().addAll(
                checkUpdate,
                new SeparatorMenuItem(),
                helpCenter
        );
        return menu;
    }

    // ================================================================
    // Utilities
    // ================================================================

    private static String i18n(String key) {
        try {
            String value = BelieveManager.getI18nUtil().get(key);
            // Null, blank or failing lookups all yield the key itself, so a missing sysmenu.help
            // shows as "sysmenu.help" and no menu gets an empty title.
            return (value != null && !value.isBlank()) ? value : key;
        } catch (Exception e) {
            return key;
        }
    }

    private static Stage getStage(BorderPane rootPane) {
        // Returns null until the root is in a scene attached to a window; callers treat null as
        // nothing to act on.
        if (rootPane == null)               return null;
        if (rootPane.getScene() == null)    return null;
        if (rootPane.getScene().getWindow() == null) return null;
        return (Stage) rootPane.getScene().getWindow();
    }

    private static void toggleFullScreen(BorderPane rootPane) {
        Stage stage = getStage(rootPane);
        // Flips full screen; does nothing before a stage exists.
        if (stage != null) stage.setFullScreen(!stage.isFullScreen());
    }

    private static void toggleZoomMaximize(BorderPane rootPane) {
        Stage stage = getStage(rootPane);
        if (stage == null) return;
        MainWindowsController controller = MainWindowsController.getInstance();
        // When a title bar is available, maximize goes through it so its own maximized state stays
        // in step, and full screen is left first so it acts on a normal window. Otherwise the
        // stage's native maximized flag is flipped.
        if (controller != null && controller.getTitleBar() != null) {
            if (stage.isFullScreen()) stage.setFullScreen(false);
            controller.getTitleBar().handleMaximize();
            return;
        }
        stage.setMaximized(!stage.isMaximized());
    }

    /**
     * Dispatch an edit action to the currently focused TextInputControl within the scene.
     */
    private static void dispatchToFocused(BorderPane rootPane, Consumer<TextInputControl> action) {
        if (rootPane == null)               return;
        if (rootPane.getScene() == null)    return;
        Node focused = rootPane.getScene().getFocusOwner();
        // Only a TextInputControl focus owner receives the action; with focus on a button, for
        // example, Copy does nothing.
        if (focused instanceof TextInputControl tic) {
            action.accept(tic);
        }
    }

}
