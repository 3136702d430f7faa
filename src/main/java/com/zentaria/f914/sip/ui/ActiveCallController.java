/*
 * Drives the window for one active SIP call. It fills labels from i18n keys, picks a remote
 * display name and avatar from the SipCallInfo, runs a one-second timer once connected, and
 * mirrors output and input device lists into two combo boxes whose user picks are forwarded to
 * SipManager. initCall must run before the click handlers, because they use sipManager and
 * currentCallInfo, and onCallEnded stops the timer, hides the dialpad and unregisters the theme
 * listener. Each call info update rebuilds participant chips from one list: the peer as primary
 * participant plus conference participants, with duplicates dropped by bare JID. That same list
 * drives the invite slot count and the add-call button. Avatars load on daemon threads and reach
 * the UI through Platform.runLater, and avatarLoadGeneration discards main-avatar results that
 * arrive after newer call info.
 */
package com.zentaria.f914.sip.ui;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.MultiCallPreviewDialog;
import com.zentaria.f914.sip.SipCallInfo;
import com.zentaria.f914.sip.SipManager;
import com.zentaria.f914.sip.runtime.SipAudioDevice;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.SipConferenceParticipantLimit;
import com.zentaria.f914.util.ThemeEventBus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the active call window.
 * Manages call controls: mute, dialpad, hangup, audio device, call timer, remote avatar/name.
 */
public class ActiveCallController {

    private static final Logger logger = LoggerFactory.getLogger(ActiveCallController.class);
    /**
     * Nominal height of one participant chip row. It is used only for layout arithmetic in the
     * column choice and the scroll viewport, not applied to the chips.
     */
    private static final double MEMBER_ROW_HEIGHT = 48.0;
    private static final double MEMBER_ROW_GAP = 8.0;
    /**
     * 48 * 4.25 = 204 px. One column of three members needs 3*48 + 2*8 = 160 and fits. Four
     * members need 216, which exceeds 204, so four or more members switch to two columns.
     */
    private static final double MEMBER_SCROLL_MAX_HEIGHT = MEMBER_ROW_HEIGHT * 4.25;
    /**
     * Prefix for the synthetic identity built when the peer has no JID, and stripped again when
     * the identity is displayed or normalized.
     */
    private static final String SIP_IDENTITY_PREFIX = "sip:";
    /**
     * Fixed chip width in single-column mode. It also serves as the flow and viewport width in
     * that mode.
     */
    private static final double SINGLE_COLUMN_CHIP_WIDTH = 288.0;
    private static final double TWO_COLUMN_CHIP_WIDTH = 168.0;
    /**
     * Wrap width for two-column mode. Two 168-px chips take 336 px, leaving 16 px for any
     * horizontal gap the flow applies.
     */
    private static final double TWO_COLUMN_FLOW_WIDTH = 352.0;

    @FXML
    private VBox rootContainer;
    @FXML
    private VBox remoteSummarySection;
    // ── Remote info ───────────────────────────────────────────────────────
    @FXML
    private Circle remoteAvatarCircle;
    @FXML
    private Label remoteAvatarInitial;
    @FXML
    private ImageView remoteAvatarImageView;
    @FXML
    private Label remoteNameLabel;
    @FXML
    private Label timerLabel;
    @FXML
    private VBox audioDeviceSection;
    @FXML
    private Label audioInputLabel;
    @FXML
    private Label audioOutputLabel;
    @FXML
    private StackPane audioInputDeviceSelectorContainer;
    @FXML
    private ComboBox<SipAudioDevice> audioInputDeviceSelector;
    @FXML
    private StackPane audioDeviceSelectorContainer;
    @FXML
    private ComboBox<SipAudioDevice> audioDeviceSelector;
    @FXML
    private Button addCallBtn;
    @FXML
    private VBox conferenceMembersSection;
    @FXML
    private Label conferenceMembersLabel;
    @FXML
    private ScrollPane conferenceMembersScrollPane;
    @FXML
    private FlowPane conferenceMembersFlow;

    // ── Call controls ─────────────────────────────────────────────────────
    @FXML
    private Circle muteBg;
    @FXML
    private Button muteBtn;
    @FXML
    private Circle dialpadBg;
    @FXML
    private Button dialpadBtn;
    @FXML
    private VBox dialpadSection;
    @FXML
    private Label dtmfDisplayLabel;
    @FXML
    private Button dtmfClearButton;
    @FXML
    private Circle hangupBg;
    @FXML
    private Button hangupBtn;
    /**
     * Digits typed on the keypad during this call. appendDtmfDigit keeps only the last 32, and the
     * buffer is emptied by the clear button and by onCallEnded.
     */
    private final StringBuilder dtmfDigits = new StringBuilder();

    private SipManager sipManager;
    private Timeline callTimer;
    /**
     * Seconds since the call connected. onCallConnected resets it, the timer increments it, and
     * onCallEnded logs it without resetting it.
     */
    private long elapsedSeconds = 0;
    private boolean isMuted = false;
    private boolean dialpadVisible = false;
    /**
     * Gates the keypad, DTMF sending, device switching, the add-call entry and the member remove
     * buttons. It becomes true in onCallConnected (or initCall) and false in onCallEnded.
     */
    private boolean isConnected = false;
    private SipCallInfo currentCallInfo;
    private ThemeEventBus.ThemeListener themeListener;
    /**
     * Bumped by each applyCallInfo and by onCallEnded. loadAvatar captures the value and drops its
     * image if the counter has moved on by the time the image is ready.
     */
    private int avatarLoadGeneration;
    /**
     * Set while this class repopulates a combo box. The selection handlers then return early, so
     * value changes made by code are not taken as a user's device choice.
     */
    private boolean updatingAudioDevices;
    /**
     * Picks which output device to show after each list refresh. markManualSelection records the
     * user's pick in it.
     */
    private final AudioDeviceUiSelectionState audioOutputSelectionState = new AudioDeviceUiSelectionState();
    private final AudioDeviceUiSelectionState audioInputSelectionState = new AudioDeviceUiSelectionState();

    @FXML
    public void initialize() {
        // ── Rounded clip on root container ──
        Rectangle rootClip = new Rectangle();
        // The 56-px arcs round the window corners. Binding the clip to the container size keeps
        // the rounding correct as the window resizes.
        rootClip.setArcWidth(56);
        rootClip.setArcHeight(56);
        rootClip.widthProperty().bind(rootContainer.widthProperty());
        rootClip.heightProperty().bind(rootContainer.heightProperty());
        rootContainer.setClip(rootClip);

        // ── Rounded clip on remote avatar ──
        Rectangle avatarClip = new Rectangle(64, 64);
        // Sized 64x64 to match the avatar image size requested in loadAvatar.
        avatarClip.setArcWidth(20);
        avatarClip.setArcHeight(20);
        remoteAvatarImageView.setClip(avatarClip);

        remoteNameLabel.setTextAlignment(TextAlignment.CENTER);

        SipWindowDragSupport.install(rootContainer);

        // The listener is kept in a field so onCallEnded can remove this exact instance from the
        // bus. It is applied once now so the window starts in the session's current mode.
        themeListener = this::applyTheme;
        ThemeEventBus.addListener(themeListener);
        applyTheme(BelieveManager.getSessionManager().getStyleMode());
        setupAudioDeviceSelector();
    }

