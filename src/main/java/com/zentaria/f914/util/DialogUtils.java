/*
 * Builds and shows modal JavaFX dialogs: an OK/Cancel confirmation that returns the user's choice,
 * and information or warning alerts with a single OK button. Both kinds get the same setup, which
 * is a transparent stage and scene fill, no graphic, the myDialog style class plus dark-mode when
 * requested, a light or dark classpath stylesheet when it exists, a font stack chosen from the
 * session's API language, and an owner that defaults to the session's global stage. Each call
 * blocks in showAndWait until the dialog closes.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.net.URL;
import java.util.Locale;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class DialogUtils {

    /**
     * 显示确认对话框
     *
     * @param header      标题
     * @param message     消息内容
     * @param iconPath    图标路径（未使用）
     * @param isDarkTheme 是否深色主题
     * @return 返回用户是否选择了确定
     */
    public static boolean showConfirmDialog(String header, String message, String iconPath, boolean isDarkTheme) {
        // Button labels come from the i18n keys "okButtonType" and "cancelButton". The null owner
        // makes the dialog fall back to the session's global stage.
        String okText = BelieveManager.getI18nUtil().get("okButtonType");
        String cancelText = BelieveManager.getI18nUtil().get("cancelButton");
        return showConfirmDialog(header, message, okText, cancelText, iconPath, isDarkTheme, null);
    }

    /**
     * Blocks until the dialog closes, so it must run on the JavaFX application thread, as
     * showAndWait requires.
     */
    public static boolean showConfirmDialog(String header, String message, String okText, String cancelText, String iconPath, boolean isDarkTheme, Window ownerWindow) {
        Dialog<ButtonType> dialog = new Dialog();
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setHeaderText(header);

        // 不使用 JavaFX 自带图标
        dialog.setGraphic(null);

        // 设置内容文字
        dialog.setContentText(message);

        // 按钮类型
        ButtonType okButtonType = new ButtonType(okText, ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType(cancelText, ButtonBar.ButtonData.CANCEL_CLOSE);
        // The result is later matched against these exact ButtonType instances, so the same
        // objects must be used to look up the buttons.
        dialog.getDialogPane().getButtonTypes().addAll(cancelButtonType, okButtonType);

        // 设置按钮顺序
        ButtonBar buttonBar =
                (ButtonBar)
                        dialog.getDialogPane().lookup(".button-bar");
        // When no button bar is found, the platform's default button order stays in effect.
        if (buttonBar != null) {
            // 按钮顺序：取消 | 确定
            buttonBar.setButtonOrder("L_HE+U+FBIX_NCYOA_R");
        }

        // 设置按钮大小
        Button okBtn =
                (Button)
                        dialog.getDialogPane().lookupButton(okButtonType);
        Button cancelBtn =
                (Button)
                        dialog.getDialogPane().lookupButton(cancelButtonType);
        // Turning off uniform sizing lets each button size to its own label rather than to the
        // widest one.
        ButtonBar.setButtonUniformSize(okBtn, false);
        ButtonBar.setButtonUniformSize(cancelBtn, false);

        // 设置最小宽度
        dialog.getDialogPane().setMinWidth(380);

        // 设置 CSS 样式
        dialog.getDialogPane().getStyleClass().add("myDialog");
        if (isDarkTheme) {
            dialog.getDialogPane().getStyleClass().add("dark-mode");
        }

        // 加载对应主题的 CSS 文件
        String cssFile = isDarkTheme
                ? "/util/DialogUtils-dark.css"
                : "/util/DialogUtils-light.css";
        // A stylesheet missing from the classpath is skipped, and the dialog falls back to default
        // styling.
        URL cssUrl = DialogUtils.class.getResource(cssFile);
        if (cssUrl != null) {
            dialog.getDialogPane().getStylesheets().add(cssUrl.toExternalForm());
        }

        // Apply the locale font stack directly to the dialog.
        applyDialogFontStackByLanguage(dialog.getDialogPane());

        // If neither an explicit owner nor a global stage exists, the dialog is shown without an
        // owner.
        Window effectiveOwner = ownerWindow != null ? ownerWindow : BelieveManager.getSessionManager().getStageGlobal();
        if (effectiveOwner != null) {
            dialog.initOwner(effectiveOwner);
        }

        // 设置透明背景
        dialog.getDialogPane().getScene().setFill(Color.TRANSPARENT);

        // 显示对话框并等待结果
        Optional<ButtonType> result = dialog.showAndWait();
        // Closing the window or pressing Cancel gives an empty result or a different ButtonType,
        // so both return false.
        return result.isPresent() && result.get() == okButtonType;
    }

    /**
     * 显示信息对话框
     *
     * @param message     消息内容
     * @param isDarkTheme 是否深色主题
     */
    public static void showInfoDialog(String message, boolean isDarkTheme) {
        showMessageDialog(Alert.AlertType.INFORMATION, message, isDarkTheme, null);
    }

    public static void showWarningDialog(String message, boolean isDarkTheme) {
        showMessageDialog(Alert.AlertType.WARNING, message, isDarkTheme, null);
    }

    public static void showWarningDialog(String message, boolean isDarkTheme, Window ownerWindow) {
        showMessageDialog(Alert.AlertType.WARNING, message, isDarkTheme, ownerWindow);
    }

    /**
     * 显示消息对话框
     */
    private static void showMessageDialog(Alert.AlertType type, String message, boolean isDarkTheme, Window ownerWindow) {
        Alert alert = new Alert(type);
        alert.initStyle(StageStyle.TRANSPARENT);
        // With no header, only the content text appears above the button.
        alert.setHeaderText(null);

        // 不使用 JavaFX 自带图标
        alert.setGraphic(null);

        // 设置内容文字
        alert.setContentText(message);

        // 获取对话框面板
        DialogPane dialogPane = alert.getDialogPane();

        // 设置仅显示确定按钮
        String okText = BelieveManager.getI18nUtil().get("okButtonType");
        ButtonType okButtonType = new ButtonType(okText, ButtonBar.ButtonData.OK_DONE);
        // setAll replaces the Alert's default buttons with a single localized OK button.
        dialogPane.getButtonTypes().setAll(okButtonType);

        // 设置 CSS 样式
        dialogPane.getStyleClass().add("myDialog");
        if (isDarkTheme) {
            dialogPane.getStyleClass().add("dark-mode");
        }

        // 加载对应主题的 CSS 文件
        String cssFile = isDarkTheme
                ? "/util/DialogUtils-dark.css"
                : "/util/DialogUtils-light.css";
        URL cssUrl = DialogUtils.class.getResource(cssFile);
        if (cssUrl != null) {
            dialogPane.getStylesheets().add(cssUrl.toExternalForm());
        }

        applyDialogFontStackByLanguage(dialogPane);

        Window effectiveOwner = ownerWindow != null ? ownerWindow : BelieveManager.getSessionManager().getStageGlobal();
        if (effectiveOwner != null) {
            alert.initOwner(effectiveOwner);
        }

        // 设置透明背景
        dialogPane.getScene().setFill(Color.TRANSPARENT);

        // 显示对话框
        alert.showAndWait();
    }

    /**
     * Font errors are logged and swallowed, so a font problem never stops the dialog from showing.
     */
    private static void applyDialogFontStackByLanguage(DialogPane dialogPane) {
        if (dialogPane == null) {
            return;
        }
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            forceFontOnNode(dialogPane, fontStack);
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    private static void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }
        // The font stack is merged into the node's existing inline style instead of replacing it,
        // and is then pushed to the text nodes inside it.
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    /**
     * Returns "" when there is no session or no language. Otherwise the code is trimmed and
     * lower-cased with Locale.ROOT, so " ZH-CN " becomes "zh-cn" whatever the default locale is.
     */
    private static String resolveCurrentLanguageCode() {
        if (BelieveManager.getSessionManager() == null) {
            return "";
        }
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) {
            return "";
        }
        return langCode.trim().toLowerCase(Locale.ROOT);
    }
}
