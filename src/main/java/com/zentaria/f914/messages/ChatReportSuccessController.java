/*
 * Final thank-you screen of the report flow. loadData stores the flow context and resets the
 * texts. Back and Done both call navigateBack. When the context names a flow owner window,
 * navigateBack closes every overlay registered for that owner, ending the whole flow at once.
 * Otherwise it closes only its own overlay, or the window it sits in.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.OverlayStage;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;

public class ChatReportSuccessController {

    @FXML
    private VBox rootBox;

    @FXML
    private SVGPath backIcon;

    @FXML
    private Label titleLabel;

    @FXML
    private Button doneButton;

    @FXML
    private Label successTitleLabel;

    @FXML
    private Label successBodyLabel;

    private OverlayStage overlayStage;
    private ChatReportFlowContext context;

    @FXML
    public void initialize() {
        applyLanguage();
        Platform.runLater(() -> applyTheme(BelieveManager.getSessionManager().getStyleMode()));
    }

    public void setOverlayStage(OverlayStage overlayStage) {
        this.overlayStage = overlayStage;
    }

    public void loadData(ChatReportFlowContext context) {
        this.context = context;
        applyLanguage();
    }

    @FXML
    private void handleBack() {
        navigateBack();
    }

    @FXML
    private void handleDone() {
        navigateBack();
    }

    /**
     * The flow owner comes first, so earlier screens of the flow are closed along with this one;
     * the other branches close only this screen. Returns true on every path.
     */
    public boolean navigateBack() {
        Window flowOwner = context == null ? null : context.getFlowOwnerWindow();
        if (flowOwner != null) {
            OverlayStage.closeAllForOwner(flowOwner);
            return true;
        }
        if (overlayStage != null) {
            overlayStage.closeWithAnimation();
            return true;
        }
        if (rootBox != null && rootBox.getScene() != null && rootBox.getScene().getWindow() instanceof Stage stage) {
            stage.close();
        }
        return true;
    }

    private void applyLanguage() {
        if (titleLabel != null) {
            titleLabel.setText(localized("message.chatroom.report.thanksTitle", "Thanks For Report"));
        }
        if (doneButton != null) {
            doneButton.setText(localized("message.chatroom.report.done", "Done"));
        }
        if (successTitleLabel != null) {
            successTitleLabel.setText(localized("message.chatroom.report.submittedTitle", "Your Report Has Been Submitted!"));
        }
        if (successBodyLabel != null) {
            successBodyLabel.setText(localized(
                    "message.chatroom.report.submittedBody",
                    "Your report has been submitted to Believe. We will review it and send you the result later. Thanks for your support!"
            ));
        }
    }

    /**
     * Uses the same stylesheets as the reason screen, removing any earlier "chatReportReason-"
     * sheet first; any mode other than "dark" gets the light sheet and dark icon.
     */
    private void applyTheme(String mode) {
        Scene scene = rootBox == null ? null : rootBox.getScene();
        if (scene == null) {
            return;
        }
        scene.getStylesheets().removeIf(sheet -> sheet.contains("chatReportReason-"));
        String css = "dark".equalsIgnoreCase(mode)
                ? "/messages/chatReportReason-dark.css"
                : "/messages/chatReportReason-light.css";
        scene.getStylesheets().add(getClass().getResource(css).toExternalForm());
        if (backIcon != null) {
            backIcon.setFill("dark".equalsIgnoreCase(mode) ? Color.web("#FFFFFF") : Color.web("#222222"));
        }
    }

    /**
     * A missing or blank translation falls back to the given English text.
     */
    private String localized(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        return StringUtils.defaultIfBlank(value, fallback);
    }
}