    /**
     * Initialize the controller with call info.
     *
     * @param callInfo    call information
     * @param manager     SipManager instance
     * @param isConnected true: call already connected, show connected state immediately; false: waiting for the remote side to answer
     */
    public void initCall(SipCallInfo callInfo, SipManager manager, boolean isConnected) {
        // These fields are stored first because helpers called below read them, for example
        // applyCallInfo reads ownership and updateAddCallEntryState reads currentCallInfo.
        this.sipManager = manager;
        this.currentCallInfo = callInfo;
        this.isConnected = isConnected;

        // Optional nodes are left null when the loaded FXML does not declare them, so each one is
        // checked before use.
        if (addCallBtn != null) {
            addCallBtn.setText(BelieveManager.getI18nUtil().get("sip.call.addCall"));
        }
        if (conferenceMembersLabel != null) {
            conferenceMembersLabel.setText(BelieveManager.getI18nUtil().get("sip.call.invitedMembers"));
        }
        if (dialpadBtn != null) {
            dialpadBtn.setText(i18nOrDefault("sip.call.keypad", "鍵盤"));
        }
        if (dtmfClearButton != null) {
            String deleteText = i18nOrDefault("sip.dial.delete", "刪除");
            dtmfClearButton.setTooltip(new Tooltip(deleteText));
            dtmfClearButton.setAccessibleText(deleteText);
        }
        // With an empty buffer this shows the placeholder text and hides the clear button.
        updateDtmfDisplay();

        // Mute button text
        muteBtn.setText(BelieveManager.getI18nUtil().get("sip.call.mute"));
        hangupBtn.setText(BelieveManager.getI18nUtil().get("sip.call.hangup"));

        String displayName = applyCallInfo(callInfo);
        // Reapplied after the call info is set so the avatar circle fill and button backgrounds
        // match the current style mode.
        applyTheme(BelieveManager.getSessionManager().getStyleMode());

        // Connected calls start the timer straight away. Otherwise the timer label shows the
        // connecting text until onCallConnected runs.
        if (isConnected) {
            // Call already connected (e.g. answered incoming call), start timer immediately
            onCallConnected();
        } else {
            // Call initiated, waiting for remote to answer (ringing phase)
            timerLabel.setText(BelieveManager.getI18nUtil().get("sip.call.connecting"));
            updateAddCallEntryState();
        }
        // Disables the keypad button and closes the keypad while the call is not yet connected.
        updateDtmfEntryState();
        updateConferenceParticipants(callInfo);
        // The manager's cached device list is shown first. refreshAudioDevices then asks the
        // manager to enumerate devices again.
        updateAudioDevices(manager.getAudioDevices());
        manager.refreshAudioDevices();
        logger.info("[BelieveTrace][ActiveCallController][init] displayName={} isConnected={}", displayName,
                isConnected);
    }

    public void refreshCallInfo(SipCallInfo callInfo) {
        // Only the name, avatar and conference chips are refreshed here. The timer, mute and
        // connection state are left as they are.
        this.currentCallInfo = callInfo;
        String displayName = applyCallInfo(callInfo);
        updateConferenceParticipants(callInfo);
        logger.info("[BelieveTrace][ActiveCallController][refresh] displayName={} avatar={}",
                displayName,
                callInfo == null ? "" : callInfo.getRemoteAvatarUrl());
    }

    private String applyCallInfo(SipCallInfo callInfo) {
        // The counter is incremented before anything else, so an avatar load still running for the
        // previous info will see a newer generation and be ignored.
        int avatarGeneration = ++avatarLoadGeneration;
        // The old image is cleared and the initial shown, so the initial stands in until the new
        // image arrives.
        remoteAvatarImageView.setImage(null);
        remoteAvatarInitial.setVisible(true);

        String displayName = resolvePreferredRemoteName(callInfo);
        remoteNameLabel.setText(displayName);
        remoteAvatarInitial.setText(extractInitial(displayName));

        if (callInfo != null) {
            // For post-dial call info the JID is skipped, so the avatar comes only from the URL.
            String peerJid = isPostDialCallInfo(callInfo) ? "" : resolveRemotePeerJid(callInfo);
            // A load starts only when there is either a URL or a peer JID to look up.
            if (StringUtils.isNotBlank(callInfo.getRemoteAvatarUrl()) || StringUtils.isNotBlank(peerJid)) {
                loadAvatar(peerJid, callInfo.getRemoteAvatarUrl(), avatarGeneration);
            }
        }
        return displayName;
    }

    private String resolveRemotePeerJid(SipCallInfo callInfo) {
        if (callInfo == null) {
            return "";
        }
        // The peer is the receiver when this side owns the call and the caller otherwise, falling
        // back to the other side when blank. Example: owner with a blank receiverJid falls back to
        // callerJid, and if that equals the session's own bare JID the method returns "".
        String peerJid = normalizeBareJid(StringUtils.defaultIfBlank(
                callInfo.isOwner() ? callInfo.getReceiverJid() : callInfo.getCallerJid(),
                callInfo.isOwner() ? callInfo.getCallerJid() : callInfo.getReceiverJid()));
        String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        return StringUtils.equalsIgnoreCase(peerJid, selfJid) ? "" : peerJid;
    }

    private boolean isPostDialCallInfo(SipCallInfo callInfo) {
        if (callInfo == null) {
            return false;
        }
        // True when a display SIP number is recorded or the callback number contains ',' or ';'.
        // Example: "1001,23" counts as post-dial.
        return StringUtils.isNotBlank(callInfo.getRecordDisplaySipNum())
               || StringUtils.containsAny(StringUtils.defaultString(callInfo.getRecordCallbackSipNum()), ',', ';');
    }

    private String resolvePreferredRemoteName(SipCallInfo callInfo) {
        // The connecting text doubles as the last-resort name, so a null call info shows that text
        // in the name label.
        String fallback = BelieveManager.getI18nUtil().get("sip.call.connecting");
        if (callInfo == null) {
            return fallback;
        }

        String peerJid = StringUtils.defaultIfBlank(
                callInfo.isOwner() ? callInfo.getReceiverJid() : callInfo.getCallerJid(),
                callInfo.isOwner() ? callInfo.getCallerJid() : callInfo.getReceiverJid());
        String normalizedPeerJid = normalizeBareJid(peerJid);
        String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        // A peer JID equal to the user's own is cleared, so the window never names the user as the
        // remote side.
        if (!StringUtils.isBlank(normalizedPeerJid) && StringUtils.equalsIgnoreCase(normalizedPeerJid, selfJid)) {
            normalizedPeerJid = "";
        }

        String preferredRemoteSip = callInfo.isOwner()
                ? StringUtils.trimToEmpty(callInfo.getReceiverSipNum())
                : StringUtils.trimToEmpty(callInfo.getCallerSipNum());
        String secondarySip = callInfo.isOwner()
                ? StringUtils.trimToEmpty(callInfo.getCallerSipNum())
                : StringUtils.trimToEmpty(callInfo.getReceiverSipNum());
        String remoteNameCandidate = StringUtils.trimToEmpty(callInfo.getRemoteName());
        // When this side placed the call, a remoteName that matches the user's own display name or
        // username is discarded.
        if (callInfo.isOwner() && isLikelySelfDisplayName(remoteNameCandidate)) {
            remoteNameCandidate = "";
        }
        // Preference order is remote name, the peer's SIP number, the other side's SIP number, the
        // peer JID, then the connecting text. Example: blank remote name and receiver SIP "2001"
        // gives "2001" as the fallback handed to ContactsUtils with the JID.
        return ContactsUtils.resolvePreferredDisplayName(
                normalizedPeerJid,
                StringUtils.firstNonBlank(
                        remoteNameCandidate,
                        preferredRemoteSip,
                        secondarySip,
                        normalizedPeerJid,
                        fallback));
    }

