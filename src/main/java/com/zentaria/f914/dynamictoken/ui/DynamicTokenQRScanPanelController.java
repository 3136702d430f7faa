package com.zentaria.f914.dynamictoken.ui;

import com.zentaria.f914.dynamictoken.model.DynamicToken;
import com.zentaria.f914.dynamictoken.service.DynamicTokenEditService;
import com.zentaria.f914.dynamictoken.utils.TotpInfo;
import com.zentaria.f914.dynamictoken.utils.TotpParser;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic token QR scan panel controller
 */
public class DynamicTokenQRScanPanelController {
    private static final Logger logger = LoggerFactory.getLogger(DynamicTokenQRScanPanelController.class);
    
    @FXML
    private BorderPane rootPane;
    @FXML
    private Button backButton;
    @FXML
    private Button btnClip;
    @FXML
    private Button btnUpQR;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnConfirm;

    @FXML
    private TextField tfTokenName;
    @FXML
    private TextField tfTokenCode;

    @FXML
    private Label titleLabel;
    @FXML
    private Label nameStar;
    @FXML
    private Label nameLabel;
    @FXML
    private Label codeStar;
    @FXML
    private Label codeLabel;
    
    @FXML
    private VBox codePanel;
    /**
     * Callbacks set after loading; each may stay null, and every use checks for that.
     */
    private Runnable onBack;
    private Consumer<DynamicToken> onConfirm;
    private DynamicTokenEditService service = new DynamicTokenEditService();
    private Runnable refreshCallback;
    private StackPane overlayContainer;
    /**
     * Passed unchanged into each new DynamicToken; nothing in this class assigns them, so every
     * token built here gets 0 for both.
     */
    private int orderId;
    private int seconds;
    
    @FXML
    private void initialize() {
        // The light style mode, in any letter case, loads the light stylesheet; every other value
        // loads the dark one.
        if(BelieveManager.getSessionManager().getStyleMode().equalsIgnoreCase("light")) {
           rootPane.getStylesheets().add(getClass().getResource("/dynamictoken/ui/DynamicTokenQRScanPanel.css").toExternalForm());
        }
        else {
           rootPane.getStylesheets().add(getClass().getResource("/dynamictoken/ui/DynamicTokenQRScanPanel-dark.css").toExternalForm());
        }

        btnConfirm.setOnAction(e -> handleConfirm());
        btnCancel.setOnAction(event -> {
            clearInput();
            if (onBack != null) onBack.run();
        });
        backButton.setOnAction(event -> navigateBack());
        btnUpQR.setOnAction(e -> handleUpload());
        btnClip.setOnAction(e -> handleClip());
        // The screen-clip button is hidden and unmanaged, so it takes no layout space and
        // handleClip cannot be triggered from the UI while this holds.
        btnClip.setManaged(false);
        btnClip.setVisible(false);
        tfTokenName.textProperty().addListener((observable, oldValue, newValue) -> updateConfirmButtonStatus());
        tfTokenCode.textProperty().addListener((observable, oldValue, newValue) -> updateConfirmButtonStatus());
        // Runs last so the name field receives its localized prompt text after the listeners
        // exist, which also re-evaluates the confirm button.
        updateLocaleAndFont();
    }

