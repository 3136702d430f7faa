/*
 * Shows the translation settings page, a row naming the target language, and swaps its own
 * BorderPane content to host the language picker. initialize saves the top and center nodes built
 * from the FXML. showLanguagePanel replaces them with the picker, and showCenterContent puts the
 * saved nodes back, so those two references are what make the round trip work. After a choice,
 * refreshLanguageText updates this row and, when injected, the parent
 * GeneralSettingsPanelController's summary text. The parent is set by createPanel after loading.
 * Theme and UI-language bus events restyle or relabel the page.
 */
package com.zentaria.f914.settings.generalsettings;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.TranslationSettings;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;

/**
 * 翻译设置面板控制器
 * 管理翻译设置的主面板，允许用户配置翻译语言
 * 当用户点击语言选项时，会显示 TranslationLanguagePanel 来选择具体语言
 */
public class TranslationSettingsPanelController implements Initializable {

    // JFX根组件
    @FXML
    private BorderPane rootPane;

    // 返回按钮，用于返回到常规设置页面
    @FXML
    private Button navigateBackButton;

    // 面板标题
    @FXML
    private Label titleLabel;

    // 滚动面板，使内容可滚动
    @FXML
    private ScrollPane scrollPane;

    // "将内容翻译为" 设置行，显示当前选中的翻译语言
    @FXML
    private RoundedRow rowTranslateLanguage;

    // 父级常规设置面板引用，用于通知更新显示
    private GeneralSettingsPanelController generalSettingsController;

    // 保存中央内容节点的引用，用于在切换面板时恢复
    private Node centerContent;
    // 保存顶部内容节点的引用，用于在切换面板时恢复
    private Node topContent;

    /**
     * 设置父级常规设置面板引用
     * 当用户更改翻译语言时，会通过此引用通知父面板更新显示
     * 
     * @param controller 父级常规设置面板控制器
     */
    public void setGeneralSettingsController(GeneralSettingsPanelController controller) {
        // Called after the FXML load has finished, so initialize runs with this still null; each
        // use checks for null.
        this.generalSettingsController = controller;
    }

    /**
     * Top and center must be captured here, before anything replaces them, because
     * showCenterContent restores exactly these references. Capturing them later could save the
     * picker instead of the page.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 保存当前的顶部和中央内容，以便在切换面板时恢复
        topContent = rootPane.getTop();
        centerContent = rootPane.getCenter();

        // 初始化面板标题
        titleLabel.setText(resolveText("content.translation", "內容翻譯"));

        // 初始化"将内容翻译为"行的显示
        rowTranslateLanguage.setLeftText(resolveText("translate.content.into", "將內容翻譯為"));
        // 显示当前选中的翻译语言
        rowTranslateLanguage.setRightText(TranslationSettings.getLanguageDisplayName());
        // 设置行样式为单个圆角
        rowTranslateLanguage.setRowStyle("rounded");
        // 设置行高度
        rowTranslateLanguage.setPrefHeight(56);
        // 设置右侧点击事件
        rowTranslateLanguage.setOnRightClick(this::showLanguagePanel);
        // 设置整个行的点击事件
        rowTranslateLanguage.setOnMouseClicked(e -> showLanguagePanel());

        // 配置返回按钮：点击后返回到常规设置面板，显示中央内容
        navigateBackButton.setOnAction(e -> {
            // With no parent injected, the back button is inert.
            if (generalSettingsController != null) {
                generalSettingsController.showCenterContent();
            }
        });

        // 注册主题变化监听器，当主题改变时应用新主题
        ThemeEventBus.addListener(this::applyTheme);
        // 注册语言变化监听器，当语言改变时更新文本
        LanguageSettingsEventBus.addListener(this::onLanguageChanged);
        // 应用当前主题
        applyTheme(BelieveManager.getSessionManager().getStyleMode());
    }

    /**
     * 显示语言选择面板
     * 创建并显示 TranslationLanguagePanel，用户可以从中选择不同的翻译语言
     * 该方法会隐藏当前内容，显示新的语言选择面板
     */
    private void showLanguagePanel() {
        // 从FXML文件加载语言选择面板，并将当前控制器作为参数传递
        Node panel = TranslationLanguagePanelController.createPanel(this);
        // 清空顶部内容（不需要显示）
        rootPane.setTop(null);
        // 设置中央内容为语言选择面板
        rootPane.setCenter(panel);
        // 延迟应用主题，确保面板加载完成后再应用样式
        Platform.runLater(() -> {
            // Runs later on the FX application thread, after the picker is attached as center. A
            // null style mode is broadcast as "light", and every ThemeEventBus listener receives
            // it, not only the new picker. Each call to showLanguagePanel loads a fresh picker and
            // controller.
            String theme = BelieveManager.getSessionManager().getStyleMode();
            if (theme == null) theme = "light";
            // 通过事件总线广播主题变化，更新新面板的样式
            ThemeEventBus.fireThemeChanged(theme);
        });
    }

