/*
 * Builds and runs a developer settings panel. initialize sets localized section titles, collects
 * the injected rows into allRows and sets up each row in one of two ways: as a switch that writes
 * a DeveloperOptionsSettings flag, or as a clickable action that opens a dialog, copies text,
 * opens a folder or exports the database. Theme changes reach the rows through a ThemeEventBus
 * listener, which is registered while the panel sits in a scene and removed when it is
 * deactivated. panelActive and panelGeneration are shared between the FX thread and the background
 * port probe, so stale results are dropped. Choosing a server environment writes session and
 * config state, clears caches, refreshes network settings off the FX thread, then asks for a
 * reconnect and refreshes the main window only when the reconnect succeeds.
 */
package com.zentaria.f914.settings.developeroptions;

import com.zentaria.f914.api.RetrofitClient;
import com.zentaria.f914.chat.ChatRevGroup;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.OfflineMsgCursorDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.ReconnectService;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.network.DynamicPortManager;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.settings.SettingsPanelLifecycle;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.DeveloperOptionsSettings;
import com.zentaria.f914.util.ImageCache;
import com.zentaria.f914.util.LogRuntimeConfig;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SQLiteHelper;
import com.zentaria.f914.util.SlideSwitch;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.zentaria.f914.version.BuildVersion;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * F914 developer settings panel controller.
 */
