/*
 * Drives the SIP phone settings panel: initialize builds the switches and static rows, fills
 * read-only SIP registration fields from session info or the stored vCard, renders the user's own
 * number row, then applies theme and localized text. A 500 ms Timeline calls refreshStatus while
 * the panel is attached or activated; it re-reads the SipManager call state, updates status labels
 * and section visibility, and finishes any pending feature toggle. Flipping the beta switch goes
 * through startSipFeatureToggle, which persists the choice, starts or shuts down SIP, broadcasts
 * on SipFeatureEventBus and disables the switch until the state settles. Theme, SIP feature and
 * language listeners are added on attach or activation and removed on detach or deactivation, with
 * a flag keeping each registration single.
 */
package com.zentaria.f914.settings.sipphonesettings;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.settings.SettingsPanelLifecycle;
import com.zentaria.f914.sip.SipCallState;
import com.zentaria.f914.sip.SipFeatureToggle;
import com.zentaria.f914.sip.SipManager;
import com.zentaria.f914.util.BelieveAppUrlSupport;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.SipFeatureEventBus;
import com.zentaria.f914.util.SlideSwitch;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.UIManager;
import com.google.gson.JsonObject;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SIP / Phone 設定頁控制器（SIP 撥號功能）
 */
public class SipPhoneSettingsPanelController implements Initializable, SettingsPanelLifecycle {

	private static final Logger logger = LoggerFactory.getLogger(SipPhoneSettingsPanelController.class);
	/**
	 * Tick period of the status Timeline; together with SIP_FEATURE_TOGGLE_TIMEOUT_POLLS it bounds
	 * a pending toggle to 20 × 500 ms = 10 seconds.
	 */
	private static final Duration STATUS_REFRESH_INTERVAL = Duration.millis(500);
	/**
	 * Number of refresh ticks a pending toggle may wait for a settled call state before the beta
	 * switch is re-enabled anyway.
	 */
	private static final int SIP_FEATURE_TOGGLE_TIMEOUT_POLLS = 20;
	/**
	 * BelieveConfig key for whether the SIP info section is expanded; only a stored Boolean TRUE
	 * counts as expanded, so a missing value means collapsed.
	 */
	private static final String SIP_TEST_SETTINGS_EXPANDED_KEY = "sipTestSettingsExpanded";

	@FXML private BorderPane rootPane;
	@FXML private Label titleLabel;
	@FXML private ScrollPane scrollPane;

	@FXML private RoundedRow betaToggleRow;
	@FXML private VBox settingsContentBox;

	//我的號碼row
	@FXML private RoundedRow rowMySipnumber;
	@FXML private RoundedRow rowCopyShare;

	//播號權限row
	@FXML private RoundedRow rowSipDialPermissione;
	@FXML private ImageView infoIcon;
	/**
	 * Built in code rather than injected, and reused as one node across profile rebuilds, so
	 * applyTheme can swap its image wherever it currently sits.
	 */
	private ImageView copyIcon;
	@FXML private Text SipDialPermTip;
	@FXML private Hyperlink SipDialPermlinkLabel;

	@FXML private RoundedRow featureToggleRow;
	@FXML private VBox sipContentBox;
	@FXML private Label statusSectionTitleLabel;
	@FXML private Label registrationStatusTitleLabel;
	@FXML private Label callStatusTitleLabel;
	@FXML private Label sipRegisterSectionTitleLabel;
	@FXML private Label serverFieldTitleLabel;
	@FXML private Label privateIpFieldTitleLabel;
	@FXML private Label portFieldTitleLabel;
	@FXML private Label accountFieldTitleLabel;
	@FXML private Label numberFieldTitleLabel;
	@FXML private Label passwordFieldTitleLabel;
	@FXML private Label phonePasswordFieldTitleLabel;
	@FXML private Label phoneLevelFieldTitleLabel;
	@FXML private Label phoneAreaFieldTitleLabel;
	@FXML private Label sipAreaCodeFieldTitleLabel;
	@FXML private Label sipTestHintLabel;
	@FXML private Label registrationStatusLabel;
	@FXML private Label registrationDetailLabel;
	@FXML private Label callStatusLabel;
	@FXML private Label callDetailLabel;
	@FXML private Label supportHintLabel;
	@FXML private TextField serverField;
	@FXML private TextField privateIpField;
	@FXML private TextField portField;
	@FXML private TextField accountField;
	@FXML private TextField numberField;
	@FXML private TextField passwordField;
	@FXML private TextField phonePasswordField;
	@FXML private TextField phoneLevelField;
	@FXML private TextField phoneAreaField;
	@FXML private TextField sipAreaCodeField;

	//語音通話自助教學
	@FXML private RoundedRow rowSipSelfTeaching;

	//前景服務守護模式
	@FXML private RoundedRow rowForegroundServiceMode;

	@FXML private RoundedRow rowPushChannel;

	private final SipManager sipManager = SipManager.getInstance();

	private Timeline statusTimeline;
	private SlideSwitch betaSwitch;
	private SlideSwitch sipFeatureSwitch;
	private SlideSwitch rowForegroundServiceModeswitch;

	/**
	 * While true, the beta switch listener ignores changes, so programmatic setSelected calls do
	 * not start a toggle.
	 */
	private boolean syncBetaState;
	/**
	 * Same suppression as syncBetaState, but for the listener of the test-info switch.
	 */
	private boolean syncToggleState;
	private boolean isInitializing;
	/**
	 * True from the start of a feature toggle until finishSipFeatureToggleIfReady clears it;
	 * meanwhile user flips of the beta switch are reverted.
	 */
	private boolean sipFeatureToggleInProgress;
	private int sipFeatureTogglePollCount;
	/**
	 * Target state of the toggle being waited on; null means no toggle is pending and
	 * finishSipFeatureToggleIfReady does nothing.
	 */
	private Boolean pendingSipFeatureEnabled;

