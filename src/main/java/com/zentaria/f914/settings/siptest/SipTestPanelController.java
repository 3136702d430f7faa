/*
 * Runs a JavaFX settings panel that turns the SIP voice feature on or off, registers an account by
 * hand and dials a number. initialize builds the toggle, fills empty fields from the current
 * user's stored vCard and keeps the port field to digits. It also starts a 500 ms timeline that
 * copies SipManager state into the labels and button disable flags. Flag changes from elsewhere
 * arrive through SipFeatureEventBus and are applied here without firing again. Each button handler
 * first passes showUnsupportedIfNeeded, then calls SipManager and refreshes; failures appear as
 * warning dialogs showing the exception message or a fixed fallback.
 */
package com.zentaria.f914.settings.siptest;

import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.sip.SipCallState;
import com.zentaria.f914.sip.SipFeatureToggle;
import com.zentaria.f914.sip.SipManager;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.SipFeatureEventBus;
import com.zentaria.f914.util.SlideSwitch;
import com.zentaria.f914.util.UIManager;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * SIP test panel for manual registration and dialing.
 */
public class SipTestPanelController implements Initializable {

    /**
     * Polling period for refreshStatus, so the labels update twice a second while the timeline
     * runs.
     */
    private static final Duration STATUS_REFRESH_INTERVAL = Duration.millis(500);

    @FXML private BorderPane rootPane;
    @FXML private Label titleLabel;
    @FXML private RoundedRow featureToggleRow;
    @FXML private VBox sipContentBox;
    @FXML private Label registrationStatusLabel;
    @FXML private Label registrationDetailLabel;
    @FXML private Label callStatusLabel;
    @FXML private Label callDetailLabel;
    @FXML private Label supportHintLabel;
    @FXML private TextField serverField;
    @FXML private TextField portField;
    @FXML private TextField accountField;
    @FXML private PasswordField passwordField;
    @FXML private TextField dialNumberField;
    @FXML private Button registerButton;
    @FXML private Button unregisterButton;
    @FXML private Button dialButton;

