/*
 * Builds a single-choice list of translation target languages from TranslationSettings, with one
 * RoundedRow per supported code, each drawn in a font stack picked for that language. Choosing a
 * row stores the code. When a parent TranslationSettingsPanelController has been injected, the
 * choice also makes the parent refresh its language text and restore its own content; the back
 * button only restores. createPanel injects the parent after the FXML load, so initialize runs
 * without it, and every use of it is null-checked at click time. Theme and UI-language events from
 * the shared buses restyle the root or rebuild the rows.
 */
package com.zentaria.f914.settings.generalsettings;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.TranslationSettings;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

/**
 * 翻译语言选择面板控制器
 * 展示支持的语言列表，用户可以选择不同的目标语言
 * 选择后会通知 TranslationSettingsPanelController 更新显示
 */
public class TranslationLanguagePanelController implements Initializable {

    // JFX根组件
    @FXML
    private BorderPane rootPane;

    // 返回按钮，用于返回到翻译设置页面
    @FXML
    private Button navigateBackButton;

    // 面板标题
    @FXML
    private Label titleLabel;

    // 滚动面板，使语言列表可滚动
    @FXML
    private ScrollPane scrollPane;

    // 语言列表网格（包含所有支持的语言选项）
    @FXML
    private GridPane centerGrid;

    // 父级翻译设置面板引用，用于通知语言选择变更
    private TranslationSettingsPanelController translationSettingsController;

    /**
     * 设置父级翻译设置面板引用
     * 当用户选择语言后，通过此引用通知父面板更新
     * 
     * @param controller 父级翻译设置面板控制器
     */
    public void setTranslationSettingsController(TranslationSettingsPanelController controller) {
        // Set by createPanel only after the FXML load returns, so the field is still null while
        // initialize runs and stays null if the panel was loaded another way.
        this.translationSettingsController = controller;
    }

    /**
     * The title key falls back to a fixed string when the lookup is blank. The current theme is
     * applied directly at the end so the panel is styled before any theme event arrives.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 初始化时使用本地化标题
        titleLabel.setText(resolveText("message.translation.select.language", "選擇語言"));

        // 构建语言列表（创建所有支持的语言选项）
        buildLanguageRows();

        // 配置返回按钮：点击后返回到翻译设置面板，显示中央内容
        navigateBackButton.setOnAction(e -> {
            // With no parent injected, the back button does nothing.
            if (translationSettingsController != null) {
                translationSettingsController.showCenterContent();
            }
        });

        // 注册主题变化监听器
        ThemeEventBus.addListener(this::applyTheme);
        // 注册语言变化监听器
        LanguageSettingsEventBus.addListener(this::onLanguageChanged);
        // 应用当前主题（确保主题设置正确）
        applyTheme(BelieveManager.getSessionManager().getStyleMode());
    }

    /**
     * 构建语言选项列表
     * 为每个支持的语言创建 RoundedRow 组件，包含单选按钮和语言名称
     * 使用 ToggleGroup 确保只能选择一个语言
     */
    private void buildLanguageRows() {
        // 清空现有的语言行（避免重复添加）
        centerGrid.getChildren().clear();

        // 创建 ToggleGroup，使所有单选按钮互斥（同一组中只能选择一个）
        ToggleGroup group = new ToggleGroup();
        // 获取当前选中的语言代码
        String current = TranslationSettings.getLanguageCode();
        // 获取所有支持的语言代码列表
        String[] codes = TranslationSettings.supportedLanguageCodes();

        // 遍历所有支持的语言，为每个语言创建一个列表项
        for (int i = 0; i < codes.length; i++) {
            // 当前处理的语言代码
            final String code = codes[i];
            // 根据语言代码获取对应的字体语言代码（用于字体显示）
            String fontLang = resolveFontLanguageCode(code);
            // 根据字体语言代码获取对应的字体样式堆栈
            String itemFontStack = FontManager.getFontStackForLanguage(fontLang);
            // 创建圆角行组件（用于显示单个语言选项）
            RoundedRow row = new RoundedRow();
            // 配置左侧单选按钮：显示语言名称，判断是否选中，绑定点击事件
            row.setLeftRadioItem(
                TranslationSettings.getLanguageDisplayName(code),
                code.equals(current),
                group,
                e -> selectLanguage(code),
                itemFontStack);

            // 根据位置（是否是第一个、最后一个或中间）应用不同的圆角样式
            // 最上面的项应用 "rounded-top" 样式（只有上边圆角）
            // 最下面的项应用 "rounded-bottom" 样式（只有下边圆角）
            // 中间的项应用 "rounded-middle" 样式（无圆角）
            String style = i == 0 ? "rounded-top" : (i == codes.length - 1 ? "rounded-bottom" : "rounded-middle");
            // Each rebuild uses a fresh ToggleGroup and a cleared grid, and index i doubles as the
            // grid row. With three codes, rows 0, 1 and 2 get rounded-top, rounded-middle and
            // rounded-bottom. With a single code, index 0 is both first and last, but the first
            // test wins, so it gets rounded-top.
            row.setRowStyle(style);
            // 设置行高度
            row.setPrefHeight(60);
            // 设置最大宽度为无限制（自适应父容器）
            row.setMaxWidth(Double.MAX_VALUE);
            // 为整个行添加点击事件处理器，点击行的任何位置都可以选择语言
            row.setOnMouseClicked(e -> selectLanguage(code));
            // 将语言行添加到网格布局中
            centerGrid.add(row, 0, i);
            // 设置水平填充属性，使组件可以水平扩展
            GridPane.setHgrow(row, javafx.scene.layout.Priority.ALWAYS);
        }
    }

