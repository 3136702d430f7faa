/*
 * Puts an AWT system tray icon in place for a JavaFX stage and turns tray clicks into window
 * actions: a plain left click restores the stage, and a right click or popup trigger toggles a
 * small JavaFX menu with open and quit buttons placed near the pointer. Tray mouse events arrive
 * on the AWT thread, so their work is handed to the JavaFX thread through Platform.runLater, while
 * icon removal is handed to the AWT event queue. A null trayIcon means no icon is installed, which
 * lets setupTray run again. The menu stage is built lazily on first use and has at most one
 * pending auto-hide timer. The constructor installs the icon, updateStage swaps the stage and
 * icon, and cleanup or removeTray tears both down.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Locale;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.silentsoft.core.util.SystemUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrayManager {

    private static final Logger logger = LoggerFactory.getLogger(TrayManager.class);

    /**
     * Minimum width in pixels for the menu panel and each button, and also the smallest width used
     * when placing the menu, even if the stage measures narrower.
     */
    private static final double TRAY_MENU_MIN_WIDTH = 168;
    /**
     * Gap kept between the menu and each edge of the screen's visual bounds.
     */
    private static final double TRAY_MENU_MARGIN = 8;
    /**
     * Shifts the menu so its right edge sits this far right of the click and its bottom this far
     * above it.
     */
    private static final double TRAY_MENU_OFFSET = 10;
    private static final double TRAY_MENU_CORNER_RADIUS = 14;
    /**
     * Hide delay started when the menu opens, so it closes if the pointer never enters it.
     */
    private static final Duration TRAY_MENU_IDLE_HIDE_DELAY = Duration.millis(1200);
    /**
     * Shorter hide delay started when the pointer leaves the menu.
     */
    private static final Duration TRAY_MENU_EXIT_HIDE_DELAY = Duration.millis(220);

    /**
     * Null whenever no icon is installed; setupTray, minimizeToTray and removeTray all branch on
     * it.
     */
    private TrayIcon trayIcon;
    /**
     * Window hidden and restored through the tray; set to null after a failed restore or by
     * cleanup.
     */
    private Stage stage;
    private String tooltip;
    private String iconPath;

    private static TrayManager instance;

    /**
     * Built on the first toggle by ensureTrayMenuStage and cleared by disposeTrayMenu, so the next
     * toggle builds a fresh one.
     */
    private Stage trayMenuStage;
    private VBox trayMenuRoot;
    private Button trayOpenButton;
    private Button trayExitButton;
    /**
     * Holds the only pending hide timer; scheduling a new one stops this one first.
     */
    private PauseTransition trayMenuHideTransition;

    /**
     * Installs the icon at once; if the tray is unsupported or the icon resource is missing,
     * trayIcon stays null and minimizeToTray tries again later.
     */
    public TrayManager(Stage stage, String tooltip, String iconPath) {
        this.stage = stage;
        this.tooltip = tooltip;
        this.iconPath = iconPath;
        logger.info("TrayManager Stage: {}", stage);
        setupTray();
    }

    /**
     * Returns without change when an icon is already set, so repeated calls add only one. A
     * missing resource logs a warning and leaves trayIcon null.
     */
    public void setupTray() {
        if (!SystemTray.isSupported() || trayIcon != null) {
            return;
        }

        try {
            SystemTray tray = SystemTray.getSystemTray();
            // Class-relative lookup: a path without a leading slash resolves against this class's
            // package.
            java.net.URL imageUrl = getClass().getResource(iconPath);
            if (imageUrl == null) {
                logger.warn("Tray icon resource not found: {}", iconPath);
                return;
            }
            Image image = Toolkit.getDefaultToolkit().getImage(imageUrl);
            
            trayIcon = new TrayIcon(image, tooltip);
            // Scales the image to whatever size the tray slot uses.
            trayIcon.setImageAutoSize(true);
            
            // Press and release both reach one handler; shouldShowTrayMenu and shouldRestoreStage
            // pick the one event that acts on each platform, so a click is handled once.
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    handleTrayMouseEvent(event);
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    handleTrayMouseEvent(event);
                }
            });

            tray.add(trayIcon);
        } catch (AWTException e) {
            logger.error("Failed to setup tray icon", e);
        }
    }

    /**
     * Tries to install a missing icon before hiding, then hides the menu and the stage and calls
     * SafeValidateAccountPoller.stop.
     */
    public void minimizeToTray() {
        if (trayIcon == null) {
            setupTray();
        }
        // Without a tray icon the window is kept open, except on macOS, where the Dock restores it.
        if (trayIcon == null && !SystemUtil.isMac()) {
            return;
        }
        // Stage calls must run on the JavaFX thread, so callers on other threads queue the same
        // steps instead.
        if (Platform.isFxApplicationThread()) {
            hideTrayMenu();
            if (stage != null) {
                stage.hide();
                SafeValidateAccountPoller.stop();
            }
        } else {
            Platform.runLater(() -> {
                hideTrayMenu();
                if (stage != null) {
                    stage.hide();
                    SafeValidateAccountPoller.stop();
                }
            });
        }
    }

    /**
     * Checks the stage on the caller's thread, then restores it on the JavaFX thread and calls
     * ChatBelieve.triggerForegroundHealthCheck once it is shown.
     */
    public void showStage() {
        logger.info("=== showStage called ===");
        logger.info("showStage Stage: {}", stage);
        
        if (!isStageValid()) {
            logger.info("Stage is invalid in showStage");
            return;
        }
        
        Platform.runLater(() -> {
            try {
                hideTrayMenu();
                logger.info("Stage isShowing: {}", stage.isShowing());
                // De-iconifying before show brings back a minimized window, not just a hidden one.
                stage.setIconified(false);
                stage.show();
                // Turning always-on-top on and straight off lifts the window above others without
                // leaving it pinned there.
                stage.setAlwaysOnTop(true);
                stage.setAlwaysOnTop(false);
                stage.toFront();
                stage.requestFocus();
                logger.info("Stage shown successfully");
                ChatBelieve.triggerForegroundHealthCheck(stage, "tray.restore");
            } catch (Exception e) {
                logger.error("Error showing stage: {}", e.getMessage(), e);
                // With the reference cleared, isStageValid returns false and later showStage calls
                // return early until updateStage supplies a stage.
                stage = null;
            }
        });
    }
    
    /**
     * True only for a non-null stage that has a scene; an exception from getScene counts as
     * invalid.
     */
    public boolean isStageValid() {
        if (stage == null) {
            return false;
        }
        
        try {
            return stage.getScene() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public void updateStage(Stage newStage) {
        logger.info("Updating stage reference from {} to {}", stage, newStage);
        // The old icon is removed before the new one is set up. Removal may run later on the AWT
        // thread, but the reference is cleared at once, so setupTray installs the new icon.
        removeTray();
        stage = newStage;
        setupTray();
    }

    public void removeTray() {
        logger.info("removeTray called");
        disposeTrayMenuAsync();
        if (trayIcon == null) {
            logger.info("trayIcon is null, skip");
            return;
        }
        TrayIcon iconToRemove = trayIcon;
        // trayIcon is cleared at once, even when removal later fails, so setupTray can install a
        // new icon afterwards.
        trayIcon = null;
        // Runs on the AWT event thread in both branches below, so on macOS the 2 s wait delays
        // other AWT events too.
        Runnable removeTask = () -> {
            try {
                if (SystemUtil.isMac()) {
                    logger.info("Detected macOS, applying safe delay before removing tray icon");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt flag; the removal still goes ahead after an
                        // interrupted wait.
                        Thread.currentThread().interrupt();
                    }
                }
                SystemTray.getSystemTray().remove(iconToRemove);
                logger.info("Tray icon removed successfully");
            } catch (Exception e) {
                logger.error("Error removing tray icon", e);
            }
        };
        
        if (java.awt.EventQueue.isDispatchThread()) {
            removeTask.run();
        } else {
            java.awt.EventQueue.invokeLater(removeTask);
        }
    }

    /**
     * 清理資源，確保系統托盤圖標被移除
     */
    public void cleanup() {
        // Clearing the stage makes later showStage calls return early; menu disposal and icon
        // removal may still be queued on their threads.
        removeTray();
        stage = null;
    }

    private void handleTrayMouseEvent(MouseEvent event) {
        if (event == null) {
            return;
        }

        // The menu check comes first, so a click that opens the menu never also restores the
        // stage.
        if (shouldShowTrayMenu(event)) {
            // Coordinates are read on the AWT thread and captured as values for the queued task.
            double screenX = resolveScreenCoordinate(event, true);
            double screenY = resolveScreenCoordinate(event, false);
            Platform.runLater(() -> toggleTrayMenu(screenX, screenY));
            return;
        }

        if (shouldRestoreStage(event)) {
            Platform.runLater(this::showStage);
        }
    }

    private boolean shouldShowTrayMenu(MouseEvent event) {
        // A platform popup trigger opens the menu whatever button produced it.
        if (event.isPopupTrigger()) {
            return true;
        }
        // Without a popup trigger, only button 3 opens the menu. It fires on release on Windows and
        // on press elsewhere, so each click opens it once.
        if (event.getButton() != MouseEvent.BUTTON3) {
            return false;
        }
        if (SystemUtil.isWindows()) {
            return event.getID() == MouseEvent.MOUSE_RELEASED;
        }
        if (SystemUtil.isMac()) {
            return event.getID() == MouseEvent.MOUSE_PRESSED;
        }
        return event.getID() == MouseEvent.MOUSE_PRESSED;
    }

    /**
     * Acts only on a left button with a click count of 1, on press for macOS and on release
     * elsewhere. For a double-click, the first click (count 1) restores and the second (count 2)
     * is ignored, so the stage is restored once.
     */
    private boolean shouldRestoreStage(MouseEvent event) {
        if (event.isPopupTrigger()) {
            return false;
        }
        if (event.getButton() != MouseEvent.BUTTON1) {
            return false;
        }
        if (event.getClickCount() > 1) {
            return false;
        }
        if (SystemUtil.isMac()) {
            return event.getID() == MouseEvent.MOUSE_PRESSED;
        }
        return event.getID() == MouseEvent.MOUSE_RELEASED;
    }

    /**
     * Falls back to icon-relative coordinates if reading the screen position throws.
     */
    private double resolveScreenCoordinate(MouseEvent event, boolean xAxis) {
        try {
            return xAxis ? event.getXOnScreen() : event.getYOnScreen();
        } catch (Exception ignored) {
            return xAxis ? event.getX() : event.getY();
        }
    }

    /**
     * Runs on the JavaFX thread. Labels and theme are refreshed on every toggle, so language or
     * dark-mode changes show up the next time the menu opens; a showing menu is just hidden.
     */
    private void toggleTrayMenu(double screenX, double screenY) {
        ensureTrayMenuStage();
        refreshTrayMenuContent();
        applyTrayMenuTheme();

        if (trayMenuStage.isShowing()) {
            hideTrayMenu();
            return;
        }

        // Laying out and showing the menu at the click point first gives the stage a real width
        // and height to place it with; sizeToScene runs again once it is shown.
        trayMenuRoot.applyCss();
        trayMenuRoot.layout();
        trayMenuStage.sizeToScene();
        trayMenuStage.setX(screenX);
        trayMenuStage.setY(screenY);
        trayMenuStage.show();
        trayMenuStage.sizeToScene();

        // Example with visual bounds 0..1920 by 0..1040, a 168 by 90 menu and a click at (1800,
        // 1030): targetX = clamp(1800-168+10 = 1642, 8, 1744) = 1642 and targetY =
        // clamp(1030-90-10 = 930, 8, 942) = 930, so the menu opens above and to the left of the
        // click.
        Rectangle2D bounds = resolveScreenBounds(screenX, screenY);
        double menuWidth = Math.max(TRAY_MENU_MIN_WIDTH, trayMenuStage.getWidth());
        double menuHeight = Math.max(0, trayMenuStage.getHeight());
        double minX = bounds.getMinX() + TRAY_MENU_MARGIN;
        // Math.max keeps maxX at least minX when the screen is narrower than the menu plus
        // margins, so clamp then pins the menu to minX.
        double maxX = Math.max(minX, bounds.getMaxX() - menuWidth - TRAY_MENU_MARGIN);
        double minY = bounds.getMinY() + TRAY_MENU_MARGIN;
        double maxY = Math.max(minY, bounds.getMaxY() - menuHeight - TRAY_MENU_MARGIN);
        double targetX = clamp(screenX - menuWidth + TRAY_MENU_OFFSET, minX, maxX);
        double targetY = clamp(screenY - menuHeight - TRAY_MENU_OFFSET, minY, maxY);

        trayMenuStage.setX(targetX);
        trayMenuStage.setY(targetY);
        trayMenuStage.toFront();
        trayMenuStage.requestFocus();
        // The idle timer closes an untouched menu; entering the root cancels it.
        scheduleTrayMenuHide(TRAY_MENU_IDLE_HIDE_DELAY);
    }

    /**
     * Runs once per menu lifetime. Escape and loss of focus both hide the menu, and pointer enter
     * and exit on the root cancel or restart the hide timer.
     */
    private void ensureTrayMenuStage() {
        if (trayMenuStage != null) {
            return;
        }

        trayOpenButton = createTrayMenuButton(this::showStage);
        // Quit disposes the cached home page when a main window controller is present, removes the
        // tray icon, then stops JavaFX and the JVM.
        trayExitButton = createTrayMenuButton(() -> {
            SessionManager sessionManager = BelieveManager.getSessionManager();
            MainWindowsController mainWindowsController = sessionManager.getMainWindowsController();
            if (mainWindowsController != null) {
                mainWindowsController.disposeCachedHomePage("tray_exit");
            }
            removeTray();
            Platform.exit();
            System.exit(0);
        });

        trayMenuRoot = new VBox(4, trayOpenButton, trayExitButton);
        trayMenuRoot.setPadding(new Insets(6));
        trayMenuRoot.setMinWidth(TRAY_MENU_MIN_WIDTH);
        trayMenuRoot.setMaxWidth(Double.MAX_VALUE);
        trayMenuRoot.setPickOnBounds(false);
        trayMenuRoot.setOnMouseEntered(event -> cancelTrayMenuHide());
        trayMenuRoot.setOnMouseExited(event -> scheduleTrayMenuHide(TRAY_MENU_EXIT_HIDE_DELAY));

        // The clip follows the root's size with arcs twice the corner radius, so content corners
        // match the 14 px rounded background and border.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(TRAY_MENU_CORNER_RADIUS * 2);
        clip.setArcHeight(TRAY_MENU_CORNER_RADIUS * 2);
        clip.widthProperty().bind(trayMenuRoot.widthProperty());
        clip.heightProperty().bind(trayMenuRoot.heightProperty());
        trayMenuRoot.setClip(clip);

        Scene scene = new Scene(trayMenuRoot);
        // A transparent fill together with the transparent stage style lets the rounded corners
        // and drop shadow show with no rectangle behind them.
        scene.setFill(Color.TRANSPARENT);
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                hideTrayMenu();
            }
        });

        trayMenuStage = new Stage(StageStyle.TRANSPARENT);
        trayMenuStage.setAlwaysOnTop(true);
        trayMenuStage.setResizable(false);
        trayMenuStage.setScene(scene);
        // Clicking anywhere outside takes focus from the menu and closes it.
        trayMenuStage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                hideTrayMenu();
            }
        });
    }

    /**
     * Each button hides the menu before running its action, cannot take keyboard focus, and
     * restyles itself when hover changes.
     */
    private Button createTrayMenuButton(Runnable action) {
        Button button = new Button();
        button.setFocusTraversable(false);
        button.setMaxWidth(Double.MAX_VALUE);
        button.setMinWidth(TRAY_MENU_MIN_WIDTH);
        button.setOnAction(event -> {
            hideTrayMenu();
            action.run();
        });
        button.hoverProperty().addListener((observable, oldValue, newValue) ->
                applyTrayMenuButtonStyle(button, newValue));
        return button;
    }

    /**
     * Uses English fallback labels when a key is missing or lookup fails.
     */
    private void refreshTrayMenuContent() {
        trayOpenButton.setText(resolveI18nText("tray.menu.open", "Open Believe"));
        trayExitButton.setText(resolveI18nText("tray.menu.quit", "Quit Believe"));
    }

    /**
     * Colours follow the system dark-mode setting and the font stack follows the resolved language
     * code; buttons are restyled with their current hover state so a theme change applies without
     * waiting for a hover event.
     */
    private void applyTrayMenuTheme() {
        boolean darkMode = isDarkMode();
        String fontStack = FontManager.getFontStackForLanguage(resolveCurrentLanguageCode());
        String panelBackground = darkMode ? "rgba(34,38,46,0.97)" : "rgba(255,255,255,0.98)";
        String borderColor = darkMode ? "#4A5160" : "#D7DDE6";
        String shadowColor = darkMode ? "rgba(0,0,0,0.40)" : "rgba(15,23,42,0.18)";

        trayMenuRoot.setStyle(
                "-fx-background-color: " + panelBackground + ";" +
                "-fx-background-radius: " + TRAY_MENU_CORNER_RADIUS + ";" +
                "-fx-background-insets: 0;" +
                "-fx-border-color: " + borderColor + ";" +
                "-fx-border-radius: " + TRAY_MENU_CORNER_RADIUS + ";" +
                "-fx-border-insets: 0;" +
                "-fx-border-width: 1;" +
                "-fx-font-family: " + fontStack + ";" +
                "-fx-effect: dropshadow(gaussian, " + shadowColor + ", 18, 0.18, 0, 4);"
        );

        applyTrayMenuButtonStyle(trayOpenButton, trayOpenButton.isHover());
        applyTrayMenuButtonStyle(trayExitButton, trayExitButton.isHover());
    }

    /**
     * Sets the whole inline style each time, replacing the previous one, with colours chosen by
     * theme and hover.
     */
    private void applyTrayMenuButtonStyle(Button button, boolean hovered) {
        boolean darkMode = isDarkMode();
        String textColor = darkMode ? "#F5F7FA" : "#1F2937";
        String background = hovered
                ? (darkMode ? "#394151" : "#EEF2F7")
                : "transparent";
        String borderColor = hovered
                ? (darkMode ? "#4A5160" : "#D7DDE6")
                : "transparent";

        button.setStyle(
                "-fx-background-color: " + background + ";" +
                "-fx-background-radius: 8;" +
                "-fx-border-color: " + borderColor + ";" +
                "-fx-border-radius: 8;" +
                "-fx-border-width: 1;" +
                "-fx-padding: 9 14 9 14;" +
                "-fx-alignment: CENTER-LEFT;" +
                "-fx-text-fill: " + textColor + ";" +
                "-fx-font-size: 13px;" +
                "-fx-cursor: hand;"
        );
    }

    /**
     * Uses the screen that contains a 1 by 1 rectangle at the click, or the primary screen if none
     * does; visual bounds leave out areas such as taskbars.
     */
    private Rectangle2D resolveScreenBounds(double screenX, double screenY) {
        return Screen.getScreensForRectangle(screenX, screenY, 1, 1).stream()
                .findFirst()
                .orElse(Screen.getPrimary())
                .getVisualBounds();
    }

    /**
     * Returns min when the range is empty; for example clamp(-108, 8, 1744) gives 8, which keeps a
     * menu opened near the left edge on screen.
     */
    private double clamp(double value, double min, double max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Also cancels any pending timer; does nothing else when the menu is not built or not showing.
     */
    private void hideTrayMenu() {
        cancelTrayMenuHide();
        if (trayMenuStage != null && trayMenuStage.isShowing()) {
            trayMenuStage.hide();
        }
    }

    /**
     * Replaces any pending timer. When it fires, it leaves the menu alone if it is already hidden
     * or the pointer is over the root.
     */
    private void scheduleTrayMenuHide(Duration delay) {
        cancelTrayMenuHide();
        trayMenuHideTransition = new PauseTransition(delay);
        trayMenuHideTransition.setOnFinished(event -> {
            if (trayMenuStage == null || !trayMenuStage.isShowing()) {
                return;
            }
            if (trayMenuRoot != null && trayMenuRoot.isHover()) {
                return;
            }
            hideTrayMenu();
        });
        trayMenuHideTransition.playFromStart();
    }

    private void cancelTrayMenuHide() {
        if (trayMenuHideTransition != null) {
            trayMenuHideTransition.stop();
            trayMenuHideTransition = null;
        }
    }

    /**
     * Platform.runLater throws IllegalStateException when the JavaFX runtime is not running; the
     * references are then cleared directly on this thread.
     */
    private void disposeTrayMenuAsync() {
        try {
            if (Platform.isFxApplicationThread()) {
                disposeTrayMenu();
            } else {
                Platform.runLater(this::disposeTrayMenu);
            }
        } catch (IllegalStateException e) {
            logger.debug("JavaFX runtime unavailable while disposing tray menu", e);
            trayMenuStage = null;
            trayMenuRoot = null;
            trayOpenButton = null;
            trayExitButton = null;
        }
    }

    /**
     * Dropping every reference makes the next toggle rebuild the menu through ensureTrayMenuStage.
     */
    private void disposeTrayMenu() {
        hideTrayMenu();
        trayMenuStage = null;
        trayMenuRoot = null;
        trayOpenButton = null;
        trayExitButton = null;
        trayMenuHideTransition = null;
    }

    private boolean isDarkMode() {
        return SystemThemeDetector.isDarkMode();
    }

    /**
     * A non-blank session API language wins; otherwise the I18nUtil locale, or the JVM default, is
     * mapped: zh-TW to tw, any other zh to cn, ja to jp, vi to vn, ta and kn as is, es to mx, the
     * rest to en. For example, zh_HK gives cn. Any exception gives en.
     */
    private String resolveCurrentLanguageCode() {
        try {
            SessionManager sessionManager = BelieveManager.getSessionManager();
            if (sessionManager != null) {
                String currentLang = sessionManager.getCurApiLanguage();
                if (currentLang != null && !currentLang.isBlank()) {
                    return currentLang;
                }
            }

            Locale locale = BelieveManager.getI18nUtil() != null
                    ? BelieveManager.getI18nUtil().getCurrentLocale()
                    : Locale.getDefault();
            String language = locale.getLanguage();
            String country = locale.getCountry();

            if ("zh".equalsIgnoreCase(language)) {
                return "TW".equalsIgnoreCase(country) ? "tw" : "cn";
            }
            if ("ja".equalsIgnoreCase(language)) {
                return "jp";
            }
            if ("vi".equalsIgnoreCase(language)) {
                return "vn";
            }
            if ("ta".equalsIgnoreCase(language)) {
                return "ta";
            }
            if ("kn".equalsIgnoreCase(language)) {
                return "kn";
            }
            if ("es".equalsIgnoreCase(language)) {
                return "mx";
            }
            return "en";
        } catch (Exception e) {
            logger.debug("Unable to resolve tray language code", e);
            return "en";
        }
    }

    /**
     * Returns the fallback when there is no I18nUtil, when the text is null or blank, or when the
     * lookup throws.
     */
    private String resolveI18nText(String key, String fallback) {
        try {
            if (BelieveManager.getI18nUtil() == null) {
                return fallback;
            }
            String text = BelieveManager.getI18nUtil().get(key);
            if (text == null || text.isBlank()) {
                return fallback;
            }
            return text;
        } catch (Exception e) {
            logger.debug("Unable to resolve tray label for key {}", key, e);
            return fallback;
        }
    }
}
