/*
 * Shows a fixed-width side panel for adding or editing a dynamic token: a name field, a code field
 * shown only when adding, and back, cancel and confirm buttons. createPanel loads the FXML, fills
 * the fields from the given token, switches the view mode and attaches the callbacks. The
 * visibility of the code panel records the mode and is read back by isEditMode, the button-state
 * check and the locale update. On confirm the input is checked and passed to
 * DynamicTokenEditService as an update or a create, after which the refresh callback runs,
 * followed by either the confirm callback or the back callback.
 */
package com.zentaria.f914.dynamictoken.ui;

import com.zentaria.f914.dynamictoken.model.DynamicToken;
import com.zentaria.f914.dynamictoken.service.DynamicTokenEditService;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;

import java.util.Locale;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class DynamicTokenEditPanelController {

    @FXML
    private BorderPane rootPane;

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
    private TextField tfTokenName;

    @FXML
    private TextField tfTokenCode;

    @FXML
    private Button backButton;

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnConfirm;

    @FXML
    private VBox codePanel;

    private Runnable onBack;

    private Consumer<DynamicToken> onConfirm;

    private DynamicTokenEditService service = new DynamicTokenEditService();

    private Runnable refreshCallback;

    private StackPane overlayContainer;

    /**
     * orderId and seconds are copied from the token being edited and put unchanged into the saved
     * token; when adding they stay 0.
     */
    private int orderId;

    private int seconds;

    @FXML
    public void initialize() {

        // The stylesheet is chosen once, at load: any style mode other than "light" (case ignored)
        // gets the dark sheet.
        if (BelieveManager.getSessionManager().getStyleMode().equalsIgnoreCase("light")) {
            rootPane.getStylesheets().add(getClass().getResource("/dynamictoken/ui/DynamicTokenEditPanel.css").toExternalForm());
        } else {
            rootPane.getStylesheets().add(getClass().getResource("/dynamictoken/ui/DynamicTokenEditPanel-dark.css").toExternalForm());
        }

        // 按鈕事件綁定
        backButton.setOnAction(e -> {
            if (onBack != null) {
                onBack.run();
            }
        });

        // Cancel clears both fields before going back, whereas the back button leaves them as they
        // are.
        btnCancel.setOnAction(e -> {
            clearInput();
            if (onBack != null) {
                onBack.run();
            }
        });

        btnConfirm.setOnAction(e -> handleConfirm());

        // 綁定輸入框驗證邏輯
        tfTokenName.textProperty().addListener((obs, oldV, newV) -> updateConfirmButtonStatus());
        // Both listeners recompute the confirm button state on every text change, including
        // setText calls from the setters and configureView.
        tfTokenCode.textProperty().addListener((obs, oldV, newV) -> updateConfirmButtonStatus());

        // Called when the FXML is loaded, so the hint texts written into the fields here are
        // overwritten later by createPanel's setters.
        updateLocaleAndFont();
    }

    public static Node createPanel(StackPane overlayContainer, DynamicToken tokenToEdit, boolean isEditModeFlag, Consumer<DynamicToken> onConfirm, Runnable onBack) {
        try {

            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(DynamicTokenEditPanelController.class.getResource("/dynamictoken/ui/DynamicTokenEditPanel.fxml"));
            BorderPane panel = loader.load();
            DynamicTokenEditPanelController controller = loader.getController();

            // Order matters: the fields are filled first and configureView runs after, so in add
            // mode it wipes them and shows prompt texts instead, while in edit mode the token's
            // values stay.
            controller.setEditMode(isEditModeFlag);
            if (tokenToEdit != null) {
                controller.setTokenName(tokenToEdit.getTitle());
                controller.setTokenCode(tokenToEdit.getSecret());
                controller.setOrderId(tokenToEdit.getOrderId());
                controller.setSeconds(tokenToEdit.getSeconds());
            }else{
                controller.setTokenName("");
                controller.setTokenCode("");
            }

            controller.configureView(isEditModeFlag);
            controller.setOnConfirm(onConfirm);
            controller.setOnBack(onBack);

            // 設定固定大小
            panel.setPrefSize(440,  overlayContainer.getScene().getWindow().getHeight());
            // Width is fixed at 440 and height follows the current window; the overlay container
            // must already be in a scene with a window, otherwise the resulting exception is
            // logged and the error label is returned.
            panel.setMaxSize(440,  overlayContainer.getScene().getWindow().getHeight());
            panel.setMinSize(440,  overlayContainer.getScene().getWindow().getHeight());

            // 面板靠右對齊
            StackPane.setAlignment(panel, Pos.CENTER_RIGHT);

            return panel;

        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    public boolean isEditMode() {
        // Derived from the view rather than stored: configureView hides the code panel for edit
        // mode.
        return !codePanel.isVisible(); // 如果代碼面板不可見，則是編輯模式
    }

    private void handleConfirm() {

        String name = tfTokenName.getText().trim();
        String code = tfTokenCode.getText().trim();

        // updateLocaleAndFont writes these localized hints into the fields as real text, so a
        // field still holding that exact text is treated as empty here.
        if(name.equals(BelieveManager.getI18nUtil().get("token.list.input.code_name"))){
            name = "";
        }

        if(code.equals(BelieveManager.getI18nUtil().get("token.list.your.verification_code"))){
            code = "";
        }

        boolean isEditModeFlag = isEditMode();

        if (name.isEmpty()) {
            showAlert("錯誤", "請輸入名稱");
            return;
        }

        // In edit mode the hidden code field still holds the secret put there by createPanel, so
        // the same format check runs on it.
        if (!service.isValidTokenCode(code)) {
            showAlert("錯誤", "驗證碼格式錯誤！");
            return;
        }

        DynamicToken newtoken = new DynamicToken(orderId, name, code, seconds);

        if (isEditModeFlag) {
            // 編輯操作
            service.updateToken(newtoken);
        }else{
            // 新增操作
            service.createToken(newtoken);
        }

        // The dialog blocks until dismissed; only then are the fields cleared and the callbacks
        // run.
        showAlert("成功", "保存成功！");
        clearInput();

        // 通知刷新
        if (refreshCallback != null) {
            refreshCallback.run();
        }

        // onConfirm takes precedence: when it is set, onBack is not run, so the confirm handler
        // has to leave the panel itself.
        if (onConfirm != null) {
            onConfirm.accept(newtoken);
        } else if (onBack != null) {
            onBack.run();
        }
    }

    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * 依模式設定標題
     * @param isEditMode
     */
    public void setEditMode(boolean isEditMode) {
        // Only changes the title; configureView also hides or shows the code panel, so this call
        // alone does not switch the mode.
        titleLabel.setText(isEditMode ? BelieveManager.getI18nUtil().get("token.list.edit.security.code") : BelieveManager.getI18nUtil().get("token.list.add.security.code"));
    }

    private void updateConfirmButtonStatus() {

        // Example: in add mode with name "Mail" and an empty code, confirm stays disabled; in edit
        // mode the same input enables it.
        boolean isEditMode = !codePanel.isVisible();
        boolean nameFilled = !tfTokenName.getText().trim().isEmpty();
        boolean codeFilled = !tfTokenCode.getText().trim().isEmpty();
        boolean enableConfirm = isEditMode ? nameFilled : (nameFilled && codeFilled);

        if (isEditMode) {
            btnConfirm.setDisable(!nameFilled); // 編輯模式只要名字非空
        } else {
            btnConfirm.setDisable(!nameFilled || !codeFilled); // 新增模式需要兩者都填
        }
    }

    public void configureView(boolean isEditMode) {

        // This visibility is what isEditMode and the other mode checks read back later.
        codePanel.setVisible(!isEditMode);

        titleLabel.setText(isEditMode ? BelieveManager.getI18nUtil().get("token.list.edit.security.code") : BelieveManager.getI18nUtil().get("token.list.add.security.code"));
        btnConfirm.setText(isEditMode ? BelieveManager.getI18nUtil().get("token.list.confirm.edit") : BelieveManager.getI18nUtil().get("token.list.confirm.add"));

        // Only add mode empties the fields and sets prompt hints; edit mode keeps the values set
        // by createPanel.
        if (!isEditMode) {
            tfTokenName.setText("");
            tfTokenCode.setText("");

            tfTokenName.setPromptText(BelieveManager.getI18nUtil().get("token.list.input.code_name"));
            tfTokenCode.setPromptText(BelieveManager.getI18nUtil().get("token.list.your.verification_code"));
        }

        updateConfirmButtonStatus();
    }

    public void clearInput() {
        // Afterwards the name is empty, so the confirm button ends up disabled in either mode.
        tfTokenName.clear();
        tfTokenCode.clear();
    }

    // Setter

    public void setTokenName(String name) {
        tfTokenName.setText(name);
    }

    public void setTokenCode(String code) {
        tfTokenCode.setText(code);
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public void setOnBack(Runnable onBack) {
        this.onBack = onBack;
    }

    public void setOnConfirm(Consumer<DynamicToken> onConfirm) {
        this.onConfirm = onConfirm;
    }

    public void setRefreshCallback(Runnable refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    public void setOverlayContainer(StackPane overlayContainer) {
        this.overlayContainer = overlayContainer;
    }

    public void close() {
        if (overlayContainer != null) {
            overlayContainer.getChildren().remove(rootPane);
        }
    }

    public void updateLocaleAndFont(){

        // The mode is read from code panel visibility, so a call before configureView uses
        // whatever visibility the FXML set.
        boolean isEditMode = !codePanel.isVisible();

        titleLabel.setText(isEditMode ? BelieveManager.getI18nUtil().get("token.list.edit.security.code") : BelieveManager.getI18nUtil().get("token.list.add.security.code"));
        nameLabel.setText(BelieveManager.getI18nUtil().get("token.list.code.name"));
        // Writes the localized hint as text, not prompt text, replacing any entered name;
        // handleConfirm treats that exact text as empty.
        tfTokenName.setText(BelieveManager.getI18nUtil().get("token.list.input.code_name"));
        codeLabel.setText(BelieveManager.getI18nUtil().get("token.list.verification.code"));
        tfTokenCode.setText(BelieveManager.getI18nUtil().get("token.list.your.verification_code"));
        btnCancel.setText(BelieveManager.getI18nUtil().get("cancel"));
        btnConfirm.setText(isEditMode ? BelieveManager.getI18nUtil().get("token.list.confirm.edit") : BelieveManager.getI18nUtil().get("token.list.confirm.add"));

        applyDynamicTokenEditFontStackByLanguage();

    }

    private void applyDynamicTokenEditFontStackByLanguage() {
        if (rootPane == null) {
            return;
        }

        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);

            // Each listed control is styled in turn, null ones are skipped, and any failure is
            // only logged, so the texts set above remain.
            forceFontOnNode(rootPane, fontStack);
            forceFontOnNode(titleLabel, fontStack);
            forceFontOnNode(nameStar, fontStack);
            forceFontOnNode(nameLabel, fontStack);
            forceFontOnNode(codeStar, fontStack);
            forceFontOnNode(codeLabel, fontStack);
            forceFontOnNode(tfTokenName, fontStack);
            forceFontOnNode(tfTokenCode, fontStack);
            forceFontOnNode(codePanel, fontStack);
            forceFontOnNode(backButton, fontStack);
            forceFontOnNode(btnCancel, fontStack);
            forceFontOnNode(btnConfirm, fontStack);
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    private void forceFontOnNode(javafx.scene.Node node, String fontStack) {
        if (node == null) {
            return;
        }

        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    private String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) {
            return "";
        }
        // For example, " EN " becomes "en" before the font-stack lookup; null becomes an empty
        // string.
        return langCode.trim().toLowerCase(Locale.ROOT);
    }
}
