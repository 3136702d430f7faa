/*
 * Controller for a panel that edits the user's nickname. On initialize it fills the localized
 * texts and registers one PersonalProfileEditHandler as the action handler of the confirm, cancel
 * and back buttons. It hides the back and placeholder controls, applies a language font stack and
 * subscribes to theme and language events. Public getters and close methods give callers the text
 * field, buttons and dialog stage. Hiding the panel, running the back callback and closing the
 * dialog stage are three separate steps.
 */
package com.zentaria.f914.settings.personalprofile;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.ThemeEventBus;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonalProfileEditPanelController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(PersonalProfileEditPanelController.class);

    @FXML
    private BorderPane rootPane;

    @FXML
    private Label titleLabel;

    @FXML
    private Label editNameLabel; // 提醒先周知label

    @FXML
    private TextField tfName; // 修改名稱輸入框

    @FXML
    private Button btnConfirm; // 確認按鈕

    @FXML
    private Button btnCancel; // 取消按鈕

    @FXML
    private Button backButton; // 返回按鈕

    @FXML
    private Button placeholderButton; // 占位按鈕

    @FXML
    private ImageView placeholderIcon; // 占位圖標

    /**
     * May stay null; navigateBack runs it only when it is set.
     */
    private Runnable onBack; // 返回時執行的操作
    /**
     * Null until setDialogStage is called, and closeDialog does nothing while it is null.
     */
    private Stage dialogStage; // 對話框引用

    @Override
    @FXML
    public void initialize(URL location, ResourceBundle resources) {
        // Joins two bundle entries with no separator between them; updateLocaleAndFont sets the
        // same text again when it is called below.
        titleLabel.setText(BelieveManager.getI18nUtil().get("edit")+BelieveManager.getI18nUtil().get("nick.name"));

        // 確保事件處理器正確綁定
        PersonalProfileEditHandler presenter = new PersonalProfileEditHandler(this, () -> {

        });
        editNameLabel.setText(BelieveManager.getI18nUtil().get("name.edit.note"));
        // One handler instance is shared by all three buttons, so it receives every action event
        // from each of them.
        btnConfirm.setOnAction(presenter); // 確認按鈕綁定
        btnCancel.setOnAction(presenter); // 取消按鈕綁定
        backButton.setOnAction(presenter); // 返回按鈕綁定
        // setManaged(false) also removes the node from layout so it takes no space; visibility
        // alone would leave a gap.
        backButton.setVisible(false);
        backButton.setManaged(false);
        placeholderButton.setVisible(false);
        placeholderButton.setManaged(false);
        placeholderIcon.setVisible(false);
        placeholderIcon.setManaged(false);
        // Sets the save and cancel button texts, which are not set earlier, and applies the font
        // stack for the current API language.
        updateLocaleAndFont();
        ThemeEventBus.addListener(this::applyTheme);
        LanguageSettingsEventBus.addListener(this::onLanguageChanged);
    }

    public void setOnBack(Runnable onBack) {
        this.onBack = onBack;
    }

    public void setTfName(String name) {
        tfName.setText(name); // 設置輸入框顯示的名稱
    }

    public void clearInput() {
        tfName.clear(); // 清空輸入框
    }

    public String getTfName() {
        return tfName.getText();
    }

    public Button getBtnConfirm() {
        return btnConfirm;
    }

    public Button getBtnCancel() {
        return btnCancel;
    }

    public Button getBackButton() {
        return backButton;
    }

    public Runnable getOnBack() {
        return onBack;
    }

    public void navigateBack() {
        // The panel is hidden before the callback runs, so the callback sees it already hidden.
        closePanel();
        if (onBack != null) {
            onBack.run();
        }
    }

    /**
     * Only hides the root pane; a dialog stage stays open until closeDialog is called.
     */
    public void closePanel() {
        rootPane.setVisible(false);
        rootPane.setManaged(false);
    }

    public void setDialogStage(Stage stage) {
        this.dialogStage = stage;
    }

    public void closeDialog() {
        if (dialogStage != null) {
            dialogStage.close();
        }
    }

    public Stage getDialogStage() {
        return dialogStage;
    }

    public void showErrorMessage(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        // The header is a fixed literal, while the success header comes from the bundle.
        alert.setHeaderText("錯誤");
        alert.showAndWait();
    }

    public void showSuccessMessage(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setHeaderText(BelieveManager.getI18nUtil().get("Success"));
        alert.showAndWait();
    }

    public void updateLocaleAndFont() {
        titleLabel.setText(BelieveManager.getI18nUtil().get("edit")+BelieveManager.getI18nUtil().get("nick.name"));
        editNameLabel.setText(BelieveManager.getI18nUtil().get("name.edit.note"));
        btnConfirm.setText(BelieveManager.getI18nUtil().get("save")); // 確認按鈕文本（國際化）
        btnCancel.setText(BelieveManager.getI18nUtil().get("cancel")); // 取消按鈕文本（國際化）
        applyPersonalProfileEditFontStackByLanguage();
    }

    private void onLanguageChanged(String newLanguageCode) {
        // runLater queues the update on the JavaFX application thread, whatever thread the bus
        // calls from.
        Platform.runLater(this::updateLocaleAndFont);
    }

    private void applyPersonalProfileEditFontStackByLanguage() {
        if (rootPane == null) {
            return;
        }
        // Any failure from the font manager is logged as a warning, so the label texts already set
        // in updateLocaleAndFont are kept.
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            forceFontOnNode(rootPane, fontStack);
            forceFontOnNode(titleLabel, fontStack);
            forceFontOnNode(editNameLabel, fontStack);
            forceFontOnNode(tfName, fontStack);
            forceFontOnNode(btnConfirm, fontStack);
            forceFontOnNode(btnCancel, fontStack);
            forceFontOnNode(backButton, fontStack);
            logger.debug("[PersonalProfileEditFont] Forced language font stack, langCode={}", langCode);
        } catch (Exception e) {
            logger.warn("[PersonalProfileEditFont] apply language font stack failed", e);
        }
    }

    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }
        // Merges the font into the node's existing inline style instead of replacing it, then
        // applies the family to the text nodes under it.
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    private String resolveCurrentLanguageCode() {
        // For example, " ZH-TW " becomes "zh-tw". A null language gives "". Locale.ROOT keeps the
        // lowercasing the same under any default locale.
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) {
            return "";
        }
        return langCode.trim().toLowerCase(Locale.ROOT);
    }

    public void applyTheme(String newTheme) {
        // Clears every stylesheet on the root pane before adding one. Any value other than "dark"
        // selects the light sheet, and a null theme throws at equals.
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(getClass().getResource("/settings/personalprofile/" + (newTheme.equals("dark") ? "PersonalProfileEditPanel-dark.css" : "PersonalProfileEditPanel.css")).toExternalForm());
    }
}
