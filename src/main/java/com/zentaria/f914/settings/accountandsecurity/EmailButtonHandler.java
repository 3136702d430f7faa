/*
 * Handles clicks on the email button in account and security settings. Each click validates the
 * trimmed address, then branches on finalStrFlag: "unBinding" asks for confirmation and removes
 * the binding, and any other value requests a verification mail and starts a 60-second countdown
 * that keeps the button disabled. finalStrFlag, remainingSeconds and countdownTimeline are shared
 * between handle, the countdown and the post-unbind UI reset. Every user message goes through an
 * AlertPresenter, which defaults to a queued JavaFX alert.
 */
package com.zentaria.f914.settings.accountandsecurity;

import com.alibaba.fastjson.JSONObject;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.AccountAndSecurityUpdatedEvent;
import com.zentaria.f914.util.AppEventBus;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.LogSanitizer;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 處理郵件验证按钮点击事件.
 */
public class EmailButtonHandler implements EventHandler<ActionEvent> {
    private static final Logger logger = LoggerFactory.getLogger(EmailButtonHandler.class);
    private final TextField emailField;
    private final Button emailButton;
    // 按钮状态标志(如 "none"、"unBinding")
    private String finalStrFlag;
    // 顯示郵件綁定狀態的 Label
    private final Label emailBindLabel;
    private static final int COUNTDOWN_SECONDS = 60;
    /**
     * startCountdown sets both fields, and the keyframe handler decrements the counter and stops
     * this timeline when it reaches zero.
     */
    private Timeline countdownTimeline;
    private int remainingSeconds;
    private final AlertPresenter alertPresenter;

    /**
     * Package-private hook through which every message from showAlert is shown; the public
     * constructor uses showFxAlert.
     */
    @FunctionalInterface
    interface AlertPresenter {
        void show(Alert.AlertType type, String msg);
    }

    /**
     * 构造器.
     * @param emailField  请输入邮件输入框
     * @param emailButton 郵件按鈕
     * @param finalStrFlag 原本的按鈕狀態
     * @param emailBindLabel 用來顯示邮件字串的 Label
     */
    public EmailButtonHandler(TextField emailField,
                              Button emailButton,
                              String finalStrFlag,
                              Label emailBindLabel) {
        this(emailField, emailButton, finalStrFlag, emailBindLabel, EmailButtonHandler::showFxAlert);
    }

    EmailButtonHandler(TextField emailField,
                       Button emailButton,
                       String finalStrFlag,
                       Label emailBindLabel,
                       AlertPresenter alertPresenter) {
        this.emailField = emailField;
        this.emailButton = emailButton;
        this.finalStrFlag = finalStrFlag;
        this.emailBindLabel = emailBindLabel;
        // A null presenter falls back to showFxAlert, so showAlert always has a presenter to call.
        this.alertPresenter = alertPresenter == null ? EmailButtonHandler::showFxAlert : alertPresenter;
    }

    @Override
    public void handle(ActionEvent event) {
        final String civetNo = BelieveManager.getSessionManager().getUsername();
        // A disabled button means a countdown is running, so a handle call that reaches here in
        // that state does nothing.
        if (emailButton.isDisable()) {
            return;
        }

        final String email = emailField.getText().trim();
        if (email.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, BelieveManager.getI18nUtil().get("edit.hint.info"));
            return;
        }
        if (!isEmail(email)) {
            showAlert(Alert.AlertType.WARNING, BelieveManager.getI18nUtil().get("email.format.error"));
            return;
        }