    /**
     * 显示中央内容
     * 恢复显示翻译设置面板的原始内容（从语言选择面板返回时调用）
     */
    public void showCenterContent() {
        // 恢复顶部内容
        rootPane.setTop(topContent);
        // 恢复中央内容（翻译设置主内容）
        rootPane.setCenter(centerContent);
        // 刷新语言文本显示，确保显示最新的语言设置
        refreshLanguageText();
    }

    /**
     * 刷新语言文本显示
     * 当用户更改翻译语言后，此方法会更新所有显示的语言文本
     * 包括本地面板和父面板的显示
     */
    public void refreshLanguageText() {
        // 更新当前面板中"翻译为"行的右侧文本，显示当前选中的语言
        if (rowTranslateLanguage != null) {
            // Rereads the stored name from TranslationSettings instead of taking a parameter, so
            // the text matches whatever is saved at call time.
            rowTranslateLanguage.setRightText(TranslationSettings.getLanguageDisplayName());
        }

        // 更新父面板(GeneralSettingsPanel)中"内容翻译"行的右侧文本
        if (generalSettingsController != null) {
            // Keeps the parent page's summary row in step with the choice made in the picker;
            // skipped when no parent was injected.
            generalSettingsController.updateTranslationRightText(TranslationSettings.getLanguageDisplayName());
        }
    }

    /**
     * 语言变化事件处理
     * 当应用的语言设置改变时调用，更新所有UI文本为新语言
     * 
     * @param newLanguageCode 新的语言代码
     */
    private void onLanguageChanged(String newLanguageCode) {
        // 更新面板标题为新语言
        titleLabel.setText(resolveText("content.translation", "內容翻譯"));
        // 更新"翻译为"标签为新语言
        rowTranslateLanguage.setLeftText(resolveText("translate.content.into", "將內容翻譯為"));
        // 刷新语言文本显示
        refreshLanguageText();
    }

    /**
     * 应用主题样式
     * 根据主题模式加载相应的CSS文件
     * 
     * @param newTheme 主题名称（"dark" 或 "light"）
     */
    public void applyTheme(String newTheme) {
        // A null mode becomes light, and only an exact, case-sensitive "dark" picks the dark
        // sheet. Clearing first stops sheets from piling up across theme events.
        if (newTheme == null)
            newTheme = "light";
        // 清除现有的样式表
        rootPane.getStylesheets().clear();
        // 添加对应主题的CSS文件
        rootPane.getStylesheets().add(getClass().getResource("/settings/generalsettings/" +
                (newTheme.equals("dark") ? "TranslationSettingsPanel-dark.css" : "TranslationSettingsPanel.css"))
                .toExternalForm());
    }

    /**
     * FXML文件加载方法
     * 加载FXML文件并创建面板，同时注入父级常规设置控制器
     * 
     * @param width 面板宽度（未使用）
     * @param height 面板高度（未使用）
     * @param generalSettingsController 父级常规设置面板控制器
     * @return 加载好的面板Node，如果加载失败返回显示错误信息的Label
     */
    public static Node createPanel(double width, double height, GeneralSettingsPanelController generalSettingsController) {
        // The parent controller is injected only after load returns, once initialize has already
        // run.
        try {
            // 加载FXML布局文件
            LocalizedFxmlLoader fxmlLoader = new LocalizedFxmlLoader(
                    TranslationSettingsPanelController.class.getResource("/settings/generalsettings/TranslationSettingsPanel.fxml"));
            BorderPane panel = fxmlLoader.load();
            // 获取控制器实例
            TranslationSettingsPanelController controller = fxmlLoader.getController();
            // 注入父级常规设置控制器
            controller.setGeneralSettingsController(generalSettingsController);
            return panel;
        } catch (IOException ex) {
            LogSanitizer.logException(ex);
            // On IOException the error is logged and a Label with the localized failure text is
            // returned in place of the page.
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    /**
     * 解析文本（支持国际化）
     * 从国际化工具获取文本，如果获取失败或为空则使用备用文本
     * 
     * @param key 国际化键
     * @param fallback 备用文本
     * @return 解析后的文本
     */
    private String resolveText(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        // Whitespace-only text is treated like a missing key, so the built-in fallback is shown.
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return value;
    }

}
