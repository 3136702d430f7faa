/*
 * Controls the backup and restore settings panel, setting its icon and localized labels. On
 * restore it asks for a number of days and, behind a loading dialog, reloads that range of chat
 * history through ChatOffline. A listener on LanguageSettingsEventBus refreshes the labels. It is
 * added when the root pane enters a scene or the panel is activated, and removed when the pane
 * leaves its scene or the panel is deactivated. The languageListenerRegistered flag stops these
 * paths from adding the listener twice or removing it when it is absent.
 */
package com.zentaria.f914.settings.chatbackupinfo;

import com.zentaria.f914.chat.ChatOffline;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.settings.SettingsPanelLifecycle;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LoadingDialog;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天备份恢复面板控制器
 */
public class ChatBackUpInfoPanelController implements Initializable, SettingsPanelLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(ChatBackUpInfoPanelController.class);

    @FXML private BorderPane rootPane;
    @FXML private ToggleButton toggleSwitch;
    @FXML private Label titleLabel;
    @FXML private ScrollPane scrollPane;
    @FXML private Label backupTitleLabel;
    @FXML private Label promptLabel;
    @FXML private ImageView iconImage;
    @FXML private Button backupButton;
    @FXML private Button restoreButton;

    /**
     * The listener is kept in a field so the same instance goes to both addListener and
     * removeListener; a new method reference need not equal an earlier one.
     */
    private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;
    /**
     * Registration from both the scene listener and activation, and removal on deactivation, all
     * check this flag first.
     */
    private boolean languageListenerRegistered;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        toggleSwitch.setVisible(false);

        new Image(getClass()
                .getResourceAsStream("/images/chevronRight.png"));
        titleLabel.setText(BelieveManager.getI18nUtil().get("backup.and.restore") );
        Image image = new Image(getClass().getResourceAsStream("/images/Update-84.png"));
        iconImage.setImage(image);

        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        // This broadcasts the session's API language to listeners already on the bus; this
        // controller's own listener is not added yet, so its labels are filled directly below.
        LanguageSettingsEventBus.fireLanguageChanged(langCode);
        String currentLangDesc = BelieveManager.getI18nUtil().getCurrentLangDesc();
        // The scene attachment sets the listener's lifetime: it is removed when the pane is
        // detached and added when it is attached.
        rootPane.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                onSettingsPanelDeactivated();
            } else {
                registerLanguageListener();
            }
        });
        // Fills the labels once at startup; onLanguageChanged does not use the argument.
        onLanguageChanged(currentLangDesc);
    }

    /**
     * Calling this again does nothing once the listener is on the bus.
     */
    private void registerLanguageListener() {
        if (!languageListenerRegistered) {
            LanguageSettingsEventBus.addListener(languageListener);
            languageListenerRegistered = true;
        }
    }

    @Override
    public void onSettingsPanelActivated(long generation) {
        registerLanguageListener();
    }

    @Override
    public void onSettingsPanelDeactivated() {
        if (languageListenerRegistered) {
            LanguageSettingsEventBus.removeListener(languageListener);
            languageListenerRegistered = false;
        }
    }

    /**
     * 创建图标
     */
    private ImageView createIcon(Image icon) {
        ImageView iv = new ImageView(icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }

    /**
     * 處理備份按鈕點擊事件
     */
    @FXML
    private void handleBackup() {
        // 創建一個提示對話框
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(BelieveManager.getI18nUtil().get("ui.backup.title"));
        alert.setHeaderText(null);
        alert.setContentText("執行備份邏輯...");
        alert.showAndWait();
    }

    /**
     * 處理還原按鈕點擊事件
     */
    @FXML
    private void handleRestore() {
        // Re-broadcasts the current API language to the bus before the dialog texts are read.
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        LanguageSettingsEventBus.fireLanguageChanged(langCode);

        // 創建輸入對話框
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(BelieveManager.getI18nUtil().get("restore.recovery.days"));
        dialog.setHeaderText(BelieveManager.getI18nUtil().get("restore.recovery.days.confirm") + ":");
        dialog.setContentText(BelieveManager.getI18nUtil().get("restore.recovery.day") + ":");

        // 顯示對話框並處理結果
        dialog.showAndWait().ifPresent(input -> {
            try {
                // 驗證輸入是否為數字
                int days = Integer.parseInt(input.trim());

                // Zero and negative values parse but are rejected with a warning; "3" loads 3
                // days, while "0" shows the warning.
                if (days > 0) {
                    Stage mainWindowStage = BelieveManager.getSessionManager().getStageGlobal();
                    LoadingDialog lightDialog;
                    // Any style mode other than exactly "light", including null, gets the dark
                    // theme.
                    if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
                        lightDialog = new LoadingDialog(
                                mainWindowStage,
                                LoadingDialog.Theme.LIGHT,
                                BelieveManager.getI18nUtil().get("main.lightDialog.history")
                        );
                    } else { // dark mode
                        lightDialog = new LoadingDialog(
                                mainWindowStage, LoadingDialog.Theme.DARK, BelieveManager.getI18nUtil().get("main.lightDialog.history")
                        );
                    }
                    // The dialog is shown before the load starts and is handed to loadHistoryMsg
                    // along with the day count; the final false is passed through unchanged.
                    lightDialog.show();
                    ChatOffline.loadHistoryMsg(
                            lightDialog,
                            BelieveManager.getSessionManager().getMainWindowsController(),
                            days,
                            false
                    );
                    // MessageFormat puts days into the translated pattern and formats it as a
                    // number, so 1000 appears as "1,000" in an English locale.
                    String OfflineMsgmsg = MessageFormat.format( BelieveManager.getI18nUtil().get("restore.recovery.set.days.to") , days);
                    showInfo(OfflineMsgmsg);
                } else {
                    showWarning(BelieveManager.getI18nUtil().get("restore.recovery.day.number"));
                }
            } catch (NumberFormatException e) {
                showError(BelieveManager.getI18nUtil().get("restore.recovery.day.valid.number"));
            }
        });
    }

    private void showInfo(String message) {
        showAlert(Alert.AlertType.INFORMATION, BelieveManager.getI18nUtil().get("Success"), message);
    }

    private void showWarning(String message) {
        showAlert(Alert.AlertType.WARNING, BelieveManager.getI18nUtil().get("input.error"), message);
    }

    private void showError(String message) {
        showAlert(Alert.AlertType.ERROR, BelieveManager.getI18nUtil().get("invalid.format"), message);
    }

    /**
     * The info, warning and error helpers all come through here. The default buttons are replaced
     * by localized OK and Cancel buttons, and showAndWait blocks until the alert closes. Which
     * button was pressed is never read, so either one just dismisses the alert.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {

        String okText = BelieveManager.getI18nUtil().get("ok");
        String cancelText = BelieveManager.getI18nUtil().get("cancel");
        logger.info("okText:{}", okText);
        logger.info("cancelText:{}", cancelText);

        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        ButtonType okButton = new ButtonType(okText, ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType(cancelText, ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(okButton, cancelButton);

        alert.showAndWait();
    }

    /**
     * Reads the current bundle on every call; backupButton text and iconImage are not set here.
     */
    public void updateLocaleAndFont() {
        titleLabel.setText(BelieveManager.getI18nUtil().get("backup.and.restore"));
        backupTitleLabel.setText(BelieveManager.getI18nUtil().get("backup.chat.his.main"));
        promptLabel.setText(BelieveManager.getI18nUtil().get("backup.chathis"));
        restoreButton.setText(BelieveManager.getI18nUtil().get("restore.chathis"));
    }

    /**
     * The passed code is ignored, and the labels follow whatever language the i18n utility
     * currently holds.
     */
    private void onLanguageChanged(String newLanguageCode) {
        updateLocaleAndFont();
    }

}