    private boolean isLikelySelfDisplayName(String candidate) {
        // Matches case-insensitively against two values: the contact display name resolved for the
        // user's own JID, and the session username. A blank candidate is never treated as self.
        String normalized = StringUtils.trimToEmpty(candidate);
        if (StringUtils.isBlank(normalized)) {
            return false;
        }
        String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        String selfDisplay = ContactsUtils.resolvePreferredDisplayName(selfJid, "");
        if (StringUtils.isNotBlank(selfDisplay) && StringUtils.equalsIgnoreCase(normalized, selfDisplay)) {
            return true;
        }
        String selfUserNo = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getUsername());
        return StringUtils.isNotBlank(selfUserNo) && StringUtils.equalsIgnoreCase(normalized, selfUserNo);
    }

    private String normalizeBareJid(String jid) {
        // Null becomes "". Everything after the first '/' is dropped. Example: " user@host/desk "
        // gives "user@host". Strings without '/' come back trimmed, which is why SIP numbers and
        // "sip:" identities also pass through this.
        String trimmed = StringUtils.trimToEmpty(jid);
        int slashIndex = trimmed.indexOf('/');
        if (slashIndex >= 0) {
            trimmed = trimmed.substring(0, slashIndex);
        }
        return trimmed;
    }

    /**
     * Called when the call is connected.
     */
    public void onCallConnected() {
        isConnected = true;
        // Elapsed time restarts at zero and the label resets, because the first tick comes one
        // second after play.
        elapsedSeconds = 0;
        timerLabel.setText("00:00:00");
        startTimer();
        updateAddCallEntryState();
        updateDtmfEntryState();
        // Chips are rebuilt because the primary participant's default state and the remove buttons
        // depend on isConnected.
        updateConferenceParticipants(currentCallInfo);
        // Re-evaluated now that isConnected is true, so selectors with two or more devices become
        // enabled.
        updateAudioDeviceEntryState();
        logger.info("[BelieveTrace][ActiveCallController][onCallConnected] timer started");
    }

    private void setupAudioDeviceSelector() {
        // Without the output selector the method returns before any setup, so the input selector
        // is not configured either.
        if (audioDeviceSelector == null) {
            return;
        }
        if (audioInputLabel != null) {
            audioInputLabel.setText(i18nOrDefault("sip.call.audioInput", "Input"));
        }
        if (audioOutputLabel != null) {
            audioOutputLabel.setText(i18nOrDefault("sip.call.audioOutput", "Output"));
        }
        // Dropdown rows show plain names. The button cell gets its selector so the selected name
        // can be formatted against the full device list.
        audioDeviceSelector.setCellFactory(list -> newAudioDeviceCell());
        audioDeviceSelector.setButtonCell(newSelectedAudioDeviceCell(audioDeviceSelector));
        if (audioInputDeviceSelector != null) {
            audioInputDeviceSelector.setCellFactory(list -> newAudioDeviceCell());
            audioInputDeviceSelector.setButtonCell(newSelectedAudioDeviceCell(audioInputDeviceSelector));
            audioInputDeviceSelector.setAccessibleText(i18nOrDefault("sip.call.audioInput", "Input"));
        }
        audioDeviceSelector.setAccessibleText(i18nOrDefault("sip.call.audioDevice", "Audio output"));
        updateAudioDeviceEntryState();
    }

    private ListCell<SipAudioDevice> newAudioDeviceCell() {
        // A null selector makes the cell show the plain localized name.
        return newAudioDeviceCell(null);
    }

    private ListCell<SipAudioDevice> newSelectedAudioDeviceCell(ComboBox<SipAudioDevice> selector) {
        // Passing the combo box makes the cell format the chosen device with formatSelected
        // against that box's current items.
        return newAudioDeviceCell(selector);
    }

    private ListCell<SipAudioDevice> newAudioDeviceCell(ComboBox<SipAudioDevice> selector) {
        // The style class is added once per cell in the instance initializer. updateItem reads the
        // theme from the root container's style classes on every call, so cells follow the current
        // theme whenever they are redrawn.
        return new ListCell<>() {
            {
                getStyleClass().add("active-audio-device-list-cell");
            }

            @Override
            protected void updateItem(SipAudioDevice item, boolean empty) {
                super.updateItem(item, empty);
                boolean darkMode = rootContainer != null && rootContainer.getStyleClass().contains("theme-dark");
                // Removed before being re-added, so repeated updateItem calls never stack
                // duplicate classes.
                getStyleClass().remove("audio-dark");
                if (darkMode) {
                    getStyleClass().add("audio-dark");
                }
                setTextFill(darkMode ? Color.WHITE : Color.web("#223154"));
                // Empty or null items clear the text so reused cells don't keep an earlier
                // device's name.
                setText(empty || item == null ? null
                      : selector == null
                                ? localizedAudioDeviceName(item)
                                : localizedSelectedAudioDeviceName(item, selector.getItems()));
            }
        };
    }

    private String localizedAudioDeviceName(SipAudioDevice device) {
        return AudioDeviceDisplayNameFormatter.format(device, this::i18nOrDefault);
    }

    private String localizedSelectedAudioDeviceName(SipAudioDevice device,
                                                    List<SipAudioDevice> availableDevices) {
        return AudioDeviceDisplayNameFormatter.formatSelected(device, availableDevices, this::i18nOrDefault);
    }

    public void updateAudioDevices(List<SipAudioDevice> devices) {
        if (audioDeviceSelector == null) {
            return;
        }

        // Callers off the FX thread get their list copied into an immutable snapshot and the
        // update is re-posted with Platform.runLater. The snapshot means later changes to the
        // caller's list do not affect the queued update.
        if (!Platform.isFxApplicationThread()) {
            List<SipAudioDevice> snapshot = devices == null ? List.<SipAudioDevice>of() : List.copyOf(devices);
            Platform.runLater(() -> updateAudioDevices(snapshot));
            return;
        }

        // Only devices reporting isUsable are listed. A null list is treated as empty.
        List<SipAudioDevice> usable = devices == null
                ? List.<SipAudioDevice>of()
                : devices.stream()
                .filter(SipAudioDevice::isUsable)
                .toList();
        // The selection state is updated with the new list before the combo box, and its answer
        // becomes the shown value.
        SipAudioDevice next = audioOutputSelectionState.update(usable);

        // The guard makes onAudioDeviceSelected ignore the value change triggered by setAll and
        // setValue. The finally block restores the flag even if either call throws.
        updatingAudioDevices = true;
        try {
            // An items list that was set to null is replaced so setAll has a list to fill.
            if (audioDeviceSelector.getItems() == null) {
                audioDeviceSelector.setItems(FXCollections.observableArrayList());
            }
            audioDeviceSelector.getItems().setAll(usable);
            audioDeviceSelector.setValue(next);
        } finally {
            updatingAudioDevices = false;
        }
        updateAudioDeviceEntryState();
        // Resized because the device section may have appeared or disappeared.
        sizeWindowToScene();
    }

    public void updateAudioInputDevices(List<SipAudioDevice> devices) {
        if (audioInputDeviceSelector == null) {
            return;
        }
        // Unlike the output variant, this neither hops to the FX thread nor resizes the window, so
        // callers must already be on the FX application thread.
        List<SipAudioDevice> usable = devices == null
                ? List.<SipAudioDevice>of()
                : devices.stream()
                .filter(SipAudioDevice::isUsable)
                .toList();
        SipAudioDevice next = audioInputSelectionState.update(usable);

        updatingAudioDevices = true;
        try {
            // A fresh observable list replaces the old one on every call, rather than being filled
            // in place.
            audioInputDeviceSelector.setItems(FXCollections.observableArrayList(usable));
            audioInputDeviceSelector.setValue(next);
        } finally {
            updatingAudioDevices = false;
        }
        updateAudioDeviceEntryState();
    }

    @FXML
    private void onAudioDeviceSelected() {
        // Ignores changes made by updateAudioDevices and any selection before the call connects.
        if (updatingAudioDevices || !isConnected || audioDeviceSelector == null) {
            return;
        }
        SipAudioDevice selected = audioDeviceSelector.getValue();
        if (selected != null && sipManager != null) {
            // The id is recorded as a manual pick in the selection state before SipManager is
            // asked to switch output.
            audioOutputSelectionState.markManualSelection(selected.id());
            logger.info("[BelieveTrace][ActiveCallController][audioDevice] selected id={} name={} type={}",
                    selected.id(), selected.name(), selected.type());
            sipManager.selectAudioDevice(selected.id());
        }
    }

    @FXML
    private void onAudioInputDeviceSelected() {
        // The same guards as output selection, plus a missing manager. Nothing is recorded or sent
        // in those cases.
        if (updatingAudioDevices || !isConnected || audioInputDeviceSelector == null || sipManager == null) {
            return;
        }
        SipAudioDevice selected = audioInputDeviceSelector.getValue();
        if (selected != null) {
            audioInputSelectionState.markManualSelection(selected.id());
            sipManager.selectAudioInputDevice(selected.id());
        }
    }

    private void updateAudioDeviceEntryState() {
        if (audioDeviceSelector == null) {
            return;
        }
        // The section shows if either list has entries. Each selector's container shows only for
        // its own non-empty list.
        boolean hasOutputDevices = audioDeviceSelector.getItems() != null && !audioDeviceSelector.getItems().isEmpty();
        boolean hasInputDevices = audioInputDeviceSelector != null
                && audioInputDeviceSelector.getItems() != null
                && !audioInputDeviceSelector.getItems().isEmpty();
        boolean hasDevices = hasOutputDevices || hasInputDevices;
        if (audioDeviceSection != null) {
            audioDeviceSection.setVisible(hasDevices);
            audioDeviceSection.setManaged(hasDevices);
        }
        if (audioDeviceSelectorContainer != null) {
            audioDeviceSelectorContainer.setVisible(hasOutputDevices);
            audioDeviceSelectorContainer.setManaged(hasOutputDevices);
        } else {
            audioDeviceSelector.setVisible(hasOutputDevices);
            audioDeviceSelector.setManaged(hasOutputDevices);
        }
        // A selector is disabled until connected and whenever it has fewer than two entries.
        // Example: one output device is shown but cannot be changed.
        audioDeviceSelector.setDisable(!isConnected || audioDeviceSelector.getItems().size() < 2);
        if (audioInputDeviceSelectorContainer != null) {
            audioInputDeviceSelectorContainer.setVisible(hasInputDevices);
            audioInputDeviceSelectorContainer.setManaged(hasInputDevices);
        }
        if (audioInputDeviceSelector != null) {
            audioInputDeviceSelector.setDisable(!isConnected
                    || audioInputDeviceSelector.getItems().size() < 2);
        }
    }

    /**
     * Called when the call ends.
     */
    public void onCallEnded() {
        // The flag is cleared first so setDialpadVisible below cannot keep the keypad open.
        isConnected = false;
        stopTimer();
        setDialpadVisible(false);
        // Only the local buffer is cleared here. Unlike onDtmfClearClicked, the manager is not
        // told to clear post-dial digits.
        dtmfDigits.setLength(0);
        updateDtmfDisplay();

        // The same listener instance registered in initialize is removed. It is nulled so a second
        // call does nothing.
        if (themeListener != null) {
            ThemeEventBus.removeListener(themeListener);
            themeListener = null;
        }

        // Any avatar load still in flight now sees a stale generation and leaves the view alone.
        avatarLoadGeneration++;
        logger.info("[BelieveTrace][ActiveCallController][onCallEnded] elapsed={}s", elapsedSeconds);
    }

    // ── Event handlers ────────────────────────────────────────────────────

    @FXML
    private void onMuteClicked() {
        // Flips the local flag, then tells the manager. sipManager must already be set by
        // initCall.
        isMuted = !isMuted;
        sipManager.setMicrophoneMuted(isMuted);
        if (isMuted) {
            muteBtn.setText(BelieveManager.getI18nUtil().get("sip.call.unmute"));
            // The muted fill is the same in both themes. Unmuting restores the theme-dependent
            // idle color.
            muteBg.setFill(Color.web("#E54522"));
        } else {
            muteBtn.setText(BelieveManager.getI18nUtil().get("sip.call.mute"));
            applyIdleMuteColor(BelieveManager.getSessionManager().getStyleMode());
        }
        logger.info("[BelieveTrace][ActiveCallController][mute] isMuted={}", isMuted);
    }

    // ── Theme ─────────────────────────────────────────────────────────────

    private void applyTheme(String theme) {
        if (rootContainer == null) {
            return;
        }
        // Any value other than "dark", in any case, gives the light theme.
        boolean darkMode = "dark".equalsIgnoreCase(theme);
        // Both classes are removed before one is added, so the root always carries exactly one
        // theme class.
        rootContainer.getStyleClass().removeAll("theme-light", "theme-dark");
        rootContainer.getStyleClass().add(darkMode ? "theme-dark" : "theme-light");
        // Replacing the factories makes the combo boxes rebuild their cells, whose updateItem
        // reads the new theme class.
        if (audioDeviceSelector != null) {
            audioDeviceSelector.setCellFactory(list -> newAudioDeviceCell());
            audioDeviceSelector.setButtonCell(newSelectedAudioDeviceCell(audioDeviceSelector));
        }
        if (audioInputDeviceSelector != null) {
            audioInputDeviceSelector.setCellFactory(list -> newAudioDeviceCell());
            audioInputDeviceSelector.setButtonCell(newSelectedAudioDeviceCell(audioInputDeviceSelector));
        }
        remoteAvatarCircle.setFill(darkMode ? Color.web("#30466f") : Color.web("#5f84f0"));
        // While muted the fill is left alone, so a theme change does not hide the muted state.
        if (!isMuted) {
            applyIdleMuteColor(theme);
        }
        // The dialpad fill keeps its active color while the keypad is open, whatever the theme.
        applyIdleDialpadColor(theme);
        hangupBg.setFill(Color.web("#E54522"));
    }

    private void applyIdleMuteColor(String theme) {
        boolean darkMode = "dark".equalsIgnoreCase(theme);
        muteBg.setFill(darkMode ? Color.web("rgba(255,255,255,0.18)") : Color.web("#DDDDDD"));
    }

    private void applyIdleDialpadColor(String theme) {
        if (dialpadBg == null) {
            return;
        }
        if (dialpadVisible) {
            dialpadBg.setFill(Color.web("#4D7CFE"));
            return;
        }
        boolean darkMode = "dark".equalsIgnoreCase(theme);
        dialpadBg.setFill(darkMode ? Color.web("rgba(255,255,255,0.16)") : Color.web("#DDDDDD"));
    }

    @FXML
    private void onHangupClicked() {
        // Only asks SipManager to end the call. Timer and UI teardown happen in onCallEnded.
        logger.info("[BelieveTrace][ActiveCallController][hangup] clicked");
        sipManager.hangupCall();
    }

    @FXML
    private void onAddCallClicked() {
        // The gate is re-checked because the button state may be out of date when the click
        // arrives.
        if (!canOpenAddCallEntry()) {
            return;
        }

        // receiverJid is the peer here because canOpenAddCallEntry only passes for the call owner.
        String targetJid = currentCallInfo != null
                ? normalizeBareJid(currentCallInfo.getReceiverJid())
                : "";
        int remainingInviteSlots = remainingConferenceInviteSlots();
        // If no slots are left, the button state is refreshed and no dialog opens.
        if (remainingInviteSlots <= 0) {
            updateAddCallEntryState();
            return;
        }

        // The dialog is owned by this call window when it is in a scene, otherwise by the
        // session's global stage.
        Window ownerWindow = rootContainer != null && rootContainer.getScene() != null
                             ? rootContainer.getScene().getWindow()
                             : BelieveManager.getSessionManager().getStageGlobal();
        // Passes the identities already in the call so the dialog can exclude them, plus the
        // remaining slot count. Chosen targets go to sipManager.addConferenceInviteTargets.
        MultiCallPreviewDialog.showTargets(
                targetJid,
                StringUtils.defaultIfBlank(remoteNameLabel.getText(), targetJid),
                false,
                ownerWindow,
                buildCurrentConferenceInviteeJids(),
                remainingInviteSlots,
                sipManager::addConferenceInviteTargets);
    }

    @FXML
    private void onDialpadClicked() {
        // Ignored before connection, so the keypad can only be toggled during a live call.
        if (!isConnected) {
            return;
        }
        setDialpadVisible(!dialpadVisible);
        logger.info("[BelieveTrace][ActiveCallController][dtmf] dialpadVisible={}", dialpadVisible);
    }

    @FXML
    private void onDtmfKeyClicked(ActionEvent event) {
        // Requires a connected call, a manager and a Button source. Each skipped press is logged
        // with its reason.
        if (!isConnected || sipManager == null || !(event.getSource() instanceof Button button)) {
            logger.info("[BelieveTrace][ActiveCallController][DTMF_TRACE] stage=ui_skip isConnected={} managerPresent={} sourceType={}",
                    isConnected,
                    sipManager != null,
                    event == null || event.getSource() == null
                    ? "null"
                    : event.getSource().getClass().getSimpleName());
            return;
        }
        String text = StringUtils.trimToEmpty(button.getText());
        // The digit is taken from the button's own label, which must be exactly one character
        // after trimming.
        if (text.length() != 1) {
            logger.info("[BelieveTrace][ActiveCallController][DTMF_TRACE] stage=ui_skip_invalid_text text={} currentDigits={}",
                    text,
                    dtmfDigits);
            return;
        }
        char digit = text.charAt(0);
        // Only 0-9, '*' and '#' pass. A label such as "A" is logged and dropped.
        if (!isValidDtmfDigit(digit)) {
            logger.info("[BelieveTrace][ActiveCallController][DTMF_TRACE] stage=ui_skip_invalid_digit digit={} currentDigits={}",
                    digit,
                    dtmfDigits);
            return;
        }
        logger.info("[BelieveTrace][ActiveCallController][DTMF_TRACE] stage=ui_send digit={} beforeDigits={} isConnected={} dialpadVisible={}",
                digit,
                dtmfDigits,
                isConnected,
                dialpadVisible);
        // The digit is shown locally before it is sent, so the display updates even if sending is
        // slow.
        appendDtmfDigit(digit);
        sipManager.sendInteractiveDtmf(digit);
        logger.info("[BelieveTrace][ActiveCallController][DTMF_TRACE] stage=ui_sent digit={} afterDigits={}",
                digit,
                dtmfDigits);
    }

    @FXML
    private void onDtmfClearClicked() {
        // A clear with nothing typed does nothing, so the manager is not called.
        if (dtmfDigits.length() == 0) {
            return;
        }
        dtmfDigits.setLength(0);
        updateDtmfDisplay();
        if (sipManager != null) {
            // Also tells the manager to clear its post-dial digits for the current call.
            sipManager.clearInteractivePostDialDigitsForCurrentCall();
        }
        logger.info("[BelieveTrace][ActiveCallController][DTMF_TRACE] stage=ui_clear");
    }

    private void setDialpadVisible(boolean visible) {
        // ANDed with isConnected, so a request to show the keypad before connection leaves it
        // hidden.
        dialpadVisible = visible && isConnected;
        if (dialpadSection != null) {
            dialpadSection.setVisible(dialpadVisible);
            dialpadSection.setManaged(dialpadVisible);
        }
        if (rootContainer != null) {
            rootContainer.requestLayout();
        }
        // The add-call button hides while the keypad is open, so its state is refreshed here.
        updateAddCallEntryState();
        applyIdleDialpadColor(BelieveManager.getSessionManager().getStyleMode());
        // The window is resized to fit the shown or hidden keypad.
        sizeWindowToScene();
    }

    private void updateDtmfEntryState() {
        if (dialpadBtn == null) {
            return;
        }
        // The keypad button is enabled only while connected, and any open keypad is closed when
        // not connected.
        dialpadBtn.setDisable(!isConnected);
        if (!isConnected) {
            setDialpadVisible(false);
        }
    }

    private void appendDtmfDigit(char digit) {
        // Keeps only the last 32 digits. With 32 stored, delete(0, 1) drops the oldest and the
        // append brings the length back to 32.
        if (dtmfDigits.length() >= 32) {
            dtmfDigits.delete(0, dtmfDigits.length() - 31);
        }
        dtmfDigits.append(digit);
        updateDtmfDisplay();
    }

    private void updateDtmfDisplay() {
        if (dtmfDisplayLabel == null) {
            return;
        }
        boolean hasDigits = dtmfDigits.length() > 0;
        // An empty buffer shows the localized placeholder instead of digits.
        dtmfDisplayLabel.setText(hasDigits
                ? dtmfDigits.toString()
                : i18nOrDefault("sip.call.dtmf.placeholder", "二次撥號"));
        if (dtmfClearButton != null) {
            dtmfClearButton.setVisible(hasDigits);
            dtmfClearButton.setManaged(hasDigits);
        }
    }

    private boolean isValidDtmfDigit(char digit) {
        // Accepts exactly the twelve phone-keypad symbols.
        return (digit >= '0' && digit <= '9') || digit == '*' || digit == '#';
    }

    private void sizeWindowToScene() {
        if (rootContainer == null || rootContainer.getScene() == null) {
            return;
        }
        Window window = rootContainer.getScene().getWindow();
        if (window instanceof Stage stage) {
            // Sized at once and again after queued FX work runs, so sizes settled by later layout
            // passes are also applied. The second pass is skipped if the window has closed.
            stage.sizeToScene();
            keepWindowInsideScreen(stage);
            Platform.runLater(() -> {
                if (stage.isShowing()) {
                    stage.sizeToScene();
                    keepWindowInsideScreen(stage);
                }
            });
        }
    }

    private void keepWindowInsideScreen(Stage stage) {
        // Only the primary screen's visual bounds are used, with a 12-px margin on every side.
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        double margin = 12.0;
        // Falls back to the root's preferred size when the stage has not been sized yet.
        double width = stage.getWidth() > 0 ? stage.getWidth() : rootContainer.prefWidth(-1);
        double height = stage.getHeight() > 0 ? stage.getHeight() : rootContainer.prefHeight(width);
        double minX = bounds.getMinX() + margin;
        double minY = bounds.getMinY() + margin;
        double maxX = bounds.getMaxX() - width - margin;
        double maxY = bounds.getMaxY() - height - margin;
        // Clamps x into [minX, maxX]. Example: bounds 0..1920 and width 400 give maxX 1508, so x
        // 1700 becomes 1508 and x -50 becomes 12. If the window is wider than the screen, maxX <
        // minX and the window is pinned to the left margin.
        stage.setX(Math.max(minX, Math.min(stage.getX(), Math.max(minX, maxX))));
        stage.setY(Math.max(minY, Math.min(stage.getY(), Math.max(minY, maxY))));
    }

    private void updateAddCallEntryState() {
        if (addCallBtn == null) {
            return;
        }
        // Shown only to the call owner while the keypad is closed. canOpenAddCallEntry further
        // disables it when not connected or when no slots remain.
        boolean visible = currentCallInfo != null && currentCallInfo.isOwner() && !dialpadVisible;
        addCallBtn.setVisible(visible);
        addCallBtn.setManaged(visible);
        addCallBtn.setDisable(!canOpenAddCallEntry());
    }

    private boolean canOpenAddCallEntry() {
        // All five conditions must hold. The slot count includes the primary participant.
        return currentCallInfo != null
               && currentCallInfo.isOwner()
               && !dialpadVisible
               && isConnected
               && remainingConferenceInviteSlots() > 0;
    }

    private String i18nOrDefault(String key, String fallback) {
        try {
            // A blank translation or any exception from the i18n lookup yields the fallback.
            return StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get(key), fallback);
        } catch (Exception e) {
            return fallback;
        }
    }

    // ── Timer ─────────────────────────────────────────────────────────────

    private void startTimer() {
        // Ticks every second on the FX thread. Example: 3725 s gives "01:02:05". %02d sets only a
        // minimum width, so 100 hours shows as "100:00:00".
        callTimer = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            elapsedSeconds++;
            long h = elapsedSeconds / 3600;
            long m = (elapsedSeconds % 3600) / 60;
            long s = elapsedSeconds % 60;
            timerLabel.setText(String.format("%02d:%02d:%02d", h, m, s));
        }));
        // Runs until stopTimer stops it.
        callTimer.setCycleCount(Animation.INDEFINITE);
        callTimer.play();
    }

    private void stopTimer() {
        if (callTimer != null) {
            callTimer.stop();
            // Nulled after stopping so a repeated stop is a no-op.
            callTimer = null;
        }
    }

    // ── Avatar ────────────────────────────────────────────────────────────

    private void loadAvatar(String peerJid, String url, int generation) {
        String fullUrl = url;
        // URLs not starting with "http" (which also covers https) get the session's base head URL
        // prepended. A null URL stays null.
        if (url != null && !url.startsWith("http")) {
            fullUrl = BelieveManager.getSessionManager().getBaseHeadUrl() + url;
        }
        String finalFullUrl = fullUrl;
        Thread t = new Thread(() -> {
            try {
                Image img = null;
                // Lookup order is the cache by JID and URL, the cache by JID alone, then a direct
                // load. The direct load is synchronous because background loading is off, and
                // requests 64x64 with aspect ratio preserved.
                if (StringUtils.isNotBlank(peerJid)) {
                    if (StringUtils.isNotBlank(finalFullUrl)) {
                        img = BelieveManager.getSessionManager().getCacheImageIcon(peerJid, finalFullUrl);
                    } else {
                        img = BelieveManager.getSessionManager().getCacheImageIcon(peerJid);
                    }
                }
                if ((img == null) && StringUtils.isNotBlank(finalFullUrl)) {
                    img = new Image(finalFullUrl, 64, 64, true, true, false);
                }
                if ((img != null) && !img.isError()) {
                    Image resolvedImg = img;
                    Platform.runLater(() -> {
                        // A result that arrives after newer call info or call end has bumped the
                        // generation is logged and discarded.
                        if (generation != avatarLoadGeneration) {
                            logger.debug("[BelieveTrace][ActiveCallController][loadAvatar] skip stale avatar peerJid={}", peerJid);
                            return;
                        }
                        remoteAvatarImageView.setImage(resolvedImg);
                        remoteAvatarInitial.setVisible(false);
                    });
                }
            } catch (Exception e) {
                logger.warn("[BelieveTrace][ActiveCallController][loadAvatar] error url={}", finalFullUrl, e);
            }
        });
        // A daemon thread, so a pending download does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public void updateConferenceParticipants(SipCallInfo callInfo) {
        // Also replaces currentCallInfo, so onCallConnected and the slot count use whatever info
        // was passed here.
        currentCallInfo = callInfo;
        if (conferenceMembersSection == null || conferenceMembersFlow == null) {
            return;
        }
        // Chips are rebuilt from scratch on every update rather than diffed.
        conferenceMembersFlow.getChildren().clear();

        // memberCount includes the synthesized primary participant, so the label, column choice
        // and viewport all count the peer.
        List<SipCallInfo.ConferenceParticipant> participants = buildDisplayParticipants(callInfo);
        int memberCount = participants == null ? 0 : participants.size();
        boolean twoColumnMode = shouldUseTwoColumnMembers(memberCount);
        updateConferenceMembersLabel(memberCount);
        updateConferenceMembersFlow(twoColumnMode);
        if (participants != null) {
            for (SipCallInfo.ConferenceParticipant participant : participants) {
                if (participant == null || StringUtils.isBlank(participant.getUserJid())) {
                    continue;
                }
                HBox chip = createParticipantChip(participant, twoColumnMode);
                conferenceMembersFlow.getChildren().add(chip);
            }
        }

        // Multi-call mode means the call info carries a non-empty conference list. The single-peer
        // summary is then hidden in favor of the chips.
        boolean multiCallMode = callInfo != null
                                && callInfo.getConferenceParticipants() != null
                                && !callInfo.getConferenceParticipants().isEmpty();
        // The member section shows only in multi-call mode with at least one member to list.
        boolean hasMembers = multiCallMode && participants != null && !participants.isEmpty();
        if (remoteSummarySection != null) {
            remoteSummarySection.setVisible(!multiCallMode);
            remoteSummarySection.setManaged(!multiCallMode);
        }
        conferenceMembersSection.setVisible(hasMembers);
        conferenceMembersSection.setManaged(hasMembers);
        updateConferenceMembersViewport(memberCount, hasMembers, twoColumnMode);
        updateAddCallEntryState();
        sizeWindowToScene();
    }

    private void updateConferenceMembersLabel(int memberCount) {
        if (conferenceMembersLabel == null) {
            return;
        }
        String baseLabel = BelieveManager.getI18nUtil().get("sip.call.invitedMembers");
        // Formats as "<label> (members / limit)". Example: the peer plus two invitees with a limit
        // of 5 reads "(3 / 5)".
        conferenceMembersLabel.setText(String.format("%s (%d / %d)",
                StringUtils.defaultIfBlank(baseLabel, "Invited Members"),
                memberCount,
                SipConferenceParticipantLimit.resolveMaxInvitees()));
    }

    private boolean shouldUseTwoColumnMembers(int memberCount) {
        // Zero members always uses one column.
        if (memberCount <= 0) {
            return false;
        }
        // Uses the single-column height including gaps. Example: 4 members give 4*48 + 3*8 = 216 >
        // 204, so two columns are used.
        double singleColumnHeight = memberCount * MEMBER_ROW_HEIGHT
                                    + Math.max(0, memberCount - 1) * MEMBER_ROW_GAP;
        return singleColumnHeight > MEMBER_SCROLL_MAX_HEIGHT;
    }

    private void updateConferenceMembersFlow(boolean twoColumnMode) {
        if (conferenceMembersFlow == null) {
            return;
        }
        // Min, pref and max widths are all set to the same value, fixing the width to one or two
        // chip columns.
        double flowWidth = twoColumnMode ? TWO_COLUMN_FLOW_WIDTH : SINGLE_COLUMN_CHIP_WIDTH;
        conferenceMembersFlow.setPrefWrapLength(flowWidth);
        conferenceMembersFlow.setMinWidth(flowWidth);
        conferenceMembersFlow.setPrefWidth(flowWidth);
        conferenceMembersFlow.setMaxWidth(flowWidth);
        conferenceMembersFlow.setAlignment(Pos.CENTER);
    }

    private void updateConferenceMembersViewport(int memberCount,
                                                 boolean hasMembers,
                                                 boolean twoColumnMode) {
        if (conferenceMembersScrollPane == null) {
            return;
        }
        if (hasMembers && memberCount > 0) {
            // In two columns, rows are the ceiling of half the members. Example: 7 members give 4
            // rows and 4*48 + 3*8 = 216 px, so the pane is held at 204 px with a vertical bar as
            // needed. 3 members in one column give 160 px and no bar.
            int rowCount = twoColumnMode ? (int) Math.ceil(memberCount / 2.0) : memberCount;
            double contentHeight = rowCount * MEMBER_ROW_HEIGHT + Math.max(0, rowCount - 1) * MEMBER_ROW_GAP;
            // Height is clamped between one row (48 px) and the 204-px cap.
            double desiredHeight = Math.min(MEMBER_SCROLL_MAX_HEIGHT, Math.max(MEMBER_ROW_HEIGHT, contentHeight));
            boolean needsScroll = contentHeight > MEMBER_SCROLL_MAX_HEIGHT;
            double viewportWidth = twoColumnMode ? TWO_COLUMN_FLOW_WIDTH : SINGLE_COLUMN_CHIP_WIDTH;
            conferenceMembersScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            conferenceMembersScrollPane.setVbarPolicy(needsScroll
                                                      ? ScrollPane.ScrollBarPolicy.AS_NEEDED
                                                      : ScrollPane.ScrollBarPolicy.NEVER);
            conferenceMembersScrollPane.setMinHeight(MEMBER_ROW_HEIGHT);
            conferenceMembersScrollPane.setPrefHeight(desiredHeight);
            conferenceMembersScrollPane.setMaxHeight(MEMBER_SCROLL_MAX_HEIGHT);
            conferenceMembersScrollPane.setMinWidth(viewportWidth);
            conferenceMembersScrollPane.setPrefWidth(viewportWidth);
            conferenceMembersScrollPane.setMaxWidth(viewportWidth);
            // The list scrolls back to the top after each rebuild.
            conferenceMembersScrollPane.setVvalue(0.0);
            return;
        }

        // With no members the pane collapses to zero height.
        conferenceMembersScrollPane.setPrefHeight(0);
        conferenceMembersScrollPane.setMaxHeight(0);
    }

    private int remainingConferenceInviteSlots() {
        // The limit minus the displayed members, including the peer, clamped at 0. Example: limit
        // 5 with the peer and two invitees gives 2.
        int maxInvitees = SipConferenceParticipantLimit.resolveMaxInvitees();
        return Math.max(0, maxInvitees - buildDisplayParticipants(currentCallInfo).size());
    }

    private Set<String> buildCurrentConferenceInviteeJids() {
        // A LinkedHashSet drops exact duplicates, case-sensitively, and keeps insertion order. The
        // peer's JID and SIP number come first, then each participant's JID and SIP number.
        LinkedHashSet<String> excluded = new LinkedHashSet<>();
        if (currentCallInfo != null) {
            addExcludedInviteeIdentity(excluded, currentCallInfo.isOwner()
                                                 ? currentCallInfo.getReceiverJid()
                                                 : currentCallInfo.getCallerJid());
            addExcludedInviteeIdentity(excluded, currentCallInfo.isOwner()
                                                 ? currentCallInfo.getReceiverSipNum()
                                                 : currentCallInfo.getCallerSipNum());
        }
        for (SipCallInfo.ConferenceParticipant participant : buildDisplayParticipants(currentCallInfo)) {
            if (participant == null) {
                continue;
            }
            addExcludedInviteeIdentity(excluded, participant.getUserJid());
            addExcludedInviteeIdentity(excluded, participant.getSipNum());
        }
        return excluded;
    }

    private void addExcludedInviteeIdentity(Set<String> excluded, String identity) {
        if (excluded == null) {
            return;
        }
        // Normalized the same way as JIDs. Blank results are skipped so the set never holds "".
        String normalized = normalizeBareJid(identity);
        if (StringUtils.isNotBlank(normalized)) {
            excluded.add(normalized);
        }
    }

    private List<SipCallInfo.ConferenceParticipant> buildDisplayParticipants(SipCallInfo callInfo) {
        // Always returns a new, non-null list.
        List<SipCallInfo.ConferenceParticipant> displayParticipants = new ArrayList<>();
        if (callInfo == null) {
            return displayParticipants;
        }

        // The primary participant is listed first when it has an identity.
        SipCallInfo.ConferenceParticipant primaryParticipant = buildPrimaryParticipant(callInfo);
        if (primaryParticipant != null && StringUtils.isNotBlank(primaryParticipant.getUserJid())) {
            displayParticipants.add(primaryParticipant);
        }

        if (callInfo.getConferenceParticipants() == null) {
            return displayParticipants;
        }

        for (SipCallInfo.ConferenceParticipant participant : callInfo.getConferenceParticipants()) {
            if (participant == null || StringUtils.isBlank(participant.getUserJid())) {
                continue;
            }
            // A participant whose bare JID matches an earlier one, ignoring case, is skipped. This
            // also stops the peer from appearing twice when the conference list includes it.
            boolean duplicate = displayParticipants.stream().anyMatch(existing ->
                    StringUtils.equalsIgnoreCase(normalizeBareJid(existing.getUserJid()),
                            normalizeBareJid(participant.getUserJid())));
            if (!duplicate) {
                displayParticipants.add(participant);
            }
        }
        return displayParticipants;
    }

    private SipCallInfo.ConferenceParticipant buildPrimaryParticipant(SipCallInfo callInfo) {
        // Without a JID or usable SIP number the peer gets no chip.
        String participantJid = resolvePrimaryParticipantIdentity(callInfo);
        if (StringUtils.isBlank(participantJid)) {
            return null;
        }

        SipCallInfo.ConferenceParticipant participant = new SipCallInfo.ConferenceParticipant();
        participant.setUserJid(participantJid);
        // The peer's SIP number, falling back to the other side's when blank.
        participant.setSipNum(StringUtils.defaultIfBlank(
                callInfo.isOwner() ? callInfo.getReceiverSipNum() : callInfo.getCallerSipNum(),
                callInfo.isOwner() ? callInfo.getCallerSipNum() : callInfo.getReceiverSipNum()));
        participant.setDynamic(callInfo.isDynamic());
        // A null call id becomes "".
        participant.setDynamicCallId(StringUtils.defaultString(callInfo.getCallId()));
        participant.setMemberState(resolvePrimaryParticipantState(callInfo));
        return participant;
    }

    private SipCallInfo.MemberState resolvePrimaryParticipantState(SipCallInfo callInfo) {
        // An explicit primary member state wins. Otherwise the state follows isConnected.
        if (callInfo != null && callInfo.getPrimaryMemberState() != null) {
            return callInfo.getPrimaryMemberState();
        }
        return isConnected
               ? SipCallInfo.MemberState.CONNECTED
               : SipCallInfo.MemberState.PENDING;
    }

    private String resolvePrimaryParticipantIdentity(SipCallInfo callInfo) {
        if (callInfo == null) {
            return "";
        }
        // Unlike resolveRemotePeerJid, there is no fallback to the other side's JID and no self
        // check here.
        String peerJid = normalizeBareJid(callInfo.isOwner() ? callInfo.getReceiverJid() : callInfo.getCallerJid());
        if (StringUtils.isNotBlank(peerJid)) {
            return peerJid;
        }

        String peerSip = normalizeParticipantSipIdentity(callInfo.isOwner()
                                                         ? callInfo.getReceiverSipNum()
                                                         : callInfo.getCallerSipNum());
        // Example: receiver SIP "\"Desk\" <sip:2001@pbx;transport=udp>" normalizes to "2001",
        // giving the identity "sip:2001".
        if (StringUtils.isNotBlank(peerSip)) {
            return SIP_IDENTITY_PREFIX + peerSip;
        }
        return "";
    }

    private String normalizeParticipantSipIdentity(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        if (StringUtils.isBlank(normalized)) {
            return "";
        }
        String lower = normalized.toLowerCase();
        // The prefix is found case-insensitively and everything after it is kept. The value is
        // then cut at the first ';' and then at the first '@'.
        int sipIndex = lower.indexOf(SIP_IDENTITY_PREFIX);
        if (sipIndex >= 0) {
            normalized = normalized.substring(sipIndex + SIP_IDENTITY_PREFIX.length());
        }
        int parameterIndex = normalized.indexOf(';');
        if (parameterIndex >= 0) {
            normalized = normalized.substring(0, parameterIndex);
        }
        int atIndex = normalized.indexOf('@');
        if (atIndex >= 0) {
            normalized = normalized.substring(0, atIndex);
        }
        // Quotes are stripped. The literal "unknown", in any case, counts as no number.
        normalized = StringUtils.trimToEmpty(normalized.replace("\"", "").replace("'", ""));
        return "unknown".equalsIgnoreCase(normalized) ? "" : normalized;
    }

    private HBox createParticipantChip(SipCallInfo.ConferenceParticipant participant, boolean twoColumnMode) {
        String participantJid = normalizeBareJid(participant.getUserJid());
        // The display name prefers the contact name from ContactsUtils, then the participant's own
        // resolved name, then the readable identity.
        String displayIdentity = displayParticipantIdentity(participantJid);
        String displayName = ContactsUtils.resolvePreferredDisplayName(
                participantJid,
                StringUtils.defaultIfBlank(resolveParticipantDisplayName(participant), displayIdentity));
        Circle avatarBg = new Circle(14);
        avatarBg.getStyleClass().add("active-member-avatar-bg");

        Label avatarInitial = new Label(extractInitial(displayName));
        avatarInitial.getStyleClass().add("active-member-initial");

        ImageView avatarView = new ImageView();
        avatarView.setFitWidth(28);
        avatarView.setFitHeight(28);
        avatarView.setPreserveRatio(true);
        Circle avatarClip = new Circle(14, 14, 14);
        avatarView.setClip(avatarClip);

        // The initial sits under the image view, so it stays visible until loadSmallAvatar sets an
        // image and hides it.
        StackPane avatarPane = new StackPane(avatarBg, avatarInitial, avatarView);
        // A remove button is added for every removable participant, the primary peer included.
        if (canRemoveConferenceParticipant(participant)) {
            Button removeButton = new Button("x");
            removeButton.setFocusTraversable(false);
            removeButton.getStyleClass().add("active-member-remove-btn");
            // The click passes the normalized JID, or "sip:" identity, to the manager.
            removeButton.setOnAction(event -> sipManager.removeConferenceMember(participantJid));
            StackPane.setAlignment(removeButton, Pos.TOP_RIGHT);
            avatarPane.getChildren().add(removeButton);
        }

        Label nameLabel = new Label(displayName);
        nameLabel.getStyleClass().add("active-member-name");
        double chipWidth = twoColumnMode ? TWO_COLUMN_CHIP_WIDTH : SINGLE_COLUMN_CHIP_WIDTH;
        // 108 and 228 px leave 60 px of each chip for the 28-px avatar and padding, and longer
        // names are ellipsized.
        double textWidth = twoColumnMode ? 108 : 228;
        nameLabel.setMaxWidth(textWidth);
        nameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

        // Any state other than CONNECTED, including null, shows the connecting text and the
        // "pending" style.
        Label stateLabel = new Label(
                participant.getMemberState() == SipCallInfo.MemberState.CONNECTED
                ? BelieveManager.getI18nUtil().get("sip.call.member.connected")
                : BelieveManager.getI18nUtil().get("sip.call.member.connecting"));
        stateLabel.getStyleClass().add("active-member-state");
        stateLabel.getStyleClass().add(participant.getMemberState() == SipCallInfo.MemberState.CONNECTED
                                       ? "connected" : "pending");
        stateLabel.setMaxWidth(textWidth);
        stateLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

        VBox textBox = new VBox(nameLabel, stateLabel);
        textBox.setSpacing(1);

        HBox chip = new HBox(avatarPane, textBox);
        chip.getStyleClass().add("active-member-chip");
        chip.getStyleClass().add(participant.getMemberState() == SipCallInfo.MemberState.CONNECTED
                                 ? "connected" : "pending");
        chip.setPrefWidth(chipWidth);
        chip.setMinWidth(chipWidth);
        chip.setMaxWidth(chipWidth);
        // The avatar is fetched asynchronously into this chip's own view.
        loadSmallAvatar(participantJid, avatarView, avatarInitial);
        return chip;
    }

    private String displayParticipantIdentity(String participantIdentity) {
        String normalized = normalizeBareJid(participantIdentity);
        // Only "sip:" and "sips:" identities are reduced to their number. JIDs pass through as
        // bare JIDs. Example: "sip:2001" gives "2001".
        if (!StringUtils.startsWithIgnoreCase(normalized, SIP_IDENTITY_PREFIX)
                && !StringUtils.startsWithIgnoreCase(normalized, "sips:")) {
            return normalized;
        }
        return StringUtils.defaultIfBlank(normalizeParticipantSipIdentity(normalized), normalized);
    }

    private String resolveParticipantDisplayName(SipCallInfo.ConferenceParticipant participant) {
        if (participant == null || currentCallInfo == null) {
            return "";
        }
        String participantJid = normalizeBareJid(participant.getUserJid());
        String primaryJid = normalizeBareJid(currentCallInfo.isOwner()
                                             ? currentCallInfo.getReceiverJid()
                                             : currentCallInfo.getCallerJid());
        // The primary participant is recognized by the peer JID or by the synthetic "sip:"
        // identity. It uses the call's remote name before its identity.
        if (StringUtils.equalsIgnoreCase(participantJid, primaryJid)
                || StringUtils.equalsIgnoreCase(participantJid, resolvePrimaryParticipantIdentity(currentCallInfo))) {
            return StringUtils.defaultIfBlank(currentCallInfo.getRemoteName(), displayParticipantIdentity(participantJid));
        }
        return displayParticipantIdentity(participantJid);
    }

    private boolean canRemoveConferenceParticipant(SipCallInfo.ConferenceParticipant participant) {
        // Only the owner of a connected call with a manager can remove members, and only members
        // with a non-blank identity.
        return participant != null
               && sipManager != null
               && currentCallInfo != null
               && currentCallInfo.isOwner()
               && isConnected
               && StringUtils.isNotBlank(normalizeBareJid(participant.getUserJid()));
    }

    private String extractInitial(String displayName) {
        String normalized = StringUtils.trimToEmpty(displayName);
        if (normalized.isEmpty()) {
            return "?";
        }
        // The first character is uppercased, and blank names show "?".
        return String.valueOf(normalized.charAt(0)).toUpperCase();
    }

    private void loadSmallAvatar(String participantJid, ImageView targetView, Label fallbackLabel) {
        Thread t = new Thread(() -> {
            try {
                // Looks up the cache by identity only. Unlike loadAvatar, there is no generation
                // check and no direct URL load.
                Image img = BelieveManager.getSessionManager().getCacheImageIcon(participantJid);
                if (img != null && !img.isError()) {
                    Platform.runLater(() -> {
                        targetView.setImage(img);
                        fallbackLabel.setVisible(false);
                    });
                }
            } catch (Exception e) {
                logger.debug("[BelieveTrace][ActiveCallController][loadSmallAvatar] error jid={}", participantJid, e);
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