	/**
	 * Optional hook run only after the guide link was opened without an exception.
	 */
	private Runnable onLinkClickCallback;

	/**
	 * Listeners are kept in fields so the very same instances can later be passed to
	 * removeListener.
	 */
	private final ThemeEventBus.ThemeListener themeListener = this::applyTheme;
	/**
	 * Bus events are posted to the FX thread and applied with notifyOthers false, so receiving a
	 * change never starts or stops SIP again or re-broadcasts it.
	 */
	private final SipFeatureEventBus.SipFeatureListener sipFeatureListener =
	        enabled -> Platform.runLater(() -> applySipFeatureState(enabled, false));

	private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;

	/**
	 * Guards registerEventBusListeners and unregisterEventBusListeners so repeated attach,
	 * activate, detach or deactivate calls add or remove each listener once.
	 */
	private boolean eventBusRegistered;

	public void initialize(URL location, ResourceBundle resources) {
		// Must exist before setPersonalSIPProfile and applyTheme below, which both use it.
		copyIcon = new ImageView();
		configureStaticRows();
		// Runs before setupBetaToggle so the switch's initial position already reflects any
		// enabling done here.
		applyDefaultSipFeatureState();
		setupBetaToggle();
		setupFeatureToggle();
		prefillSipFields();
		configureReadonlySipFields();
		installLifecycleHooks();
		//設定用戶訊息
		setPersonalSIPProfile();

		// A null or blank style mode falls back to the light theme.
		String currentTheme = BelieveManager.getSessionManager().getStyleMode();

		if (currentTheme == null || currentTheme.isBlank()) {
			currentTheme = "light";
		}
		applyTheme(currentTheme);

		// Syncs the beta switch without broadcasting; its refreshStatus call also sets the real
		// visibility of the content boxes.
		applySipFeatureState(BelieveManager.isSipFeatureEnabled(), false);
		// The final refreshStatus call below covers the refresh this call skips.
		applyTestSettingsExpandedState(isSipTestSettingsExpanded(), false);
		refreshStatus();
		//update i18n
		updateLocaleAndFont();
	}