    /**
     * Loading the FXML constructs the controller and runs initialize before the setters below, so
     * initialize cannot rely on the callbacks or the overlay container. On an IOException the
     * caller still gets a Node, a Label with the localized load-failure text and no controller
     * behind it.
     */
    public static Node createPanel(StackPane overlayContainer, Consumer<DynamicToken> onConfirm, Runnable onBack) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                DynamicTokenQRScanPanelController.class.getResource("/dynamictoken/ui/DynamicTokenQRScanPanel.fxml")
            );
            BorderPane panel = (BorderPane) loader.load();
            DynamicTokenQRScanPanelController controller = (DynamicTokenQRScanPanelController) loader.getController();
            
            controller.setOnConfirm(onConfirm);
            controller.setOnBack(onBack);
            controller.setOverlayContainer(overlayContainer);
            
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    private void handleCancel() {
    }

    private void handleConfirm() {
       String name = tfTokenName.getText().trim();
       String code = tfTokenCode.getText().trim();
       
       // The name field starts out holding the localized prompt text, which also enables the
       // confirm button; treating that exact text as blank makes an untouched field fail the name
       // check.
       if(name.equals(BelieveManager.getI18nUtil().get("token.list.input.code_name"))) name = "";
        
        if (name.isEmpty()) {
            showAlert("錯誤", "請輸入名稱");
            return;
        }
       
        // The name is checked before the code, so an empty name reports only the name error.
        if (!service.isValidTokenCode(code)) {
            showAlert("錯誤", "驗證碼格式錯誤！");
            return;
        }
       
        DynamicToken newtoken = new DynamicToken(orderId, name, code, seconds);
       
        service.createToken(newtoken);
       
        // showAlert blocks until dismissed, so clearing and the callbacks below run only after the
        // user closes it.
        showAlert("成功", "保存成功！");
        
        // 清空輸入欄位
        clearInput();
        
        // The refresh hook runs before the confirm or back callback.
        if(refreshCallback != null) {
            refreshCallback.run();
        }

        // 呼叫 callback
        if (onConfirm != null) {
            onConfirm.accept(newtoken);
        } else if (onBack != null) {
            // Fallback when no confirm callback was set; at most one of the two callbacks runs per
            // save.
            onBack.run();
        }
    }
    
    private void handleUpload() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(BelieveManager.getI18nUtil().get("ui.qr.selectImage"));
        // The dialog is owned by the name field's window, so the panel must already be in a shown
        // scene.
        File file = chooser.showOpenDialog(tfTokenName.getScene().getWindow());
        if (file != null) {
            try {
                BufferedImage img = ImageIO.read(file);
                String result = ScreenCaptureOverlay.decodeQRCode(img);
                if (result != null && result.startsWith("otpauth://")) {
                    TotpInfo info = TotpParser.parseTotpUri(result);
                    if (info != null) {
                        applyParsedTotpInfo(info);
                    } else {
                        logger.info("handleUpload-QR Code 解析失敗！");
                    }
                } else {
                    logger.info("未找到 QR Code！");
                    showInfo("未找到 QR Code");
                }
            } catch (Exception ex) {
                showInfo("讀取圖片失敗：" + ex.getMessage());
            }
        }
    }
    
    private void handleClip() {
        ScreenCaptureOverlay overlay = new ScreenCaptureOverlay(result -> Platform.runLater(() -> {
            if (result.startsWith("otpauth://")) {
                TotpInfo info = TotpParser.parseTotpUri(result);
                if (info != null) {
                    applyParsedTotpInfo(info);
                } else {
                    logger.info("handleClip-QR Code 解析失敗！");
                }
            } else {
                showInfo(result);
            }
        }));
        overlay.startSelection();
    }

    /**
     * A missing value leaves that field's current text in place, for example the prompt text in
     * the name field.
     */
    private void applyParsedTotpInfo(TotpInfo info) {
        if (info == null) {
            return;
        }
        String displayName = firstNonBlank(info.getAccount(), info.getIssuer(), info.getIssuerFromLabel());
        if (displayName != null) {
            tfTokenName.setText(displayName);
        }
        if (info.getSecret() != null) {
            tfTokenCode.setText(info.getSecret());
        }
    }

    /**
     * Returns the first value with non-whitespace content, trimmed; e.g. (null, "  ", " Example ")
     * gives "Example", and all-blank or null input gives null.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Overwrites the name field with the prompt text, so calling this after the user has typed
     * discards the typed name.
     */
    public void updateLocaleAndFont(){
        // The confirm label uses the edit text when codePanel is hidden and the add text
        // otherwise.
        boolean isEditMode = !codePanel.isVisible();
        titleLabel.setText(BelieveManager.getI18nUtil().get("token.list.add.scan"));
        
        btnClip.setText(BelieveManager.getI18nUtil().get("token.list.code.clip"));
        btnUpQR.setText(BelieveManager.getI18nUtil().get("token.list.code.upqr"));

        nameLabel.setText(BelieveManager.getI18nUtil().get("token.list.code.name"));
        codeLabel.setText(BelieveManager.getI18nUtil().get("token.list.verification.code"));

        tfTokenName.setText(BelieveManager.getI18nUtil().get("token.list.input.code_name"));

        btnCancel.setText(BelieveManager.getI18nUtil().get("cancel"));

        btnConfirm.setText(isEditMode ? BelieveManager.getI18nUtil().get("token.list.confirm.edit") : BelieveManager.getI18nUtil().get("token.list.confirm.add"));
        applyDynamicTokenQRScanFontStackByLanguage();
    }

    private void applyDynamicTokenQRScanFontStackByLanguage() {
        // Does nothing before FXML injection; any exception is logged, and nodes after the failing
        // one keep their previous font.
        if (rootPane == null) return;
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            forceFontOnNode(rootPane, fontStack);
            forceFontOnNode(titleLabel, fontStack);
            forceFontOnNode(nameStar, fontStack);
            forceFontOnNode(nameLabel, fontStack);
            forceFontOnNode(codeStar, fontStack);
            forceFontOnNode(codeLabel, fontStack);

            forceFontOnNode(tfTokenName, fontStack);
            forceFontOnNode(tfTokenCode, fontStack);
            forceFontOnNode(codePanel, fontStack);

            forceFontOnNode(btnClip, fontStack);
            forceFontOnNode(btnUpQR, fontStack);
            forceFontOnNode(btnCancel, fontStack);
            forceFontOnNode(btnConfirm, fontStack);
            forceFontOnNode(backButton, fontStack);
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    /**
     * Merges the font stack into the node's existing inline style rather than replacing it, then
     * pushes the family down to its text nodes; null nodes are ignored.
     */
    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) return;
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    /**
     * A null language gives an empty code; otherwise the code is trimmed and lower-cased with
     * Locale.ROOT so the result does not depend on the default locale, e.g. " ZH-TW " becomes
     * "zh-tw".
     */
    private String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) return "";
        return langCode.trim().toLowerCase(Locale.ROOT);
    }
    
    /**
     * Enables confirm only when both fields hold non-whitespace text; this check cannot tell the
     * prompt text from a real name, which is why handleConfirm checks for it.
     */
    private void updateConfirmButtonStatus() {
        boolean nameFilled = !tfTokenName.getText().trim().isEmpty();
        boolean codeFilled = !tfTokenCode.getText().trim().isEmpty();
        btnConfirm.setDisable(!(nameFilled && codeFilled));
    }
    
    public void setOnBack(Runnable onBack) {
        this.onBack = onBack;
    }
    
    public void setOnConfirm(Consumer<DynamicToken> onConfirm) {
        this.onConfirm = onConfirm;
    }
    
    public void navigateBack() {
        if (onBack != null) onBack.run();
    }
    
    /**
     * The resulting text changes disable the confirm button through the field listeners.
     */
    public void clearInput() {
        tfTokenName.clear();
        tfTokenCode.clear();
    }
    
    /**
     * 設置刷新回調函數
     */
    public void setRefreshCallback(Runnable callback) {
        this.refreshCallback = callback;
    }
    
    /**
     * 設置 overlayContainer（用於關閉時從容器中移除此面板）
     */
    public void setOverlayContainer(StackPane container) {
        this.overlayContainer = container;
    }
    
    /**
     * 關閉此面板（從 overlayContainer 中移除）
     */
    public void close() {
        // Does nothing until a container has been supplied; createPanel passes on the one it was
        // given.
        if (overlayContainer != null) {
            overlayContainer.getChildren().remove(rootPane);
        }
    }

    /**
     * showInfo keeps the default alert title and header, while showAlert sets a title and removes
     * the header; both block until the alert is closed.
     */
    private void showInfo(String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK);
        alert.showAndWait();
    }

    private void showAlert(String title, String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(msg);
        alert.showAndWait();
    }
}