    /**
     * 选择指定的语言
     * 更新设置并通知父面板刷新显示
     * 
     * @param code 要选择的语言代码
     */
    private void selectLanguage(String code) {
        // 保存语言设置
        TranslationSettings.setLanguageCode(code);
        // The code is saved before this check, so the choice persists even without a parent.
        // refreshLanguageText runs before showCenterContent, which itself calls
        // refreshLanguageText again.
        if (translationSettingsController != null) {
            // 刷新父面板的语言文本显示
            translationSettingsController.refreshLanguageText();
            // 切换父面板显示中央内容
            translationSettingsController.showCenterContent();
        }
    }

    /**
     * 语言变化事件处理
     * 当应用的语言设置改变时调用，更新标题和语言列表
     * 
     * @param newLanguageCode 新的语言代码
     */
    private void onLanguageChanged(String newLanguageCode) {
        // 更新面板标题为新语言
        titleLabel.setText(resolveText("message.translation.select.language", "選擇語言"));
        // 重新构建语言列表，使用新的语言本地化
        buildLanguageRows();
    }

    /**
     * 应用主题样式
     * 根据主题模式加载相应的CSS文件
     * 
     * @param newTheme 主题名称（"dark" 或 "light"）
     */
    public void applyTheme(String newTheme) {
        // A null mode counts as light, and only an exact, case-sensitive "dark" selects the dark
        // sheet. Clearing first keeps a single theme sheet attached across repeated theme events.
        // This panel loads the TranslationSettingsPanel stylesheets, not a set of its own.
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
     * 加载FXML文件并创建面板，同时注入父级翻译设置控制器
     * 
     * @param translationSettingsController 父级翻译设置面板控制器
     * @return 加载好的面板Node，如果加载失败返回显示错误信息的Label
     */
    public static Node createPanel(TranslationSettingsPanelController translationSettingsController) {
        // The parent is injected only after load returns, after the new controller's initialize
        // has already run.
        try {
            // 加载FXML布局文件
            LocalizedFxmlLoader fxmlLoader = new LocalizedFxmlLoader(
                    TranslationLanguagePanelController.class.getResource("/settings/generalsettings/TranslationLanguagePanel.fxml"));
            BorderPane panel = fxmlLoader.load();
            // 获取控制器实例
            TranslationLanguagePanelController controller = fxmlLoader.getController();
            // 注入父级翻译设置控制器（用于通知语言选择变更）
            controller.setTranslationSettingsController(translationSettingsController);
            return panel;
        } catch (IOException ex) {
            LogSanitizer.logException(ex);
            // On IOException the error is logged and the caller gets a Label with the localized
            // failure text in place of the panel; no parent is injected.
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
        // Whitespace-only text counts as missing, so a value of "  " also yields the fallback.
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return value;
    }

    /**
     * 解析字体语言代码
     * 将应用语言代码映射到对应的字体语言代码，用于加载相应的字体
     * 
     * @param languageCode 应用语言代码（如 "zh-CN", "jp" 等）
     * @return 字体语言代码（如 "cn", "jp", "en" 等）
     */
    private String resolveFontLanguageCode(String languageCode) {
        if (languageCode == null) {
            return "en";
        }

        // Underscore and hyphen forms share one result: "zh-TW" and "zh_tw" give "tw", and "ja"
        // gives "jp". Matching is case-sensitive, so "ZH-TW" or an unlisted code such as "fr"
        // falls through to "en".
        return switch (languageCode) {
            case "zh_tw", "zh-TW" -> "tw";
            case "zh_cn", "zh-CN", "zh" -> "cn";
            case "ja_jp", "ja-JP", "ja", "jp" -> "jp";
            case "vi_vn", "vi-VN", "vi", "vn" -> "vn";
            default -> "en";
        };
    }
}
