/*
 * Drives the general settings page. initialize fills each RoundedRow with localized labels and
 * current values read from the session, translation and font-size settings, wires row clicks to
 * sub-panels opened through SettingsNavigationHelper, and applies the theme. Theme, language and
 * AI-feature listeners are added when the root pane gains a scene and removed when it loses one,
 * and a flag keeps each listener registered at most once. Cache clearing runs on a background
 * daemon thread, then re-enables the rows and shows a toast on the JavaFX thread.
 */
package com.zentaria.f914.settings.generalsettings;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.settings.SettingsNavigationHelper;
import com.zentaria.f914.util.AiFeatureGate;
import com.zentaria.f914.util.ChatFontSizeSettings;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.SettingsStorageCleaner;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.TranslationSettings;
import com.zentaria.f914.util.UIManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralSettingsPanelController implements Initializable {
    private static final Logger logger = LoggerFactory.getLogger(GeneralSettingsPanelController.class);

    @FXML
    private BorderPane rootPane;

    @FXML
    private ToggleButton toggleSwitch;

    @FXML
    private Label titleLabel;

    @FXML
    private ScrollPane scrollPane;

    @FXML
    private RoundedRow rowAppearance;

    // 正文大小行控件引用
    @FXML
    private RoundedRow rowBodysize;

    @FXML
    private RoundedRow rowLanguage;

    @FXML
    private RoundedRow rowContentTran;

    @FXML
    private RoundedRow rowWebViewTool;

    @FXML
    private RoundedRow rowClearCache;

    @FXML
    private RoundedRow rowClearStorage;

    // 所有设置行（用于统一设置主题和行高）
    private List<RoundedRow> allRows = new ArrayList<>();

    private Node centerContent;

    private StackPane titleBar;

    // 是否跟随系统的明暗模式与语言
    private boolean isStyleModeFollowSystem;
    /**
     * Both follow-system flags are read only in initialize, so a later switch of follow-system
     * mode is not seen by the theme and language refreshes below.
     */
    private boolean isLangFollowSystem;
    // Cached listener refs to avoid remove failures
    private final ThemeEventBus.ThemeListener rowThemeListener = this::applyGeneralTheme;
    private final ThemeEventBus.ThemeListener appearanceThemeListener = this::applyAppearanceTheme;
    private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;
    /**
     * Defers the refresh to the JavaFX application thread, so a gate callback from any other
     * thread touches nodes only there.
     */
    private final AiFeatureGate.Listener aiFeatureListener = (enabled, sourceStatus) ->
            Platform.runLater(this::refreshAiFeatureAvailability);
    /**
     * Guards register and unregister so repeated scene attach or detach events, or an extra
     * dispose call, never add or remove a listener twice.
     */
    private boolean panelListenersRegistered;

    /**
     * Runs once after FXML injection; every injected row must be present, since the rows are
     * dereferenced without null checks.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 隐藏切换开关
        toggleSwitch.setVisible(false);

        // 加载右侧箭头图标
        Image chevronIcon = new Image(getClass().getResourceAsStream("/images/chevronRight.png"));

        // 设置标题
        titleLabel.setText(BelieveManager.getI18nUtil().get("common.settings"));

        // 获取当前主题和语言设置
        isStyleModeFollowSystem = BelieveManager.getSessionManager().isStyleModeFollowSystem();
        isLangFollowSystem = BelieveManager.getSessionManager().isLangFollowSystem();
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        String currentLangDesc = BelieveManager.getI18nUtil().getCurrentLangDesc();

        // 收集所有行到列表（便于统一设置主题和行高）
        allRows = new ArrayList<>(Arrays.asList(
                rowAppearance,
                rowBodysize,
                rowLanguage,
                rowContentTran,
                rowClearCache,
                rowClearStorage
        ));

        // 设置外觀行
        rowAppearance.setLeftText(BelieveManager.getI18nUtil().get("appearance"));
        // When not following the system, only the exact values "light" and "dark" set a right
        // text; a null or other theme leaves it blank until applyAppearanceTheme runs at the end.
        if (isStyleModeFollowSystem) {
            rowAppearance.setRightText(BelieveManager.getI18nUtil().get("follow.system"));
        } else {
            if ("light".equals(currentTheme)) {
                rowAppearance.setRightText(BelieveManager.getI18nUtil().get("dark.mode.light"));
            } else if ("dark".equals(currentTheme)) {
                rowAppearance.setRightText(BelieveManager.getI18nUtil().get("dark.mode.dark"));
            }
        }
        rowAppearance.setRowStyle("rounded-top");


        // 外观行点击事件，并配置正文大小行
        rowAppearance.setOnRightClick(this::showAppearancePanel);
        rowAppearance.setOnMouseClicked(e -> showAppearancePanel());
        configureBodySizeRow();

        // 设置语言行
        rowLanguage.setLeftText(BelieveManager.getI18nUtil().get("language"));
        if (isLangFollowSystem) {
            rowLanguage.setRightText(BelieveManager.getI18nUtil().get("follow.system"));
        } else {
            rowLanguage.setRightText(currentLangDesc);
        }
        // This and the other row styles set here are replaced when applyGeneralTheme calls
        // applyRowRoundStyles at the end of initialize, which makes the language row
        // "rounded-middle".
        rowLanguage.setRowStyle("rounded-bottom");

        // 添加左键和右键点击事件
        rowLanguage.setOnRightClick(this::showLanguagePanel);
        rowLanguage.setOnMouseClicked(e -> showLanguagePanel());

        rowContentTran.setLeftText(BelieveManager.getI18nUtil().get("content.translation"));
        rowContentTran.setRightText(TranslationSettings.getLanguageDisplayName());
        rowContentTran.setRowStyle("rounded-bottom");
        rowContentTran.setOnRightClick(this::showContentTranPanel);
        rowContentTran.setOnMouseClicked(e -> showContentTranPanel());
        // Sets visibility now, because the AI gate listener is only registered once the pane is
        // attached to a scene.
        refreshAiFeatureAvailability();

        // 隐藏小助手入口
        rowWebViewTool.setVisible(false);
        // Hidden and unmanaged so it takes no layout space; it is also left out of allRows, so the
        // height and theme loops skip it.
        rowWebViewTool.setManaged(false);

        // 设置清理快取行
        rowClearCache.setLeftText(BelieveManager.getI18nUtil().get("clear.cache"));
        rowClearCache.setRowStyle("rounded-top");
        rowClearCache.setOnMouseClicked(e -> showClearCachePanel());
        rowClearCache.setVisible(true);
        rowClearCache.setManaged(true);

        // 设置清理儲存空間行
        rowClearStorage.setLeftText(BelieveManager.getI18nUtil().get("clear.storage"));
        rowClearStorage.setRightText("");
        rowClearStorage.setRowStyle("rounded-bottom");
        rowClearStorage.setOnMouseClicked(e -> showClearStoragePanel());
        rowClearStorage.setVisible(true);
        rowClearStorage.setManaged(true);

        for (RoundedRow row : allRows) {
            // Applies only to the rows collected in allRows.
            row.setPrefHeight(56);
        }

        // 保存中间内容和标题栏引用
        centerContent = rootPane.getCenter();
        // The top node must be a StackPane or this cast throws; both saved nodes are what
        // showCenterContent later puts back.
        titleBar = (StackPane) rootPane.getTop();

        // A missing style mode is treated as light; applyGeneralTheme calls updateLocaleAndFont,
        // and onLanguageChanged then runs it a second time.
        if (currentTheme == null) currentTheme = "light";
        // 安装 Scene 变更监听，注册/注销事件总线监听
        installLifecycleHooks();
        applyGeneralTheme(currentTheme);
        applyAppearanceTheme(currentTheme);
        onLanguageChanged(currentLangDesc);
    }

    private void installLifecycleHooks() {
        // Attaching to a scene registers the listeners and re-reads the theme from the session,
        // since changes made while detached were never delivered; detaching drops the listeners so
        // the bus no longer holds this controller.
        rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                unregisterEventBusListeners();
            } else {
                registerEventBusListeners();
                String theme = BelieveManager.getSessionManager().getStyleMode();
                applyGeneralTheme(theme);
                applyAppearanceTheme(theme);
            }
        });
    }

    void registerEventBusListeners() {
        if (panelListenersRegistered) {
            return;
        }
        ThemeEventBus.addListener(rowThemeListener);
        ThemeEventBus.addListener(appearanceThemeListener);
        LanguageSettingsEventBus.addListener(languageListener);
        AiFeatureGate.addListener(aiFeatureListener);
        panelListenersRegistered = true;
    }

    void unregisterEventBusListeners() {
        if (!panelListenersRegistered) {
            return;
        }
        ThemeEventBus.removeListener(rowThemeListener);
        ThemeEventBus.removeListener(appearanceThemeListener);
        LanguageSettingsEventBus.removeListener(languageListener);
        AiFeatureGate.removeListener(aiFeatureListener);
        panelListenersRegistered = false;
    }

    private void applyGeneralTheme(String theme) {
        // Any case of "dark" maps to "dark"; null, "light" or any other value maps to "light", so
        // rows only ever receive one of the two names.
        String normalizedTheme = "dark".equalsIgnoreCase(theme) ? "dark" : "light";
        applyRowRoundStyles();
        for (RoundedRow row : allRows) {
            if (row == null) {
                continue;
            }
            row.applyThemeToRow(normalizedTheme);
            // applyCss and layout force the new style and size to take effect now rather than on
            // the next pulse.
            row.applyCss();
            row.layout();
        }
        // Re-reads every label after restyling, which also resets the appearance text by the
        // case-sensitive rules in updateLocaleAndFont.
        updateLocaleAndFont();
    }

    private void applyAppearanceTheme(String theme) {
        if (rowAppearance == null) {
            return;
        }
        // Unlike updateLocaleAndFont, this compares case-insensitively, so "DARK" shows the dark
        // label here, and a null theme shows the light label.
        if (isStyleModeFollowSystem) {
            rowAppearance.setRightText(BelieveManager.getI18nUtil().get("follow.system"));
        } else if ("dark".equalsIgnoreCase(theme)) {
            rowAppearance.setRightText(BelieveManager.getI18nUtil().get("dark.mode.dark"));
        } else {
            rowAppearance.setRightText(BelieveManager.getI18nUtil().get("dark.mode.light"));
        }
    }

    /**
     * Drops the bus listeners even while the pane is still in a scene; re-attaching it to a scene
     * registers them again.
     */
    public void dispose() {
        unregisterEventBusListeners();
    }

    // 配置正文大小行的文本与点击事件
    private void configureBodySizeRow() {
        rowBodysize.setVisible(true);
        rowBodysize.setManaged(true);
        rowBodysize.setLeftText(BelieveManager.getI18nUtil().get("body.size"));
        // 预设显示当前设定
        rowBodysize.setRightText(ChatFontSizeSettings.getDisplayName());

        // 点击打开设定面板
        rowBodysize.setOnRightClick(this::showBodysizePanel);
        rowBodysize.setOnMouseClicked(e -> showBodysizePanel());
    }

    /**
     * Sets the position-based corner style of each row: appearance, body size, language and
     * translation form one group, and the two cleanup rows form another.
     */
    private void applyRowRoundStyles() {
        rowAppearance.setRowStyle("rounded-top");
        // bodysize 为中间项
        rowBodysize.setRowStyle("rounded-middle");
        rowLanguage.setRowStyle("rounded-middle");
        rowContentTran.setRowStyle("rounded-bottom");
        rowClearCache.setRowStyle("rounded-top");
        rowClearStorage.setRowStyle("rounded-bottom");
    }

    /**
     * 创建图标ImageView
     */
    private ImageView createIcon(Image icon) {
        ImageView iv = new ImageView(icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }

    // 显示外观设置面板
    private void showAppearancePanel() {
        SettingsNavigationHelper.showPanel(
                rootPane,
                "AppearancePanel",
                () -> AppearancePanelController.createPanel(260, 820, this)
        );
    }

    private void showBodysizePanel() {
        SettingsNavigationHelper.showPanel(
                rootPane,
                "ChatFontSizePanel",
                () -> ChatFontSizePanelController.createPanel(260, 820, this)
        );
    }

    // 显示语言设置面板
    private void showLanguagePanel() {
        SettingsNavigationHelper.showPanel(
                rootPane,
                "LanguageSettingsPanel",
                () -> LanguageSettingsPanelController.createPanel(260, 820, this)
        );
    }

    public void showContentTranPanel() {
        // Returns without navigating when the AI gate is off, so outside callers cannot open
        // translation settings while the row is hidden.
        if (!AiFeatureGate.isEnabled()) {
            return;
        }
        SettingsNavigationHelper.showPanel(
                rootPane,
                "TranslationSettingsPanel",
                () -> TranslationSettingsPanelController.createPanel(260, 820, this)
        );
    }

    private void refreshAiFeatureAvailability() {
        if (rowContentTran == null) {
            return;
        }
        boolean enabled = AiFeatureGate.isEnabled();
        // Visibility and managed state move together, so a hidden row also frees its layout space.
        rowContentTran.setVisible(enabled);
        rowContentTran.setManaged(enabled);
    }

    public void showWebViewToolPanel() {
        SettingsNavigationHelper.showPanel(
                rootPane,
                "WebViewToolPanel",
                () -> WebViewToolPanelController.createPanel(260, 820, this)
        );
    }

    private void showClearCachePanel() {
        // Runs the cleanup only after the user confirms; the dialog gets the current dark-mode
        // flag to match the theme.
        boolean confirmed = DialogUtils.showConfirmDialog(
                "",
                resolveText("clear.cache.confirm", "請確認是否清除緩存?"),
                null,
                isDarkMode()
        );
        if (!confirmed) {
            return;
        }
        runCleanup(
                "settings-clear-cache",
                SettingsStorageCleaner::clearCache,
                "clear.cache.success",
                "已清理緩存：%s",
                "clear.cache.failed",
                "清理緩存失敗，請稍後再試"
        );
    }

    private void showClearStoragePanel() {
        SettingsNavigationHelper.showPanel(
                rootPane,
                "StorageManagementPanel",
                () -> StorageManagementPanelController.createPanel(260, 820, this)
        );
    }

    /**
     * 在后台线程执行清理动作，完成后统一提示并恢复按钮状态。
     */
    private void runCleanup(
            String threadName,
            Supplier<SettingsStorageCleaner.CleanupResult> cleanupAction,
            String successKey,
            String successFallback,
            String failedKey,
            String failedFallback
    ) {
        // Both cleanup rows stay disabled until the FX callback below, so no second cleanup can
        // start from them while one is running.
        setCleanupRowsDisabled(true);
        // The thread is named after the action, and the same string serves as the log tag and as
        // the argument of the failed result.
        Thread cleanupThread = new Thread(() -> {
            SettingsStorageCleaner.CleanupResult result;
            try {
                result = cleanupAction.get();
            } catch (Exception ex) {
                logger.warn("[SettingsStorageCleaner] cleanup failed action={}", threadName, ex);
                // An exception becomes a failed result, so the rows are still re-enabled and a
                // failure toast still shows.
                result = SettingsStorageCleaner.CleanupResult.failed(threadName);
            }
            // Copied into an effectively final local so the runLater lambda can capture it.
            SettingsStorageCleaner.CleanupResult finalResult = result;
            // Row and toast updates must happen on the JavaFX thread, so they are posted there
            // from the worker.
            Platform.runLater(() -> {
                setCleanupRowsDisabled(false);
                if (finalResult.success()) {
                    UIManager.toast(formatCleanupSuccess(successKey, successFallback, finalResult));
                } else {
                    logger.warn("[SettingsStorageCleaner] cleanup partial failed action={} failedPaths={}",
                            threadName, finalResult.failedPaths());
                    UIManager.toast(formatCleanupFailure(failedKey, failedFallback, finalResult));
                }
            });
        }, threadName);
        // Daemon, so an unfinished cleanup does not keep the JVM running at exit.
        cleanupThread.setDaemon(true);
        cleanupThread.start();
    }

    private void setCleanupRowsDisabled(boolean disabled) {
        rowClearCache.setDisable(disabled);
        rowClearStorage.setDisable(disabled);
    }

    private String formatCleanupSuccess(
            String key,
            String fallback,
            SettingsStorageCleaner.CleanupResult result
    ) {
        String sizeText = SettingsStorageCleaner.formatBytes(result.deletedBytes());
        String template = resolveText(key, fallback);
        // With template "Cleared %s" and a size text X this gives "Cleared X"; a template without
        // %s gets "：X" appended instead.
        String base = template.contains("%s") ? String.format(template, sizeText) : template + "：" + sizeText;
        String detailTemplate = resolveText("clear.cleanup.detail", "清理前 %s，清理後 %s，%d 個檔案");
        String detail = String.format(
                detailTemplate,
                SettingsStorageCleaner.formatBytes(result.beforeBytes()),
                SettingsStorageCleaner.formatBytes(result.afterBytes()),
                result.deletedFiles()
        );
        // The detail is wrapped in full-width brackets, e.g. base + "（清理前 A，清理後 B，5 個檔案）" for five
        // deleted files.
        return base + "（" + detail + "）";
    }

    private String formatCleanupFailure(
            String key,
            String fallback,
            SettingsStorageCleaner.CleanupResult result
    ) {
        String base = resolveText(key, fallback);
        String detailTemplate = resolveText("clear.cleanup.failed.detail", "失敗項目 %d，已釋放 %s");
        // A null list of failed paths counts as 0; with three failed paths the fallback yields
        // "失敗項目 3，已釋放 " followed by the freed size.
        String detail = String.format(
                detailTemplate,
                result.failedPaths() == null ? 0 : result.failedPaths().size(),
                SettingsStorageCleaner.formatBytes(result.deletedBytes())
        );
        return base + "（" + detail + "）";
    }

    private boolean isDarkMode() {
        // Case-insensitive, and a null style mode counts as not dark.
        return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
    }

    public void updateLocaleAndFont() {
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        titleLabel.setText(BelieveManager.getI18nUtil().get("common.settings"));
        rowAppearance.setLeftText(BelieveManager.getI18nUtil().get("appearance"));
        rowBodysize.setLeftText(BelieveManager.getI18nUtil().get("body.size"));
        rowBodysize.setRightText(ChatFontSizeSettings.getDisplayName());
        rowLanguage.setLeftText(BelieveManager.getI18nUtil().get("language"));
        rowContentTran.setLeftText(BelieveManager.getI18nUtil().get("content.translation"));
        rowContentTran.setRightText(TranslationSettings.getLanguageDisplayName());
        rowClearCache.setLeftText(BelieveManager.getI18nUtil().get("clear.cache"));
        rowClearStorage.setLeftText(BelieveManager.getI18nUtil().get("clear.storage"));

        // The theme comparison is case-sensitive, so any value other than exactly "light" or
        // "dark" keeps the previous right text.
        if (isStyleModeFollowSystem) {
            rowAppearance.setRightText(BelieveManager.getI18nUtil().get("follow.system"));
        }
        else {
            if ("light".equals(currentTheme)) {
                rowAppearance.setRightText(BelieveManager.getI18nUtil().get("dark.mode.light"));
            } else if ("dark".equals(currentTheme)) {
                rowAppearance.setRightText(BelieveManager.getI18nUtil().get("dark.mode.dark"));
            }
        }
    }

    /**
     * The new language code is ignored; all texts are re-read from the i18n util, which is
     * expected to already hold the new language.
     */
    private void onLanguageChanged(String newLanguageCode) {
        updateLocaleAndFont();
    }

    /**
     * Each argument is applied only when non-null, so a caller can update just one or two of the
     * three texts.
     */
    public void updateRightTexts(String appearanceText, String bodySizeText, String languageText) {
        if (rowAppearance != null && appearanceText != null) {
            rowAppearance.setRightText(appearanceText);
        }
        if (rowBodysize != null && bodySizeText != null) {
            rowBodysize.setRightText(bodySizeText);
        }
        if (rowLanguage != null && languageText != null) {
            rowLanguage.setRightText(languageText);
        }
    }

    public void updateTranslationRightText(String languageText) {
        if (rowContentTran != null && languageText != null) {
            rowContentTran.setRightText(languageText);
        }
    }

    public void updateWebViewToolRightText(String toolText) {
        // Does nothing while the row is unmanaged, as initialize leaves it, so a tool text is only
        // shown if the row is made managed again.
        if (rowWebViewTool != null && rowWebViewTool.isManaged() && toolText != null) {
            setWebViewToolRightContent(toolText);
        }
    }

    private void setWebViewToolRightContent() {
        setWebViewToolRightContent("");
    }

    private void setWebViewToolRightContent(String toolText) {
        // Picks the chevron for the current theme and loads a new image on each call.
        boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        String chevronPath = darkMode ? "/images/dark/chevronRight.png" : "/images/chevronRight.png";
        Image chevron = new Image(getClass().getResourceAsStream(chevronPath));
        rowWebViewTool.setRightTextWithIcon(toolText, createIcon(chevron));
    }

    public void showCenterContent() {
        // Puts back the title bar and center node captured in initialize; before initialize both
        // are null.
        rootPane.setTop(titleBar);
        rootPane.setCenter(centerContent);
    }

    private String resolveText(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        // A null, empty or whitespace-only translation falls back to the given text, so a missing
        // key never produces a blank dialog or toast.
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return value;
    }
}
