/*
 * Handles the confirm button of the verification-code panel. It rejects an empty code, asks the
 * user to confirm with the code inserted into a localized message, and validates it through
 * BelieveAPI together with the session username and phone number. On result 1 it shows a success
 * dialog, then on the FX thread swaps the nearest BorderPane's content for a fresh
 * account-and-security panel, stores the number in the session and posts an
 * AccountAndSecurityUpdatedEvent. onResendClicked asks the API to send another code to a given
 * number. All alerts here block until dismissed.
 */
package com.zentaria.f914.settings.accountandsecurity;

import com.alibaba.fastjson.JSONObject;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.AccountAndSecurityUpdatedEvent;
import com.zentaria.f914.util.AppEventBus;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.LogSanitizer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerificationCodeHandler implements EventHandler<ActionEvent> {
    private static final Logger logger = LoggerFactory.getLogger(VerificationCodeHandler.class);
    private final TextField verifyCodeField;
    private final Button verifyCodeBtn;
    private final Label errormsg;
    private String phoneCode;
    private String phoneNumber;
    private final Runnable refreshCallback; 
    private String finalStrFlag;

    /**
     * phoneNumber is sent unchanged to both the validation and resend APIs, and is stored as the
     * account's mobile on success.
     */
    public VerificationCodeHandler(TextField verifyCodeField, Button verifyCodeBtn, String finalStrFlag, String phoneNumber, Label errormsg,
            Runnable refreshCallback 
        ) {
        this.verifyCodeField = verifyCodeField;
        this.verifyCodeBtn = verifyCodeBtn;
        this.finalStrFlag = finalStrFlag;
        this.phoneNumber = phoneNumber;
        this.errormsg = errormsg;
        this.refreshCallback = refreshCallback;
    }

    @Override
    public void handle(ActionEvent event) {

        // A disabled button ignores the click; the code is trimmed before it is passed on.
        if (!verifyCodeBtn.isDisable()) {
            String verifyCode = verifyCodeField.getText().trim();
            onConfirmClicked(verifyCode, phoneNumber);
        }
    }

    /**
     * The phoneCode parameter hides the field of the same name and holds the trimmed code, while
     * the emptiness check below reads the field text again.
     */
    private void onConfirmClicked(String phoneCode, String phoneNumber) {
        try {
            String verifCodePut = verifyCodeField.getText();
            // Whitespace-only input counts as empty: the "error" class is added once, the required
            // message is shown, and nothing is sent.
            if (verifCodePut == null || verifCodePut.trim().isEmpty()) {
                if (!verifyCodeField.getStyleClass().contains("error")) {
                    verifyCodeField.getStyleClass().add("error");
                }
                errormsg.setText(BelieveManager.getI18nUtil().get("required.field"));
                errormsg.setVisible(true); errormsg.setManaged(true);
                return;
            }

            verifyCodeField.getStyleClass().remove("error");
            errormsg.setText(" ");
            errormsg.setVisible(false); errormsg.setManaged(false);

            // The localized template gets the trimmed code as argument {0}; for example, a
            // template "Confirm {0}?" with code "123456" gives "Confirm 123456?".
            String phoneCodemsg = java.text.MessageFormat.format(
                    BelieveManager.getI18nUtil().get("validate.phone.dialog.msg"), 
                    phoneCode
            );

            Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
            confirmAlert.setTitle(BelieveManager.getI18nUtil().get("hint"));

            confirmAlert.setHeaderText(null);
            confirmAlert.setContentText(phoneCodemsg);

            java.util.Optional<ButtonType> result = confirmAlert.showAndWait();

            // Cancel or closing the dialog returns here without running refreshCallback.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                String civetNo = BelieveManager.getSessionManager().getUsername();
                int resultCode = BelieveAPI.validatePhoneCodeJson(civetNo, phoneCode, phoneNumber);

                // Only result code 1 counts as success; any other value shows the wrong-code
                // warning.
                if (resultCode == 1) {
                    // 驗證成功 → 顯示訊息
                    showInfoDialog(BelieveManager.getI18nUtil().get("phone.bunding.success"));
                    // Runs after the success dialog closes. The search starts at the button itself
                    // and climbs parent by parent, so the closest enclosing BorderPane is
                    // replaced. The session update and event post run even when no BorderPane is
                    // found.
                    Platform.runLater(() -> {
                        BorderPane rootPane = null;
                        Node node = verifyCodeBtn;
                        while (node != null) {
                            if (node instanceof BorderPane) {
                                rootPane = (BorderPane) node;
                                break;
                            }
                            node = node.getParent();
                        }

                        if (rootPane != null) {
                            Node panel = AccountAndSecurityPanelController.createPanel(260, 820);
                            rootPane.getChildren().clear();
                            rootPane.setCenter(panel);
                        } else {
                            LogSanitizer.out("找不到 rootPane！");
                        }

                        BelieveManager.getSessionManager().getMyContactItem().setMobile(phoneNumber);
                        BelieveManager.getSessionManager().updateMyAccountBindingLocal(null, phoneNumber);
                        AppEventBus.get().post(new AccountAndSecurityUpdatedEvent(null, phoneNumber, null));
                    });

                } else {
                    showWarning(BelieveManager.getI18nUtil().get("verify.code.is.error"));
                }
            } else {
                return;
            }

            // Runs after both the success and the wrong-code outcomes, before the queued panel
            // swap executes.
            if (refreshCallback != null) refreshCallback.run();
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            showError("確認失敗：" + ex.getMessage());
        }
    }

    /**
     * Sends to the number exactly as given, adding no "+" or country code here; 200 is silent, 602
     * shows the too-frequent notice, and any other code shows the unknown-number warning.
     */
    public void onResendClicked(String phoneNumber) {
        try {
            String civetNo = BelieveManager.getSessionManager().getUsername();
            String result = BelieveAPI.sendCodeTophone(phoneNumber, civetNo);
            logger.info("PhoneBindPresenter-sendCodeTophone : {}", result);
            JSONObject jsonObject = JSONObject.parseObject(result);
            int resultCode = jsonObject.getIntValue("resultCode");

            if (resultCode != 200) {
                if (resultCode == 602) {
                    showInfoDialog(BelieveManager.getI18nUtil().get("code.sent.too.frequently"));
                } else {
                    showWarning(BelieveManager.getI18nUtil().get("phone.unknow.num"));
                }
            }

            if (refreshCallback != null) refreshCallback.run();
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            showError("發送失敗：" + ex.getMessage());
        }
    }

    /**
     * Shows immediately and blocks the caller until dismissed, unlike the runLater alerts in
     * PhoneBindHandler.
     */
    private void showInfoDialog(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // --- 小工具 alert ---
    private void showWarning(String msg) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(BelieveManager.getI18nUtil().get("information"));
        alert.setHeaderText(null);
        alert.setContentText(msg);
        alert.showAndWait();
    }

    /**
     * The title comes from the "ui.error.title" key, while the message is supplied by the caller.
     */
    private void showError(String msg) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(BelieveManager.getI18nUtil().get("ui.error.title"));
        alert.setHeaderText(null);
        alert.setContentText(msg);
        alert.showAndWait();
    }
}