        // finalStrFlag must be non-null here, since equals is called on it.
        if (finalStrFlag.equals("unBinding")) {
            // unbind for remove binding email
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle(BelieveManager.getI18nUtil().get("information"));
            confirm.setHeaderText(null);
            confirm.setContentText(BelieveManager.getI18nUtil().get("unbund.email.dialog.msg"));
            // showAndWait blocks until the dialog closes; only a default-button response (OK)
            // proceeds, while cancelling or closing does nothing.
            confirm.showAndWait().ifPresent(response -> {
                if (response.getButtonData().isDefaultButton()) {
                    // Sends -1 together with the username; a true result counts as a successful
                    // unbind.
                    boolean unbindResult = BelieveAPI.openBindWithCivetno(-1, civetNo);
                    if (unbindResult) {
                        showAlert(Alert.AlertType.INFORMATION,
                                BelieveManager.getI18nUtil().get("unbund.success.toast"));
                        // Clears the locally stored email and posts an event with an empty email
                        // so listeners refresh their binding display.
                        BelieveManager.getSessionManager().updateMyAccountBindingLocal("", null);
                        AppEventBus.get().post(new AccountAndSecurityUpdatedEvent("", null, null));
                        // Walks up from the button to the nearest BorderPane ancestor and replaces
                        // its content with a freshly built 260 x 820 account panel. The session
                        // info is cleared in the same queued task after the swap, even if no
                        // BorderPane was found.
                        Platform.runLater(() -> {
                            BorderPane rootPane = null;
                            Node parent = emailButton;
                            while (parent != null) {
                                if (parent instanceof BorderPane) {
                                    rootPane = (BorderPane) parent;
                                    break;
                                }
                                parent = parent.getParent();
                            }
                            if (rootPane != null) {
                                Node newPanel = AccountAndSecurityPanelController.createPanel(260, 820);
                                rootPane.getChildren().clear();
                                rootPane.setCenter(newPanel);
                            } else {
                                LogSanitizer.out("找不到 rootPane！");
                            }
                            BelieveManager.getSessionManager().believeInfoClear();
                        });
                        updateUIAfterUnbind();
                    } else {
                        showAlert(Alert.AlertType.ERROR,
                                BelieveManager.getI18nUtil().get("unbund.error.toast"));
                    }
                }
            });
        } else {
            // 如果 不是 unBinding 的狀態，就要發送驗證碼
            String result = BelieveAPI.sendCodeToInternetMail(email, civetNo);
            switch (result) {
                case "-1":
                    showAlert(Alert.AlertType.INFORMATION, BelieveManager.getI18nUtil().get("save.email.exist.toast"));
                    break;
                case "1": {
                    // 成功送出驗證信
                    if (finalStrFlag.equals("unBinding")) {
                        // 解除綁定
                        Platform.runLater(() -> {
                            BorderPane rootPane = null;
                            Node parent = emailButton;
                            while (parent != null) {
                                if (parent instanceof BorderPane) {
                                    rootPane = (BorderPane) parent;
                                    break;
                                }
                                parent = parent.getParent();
                            }
                            if (rootPane != null) {
                                Node newPanel = AccountAndSecurityPanelController.createPanel(260, 820);
                                rootPane.getChildren().clear();
                                rootPane.setCenter(newPanel);
                            } else {
                                LogSanitizer.out("找不到 rootPane！");
                            }
                            BelieveManager.getSessionManager().believeInfoClear();
                        });
                        updateUIAfterUnbind();
                    }
                    // 無論如何，都顯示成功訊息
                    final String msg = BelieveManager.getI18nUtil().get("send.dialog.msg1")
                            + email
                            + BelieveManager.getI18nUtil().get("send.dialog.msg2");
                    showAlert(Alert.AlertType.INFORMATION, msg);

                    String pendingEmail = email + EMAIL_VERIFY_SUFFIX;
                    BelieveManager.getSessionManager().updateMyAccountBindingLocal(pendingEmail, null);
                    AppEventBus.get().post(new AccountAndSecurityUpdatedEvent(pendingEmail, null, null));
                    // 啓動 Timer
                    startCountdown();
                    break;
                }
                // Code "10" records the same pending address and restarts the countdown as "1"
                // does, but shows no message.
                case "10": {
                    String pendingEmailRetry = email + EMAIL_VERIFY_SUFFIX;
                    BelieveManager.getSessionManager().updateMyAccountBindingLocal(pendingEmailRetry, null);
                    AppEventBus.get().post(new AccountAndSecurityUpdatedEvent(pendingEmailRetry, null, null));
                    startCountdown();
                    break;
                }
                case "-10":
                    showAlert(Alert.AlertType.ERROR, BelieveManager.getI18nUtil().get("validate.fail"));
                    break;
                default:
                    showAlert(Alert.AlertType.ERROR, "未知錯誤，代碼：" + result);
                    break;
            }
        }
    }

    /**
     * 開始 60 秒倒數
     */
    private void startCountdown() {
        emailButton.setDisable(true);
        remainingSeconds = COUNTDOWN_SECONDS;
        updateButtonText();
        countdownTimeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
            remainingSeconds--;
            if (remainingSeconds > 0) {
                updateButtonText();
            } else {
                countdownTimeline.stop();
                emailButton.setDisable(false);
                // 倒數結束後，恢復按鈕文字
                emailButton.setText(BelieveManager.getI18nUtil().get("email.again.btn"));
            }
        }));
        // The timeline would repeat forever; it ends only through the stop call in its own
        // handler.
        countdownTimeline.setCycleCount(Timeline.INDEFINITE);
        countdownTimeline.play();
    }

    /**
     * 更新按钮文字
     */
    private void updateButtonText() {
        // The text is set in a queued task, so it shows remainingSeconds as it is when the task
        // runs. MessageFormat fills the localized pattern's argument with that number.
        Platform.runLater(() -> emailButton.setText(MessageFormat.format(
                BelieveManager.getI18nUtil().get("email.again.btn.time"), remainingSeconds)));
    }

    /**
     * 解除绑定后更新 UI，并刷新我的联系人.
     */
    private void updateUIAfterUnbind() {
        // Returns the controls to the unbound state: empty, enabled field, "save" button text and
        // flag "none", so the next click sends a verification code instead of unbinding. The
        // user's contact entry is then refreshed.
        Platform.runLater(() -> {
            emailField.setText("");
            emailField.setDisable(false);
            emailButton.setText(BelieveManager.getI18nUtil().get("save"));
            finalStrFlag = "none";
            emailBindLabel.setText(BelieveManager.getI18nUtil().get("email.bund.text"));
            // my contact list
            ContactsUtils.refreshMyContactItem();
        });
    }

    private void showAlert(Alert.AlertType type, String msg) {
        alertPresenter.show(type, msg);
    }

    /**
     * Queued with runLater, so the alert appears after the current event handler returns; the
     * title is always the localized "information" text whatever the alert type.
     */
    private static void showFxAlert(Alert.AlertType type, String msg) {
        Platform.runLater(() -> {
            Alert alert = new Alert(type);
            alert.setTitle(BelieveManager.getI18nUtil().get("information"));
            alert.setHeaderText(null);
            alert.setContentText(msg);
            alert.showAndWait();
        });
    }

    private boolean isEmail(String email) {
        String regex = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    // 查詢目前綁定的郵箱
    private String updateBindEmail(String userno) {
        String updateBindEmail = "";
        try {
            String result = BelieveAPI.checkBindWay(userno);
            logger.info("checkBindWay :" + result + "\n");
            if (!StringUtils.isEmpty(result)) {
                JSONObject jsonObject = JSONObject.parseObject(result);
                if (jsonObject.getIntValue("resultCode") == 200) {
                    JSONObject results = jsonObject.getJSONObject("results");
                    if (results != null) {
                        String email = results.getString("email");
                        if (!StringUtils.isEmpty(email)) {
                            updateBindEmail = email;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("解析 checkBindWay 結果失敗: ", e);
        }
        return updateBindEmail;
    }

    /**
     * Appended to the entered address when a code is sent (results "1" and "10") to mark the
     * stored binding as pending verification.
     */
    private static final String EMAIL_VERIFY_SUFFIX = "/verfying";
}
