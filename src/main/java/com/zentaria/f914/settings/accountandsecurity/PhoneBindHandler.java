/*
 * Handles the phone button on the account-and-security panel in one of two modes, chosen by
 * finalStrFlag. In "unBinding" mode it asks for confirmation, calls the unbind API, clears the
 * mobile in the session, posts an AccountAndSecurityUpdatedEvent and resets the form. In any other
 * mode it validates the typed number, builds "+" plus the country code plus the number, and
 * requests an SMS code. On success it replaces rootPane's content with the verification-code panel
 * for that number. Any exception is logged and shown in an error alert.
 */
package com.zentaria.f914.settings.accountandsecurity;

import com.alibaba.fastjson.JSONObject;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.AccountAndSecurityUpdatedEvent;
import com.zentaria.f914.util.AppEventBus;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.CountryCodeUtil;
import com.zentaria.f914.util.LogSanitizer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneBindHandler implements EventHandler<ActionEvent> {
    private static final Logger logger = LoggerFactory.getLogger(PhoneBindHandler.class);
    private final TextField mobileField;
    private final CountryCodeUtil selectedCountry;
    private final Button mobileBtn;
    private final Label mobileBindLabel;
    private final Label errormsg;

    /**
     * Stores the widgets this handler reads and updates. finalStrFlag must be non-null because
     * handle calls equals on it, and refreshCallback may be null because every call site checks it
     * first.
     */
    public PhoneBindHandler(TextField mobileField, CountryCodeUtil selectedCountry, Button mobileBtn, String finalStrFlag, 
            Label mobileBindLabel, Label errormsg, BorderPane rootPane, Runnable refreshCallback) {
        this.mobileField = mobileField;
        this.selectedCountry = selectedCountry;
        this.mobileBtn = mobileBtn;
        this.finalStrFlag = finalStrFlag;
        this.mobileBindLabel = mobileBindLabel;
        this.errormsg = errormsg;
        this.rootPane = rootPane;
        this.refreshCallback = refreshCallback;
    }

    private BorderPane rootPane;
    private StackPane titleBar;
    /**
     * "unBinding" selects the unbind path; any other value, including the "none" set by
     * updateUIAfterUnbind, selects the send-code path.
     */
    private String finalStrFlag;
    private Runnable refreshCallback;

    @Override
    public void handle(ActionEvent event) {
        String civetNo = BelieveManager.getSessionManager().getUsername();
        // A disabled button, for example during the countdown that startCountdown runs, makes the
        // click do nothing.
        if (mobileBtn.isDisable()) return;
        try {
            if (selectedCountry == null) {
                logger.info("PhoneBindPresenter-selectedCountry is null.\n");
                return;
            }
            logger.info("PhoneBindPresenter-country [code, country]: [ {} , {} ]", 
                    selectedCountry.getCode(), 
                    selectedCountry.getNameZh());
            String mobile = mobileField.getText();

            // If the field still shows the localized hint text, it counts as no input, so it falls
            // into the required-field branch below.
            if (mobile.equals(BelieveManager.getI18nUtil().get("phone.edit.hint"))) {
                mobile = "";
            }

            // Empty or whitespace-only input adds the "error" style class once (the contains check
            // keeps it from piling up), shows the required message and returns before any API
            // call.
            if (mobile == null || mobile.trim().isEmpty()) {

                if (!mobileField.getStyleClass().contains("error")) {
                    mobileField.getStyleClass().add("error");
                }
                errormsg.setText(BelieveManager.getI18nUtil().get("required.field"));
                errormsg.setVisible(true); errormsg.setManaged(true);

                return;
            }

            // Clears any earlier error; making the label unmanaged as well as invisible frees its
            // layout space.
            mobileField.getStyleClass().remove("error");
            errormsg.setText(" ");
            errormsg.setVisible(false); errormsg.setManaged(false);

            // For code "886", leading zeros are stripped first, so input "0123" becomes "123" and
            // codemobile becomes "+886123"; other codes keep the number as typed.
            if (selectedCountry.getCode().equals("886")) {
                mobile = mobile.replaceFirst("^0+", "");
            }
            String codemobile = "+" + selectedCountry.getCode() + mobile;
            logger.info("PhoneBindPresenter-countrycode: {}, mobileValue: {}, mobile: {}",
                    selectedCountry.getCode(),
                    mobileField.getText(),
                    mobile);

            // Unbinding needs no number-specific API call, but it still passes through the
            // empty-input check above. Only an OK press proceeds; Cancel or closing the dialog
            // returns silently.
            if ( this.finalStrFlag.equals("unBinding")) {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                confirm.setTitle(BelieveManager.getI18nUtil().get("information"));
                confirm.setHeaderText(null);
                confirm.setContentText(BelieveManager.getI18nUtil().get("unbund.phone.dialog.msg"));

                java.util.Optional<ButtonType> result = confirm.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    // 呼叫 API（同步呼叫）
                    boolean unbindResult = BelieveAPI.openBindWithCivetno(1, civetNo);

                    if (unbindResult) {
                        // 成功時顯示提示
                        showInfo(BelieveManager.getI18nUtil().get("phone.unbunding.success"));

                        // Local session state and listeners are updated only after the API reports
                        // success, so a failed unbind leaves the stored mobile untouched.
                        BelieveManager.getSessionManager().getMyContactItem().setMobile("");
                        BelieveManager.getSessionManager().updateMyAccountBindingLocal(null, "");
                        AppEventBus.get().post(new AccountAndSecurityUpdatedEvent(null, "", null));

                        this.updateUIAfterUnbind();
                        return;
                    } else {
                        showWarning(BelieveManager.getI18nUtil().get("phone.unbunding.fail"));
                    }
                }
                // Both the failure and the cancel paths end here without running refreshCallback;
                // the success path runs it inside updateUIAfterUnbind.
                return;
            }

            // 要加 +
            String result = BelieveAPI.sendCodeTophone(codemobile, civetNo);
            logger.info("PhoneBindPresenter-sendCodeTophone : {}", result);

            // A reply without a resultCode yields 0 from getIntValue and so falls into the
            // unknown-number warning branch.
            JSONObject jsonObject = JSONObject.parseObject(result);
            int resultCode = jsonObject.getIntValue("resultCode");

            if (resultCode == 200) {
                // 成功 → 把畫面替換成驗證碼面板
                showMobileVerifCodePanel(codemobile);
            } else if (resultCode == 602) {
                // 發送過於頻繁
                showInfo(BelieveManager.getI18nUtil().get("code.sent.too.frequently"));
            } else {
                // 未知號碼
                showWarning(BelieveManager.getI18nUtil().get("phone.unknow.num"));
            }

            // Runs after every send attempt that returns a reply, whatever its result code.
            if (refreshCallback != null) refreshCallback.run();

        } catch (Exception ex) {
            // Exceptions from the API call, JSON parsing or a null session value all end here with
            // a generic error alert carrying the exception message.
            LogSanitizer.logException(ex);
            showError("發送失敗：" + ex.getMessage());
        }
    }

    /**
     * Shared between startCountdown and the key frame it schedules; remainingSeconds is the number
     * shown on the button.
     */
    private Timeline countdownTimeline;
    private int remainingSeconds;
    private static final int COUNTDOWN_SECONDS = 60;

    //  開始 60 秒倒數
    private void startCountdown() {
        // Disabling mobileBtn is what makes handle ignore clicks until the timeline re-enables it.
        // Each one-second frame decrements from 60, so the 60th frame reaches 0, stops the
        // timeline and restores the button.
        remainingSeconds = COUNTDOWN_SECONDS;
        mobileBtn.setDisable(true);           // 禁用按鈕
        updateCountdownLabel();               // 立即更新一次

        countdownTimeline = new Timeline(new KeyFrame(
                Duration.seconds(1),
                e -> {
                    remainingSeconds--;
                    updateCountdownLabel();

                    if (remainingSeconds <= 0) {
                        countdownTimeline.stop();
                        mobileBtn.setDisable(false);           // 恢復按鈕
                        mobileBtn.setText(BelieveManager.getI18nUtil().get("send.verification.code")); // 恢復原文
                    }
                }
            )
        );
        // The cycle count equals COUNTDOWN_SECONDS, so the last cycle is the one that reaches
        // zero.
        countdownTimeline.setCycleCount(COUNTDOWN_SECONDS);
        countdownTimeline.play();
    }

    //  每秒更新按鈕文字（倒數顯示）
    private void updateCountdownLabel() {
        // The text is set on the FX thread later, and the lambda reads remainingSeconds when it
        // runs, not when it is queued.
        javafx.application.Platform.runLater(() -> mobileBtn.setText(remainingSeconds + "s"));
    }

    /**
     * Returns the form to its unbound state; setting finalStrFlag to "none" makes the next click
     * take the send-code path instead of unbinding again.
     */
    private void updateUIAfterUnbind() {
        mobileField.setText("");
        mobileField.setDisable(false);
        mobileBtn.setText(BelieveManager.getI18nUtil().get("send.Verification.code"));
        this.finalStrFlag = "none";
        mobileBindLabel.setText(BelieveManager.getI18nUtil().get("phone.edit.content.txt"));
        errormsg.setText("");
        if (refreshCallback != null) refreshCallback.run();
    }

    //  顯示 +mobile 面板（覆蓋整個 rootPane）

    private void showMobileVerifCodePanel(String mobile) {
        // The panel receives the full "+"-prefixed number that was sent to the API.
        Node panel = MobileVerifCodePanelController.createPanel(
            260, 820, mobile
        );

        // rootPane's children are cleared, so the whole settings view is replaced, not overlaid.
        rootPane.getChildren().clear();
        rootPane.setCenter(panel);
        // 面板大小跟隨 rootPane
        if (panel instanceof Region region) {
            region.prefWidthProperty().bind(rootPane.widthProperty());
            region.prefHeightProperty().bind(rootPane.heightProperty());
        }

    }

    /**
     * Starts from the node's parent, not the node itself, and returns the nearest BorderPane
     * ancestor, or null when none exists.
     */
    private BorderPane findMainBorderPane(Node node) {
        Parent parent = node.getParent();
        while (parent != null) {
            if (parent instanceof BorderPane) return (BorderPane) parent;
            parent = parent.getParent();
        }
        return null;
    }

    //  提示方法（集中管理）
    private void showInfo(String msg) {
        // Queued with runLater, so the caller continues without waiting; for example,
        // updateUIAfterUnbind runs before the success alert is dismissed.
        javafx.application.Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, msg, ButtonType.OK);
            alert.setHeaderText(null);
            alert.showAndWait();
        });
    }

    private void showWarning(String msg) {
        javafx.application.Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING, msg, ButtonType.OK);
            alert.setHeaderText(null);
            alert.showAndWait();
        });
    }

    private void showError(String msg) {
        javafx.application.Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.setHeaderText(null);
            alert.showAndWait();
        });
    }
}
