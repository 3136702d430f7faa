/*
 * Starts the desktop client as a JavaFX application. main prepares logging, performance recording
 * and crash reporting, then launch calls init and start. init waits on the macOS launch
 * coordinator when one is active and registers macOS Desktop handlers. start exits if another
 * instance is already running, installs a JVM shutdown hook and shows the transparent login window
 * on the primary stage. That one primary Stage is kept in a static field and reused by
 * showLoginView, showMainWindowView and showTest, and getStage exposes it to other views. JCEF
 * runtime shutdown is reached from both stop and the shutdown hook.
 */
package com.zentaria.f914;

import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.ChatMessageReactionSupport;
import com.zentaria.f914.performance.DesktopPerformanceRecorder;
import com.zentaria.f914.update.WindowsMsixFirstRunMigration;
import com.zentaria.f914.util.CrashLogger;
import com.zentaria.f914.util.CrashReportService;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.JcefBrowserLauncher;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogRuntimeConfig;
import com.zentaria.f914.util.RuntimeMemoryMonitor;
import com.zentaria.f914.util.SingleInstanceManager;
import com.zentaria.f914.util.TrayManager;
import com.zentaria.f914.util.WindowSizingPolicy;
import com.zentaria.f914.version.BuildVersion;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.silentsoft.ui.util.StageUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends Application {
    /**
     * Assigned in the static block only after LogRuntimeConfig.bootstrap has run, so the logger is
     * created after that step.
     */
    private static final Logger logger;
    /**
     * Pointer position inside the scene at mouse press. The drag handlers subtract it from the
     * screen position so that the grabbed point stays under the cursor.
     */
    private double xOffset = 0.0;
    private double yOffset = 0.0;

    // 靜態 Stage，供所有視圖全局共享
    private static Stage stage;

    static {
        LogRuntimeConfig.bootstrap();
        logger = LoggerFactory.getLogger(Main.class);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // 保存 Stage 到靜態變量
        stage = primaryStage;

        BelieveManager.getSessionManager().setVerNumber(BuildVersion.VERSION);

        // 檢查應用程式是否已在執行
        if (!SingleInstanceManager.initialize()) {
            // A second instance exits here, before the shutdown hook below is registered, so its
            // exit does not run SingleInstanceManager.cleanup.
            System.exit(0);
        }

        // On JVM exit, shut down the JCEF runtime and release the single-instance lock.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook runs on a normal JVM exit, including the System.exit call in the macOS quit
            // handler. The JCEF runtime is shut down before the single-instance cleanup.
            shutdownJcefRuntime("jvm_shutdown_hook");
            SingleInstanceManager.cleanup();
        }, "believe-process-shutdown"));

        RuntimeMemoryMonitor.start();
        showLoginView();
        WindowsMsixFirstRunMigration.schedule(primaryStage);
    }

    public static void main(String[] args) {
        // Main's static block already ran bootstrap when the class was initialized, so this is a
        // second call, made before crash logging and the JavaFX launch.
        LogRuntimeConfig.bootstrap();
        DesktopPerformanceRecorder.startFlightRecordingIfEnabled();
        DesktopPerformanceRecorder.beginStartup();
        CrashLogger.initialize();
        CrashReportService.installUncaughtExceptionReporter();
        // Blocks until the JavaFX application exits. JavaFX calls init on the launcher thread,
        // then start on the JavaFX Application Thread.
        launch(args);
    }

    @Override
    public void init() {
        // When a macOS coordinator is active, this opens the JavaFX gate and blocks until JCEF
        // initialization completes. It rethrows any recorded launch failure, so the rest of init
        // and start never run. With no coordinator it returns at once.
        MacRuntimeLaunchCoordinator.awaitJcefInitializationIfActive();
        // 最後一個 JavaFX 視窗關閉時不自動退出 JavaFX
        Platform.setImplicitExit(false);
        // 註冊 messages 模組的表情回應功能
        ChatMessageReactionSupport.registerProvider();
        // 記錄字型配置診斷日誌
        FontManager.logFontConfiguration();
        // macOS：註冊 About / Preferences / Quit 到 AWT Desktop API
        setupMacOSMenuIntegration();
    }

    /**
     * 在 macOS 上向 Desktop API 註冊 About / Preferences / Quit Handler 及 Dock 重開監聽。
     *
     * 非 macOS 或不支援 Desktop API 時直接返回。
     */
    private void setupMacOSMenuIntegration() {
        // Defaults to an empty string when the property is missing, which fails the contains check
        // and skips registration.
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (!osName.contains("mac")) {
            return;
        }
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        // 在 AWT EDT 上註冊 Desktop handler
        EventQueue.invokeLater(() -> {
            try {
                Desktop desktop = Desktop.getDesktop();
                // About 視窗
                desktop.setAboutHandler(e -> Platform.runLater(Main::openAboutWindow));
                // Preferences → 切換至 Settings
                desktop.setPreferencesHandler(e -> Platform.runLater(MainWindowsController::switchToSettings));
                // Quit：取消系統退出流程並直接結束程序
                desktop.setQuitHandler((e, r) -> {
                    // Cancelling the system quit response and calling System.exit leaves cleanup
                    // to the shutdown hook registered in start.
                    r.cancelQuit();
                    System.exit(0);
                });
                // Dock 點擊時重新顯示主視窗
                desktop.addAppEventListener(
                        (java.awt.desktop.AppReopenedListener) e ->
                                Platform.runLater(() -> {
                                    // The tray manager is null when none has been set in the
                                    // session; a Dock click then does nothing.
                                    TrayManager trayManager = BelieveManager.getSessionManager().getTrayManager();
                                    if (trayManager != null) {
                                        trayManager.showStage();
                                    }
                                })
                );
                logger.info("[macOS] Desktop menu handlers registered");
            } catch (Exception ex) {
                // A registration failure is only logged, and the app keeps running without the
                // macOS menu handlers.
                logger.warn("[macOS] Failed to register Desktop handlers", ex);
            }
        });
    }

    /**
     * 開啟 About 視窗。
     */
    private static void openAboutWindow() {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    Main.class.getResource("/settings/aboutapplication/AboutApplicationPanel.fxml"));
            Parent root = loader.load();

            Stage aboutStage = new Stage();
            aboutStage.setTitle(BelieveManager.getI18nUtil().get("app.name"));
            aboutStage.initStyle(StageStyle.DECORATED);
            aboutStage.setScene(new Scene(root));
            aboutStage.setResizable(false);
            aboutStage.getIcons().add(new Image(
                    Main.class.getResourceAsStream("/images/believe-87x87.png")));
            aboutStage.show();
            aboutStage.toFront();
        } catch (Exception ex) {
            // Fallback：About 視窗載入失敗時改顯示簡單 alert
            logger.warn("[macOS] About panel load failed, showing fallback", ex);
            // Any failure while loading the FXML, building the stage or reading the icon ends up
            // here. The user still sees the app name and version.
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(BelieveManager.getI18nUtil().get("app.name"));
            alert.setHeaderText(BelieveManager.getI18nUtil().get("app.name") + "  " + BuildVersion.VERSION);
            alert.setContentText("Copyright \u00a9 2026 Example Corporation");
            alert.show();
        }
    }

    /**
     * 將目前的全域 Stage 提升到最前。
     */
    private void bringToFront() {
        // Prefers the session's global stage, which showLoginView sets to null, and otherwise
        // falls back to the primary stage.
        Stage current = BelieveManager.getSessionManager().getStageGlobal();
        if (current == null) {
            current = stage;  // fallback to static stage
        }
        if (current != null) {
            // De-iconifying before show and toFront restores a minimized window instead of only
            // raising it.
            current.setIconified(false);
            current.show();
            current.toFront();
            current.requestFocus();
        }
    }

    public void showLoginView() {
        try {
            // load login view with localized FXML loader
            String strLogin = "/login/Login.fxml";
            Parent root = new LocalizedFxmlLoader(this.getClass().getResource(strLogin)).load();

            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/believe-87x87.png")));
            // The TRANSPARENT style and the transparent scene fill below show the login window
            // with no platform decorations or background.
            stage.initStyle(StageStyle.TRANSPARENT);

            // TRANSLATOR: 應用程式的名稱.
            stage.setTitle(BelieveManager.getI18nUtil().get("app.name"));

            Scene scene = new Scene(root);
            scene.setFill(Color.TRANSPARENT);

            // Apply dynamic font configuration from FontManager
            scene.getRoot().setStyle(FontManager.generateFontCssVariables());

            stage.setScene(scene);

            // With no title bar, these handlers make the whole root draggable. For example, a
            // press at scene (40, 10) followed by a drag to screen (500, 300) moves the stage to
            // (460, 290).
            root.setOnMousePressed(event -> {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            });

            root.setOnMouseDragged(event -> {
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            });

            BelieveManager.getSessionManager().setStageLogin(stage);

            stage.show();
            // Startup timing ends once the login window is visible. The catch block closes it with
            // a failed label, so it is ended on either path.
            DesktopPerformanceRecorder.finishStartup("login-window-shown");
            // The global stage is cleared while only the login window is shown, so bringToFront
            // falls back to the static stage.
            BelieveManager.getSessionManager().setStageGlobal(null);
        } catch (Exception e) {
            DesktopPerformanceRecorder.finishStartup("failed");
            logger.error("showLoginView failed", e);
        }
    }

    public void showMainWindowView() {
        try {
            // A path without a leading slash resolves against this class's package, unlike the
            // absolute paths used for the login view and the icons.
            Parent root = new LocalizedFxmlLoader(this.getClass().getResource("mainwindows/MainWindows.fxml")).load();

            stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/believe-87x87.png")));
            stage.initStyle(StageStyle.UNDECORATED);
            // TRANSLATOR: 應用程式的名稱.
            stage.setTitle(BelieveManager.getI18nUtil().get("app.name"));

            Scene scene = new Scene(root);
            // Apply dynamic font configuration from FontManager
            scene.getRoot().setStyle(FontManager.generateFontCssVariables());
            stage.setScene(scene);

            // Size the main window from the primary display and center it there.
            WindowSizingPolicy.WindowMetrics metrics =
                    WindowSizingPolicy.forScreen(Screen.getPrimary());
            Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
            stage.setMinWidth(metrics.minWidth());
            stage.setMinHeight(metrics.minHeight());
            stage.setWidth(metrics.initialWidth());
            stage.setHeight(metrics.initialHeight());
            // Centers the initial size within the visual bounds, which exclude taskbars and menu
            // bars. For example, minX 0, width 1920 and initialWidth 1280 give x = 0 + (1920 -
            // 1280) / 2 = 320.
            stage.setX(screenBounds.getMinX() + (screenBounds.getWidth() - metrics.initialWidth()) / 2.0);
            stage.setY(screenBounds.getMinY() + (screenBounds.getHeight() - metrics.initialHeight()) / 2.0);

            // 窗口拖動
            root.setOnMousePressed(event -> {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            });

            root.setOnMouseDragged(event -> {
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            });

            stage.show();
            // Reached only when loading and show succeed. An earlier exception skips this binding
            // and is only logged.
            JcefBrowserLauncher.bindMainStageLifecycle(stage);
        } catch (Exception e) {
            logger.error("showMainWindowView failed", e);
        }
    }

    @Override
    public void stop() {
        try {
            JcefBrowserLauncher.disposeManagedExternalWindows("javafx_app_stop");
        } catch (Exception ex) {
            logger.warn("[JCEF_WINDOW] managed window shutdown failed", ex);
            // The return does not skip the finally block, so flight recording stops and JCEF
            // shutdown runs whether or not window disposal fails.
            return;
        } finally {
            DesktopPerformanceRecorder.stopFlightRecording();
            // The shutdown hook from start calls the same method, so it can run twice during one
            // exit.
            shutdownJcefRuntime("javafx_app_stop");
        }
    }

    /**
     * Shuts down the standalone JCEF runtime; failures are logged with the given reason.
     */
    private static void shutdownJcefRuntime(String reason) {
        try {
            // Exceptions are logged, not rethrown, and the reason shows whether stop or the
            // shutdown hook made the call.
            JcefRuntimeManager.getInstance().shutdownForStandalone();
        } catch (Exception ex) {
            logger.warn("[JCEF_RUNTIME][SHUTDOWN] failed reason={}", reason, ex);
        }
    }

    public void showTest(String fxmlPath) throws IOException {
        // Loads whatever FXML path the caller passes and shows it on the shared primary stage with
        // the font variables and the light theme. Unlike the other view methods, errors propagate
        // to the caller.
        Parent root = new LocalizedFxmlLoader(this.getClass().getResource(fxmlPath)).load();
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/believe-87x87.png")));

        stage.initStyle(StageStyle.UNDECORATED);

        Scene scene = new Scene(root);
        // Apply dynamic font configuration from FontManager
        scene.getRoot().setStyle(FontManager.generateFontCssVariables());
        scene.getStylesheets().add(this.getClass().getResource("/messages/light-theme.css").toExternalForm());
        stage.setScene(scene);
        stage.show();
    }

    // 獲取當前 Stage，若無則返回共享的 Stage
    public static Stage getStage() {
        // Prefers whatever stage StageUtil reports as current, so callers may get a stage other
        // than the primary one once other windows exist.
        Stage currentStage = StageUtil.getCurrentStage();
        if (currentStage == null) {
            return stage;
        } else {
            return currentStage;
        }
    }

}
