/*
 * Drives a change-password panel with three masked fields (current, new, confirm), each with an
 * eye button that swaps the masked field for a plain text field bound to the same text. Editing
 * any field clears its error message and error styling. Confirming validates all three fields and,
 * only if all pass, sends the new password for the session user and reports the outcome in a
 * notification. Theme changes arrive through ThemeEventBus and reload the stylesheet and eye
 * icons, and the icon images depend on the stored theme. The back button hands control to the
 * parent account panel controller.
 */
package com.zentaria.f914.settings.accountandsecurity;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.CredentialManager;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.ThemeEventBus;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The three show flags, currentTheme and the per-container cached text fields together form the
 * view state that the toggle, theme and error-style methods read and update.
 */
public class PasswordPanelController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(PasswordPanelController.class);
    /**
     * Width and height, in pixels, that eye icons are fitted to; the aspect ratio is preserved.
     */
    private static final double EYE_ICON_SIZE = 24.0;

    @FXML
    private BorderPane rootPane;
    @FXML
    private Button navigateBackButton;
    @FXML
    private Label titleLabel;
    @FXML
    private ScrollPane scrollPane;

    @FXML
    private StackPane oldPwdContainer;
    @FXML
    private PasswordField oldPasswordField;

    @FXML
    private StackPane newPwdContainer;
    @FXML
    private PasswordField newPasswordField;

    @FXML
    private StackPane confirmPwdContainer;
    @FXML
    private PasswordField confirmPasswordField;

    @FXML
    private Label rulesLabel;
    @FXML
    private HBox forgotContainer;
    @FXML
    private Label forgotpassword;

    @FXML
    private Label oldPwdError;
    @FXML
    private Label newPwdError;
    @FXML
    private Label confirmPwdError;

    @FXML
    private Button confirmButton;

    @FXML
    private Button toggleOldPwd;
    @FXML
    private Button toggleNewPwd;
    @FXML
    private Button toggleConfirmPwd;

    /**
     * Visibility flags for the three fields; false means masked, and they choose the eye icon and
     * whether the plain text field is shown.
     */
    private boolean showOld = false;
    private boolean showNew = false;
    private boolean showConfirm = false;
    /**
     * Only "dark" or "light" is stored here; applyTheme normalises any other input to "light".
     */
    private String currentTheme = "light";

    /**
     * Stays null until createPanel sets it after the FXML load, so the back handler checks for
     * null when clicked.
     */
    private AccountAndSecurityPanelController accountController;

    public void setAccountController(AccountAndSecurityPanelController accountController) {
        this.accountController = accountController;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Image chevronImg = new Image(getClass().getResourceAsStream("/images/chevronRight.png"));
        titleLabel.setText(BelieveManager.getI18nUtil().get("zentaria.pwd"));
        rulesLabel.setText(BelieveManager.getI18nUtil().get("mod.pwd.rulesnew"));
        confirmButton.setText(BelieveManager.getI18nUtil().get("save"));

        // Each listener also fires when the user types in the plain text field, because that field
        // is bound bidirectionally to this one; the error is cleared on every edit, so only a new
        // confirm attempt shows it again.
        oldPasswordField.textProperty().addListener((obs, oldText, newText) -> {
            updateEyeButtonState(toggleOldPwd, newText, showOld);
            oldPwdError.setText(" ");
            setErrorStyle(oldPasswordField, oldPwdContainer, "old", false);
        });
        newPasswordField.textProperty().addListener((obs, oldText, newText) -> {
            updateEyeButtonState(toggleNewPwd, newText, showNew);
            newPwdError.setText(" ");
            setErrorStyle(newPasswordField, newPwdContainer, "new", false);
        });
        confirmPasswordField.textProperty().addListener((obs, oldText, newText) -> {
            updateEyeButtonState(toggleConfirmPwd, newText, showConfirm);
            confirmPwdError.setText(" ");
            setErrorStyle(confirmPasswordField, confirmPwdContainer, "confirm", false);
        });

        toggleOldPwd.setOnAction(e -> togglePasswordVisibility(oldPasswordField, toggleOldPwd, oldPwdContainer, "old"));
        toggleNewPwd.setOnAction(e -> togglePasswordVisibility(newPasswordField, toggleNewPwd, newPwdContainer, "new"));
        toggleConfirmPwd.setOnAction(e -> togglePasswordVisibility(confirmPasswordField, toggleConfirmPwd, confirmPwdContainer, "confirm"));

        confirmButton.setOnAction(e -> handleConfirm());

        // Icons built here use the default light theme; the applyTheme call at the end of
        // initialize rebuilds them for the real session theme.
        configureEyeButton(toggleOldPwd, showOld);
        configureEyeButton(toggleNewPwd, showNew);
        configureEyeButton(toggleConfirmPwd, showConfirm);
        updateEyeButtonState(toggleOldPwd, oldPasswordField.getText(), showOld);
        updateEyeButtonState(toggleNewPwd, newPasswordField.getText(), showNew);
        updateEyeButtonState(toggleConfirmPwd, confirmPasswordField.getText(), showConfirm);

        oldPasswordField.setPromptText(BelieveManager.getI18nUtil().get("old.password"));
        newPasswordField.setPromptText(BelieveManager.getI18nUtil().get("new.password"));
        confirmPasswordField.setPromptText(BelieveManager.getI18nUtil().get("enter.pwd.again"));

        forgotContainer.setVisible(false);

        navigateBackButton.setOnAction(e -> {
            if (accountController != null) {
                accountController.showCenterContent();
            }
        });

        // The listener is registered before the first applyTheme call, and that call uses the
        // session style mode or "light" when none is set.
        ThemeEventBus.addListener(this::applyTheme);
        String initialTheme = BelieveManager.getSessionManager().getStyleMode();
        applyTheme(initialTheme == null ? "light" : initialTheme);
    }

    /**
     * Flips the flag selected by type ("old", "new" or "confirm"; any other value yields false
     * without changing a flag) and swaps the matching field in the StackPane. The plain TextField
     * is created once per container and cached in the pane's properties under a key such as
     * "old_visibleField", so setErrorStyle can find it later.
     */
    private void togglePasswordVisibility(PasswordField pwdField, Button button, StackPane parent, String type) {
        boolean z;
        switch (type) {
            case "old" -> showOld = z = !showOld;
            case "new" -> showNew = z = !showNew;
            case "confirm" -> showConfirm = z = !showConfirm;
            default -> z = false;
        }
        final boolean visible = z;

        button.getStyleClass().removeAll("eye-visible", "eye-closed");
        button.getStyleClass().add(visible ? "eye-visible" : "eye-closed");
        configureEyeButton(button, visible);
        updateEyeButtonState(button, pwdField.getText(), visible);

        String key = type + "_visibleField";
        TextField textField = (TextField) parent.getProperties().get(key);

        if (visible) {
            // Show password: replace PasswordField with TextField
            if (textField == null) {
                textField = new TextField(pwdField.getText());
                // The bidirectional binding keeps one shared text value, so validation can keep
                // reading the PasswordField whichever control is on screen.
                textField.textProperty().bindBidirectional(pwdField.textProperty());
                // Style classes are copied only when the field is created; later error changes are
                // carried over by setErrorStyle and by the step at the end of this method.
                textField.getStyleClass().setAll(pwdField.getStyleClass());
                parent.getProperties().put(key, textField);
            }

            // If the masked field is not a child of this container (index -1), nothing is swapped,
            // although the flag and icon have already changed.
            int index = parent.getChildren().indexOf(pwdField);
            if (index >= 0) {
                parent.getChildren().set(index, textField);
                pwdField.setVisible(false);
                pwdField.setManaged(false);
                textField.setVisible(true);
                textField.setManaged(true);

                TextField tf = textField;
                // Focus and caret are set on a later pulse, after the child swap, which places the
                // caret after the last character.
                Platform.runLater(() -> {
                    tf.requestFocus();
                    tf.positionCaret(tf.getText().length());
                });
            }
        } else {
            // Hide password: replace TextField with PasswordField
            if (textField != null) {
                int index = parent.getChildren().indexOf(textField);
                if (index >= 0) {
                    parent.getChildren().set(index, pwdField);
                    textField.setVisible(false);
                    textField.setManaged(false);
                    pwdField.setVisible(true);
                    pwdField.setManaged(true);

                    PasswordField pf = pwdField;
                    Platform.runLater(() -> {
                        pf.requestFocus();
                        pf.positionCaret(pf.getText().length());
                    });
                }
            }
        }

        // Preserve error state
        if (visible) {
            // The error style of the field being hidden is copied to the one now shown, so an
            // error marked before the toggle stays visible.
            setErrorPseudoClass(textField, pwdField.getStyleClass().contains("error"));
        } else {
            setErrorPseudoClass(pwdField, textField != null && textField.getStyleClass().contains("error"));
        }
    }

    /**
     * The button is always enabled; only its opacity shows state. An empty masked field gives
     * 0.45, and text or a revealed field gives 1.0, e.g. "" with visible=true still gives 1.0.
     */
    private void updateEyeButtonState(Button eyeButton, String value, boolean visiblePassword) {
        boolean hasText = value != null && !value.isEmpty();
        eyeButton.setDisable(false);
        eyeButton.setOpacity(hasText || visiblePassword ? 1.0 : 0.45);
    }

    /**
     * Removing focus traversal keeps Tab moving between the password inputs, and the graphic is
     * rebuilt so it follows both visibility and theme.
     */
    private void configureEyeButton(Button button, boolean visiblePassword) {
        button.setText("");
        button.setFocusTraversable(false);
        button.setGraphic(createEyeIcon(visiblePassword));
    }

    /**
     * A theme such as "DARK" matches case-insensitively; the open or closed image is chosen by
     * visiblePassword in each theme.
     */
    private ImageView createEyeIcon(boolean visiblePassword) {
        boolean dark = "dark".equalsIgnoreCase(currentTheme);
        String path;
        if (dark) {
            path = visiblePassword ? "/images/dark/EyeOpen.png" : "/images/dark/EyeClose.png";
        } else {
            path = visiblePassword ? "/images/icon-eye.png" : "/images/EyeClose_Lt.png";
        }
        ImageView icon = new ImageView(new Image(getClass().getResourceAsStream(path)));
        icon.setFitWidth(EYE_ICON_SIZE);
        icon.setFitHeight(EYE_ICON_SIZE);
        icon.setPreserveRatio(true);
        icon.setMouseTransparent(true);
        return icon;
    }

    /**
     * All three checks run before their results are combined, so every invalid field shows its
     * error in the same click instead of stopping at the first failure.
     */
    private void handleConfirm() {
        String oldPwd = oldPasswordField.getText();
        String newPwd = newPasswordField.getText();
        String confirmPwd = confirmPasswordField.getText();

        boolean validOld = checkOldPassword(oldPwd);
        boolean validNew = checkNewPassword(newPwd, oldPwd);
        boolean validConfirm = checkConfirmPassword(confirmPwd, newPwd);

        if (validOld && validNew && validConfirm) {
            String username = BelieveManager.getSessionManager().getUsername();
            // confirmPwd is sent; by this point it equals newPwd, which checkConfirmPassword has
            // verified.
            boolean result = BelieveAPI.resetPwd(username, confirmPwd);
            if(result){
                PromptBox.showNotification("提示", BelieveManager.getI18nUtil().get("modify.psw.seccess"), true, 300, 80);
                // The remembered credential is updated only after the server call reports success.
                CredentialManager.updateRememberedPassword(username, confirmPwd);
            }else{
                PromptBox.showNotification("提示", BelieveManager.getI18nUtil().get("modify.psw.fail"), true, 300, 80);
            }
        }
    }

    /**
     * The typed current password must be non-empty and exactly equal to the pass code held by the
     * session manager; there is no trimming or case folding.
     */
    private boolean checkOldPassword(String password) {
        if (password.isEmpty() || !password.equals(BelieveManager.getSessionManager().getPassCode())) {
            oldPwdError.setText(BelieveManager.getI18nUtil().get("old.password.error"));
            setErrorStyle(oldPasswordField, oldPwdContainer, "old", true);
            return false;
        } else {
            oldPwdError.setText(" ");
            setErrorStyle(oldPasswordField, oldPwdContainer, "old", false);
            return true;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees one message at a
     * time: empty, length 6 to 32, character mix, equal to the old password, then containing the
     * localized "application" text.
     */
    private boolean checkNewPassword(String password, String oldPwd) {
        if (password.isEmpty()) {
            newPwdError.setText(BelieveManager.getI18nUtil().get("pwd.input.isEmpey"));
            setErrorStyle(newPasswordField, newPwdContainer, "new", true);
            return false;
        }
        if (password.length() < 6 || password.length() > 32) {
            newPwdError.setText(BelieveManager.getI18nUtil().get("pwd.length.error"));
            setErrorStyle(newPasswordField, newPwdContainer, "new", true);
            return false;
        }
        // Must contain uppercase, lowercase letters, and numbers
        if (!password.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).+$")) {
            newPwdError.setText(BelieveManager.getI18nUtil().get("mod.pwd.rules"));
            setErrorStyle(newPasswordField, newPwdContainer, "new", true);
            return false;
        }
        if (password.equals(oldPwd)) {
            newPwdError.setText(BelieveManager.getI18nUtil().get("password.no.same.old"));
            setErrorStyle(newPasswordField, newPwdContainer, "new", true);
            return false;
        }
        // The comparison ignores case, so any casing of that localized text inside the password is
        // rejected.
        if (StringUtils.containsIgnoreCase(password, BelieveManager.getI18nUtil().get("application"))) {
            newPwdError.setText(BelieveManager.getI18nUtil().get("password.security.note"));
            setErrorStyle(newPasswordField, newPwdContainer, "new", true);
            return false;
        }
        newPwdError.setText(" ");
        setErrorStyle(newPasswordField, newPwdContainer, "new", false);
        return true;
    }

    /**
     * Repeats the strength rules on the confirm field before checking equality, so a "no match"
     * message appears only when the confirmation itself is well-formed, e.g. new "Abc123" with
     * confirm "Abc124" reaches the match check and fails there.
     */
    private boolean checkConfirmPassword(String confirmPwd, String newPwd) {
        if (confirmPwd.isEmpty()) {
            confirmPwdError.setText(BelieveManager.getI18nUtil().get("pwd.input.again.isEmpey"));
            setErrorStyle(confirmPasswordField, confirmPwdContainer, "confirm", true);
            return false;
        }
        if (confirmPwd.length() < 6 || confirmPwd.length() > 32) {
            confirmPwdError.setText(BelieveManager.getI18nUtil().get("confirm.pwd.length.error"));
            setErrorStyle(confirmPasswordField, confirmPwdContainer, "confirm", true);
            return false;
        }
        // Must contain uppercase, lowercase letters, and numbers
        if (!confirmPwd.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).+$")) {
            confirmPwdError.setText(BelieveManager.getI18nUtil().get("confirm.pwd.strength.error"));
            setErrorStyle(confirmPasswordField, confirmPwdContainer, "confirm", true);
            return false;
        }
        if (StringUtils.containsIgnoreCase(confirmPwd, BelieveManager.getI18nUtil().get("application"))) {
            confirmPwdError.setText(BelieveManager.getI18nUtil().get("password.security.note"));
            setErrorStyle(confirmPasswordField, confirmPwdContainer, "confirm", true);
            return false;
        }
        if (!confirmPwd.equals(newPwd)) {
            confirmPwdError.setText(BelieveManager.getI18nUtil().get("password.no.match"));
            setErrorStyle(confirmPasswordField, confirmPwdContainer, "confirm", true);
            return false;
        }
        confirmPwdError.setText(" ");
        setErrorStyle(confirmPasswordField, confirmPwdContainer, "confirm", false);
        return true;
    }

    /**
     * Marks both the masked field and, if it has been created, the cached plain field, so the
     * style stays correct whichever one is shown later.
     */
    private void setErrorStyle(PasswordField field, StackPane parent, String type, boolean isError) {
        setErrorPseudoClass(field, isError);
        TextField visibleField = (TextField) parent.getProperties().get(type + "_visibleField");
        if (visibleField != null) {
            setErrorPseudoClass(visibleField, isError);
        }
    }

    /**
     * Applies or removes the "error" style class; removeAll first clears every copy, so repeated
     * calls with true leave exactly one entry.
     */
    private void setErrorPseudoClass(TextInputControl field, boolean isError) {
        field.getStyleClass().removeAll("error");
        if (isError) {
            field.getStyleClass().add("error");
        }
    }

    /**
     * Any IOException from loading the FXML is logged and replaced by a label with a localized
     * failure message, so callers always get a Node. initialize runs inside load, before
     * setAccountController is called.
     */
    public static Node createPanel(double width, double height, AccountAndSecurityPanelController accountController) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(PasswordPanelController.class.getResource("/settings/accountandsecurity/PasswordPanel.fxml"));
            BorderPane panel = loader.load();
            PasswordPanelController controller = loader.getController();
            controller.setAccountController(accountController);
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    /**
     * Clears the root pane and shows a freshly built account and security panel sized 260 by 820
     * in its center.
     */
    private void showAccountAndSecurityPanel() {
        Node centerContent = null;
        Node panel = AccountAndSecurityPanelController.createPanel(260, 820);
        centerContent = panel;
        rootPane.getChildren().clear();
        rootPane.setCenter(centerContent);
    }

    /**
     * Clearing the stylesheets first leaves only one theme sheet applied; the eye icons are
     * rebuilt afterwards because createEyeIcon reads the updated currentTheme.
     */
    public void applyTheme(String newTheme) {
        currentTheme = "dark".equalsIgnoreCase(newTheme) ? "dark" : "light";
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(getClass().getResource("/settings/accountandsecurity/" + (currentTheme.equals("dark") ? "PasswordPanel-dark.css" : "PasswordPanel.css")).toExternalForm());
        configureEyeButton(toggleOldPwd, showOld);
        configureEyeButton(toggleNewPwd, showNew);
        configureEyeButton(toggleConfirmPwd, showConfirm);
    }
}