	/**
	 * Gives each fixed row its rounded style and hides the self-teaching, foreground-service and
	 * push-channel rows with managed false so they take no layout space.
	 */
	private void configureStaticRows() {
		rowMySipnumber.setRowStyle("rounded-top");
		rowCopyShare.setRowStyle("rounded-bottom");
		rowSipDialPermissione.setRowStyle("rounded");
		rowSipSelfTeaching.setRowStyle("rounded");
		rowForegroundServiceMode.setRowStyle("rounded");
		rowPushChannel.setRowStyle("rounded");

		rowForegroundServiceModeswitch = new SlideSwitch();
		// The foreground-service switch only logs its new state; changes are skipped while
		// isInitializing is set.
		rowForegroundServiceModeswitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
			if (isInitializing) return;

			logger.info("rowForegroundServiceModeswitch state={}", newVal);
		});
		rowForegroundServiceMode.setRightNode(rowForegroundServiceModeswitch);

		rowSipSelfTeaching.setVisible(false);
		rowSipSelfTeaching.setManaged(false);

		rowForegroundServiceMode.setVisible(false);
		rowForegroundServiceMode.setManaged(false);

		rowPushChannel.setVisible(false);
		rowPushChannel.setManaged(false);

		SipDialPermlinkLabel.setOnAction(event -> openSipGuide());
	}

	/**
	 * Delegates to BelieveManager, which decides eligibility; the "sip-settings" tag and the flag
	 * are passed as they stand.
	 */
	private void applyDefaultSipFeatureState() {
		BelieveManager.enableSipFeatureForCurrentUserIfEligible("sip-settings", true);
	}

	/**
	 * Creates the beta switch that turns the SIP feature on or off, seeded from
	 * BelieveManager.isSipFeatureEnabled().
	 */
	private void setupBetaToggle() {
		betaSwitch = new SlideSwitch();
		syncBetaState = true;
		betaSwitch.setSelected(BelieveManager.isSipFeatureEnabled());
		syncBetaState = false;
		betaSwitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
			if (syncBetaState) {
				return;
			}
			// A flip during a pending toggle is undone: the switch is set back to oldVal under
			// syncBetaState so the revert does not re-enter this listener, e.g. flipping to on
			// while an off toggle is pending snaps back to off.
			if (sipFeatureToggleInProgress) {
				syncBetaState = true;
				betaSwitch.setSelected(Boolean.TRUE.equals(oldVal));
				syncBetaState = false;
				return;
			}
			startSipFeatureToggle(Boolean.TRUE.equals(newVal));
		});

		betaToggleRow.setRightNode(betaSwitch);
		betaToggleRow.setRowStyle("rounded");
	}

	/**
	 * Creates the switch that expands or collapses the SIP info section; its state is persisted in
	 * BelieveConfig, not in the SIP feature setting.
	 */
	private void setupFeatureToggle() {
		sipFeatureSwitch = new SlideSwitch();
		syncToggleState = true;
		sipFeatureSwitch.setSelected(isSipTestSettingsExpanded());
		syncToggleState = false;
		// A user flip persists the new value first, then updates the section without an extra
		// refresh; the next Timeline tick refreshes the labels.
		sipFeatureSwitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
			if (syncToggleState) return;
			boolean enabled = Boolean.TRUE.equals(newVal);
			setSipTestSettingsExpanded(enabled);
			applyTestSettingsExpandedState(enabled, false);
		});

		featureToggleRow.setRightNode(sipFeatureSwitch);
		featureToggleRow.setRowStyle("rounded");
	}

	/**
	 * Mirrors a feature state into the UI and, when notifyOthers is true, starts or shuts down SIP
	 * and fires the bus event; bus-driven and fallback calls pass false to avoid a loop.
	 */
	private void applySipFeatureState(boolean enabled, boolean notifyOthers) {
		syncBetaState = true;
		if (betaSwitch != null) {
			betaSwitch.setSelected(enabled);
		}
		syncBetaState = false;
		// Shown unconditionally here, but the refreshStatus call at the end resets its visibility
		// from BelieveManager.isSipFeatureEnabled().
		if (settingsContentBox != null) {
			settingsContentBox.setVisible(true);
			settingsContentBox.setManaged(true);
		}

		if (notifyOthers) {
			if (enabled) {
				BelieveManager.initSipForCurrentUser();
			} else {
				BelieveManager.shutdownSip();
			}
			SipFeatureEventBus.fireSipFeatureChanged(enabled);
		}

		refreshStatus();
	}

	/**
	 * Three outcomes: an unsupported runtime forces the feature off, persists it off and toasts
	 * the reason without broadcasting; missing fixed registration info clears the configured
	 * value, broadcasts off and opens the application guide dialog; otherwise the choice is
	 * persisted and a pending toggle begins.
	 */
	private void startSipFeatureToggle(boolean enabled) {
		if (enabled && !sipManager.isPlatformRuntimeSupported()) {
			SipFeatureToggle.setEnabled(false);
			pendingSipFeatureEnabled = null;
			sipFeatureTogglePollCount = 0;
			sipFeatureToggleInProgress = false;
			applySipFeatureState(false, false);
			showUnsupportedRuntimeMessage();
			return;
		}
		if (enabled && !BelieveManager.hasCurrentUserFixedSipRegistrationInfo()) {
			SipFeatureToggle.clearConfiguredEnabled();
			pendingSipFeatureEnabled = null;
			sipFeatureTogglePollCount = 0;
			sipFeatureToggleInProgress = false;
			applySipFeatureState(false, true);
			sipManager.showSipApplicationGuideDialog();
			return;
		}

		SipFeatureToggle.setEnabled(enabled);
		pendingSipFeatureEnabled = enabled;
		sipFeatureTogglePollCount = 0;
		sipFeatureToggleInProgress = true;
		// The switch is disabled before applySipFeatureState, whose refreshStatus may settle at
		// once: turning off while the state is IDLE counts poll 1 as settled and re-enables the
		// switch within this same call.
		if (betaSwitch != null) {
			betaSwitch.setDisable(true);
		}
		applySipFeatureState(enabled, true);
	}

	/**
	 * Called on every refreshStatus. Each call counts one poll and clears the pending toggle once
	 * the state settles or the count reaches 20; e.g. enabling while the state stays REGISTERING
	 * returns on polls 1 to 19 and gives up on poll 20, about 10 seconds later.
	 */
	private void finishSipFeatureToggleIfReady() {
		if (pendingSipFeatureEnabled == null) {
			return;
		}
		sipFeatureTogglePollCount++;
		if (!isSipFeatureToggleSettled(pendingSipFeatureEnabled) && sipFeatureTogglePollCount < SIP_FEATURE_TOGGLE_TIMEOUT_POLLS) {
			return;
		}
		pendingSipFeatureEnabled = null;
		sipFeatureTogglePollCount = 0;
		sipFeatureToggleInProgress = false;
		if (betaSwitch != null) {
			betaSwitch.setDisable(false);
		}
	}

	/**
	 * An unsupported runtime counts as settled at once. Enabling is settled as soon as the state
	 * is anything but REGISTERING; disabling needs IDLE or ENDED.
	 */
	private boolean isSipFeatureToggleSettled(boolean enabled) {
		if (!sipManager.isRuntimeSupported()) {
			return true;
		}
		SipCallState state = sipManager.getCallState();
		if (enabled) {
			return state != SipCallState.REGISTERING;
		}
		return state == SipCallState.IDLE || state == SipCallState.ENDED;
	}

	/**
	 * Sets the test-info switch under syncToggleState and shows or hides only sipContentBox;
	 * refreshStatus later also requires the feature to be enabled.
	 */
	private void applyTestSettingsExpandedState(boolean enabled, boolean refresh) {
		syncToggleState = true;
		if (sipFeatureSwitch != null) {
			sipFeatureSwitch.setSelected(enabled);
		}
		syncToggleState = false;

		if (sipContentBox != null) {
			sipContentBox.setVisible(enabled);
			sipContentBox.setManaged(enabled);
		}

		if (refresh) {
			refreshStatus();
		}
	}

	/**
	 * Rebuilds the own-number and dial-permission rows from the current user's contact item; also
	 * called on every language change so their texts follow the locale.
	 */
	public void setPersonalSIPProfile() {
		ContactItem item = ContactsUtils.getMyContactItem();
		applyPersonalSIPProfile(item);
	}

	/**
	 * SIP data is looked up in order: session info, the stored vCard converted to JSON, then an
	 * empty JsonObject so the JsonUtils reads below always receive an object. A DAO failure is
	 * logged and falls through to the next step.
	 */
	private void applyPersonalSIPProfile(ContactItem item) {
		if (item == null) {
			logger.warn("[profile_self] apply skipped because contact item is null");
			return;
		}
		String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
		JsonObject info = BelieveManager.getSessionManager().getBelieveInfo(selfJid);
		if (info == null) {
			try {
				VCardInfo cached = VCardInfoDAO.findByJid(selfJid);
				if (cached != null) {
					info = VCardInfoDAO.toJsonObject(cached);
				}
			} catch (Exception e) {
				logger.warn("load self vcard for binding sync failed jid={}", selfJid, e);
			}
		}
		if (info == null) {
			info = new JsonObject();
		}

		 // 依據 SIP 號碼切換顯示
		if (item.getSip_num().isEmpty()) {
			//無號碼（申請狀態)
			rowMySipnumber.setLeftText(i18nOrDefault("sip.my.voice.number", "我的語音號碼"));
			// With no number yet, the right side shows a localized placeholder marked with the
			// random-text style class, and the second row holds guide text plus a link to
			// openSipGuide.
			rowMySipnumber.setRightText(i18nOrDefault("sip.random.phonenum", "隨機號碼"));
			if (rowMySipnumber.getRightLabel() != null) {
				rowMySipnumber.getRightLabel().getStyleClass().add("random-text");
			}

			// 顯示申請指南
			rowCopyShare.setVisible(true);
			rowCopyShare.setManaged(true);

			Text normalText = new Text(i18nOrDefault("sip.randomnumber.application.guide", "請依申請指南完成語音號碼申請") + " ");
			Hyperlink link = new Hyperlink(i18nOrDefault("sip.application.guide", "申請指南"));
			link.setOnAction(event -> openSipGuide());

			TextFlow flow = new TextFlow(normalText, link);
			flow.getStyleClass().add("description-label");

			rowCopyShare.setFullWidthNode(flow);
		} else {
			// With a number, the row becomes a single rounded row showing area tag, number and a
			// copy box, and rowCopyShare is hidden.
			rowMySipnumber.setLeftText(i18nOrDefault("sip.my.voice.number", "我的語音號碼"));
			rowCopyShare.setVisible(false);
			rowCopyShare.setManaged(false);
			rowMySipnumber.setRowStyle("rounded");

			// 帳號＋號碼 + 複製
			//國碼
			String sipArea = JsonUtils.getString(info, "SIP_AREA");
			Label areaLabel = new Label(sipArea);
			areaLabel.getStyleClass().add("sip-area-tag");
			//號碼
			Label numberLabel = new Label(item.getSip_num());
			numberLabel.getStyleClass().add("sip-number-label");
			// 複製區塊
			copyIcon.setFitWidth(16);
			copyIcon.setFitHeight(16);
			Label copyText = new Label(BelieveManager.getI18nUtil().get("copy"));
			copyText.getStyleClass().add("copy-text");
			HBox copyBox = new HBox(4, copyIcon, copyText);
			copyBox.getStyleClass().add("copy-box");

			HBox rightBox = new HBox(10, areaLabel, numberLabel, copyBox);
			rightBox.setAlignment(Pos.CENTER_RIGHT);

			// Puts the number on the system clipboard and shows a modal confirmation; shared by
			// the inline copy box and the copy button.
			Runnable copyAction = () -> {
				javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
				content.putString(item.getSip_num());
				javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
				showAlert(i18nOrDefault("Success", "成功"), i18nOrDefault("copied", "已複製") + ": " + item.getSip_num());
			};

			copyBox.setOnMouseClicked(event -> copyAction.run());
			copyBox.setCursor(Cursor.HAND);

			rowMySipnumber.setRightNode(rightBox);

			// Opens a mailto link whose body is the UTF-8 URL-encoded share text; any exception
			// falls back to copying that text and showing the same confirmation.
			Runnable shareAction = () -> {
				String shareText = i18nOrDefault("sip.my.voice.number", "我的語音號碼") + ": " + item.getSip_num();
				try {
					String mailto = "mailto:?body=" + URLEncoder.encode(shareText, StandardCharsets.UTF_8);
					BrowserUtils.openLink(mailto);
				} catch (Exception ex) {
					javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
					content.putString(shareText);
					javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
					showAlert(i18nOrDefault("Success", "成功"), i18nOrDefault("copied", "已複製") + ": " + shareText);
				}
			};

			HBox actionRow = new HBox();
			actionRow.getStyleClass().add("sip-action-row");

			Label copyActionText = new Label(i18nOrDefault("sip.copy.my.number", "複製號碼"));
			copyActionText.getStyleClass().add("sip-action-text");
			StackPane copyActionBox = new StackPane(copyActionText);
			copyActionBox.getStyleClass().add("sip-action-button");
			HBox.setHgrow(copyActionBox, Priority.ALWAYS);
			copyActionBox.setOnMouseClicked(event -> copyAction.run());
			copyActionBox.setCursor(Cursor.HAND);

			Label shareActionText = new Label(i18nOrDefault("sip.share.toout", "分享給外部"));
			shareActionText.getStyleClass().add("sip-action-text");
			StackPane shareActionBox = new StackPane(shareActionText);
			shareActionBox.getStyleClass().add("sip-action-button");
			HBox.setHgrow(shareActionBox, Priority.ALWAYS);
			shareActionBox.setOnMouseClicked(event -> shareAction.run());
			shareActionBox.setCursor(Cursor.HAND);

			Region divider = new Region();
			divider.getStyleClass().add("sip-action-divider");

			actionRow.getChildren().setAll(copyActionBox, divider, shareActionBox);
			rowCopyShare.setFullWidthNode(actionRow);
		}
		 // 依據語音通話權限切換顯示
		String phoneLevelKey;
		// Levels 6 and 7 get their own i18n key; every other value uses the level 0 key. The level
		// text defaults to empty when its key has no translation.
		int phoneLevel = JsonUtils.getInt(info, "PHONE_LEVEL");
		switch (phoneLevel) {
			case 6:
				phoneLevelKey = "sip.phone.level.6";
				break;
			case 7:
				phoneLevelKey = "sip.phone.level.7";
				break;
			default:
				phoneLevelKey = "sip.phone.level.0";
		}

		rowSipDialPermissione.setLeftTextWithDescription(
				i18nOrDefault("sip.dial.permission", "撥號權限"), 
				i18nOrDefault("sip.can.dail", "可撥打") + " " + i18nOrDefault(phoneLevelKey, ""));
	}

	/**
	 * Fills the read-only fields, preferring the first non-blank value among several key spellings
	 * in the SIP JSON and then the vCard getter. It runs on every refresh tick, so the fields
	 * follow session updates.
	 */
	private void prefillSipFields() {
		try {
			// A blank self JID leaves every field as it was.
			String selfJid = currentSelfBareJid();
			if (selfJid == null || selfJid.isBlank()) {
				return;
			}
			VCardInfo vCardInfo = loadSelfVCardInfo(selfJid);
			JsonObject sipInfo = loadSelfSipInfo(selfJid, vCardInfo);
			if (vCardInfo == null && sipInfo == null) {
				return;
			}

			serverField.setText(displayOrEmpty(firstNonBlank(
					jsonString(sipInfo, "SIP_IP", "sip_ip", "sipDomain", "sip_domain"),
					vCardInfo == null ? "" : vCardInfo.getSipDomain()
			)));
			// The private IP comes only from the JSON keys; there is no vCard fallback for it.
			privateIpField.setText(displayOrEmpty(jsonString(sipInfo, "SIP_PRIVATE_IP", "sip_private_ip", "SIP_PRIVATEIP", "sipPrivateIp", "private_ip", "privateIp")));
			portField.setText(displayOrEmpty(firstNonBlank(
					jsonString(sipInfo, "SIP_PORT", "sip_port", "sipPort"),
					vCardInfo == null ? "" : vCardInfo.getSipPort()
			)));
			accountField.setText(displayOrEmpty(firstNonBlank(
					jsonString(sipInfo, "SIP_ACCOUNT", "sip_account", "sipAccount"),
					vCardInfo == null ? "" : vCardInfo.getSipAccount()
			)));
			numberField.setText(displayOrEmpty(firstNonBlank(
					jsonString(sipInfo, "SIP_NUM", "sip_num", "sipNum"),
					vCardInfo == null ? "" : vCardInfo.getSipNum()
			)));
			// Passwords are never shown: a non-blank value becomes a fixed mask and a blank one
			// stays empty so the prompt text appears.
			passwordField.setText(maskPassword(firstNonBlank(
					jsonString(sipInfo, "SIP_PWD", "sip_pwd", "sipPwd"),
					vCardInfo == null ? "" : vCardInfo.getSipPwd()
			)));
			phonePasswordField.setText(maskPassword(firstNonBlank(
					jsonString(sipInfo, "PHONE_PWD", "phone_pwd", "phonePwd"),
					vCardInfo == null ? "" : vCardInfo.getPhonePwd()
			)));
			phoneLevelField.setText(displayOrEmpty(phoneLevelValue(sipInfo, vCardInfo)));
			phoneAreaField.setText(displayOrEmpty(firstNonBlank(
					jsonString(sipInfo, "SIP_AREA", "sip_area", "phoneArea"),
					vCardInfo == null ? "" : vCardInfo.getPhoneArea()
			)));
			sipAreaCodeField.setText(displayOrEmpty(firstNonBlank(
					jsonString(sipInfo, "SIP_AREA_CODE", "sip_area_code", "sipAreaCode"),
					vCardInfo == null ? "" : vCardInfo.getSipAreaCode()
			)));
		} catch (Exception ignore) {
			// Fields keep their previous values on failure.
		}
	}

	private VCardInfo loadSelfVCardInfo() {
		return loadSelfVCardInfo(currentSelfBareJid());
	}

	/**
	 * Starts from the database record and replaces it with one built from session info when the
	 * record lacks fixed registration info and either the record is null or the session copy has
	 * it. E.g. a record without that info plus a session copy with it yields the session copy;
	 * when both lack it the record is kept. Exceptions are logged and give null.
	 */
	private VCardInfo loadSelfVCardInfo(String selfJid) {
		if (isBlank(selfJid)) {
			return null;
		}
		try {
			VCardInfo vCardInfo = VCardInfoDAO.findByJid(selfJid);
			JsonObject cachedInfo = BelieveManager.getSessionManager().getBelieveInfo(selfJid);
			if (!hasFixedSipRegistrationInfo(vCardInfo) && cachedInfo != null && !cachedInfo.isJsonNull()) {
				VCardInfo cachedVCard = VCardInfoDAO.fromJsonObject(selfJid, cachedInfo);
				if (vCardInfo == null || hasFixedSipRegistrationInfo(cachedVCard)) {
					vCardInfo = cachedVCard;
				}
			}
			return vCardInfo;
		} catch (Exception e) {
			logger.warn("load self SIP VCard failed jid={}", selfJid, e);
			return null;
		}
	}

	/**
	 * Drops any resource part after the first '/', e.g. "user@host/desk" becomes "user@host"; a
	 * null or blank JID gives "".
	 */
	private String currentSelfBareJid() {
		String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
		if (isBlank(selfJid)) {
			return "";
		}
		int resourceIndex = selfJid.indexOf('/');
		return resourceIndex >= 0 ? selfJid.substring(0, resourceIndex) : selfJid;
	}

	private boolean hasFixedSipRegistrationInfo(VCardInfo vCardInfo) {
		return SipManager.canUseFixedSipRegistration(vCardInfo);
	}

	/**
	 * Fields are made non-editable and skipped by focus traversal; null fields are tolerated.
	 */
	private void configureReadonlySipFields() {
		setReadonly(serverField);
		setReadonly(privateIpField);
		setReadonly(portField);
		setReadonly(accountField);
		setReadonly(numberField);
		setReadonly(passwordField);
		setReadonly(phonePasswordField);
		setReadonly(phoneLevelField);
		setReadonly(phoneAreaField);
		setReadonly(sipAreaCodeField);
	}

	private void setReadonly(TextField field) {
		if (field == null) {
			return;
		}
		field.setEditable(false);
		field.setFocusTraversable(false);
	}

	/**
	 * Creates the refresh Timeline without starting it. Attaching the root pane to a scene
	 * registers the listeners and plays it; detaching stops it and unregisters them.
	 */
	private void installLifecycleHooks() {
		statusTimeline = new Timeline(new KeyFrame(STATUS_REFRESH_INTERVAL, event -> refreshStatus()));
		statusTimeline.setCycleCount(Timeline.INDEFINITE);

		rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene == null) {
				if (statusTimeline != null) {
					statusTimeline.stop();
				}
				unregisterEventBusListeners();
				return;
			}
			registerEventBusListeners();
			if (statusTimeline != null) {
				statusTimeline.play();
			}
		});
	}

	private void registerEventBusListeners() {
		if (eventBusRegistered) {
			return;
		}
		ThemeEventBus.addListener(themeListener);
		SipFeatureEventBus.addListener(sipFeatureListener);
		LanguageSettingsEventBus.addListener(languageListener);
		eventBusRegistered = true;
	}

	private void unregisterEventBusListeners() {
		if (!eventBusRegistered) {
			return;
		}
		ThemeEventBus.removeListener(themeListener);
		SipFeatureEventBus.removeListener(sipFeatureListener);
		LanguageSettingsEventBus.removeListener(languageListener);
		eventBusRegistered = false;
	}

	/**
	 * Resumes the same work as attaching to a scene: listeners and the status timer.
	 */
	@Override
	public void onSettingsPanelActivated(long generation) {
		registerEventBusListeners();
		if (statusTimeline != null) {
			statusTimeline.play();
		}
	}

	@Override
	public void onSettingsPanelDeactivated() {
		if (statusTimeline != null) {
			statusTimeline.stop();
		}
		unregisterEventBusListeners();
	}

	/**
	 * Stopping first and then nulling the timeline means later activations or scene attaches find
	 * no timer to restart, as all uses check for null.
	 */
	@Override
	public void disposeSettingsPanel() {
		onSettingsPanelDeactivated();
		statusTimeline = null;
	}

	/**
	 * The early return keeps this a no-op until FXML fields are injected. Each call prefills the
	 * fields, sets section visibility, refreshes both status pairs and the support hint, then
	 * advances any pending toggle by one poll.
	 */
	private void refreshStatus() {
		if (featureToggleRow == null) return;

		boolean featureEnabled = BelieveManager.isSipFeatureEnabled();
		boolean testSettingsExpanded = isSipTestSettingsExpanded();
		boolean supported = sipManager.isRuntimeSupported();
		SipCallState state = sipManager.getCallState();
		String registrationMessage = trim(sipManager.getLastRegistrationMessage());
		String callMessage = trim(sipManager.getLastCallMessage());
		prefillSipFields();
		settingsContentBox.setVisible(featureEnabled);
		settingsContentBox.setManaged(featureEnabled);

		// The SIP info section needs both the feature enabled and the expanded setting; either
		// being false hides and unmanages it.
		sipContentBox.setVisible(featureEnabled && testSettingsExpanded);
		sipContentBox.setManaged(featureEnabled && testSettingsExpanded);

		registrationStatusLabel.setText(mapRegistrationStatus(state));
		registrationDetailLabel.setText(registrationMessage.isEmpty()
				? i18nOrDefault("sip.manual.status.waiting", "等待操作")
				: registrationMessage);

		callStatusLabel.setText(mapCallStatus(state));
		callDetailLabel.setText(callMessage.isEmpty()
				? i18nOrDefault("sip.manual.status.idle", "尚未撥號")
				: callMessage);

		// The support hint takes layout space only on an unsupported runtime; otherwise it is
		// hidden and emptied.
		supportHintLabel.setVisible(!supported);
		supportHintLabel.setManaged(!supported);
		supportHintLabel.setText(supported ? "" : getUnsupportedRuntimeMessage());
		finishSipFeatureToggleIfReady();
	}

	/**
	 * Checks run in priority order: disabled feature, unsupported runtime, then call state. Active
	 * call states also report as registered; every other state reports unregistered.
	 */
	private String mapRegistrationStatus(SipCallState state) {
		if (!BelieveManager.isSipFeatureEnabled()) {
			return i18nOrDefault("sip.manual.status.disabled", "已關閉");
		}
		if (!sipManager.isRuntimeSupported()) {
			return i18nOrDefault("sip.manual.status.unsupported", "不支援");
		}
		if (state == SipCallState.REGISTERING) {
			return i18nOrDefault("sip.manual.status.registering", "註冊中");
		}
		if (state == SipCallState.REGISTERED
				|| state == SipCallState.OUTGOING
				|| state == SipCallState.INCOMING
				|| state == SipCallState.CONNECTED) {
			return i18nOrDefault("sip.manual.status.registered", "已註冊");
		}
		return i18nOrDefault("sip.manual.status.unregistered", "未註冊");
	}

	/**
	 * A disabled feature wins over the call state; states without their own case, such as IDLE or
	 * REGISTERED, show as idle.
	 */
	private String mapCallStatus(SipCallState state) {
		if (!BelieveManager.isSipFeatureEnabled()) {
			return i18nOrDefault("sip.manual.call.disabled", "未啟用");
		}
		return switch (state) {
			case OUTGOING -> i18nOrDefault("sip.manual.call.outgoing", "撥號中");
			case INCOMING -> i18nOrDefault("sip.manual.call.incoming", "來電中");
			case CONNECTED -> i18nOrDefault("sip.manual.call.connected", "通話中");
			case ENDED -> i18nOrDefault("sip.manual.call.ended", "已結束");
			default -> i18nOrDefault("sip.manual.call.idle", "空閒");
		};
	}

	private void showUnsupportedRuntimeMessage() {
		UIManager.toast(getUnsupportedRuntimeMessage());
	}

	/**
	 * Distinguishes an unsupported operating system from a supported one whose SIP bridge is not
	 * available.
	 */
	private String getUnsupportedRuntimeMessage() {
		if (sipManager.isUnsupportedOperatingSystem()) {
			return i18nOrDefault("sip.error.unsupportedOs", "您的作業系統不支援相信語音");
		}
		return i18nOrDefault("sip.error.unsupportedRuntime", "目前此平台的 SIP 語音通話橋接尚未配置完成");
	}

	/**
	 * Builds the guide URL and opens it; on any exception the failure is only logged and the
	 * callback is not run.
	 */
	private void openSipGuide() {
		try {
			String url = BelieveAppUrlSupport.buildSipRequestAccountGuideUrl();
			BrowserUtils.openLink(url);
			if (onLinkClickCallback != null) {
				onLinkClickCallback.run();
			}
		} catch (Exception ex) {
			logger.warn("openSipGuide failed", ex);
		}
	}

	/**
	 * Reloads every visible text from the i18n bundle, using the built-in defaults when a key is
	 * missing or blank. The final setPersonalSIPProfile and refreshStatus calls rebuild the
	 * profile rows and restore the support hint text emptied here.
	 */
	public void updateLocaleAndFont() {
		titleLabel.setText(BelieveManager.getI18nUtil().get("sip.call.settings"));
		betaToggleRow.setLeftText(BelieveManager.getI18nUtil().get("sip.call.settings"));
		featureToggleRow.setLeftTextWithDescription(
				i18nOrDefault("sip.test.toggle.title", "SIP 資訊檢測"),
				i18nOrDefault("sip.test.toggle.desc", "開啟後顯示目前帳號的 SIP 註冊資訊與通話狀態。")
		);

		statusSectionTitleLabel.setText(i18nOrDefault("sip.manual.section.status", "狀態"));
		registrationStatusTitleLabel.setText(i18nOrDefault("sip.manual.field.registrationStatus", "註冊狀態"));
		callStatusTitleLabel.setText(i18nOrDefault("sip.manual.field.callStatus", "呼叫狀態"));
		sipRegisterSectionTitleLabel.setText(i18nOrDefault("sip.manual.section.register", "SIP 資訊"));
		serverFieldTitleLabel.setText(i18nOrDefault("sip.manual.field.server", "SIP IP"));
		privateIpFieldTitleLabel.setText(i18nOrDefault("sip.manual.field.privateIp", "Private IP"));
		portFieldTitleLabel.setText(i18nOrDefault("sip.manual.field.port", "SIP Port"));
		accountFieldTitleLabel.setText(i18nOrDefault("sip.manual.field.account", "SIP Account"));
		numberFieldTitleLabel.setText(i18nOrDefault("sip.manual.field.number", "SIP Num"));
		passwordFieldTitleLabel.setText(i18nOrDefault("sip.manual.field.password", "SIP Password"));
		phonePasswordFieldTitleLabel.setText(i18nOrDefault("sip.manual.field.phonePassword", "Phone Password"));
		phoneLevelFieldTitleLabel.setText(i18nOrDefault("sip.manual.field.phoneLevel", "Phone Level"));
		phoneAreaFieldTitleLabel.setText(i18nOrDefault("sip.manual.field.phoneArea", "SIP Area"));
		sipAreaCodeFieldTitleLabel.setText(i18nOrDefault("sip.manual.field.sipAreaCode", "SIP Area Code"));
		sipTestHintLabel.setText(i18nOrDefault("sip.manual.dtmf.hint", "以下資訊來自目前帳號資料。"));
		serverField.setPromptText(i18nOrDefault("sip.manual.value.empty", "未提供"));
		privateIpField.setPromptText(i18nOrDefault("sip.manual.value.empty", "未提供"));
		portField.setPromptText(i18nOrDefault("sip.manual.value.empty", "未提供"));
		accountField.setPromptText(i18nOrDefault("sip.manual.value.empty", "未提供"));
		numberField.setPromptText(i18nOrDefault("sip.manual.value.empty", "未提供"));
		passwordField.setPromptText(i18nOrDefault("sip.manual.password.empty", "未提供"));
		phonePasswordField.setPromptText(i18nOrDefault("sip.manual.password.empty", "未提供"));
		phoneLevelField.setPromptText(i18nOrDefault("sip.manual.value.empty", "未提供"));
		phoneAreaField.setPromptText(i18nOrDefault("sip.manual.value.empty", "未提供"));
		sipAreaCodeField.setPromptText(i18nOrDefault("sip.manual.value.empty", "未提供"));

		rowSipSelfTeaching.setLeftText(i18nOrDefault("sip.self.initiated.teaching", "語音通話自助教學"));
		// Overrides the plain left text set on the line above with title plus description.
		rowSipSelfTeaching.setLeftTextWithDescription(
				i18nOrDefault("sip.self.initiated.teaching", "語音通話自助教學"),
				i18nOrDefault("sip.self.initiated.teaching.desc", "")
		);

		rowForegroundServiceMode.setLeftText(i18nOrDefault("foreground.service.guard.mode", "前景服務守護模式"));
		rowPushChannel.setLeftText(i18nOrDefault("current.push.channel", "目前推播通道"));

		SipDialPermTip.setText(i18nOrDefault("sip.account.application.guide",
				"因工作與業務需求，需變更語音通話權限，如可外撥國內手機、固話或是國際通話等，請至 ITSM 申請，點擊查閱"));
		SipDialPermlinkLabel.setText(i18nOrDefault("sip.application.guide", "申請指南"));
		supportHintLabel.setText("");

		setPersonalSIPProfile();
		refreshStatus();
	}

	private void onLanguageChanged(String newLanguageCode) {
		updateLocaleAndFont();
	}


	public void setOnLinkClickCallback(Runnable callback) {
		this.onLinkClickCallback = callback;
	}

	/**
	 * May be called from any thread; off the FX thread it re-posts itself via Platform.runLater.
	 * Any theme other than "dark", case-insensitive, resolves to light, and the stylesheet list is
	 * cleared first so only one theme sheet is active.
	 */
	public void applyTheme(String newTheme) {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> applyTheme(newTheme));
			return;
		}

		String resolvedTheme = "dark".equalsIgnoreCase(newTheme) ? "dark" : "light";
		rootPane.getStylesheets().clear();
		rootPane.getStylesheets().add(
				getClass()
						.getResource("/settings/sipphonesettings/" + ("dark".equals(resolvedTheme)
								? "SipPhoneSettingsPanel-dark.css"
								: "SipPhoneSettingsPanel.css"))
						.toExternalForm()
		);

		if ("dark".equals(resolvedTheme)) {
			// Both icons come from classpath images chosen by the resolved theme; copyIcon updates
			// in place wherever it is currently attached.
			infoIcon.setImage(new Image(getClass().getResourceAsStream("/images/dark/ic-24-Info.png")));
			copyIcon.setImage(new Image(getClass().getResourceAsStream("/images/dark/copy.png")));
		}else {
			infoIcon.setImage(new Image(getClass().getResourceAsStream("/images/ic-24-Info.png")));
			copyIcon.setImage(new Image(getClass().getResourceAsStream("/images/ic-24-copy.png")));
		}

		applySwitchTheme(resolvedTheme);
	}

	/**
	 * Picks on, off and thumb colors by theme and applies them to all three switches, skipping any
	 * not yet created.
	 */
	private void applySwitchTheme(String theme) {
		boolean darkMode = "dark".equalsIgnoreCase(theme);
		Color onColor = darkMode ? Color.web("#76ADFF") : Color.web("#4D59E8");
		Color offColor = darkMode ? Color.web("#5A6070") : Color.web("#E4E7EC");
		Color thumbColor = darkMode ? Color.web("#F4F6F8") : Color.WHITE;

		applySwitchTheme(betaSwitch, onColor, offColor, thumbColor);
		applySwitchTheme(sipFeatureSwitch, onColor, offColor, thumbColor);
		applySwitchTheme(rowForegroundServiceModeswitch, onColor, offColor, thumbColor);
	}

	private void applySwitchTheme(SlideSwitch slideSwitch, Color onColor, Color offColor, Color thumbColor) {
		if (slideSwitch == null) {
			return;
		}
		slideSwitch.setOnColor(onColor);
		slideSwitch.setOffColor(offColor);
		slideSwitch.thumbColorProperty().set(thumbColor);
		slideSwitch.refreshColors();
	}

	/**
	 * A missing or non-Boolean config value reads as collapsed.
	 */
	private boolean isSipTestSettingsExpanded() {
		return Boolean.TRUE.equals(BelieveConfig.get(SIP_TEST_SETTINGS_EXPANDED_KEY, Boolean.class));
	}

	private void setSipTestSettingsExpanded(boolean enabled) {
		BelieveConfig.put(SIP_TEST_SETTINGS_EXPANDED_KEY, enabled);
	}

	/**
	 * showAndWait blocks the caller until the dialog is closed.
	 */
	private void showAlert(String title, String message) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(message);
		alert.showAndWait();
	}

	private boolean isBlank(String value) {
		return value == null || value.isBlank();
	}

	private String trim(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Trims and turns null into "", so an empty result lets the field's prompt text show.
	 */
	private String displayOrEmpty(String value) {
		return trim(value);
	}

	/**
	 * The mask has a fixed length, so it does not reveal the password length.
	 */
	private String maskPassword(String value) {
		return isBlank(value) ? "" : "********";
	}

	/**
	 * Session info wins; otherwise the vCard converted to JSON, or null when neither exists, which
	 * makes jsonString return "".
	 */
	private JsonObject loadSelfSipInfo(String selfJid, VCardInfo fallbackVCardInfo) {
		JsonObject info = BelieveManager.getSessionManager().getBelieveInfo(selfJid);
		if (info != null) {
			return info;
		}
		return fallbackVCardInfo == null ? null : VCardInfoDAO.toJsonObject(fallbackVCardInfo);
	}

	/**
	 * Returns the first key whose value is non-blank, e.g. keys ("SIP_PORT", "sip_port") with only
	 * "sip_port":"7000" present give "7000"; a null object or no match gives "".
	 */
	private String jsonString(JsonObject json, String... keys) {
		if (json == null || keys == null) {
			return "";
		}
		for (String key : keys) {
			String value = JsonUtils.getString(json, key);
			if (!isBlank(value)) {
				return value;
			}
		}
		return "";
	}

	/**
	 * Same first non-blank rule over plain values; all blank or a null array gives "".
	 */
	private String firstNonBlank(String... values) {
		if (values == null) {
			return "";
		}
		for (String value : values) {
			if (!isBlank(value)) {
				return value;
			}
		}
		return "";
	}

	/**
	 * A non-blank JSON level is returned as written; otherwise the vCard getter is turned into
	 * text, or "" when there is no vCard.
	 */
	private String phoneLevelValue(JsonObject sipInfo, VCardInfo fallbackVCardInfo) {
		String rawValue = jsonString(sipInfo, "PHONE_LEVEL", "phone_level", "phoneLevel");
		if (!isBlank(rawValue)) {
			return rawValue;
		}
		if (fallbackVCardInfo == null) {
			return "";
		}
		return String.valueOf(fallbackVCardInfo.getPhoneLevel());
	}

	/**
	 * Falls back to defaultValue when the bundle returns null or a blank string, e.g. a missing
	 * key yields the built-in text.
	 */
	private String i18nOrDefault(String key, String defaultValue) {
		String value = BelieveManager.getI18nUtil().get(key);
		return value != null && !value.isBlank() ? value : defaultValue;
	}
}