public class DeveloperOptionsPanelController implements Initializable, SettingsPanelLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(DeveloperOptionsPanelController.class);
    /**
     * Per-connection limit for the port probe. The probe checks ports one after another, so 8
     * hosts times 5 ports is 40 connects, and if every one times out a full pass takes about 40
     * seconds.
     */
    private static final int SERVER_STATUS_TIMEOUT_MS = 1000;

    @FXML private BorderPane rootPane;
    @FXML private Button navigateBackButton;
    @FXML private Label titleLabel;
    @FXML private ScrollPane scrollPane;
    @FXML private Label developerSectionLabel;
    @FXML private Label logSectionLabel;
    @FXML private Label xmppSectionLabel;
    @FXML private Label chatSectionLabel;
    @FXML private Label serverStatusSectionLabel;
    @FXML private Label environmentSectionLabel;
    @FXML private Label loginDatabaseSectionLabel;
    @FXML private Label diagnosticsSectionLabel;
    @FXML private RoundedRow rowDeveloperMode;
    @FXML private RoundedRow rowLogWrite;
    @FXML private RoundedRow rowClearDeveloperLog;
    @FXML private RoundedRow rowViewLog;
    @FXML private RoundedRow rowXmppOnlineMessage;
    @FXML private RoundedRow rowXmppFcmMessage;
    @FXML private RoundedRow rowXmppLegacyOffline;
    @FXML private RoundedRow rowXmppApiMessage;
    @FXML private RoundedRow rowClearLegacyCursor;
    @FXML private RoundedRow rowAutoSendMessage;
    @FXML private RoundedRow rowCheckServerStatus;
    @FXML private RoundedRow rowServerEnvironment;
    @FXML private RoundedRow rowKeepServerEnv;
    @FXML private RoundedRow rowLoginConfig;
    @FXML private RoundedRow rowDatabase;
    @FXML private RoundedRow rowExportDatabase;
    @FXML private RoundedRow rowCopyDiagnostics;
    @FXML private RoundedRow rowOpenDataDir;
    @FXML private RoundedRow rowOpenLogDir;

    /**
     * Holds the rows in declaration order. Entries can be null when a row is not injected, so
     * every stream over this list filters nulls first.
     */
    private final List<RoundedRow> allRows = new ArrayList<>();
    /**
     * True only while initialize builds the rows. While it is set, the switch listeners return
     * before calling their action, so setting a switch's starting state never writes a setting or
     * shows a toast.
     */
    private boolean initializing;
    /**
     * Kept as one instance so that removeListener gets the same object that addListener received.
     * Writing a fresh method reference at each call would create a different object every time.
     */
    private final ThemeEventBus.ThemeListener themeListener = this::applyPanelTheme;
    /**
     * Stops the listener from being added to the bus twice when both the scene hook and
     * onSettingsPanelActivated fire.
     */
    private boolean themeListenerRegistered;
    /**
     * Read by the FX-thread callbacks of the server probe. When false, queued status updates are
     * discarded.
     */
    private boolean panelActive;
    /**
     * Bumped on every real deactivation. runServerStatusCheck captures this value, and its queued
     * callbacks compare against it to skip work that belongs to an earlier showing of the panel.
     */
    private int panelGeneration;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Set before any row is set up and cleared only after all setup calls and the row height
        // pass have run.
        initializing = true;
        // Only this control is null-checked; the section labels below are dereferenced directly
        // and must be present.
        if (navigateBackButton != null) {
            navigateBackButton.setVisible(false);
        }
        titleLabel.setText(tr("developer.options.title", "開發者工具"));
        developerSectionLabel.setText(tr("developer.options.section.developer", "開發者選項"));
        logSectionLabel.setText(tr("developer.options.section.log", "Log"));
        chatSectionLabel.setText(tr("developer.options.section.chat", "聊天"));
        serverStatusSectionLabel.setText(tr("developer.options.section.server.status", "Server status"));
        environmentSectionLabel.setText(tr("developer.options.section.environment", "環境設置"));
        loginDatabaseSectionLabel.setText(tr("developer.options.section.login.database", "LoginConfig and Database"));
        diagnosticsSectionLabel.setText(tr("developer.options.section.diagnostics", "診斷資訊"));

        // Arrays.asList accepts null elements, so a missing row here does not fail; the setup
        // helpers and stream filters skip nulls.
        allRows.addAll(Arrays.asList(rowDeveloperMode, rowLogWrite, rowClearDeveloperLog, rowViewLog,
                rowXmppOnlineMessage, rowXmppFcmMessage, rowXmppLegacyOffline, rowXmppApiMessage, rowClearLegacyCursor,
                rowAutoSendMessage, rowCheckServerStatus, rowServerEnvironment, rowKeepServerEnv,
                rowLoginConfig, rowDatabase, rowExportDatabase, rowCopyDiagnostics, rowOpenDataDir, rowOpenLogDir));
        setupDeveloperRows();
        setupLogRows();
        setupXmppRows();
        setupChatRows();
        setupServerStatusRows();
        setupEnvironmentRows();
        setupLoginDatabaseRows();
        setupDiagnosticsRows();
        // Applied after setup so that every non-null row ends up 56 high, whatever its content.
        allRows.stream().filter(row -> row != null).forEach(row -> row.setPrefHeight(56));
        initializing = false;
        // The theme is read after initializing is cleared. A blank style mode falls back to
        // "light" before applyPanelTheme normalizes it.
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        // Installed before the first theme pass. The scene listener only fires on later scene
        // changes, not for a scene the root already has.
        installLifecycleHooks();
        applyPanelTheme(StringUtils.defaultIfBlank(currentTheme, "light"));
    }

    private void installLifecycleHooks() {
        // Leaving the scene counts as deactivation. Joining a scene marks the panel active and
        // registers the theme listener, but it leaves panelGeneration unchanged.
        rootPane.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                onSettingsPanelDeactivated();
            } else {
                panelActive = true;
                registerThemeListener();
            }
        });
    }

    private void applyPanelTheme(String theme) {
        // Any value other than "dark", ignoring case, becomes "light". That includes null, because
        // equalsIgnoreCase(null) returns false.
        String normalizedTheme = "dark".equalsIgnoreCase(theme) ? "dark" : "light";
        allRows.stream().filter(row -> row != null).forEach(row -> {
            row.applyThemeToRow(normalizedTheme);
            // applyCss and layout restyle and resize the row immediately instead of waiting for
            // the next pulse, so a theme switch shows at once.
            row.applyCss();
            row.layout();
        });
    }

    private void registerThemeListener() {
        // Idempotent: a second call while registered does nothing.
        if (!themeListenerRegistered) {
            ThemeEventBus.addListener(themeListener);
            themeListenerRegistered = true;
        }
    }

    private void unregisterThemeListener() {
        // Removes the listener only if this controller added it, so calling this when nothing is
        // registered does nothing.
        if (themeListenerRegistered) {
            ThemeEventBus.removeListener(themeListener);
            themeListenerRegistered = false;
        }
    }

    @Override
    public void onSettingsPanelActivated(long generation) {
        panelActive = true;
        registerThemeListener();
    }

    @Override
    public void onSettingsPanelDeactivated() {
        // Repeated deactivation with nothing active or registered returns here, so panelGeneration
        // does not climb on every extra call.
        if (!panelActive && !themeListenerRegistered) {
            return;
        }
        panelActive = false;
        // Invalidates any runLater callbacks still queued by a running server probe, which then
        // skip their label and button updates.
        panelGeneration++;
        unregisterThemeListener();
    }

    private void setupDeveloperRows() {
        // The only switch whose action also appends a developer log entry and shows a
        // notification. The other switches pass their setter directly.
        configureSwitchRow(rowDeveloperMode, tr("developer.options.enabled", "開發者模式"), "rounded",
                DeveloperOptionsSettings.isDeveloperModeEnabled(), enabled -> {
                    DeveloperOptionsSettings.setDeveloperModeEnabled(enabled);
                    DeveloperOptionsSettings.appendLog("developer_options", "mode", "enabled=" + enabled);
                    PromptBox.showNotification(promptTitle(),
                            enabled ? tr("developer.options.enable.success", "開發者選項啟用成功")
                                    : tr("developer.options.disable.success", "開發者模式已停用"),
                            true, 360, 90);
                });
    }

    /**
     * Row styles run top, middle, bottom within a group. A lone row uses "rounded".
     */
    private void setupLogRows() {
        configureSwitchRow(rowLogWrite, tr("developer.options.write.log", "啟用 Log"), "rounded-top",
                DeveloperOptionsSettings.isDeveloperLogWriteEnabled(), DeveloperOptionsSettings::setDeveloperLogWriteEnabled);
        // The click opens a confirmation dialog before anything is cleared.
        configureActionRow(rowClearDeveloperLog, tr("developer.options.clear.developer.log", "清除DB所有資料"), "rounded-middle",
                this::confirmClearDeveloperLog);
        configureActionRow(rowViewLog, tr("developer.options.view.log", "查看 Log"), "rounded-bottom",
                this::showLogDialog);
    }

    private void setupChatRows() {
        configureSwitchRow(rowAutoSendMessage, tr("developer.options.auto.send.message", "啟用 自動發送訊息"), "rounded",
                DeveloperOptionsSettings.isAutoSendMessageEnabled(), DeveloperOptionsSettings::setAutoSendMessageEnabled);
    }

    private void setupXmppRows() {
        // Unlike the other section titles, this one is set here rather than in initialize.
        xmppSectionLabel.setText(tr("developer.options.section.xmpp", "XMPP 訊息機制"));
        configureSwitchRow(rowXmppOnlineMessage, tr("developer.options.xmpp.online", "Online XMPP 訊息"), "rounded-top",
                DeveloperOptionsSettings.isXmppOnlineMessageEnabled(), DeveloperOptionsSettings::setXmppOnlineMessageEnabled);
        configureSwitchRow(rowXmppFcmMessage, tr("developer.options.xmpp.fcm", "XMPP FCM 訊息通知"), "rounded-middle",
                DeveloperOptionsSettings.isXmppFcmMessageEnabled(), DeveloperOptionsSettings::setXmppFcmMessageEnabled);
        configureSwitchRow(rowXmppLegacyOffline, tr("developer.options.xmpp.legacy", "Legacy XMPP offline"), "rounded-middle",
                DeveloperOptionsSettings.isXmppLegacyOfflineEnabled(), DeveloperOptionsSettings::setXmppLegacyOfflineEnabled);
        configureSwitchRow(rowXmppApiMessage, tr("developer.options.xmpp.api", "API 新訊息機制"), "rounded-middle",
                DeveloperOptionsSettings.isXmppApiMessageEnabled(), DeveloperOptionsSettings::setXmppApiMessageEnabled);
        configureActionRow(rowClearLegacyCursor, tr("developer.options.xmpp.clear.cursor", "清除 Legacy XMPP offline cursor"), "rounded-bottom",
                this::confirmClearLegacyCursor);
    }

    private void setupServerStatusRows() {
        configureActionRow(rowCheckServerStatus, tr("developer.options.check.server.status", "查看服務器狀態"), "rounded",
                this::showServerStatusDialog);
    }

    private void setupEnvironmentRows() {
        // The displayed value is resolved once, at setup. applyEnvironmentSelection replaces it
        // after a new choice. Resolving can also write the stored developer environment option,
        // through syncDeveloperEnvironmentOption.
        configureValueActionRow(rowServerEnvironment, tr("developer.options.current.server.env", "當前服務器環境"),
                resolveSelectedEnvironment().label(), "rounded-top", this::showEnvironmentDialog);
        configureSwitchRow(rowKeepServerEnv, tr("developer.options.keep.server.env", "登出是否保留服務器環境設置"), "rounded-bottom",
                DeveloperOptionsSettings.isKeepServerEnvironmentAfterLogout(),
                DeveloperOptionsSettings::setKeepServerEnvironmentAfterLogout);
    }

    private void setupLoginDatabaseRows() {
        configureActionRow(rowLoginConfig, tr("developer.options.view.login.config", "查看LoginConfig"), "rounded-top",
                this::showLoginConfigDialog);
        configureActionRow(rowDatabase, tr("developer.options.view.database", "查看DB"), "rounded-middle",
                this::showDatabaseInfo);
        configureActionRow(rowExportDatabase, tr("developer.options.upload.db", "上傳DB"), "rounded-bottom",
                this::exportDatabase);
    }

    private void setupDiagnosticsRows() {
        configureActionRow(rowCopyDiagnostics, tr("developer.options.copy.diagnostics", "複製診斷資訊"), "rounded-top",
                this::copyDiagnostics);
        configureActionRow(rowOpenDataDir, tr("developer.options.open.data.dir", "開啟資料目錄"), "rounded-middle",
                () -> openDirectory(BelieveConfig.getBelieveUserHome()));
        configureActionRow(rowOpenLogDir, tr("developer.options.open.log.dir", "開啟 Log 目錄"), "rounded-bottom",
                () -> openDirectory(LogRuntimeConfig.resolveLogDir()));
    }

    /**
     * Builds a switch row. A null row does nothing. The switch gets its starting state before its
     * listener is attached, and the listener passes a null new value to the action as false.
     */
    private void configureSwitchRow(RoundedRow row, String title, String rowStyle, boolean selected, Consumer<Boolean> action) {
        if (row == null) {
            return;
        }
        row.setLeftText(title);
        row.setRowStyle(rowStyle);
        row.setCursor(Cursor.HAND);
        SlideSwitch slideSwitch = new SlideSwitch();
        slideSwitch.setSelected(selected);
        slideSwitch.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (initializing) {
                return;
            }
            action.accept(Boolean.TRUE.equals(newValue));
        });
        row.setRightNode(slideSwitch);
        // An event filter runs before the switch's own handlers. A click on the switch or any of
        // its children is left alone so the switch toggles itself. A click anywhere else on the
        // row flips the switch, which fires the listener, and is consumed so the row does not
        // handle it again.
        row.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (isDescendantOf(event.getPickResult().getIntersectedNode(), slideSwitch)) {
                return;
            }
            slideSwitch.setSelected(!slideSwitch.isSelected());
            event.consume();
        });
    }

    private void configureActionRow(RoundedRow row, String title, String rowStyle, Runnable action) {
        configureValueActionRow(row, title, null, rowStyle, action);
    }

    /**
     * A blank or null value gives a bare chevron; otherwise the value label sits before the
     * chevron. The filter runs the action for a click anywhere on the row and consumes it.
     */
    private void configureValueActionRow(RoundedRow row, String title, String value, String rowStyle, Runnable action) {
        if (row == null) {
            return;
        }
        row.setLeftText(title);
        row.setRowStyle(rowStyle);
        row.setCursor(Cursor.HAND);
        row.setRightNode(StringUtils.isBlank(value) ? createChevronNode() : createValueChevronNode(value));
        row.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            action.run();
            event.consume();
        });
    }

    private Node createValueNode(String value) {
        // CENTER_ELLIPSIS keeps the start and end of a long value within 360 pixels. The tooltip
        // shows the full text.
        String display = StringUtils.defaultIfBlank(value, "-");
        Label label = new Label(display);
        label.getStyleClass().add("developer-value-label");
        label.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        label.setMaxWidth(360);
        label.setAlignment(Pos.CENTER_RIGHT);
        label.setTooltip(new Tooltip(display));
        return label;
    }

    private Node createChevronNode() {
        Label label = new Label(">");
        label.getStyleClass().add("developer-chevron-label");
        HBox box = new HBox(label);
        box.setAlignment(Pos.CENTER_RIGHT);
        // Mouse-transparent so clicks fall through to the row, whose filter runs the action.
        box.setMouseTransparent(true);
        return box;
    }

    private Node createValueChevronNode(String value) {
        HBox box = new HBox(8, createValueNode(value), createChevronNode());
        box.setAlignment(Pos.CENTER_RIGHT);
        box.setMouseTransparent(true);
        return box;
    }

    private void copyDiagnostics() {
        // Copies the text first, then logs and notifies. No dialog is shown.
        copyToClipboard(buildDiagnosticsText());
        DeveloperOptionsSettings.appendLog("developer_options", "copy_diagnostics", "copied=true");
        showToast(tr("developer.options.copy.success", "已複製診斷資訊"));
    }

    /**
     * A null path does nothing. The directory is created if missing. If the desktop can open
     * folders, it is opened, logged, and the method returns. If opening is unsupported or any step
     * throws, the path is copied to the clipboard and a toast says so.
     */
    private void openDirectory(Path dir) {
        if (dir == null) {
            return;
        }
        try {
            Files.createDirectories(dir);
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(dir.toFile());
                DeveloperOptionsSettings.appendLog("developer_options", "open_directory", dir.toString());
                return;
            }
        } catch (Exception ex) {
            logger.warn("open developer directory failed path={}", dir, ex);
        }
        copyToClipboard(dir.toString());
        showToast(tr("developer.options.path.copied", "已複製路徑"));
    }

    private void showLogDialog() {
        String developerLog = DeveloperOptionsSettings.readDeveloperLogTail();
        // Reads the end of application.log in the resolved log folder, passing 96 * 1024 (98304)
        // as the tail limit.
        String appLog = DeveloperOptionsSettings.readTextTail(
                LogRuntimeConfig.resolveLogDir().resolve("application.log"), 96 * 1024);
        // When both tails are blank, the dialog shows the localized "no log" text instead of an
        // empty area.
        String content = buildLogContent(developerLog, appLog);
        showTextDialog(tr("developer.options.log.dialog.title", "開發者 Log"), content, true);
        // Logged after the blocking dialog closes.
        DeveloperOptionsSettings.appendLog("developer_options", "view_log", "shown=true");
    }

    private void confirmClearDeveloperLog() {
        Dialog<Boolean> dialog = createBaseDialog(tr("developer.options.clear.developer.log", "清除DB所有資料"));
        ButtonType cancel = new ButtonType(tr("cancel", "取消"), ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType confirm = new ButtonType(tr("ok", "確定"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(cancel, confirm);
        dialog.getDialogPane().setContent(new Label(tr("developer.options.clear.confirm", "是否要清除Log所有資料")));
        // Only the confirm button maps to true. Cancel and the window close both give false, and
        // orElse(false) covers an empty result, so clearing needs an explicit confirm.
        dialog.setResultConverter(button -> button == confirm);
        if (Boolean.TRUE.equals(dialog.showAndWait().orElse(false))) {
            DeveloperOptionsSettings.clearDeveloperLog();
            showToast(tr("developer.options.clear.success", "開發者 Log 已清除"));
        }
    }

    private void confirmClearLegacyCursor() {
        // Read once before the dialog, so the name shown to the user is the same one whose cursor
        // is deleted.
        String username = BelieveManager.getSessionManager().getUsername();
        Dialog<Boolean> dialog = createBaseDialog(tr("developer.options.xmpp.clear.cursor", "清除 Legacy XMPP offline cursor"));
        dialog.getDialogPane().getStyleClass().add("developer-xmpp-cursor-dialog");
        ButtonType cancel = new ButtonType(tr("cancel", "取消"), ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType confirm = new ButtonType(tr("ok", "確定"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(cancel, confirm);
        dialog.getDialogPane().setContent(new Label(
                tr("developer.options.xmpp.clear.cursor.confirm", "是否清除目前帳號保存的 Legacy XMPP offline cursor？") +
                        System.lineSeparator() + System.lineSeparator() + "User: " + username));
        dialog.setResultConverter(button -> button == confirm);
        if (Boolean.TRUE.equals(dialog.showAndWait().orElse(false))) {
            try {
                // Runs in order: delete the stored cursor rows, mark the reset, then log. An
                // exception at any step goes to the failure toast, but steps already done are not
                // undone.
                OfflineMsgCursorDAO.deleteByUsername(username);
                DeveloperOptionsSettings.markXmppLegacyCursorReset(username);
                DeveloperOptionsSettings.appendLog("developer_options", "xmpp_legacy_cursor_clear", "username=" + username);
                showToast(tr("developer.options.xmpp.clear.cursor.success", "Legacy cursor 已清除"));
            } catch (Exception ex) {
                logger.warn("[DEVELOPER_OPTIONS] clear legacy offline cursor failed username={}", username, ex);
                showToast(tr("developer.options.xmpp.clear.cursor.failed", "Legacy cursor 清除失敗"));
            }
        }
    }

    /**
     * Opens without blocking (show, not showAndWait) and starts the first probe from onShown, so
     * the dialog is on screen before any connection is tried.
     */
    private void showServerStatusDialog() {
        Dialog<Void> dialog = createBaseDialog(tr("developer.options.check.server.status", "查看服務器狀態"));
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.getDialogPane().getStyleClass().add("developer-status-dialog");
        dialog.getDialogPane().setHeaderText(null);
        dialog.getDialogPane().setGraphic(null);
        dialog.getDialogPane().setPrefWidth(760);
        ButtonType refresh = new ButtonType(tr("developer.options.refresh", "重新檢查"), ButtonBar.ButtonData.OTHER);
        // ButtonData.OTHER places the refresh button apart from Close.
        dialog.getDialogPane().getButtonTypes().addAll(refresh, ButtonType.CLOSE);
        ServerStatusView statusView = createServerStatusView(serverStatusTargets());
        dialog.getDialogPane().setContent(statusView.root());
        Button refreshButton = (Button) dialog.getDialogPane().lookupButton(refresh);
        // Consuming ACTION in a filter keeps the dialog open; without it, pressing refresh would
        // close the dialog like any other button.
        refreshButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            runServerStatusCheck(statusView, refreshButton);
        });
        dialog.setOnShown(event -> runServerStatusCheck(statusView, refreshButton));
        dialog.show();
    }

    /**
     * Builds one card per host with one small card per port, each starting as a "-" pending pill.
     * statusLabels maps host to port to pill label. Both levels are LinkedHashMaps, so the probe
     * runs in the same order the cards appear.
     */
    private ServerStatusView createServerStatusView(Map<String, List<Integer>> targets) {
        Label titleLabel = new Label(tr("developer.options.check.server.status", "查看服務器狀態"));
        titleLabel.getStyleClass().add("developer-status-title");
        Label summaryLabel = new Label();
        summaryLabel.getStyleClass().add("developer-status-summary");

        VBox cardList = new VBox(10);
        cardList.getStyleClass().add("developer-status-card-list");
        Map<String, Map<Integer, Label>> statusLabels = new LinkedHashMap<>();
        for (Map.Entry<String, List<Integer>> entry : targets.entrySet()) {
            Label hostLabel = new Label(entry.getKey());
            hostLabel.getStyleClass().add("developer-status-host");
            HBox portList = new HBox(8);
            portList.getStyleClass().add("developer-status-port-list");
            Map<Integer, Label> portStatusLabels = new LinkedHashMap<>();
            for (Integer port : entry.getValue()) {
                Label portLabel = new Label(String.valueOf(port));
                portLabel.getStyleClass().add("developer-status-port-number");
                Label statusLabel = new Label("-");
                applyServerStatusState(statusLabel, "-", "developer-status-pill-pending");
                portStatusLabels.put(port, statusLabel);
                VBox portCard = new VBox(5, portLabel, statusLabel);
                portCard.getStyleClass().add("developer-status-port-card");
                portCard.setAlignment(Pos.CENTER);
                portCard.setMinWidth(88);
                portList.getChildren().add(portCard);
            }
            VBox hostCard = new VBox(10, hostLabel, portList);
            hostCard.getStyleClass().add("developer-status-card");
            cardList.getChildren().add(hostCard);
            statusLabels.put(entry.getKey(), portStatusLabels);
        }

        ScrollPane scroll = new ScrollPane(cardList);
        scroll.getStyleClass().add("developer-status-scroll");
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // The card list scrolls vertically only, with a preferred viewport of 440 pixels.
        scroll.setPrefViewportHeight(440);

        VBox content = new VBox(12, titleLabel, summaryLabel, scroll);
        content.getStyleClass().add("developer-status-content");
        return new ServerStatusView(content, summaryLabel, statusLabels);
    }

    /**
     * Resets the pills and disables refresh on the FX thread, then probes every host and port one
     * by one on the common pool. Each result is posted back with runLater. The worker only reads
     * the map keys, and every label change happens on the FX thread.
     */
    private void runServerStatusCheck(ServerStatusView statusView, Button refreshButton) {
        resetServerStatusView(statusView);
        refreshButton.setDisable(true);
        // Captured before the async work starts. Comparing it with the live panelGeneration tells
        // each callback whether the panel was deactivated since this check began.
        int generation = panelGeneration;
        CompletableFuture.runAsync(() -> {
            // Counted from the map, so the total matches the cards: 8 hosts with 5 ports each
            // gives 40.
            int total = countServerStatusPorts(statusView);
            int checked = 0;
            int ok = 0;
            int failed = 0;
            try {
                for (Map.Entry<String, Map<Integer, Label>> entry : statusView.statusLabels().entrySet()) {
                    String host = entry.getKey();
                    for (Integer port : entry.getValue().keySet()) {
                        boolean reachable = isHostReachable(host, port, SERVER_STATUS_TIMEOUT_MS);
                        checked++;
                        if (reachable) {
                            ok++;
                        } else {
                            failed++;
                        }
                        // Copies of the counters for the lambda, which needs effectively final
                        // values. After the third probe, with two successes and one failure, the
                        // summary reads "2/40 OK · 1 FAILED · 3/40".
                        int checkedSnapshot = checked;
                        int okSnapshot = ok;
                        int failedSnapshot = failed;
                        Platform.runLater(() -> {
                            // Drops the update if the panel is inactive or has been deactivated
                            // since this check began.
                            if (!panelActive || generation != panelGeneration) {
                                return;
                            }
                            updateServerStatus(statusView, host, port, reachable);
                            statusView.summaryLabel().setText(okSnapshot + "/" + total + " OK · "
                                    + failedSnapshot + " FAILED · " + checkedSnapshot + "/" + total);
                        });
                    }
                }
                // Logged only when the loop finishes without throwing. The finally block runs
                // either way.
                DeveloperOptionsSettings.appendLog("developer_options", "check_server_status", "finished=true");
            } finally {
                Platform.runLater(() -> {
                    // The button is re-enabled only for the same generation. After a deactivation
                    // in mid-check, it stays disabled until a new check runs.
                    if (panelActive && generation == panelGeneration) {
                        refreshButton.setDisable(false);
                    }
                });
            }
        });
    }

    private void resetServerStatusView(ServerStatusView statusView) {
        statusView.summaryLabel().setText(tr("developer.options.server.status.checking", "重新檢查服務器狀態中"));
        for (Map<Integer, Label> hostStatuses : statusView.statusLabels().values()) {
            for (Label statusLabel : hostStatuses.values()) {
                // "..." marks ports being re-checked, as opposed to the "-" shown before the first
                // check.
                applyServerStatusState(statusLabel, "...", "developer-status-pill-pending");
            }
        }
    }

    private int countServerStatusPorts(ServerStatusView statusView) {
        int total = 0;
        for (Map<Integer, Label> hostStatuses : statusView.statusLabels().values()) {
            total += hostStatuses.size();
        }
        return total;
    }

    private void updateServerStatus(ServerStatusView statusView, String host, Integer port, boolean reachable) {
        // Unknown hosts or ports are ignored instead of throwing.
        Map<Integer, Label> hostStatuses = statusView.statusLabels().get(host);
        if (hostStatuses == null) {
            return;
        }
        Label statusLabel = hostStatuses.get(port);
        if (statusLabel == null) {
            return;
        }
        applyServerStatusState(statusLabel,
                reachable ? "OK" : "FAILED",
                reachable ? "developer-status-pill-ok" : "developer-status-pill-failed");
    }

    private void applyServerStatusState(Label statusLabel, String text, String stateClass) {
        statusLabel.setText(text);
        // setAll replaces the whole class list, so the pill never collects old ok, failed or
        // pending classes. After the call the label carries only these two classes.
        statusLabel.getStyleClass().setAll("developer-status-pill", stateClass);
    }

    private Map<String, List<Integer>> serverStatusTargets() {
        // One immutable list is shared by all hosts. Every host is probed on these five ports, in
        // this order.
        List<Integer> ports = List.of(80, 8080, 5222, 5223, 443);
        Map<String, List<Integer>> targets = new LinkedHashMap<>();
        // Keys are plain host names passed to InetSocketAddress, which resolves them when the
        // connect runs.
        targets.put("app-server.example", ports);
        targets.put("admin-server.example", ports);
        targets.put("mall-server.example", ports);
        targets.put("core-server.example", ports);
        targets.put("apps-server.example", ports);
        targets.put("web-server.example", ports);
        targets.put("media-server.example", ports);
        targets.put("interface-server.example", ports);
        return targets;
    }

    /**
     * Success means a TCP connection opened within the timeout. Refusal, timeout and an unresolved
     * name all throw IOException and give false. The socket is closed by try-with-resources either
     * way.
     */
    private boolean isHostReachable(String host, int port, int timeoutMillis) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Blocks until the dialog closes. OK returns the highlighted option, Cancel returns null, and
     * a double-click returns the clicked option directly. ifPresent applies the result only when
     * it is non-null. Choosing the option that is already current applies it again.
     */
    private void showEnvironmentDialog() {
        List<ServerEnvironmentOption> options = serverEnvironmentOptions();
        ServerEnvironmentOption selected = resolveSelectedEnvironment();
        Dialog<ServerEnvironmentOption> dialog = createBaseDialog(tr("developer.options.select.server.env", "選擇服務器環境"));
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.getDialogPane().getStyleClass().add("developer-env-dialog");
        dialog.getDialogPane().setHeaderText(null);
        dialog.getDialogPane().setGraphic(null);
        dialog.getDialogPane().setPrefWidth(420);
        ButtonType cancel = new ButtonType(tr("cancel", "取消"), ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType ok = new ButtonType(tr("ok", "確定"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(cancel, ok);
        // Holds the highlighted choice while the dialog is open; it starts at the currently
        // resolved environment.
        ObjectProperty<ServerEnvironmentOption> selectedOption = new SimpleObjectProperty<>(selected);
        dialog.getDialogPane().setContent(createEnvironmentDialogContent(options, selectedOption, dialog));
        dialog.setResultConverter(button -> button == ok ? selectedOption.get() : null);
        dialog.showAndWait().ifPresent(this::applyEnvironmentSelection);
    }

    private VBox createEnvironmentDialogContent(List<ServerEnvironmentOption> options,
                                                ObjectProperty<ServerEnvironmentOption> selectedOption,
                                                Dialog<ServerEnvironmentOption> dialog) {
        Label title = new Label(tr("developer.options.select.server.env", "選擇服務器環境"));
        title.getStyleClass().add("developer-env-title");

        VBox optionList = new VBox(8);
        optionList.getStyleClass().add("developer-env-options");
        List<HBox> rows = new ArrayList<>();
        for (ServerEnvironmentOption option : options) {
            HBox row = createEnvironmentOptionRow(option);
            // A single click highlights the row. With a click count of 2 or more, setResult
            // bypasses the result converter and closes the dialog at once. The first click of a
            // double-click has already highlighted the row.
            row.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
                selectedOption.set(option);
                refreshEnvironmentOptionRows(rows, selectedOption.get());
                if (event.getClickCount() >= 2) {
                    dialog.setResult(option);
                    dialog.close();
                }
                event.consume();
            });
            rows.add(row);
            optionList.getChildren().add(row);
        }
        // Highlights the starting choice before the dialog is shown.
        refreshEnvironmentOptionRows(rows, selectedOption.get());

        VBox content = new VBox(14, title, optionList);
        content.getStyleClass().add("developer-env-content");
        return content;
    }

    private HBox createEnvironmentOptionRow(ServerEnvironmentOption option) {
        Circle dot = new Circle(5);
        dot.getStyleClass().add("developer-env-dot");
        Label name = new Label(option.label());
        name.getStyleClass().add("developer-env-name");
        // Displays the serverEnv code in upper case, for example "ite" as "ITE".
        Label env = new Label(option.serverEnv().toUpperCase());
        env.getStyleClass().add("developer-env-code");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(12, dot, name, spacer, env);
        row.getStyleClass().add("developer-env-option");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setCursor(Cursor.HAND);
        // Stores the option's type so refreshEnvironmentOptionRows can match rows without keeping
        // the option objects.
        row.setUserData(option.type());
        return row;
    }

    private void refreshEnvironmentOptionRows(List<HBox> rows, ServerEnvironmentOption selectedOption) {
        for (HBox row : rows) {
            // The pattern match unboxes the Integer user data. A row whose user data is not an
            // Integer is never highlighted.
            boolean selected = selectedOption != null
                    && row.getUserData() instanceof Integer type
                    && type == selectedOption.type();
            // Removing before adding keeps the selected class on a row at most once, however many
            // refreshes run.
            row.getStyleClass().remove("developer-env-option-selected");
            if (selected) {
                row.getStyleClass().add("developer-env-option-selected");
            }
        }
    }

    /**
     * Order matters: first the stored developer type, then the session index, env and label, the
     * "curServer" config key, and the native auth base. A failure in the native call is logged at
     * debug and the rest still runs. Caches are cleared before the row, toast and async refresh,
     * so nothing reads data cached for the old environment.
     */
    private void applyEnvironmentSelection(ServerEnvironmentOption option) {
        DeveloperOptionsSettings.setServerEnvironmentOption(option.type());
        BelieveManager.getSessionManager().setCurServerIndex(option.desktopIndex());
        BelieveManager.getSessionManager().setServerEnv(option.serverEnv());
        BelieveManager.getSessionManager().setCurrentServer(option.label());
        BelieveConfig.put("curServer", option.desktopIndex());
        try {
            ConfigSetJni.setBelieveAuthWS(option.serverEnv());
        } catch (Exception ex) {
            logger.debug("set developer server environment auth base failed env={}", option.serverEnv(), ex);
        }
        clearEnvironmentSensitiveCaches();
        DeveloperOptionsSettings.appendLog("developer_options", "server_env_change",
                "label=" + option.label() + ",desktopIndex=" + option.desktopIndex() + ",env=" + option.serverEnv());
        rowServerEnvironment.setRightNode(createValueChevronNode(option.label()));
        showToast(tr("developer.options.server.env.changed", "伺服器環境已更新，正在刷新資料"));
        refreshAfterEnvironmentSelection(option);
    }

    /**
     * Refreshes network settings on the common pool. Then, on the FX thread, clears caches and
     * requests a reconnect. When the reconnect completes, success clears caches again and
     * refreshes the main window; any other outcome, including an error or a null result, shows the
     * failure toast.
     */
    private void refreshAfterEnvironmentSelection(ServerEnvironmentOption option) {
        CompletableFuture.supplyAsync(() -> refreshNetworkSettingsForEnvironment(option))
                .whenComplete((networkChanged, networkError) -> Platform.runLater(() -> {
                    if (networkError != null) {
                        logger.warn("refresh network settings failed after developer env change env={}", option.serverEnv(), networkError);
                    }
                    // Cleared again after the network refresh, so anything cached while it was in
                    // flight is dropped before reconnecting.
                    clearEnvironmentSensitiveCaches();
                    CompletableFuture<Boolean> reconnectFuture = ReconnectService.getInstance()
                            .requestReconnectForNetworkChangeFuture();
                    reconnectFuture.whenComplete((success, reconnectError) -> Platform.runLater(() -> {
                        if (reconnectError != null) {
                            logger.warn("refresh reconnect failed after developer env change env={}", option.serverEnv(), reconnectError);
                        }
                        if (Boolean.TRUE.equals(success)) {
                            // A third clear right before the main window refresh drops data cached
                            // during the reconnect.
                            clearEnvironmentSensitiveCaches();
                            MainWindowsController.refreshAfterServerEnvironmentChange();
                            showToast(tr("developer.options.server.env.refreshed", "伺服器環境已刷新"));
                        } else {
                            showToast(tr("developer.options.server.env.refresh.failed", "伺服器環境已更新，連線刷新失敗"));
                        }
                    }));
                }));
    }

    /**
     * Catches every Exception and returns false, so only an Error reaches the networkError
     * argument in refreshAfterEnvironmentSelection.
     */
    private boolean refreshNetworkSettingsForEnvironment(ServerEnvironmentOption option) {
        try {
            boolean changed = DynamicPortManager.getInstance().refreshNetworkSettings();
            logger.info("[DeveloperEnv] network settings refreshed env={} changed={}", option.serverEnv(), changed);
            return changed;
        } catch (Exception ex) {
            logger.debug("refresh network settings failed after developer env change env={}", option.serverEnv(), ex);
            return false;
        }
    }

    /**
     * The process-wide caches are cleared first, even when there is no session. The session's
     * cached fields are reset only if a session exists, and each collection is null-checked before
     * clear.
     */
    private void clearEnvironmentSensitiveCaches() {
        SessionManager session = BelieveManager.getSessionManager();
        RetrofitClient.clearAllCaches();
        BelieveAPI.resetHomeOaCacheState();
        ChatRevGroup.clearMucInfoCaches();
        ChatChannelUtils.clearChatList();
        ImageCache.getInstance().reset();
        if (session == null) {
            return;
        }
        session.clearHostConfigCache();
        session.setHomeBanner(null);
        session.setHomeModule(null);
        session.setOrgMembers(null);
        session.setMyContactItem(null);
        if (session.getHomeFunction() != null) {
            session.getHomeFunction().clear();
        }
        if (session.getIsAllowChat() != null) {
            session.getIsAllowChat().clear();
        }
        if (session.getRosterItemMap() != null) {
            session.getRosterItemMap().clear();
        }
        if (session.getBelieveInfo() != null) {
            session.getBelieveInfo().clear();
        }
        // The contact list is emptied and then set to null, so anything else holding the old list
        // also sees it empty.
        if (session.getContactList() != null) {
            session.getContactList().clear();
            session.setContactList(null);
        }
    }

    /**
     * Tries, in order: the session's current server index, the "curServer" config value, the
     * session's serverEnv (non-prod only), the stored developer type, and finally the first
     * option. For example, index 4 gives the ITE entry (type 999). If index 7, no config value and
     * env "prod" all fail, a stored type 2 gives desktop index 2, and an unknown stored type falls
     * back to options.get(0).
     */
    private ServerEnvironmentOption resolveSelectedEnvironment() {
        List<ServerEnvironmentOption> options = serverEnvironmentOptions();
        int index = BelieveManager.getSessionManager().getCurServerIndex();
        ServerEnvironmentOption current = findEnvironmentByDesktopIndex(options, index);
        if (current == null) {
            Integer configuredServerIndex = BelieveConfig.get("curServer", Integer.class);
            if (configuredServerIndex != null) {
                current = findEnvironmentByDesktopIndex(options, configuredServerIndex);
            }
        }
        if (current == null) {
            current = findEnvironmentByServerEnv(options, BelieveManager.getSessionManager().getServerEnv());
        }
        if (current != null) {
            // Matches from the first three sources are written back as the developer type, so the
            // stored option follows the real session state.
            syncDeveloperEnvironmentOption(current);
            return current;
        }
        int configured = DeveloperOptionsSettings.getServerEnvironmentOption();
        ServerEnvironmentOption saved = findEnvironmentByType(options, configured);
        return saved == null ? options.get(0) : saved;
    }

    private List<ServerEnvironmentOption> serverEnvironmentOptions() {
        // The "servers" translation is split on commas. A missing value becomes "" and splits to
        // one blank entry, so every name uses its fallback. A value with two names fills the first
        // two entries and falls back for the rest.
        String[] serverNames = StringUtils.defaultString(BelieveManager.getI18nUtil().get("servers")).split(",");
        String taiwan = serverName(serverNames, 0, "台灣");
        String china = serverName(serverNames, 1, "大陸");
        String india = serverName(serverNames, 2, "印度");
        String vietnam = serverName(serverNames, 3, "越南");
        // The first four entries use type equal to desktopIndex. The fifth uses type 999 with
        // desktop index 4. Three entries share serverEnv "prod", which is why a lookup by
        // serverEnv refuses "prod".
        return List.of(
                new ServerEnvironmentOption(0, taiwan, 0, "prod"),
                new ServerEnvironmentOption(1, china, 1, "prod"),
                new ServerEnvironmentOption(2, india, 2, "in"),
                new ServerEnvironmentOption(3, vietnam, 3, "prod"),
                new ServerEnvironmentOption(999, "ITE", 4, "ite"));
    }

    /**
     * Returns the first match, or null if no option has this index.
     */
    private ServerEnvironmentOption findEnvironmentByDesktopIndex(List<ServerEnvironmentOption> options, int desktopIndex) {
        for (ServerEnvironmentOption option : options) {
            if (option.desktopIndex() == desktopIndex) {
                return option;
            }
        }
        return null;
    }

    private ServerEnvironmentOption findEnvironmentByType(List<ServerEnvironmentOption> options, int type) {
        for (ServerEnvironmentOption option : options) {
            if (option.type() == type) {
                return option;
            }
        }
        return null;
    }

    private ServerEnvironmentOption findEnvironmentByServerEnv(List<ServerEnvironmentOption> options, String serverEnv) {
        // Trims and lower-cases first, so " IN " matches the "in" entry. Blank and "prod" return
        // null because several options share "prod".
        String normalized = StringUtils.trimToEmpty(serverEnv).toLowerCase();
        if (StringUtils.isBlank(normalized) || "prod".equals(normalized)) {
            return null;
        }
        for (ServerEnvironmentOption option : options) {
            if (normalized.equals(option.serverEnv())) {
                return option;
            }
        }
        return null;
    }

    private void syncDeveloperEnvironmentOption(ServerEnvironmentOption option) {
        // Writes only when the stored type differs, to avoid a store write on every resolve.
        if (option != null && DeveloperOptionsSettings.getServerEnvironmentOption() != option.type()) {
            DeveloperOptionsSettings.setServerEnvironmentOption(option.type());
        }
    }

    private String serverName(String[] serverNames, int index, String fallback) {
        // Guards both ends of the array; an out-of-range or blank entry returns the fallback.
        if (serverNames != null && index >= 0 && index < serverNames.length) {
            return StringUtils.defaultIfBlank(serverNames[index], fallback);
        }
        return fallback;
    }

    private void showLoginConfigDialog() {
        // Shows the config file's path, followed by its whole contents read as UTF-8. A missing
        // file shows a localized notice, and a read failure shows the exception message instead.
        Path configPath = BelieveConfig.getBelieveUserHome().resolve("Believe.config");
        String content = tr("developer.options.login.config.path", "LoginConfig 路徑") + ": " + configPath + System.lineSeparator()
                + System.lineSeparator();
        try {
            if (Files.exists(configPath)) {
                content += Files.readString(configPath, StandardCharsets.UTF_8);
            } else {
                content += tr("developer.options.file.not.exists", "檔案不存在");
            }
        } catch (Exception ex) {
            content += ex.getMessage();
        }
        showTextDialog(tr("developer.options.view.login.config", "查看LoginConfig"), content, true);
        DeveloperOptionsSettings.appendLog("developer_options", "view_login_config", "path=" + configPath);
    }

    private void showDatabaseInfo() {
        StringBuilder builder = new StringBuilder();
        String dbPath = StringUtils.defaultIfBlank(SQLiteHelper.getDatabasePath(), "-");
        appendLine(builder, tr("developer.options.database.version", "DB Ver."),
                String.valueOf(readDatabaseUserVersion()));
        appendLine(builder, tr("developer.options.server.host", "Server host"), safeValue(ConfigSetJni::getServerHost));
        appendLine(builder, tr("developer.options.database.path", "DB Path"), dbPath);
        appendLine(builder, tr("developer.options.database.size", "DB Size"), describeFileSize(dbPath));
        showTextDialog(tr("developer.options.view.database", "查看DB"), builder.toString(), true);
        DeveloperOptionsSettings.appendLog("developer_options", "view_database", "path=" + dbPath);
    }

    /**
     * Copies the database to developer/database under the user home as
     * app_database_<yyyyMMdd_HHmmss>.db. Names are at one-second resolution and REPLACE_EXISTING
     * is set, so two exports in the same second overwrite each other. A blank path or a missing
     * file stops with a toast before any folder is created.
     */
    private void exportDatabase() {
        String dbPath = SQLiteHelper.getDatabasePath();
        if (StringUtils.isBlank(dbPath) || !Files.exists(Path.of(dbPath))) {
            showToast(tr("developer.options.database.not.exists", "DB文件不存在"));
            return;
        }
        try {
            Path exportDir = BelieveConfig.getBelieveUserHome().resolve("developer").resolve("database");
            Files.createDirectories(exportDir);
            String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
                    .format(LocalDateTime.now());
            Path target = exportDir.resolve("app_database_" + timestamp + ".db");
            Files.copy(Path.of(dbPath), target, StandardCopyOption.REPLACE_EXISTING);
            // The copied file path goes to the clipboard. The openDirectory call below can replace
            // it with the folder path when the desktop cannot open folders.
            copyToClipboard(target.toString());
            DeveloperOptionsSettings.appendLog("developer_options", "export_database", target.toString());
            showToast(tr("developer.options.database.exported", "DB 已匯出，路徑已複製"));
            openDirectory(exportDir);
        } catch (Exception ex) {
            logger.warn("export database failed path={}", dbPath, ex);
            showToast(tr("developer.options.database.export.failed", "DB 匯出失敗"));
        }
    }

    private int readDatabaseUserVersion() {
        // try-with-resources closes the result set, statement and connection in reverse order. Any
        // failure, including a failed connection, returns -1.
        try (Connection conn = SQLiteHelper.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA user_version")) {
            return rs.next() ? rs.getInt(1) : -1;
        } catch (Exception ex) {
            logger.debug("read database version failed", ex);
            return -1;
        }
    }

    /**
     * Uses binary steps. 1023 bytes gives "1023 B", 1536 gives "1.5 KB", and 5242880 gives "5.0
     * MB". String.format uses the default locale, so the decimal mark can differ. A blank path or
     * an unreadable file gives "-".
     */
    private String describeFileSize(String path) {
        if (StringUtils.isBlank(path)) {
            return "-";
        }
        try {
            long bytes = Files.size(Path.of(path));
            if (bytes < 1024L) {
                return bytes + " B";
            }
            if (bytes < 1024L * 1024L) {
                return String.format("%.1f KB", bytes / 1024.0);
            }
            return String.format("%.1f MB", bytes / 1024.0 / 1024.0);
        } catch (Exception ex) {
            return "-";
        }
    }

    /**
     * Every dialog in this panel is built here. It copies the panel's stylesheets so the dialog
     * matches the panel theme, and sets an owner only when the panel already has a window;
     * otherwise the dialog is shown without an owner.
     */
    private <T> Dialog<T> createBaseDialog(String title) {
        Dialog<T> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.getDialogPane().getStyleClass().addAll("settings-shared", "developer-log-dialog");
        if (rootPane != null) {
            dialog.getDialogPane().getStylesheets().addAll(rootPane.getStylesheets());
            if (rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                dialog.initOwner(rootPane.getScene().getWindow());
            }
        }
        return dialog;
    }

    /**
     * Shows read-only, unwrapped text at 720 by 480 and blocks until closed.
     */
    private void showTextDialog(String title, String content, boolean copyButton) {
        Dialog<Void> dialog = createBaseDialog(title);
        ButtonType copy = new ButtonType(tr("copy", "複製"), ButtonBar.ButtonData.OTHER);
        if (copyButton) {
            dialog.getDialogPane().getButtonTypes().add(copy);
        }
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        TextArea textArea = new TextArea(StringUtils.defaultString(content));
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setPrefSize(720, 480);
        dialog.getDialogPane().setContent(textArea);
        if (copyButton) {
            Button copyNode = (Button) dialog.getDialogPane().lookupButton(copy);
            // Consuming ACTION keeps the dialog open after copying. The copy takes the area's
            // current text, and the toast reuses the diagnostics copy message.
            copyNode.addEventFilter(ActionEvent.ACTION, event -> {
                event.consume();
                copyToClipboard(textArea.getText());
                showToast(tr("developer.options.copy.success", "已複製診斷資訊"));
            });
        }
        dialog.showAndWait();
    }

    /**
     * Builds "key: value" lines. Session and native lookups go through safeValue, so an exception
     * there becomes "-" instead of aborting the report.
     */
    private String buildDiagnosticsText() {
        StringBuilder builder = new StringBuilder();
        appendLine(builder, "App", BuildVersion.VERSION);
        appendLine(builder, "Developer mode", String.valueOf(DeveloperOptionsSettings.isDeveloperModeEnabled()));
        appendLine(builder, "Developer log write", String.valueOf(DeveloperOptionsSettings.isDeveloperLogWriteEnabled()));
        appendLine(builder, "Auto send message", String.valueOf(DeveloperOptionsSettings.isAutoSendMessageEnabled()));
        appendLine(builder, "Server environment option", String.valueOf(DeveloperOptionsSettings.getServerEnvironmentOption()));
        appendLine(builder, "Keep server env after logout", String.valueOf(DeveloperOptionsSettings.isKeepServerEnvironmentAfterLogout()));
        appendLine(builder, "OS", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        appendLine(builder, "Java", System.getProperty("java.version"));
        appendLine(builder, "User", safeValue(() -> BelieveManager.getSessionManager().getUsername()));
        appendLine(builder, "JID", safeValue(() -> String.valueOf(BelieveManager.getSessionManager().getJID())));
        appendLine(builder, "Server env", safeValue(() -> BelieveManager.getSessionManager().getServerEnv()));
        appendLine(builder, "Server address", safeValue(() -> String.valueOf(BelieveManager.getSessionManager().getServerAddress())));
        appendLine(builder, "Server host", safeValue(ConfigSetJni::getServerHost));
        appendLine(builder, "Subscribe host", safeValue(ConfigSetJni::getSubscribeHost));
        appendLine(builder, "Database", SQLiteHelper.getDatabasePath());
        appendLine(builder, "Data dir", BelieveConfig.getBelieveUserHome().toString());
        appendLine(builder, "Log dir", LogRuntimeConfig.resolveLogDir().toString());
        appendLine(builder, "Developer log", DeveloperOptionsSettings.getDeveloperLogPath().toString());
        return builder.toString();
    }

    private String buildLogContent(String developerLog, String appLog) {
        StringBuilder builder = new StringBuilder();
        // Each log section is included only when non-blank. The developer section ends with a
        // blank line to set it apart from the application section.
        if (StringUtils.isNotBlank(developerLog)) {
            builder.append("[Developer]").append(System.lineSeparator())
                    .append(developerLog.trim()).append(System.lineSeparator())
                    .append(System.lineSeparator());
        }
        if (StringUtils.isNotBlank(appLog)) {
            builder.append("[Application]").append(System.lineSeparator())
                    .append(appLog.trim());
        }
        if (builder.isEmpty()) {
            return tr("developer.options.log.empty", "目前沒有可顯示的 Log");
        }
        return builder.toString();
    }

    /**
     * Blank or null values print as "-" so every key keeps a visible value.
     */
    private void appendLine(StringBuilder builder, String key, String value) {
        builder.append(key).append(": ").append(StringUtils.defaultIfBlank(value, "-"))
                .append(System.lineSeparator());
    }

    private void copyToClipboard(String value) {
        ClipboardContent content = new ClipboardContent();
        // A null value is written as an empty string.
        content.putString(StringUtils.defaultString(value));
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Walks up the parent chain starting at the node itself, so a click right on the ancestor also
     * counts. A null node returns false.
     */
    private boolean isDescendantOf(Node node, Node possibleAncestor) {
        for (Node current = node; current != null; current = current.getParent()) {
            if (current == possibleAncestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Catches Exception only. Blank results and exceptions both come back as "-".
     */
    private String safeValue(Supplier<String> supplier) {
        try {
            return StringUtils.defaultIfBlank(supplier.get(), "-");
        } catch (Exception ex) {
            return "-";
        }
    }

    /**
     * A missing or blank translation falls back to the given text.
     */
    private String tr(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        return StringUtils.defaultIfBlank(value, fallback);
    }

    private String promptTitle() {
        return tr("message.chatroom.promptBox.sendMsgTitle", "提示");
    }

    private void showToast(String message) {
        PromptBox.showNotification(promptTitle(), message, true, 360, 90);
    }

    /**
     * type is the value stored through DeveloperOptionsSettings. desktopIndex goes to the session
     * and the "curServer" config key. serverEnv goes to setServerEnv and the native auth setting.
     */
    private record ServerEnvironmentOption(int type, String label, int desktopIndex, String serverEnv) {
    }

    /**
     * root is the dialog content, summaryLabel shows the running counts, and statusLabels maps
     * host to port to pill label in display order.
     */
    private record ServerStatusView(VBox root,
                                    Label summaryLabel,
                                    Map<String, Map<Integer, Label>> statusLabels) {
    }
}