    /**
     * Fetched once when the controller is built; every status query and every register, unregister
     * and dial call goes through this one reference.
     */
    private final SipManager sipManager = SipManager.getInstance();
    /**
     * Created in installLifecycleHooks, stopped when the pane loses its scene or its window is
     * hidden, and played again when a new scene is attached.
     */
    private Timeline statusTimeline;
    private SlideSwitch sipFeatureSwitch;
    // Set while the switch is updated programmatically so the listener ignores those changes.
    private boolean syncToggleState;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        titleLabel.setText(BelieveManager.getI18nUtil().get("sip.call.voiceCall"));
        // setupFeatureToggle must run before applySipFeatureState, because that method sets the
        // switch built here and skips it while it is still null.
        setupFeatureToggle();
        prefillSipFields();
        installPortFormatter();
        installLifecycleHooks();
        // Passing false applies the stored flag to the screen only, so opening the panel neither
        // starts nor stops SIP nor fires an event.
        applySipFeatureState(BelieveManager.isSipFeatureEnabled(), false);
        // Platform.runLater moves the update onto the FX thread, whatever thread fires the event.
        // Applying with notifyOthers false means a broadcast, including this panel's own, is never
        // fired again from here.
        SipFeatureEventBus.addListener(enabled -> Platform.runLater(() -> applySipFeatureState(enabled, false)));
        // Fills the labels at once instead of leaving them empty until the first timeline tick.
        refreshStatus();
    }

    /**
     * Build the top-of-panel feature toggle.
     *
     * <p>Switching it stores the flag, initializes or shuts down SIP and notifies other screens
     * through {@link SipFeatureEventBus}. Enabling is refused when the platform runtime is not supported.</p>
     */
    private void setupFeatureToggle() {
        featureToggleRow.setLeftTextWithDescription(
                BelieveManager.getI18nUtil().get("sip.call.voiceCall"),
                i18nOrDefault("sip.feature.toggle.desc", "開啟後會顯示語音入口，並初始化語音通話功能。"));
        featureToggleRow.setRowStyle("rounded");

        sipFeatureSwitch = new SlideSwitch();
        syncToggleState = true;
        sipFeatureSwitch.setSelected(BelieveManager.isSipFeatureEnabled());
        syncToggleState = false;
        sipFeatureSwitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (syncToggleState) {
                return;
            }
            boolean enabled = Boolean.TRUE.equals(newVal);
            // This check uses isPlatformRuntimeSupported, while the labels and buttons use
            // isRuntimeSupported. On refusal the flag is stored as false and the switch is turned
            // back without starting SIP or notifying anyone.
            if (enabled && !sipManager.isPlatformRuntimeSupported()) {
                SipFeatureToggle.setEnabled(false);
                applySipFeatureState(false, false);
                showUnsupportedRuntimeMessage();
                return;
            }

            // The flag is stored before applySipFeatureState starts or stops SIP and broadcasts
            // the change.
            SipFeatureToggle.setEnabled(enabled);
            applySipFeatureState(enabled, true);
        });
        featureToggleRow.setRightNode(sipFeatureSwitch);
    }

    /**
     * Apply the SIP feature flag to the current screen and optionally propagate it to the runtime.
     *
     * <p>With {@code notifyOthers=true} SIP is also started or shut down and the change is fired
     * on {@link SipFeatureEventBus}.</p>
     */
    private void applySipFeatureState(boolean enabled, boolean notifyOthers) {
        // The guard makes the switch listener return early, so setting the switch here does not
        // store the flag again or recurse back into this method.
        syncToggleState = true;
        if (sipFeatureSwitch != null) {
            sipFeatureSwitch.setSelected(enabled);
        }
        syncToggleState = false;

        if (sipContentBox != null) {
            sipContentBox.setVisible(enabled);
            // Clearing managed together with visible makes the hidden box give up its layout space
            // as well.
            sipContentBox.setManaged(enabled);
        }

        if (notifyOthers) {
            if (enabled) {
                // SIP is started or shut down before the event fires, so listeners run after the
                // runtime change has been requested.
                BelieveManager.initSipForCurrentUser();
            } else {
                BelieveManager.shutdownSip();
            }
            SipFeatureEventBus.fireSipFeatureChanged(enabled);
        }
    }

    @FXML
    private void onRegisterClicked() {
        String server = trim(serverField.getText());
        String port = trim(portField.getText());
        String account = trim(accountField.getText());
        String password = passwordField.getText() == null ? "" : passwordField.getText().trim();
        if (showUnsupportedIfNeeded()) {
            return;
        }

        // Port may be left empty, but server, account and password may not; all four values are
        // trimmed first.
        if (server.isEmpty() || account.isEmpty() || password.isEmpty()) {
            showWarning("請先輸入伺服器位址、分機號與密碼。");
            return;
        }
        // A non-empty port must be all digits, so "5060" passes and "50a" is refused. The port
        // formatter normally strips such input already.
        if (!port.isEmpty() && !port.chars().allMatch(Character::isDigit)) {
            showWarning("伺服器端口只能輸入數字。");
            return;
        }

        try {
            // A synchronous call; the refresh right after shows the new registration state without
            // waiting for the next tick.
            sipManager.registerManual(account, password, server, port);
            refreshStatus();
        } catch (Exception e) {
            showWarning(resolveMessage(e, "註冊失敗，請稍後再試。"));
        }
    }

    @FXML
    private void onUnregisterClicked() {
        if (showUnsupportedIfNeeded()) {
            return;
        }
        try {
            sipManager.unregisterManual();
            refreshStatus();
        } catch (Exception e) {
            showWarning(resolveMessage(e, "註銷失敗，請稍後再試。"));
        }
    }

    @FXML
    private void onDialClicked() {
        String dialNumber = trim(dialNumberField.getText());
        if (showUnsupportedIfNeeded()) {
            return;
        }
        if (dialNumber.isEmpty()) {
            showWarning("請先輸入撥號號碼。");
            return;
        }
        try {
            // The future's callback may run on another thread, so both the refresh and the warning
            // are posted to the FX thread. The catch below only covers exceptions thrown before
            // the future is returned.
            sipManager.startManualCallAsync(dialNumber).whenComplete((ignored, error) -> Platform.runLater(() -> {
                refreshStatus();
                if (error != null) {
                    showWarning(resolveMessage(error, "撥號失敗，請稍後再試。"));
                }
            }));
            // Shows the state right after the call is started; the callback refreshes again once
            // it completes.
            refreshStatus();
        } catch (Exception e) {
            showWarning(resolveMessage(e, "撥號失敗，請稍後再試。"));
        }
    }

    private void prefillSipFields() {
        try {
            String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
            if (selfJid == null || selfJid.isBlank()) {
                return;
            }
            // Drops a resource suffix, so "user@host/res" becomes "user@host" before the vCard
            // lookup.
            int resourceIndex = selfJid.indexOf('/');
            if (resourceIndex >= 0) {
                selfJid = selfJid.substring(0, resourceIndex);
            }

            VCardInfo vCardInfo = VCardInfoDAO.findByJid(selfJid);
            if (vCardInfo == null) {
                return;
            }

            // Only blank fields are filled, so anything already typed is kept; a null vCard value
            // becomes an empty string through trim.
            if (isBlank(serverField.getText())) {
                serverField.setText(trim(vCardInfo.getSipDomain()));
            }
            if (isBlank(portField.getText())) {
                portField.setText(trim(vCardInfo.getSipPort()));
            }
            if (isBlank(accountField.getText())) {
                accountField.setText(trim(vCardInfo.getSipAccount()));
            }
            if (isBlank(passwordField.getText())) {
                passwordField.setText(trim(vCardInfo.getSipPwd()));
            }
        } catch (Exception ignored) {
            // Ignore DB/session lookups; the panel still works with manual input.
        }
    }

    private void installPortFormatter() {
        // Non-digits are stripped, so typing "50a6" leaves "506". The setText call fires this
        // listener again with an all-digit value, which passes the check and stops there.
        portField.textProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            if (!newValue.chars().allMatch(Character::isDigit)) {
                portField.setText(newValue.replaceAll("[^\\d]", ""));
            }
        });
    }

    private void installLifecycleHooks() {
        statusTimeline = new Timeline(new KeyFrame(STATUS_REFRESH_INTERVAL, event -> refreshStatus()));
        statusTimeline.setCycleCount(Timeline.INDEFINITE);
        statusTimeline.play();

        // The hidden handler is only installed if the scene already has a window when it is
        // attached. setOnHidden replaces any hidden handler set earlier on that window.
        rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                if (statusTimeline != null) {
                    statusTimeline.stop();
                }
                return;
            }
            if (statusTimeline != null) {
                statusTimeline.play();
            }
            if (newScene.getWindow() != null) {
                newScene.getWindow().setOnHidden((WindowEvent event) -> {
                    if (statusTimeline != null) {
                        statusTimeline.stop();
                    }
                });
            }
        });
    }

    private void refreshStatus() {
        boolean featureEnabled = BelieveManager.isSipFeatureEnabled();
        boolean supported = sipManager.isRuntimeSupported();
        SipCallState state = sipManager.getCallState();
        String registrationMessage = trim(sipManager.getLastRegistrationMessage());
        String callMessage = trim(sipManager.getLastCallMessage());

        // Title and toggle texts are set again on each tick, so a change of language shows up
        // within one interval.
        titleLabel.setText(BelieveManager.getI18nUtil().get("sip.call.voiceCall"));
        featureToggleRow.setLeftTextWithDescription(
                BelieveManager.getI18nUtil().get("sip.call.voiceCall"),
                i18nOrDefault("sip.feature.toggle.desc", "開啟後會顯示語音入口，並初始化語音通話功能。"));
        registrationStatusLabel.setText(mapRegistrationStatus(state));
        registrationDetailLabel.setText(registrationMessage.isEmpty() ? "等待操作" : registrationMessage);
        callStatusLabel.setText(mapCallStatus(state));
        callDetailLabel.setText(callMessage.isEmpty() ? "尚未撥號" : callMessage);

        supportHintLabel.setVisible(!supported);
        supportHintLabel.setManaged(!supported);
        supportHintLabel.setText(supported ? "" : getUnsupportedRuntimeMessage());

        // Registering is blocked while a call is outgoing, incoming or connected. Unregistering
        // stays possible in those states; dialing follows the same rule as registering.
        registerButton.setDisable(!featureEnabled
                || !supported
                || state == SipCallState.OUTGOING
                || state == SipCallState.INCOMING
                || state == SipCallState.CONNECTED);
        unregisterButton.setDisable(!featureEnabled || !supported);
        dialButton.setDisable(!featureEnabled || !supported
                || state == SipCallState.OUTGOING
                || state == SipCallState.INCOMING
                || state == SipCallState.CONNECTED);
    }

    /**
     * Checks run in order of priority: a disabled feature wins over an unsupported runtime, which
     * wins over the call state. The call states OUTGOING, INCOMING and CONNECTED all report as
     * registered.
     */
    private String mapRegistrationStatus(SipCallState state) {
        if (!BelieveManager.isSipFeatureEnabled()) {
            return "已關閉";
        }
        if (!sipManager.isRuntimeSupported()) {
            return "不支援";
        }
        if (state == SipCallState.REGISTERING) {
            return "註冊中";
        }
        if (state == SipCallState.REGISTERED || state == SipCallState.OUTGOING || state == SipCallState.INCOMING || state == SipCallState.CONNECTED) {
            return "已註冊";
        }
        return "未註冊";
    }

    /**
     * The runtime is not checked here, and every state not listed, REGISTERING and REGISTERED
     * among them, shows as idle.
     */
    private String mapCallStatus(SipCallState state) {
        if (!BelieveManager.isSipFeatureEnabled()) {
            return "未啟用";
        }
        switch (state) {
            case OUTGOING:
                return "撥號中";
            case INCOMING:
                return "來電中";
            case CONNECTED:
                return "通話中";
            case ENDED:
                return "已結束";
            default:
                return "空閒";
        }
    }

    /**
     * Returns true once the action is blocked and the user has been told why; callers must then
     * return without calling SipManager.
     */
    private boolean showUnsupportedIfNeeded() {
        if (!BelieveManager.isSipFeatureEnabled()) {
            showWarning(i18nOrDefault("sip.feature.toggle.desc", "請先開啟語音通話功能。"));
            return true;
        }
        if (sipManager.isRuntimeSupported()) {
            return false;
        }
        showUnsupportedRuntimeMessage();
        return true;
    }

    private void showUnsupportedRuntimeMessage() {
        UIManager.toast(getUnsupportedRuntimeMessage());
    }

    private String getUnsupportedRuntimeMessage() {
        // The operating-system message is chosen over the generic bridge message whenever
        // SipManager reports the OS as unsupported.
        if (sipManager.isUnsupportedOperatingSystem()) {
            return i18nOrDefault("sip.error.unsupportedOs", "您的作業系統不支援相信語音");
        }
        return i18nOrDefault("sip.error.unsupportedRuntime", "目前此平台的 SIP 語音通話橋接尚未配置完成");
    }

    private void showWarning(String message) {
        // The dialog uses the dark theme when the session style mode equals "dark", ignoring case.
        boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        DialogUtils.showWarningDialog(message, darkMode);
    }

    /**
     * A null throwable, or one whose message is null or blank, gives the fallback; an exception
     * with message "  " shows the fallback text.
     */
    private String resolveMessage(Throwable e, String fallback) {
        if (e == null) {
            return fallback;
        }
        String message = e.getMessage();
        if (message == null || message.isBlank()) {
            return fallback;
        }
        return message;
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private String i18nOrDefault(String key, String defaultValue) {
        String value = BelieveManager.getI18nUtil().get(key);
        // A missing or blank translation gives the built-in default text.
        return value == null || value.isBlank() ? defaultValue : value;
    }
}
